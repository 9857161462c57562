package org.jalvirix.updatesys.transport.exchange.interfaces;

import java.util.Map;

import org.jalvirix.updatesys.transport.exchange.DiskSpaceChanges;
import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;

/**
 * What a package and a wait response share: the changelog of the destination revision (its text is
 * fetched by the client and set here) and the disk space changes per folder.
 */
public interface ChangeLogResponseInterface extends RevisionResponseInterface, PongResponseInterface {

    public DownloadUrlList getChangeLogUrls();

    public String getChangeLogHash();

    public long getChangeLogSize();

    public String getChangeLogText();

    public void setChangeLogText(String text);

    public Map<String, DiskSpaceChanges> getDiskSpaceChanges();
}
