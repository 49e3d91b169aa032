// Stand-in for the token library's ID generator: random XML IDs that start with a letter.
package com.sap.security.saml2.lib.common;

/** Generates message and assertion IDs: "S" followed by 40 hex digits of 20 random bytes. */
public final class SAML2IDGenerator {

	private SAML2IDGenerator() {
	}

	/** Returns a new random ID that is a valid xs:ID (starts with a letter). */
	public static String generateID() {
		return "S" + SAML2Utils.byteArrayToHEXString(SAML2Utils.generateUUID(20));
	}

	/** Returns a new assertion ID. */
	public static String generateAssertionID() {
		return generateID();
	}

	/** Returns a new Response ID. */
	public static String generateSSOResponseID() {
		return generateID();
	}
}
