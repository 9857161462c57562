/*
 * Rebuilds a jar from an older jar plus a delta zip, and also creates such deltas. createDelta
 * compares each entry of the new jar with the old jar's entry byte for byte and stores only the
 * changed ones; mergeJarDelta replays the delta's index to write the target jar. An instance gets
 * its three files in the constructor, optionally setLogger and setLogUpdates, and then
 * mergeJarDelta. A missing index, a bad line, a missing entry or an I/O failure ends the merge
 * with JarMergeException, and the finally block closes the zips and the output whatever the
 * outcome.
 */
package org.jalvirix.updatesys.client.jardelta;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;

/**
 * Builds a new jar from the old jar and a delta. The delta is a zip file: its entry "jardelta.index"
 * lists the entries of the new jar in order, one UTF-8 line each, "K name" for an entry kept
 * unchanged from the old jar and "N name" for an entry taken from the delta's entry "data/name".
 * Entries of the old jar that the index does not name are dropped.
 */
public class JarDeltaMerge {

    /**
     * createDelta and mergeJarDelta must use the same names. The DATA prefix keeps changed entries
     * apart from the INDEX entry.
     */
    public static final String          INDEX  = "jardelta.index";
    public static final String          DATA   = "data/";
    private final File                  diff;
    private final File                  old;
    private final File                  target;
    private final UpdateNotifyInterface notify;
    /**
     * Default logger until setLogger replaces it. It also receives errors from closing the output.
     */
    private LogInterface                logger = LoggerFactory.getDefaultLogger();
    private boolean                     logUpdates;

    public JarDeltaMerge(final File diff, final File old, final File target, final UpdateNotifyInterface notify) {
        this.diff = diff;
        this.old = old;
        this.target = target;
        this.notify = notify;
    }

    public void setLogger(final LogInterface logger) {
        this.logger = logger;
    }

    /**
     * With logging on, each entry taken from the delta is logged and reported to the notify
     * interface.
     */
    public void setLogUpdates(final boolean logUpdates) {
        this.logUpdates = logUpdates;
    }

    public void mergeJarDelta() throws JarMergeException {
        ZipFile oldZip = null;
        ZipFile diffZip = null;
        ZipOutputStream out = null;
        try {
            // The old jar is opened as a ZipFile, so index lines can fetch its entries by name in
            // any order.
            oldZip = new ZipFile(old);
            diffZip = new ZipFile(diff);
            final ZipEntry index = diffZip.getEntry(INDEX);
            if (index == null) {
                throw new JarMergeException("No index in delta " + diff);
            }
            // The target is created only after the index is found, so a delta without an index
            // does not create or truncate the target.
            out = new ZipOutputStream(new FileOutputStream(target));
            final BufferedReader reader = new BufferedReader(new InputStreamReader(diffZip.getInputStream(index), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines shorter than three characters, such as an empty line or a bare "K ", carry
                // no name and are skipped.
                if (line.length() < 3) {
                    continue;
                }
                // The first two characters are the tag and its space. For example, "N a/B.class"
                // gives the name "a/B.class".
                final String name = line.substring(2);
                final ZipEntry source;
                final InputStream is;
                if (line.startsWith("K ")) {
                    source = oldZip.getEntry(name);
                    is = source == null ? null : oldZip.getInputStream(source);
                } else if (line.startsWith("N ")) {
                    source = diffZip.getEntry(DATA + name);
                    is = source == null ? null : diffZip.getInputStream(source);
                    if (logUpdates) {
                        logger.info("Jar delta: " + target.getName() + "/" + name);
                        notify.onUpdatedJarDiff(name);
                    }
                } else {
                    throw new JarMergeException("Bad delta line: " + line);
                }
                // A name the index lists but its source zip lacks stops the merge.
                if (is == null) {
                    throw new JarMergeException("Missing entry " + line + " for " + target);
                }
                // Entries are written in index order as new ZipEntry objects, so only the name is
                // carried over from the source entry.
                out.putNextEntry(new ZipEntry(name));
                copy(is, out);
                is.close();
                out.closeEntry();
            }
        } catch (final JarMergeException e) {
            throw e;
        } catch (final IOException e) {
            throw new JarMergeException("Could not merge " + target, e);
        } finally {
            close(oldZip);
            close(diffZip);
            // Closing the output finishes the zip file. A failure here is logged, so it cannot
            // replace an exception already thrown above.
            if (out != null) {
                try {
                    out.close();
                } catch (final IOException e) {
                    logger.log(e);
                }
            }
        }
    }

    /**
     * Errors while closing the input zips are ignored; these files were only read.
     */
    private static void close(final ZipFile zip) {
        if (zip != null) {
            try {
                zip.close();
            } catch (final IOException ignore) {
            }
        }
    }

    private static void copy(final InputStream is, final OutputStream os) throws IOException {
        final byte[] buffer = new byte[32 * 1024];
        int len;
        while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }
    }

    /**
     * Writes the delta that turns oldJar into newJar (the server's side of mergeJarDelta).
     */
    public static void createDelta(final File oldJar, final File newJar, final File delta) throws IOException {
        final ZipFile oldZip = new ZipFile(oldJar);
        final ZipInputStream newZip = new ZipInputStream(new FileInputStream(newJar));
        final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(delta));
        try {
            final StringBuilder index = new StringBuilder();
            ZipEntry entry;
            while ((entry = newZip.getNextEntry()) != null) {
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                copy(newZip, bos);
                final byte[] content = bos.toByteArray();
                final ZipEntry oldEntry = oldZip.getEntry(entry.getName());
                boolean same = false;
                if (oldEntry != null) {
                    final ByteArrayOutputStream oldContent = new ByteArrayOutputStream();
                    final InputStream is = oldZip.getInputStream(oldEntry);
                    copy(is, oldContent);
                    is.close();
                    same = Arrays.equals(content, oldContent.toByteArray());
                }
                if (same) {
                    index.append("K ").append(entry.getName()).append('\n');
                } else {
                    index.append("N ").append(entry.getName()).append('\n');
                    out.putNextEntry(new ZipEntry(DATA + entry.getName()));
                    out.write(content);
                    out.closeEntry();
                }
            }
            // The index is written last because it is complete only after every new entry has been
            // seen. The merge looks it up by name, not by position.
            out.putNextEntry(new ZipEntry(INDEX));
            out.write(index.toString().getBytes("UTF-8"));
            out.closeEntry();
        } finally {
            out.close();
            newZip.close();
            oldZip.close();
        }
    }
}
