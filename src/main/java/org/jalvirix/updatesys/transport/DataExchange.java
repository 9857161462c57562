package org.jalvirix.updatesys.transport;

/**
 * One request to the update server. The URL factory builds the request from buildCustomURL, or from
 * the request's name and its get...UrlParameter values; the answer goes to parseServerResponse.
 *
 * @param <E>
 *            type of the parsed answer
 */
public interface DataExchange<E> {

    public void parseServerResponse(byte[] buffer) throws TransportException;

    public E getResponseObject();

    public byte[] getPostData() throws TransportException;

    /**
     * @return the request path relative to the update server, or null to let the URL factory build
     *         it
     */
    public String buildCustomURL();
}
