/*
 * Wraps the Bouncy Castle Base64 codec; empty input returns an empty string or array directly,
 * without calling the library.
 */
package io.aldaza.util;

public abstract class Base64 {

    public static String encode(byte[] data) {
        if (data.length == 0) {
            return "";
        }
        return org.bouncycastle.util.encoders.Base64.toBase64String(data);
    }

    public static byte[] decode(String base64) {
        if (base64.length() == 0) {
            return new byte[0];
        }
        return org.bouncycastle.util.encoders.Base64.decode(base64);
    }
}
