/*
 * Exercises Outbox end to end with two outboxes, alice and bob, built from the shared config
 * before each test and closed after it. Each test attaches inboxes, starts both outboxes, then
 * reads deliveries through Received's blocking queues. The tests cover filtered delivery and
 * detaching, replies routed to the inbox given with a put, replay from a history savepoint after a
 * restart, and sending again after the server drops every connection.
 */
package io.aldaza.outbox;

import static io.aldaza.StandInsSupport.config;
import static io.aldaza.StandInsSupport.fresh;
import static io.aldaza.StandInsSupport.standIns;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.aldaza.Filter;
import io.aldaza.Inbox;
import io.aldaza.Json;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OutboxTest {

  /**
   * Host, port and API key come from the msg_host, msg_port and msg_api_key config entries.
   */
  private static Outbox outbox(String address) throws Exception {
    Json config = config();
    return new Outbox(address, config.get("msg_host").toString(), config.get("msg_port").toInt(),
      config.get("msg_api_key").toString());
  }

  /**
   * An inbox that queues each payload as text, and the options beside it.
   */
  private static class Received implements Inbox {
    final BlockingQueue<String> payloads = new LinkedBlockingQueue<>();
    final BlockingQueue<Json> options = new LinkedBlockingQueue<>();

    @Override
    public void call(byte[] payload, Json options) {
      // The options are queued before the payload. Once next() returns a payload, its options are
      // already queued, so the tests read them with a plain poll() that doesn't wait.
      this.options.add(options);
      payloads.add(new String(payload, StandardCharsets.UTF_8));
    }

    String next() throws InterruptedException {
      // Waits at most ten seconds and returns null on timeout, so a missing delivery fails the
      // assertEquals instead of hanging the test.
      return payloads.poll(10, TimeUnit.SECONDS);
    }
  }

  private final String aliceAddress = fresh("alice");
  private final String bobAddress = fresh("bob");
  private Outbox alice;
  private Outbox bob;

  @BeforeEach
  void makeOutboxes() throws Exception {
    alice = outbox(aliceAddress);
    bob = outbox(bobAddress);
  }

  @AfterEach
  void close() {
    alice.close();
    bob.close();
  }

  private static byte[] bytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  @Test
  void deliversToTheInboxesThatAcceptIt() throws Exception {
    Received all = new Received();
    Received kept = new Received();
    // Accepts only messages whose options carry subject "keep", so "second", sent with subject
    // "drop", reaches all but not kept.
    Filter keep = (payload, options) -> options.has("subject") && "keep".equals(options.get("subject").toString());
    bob.attachInbox(all);
    bob.attachInbox(kept, keep);
    alice.start();
    bob.start();

    alice.put(bobAddress, bytes("first"), new Json().set("subject", "keep"));
    alice.put(bobAddress, bytes("second"), new Json().set("subject", "drop"));
    assertEquals("first", all.next());
    // The receiver finds the sender's address in the "origin" option.
    assertEquals(aliceAddress, all.options.poll().get("origin").toString());
    assertEquals("second", all.next());
    assertEquals("first", kept.next());

    // Detaching takes the same inbox and filter pair that was attached.
    bob.detachInbox(kept, keep);
    alice.put(bobAddress, bytes("third"), new Json().set("subject", "keep"));
    assertEquals("third", all.next());
    // "third" has already reached all, and a poll that doesn't wait finds nothing for kept.
    assertNull(kept.payloads.poll());
  }

  @Test
  void aPutWithAnInboxGetsItsReplies() throws Exception {
    Received bobInbox = new Received();
    Received replies = new Received();
    bob.attachInbox(bobInbox);
    alice.start();
    bob.start();

    // Sent with null options and the replies inbox; bob finds the request's ticket in the "tik"
    // option.
    alice.put(bobAddress, bytes("question"), null, replies);
    assertEquals("question", bobInbox.next());
    String tik = bobInbox.options.poll().get("tik").toString();
    bob.put(aliceAddress, bytes("other"));
    // Only this put carries the ticket as "re", so only "answer" reaches replies; "other" has no
    // "re", and the one-second poll below confirms that nothing else arrives.
    bob.put(aliceAddress, bytes("answer"), new Json().set("re", tik));
    assertEquals("answer", replies.next());
    assertNull(replies.payloads.poll(1, TimeUnit.SECONDS));
  }

  /**
   * Skips any other savepoints until the expected one arrives; a ten-second timeout leaves null,
   * which fails the final assertion.
   */
  private static void awaitSavepoint(BlockingQueue<Long> savepoints, long expected) throws InterruptedException {
    Long savepoint;
    do {
      savepoint = savepoints.poll(10, TimeUnit.SECONDS);
    } while (savepoint != null && savepoint != expected);
    assertEquals(expected, savepoint);
  }

  @Test
  void deliversWhatArrivedWhileClosedFromTheSavepoint() throws Exception {
    Received inbox = new Received();
    BlockingQueue<Long> savepoints = new LinkedBlockingQueue<>();
    bob.attachInbox(inbox);
    // History is set up before start, from HIST_TICKET_NO, with a callback that queues each
    // savepoint.
    bob.startHistory(Outbox.HIST_TICKET_NO, savepoints::add);
    alice.start();
    bob.start();
    alice.put(bobAddress, bytes("one"));
    assertEquals("one", inbox.next());
    // After the first message, the reported savepoint is 1.
    awaitSavepoint(savepoints, 1);
    bob.close();

    // Both puts are made while bob is closed.
    alice.put(bobAddress, bytes("two"));
    alice.put(bobAddress, bytes("three"));
    Outbox bobAgain = outbox(bobAddress);
    Received inboxAgain = new Received();
    BlockingQueue<Long> savepointsAgain = new LinkedBlockingQueue<>();
    bobAgain.attachInbox(inboxAgain);
    // Resuming from savepoint 1 delivers only "two" and "three" and moves the savepoint to 3; the
    // final poll shows that "one" isn't delivered again.
    bobAgain.startHistory(1, savepointsAgain::add);
    bobAgain.start();
    assertEquals("two", inboxAgain.next());
    assertEquals("three", inboxAgain.next());
    awaitSavepoint(savepointsAgain, 3);
    assertNull(inboxAgain.payloads.poll(1, TimeUnit.SECONDS));
    bobAgain.close();
  }

  @Test
  void connectsAgainAfterTheConnectionDrops() throws Exception {
    Received inbox = new Received();
    bob.attachInbox(inbox);
    alice.start();
    bob.start();
    alice.put(bobAddress, bytes("before"));
    assertEquals("before", inbox.next());

    // Closes every connection held by the message service, so the "after" put only arrives if the
    // outboxes connect again.
    standIns().messageService.getConnections().forEach(WebSocket::close);
    alice.put(bobAddress, bytes("after"));
    assertEquals("after", inbox.next());
  }
}
