package org.jalvirix.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the library's file tree helpers: reverse walks (children before their folder),
 * recursive delete, relative paths and file store queries.
 */
public class Files {

    public static abstract class AbstractHandler<T extends Exception> {

        public abstract void onFile(File f) throws T;
    }

    public interface Handler<T extends Exception> {

        void intro(File f) throws T;

        void onFile(File f) throws T;

        void outro(File f) throws T;
    }

    /**
     * Calls onFile for every entry below root and then for root itself; each entry comes after
     * everything inside it. A root that is a symbolic link to a folder is walked, symbolic links
     * below it are reported but never followed. A missing root reports nothing.
     */
    public static <T extends Exception> void internalWalkThroughStructureReverse(final AbstractHandler<T> handler, final File root) throws T {
        walkReverse(handler, root, true);
    }

    private static <T extends Exception> void walkReverse(final AbstractHandler<T> handler, final File file, final boolean followLink) throws T {
        final boolean link = java.nio.file.Files.isSymbolicLink(file.toPath());
        if (!file.exists() && !link) {
            return;
        }
        if ((followLink || !link) && file.isDirectory()) {
            final File[] children = file.listFiles();
            if (children != null) {
                Arrays.sort(children);
                for (final File child : children) {
                    walkReverse(handler, child, false);
                }
            }
        }
        handler.onFile(file);
    }

    /**
     * intro(root), then onFile in the order of internalWalkThroughStructureReverse, then
     * outro(root).
     */
    public static <T extends Exception> void walkThroughStructureReverse(final Handler<T> handler, final File root) throws T {
        handler.intro(root);
        internalWalkThroughStructureReverse(new AbstractHandler<T>() {
            @Override
            public void onFile(final File f) throws T {
                handler.onFile(f);
            }
        }, root);
        handler.outro(root);
    }

    /**
     * Deletes file and everything below it and returns how many entries were deleted. With
     * breakOnError the first entry that cannot be deleted throws at once; otherwise the rest is
     * still tried and the failure is thrown at the end.
     */
    public static int deleteRecursive(final File file, final boolean breakOnError) throws IOException {
        final List<File> failed = new ArrayList<File>();
        final int[] count = new int[1];
        internalWalkThroughStructureReverse(new AbstractHandler<IOException>() {
            @Override
            public void onFile(final File f) throws IOException {
                if (f.delete()) {
                    count[0]++;
                } else if (f.exists() || java.nio.file.Files.isSymbolicLink(f.toPath())) {
                    if (breakOnError) {
                        throw new IOException("Could not delete " + f);
                    }
                    failed.add(f);
                }
            }
        }, file);
        if (failed.size() > 0) {
            throw new IOException("Could not delete " + failed.size() + " entries: " + failed);
        }
        return count[0];
    }

    public static void deleteRecursiv(final File file) throws IOException {
        deleteRecursive(file, false);
    }

    /**
     * The path of f relative to base ("" for base itself), or null when f is not inside base.
     */
    public static String getRelativePath(final File base, final File f) {
        final Path basePath = base.toPath().toAbsolutePath().normalize();
        final Path path = f.toPath().toAbsolutePath().normalize();
        if (!path.startsWith(basePath)) {
            return null;
        }
        return basePath.relativize(path).toString();
    }

    /**
     * The mount point of the file: the highest existing ancestor still on the same file store
     * as the file (or its nearest existing ancestor). Null when nothing on the path exists.
     */
    public static File guessRoot(final File file) throws IOException {
        File current = file.getAbsoluteFile();
        while (current != null && !current.exists()) {
            current = current.getParentFile();
        }
        if (current == null) {
            return null;
        }
        final FileStore store = java.nio.file.Files.getFileStore(current.toPath());
        File parent = current.getParentFile();
        while (parent != null && parent.exists()) {
            final FileStore parentStore;
            try {
                parentStore = java.nio.file.Files.getFileStore(parent.toPath());
            } catch (final IOException e) {
                // an unreadable ancestor ends the climb
                break;
            }
            if (!store.equals(parentStore)) {
                break;
            }
            current = parent;
            parent = current.getParentFile();
        }
        return current;
    }

    public static long getUsableDiskspace(final File file) throws IOException {
        return java.nio.file.Files.getFileStore(file.toPath()).getUsableSpace();
    }
}
