package org.jalvirix.updatesys.transport.exchange;

import java.net.MalformedURLException;
import java.util.Map;

import org.jalvirix.updatesys.transport.exchange.interfaces.WaitResponseInterface;

/**
 * WAIT status response. Lines: revision, eta, check interval, then the changelog and disk space
 * fields of ChangeLogResponse.
 */
public class WaitResponse extends ChangeLogResponse implements WaitResponseInterface {

    private final long eta;
    private final long checkInterval;

    public WaitResponse(final int destRevision, final long eta, final long checkInterval, final String changeLogHash, final long changeLogSize, final DownloadUrlList changeLogUrls, final Map<String, DiskSpaceChanges> diskSpaceChanges) {
        super(ResponseStatus.WAIT, destRevision, changeLogHash, changeLogSize, changeLogUrls, diskSpaceChanges);
        this.eta = eta;
        this.checkInterval = checkInterval;
    }

    public WaitResponse(final String[] lines) throws MalformedURLException {
        super(ResponseStatus.WAIT, lines, 4);
        eta = Long.parseLong(lines[2]);
        checkInterval = Long.parseLong(lines[3]);
    }

    @Override
    public Object[] getFields() {
        return getFields(eta, checkInterval);
    }

    @Override
    public long getEta() {
        return eta;
    }

    @Override
    public long getCheckInterval() {
        return checkInterval;
    }
}
