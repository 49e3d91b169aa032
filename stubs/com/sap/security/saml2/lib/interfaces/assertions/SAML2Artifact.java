// Stand-in for the token library's artifact: a SAML 2.0 type 0x0004 artifact.
package com.sap.security.saml2.lib.interfaces.assertions;

/** A SAML 2.0 type 0x0004 artifact: type code, endpoint index, SourceID and message handle. */
public interface SAML2Artifact {

	/** Returns the type code (4). */
	int getTypeCode();

	/** Returns the endpoint index of the issuer's artifact resolution service. */
	int getEndpointIndex();

	/** Returns the SourceID: the SHA-1 hash of the issuer's entity ID (20 bytes). */
	byte[] getSourceID();

	/** Returns the message handle (20 bytes). */
	byte[] getMessageHandle();

	/** Returns the Base64 encoded artifact. */
	String getValue();
}
