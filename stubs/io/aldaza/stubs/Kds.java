package io.aldaza.stubs;

import io.aldaza.Json;
import io.aldaza.util.Base64;
import io.aldaza.util.Crypto;

import java.io.IOException;
import java.io.StringReader;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Stand-in for the key distribution server (KDS), not part of the library: a PKI over HTTPS that
 * registers a user's CSR and exchange key and issues the user a certificate signed by the KDS key,
 * whose own certificate the stand-ins' root signed. Registrations are kept in memory.
 */
class Kds {
  private final String apiKey;
  private final PrivateKey kdsKey;
  private final X509Certificate kdsCertificate;
  private final Map<String, Json> registrations = new HashMap<>();

  Kds(int port, String apiKey, SSLContext tls, PrivateKey kdsKey, X509Certificate kdsCertificate) throws IOException {
    this.apiKey = apiKey;
    this.kdsKey = kdsKey;
    this.kdsCertificate = kdsCertificate;
    StandIns.serve(port, tls, Map.of(
      "pki/registerUser", this::registerUser,
      "pki/getUIDInfo", this::getUIDInfo));
  }

  /**
   * Takes uid, apikey, csr, eck, ecks and revpass; answers crt, eck, ecks and kdc.
   */
  private Json registerUser(Json request) throws Exception {
    String uid = checkedUID(request);
    if (registrations.containsKey(uid)) {
      throw new IllegalArgumentException("UID is already registered.");
    }
    PKCS10CertificationRequest csr;
    try (PEMParser parser = new PEMParser(new StringReader(request.get("csr").toString()))) {
      csr = (PKCS10CertificationRequest) parser.readObject();
    }
    if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
      throw new IllegalArgumentException("CSR signature is not valid.");
    }
    byte[] csrKey = csr.getSubjectPublicKeyInfo().getEncoded();
    if (!Crypto.verify(Base64.decode(request.get("eck").toString()), Base64.decode(request.get("ecks").toString()), csrKey)) {
      throw new IllegalArgumentException("Exchange key signature is not valid.");
    }
    X509Certificate certificate = StandIns.issue(X500Name.getInstance(kdsCertificate.getSubjectX500Principal().getEncoded()),
      kdsKey, csr.getSubject(), csr.getSubjectPublicKeyInfo(), false, null);
    Json registration = new Json()
      .set("crt", StandIns.pem(certificate))
      .set("eck", request.get("eck").toString())
      .set("ecks", request.get("ecks").toString())
      .set("kdc", StandIns.pem(kdsCertificate));
    registrations.put(uid, registration);
    return registration;
  }

  /**
   * Takes uid and apikey; answers the four fields of that uid's registration.
   */
  private Json getUIDInfo(Json request) {
    String uid = checkedUID(request);
    if (!registrations.containsKey(uid)) {
      throw new IllegalArgumentException("Unknown UID.");
    }
    return registrations.get(uid);
  }

  private String checkedUID(Json request) {
    if (!request.has("apikey") || !apiKey.equals(request.get("apikey").toString())) {
      throw new IllegalArgumentException("Bad API key.");
    }
    return request.get("uid").toString();
  }
}
