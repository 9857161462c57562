package org.jalvirix.updatesys.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.jalvirix.updatesys.TestSupport;
import org.junit.Test;

/**
 * Installs extracted packages (.awf) made here, without a server.
 */
public class InstallContainerTest extends TestSupport {

    private static final int REVISION = 5;

    private UpdateClient client(final File workingDirectory) throws Exception {
        return prepare(new UpdateClient(setup("app", workingDirectory), new ImplBuilder()));
    }

    @Test
    public void installsSignedFolderAndFiles() throws Exception {
        final File wd = tmp.newFolder("wd");
        write(new File(wd, "a.txt"), "old");
        final UpdateClient client = client(wd);
        client.runPackageInstallation(container(REVISION, "docs", null, "docs/b.txt", "new file", "a.txt", "changed"), true);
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
            client.runPackageInstallation(container(REVISION, "docs", null, "docs/b.txt", "new file", "a.txt", "!changed"), true);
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
