package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.client.http.HttpClient;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;

/**
 * Creates the parts a client works with. These are the defaults; a caller may override any of them.
 */
public class ImplBuilder {

    public LogInterface createLogger(final UpdateClient client) {
        return LoggerFactory.getDefaultLogger();
    }

    public PathBuilder createPathbuilder(final UpdateClient client) {
        return new PathBuilder();
    }

    public HttpClientInterface createHTTPClient(final UpdateClient client) {
        return new HttpClient();
    }

    public UrlFactoryInterface createUrlBuilder(final UpdateClient client) {
        return new UrlFactory(client);
    }
}
