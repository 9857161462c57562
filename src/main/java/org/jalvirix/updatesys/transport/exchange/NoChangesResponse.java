/*
 * Server response with status EMPTY that carries only the destination revision. It answers with no
 * pong and no revision name.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.updatesys.transport.exchange.interfaces.NoChangesResponseInterface;

public class NoChangesResponse extends ServerResponse implements NoChangesResponseInterface {

    private final int destRevision;

    public NoChangesResponse(final int destRevision) {
        super(ResponseStatus.EMPTY);
        this.destRevision = destRevision;
        
    }

    /**
     * Reads the revision from index 1; non-numeric text throws NumberFormatException.
     */
    public NoChangesResponse(final String[] lines) {
        super(ResponseStatus.EMPTY);
        destRevision = Integer.parseInt(lines[1]);
    }

    @Override
    public int getDestRevision() {
        return destRevision;
    }

    @Override
    public Object[] getFields() {
        return new Object[] { destRevision };
    }

    @Override
    public String getPong() {
        return null;
    }


    /**
     * Builds a new Revision on each call from the destination revision and a null name.
     */
    @Override
    public Revision _getRevision() {
        return new Revision(getDestRevision(), getRevisionName());
    }

    @Override
    public String getRevisionName() {
        return null;

    }


    

}
