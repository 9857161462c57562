/*
 * Checked exception for a failed uninstallation, built from a message or from an IOException.
 */
package org.jalvirix.updatesys.client;

import java.io.IOException;

public class UninstallException extends Exception {

    private static final long serialVersionUID = 3336950420287340917L;

    public UninstallException(final String message) {
        super(message);
    }

    /**
     * The constructor is private, so a wrapped cause can only be an IOException, passed in through
     * create.
     */
    private UninstallException(final Throwable cause) {
        super(cause);
    }

    public static UninstallException create(final IOException e) {
        return new UninstallException(e);
    }
}
