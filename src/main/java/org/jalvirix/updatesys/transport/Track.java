/*
 * Sends one Storable as the data parameter of a track request and reduces the server's reply to a
 * Boolean delivery flag. The flag turns true only on an OK status, given either as a JSON object
 * whose status is OK or as the plain text OK.
 */
package org.jalvirix.updatesys.transport;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jalvirix.storage.JSonMapperException;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.Storable;
import org.jalvirix.updatesys.transport.exchange.json.ServerJsonResponse;

public class Track implements DataExchange<Boolean> {

    private final Storable        data;
    /**
     * Starts false, so a Track that was never parsed reads as not delivered; an encoding failure
     * in parsing leaves the flag unchanged.
     */
    private final AtomicBoolean okFlag = new AtomicBoolean(false);

    public Track(Storable data) {
        this.data = data;
    }

    public Storable getDataUrlParameter() {
        return data;
    }

    @Override
    public void parseServerResponse(byte[] buffer) throws TransportException {

        try {

            String responseString = new String(buffer, "UTF-8").trim();

            // A JSON reply that maps to null, or carries any status other than OK, clears the
            // flag; a mapping failure becomes a TransportException.
            if (responseString.startsWith("{") && responseString.endsWith("}")) {
                // new Data Format
                try {
                    final ServerJsonResponse jsonResponse = JSonStorage.restoreFromString(responseString, ServerJsonResponse.TYPEREF);
                    if (jsonResponse == null) {
                        okFlag.set(false);
                    } else {
                        switch (jsonResponse.getStatus()) {
                        case OK:
                            okFlag.set(true);
                            break;
                        default:
                            okFlag.set(false);
                        }
                    }
                } catch (final JSonMapperException e) {
                    throw new TransportException(e);
                }

            } else {
                // Plain replies count only when the whole trimmed text is exactly OK.
                okFlag.set("OK".equals(responseString));

            }

        } catch (UnsupportedEncodingException e) {
        }

    }

    @Override
    public Boolean getResponseObject() {

        return okFlag.get();
    }

    @Override
    public byte[] getPostData() throws TransportException {

        return null;
    }

    @Override
    public String buildCustomURL() {
        return null;
    }

}
