/*
 * Opens a ReplayProtector over a .replay file in a temporary folder, with 64 as its first argument
 * and the nonces traced below. Checks that each key takes a nonce only once, refuses nonces too
 * far behind its highest, forgets a key's window on reset, and keeps its windows across reopening
 * under the same password.
 */
package io.aldaza.riks;

import static io.aldaza.StandInsSupport.drain;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.aldaza.FileStorage;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReplayProtectorTest {
  @TempDir
  Path folder;

  private ReplayProtector open(String password) throws IOException {
    return new ReplayProtector(64, new FileStorage(folder.toFile()).open(".replay"), password);
  }

  private static Nonce nonce(int value) {
    // Packs value big-endian into four bytes; for example, 100 gives {0, 0, 0, 100}.
    return new Nonce(new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
  }

  @Test
  void refusesReplaysAndNoncesBehindTheWindow() throws Exception {
    ReplayProtector protector = open("password");
    protector.check("key", nonce(0));
    protector.check("key", nonce(1));
    assertThrows(NonceReplayedException.class, () -> protector.check("key", nonce(0)));
    protector.check("key", nonce(2));
    assertThrows(NonceReplayedException.class, () -> protector.check("key", nonce(1)));
    protector.check("other key", nonce(1));

    protector.check("key", nonce(100));
    // The highest nonce is 100, so the window is 37 to 100: 36 falls outside, and 37 is inside and
    // unseen.
    assertThrows(NonceOutsideReplayWindowException.class, () -> protector.check("key", nonce(36)));
    protector.check("key", nonce(37));
    assertThrows(NonceReplayedException.class, () -> protector.check("key", nonce(37)));
    // 130 moves the window to 67..130; 100 is still inside it and already seen, so it counts as a
    // replay.
    protector.check("key", nonce(130));
    assertThrows(NonceReplayedException.class, () -> protector.check("key", nonce(100)));

    protector.reset("key");
    // After the reset, nonces 1, 130 and 100 are accepted again; 100 lies within 130's window and
    // is unseen.
    protector.check("key", nonce(1));
    protector.check("key", nonce(130));
    protector.check("key", nonce(100));
  }

  @Test
  void keepsTheWindowsInItsFile() throws Exception {
    ReplayProtector protector = open("password");
    protector.check("first", nonce(5));
    protector.check("second", nonce(70));
    protector.check("first", nonce(6));
    // Waits for the fileWorker's queued writes, so the file holds all three checks before it is
    // reopened.
    drain(protector, "fileWorker");

    ReplayProtector loaded = open("password");
    assertThrows(NonceReplayedException.class, () -> loaded.check("first", nonce(5)));
    assertThrows(NonceReplayedException.class, () -> loaded.check("first", nonce(6)));
    // The highest nonce for second is 70, so its window is 7..70 and 6 falls outside it.
    assertThrows(NonceOutsideReplayWindowException.class, () -> loaded.check("second", nonce(6)));
    loaded.check("first", nonce(7));
    // Opening with a wrong password throws IOException.
    assertThrows(IOException.class, () -> open("wrong"));

    // reset() with no key clears every window; once the write is drained, a fresh open accepts
    // first's nonce 5 again.
    loaded.reset();
    drain(loaded, "fileWorker");
    open("password").check("first", nonce(5));
  }
}
