/*
 * Holds the SAML2Principal and the subject confirmation NotOnOrAfter time in final fields. Only
 * classes in this package can construct it, and other code just reads both values.
 */
package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.commons.SAML2Principal;

import java.util.Date;

public class ValidationResult {
	private final SAML2Principal principal;
	private final Date subjectConfirmationNotOnOrAfter;
	
	ValidationResult(SAML2Principal principal, Date subjectConfirmationNotOnOrAfter) {
		this.principal = principal;
		this.subjectConfirmationNotOnOrAfter = subjectConfirmationNotOnOrAfter;
	}

	public SAML2Principal getPrincipal() {
		return principal;
	}
	
	public Date getSubjectConfirmationNotOnOrAfter() {
		return subjectConfirmationNotOnOrAfter;
	}
}
