/*
 * Requests a unique id for a client id and keeps the whole UTF-8 reply body, untrimmed, as that
 * id.
 */
package org.jalvirix.updatesys.transport;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.jalvirix.exceptions.WTFException;

/**
 * Action to request an UID
 *
 */
public class UID implements DataExchange<String> {

    private String uid;
    private String clientID;

    public UID(String clientID) {
        this.clientID = clientID;
    }

    @Override
    public void parseServerResponse(byte[] buffer) throws TransportException {
        try {
            uid = new String(buffer, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new TransportException(e);
        }
    }

    @Override
    public String getResponseObject() {

        return uid;
    }

    @Override
    public byte[] getPostData() throws TransportException {

        return null;
    }

    @Override
    public String buildCustomURL() {
        try {
            // Builds uid?, then the current millis, then &app= and the form-encoded client id, so
            // a client id of my app becomes my+app. UTF-8 is always supported, so the encoding
            // exception is only rethrown unchecked.
            return "uid?" + System.currentTimeMillis() + "&app=" + URLEncoder.encode(clientID, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new WTFException(e);
        }
    }

}
