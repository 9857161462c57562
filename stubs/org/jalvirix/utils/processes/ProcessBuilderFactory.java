package org.jalvirix.utils.processes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

/** Stand-in for the library's process helper: builders for a command line and a run that collects both outputs. */
public class ProcessBuilderFactory {

    public static ProcessBuilder create(final List<String> command) {
        return new ProcessBuilder(command);
    }

    public static ProcessBuilder create(final String... command) {
        return new ProcessBuilder(command);
    }

    public static ProcessOutput runCommand(final String... command) throws IOException, InterruptedException {
        return runCommand(create(command));
    }

    /**
     * Starts the process, closes its input, drains stdout and stderr on two threads and waits for
     * the exit. On interruption the process is destroyed.
     */
    public static ProcessOutput runCommand(final ProcessBuilder pb) throws IOException, InterruptedException {
        final Process process = pb.start();
        final Drain std = new Drain(process.getInputStream(), "ProcessStdOut");
        final Drain err = new Drain(process.getErrorStream(), "ProcessErrOut");
        try {
            process.getOutputStream().close();
        } catch (final IOException e) {
            // the process may already have exited
        }
        std.start();
        err.start();
        try {
            process.waitFor();
            std.join();
            err.join();
        } catch (final InterruptedException e) {
            process.destroy();
            throw e;
        }
        std.check();
        err.check();
        return new ProcessOutput(std.getText(), err.getText());
    }

    private static class Drain extends Thread {

        private final InputStream           in;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private volatile IOException        error;

        private Drain(final InputStream in, final String name) {
            super(name);
            this.in = in;
            this.setDaemon(true);
        }

        @Override
        public void run() {
            final byte[] buffer = new byte[8192];
            try {
                try {
                    int read;
                    while ((read = this.in.read(buffer)) >= 0) {
                        synchronized (this.bytes) {
                            this.bytes.write(buffer, 0, read);
                        }
                    }
                } finally {
                    this.in.close();
                }
            } catch (final IOException e) {
                this.error = e;
            }
        }

        private void check() throws IOException {
            if (this.error != null) {
                throw this.error;
            }
        }

        private String getText() {
            synchronized (this.bytes) {
                return new String(this.bytes.toByteArray(), Charset.defaultCharset());
            }
        }
    }
}
