package org.jalvirix.utils.encoding;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Stand-in for the library's URL encoding helper: UTF-8 percent-encoding with spaces as %20. */
public class URLEncode {

    public static String encodeRFC2396(final String text) {
        if (text == null) {
            return null;
        }
        try {
            // URLEncoder writes a space as '+' and a real '+' as %2B, so every '+' is a space
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (final UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
