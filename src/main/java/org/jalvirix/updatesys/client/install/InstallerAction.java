/*
 * Base for the recorded install steps: each subclass names itself through getID and getParameters,
 * and this class derives equality and hashing from those two values, so repeated actions compare
 * equal. Relative path strings and Files are converted through the client's path builder. delete
 * removes everything the reverse walk reports under a root, in up to two passes with a pause
 * between them, and reports each removed entry to an optional callback. Subclasses rely on delete
 * from revert and cleanup.
 */
package org.jalvirix.updatesys.client.install;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jalvirix.updatesys.client.FileList;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.logging2.ConsoleLogImpl;
import org.jalvirix.utils.logging2.LogInterface;

public abstract class InstallerAction {
    /**
     * Shared console logger used until setLogger replaces it for one instance.
     */
    private final static LogInterface DEFAULT_LOGGER = new ConsoleLogImpl();
    protected LogInterface            logger         = DEFAULT_LOGGER;

    /**
     * @param logger
     */
    public void setLogger(final LogInterface logger) {
        this.logger = logger;
    }

    @Override
    public int hashCode() {
        // Joins ID and parameters with CRLF: MODIFY, bak, lib/a.jar gives
        // MODIFY\r\nbak\r\nlib/a.jar, so actions that equals treats as equal also hash equal.
        final StringBuilder sb = new StringBuilder();
        sb.append(getID());

        for (final String s : getParameters()) {
            sb.append("\r\n");
            sb.append(s);
        }

        return sb.toString().hashCode();
    }

    protected File fromRelPath(UpdateClient client, final String relPath) {

        return client.getPathBuilder().fromRelPath(client, relPath);
    }

    protected String toRelPath(UpdateClient client, final File file) {

        return client.getPathBuilder().toRelPath(client, file);
    }

    @Override
    public boolean equals(final Object obj) {
        // Two actions count as equal exactly when their ID and parameters match.
        if (obj instanceof InstallerAction) {
            return getID().equals(((InstallerAction) obj).getID()) && Arrays.equals(getParameters(), ((InstallerAction) obj).getParameters());
        } else {
            return false;
        }
    }

    protected void delete(final File toDelete) throws IOException {

        delete(toDelete, null);

    }

    protected void delete(final File toDelete, final DeleteCallback callback) throws IOException {

        // Set by the first pass when any entry survives, and decides whether the second pass runs.
        final AtomicBoolean retry = new AtomicBoolean(false);

        // first pass: remember files that could not be deleted and try again after a wait
        Files.internalWalkThroughStructureReverse(new Files.AbstractHandler<IOException>() {
            @Override
            public void onFile(final File file) throws IOException {
                // An entry that fails to delete but is already gone counts as deleted and is still
                // reported to the callback.
                if (!file.delete() && file.exists()) {
                    retry.set(true);
                } else if (callback != null) {
                    callback.onDeleted(file);
                }
            }
        }, toDelete);

        if (retry.get()) {

            // Subclasses may override getWaitRetry; zero or a negative value skips the pause.
            final int waitRetry = getWaitRetry();
            if (waitRetry > 0) {
                try {
                    Thread.sleep(waitRetry);
                } catch (InterruptedException e) {
                    // An interrupted wait aborts the delete as an IOException before the second
                    // pass starts.
                    throw new IOException(e);
                }
            }
            // Second pass over the same root; here any entry that still cannot be deleted ends the
            // whole delete with an IOException.
            Files.internalWalkThroughStructureReverse(new Files.AbstractHandler<IOException>() {
                @Override
                public void onFile(final File file) throws IOException {
                    if (!file.delete() && file.exists()) {
                        throw new IOException("Could not delete " + file + "(" + (file.isFile() ? "File)" : "Directory)"));
                    } else if (callback != null) {
                        callback.onDeleted(file);
                    }

                }
            }, toDelete);
        }

    }

    protected interface DeleteCallback {
        public void onDeleted(File file) throws IOException;
    }

    /**
     * Pause in milliseconds before the second delete pass.
     */
    protected int getWaitRetry() {
        return 5000;
    }

    public abstract void revert(UpdateClient client) throws RevertException;

    public abstract String getID();

    public abstract String[] getParameters();

    public abstract void cleanup(final UpdateClient client, final FileList fileList) throws CleanupException;

    /**
     * Returns null here unless a subclass overrides it.
     */
    public String createUniqueID() {

        return null;
    }

    /**
     * By default, simply runs cleanup again with the same arguments.
     */
    public void retryFailedcleanup(UpdateClient client, FileList filelist) throws CleanupException {
        this.cleanup(client, filelist);

    }

    public abstract List<File> getAffectedFiles(UpdateClient client);
}
