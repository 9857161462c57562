package org.jalvirix.updatesys.client;

import org.jalvirix.storage.config.ConfigInterface;

/**
 * The configuration of one client, handed in by the application that updates itself.
 */
public interface Setup extends ConfigInterface {

    public String getApplicationIdentifier();

    /**
     * @return the identifier of the updater's own application, for its self-update
     */
    public String getUpdaterIdentifier();

    /**
     * @return base URLs of the update servers, tried in this order
     */
    public String[] getUpdateServers();

    /**
     * @return Base64 of the X.509 encoded RSA key that signs the packages
     */
    public String getPublicSignatureKey();

    /**
     * @return the folder to install into; empty for the application's root
     */
    public String getWorkingDirectory();

    /**
     * @return how often the whole mirror list is tried again (1-9)
     */
    public int getMaxDownloadRetriesPerMirror();

    public long getPackagePollInterval();

    public String getTheme();
}
