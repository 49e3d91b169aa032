// Stand-in for the token library's EncryptedAttribute: an encrypted SAML 2.0 attribute.
package com.sap.security.saml2.lib.interfaces.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;

import java.security.PrivateKey;

/** A SAML 2.0 saml:EncryptedAttribute. */
public interface SAML2EncryptedAttribute {

	/** Decrypts the attribute with the recipient's private key. */
	SAML2Attribute decrypt(PrivateKey privateKey) throws SAML2Exception;
}
