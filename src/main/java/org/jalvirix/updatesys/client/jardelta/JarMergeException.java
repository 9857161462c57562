/*
 * Checked exception of the jar delta merge, carrying a message and, optionally, the underlying
 * cause.
 */
package org.jalvirix.updatesys.client.jardelta;

public class JarMergeException extends Exception {

    private static final long serialVersionUID = 1717442937564637585L;

    public JarMergeException(final String message) {
        super(message);
    }

    public JarMergeException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
