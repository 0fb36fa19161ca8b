package io.aldaza.cryptobox;

/**
 * These key names and paths must match what the KDS and stored payloads use; renaming any of them
 * breaks compatibility.
 */
abstract class Constants {
    /**
     * The length (in bytes) of a nonce for authenticated encryption.
     */
    static final int NONCE_LENGTH_IN_BYTES = 32;
    /**
     * The length (in bits) of a MAC tag for authenticated encryption.
     */
    static final int TAG_LENGTH_IN_BITS = 128;

    /**
     * Key of the ciphertext in the encrypted payload.
     */
    static final String CIPHER_TEXT = "CIPHER_TEXT";

    /**
     * Key of the version identifier inserted into the payload to allow for protocol changes.
     */
    static final String PROTOCOL_VERSION = "VERSION";
    /**
     * The version identifier inserted into the payload to allow for protocol changes.
     */
    static final String PROTOCOL_VERSION_NUMBER = "1.0.0";

    /**
     * This is the options key that holds the sender when messages arrive through the outbox.
     */
    static final String KEY_ORIGIN = "origin";

    /**
     * URL path to get the information about a recipient.
     */
    static final String GET_ADDRESS_INFO_PATH = "pki/getUIDInfo";
    /**
     * URL path to add tokens to an account.
     */
    static final String ADD_TOKEN_PATH = "pki/addToken";
    /**
     * URL path to register an account for the user.
     */
    static final String REGISTER_ADDRESS_PATH = "pki/registerUser";
    /**
     * URL path to revoke a certificate for an account.
     */
    static final String REVOKE_CERTIFICATE_PATH = "pki/revokeCertificate";

    /**
     * Key that identifies an address in a KDS HTTP request.
     */
    static final String ADDRESS = "uid";
    /**
     * Key that identifies a certificate in a KDS HTTP request.
     */
    static final String KDS_CERTIFICATE = "kdc";
    /**
     * Key that identifies a CSR in a KDS HTTP request.
     */
    static final String REGISTER_ADDRESS_CSR = "csr";
    /**
     * Key that identifies a client certificate in a KDS HTTP request.
     */
    static final String USER_CERTIFICATE = "crt";
    /**
     * Key that identifies a public exchange key in a KDS HTTP request.
     */
    static final String ENCRYPTION_KEY = "eck";
    /**
     * Key that identifies an exchange key's signature in a KDS HTTP request.
     */
    static final String ENCRYPTION_KEY_SIGNATURE = "ecks";
    /**
     * Key that identifies an API key in a KDS HTTP request.
     */
    static final String API_KEY = "apikey";
    /**
     * Key that identifies the revocation password in a KDS HTTP request.
     */
    static final String REVOCATION_PASS = "revpass";

    static final String OK_RESPONSE = "OK";
    static final String ERROR_KEY = "error";

    /**
     * These file names are opened relative to the storage object given to Cryptobox.
     */
    static final String CREDENTIALS_FILE = ".key";
    static final String CACHE_FILE = ".pep";
    /**
     * This is the format version byte for the public key cache file.
     */
    static final byte CACHE_FILE_VERSION = 0x2;
}
