/*
 * Checks that the two password-protected files in storage load only with the right password.
 * Credentials saved to .key must return both keys. PublicKeyCache must keep only the last ticket
 * in .pep.
 */
package io.aldaza.cryptobox;

import static io.aldaza.StandInsSupport.drain;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.aldaza.FileStorage;
import io.aldaza.Storage;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PasswordFilesTest {
  /**
   * JUnit gives each test a new temporary folder, so the two tests never share files.
   */
  @TempDir
  Path folder;

  @Test
  void credentialsLoadWithTheirPasswordOnly() throws Exception {
    Storage storage = new FileStorage(folder.toFile());
    new Credentials(new byte[] {1, 2, 3}, new byte[] {4, 5}).save(storage.open(".key"), "password");

    Credentials loaded = Credentials.load(storage.open(".key"), "password");
    assertArrayEquals(new byte[] {1, 2, 3}, loaded.getPrivateNegotiationKey());
    assertArrayEquals(new byte[] {4, 5}, loaded.getSigningKey());
    // A wrong password on .key must throw IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> Credentials.load(storage.open(".key"), "wrong"));
  }

  @Test
  void publicKeyCacheKeepsTheLastTicket() throws Exception {
    Storage storage = new FileStorage(folder.toFile());
    PublicKeyCache cache = new PublicKeyCache(null, 0, storage.open(".pep"), "password");
    cache.updateTicket(1);
    cache.updateTicket(2);
    cache.updateTicket(3);
    // Ticket updates are written on the cache's worker, so the test waits for that queue before
    // opening .pep again.
    drain(cache, "worker");

    // After three updates, a new cache on the same file reads 3: only the last ticket is kept.
    assertEquals(3, new PublicKeyCache(null, 0, storage.open(".pep"), "password").getTicket());
    // Unlike Credentials, a wrong password on .pep fails with IOException, already in the
    // constructor.
    assertThrows(IOException.class, () -> new PublicKeyCache(null, 0, storage.open(".pep"), "wrong"));
  }
}
