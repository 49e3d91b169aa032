// Stand-in for the token library's assertion read from a DOM element (e.g. a decrypted EncryptedAssertion).
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.jaxb.assertion.AssertionType;

import org.w3c.dom.Element;

/** Assertion filled from its unmarshalled form and its DOM element. */
public class SAML2AssertionJxbImpl extends SAML2AssertionImpl {

	private final AssertionType assertionType;

	/** Creates the assertion from the unmarshalled assertion and the saml:Assertion element it came from (kept for its signature). */
	public SAML2AssertionJxbImpl(AssertionType assertionType, Element element) throws SAML2Exception {
		this.assertionType = assertionType;
		readElement(element);
	}

	/** Returns the unmarshalled assertion. */
	public AssertionType getAssertionType() {
		return assertionType;
	}
}
