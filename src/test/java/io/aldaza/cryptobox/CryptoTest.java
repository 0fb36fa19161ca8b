/*
 * Checks the two Crypto classes in use here. The cryptobox one (used unqualified) must decrypt
 * only an unchanged ciphertext under its own key and version. The io.aldaza.util one (qualified)
 * must give the same agreed secret when several threads call it at once.
 */
package io.aldaza.cryptobox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.aldaza.util.Random;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class CryptoTest {

  @Test
  void decryptsOnlyWhatWasEncryptedUnchangedUnderItsVersion() {
    byte[] key = Random.generateRandom(32);
    byte[] plain = {1, 2, 3, 4};
    byte[] ciphertext = Crypto.encrypt(plain, key);
    assertArrayEquals(plain, Crypto.decrypt(ciphertext, key));

    byte[] changed = ciphertext.clone();
    // Flips the byte at index NONCE_LENGTH_IN_BYTES, the first byte past a prefix of nonce length,
    // which must make decryption fail.
    changed[Constants.NONCE_LENGTH_IN_BYTES] ^= 1;
    assertThrows(IllegalArgumentException.class, () -> Crypto.decrypt(changed, key));
    // The same ciphertext checked as version 2.0.0 must be refused; the default version differs
    // from 2.0.0.
    assertThrows(IllegalArgumentException.class, () -> Crypto.decrypt(ciphertext, key, "2.0.0"));
    assertThrows(IllegalArgumentException.class, () -> Crypto.decrypt(ciphertext, Random.generateRandom(32)));
    // An input of exactly nonce length, with nothing after it, must raise IllegalArgumentException
    // like the other bad inputs.
    assertThrows(IllegalArgumentException.class, () -> Crypto.decrypt(new byte[Constants.NONCE_LENGTH_IN_BYTES], key));
  }

  @Test
  void agreesOnEachPairsSecretFromSeveralThreadsAtOnce() throws Exception {
    ExecutorService threads = Executors.newFixedThreadPool(2);
    List<Future<Boolean>> results = new ArrayList<>();
    for (int i = 0; i < 2; i++) {
      KeyPair own = io.aldaza.util.Crypto.generateKeyPair();
      KeyPair peer = io.aldaza.util.Crypto.generateKeyPair();
      // The reference secret is computed once on the test thread, before the pool starts; each
      // worker compares 1,000 concurrent results against it and returns false at the first
      // mismatch.
      byte[] secret = io.aldaza.util.Crypto.agree(peer.getPublic(), own.getPrivate());
      results.add(threads.submit(() -> {
        for (int j = 0; j < 1000; j++) {
          if (!Arrays.equals(secret, io.aldaza.util.Crypto.agree(peer.getPublic(), own.getPrivate()))) return false;
        }
        return true;
      }));
    }
    for (Future<Boolean> result : results) {
      assertTrue(result.get());
    }
    // Shutting down the pool lets its two threads end once their tasks are done.
    threads.shutdown();
  }
}
