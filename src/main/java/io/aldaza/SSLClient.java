package io.aldaza;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts JSON over HTTPS to one host, trusting what the JVM trusts (its default trust store).
 */
public class SSLClient {
  private final String host;
  private final int port;

  public SSLClient(String host, int port) {
    this.host = host;
    this.port = port;
  }

  /**
   * Posts the JSON to https://host:port/path and returns the response body.
   */
  public String post(String path, Json body) throws IOException {
    // A leading slash is added here, so pass the path without one: "v1/x" becomes "/v1/x".
    HttpsURLConnection connection = (HttpsURLConnection) new URL("https", host, port, "/" + path).openConnection();
    try {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      // Closing the stream sends the whole body before the response is read.
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.toUTF8());
      }
      // For an error status, getInputStream throws IOException, so the caller gets an exception
      // instead of a body.
      return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    } finally {
      // The connection is dropped whether the request succeeded or threw.
      connection.disconnect();
    }
  }
}
