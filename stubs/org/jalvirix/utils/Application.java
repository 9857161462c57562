package org.jalvirix.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.security.CodeSource;

/**
 * Stand-in for the library's Application helper: the root folder (system property
 * "jalvirix.root", else "user.dir"), resources under it, and facts about the running JVM.
 */
public class Application {

    public static final BufferablePrintStream STD_OUT = new BufferablePrintStream(System.out);
    public static final BufferablePrintStream ERR_OUT = new BufferablePrintStream(System.err);

    static {
        // what the process prints goes through STD_OUT and ERR_OUT, so their buffers hold it back
        System.setOut(STD_OUT);
        System.setErr(ERR_OUT);
    }

    /**
     * Read on every call, so a changed property takes effect at once.
     */
    private static File getRoot() {
        final String root = System.getProperty("jalvirix.root");
        if (root != null && root.length() > 0) {
            return new File(root);
        }
        return new File(System.getProperty("user.dir"));
    }

    public static File getResource(final String relative) {
        return new File(getRoot(), relative == null ? "" : relative);
    }

    public static File getTemp() {
        return getResource("tmp");
    }

    public static File getTempResource(final String relative) {
        return new File(getTemp(), relative);
    }

    /**
     * "1.8.0_292" gives 18000000, "11.0.2" gives 21000000, "17" gives 27000000.
     */
    public static long getJavaVersion() {
        final String version = System.getProperty("java.version", "");
        final String[] parts = version.split("[^0-9]+");
        final long first = parts.length > 0 && parts[0].length() > 0 ? Long.parseLong(parts[0]) : 0;
        if (first == 1 && parts.length > 1 && parts[1].length() > 0) {
            return Long.parseLong(parts[1]) * 1000000L + 10000000L;
        }
        return (first + 10) * 1000000L;
    }

    public static boolean isHeadless() {
        return java.awt.GraphicsEnvironment.isHeadless();
    }

    /**
     * The file name of the jar that holds the class (Application itself for null).
     *
     * @throws IllegalStateException
     *             when the class was not loaded from a jar file
     */
    public static String getJarName(Class<?> clazz) {
        if (clazz == null) {
            clazz = Application.class;
        }
        final CodeSource source = clazz.getProtectionDomain().getCodeSource();
        if (source == null || source.getLocation() == null) {
            throw new IllegalStateException("No code source for " + clazz.getName());
        }
        final File file;
        try {
            file = new File(source.getLocation().toURI());
        } catch (final URISyntaxException e) {
            throw new IllegalStateException(e);
        } catch (final IllegalArgumentException e) {
            throw new IllegalStateException(e);
        }
        if (file.isFile() && file.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".jar")) {
            return file.getName();
        }
        throw new IllegalStateException(clazz.getName() + " was not loaded from a jar: " + file);
    }

    public static boolean is64BitJvm() {
        final String model = System.getProperty("sun.arch.data.model");
        if (model != null && model.length() > 0) {
            return "64".equals(model);
        }
        final String arch = System.getProperty("os.arch");
        return arch != null && arch.contains("64");
    }

    /**
     * A print stream that can hold its output in memory: while the buffer is enabled nothing
     * reaches the target; disabling it writes what was held.
     */
    public static class BufferablePrintStream extends PrintStream {

        private final SwitchStream switchStream;

        public BufferablePrintStream(final OutputStream target) {
            this(new SwitchStream(target));
        }

        private BufferablePrintStream(final SwitchStream switchStream) {
            super(switchStream, true);
            this.switchStream = switchStream;
        }

        public void setBufferEnabled(final boolean enabled) {
            synchronized (this) {
                this.flush();
                this.switchStream.setBuffered(enabled);
            }
        }
    }

    private static class SwitchStream extends OutputStream {

        private final OutputStream    target;
        private ByteArrayOutputStream buffer;

        private SwitchStream(final OutputStream target) {
            this.target = target;
        }

        private synchronized void setBuffered(final boolean enabled) {
            if (enabled) {
                if (this.buffer == null) {
                    this.buffer = new ByteArrayOutputStream();
                }
            } else if (this.buffer != null) {
                final ByteArrayOutputStream held = this.buffer;
                this.buffer = null;
                try {
                    held.writeTo(this.target);
                    this.target.flush();
                } catch (final IOException e) {
                    // the target is a console stream; nothing better to do than drop it
                }
            }
        }

        @Override
        public synchronized void write(final int b) throws IOException {
            if (this.buffer != null) {
                this.buffer.write(b);
            } else {
                this.target.write(b);
            }
        }

        @Override
        public synchronized void write(final byte[] b, final int off, final int len) throws IOException {
            if (this.buffer != null) {
                this.buffer.write(b, off, len);
            } else {
                this.target.write(b, off, len);
            }
        }

        @Override
        public synchronized void flush() throws IOException {
            if (this.buffer == null) {
                this.target.flush();
            }
        }
    }
}
