package org.jalvirix.utils.logging2.extmanager;

import org.jalvirix.utils.logging2.ConsoleLogImpl;
import org.jalvirix.utils.logging2.LogInterface;

/** Stand-in for the library's logger factory: one shared console logger. */
public class LoggerFactory {

    private static final LogInterface DEFAULT = new ConsoleLogImpl();

    public static LogInterface getDefaultLogger() {
        return DEFAULT;
    }
}
