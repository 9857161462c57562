/*
 * JSON WAIT answer: the change-log fields, plus the time until the package is ready and the pause
 * before polling again.
 */
package org.jalvirix.updatesys.transport.exchange.json;

import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.interfaces.WaitResponseInterface;

public class WaitJsonResponse extends ChangeLogJsonResponse implements WaitResponseInterface {

    public static final TypeRef<WaitJsonResponse> TYPEREF = new TypeRef<WaitJsonResponse>(WaitJsonResponse.class) {
                                                          };
    /**
     * Starts at -1, the queued value, so a reply without an eta reads as still queued.
     */
    private long                                  eta     = -1;
    /**
     * Starts at 0 when the JSON omits it.
     */
    private long                                  checkInterval;

    @Override
    public long getEta() {
        return eta;
    }

    public void setEta(final long eta) {
        this.eta = eta;
    }

    @Override
    public long getCheckInterval() {
        return checkInterval;
    }

    public void setCheckInterval(final long checkInterval) {
        this.checkInterval = checkInterval;
    }
}
