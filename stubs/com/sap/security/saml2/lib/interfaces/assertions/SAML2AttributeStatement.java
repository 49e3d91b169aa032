// Stand-in for the token library's AttributeStatement: the plain and encrypted attributes of an assertion.
package com.sap.security.saml2.lib.interfaces.assertions;

import java.util.List;

/** A SAML 2.0 saml:AttributeStatement. */
public interface SAML2AttributeStatement {

	/** Returns the plain attributes (never null). */
	List<SAML2Attribute> getAttributes();

	/** Returns the encrypted attributes (never null). */
	List<SAML2EncryptedAttribute> getEncryptedAttributes();
}
