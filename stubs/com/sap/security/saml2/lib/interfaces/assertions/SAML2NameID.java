// Stand-in for the token library's NameID: a SAML 2.0 name identifier (also used for Issuer).
package com.sap.security.saml2.lib.interfaces.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;

import java.security.PublicKey;

/** A SAML 2.0 saml:NameID (or saml:Issuer). */
public interface SAML2NameID {

	/** Returns the name value. */
	String getName();

	/** Returns the Format URI, or null. */
	String getFormat();

	/** Sets the Format URI. */
	void setFormat(String format);

	/** Returns the NameQualifier, or null. */
	String getNameQualifier();

	/** Sets the NameQualifier. */
	void setNameQualifier(String nameQualifier);

	/** Returns the SPNameQualifier, or null. */
	String getSPNameQualifier();

	/** Sets the SPNameQualifier. */
	void setSPNameQualifier(String spNameQualifier);

	/** Returns the SPProvidedID, or null. */
	String getSPProvidedID();

	/** Sets the SPProvidedID. */
	void setSPProvidedID(String spProvidedID);

	/** Encrypts the name ID for the recipient's public key with the data encryption algorithm URI. */
	SAML2EncryptedNameID encrypt(PublicKey publicKey, String encryptionAlgorithm) throws SAML2Exception;
}
