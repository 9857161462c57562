/*
 * Single shared instance, reached through I(), that returns fixed English error texts, some with
 * the files involved inserted through their string form.
 */
package org.jalvirix.updatesys.client.locale;

import java.io.File;

/**
 * The client's error texts.
 */
public class UpdTrans {

    private static final UpdTrans INSTANCE = new UpdTrans();

    public static UpdTrans I() {
        return INSTANCE;
    }

    /**
     * Builds, for example, "Could not restore a.jar because a.jar.bak does not exist" from the two
     * files.
     */
    public String getErrorCouldNotRestoreFILEAbecauseFILEBdoesNotExist(final File restore, final File backup) {
        return "Could not restore " + restore + " because " + backup + " does not exist";
    }

    public String getErrorCouldNotDeleteFILE(final File file) {
        return "Could not delete " + file;
    }

    public String getErrorCouldNotMoveFILEAtoFILEB(final File src, final File dst) {
        return "Could not move " + src + " to " + dst;
    }

    public String getErrorCannotWriteFile() {
        return "Cannot write file";
    }

    public String getErrorCannotCreateFolders() {
        return "Cannot create folders";
    }
}
