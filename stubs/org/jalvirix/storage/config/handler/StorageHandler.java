package org.jalvirix.storage.config.handler;

import java.io.File;

import org.jalvirix.storage.config.ConfigInterface;

/** Stand-in for the library's storage handler: knows the file and the interface of one config. */
public class StorageHandler<T extends ConfigInterface> {

    private final File     path;
    private final Class<T> configInterface;

    public StorageHandler(final File path, final Class<T> configInterface) {
        this.path = path;
        this.configInterface = configInterface;
    }

    public File getPath() {
        return this.path;
    }

    public Class<T> getConfigInterface() {
        return this.configInterface;
    }
}
