package org.jalvirix.updatesys.client.uninstall;

/**
 * What runUninstallation removes beside running the commands.
 */
public class UninstallOptions {

    private final boolean meta;
    private final boolean extensions;
    private final boolean rules;

    /**
     * @param meta
     *            the client's state files (file list, failed cleanups, server options)
     * @param extensions
     *            the extension state files
     * @param rules
     *            the revision file and what the uninstall rules select
     */
    public UninstallOptions(final boolean meta, final boolean extensions, final boolean rules) {
        this.meta = meta;
        this.extensions = extensions;
        this.rules = rules;
    }

    public boolean isMeta() {
        return meta;
    }

    public boolean isExtensions() {
        return extensions;
    }

    public boolean isRules() {
        return rules;
    }
}
