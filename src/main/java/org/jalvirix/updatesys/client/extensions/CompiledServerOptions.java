package org.jalvirix.updatesys.client.extensions;

import org.jalvirix.updatesys.transport.exchange.ServerOptions;

/**
 * A verified .serverOptions entry: the path it belongs to, the revision that brought it and its
 * options.
 */
public class CompiledServerOptions {

    private final String        path;
    private final int           revision;
    private final ServerOptions options;

    public CompiledServerOptions(final String path, final int revision, final ServerOptions options) {
        this.path = path;
        this.revision = revision;
        this.options = options;
    }

    public String getPath() {
        return path;
    }

    public int getRevision() {
        return revision;
    }

    public ServerOptions getOptions() {
        return options;
    }
}
