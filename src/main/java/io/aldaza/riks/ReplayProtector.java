/*
 * Rejects reused or too-old nonces for each key ID, using a sliding window of seen-flags. Every
 * window is saved to a file protected by HMAC-SHA1 keyed with a password. On construction the file
 * either gets a new header or is read back and verified entry by entry. Each change to a window
 * captures the full entry and queues its write on a file worker, so callers do not write the file
 * themselves; check and reset are synchronized on the protector.
 */
package io.aldaza.riks;

import io.aldaza.Data;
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

class ReplayProtector implements Serializable {
    private final int windowSize;
    private final Map<String, ReplayWindow> replayWindows = new HashMap<>();
    private final Worker fileWorker = new Worker();
    private final Storage.Stream file;
    private final Function<byte[], byte[]> hasher;


    ReplayProtector(int windowSize, Storage.Stream file, String password) throws IOException {
        this.windowSize = windowSize;
        this.file = file;

        // The password is the HMAC key for the header and for every entry, so a file loads only
        // with the password it was written with.
        this.hasher = (data) -> HmacSHA1.hash(data, password.getBytes(StandardCharsets.UTF_8));

        // An empty file is treated as new. Any other content must pass every version and hash
        // check, or construction fails with an IOException.
        if (file.size() == 0) {
            create();
        } else {
            load();
        }
    }

    /**
     * Header: the file version (1) and its HMAC (20). The entries follow it.
     */
    private void create() throws IOException {
        byte[] fileVersion = new byte[]{Constants.REPLAY_FILE_VERSION};
        file.seek(0);
        file.write(fileVersion);
        file.write(hasher.apply(fileVersion));
        file.flush();
    }

    /**
     * An entry per key ID: key ID length (4), key ID, window head (8), a byte per slot of the
     * window and the HMAC of all these (20).
     */
    private void load() throws IOException {
        file.seek(0);
        byte[] fileVersion = file.read(1);
        // The version byte is checked before the header HMAC, so a file in another format reports
        // the version problem first.
        if (fileVersion[0] != Constants.REPLAY_FILE_VERSION) {
            throw new IOException("Couldn't load replay file: Incompatible file version.");
        }
        if (!Arrays.equals(file.read(20), hasher.apply(fileVersion))) {
            throw new IOException("Couldn't load replay file: Header hash doesn't match.");
        }
        // Entries lie back to back up to the end of the file; each one starts where the previous
        // entry's HMAC ends.
        while (file.pos() < file.size()) {
            long fileIndex = file.pos();
            byte[] keyIDLength = file.read(4);
            byte[] keyID = file.read(Data.toInt(keyIDLength));
            byte[] windowHead = file.read(8);
            // The flag count is not stored in the file, so the window size given now must be the
            // one the file was written with. Otherwise every boundary after the first entry's
            // flags is read at the wrong place.
            byte[] flags = file.read(windowSize);
            if (!Arrays.equals(file.read(20), hasher.apply(Data.concat(keyIDLength, keyID, windowHead, flags)))) {
                throw new IOException("Couldn't load replay file: Entry hash doesn't match.");
            }
            ReplayWindow window = new ReplayWindow(new String(keyID, StandardCharsets.UTF_8));
            // Knowing where the entry begins lets later updates overwrite it in place instead of
            // appending.
            window.fileIndex = fileIndex;
            window.windowHead = Data.toLong(windowHead);
            for (int i = 0; i < windowSize; i++) {
                window.window[i] = flags[i] != 0;
            }
            replayWindows.put(window.keyID, window);
        }
    }

    /**
     * The window can be used from memory at once; only its place in the file and its first write
     * are left to the worker.
     */
    private void addWindow(String keyID) {
        ReplayWindow window = new ReplayWindow(keyID);
        replayWindows.put(keyID, window);
        byte[] entry = window.entry();
        fileWorker.async(() -> {
            try {
                // The entry goes at the end of the file as it is once the writes queued before it
                // are done.
                window.fileIndex = file.size();
            } catch (IOException e) {
                Log.exception(e);
            }
            window.write(entry);
        });
    }


    /**
     * A key ID seen for the first time gets an empty window with head 0, so its first nonce, 0
     * included, is accepted.
     */
    synchronized void check(String keyID, Nonce nonce) throws NonceReplayedException, NonceOutsideReplayWindowException {
        if (!replayWindows.containsKey(keyID)) {
            addWindow(keyID);
        }
        replayWindows.get(keyID).check(nonce);
    }

    /**
     * Clears every window and sets every head back to 0, so all nonces seen before are accepted
     * again.
     */
    synchronized void reset() {
        for (ReplayWindow window : replayWindows.values()) {
            window.reset();
        }
    }

    synchronized void reset(String keyID) {
        if (replayWindows.containsKey(keyID)) {
            replayWindows.get(keyID).reset();
        }
    }

    private class ReplayWindow {
        final String keyID;
        final boolean[] window;
        /**
         * Set by load, or by addWindow's queued write, before the entry is written.
         */
        long fileIndex = -1;
        long windowHead = 0;


        ReplayWindow(String keyID) {
            this.keyID = keyID;
            this.window = new boolean[windowSize];
        }

        void check(Nonce nonce) throws NonceReplayedException, NonceOutsideReplayWindowException {
            // The window is a ring in which nonce n uses slot n % windowSize; fromIndex is the
            // slot just after the current head.
            int fromIndex = (int)( (windowHead + 1) % windowSize );
            int toIndex = (int)( nonce.getLong() % windowSize );

            // A nonce ahead of the head moves the window forward. For windowSize 8 and head 5,
            // nonce 7 clears slot 6 for the skipped nonce 6, makes 7 the head and marks slot 7.
            if (nonce.getLong() > windowHead) {
                if (nonce.getLong() < windowHead + windowSize) {
                    if (toIndex >= fromIndex) {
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
                // For windowSize 8 and head 20, nonce 12 is rejected as too old, while 13 to 20
                // are checked against their slots. The head itself lies inside the window, so
                // repeating it counts as a replay.
                if (nonce.getLong() + windowSize <= windowHead) {
                    throw new NonceOutsideReplayWindowException();
                } else {
                    if (window[toIndex])
                        throw new NonceReplayedException();
                }
            }

            // The nonce's slot is marked after any clearing. The clearing ranges stop before
            // toIndex, so they never erase this mark.
            updateWindow(toIndex, toIndex+1, true);
        }

        void updateWindow(int fromIndex, int toIndex, boolean state) {
            Arrays.fill(window, fromIndex, toIndex, state);

            // The entry is built now, on the caller's thread, so each queued write carries the
            // window as it was at this update.
            byte[] entry = entry();
            fileWorker.async(() -> {
                write(entry);
            });
        }

        void updateWindowHead(long windowHead) {
            this.windowHead = windowHead;

            byte[] entry = entry();
            fileWorker.async(() -> {
                write(entry);
            });
        }

        /**
         * Queues two writes: the cleared flags with the old head, then the same entry with head 0.
         */
        void reset() {
            updateWindow(0, windowSize, false);
            updateWindowHead(0);
        }

        /**
         * The whole entry as the window is now, with its HMAC.
         */
        byte[] entry() {
            byte[] keyIDBytes = keyID.getBytes(StandardCharsets.UTF_8);
            byte[] flags = new byte[windowSize];
            for (int i = 0; i < windowSize; i++) {
                flags[i] = (byte) (window[i] ? 1 : 0);
            }
            byte[] data = Data.concat(Data.fromInt(keyIDBytes.length), keyIDBytes, Data.fromLong(windowHead), flags);
            return Data.concat(data, hasher.apply(data));
        }

        /**
         * Runs on the file worker, after the entry's place was set by addWindow or load.
         */
        void write(byte[] entry) {
            try {
                // Overwrites the entry in place. An entry's length never changes, because its key
                // ID and the window size are fixed, so neighbouring entries are untouched.
                file.seek(fileIndex);
                file.write(entry);
                file.flush();
            } catch (IOException e) {
                Log.exception(e);
            }
        }
    }
}
