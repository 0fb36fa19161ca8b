/*
 * A 32-bit unsigned message counter held in a long, handed out by increment and exchanged as 4
 * big-endian bytes. increment returns the current value and advances the counter, running an
 * optional listener so the new value can be saved. Once the counter reaches its maximum, increment
 * throws NonceExpiredException instead.
 */
package io.aldaza.riks;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Nonce implements Comparable<Nonce>, Serializable {
    /**
     * 2^32 - 1 = 4294967295, the largest unsigned 32-bit value.
     */
    private static final long MAX_NONCE = (long) Math.pow(2, Integer.SIZE) - 1;

    private long nonce;
    private Runnable onChange = null;


    Nonce() {
        this.nonce = 0;
    }

    private Nonce(long nonce) {
        if (this.nonce < MAX_NONCE) {
            this.nonce = nonce;
        } else {
            throw new IllegalArgumentException(String.format("%d is not a valid nonce.", nonce));
        }
    }

    Nonce(byte[] nonce) {
        if (nonce.length != Integer.BYTES)
            throw new IllegalArgumentException("Nonces must be " + Integer.BYTES + " bytes.");

        // Masking the signed int keeps the value unsigned: bytes FF FF FF FF read as -1 as an int
        // and as 4294967295 after the mask.
        this.nonce = ByteBuffer.allocate(Integer.BYTES)
                .order(ByteOrder.BIG_ENDIAN)
                .put(nonce)
                .getInt(0) & 0xFFFFFFFFL;
    }

    synchronized Nonce increment() throws NonceExpiredException {
        if (nonce < MAX_NONCE) {
            // Post-increment: the copy carries the old value, so a new Nonce hands out 0 first.
            // Values up to MAX_NONCE - 1 are handed out, and the call after that throws.
            Nonce copy = new Nonce(nonce++);
            if (onChange != null) onChange.run();
            return copy;
        } else {
            throw new NonceExpiredException();
        }
    }

    void onChange(Runnable onChange) {
        this.onChange = onChange;
    }

    synchronized byte[] getBytes() {
        return ByteBuffer.allocate(Integer.BYTES)
                .order(ByteOrder.BIG_ENDIAN)
                .putInt((int)(nonce & 0xFFFFFFFFL))
                .array();
    }

    synchronized long getLong() {
        return nonce;
    }

    @Override
    public boolean equals(Object rhs) {
        return rhs instanceof Nonce && nonce == ((Nonce) rhs).nonce;
    }

    @Override
    public int compareTo(Nonce rhs) {
        return Long.compare(nonce, rhs.nonce);
    }
}
