/*
 * Checks that CertificateValidator accepts a chain passed leaf first, without the root, when the
 * chain leads to the root it was built with. It also checks that an expired leaf is refused. The
 * test issues its own root, an intermediate CA for the KDS and a user certificate, all with fresh
 * EC key pairs.
 */
package io.aldaza.cryptobox;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.aldaza.util.Crypto;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class CertificateValidatorTest {
  /**
   * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
   */
  private static final long HOUR = 3_600_000;

  /**
   * Issues an X.509 v3 certificate signed with SHA256withECDSA. The notBefore date is two hours in
   * the past, so only notAfter decides whether the certificate has expired. The serial comes from
   * nanoTime so that each certificate gets a different one. When ca is set, a critical
   * basicConstraints extension with CA true is added, and both the root and the intermediate need
   * it.
   */
  private static X509Certificate issue(String issuer, KeyPair signer, String subject, PublicKey key, boolean ca, long notAfter)
      throws Exception {
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(System.nanoTime()),
      new Date(System.currentTimeMillis() - 2 * HOUR), new Date(notAfter), new X500Name(subject), key);
    if (ca) {
      builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
    }
    return new JcaX509CertificateConverter().getCertificate(
      builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer.getPrivate())));
  }

  @Test
  void checksTheLeafOfALeafFirstChainAgainstTheRoot() throws Exception {
    KeyPair root = Crypto.generateKeyPair();
    KeyPair kds = Crypto.generateKeyPair();
    KeyPair user = Crypto.generateKeyPair();
    long later = System.currentTimeMillis() + HOUR;
    X509Certificate rootCertificate = issue("CN=Root", root, "CN=Root", root.getPublic(), true, later);
    X509Certificate kdsCertificate = issue("CN=Root", root, "CN=KDS", kds.getPublic(), true, later);
    CertificateValidator validator = new CertificateValidator(rootCertificate);

    X509Certificate valid = issue("CN=KDS", kds, "CN=user", user.getPublic(), false, later);
    // The list holds the leaf and the intermediate only; the root is supplied to the validator
    // itself.
    assertTrue(validator.validate(List.of(valid, kdsCertificate)));
    // This certificate's validity runs from two hours ago to one hour ago, so its window is well
    // formed but over; validate must return false rather than throw.
    X509Certificate expired = issue("CN=KDS", kds, "CN=user", user.getPublic(), false, System.currentTimeMillis() - HOUR);
    assertFalse(validator.validate(List.of(expired, kdsCertificate)));
  }
}
