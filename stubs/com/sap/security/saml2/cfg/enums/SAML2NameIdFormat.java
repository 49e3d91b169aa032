// Stand-in for the name ID format enum: the SAML 2.0 name identifier format URIs.
package com.sap.security.saml2.cfg.enums;

/** Name identifier formats of SAML 2.0. */
public enum SAML2NameIdFormat {
	/** Unspecified. */
	UNSPECIFIED("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"),
	/** E-mail address. */
	EMAIL("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress"),
	/** X.509 subject name. */
	X509_SUBJECT_NAME("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName"),
	/** Windows domain qualified name. */
	WINDOWS_DOMAIN_QUALIFIED_NAME("urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName"),
	/** Kerberos principal name. */
	KERBEROS("urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos"),
	/** Entity identifier. */
	ENTITY("urn:oasis:names:tc:SAML:2.0:nameid-format:entity"),
	/** Persistent identifier. */
	PERSISTENT("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent"),
	/** Transient identifier. */
	TRANSIENT("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");

	private final String uri;

	SAML2NameIdFormat(String uri) {
		this.uri = uri;
	}

	/** Returns the format URI. */
	public String getName() {
		return uri;
	}
}
