/*
 * Checks DelegateClient against the delegate server that StandInsSupport starts. One test runs a
 * session through preregistering and collecting a token, then uses a wrong API key and a closed
 * session. The other test calls the private decodeSignature through reflection.
 */
package io.aldaza;

import static io.aldaza.StandInsSupport.config;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.aldaza.util.Crypto;

import java.lang.reflect.Method;
import java.security.KeyPair;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.util.BigIntegers;
import org.junit.jupiter.api.Test;

class DelegateClientTest {

  /**
   * Points the client at localhost on the test delegate port; the call to config() also starts the
   * servers on first use.
   */
  private static DelegateClient client(String apiKey) throws Exception {
    Json config = config();
    return new DelegateClient("localhost", config.get("delegate_port").toInt(), config.get("delegate_spid").toString(),
      false, apiKey);
  }

  private static String secret(Json result) {
    return result.get("secret").toString();
  }

  @Test
  void keepsTokensThroughAnAttestedSession() throws Exception {
    String apiKey = config().get("delegate_api_key").toString();
    DelegateClient.Session session = client(apiKey).open();
    // The assertions fix the token's lifecycle: collect returns the preregistered secret, collect
    // with false returns a new secret, and a second collect with false then throws.
    String preregistered = secret(session.preregister("token", "space"));
    assertEquals(preregistered, secret(session.collect("token", "space")));
    String repreregistered = secret(session.collect("token", "space", false));
    assertNotEquals(preregistered, repreregistered);
    assertThrows(DelegateClient.DelegateException.class, () -> session.collect("token", "space", false));

    // Opening with a wrong key does not fail; the failure only shows on the first request.
    DelegateClient.Session wrongKey = client("wrong").open();
    assertThrows(DelegateClient.DelegateException.class, () -> wrongKey.preregister("token", "space"));

    // After close, any further request on the session must throw DelegateException.
    session.close();
    assertThrows(DelegateClient.DelegateException.class, () -> session.preregister("token", "space"));
  }

  @Test
  void decodesSignaturesWithShortIntegers() throws Exception {
    Method decode = DelegateClient.class.getDeclaredMethod("decodeSignature", byte[].class);
    decode.setAccessible(true);
    KeyPair keyPair = Crypto.generateKeyPair();
    byte[] signature;
    // In a DER ECDSA signature, byte 3 holds r's length and byte length(r)+5 holds s's length. The
    // loop signs again until one of the integers has fewer than 32 bytes, which is the
    // short-integer case the decoder must pad.
    do {
      signature = Crypto.sign(new byte[] {1}, keyPair.getPrivate());
    } while (signature[3] >= 32 && signature[signature[3] + 5] >= 32);

    ASN1Sequence rs = ASN1Sequence.getInstance(signature);
    // Builds the expected 64 bytes: each integer is left-padded to 32 big-endian bytes, then
    // byte-reversed, and r comes before s.
    byte[] expected = Data.concat(
      Data.reverse(BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(rs.getObjectAt(0)).getValue())),
      Data.reverse(BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(rs.getObjectAt(1)).getValue())));
    assertArrayEquals(expected, (byte[]) decode.invoke(client("key"), signature));
  }
}
