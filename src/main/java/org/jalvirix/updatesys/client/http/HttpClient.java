/*
 * Downloads from the update server over HttpURLConnection. get reads a whole response into memory;
 * download streams into a file, resumes with a Range header and returns the file's SHA-256 as hex.
 * Every connection that open() creates stays in a shared set until close() releases it, so
 * cancel() from another thread can disconnect the transfers in progress. Both transfer methods
 * check the thread's interrupt flag between reads and end with InterruptedException when it is
 * set. A refused connection, unknown host or missing route becomes UpdateServerOfflineException;
 * other I/O failures become TransportException.
 */
package org.jalvirix.updatesys.client.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.UpdateServerOfflineException;
import org.jalvirix.utils.formatter.HexFormatter;

/**
 * The default HTTP client, on HttpURLConnection with the JVM's proxy settings. It has no dialogs,
 * so the proxy selector's permissions for them change nothing.
 */
public class HttpClient implements HttpClientInterface {

    /**
     * Applies both to connecting and to each read, so a server that stops sending ends the
     * transfer after 30 seconds.
     */
    private static final int              TIMEOUT     = 30 * 1000;
    /**
     * Connections in use. They are guarded by synchronizing on the set itself, because cancel()
     * runs while transfers are going on.
     */
    private final Set<HttpURLConnection>  connections = new HashSet<HttpURLConnection>();
    private final ProxySelectorInterface  proxySelector = new ProxySelectorInterface() {

                                                           @Override
                                                           public void setDialogAskAuthRequiredAllowedForCurrentThread(final boolean allowed) {
                                                           }

                                                           @Override
                                                           public void setDialogAskNoConnectionAllowedForCurrentThread(final boolean allowed) {
                                                           }
                                                       };

    /**
     * Opens a GET request, from byte offset from on (Range) when from &gt; 0, and waits for the
     * response code. A server that cannot be reached is reported as UpdateServerOfflineException.
     */
    protected HttpURLConnection open(final URL url, final long from) throws TransportException {
        try {
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // from = 0 sends no Range, so the full body is requested. from = 1000 sends
            // "bytes=1000-", asking for everything after the first 1000 bytes.
            if (from > 0) {
                connection.setRequestProperty("Range", "bytes=" + from + "-");
            }
            // Registered before getResponseCode, where the request is actually sent, so a cancel()
            // during connecting already reaches this connection.
            synchronized (connections) {
                connections.add(connection);
            }
            // Sends the request and reads the status here, so connect failures occur inside this
            // try and are mapped by the catches below.
            connection.getResponseCode();
            return connection;
        } catch (final ConnectException e) {
            throw new UpdateServerOfflineException(e);
        } catch (final UnknownHostException e) {
            throw new UpdateServerOfflineException(e);
        } catch (final NoRouteToHostException e) {
            throw new UpdateServerOfflineException(e);
        } catch (final IOException e) {
            throw new TransportException(e);
        }
    }

    /**
     * Unregisters first, so the set holds only connections still in use before this one is
     * disconnected.
     */
    private void close(final HttpURLConnection connection) {
        synchronized (connections) {
            connections.remove(connection);
        }
        connection.disconnect();
    }

    /**
     * Thread.interrupted clears the flag, so the interrupt is reported once, as this exception.
     */
    private static void checkInterrupted() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    @Override
    public byte[] get(final URL url) throws TransportException, InterruptedException {
        final HttpURLConnection connection = open(url, 0);
        try {
            // Any status other than 200 fails the call, including 206.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new TransportException("HTTP " + connection.getResponseCode() + " " + url);
            }
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final InputStream is = connection.getInputStream();
            try {
                final byte[] buffer = new byte[32 * 1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    // Checked after each chunk, so an interrupt is noticed after at most one 32
                    // KiB read or the read timeout.
                    checkInterrupted();
                    bos.write(buffer, 0, len);
                }
            } finally {
                is.close();
            }
            return bos.toByteArray();
        } catch (final IOException e) {
            throw new TransportException(e);
        } finally {
            // The finally runs on success and on every exception, so the connection leaves the
            // tracked set whatever the outcome.
            close(connection);
        }
    }

    /**
     * The bytes already in the file are hashed first. A 206 answer is appended to them; a 200
     * answer means the server ignored the range, so the file starts over. A broken transfer keeps
     * what arrived and is reported as TransportException, so the next try resumes.
     */
    @Override
    public String download(final URL url, final File file, final ProgressCallback callback) throws TransportException, InterruptedException, IOException {
        final MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (final NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        // Size of a partial file from an earlier attempt. File.length gives 0 for a missing file,
        // so a fresh download sends no Range.
        long loaded = file.length();
        final byte[] buffer = new byte[32 * 1024];
        int len;
        // Hashing the bytes already on disk lets the final digest cover the whole file, not just
        // the part received now.
        if (loaded > 0) {
            final InputStream existing = new FileInputStream(file);
            try {
                while ((len = existing.read(buffer)) != -1) {
                    md.update(buffer, 0, len);
                }
            } finally {
                existing.close();
            }
        }
        final HttpURLConnection connection = open(url, loaded);
        try {
            final int code = connection.getResponseCode();
            // 200 means the whole body follows, so the count and the hash restart and the file is
            // opened for overwrite below. For example, with 5000 bytes on disk and the range
            // ignored, loaded becomes 0 and those 5000 bytes are replaced.
            if (code == HttpURLConnection.HTTP_OK) {
                loaded = 0;
                md.reset();
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                throw new TransportException("HTTP " + code + " " + url);
            }
            callback.onConnect();
            callback.setLoadedBytes(loaded);
            // A 206 reports only the remaining length, so the total is loaded plus length: 5000 on
            // disk plus 3000 remaining gives 8000. A length of -1 means unknown and leaves the
            // total unset.
            final long length = connection.getContentLengthLong();
            if (length >= 0) {
                callback.updateTotalBytes(loaded + length);
            }
            final InputStream is = connection.getInputStream();
            // Appends only when resuming, that is when loaded is still above 0 after the status
            // check; otherwise the file is truncated.
            final FileOutputStream fos = new FileOutputStream(file, loaded > 0);
            try {
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    md.update(buffer, 0, len);
                    loaded += len;
                    callback.updateLoadedBytes(loaded);
                    // Checked after the chunk is written and hashed, so after an interrupt the
                    // file holds every byte received and the next attempt can resume from it.
                    checkInterrupted();
                }
            } catch (final IOException e) {
                throw new TransportException(e);
            } finally {
                fos.close();
                is.close();
            }
            return HexFormatter.byteArrayToHex(md.digest());
        } finally {
            close(connection);
        }
    }

    @Override
    public void cancel() {
        // Disconnects every tracked connection from whatever thread calls this. After the set is
        // cleared, the close() of each affected transfer only disconnects again.
        synchronized (connections) {
            for (final HttpURLConnection connection : connections) {
                connection.disconnect();
            }
            connections.clear();
        }
    }

    @Override
    public ProxySelectorInterface getProxySelector() {
        return proxySelector;
    }
}
