/*
 * Holds one symmetric message and converts it to and from the JSON wire form, with binary fields
 * Base64-encoded. Parsing checks the action, checks for a compatible version and requires every
 * field as a string; building a new message stamps this build's version and signs it. Both paths
 * compute the same data string from version, key ID, sender, nonce, secret data and immutable
 * data, and the signature covers that string. The mutable data is left out of it, so it can change
 * without breaking the signature.
 */
package io.aldaza.riks;

import io.aldaza.Json;
import io.aldaza.Version;
import io.aldaza.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import static io.aldaza.riks.Constants.*;

class RiksMessage {

  private final Version version;
  private final String keyID;
  private final String uid;
  private final byte[] secretData;
  private final byte[] immutableData;
  private final byte[] mutableData;
  private final Nonce nonce;

  private final byte[] dataString;
  private final byte[] signature;

  /**
   * Rejects input whose action isn't the symmetric message action before reading anything else,
   * then throws IllegalArgumentException on the first field that is missing or not a string.
   */
  RiksMessage(Json message) {
    if (message.has(ACTION) && SYM_MSG.equals(message.get(ACTION).toString())) {
      if (!message.has(VERSION) || !message.get(VERSION).isString()) {
        throw new IllegalArgumentException("Message is missing version");
      }
      version = new Version(message.get(VERSION).toString());
      if (!Constants.isVersionCompatible(version)) {
        throw new IllegalArgumentException("Message is incompatible with this build of RIKS");
      }
      if (!message.has(KEY_ID) || !message.get(KEY_ID).isString()) {
        throw new IllegalArgumentException("Message is missing key ID.");
      }
      this.keyID = message.get(KEY_ID).toString();

      if (!message.has(SENDER) || !message.get(SENDER).isString()) {
        throw new IllegalArgumentException("Message is missing sender UID.");
      }
      this.uid = message.get(SENDER).toString();

      if (!message.has(DATA_CIPHER_TEXT) || !message.get(DATA_CIPHER_TEXT).isString()) {
        throw new IllegalArgumentException("Message is missing secret data.");
      }
      secretData = Base64.decode(message.get(DATA_CIPHER_TEXT).toString());

      if (!message.has(DATA_IP) || !message.get(DATA_IP).isString()) {
        throw new IllegalArgumentException("Message is missing immutable data.");
      }
      immutableData = Base64.decode(message.get(DATA_IP).toString());

      if (!message.has(DATA_MUTABLE) || !message.get(DATA_MUTABLE).isString()) {
        throw new IllegalArgumentException("Message is missing mutable data.");
      }
      mutableData = Base64.decode(message.get(DATA_MUTABLE).toString());

      if (!message.has(SIGNATURE) || !message.get(SIGNATURE).isString()) {
        throw new IllegalArgumentException("Message is missing signature.");
      }
      signature = Base64.decode(message.get(SIGNATURE).toString());

      if (!message.has(NONCE) || !message.get(NONCE).isString()) {
        throw new IllegalArgumentException("Message is missing nonce.");
      }
      nonce = new Nonce(Base64.decode(message.get(NONCE).toString()));
      // The data string is rebuilt from the parsed fields, so the verification in RiksKit.decrypt
      // checks the received values themselves.
      dataString = generateDataString(version, keyID, uid, nonce, secretData, immutableData);
    } else {
      throw new IllegalArgumentException("Message is not a RIKS message.");
    }
  }

  /**
   * The signer receives the data string; RiksKit passes the Cryptobox's sign method.
   */
  RiksMessage(String keyID, String uid, byte[] secretData, byte[] immutableData, byte[] mutableData, Nonce nonce, Function<byte[], byte[]> signer) {
    this.version = Constants.VERSION_VALUE;
    this.keyID = keyID;
    this.uid = uid;
    this.secretData = secretData;
    this.immutableData = immutableData;
    this.mutableData = mutableData;
    this.nonce = nonce;
    this.dataString = generateDataString(
      version,
      keyID,
      uid,
      nonce,
      secretData,
      immutableData
    );
    this.signature = signer.apply(dataString);
  }

  /**
   * Fields are joined in a fixed order with no separator, binary parts Base64-encoded, and the
   * result is UTF-8 encoded; signatures verify only if both constructors use this same order.
   */
  private static byte[] generateDataString(Version version, String keyID, String uid, Nonce nonce, byte[] secretData, byte[] immutableData) {
    String dataString =
      SYM_MSG +
        version +
        keyID +
        uid +
        Base64.encode(nonce.getBytes()) +
        Base64.encode(secretData) +
        Base64.encode(immutableData);
    return dataString.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Builds the JSON in an initializer block of an anonymous Json subclass, so RiksMessage.this is
   * needed to reach this message's fields; the keys match those the parsing constructor reads.
   */
  Json toJson() {
    return new Json() {{
      set(ACTION, SYM_MSG);
      set(VERSION, RiksMessage.this.version.toString());
      set(KEY_ID, RiksMessage.this.keyID);
      set(SENDER, RiksMessage.this.uid);
      set(DATA_CIPHER_TEXT, Base64.encode(RiksMessage.this.secretData));
      set(DATA_IP, Base64.encode(RiksMessage.this.immutableData));
      set(DATA_MUTABLE, Base64.encode(RiksMessage.this.mutableData));
      set(NONCE, Base64.encode(RiksMessage.this.nonce.getBytes()));
      set(SIGNATURE, Base64.encode(RiksMessage.this.signature));
    }};
  }

  Version getVersion() {
    return version;
  }

  String getKeyID() {
    return keyID;
  }

  String getUID() {
    return uid;
  }

  byte[] getSecretData() {
    return secretData;
  }

  byte[] getImmutableData() {
    return immutableData;
  }

  byte[] getMutableData() {
    return mutableData;
  }

  Nonce getNonce() {
    return nonce;
  }

  /**
   * The bytes the signature covers, which decrypt passes to Cryptobox.verify.
   */
  byte[] getDataString() {
    return dataString;
  }

  byte[] getSignature() {
    return signature;
  }
}
