/*
 * Tests JarSignature signing and verification of a small jar with the key pair from TestSupport,
 * in both compatibility modes. A signature made for one revision and path must verify for that
 * same pair. It must be refused for another revision, another path or changed content. In V1 mode,
 * a signature for revision -1 must verify for any revision.
 */
package org.jalvirix.updatesys.transport.exchange;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jalvirix.updatesys.TestSupport;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.junit.Test;

public class JarSignatureTest extends TestSupport {

    /**
     * Always writes a.jar in the temporary root, so a second call overwrites the jar that an
     * earlier signature was made for.
     */
    private File jar(final String content) throws Exception {
        final File jar = new File(tmp.getRoot(), "a.jar");
        final ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(jar));
        zos.putNextEntry(new ZipEntry("org/"));
        zos.putNextEntry(new ZipEntry("org/A.class"));
        zos.write(content.getBytes("UTF-8"));
        zos.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
        zos.write("Manifest-Version: 1.0\n".getBytes("UTF-8"));
        zos.close();
        return jar;
    }

    private static void sign(final File jar, final int revision, final boolean v1) throws Exception {
        final JarSignature signature = new JarSignature(jar, revision, "lib/a.jar");
        signature.setCompatibilityModeV1(v1);
        // The signature is stored next to the jar, under the jar's path plus
        // FILE_EXT_JARSIGNATURE.
        IO.secureWrite(new File(jar.getAbsolutePath() + Constants.FILE_EXT_JARSIGNATURE), signature.create(keys().getPrivate()));
    }

    private static void refused(final File jar, final int revision, final String path) throws Exception {
        try {
            new JarSignature(jar, revision, path).verify(keys().getPublic());
            fail("accepted revision " + revision + " " + path);
        } catch (final SignatureViolationException expected) {
        }
    }

    private void roundTrip(final boolean v1) throws Exception {
        final File jar = jar("A");
        sign(jar, 7, v1);
        // The check passes with lib/a.jar/, so a trailing slash on the path must not matter.
        new JarSignature(jar, 7, "lib/a.jar/").verify(keys().getPublic());
        refused(jar, 8, "lib/a.jar");
        refused(jar, 7, "lib/b.jar");
        // Rewrites the same file with B as the class content, so the stored signature no longer
        // matches it.
        jar("B");
        refused(jar, 7, "lib/a.jar");
    }

    @Test
    public void v2SignsRevisionPathAndContent() throws Exception {
        roundTrip(false);
    }

    @Test
    public void v1SignsRevisionPathAndContent() throws Exception {
        roundTrip(true);
    }

    @Test
    public void v1RevisionMinusOneFitsEveryRevision() throws Exception {
        final File jar = jar("A");
        // Signed with revision -1 in V1 mode, then verified as revision 7.
        sign(jar, -1, true);
        new JarSignature(jar, 7, "lib/a.jar").verify(keys().getPublic());
    }
}
