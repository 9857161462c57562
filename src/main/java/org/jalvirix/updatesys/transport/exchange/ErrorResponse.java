/*
 * Server response with status ERROR carrying a destination revision and an ErrorCode. It can be
 * built directly or parsed from response lines, and getFields returns the same two values in that
 * order.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.updatesys.transport.exchange.interfaces.ErrorResponseInterface;

public class ErrorResponse extends ServerResponse implements ErrorResponseInterface {

    @Override
    public int getDestRevision() {
        return destRevision;
    }

    @Override
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private final int       destRevision;
    private final ErrorCode errorCode;

    public ErrorResponse(final int destRevision, final ErrorCode code) {
        super(ResponseStatus.ERROR);
        this.destRevision = destRevision;
        this.errorCode = code;
    }

    /**
     * Index 1 holds the revision and index 2 the ErrorCode constant name. A non-numeric revision
     * throws NumberFormatException, an unknown name throws IllegalArgumentException, and fewer
     * than three lines throw ArrayIndexOutOfBoundsException.
     */
    public ErrorResponse(final String[] lines) {
        super(ResponseStatus.ERROR);
        destRevision = Integer.parseInt(lines[1]);
        errorCode = ErrorCode.valueOf(lines[2]);
    }

    @Override
    public Object[] getFields() {
        return new Object[] { destRevision, errorCode };
    }

    @Override
    public Revision _getRevision() {
        return new Revision(getDestRevision(), getRevisionName());
    }

    /**
     * No revision name is carried, so _getRevision builds its Revision with a null name.
     */
    @Override
    public String getRevisionName() {
        return null;

    }

}
