/*
 * Each test starts a server over a new repo folder and stops it afterwards. revision fills the
 * repo, client points an UpdateClient at the server's key and address, and update drives one
 * update cycle.
 */
package org.jalvirix.updatesys;

import java.io.File;

import org.jalvirix.updatesys.client.ImplBuilder;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.junit.After;
import org.junit.Before;

import standin.server.UpdateServer;

/**
 * Tests against the update server stand-in, started on a free port over a fresh repository.
 */
public abstract class ServerTestSupport extends TestSupport {

    protected File         repo;
    protected UpdateServer server;

    @Before
    public void startServer() throws Exception {
        repo = tmp.newFolder("repo");
        // Port 0 lets the system choose a free port, and the tests read the address back from
        // getBaseUrl.
        server = UpdateServer.start(repo, 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Writes revision files as path/content pairs.
     */
    protected File revision(final String app, final int revision, final String... files) throws Exception {
        // Lays files out as repo/<app>/<revision>/<path>; an odd number of arguments throws,
        // because the last path has no content.
        final File dir = new File(repo, app + "/" + revision);
        dir.mkdirs();
        for (int i = 0; i < files.length; i += 2) {
            write(new File(dir, files[i]), files[i + 1]);
        }
        return dir;
    }

    protected UpdateClient client(final String app, final File workingDirectory) throws Exception {
        return new UpdateClient(setupWithKey(app, workingDirectory, server.getPublicKey(), server.getBaseUrl()), new ImplBuilder());
    }

    /**
     * A caller's whole update: check, wait for the package, download, extract, install, revision.
     */
    protected static void update(final UpdateClient client) throws Exception {
        client.runUpdateCheck();
        // createPackage runs only when the client is not at head; a reply other than URL skips the
        // install, yet the revision file is still written.
        if (!client.isAtHead() && client.createPackage().getResponseStatus() == ResponseStatus.URL) {
            client.runPackageInstallation(client.runPackageExtraction(client.runPackageDownload(null)), true);
        }
        client.writeRevisionFile();
    }
}
