/*
 * Checked exception with a message, a cause or both; its two-argument constructor takes the cause
 * first, the reverse of Exception's order.
 */
package org.jalvirix.updatesys.client.install;

public class RevertException extends Exception {

    private static final long serialVersionUID = -3062233525547466733L;

    public RevertException(final String message) {
        super(message);
    }

    public RevertException(final Throwable cause) {
        super(cause);
    }

    public RevertException(final Throwable cause, final String message) {
        super(message, cause);
    }
}
