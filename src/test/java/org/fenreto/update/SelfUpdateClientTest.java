/*
 * Runs the updater's own update end to end against the test server. It publishes revision 1 of
 * app-updater with a self-test jar, downloads and installs it, and checks the pending state and
 * logs. It then runs main in a child JVM to finish the update, before the parent cleans up with
 * onSelfUpdateSuccessful.
 */
package org.fenreto.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.jalvirix.updatesys.ServerTestSupport;
import org.jalvirix.updatesys.client.ImplBuilder;
import org.junit.Test;

import standin.selftest.SelfTest;

public class SelfUpdateClientTest extends ServerTestSupport {

    /**
     * FenreTo.jar as the updater's repository holds it: the self-test stand-in.
     */
    private static void selfTestJar(final File jar) throws Exception {
        // The manifest names SelfTest as the main class, so the jar runs on its own.
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, SelfTest.class.getName());
        final JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar), manifest);
        final String name = SelfTest.class.getName().replace('.', '/') + ".class";
        jos.putNextEntry(new ZipEntry(name));
        // Copies SelfTest's compiled class from the test class path into the jar, byte by byte.
        final InputStream is = SelfTest.class.getClassLoader().getResourceAsStream(name);
        int b;
        while ((b = is.read()) != -1) {
            jos.write(b);
        }
        is.close();
        jos.close();
    }

    private static SelfUpdateClient client(final File wd, final String key, final String server) throws Exception {
        // setupWithKey gets the server's public key, so the client checks package signatures
        // against that key.
        return new SelfUpdateClient(new JDUpdateClient(setupWithKey("app", wd, key, server), new ImplBuilder()), new UpdateManager());
    }

    /**
     * The application's side of finishing: the self-test ends this process when it passed.
     */
    public static void main(final String[] args) throws Exception {
        client(new File(args[0]), args[1], args[2]).finishSelfUpdate();
        // Reached only if finishSelfUpdate returns; exit code 3 then fails the parent's check for
        // 0.
        System.exit(3);
    }

    @Test
    public void installsTestsAndFinishesTheUpdatersOwnUpdate() throws Exception {
        selfTestJar(new File(revision("app-updater", 1, "updater.txt", "new updater"), "FenreTo.jar"));
        final File wd = tmp.newFolder("wd");
        final SelfUpdateClient client = client(wd, server.getPublicKey(), server.getBaseUrl());
        client.runUpdateCheck();
        client.createPackage();
        // Each step feeds its result to the next: download, then extraction, then installation.
        client.runPackageInstallation(client.runPackageExtraction(client.runPackageDownload(null)), true);

        final File selfDir = client.getWorkingDirectory();
        assertTrue(new File(selfDir, "FenreTo.jar").exists());
        assertEquals(1, client.getRevFile().read());
        assertTrue(client.hasPendingUpdate());
        // The log name records the move from revision -1 to revision 1.
        assertEquals(Arrays.asList("self_-1_to_1.log"), client.getPendingLogList());
        assertTrue(read(new File(client.getRevFile().getParentFile(), "self_-1_to_1.log")).contains("FenreTo.jar"));
        assertTrue("its download is tracked", read(new File(repo, "app-updater/track.log")).contains("\"status\":\"OK\""));

        try {
            // A self-test result file holding anything but OK is rejected.
            client.validateSelfTestFile(write(new File(root, "tmp/selftest_failed"), "FAILED"));
            fail("only OK passes");
        } catch (final SelfUpdateException expected) {
        }

        final String java = new File(System.getProperty("java.home"), "bin/java").getAbsolutePath();
        // The child gets the same root through -Djalvirix.root, because the system property set in
        // TestSupport lives only in this JVM; its output goes to finish.log, whose text becomes
        // the failure message.
        final Process p = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Djalvirix.root=" + root, "-cp", System.getProperty("java.class.path"), getClass().getName(), wd.getPath(), server.getPublicKey(), server.getBaseUrl()).redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "finish.log")).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(read(new File(tmp.getRoot(), "finish.log")), 0, p.exitValue());

        // Runs only after the child has finished: the self working directory is removed, and the
        // pending log appears in logs/updatehistory.
        client.onSelfUpdateSuccessful();
        assertFalse(selfDir.exists());
        assertTrue(new File(root, "logs/updatehistory/self_-1_to_1.log").exists());
    }
}
