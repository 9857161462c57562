/*
 * Tests uninstallation driven by cfg/repos/app/uninstall.json in the working directory. The tests
 * check which paths the rules remove, keep, block or fail on, that the listed command runs, and
 * that a file naming another repository is refused. setUp gives each test a fresh working
 * directory and client. uninstallJson writes the rules along with a touch command for the current
 * OS family.
 */
package org.jalvirix.updatesys.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.jalvirix.updatesys.TestSupport;
import org.jalvirix.updatesys.client.UpdateClient.UninstallResult;
import org.jalvirix.updatesys.client.uninstall.UninstallOptions;
import org.jalvirix.utils.os.CrossSystem;
import org.junit.Before;
import org.junit.Test;

public class UninstallTest extends TestSupport {

    private File         wd;
    private UpdateClient client;

    @Before
    public void setUp() throws Exception {
        wd = tmp.newFolder("wd");
        client = new UpdateClient(setup("app", wd), new ImplBuilder());
    }

    private void uninstallJson(final String repo, final String rules) throws Exception {
        // The execute entry is limited to the running OS family, so the command runs on any test
        // machine; the first test expects its file to appear in cfg/repos/app.
        write(new File(wd, "cfg/repos/app/uninstall.json"), "{\"repo\":\"" + repo + "\",\"execute\":[{\"os\":\"" + CrossSystem.getOSFamily() + "\",\"cmd\":[\"touch\",\".%repoconfig/executed\"]}],\"rules\":" + rules + "}");
    }

    @Test
    public void uninstallsWhatTheRulesSelect() throws Exception {
        // the working directory is the root, given through a link: rules that resolve to it are skipped
        final File link = java.nio.file.Files.createSymbolicLink(new File(tmp.getRoot(), "link").toPath(), wd.toPath()).toFile();
        // The jalvirix.root property and the rebuilt client both use the link, so the working
        // directory is reached only through the symbolic link.
        System.setProperty("jalvirix.root", link.getPath());
        client = new UpdateClient(setup("app", link), new ImplBuilder());
        write(new File(wd, "lib/a.jar"), "a");
        write(new File(wd, "lib/sub/b.txt"), "b");
        write(new File(wd, "data/user.txt"), "keep");
        write(client.getPathBuilder().getFilelist(client), "[]");
        write(client.getRevisionFile(), "3");
        // Three rules: everything under lib, everything under an empty dir, and everything with no
        // dir; the last two point at the root, so only lib must go and data/user.txt must stay.
        uninstallJson("app", "[{\"dir\":\"lib\",\"include\":[\".*\"]},{\"dir\":\"\",\"include\":[\".*\"]},{\"include\":[\".*\"]}]");
        assertTrue(client.isUninstallSupported());

        final UninstallResult result = client.runUninstallation(new UninstallOptions(true, true, true), null);

        // Besides lib, the file list and the revision file written above must be deleted, and the
        // touch command must have run.
        assertFalse(new File(wd, "lib").exists());
        assertTrue(new File(wd, "cfg/repos/app/executed").exists());
        assertEquals("keep", read(new File(wd, "data/user.txt")));
        assertFalse(client.getPathBuilder().getFilelist(client).exists());
        assertFalse(client.getRevisionFile().exists());
        assertEquals(0, result.countFailedPaths());
    }

    @Test
    public void excludedPathsBlockTheirFoldersAndFailuresHaveReasons() throws Exception {
        write(new File(wd, "plugins/keep/k.txt"), "k");
        write(new File(wd, "plugins/other.txt"), "o");
        write(new File(wd, "plugins/full/f.dat"), "f");
        write(new File(wd, "plugins.0.updRemoved/old.txt"), "old");
        // The rule for plugins includes .txt files, the full/ folder and / itself, and excludes
        // keep/k.txt.
        uninstallJson("app", "[{\"dir\":\"plugins\",\"include\":[\".*\\\\.txt\",\"full/\",\"/\"],\"exclude\":[\"keep/k\\\\.txt\"]}]");

        final UninstallResult result = client.runUninstallation(new UninstallOptions(false, false, true), null);

        assertEquals("k", read(new File(wd, "plugins/keep/k.txt")));
        assertFalse(new File(wd, "plugins/other.txt").exists());
        // The plugins.0.updRemoved leftover must be removed, though no rule names that folder.
        assertFalse(new File(wd, "plugins.0.updRemoved/old.txt").exists());
        assertEquals(1, result.getIgnored());
        // plugins/keep/ and plugins/ itself
        assertEquals(2, result.getBlocked());
        // plugins/full cannot be removed because f.dat, which matches no include, stays inside it;
        // the failure is keyed by the exception's simple name.
        assertEquals(1, result.countFailedPaths());
        assertTrue(result.getFailedToRemove().containsKey("DirectoryNotEmptyException"));
        assertTrue(new File(wd, "plugins/full/f.dat").exists());
    }

    @Test
    public void refusesAnotherRepository() throws Exception {
        // The repo field names other while the client is for app, so runUninstallation must throw
        // UninstallException.
        uninstallJson("other", "[]");
        try {
            client.runUninstallation(new UninstallOptions(true, true, true), null);
            fail("uninstall.json of another repository");
        } catch (final UninstallException expected) {
        }
    }
}
