/*
 * Carries the signed message stream over the WebSocket. Each packet is framed with a
 * five-character length header, outgoing messages stay queued until acknowledged, and incoming
 * messages are reordered by ticket and passed on only in unbroken sequence. On connect, a bind
 * request carrying the last delivered sequence is put at the front of the queue and the queue is
 * resent from its start. appendCache sorts inputs into the cache or prunes acknowledged queue
 * entries, getClearCache releases the run that follows sequence, and share passes each message
 * that has a payload to the notifier.
 */
package io.aldaza.outbox;

import io.aldaza.Json;
import io.aldaza.Log;
import io.aldaza.Notifier;
import io.aldaza.util.Base64;

import java.util.LinkedList;
import java.util.List;

import static io.aldaza.outbox.Constants.*;

class Messenger extends Transport {

    private final Notifier notifier;
    private final String user;
    /**
     * Stays true until a message with a nonzero set value gives sequence its starting point.
     */
    private boolean initializing = true;
    private Progress progress = null;
    private long sequence = 0;

    Messenger(Notifier notifier, final String host, final int port, final String apiKey, final String user) {
        super(host, port, apiKey);
        this.notifier = notifier;
        this.user = user;
    }

    /**
     * Writes '0' and then the packet length as four letters, one for each 4-bit nibble counted
     * from 'a'; a 300-character packet, 0x12c, gets the header "0abcm".
     */
    @Override
    String encodePacket(String packet) {
        //noinspection SpellCheckingInspection
        return '0' + new String(new char[] {
                (char)((((packet.length() & 0xf000) >> 12) + 'a')),
                (char)((((packet.length() &  0xf00) >>  8) + 'a')),
                (char)((((packet.length() &   0xf0) >>  4) + 'a')),
                (char)((packet.length() & 0xf) + 'a')
        }) + packet;
    }

    @Override
    String decodePacket(String packet) {
        return packet;
    }

    @Override
    int getHeaderLength(String buffer) {
        return 5;
    }

    @Override
    int getPacketLength(String buffer) {
        // A header that does not start with '0' gives 0, which leaves Transport waiting.
        if (buffer.charAt(0) != '0') {
            return 0;
        }
        int length;
        // Rebuilds the length four bits at a time, undoing encodePacket: "abcm" gives 0, then 1,
        // then 18, then 300.
        length = buffer.charAt(1) - 'a';
        length = buffer.charAt(2) - 'a' | length << 4;
        length = buffer.charAt(3) - 'a' | length << 4;
        length = buffer.charAt(4) - 'a' | length << 4;
        return length;
    }

    @Override
    public void onInput(String buffer) {
        // Messenger's onConnect leaves connected false, so the first input after connecting marks
        // the link up, stops the reconnect loop and schedules a probe.
        if (!connected) {
            Log.info("Message service connected.");
            connected = true;
            cancel();
            resetProbe();
        }
        super.onInput(buffer);
    }

    @Override
    void share() {
        for (Json payload : getClearCache()) {
            // Messages without a payload are dropped here; the rest are delivered with the decoded
            // bytes and the remaining fields as headers.
            if (payload.has(KEY_PAYLOAD)) {
                final byte[] data = Base64.decode(payload.get(KEY_PAYLOAD).toString());
                //noinspection ConstantConditions
                payload.remove(KEY_PAYLOAD);
                notifier.notify(data, payload);
            }
        }
    }

    @Override
    public void onConnect() {
        // connected stays false until the first input arrives, so until then put only queues,
        // while this write sends the bind and the rest of the queue.
        resetBuffer();
        // Remove previous bind requests
        for (int i = 0; i < queue.size();) {
            if (queue.get(i).has(KEY_ACTION) && ACTION_BIND.equals(queue.get(i).get(KEY_ACTION).toString())) {
                queue.remove(i);
            } else {
                ++i;
            }
        }
        // Add bind request to the front
        queue.add(0, new Json() {{
            set(KEY_ACTION, ACTION_BIND);
            set(KEY_UID, user);
            set(KEY_FETCH, Long.toString(sequence));
        }});
        // Reset position
        position = 0;
        // Write to socket
        write();
    }

    private void add(Json values) {
        put(values);
    }

    public void add(byte[] payload, Json options) {
        final Json message = new Json(options).set(KEY_PAYLOAD, Base64.encode(payload));
        // A frame's four letters of length hold at most 0xffff, so a longer packet is refused here
        // instead of going out under a wrong length.
        if (encodeMessage(message).length() - 5 > 0xffff) {
            throw new IllegalArgumentException("Message is too long for one packet.");
        }
        put(message);
    }

    @Override
    protected void appendCache(Json message) {
        // An ack carries a tik and removes the matching queue entries instead of being cached.
        if (message.has(KEY_ACK)) {
            pruneQueue(message.get(KEY_ACK).toLong());
        } else {
            // Find ticket
            final long tok = extractTok(message);
            // Keeps the cache sorted by ticket; with tickets 3 and 7 cached, a 5 is inserted
            // between them.
            for (int i = 0; ; ++i) {
                if (i == cache.size()) {
                    cache.addLast(message);
                    break;
                } else {
                    final long cacheTok = extractTok(cache.get(i));
                    if (tok < cacheTok) {
                        cache.add(i, message);
                        break;
                    } else if (tok == cacheTok) {
                        // Replace message in cache
                        if (message.has(KEY_SET) && message.get(KEY_SET).toLong() != 0) {
                            // Without a nonzero set value the repeated ticket is discarded and the
                            // cached copy stays.
                            cache.set(i, message);
                        }
                        break;
                    }
                }
            }
        }
    }

    private long extractTok(Json message) {
        // Returns tok, else seq, else 0, so a message with neither sorts ahead of any message with
        // a positive ticket.
        if (message.has(KEY_TOK)) {
            return message.get(KEY_TOK).toLong();
        } else if (message.has(KEY_SEQ)) {
            return message.get(KEY_SEQ).toLong();
        }
        return 0;
    }

    private void pruneQueue(long tik) {
        for (int i = 0; i < queue.size();) {
            if (queue.get(i).has(KEY_TIK) && tik == queue.get(i).get(KEY_TIK).toLong()) {
                queue.remove(i);
                // Removing an entry before position shifts the unsent part left, so position drops
                // by one to keep pointing at the same next entry.
                if (i < position) {
                    --position;
                }
            } else {
                ++i;
            }
        }
    }

    @Override
    public void truncateQueue() {
        for (int i = 0; i < position;) {
            // Sent entries that have a tik stay until their ack prunes them, so a reconnect
            // resends them; sent entries without one are dropped at once.
            if (!queue.get(i).has(KEY_TIK)) {
                queue.remove(i);
                --position;
            } else {
                ++i;
            }
        }
    }

    @Override
    protected List<Json> getClearCache() {
        final List<Json> list = new LinkedList<>();
        while (!cache.isEmpty()) {
            final Json values = cache.getFirst();
            final long set = values.has(KEY_SET) ? values.get(KEY_SET).toLong() : 0;
            final long tok = values.has(KEY_TOK) ? values.get(KEY_TOK).toLong() : set;
            // A message with neither tok nor set skips the sequence checks and is delivered at
            // once.
            if (tok != 0 || set != 0) {
                // Do we have a reference ticket?
                if (initializing) {
                    if (set != 0) {
                        // First member of a new stream
                        sequence = set;
                        initializing = false;
                    } else {
                        // Until a set value starts a stream, the head message stays cached and
                        // delivery halts.
                        break;
                    }
                } else if (tok <= sequence) {
                    // Old history
                    cache.removeFirst();
                    continue;
                } else if (tok != sequence + 1) {
                    // Hole, halt!
                    break;
                } else {
                    // With sequence 5 and cached tickets 6, 7 and 9, tickets 6 and 7 are delivered
                    // and sequence becomes 7, while 9 stays until 8 arrives; an end field sets
                    // sequence to that value instead.
                    if (values.has(KEY_END)) {
                        sequence = values.get(KEY_END).toLong();
                    } else {
                        ++sequence;
                    }
                }
                if (tok == sequence + 1) {
                    ++sequence;
                }
            }
            list.add(values);
            cache.removeFirst();
        }
        // The progress listener runs once for each non-empty batch, after sequence has moved.
        if (progress != null && !list.isEmpty()) {
            progress.on();
        }
        return list;
    }

    private long lastProbe = 0;

    private void resetProbe() {
        int delay = 2000;
        // One fetch carrying the current sequence is queued 2 seconds after the link comes up,
        // provided it is still connected then.
        getEventLoop().post(delay, () -> {
            if (connected && lastProbe <= System.currentTimeMillis() + delay) {
                lastProbe = System.currentTimeMillis();
                Json fetch = new Json();
                fetch.set(KEY_FETCH, Long.toString(sequence));
                add(fetch);
            }
        });
    }

    long getSequence() {
        return sequence;
    }

    /**
     * onConnect sends the value held here as the fetch point of the bind.
     */
    void setSequence(final long sequence) {
        this.sequence = sequence;
    }

    void onProgress(final Progress progress) {
        this.progress = progress;
    }

    @FunctionalInterface
    public interface Progress {
        void on();
    }

}
