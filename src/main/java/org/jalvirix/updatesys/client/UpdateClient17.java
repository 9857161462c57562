/*
 * Moves, deletes and hard-links files through java.nio.file, wrapping delete failures as local
 * ExtIOExceptions.
 */
package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.jalvirix.utils.ExtIOException;

/**
 * File operations through java.nio.file (Java 1.7 and newer).
 */
public class UpdateClient17 {

    public static void move(final File src, final File dest) throws IOException {
        // REPLACE_EXISTING lets the move overwrite an existing destination file, which would
        // otherwise throw FileAlreadyExistsException.
        Files.move(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * A missing file counts as deleted. The cause of a failure says "&lt;path&gt;: &lt;reason&gt;".
     */
    public static void delete(final File file) throws ExtIOException {
        try {
            Files.deleteIfExists(file.toPath());
        } catch (final FileSystemException e) {
            // getReason may be null, and then the exception's class name is used instead, for
            // example "/w/a.jar: AccessDeniedException".
            final String reason = e.getReason() != null ? e.getReason() : e.getClass().getSimpleName();
            throw ExtIOException.getInstance(new IOException(file.getAbsolutePath() + ": " + reason, e), ExtIOException.IOExceptionType.LOCAL);
        } catch (final IOException e) {
            // Any other IOException is wrapped as it is, without the path prefix.
            throw ExtIOException.getInstance(e, ExtIOException.IOExceptionType.LOCAL);
        }
    }

    public static void hardLink(final File src, final File dest) throws IOException {
        // createLink takes the new link first and the existing file second, so dest becomes
        // another name for src's data; both must be on the same file system.
        Files.createLink(dest.toPath(), src.toPath());
    }
}
