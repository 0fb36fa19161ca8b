/*
 * Sends Json messages through the shared Transport machinery, framing each signed packet as an
 * HTTP GET request and reading replies as HTTP responses. add stamps a message with the user and a
 * sequence value, and put queues it for the event loop. Incoming text is split by getHeaderLength
 * and getPacketLength, and share then hands each decoded reply to the notifier as a
 * request-endpoint event.
 */
package io.aldaza.outbox;

import io.aldaza.Json;
import io.aldaza.Notifier;
import io.aldaza.util.Http;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static io.aldaza.outbox.Constants.*;

@SuppressWarnings({"WeakerAccess"})
class APIClient extends Transport {

    private final Notifier notifier;
    private final String user;
    private final String host;
    private final int port;

    APIClient(Notifier notifier, String host, int port, String apiKey, String user) {
        super(host, port, apiKey);
        this.notifier = notifier;
        this.user = user;
        this.host = host;
        this.port = port;
    }

    public void add(final Json message) {
        final Json subjectedMessage = new Json(message);
        subjectedMessage.set(KEY_SUBJECT, user);
        // A myseq the caller already set is kept; otherwise the current time in milliseconds is
        // used.
        if (!subjectedMessage.has(KEY_MYSEQ)) {
            subjectedMessage.set(KEY_MYSEQ, Long.toString(System.currentTimeMillis()));
        }
        put(subjectedMessage);
    }

    @Override
    String encodePacket(String packet) {
        return String.format("GET /packet/%s?format=packet HTTP/1.1\r\nHost: %s:%d\r\n\r\n", packet, host, port);
    }

    @Override
    String decodePacket(String packet) {
        return Http.decode(packet);
    }

    @Override
    int getHeaderLength(String buffer) {
        // Returns 0 until the blank line that ends the header has arrived, which tells Transport
        // to wait for more input; the 4 counts the separator itself.
        final int separator = buffer.indexOf("\r\n\r\n");
        return separator != -1 ? separator + 4 : 0;
    }

    @Override
    int getPacketLength(String buffer) {
        final int headerLength = getHeaderLength(buffer);
        // Try to find content-length, on any line of the header
        final Pattern pattern = Pattern.compile("content-length:\\s*(\\d+)\\s*\r\n", Pattern.CASE_INSENSITIVE);
        final Matcher matcher = pattern.matcher(buffer.substring(0, headerLength));
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }
        // Try to find chunked separator
        final int separator = buffer.indexOf("\r\n0\r\n\r\n");
        // The length runs from the end of the header through the 7-character end marker; with the
        // header ending at 20 and the marker at 50, the body is 37 characters.
        return separator != -1 ? separator - headerLength + 7 : 0;
    }

    @Override
    void share() {
        for (Json payload : getClearCache()) {
            //noinspection ConstantConditions
            notifier.notify(payload.toEncoded().getBytes(StandardCharsets.UTF_8),
                    new Json().set(KEY_ENDPOINT, ENDPOINT_REQUEST));
        }
    }

}
