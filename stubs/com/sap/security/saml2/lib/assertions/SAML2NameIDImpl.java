// Stand-in for the token library's NameID implementation: a SAML 2.0 name identifier.
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2XMLUtil;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.xmlsecurity.SAML2XMLEncryptionHelper;

import java.security.PublicKey;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Name identifier (also used as Issuer). */
public class SAML2NameIDImpl implements SAML2NameID {

	private final String name;
	private String format;
	private String nameQualifier;
	private String spNameQualifier;
	private String spProvidedID;

	/** Creates a name ID with the given value. */
	public SAML2NameIDImpl(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getFormat() {
		return format;
	}

	@Override
	public void setFormat(String format) {
		this.format = format;
	}

	@Override
	public String getNameQualifier() {
		return nameQualifier;
	}

	@Override
	public void setNameQualifier(String nameQualifier) {
		this.nameQualifier = nameQualifier;
	}

	@Override
	public String getSPNameQualifier() {
		return spNameQualifier;
	}

	@Override
	public void setSPNameQualifier(String spNameQualifier) {
		this.spNameQualifier = spNameQualifier;
	}

	@Override
	public String getSPProvidedID() {
		return spProvidedID;
	}

	@Override
	public void setSPProvidedID(String spProvidedID) {
		this.spProvidedID = spProvidedID;
	}

	@Override
	public SAML2EncryptedNameID encrypt(PublicKey publicKey, String encryptionAlgorithm) throws SAML2Exception {
		return new SAML2EncryptedNameIDImpl(encryptElement(toElement(SAML2XMLUtil.newDocument()), publicKey, encryptionAlgorithm, "EncryptedID"));
	}

	/** Returns this name ID as saml:NameID of the document (not yet attached). */
	public Element toElement(Document doc) {
		return toElement(this, doc, "NameID");
	}

	/** Returns the name ID as saml:&lt;localName&gt; (NameID, Issuer, ...) of the document (not yet attached). */
	public static Element toElement(SAML2NameID nameID, Document doc, String localName) {
		Element e = SAML2XMLUtil.create(doc, SAML2XMLUtil.NS_ASSERTION, localName);
		SAML2XMLUtil.setAttribute(e, "NameQualifier", nameID.getNameQualifier());
		SAML2XMLUtil.setAttribute(e, "SPNameQualifier", nameID.getSPNameQualifier());
		SAML2XMLUtil.setAttribute(e, "Format", nameID.getFormat());
		SAML2XMLUtil.setAttribute(e, "SPProvidedID", nameID.getSPProvidedID());
		e.setTextContent(nameID.getName());
		return e;
	}

	/** Reads a saml:NameID, saml:Issuer or other NameIDType element. */
	public static SAML2NameIDImpl fromElement(Element e) {
		SAML2NameIDImpl nameID = new SAML2NameIDImpl(e.getTextContent().trim());
		nameID.format = SAML2XMLUtil.attribute(e, "Format");
		nameID.nameQualifier = SAML2XMLUtil.attribute(e, "NameQualifier");
		nameID.spNameQualifier = SAML2XMLUtil.attribute(e, "SPNameQualifier");
		nameID.spProvidedID = SAML2XMLUtil.attribute(e, "SPProvidedID");
		return nameID;
	}

	/** Encrypts the element for the key into the saml:&lt;wrapper&gt; element (shared by name IDs, attributes and assertions). */
	static Element encryptElement(Element e, PublicKey publicKey, String algorithm, String wrapper) throws SAML2Exception {
		if (publicKey == null) {
			throw new SAML2Exception("No public key to encrypt " + e.getLocalName() + " for");
		}
		SAML2XMLUtil.declareNamespaces(e);
		try {
			return SAML2XMLEncryptionHelper.encrypt(e, publicKey, algorithm, wrapper);
		} catch (Exception ex) {
			throw new SAML2Exception("Could not encrypt " + e.getLocalName() + ": " + ex.getMessage(), ex);
		}
	}

	@Override
	public String toString() {
		return "NameID[name=" + name + ", format=" + format + ", nameQualifier=" + nameQualifier + ", spNameQualifier="
				+ spNameQualifier + ", spProvidedID=" + spProvidedID + "]";
	}
}
