package io.aldaza.cryptobox;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Utility for parsing X509 certificates
 */
abstract class CertificateParser {
    /**
     * Check if string is a valid PEM
     *
     * @param pem the string to check
     * @return true if valid, false otherwise
     */
    static boolean isPEM(String pem) {
        // String.matches must cover the whole input, so any text other than white space before the
        // BEGIN line or after the END line, such as a PEM file's last line break, makes this false.
        // A null argument throws NullPointerException rather than returning false.
        return pem.trim().matches("(?:-+BEGIN CERTIFICATE-+)([\\s\\S]+?)(?:-+END CERTIFICATE-+)");
    }

    /**
     * Parse a certificate from PEM
     *
     * @param pem The PEM encoded certificate
     * @return The parsed certificate
     */
    static X509Certificate fromPEM(String pem) throws CertificateException {
        InputStream inputStream = new ByteArrayInputStream(pem.getBytes(Charset.defaultCharset()));
        // CertificateFactory reads only the first certificate in the stream. Text that does not
        // decode as a certificate throws CertificateException.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(inputStream);
    }
}
