/*
 * Checks how JDUpdateClient handles packages left in the update temp folder. It chains them from
 * the super revision by the source and destination revisions in their .info files, deletes one
 * whose .info names another file, keeps their extensions out of the next package request, installs
 * one and rejects a package without a .info. pending writes each package and its .info, and the
 * client reads them back.
 */
package org.fenreto.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.TestSupport;
import org.jalvirix.updatesys.client.ImplBuilder;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.utils.Application;
import org.junit.Test;

public class JDUpdateClientTest extends TestSupport {

    /**
     * Writes a one-file container to update/<name>, and beside it a JSON .info holding the file
     * name, revisions, timestamp, and at most one extension to install and one to uninstall; null
     * gives an empty list.
     */
    private File pending(final String name, final int from, final int to, final long timestamp, final String install, final String uninstall) throws Exception {
        final File awf = Application.getTempResource("update/" + name);
        awf.getParentFile().mkdirs();
        container(5, name + ".txt", "from " + name).renameTo(awf);
        final Info info = new Info();
        info.setFile(name);
        info.setSourceRevision(from);
        info.setDestRevision(to);
        info.setTimestamp(timestamp);
        // The copy is an ArrayList, which is resizable, unlike the Arrays.asList view.
        info.setInstallExtensions(new ArrayList<String>(install == null ? Arrays.<String> asList() : Arrays.asList(install)));
        info.setUninstallExtensions(new ArrayList<String>(uninstall == null ? Arrays.<String> asList() : Arrays.asList(uninstall)));
        write(new File(awf.getAbsolutePath() + ".info"), JSonStorage.toString(info));
        return awf;
    }

    private static List<String> names(final List<AWFUpdatePackage> packages) {
        final List<String> ret = new ArrayList<String>();
        for (final AWFUpdatePackage p : packages) {
            ret.add(p.getFile().getName());
        }
        return ret;
    }

    @Test
    public void pendingPackagesChainFilterTheRequestAndInstall() throws Exception {
        final File wd = tmp.newFolder("wd");
        final JDUpdateClient client = new JDUpdateClient(setup("app", wd, "http://127.0.0.1:9/"), new ImplBuilder());
        client.writeSuperRevision(5);
        final File p1 = pending("p1.awf", 5, 10, 1000, "chat", null);
        pending("p2.awf", 10, 12, 2000, null, "scheduler");
        pending("p3.awf", 20, 22, 3000, null, null);
        final File bad = pending("bad.awf", 12, 13, 1500, null, null);
        // Overwrites bad's .info with one that names other.awf, so it no longer matches its own
        // file.
        write(new File(bad.getAbsolutePath() + ".info"), "{\"file\":\"other.awf\",\"timestamp\":1500}");

        // From super revision 5, p1 goes from 5 to 10 and p2 from 10 to 12; p3 starts at 20 and no
        // package ends there, so the chain stops after p2.
        assertEquals(Arrays.asList("p1.awf", "p2.awf"), names(client.getAWFFilesToInstall()));
        assertFalse("invalid packages are deleted", bad.exists());
        // The local revision is the end of the pending chain, 12, while the super revision stays
        // 5.
        assertEquals(12, client.readRevision().getId());
        assertEquals(5, client.readSuperRevision().getId());

        client.getExtensionManager().markInstalled("scheduler");
        client.getExtensionManager().requestFullExtensionUpdate("chat", "eventscripter");
        client.getExtensionManager().requestUninstall("translator");
        final Pkg request = client.createPkgRequest();
        // scheduler is marked installed yet is absent, matching p2's uninstall of it.
        assertEquals(Arrays.asList("chat", "eventscripter"), request.getEidList());
        // chat is left out of the install list because the pending p1 already installs it.
        assertEquals(Arrays.asList("eventscripter"), request.getEipList());
        assertEquals(Arrays.asList("translator"), request.getEirList());
        final String url = client.getUrlBuilder().createUrl(request).toString();
        assertTrue(url, url.contains("eip=eventscripter") && url.contains("eir=translator"));

        // Installation needs a package response, and prepare supplies one with URL status.
        prepare(client);
        client.runPackageInstallation(p1, true);
        assertEquals("from p1.awf", read(new File(wd, "p1.awf.txt")));
        assertTrue(client.getExtensionManager().getInstalled().contains("chat"));
        // Only extensions named in the installed package's .info are marked installed, so
        // eventscripter stays requested.
        assertFalse("not in p1's .info", client.getExtensionManager().getInstalled().contains("eventscripter"));
        assertEquals(Arrays.asList("eventscripter"), client.getExtensionManager().getRequestedInstalls());
        assertEquals(Arrays.asList("p1.awf.txt"), client.getInstallLog().getEntries());
        // Moving the super revision to 10 drops p1 from the chain, leaving p2, which ends at 12.
        client.writeSuperRevision(10);
        assertEquals("10", read(client.getRevisionFile()));
        assertEquals(Arrays.asList("p2.awf"), names(client.getAWFFilesToInstall()));
        assertEquals(12, client.readRevision().getId());

        try {
            client.runPackageInstallation(container(5, "x.txt", "x"), true);
            fail("no .info file");
        } catch (final InstallException expected) {
        }
    }
}
