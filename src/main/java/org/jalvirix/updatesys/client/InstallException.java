/*
 * Base checked exception for a failed installation; DiskSpaceException and
 * ConnectServiceMissingException extend it.
 */
package org.jalvirix.updatesys.client;

public class InstallException extends Exception {

    private static final long serialVersionUID = 6520245532384562163L;

    public InstallException(final String message) {
        super(message);
    }

    public InstallException(final Throwable cause) {
        super(cause);
    }
}
