/*
 * Moves and deletes files with java.io calls, turning their boolean results into exceptions.
 */
package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.IOException;

import org.jalvirix.utils.ExtIOException;

/**
 * File operations through java.io, for Java before 1.7.
 */
public class UpdateClient16 {

    public static void move(final File src, final File dest) throws IOException {
        // An existing destination is deleted first because renameTo may not overwrite it; if that
        // delete fails, the rename is not tried at all.
        if (dest.exists() && !dest.delete() || !src.renameTo(dest)) {
            throw new IOException("Could not move " + src + " to " + dest);
        }
    }

    public static void delete(final File file) throws ExtIOException {
        // A file that was already gone counts as deleted, because exists() is checked only after
        // delete() has failed.
        if (!file.delete() && file.exists()) {
            throw new ExtIOException("Could not delete " + file, ExtIOException.IOExceptionType.LOCAL, file.getAbsolutePath());
        }
    }
}
