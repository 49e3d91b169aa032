// Stand-in for the token library's EncryptedID implementation.
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;

import java.security.PrivateKey;
import org.w3c.dom.Element;

/** EncryptedID element. */
public class SAML2EncryptedNameIDImpl extends AbstractSAML2EncryptedElement implements SAML2EncryptedNameID {

	private SAML2NameID decrypted;

	/** Creates it from the EncryptedID element. */
	public SAML2EncryptedNameIDImpl(Element element) {
		super(element);
	}

	@Override
	public SAML2NameID decrypt(PrivateKey privateKey) throws SAML2Exception {
		decrypted = SAML2NameIDImpl.fromElement(decryptElement(privateKey, "NameID"));
		return decrypted;
	}

	/** Returns the name ID of the last successful decryption, or null (an assertion's subject then reads it as its NameID). */
	public SAML2NameID getDecryptedNameID() {
		return decrypted;
	}
}
