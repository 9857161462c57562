package org.jalvirix.exceptions;

/** Stand-in for the library's "should never happen" exception: an unchecked exception for impossible states. */
public class WTFException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WTFException() {
        super();
    }

    public WTFException(final String message) {
        super(message);
    }

    public WTFException(final Throwable cause) {
        super(cause);
    }

    public WTFException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
