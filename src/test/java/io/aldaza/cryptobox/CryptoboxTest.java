/*
 * Runs Cryptobox end to end against the KDS and message servers that StandInsSupport starts. The
 * tests cover registration and reloading of keys, configuration checks, the root certificate,
 * encryption between users with the peer key kept in .pep, failed decryption, signatures, and
 * inbox delivery. Before each test, a fresh config (with its own storage folder) is taken and
 * alice and bob are registered under fresh uids, because the servers live for the whole run and a
 * uid registers only once. Both boxes are closed after each test.
 */
package io.aldaza.cryptobox;

import static io.aldaza.StandInsSupport.config;
import static io.aldaza.StandInsSupport.drain;
import static io.aldaza.StandInsSupport.fresh;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.aldaza.FileStorage;
import io.aldaza.Filter;
import io.aldaza.Inbox;
import io.aldaza.Json;
import io.aldaza.KDSException;
import io.aldaza.Storage;
import io.aldaza.util.Hex;
import io.aldaza.util.SHA256;

import java.io.File;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CryptoboxTest {

  /**
   * A root that signed nothing of the KDS's.
   */
  private static String selfSignedPEM() throws Exception {
    KeyPair keyPair = io.aldaza.util.Crypto.generateKeyPair();
    X500Name name = new X500Name("CN=Other Root");
    // The certificate is valid from one minute ago to one hour ahead, so it fails only because it
    // does not chain to the KDS, not because of its dates.
    X509CertificateHolder certificate = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
      new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + 3_600_000), name, keyPair.getPublic())
      .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate()));
    StringWriter pem = new StringWriter();
    try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
      writer.writeObject(certificate);
    }
    return pem.toString();
  }

  /**
   * Gives each uid a folder under the config's storage_path. Opening the same uid again reaches
   * the same files, and the restart cases depend on this.
   */
  private static Storage storage(Json config, String uid) {
    return new FileStorage(new File(config.get("storage_path").toString(), uid));
  }

  private Json config;
  private String alice;
  private String bob;
  private Cryptobox aliceBox;
  private Cryptobox bobBox;

  @BeforeEach
  void registerAliceAndBob() throws Exception {
    config = config();
    alice = fresh("alice");
    bob = fresh("bob");
    // Constructing a Cryptobox registers the uid with the KDS and writes its .key into that uid's
    // storage.
    aliceBox = new Cryptobox(alice, "a", config, storage(config, alice));
    bobBox = new Cryptobox(bob, "b", config, storage(config, bob));
  }

  @AfterEach
  void close() {
    // deliversEncryptedMessagesOnce already closes bobBox, so close is called a second time here
    // and must accept that.
    aliceBox.close();
    bobBox.close();
  }

  @Test
  void registersOnceAndLoadsTheKeysAgain() throws Exception {
    assertEquals(alice, aliceBox.getUID());
    assertTrue(storage(config, alice).exists(".key"));

    // A second registration of the same uid would fail, so this one loads .key.
    Cryptobox again = new Cryptobox(alice, "a", config, storage(config, alice));
    byte[] data = "signed".getBytes(StandardCharsets.UTF_8);
    // The reloaded box's signature must verify as alice's, which shows that loading .key restored
    // the registered signing key.
    assertTrue(bobBox.verify(data, again.sign(data), alice));

    // A wrong password on an existing .key must throw IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> new Cryptobox(alice, "wrong", config, storage(config, alice)));
  }

  @Test
  void refusesABadConfigurationNamingTheKey() throws Exception {
    // Each config() call parses default.config again, so removing the key here changes no other
    // test's settings.
    Json missing = config();
    missing.remove("kds_api_key");
    assertEquals("[Configuration] kds_api_key is missing.",
      assertThrows(IllegalArgumentException.class, () -> new Cryptobox("u", "p", missing, storage(missing, "u"))).getMessage());
    // Covers both ends of the allowed range, 0 and 65536, and a value that is not a number; each
    // one must produce the "between 1 and 65535" message.
    for (Json port : new Json[] {config().set("kds_port", 0), config().set("msg_port", 65536), config().set("kds_port", "abc")}) {
      assertTrue(assertThrows(IllegalArgumentException.class, () -> new Cryptobox("u", "p", port, storage(port, "u")))
        .getMessage().contains("must be a number between 1 and 65535"));
    }
    Json shortKey = config().set("msg_api_key", "short");
    assertEquals("[Configuration] msg_api_key is not a valid API key.",
      assertThrows(IllegalArgumentException.class, () -> new Cryptobox("u", "p", shortKey, storage(shortKey, "u"))).getMessage());
  }

  @Test
  void acceptsTheRootInlineAndRefusesAnotherRoot() throws Exception {
    // Reads the PEM text of the configured root file, so the next line can pass the certificate
    // inline instead of by file name.
    String pem = new String(new FileStorage().open(config.get("kds_root_certificate").toString()).read(), StandardCharsets.UTF_8);
    String dave = fresh("dave");
    new Cryptobox(dave, "secret", new Json(config).set("kds_root_certificate", pem), storage(config, dave));

    String carol = fresh("carol");
    Json otherRoot = config().set("kds_root_certificate", selfSignedPEM());
    // With an unrelated root, registration must fail with a KDSException that mentions the chain.
    assertTrue(assertThrows(KDSException.class, () -> new Cryptobox(carol, "secret", otherRoot, storage(otherRoot, carol)))
      .getMessage().contains("chain"));
    // The failed registration must leave no .key behind.
    assertFalse(storage(otherRoot, carol).exists(".key"));
  }

  @Test
  void encryptsBetweenUsersAndKeepsThePeerKey() throws Exception {
    byte[] plain = "hello bob".getBytes(StandardCharsets.UTF_8);
    // What a save stopped before raising the entry count leaves: an uncounted entry at the end.
    Storage.Stream pep = storage(config, alice).open(".pep");
    pep.seek(pep.size());
    pep.write(new byte[32]);
    pep.close();

    byte[] ciphertext = aliceBox.encrypt(bob, plain).get(10, TimeUnit.SECONDS);
    assertArrayEquals(plain, bobBox.decrypt(alice, ciphertext).get(10, TimeUnit.SECONDS));
    byte[] reply = bobBox.encrypt(alice, "hi".getBytes(StandardCharsets.UTF_8)).get(10, TimeUnit.SECONDS);
    assertArrayEquals("hi".getBytes(StandardCharsets.UTF_8), aliceBox.decrypt(bob, reply).get(10, TimeUnit.SECONDS));

    // After a restart with no KDS to ask, bob's key comes from alice's .pep.
    drain(aliceBox, "cache", "worker");
    // Nothing listens on port 1, so any request to the KDS fails, and bob's key can only come from
    // .pep.
    Json noKDS = new Json(config).set("kds_port", 1);
    Cryptobox restarted = new Cryptobox(alice, "a", noKDS, storage(config, alice));
    byte[] again = restarted.encrypt(bob, plain).get(10, TimeUnit.SECONDS);
    assertArrayEquals(plain, bobBox.decrypt(alice, again).get(10, TimeUnit.SECONDS));

    // Kept for no time, the key is stale and must come from the KDS again.
    Cryptobox expired = new Cryptobox(alice, "a", new Json(noKDS).set("kds_cache_expiration", 0), storage(config, alice));
    assertTrue(assertThrows(RuntimeException.class, () -> expired.encrypt(bob, plain).get(10, TimeUnit.SECONDS))
      .getCause() instanceof KDSException);
  }

  @Test
  void decryptionFailsOnAnUnknownUserAChangeOrAnotherVersion() throws Exception {
    byte[] ciphertext = aliceBox.encrypt(bob, "hello".getBytes(StandardCharsets.UTF_8)).get(10, TimeUnit.SECONDS);

    // An unknown recipient has no key at the KDS, so encryption fails with a KDSException cause.
    assertTrue(assertThrows(RuntimeException.class, () -> aliceBox.encrypt(fresh("nobody"), new byte[1]).get(10, TimeUnit.SECONDS))
      .getCause() instanceof KDSException);
    // Decrypting as if from an unknown sender must also fail.
    assertThrows(RuntimeException.class, () -> bobBox.decrypt(fresh("nobody"), ciphertext).get(10, TimeUnit.SECONDS));

    // The ciphertext is JSON whose CIPHER_TEXT field is Base64. Flipping the last decoded byte and
    // encoding again changes only the encrypted body.
    Json message = Json.parse(ciphertext);
    byte[] changed = io.aldaza.util.Base64.decode(message.get("CIPHER_TEXT").toString());
    changed[changed.length - 1] ^= 1;
    message.set("CIPHER_TEXT", io.aldaza.util.Base64.encode(changed));
    assertThrows(RuntimeException.class, () -> bobBox.decrypt(alice, message.toUTF8()).get(10, TimeUnit.SECONDS));

    // Only the VERSION field changes, and the error must name the protocol version.
    Json otherVersion = Json.parse(ciphertext).set("VERSION", "2.0.0");
    assertTrue(assertThrows(RuntimeException.class, () -> bobBox.decrypt(alice, otherVersion.toUTF8()).get(10, TimeUnit.SECONDS))
      .getCause().getMessage().contains("protocol version"));
  }

  @Test
  void verifiesSignaturesOfTheirSigner() throws Exception {
    byte[] data = "contract".getBytes(StandardCharsets.UTF_8);
    byte[] signature = aliceBox.sign(data);

    assertTrue(bobBox.verify(data, signature, alice));
    byte[] changed = data.clone();
    changed[0] ^= 1;
    assertFalse(bobBox.verify(changed, signature, alice));
    // Checking alice's signature against bob's key must return false rather than throw.
    assertFalse(bobBox.verify(data, signature, bob));
  }

  @Test
  void deliversEncryptedMessagesOnce() throws Exception {
    BlockingQueue<String> all = new LinkedBlockingQueue<>();
    BlockingQueue<String> origins = new LinkedBlockingQueue<>();
    BlockingQueue<String> urgent = new LinkedBlockingQueue<>();
    // The inbox and its filter are kept in variables so that detachInbox receives the same objects
    // that attachInbox registered.
    Inbox urgentInbox = (payload, options) -> urgent.add(new String(payload, StandardCharsets.UTF_8));
    Filter urgentOnly = (payload, options) -> options.has("urgent");
    bobBox.attachInbox((payload, options) -> {
      origins.add(options.get("origin").toString());
      all.add(new String(payload, StandardCharsets.UTF_8));
    });
    bobBox.attachInbox(urgentInbox, urgentOnly);
    // This message is put before either box starts; bob must still receive it once he starts.
    aliceBox.put(bob, "sent before bob started".getBytes(StandardCharsets.UTF_8), new Json().set("urgent", true));
    aliceBox.start();
    bobBox.start();

    assertEquals("sent before bob started", all.poll(10, TimeUnit.SECONDS));
    // The origin option is the hex SHA-256 of the sender's uid, not the uid itself.
    assertEquals(Hex.encode(SHA256.hash(alice.getBytes(StandardCharsets.UTF_8))), origins.poll());
    assertEquals("sent before bob started", urgent.poll(10, TimeUnit.SECONDS));
    bobBox.detachInbox(urgentInbox, urgentOnly);
    aliceBox.put(bob, "second".getBytes(StandardCharsets.UTF_8), new Json().set("urgent", true));
    assertEquals("second", all.poll(10, TimeUnit.SECONDS));
    // Checked only after "second" reached the other inbox; the detached urgent inbox must not have
    // received it.
    assertNull(urgent.poll());

    // Bob restarts on the same storage: only what came while he was away is delivered.
    drain(bobBox, "cache", "worker");
    bobBox.close();
    // Bob is closed while this message is put, so it can only reach him after he restarts.
    aliceBox.put(bob, "while bob was away".getBytes(StandardCharsets.UTF_8));
    Cryptobox bobAgain = new Cryptobox(bob, "b", config, storage(config, bob));
    BlockingQueue<String> afterRestart = new LinkedBlockingQueue<>();
    bobAgain.attachInbox((payload, options) -> afterRestart.add(new String(payload, StandardCharsets.UTF_8)));
    bobAgain.start();
    assertEquals("while bob was away", afterRestart.poll(10, TimeUnit.SECONDS));
    // No more messages may arrive within two seconds; the ones delivered before the restart must
    // not come again.
    assertNull(afterRestart.poll(2, TimeUnit.SECONDS));
    bobAgain.close();
  }
}
