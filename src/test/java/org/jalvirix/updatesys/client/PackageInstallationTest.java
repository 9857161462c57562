/*
 * Tests package installation into a working directory. One test moves from a revision with many
 * kinds of entries to one that adds, removes, rewrites and deduplicates files, runs a script and
 * merges a jar. The other checks that a bad signature rolls the install back and that cleanups
 * recorded as failed are retried before the next install. The helpers build zip files from
 * name/content pairs, read a zip back as sorted text, and walk a folder to assert that no backup,
 * removal or jar diff leftovers remain.
 */
package org.jalvirix.updatesys.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jalvirix.updatesys.ServerTestSupport;
import org.jalvirix.updatesys.client.install.BackupFileWriter;
import org.jalvirix.updatesys.client.install.DeleteFileOrFolderV2;
import org.jalvirix.utils.IO;
import org.junit.Test;

public class PackageInstallationTest extends ServerTestSupport {

    /**
     * The entries come as alternating name and content arguments, with the content written in
     * UTF-8; an odd count throws ArrayIndexOutOfBoundsException on the last name.
     */
    private static void jar(final File jar, final String... entries) throws Exception {
        jar.getParentFile().mkdirs();
        final ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(jar));
        for (int i = 0; i < entries.length; i += 2) {
            zos.putNextEntry(new ZipEntry(entries[i]));
            zos.write(entries[i + 1].getBytes("UTF-8"));
        }
        zos.close();
    }

    private static String entries(final File jar) throws Exception {
        // TreeMap sorts by entry name, so the result reads like {a.txt=A, b.txt=B2} whatever order
        // the zip stored the entries in.
        final TreeMap<String, String> ret = new TreeMap<String, String>();
        final ZipFile zip = new ZipFile(jar);
        for (final Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
            final ZipEntry entry = e.nextElement();
            ret.put(entry.getName(), IO.readInputStreamToString(zip.getInputStream(entry)));
        }
        zip.close();
        return ret.toString();
    }

    private static void noBackupsLeft(final File dir) {
        for (final File f : dir.listFiles()) {
            // A name carrying any of the three markers, at any depth, fails the test with the
            // file's path as the message.
            assertFalse(f.toString(), f.getName().contains(".updRevertBackup") || f.getName().contains(".updRemoved") || f.getName().contains(".updJarDiff"));
            if (f.isDirectory()) {
                noBackupsLeft(f);
            }
        }
    }

    @Test
    public void installsEveryEntryKind() throws Exception {
        // Revision 1 has plain files, a folder, a script, two serverOptions files, and lib/app.jar
        // holding a.txt and b.txt.
        jar(new File(revision("app", 1, "keep.txt", "keep", "old.txt", "old", "dir/x.txt", "x", "tool.sh", "echo v1", "conf/app.serverOptions", "{}", "conf/other.serverOptions", "{}"), "lib/app.jar"), "a.txt", "A", "b.txt", "B");
        final String script = "#!/bin/sh\necho ran > \"$(dirname \"$0\")/ran.txt\"\n";
        // Revision 2 drops old.txt, dir and conf/other.serverOptions and adds copy.txt with the
        // same text as keep.txt. It replaces tool.sh with a script that writes ran.txt beside
        // itself and adds a clientOptions file marking it executable with an install command line.
        // In the jar, b.txt changes and c.txt is added.
        jar(new File(revision("app", 2, "keep.txt", "keep", "copy.txt", "keep", "tool.sh", script, "tool.sh.clientOptions", "{\"executable\":\"TRUE\",\"installCMDLine\":[\"sh\",\"%s1\"]}", "conf/app.serverOptions", "{\"mode\":2}"), "lib/app.jar"), "a.txt", "A", "b.txt", "B2", "c.txt", "C");
        final File wd = tmp.newFolder("wd");
        final UpdateClient client = client("app", wd);
        // Forcing the destination revision to 1 stops the first update there; the second client
        // then goes on to the head, revision 2.
        client.forceDestRevision(1);
        update(client);
        assertEquals("old", read(new File(wd, "old.txt")));
        final UpdateClient next = client("app", wd);
        update(next);

        assertEquals(2, next.readRevision().getId());
        // copy.txt and keep.txt have equal content, and the installer is expected to make them one
        // file on disk.
        assertTrue("deduplicated as a hard link", java.nio.file.Files.isSameFile(new File(wd, "keep.txt").toPath(), new File(wd, "copy.txt").toPath()));
        assertFalse(new File(wd, "old.txt").exists());
        assertFalse(new File(wd, "dir").exists());
        // The jar must hold exactly revision 2's entries: a.txt kept, b.txt rewritten, c.txt
        // added.
        assertEquals("{a.txt=A, b.txt=B2, c.txt=C}", entries(new File(wd, "lib/app.jar")));
        assertTrue(new File(wd, "tool.sh").canExecute());
        assertEquals("ran", read(new File(wd, "ran.txt")).trim());
        // The clientOptions file is used during the install and must not remain in the working
        // directory.
        assertFalse(new File(wd, "tool.sh.clientOptions").exists());
        final String serverOptions = read(next.getPathBuilder().getServerOptionsFilePath(next));
        // The stored server options must include conf/app with its mode and no longer list
        // conf/other, which revision 2 removed.
        assertTrue(serverOptions, serverOptions.contains("conf/app") && serverOptions.contains("mode") && !serverOptions.contains("conf/other"));
        final String fileList = read(next.getPathBuilder().getFilelist(next));
        assertTrue(fileList, fileList.contains("copy.txt") && !fileList.contains("old.txt"));
        noBackupsLeft(wd);
    }

    @Test
    public void aBadSignatureRevertsAndIsReportedAndFailedCleanupsAreRetried() throws Exception {
        revision("app", 1, "a.txt", "one", "b.txt", "bee");
        revision("app", 2, "a.txt", "two", "c.txt", "sea");
        // app/corrupt names c.txt; the test expects the server then to deliver c.txt with a
        // signature that fails verification.
        write(new File(repo, "app/corrupt"), "c.txt");
        final File wd = tmp.newFolder("wd");
        final UpdateClient client = client("app", wd);
        client.forceDestRevision(1);
        update(client);
        // A leftover removal file, together with a matching record in the failed-cleanups file,
        // sets up a cleanup for the next run to retry.
        final File stale = write(new File(wd, "stale.0.updRemoved"), "left by a failed cleanup");
        final BackupFileWriter failed = new BackupFileWriter(client.getPathBuilder().getFailedCleanupsFile(client), true);
        failed.write(new DeleteFileOrFolderV2("stale.0.updRemoved", "stale"));
        failed.close();

        final UpdateClient next = client("app", wd);
        // The install must throw InstallException; afterwards the files and the recorded revision
        // must be back at revision 1, and the stale file must be gone.
        try {
            update(next);
            fail("c.txt is not signed right");
        } catch (final InstallException expected) {
        }
        assertFalse("retried before installing", stale.exists());
        assertEquals("one", read(new File(wd, "a.txt")));
        assertEquals("bee", read(new File(wd, "b.txt")));
        assertFalse(new File(wd, "c.txt").exists());
        assertEquals(1, next.readRevision().getId());
        noBackupsLeft(wd);

        // Once the corruption marker is removed, the same client reaches revision 2, and the
        // server's exceptions.log must hold the SignatureViolationException from the failed
        // attempt.
        new File(repo, "app/corrupt").delete();
        update(next);
        assertTrue(read(new File(repo, "app/exceptions.log")).contains("SignatureViolationException"));
        assertEquals("sea", read(new File(wd, "c.txt")));
        assertEquals(2, next.readRevision().getId());
    }
}
