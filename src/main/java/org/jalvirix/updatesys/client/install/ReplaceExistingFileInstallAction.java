/*
 * Tracks an overwritten file by its backup path and its original path. revert requires the backup:
 * it deletes the current file or tree at the original path and moves the backup into place.
 * cleanup works in a fixed order. First it deletes the backup with the retrying helper, removing
 * each deleted entry from the FileList under its relative path. Then it adds the new file at the
 * original path if that file exists. read and getParameters share the backup-then-restore order
 * that equality and hashing depend on.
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
public class ReplaceExistingFileInstallAction extends InstallerAction {

    /**
     * Type key that is combined with the two paths for equality and hashing.
     */
    public static final String ID = "MODIFY";
    /**
     * The backupfile to restore from
     */
    protected final String     backup;
    /**
     * original filepath
     */
    protected final String     restore;

    public ReplaceExistingFileInstallAction(final String backupPath, final String restorePath) {
        this.backup = backupPath;
        this.restore = restorePath;

    }

    /**
     * Two lines in order, backup first; swapping them would make revert move the file in the wrong
     * direction.
     */
    public static ReplaceExistingFileInstallAction read(final BufferedReader reader) throws IOException {
        final String backup = reader.readLine();
        final String restore = reader.readLine();

        return new ReplaceExistingFileInstallAction(backup, restore);

    }

    public String getBackup() {
        return backup;
    }

    public String getRestore() {
        return restore;
    }

    @Override
    public List<File> getAffectedFiles(UpdateClient client) {
        final List<File> ret = new ArrayList<File>();
        ret.add(fromRelPath(client, getBackup()));
        ret.add(fromRelPath(client, getRestore()));
        return ret;
    }

    @Override
    public void revert(UpdateClient client) throws RevertException {
        final File src = fromRelPath(client, getBackup());
        final File dst = fromRelPath(client, getRestore());
        logger.info("Revert|Backup:" + src + "|Destination:" + dst);

        // Without a backup, revert fails before touching the destination, so the current file is
        // kept.
        if (!src.exists()) {
            // src has been backed up. if not, it did not exist before
            throw new RevertException(UpdTrans.I().getErrorCouldNotRestoreFILEAbecauseFILEBdoesNotExist(dst, src));
        }

        try {

            // Deleting first leaves the path free for the move below; if the delete fails, the
            // backup is never moved.
            if (dst.exists()) {

                delete(dst);
                logger.info("Deleted|Destination:" + dst);
            }
        } catch (final IOException e) {

            throw new RevertException(e, UpdTrans.I().getErrorCouldNotDeleteFILE(dst));
        }

        try {
            UpdateClient.move(src, dst);
            logger.info("Reverted|" + dst);
        } catch (final ExtIOException e) {
            throw new RevertException(e, UpdTrans.I().getErrorCouldNotMoveFILEAtoFILEB(src, dst));
        }

    }

    @Override
    public String getID() {
        return ReplaceExistingFileInstallAction.ID;
    }

    @Override
    public String[] getParameters() {
        return new String[] { getBackup(), getRestore() };
    }

    @Override
    public void cleanup(final UpdateClient client, final FileList fileList) throws CleanupException {
        final File toDelete = fromRelPath(client, getBackup());

        try {
            if (toDelete.exists()) {

                // A callback is built only when there is a list to keep in step; unlike the delete
                // action, paths go to removeFile without any suffix stripped.
                DeleteCallback cb;
                if (fileList == null) {
                    cb = null;
                } else {
                    cb = new DeleteCallback() {

                        @Override
                        public void onDeleted(final File file) throws IOException {
                            final String relPath = toRelPath(client, file);
                            fileList.removeFile(relPath);
                        }
                    };
                }
                delete(toDelete, cb);
            }
        } catch (final IOException e) {
            throw new CleanupException(e);
        }

        // Runs after the backup entries have been removed, so the list ends up with the new file
        // added when it exists.
        if (fileList != null) {

            try {
                final File newFile = fromRelPath(client, getRestore());

                if (newFile.exists()) {
                    fileList.addFile(newFile);
                }
            } catch (final Exception e) {
                throw new CleanupException(e);
            }

        }

    }

}
