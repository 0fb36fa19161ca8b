/*
 * Writes a SymKeyCache to a .riks file in a temporary folder and reopens it under the same
 * password. The external keys come back with their nonces, and the current key per key space also
 * appears among the local keys by ID. The second test sets flag bytes at the header (offset 0) and
 * the first entry (offset 192) and expects both to load from their backups. It also expects the
 * recovered state to stay after a further write.
 */
package io.aldaza.riks;

import static io.aldaza.StandInsSupport.drain;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.aldaza.FileStorage;
import io.aldaza.Storage;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SymKeyCacheTest {
  @TempDir
  Path folder;

  private SymKeyCache open(String password) throws IOException {
    return new SymKeyCache(new FileStorage(folder.toFile()).open(".riks"), password);
  }

  @Test
  void loadsTheKeysItWrote() throws Exception {
    SymKeyCache cache = open("password");
    SymKey generated = new SymKey("shared");
    // Same key ID and key bytes as generated, added as an external key.
    SymKey external = new SymKey("shared", generated.getKeyID(), generated.getKey());
    cache.getExternalKeys().put(external.getKeyID(), external);
    // Incremented after the put, yet the reloaded nonce is 1, so the cache writes the nonce
    // changes of keys it holds.
    external.getNonce().increment();
    cache.rekey("own");
    // rekey makes a current key for "own", which after reloading is also found among the local
    // keys by its ID.
    SymKey local = cache.getCurrentKeys().get("own").get();
    drain(cache, "worker");

    SymKeyCache loaded = open("password");
    assertTrue(loaded.getExternalKeys().has(external.getKeyID()));
    assertTrue(loaded.getCurrentKeys().has("own"));
    SymKey externalAgain = loaded.getExternalKeys().get(external.getKeyID()).get();
    assertEquals("shared", externalAgain.getKeySpace());
    assertArrayEquals(external.getKey(), externalAgain.getKey());
    assertEquals(1, externalAgain.getNonce().getLong());
    assertTrue(loaded.getLocalKeys().has(local.getKeyID()));
    assertEquals(local.getKeyID(), loaded.getCurrentKeys().get("own").get().getKeyID());
    assertArrayEquals(local.getKey(), loaded.getCurrentKeys().get("own").get().getKey());

    // A wrong password makes the open throw IOException.
    assertThrows(IOException.class, () -> open("wrong"));
  }

  @Test
  void recoversFromInterruptedWrites() throws Exception {
    SymKeyCache cache = open("password");
    cache.rekey("first");
    SymKey first = cache.getCurrentKeys().get("first").get();
    cache.rekey("second");
    drain(cache, "worker");
    // Incremented after the first drain, so the last write holds nonce 1 while the entry's backup
    // still holds 0.
    first.getNonce().increment();
    drain(cache, "worker");

    // Flags left set: the header and the first entry (at 192) are read from their backups, which
    // hold one key and the first key's nonce before its increment.
    Storage.Stream file = new FileStorage(folder.toFile()).open(".riks");
    file.seek(0);
    file.write((byte) 1);
    file.seek(192);
    file.write((byte) 1);
    file.close();

    SymKeyCache loaded = open("password");
    assertTrue(loaded.getCurrentKeys().has("first"));
    SymKey firstAgain = loaded.getCurrentKeys().get("first").get();
    assertArrayEquals(first.getKey(), firstAgain.getKey());
    // The nonce of 0 and the missing "second" both come from the backups.
    assertEquals(0, firstAgain.getNonce().getLong());
    assertFalse(loaded.getCurrentKeys().has("second"));
    drain(loaded, "worker");
    // After draining loaded, a fresh open still reads nonce 0, so the recovered state is what
    // stays in the file.
    assertEquals(0, open("password").getCurrentKeys().get("first").get().getNonce().getLong());
  }
}
