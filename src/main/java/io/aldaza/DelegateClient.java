/*
 * Runs a three-step handshake with a remote delegate over an SSLClient, then wraps the agreed
 * secret in a Session for encrypted requests. open posts a Base64 ECDSA public key, receives a
 * context number and the delegate's ECDH public key, signs both public keys, and sends a CMAC made
 * with a key derived from the ECDH shared secret. A second key derived from the same secret
 * becomes the Session key, and Session reuses the same SSLClient and context for every later post.
 * A reply carrying an error key throws DelegateException at each step.
 */
package io.aldaza;

import io.aldaza.util.AESCmac;
import io.aldaza.util.Base64;
import io.aldaza.util.Crypto;
import io.aldaza.util.Hex;
import io.aldaza.util.Random;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.util.function.Supplier;

public class DelegateClient {
  private final Supplier<SSLClient> sslClientFactory;
  private final String spid;
  private final boolean linkable;
  private final String apiKey;

  private static final String PATH_PREREGISTER = "preregister";
  private static final String PATH_COLLECT = "collect";
  private static final String PATH_ATTEST_0 = "attest/0";
  private static final String PATH_ATTEST_1 = "attest/1";
  private static final String PATH_ATTEST_2 = "attest/2";
  private static final String PATH_ATTEST_CLOSE = "attest/close";

  private static final String KEY_CONTEXT = "context";
  private static final String KEY_ERROR = "error";

  private static final String KEY_PUBLIC_ECDSA = "publicECDSA";
  private static final String KEY_PUBLIC_ECDH = "publicECDH";
  private static final String KEY_SPID = "spid";
  private static final String KEY_QUOTE_TYPE = "quoteType";
  private static final String KEY_KDF_ID = "kdfID";
  private static final String KEY_SIGNATURE = "signature";
  private static final String KEY_MAC = "mac";
  private static final String KEY_SIG_RL = "sigRL";

  private static final String KEY_API_KEY = "apiKey";
  private static final String KEY_REPREREGISTER = "repreregister";
  private static final String KEY_ARGUMENTS = "arguments";
  private static final String KEY_TOKEN = "token";
  private static final String KEY_TOKEN_SPACE = "tokenSpace";
  private static final String KEY_RESULT = "result";

  public DelegateClient(String host, int port, String spid, boolean linkable, String apiKey) {
    // Each open call gets its own SSLClient from this factory, so sessions share no connection
    // object.
    this.sslClientFactory = () -> new SSLClient(host, port);
    this.spid = spid;
    this.linkable = linkable;
    this.apiKey = apiKey;
  }

  public Session open() throws IOException, DelegateException {
    KeyPair ecdsaKeyPair = Crypto.generateKeyPair();
    KeyPair ecdhKeyPair = Crypto.generateKeyPair();
    SSLClient sslClient = sslClientFactory.get();

    Json msg1 = Json.parse(sslClient.post(PATH_ATTEST_0, new Json() {{
      set(KEY_PUBLIC_ECDSA, Base64.encode(Crypto.encodeUncompressedPublicKey(ecdsaKeyPair.getPublic())));
    }}));
    if (msg1.has(KEY_ERROR)) {
      throw new DelegateException(msg1.get(KEY_ERROR).toString());
    }

    // The context number ties the later attest posts and every Session request to this exchange.
    final long context = msg1.get(KEY_CONTEXT).toLong();
    Json msg2 = Json.parse(sslClient.post(PATH_ATTEST_1, new Json() {{
      set(KEY_CONTEXT, context);
    }}));
    if (msg2.has(KEY_ERROR)) {
      throw new DelegateException(msg2.get(KEY_ERROR).toString());
    }

    // Empty signature revocation list.
    String sigRL = "";

    byte[] publicDelegateECDH = Base64.decode(msg2.get(KEY_PUBLIC_ECDH).toString());
    byte[] publicECDH = Crypto.encodeUncompressedPublicKey(ecdhKeyPair.getPublic());

    // Both keys must be 65 bytes, a leading byte then the two 32-byte coordinates read by
    // decodePublicKey; assertions only run when enabled.
    assert (publicDelegateECDH.length == 65);
    assert (publicECDH.length == 65);

    // g_a is the delegate's key and g_b ours; the signature covers g_b followed by g_a, 128 bytes.
    byte[] g_a = decodePublicKey(publicDelegateECDH);
    byte[] g_b = decodePublicKey(publicECDH);
    byte[] signature;
    try {
      signature = Crypto.sign(Data.concat(g_b, g_a), ecdsaKeyPair.getPrivate());
    } catch (InvalidKeyException e) {
      // The key pair comes from Crypto.generateKeyPair, so a rejected key here is a programming
      // error rather than bad input.
      throw new RuntimeException("Crypto::generateKeyPair not compatible with Crypto::sign");
    }

    byte[] dhKey;
    try {
      // The shared secret is reversed into the opposite byte order before both key derivations use
      // it.
      dhKey = Data.reverse(
        Crypto.agree(Crypto.decodeUncompressedPublicKey(publicDelegateECDH), ecdhKeyPair.getPrivate())
      );
    } catch (InvalidKeyException e) {
      throw new DelegateException("Key delegate returned bad public key.");
    }

    final int quoteType = linkable ? 1 : 0;
    final int kdfID = 1;

    // Layout of 148 bytes: g_b at 0..63, the decoded spid at 64..79, quoteType at 80..81, kdfID at
    // 82..83 and the 64-byte signature at 84..147; spid must be 32 hex characters to fill its 16
    // bytes.
    byte[] dataToHash = new byte[148];
    System.arraycopy(g_b, 0, dataToHash, 0, g_b.length);
    System.arraycopy(Hex.decode(spid), 0, dataToHash, 64, spid.length() / 2);
    // Big-endian bytes are reversed to little-endian: quoteType 1 gives {0x00, 0x01}, stored as
    // {0x01, 0x00}.
    System.arraycopy(Data.reverse(Data.fromUnsignedShort(quoteType)), 0, dataToHash, 80, 2);
    System.arraycopy(Data.reverse(Data.fromUnsignedShort(kdfID)), 0, dataToHash, 82, 2);
    System.arraycopy(decodeSignature(signature), 0, dataToHash, 84, 64);

    byte[] smkKey = deriveKey(dhKey, Hex.decode("01534D4B008000"));
    // The CMAC over these 148 bytes is sent in attest/2 along with the same fields.
    byte[] mac = AESCmac.hash(dataToHash, smkKey);

    Json msg3 = Json.parse(sslClient.post(PATH_ATTEST_2, new Json() {{
      set(KEY_CONTEXT, context);
      set(KEY_PUBLIC_ECDH, Base64.encode(publicECDH));
      set(KEY_SPID, spid);
      set(KEY_QUOTE_TYPE, quoteType);
      set(KEY_KDF_ID, kdfID);
      set(KEY_SIGNATURE, Base64.encode(signature));
      set(KEY_MAC, Base64.encode(mac));
      set(KEY_SIG_RL, sigRL);
    }}));
    if (msg3.has(KEY_ERROR)) {
      throw new DelegateException(msg3.get(KEY_ERROR).toString());
    }

    // The session key uses the same shared secret with a different derivation buffer, so it
    // differs from the key behind the MAC.
    return new Session(sslClient, context, deriveKey(dhKey, Hex.decode("01534B008000")));
  }

  /**
   * Drops the leading byte and reverses each coordinate: decoded[0] takes publicKey[32],
   * decoded[31] takes publicKey[1], and decoded[32] takes publicKey[64].
   */
  private byte[] decodePublicKey(byte[] publicKey) {
    byte[] decoded = new byte[64];
    for (int i = 0; i < 32; ++i) {
      decoded[i] = publicKey[32 - i];
      decoded[i + 32] = publicKey[64 - i];
    }

    return decoded;
  }

  /**
   * Reads a DER ECDSA signature: 0x30 and a total length, then 0x02, rLength and r, then 0x02,
   * sLength and s, and returns r and s as 32 little-endian bytes each.
   */
  private byte[] decodeSignature(byte[] signature) {
    assert signature[0] == (byte) 0x30;
    assert signature[1] == signature.length - 2;
    assert signature[2] == (byte) 0x02;

    byte rLength = signature[3];
    byte sLength = signature[rLength + 5];

    assert signature[rLength + 4] == (byte) 0x02;

    // A 33-byte integer has a leading zero byte, so the value starts one byte later; a shorter one
    // starts earlier and its missing high bytes are zero.
    int rOffset = rLength - 28;
    // s ends at index rLength + sLength + 5, which sOffset + 31 reaches; with rLength 32 and
    // sLength 33, sOffset is 39 and decoded[32] takes signature[70], the last byte of a 71-byte
    // signature.
    int sOffset = rLength + sLength - 26;

    byte[] decoded = new byte[64];
    // With rLength 32, rOffset is 4, so decoded[0] takes signature[35] and decoded[31] takes
    // signature[4].
    for (int i = 0; i < 32; ++i) {
      // Flip endianness.
      decoded[i] = i < rLength ? signature[rOffset + 31 - i] : 0;
      decoded[i + 32] = i < sLength ? signature[sOffset + 31 - i] : 0;
    }

    return decoded;
  }

  /**
   * Two CMAC passes: the shared key is hashed under a new 16-byte array to make an intermediate
   * key, which then hashes the derivation buffer.
   */
  private byte[] deriveKey(byte[] sharedKey, byte[] derivationBuffer) {
    return AESCmac.hash(derivationBuffer, AESCmac.hash(sharedKey, new byte[16]));
  }

  /**
   * Requests are encrypted with no associated data, while replies are decrypted with this one:
   * tokenSpace bytes, a zero byte, then token bytes, so "a" and "b" give {0x61, 0x00, 0x62}.
   */
  private byte[] getAAD(String tokenSpace, String token) {
    return Data.concat(tokenSpace.getBytes(StandardCharsets.UTF_8),
      new byte[] {0}, token.getBytes(StandardCharsets.UTF_8)
    );
  }

  /**
   * Inner class, so each request reads apiKey from the DelegateClient that opened it.
   */
  public class Session {
    private final SSLClient sslClient;
    private final long context;
    private final byte[] secret;

    Session(SSLClient sslClient, long context, byte[] secret) {
      this.sslClient = sslClient;
      this.context = context;
      this.secret = secret;
    }

    /**
     * Sends token, tokenSpace and apiKey as encrypted Base64 JSON, then decrypts the result with
     * that pair's associated data, so the reply must match the same token and tokenSpace.
     */
    public Json preregister(String token, String tokenSpace) throws IOException, DelegateException {
      Json response = post(PATH_PREREGISTER, new Json() {{
        set(KEY_CONTEXT, context);
        set(KEY_ARGUMENTS, Base64.encode(encrypt(new Json() {{
          set(KEY_TOKEN, token);
          set(KEY_TOKEN_SPACE, tokenSpace);
          set(KEY_API_KEY, apiKey);
        }}.toUTF8(), null)));
      }});

      // A reply with neither error nor result is rejected here rather than failing while decoding.
      if (!response.has(KEY_RESULT)) {
        throw new DelegateException("Missing result in response.");
      }

      return Json.parse(decrypt(Base64.decode(response.get(KEY_RESULT).toString()), getAAD(tokenSpace, token)));
    }

    public Json collect(String token, String tokenSpace) throws IOException, DelegateException {
      // Defaults repreregister to true, which also sends apiKey.
      return collect(token, tokenSpace, true);
    }

    public Json collect(String token, String tokenSpace, boolean repreregister) throws IOException, DelegateException {
      Json response = post(PATH_COLLECT, new Json() {{
        set(KEY_CONTEXT, context);
        set(KEY_ARGUMENTS, Base64.encode(encrypt(new Json() {{
          set(KEY_TOKEN, token);
          set(KEY_TOKEN_SPACE, tokenSpace);
          // apiKey is included only when repreregister is true; the flag itself is sent either
          // way.
          if (repreregister) {
            set(KEY_REPREREGISTER, true);
            set(KEY_API_KEY, apiKey);
          } else {
            set(KEY_REPREREGISTER, false);
          }
        }}.toUTF8(), null)));
      }});

      if (!response.has(KEY_RESULT)) {
        throw new DelegateException("Missing result in response.");
      }

      return Json.parse(decrypt(Base64.decode(response.get(KEY_RESULT).toString()), getAAD(tokenSpace, token)));
    }

    public void close() throws IOException, DelegateException {
      // Tells the delegate to end the context; an error reply still throws.
      post(PATH_ATTEST_CLOSE, new Json() {{
        set(KEY_CONTEXT, context);
      }});
    }

    /**
     * Every Session request goes through here, so any reply with an error key becomes a
     * DelegateException carrying its text.
     */
    private Json post(String path, Json arguments) throws IOException, DelegateException {
      Json response = Json.parse(sslClient.post(path, arguments));

      if (response.has(KEY_ERROR)) {
        throw new DelegateException(response.get(KEY_ERROR).toString());
      }

      return response;
    }

    private byte[] encrypt(byte[] data, byte[] aad) {
      // A new random 12-byte IV is prefixed to the ciphertext, which decrypt splits back off.
      byte[] iv = Random.generateRandom(12);
      return Data.concat(iv, Crypto.encrypt(data, secret, iv, 128, aad));
    }

    private byte[] decrypt(byte[] data, byte[] aad) {
      // The first 12 bytes are the IV and the rest the ciphertext; data under 12 bytes makes slice
      // throw.
      byte[] ciphertext = Data.slice(data, 12, data.length);
      byte[] iv = Data.slice(data, 0, 12);
      return Crypto.decrypt(ciphertext, secret, iv, 128, aad);
    }
  }

  /**
   * Not static, so it is created from a DelegateClient instance, as every throw in this file does.
   */
  class DelegateException extends AldazaException {
    DelegateException(String message) {
      // The message may be the delegate's own text, so it is an argument, not a format pattern.
      super("%s", message);
    }
  }
}
