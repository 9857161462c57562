package org.jalvirix.updatesys.client.http;

/**
 * No usable proxy could be selected for a connection.
 */
public class ProxySelectorException extends Exception {

    private static final long serialVersionUID = -4542536186040393426L;

    public ProxySelectorException(final String message) {
        super(message);
    }
}
