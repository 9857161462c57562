package org.jalvirix.updatesys.transport.exchange;

import java.net.MalformedURLException;

import org.jalvirix.updatesys.transport.exchange.interfaces.WaitResponseInterface;

/**
 * WAIT status response. Lines: revision, eta, check interval, then the changelog and disk space
 * fields of ChangeLogResponse.
 */
public class WaitResponse extends ChangeLogResponse implements WaitResponseInterface {

    private final long eta;
    private final long checkInterval;

    public WaitResponse(final String[] lines) throws MalformedURLException {
        // Offset 4 places the changelog block right after the two own fields.
        super(ResponseStatus.WAIT, lines, 4);
        eta = Long.parseLong(lines[2]);
        checkInterval = Long.parseLong(lines[3]);
    }

    @Override
    public Object[] getFields() {
        // The result is the revision, eta, interval and the four changelog and disk fields, seven
        // lines after the status.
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
