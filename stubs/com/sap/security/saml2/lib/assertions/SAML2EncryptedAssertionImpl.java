// Stand-in for the token library's EncryptedAssertion implementation.
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAssertion;

import java.security.PrivateKey;
import org.w3c.dom.Element;

/** EncryptedAssertion element. */
public class SAML2EncryptedAssertionImpl extends AbstractSAML2EncryptedElement implements SAML2EncryptedAssertion {

	/** Creates it from the EncryptedAssertion element. */
	public SAML2EncryptedAssertionImpl(Element element) {
		super(element);
	}

	/** Decrypts the assertion; it keeps the decrypted element, so its signature can be validated. */
	@Override
	public SAML2Assertion decrypt(PrivateKey privateKey) throws SAML2Exception {
		return SAML2AssertionImpl.fromElement(decryptElement(privateKey, "Assertion"));
	}
}
