package io.aldaza.stubs;

import io.aldaza.Json;
import io.aldaza.util.Base64;
import io.aldaza.util.Hex;
import io.aldaza.util.HmacSHA1;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.SSLParametersWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the message service, not part of the library: a WebSocket server over TLS. Each
 * text message is one packet, framed as '0', four letters of length and the packet, and signed
 * with an HMAC-SHA1 of the API key's private half. A connection belongs to the address it binds;
 * a put is stored for its target with the target's next ticket, acknowledged, and pushed to the
 * target's connections. Messages are kept in memory.
 */
public class MessageService extends WebSocketServer {
  private final String publicAPIKey;
  private final String privateAPIKey;
  private final Map<String, List<Json>> stored = new HashMap<>();
  private final Set<String> received = new HashSet<>();

  MessageService(int port, String apiKey, SSLContext tls) {
    super(new InetSocketAddress("localhost", port));
    publicAPIKey = apiKey.substring(0, 32);
    privateAPIKey = apiKey.substring(32, 64);
    setReuseAddr(true);
    // TLS 1.2 only: the library's server loses data that comes in with the end of a TLS 1.3
    // handshake, and the client's upgrade request then waits for an answer that never comes.
    SSLParameters parameters = tls.getDefaultSSLParameters();
    parameters.setProtocols(new String[] {"TLSv1.2"});
    setWebSocketFactory(new SSLParametersWebSocketServerFactory(tls, parameters));
  }

  @Override
  public synchronized void onMessage(WebSocket connection, String frame) {
    Json message;
    try {
      message = decode(frame);
    } catch (RuntimeException e) {
      send(connection, new Json().set("error", "Refused: " + e.getMessage()));
      return;
    }
    String address = connection.getAttachment();
    if (message.has("action") && "bind".equals(message.get("action").toString())) {
      address = message.get("uid").toString();
      connection.setAttachment(address);
      send(connection, new Json().set("action", "bind").set("uid", address));
      sendAfter(connection, address, message);
    } else if (address == null) {
      send(connection, new Json().set("error", "Not bound."));
    } else if (message.has("target")) {
      String target = message.get("target").toString();
      // A put sent again after a reconnect has the same id and tik, and is stored once.
      if (received.add(address + " " + message.get("id") + " " + message.get("tik"))) {
        List<Json> messages = stored.computeIfAbsent(target, key -> new ArrayList<>());
        int tok = messages.size() + 1;
        // Every message carries set, which Messenger needs before it delivers a first ticket.
        Json delivery = new Json(message).set("origin", address).set("tok", tok).set("set", tok);
        messages.add(delivery);
        for (WebSocket other : getConnections()) {
          if (target.equals(other.getAttachment())) {
            send(other, delivery);
          }
        }
      }
      send(connection, new Json().set("ack", message.get("tik").toString()));
    } else if (message.has("fetch")) {
      sendAfter(connection, address, message);
    }
  }

  /**
   * Sends the address's stored messages whose ticket is after the request's fetch.
   */
  private void sendAfter(WebSocket connection, String address, Json request) {
    long fetch = request.has("fetch") ? Long.parseLong(request.get("fetch").toString()) : 0;
    for (Json delivery : stored.getOrDefault(address, List.of())) {
      if (delivery.get("tok").toLong() > fetch) {
        send(connection, delivery);
      }
    }
  }

  private Json decode(String frame) {
    int length = 0;
    for (int i = 1; i < 5; i++) {
      length = length << 4 | (frame.charAt(i) - 'a');
    }
    String packet = frame.substring(5);
    if (frame.charAt(0) != '0' || length != packet.length()) {
      throw new IllegalArgumentException("bad frame");
    }
    String body = packet.substring(41);
    if (packet.charAt(0) != '1' || !packet.substring(1, 41).equalsIgnoreCase(hmac(body))) {
      throw new IllegalArgumentException("HMAC doesn't match");
    }
    if (!body.startsWith("2" + publicAPIKey) || body.charAt(46) != '3') {
      throw new IllegalArgumentException("bad packet");
    }
    String encoded = body.substring(47).replace('-', '+').replace('_', '/').replace('.', '=');
    return Json.parse(new String(Base64.decode(encoded), StandardCharsets.UTF_8));
  }

  private void send(WebSocket connection, Json message) {
    String encoded = Base64.encode(message.toUTF8()).replace('+', '-').replace('/', '_').replace('=', '.');
    String body = "2" + publicAPIKey + System.currentTimeMillis() + "3" + encoded;
    String packet = "1" + hmac(body) + body;
    try {
      connection.send(String.format("0%s", length(packet.length())) + packet);
    } catch (WebsocketNotConnectedException e) {
      // The connection closed meanwhile; its address gets the message when it binds again.
    }
  }

  private static String length(int length) {
    StringBuilder letters = new StringBuilder();
    for (int shift = 12; shift >= 0; shift -= 4) {
      letters.append((char) (((length >> shift) & 0xf) + 'a'));
    }
    return letters.toString();
  }

  private String hmac(String body) {
    return Hex.encode(HmacSHA1.hash(body.getBytes(StandardCharsets.UTF_8), privateAPIKey.getBytes(StandardCharsets.UTF_8)));
  }

  @Override
  public void onOpen(WebSocket connection, ClientHandshake handshake) {
  }

  @Override
  public void onClose(WebSocket connection, int code, String reason, boolean remote) {
  }

  @Override
  public void onError(WebSocket connection, Exception e) {
    e.printStackTrace();
  }

  @Override
  public void onStart() {
  }
}
