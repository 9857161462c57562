package org.jalvirix.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.CopyOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Stand-in for the library's IO helpers: UTF-8 text files, safe replacing writes and copies. */
public class IO {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static enum SYNC {
        /** no forced write to the device */
        NONE,
        /** content forced to the device */
        DATA,
        /** content and file metadata forced to the device */
        META_AND_DATA
    }

    public static String readFileToString(final File file) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), UTF8);
    }

    public static String readFileToTrimmedString(final File file) throws IOException {
        return readFileToString(file).trim();
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String readInputStreamToString(final InputStream is) throws IOException {
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) >= 0) {
                bos.write(buffer, 0, read);
            }
            return new String(bos.toByteArray(), UTF8);
        } finally {
            is.close();
        }
    }

    public static void writeStringToFile(final File file, final String string) throws IOException {
        writeStringToFile(file, string, false, SYNC.NONE);
    }

    public static void writeStringToFile(final File file, final String string, final boolean append, final SYNC sync) throws IOException {
        createParent(file);
        final FileOutputStream fos = new FileOutputStream(file, append);
        try {
            fos.write(string.getBytes(UTF8));
            force(fos, sync);
        } finally {
            fos.close();
        }
    }

    public static void secureWrite(final File file, final byte[] data) throws IOException {
        secureWrite(file, data, SYNC.NONE);
    }

    /**
     * Writes a temp file next to the target, syncs it as asked and moves it over the target
     * (atomically where the file system can).
     */
    public static void secureWrite(final File file, final byte[] data, final SYNC sync) throws IOException {
        final File absolute = file.getAbsoluteFile();
        createParent(absolute);
        final Path tmp = java.nio.file.Files.createTempFile(absolute.getParentFile().toPath(), "." + absolute.getName() + ".", ".tmp");
        boolean moved = false;
        try {
            final FileOutputStream fos = new FileOutputStream(tmp.toFile());
            try {
                fos.write(data);
                force(fos, sync);
            } finally {
                fos.close();
            }
            try {
                java.nio.file.Files.move(tmp, absolute.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (final AtomicMoveNotSupportedException e) {
                java.nio.file.Files.move(tmp, absolute.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            moved = true;
        } finally {
            if (!moved) {
                java.nio.file.Files.deleteIfExists(tmp);
            }
        }
    }

    /**
     * Copies one file, replacing the destination; missing parent folders are created.
     */
    public static void copyFile(final File src, final File dst) throws IOException {
        createParent(dst.getAbsoluteFile());
        java.nio.file.Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Copies a folder tree (or a single file). Without overwrite an existing destination file
     * makes the copy fail with FileAlreadyExistsException.
     */
    public static void copyFolderRecursive(final File src, final File dst, final boolean overwrite) throws IOException {
        if (!src.exists()) {
            throw new FileNotFoundException("Source does not exist: " + src);
        }
        if (src.isDirectory()) {
            if (!dst.isDirectory() && !dst.mkdirs()) {
                throw new IOException("Could not create folder " + dst);
            }
            final File[] children = src.listFiles();
            if (children == null) {
                throw new IOException("Could not list " + src);
            }
            for (final File child : children) {
                copyFolderRecursive(child, new File(dst, child.getName()), overwrite);
            }
        } else {
            createParent(dst.getAbsoluteFile());
            final CopyOption[] options = overwrite ? new CopyOption[] { StandardCopyOption.REPLACE_EXISTING } : new CopyOption[0];
            java.nio.file.Files.copy(src.toPath(), dst.toPath(), options);
        }
    }

    private static void createParent(final File file) throws IOException {
        final File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Could not create folder " + parent);
        }
    }

    private static void force(final FileOutputStream fos, final SYNC sync) throws IOException {
        if (sync == SYNC.DATA) {
            fos.getChannel().force(false);
        } else if (sync == SYNC.META_AND_DATA) {
            fos.getChannel().force(true);
        }
    }
}
