/*
 * Holds the data of one pending package as a Storable bean that JSonStorage turns into the JSON of
 * its .awf.info file and back. Each field has a plain getter and setter and no checks, so a reader
 * gets back whatever was set, including null.
 */
package org.fenreto.update;

import java.util.ArrayList;

import org.jalvirix.storage.Storable;

/**
 * The .awf.info file beside a pending package: the package's file name, the revisions it goes from
 * and to, when it was made, and the extensions it installs and removes.
 */
public class Info implements Storable {

    private String            file;
    /**
     * -1 marks a revision that was never set; a fresh Info keeps it until setSourceRevision is
     * called.
     */
    private int               sourceRevision = -1;
    /**
     * Also -1 until set, so a package with an unknown destination can be told apart from revision
     * 0.
     */
    private int               destRevision   = -1;
    /**
     * 0 until set; the example caller fills it with System.currentTimeMillis() when it writes the
     * info.
     */
    private long              timestamp;
    /**
     * Null until set, so a reader must handle null as well as an empty list, here and for
     * uninstallExtensions.
     */
    private ArrayList<String> installExtensions;
    private ArrayList<String> uninstallExtensions;

    public String getFile() {
        return file;
    }

    public void setFile(final String file) {
        this.file = file;
    }

    public int getSourceRevision() {
        return sourceRevision;
    }

    public void setSourceRevision(final int sourceRevision) {
        this.sourceRevision = sourceRevision;
    }

    public int getDestRevision() {
        return destRevision;
    }

    public void setDestRevision(final int destRevision) {
        this.destRevision = destRevision;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    public ArrayList<String> getInstallExtensions() {
        return installExtensions;
    }

    public void setInstallExtensions(final ArrayList<String> installExtensions) {
        this.installExtensions = installExtensions;
    }

    public ArrayList<String> getUninstallExtensions() {
        return uninstallExtensions;
    }

    public void setUninstallExtensions(final ArrayList<String> uninstallExtensions) {
        this.uninstallExtensions = uninstallExtensions;
    }
}
