/*
 * Drives RiksKit end to end against the services in the config. The tests cover encrypting into
 * key spaces, decrypting across rekeys and restarts, sharing keys on request as the owner's
 * whitelist decides, presharing keys and key spaces, and refusing replays until the replay
 * protector is reset. Helpers wait up to twenty seconds on the kit's futures, read top-level
 * fields of the JSON message, and reach private parts of the kit by reflection. drainFiles waits
 * on queued writes before a restarted kit reopens the same storage.
 */
package io.aldaza.riks;

import static io.aldaza.StandInsSupport.config;
import static io.aldaza.StandInsSupport.drain;
import static io.aldaza.StandInsSupport.fresh;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.aldaza.FileStorage;
import io.aldaza.Future;
import io.aldaza.Json;
import io.aldaza.cryptobox.Cryptobox;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RiksKitTest {
  /**
   * Grants every request, for any UID, key space and key ID.
   */
  private static final Whitelist ALLOW_ALL = new WhitelistAdapter((uid, keySpace, keyID) -> new Future<>(true));

  private static byte[] bytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  private static byte[] encrypt(RiksKit kit, String secret, String keySpace) {
    return kit.encrypt(new Message(bytes(secret)), keySpace).get(20, TimeUnit.SECONDS);
  }

  private static String secret(RiksKit kit, byte[] message) {
    return new String(kit.decrypt(message).get(20, TimeUnit.SECONDS).getSecretData(), StandardCharsets.UTF_8);
  }

  private static String field(byte[] message, String name) {
    return Json.parse(message).get(name).toString();
  }

  /**
   * The cause with which the decryption of the message fails.
   */
  private static Throwable failure(RiksKit kit, byte[] message) {
    // get throws a RuntimeException whose cause is the decryption's failure, for example
    // DeniedException.
    return assertThrows(RuntimeException.class, () -> kit.decrypt(message).get(20, TimeUnit.SECONDS)).getCause();
  }

  /**
   * Waits for the kit's queued file writes.
   */
  private static void drainFiles(RiksKit kit) throws Exception {
    // Each call follows the field names from the kit to a worker and waits on it: kit.worker,
    // kit.cache.worker, kit.replayProtector.fileWorker and kit.cryptobox.cache.worker.
    drain(kit, "worker");
    drain(kit, "cache", "worker");
    drain(kit, "replayProtector", "fileWorker");
    drain(kit, "cryptobox", "cache", "worker");
  }

  /**
   * A private part of the kit, such as its KeySharer.
   */
  private static Object part(Object owner, String name) throws Exception {
    // getDeclaredField sees only fields declared on the object's own class, not inherited ones.
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  @Test
  void decryptsItsOwnMessagesAcrossRekeysAndRestarts() throws Exception {
    Json config = config();
    Path configFile = Files.createTempFile("riks", ".config");
    // The first kit reads its config from a file path; the restarts below pass the Json itself.
    Files.write(configFile, config.toUTF8());
    String alice = fresh("alice");
    RiksKit kit = new RiksKit(alice, "password", ALLOW_ALL, configFile.toString());
    assertEquals(alice, kit.getUID());

    byte[] first = kit.encrypt(new Message(bytes("secret"), bytes("immutable"), bytes("mutable")), "space")
      .get(20, TimeUnit.SECONDS);
    assertEquals("SYM_MSG", field(first, "ACTION"));
    Message decrypted = kit.decrypt(first).get(20, TimeUnit.SECONDS);
    assertArrayEquals(bytes("secret"), decrypted.getSecretData());
    assertArrayEquals(bytes("immutable"), decrypted.getImmutableData());
    assertArrayEquals(bytes("mutable"), decrypted.getMutableData());

    byte[] older = encrypt(kit, "under the first key", "space");
    kit.rekey("space");
    byte[] newer = encrypt(kit, "under the second key", "space");
    // rekey gives the key space a new KEY_ID, and the older message still decrypts with the
    // earlier key.
    assertNotEquals(field(older, "KEY_ID"), field(newer, "KEY_ID"));
    assertEquals("under the first key", secret(kit, older));

    byte[] beforeRestart = encrypt(kit, "before the restart", "space");
    drainFiles(kit);
    // The restarted kit reopens the same storage. The current key survives, so the KEY_ID matches
    // newer, and so does its nonce, so afterRestart gets a nonce different from both earlier
    // messages.
    RiksKit restarted = new RiksKit(alice, "password", ALLOW_ALL, config);
    assertEquals("before the restart", secret(restarted, beforeRestart));
    byte[] afterRestart = encrypt(restarted, "after the restart", "space");
    assertEquals(field(newer, "KEY_ID"), field(afterRestart, "KEY_ID"));
    assertNotEquals(field(newer, "NONCE"), field(afterRestart, "NONCE"));
    assertNotEquals(field(beforeRestart, "NONCE"), field(afterRestart, "NONCE"));
  }

  @Test
  void sharesAKeyOnRequestWhenTheOwnersWhitelistGrantsIt() throws Exception {
    Json config = config();
    String alice = fresh("alice");
    String bob = fresh("bob");
    String carol = fresh("carol");
    // Alice's whitelist grants only bob.
    RiksKit aliceKit = new RiksKit(alice, "a", new WhitelistAdapter((uid, keySpace, keyID) -> new Future<>(uid.equals(bob))), config);
    RiksKit bobKit = new RiksKit(bob, "b", ALLOW_ALL, config,
      new FileStorage(new File(config.get("storage_path").toString(), "bob")));
    RiksKit carolKit = new RiksKit(carol, "c", ALLOW_ALL, config);

    byte[] message = encrypt(aliceKit, "for bob", "space");
    // Bob has no key for this message yet and gets it from alice, whose whitelist grants it; carol
    // is denied.
    assertEquals("for bob", secret(bobKit, message));
    assertTrue(failure(carolKit, message) instanceof DeniedException);

    byte[] changed = encrypt(aliceKit, "changed on the way", "space");
    // Replacing INTEGRITY_PROTECTED makes decryption fail with a message that mentions the
    // signature.
    Json json = Json.parse(changed).set("INTEGRITY_PROTECTED", io.aldaza.util.Base64.encode(bytes("other")));
    assertTrue(failure(bobKit, json.toUTF8()).getMessage().contains("signature"));

    // Carol's denial of a key of alice's, which bob asked nobody for, is refused, so bob asks alice.
    KeySharer bobSharer = (KeySharer) part(bobKit, "keySharer");
    Cryptobox carolBox = (Cryptobox) part(carolKit, "cryptobox");
    byte[] other = encrypt(aliceKit, "asked of alice", "other");
    String keyID = field(other, "KEY_ID");
    // Carol signs the concatenation of ACTION, VERSION, RESULT, KEY_ID and SENDER, in that order.
    Json denial = new Json().set("ACTION", "ACCESS_RESP").set("VERSION", Constants.VERSION_STRING).set("RESULT", "DENIED")
      .set("KEY_ID", keyID).set("SENDER", carol).set("SIGNATURE", io.aldaza.util.Base64.encode(
        carolBox.sign(bytes("ACCESS_RESP" + Constants.VERSION_STRING + "DENIED" + keyID + carol))));
    assertThrows(IllegalArgumentException.class, () -> bobSharer.onResponse(denial));
    assertEquals("asked of alice", secret(bobKit, other));

    // A 3.0.0 grant carries no key space.
    String grantedID = io.aldaza.util.Base64.encode(new byte[8]);
    String key = io.aldaza.util.Base64.encode(new byte[32]);
    // For a grant, the signed text adds the KEY after the SENDER.
    bobSharer.onResponse(new Json().set("ACTION", "ACCESS_RESP").set("VERSION", "3.0.0").set("RESULT", "GRANTED")
      .set("KEY_ID", grantedID).set("SENDER", carol).set("KEY", key).set("SIGNATURE", io.aldaza.util.Base64.encode(
        carolBox.sign(bytes("ACCESS_RESP3.0.0GRANTED" + grantedID + carol + key)))));
    // The grant is stored under its key ID among the cache's external keys.
    assertTrue(((SymKeyCache) part(bobKit, "cache")).getExternalKeys().has(grantedID));
  }

  @Test
  void presharedKeysDecryptWithoutAsking() throws Exception {
    Json config = config();
    String alice = fresh("alice");
    String bob = fresh("bob");
    List<String> told = new CopyOnWriteArrayList<>();
    // Alice's whitelist refuses every request, so bob decrypts only what alice preshares. The
    // second function records each key space and key ID it is told of.
    RiksKit aliceKit = new RiksKit(alice, "a",
      new WhitelistAdapter((uid, keySpace, keyID) -> new Future<>(false), (keySpace, keyID) -> told.add(keySpace + " " + keyID)),
      config);
    RiksKit bobKit = new RiksKit(bob, "b", ALLOW_ALL, config);

    byte[] first = encrypt(aliceKit, "first", "space");
    // One encryption under a new key gives one entry, of the form "space <keyID>".
    assertEquals(1, told.size());
    // The key ID is what follows "space " in the entry.
    aliceKit.preshareKey(bob, told.get(0).substring("space ".length()));
    assertEquals("first", secret(bobKit, first));

    aliceKit.rekey("space");
    byte[] current = encrypt(aliceKit, "current", "space");
    aliceKit.preshareKeySpace(bob, "space", false);
    assertEquals("current", secret(bobKit, current));

    byte[] older = encrypt(aliceKit, "older", "other");
    aliceKit.rekey("other");
    byte[] newer = encrypt(aliceKit, "newer", "other");
    // With true, the key from before the rekey is shared along with the newer one, so both older
    // and newer decrypt.
    aliceKit.preshareKeySpace(bob, "other", true);
    assertEquals("older", secret(bobKit, older));
    assertEquals("newer", secret(bobKit, newer));
    // One entry was added for each new key: the first key of each space and the key after each
    // rekey.
    assertEquals(List.of("space " + field(first, "KEY_ID"), "space " + field(current, "KEY_ID"),
      "other " + field(older, "KEY_ID"), "other " + field(newer, "KEY_ID")), told);

    // An unknown key ID or key space throws IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> aliceKit.preshareKey(bob, "unknown"));
    assertThrows(IllegalArgumentException.class, () -> aliceKit.preshareKeySpace(bob, "unknown", false));
  }

  @Test
  void refusesReplaysAlsoAfterARestartUntilReset() throws Exception {
    Json config = config();
    String alice = fresh("alice");
    RiksKit kit = new RiksKit(alice, "password", ALLOW_ALL, config);
    byte[] message = encrypt(kit, "once", "space");
    // A message whose signature doesn't verify, here for a nonce far ahead, leaves the window as it was.
    Json forged = Json.parse(message).set("NONCE", io.aldaza.util.Base64.encode(new byte[] {0, 0, 1, 0}));
    assertTrue(failure(kit, forged.toUTF8()).getMessage().contains("signature"));
    assertEquals("once", secret(kit, message));
    // A second decryption of the same message is a replay.
    assertTrue(failure(kit, message) instanceof NonceReplayedException);

    drainFiles(kit);
    RiksKit restarted = new RiksKit(alice, "password", ALLOW_ALL, config);
    // The replay window survives the restart.
    assertTrue(failure(restarted, message) instanceof NonceReplayedException);
    // Resets only the "space" window; after one more decryption, the message is a replay again.
    restarted.resetReplayProtector("space");
    assertEquals("once", secret(restarted, message));
    assertTrue(failure(restarted, message) instanceof NonceReplayedException);
    // Resetting with no argument clears every window.
    restarted.resetReplayProtector();
    assertEquals("once", secret(restarted, message));
  }
}
