package org.jalvirix.updatesys.client;

/**
 * One entry of a package could not be installed; the installation is reverted.
 */
public class FailedActionException extends Exception {

    private static final long serialVersionUID = -1187437618542245736L;

    public FailedActionException(final Throwable cause) {
        super(cause);
    }
}
