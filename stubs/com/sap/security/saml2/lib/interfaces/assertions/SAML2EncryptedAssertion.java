// Stand-in for the token library's EncryptedAssertion: an encrypted SAML 2.0 assertion.
package com.sap.security.saml2.lib.interfaces.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;

import java.security.PrivateKey;

/** A SAML 2.0 saml:EncryptedAssertion. */
public interface SAML2EncryptedAssertion {

	/** Decrypts the assertion with the recipient's private key. */
	SAML2Assertion decrypt(PrivateKey privateKey) throws SAML2Exception;
}
