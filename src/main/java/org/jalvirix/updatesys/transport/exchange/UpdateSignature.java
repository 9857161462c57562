package org.jalvirix.updatesys.transport.exchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.jalvirix.utils.IO;
import org.jalvirix.utils.Regex;
import org.jalvirix.utils.crypto.AWSign;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.jalvirix.utils.encoding.Base64;
import org.jalvirix.utils.formatter.HexFormatter;

/**
 * Signature of a file or folder of the installation for a revision and relative path. The signature
 * text has the lines "U", the revision and the Base64 salted signature of "U", revision, path, "F"
 * or "D" and, for files, the hex SHA-256 of the content (lines joined by CRLF). A revision of -1 in
 * the signature is accepted for any revision.
 */
public class UpdateSignature {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final File           file;
    private final int            revision;
    private final String         path;

    public UpdateSignature(final File file, final int revision, final String relPath) {
        this.file = file;
        this.revision = revision;
        this.path = relPath;
    }

    public InputStream getInputstream() throws IOException {
        return new FileInputStream(file);
    }

    public boolean isFile() {
        return file.isFile();
    }

    /**
     * Read from the file path plus ".updateSignature", trimmed.
     */
    public String readSignatureString() throws IOException {
        return IO.readFileToTrimmedString(new File(file.getAbsolutePath() + Constants.FILE_EXT_UPDATESIGNATURE));
    }

    /**
     * Reads the whole content, so a stream that copies what it hands out has copied everything.
     */
    private byte[] getSignedBytes(final int rev) throws Exception {
        final StringBuilder sb = new StringBuilder("U").append(Constants.NL).append(rev).append(Constants.NL).append(path).append(Constants.NL);
        if (isFile()) {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final InputStream is = getInputstream();
            try {
                final byte[] buffer = new byte[32767];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    md.update(buffer, 0, len);
                }
            } finally {
                is.close();
            }
            sb.append("F").append(Constants.NL).append(HexFormatter.byteArrayToHex(md.digest()));
        } else {
            sb.append("D");
        }
        return sb.toString().getBytes(UTF8);
    }

    public String create(final PrivateKey key) throws SignatureViolationException {
        try {
            return "U" + Constants.NL + revision + Constants.NL + Base64.encodeToString(AWSign.createSign(getSignedBytes(revision), key, true), false);
        } catch (final Exception e) {
            throw new SignatureViolationException(e);
        }
    }

    public void verify(final PublicKey key) throws SignatureViolationException {
        try {
            final String signature = readSignatureString();
            final String[] lines = signature == null ? new String[0] : Regex.getLines(signature);
            if (lines.length < 3 || !"U".equals(lines[0])) {
                throw new SignatureViolationException("No update signature for " + path);
            }
            final int signatureRevision = Integer.parseInt(lines[1]);
            final byte[] signed = getSignedBytes(signatureRevision);
            if (signatureRevision != -1 && signatureRevision != revision) {
                throw new SignatureViolationException(path + " (Revision Mismatch " + revision + "!=" + signatureRevision + ")");
            }
            AWSign.verify(signed, key, Base64.decode(lines[2]), true);
        } catch (final SignatureViolationException e) {
            throw e;
        } catch (final Exception e) {
            throw new SignatureViolationException(e);
        }
    }
}
