package org.fenreto.update;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The application's side of its updates: how it names its jar and how it starts processes.
 */
public class UpdateManager {

    public static final String JAR_NAME = "FenreTo.jar";

    public String getJarName() {
        return JAR_NAME;
    }

    /**
     * Starts a process in dir without waiting for it. Its output is not read; its input stays open
     * as long as this process lives.
     */
    public Process runExeAsynch(final List<String> call, final File dir) throws IOException {
        final ProcessBuilder pb = new ProcessBuilder(call);
        pb.directory(dir);
        pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        return pb.start();
    }
}
