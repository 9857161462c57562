package org.fenreto.updatev2;

import java.util.ArrayList;
import java.util.List;

/**
 * Knows how the application was started, to start it again.
 */
public class RestartController {

    private static final RestartController INSTANCE = new RestartController();

    public static RestartController getInstance() {
        return INSTANCE;
    }

    /**
     * @return the application's start arguments (what follows the main class or jar on the java
     *         command line), without empty ones
     */
    public List<String> getFilteredRestartParameters() {
        final List<String> ret = new ArrayList<String>();
        final String command = System.getProperty("sun.java.command");
        if (command != null) {
            final String[] parts = command.trim().split("\\s+");
            for (int i = 1; i < parts.length; i++) {
                ret.add(parts[i]);
            }
        }
        return ret;
    }
}
