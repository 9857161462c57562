/*
 * Records a deletion as two relative paths, a backup location and the original location, and acts
 * on them in one of two ways. revert needs the backup to exist: it deletes whatever now sits at
 * the original path and moves the backup back there. cleanup discards the backup for good. When a
 * FileList is given, cleanup also removes each deleted entry from that list, after stripping a
 * numbered .updRemoved suffix from its path. read rebuilds an action from two lines, and
 * getParameters returns the same two values in the same order.
 */
package org.jalvirix.updatesys.client.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.jalvirix.updatesys.client.FileList;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.locale.UpdTrans;
import org.jalvirix.utils.ExtIOException;

/**
 * This action deletes one or more files in an update-session. it will always be
 * executed first. then the rest of the files will be installed (if on restart)
 * instead of an instant backup here.
 *
 */
public class DeleteFileOrFolderV2 extends InstallerAction {

    /**
     * Type key returned by getID; together with the parameters it decides InstallerAction equality
     * and hashing.
     */
    public static final String ID = "DELETE_V2";
    /**
     * original filepath
     */
    protected final String     restore;
    /**
     * The backupfile to restore from
     */
    protected final String     backup;

    /**
     * Suffix that cleanup strips, together with a preceding dot and digits, before removing an
     * entry from the FileList.
     */
    public static final String UPD_REMOVED = ".updRemoved";

    public DeleteFileOrFolderV2(String backupPath, final String restorePath) {
        this.backup = backupPath;
        this.restore = restorePath;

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
        if (!src.exists()) {
            // src has been backed up. if not, it did not exist before
            throw new RevertException(UpdTrans.I().getErrorCouldNotRestoreFILEAbecauseFILEBdoesNotExist(dst, src));
        }

        try {

            // An existing destination goes through InstallerAction.delete, which retries once
            // after a pause; a missing destination is skipped and the restore still proceeds.
            if (dst.exists()) {
                delete(dst);

                logger.info("Deleted|Destination:" + dst);
            }
        } catch (final IOException e) {

            throw new RevertException(e, UpdTrans.I().getErrorCouldNotDeleteFILE(dst));
        }

        try {
            // Runs only after any destination has been removed, so the backup is moved onto an
            // empty path.
            UpdateClient.move(src, dst);
            logger.info("Reverted|" + dst);
        } catch (final ExtIOException e) {
            throw new RevertException(e, UpdTrans.I().getErrorCouldNotMoveFILEAtoFILEB(src, dst));
        }

    }

    @Override
    public String getID() {
        return DeleteFileOrFolderV2.ID;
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
                DeleteCallback cb;
                // Without a FileList no callback is passed, so the backup is only deleted and no
                // list is touched.
                if (fileList == null) {
                    cb = null;
                } else {
                    cb = new DeleteCallback() {

                        @Override
                        public void onDeleted(final File file) throws IOException {

                            String relPath = toRelPath(client, file);
                            // Strips every dot-digits-.updRemoved run, e.g. lib/a.jar.3.updRemoved
                            // becomes lib/a.jar, so removeFile receives lib/a.jar.
                            relPath = relPath.replaceAll("(\\.\\d+)" + Pattern.quote(UPD_REMOVED), "");

                            fileList.removeFile(relPath);
                        }
                    };
                }
                delete(toDelete, cb);
            }
        } catch (final IOException e) {
            throw new CleanupException(e);
        }

    }

    /**
     * Consumes exactly two lines, backup then restore; at end of stream readLine yields null,
     * which is stored as is.
     */
    public static DeleteFileOrFolderV2 read(BufferedReader reader) throws IOException {

        final String backup = reader.readLine();
        final String restore = reader.readLine();
        return new DeleteFileOrFolderV2(backup, restore);
    }

}
