package io.aldaza.cryptobox;

import io.aldaza.Data;
import io.aldaza.util.Random;

/**
 * Every ciphertext from this class is laid out as nonce followed by ciphertext and tag.
 */
abstract class Crypto extends io.aldaza.util.Crypto {
    /**
     * Encrypt and authenticate plain text with a symmetric key and a random nonce.
     *
     * @param data The plain text to encrypt and authenticate.
     * @param key The key used to encrypt and authenticate the plain text.
     * @return The nonce followed by the ciphertext (encrypted plaintext) and its MAC tag.
     */
    static byte[] encrypt(byte[] data, byte[] key) {
        byte[] nonce = Random.generateRandom(Constants.NONCE_LENGTH_IN_BYTES);
        // The protocol version bytes are passed as associated data, which ties each ciphertext to
        // that version string.
        byte[] ciphertext = encrypt(data, key, nonce, Constants.TAG_LENGTH_IN_BITS, Constants.PROTOCOL_VERSION_NUMBER.getBytes());
        return Data.concat(nonce, ciphertext);
    }

    /**
     * Decrypt and verify the correctness of ciphertext using a symmetric key and protocol version 1.0.0.
     *
     * @param data      The ciphertext and MAC tag to decrypt and verify.
     * @param key       The key used to encrypt and authenticate the plain text.
     * @return The decrypted plain text.
     */
    static byte[] decrypt(byte[] data, byte[] key) {
        return decrypt(data, key, Constants.PROTOCOL_VERSION_NUMBER);
    }

    /**
     * Decrypt and verify the correctness of ciphertext using a symmetric key and protocol version.
     *
     * @param data      The ciphertext and MAC tag to decrypt and verify.
     * @param key       The key used to encrypt and authenticate the plain text.
     * @param version   The version of the protocol
     * @return The decrypted plain text.
     */
    static byte[] decrypt(byte[] data, byte[] key, String version) {
        // The input must be strictly longer than the nonce. A 32-byte input is rejected because it
        // contains no ciphertext at all.
        if (data.length <= Constants.NONCE_LENGTH_IN_BYTES) {
            throw new IllegalArgumentException("Ciphertext is too short!");
        }
        byte[] nonce = Data.slice(data, 0, Constants.NONCE_LENGTH_IN_BYTES);
        byte[] ciphertext = Data.slice(data, Constants.NONCE_LENGTH_IN_BYTES, data.length);
        // The version given here must equal the version used to encrypt, or authentication fails.
        return decrypt(ciphertext, key, nonce, Constants.TAG_LENGTH_IN_BITS, version.getBytes());
    }
}
