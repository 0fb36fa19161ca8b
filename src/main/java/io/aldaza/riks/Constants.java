/*
 * Shared constants for the key-sharing protocol: key, ID and tag sizes, the JSON field names and
 * values used in access requests and responses, the protocol version, and the names and format
 * versions of the on-disk cache and replay files.
 */
package io.aldaza.riks;

import io.aldaza.Version;

class Constants {
    static final int SYM_KEY_LENGTH_IN_BYTES    = 32;
    static final int KEY_ID_LENGTH_IN_BYTES     = 8;
    /**
     * 128 bits is a 16-byte authentication tag, used the same way by encrypt and decrypt.
     */
    static final int TAG_LENGTH_IN_BITS         = 128;

    static final String ACTION                  = "ACTION";
    static final String VERSION                 = "VERSION";
    static final String KEY_ID                  = "KEY_ID";
    static final String KEY_SPACE               = "KEY_SPACE";
    static final String SENDER                  = "SENDER";
    static final String DATA_CIPHER_TEXT        = "CIPHER_TEXT";
    static final String DATA_IP                 = "INTEGRITY_PROTECTED";
    static final String DATA_MUTABLE            = "MUTABLE";
    static final String NONCE                   = "NONCE";
    static final String KEY                     = "KEY";
    static final String SIGNATURE               = "SIGNATURE";
    static final String SYM_MSG                 = "SYM_MSG";
    static final String ACCESS_REQ              = "ACCESS_REQ";
    static final String ACCESS_RESP             = "ACCESS_RESP";
    static final String ACCESS_RESULT           = "RESULT";
    static final String RESULT_POS_VAL          = "GRANTED";
    static final String RESULT_NEG_VAL          = "DENIED";
    static final Version VERSION_VALUE          = new Version(3,2,0);
    /**
     * Sent as the VERSION field of every request and response, and signed as part of every
     * response.
     */
    static final String VERSION_STRING          = VERSION_VALUE.toString();

    static final String CACHE_FILE              = ".riks";
    static final byte CACHE_FILE_VERSION        = 2;
    static final String REPLAY_FILE             = ".replay";
    static final byte REPLAY_FILE_VERSION       = 1;

    /**
     * Only the major number must match. With 3.2.0 here, a peer at 3.0.5 is compatible and one at
     * 2.9.0 or 4.0.0 is not; null is never compatible.
     */
    static boolean isVersionCompatible(Version version) {
        return version != null && version.major == Constants.VERSION_VALUE.major;
    }
}
