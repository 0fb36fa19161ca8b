/*
 * Exchanges symmetric keys between users over the cryptobox messaging channel. A requester records
 * which user it asked and sends an access request. The owner answers with a local key, or relays
 * an external key if relaying is enabled, but only when the whitelist allows the requester;
 * otherwise it sends a signed denial. Incoming responses are checked field by field, matched
 * against the pending request, checked for version and verified by signature. Only then is the
 * key, or a DeniedException, stored in the external key cache. The requests map links sendRequest
 * to onResponse.
 */
package io.aldaza.riks;

import io.aldaza.Future;
import io.aldaza.AldazaException;
import io.aldaza.Json;
import io.aldaza.Log;
import io.aldaza.Version;
import io.aldaza.cryptobox.Cryptobox;
import io.aldaza.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static io.aldaza.riks.Constants.*;

class KeySharer {
    private final Cryptobox cryptobox;
    private final SymKeyCache cache;
    private final Whitelist whitelist;
    /**
     * When false, only keys in the local cache are handed out; keys received from other users are
     * never passed on.
     */
    private final boolean keyRelayEnabled;
    /**
     * The user asked for each key ID requested, until a verified answer from that user is taken.
     */
    private final Map<String, String> requests = new ConcurrentHashMap<>();


    KeySharer(Cryptobox cryptobox, SymKeyCache cache, Whitelist whitelist, boolean keyRelayEnabled) {
        this.cryptobox          = cryptobox;
        this.cache              = cache;
        this.whitelist          = whitelist;
        this.keyRelayEnabled    = keyRelayEnabled;

        // Each incoming payload is decoded as UTF-8 JSON and handed to onMessage; the cryptobox
        // options are ignored.
        cryptobox.attachInbox((payload, options) -> onMessage(Json.parse(new String(payload, StandardCharsets.UTF_8))));
    }


    void sendRequest(String keyID, String ownerUID) {
        // Recorded before the request is sent, so a response that arrives at once already finds
        // its pending entry. A second request for the same key ID replaces the user asked.
        requests.put(keyID, ownerUID);
        Json request = new Json() {{
            set(ACTION, ACCESS_REQ);
            set(VERSION, VERSION_STRING);
            set(KEY_ID, keyID);
            set(SENDER, cryptobox.getUID());
        }};

        cryptobox.put(ownerUID, request.toUTF8());
    }


    private void onMessage(Json message) {
        try {
            // Actions other than a request or a response are ignored. Any exception thrown while
            // handling, such as a rejected response, is only logged, so the sender gets no error
            // back.
            switch (message.get(ACTION).toString()) {
                case ACCESS_REQ:
                    onRequest(message);
                    break;
                case ACCESS_RESP:
                    onResponse(message);
                    break;
            }
        } catch (Exception e) {
            Log.error(e.getMessage());
        }
    }


    private void onRequest(Json message) {
        // A request lacking either field gets no answer at all, not even a denial.
        if (!message.has(KEY_ID) || !message.has(SENDER))
            return;

        String keyID        = message.get(KEY_ID).toString();
        String requesterUID = message.get(SENDER).toString();
        SymKey key;

        // Local keys take priority over external keys with the same ID. Each branch asks the
        // whitelist about the key's space and ID before granting.
        if (cache.getLocalKeys().has(keyID)) {
            key = cache.getLocalKeys().get(keyID).get();

            if (verifyRequest(key, requesterUID).get()) {
                sendPositiveResponse(key, requesterUID);
            } else {
                sendNegativeResponse(keyID, requesterUID);
            }
        } else if (keyRelayEnabled) {
            if (cache.getExternalKeys().has(keyID)) {
                key = cache.getExternalKeys().get(keyID).get();

                if (verifyRequest(key, requesterUID).get()) {
                    sendPositiveResponse(key, requesterUID);
                } else {
                    sendNegativeResponse(keyID, requesterUID);
                }
            } else {
                sendNegativeResponse(keyID, requesterUID);
            }
        } else {
            sendNegativeResponse(keyID, requesterUID);
        }
    }


    /**
     * The whitelist decides per requester, key space and key ID; the caller resolves the returned
     * Future.
     */
    Future<Boolean> verifyRequest(SymKey key, String requesterUID) {
        return whitelist.allowedForKey(requesterUID, key.getKeySpace(), key.getKeyID());
    }


    void sendPositiveResponse(SymKey key, String requesterUID) {
        // Key space and key travel Base64-encoded, and the signature covers these encoded strings,
        // not the raw bytes.
        String base64KeySpace = Base64.encode(key.getKeySpace().getBytes(StandardCharsets.UTF_8));
        String base64Key = Base64.encode(key.getKey());

        Json response = new Json() {{
            set(ACTION, ACCESS_RESP);
            set(VERSION, VERSION_STRING);
            set(ACCESS_RESULT, RESULT_POS_VAL);
            set(SENDER, cryptobox.getUID());
            set(KEY_ID, key.getKeyID());
            set(KEY_SPACE, base64KeySpace);
            set(KEY, base64Key);

            // The signed string joins action, version, result, key ID, this user's UID, key space
            // and key with no separators, in the same order onResponse rebuilds it. Changing the
            // order or a field on either side makes every grant fail verification.
            String data = ACCESS_RESP + VERSION_STRING + RESULT_POS_VAL + key.getKeyID() + cryptobox.getUID() + base64KeySpace + base64Key;
            set(SIGNATURE, Base64.encode(cryptobox.sign(data.getBytes(StandardCharsets.UTF_8))));
        }};

        cryptobox.put(requesterUID, response.toUTF8());
    }


    void sendNegativeResponse(String keyID, String requesterUID) {
        Json response = new Json() {{
            set(ACTION, ACCESS_RESP);
            set(VERSION, VERSION_STRING);
            set(ACCESS_RESULT, RESULT_NEG_VAL);
            set(SENDER, cryptobox.getUID());
            set(KEY_ID, keyID);
            // A denial signs the same leading fields without key space and key, matching the
            // string onResponse verifies for a denial.
            String data = ACCESS_RESP + VERSION_STRING + RESULT_NEG_VAL + keyID + cryptobox.getUID();
            set(SIGNATURE, Base64.encode(cryptobox.sign(data.getBytes(StandardCharsets.UTF_8))));
        }};

        cryptobox.put(requesterUID, response.toUTF8());
    }


    /**
     * Checks in order: required fields, no cache entry already held for the key ID, a match with
     * the pending request, the key and key space a grant needs, and a matching major version. Each
     * failure throws and is logged by onMessage. A signature that fails verification throws
     * nothing and stores nothing, so the request stays pending.
     */
    void onResponse(Json message) throws AldazaException {
        if (!message.has(ACTION) || !message.get(ACTION).toString().equals(ACCESS_RESP))
            throw new IllegalArgumentException("Message is not a RIKS response.");
        if (!message.has(VERSION))
            throw new IllegalArgumentException("RIKS response is missing version.");
        if (!message.has(KEY_ID))
            throw new IllegalArgumentException("RIKS response is missing key ID.");
        if (!message.has(ACCESS_RESULT))
            throw new IllegalArgumentException("RIKS response is missing result.");
        if (!message.has(SENDER))
            throw new IllegalArgumentException("RIKS response is missing sender UID ID.");
        if (!message.has(SIGNATURE))
            throw new IllegalArgumentException("RIKS response is missing signature.");

        String keyID            = message.get(KEY_ID).toString();
        String sender           = message.get(SENDER).toString();
        Version version         = new Version(message.get(VERSION).toString());
        byte[] signature        = Base64.decode(message.get(SIGNATURE).toString());

        // Once a key or a denial is cached for an ID, any later response for it is rejected here,
        // even a correctly signed one.
        if (cache.getLocalKeys().has(keyID) || cache.getExternalKeys().has(keyID))
            throw new IllegalArgumentException("Key ID already exists in cache.");
        // A requested key is taken from the user asked only, and a denial only answers a request;
        // a grant that nobody asked for is a preshared key.
        String asked = requests.get(keyID);
        // Example: a grant for an ID requested from user A but sent by user B is rejected, and so
        // is a denial nobody asked for. A grant nobody asked for goes on to verification.
        if (asked != null ? !asked.equals(sender) : message.get(ACCESS_RESULT).toString().equals(RESULT_NEG_VAL))
            throw new IllegalArgumentException("RIKS response was not asked of its sender.");

        if (message.get(ACCESS_RESULT).toString().equals(RESULT_POS_VAL)) {
            if (!message.has(KEY))
                throw new IllegalArgumentException("RIKS response is missing key.");
            // Key space is required in grants from version 3.1.0 on; a 3.0.x grant may omit it.
            if (version.newerOrSame(3, 1, 0)) {
                if (!message.has(KEY_SPACE))
                    throw new IllegalArgumentException("RIKS response is missing key space.");
            }
        }
        // This runs after the field checks, so an incompatible grant that also lacks a field
        // reports the missing field first.
        if (version.major != Constants.VERSION_VALUE.major)
            throw new IllegalArgumentException("RIKS response is incompatible with this build of RIKS.");

        switch (message.get(ACCESS_RESULT).toString()) {
            case RESULT_POS_VAL: {
                String base64Key            = message.get(KEY).toString();
                // A response older than 3.1.0 may carry no key space, and signed none.
                String base64KeySpace       = message.has(KEY_SPACE) ? message.get(KEY_SPACE).toString() : "";
                // Rebuilt from the version and sender as received, so it matches the string
                // sendPositiveResponse signed on the sender's side.
                String dataString           = ACCESS_RESP + version + RESULT_POS_VAL + keyID + sender + base64KeySpace + base64Key;
                byte[] data                 = dataString.getBytes(StandardCharsets.UTF_8);

                // Verified against the key of the sender named in the message itself. The
                // pending-request match above is what ties that sender to the user actually asked.
                if (cryptobox.verify(data, signature, sender)) {
                    requests.remove(keyID);
                    // The pending entry is dropped only after a valid signature. The key is stored
                    // under the key ID from the message, together with its decoded key space.
                    cache.getExternalKeys().put(keyID, new SymKey(new String(Base64.decode(base64KeySpace), StandardCharsets.UTF_8), keyID, Base64.decode(base64Key)));
                }
                break;
            }
            case RESULT_NEG_VAL: {
                String dataString = ACCESS_RESP + version + RESULT_NEG_VAL + keyID + sender;
                byte[] data = dataString.getBytes(StandardCharsets.UTF_8);
                if (cryptobox.verify(data, signature, sender)) {
                    requests.remove(keyID);
                    // The denial is cached in place of a key, which also blocks any later grant
                    // for this ID at the cache check above.
                    cache.getExternalKeys().put(keyID, new DeniedException("Access denied."));
                }
            }
        }
    }
}
