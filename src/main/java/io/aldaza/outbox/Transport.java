/*
 * Shared base for the two message channels. It signs and queues outgoing Json, writes the queue
 * one message at a time over a Connector, splits incoming text into packets, checks each packet's
 * HMAC, and hands decoded messages to a cache that share drains. Subclasses supply the framing
 * through encodePacket, decodePacket, getHeaderLength and getPacketLength. Queue and position
 * changes run on the Connector's event loop, through posts from put, start and stop and through
 * the listener callbacks. A reconnect loop keyed by looperCount retries connect at delays that
 * grow in whole seconds until cancel or stop ends it.
 */
package io.aldaza.outbox;

import io.aldaza.Json;
import io.aldaza.Log;
import io.aldaza.util.Base64;
import io.aldaza.util.Hex;
import io.aldaza.util.HmacSHA1;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import static io.aldaza.outbox.Constants.*;

abstract class Transport implements IOListener {

    final LinkedList<Json> queue = new LinkedList<>();
    final LinkedList<Json> cache = new LinkedList<>();
    boolean connected = false;
    /**
     * Index of the next queue entry to send; entries before it have already been written.
     */
    int position = 0;
    private final Connector connector;
    private final String publicAPIKey;
    private final String privateAPIKey;
    private boolean writing = false;
    /**
     * -1 while stopped; otherwise an odd value names the running reconnect loop and an even value
     * means that no loop is running.
     */
    private int looperCount = -1;
    private String buffer = "";
    private int headerLength = 0;
    private int packetLength = 0;

    Transport(final String host, final int port, final String apiKey) {
        connector = new Connector(host, port, this);
        // The 64-character key is split into a 32-character public half, sent in each packet, and
        // a 32-character private half, used only as the HMAC key.
        publicAPIKey = apiKey.substring(0, 32);
        privateAPIKey = apiKey.substring(32, 64);
    }

    public void onInput(final String buffer) {
        this.buffer += buffer;
        // Each pass fills in headerLength, then packetLength, then slices out the packet; a length
        // of 0 means more input is needed, so the loop waits for it. A frame claiming length 0
        // would stall here.
        while (!this.buffer.isEmpty() && this.buffer.length() >= headerLength + packetLength) {
            if (0 == headerLength) {
                headerLength = getHeaderLength(this.buffer);
                if (0 == headerLength) break;
            } else if (0 == packetLength) {
                packetLength = getPacketLength(this.buffer);
                if (0 == packetLength) break;
            } else {
                final String packet = decodePacket(this.buffer.substring(headerLength, headerLength + packetLength));
                final Json message = decodeMessage(packet);
                // Packets that fail the checks in decodeMessage come back as an error message,
                // which is logged and not cached.
                if (message.has(KEY_ERROR)) {
                    Log.error(message.get(KEY_ERROR).toString());
                } else {
                    appendCache(message);
                }
                this.buffer = this.buffer.substring(headerLength + packetLength);
                headerLength = 0;
                packetLength = 0;
            }
        }
        // Runs after every input, even when no complete packet arrived.
        share();
    }

    abstract String encodePacket(final String packet);

    abstract String decodePacket(final String packet);

    abstract int getHeaderLength(final String buffer);

    abstract int getPacketLength(final String buffer);

    String encodeMessage(final Json message) {
        String encodedMessage = Base64.encode(message.toEncoded().getBytes(StandardCharsets.UTF_8));
        //noinspection SpellCheckingInspection
        encodedMessage = encodedMessage.replace('+', '-').replace('/', '_').replace('=', '.');
        final String body = "2" + publicAPIKey + System.currentTimeMillis() + "3" + encodedMessage;
        // Layout: '1', then 40 hex characters of HMAC-SHA1 over the body keyed by the private
        // half, then '2', the public half, the send time in milliseconds, '3' and the encoded
        // message.
        final String packet = "1" + Hex.encode(HmacSHA1.hash(body.getBytes(StandardCharsets.UTF_8),
                privateAPIKey.getBytes(StandardCharsets.UTF_8))) + body;
        return encodePacket(packet);
    }

    private Json decodeMessage(String packet) {
        // 74 is '1', the 40-character hash, '2' and the 32-character public key, which is the
        // shortest prefix this layout allows.
        if (packet.length() < 74) {
            return new Json().set(KEY_ERROR, "Message is corrupted.");
        } else if (packet.charAt(0) != '1') {
            return new Json().set(KEY_ERROR, "Message is missing hash.");
        } else {
            final String actualHash = packet.substring(1, 41);
            final String expectedHash = Hex.encode(HmacSHA1.hash(packet.substring(41).getBytes(StandardCharsets.UTF_8), privateAPIKey.getBytes(StandardCharsets.UTF_8)));
            // The hash covers everything after it and is compared without regard to case.
            if (!actualHash.equalsIgnoreCase(expectedHash)) {
                return new Json().set(KEY_ERROR, "Message hash doesn't match.");
            }
            packet = packet.substring(41);
            if (packet.charAt(0) == '2' && packet.length() > 46) {
                // Drops 46 characters: the '2', a 32-character key and the next 13 characters,
                // where encodeMessage's layout puts the timestamp.
                packet = packet.substring(46);
            }
            if (packet.charAt(0) == '3' && packet.length() > 1) {
                packet = packet.substring(1);
            }
            //noinspection SpellCheckingInspection
            packet = packet.replace('-', '+').replace('_', '/').replace('.', '=');
            return Json.parse(new String(Base64.decode(packet), StandardCharsets.UTF_8));
        }
    }

    EventLoop getEventLoop() {
        return connector.getEventLoop();
    }

    abstract void share();

    List<Json> getClearCache() {
        final List<Json> temp = new LinkedList<>(cache);
        cache.clear();
        return temp;
    }

    void appendCache(final Json object) {
        cache.add(object);
    }

    public void onConnect() {
        connected = true;
        resetBuffer();
        cancel();
        write();
    }

    public void onDrop() {
        // Dropping the link starts a reconnect loop only when none is running and the transport
        // has not been stopped.
        connected = false;
        connect();
    }

    void start() {
        getEventLoop().post(() -> {
            // 0 marks the transport as started with no loop running, so connect can begin loop 1.
            looperCount = 0;
            connect();
        });
    }

    void stop() {
        getEventLoop().post(() -> {
            looperCount = -1;
            connector.close();
        });
    }

    private void connect() {
        // From an even count the loop id becomes odd; starting from 0, the first loop gets id 1.
        if (looperCount >= 0 && looperCount % 2 == 0) {
            loop(++looperCount, 0);
        }
    }

    private void loop(final int id, final int it) {
        // A loop whose id is no longer current stops rescheduling itself, which is how cancel and
        // stop end it.
        if (id != looperCount) {
            return;
        }
        connector.connect();
        // The cast truncates the power before the multiply, so retries come every 1000 ms for it 0
        // through 7, then every 2000 ms from it 8, where 1.1^8 is about 2.14.
        getEventLoop().post((int)Math.pow(1.1, it) * 1000, () -> loop(id, it + 1));
    }

    void cancel() {
        if (looperCount >= 0) {
            // Rounds an odd count up to the next even one, which ends the running loop; an even
            // count is left unchanged.
            looperCount += looperCount % 2;
        }
    }

    void put(final Json object) {
        getEventLoop().post(() -> {
            queue.add(object);
            // While disconnected, the message only waits in the queue, and onConnect writes it
            // later.
            if (connected) {
                write();
            }
        });
    }

    void write() {
        // writing keeps a single send in flight; the callback clears it and calls write again for
        // the next entry.
        if (!writing) {
            writing = true;
            if (position < queue.size()) {
                connector.write(encodeMessage(queue.get(position)), e -> {
                    if (null == e) {
                        ++position;
                        truncateQueue();
                        writing = false;
                        write();
                    } else {
                        // On failure position stays where it is, so the same entry is retried on
                        // the next write call.
                        writing = false;
                    }
                });
            } else {
                writing = false;
            }
        }
    }

    void truncateQueue() {
        // Sent entries are dropped at once here; Messenger overrides this to keep the
        // unacknowledged ones.
        queue.subList(0, position).clear();
        position = 0;
    }

    void resetBuffer() {
        buffer = "";
        headerLength = 0;
        packetLength = 0;
    }

}
