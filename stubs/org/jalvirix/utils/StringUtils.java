package org.jalvirix.utils;

/** Stand-in for the library's null-safe string helpers. */
public class StringUtils {

    /**
     * True for null, "" and strings of only whitespace.
     */
    public static boolean isEmpty(final String value) {
        return value == null || value.trim().length() == 0;
    }

    public static boolean isNotEmpty(final String value) {
        return !isEmpty(value);
    }

    public static boolean equals(final String a, final String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(final String a, final String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean contains(final String value, final String part) {
        return value != null && part != null && value.contains(part);
    }
}
