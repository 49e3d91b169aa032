// Stand-in for the token library's EncryptedID: an encrypted SAML 2.0 name identifier.
package com.sap.security.saml2.lib.interfaces.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;

import java.security.PrivateKey;

/** A SAML 2.0 saml:EncryptedID. */
public interface SAML2EncryptedNameID {

	/** Decrypts the name ID with the recipient's private key. */
	SAML2NameID decrypt(PrivateKey privateKey) throws SAML2Exception;
}
