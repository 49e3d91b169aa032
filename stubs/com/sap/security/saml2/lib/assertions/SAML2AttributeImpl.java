// Stand-in for the token library's Attribute implementation: a SAML 2.0 attribute with its values.
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2XMLUtil;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Attribute;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAttribute;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Attribute with a Name and its values. */
public class SAML2AttributeImpl implements SAML2Attribute {

	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	private final String name;
	private List<Object> attributeValues = new ArrayList<Object>();

	/** Creates an attribute with the given Name and no values. */
	public SAML2AttributeImpl(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<Object> getAttributeValues() {
		return attributeValues;
	}

	@Override
	public void setAttributeValues(List<Object> values) {
		this.attributeValues = values == null ? new ArrayList<Object>() : new ArrayList<Object>(values);
	}

	@Override
	public SAML2EncryptedAttribute encrypt(PublicKey publicKey, String encryptionAlgorithm) throws SAML2Exception {
		Element e = toElement(SAML2XMLUtil.newDocument());
		return new SAML2EncryptedAttributeImpl(SAML2NameIDImpl.encryptElement(e, publicKey, encryptionAlgorithm, "EncryptedAttribute"));
	}

	/** Returns this attribute as saml:Attribute with one saml:AttributeValue (text) per value, of the document (not attached). */
	public Element toElement(Document doc) {
		return toElement(this, doc);
	}

	/** Returns the attribute as saml:Attribute of the document (not attached); null values become empty xsi:nil values. */
	public static Element toElement(SAML2Attribute attribute, Document doc) {
		Element e = SAML2XMLUtil.create(doc, SAML2XMLUtil.NS_ASSERTION, "Attribute");
		e.setAttribute("Name", attribute.getName());
		for (Object value : attribute.getAttributeValues()) {
			Element v = SAML2XMLUtil.append(e, SAML2XMLUtil.NS_ASSERTION, "AttributeValue");
			if (value == null) {
				v.setAttributeNS(XSI, "xsi:nil", "true");
			} else {
				v.setTextContent(value.toString());
			}
		}
		return e;
	}

	/** Reads a saml:Attribute; each value is the text of its saml:AttributeValue (null for xsi:nil). */
	public static SAML2AttributeImpl fromElement(Element e) {
		SAML2AttributeImpl attribute = new SAML2AttributeImpl(SAML2XMLUtil.attribute(e, "Name"));
		for (Element v : SAML2XMLUtil.children(e, SAML2XMLUtil.NS_ASSERTION, "AttributeValue")) {
			attribute.attributeValues.add("true".equals(v.getAttributeNS(XSI, "nil")) ? null : v.getTextContent());
		}
		return attribute;
	}

	@Override
	public String toString() {
		return "Attribute[name=" + name + ", values=" + attributeValues + "]";
	}
}
