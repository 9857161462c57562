package org.fenreto.updatev2;

import java.util.ArrayList;
import java.util.List;

/**
 * The paths one package installation touched, in order.
 */
public class InstallLog {

    private final List<String> entries = new ArrayList<String>();

    public synchronized void add(final String entry) {
        entries.add(entry);
    }

    public synchronized List<String> getEntries() {
        return new ArrayList<String>(entries);
    }
}
