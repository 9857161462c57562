/*
 * Drives UpdateClient against the test server from ServerTestSupport through the download-side
 * steps: a transfer that breaks partway and resumes, the changelog fetch, the speed test, and an
 * encrypted package that is decrypted and installed. Each test writes revisions and control files
 * into the server's repository folder and builds a client on a fresh working directory. It then
 * checks the client's answers, the traffic log entries or the files that end up installed.
 */
package org.jalvirix.updatesys.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jalvirix.updatesys.ServerTestSupport;
import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;
import org.jalvirix.updatesys.transport.exchange.TrafficLog;
import org.jalvirix.utils.Hash;
import org.junit.Test;

public class PackageDownloadTest extends ServerTestSupport {

    /**
     * Incompressible content, so the package is as large as the file.
     */
    private void randomFile(final String app, final int revision, final String path, final int size) throws Exception {
        final byte[] bytes = new byte[size];
        // Seeding with the size makes the same size give the same bytes on every run, so two calls
        // with equal sizes write identical files.
        new Random(size).nextBytes(bytes);
        final File file = new File(revision(app, revision), path);
        // Creates the parent folders first, so a path with subfolders can be written under the
        // revision folder.
        file.getParentFile().mkdirs();
        final FileOutputStream fos = new FileOutputStream(file);
        fos.write(bytes);
        fos.close();
    }

    @Test
    public void aCutDownloadResumesOnTheNextMirror() throws Exception {
        randomFile("app", 1, "big.bin", 300000);
        // The repository file app/cut holds 100000; going by the assertions below, the test
        // expects the first transfer of the 300000-byte package to stop there and the next one to
        // pick up at that byte.
        write(new File(repo, "app/cut"), "100000");
        final List<String> log = new ArrayList<String>();
        final File wd = tmp.newFolder("wd");
        // The anonymous subclass records only INCOMPLETE and OK traffic log writes, as
        // status:resumeFrom, and returns null as the replace id.
        final UpdateClient client = new UpdateClient(setupWithKey("app", wd, server.getPublicKey(), server.getBaseUrl()), new ImplBuilder()) {
            @Override
            protected Long writeTrafficLog(final TrafficLog entry, final TrafficLog.STATUS status, final Long replaceID) {
                if (status == TrafficLog.STATUS.INCOMPLETE || status == TrafficLog.STATUS.OK) {
                    log.add(status + ":" + entry.getResumeFrom());
                }
                return null;
            }
        };
        update(client);
        // Expected trace: the first attempt ends INCOMPLETE having started at 0, the second
        // finishes OK having started at 100000, so the 300000 bytes arrive as 100000 plus 200000.
        assertEquals("[INCOMPLETE:0, OK:100000]", log.toString());
        // The hashes match only if the resumed part was joined to the first part at the right
        // offset.
        assertEquals(Hash.getSHA256(new File(repo, "app/1/big.bin")), Hash.getSHA256(new File(wd, "big.bin")));
        // Mirrors are numbered 0 and 1; after the cut, the test expects mirror 1 to come first in
        // the list the client returns.
        final DownloadUrlList mirrors = DownloadUrlList.parse("0:http://127.0.0.1:1/zero 1:http://127.0.0.1:1/one");
        assertEquals("http://127.0.0.1:1/one", client.getDownloadMirrors(mirrors, null).get(0).getUrl());
    }

    @Test
    public void theChangelogIsFetchedWhenEnabled() throws Exception {
        revision("app", 1, "a.txt", "one");
        write(new File(repo, "app/changelog/1.txt"), "Fixed everything");
        // isChangeLogEnabled returns true, so the check asks for the changelog, and the text from
        // app/changelog/1.txt must come back in the package response.
        final UpdateClient client = new UpdateClient(setupWithKey("app", tmp.newFolder("wd"), server.getPublicKey(), server.getBaseUrl()), new ImplBuilder()) {
            @Override
            public boolean isChangeLogEnabled() {
                return true;
            }
        };
        client.runUpdateCheck();
        assertEquals("Fixed everything", client.createPackage().getPackageResponse().getChangeLogText());
    }

    @Test
    public void speedTestMeasuresTheDownload() throws Exception {
        // Four million incompressible bytes give the speed test a large package to measure.
        randomFile("app", 1, "big.bin", 4000000);
        final UpdateClient client = client("app", tmp.newFolder("wd"));
        client.runUpdateCheck();
        client.createPackage();
        // The speed test must return a positive figure, and the bytes it fetched must remain in
        // the package file.
        assertTrue(client.runPackageSpeedtest(5000) > 0);
        assertTrue("the measured part stays for the download", client.getPackageFile().length() > 0);
    }

    @Test
    public void encryptedPackagesAreDecryptedAndExtracted() throws Exception {
        revision("app", 1, "a.txt", "secret");
        // An empty app/encrypted file in the repository is expected to make the package encrypted,
        // which the isEncrypted assertion confirms.
        write(new File(repo, "app/encrypted"), "");
        final File wd = tmp.newFolder("wd");
        final UpdateClient client = client("app", wd);
        client.runUpdateCheck();
        assertTrue(client.createPackage().getPackageResponse().isEncrypted());
        final File file = client.runPackageDownload(null);
        // Extraction is expected to write the decrypted content next to the download as
        // <download>.awf and delete the download; the result's size must equal the content size in
        // the response.
        final File awf = client.runPackageExtraction(file);
        assertEquals(file.getPath() + ".awf", awf.getPath());
        assertFalse(file.exists());
        assertEquals(client.getUpdate().getPackageResponse().getContentSize(), awf.length());
        // Installing the .awf must put the decrypted text of a.txt into the working directory.
        client.runPackageInstallation(awf, true);
        assertEquals("secret", read(new File(wd, "a.txt")));
    }
}
