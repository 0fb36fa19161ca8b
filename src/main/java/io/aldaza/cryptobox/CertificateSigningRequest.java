/*
 * Builds a certificate signing request for an address. A fresh key pair is made when the object is
 * created, and a PKCS#10 request is built from it. The request's subject is CN=address, it carries
 * the public key, and it is signed with SHA256withECDSA using the private key. The request is kept
 * as PEM text, which toString returns, and getKeyPair hands back the same key pair.
 */
package io.aldaza.cryptobox;

import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyPair;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class CertificateSigningRequest {
    private static final String SIGN_ALG = "SHA256withECDSA";

    /**
     * Field initializers run before the constructor body, so the key pair already exists when the
     * constructor calls createCSR.
     */
    private final KeyPair keyPair = io.aldaza.util.Crypto.generateKeyPair();
    private final String address;
    private final String pemRepresentation;

    public CertificateSigningRequest(String address) {
        this.address = address;
        this.pemRepresentation = createCSR();
    }

    private String createCSR() {
        try {
            PKCS10CertificationRequestBuilder csrBuilder = new JcaPKCS10CertificationRequestBuilder(
                    new X500Principal(String.format("CN=%s", this.address)),
                    this.keyPair.getPublic());
            StringWriter stringWriter = new StringWriter();
            JcaPEMWriter pemWriter = new JcaPEMWriter(stringWriter);
            pemWriter.writeObject(csrBuilder.build(new JcaContentSignerBuilder(SIGN_ALG).build(this.keyPair.getPrivate())));
            // Closing the writer flushes its buffered PEM text into the StringWriter; reading the
            // buffer before this could return incomplete text.
            pemWriter.close();
            return stringWriter.getBuffer().toString();
        } catch (OperatorCreationException | IOException e) {
            // Both checked failures become an unchecked SecurityException, so the constructor
            // declares no checked exceptions.
            throw new SecurityException("Couldn't create CSR.");
        }
    }

    public KeyPair getKeyPair() {
        return this.keyPair;
    }

    @Override
    public String toString() {
        return this.pemRepresentation;
    }
}
