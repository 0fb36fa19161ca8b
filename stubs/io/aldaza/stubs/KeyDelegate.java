package io.aldaza.stubs;

import io.aldaza.Data;
import io.aldaza.Json;
import io.aldaza.util.AESCmac;
import io.aldaza.util.Base64;
import io.aldaza.util.Crypto;
import io.aldaza.util.Hex;
import io.aldaza.util.Random;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.util.BigIntegers;

/**
 * Stand-in for the key delegate, an attested enclave service over HTTPS, not part of the library.
 * It does the delegate's side of the key exchange for real (ECDH, the ECDSA signature and AES-CMAC
 * of the client's message) but makes no quote. Then it keeps a random secret per token space and
 * token, given out through the session key. State is kept in memory.
 */
class KeyDelegate {
  private final String apiKey;
  private final Map<Long, Context> contexts = new HashMap<>();
  private final Map<String, String> secrets = new HashMap<>();
  private long lastContext = 0;

  private static class Context {
    byte[] publicECDSA;
    KeyPair ecdh;
    byte[] sessionKey;
  }

  KeyDelegate(int port, String apiKey, SSLContext tls) throws IOException {
    this.apiKey = apiKey;
    StandIns.serve(port, tls, Map.of(
      "attest/0", this::attest0,
      "attest/1", this::attest1,
      "attest/2", this::attest2,
      "attest/close", request -> {
        contexts.remove(context(request));
        return new Json();
      },
      "preregister", this::preregister,
      "collect", this::collect));
  }

  private Json attest0(Json request) {
    Context context = new Context();
    context.publicECDSA = Base64.decode(request.get("publicECDSA").toString());
    contexts.put(++lastContext, context);
    return new Json().set("context", (double) lastContext);
  }

  private Json attest1(Json request) {
    Context context = contexts.get(context(request));
    context.ecdh = Crypto.generateKeyPair();
    return new Json().set("publicECDH", Base64.encode(Crypto.encodeUncompressedPublicKey(context.ecdh.getPublic())));
  }

  /**
   * Checks the client's MAC over its public key, spid, quote type, KDF ID and signature, and its
   * signature over both public keys, then derives the session key.
   */
  private Json attest2(Json request) throws Exception {
    Context context = contexts.get(context(request));
    byte[] publicECDH = Base64.decode(request.get("publicECDH").toString());
    byte[] signature = Base64.decode(request.get("signature").toString());
    byte[] sharedKey = Data.reverse(Crypto.agree(Crypto.decodeUncompressedPublicKey(publicECDH), context.ecdh.getPrivate()));
    ASN1Sequence rs = ASN1Sequence.getInstance(signature);
    byte[] macData = Data.concat(
      littleEndian(publicECDH),
      Hex.decode(request.get("spid").toString()),
      Data.reverse(Data.fromUnsignedShort(request.get("quoteType").toInt())),
      Data.reverse(Data.fromUnsignedShort(request.get("kdfID").toInt())),
      Data.reverse(BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(rs.getObjectAt(0)).getValue())),
      Data.reverse(BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(rs.getObjectAt(1)).getValue())));
    if (!Arrays.equals(AESCmac.hash(macData, deriveKey(sharedKey, "01534D4B008000")),
        Base64.decode(request.get("mac").toString()))) {
      throw new IllegalArgumentException("MAC doesn't match.");
    }
    byte[] publicKeys = Data.concat(littleEndian(publicECDH),
      littleEndian(Crypto.encodeUncompressedPublicKey(context.ecdh.getPublic())));
    if (!Crypto.verify(publicKeys, signature, Crypto.decodeUncompressedPublicKey(context.publicECDSA).getEncoded())) {
      throw new IllegalArgumentException("Signature doesn't verify.");
    }
    context.sessionKey = deriveKey(sharedKey, "01534B008000");
    return new Json();
  }

  private Json preregister(Json request) {
    Context context = session(request);
    Json arguments = open(context, request);
    checkAPIKey(arguments);
    secrets.put(slot(arguments), Base64.encode(Random.generateRandom(16)));
    return result(context, arguments);
  }

  /**
   * Gives the kept secret; with repreregister, a fresh one is kept for the next collect, and
   * without it the token is gone.
   */
  private Json collect(Json request) {
    Context context = session(request);
    Json arguments = open(context, request);
    if (!secrets.containsKey(slot(arguments))) {
      throw new IllegalArgumentException("Unknown token.");
    }
    boolean repreregister = arguments.get("repreregister").toBoolean();
    if (repreregister) {
      checkAPIKey(arguments);
    }
    Json result = result(context, arguments);
    secrets.remove(slot(arguments));
    if (repreregister) {
      secrets.put(slot(arguments), Base64.encode(Random.generateRandom(16)));
    }
    return result;
  }

  private long context(Json request) {
    long context = request.get("context").toLong();
    if (!contexts.containsKey(context)) {
      throw new IllegalArgumentException("Unknown context.");
    }
    return context;
  }

  private Context session(Json request) {
    Context context = contexts.get(context(request));
    if (context.sessionKey == null) {
      throw new IllegalArgumentException("Context is not attested.");
    }
    return context;
  }

  private Json open(Context context, Json request) {
    byte[] data = Base64.decode(request.get("arguments").toString());
    return Json.parse(Crypto.decrypt(Data.slice(data, 12, data.length), context.sessionKey, Data.slice(data, 0, 12), 128, null));
  }

  private void checkAPIKey(Json arguments) {
    if (!arguments.has("apiKey") || !apiKey.equals(arguments.get("apiKey").toString())) {
      throw new IllegalArgumentException("Bad API key.");
    }
  }

  private static String slot(Json arguments) {
    return arguments.get("tokenSpace") + "\0" + arguments.get("token");
  }

  /**
   * The slot's secret, encrypted with a fresh IV and the token space, a zero byte and the token as
   * associated data.
   */
  private Json result(Context context, Json arguments) {
    byte[] iv = Random.generateRandom(12);
    byte[] secret = new Json().set("secret", secrets.get(slot(arguments))).toUTF8();
    byte[] aad = slot(arguments).getBytes(StandardCharsets.UTF_8);
    return new Json().set("result", Base64.encode(Data.concat(iv, Crypto.encrypt(secret, context.sessionKey, iv, 128, aad))));
  }

  /**
   * X and Y of an uncompressed point, each reversed.
   */
  private static byte[] littleEndian(byte[] point) {
    return Data.concat(Data.reverse(Data.slice(point, 1, 33)), Data.reverse(Data.slice(point, 33, 65)));
  }

  private static byte[] deriveKey(byte[] sharedKey, String label) {
    return AESCmac.hash(Hex.decode(label), AESCmac.hash(sharedKey, new byte[16]));
  }
}
