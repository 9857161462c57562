/*
 * Tracks a replaced jar by a backup path and a restore path, plus a diff path derived from the
 * restore path. revert always discards the diff first. It then either restores the backup over the
 * current file or, when there is no backup, accepts an existing file as it is. cleanup drops the
 * backup with a single delete attempt and, given a FileList, records the restored file there. read
 * and getParameters use the same backup-then-restore order.
 */
package org.jalvirix.updatesys.client.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jalvirix.updatesys.client.FileList;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.locale.UpdTrans;
import org.jalvirix.utils.ExtIOException;

/**
 * This action replaces a file but keeps an old copy for backup or revert. it
 * will always be executed first. then the rest of the files will be installed
 * (if on restart) instead of an instant backup here.
 *
 */
public class MergeJarFilesAction extends InstallerAction {

    public static final String ID = "JARMERGE";
    /**
     * The backupfile to restore from
     */
    protected final String     backup;
    /**
     * original filepath
     */
    protected final String     restore;

    public MergeJarFilesAction(final String backupPath, final String restorePath) {
        this.backup = backupPath;
        this.restore = restorePath;

    }

    public static MergeJarFilesAction read(final BufferedReader reader) throws IOException {
        final String backup = reader.readLine();
        final String restore = reader.readLine();

        return new MergeJarFilesAction(backup, restore);
    }

    public String getBackup() {
        return backup;
    }

    protected String getDiff() {
        // Derived rather than stored, so getParameters carries only backup and restore; lib/a.jar
        // gives lib/a.jar.updJarDiff.
        return restore + ".updJarDiff";
    }

    public String getRestore() {
        return restore;
    }

    @Override
    public List<File> getAffectedFiles(UpdateClient client) {
        final List<File> ret = new ArrayList<File>();
        ret.add(fromRelPath(client, getRestore()));
        ret.add(fromRelPath(client, getDiff()));
        ret.add(fromRelPath(client, getBackup()));
        return ret;
    }

    @Override
    public void revert(UpdateClient client) throws RevertException {
        final File src = fromRelPath(client, getBackup());
        final File diff = fromRelPath(client, getDiff());
        final File dst = fromRelPath(client, getRestore());
        logger.info("Revert|Backup:" + src + "|Destination:" + dst);

        // The result is ignored, so a missing or undeletable diff does not stop the revert.
        diff.delete();
        // With no backup, a present destination is logged and left in place, while a missing one
        // fails because nothing can be restored.
        if (!src.exists()) {
            // src has been backed up. if not, it did not exist before
            if (!dst.exists()) {
                throw new RevertException(UpdTrans.I().getErrorCouldNotRestoreFILEAbecauseFILEBdoesNotExist(dst, src));
            } else {
                logger.info("Reverted?|" + dst);
            }
            return;
        }

        try {

            if (dst.exists()) {
                delete(dst);
                logger.info("Deleted|Destination:" + dst);

            }
        } catch (final IOException e) {
            // This RevertException carries only the message, not the IOException.
            throw new RevertException(UpdTrans.I().getErrorCouldNotDeleteFILE(dst));

        }

        try {
            // Reached only when the backup exists and no destination is left in the way.
            UpdateClient.move(src, dst);
            logger.info("Reverted|" + dst);
        } catch (ExtIOException e) {
            throw new RevertException(e, UpdTrans.I().getErrorCouldNotMoveFILEAtoFILEB(src, dst));
        }

    }

    @Override
    public String getID() {
        return MergeJarFilesAction.ID;
    }

    @Override
    public String[] getParameters() {
        return new String[] { getBackup(), getRestore() };
    }

    @Override
    public void cleanup(final UpdateClient client, final FileList fileList) throws CleanupException {
        final File toDelete = fromRelPath(client, getBackup());

        // A single File.delete without the retrying helper; success or an already missing backup
        // both pass, and anything else aborts cleanup.
        if (toDelete.delete() || !toDelete.exists()) {
            // ok
        } else {
            throw new CleanupException("Could not cleanup backup files: " + toDelete);
        }

        // The backup is already gone by the time the restored file is added to the list.
        if (fileList != null) {

            // Any failure from path conversion or addFile, unchecked ones included, is wrapped as
            // a CleanupException.
            try {
                final File file = fromRelPath(client, getRestore());

                if (file.exists()) {
                    fileList.addFile(file);
                }
            } catch (final Exception e) {
                throw new CleanupException(e);
            }

        }

    }

}
