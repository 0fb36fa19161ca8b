/*
 * Computes an HMAC-SHA1 tag with Bouncy Castle, and builds a fresh HMac on each call so that calls
 * share no state.
 */
package io.aldaza.util;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * HMAC-SHA1 over the input; the tag is 20 bytes.
 */
public abstract class HmacSHA1 {

    public static byte[] hash(byte[] data, byte[] key) {
        HMac mac = new HMac(new SHA1Digest());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        // getMacSize gives the SHA-1 digest length, so the buffer exactly fits the tag that
        // doFinal writes.
        byte[] result = new byte[mac.getMacSize()];
        mac.doFinal(result, 0);
        return result;
    }
}
