/*
 * Thrown when the server answers ERROR LOCKED; the message is the package's response status as
 * text, or "null" if the package has no status.
 */
package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.transport.Pkg;

/**
 * The server answered ERROR LOCKED.
 */
public class ServerLockedException extends Exception {

    private static final long serialVersionUID = 370143262L;

    public ServerLockedException(final Pkg pkg) {
        super(String.valueOf(pkg.getResponseStatus()));
    }
}
