package org.jalvirix.utils;

import java.io.IOException;
import java.nio.file.FileSystemException;

/** Stand-in for the library's extended IOException: tells whether a local or a network problem occurred, and where. */
public class ExtIOException extends IOException {

    private static final long serialVersionUID = 1L;

    public static enum IOExceptionType {
        LOCAL,
        NETWORK
    }

    private final IOExceptionType type;
    private final String          path;

    public ExtIOException(final String message, final IOExceptionType type, final String path) {
        super(message);
        this.type = type;
        this.path = path;
    }

    protected ExtIOException(final String message, final Throwable cause, final IOExceptionType type, final String path) {
        super(message, cause);
        this.type = type;
        this.path = path;
    }

    /**
     * Returns e itself when it already is an ExtIOException, else wraps it (taking the path of a
     * file system exception).
     */
    public static ExtIOException getInstance(final Throwable e, final IOExceptionType type) {
        if (e instanceof ExtIOException) {
            return (ExtIOException) e;
        }
        final String path = e instanceof FileSystemException ? ((FileSystemException) e).getFile() : null;
        final String message = e == null ? null : (e.getMessage() != null ? e.getMessage() : e.toString());
        return new ExtIOException(message, e, type, path);
    }

    public IOExceptionType getType() {
        return this.type;
    }

    public String getPath() {
        return this.path;
    }
}
