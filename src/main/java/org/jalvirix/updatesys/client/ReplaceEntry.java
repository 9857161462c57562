package org.jalvirix.updatesys.client;

/**
 * A key such as ".%repoconfig" at the start of a relative path, and the absolute path it stands for.
 */
public class ReplaceEntry {

    private final String key;
    private final String value;

    public ReplaceEntry(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
