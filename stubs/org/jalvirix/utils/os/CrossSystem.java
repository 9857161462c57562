package org.jalvirix.utils.os;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/** Stand-in for the library's operating system helper: OS family from "os.name", the java binary, exact-case file checks. */
public class CrossSystem {

    public static enum OSFamily {
        WINDOWS,
        LINUX,
        MAC,
        BSD,
        OS2,
        OTHERS
    }

    public static OSFamily getOSFamily() {
        final String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("windows")) {
            return OSFamily.WINDOWS;
        } else if (os.contains("linux")) {
            return OSFamily.LINUX;
        } else if (os.contains("mac") || os.contains("darwin")) {
            return OSFamily.MAC;
        } else if (os.contains("bsd")) {
            return OSFamily.BSD;
        } else if (os.contains("os/2") || os.contains("os2")) {
            return OSFamily.OS2;
        }
        return OSFamily.OTHERS;
    }

    public static boolean isLinux() {
        return getOSFamily() == OSFamily.LINUX;
    }

    public static boolean isOS2() {
        return getOSFamily() == OSFamily.OS2;
    }

    public static String getJavaBinary() {
        final String binary = getOSFamily() == OSFamily.WINDOWS ? "java.exe" : "java";
        return new File(new File(System.getProperty("java.home"), "bin"), binary).getAbsolutePath();
    }

    /**
     * True when the file exists and its canonical name has exactly the same case as f's name.
     */
    public static boolean caseSensitiveFileExists(final File f) {
        if (f == null || !f.exists()) {
            return false;
        }
        try {
            return f.getCanonicalFile().getName().equals(f.getName());
        } catch (final IOException e) {
            return false;
        }
    }
}
