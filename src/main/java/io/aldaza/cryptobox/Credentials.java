/*
 * Holds a user's private decryption key and signing key, and stores them in a password-protected
 * file. save derives a storage key from a fresh 32-byte salt and the password with Pbkdf2, then
 * encrypts each key with Crypto.encrypt. It writes three 4-byte lengths, followed by the salt and
 * the two ciphertexts. load reads that header, checks the total size, derives the same storage key
 * from the stored salt, and decrypts both keys, so the two methods must keep the same layout.
 */
package io.aldaza.cryptobox;

import io.aldaza.Storage;
import io.aldaza.util.Pbkdf2;
import io.aldaza.util.Random;

import java.io.IOException;
import java.nio.ByteBuffer;

final class Credentials {
    private final byte[] decryptionKey;
    private final byte[] signingKey;

    Credentials(byte[] decryptionKey, byte[] signingKey) {
        this.decryptionKey = decryptionKey;
        this.signingKey = signingKey;
    }

    static Credentials load(Storage.Stream file, String password) throws IOException {
        int headerSize = 12;
        if (file.size() < headerSize) {
            throw new IOException("Credentials file is missing header.");
        }
        // ByteBuffer reads big-endian, matching the big-endian writes in save.
        int saltLength = ByteBuffer.wrap(file.read(4)).getInt();
        int encryptedDecryptionKeyLength = ByteBuffer.wrap(file.read(4)).getInt();
        int encryptedSigningKeyLength = ByteBuffer.wrap(file.read(4)).getInt();
        // For example, a 32-byte salt and two 80-byte ciphertexts give 12 + 32 + 80 + 80 = 204
        // bytes; any other size is rejected before decryption.
        if (file.size() != headerSize + saltLength + encryptedDecryptionKeyLength + encryptedSigningKeyLength) {
            throw new IOException("Expected file length and actual file length of credentials file is not the same.");
        }
        byte[] salt = file.read(saltLength);
        // The stored salt together with the same password reproduces the storage key that save
        // used.
        byte[] storageKey = Pbkdf2.hash(salt, password);
        byte[] encryptedDecryptionKey = file.read(encryptedDecryptionKeyLength);
        byte[] decryptionKey = Crypto.decrypt(encryptedDecryptionKey, storageKey);
        byte[] encryptedSigningKey = file.read(encryptedSigningKeyLength);
        byte[] signingKey = Crypto.decrypt(encryptedSigningKey, storageKey);
        return new Credentials(decryptionKey, signingKey);
    }

    void save(Storage.Stream file, String password) throws IOException {
        // A new salt on every save means saving the same keys twice gives different file bytes.
        byte[] salt = Random.generateRandom(32);
        byte[] storageKey = Pbkdf2.hash(salt, password);
        byte[] encryptedDecryptionKey = Crypto.encrypt(this.decryptionKey, storageKey);
        byte[] encryptedSigningKey = Crypto.encrypt(this.signingKey, storageKey);
        file.write(ByteBuffer.allocate(4).putInt(salt.length).array());
        file.write(ByteBuffer.allocate(4).putInt(encryptedDecryptionKey.length).array());
        file.write(ByteBuffer.allocate(4).putInt(encryptedSigningKey.length).array());
        file.write(salt);
        file.write(encryptedDecryptionKey);
        file.write(encryptedSigningKey);
        file.flush();
        // The stream is flushed and closed here, so the caller cannot write to it again.
        file.close();
    }

    /**
     * Returns the stored array itself, not a copy, as the constructor also keeps the caller's
     * arrays.
     */
    byte[] getPrivateNegotiationKey() {
        return decryptionKey;
    }

    byte[] getSigningKey() {
        return signingKey;
    }
}
