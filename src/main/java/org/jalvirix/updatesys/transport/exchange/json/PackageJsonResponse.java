/*
 * JSON answer for a package that is ready to fetch: the change-log and disk-space fields, plus the
 * package's download URLs, hash, two sizes and an encryption flag, each a plain bean property for
 * the JSON reader.
 */
package org.jalvirix.updatesys.transport.exchange.json;

import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;
import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;

public class PackageJsonResponse extends ChangeLogJsonResponse implements PackageResponseInterface {

    public static final TypeRef<PackageJsonResponse> TYPEREF = new TypeRef<PackageJsonResponse>(PackageJsonResponse.class) {
                                                             };
    private DownloadUrlList                          urls;
    private String                                   hash;
    private long                                     size;
    /**
     * Kept apart from size; OptionalsAndDiskSpaceTest expects both to be added to the required
     * disk space while a download runs.
     */
    private long                                     contentSize;
    /**
     * Defaults to false when the JSON leaves it out.
     */
    private boolean                                  encrypted;

    @Override
    public DownloadUrlList getUrls() {
        return urls;
    }

    public void setUrls(final DownloadUrlList urls) {
        this.urls = urls;
    }

    @Override
    public String getHash() {
        return hash;
    }

    public void setHash(final String hash) {
        this.hash = hash;
    }

    @Override
    public long getSize() {
        return size;
    }

    public void setSize(final long size) {
        this.size = size;
    }

    @Override
    public long getContentSize() {
        return contentSize;
    }

    public void setContentSize(final long contentSize) {
        this.contentSize = contentSize;
    }

    @Override
    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(final boolean encrypted) {
        this.encrypted = encrypted;
    }
}
