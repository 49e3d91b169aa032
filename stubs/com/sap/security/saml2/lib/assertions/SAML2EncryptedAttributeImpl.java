// Stand-in for the token library's EncryptedAttribute implementation.
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Attribute;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAttribute;

import java.security.PrivateKey;
import org.w3c.dom.Element;

/** EncryptedAttribute element. */
public class SAML2EncryptedAttributeImpl extends AbstractSAML2EncryptedElement implements SAML2EncryptedAttribute {

	/** Creates it from the EncryptedAttribute element. */
	public SAML2EncryptedAttributeImpl(Element element) {
		super(element);
	}

	@Override
	public SAML2Attribute decrypt(PrivateKey privateKey) throws SAML2Exception {
		return SAML2AttributeImpl.fromElement(decryptElement(privateKey, "Attribute"));
	}
}
