package org.jalvirix.updatesys.transport;

/**
 * The update server could not be reached at all, so the next configured server is tried.
 */
public class UpdateServerOfflineException extends TransportException {

    private static final long serialVersionUID = 4046339425010545939L;

    public UpdateServerOfflineException(Throwable cause) {
        super(cause);
    }
}
