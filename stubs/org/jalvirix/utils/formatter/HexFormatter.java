package org.jalvirix.utils.formatter;

/** Stand-in for the library's hex formatter: bytes as lowercase hex. */
public class HexFormatter {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String byteArrayToHex(final byte[] data) {
        if (data == null) {
            return null;
        }
        final char[] ret = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            ret[i * 2] = DIGITS[(data[i] >> 4) & 0x0f];
            ret[i * 2 + 1] = DIGITS[data[i] & 0x0f];
        }
        return new String(ret);
    }
}
