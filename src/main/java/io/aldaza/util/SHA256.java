/*
 * Hashes bytes with the JDK's SHA-256 MessageDigest, and takes a new instance on each call.
 */
package io.aldaza.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class SHA256 {

    public static byte[] hash(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Aldaza security provider has not been initiated properly.", e);
        }
    }
}
