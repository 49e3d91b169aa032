// Stand-in for the token library's LogoutRequest: the SAML 2.0 single logout request.
package com.sap.security.saml2.lib.interfaces.protocols;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;

import java.util.Date;
import java.util.List;

/** A SAML 2.0 samlp:LogoutRequest. */
public interface SAML2LogoutRequest extends SAML2RequestBase {

	/** Returns the plain name ID, or null. */
	SAML2NameID getNameID();

	/** Sets the plain name ID. */
	void setNameID(SAML2NameID nameID);

	/** Returns the encrypted name ID, or null. */
	SAML2EncryptedNameID getEncryptedNameID();

	/** Sets the encrypted name ID. */
	void setEncryptedNameID(SAML2EncryptedNameID encryptedNameID);

	/** Returns the session indexes, or null. */
	List<String> getSessionIndex();

	/** Sets the session indexes. */
	void setSessionIndex(List<String> sessionIndexes);

	/** Returns NotOnOrAfter, or null. */
	Date getNotOnOrAfter();

	/** Sets NotOnOrAfter. */
	void setNotOnOrAfter(Date notOnOrAfter);
}
