/*
 * Round-trips three bytes through Crypto.encrypt and decrypt. It then checks that decrypt throws
 * IllegalArgumentException for a changed ciphertext, another version, another UID or another
 * nonce.
 */
package io.aldaza.riks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.aldaza.Version;

import org.junit.jupiter.api.Test;

class CryptoTest {

  @Test
  void decryptsOnlyWithTheSameKeyNonceUIDAndVersion() throws Exception {
    SymKey key = new SymKey("space");
    Nonce nonce = key.getNonce().increment();
    byte[] plain = {1, 2, 3};
    byte[] ciphertext = Crypto.encrypt(plain, key, nonce, "alice");
    assertArrayEquals(plain, Crypto.decrypt(ciphertext, key, nonce, "alice", Constants.VERSION_VALUE));

    byte[] changed = ciphertext.clone();
    // Flips the lowest bit of the first byte.
    changed[0] ^= 1;
    assertThrows(IllegalArgumentException.class, () -> Crypto.decrypt(changed, key, nonce, "alice", Constants.VERSION_VALUE));
    // Version 3.1.0 is refused, so the version is bound into the ciphertext along with the key,
    // nonce and UID.
    assertThrows(IllegalArgumentException.class, () -> Crypto.decrypt(ciphertext, key, nonce, "alice", new Version(3, 1, 0)));
    assertThrows(IllegalArgumentException.class, () -> Crypto.decrypt(ciphertext, key, nonce, "bob", Constants.VERSION_VALUE));
    assertThrows(IllegalArgumentException.class,
      () -> Crypto.decrypt(ciphertext, key, key.getNonce().increment(), "alice", Constants.VERSION_VALUE));
  }
}
