/*
 * Server response with status OK carrying the destination revision. Unlike the other responses in
 * this package, it has no constructor from response lines and returns null from getFields.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.updatesys.transport.exchange.interfaces.Up2DateResponseInterface;

public class Up2DateResponse extends ServerResponse implements Up2DateResponseInterface {

    private final int destRevision;

    public Up2DateResponse(final int destRevision) {
        super(ResponseStatus.OK);
        this.destRevision = destRevision;
        
    }


    /**
     * Returns null rather than an empty array, so callers of getFields must handle null.
     */
    @Override
    public Object[] getFields() {
        return null;
    }

    @Override
    public String getPong() {
        return null;
    }


    @Override
    public int getDestRevision() {
        return destRevision;
    }


    /**
     * Builds a new Revision from the destination revision and a null name.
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
