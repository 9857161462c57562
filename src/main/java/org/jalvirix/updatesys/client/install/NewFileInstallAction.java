/*
 * Records a file that the update adds where nothing existed, identified by one relative path.
 * revert simply deletes that path if it is present, since there is no backup to restore. cleanup
 * only registers the file in the given FileList when it exists.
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

/**
 * This action is executed at last, since it does not need backup but may fail
 *
 *
 */
public class NewFileInstallAction extends InstallerAction {

    public static final String ID        = "NEW";
    protected final String     file;
    private final int          retryWait = 5000;

    public NewFileInstallAction(final String file) {
        this.file = file;
    }

    public String getFile() {
        return file;
    }

    /**
     * Reads a single line; getParameters returns that one value.
     */
    public static InstallerAction read(final BufferedReader reader) throws IOException {
        return new NewFileInstallAction(reader.readLine());
    }

    @Override
    public List<File> getAffectedFiles(UpdateClient client) {
        final List<File> ret = new ArrayList<File>();
        ret.add(fromRelPath(client, getFile()));
        return ret;
    }

    @Override
    public void revert(UpdateClient client) throws RevertException {
        final File toDelete = fromRelPath(client, getFile());
        logger.info("Revert|" + toDelete);
        try {
            // A file that is already absent needs no delete, and the revert still counts as done.
            if (toDelete.exists()) {
                delete(toDelete);
                logger.info("Deleted|" + toDelete);

            }
            logger.info("Reverted|" + toDelete);
        } catch (final IOException e) {

            throw new RevertException(e, UpdTrans.I().getErrorCouldNotDeleteFILE(toDelete));
        }

    }

    @Override
    public String getID() {
        return NewFileInstallAction.ID;
    }

    @Override
    public String[] getParameters() {
        return new String[] { getFile() };
    }

    @Override
    public void cleanup(final UpdateClient client, final FileList fileList) throws CleanupException {

        // With a null FileList cleanup does nothing, and nothing is ever deleted here.
        if (fileList != null) {

            // Exceptions from path conversion or addFile, unchecked ones included, become a
            // CleanupException.
            try {
                final File file = fromRelPath(client, getFile());

                if (file.exists()) {

                    fileList.addFile(file);
                }
            } catch (final Exception e) {
                throw new CleanupException(e);
            }

        }

    }
}
