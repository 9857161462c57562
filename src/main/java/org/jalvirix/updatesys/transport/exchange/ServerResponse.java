package org.jalvirix.updatesys.transport.exchange;

/**
 * A response in the line format: the status on the first line, then each of getFields() on a line of
 * its own, separated by CRLF. The String[] constructors of the subclasses read these lines back.
 */
public abstract class ServerResponse {

    private final ResponseStatus status;

    public ServerResponse(final ResponseStatus status) {
        this.status = status;
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public abstract Object[] getFields();

    /**
     * The text the server sends for this response.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(status.name());
        final Object[] fields = getFields();
        if (fields != null) {
            for (final Object field : fields) {
                sb.append(Constants.NL);
                sb.append(field == null ? "" : field);
            }
        }
        return sb.toString();
    }
}
