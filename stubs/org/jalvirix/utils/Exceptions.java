package org.jalvirix.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.IdentityHashMap;
import java.util.Map;

/** Stand-in for the library's exception helpers: cause lookup and stack traces as text. */
public class Exceptions {

    /**
     * e itself or the first cause that is an instance of c, else null.
     */
    public static <T extends Throwable> T getInstanceof(Throwable e, final Class<T> c) {
        final Map<Throwable, Boolean> seen = new IdentityHashMap<Throwable, Boolean>();
        while (e != null && seen.put(e, Boolean.TRUE) == null) {
            if (c.isInstance(e)) {
                return c.cast(e);
            }
            e = e.getCause();
        }
        return null;
    }

    public static String getStackTrace(final Throwable e) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
