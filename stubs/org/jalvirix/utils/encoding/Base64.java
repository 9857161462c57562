package org.jalvirix.utils.encoding;

/** Stand-in for the library's Base64 codec: standard alphabet, optional MIME line breaks, decoding ignores whitespace. */
public class Base64 {

    public static String encodeToString(final byte[] data) {
        return encodeToString(data, false);
    }

    /**
     * With lineBreaks the text is cut into MIME lines of 76 characters ending in CRLF.
     */
    public static String encodeToString(final byte[] data, final boolean lineBreaks) {
        if (data == null) {
            return null;
        }
        return lineBreaks ? java.util.Base64.getMimeEncoder().encodeToString(data) : java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * @throws IllegalArgumentException
     *             for text that is not Base64
     */
    public static byte[] decode(final String text) {
        if (text == null) {
            return null;
        }
        return java.util.Base64.getDecoder().decode(text.replaceAll("\\s+", ""));
    }
}
