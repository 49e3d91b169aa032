// Stand-in for the token library's Response implementation: the SAML 2.0 authentication response.
package com.sap.security.saml2.lib.protocols;

import com.sap.security.saml2.lib.assertions.AbstractSAML2EncryptedElement;
import com.sap.security.saml2.lib.assertions.SAML2AssertionImpl;
import com.sap.security.saml2.lib.assertions.SAML2EncryptedAssertionImpl;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2XMLUtil;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAssertion;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

/** Response message: built with the factory or created from XML and filled by parse(). */
public class SAML2ResponseImpl extends AbstractSAML2StatusResponse implements SAML2Response {

	private final List<SAML2Assertion> assertions = new ArrayList<SAML2Assertion>();
	private final List<SAML2EncryptedAssertion> encryptedAssertions = new ArrayList<SAML2EncryptedAssertion>();

	/** Creates a response to build; the assertion list holds SAML2Assertion and SAML2EncryptedAssertion objects and may be null. */
	public SAML2ResponseImpl(String id, String topLevelStatusCode, Date issueInstant, List<Object> assertions) {
		super(id, topLevelStatusCode, issueInstant);
		if (assertions != null) {
			for (Object assertion : assertions) {
				if (assertion instanceof SAML2Assertion) {
					this.assertions.add((SAML2Assertion) assertion);
				} else if (assertion instanceof SAML2EncryptedAssertion) {
					this.encryptedAssertions.add((SAML2EncryptedAssertion) assertion);
				} else {
					throw new IllegalArgumentException("Not an assertion or encrypted assertion: " + assertion);
				}
			}
		}
	}

	/** Creates a response from its XML; parse() fills the fields. */
	public SAML2ResponseImpl(String xml) {
		super(xml);
	}

	@Override
	public List<SAML2Assertion> getAssertions() {
		return assertions;
	}

	@Override
	public List<SAML2EncryptedAssertion> getEncryptedAssertions() {
		return encryptedAssertions;
	}

	@Override
	protected String getElementName() {
		return "Response";
	}

	@Override
	protected void fill(Element root) throws SAML2Exception {
		super.fill(root);
		for (SAML2Assertion assertion : assertions) {
			if (!(assertion instanceof SAML2AssertionImpl)) {
				throw new SAML2Exception("Unsupported assertion implementation: " + assertion.getClass().getName());
			}
			root.appendChild(((SAML2AssertionImpl) assertion).toElement(root.getOwnerDocument()));
		}
		for (SAML2EncryptedAssertion encrypted : encryptedAssertions) {
			root.appendChild(root.getOwnerDocument().importNode(((AbstractSAML2EncryptedElement) encrypted).getElement(), true));
		}
	}

	@Override
	protected void read(Element root) throws SAML2Exception {
		super.read(root);
		assertions.clear();
		encryptedAssertions.clear();
		for (Element e : SAML2XMLUtil.children(root, SAML2XMLUtil.NS_ASSERTION, "Assertion")) {
			SAML2AssertionImpl assertion = SAML2AssertionImpl.fromElement(e);
			assertion.setParentTokenId(getID());
			assertions.add(assertion);
		}
		for (Element e : SAML2XMLUtil.children(root, SAML2XMLUtil.NS_ASSERTION, "EncryptedAssertion")) {
			encryptedAssertions.add(new SAML2EncryptedAssertionImpl(e));
		}
	}
}
