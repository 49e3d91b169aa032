// Stand-in for the token library's XML Encryption manager: decrypts xenc-encrypted SAML elements.
package com.sap.security.saml2.lib.xmlsecurity;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2XMLUtil;

import java.security.PrivateKey;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Decrypts EncryptedAssertion, EncryptedID and EncryptedAttribute elements with the recipient's private key. */
public final class XMLEncryptionManager {

	private static final XMLEncryptionManager INSTANCE = new XMLEncryptionManager();

	private XMLEncryptionManager() {
	}

	/** Returns the shared instance. */
	public static XMLEncryptionManager getXMLEncryptionInstance() {
		return INSTANCE;
	}

	/**
	 * Decrypts the wrapper element (or xenc:EncryptedData) and returns the plain element, in a new document: the given
	 * DOM is left unchanged and may come from a parser that is not namespace aware.
	 */
	public Node decrypt(Element encryptedElement, PrivateKey privateKey) throws SAML2Exception {
		if (encryptedElement == null || privateKey == null) {
			throw new SAML2Exception("Encrypted element and private key are required for decryption");
		}
		try {
			Element copy = SAML2XMLUtil.parse(SAML2XMLUtil.toXML(encryptedElement)).getDocumentElement();
			return SAML2XMLEncryptionHelper.decrypt(copy, privateKey);
		} catch (SAML2Exception e) {
			throw e;
		} catch (Exception e) {
			throw new SAML2Exception("Could not decrypt " + encryptedElement.getNodeName() + ": " + e.getMessage(), e);
		}
	}
}
