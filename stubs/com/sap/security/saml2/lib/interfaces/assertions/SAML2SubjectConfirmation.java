// Stand-in for the token library's SubjectConfirmation: how the subject of an assertion is confirmed.
package com.sap.security.saml2.lib.interfaces.assertions;

/** A SAML 2.0 saml:SubjectConfirmation. */
public interface SAML2SubjectConfirmation {

	/** Returns the Method URI. */
	String getMethod();

	/** Returns the SubjectConfirmationData, or null. */
	SAML2SubjectConfirmationData getSubjectConfirmationData();

	/** Sets the SubjectConfirmationData. */
	void setSubjectConfirmationData(SAML2SubjectConfirmationData data);
}
