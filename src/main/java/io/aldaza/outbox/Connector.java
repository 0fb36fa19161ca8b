/*
 * Owns one TLS WebSocket client and one EventLoop thread. Socket callbacks are turned into
 * listener calls that run on that loop, so listener code and socket writes run on the loop thread
 * rather than on the socket library's threads. The constructor builds the socket and starts the
 * loop. connect, write and close each move onto the loop before touching the socket, and write
 * reports the outcome of a send through a Callback on the loop thread.
 */
package io.aldaza.outbox;

import io.aldaza.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

class Connector {

    private final EventLoop loop = new EventLoop();
    private final IOListener listener;
    private final WebSocketClient socket;
    /**
     * True once the first connect has run, so every later call takes the reconnect path.
     */
    private boolean started = false;

    Connector(String host, int port, IOListener listener) {
        this.listener = listener;
        try {
            this.socket = new WebSocketClient(new URI(String.format("wss://%s:%d", host, port))) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    loop.post(listener::onConnect);
                }

                @Override
                public void onMessage(String message) {
                    loop.post(() -> listener.onInput(message));
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    // The socket close is queued on the loop ahead of onDrop, so the listener's
                    // reconnect follows the close.
                    doClose();
                    loop.post(listener::onDrop);
                }

                @Override
                public void onError(Exception e) {
                    Log.exception(e);
                }
            };
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null arguments make the context use the platform's default key managers, trust
            // managers and random source.
            sslContext.init(null, null, null);
            this.socket.setSocket(sslContext.getSocketFactory().createSocket());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new RuntimeException("TLS is not supported.");
        } catch (IOException e) {
            throw new RuntimeException("Failed to create TLS socket.");
        }
        // runInBackground starts only one thread, so every later post lands on this single loop
        // thread.
        this.loop.runInBackground();
    }

    EventLoop getEventLoop() {
        return loop;
    }

    void connect() {
        loop.runOrPost(() -> {
            // A WebSocketClient connects only once; every later try goes through reconnect, which
            // closes the previous socket first, so reconnecting never leaves two sockets open.
            if (!started) {
                started = true;
                socket.connect();
            } else {
                socket.reconnect();
            }
        });
    }

    void write(final String message, final Callback callback) {
        loop.runOrPost(() -> {
            try {
                socket.send(message);
                // The callback gets null on success or the thrown exception, and runs on the loop
                // thread whether this call ran inline or was posted.
                callback.invoke(null);
            } catch (Exception e) {
                callback.invoke(e);
            }
        });
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void close() {
        doClose();
        getEventLoop().exit();
    }

    private void doClose() {
        loop.runOrPost(() -> socket.close());
    }

    @FunctionalInterface
    public interface Callback {
        void invoke(final Throwable e);
    }

}
