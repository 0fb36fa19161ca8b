package io.aldaza.outbox;

import io.aldaza.Filter;
import io.aldaza.Inbox;
import io.aldaza.Json;
import io.aldaza.Log;
import io.aldaza.Notifier;

import java.util.UUID;
import java.util.function.Consumer;

import static io.aldaza.outbox.Constants.*;

/**
 * An Outbox instance is used for sending data to the message service. It connects to the message
 * service when the {@link Outbox#start()} method is called and maintains the connection until the {@link Outbox#close()}
 * method is called. It automatically reconnects when the connection is dropped.
 * <p>
 * To restore message history, call the {@link Outbox#startHistory()} method.
 * <p>
 * To receive response data from a recipient, an {@link Inbox} must be used together with this class.
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public class Outbox {
    // Savepoint values for the history API; the plain startHistory uses HIST_TICKET_NO.
    public final static long HIST_TICKET_NO = 0;
    public final static long HIST_TICKET_YES = 1;

    private final APIClient apiClient;
    private final Messenger messenger;
    private final Notifier notifier;
    private final String address;
    // Random per-instance id sent with every put, with the dashes removed.
    private final String id = UUID.randomUUID().toString().replace("-", "");
    private Consumer<Long> persistSavepoint = null;
    // Ticket counter for put; it starts at 1 and is never reset for this instance.
    private long nextTik = 1;

    /**
     * Creates a new instance of Outbox and initializes all its members.
     *
     * @param address the user address.
     * @param host the message service host.
     * @param port the message service port.
     * @param apiKey the public and private API keys (64 characters).
     */
    public Outbox(final String address, final String host, final int port, final String apiKey) {
        if (null == address) {
            throw new IllegalArgumentException("address cannot be null.");
        }
        if (null == host) {
            throw new IllegalArgumentException("host cannot be null.");
        }
        // Range check allows 0 through 65535 inclusive.
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("port must be between 0 and 65535.");
        }
        if (null == apiKey) {
            throw new IllegalArgumentException("apiKey cannot be null.");
        } else if (apiKey.length() != 64) {
            throw new IllegalArgumentException("apiKey is not a valid API key.");
        }
        this.address = address;
        this.notifier = new Notifier();
        this.messenger = new Messenger(notifier, host, port, apiKey, address);
        this.apiClient = new APIClient(notifier, host, port, apiKey, address);
        // After every delivered batch, the current sequence is passed to the savepoint callback,
        // if one is set.
        this.messenger.onProgress(() -> {
            if (null != persistSavepoint) {
                persistSavepoint.accept(messenger.getSequence());
            }
        });
    }

    /**
     * Attach an inbox that will receive all incoming responses regardless of sender identity.
     *
     * @param inbox the inbox to receive the incoming responses.
     */
    public void attachInbox(final Inbox inbox) {
        attachInbox(inbox, null);
    }

    /**
     * Attach an inbox with a message filter that will receive all incoming responses.
     *
     * @param inbox the inbox to receive the incoming responses.
     * @param filter a function that returns <code>true</code> when the message should be accepted and
     *              <code>false</code> otherwise.
     */
    public void attachInbox(final Inbox inbox, final Filter filter) {
        if (null == inbox) {
            throw new IllegalArgumentException("Inbox must not be null.");
        }
        Log.debug("Attaching inbox");
        notifier.addInbox(inbox, filter);
    }

    /**
     * Removes all references to an inbox previously attached with the {@link Outbox#attachInbox(Inbox, Filter)}
     * method.
     *
     * @param inbox the inbox to detach.
     */
    public void detachInbox(final Inbox inbox) {
        detachInbox(inbox, null);
    }

    /**
     * Removes a reference to an inbox and filter that was previously attached with the
     * {@link Outbox#attachInbox(Inbox, Filter)} method.
     *
     * @param inbox the inbox to detach.
     * @param filter a filter previously passed to the {@link Outbox#attachInbox(Inbox, Filter)} method.
     */
    public void detachInbox(final Inbox inbox, final Filter filter) {
        if (null == inbox) {
            throw new IllegalArgumentException("Inbox must not be null.");
        }
        Log.debug("Detaching inbox");
        notifier.removeInbox(inbox, filter);
    }

    /**
     * Initiates the connection to the message service.
     */
    public void start() {
        Log.info("Outbox resuming work");
        // Both transports start their connection loops asynchronously on their own event loops.
        apiClient.start();
        messenger.start();
    }

    /**
     * Releases the connection to the message service.
     */
    public void close() {
        Log.info("Outbox resigning temporarily");
        apiClient.stop();
        messenger.stop();
    }

    /**
     * Sets the history savepoint to {@link #HIST_TICKET_NO}.
     */
    public void startHistory() {
        startHistory(HIST_TICKET_NO, null);
    }

    /**
     * Sets the history savepoint to continue from.
     *
     * @param savepoint a previous message ticket or one of HIST_TICKET_ objects.
     */
    public void startHistory(final long savepoint) {
        startHistory(savepoint, null);
    }

    /**
     * Sets the history savepoint to continue from.
     *
     * @param savepoint a previous message ticket.
     * @param storeSavepoint a function that is called with the current savepoint whenever messages are received.
     */
    public void startHistory(final long savepoint, final Consumer<Long> storeSavepoint) {
        // Sets the sequence directly, so it should be called before start to avoid racing with
        // delivery.
        messenger.setSequence(savepoint);
        persistSavepoint = storeSavepoint;
    }

    /**
     * Stops passing savepoints to the function given to {@link Outbox#startHistory(long, Consumer)}.
     */
    public void stopHistory() {
        persistSavepoint = null;
    }

    /**
     * Send a message to the specified recipient.
     *
     * @param to recipient address.
     * @param payload any form of byte payload.
     */
    public void put(final String to, final byte[] payload) {
        put(to, payload, null, null);
    }

    /**
     * Send a message to the specified recipient.
     *
     * @param to recipient address.
     * @param payload any form of byte payload.
     * @param options a {@link Json} object with message options.
     */
    public void put(final String to, final byte[] payload, final Json options) {
        put(to, payload, options, null);
    }

    /**
     * Send a message to the specified recipient. Responses to this message are delivered to the given inbox.
     *
     * @param to recipient address.
     * @param payload any form of byte payload.
     * @param options a {@link Json} object with message options.
     * @param inbox a {@link Inbox} object to receive responses exclusively for this message.
     */
    public void put(final String to, final byte[] payload, final Json options, final Inbox inbox) {
        if (null == to) {
            throw new IllegalArgumentException("Recipient address must not be null.");
        }
        if (null == payload) {
            throw new IllegalArgumentException("Payload must not be null.");
        }
        // A caller-supplied options object is changed in place: target, id and tik are written
        // into it.
        final Json finalOptions = null == options ? new Json() : options;
        Log.debug("Putting message to: %s.", to);
        final long tik = nextTik++;
        finalOptions.set(KEY_TARGET, to);
        finalOptions.set(KEY_ID, id);
        finalOptions.set(KEY_TIK, Long.toString(tik));
        if (null != inbox) {
            // The inbox is attached for good with a filter on responses whose re field equals this
            // tik; it is not detached afterwards.
            attachInbox(inbox, (response, headers) ->
                    headers.has(KEY_RE) && tik == headers.get(KEY_RE).toLong());
        }
        messenger.add(payload, finalOptions);
    }

    /**
     * Returns the user address.
     */
    public String getAddress() {
        return address;
    }

}
