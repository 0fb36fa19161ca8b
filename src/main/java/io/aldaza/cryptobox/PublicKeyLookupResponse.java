/*
 * Holds one lookup result: the public negotiation key, the verification key taken from the user
 * certificate, and the address from its common name, stored as passed.
 */
package io.aldaza.cryptobox;

class PublicKeyLookupResponse {

	private final byte[] encryptionKey;
	private final byte[] verificationKey;
	private final String address;

	PublicKeyLookupResponse(byte[] encryptionKey, byte[] verificationKey, String address) {
		this.encryptionKey = encryptionKey;
		this.verificationKey = verificationKey;
		this.address = address;
	}

	byte[] getPublicNegotiationKey() {
		return encryptionKey;
	}

	byte[] getVerificationKey() {
		return verificationKey;
	}

	String getAddress() {
		return address;
	}
}
