/*
 * Derives a key from a password and salt with PBKDF2-HMAC-SHA256, using 100,000 iterations unless
 * the caller passes a count.
 */
package io.aldaza.util;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public abstract class Pbkdf2 {
    /**
     * This is the requested length of the derived key, so getEncoded returns 32 bytes.
     */
    private static final int KEY_LENGTH_IN_BITS = 256;

    static {
        // getInstance below names no provider, so the JCA picks the first registered provider that
        // offers the algorithm.
        Crypto.init();
    }

    public static byte[] hash(byte[] salt, String password) {
        return hash(salt, password, 100000);
    }

    public static byte[] hash(byte[] salt, String password, int iterations) {
        try {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return keyFactory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, KEY_LENGTH_IN_BITS)).getEncoded();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Aldaza security provider has not been initiated properly.");
        } catch (InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }
    }
}
