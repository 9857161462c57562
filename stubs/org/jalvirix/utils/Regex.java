package org.jalvirix.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stand-in for the library's Regex helper: first-match groups (case-insensitive, dotall, multiline) and line splitting. */
public class Regex {

    private final String data;
    private final String pattern;

    public Regex(final String data, final String pattern) {
        this.data = data;
        this.pattern = pattern;
    }

    /**
     * Group i + 1 of the first match, or null when there is no match (or no such group).
     */
    public String getMatch(final int i) {
        if (this.data == null || this.pattern == null) {
            return null;
        }
        final Matcher matcher = Pattern.compile(this.pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE).matcher(this.data);
        if (!matcher.find() || i + 1 > matcher.groupCount()) {
            return null;
        }
        return matcher.group(i + 1);
    }

    /**
     * The trimmed, non-empty lines of the text; none for null.
     */
    public static String[] getLines(final String text) {
        final List<String> ret = new ArrayList<String>();
        if (text != null) {
            for (final String line : text.split("\r\n|\r|\n")) {
                final String trimmed = line.trim();
                if (trimmed.length() > 0) {
                    ret.add(trimmed);
                }
            }
        }
        return ret.toArray(new String[ret.size()]);
    }
}
