// Stand-in for the token library's Attribute: a SAML 2.0 attribute with its values.
package com.sap.security.saml2.lib.interfaces.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;

import java.security.PublicKey;
import java.util.List;

/** A SAML 2.0 saml:Attribute. */
public interface SAML2Attribute {

	/** Returns the attribute Name. */
	String getName();

	/** Returns the attribute values (never null). */
	List<Object> getAttributeValues();

	/** Sets the attribute values; null means none. */
	void setAttributeValues(List<Object> values);

	/** Encrypts the attribute for the recipient's public key with the data encryption algorithm URI. */
	SAML2EncryptedAttribute encrypt(PublicKey publicKey, String encryptionAlgorithm) throws SAML2Exception;
}
