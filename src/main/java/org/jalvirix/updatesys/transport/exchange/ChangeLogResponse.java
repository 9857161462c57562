/*
 * Shared base of the WAIT and URL responses. The constructor reads the destination revision from
 * lines[1] and the trailing changelog and disk space lines, starting at an offset the subclass
 * gives. getFields rebuilds the same line order around the subclass's own fields, so
 * ServerResponse.toString writes what this constructor reads back. The changelog text is never on
 * the wire; the client sets it later through setChangeLogText.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.interfaces.ChangeLogResponseInterface;

/**
 * Line format shared by the WAIT and URL responses: lines[1] is the destination revision, the
 * response's own fields follow, then the changelog hash, size and mirrors and the disk space changes
 * as JSON. Trailing fields may be left out.
 */
public abstract class ChangeLogResponse extends ServerResponse implements ChangeLogResponseInterface {

    private static final TypeRef<HashMap<String, DiskSpaceChanges>> TYPE_DISKSPACE = new TypeRef<HashMap<String, DiskSpaceChanges>>() {
                                                                                   };
    private final int                                              destRevision;
    private String                                                 changeLogHash;
    private long                                                   changeLogSize;
    private DownloadUrlList                                        changeLogUrls;
    private Map<String, DiskSpaceChanges>                          diskSpaceChanges;
    private String                                                 changeLogText;

    /**
     * @param offset
     *            index of the changelog hash line
     */
    protected ChangeLogResponse(final ResponseStatus status, final String[] lines, final int offset) throws MalformedURLException {
        super(status);
        destRevision = Integer.parseInt(lines[1]);
        // The changelog block is read only when the mirrors line at offset + 2 exists and the hash
        // line is not empty; otherwise hash and urls stay null and size stays 0. For
        // PackageResponse the offset is 7, so the array needs at least 10 lines.
        if (lines.length > offset + 2 && lines[offset].length() > 0) {
            changeLogHash = lines[offset];
            changeLogSize = Long.parseLong(lines[offset + 1]);
            changeLogUrls = DownloadUrlList.parse(lines[offset + 2]);
        }
        // Disk space is read apart from the changelog block: it needs only the line at offset + 3
        // to exist and not be empty.
        if (lines.length > offset + 3 && lines[offset + 3].length() > 0) {
            diskSpaceChanges = JSonStorage.restoreFromString(lines[offset + 3], TYPE_DISKSPACE);
        }
    }

    protected Object[] getFields(final Object... own) {
        // Index 0 holds the revision, then come the own fields, then four trailing fields.
        // WaitResponse passes 2 own fields, so the array has 7 entries and the hash sits at index
        // 3.
        final Object[] ret = new Object[own.length + 5];
        ret[0] = destRevision;
        System.arraycopy(own, 0, ret, 1, own.length);
        ret[own.length + 1] = changeLogHash;
        // With no hash, the size is written as an empty line, so reading the text back skips the
        // whole changelog block again.
        ret[own.length + 2] = changeLogHash == null ? null : changeLogSize;
        ret[own.length + 3] = changeLogUrls;
        // JSON here matches the restoreFromString call in the constructor.
        ret[own.length + 4] = diskSpaceChanges == null ? null : JSonStorage.serializeToJson(diskSpaceChanges);
        return ret;
    }

    @Override
    public int getDestRevision() {
        return destRevision;
    }

    /**
     * This line format has no revision name, so _getRevision builds a Revision with a null name.
     */
    @Override
    public String getRevisionName() {
        return null;
    }

    @Override
    public Revision _getRevision() {
        return new Revision(getDestRevision(), getRevisionName());
    }

    @Override
    public String getPong() {
        return null;
    }

    @Override
    public DownloadUrlList getChangeLogUrls() {
        return changeLogUrls;
    }

    @Override
    public String getChangeLogHash() {
        return changeLogHash;
    }

    @Override
    public long getChangeLogSize() {
        return changeLogSize;
    }

    @Override
    public String getChangeLogText() {
        return changeLogText;
    }

    @Override
    public void setChangeLogText(final String text) {
        this.changeLogText = text;
    }

    @Override
    public Map<String, DiskSpaceChanges> getDiskSpaceChanges() {
        return diskSpaceChanges;
    }
}
