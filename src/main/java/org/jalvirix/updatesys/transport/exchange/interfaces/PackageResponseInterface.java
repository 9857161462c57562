package org.jalvirix.updatesys.transport.exchange.interfaces;

import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;

public interface PackageResponseInterface extends ChangeLogResponseInterface {

    public DownloadUrlList getUrls();

    /**
     * @return SHA-256 of the package file, hex
     */
    public String getHash();

    public long getSize();

    /**
     * @return bytes of the extracted package
     */
    public long getContentSize();

    public boolean isEncrypted();
}
