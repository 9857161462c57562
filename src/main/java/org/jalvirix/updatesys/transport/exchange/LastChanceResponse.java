/*
 * Server response with status LASTCHANCE carrying one URL, which is also its only field. It is
 * built directly or taken from index 1 of the response lines.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.updatesys.transport.exchange.interfaces.LastChanceResponseInterface;

public class LastChanceResponse extends ServerResponse implements LastChanceResponseInterface {

    private String lastChanceURL = null;

    @Override
    public Object[] getFields() {
        return new Object[] { lastChanceURL };
    }

    public LastChanceResponse(String lastChanceURL) {
        super(ResponseStatus.LASTCHANCE);
        this.lastChanceURL = lastChanceURL;

    }

    /**
     * Needs at least two lines; the URL is taken as is, without parsing or trimming.
     */
    public LastChanceResponse(String[] lines) {
        super(ResponseStatus.LASTCHANCE);
        this.lastChanceURL = lines[1];
    }

    @Override
    public String getLastChanceURL() {
        return lastChanceURL;
    }

}
