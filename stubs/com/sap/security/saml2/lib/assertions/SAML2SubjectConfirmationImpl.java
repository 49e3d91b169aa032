// Stand-in for the token library's SubjectConfirmation implementation.
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmation;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmationData;

/** Subject confirmation with its method and data. */
public class SAML2SubjectConfirmationImpl implements SAML2SubjectConfirmation {

	private final String method;
	private SAML2SubjectConfirmationData subjectConfirmationData;

	/** Creates a subject confirmation with the given Method URI. */
	public SAML2SubjectConfirmationImpl(String method) {
		this.method = method;
	}

	@Override
	public String getMethod() {
		return method;
	}

	@Override
	public SAML2SubjectConfirmationData getSubjectConfirmationData() {
		return subjectConfirmationData;
	}

	@Override
	public void setSubjectConfirmationData(SAML2SubjectConfirmationData subjectConfirmationData) {
		this.subjectConfirmationData = subjectConfirmationData;
	}

	@Override
	public String toString() {
		return "SubjectConfirmation[method=" + method + ", data=" + subjectConfirmationData + "]";
	}
}
