/*
 * Installs a container holding a shell script and a .clientOptions file that asks for the script
 * to be executable and run through the Connect service, once with the service running and once
 * without it.
 */
package org.jalvirix.updatesys.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.jalvirix.updatesys.TestSupport;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import standin.connect.ConnectService;

/**
 * A client option with executeService runs its file through the Connect service, found with reg
 * (stubs/bin on PATH, the service's file in CONNECT_SERVICE_FILE: see pom.xml).
 */
public class ElevatedRunTest extends TestSupport {

    /**
     * Writes "elevated" into ran.txt beside the script, which shows that the script really ran.
     */
    private static final String SCRIPT  = "#!/bin/sh\necho elevated > \"$(dirname \"$0\")/ran.txt\"\n";
    private static final String OPTIONS = "{\"executable\":\"TRUE\",\"executeService\":\"TRUE\"}";
    private File                serviceFile;
    private File                wd;

    @Before
    public void setUp() throws Exception {
        // Skipped unless the build provides the service file path.
        Assume.assumeTrue(System.getenv("CONNECT_SERVICE_FILE") != null);
        serviceFile = new File(System.getenv("CONNECT_SERVICE_FILE"));
        // Removed so that a file left from an earlier run cannot make the service look present.
        serviceFile.delete();
        wd = tmp.newFolder("wd");
    }

    private void install() throws Exception {
        final UpdateClient client = prepare(new UpdateClient(setup("app", wd), new ImplBuilder()));
        client.runPackageInstallation(container(5, "run.sh", SCRIPT, "run.sh.clientOptions", OPTIONS), true);
    }

    @Test
    public void runsTheFileThroughTheService() throws Exception {
        final ConnectService service = ConnectService.start(0, serviceFile);
        try {
            install();
        } finally {
            // Stopped in finally, so the service does not outlive a failed install.
            service.stop();
        }
        assertEquals("elevated", read(new File(wd, "ran.txt")).trim());
    }

    @Test
    public void missingServiceFailsAndReverts() throws Exception {
        try {
            install();
            fail("no service must fail the installation");
        } catch (final InstallException e) {
            assertTrue(e.getCause() instanceof ConnectServiceMissingException);
        }
        // The failed install is reverted, so run.sh is gone.
        assertFalse(new File(wd, "run.sh").exists());
    }
}
