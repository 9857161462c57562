package org.jalvirix.console;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/** Stand-in for the library's console: writes to System.out and reads lines from System.in. */
public abstract class AbstractConsole {

    /** Held while writing a block of lines so other console output does not interleave. */
    public static final Object LOCK = new Object();

    /** Returns a console on the standard streams; never null. */
    public static AbstractConsole newInstance() {
        return new SystemConsole();
    }

    public abstract void println(String line);

    /** Reads one line without its line end; null at end of input. */
    public abstract String readLine();

    private static class SystemConsole extends AbstractConsole {

        @Override
        public void println(String line) {
            System.out.println(line);
            System.out.flush();
        }

        @Override
        public String readLine() {
            // byte by byte, so no input past the line end is taken away from other readers
            InputStream in = System.in;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                int b;
                while ((b = in.read()) != -1) {
                    if (b == '\n') {
                        break;
                    }
                    bytes.write(b);
                }
                if (b == -1 && bytes.size() == 0) {
                    return null;
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            String line = new String(bytes.toByteArray());
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            return line;
        }
    }
}
