/*
 * Tracks, as a sorted set of relative paths, what installations have put into the working
 * directory, and stores that set as JSON. The constructor loads the file; addFile and removeFile
 * change only the set in memory. close writes the set with IO.secureWrite, and revert reloads the
 * file, dropping every change since the last write. All methods that change or write the set are
 * synchronized on the instance.
 */
package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.IOException;
import java.util.TreeSet;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.logging2.LogInterface;

/**
 * The relative paths of all files and folders that installations put into the working directory,
 * kept as a JSON list. Changes stay in memory until close() writes them; revert() drops them.
 */
public class FileList {

    /**
     * An anonymous subclass keeps the generic TreeSet<String> type at runtime so JSonStorage can
     * restore the right type.
     */
    private static final TypeRef<TreeSet<String>> TYPE = new TypeRef<TreeSet<String>>() {
                                                       };
    private final UpdateClient                    client;
    private final File                            file;
    private final LogInterface                    logger;
    private TreeSet<String>                       paths;

    public FileList(final UpdateClient client, final File file, final LogInterface logger) throws IOException {
        this.client = client;
        this.file = file;
        this.logger = logger;
        load();
    }

    private void load() throws IOException {
        // A missing file, or a file whose content restores to null, starts an empty set instead of
        // a null one.
        final TreeSet<String> read = file.exists() ? JSonStorage.restoreFromString(IO.readFileToString(file), TYPE) : null;
        paths = read == null ? new TreeSet<String>() : read;
    }

    public synchronized void addFile(final File added) {
        // Adding a path that is already there changes nothing, because paths is a set.
        paths.add(client.convertToRelPath(added));
    }

    public synchronized void removeFile(final String relPath) {
        paths.remove(relPath);
    }

    public synchronized void close() throws IOException {
        logger.info("Write FileList: " + file + " (" + paths.size() + " entries)");
        // The parent folder is created first so that the first write into a new state folder does
        // not fail.
        file.getParentFile().mkdirs();
        IO.secureWrite(file, JSonStorage.serializeToJson(paths).getBytes("UTF-8"));
    }

    public synchronized void revert() throws IOException {
        logger.info("Revert FileList: " + file);
        // Reading the file again brings the set back to its last written state, or to empty if it
        // was never written.
        load();
    }
}
