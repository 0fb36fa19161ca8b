/*
 * Fills byte arrays from one SecureRandom that all callers share; it is created when the class
 * loads.
 */
package io.aldaza.util;

import java.security.SecureRandom;

public abstract class Random {
    private static final SecureRandom secureRandom = new SecureRandom();

    /**
     * Secure random bytes.
     */
    public static byte[] generateRandom(int length) {
        // A length of zero gives an empty array, and a negative length throws
        // NegativeArraySizeException.
        byte[] data = new byte[length];
        secureRandom.nextBytes(data);
        return data;
    }
}
