// Stand-in for the token library's XML Encryption support: AES content encryption with an RSA-OAEP wrapped key via Santuario.
package com.sap.security.saml2.lib.xmlsecurity;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** Encrypts SAML elements into saml:Encrypted* wrappers and decrypts them again. */
public final class SAML2XMLEncryptionHelper {

	private static final String SAML_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
	private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
	private static final String XENC_NS = "http://www.w3.org/2001/04/xmlenc#";
	private static final Map<String, Integer> KEY_SIZES = Map.of(
			XMLCipher.AES_128, 128, XMLCipher.AES_192, 192, XMLCipher.AES_256, 256,
			XMLCipher.AES_128_GCM, 128, XMLCipher.AES_192_GCM, 192, XMLCipher.AES_256_GCM, 256);

	static {
		org.apache.xml.security.Init.init();
	}

	private SAML2XMLEncryptionHelper() {
	}

	/** Encrypts the element for the recipient key and returns the saml:&lt;wrapperLocalName&gt; element holding the xenc:EncryptedData. */
	public static Element encrypt(Element element, PublicKey recipientKey, String dataAlgorithmUri, String wrapperLocalName) throws Exception {
		Integer size = KEY_SIZES.get(dataAlgorithmUri);
		if (size == null) {
			throw new IllegalArgumentException("Unsupported encryption algorithm: " + dataAlgorithmUri);
		}
		Document doc = element.getOwnerDocument();
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(size);
		SecretKey contentKey = generator.generateKey();
		XMLCipher keyCipher = XMLCipher.getInstance(XMLCipher.RSA_OAEP);
		keyCipher.init(XMLCipher.WRAP_MODE, recipientKey);
		KeyInfo keyInfo = new KeyInfo(doc);
		keyInfo.add(keyCipher.encryptKey(doc, contentKey));
		XMLCipher cipher = XMLCipher.getInstance(dataAlgorithmUri);
		cipher.init(XMLCipher.ENCRYPT_MODE, contentKey);
		cipher.getEncryptedData().setKeyInfo(keyInfo);
		declareNamespaces(element);
		boolean detached = element.getParentNode() == null;
		if (detached) { // the serializer needs a parent
			doc.createDocumentFragment().appendChild(element);
		}
		EncryptedData data = cipher.encryptData(doc, element);
		Element wrapper = doc.createElementNS(SAML_NS, "saml:" + wrapperLocalName);
		wrapper.setAttributeNS(XMLNS_NS, "xmlns:saml", SAML_NS);
		wrapper.appendChild(cipher.martial(doc, data));
		element.getParentNode().replaceChild(wrapper, element);
		if (detached) {
			wrapper.getParentNode().removeChild(wrapper);
		}
		return wrapper;
	}

	/** Makes the element's serialization self-contained: copies in-scope declarations from ancestors, declares used but undeclared prefixes. */
	private static void declareNamespaces(Element element) {
		for (Node p = element.getParentNode(); p instanceof Element; p = p.getParentNode()) {
			NamedNodeMap attrs = p.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Node a = attrs.item(i);
				if (XMLNS_NS.equals(a.getNamespaceURI()) && !element.hasAttributeNS(XMLNS_NS, a.getLocalName())) {
					element.setAttributeNS(XMLNS_NS, a.getNodeName(), a.getNodeValue());
				}
			}
		}
		fixNamespaces(element);
	}

	private static void fixNamespaces(Element e) {
		declare(e, e);
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			if (attrs.item(i).getPrefix() != null && !XMLNS_NS.equals(attrs.item(i).getNamespaceURI())) {
				declare(e, attrs.item(i));
			}
		}
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element) {
				fixNamespaces((Element) c);
			}
		}
	}

	private static void declare(Element e, Node named) {
		String ns = named.getNamespaceURI();
		String decl = named.getPrefix() == null ? "xmlns" : named.getPrefix();
		if (ns == null) {
			return;
		}
		for (Node n = e; n instanceof Element; n = n.getParentNode()) { // declarations only: lookupNamespaceURI trusts the node's own name
			if (((Element) n).hasAttributeNS(XMLNS_NS, decl)) {
				if (ns.equals(((Element) n).getAttributeNS(XMLNS_NS, decl))) {
					return;
				}
				break;
			}
		}
		e.setAttributeNS(XMLNS_NS, "xmlns".equals(decl) ? decl : "xmlns:" + decl, ns);
	}

	/** Decrypts the (first) xenc:EncryptedData with the private key, replaces it in place and returns the decrypted element. */
	public static Element decrypt(Element wrapperOrEncryptedData, PrivateKey key) throws Exception {
		Element data = wrapperOrEncryptedData;
		if (!(XENC_NS.equals(data.getNamespaceURI()) && "EncryptedData".equals(data.getLocalName()))) {
			data = (Element) wrapperOrEncryptedData.getElementsByTagNameNS(XENC_NS, "EncryptedData").item(0);
			if (data == null) {
				throw new IllegalArgumentException("No xenc:EncryptedData found");
			}
		}
		Document doc = data.getOwnerDocument();
		Node parent = data.getParentNode();
		if (parent == null) {
			parent = doc.createDocumentFragment();
			parent.appendChild(data);
		}
		Node previous = data.getPreviousSibling();
		XMLCipher cipher = XMLCipher.getInstance();
		cipher.init(XMLCipher.DECRYPT_MODE, null);
		cipher.setKEK(key);
		cipher.doFinal(doc, data);
		for (Node n = previous == null ? parent.getFirstChild() : previous.getNextSibling(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		throw new IllegalStateException("Decryption produced no element");
	}
}
