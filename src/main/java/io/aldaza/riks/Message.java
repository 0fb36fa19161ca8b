/*
 * Holds the three byte-array parts of a message, named secret, immutable and mutable. Any null
 * part becomes an empty array, so the getters never return null.
 */
package io.aldaza.riks;

public class Message {
    private final byte[] secret;
    private final byte[] immutable;
    private final byte[] mutable;

    public Message(byte[] secret) {
        this(secret, null, null);
    }

    public Message(byte[] secret, byte[] immutable) {
        this(secret, immutable, null);
    }

    public Message(byte[] secret, byte[] immutable, byte[] mutable) {
        this.secret     = secret != null    ? secret : new byte[0];
        this.immutable  = immutable != null ? immutable : new byte[0];
        this.mutable    = mutable != null   ? mutable : new byte[0];
    }

    /**
     * The stored array itself is returned, so changes the caller makes show up in this message.
     */
    public byte[] getSecretData() {
        return secret;
    }

    public byte[] getImmutableData() {
        return immutable;
    }

    public byte[] getMutableData() {
        return mutable;
    }

}
