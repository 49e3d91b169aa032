// Stand-in for the token library's SubjectConfirmationData: the conditions of a subject confirmation.
package com.sap.security.saml2.lib.interfaces.assertions;

import java.util.Date;

/** A SAML 2.0 saml:SubjectConfirmationData. */
public interface SAML2SubjectConfirmationData {

	/** Returns InResponseTo, or null. */
	String getInResponseTo();

	/** Sets InResponseTo. */
	void setInResponseTo(String inResponseTo);

	/** Returns NotBefore, or null. */
	Date getNotBefore();

	/** Sets NotBefore. */
	void setNotBefore(Date notBefore);

	/** Returns NotOnOrAfter, or null. */
	Date getNotOnOrAfter();

	/** Sets NotOnOrAfter. */
	void setNotOnOrAfter(Date notOnOrAfter);

	/** Returns Recipient, or null. */
	String getRecipient();

	/** Sets Recipient. */
	void setRecipient(String recipient);
}
