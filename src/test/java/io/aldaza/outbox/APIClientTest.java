/*
 * Feeds raw HTTP response text to APIClient.onInput and checks that it reads one body by
 * Content-Length and another in chunked encoding, delivering each decoded packet to the notifier's
 * inbox in order. The packets are made by the same client's encodeMessage, so the same key signs
 * and checks them.
 */
package io.aldaza.outbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import io.aldaza.Json;
import io.aldaza.Notifier;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class APIClientTest {
  private static final String API_KEY = "0123456789abcdef0123456789abcdeffedcba9876543210fedcba9876543210";

  @Test
  void readsResponsesByContentLengthOrChunksAsTheyArrive() {
    List<String> delivered = new ArrayList<>();
    Notifier notifier = new Notifier();
    // The inbox parses each payload as JSON and records its "n" value; the null filter is passed
    // to addInbox along with it.
    notifier.addInbox((payload, options) -> delivered.add(Json.parse(new String(payload, StandardCharsets.UTF_8)).get("n").toString()), null);
    APIClient client = new APIClient(notifier, "localhost", 1, API_KEY, "me");
    // A signed packet as the service sends it, without Messenger's five letters of framing.
    String first = client.encodeMessage(new Json().set("n", "first"));
    // Keeps the text between "/packet/" and "?format"; adding 8 skips the eight characters of
    // "/packet/".
    first = first.substring(first.indexOf("/packet/") + 8, first.indexOf("?format"));
    String second = client.encodeMessage(new Json().set("n", "second"));
    second = second.substring(second.indexOf("/packet/") + 8, second.indexOf("?format"));

    // A status line on its own is an incomplete response; onInput must return without blocking.
    assertTimeoutPreemptively(Duration.ofSeconds(5), () -> client.onInput("HTTP/1.1 200 OK\r\n"));
    // The body length here comes from Content-Length, so exactly first.length() characters form
    // the packet.
    client.onInput("Content-Length: " + first.length() + "\r\nConnection: keep-alive\r\n\r\n" + first);
    // The chunked body is one chunk with its size in hex, followed by a zero-size chunk that ends
    // the body.
    client.onInput("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
      + Integer.toHexString(second.length()) + "\r\n" + second + "\r\n0\r\n\r\n");
    // Both packets must arrive, first before second, from the two framings.
    assertEquals(List.of("first", "second"), delivered);
  }
}
