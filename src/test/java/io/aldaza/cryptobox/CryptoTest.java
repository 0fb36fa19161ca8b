package io.aldaza.cryptobox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.aldaza.util.Random;

import org.junit.jupiter.api.Test;

class CryptoTest {

  @Test
  void decryptsOnlyWhatWasEncryptedUnchangedUnderItsVersion() {
    byte[] key = Random.generateRandom(32);
    byte[] plain = {1, 2, 3, 4};
    byte[] ciphertext = Crypto.encrypt(plain, key);
    assertArrayEquals(plain, Crypto.decrypt(ciphertext, key));

    byte[] changed = ciphertext.clone();
    changed[Constants.NONCE_LENGTH_IN_BYTES] ^= 1;
    assertThrows(IllegalArgumentException.class, () -> Crypto.decrypt(changed, key));
    assertThrows(IllegalArgumentException.class, () -> Crypto.decrypt(ciphertext, key, "2.0.0"));
    assertThrows(IllegalArgumentException.class, () -> Crypto.decrypt(ciphertext, Random.generateRandom(32)));
    assertThrows(IllegalArgumentException.class, () -> Crypto.decrypt(new byte[Constants.NONCE_LENGTH_IN_BYTES], key));
  }
}
