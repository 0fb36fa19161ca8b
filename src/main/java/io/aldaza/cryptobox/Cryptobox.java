package io.aldaza.cryptobox;

import io.aldaza.FileStorage;
import io.aldaza.Filter;
import io.aldaza.Future;
import io.aldaza.AldazaException;
import io.aldaza.Inbox;
import io.aldaza.Json;
import io.aldaza.KDSException;
import io.aldaza.Log;
import io.aldaza.Notifier;
import io.aldaza.Storage;
import io.aldaza.outbox.Outbox;
import io.aldaza.util.Base64;
import io.aldaza.util.Hex;
import io.aldaza.util.SHA256;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.cert.CertificateException;
import java.util.function.Consumer;

/**
 * Cryptography objects.
 */
public class Cryptobox {
    /**
     * The user's unique identifier.
     */
    private final String uid;
    /**
     * The connection to the KDS
     */
    private final PublicKeyLookup publicKeyLookup;
    /**
     * The credentials for the user
     */
    private final Credentials credentials;
    /**
     * The connection to the message system.
     */
    private final Outbox outbox;
    /**
     * The cache containing previously used keys
     */
    private final PublicKeyCache cache;
    /**
     * The notifier to deliver messages to
     */
    private final Notifier notifier;


    /**
     * Creates a new object with a given account.
     *
     * @param uid The username
     * @param password The password for the user
     * @param config The configuration to use
     * @param storage The storage object on which to store key material
     * @throws IOException If an IO error occurred
     * @throws KDSException If something failed while registering
     * @throws CertificateException If something failed while parsing certificates
     */
    public Cryptobox(String uid, String password, Json config, Storage storage) throws IOException, KDSException, CertificateException {
        // This runs first, so bad configuration throws before any file, network or storage work
        // starts; it may also create the storage directory.
        Configuration.checkConfiguration(config);

        this.uid = uid;
        // Pseudonymize UID
        String address = getAddress(uid);

        // Root certificate
        String kdsRootCertificate = config.get(Configuration.KDS_ROOT_CERTIFICATE).toString();
        if (!CertificateParser.isPEM(kdsRootCertificate)) {
            // The configuration check has already confirmed this path is an existing file, but its
            // text is checked again here.
            kdsRootCertificate = new String(new FileStorage()
                    .open(kdsRootCertificate)
                    .read());
            if (!CertificateParser.isPEM(kdsRootCertificate)) {
                throw new IllegalArgumentException("KDS root certificate file does not contain a valid PEM.");
            }
        }

        this.publicKeyLookup = new PublicKeyLookup(
                config.get(Configuration.KDS_HOST).toString(),
                config.get(Configuration.KDS_PORT).toInt(),
                config.get(Configuration.KDS_API_KEY).toString(),
                CertificateParser.fromPEM(kdsRootCertificate));

        // This needs publicKeyLookup to exist already, because registering a new account goes
        // through it.
        this.credentials = initCredentials(storage, address, password);

        this.outbox = new Outbox(
                address,
                config.get(Configuration.MSG_HOST).toString(),
                config.get(Configuration.MSG_PORT).toInt(),
                config.get(Configuration.MSG_API_KEY).toString());

        // The cache file is protected with the same password as the credentials.
        this.cache = new PublicKeyCache(
                this.publicKeyLookup,
                config.get(Configuration.KDS_CACHE_EXPIRATION).toLong(),
                storage.open(Constants.CACHE_FILE),
                password);

        this.notifier = new Notifier();
        // Incoming messages are decrypted using the sender address from the options; failures are
        // only logged, and the notifier never sees them.
        this.outbox.attachInbox((data, options) -> decrypt(Json.parse(data), options.get(Constants.KEY_ORIGIN).toString())
                .then(decryptedData -> this.notifier.notify(decryptedData, options))
                .onError(Log::exception));
    }

    private Credentials initCredentials(Storage storage, String address, String password) throws KDSException, IOException {
        // Registration happens only when no credentials file exists. If the file exists, a wrong
        // password fails in load instead of creating a new registration.
        if (storage.exists(Constants.CREDENTIALS_FILE)) {
            return Credentials.load(storage.open(Constants.CREDENTIALS_FILE), password);
        } else {
            Credentials cryptoBoxCredentials = this.publicKeyLookup.registerAddress(address, password);
            cryptoBoxCredentials.save(storage.open(Constants.CREDENTIALS_FILE), password);
            return cryptoBoxCredentials;
        }
    }


    /**
     * Attach an inbox to receive and decrypt all messages from this user.
     *
     * @param inbox The inbox to deliver decrypted messages to.
     */
    public void attachInbox(Inbox inbox) {
        attachInbox(inbox, null);
    }

    /**
     * Attach an inbox to receive and decrypt messages from this user matching a filter.
     *
     * @param inbox  The inbox to deliver decrypted messages to.
     * @param filter The message filter.
     */
    public void attachInbox(Inbox inbox, Filter filter) {
        this.notifier.addInbox(inbox, filter);
    }

    /**
     * Remove an inbox and stop receiving messages sent to this inbox.
     *
     * @param inbox The inbox to remove
     */
    public void detachInbox(Inbox inbox) {
        detachInbox(inbox, null);
    }

    /**
     * Remove an inbox with a filter and stop receiving messages sent to this inbox.
     *
     * @param inbox  The inbox to remove.
     * @param filter The message filter for this inbox.
     */
    public void detachInbox(Inbox inbox, Filter filter) {
        this.notifier.removeInbox(inbox, filter);
    }

    /**
     * Start to receive messages.
     */
    public void start() {
        // History starts from the cache's saved ticket, and each new ticket is written back. This
        // must run before start so that stored messages are delivered.
        this.outbox.startHistory(this.cache.getTicket(), this.cache::updateTicket);
        this.outbox.start();
    }

    /**
     * Close the connection to the server.
     */
    public void close() {
        this.outbox.close();
    }

    /**
     * Encrypts a message to another user and push to the user.
     *
     * @param to      The recipient's user identifier.
     * @param message The message to send rather than the ciphertext.
     */
    public void put(String to, byte[] message) {
        put(to, message, null);
    }

    /**
     * Encrypts a message to another user with options and push to the user.
     *
     * @param to      The recipient's user identifier.
     * @param message The message to send rather than the ciphertext.
     * @param options Options to attach to the message.
     */
    public void put(String to, byte[] message, Json options) {
        put(to, message, options, null);
    }

    /**
     * Encrypts a message to another user with options and push to the user.
     *
     * @param to       The recipient's user identifier.
     * @param message  The message to send rather than the ciphertext.
     * @param options  Options to attach to the message.
     * @param callback Delivery callback; currently not used.
     */
    public void put(String to, byte[] message, Json options, Inbox callback) {
        put(to, message, options, callback, null);
    }

    /**
     * Encrypts a message to another user with options and push to the user.
     * The callbacks are currently not used.
     */
    public void put(String to, byte[] message, Json options, Inbox callback, Consumer<Exception> callbackError) {
        // Encryption errors are not reported, and options and callbacks are passed on unchanged to
        // the outbox.
        encrypt(to, message).then(encryptedData -> this.outbox.put(getAddress(to), encryptedData, options));
    }

    /**
     * Negotiates a shared session key with a recipient based on public non-ephemeral keys.
     * <p>
     * The keys are stored and will be used for all future encryption and decryption operations with the recipient.
     *
     * @param address The recipient.
     * @return The negotiated symmetric key.
     */
    private Future<byte[]> negotiate(String address) {
        // Addresses are hashes made by getAddress, never raw UIDs.
        if (address == null) {
            throw new IllegalArgumentException("Recipient cannot be null.");
        }
        Future<byte[]> result = new Future<>();
        // A missing or expired key is fetched again; if the fetch fails, result holds the error
        // and no stale key is used.
        if (!this.cache.getPublicNegotiationKeys().has(address) || this.cache.isExpired(address)) {
            try {
                this.cache.fetch(address);
            } catch (KDSException e) {
                result.set(e);
                return result;
            }
        }

        this.cache.getPublicNegotiationKeys().get(address)
                .then(publicNegotiationKey -> {
                    try {
                        // The shared key comes from this user's static private key and the peer's
                        // static public key, so it is the same for every message between the pair.
                        result.set(io.aldaza.util.Crypto.agree(
                                publicNegotiationKey,
                                this.credentials.getPrivateNegotiationKey()));
                    } catch (InvalidKeyException e) {
                        result.set(e);
                    }
                }).onError(result::set);
        return result;
    }

    /**
     * Encrypt a message to another user.
     * <p>
     * The encrypted payload will be on the form (encoded in JSON): <p>
     * <code>{ CIPHER_TEXT: base64(nonce | ciphertext), VERSION: protocol version }</code>
     *
     * @param to      The recipient.
     * @param message The message to encrypt.
     * @return The ciphertext
     */
    public Future<byte[]> encrypt(String to, byte[] message) {
        if (message == null) {
            throw new IllegalArgumentException("Payload cannot be null.");
        }
        Future<byte[]> result = new Future<>();
        // The recipient is hashed before the lookup, so the caller passes a plain UID.
        negotiate(getAddress(to)).then(symKey ->
                result.set(new Json() {{
                    set(Constants.CIPHER_TEXT, Base64.encode(Crypto.encrypt(message, symKey)));
                    set(Constants.PROTOCOL_VERSION, Constants.PROTOCOL_VERSION_NUMBER);
                }}.toUTF8()))
                .onError(result::set);
        return result;
    }

    /**
     * Decrypt a message from another user.
     *
     * @param from The sender of the message.
     * @param data The ciphertext to decrypt.
     * @return The decrypted plain text.
     */
    public Future<byte[]> decrypt(String from, byte[] data) {
        // The sender UID is hashed here; the inbox path passes an address that is already hashed
        // and calls the private overload directly.
        return decrypt(Json.parse(data), getAddress(from));
    }

    private Future<byte[]> decrypt(Json message, String address) {
        if (!message.has(Constants.CIPHER_TEXT)) {
            return new Future<>(new AldazaException("Missing ciphertext in payload."));
        }
        // Payload must contain a protocol version
        if (!message.has(Constants.PROTOCOL_VERSION)) {
            return new Future<>(new AldazaException("Missing decrypt protocol version in payload."));
        }
        // Only the current protocol version is supported
        if (!message.get(Constants.PROTOCOL_VERSION).toString().equals(Constants.PROTOCOL_VERSION_NUMBER)) {
            return new Future<>(
                    new AldazaException(
                            "Mismatch in decrypt protocol version. " +
                                    "(Received encrypted message using protocol %s, expected %s.)",
                            message.get(Constants.PROTOCOL_VERSION).toString(),
                            Constants.PROTOCOL_VERSION_NUMBER));
        }
        Future<byte[]> result = new Future<>();
        negotiate(address).then(symKey ->
                result.set(Crypto.decrypt(
                        Base64.decode(message.get(Constants.CIPHER_TEXT).toString()),
                        symKey,
                        message.get(Constants.PROTOCOL_VERSION).toString())))
                .onError(result::set);
        return result;
    }

    /**
     * Get a signature for the given data.
     *
     * @param data The data to sign.
     */
    public byte[] sign(byte[] data) {
        try {
            return Crypto.sign(data, this.credentials.getSigningKey());
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Validate that the data was signed by the user.
     *
     * @param data The signed data.
     * @param signature The signature for the data
     * @param uid The user that is thought to have signed the data
     */
    public boolean verify(byte[] data, byte[] signature, String uid) throws KDSException {
        try {
            String address = getAddress(uid);
            // Verification keys are fetched on a miss or once expired. A KDS failure propagates to
            // the caller as KDSException.
            if (!this.cache.getVerificationKeys().has(address) || this.cache.isExpired(address)) {
                this.cache.fetch(address);
            }
            return Crypto.verify(data, signature, this.cache.getVerificationKeys().get(address).get());
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    public String getUID() {
        return this.uid;
    }

    /**
     * Pseudonymize a user identifier. (NOT suitable for salted passwords)
     *
     * @param uid The user identifier to hash.
     * @return A unique, deterministic address (hexadecimal string).
     */
    private static String getAddress(String uid) {
        // The address is hex-encoded SHA-256, so it is always 64 lowercase-independent hex
        // characters with no salt: the same UID always gives the same address.
        return Hex.encode(SHA256.hash(uid.getBytes(StandardCharsets.UTF_8)));
    }
}
