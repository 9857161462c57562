package org.jalvirix.shutdown;

/** Stand-in for the library's shutdown controller: ends the process on request. */
public class ShutdownController {

    private static final ShutdownController INSTANCE = new ShutdownController();

    public static ShutdownController getInstance() {
        return INSTANCE;
    }

    private ShutdownController() {
    }

    /** Flushes the standard streams and exits the JVM with status 0; does not return in practice. */
    public boolean requestShutdown(ShutdownRequest request) {
        System.out.flush();
        System.err.flush();
        System.exit(0);
        return true;
    }
}
