package org.jalvirix.updatesys.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jalvirix.updatesys.TestSupport;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;
import org.jalvirix.updatesys.transport.exchange.PackageResponse;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.UpdateSignature;
import org.jalvirix.utils.awfc.AWFCEntry;
import org.jalvirix.utils.awfc.AWFCOutputStream;
import org.junit.Test;

/**
 * Installs extracted packages (.awf) made here, without a server.
 */
public class InstallContainerTest extends TestSupport {

    private static final int REVISION = 5;

    /**
     * Entries as path/content pairs: a null content is a folder, a content starting with "!" is
     * written without its "!" but signed as it was.
     */
    private File container(final String... entries) throws Exception {
        final File signed = tmp.newFolder();
        final File awf = tmp.newFile("package.awf");
        final AWFCOutputStream out = new AWFCOutputStream(new FileOutputStream(awf));
        for (int i = 0; i < entries.length; i += 2) {
            final String path = entries[i];
            final String content = entries[i + 1];
            final File source = new File(signed, path);
            if (content == null) {
                source.mkdirs();
            } else {
                write(source, content);
            }
            final byte[] signature = new UpdateSignature(source, REVISION, path).create(keys().getPrivate()).getBytes("UTF-8");
            put(out, path + ".updateSignature", signature, true);
            put(out, path, content == null ? new byte[0] : content.replace("!", "").getBytes("UTF-8"), content != null);
        }
        out.close();
        return awf;
    }

    private static void put(final AWFCOutputStream out, final String path, final byte[] content, final boolean file) throws IOException {
        out.putNextEntry(new AWFCEntry(path, content.length, file));
        out.write(content);
        out.closeEntry();
    }

    private UpdateClient client(final File workingDirectory) throws Exception {
        final UpdateClient client = new UpdateClient(setup("app", workingDirectory), new ImplBuilder());
        final Pkg pkg = new Pkg(client, new PackageResponse(REVISION, 0, "", 0, false, new DownloadUrlList(), null, 0, null, null));
        pkg.setResponseStatus(ResponseStatus.URL);
        client.setUpdate(pkg);
        return client;
    }

    @Test
    public void installsSignedFolderAndFiles() throws Exception {
        final File wd = tmp.newFolder("wd");
        write(new File(wd, "a.txt"), "old");
        final UpdateClient client = client(wd);
        client.runPackageInstallation(container("docs", null, "docs/b.txt", "new file", "a.txt", "changed"), true);
        client.writeRevisionFile();

        assertEquals("new file", read(new File(wd, "docs/b.txt")));
        assertEquals("changed", read(new File(wd, "a.txt")));
        assertFalse("backup removed by cleanup", new File(wd, "a.txt.updRevertBackup1").exists());
        assertEquals(REVISION, client.readRevision().getId());
        assertTrue(read(client.getPathBuilder().getFilelist(client)).contains("docs/b.txt"));
    }

    @Test
    public void badSignatureRevertsEverything() throws Exception {
        final File wd = tmp.newFolder("wd");
        write(new File(wd, "a.txt"), "old");
        final UpdateClient client = client(wd);
        try {
            client.runPackageInstallation(container("docs", null, "docs/b.txt", "new file", "a.txt", "!changed"), true);
            fail("a bad signature must fail the installation");
        } catch (final InstallException e) {
            assertNotNull(client.getLastInstallException(null));
        }
        assertEquals("old", read(new File(wd, "a.txt")));
        assertFalse(new File(wd, "docs").exists());
        assertEquals(1, wd.list().length);
        assertEquals(-1, client.readRevision().getId());
    }
}
