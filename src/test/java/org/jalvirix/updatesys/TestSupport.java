package org.jalvirix.updatesys;

import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import org.jalvirix.storage.config.handler.StorageHandler;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.encoding.Base64;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Base of the tests: a fresh application root (the client's state) per test, and a key pair.
 */
public abstract class TestSupport {

    private static KeyPair    keys;

    @Rule
    public TemporaryFolder    tmp = new TemporaryFolder();
    protected File            root;

    @Before
    public void setUpRoot() throws IOException {
        root = tmp.newFolder("root");
        System.setProperty("jalvirix.root", root.getAbsolutePath());
    }

    protected static synchronized KeyPair keys() throws NoSuchAlgorithmException {
        if (keys == null) {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        }
        return keys;
    }

    protected static Setup setup(final String app, final File workingDirectory, final String publicKey, final String... servers) {
        return new Setup() {

            public String getApplicationIdentifier() {
                return app;
            }

            public String getUpdaterIdentifier() {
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
        return setup(app, workingDirectory, Base64.encodeToString(keys().getPublic().getEncoded(), false), servers);
    }

    protected static File write(final File file, final String text) throws IOException {
        IO.writeStringToFile(file, text);
        return file;
    }

    protected static String read(final File file) throws IOException {
        return IO.readFileToString(file);
    }
}
