/*
 * Talks to the key lookup server: registerAddress publishes new keys for an address, and fetch
 * retrieves the published keys of one. Both send a JSON body through post, which requires
 * certificates and a signed encryption key in the reply. It checks the certificates' dates and
 * their chain against the root certificate, verifies the encryption key's signature with the user
 * certificate's public key, and reads the address from that certificate's common name. Callers
 * then compare the returned address, and for registration the returned keys, with what they sent.
 */
package io.aldaza.cryptobox;

import com.google.gson.JsonSyntaxException;

import io.aldaza.Json;
import io.aldaza.KDSException;
import io.aldaza.SSLClient;
import io.aldaza.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Represents a central database where users' public keys and associated addresses are published.
 */
class PublicKeyLookup {

	/**
	 * Sent as a field of every request body.
	 */
	private final String apiKey;
	/**
	 * Built from the root certificate given to the constructor; post uses it to accept or reject
	 * each response chain.
	 */
	private final CertificateValidator certificateValidator;
	/**
	 * Makes a new SSLClient for the host and port on every post call, so no client object is kept
	 * between requests.
	 */
	private final Supplier<SSLClient> sslClientFactory;

	PublicKeyLookup(String host, int port, String apiKey, X509Certificate rootCertificate) {
		this.apiKey = apiKey;
		certificateValidator = new CertificateValidator(rootCertificate);
		sslClientFactory = () -> new SSLClient(host, port);
	}

	/**
	 * Register an address at the lookup server.
	 *
	 * @param address The address to register.
	 * @param password A password which is used for releasing the address later.
	 * @return the private keys generated for the registered address.
	 * @throws KDSException if there was any error during registration.
	 */
	Credentials registerAddress(String address, String password) throws KDSException {
		try {
			// The CSR carries its own key pair, whose private key signs the encryption key and is
			// returned as the second credential.
			final CertificateSigningRequest csr = new CertificateSigningRequest(address);
			final KeyPair keyPair = io.aldaza.util.Crypto.generateKeyPair();
			// The public encryption key and its signature are sent Base64-encoded; the checks
			// below require the server to answer with the same keys and address.
			final PublicKeyLookupResponse response = post(Constants.REGISTER_ADDRESS_PATH, new Json() {{
				set(Constants.ADDRESS, address);
				set(Constants.API_KEY, apiKey);
				set(Constants.REGISTER_ADDRESS_CSR, csr.toString());
				set(Constants.ENCRYPTION_KEY, Base64.encode(keyPair.getPublic().getEncoded()));
				set(Constants.ENCRYPTION_KEY_SIGNATURE, Base64.encode(io.aldaza.util.Crypto.sign(keyPair.getPublic().getEncoded(), csr.getKeyPair().getPrivate().getEncoded())));
				set(Constants.REVOCATION_PASS, password);
			}});
			// post returns the user certificate's public key as the verification key, so it must
			// equal the CSR's public key, tying the certificate to this request.
			if (!Arrays.equals(response.getVerificationKey(), csr.getKeyPair().getPublic().getEncoded()))
				throw new KDSException("Mismatch between verification key of CSR and that of the response.");
			if(!Arrays.equals(response.getPublicNegotiationKey(), keyPair.getPublic().getEncoded()))
				throw new KDSException("Mismatch between encryption key and that of the response.");
			if(!address.equals(response.getAddress())) {
				System.out.println(response.getAddress());
				throw new KDSException("Mismatch between address and that of the response.");
			}
			// First argument is the encryption private key, second the CSR's private key.
			return new Credentials(keyPair.getPrivate().getEncoded(), csr.getKeyPair().getPrivate().getEncoded());
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		}
	}

	PublicKeyLookupResponse fetch(String address) throws KDSException {
		final PublicKeyLookupResponse response = post(Constants.GET_ADDRESS_INFO_PATH, new Json() {{
			set(Constants.ADDRESS, address);
			set(Constants.API_KEY, apiKey);
		}});
		// post takes the address from the certificate's common name, so this rejects a valid
		// certificate issued for another address.
		if(!address.equals(response.getAddress()))
			throw new KDSException("Mismatch between address and that of the response.");
		return response;
	}

	private PublicKeyLookupResponse post(String path, Json body) throws KDSException {
		try {
			// Network errors surface as IOException and bad JSON as JsonSyntaxException; both
			// become KDSException below.
			final Json response = Json.parse(sslClientFactory.get().post(path, body));

			// A server error field is checked before everything else, and its text becomes the
			// exception message.
			if(response.has(Constants.ERROR_KEY)) {
				throw new KDSException("%s", response.get(Constants.ERROR_KEY).toString());
			}

			if(!response.has(Constants.USER_CERTIFICATE)) {
				throw new KDSException("Could not find user CRT in response.");
			}

			if(!response.has(Constants.ENCRYPTION_KEY)) {
				throw new KDSException("Could not find EC key in response.");
			}

			if(!response.has(Constants.ENCRYPTION_KEY_SIGNATURE)) {
				throw new KDSException("Could not find EC key signature in response.");
			}

			if(!response.has(Constants.KDS_CERTIFICATE)) {
				throw new KDSException("Could not find key distribution server key in response.");
			}

			final byte[] encryptionKey = Base64.decode(response.get(Constants.ENCRYPTION_KEY).toString());
			final byte[] encryptionKeySignature = Base64.decode(response.get(Constants.ENCRYPTION_KEY_SIGNATURE).toString());
			// Order matters: index 0 is the user certificate, whose public key and subject are
			// used below, and index 1 is the distribution server certificate.
			final List<X509Certificate> certificateChain = new ArrayList<>();
			certificateChain.add(CertificateParser.fromPEM(response.get(Constants.USER_CERTIFICATE).toString()));
			certificateChain.add(CertificateParser.fromPEM(response.get(Constants.KDS_CERTIFICATE).toString()));
			// Dates are checked on each certificate before the chain itself is validated.
			try {
				for(X509Certificate certificate : certificateChain)
					certificate.checkValidity();
			} catch (CertificateExpiredException | CertificateNotYetValidException e) {
				throw new KDSException("Certificate validation failed: %s", e.getMessage());
			}
			if (!certificateValidator.validate(certificateChain))
				throw new KDSException("Certificate chain validation failed.");
			final byte[] verificationKey = certificateChain.get(0).getPublicKey().getEncoded();
			try {
				// The encryption key is accepted only when its signature verifies under the user
				// certificate's key.
				if (!io.aldaza.util.Crypto.verify(encryptionKey, encryptionKeySignature, verificationKey))
					throw new KDSException("Could not verify encryption key in response.");
			} catch (InvalidKeyException e) {
				throw new KDSException("Response from server had invalid verfication key..");
			}
			final X500Name x500name = new JcaX509CertificateHolder(certificateChain.get(0)).getSubject();
			// Takes the first CN value of the subject; its string form is the address handed back
			// to callers.
			final String address = IETFUtils.valueToString(x500name.getRDNs(BCStyle.CN)[0].getFirst().getValue());
			return new PublicKeyLookupResponse(encryptionKey, verificationKey, address);
		} catch (CertificateException e) {
			throw new KDSException("Bad certificate in response: %s", e.toString());
		} catch (JsonSyntaxException e) {
			throw new KDSException("Response from server was not valid JSON.");
		} catch (IOException e) {
			throw new KDSException("Connection to server failed: %s", e.toString());
		}
	}
}
