/*
 * Keeps the server options per installation path. installServerOption reads an entry's bytes,
 * checks them against their signature with the client's public key, parses them and stores the
 * JSON text under the path with the suffix cut off. The client is told before and after each
 * stored entry. Changes stay in memory until save() writes the whole map as JSON; init() replaces
 * the map with the saved copy and drops unsaved changes. All methods synchronize on the instance,
 * so installs, removals and saves do not interleave.
 */
package org.jalvirix.updatesys.client.serveroptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.client.FailedActionException;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.extensions.CompiledServerOptions;
import org.jalvirix.updatesys.transport.exchange.Constants;
import org.jalvirix.updatesys.transport.exchange.UpdateSignature;
import org.jalvirix.utils.IO;

/**
 * Keeps the server options of the installation: the JSON text of each verified .serverOptions
 * entry under the path it belongs to, saved as one JSON map. Changes made while a package installs
 * are kept in memory until save(); init() reads the saved state again.
 */
public class ServerOptionsManager {

    private final UpdateClient      client;
    /**
     * Keys are paths without the suffix. Values are the verified JSON text as received, not a
     * re-serialized form.
     */
    private HashMap<String, String> options = new HashMap<String, String>();

    public ServerOptionsManager(final UpdateClient client) {
        this.client = client;
    }

    private File getFile() {
        return client.getPathBuilder().getServerOptionsFilePath(client);
    }

    public synchronized void init() throws IOException {
        final File file = getFile();
        // A missing file, or a null result from restoring it, gives an empty map.
        final HashMap<String, String> read = file.exists() ? JSonStorage.restoreFromString(IO.readFileToString(file), UpdateClient.TYPE_HASHMAP_STRING_STRING) : null;
        options = read == null ? new HashMap<String, String>() : read;
    }

    /**
     * @param relPath
     *            the entry's path, ending with .serverOptions
     * @param signature
     *            the entry's update signature
     */
    public synchronized void installServerOption(final InputStream input, final String relPath, final String signature, final int revision) throws FailedActionException {
        try {
            // The whole entry is buffered because the same bytes are needed twice: once for
            // verification and once for parsing.
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int len;
            while ((len = input.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            final byte[] content = bos.toByteArray();
            // The buffered bytes are wrapped as a single-file signature whose signature string is
            // the one passed in. An exception from verify skips the parsing and storing below.
            new UpdateSignature(null, revision, relPath) {

                @Override
                public InputStream getInputstream() {
                    return new ByteArrayInputStream(content);
                }

                @Override
                public boolean isFile() {
                    return true;
                }

                @Override
                public String readSignatureString() {
                    return signature;
                }
            }.verify(client.getPublicKey());
            final String json = new String(content, "UTF-8");
            // Cuts by the length of Constants.SERVER_OPTIONS, so relPath must end with that
            // suffix. A relPath shorter than the suffix throws here and surfaces as
            // FailedActionException.
            final String path = relPath.substring(0, relPath.length() - Constants.SERVER_OPTIONS.length());
            final CompiledServerOptions cso = new CompiledServerOptions(path, revision, JSonStorage.restoreFromString(json, UpdateClient.TYPE_SERVEROPTIONS));
            // The pre-hook runs before the map changes and the post-hook after it. An exception
            // from the pre-hook leaves the map untouched.
            client.onPreServerOptionInstall(path, cso);
            options.put(path, json);
            client.onPostServerOptionInstall(path, cso);
        } catch (final Exception e) {
            // Every failure, whether in reading, verification, parsing or a hook, is wrapped the
            // same way.
            throw new FailedActionException(e);
        }
    }

    /**
     * @param path
     *            the path the options belong to, without .serverOptions
     */
    public synchronized void removeServerOption(final String path) {
        // Changes memory only; save() is needed to keep the removal. An unknown path changes
        // nothing.
        options.remove(path);
    }

    /**
     * Writes the whole map and replaces the file's earlier content.
     */
    public synchronized void save() throws IOException {
        final File file = getFile();
        file.getParentFile().mkdirs();
        IO.secureWrite(file, JSonStorage.serializeToJson(options).getBytes("UTF-8"));
    }
}
