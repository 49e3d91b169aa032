// Stand-in for the token library's SubjectConfirmationData implementation.
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmationData;

import java.util.Date;

/** Subject confirmation data. */
public class SAML2SubjectConfirmationDataImpl implements SAML2SubjectConfirmationData {

	private String inResponseTo;
	private Date notBefore;
	private Date notOnOrAfter;
	private String recipient;

	@Override
	public String getInResponseTo() {
		return inResponseTo;
	}

	@Override
	public void setInResponseTo(String inResponseTo) {
		this.inResponseTo = inResponseTo;
	}

	@Override
	public Date getNotBefore() {
		return notBefore;
	}

	@Override
	public void setNotBefore(Date notBefore) {
		this.notBefore = notBefore;
	}

	@Override
	public Date getNotOnOrAfter() {
		return notOnOrAfter;
	}

	@Override
	public void setNotOnOrAfter(Date notOnOrAfter) {
		this.notOnOrAfter = notOnOrAfter;
	}

	@Override
	public String getRecipient() {
		return recipient;
	}

	@Override
	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	@Override
	public String toString() {
		return "SubjectConfirmationData[inResponseTo=" + inResponseTo + ", notBefore=" + notBefore + ", notOnOrAfter="
				+ notOnOrAfter + ", recipient=" + recipient + "]";
	}
}
