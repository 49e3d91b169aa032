// Stand-in for the token library's AttributeStatement implementation: plain and encrypted attributes.
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2Attribute;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AttributeStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAttribute;

import java.util.ArrayList;
import java.util.List;

/** Attribute statement holding plain and encrypted attributes. */
public class SAML2AttributeStatementImpl implements SAML2AttributeStatement {

	private final List<SAML2Attribute> attributes = new ArrayList<SAML2Attribute>();
	private final List<SAML2EncryptedAttribute> encryptedAttributes = new ArrayList<SAML2EncryptedAttribute>();

	/** Creates a statement from plain and encrypted attributes (either list may be null). */
	public SAML2AttributeStatementImpl(List<SAML2Attribute> attributes, List<SAML2EncryptedAttribute> encryptedAttributes) {
		if (attributes != null) {
			this.attributes.addAll(attributes);
		}
		if (encryptedAttributes != null) {
			this.encryptedAttributes.addAll(encryptedAttributes);
		}
	}

	@Override
	public List<SAML2Attribute> getAttributes() {
		return attributes;
	}

	@Override
	public List<SAML2EncryptedAttribute> getEncryptedAttributes() {
		return encryptedAttributes;
	}

	@Override
	public String toString() {
		return "AttributeStatement[attributes=" + attributes + ", encryptedAttributes=" + encryptedAttributes.size() + "]";
	}
}
