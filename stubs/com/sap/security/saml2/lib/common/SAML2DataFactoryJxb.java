// Stand-in for the token library's factory that reads a bare saml:Assertion from its XML.
package com.sap.security.saml2.lib.common;

import com.sap.security.saml2.lib.assertions.SAML2AssertionJxbImpl;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;

import org.w3c.dom.Element;

/** Creates assertions from their XML. */
public final class SAML2DataFactoryJxb {

	private static final SAML2DataFactoryJxb INSTANCE = new SAML2DataFactoryJxb();

	private SAML2DataFactoryJxb() {
	}

	/** Returns the shared instance. */
	public static SAML2DataFactoryJxb getInstance() {
		return INSTANCE;
	}

	/** Parses the XML of a plain saml:Assertion; throws SAML2Exception if it is none (e.g. an EncryptedAssertion). */
	public SAML2Assertion createSAML2Assertion(String xml) throws SAML2Exception {
		Element root = SAML2XMLUtil.parse(xml).getDocumentElement();
		return new SAML2AssertionJxbImpl(SAML2JAXBUtils.unmarshalAssertionTokenFromDOM(root).getValue(), root);
	}
}
