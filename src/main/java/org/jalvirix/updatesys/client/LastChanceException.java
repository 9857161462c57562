package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.transport.Pkg;

/**
 * The server answered LASTCHANCE: the client is too old, see the response's URL.
 */
public class LastChanceException extends Exception {

    private static final long serialVersionUID = 547755235L;

    public LastChanceException(final Pkg pkg) {
        super(String.valueOf(pkg.getResponseStatus()));
    }
}
