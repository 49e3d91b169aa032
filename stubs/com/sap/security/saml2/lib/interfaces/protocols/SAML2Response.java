// Stand-in for the token library's Response: the SAML 2.0 authentication response with its assertions.
package com.sap.security.saml2.lib.interfaces.protocols;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAssertion;

import java.util.List;

/** A SAML 2.0 samlp:Response. */
public interface SAML2Response extends SAML2ResponseBase {

	/** Returns the plain assertions (never null). */
	List<SAML2Assertion> getAssertions();

	/** Returns the encrypted assertions (never null). */
	List<SAML2EncryptedAssertion> getEncryptedAssertions();
}
