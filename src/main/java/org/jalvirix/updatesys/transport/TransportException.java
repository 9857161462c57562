/*
 * Checked exception for a failed server request; it carries a message, a cause or both, and
 * UpdateServerOfflineException extends it.
 */
package org.jalvirix.updatesys.transport;

public class TransportException extends Exception {

    private static final long serialVersionUID = -2370914389286436372L;

    public TransportException(String message) {
        super(message);
    }

    public TransportException(Throwable cause) {
        super(cause);
    }

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }
}
