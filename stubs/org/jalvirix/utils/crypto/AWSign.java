package org.jalvirix.utils.crypto;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;

/**
 * Stand-in for the library's signing helper: SHA256withRSA signatures; a salted signature is
 * 16 random salt bytes followed by the signature of salt + data.
 */
public class AWSign {

    private static final int          SALT_LENGTH = 16;
    private static final String       ALGORITHM   = "SHA256withRSA";
    private static final SecureRandom RANDOM      = new SecureRandom();

    /**
     * 16 random bytes; both settings use SecureRandom.
     */
    public static byte[] get16ByteSalt(final boolean secure) {
        final byte[] salt = new byte[SALT_LENGTH];
        RANDOM.nextBytes(salt);
        return salt;
    }

    public static byte[] createSign(final byte[] data, final PrivateKey key, final boolean salted) throws SignatureViolationException {
        try {
            final Signature signature = Signature.getInstance(ALGORITHM);
            signature.initSign(key);
            if (!salted) {
                signature.update(data);
                return signature.sign();
            }
            final byte[] salt = get16ByteSalt(true);
            signature.update(salt);
            signature.update(data);
            final byte[] sign = signature.sign();
            final byte[] ret = new byte[salt.length + sign.length];
            System.arraycopy(salt, 0, ret, 0, salt.length);
            System.arraycopy(sign, 0, ret, salt.length, sign.length);
            return ret;
        } catch (final GeneralSecurityException e) {
            throw new SignatureViolationException(e);
        } catch (final RuntimeException e) {
            throw new SignatureViolationException(e);
        }
    }

    /**
     * @throws SignatureViolationException
     *             when the signature does not match the data or cannot be checked
     */
    public static void verify(final byte[] data, final PublicKey key, final byte[] signature, final boolean salted) throws SignatureViolationException {
        final boolean ok;
        try {
            final Signature verifier = Signature.getInstance(ALGORITHM);
            verifier.initVerify(key);
            byte[] sign = signature;
            if (salted) {
                if (signature.length <= SALT_LENGTH) {
                    throw new SignatureViolationException("Salted signature too short: " + signature.length + " bytes");
                }
                verifier.update(signature, 0, SALT_LENGTH);
                sign = Arrays.copyOfRange(signature, SALT_LENGTH, signature.length);
            }
            verifier.update(data);
            ok = verifier.verify(sign);
        } catch (final GeneralSecurityException e) {
            throw new SignatureViolationException(e);
        } catch (final RuntimeException e) {
            throw new SignatureViolationException(e);
        }
        if (!ok) {
            throw new SignatureViolationException("Signature does not match");
        }
    }
}
