// Stand-in for the digest algorithm enum: XML Signature digest methods by their URIs.
package com.sap.security.saml2.cfg.enums;

/** Digest method of XML signatures. */
public enum DigestAlgorithm {
	/** SHA-1. */
	SHA1("http://www.w3.org/2000/09/xmldsig#sha1"),
	/** SHA-256. */
	SHA256("http://www.w3.org/2001/04/xmlenc#sha256");

	private final String uri;

	DigestAlgorithm(String uri) {
		this.uri = uri;
	}

	/** Returns the algorithm URI. */
	public String getName() {
		return uri;
	}

	/** Returns the algorithm URI (callers pass toString() on as the digest algorithm). */
	@Override
	public String toString() {
		return uri;
	}
}
