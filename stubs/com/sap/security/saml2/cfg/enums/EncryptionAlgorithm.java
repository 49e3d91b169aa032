// Stand-in for the encryption algorithm enum: XML Encryption block ciphers by their URIs.
package com.sap.security.saml2.cfg.enums;

/** Block cipher of XML encryption. */
public enum EncryptionAlgorithm {
	/** AES-128 in CBC mode. */
	AES128("http://www.w3.org/2001/04/xmlenc#aes128-cbc"),
	/** AES-192 in CBC mode. */
	AES192("http://www.w3.org/2001/04/xmlenc#aes192-cbc"),
	/** AES-256 in CBC mode. */
	AES256("http://www.w3.org/2001/04/xmlenc#aes256-cbc");

	private final String uri;

	EncryptionAlgorithm(String uri) {
		this.uri = uri;
	}

	/** Returns the algorithm URI. */
	public String getName() {
		return uri;
	}
}
