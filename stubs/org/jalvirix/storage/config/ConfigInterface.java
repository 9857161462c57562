package org.jalvirix.storage.config;

import org.jalvirix.storage.config.handler.StorageHandler;

/** Stand-in for the library's config interface: base of interfaces that JsonConfig implements as proxies. */
public interface ConfigInterface {

    StorageHandler<?> _getStorageHandler();
}
