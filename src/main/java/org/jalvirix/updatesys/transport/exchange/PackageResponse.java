package org.jalvirix.updatesys.transport.exchange;

import java.net.MalformedURLException;

import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;

/**
 * URL status response. Lines: revision, size, SHA-256, content size, encrypted flag, mirrors, then
 * the changelog and disk space fields of ChangeLogResponse.
 */
public class PackageResponse extends ChangeLogResponse implements PackageResponseInterface {

    private final long            size;
    private final String          hash;
    private final long            contentSize;
    private final boolean         encrypted;
    private final DownloadUrlList urls;

    public PackageResponse(final String[] lines) throws NumberFormatException, MalformedURLException {
        // With offset 7, the hash is at lines[7], the size at lines[8], the mirrors at lines[9]
        // and the disk space at lines[10].
        super(ResponseStatus.URL, lines, 7);
        size = Long.parseLong(lines[2]);
        hash = lines[3];
        contentSize = Long.parseLong(lines[4]);
        // parseBoolean yields true only for "true" in any letter case; any other text counts as
        // false.
        encrypted = Boolean.parseBoolean(lines[5]);
        urls = DownloadUrlList.parse(lines[6]);
    }

    @Override
    public Object[] getFields() {
        return getFields(size, hash, contentSize, encrypted, urls);
    }

    @Override
    public DownloadUrlList getUrls() {
        return urls;
    }

    @Override
    public String getHash() {
        return hash;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public long getContentSize() {
        return contentSize;
    }

    @Override
    public boolean isEncrypted() {
        return encrypted;
    }
}
