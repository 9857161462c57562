package org.jalvirix.utils.crypto;

/** Stand-in for the library's signature exception: a signature does not match or could not be checked. */
public class SignatureViolationException extends Exception {

    private static final long serialVersionUID = 1L;

    public SignatureViolationException(final String message) {
        super(message);
    }

    public SignatureViolationException(final Throwable cause) {
        super(cause);
    }

    public SignatureViolationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
