/*
 * Holds the change-log and disk-space fields that the WAIT and URL JSON answers share, on top of
 * the status, time stamp, revision and pong that ServerJsonResponse carries. Each field is a plain
 * bean property, so a JSON reader can fill it through the setters and callers read it through the
 * ChangeLogResponseInterface getters.
 */
package org.jalvirix.updatesys.transport.exchange.json;

import java.util.HashMap;
import java.util.Map;

import org.jalvirix.updatesys.transport.exchange.DiskSpaceChanges;
import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;
import org.jalvirix.updatesys.transport.exchange.interfaces.ChangeLogResponseInterface;

/**
 * JSON fields shared by the WAIT and URL answers.
 */
public abstract class ChangeLogJsonResponse extends ServerJsonResponse implements ChangeLogResponseInterface {

    private DownloadUrlList                   changeLogUrls;
    private String                            changeLogHash;
    private long                              changeLogSize;
    private String                            changeLogText;
    /**
     * Keyed by string, and the tests read the entry under the empty key. It is stored as a HashMap
     * but handed out through the interface as a Map.
     */
    private HashMap<String, DiskSpaceChanges> diskSpaceChanges;

    @Override
    public DownloadUrlList getChangeLogUrls() {
        return changeLogUrls;
    }

    public void setChangeLogUrls(final DownloadUrlList changeLogUrls) {
        this.changeLogUrls = changeLogUrls;
    }

    @Override
    public String getChangeLogHash() {
        return changeLogHash;
    }

    public void setChangeLogHash(final String changeLogHash) {
        this.changeLogHash = changeLogHash;
    }

    @Override
    public long getChangeLogSize() {
        return changeLogSize;
    }

    public void setChangeLogSize(final long changeLogSize) {
        this.changeLogSize = changeLogSize;
    }

    @Override
    public String getChangeLogText() {
        return changeLogText;
    }

    /**
     * Unlike the other setters, this one is declared by the interface, so callers that hold only
     * the interface can replace the text.
     */
    @Override
    public void setChangeLogText(final String changeLogText) {
        this.changeLogText = changeLogText;
    }

    @Override
    public Map<String, DiskSpaceChanges> getDiskSpaceChanges() {
        return diskSpaceChanges;
    }

    public void setDiskSpaceChanges(final HashMap<String, DiskSpaceChanges> diskSpaceChanges) {
        this.diskSpaceChanges = diskSpaceChanges;
    }
}
