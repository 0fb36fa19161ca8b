/*
 * Wraps the library cipher for messages under a shared key. The IV is built from the key ID and
 * the nonce, and the protocol version plus a user ID are bound as additional data, so a ciphertext
 * opens only with the same key, nonce, version and user.
 */
package io.aldaza.riks;

import io.aldaza.Version;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

class Crypto {
    /**
     * The IV is the UTF-8 key ID followed by the 4 big-endian nonce bytes, so an 8-byte ID gives a
     * 12-byte IV. The same nonce under the same key repeats the IV.
     */
    private static byte[] getIV(SymKey key, Nonce nonce) {
        byte[] keyID        = key.getKeyID().getBytes(StandardCharsets.UTF_8);
        byte[] nonceBytes   = nonce.getBytes();
        byte[] iv           = Arrays.copyOf(keyID, keyID.length + nonceBytes.length);
        System.arraycopy(nonceBytes, 0, iv, keyID.length, nonceBytes.length);
        return iv;
    }

    private static byte[] getAAD(Version version, String uid) {
        return (version + uid).getBytes(StandardCharsets.UTF_8);
    }

    static byte[] encrypt(byte[] data, SymKey key, Nonce nonce, String uid) {
        return io.aldaza.util.Crypto.encrypt(
            data,
            key.getKey(),
            getIV(key, nonce),
            Constants.TAG_LENGTH_IN_BITS,
            getAAD(Constants.VERSION_VALUE, uid)
        );
    }

    /**
     * encrypt always binds the current version, but this takes the version the sender used, so
     * messages from other compatible versions still authenticate.
     */
    static byte[] decrypt(byte[] data, SymKey key, Nonce nonce, String uid, Version version) {
        return io.aldaza.util.Crypto.decrypt(
            data,
            key.getKey(),
            getIV(key, nonce),
            Constants.TAG_LENGTH_IN_BITS,
            getAAD(version, uid)
        );
    }
}
