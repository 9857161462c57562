/*
 * Signs and verifies a jar (zip) file together with its revision number and relative path. The
 * text signature holds "J", the revision and a Base64 signature, plus a "V2" marker for the newer
 * format, separated by CRLF. Both formats read entries sorted by name: directories contribute "D,"
 * plus their name, and files contribute "J," plus their name and content. V1 streams salt, text
 * and that entry data into a SHA256withRSA Signature, while V2 signs a short text ending in the
 * hex SHA-256 of the entry data through AWSign. compatibilityModeV1 selects the format create
 * writes, verify picks the format from the stored file's fourth line, and the content hash is
 * cached on the instance.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.Regex;
import org.jalvirix.utils.crypto.AWSign;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.jalvirix.utils.encoding.Base64;
import org.jalvirix.utils.formatter.HexFormatter;

public class JarSignature {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    public static enum JARDIFFSUPPORT {
        NONE,
        DEPRECATED,
        V2
    }

    /**
     * The jar whose entries are hashed; its absolute path plus the signature extension locates the
     * stored signature.
     */
    private final File    file;
    private final int     revision;
    /**
     * Relative path bound into the signed text but never written into the signature output, so
     * verify must be given the same path.
     */
    private final String  path;
    private boolean       compatibilityModeV1 = false;
    /**
     * SHA-256 over the sorted entries. It is null until getContentSHA256 computes it or the
     * constructor receives it, and after that it is never recomputed, even if the file changes.
     */
    private byte[]        contentSHA256       = null;

    public JarSignature(final File f, final int revision, final String rel) {
        this(f, revision, rel, null);
    }

    public JarSignature(final File f, final int revision, String rel, byte[] contentSHA256) {
        this.file = f;
        this.revision = revision;
        // Only one trailing slash is removed, so "lib/a.jar/" becomes "lib/a.jar" and "x//"
        // becomes "x/". A null rel throws NullPointerException.
        if (rel.endsWith("/")) {
            rel = rel.substring(0, rel.length() - 1);
        }
        this.path = rel;
        this.contentSHA256 = contentSHA256;
    }

    public byte[] create(final PrivateKey privateKey) throws SignatureViolationException {
        if (this.isCompatibilityModeV1()) {
            return this.createV1(privateKey);
        } else {
            return this.createV2(privateKey);
        }
    }

    /**
     * Feeds the salt, then the text "J", revision and path, then every entry into the RSA
     * signature. The third output line is Base64 of the salt bytes followed by the RSA bytes. Any
     * failure, including I/O on the jar, is wrapped in SignatureViolationException.
     */
    public byte[] createV1(final PrivateKey privateKey) throws SignatureViolationException {
        final String toSign = "J" + Constants.NL + this.revision + Constants.NL + path;
        try {
            final Signature sig = Signature.getInstance("Sha256WithRSA");
            sig.initSign(privateKey);
            final byte[] saltBytes = AWSign.get16ByteSalt(true);
            sig.update(saltBytes);
            this.fillSig(sig, toSign);
            final byte[] ret = sig.sign();
            // The salt is placed first so verify can split it off. verify takes the last 256 bytes
            // as the RSA part, which is the signature size of a 2048-bit RSA key.
            final byte[] signature = new byte[ret.length + saltBytes.length];
            System.arraycopy(saltBytes, 0, signature, 0, saltBytes.length);
            System.arraycopy(ret, 0, signature, saltBytes.length, ret.length);
            final StringBuilder sb = new StringBuilder();
            sb.append("J" + Constants.NL);
            sb.append(this.revision);
            sb.append(Constants.NL);
            sb.append(Base64.encodeToString(signature, false));
            return sb.toString().getBytes(JarSignature.UTF8);

        } catch (final Exception e) {
            throw new SignatureViolationException(e);
        }

    }

    /**
     * Writes "V2" as the fourth line so verify takes the V2 branch. Computing the content hash
     * reads the whole jar unless it was cached or passed in.
     */
    public byte[] createV2(final PrivateKey privateKey) throws SignatureViolationException {
        try {
            final StringBuilder sb = new StringBuilder();
            sb.append("J" + Constants.NL);
            sb.append(this.revision);
            sb.append(Constants.NL);

            final String toSign = "J" + Constants.NL + this.revision + Constants.NL + path + Constants.NL + HexFormatter.byteArrayToHex(this.getContentSHA256());
            final byte[] v2Signature = AWSign.createSign(toSign.getBytes(JarSignature.UTF8), privateKey, true);
            sb.append(Base64.encodeToString(v2Signature, false));
            sb.append(Constants.NL);
            sb.append("V2");

            return sb.toString().getBytes(JarSignature.UTF8);

        } catch (final Exception e) {
            throw new SignatureViolationException(e);
        }
    }

    /**
     * Appends toSign and then all entries to sig, so the caller must already have fed anything
     * that has to come first, such as the salt. Entries are sorted with String.compareTo on their
     * names, so the result does not depend on the order of entries inside the zip.
     */
    public void fillSig(final Signature sig, final String toSign) throws IOException, UnsupportedEncodingException, SignatureException, NoSuchAlgorithmException, InvalidKeyException {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            final ArrayList<ZipEntry> list = new ArrayList<ZipEntry>();
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                list.add(entry);
            }

            Collections.sort(list, new Comparator<ZipEntry>() {

                @Override
                public int compare(final ZipEntry o1, final ZipEntry o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            InputStream input = null;
            // The text goes in before any entry data, and verify reproduces the same order.
            sig.update(toSign.getBytes(JarSignature.UTF8));
            final byte[] buffer = new byte[32767];
            for (final ZipEntry e : list) {
                if (e.isDirectory()) {
                    // Directories contribute only a marker and their name, while files add their
                    // bytes after a different marker.
                    sig.update("D,".getBytes(JarSignature.UTF8));
                    sig.update(e.getName().getBytes(JarSignature.UTF8));
                } else {
                    sig.update("J,".getBytes(JarSignature.UTF8));
                    sig.update(e.getName().getBytes(JarSignature.UTF8));
                    input = zipFile.getInputStream(e);

                    int len;
                    try {
                        while ((len = input.read(buffer)) != -1) {

                            if (len > 0) {
                                sig.update(buffer, 0, len);
                            }

                        }
                    } finally {
                        // Close the input stream.
                        try {
                            // Errors while closing are ignored, so a failed close does not abort
                            // signing.
                            input.close();
                        } catch (final Exception ex) {

                        }
                    }
                }
            }
        } finally {
            if (zipFile != null) {

                zipFile.close();

            }
        }
    }

    /**
     * Returns the cached or supplied hash when present. Otherwise it hashes the same entry
     * sequence as fillSig, without text or salt, and caches the result; the cached array itself is
     * returned. A path that is not a regular file throws WTFException.
     */
    public byte[] getContentSHA256() throws IOException {
        if (contentSHA256 != null) {
            return contentSHA256;
        }
        if (!file.isFile()) {
            throw new WTFException("ContentSHA256 of directory!?");
        }
        // Printed only when the hash is actually computed, never on a cache hit.
        System.out.println("Create new ContentSHA256 for " + file);
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            final ArrayList<ZipEntry> list = new ArrayList<ZipEntry>();
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                list.add(entry);
            }

            Collections.sort(list, new Comparator<ZipEntry>() {

                @Override
                public int compare(final ZipEntry o1, final ZipEntry o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final byte[] buffer = new byte[32767];
            InputStream is = null;
            for (final ZipEntry e : list) {
                if (e.isDirectory()) {
                    md.update("D,".getBytes(JarSignature.UTF8));
                    md.update(e.getName().getBytes(JarSignature.UTF8));
                } else {
                    md.update("J,".getBytes(JarSignature.UTF8));
                    md.update(e.getName().getBytes(JarSignature.UTF8));
                    is = zipFile.getInputStream(e);

                    int len;
                    try {
                        while ((len = is.read(buffer)) != -1) {

                            if (len > 0) {
                                md.update(buffer, 0, len);
                            }

                        }
                    } finally {
                        // Close the input stream.
                        try {
                            is.close();
                        } catch (final Exception ex) {

                        }
                    }
                }
            }
            contentSHA256 = md.digest();
            return contentSHA256;
        } catch (final NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            if (zipFile != null) {
                zipFile.close();
            }
        }

    }

    public boolean isCompatibilityModeV1() {
        return compatibilityModeV1;
    }

    /**
     * Reads "<absolute path>.jarSignature" and trims it, so a trailing newline does not add an
     * empty line.
     */
    public String readSignatureString() throws IOException {
        return IO.readFileToTrimmedString(new File(file.getAbsolutePath() + Constants.FILE_EXT_JARSIGNATURE));
    }

    public void setCompatibilityModeV1(final boolean compatibilityModeV1) {
        this.compatibilityModeV1 = compatibilityModeV1;
    }

    /**
     * The expected lines are "J", the signed revision, the Base64 signature and an optional "V2".
     * A revision of -1 in the file skips the revision comparison.
     */
    public void verify(final PublicKey key) throws SignatureViolationException {
        try {
            final String[] lines = Regex.getLines(readSignatureString());

            final int signatureRevision = Integer.parseInt(lines[1]);
            byte[] signature = Base64.decode(lines[2]);

            if (signatureRevision != -1 && signatureRevision != revision) {
                throw new SignatureViolationException(Arrays.toString(lines) + " does not match " + file + " (Revision Mismatch " + revision + "!=" + signatureRevision + ")");
            }
            // V2 rebuilds the signed text from this instance's revision, path and content hash.
            if (lines.length >= 4 && "V2".equals(lines[3])) {
                final String toSign = "J" + Constants.NL + this.revision + Constants.NL + path + Constants.NL + HexFormatter.byteArrayToHex(this.getContentSHA256());
                AWSign.verify(toSign.getBytes(JarSignature.UTF8), key, signature, true);
            } else {
                // V1 instead uses the revision read from the file, so the text must match what
                // createV1 signed with that revision.
                final String toSign = "J" + Constants.NL + signatureRevision + Constants.NL + path;
                final Signature sig = Signature.getInstance("Sha256WithRSA");
                sig.initVerify(key);

                // V1 layout: salt followed by a 256 byte RSA signature
                final byte[] salt = new byte[signature.length - 256];
                // For example, a 272-byte decoded signature gives a 16-byte salt and a 256-byte
                // RSA part. A decoded signature shorter than 256 bytes makes the salt length
                // negative; the resulting exception is wrapped as SignatureViolationException.
                System.arraycopy(signature, 0, salt, 0, salt.length);
                final byte[] actualSignature = new byte[256];
                System.arraycopy(signature, signature.length - actualSignature.length, actualSignature, 0, actualSignature.length);
                signature = actualSignature;
                sig.update(salt);
                this.fillSig(sig, toSign);
                if (!sig.verify(signature)) {
                    throw new SignatureViolationException("Sig Check Failed");
                }
            }
        } catch (final SignatureViolationException e) {
            // Rethrown unchanged so that revision-mismatch and failed-check messages are not
            // wrapped again.
            throw e;
        } catch (final Exception e) {
            throw new SignatureViolationException(e);
        }
    }

}
