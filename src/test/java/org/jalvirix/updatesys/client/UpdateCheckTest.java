/*
 * Tests the update check against the test server. A fresh client installs the head and then finds
 * itself at head, keeping its UID and ping. Revisions that do not differ give an EMPTY answer. A
 * locked server, a minimum revision and an unknown revision each raise their own exception, and a
 * server that does not answer is passed over. Control files such as app/locked and app/minrev in
 * the repository steer the server in each case.
 */
package org.jalvirix.updatesys.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;

import org.fenreto.update.JDUpdateClient;
import org.jalvirix.updatesys.ServerTestSupport;
import org.jalvirix.updatesys.transport.exchange.ErrorCode;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.junit.Test;

public class UpdateCheckTest extends ServerTestSupport {

    @Test
    public void freshClientInstallsTheHeadThenIsAtHead() throws Exception {
        revision("app", 1, "a.txt", "one", "docs/b.txt", "bee");
        revision("app", 2, "a.txt", "two", "docs/b.txt", "bee", "c.txt", "sea");
        final File wd = tmp.newFolder("wd");
        final UpdateClient client = client("app", wd);

        client.runUpdateCheck();
        // The check answers WAIT before a package exists; createPackage then gives URL with
        // destination revision 2, the head.
        assertEquals(ResponseStatus.WAIT, client.getUpdate().getResponseStatus());
        assertFalse(client.isAtHead());
        assertEquals(ResponseStatus.URL, client.createPackage().getResponseStatus());
        assertEquals(2, client.getDestRevision().getId());
        // Download, extraction and installation are chained through the file each one returns;
        // writeRevisionFile then records revision 2, so the next client finds itself at head.
        client.runPackageInstallation(client.runPackageExtraction(client.runPackageDownload(null)), true);
        client.writeRevisionFile();

        assertEquals("two", read(new File(wd, "a.txt")));
        assertEquals("bee", read(new File(wd, "docs/b.txt")));
        assertEquals("sea", read(new File(wd, "c.txt")));
        // The UID and ping stored by the first run are read so the second client can be checked to
        // reuse them.
        final String uid = read(client.getPathBuilder().getUIDFile(client));
        final String pong = read(client.getPathBuilder().getPingFile(client));
        assertEquals(pong, client.getPing());

        final UpdateClient again = client("app", wd);
        again.runUpdateCheck();
        assertTrue(again.isAtHead());
        assertEquals(2, again.getDestRevision().getId());
        assertEquals(uid, again.getUID());
        assertEquals("the stored ping goes out and comes back", pong, again.getPing());
    }

    @Test
    public void emptyWhenNothingDiffersWritesTheRevision() throws Exception {
        revision("app", 1, "a.txt", "one");
        revision("app", 2, "a.txt", "one");
        final UpdateClient client = client("app", tmp.newFolder("wd"));
        // Revisions 1 and 2 have the same content, so from revision 1 the server answers EMPTY and
        // the client still records revision 2.
        write(client.getRevisionFile(), "1");
        client.runUpdateCheck();
        assertEquals(ResponseStatus.EMPTY, client.getUpdate().getResponseStatus());
        assertEquals(2, client.readRevision().getId());
        assertTrue(client.isAtHead());

        // A JDUpdateClient on its own empty directory, with super revision 1 written, must also
        // get EMPTY.
        final JDUpdateClient jd = new JDUpdateClient(setupWithKey("app", tmp.newFolder("jd"), server.getPublicKey(), server.getBaseUrl()), new ImplBuilder());
        jd.writeSuperRevision(1);
        jd.runUpdateCheck();
        assertEquals(ResponseStatus.EMPTY, jd.getUpdate().getResponseStatus());
    }

    @Test
    public void lockedLastChanceAndOtherErrorsThrow() throws Exception {
        revision("app", 3, "a.txt", "three");
        final UpdateClient client = client("app", tmp.newFolder("wd"));
        write(client.getRevisionFile(), "1");
        // An empty app/locked file must make the check throw ServerLockedException.
        write(new File(repo, "app/locked"), "");
        try {
            client.runUpdateCheck();
            fail("locked");
        } catch (final ServerLockedException expected) {
        }
        new File(repo, "app/locked").delete();
        // app/minrev holds the minimum revision 2 and a download URL; the client is at revision 1,
        // below it, so LastChanceException must come with that URL.
        write(new File(repo, "app/minrev"), "2 http://127.0.0.1:1/download");
        try {
            client.runUpdateCheck();
            fail("below the minimum revision");
        } catch (final LastChanceException expected) {
            assertEquals("http://127.0.0.1:1/download", client.getUpdate().getLastChanceResponse().getLastChanceURL());
        }
        new File(repo, "app/minrev").delete();
        // Revision 9 does not exist in the repository, so the check must end in
        // PackageCreateException with UNKNOWN_REVISION.
        client.forceDestRevision(9);
        try {
            client.runUpdateCheck();
            fail("no revision 9");
        } catch (final PackageCreateException expected) {
            assertEquals(ErrorCode.UNKNOWN_REVISION, client.getUpdate().getErrorResponse().getErrorCode());
        }
    }

    @Test
    public void anOfflineServerIsPassedOver() throws Exception {
        revision("app", 1, "a.txt", "one");
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
        // so the first server URL refuses connections.
        final ServerSocket socket = new ServerSocket(0);
        final String offline = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        socket.close();
        final UpdateClient client = new UpdateClient(setupWithKey("app", tmp.newFolder("wd"), server.getPublicKey(), offline, server.getBaseUrl()), new ImplBuilder());
        client.runUpdateCheck();
        assertEquals(ResponseStatus.WAIT, client.getUpdate().getResponseStatus());
        // The client must fall through to the second URL and keep it as its update server.
        assertEquals(server.getBaseUrl(), client.getUpdateServer());
    }
}
