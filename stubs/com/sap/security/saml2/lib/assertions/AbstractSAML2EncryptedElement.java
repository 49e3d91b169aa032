// Stand-in for the token library's encrypted element base: holds the xenc-wrapped DOM element and decrypts it.
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2XMLUtil;
import com.sap.security.saml2.lib.xmlsecurity.XMLEncryptionManager;

import java.security.PrivateKey;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Shared state of encrypted elements: the wrapper element (EncryptedAssertion, EncryptedID, EncryptedAttribute). */
public abstract class AbstractSAML2EncryptedElement {

	private final Element element;

	/** Creates the encrypted element from its wrapper element. */
	protected AbstractSAML2EncryptedElement(Element element) {
		this.element = element;
	}

	/** Returns the wrapper element holding xenc:EncryptedData. */
	public Element getElement() {
		return element;
	}

	/** Decrypts a copy of the wrapper with the private key and returns the plain element, which must be saml:&lt;localName&gt;. */
	protected Element decryptElement(PrivateKey privateKey, String localName) throws SAML2Exception {
		Node plain = XMLEncryptionManager.getXMLEncryptionInstance().decrypt(element, privateKey);
		if (!(plain instanceof Element) || !SAML2XMLUtil.NS_ASSERTION.equals(plain.getNamespaceURI())
				|| !localName.equals(plain.getLocalName())) {
			throw new SAML2Exception("Decrypted content is not a saml:" + localName + " element");
		}
		return (Element) plain;
	}
}
