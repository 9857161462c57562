/*
 * Pairs an extracted .awf package file with its Info; getsRev and getdRev read the source and
 * destination revisions straight from that Info, which must not be null.
 */
package org.fenreto.update;

import java.io.File;

/**
 * A pending, extracted package (.awf) and its info.
 */
public class AWFUpdatePackage {

    private final File file;
    private final Info info;

    public AWFUpdatePackage(final File file, final Info info) {
        this.file = file;
        this.info = info;
    }

    public File getFile() {
        return file;
    }

    public Info getInfo() {
        return info;
    }

    public int getsRev() {
        return info.getSourceRevision();
    }

    public int getdRev() {
        return info.getDestRevision();
    }
}
