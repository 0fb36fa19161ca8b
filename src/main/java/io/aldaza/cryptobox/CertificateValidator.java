package io.aldaza.cryptobox;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Utility to verify certificate chains
 */
class CertificateValidator {
    static {
        // This runs once when the class loads, before any validator builds its trust store.
        io.aldaza.util.Crypto.init();
    }

    /**
     * The trust manager
     */
    private final X509TrustManager trustManager;

    /**
     * CertificateValidator constructor
     *
     * @param rootCertificate The root certificate to use as a root of trust
     */
    CertificateValidator(X509Certificate rootCertificate) {
        try {
            // The trust store is in memory and holds only the given root, so no system CA can
            // anchor a chain.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) creates an empty keystore; setCertificateEntry would fail with
            // KeyStoreException without it.
            trustStore.load(null, null);
            trustStore.setCertificateEntry("ca", rootCertificate);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);
            // Taking index 0 assumes the default factory returns an X509TrustManager first.
            trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
        } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Verify a certificate chain
     *
     * @param certificateChain The certificate chain to be verified
     * @return true if the chain is valid and the last is signed by the root of trust, false otherwise
     */
    boolean validate(List<X509Certificate> certificateChain) {
        // Internal integrity
        for (int i = 0; i < certificateChain.size() - 1; i++) {
            try {
                // Each certificate must be signed by the key of the one after it, so the list runs
                // leaf first and the root side last. An empty or one-element list skips this loop.
                certificateChain.get(i).verify(certificateChain.get(i + 1).getPublicKey());
            } catch (NoSuchAlgorithmException | SignatureException | InvalidKeyException | CertificateException e) {
                return false;
            } catch (NoSuchProviderException e) {
                // A missing provider is a setup fault, not a bad chain, so it is thrown instead of
                // reported as false.
                throw new RuntimeException(e);
            }
        }

        // Root validation
        try {
            // The trust manager takes the chain leaf first, as the integrity loop does, so the leaf
            // is checked as the end entity. The authType string is "ECDSA", so chains are checked
            // as client certificates with ECDSA keys.
            trustManager.checkClientTrusted(certificateChain.toArray(new X509Certificate[certificateChain.size()]), "ECDSA");
        } catch (CertificateException e) {
            return false;
        }

        return true;
    }
}
