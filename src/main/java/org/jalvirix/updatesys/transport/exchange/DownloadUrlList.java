/*
 * A list of mirrors that reads and writes the one-line mirror format of server responses. For
 * well-formed items, toString writes what parse reads.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class DownloadUrlList extends ArrayList<DownloadMirror> {

    private static final long serialVersionUID = -6449823545474463706L;

    /**
     * Reads the line format written by toString: space separated "priority:url" items, each URL
     * checked.
     */
    public static DownloadUrlList parse(final String line) throws MalformedURLException {
        final DownloadUrlList ret = new DownloadUrlList();
        // The line is trimmed and split on runs of spaces, so a blank line gives an empty list.
        for (final String item : line.trim().split(" +")) {
            if (item.length() > 0) {
                // The priority is the text before the first colon and the URL is everything after
                // it, so colons inside the URL stay in it: "2:a:b" gives priority 2 and URL "a:b".
                final int index = item.indexOf(':');
                final String url = item.substring(index + 1);
                // Built only as a check: a malformed URL throws MalformedURLException and aborts
                // the whole parse.
                new URL(url);
                ret.add(new DownloadMirror(url, Integer.parseInt(item.substring(0, index))));
            }
        }
        return ret;
    }

    /**
     * A new list holding the same mirrors.
     */
    @Override
    public DownloadUrlList clone() {
        // The copy shares the DownloadMirror objects with this list; only the list itself is new.
        final DownloadUrlList ret = new DownloadUrlList();
        ret.addAll(this);
        return ret;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        for (final DownloadMirror mirror : this) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(mirror);
        }
        return sb.toString();
    }
}
