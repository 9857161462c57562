/*
 * Failure for too little free space; it is an InstallException, so install code can catch it
 * together with other install failures.
 */
package org.jalvirix.updatesys.client;

import java.io.File;
import java.util.Map;

import org.jalvirix.updatesys.transport.exchange.DiskSpaceChanges;

/**
 * Not enough usable space in one or more folders.
 */
public class DiskSpaceException extends InstallException {

    private static final long serialVersionUID = -3441203950524563221L;

    /**
     * The message lists each folder that lacks space with its DiskSpaceChanges, in the form the
     * map's toString gives.
     */
    public DiskSpaceException(final Map<File, DiskSpaceChanges> missing) {
        super("Not enough disk space: " + missing);
    }

    /**
     * For a single folder, where needed is a byte count, giving a message such as "... in /w: 1024
     * bytes needed".
     */
    public DiskSpaceException(final File path, final long needed) {
        super("Not enough disk space in " + path + ": " + needed + " bytes needed");
    }
}
