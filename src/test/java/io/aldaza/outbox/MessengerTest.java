/*
 * Checks how Messenger decodes and orders incoming packets. Each test builds packets with
 * encodeMessage and feeds them to onInput, and delivered payloads are collected in a list that all
 * messengers in a test share. The tests cover the API key that signs packets, in-order delivery of
 * numbered tickets with holds at gaps and dropped duplicates, a ticket without "set", the size
 * limit of add, and acks that remove queued messages.
 */
package io.aldaza.outbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.aldaza.Json;
import io.aldaza.Notifier;
import io.aldaza.util.Base64;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MessengerTest {
  private static final String API_KEY = "0123456789abcdef0123456789abcdeffedcba9876543210fedcba9876543210";
  private static final String OTHER_API_KEY = "fedcba9876543210fedcba98765432100123456789abcdef0123456789abcdef";

  /**
   * JUnit creates a new test instance per test method, so each test starts with an empty list.
   */
  private final List<String> delivered = new ArrayList<>();

  private Messenger messenger(String apiKey) {
    Notifier notifier = new Notifier();
    notifier.addInbox((payload, options) -> delivered.add(new String(payload, StandardCharsets.UTF_8)), null);
    return new Messenger(notifier, "localhost", 1, apiKey, "me");
  }

  /**
   * A packet as the sender's Transport writes it, in Messenger's framing.
   */
  private static String packet(Messenger sender, Json message) {
    return sender.encodeMessage(message);
  }

  /**
   * Sets both "tok" and "set" to the ticket number and Base64-encodes the payload text.
   */
  private static Json ticketed(int tok, String payload) {
    return new Json().set("tok", tok).set("set", tok).set("payload", Base64.encode(payload.getBytes(StandardCharsets.UTF_8)));
  }

  @Test
  void decodesPacketsSignedWithTheSameAPIKeyOnly() throws Exception {
    Messenger sender = messenger(API_KEY);
    messenger(API_KEY).onInput(packet(sender, ticketed(1, "signed")));
    // A packet signed with another key is dropped without an exception, so only "signed" is
    // delivered.
    messenger(OTHER_API_KEY).onInput(packet(sender, ticketed(1, "signed with another key")));
    assertEquals(List.of("signed"), delivered);
  }

  @Test
  void deliversTicketsInOrderAndHaltsAtAHole() throws Exception {
    Messenger messenger = messenger(API_KEY);
    // Both packets arrive in one input. Ticket 1 is delivered, and ticket 3 is held because ticket
    // 2 is missing.
    messenger.onInput(packet(messenger, ticketed(1, "one")) + packet(messenger, ticketed(3, "three")));
    assertEquals(List.of("one"), delivered);
    // Ticket 2 fills the gap, so it is delivered and the held ticket 3 follows; a second ticket 2
    // then adds nothing.
    messenger.onInput(packet(messenger, ticketed(2, "two")));
    messenger.onInput(packet(messenger, ticketed(2, "two again")));
    assertEquals(List.of("one", "two", "three"), delivered);
    // The sequence is the last ticket delivered in order.
    assertEquals(3, messenger.getSequence());
  }

  @Test
  void holdsATicketBeforeAnySet() throws Exception {
    Messenger messenger = messenger(API_KEY);
    Json unset = ticketed(1, "one");
    unset.remove("set");
    // Without "set", the ticket is neither delivered nor allowed to block onInput.
    assertTimeoutPreemptively(Duration.ofSeconds(5), () -> messenger.onInput(packet(messenger, unset)));
    assertEquals(List.of(), delivered);
  }

  @Test
  void refusesAMessageTooLongForAFramesLength() {
    // 60,000 bytes is more than a frame's length can hold, so add must throw.
    assertThrows(IllegalArgumentException.class, () -> messenger(API_KEY).add(new byte[60_000], new Json().set("tik", "1")));
  }

  @Test
  void anAckRemovesTheAcknowledgedMessageFromTheQueue() throws Exception {
    Messenger messenger = messenger(API_KEY);
    messenger.add(new byte[] {1}, new Json().set("tik", "1"));
    messenger.add(new byte[] {2}, new Json().set("tik", "2"));
    CountDownLatch queued = new CountDownLatch(1);
    // The adds are queued on the event loop, so once this posted task runs, both messages are in
    // the queue.
    messenger.getEventLoop().post(queued::countDown);
    assertTrue(queued.await(5, TimeUnit.SECONDS));

    // Acknowledging tik "1" must remove only that message, leaving tik "2" at the head.
    messenger.onInput(packet(messenger, new Json().set("ack", "1")));
    assertEquals(1, messenger.queue.size());
    assertEquals("2", messenger.queue.getFirst().get("tik").toString());
  }
}
