package org.jalvirix.updatesys.client.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the actions that BackupFileWriter wrote, the last written first, so that reverting undoes
 * them in reverse order (a replaced file is removed before its backup is moved back). In the file,
 * the ID line selects the action type, whose static read(BufferedReader) takes its parameter lines.
 */
public class BackupFileReader {

    private final List<InstallerAction> actions = new ArrayList<InstallerAction>();
    private int                         index;

    public BackupFileReader(final File file) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String id;
            while ((id = reader.readLine()) != null && id.length() > 0) {
                if (NewFileInstallAction.ID.equals(id)) {
                    actions.add(NewFileInstallAction.read(reader));
                } else if (ReplaceExistingFileInstallAction.ID.equals(id)) {
                    actions.add(ReplaceExistingFileInstallAction.read(reader));
                } else if (DeleteFileOrFolderV2.ID.equals(id)) {
                    actions.add(DeleteFileOrFolderV2.read(reader));
                } else if (MergeJarFilesAction.ID.equals(id)) {
                    actions.add(MergeJarFilesAction.read(reader));
                } else {
                    throw new IOException("Unknown backup entry: " + id);
                }
            }
        } finally {
            reader.close();
        }
    }

    /**
     * @return the next action, or null when all were read
     */
    public InstallerAction read() {
        return index < actions.size() ? actions.get(actions.size() - ++index) : null;
    }

    /**
     * @return share of the actions read so far, 0 to 1
     */
    public double getProgress() {
        return actions.size() > 0 ? (double) index / actions.size() : 1d;
    }

    public void close() {
    }
}
