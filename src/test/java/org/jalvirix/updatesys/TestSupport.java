/*
 * Gives every test a fresh application root through the jalvirix.root property, and one RSA key
 * pair shared by the whole JVM. It also builds what the clients need: a Setup, signed AWFC
 * containers, and a package response that lets an install run without a server.
 */
package org.jalvirix.updatesys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import org.jalvirix.storage.config.handler.StorageHandler;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.UpdateSignature;
import org.jalvirix.updatesys.transport.exchange.json.PackageJsonResponse;
import org.jalvirix.utils.awfc.AWFCEntry;
import org.jalvirix.utils.awfc.AWFCOutputStream;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.encoding.Base64;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Base of the tests: a fresh application root (the client's state) per test, and a key pair.
 */
public abstract class TestSupport {

    /**
     * Made once per JVM and reused, so each test does not have to generate an RSA key.
     */
    private static KeyPair    keys;

    @Rule
    public TemporaryFolder    tmp = new TemporaryFolder();
    protected File            root;

    @Before
    public void setUpRoot() throws IOException {
        root = tmp.newFolder("root");
        // Set before each test, after the TemporaryFolder rule has created tmp, so the code under
        // test reads this test's root.
        System.setProperty("jalvirix.root", root.getAbsolutePath());
    }

    /**
     * Synchronized, so concurrent first calls generate the pair only once.
     */
    protected static synchronized KeyPair keys() throws NoSuchAlgorithmException {
        if (keys == null) {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        }
        return keys;
    }

    protected static Setup setupWithKey(final String app, final File workingDirectory, final String publicKey, final String... servers) {
        return new Setup() {

            public String getApplicationIdentifier() {
                return app;
            }

            public String getUpdaterIdentifier() {
                // The updater identifier is the app plus -updater, the repository name that
                // SelfUpdateClientTest publishes to (app-updater).
                return app + "-updater";
            }

            public String[] getUpdateServers() {
                return servers;
            }

            public String getPublicSignatureKey() {
                return publicKey;
            }

            public String getWorkingDirectory() {
                return workingDirectory.getAbsolutePath();
            }

            // Values for the test client: one try per mirror, and 1000 ms between package polls.
            public int getMaxDownloadRetriesPerMirror() {
                return 1;
            }

            public long getPackagePollInterval() {
                return 1000;
            }

            public String getTheme() {
                return null;
            }

            public StorageHandler<?> _getStorageHandler() {
                return null;
            }
        };
    }

    protected static Setup setup(final String app, final File workingDirectory, final String... servers) throws NoSuchAlgorithmException {
        // Encodes the shared public key in Base64, so packages from container, which are signed
        // with the matching private key, verify.
        return setupWithKey(app, workingDirectory, Base64.encodeToString(keys().getPublic().getEncoded(), false), servers);
    }

    /**
     * Files as path/content pairs, each signed.
     */
    protected File container(final int revision, final String... entries) throws Exception {
        // Two new temp folders per call, so repeated calls in one test never collide.
        final File signed = tmp.newFolder();
        final File awf = new File(tmp.newFolder(), "package.awf");
        final AWFCOutputStream out = new AWFCOutputStream(new FileOutputStream(awf));
        for (int i = 0; i < entries.length; i += 2) {
            final String path = entries[i];
            // The file is written to disk first, because the signature is built from a File.
            final File source = write(new File(signed, path), entries[i + 1]);
            // Each file's signature entry, named path.updateSignature, goes in before the file
            // itself and is made with the private key from the written file, the revision and the
            // path.
            put(out, path + ".updateSignature", new UpdateSignature(source, revision, path).create(keys().getPrivate()).getBytes("UTF-8"));
            put(out, path, entries[i + 1].getBytes("UTF-8"));
        }
        out.close();
        return awf;
    }

    private static void put(final AWFCOutputStream out, final String path, final byte[] content) throws IOException {
        // The entry declares its length up front, taken from the byte array.
        out.putNextEntry(new AWFCEntry(path, content.length, true));
        out.write(content);
        out.closeEntry();
    }

    /**
     * Gives the client the package response of a container made here.
     */
    protected static <T extends UpdateClient> T prepare(final T client) {
        // destRevision 5 matches the revision that the tests pass to container.
        final PackageJsonResponse response = new PackageJsonResponse();
        response.setDestRevision(5);
        final Pkg pkg = new Pkg(client, response);
        // URL is the status that update() requires before it installs.
        pkg.setResponseStatus(ResponseStatus.URL);
        client.setUpdate(pkg);
        return client;
    }

    protected static File write(final File file, final String text) throws IOException {
        IO.writeStringToFile(file, text);
        return file;
    }

    protected static String read(final File file) throws IOException {
        return IO.readFileToString(file);
    }
}
