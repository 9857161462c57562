/*
 * Runs one full update of the application "example": it builds a Setup from the three command-line
 * arguments, asks the server whether an update exists and, unless the working directory is already
 * at head, goes on to the next steps. Those steps request a package, download it, extract it,
 * write its .awf.info, install it and store the new revision. Each call works on state the
 * JDUpdateClient keeps from the calls before it, and the downloaded and extracted files are handed
 * from one step to the next, so the steps must run in this order.
 */
package example;

import java.io.File;
import java.util.Arrays;

import org.fenreto.update.Info;
import org.fenreto.update.JDUpdateClient;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.config.handler.StorageHandler;
import org.jalvirix.updatesys.client.ImplBuilder;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.utils.IO;

/**
 * A caller's part: updates the application "example" in a working directory from an update server.
 * Arguments: server URL, the server's public key (Base64), working directory.
 */
public class UpdateExample {

    public static void main(final String[] args) throws Exception {
        // The args elements are read only when the client calls these methods, so too few
        // arguments fail there with ArrayIndexOutOfBoundsException, not while the Setup is built.
        final Setup setup = new Setup() {

            public String getApplicationIdentifier() {
                return "example";
            }

            public String getUpdaterIdentifier() {
                return "example-updater";
            }

            public String[] getUpdateServers() {
                return new String[] { args[0] };
            }

            public String getPublicSignatureKey() {
                return args[1];
            }

            public String getWorkingDirectory() {
                return new File(args[2]).getAbsolutePath();
            }

            public int getMaxDownloadRetriesPerMirror() {
                return 2;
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
        final JDUpdateClient client = new JDUpdateClient(setup, new ImplBuilder());
        client.runUpdateCheck();
        System.out.println("Update check: " + client.getUpdate().getResponseStatus() + ", at head: " + client.isAtHead());
        // At head there is nothing to install, and the stored revision is left as it is.
        if (client.isAtHead()) {
            return;
        }
        System.out.println("Package: " + client.createPackage().getResponseStatus() + " for revision " + client.getDestRevision());
        final File file = client.runPackageDownload(null);
        System.out.println("Downloaded: " + file);
        // If the download yields no file, extraction and installation are skipped, but the
        // destination revision is still written below.
        if (file != null) {
            final File awf = client.runPackageExtraction(file);
            System.out.println("Extracted: " + awf);
            final Info info = new Info();
            info.setFile(awf.getName());
            // The source revision is the one the working directory has before installing, read
            // back from the client.
            info.setSourceRevision(client.readRevision().getId());
            info.setDestRevision(client.getDestRevision().getId());
            info.setTimestamp(System.currentTimeMillis());
            // The info path is the .awf path with ".info" appended, for example "p.awf" becomes
            // "p.awf.info", and its content is the Info as JSON.
            IO.writeStringToFile(new File(awf.getAbsolutePath() + ".info"), JSonStorage.toString(info));
            client.runPackageInstallation(awf, true);
            System.out.println("Installed into " + client.getWorkingDirectory() + ": " + Arrays.toString(client.getWorkingDirectory().list()));
        }
        client.writeSuperRevision(client.getDestRevision().getId());
        System.out.println("Revision: " + client.readRevision());
    }
}
