// Stand-in for the token library's unmarshalling helper: reads a saml:Assertion element into its AssertionType.
package com.sap.security.saml2.lib.common;

import com.sap.security.saml2.lib.jaxb.assertion.AssertionType;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/** Unmarshals SAML elements from DOM. */
public final class SAML2JAXBUtils {

	private SAML2JAXBUtils() {
	}

	/** Reads the saml:Assertion element into an AssertionType wrapped in its JAXBElement; throws if it is no saml:Assertion. */
	public static JAXBElement<AssertionType> unmarshalAssertionTokenFromDOM(Element assertionElement) throws SAML2Exception {
		if (assertionElement == null || !SAML2XMLUtil.NS_ASSERTION.equals(assertionElement.getNamespaceURI())
				|| !"Assertion".equals(assertionElement.getLocalName())) {
			throw new SAML2Exception("Not a saml:Assertion element: " + (assertionElement == null ? null : assertionElement.getNodeName()));
		}
		// Fills only ID, Version and IssueInstant, unlike a full JAXB unmarshal.
		AssertionType assertion = new AssertionType();
		assertion.setID(SAML2XMLUtil.attribute(assertionElement, "ID"));
		assertion.setVersion(SAML2XMLUtil.attribute(assertionElement, "Version"));
		assertion.setIssueInstant(SAML2XMLUtil.parseDateTime(SAML2XMLUtil.attribute(assertionElement, "IssueInstant")));
		return new JAXBElement<AssertionType>(new QName(SAML2XMLUtil.NS_ASSERTION, "Assertion"), AssertionType.class, assertion);
	}
}
