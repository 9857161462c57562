package org.jalvirix.updatesys.client.install;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes install actions to a backup list, each as its ID line followed by its parameters, one per
 * line (CRLF). Every action is on disk before write returns, so a crash can still be reverted.
 * BackupFileReader reads them back.
 */
public class BackupFileWriter {

    private final FileOutputStream fos;
    private final Writer           writer;

    public BackupFileWriter(final File file) throws IOException {
        this(file, false);
    }

    public BackupFileWriter(final File file, final boolean append) throws IOException {
        file.getParentFile().mkdirs();
        fos = new FileOutputStream(file, append);
        writer = new OutputStreamWriter(fos, "UTF-8");
    }

    public synchronized void write(final InstallerAction action) throws IOException {
        writer.write(action.getID());
        writer.write("\r\n");
        for (final String parameter : action.getParameters()) {
            writer.write(parameter);
            writer.write("\r\n");
        }
        writer.flush();
        fos.getFD().sync();
    }

    public synchronized void close() throws IOException {
        writer.close();
    }
}
