// Stand-in for the token library's ManageNameIDRequest: the SAML 2.0 name identifier management request.
package com.sap.security.saml2.lib.interfaces.protocols;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;

/** A SAML 2.0 samlp:ManageNameIDRequest. */
public interface SAML2ManageNameIDRequest extends SAML2RequestBase {

	/** Returns the encrypted name ID, or null. */
	SAML2EncryptedNameID getEncryptedNameID();

	/** Returns the encrypted new ID, or null. */
	SAML2EncryptedNameID getEncryptedNewID();

	/** Returns whether the request terminates the name ID. */
	boolean isTerminate();
}
