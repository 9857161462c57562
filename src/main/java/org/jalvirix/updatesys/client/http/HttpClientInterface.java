package org.jalvirix.updatesys.client.http;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.jalvirix.updatesys.transport.TransportException;

public interface HttpClientInterface {

    /**
     * @return the body of a GET request
     * @throws org.jalvirix.updatesys.transport.UpdateServerOfflineException
     *             when the server cannot be reached
     */
    public byte[] get(URL url) throws TransportException, InterruptedException;

    /**
     * Downloads url into file, resuming after the bytes the file already holds.
     *
     * @return the SHA-256 (hex) of the whole file
     */
    public String download(URL url, File file, ProgressCallback callback) throws TransportException, InterruptedException, IOException;

    /**
     * Aborts the running transfers.
     */
    public void cancel();

    public ProxySelectorInterface getProxySelector();
}
