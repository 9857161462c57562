/*
 * Creates and checks the signature that allows a path to be removed. create signs "R", the
 * revision and the path with the private key and returns a three-line text. verify parses that
 * text, checks its revision and then checks the signature against the path the caller passes,
 * since the path itself is not in the text.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.jalvirix.utils.Regex;
import org.jalvirix.utils.crypto.AWSign;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.jalvirix.utils.encoding.Base64;

/**
 * Content of a .removed entry: the lines "R", the revision and the Base64 salted signature of "R",
 * revision and the removed path (joined by CRLF). A revision of -1 is accepted for any revision.
 */
public class RemovedFile {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final String         signature;

    public RemovedFile(final String signature) {
        this.signature = signature;
    }

    private static byte[] signed(final int rev, final String path) {
        // For example, rev 12 and path a/b sign the text R, 12, a/b joined by Constants.NL.
        return ("R" + Constants.NL + rev + Constants.NL + path).getBytes(UTF8);
    }

    public static String create(final int rev, final String path, final PrivateKey key) throws SignatureViolationException {
        return "R" + Constants.NL + rev + Constants.NL + Base64.encodeToString(AWSign.createSign(signed(rev, path), key, true), false);
    }

    public void verify(final int rev, final String path, final PublicKey key) throws SignatureViolationException {
        try {
            final String[] lines = Regex.getLines(signature);
            // Fewer than three lines, or a first line other than R, means the text is not a remove
            // signature.
            if (lines.length < 3 || !"R".equals(lines[0])) {
                throw new SignatureViolationException("No remove signature for " + path);
            }
            final int signatureRevision = Integer.parseInt(lines[1]);
            // A -1 in the text accepts any requested revision. The signed bytes are then rebuilt
            // with -1, so such a signature must itself have been created with -1.
            if (signatureRevision != -1 && signatureRevision != rev) {
                throw new SignatureViolationException(path + " (Revision Mismatch " + rev + "!=" + signatureRevision + ")");
            }
            AWSign.verify(signed(signatureRevision, path), key, Base64.decode(lines[2]), true);
        } catch (final SignatureViolationException e) {
            throw e;
        } catch (final Exception e) {
            throw new SignatureViolationException(e);
        }
    }
}
