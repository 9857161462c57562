package org.jalvirix.updatesys.client;

import java.net.URL;

import org.jalvirix.updatesys.transport.DataExchange;

public interface UrlFactoryInterface {

    /**
     * @return the URL on the current update server that sends this request
     */
    public URL createUrl(DataExchange<?> exchange) throws Exception;
}
