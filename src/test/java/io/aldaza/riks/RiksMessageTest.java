/*
 * Builds a RiksMessage from a key ID, a sender, secret, immutable and mutable data, a nonce and a
 * signing function, then serializes it to JSON and parses it back. Checks that every field
 * survives the round trip and that the signed data string uses the message's own version text.
 * Also checks that a missing field, another major version or a version that isn't in three parts
 * is refused.
 */
package io.aldaza.riks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.aldaza.Json;

import org.junit.jupiter.api.Test;

class RiksMessageTest {

  private static Json message() throws Exception {
    // The signer returns its input unchanged, so the signature field holds the data string itself.
    return new RiksMessage("keyID", "alice", new byte[] {1}, new byte[] {2}, new byte[] {3},
      new SymKey("space").getNonce().increment(), data -> data).toJson();
  }

  @Test
  void parsesWhatItSerializes() throws Exception {
    RiksMessage built = new RiksMessage("keyID", "alice", new byte[] {1}, new byte[] {2}, new byte[] {3},
      new SymKey("space").getNonce().increment(), data -> new byte[] {9});
    RiksMessage parsed = new RiksMessage(Json.parse(built.toJson().toUTF8()));

    assertEquals("3.2.0", parsed.getVersion().toString());
    assertEquals("keyID", parsed.getKeyID());
    assertEquals("alice", parsed.getUID());
    assertArrayEquals(new byte[] {1}, parsed.getSecretData());
    assertArrayEquals(new byte[] {2}, parsed.getImmutableData());
    assertArrayEquals(new byte[] {3}, parsed.getMutableData());
    assertEquals(built.getNonce(), parsed.getNonce());
    assertArrayEquals(new byte[] {9}, parsed.getSignature());
    assertArrayEquals(built.getDataString(), parsed.getDataString());

    // Another minor version parses, and its own text is what the signature covers.
    RiksMessage minor = new RiksMessage(message().set("VERSION", "3.10.1"));
    // The 23 characters are "SYM_MSG" (7), "3.10.1" (6), "keyID" (5) and "alice" (5).
    assertEquals("SYM_MSG3.10.1keyIDalice", new String(minor.getDataString(), 0, 23));
  }

  @Test
  void refusesAMissingFieldOrAnotherMajorVersion() throws Exception {
    for (String field : new String[] {"ACTION", "VERSION", "KEY_ID", "SENDER", "CIPHER_TEXT", "INTEGRITY_PROTECTED",
        "MUTABLE", "NONCE", "SIGNATURE"}) {
      Json message = message();
      message.remove(field);
      // The field name is the assertion message, so a failure shows which field was accepted.
      assertThrows(IllegalArgumentException.class, () -> new RiksMessage(message), field);
    }
    assertThrows(IllegalArgumentException.class, () -> new RiksMessage(message().set("VERSION", "4.0.0")));
    // "3.2" has no third part.
    assertThrows(IllegalArgumentException.class, () -> new RiksMessage(message().set("VERSION", "3.2")));
  }
}
