/*
 * Against the test server, checks the optional-extension list read from the repository's
 * extensions.json, the disk-space figures of a package under two calculation options, and the
 * check that rejects an impossible requirement.
 */
package org.jalvirix.updatesys.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.jalvirix.updatesys.ServerTestSupport;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.updatesys.transport.exchange.DiskSpaceChanges;
import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;
import org.junit.Test;

public class OptionalsAndDiskSpaceTest extends ServerTestSupport {

    @Test
    public void listsTheOptionalExtensions() throws Exception {
        revision("app", 1, "a.txt", "one");
        write(new File(repo, "app/extensions.json"), "{\"plug\":[\"ext/plug/\"],\"chat\":[\"ext/chat.jar\"]}");
        final UpdateClient client = client("app", tmp.newFolder("wd"));
        // Compared as sets, so the order of the returned names does not matter.
        assertEquals(new HashSet<String>(Arrays.asList("plug", "chat")), new HashSet<String>(Arrays.asList(client.downloadOptionalsList())));
    }

    @Test
    public void diskSpaceOfAPackageIsComputedAndChecked() throws Exception {
        revision("app", 1, "a.txt", "one", "b.txt", "two");
        final UpdateClient client = client("app", tmp.newFolder("wd"));
        client.runUpdateCheck();
        final Pkg pkg = client.createPackage();
        final PackageResponseInterface pr = pkg.getPackageResponse();
        // The server's requirement under the empty key, used as the base of both expectations.
        final long required = pr.getDiskSpaceChanges().get("").getRequired();

        final Map<String, DiskSpaceChanges> whileDownloading = client.computeChangesMap(pkg, new CalculationOptions(true, true, false));
        // Expects the larger of size+contentSize and required+contentSize+size; for example, size
        // 10, contentSize 20 and required 30 give 60.
        assertEquals(Math.max(pr.getSize() + pr.getContentSize(), required + pr.getContentSize() + pr.getSize()), whileDownloading.get("").getRequired());
        final Map<String, DiskSpaceChanges> downloaded = client.computeChangesMap(pkg, new CalculationOptions(false, false, true));
        // With the other options, the figure equals the server's requirement.
        assertEquals(required, downloaded.get("").getRequired());
        // computeChangesMap returns new figures and leaves the response's own map unchanged.
        assertEquals("the response keeps its figures", required, pr.getDiskSpaceChanges().get("").getRequired());
        client.runDiskspaceCheck(whileDownloading);

        // Half of Long.MAX_VALUE is far above any disk, so the same map now fails the check.
        whileDownloading.get("").setRequired(Long.MAX_VALUE / 2);
        try {
            client.runDiskspaceCheck(whileDownloading);
            fail("more than any disk holds");
        } catch (final DiskSpaceException expected) {
        }
    }
}
