/*
 * Checked exception for a failed self-update, carrying either a message or the cause it wraps.
 */
package org.fenreto.update;

public class SelfUpdateException extends Exception {

    private static final long serialVersionUID = -8133838291736640286L;

    public SelfUpdateException(final String message) {
        super(message);
    }

    public SelfUpdateException(final Throwable cause) {
        super(cause);
    }
}
