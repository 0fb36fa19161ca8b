/*
 * Wraps the Bouncy Castle hex codec, which writes lowercase digits; empty input returns an empty
 * string or array without calling the library.
 */
package io.aldaza.util;

public abstract class Hex {

    public static String encode(byte[] data) {
        if (data.length == 0) {
            return "";
        }
        return org.bouncycastle.util.encoders.Hex.toHexString(data);
    }

    public static byte[] decode(String hex) {
        if (hex.length() == 0) {
            return new byte[0];
        }
        return org.bouncycastle.util.encoders.Hex.decode(hex);
    }
}
