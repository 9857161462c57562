package org.jalvirix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jalvirix.utils.formatter.HexFormatter;

/** Stand-in for the library's hash helpers: digests as lowercase hex, null when they cannot be computed. */
public class Hash {

    public static String getSHA256(final File file) {
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final InputStream is = new FileInputStream(file);
            try {
                final byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = is.read(buffer)) >= 0) {
                    md.update(buffer, 0, read);
                }
            } finally {
                is.close();
            }
            return HexFormatter.byteArrayToHex(md.digest());
        } catch (final IOException e) {
            return null;
        } catch (final NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String getBytesHash(final byte[] data, final String algorithm) {
        try {
            return HexFormatter.byteArrayToHex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (final NoSuchAlgorithmException e) {
            return null;
        }
    }
}
