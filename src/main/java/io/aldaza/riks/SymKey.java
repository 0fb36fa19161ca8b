/*
 * A symmetric key tagged with its key space and ID, with a nonce counter for the messages sealed
 * under it.
 */
package io.aldaza.riks;

import io.aldaza.util.Base64;
import io.aldaza.util.Random;

class SymKey {

  private final String keySpace;
  private final String keyID;
  private final byte[] key;
  private final Nonce nonce;

  /**
   * Creates a new key from a random ID, Base64-encoded, and random key bytes, with a new Nonce.
   */
  SymKey(String keySpace) {
    this.keySpace = keySpace;
    this.keyID = Base64.encode(Random.generateRandom(Constants.KEY_ID_LENGTH_IN_BYTES));
    this.key = Random.generateRandom(Constants.SYM_KEY_LENGTH_IN_BYTES);
    this.nonce = new Nonce();
  }

  SymKey(String keySpace, String keyID, byte[] key) {
    this(keySpace, keyID, key, new Nonce());
  }

  /**
   * Used when loading from the cache file, to restore the key's saved nonce.
   */
  SymKey(String keySpace, String keyID, byte[] key, Nonce nonce) {
    this.keySpace = keySpace;
    this.keyID = keyID;
    this.key = key;
    this.nonce = nonce;
  }

  String getKeySpace() {
    return keySpace;
  }

  String getKeyID() {
    return keyID;
  }

  byte[] getKey() {
    return key;
  }

  Nonce getNonce() {
    return nonce;
  }
}
