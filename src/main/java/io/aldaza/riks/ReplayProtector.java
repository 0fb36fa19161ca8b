package io.aldaza.riks;

import io.aldaza.Log;
import io.aldaza.Storage;
import io.aldaza.Worker;
import io.aldaza.util.HmacSHA1;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Tracks recently seen nonces per key ID to reject replays. All map access goes through
 * synchronized methods because HashMap is not thread-safe.
 */
class ReplayProtector implements Serializable {
    private final int windowSize;
    private final Map<String, ReplayWindow> replayWindows = new HashMap<>();
    private final Worker fileWorker = new Worker();
    private final Storage.Stream file;
    private final Function<byte[], byte[]> hasher;


    ReplayProtector(int windowSize, Storage.Stream file, String password) throws IOException {
        this.windowSize = windowSize;
        this.file = file;

        // Builds an HMAC-SHA1 keyed with the UTF-8 bytes of the password.
        this.hasher = (data) -> HmacSHA1.hash(data, password.getBytes(StandardCharsets.UTF_8));

        // An empty backing file is treated as new storage.
        if (file.size() == 0) {
            create();
        } else {
            load();
        }
    }

    private void create() {

    }

    private void load() {

    }



    private void addWindow(String keyID) {
        replayWindows.put(keyID, new ReplayWindow());
        fileWorker.async(() -> {

        });
    }


    /**
     * Creates the key's window the first time the key ID is seen.
     */
    synchronized void check(String keyID, Nonce nonce) throws NonceReplayedException, NonceOutsideReplayWindowException {
        if (!replayWindows.containsKey(keyID)) {
            addWindow(keyID);
        }
        replayWindows.get(keyID).check(nonce);
    }

    synchronized void reset() {
        for (ReplayProtector.ReplayWindow window : replayWindows.values()) {
            window.reset();
        }
    }

    synchronized void reset(String keyID) {
        if (replayWindows.containsKey(keyID)) {
            replayWindows.get(keyID).reset();
        }
    }

    /**
     * A ring of windowSize flags indexed by nonce % windowSize. It covers nonces in (windowHead -
     * windowSize, windowHead].
     */
    private class ReplayWindow {
        Nonce currentNonce;
        final boolean[] window;
        long fileIndex = -1;
        long windowHead = 0;


        ReplayWindow() {
            this.currentNonce = new Nonce();
            this.window = new boolean[windowSize];

            try {
                // Records the current end of the file. The value stays -1 if the size cannot be
                // read.
                this.fileIndex = file.size();
            } catch (IOException e) {
                Log.exception(e);
            }
        }

        void check(Nonce nonce) throws NonceReplayedException, NonceOutsideReplayWindowException {
            int fromIndex = (int)( (currentNonce.getLong() + 1) % windowSize );
            int toIndex = (int)( nonce.getLong() % windowSize );

            // A nonce beyond the head moves the window forward, clearing the slots it passes so
            // stale flags cannot mark fresh nonces as replayed. A nonce equal to the head is
            // checked as already in range.
            if (nonce.getLong() > windowHead) {
                if (nonce.getLong() < windowHead + windowSize) {
                    if (toIndex > fromIndex) {
                        updateWindow(fromIndex, toIndex, false);
                    } else {
                        // Split in two parts
                        updateWindow(fromIndex, windowSize, false);
                        updateWindow(0, toIndex,false);
                    }
                } else {
                    // Nonce greater than head by more than the size of the window, reset everything!
                    updateWindow(0, window.length, false);
                }
                updateWindowHead(nonce.getLong());
            } else {
                // For example, with size 64 and head 100, nonce 36 is rejected as too old, while
                // nonces 37 to 100 are checked against their slot.
                if (nonce.getLong() + windowSize <= windowHead) {
                    throw new NonceOutsideReplayWindowException();
                } else {
                    if (window[toIndex])
                        throw new NonceReplayedException();
                }
            }

            // Marks the accepted nonce's slot last, after the window has been advanced or checked.
            updateWindow(toIndex, toIndex+1, true);
        }

        void updateWindow(int fromIndex, int toIndex, boolean state) {
            Arrays.fill(window, fromIndex, toIndex, state);

            fileWorker.async(() -> {

            });
        }

        void updateWindowHead(long windowHead) {
            this.windowHead = windowHead;

            fileWorker.async(() -> {

            });
        }

        void reset() {
            Arrays.fill(window, 0, windowSize, false);
            currentNonce = new Nonce();
        }
    }
}
