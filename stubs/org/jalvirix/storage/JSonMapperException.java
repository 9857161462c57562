package org.jalvirix.storage;

/** Stand-in for the library's JSON mapping exception: unchecked, thrown when reading or writing JSON fails. */
public class JSonMapperException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSonMapperException(final String message) {
        super(message);
    }

    public JSonMapperException(final Throwable cause) {
        super(cause);
    }

    public JSonMapperException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
