// Stand-in for the token library's AuthnStatement implementation: how and when the subject authenticated.
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2AuthnStatement;

import java.util.Date;
import java.util.List;

/** Authentication statement. */
public class SAML2AuthnStatementImpl implements SAML2AuthnStatement {

	private final Date authnInstant;
	private String sessionIndex;
	private Date sessionNotOnOrAfter;
	private String authnContextClassRef;
	private List<String> authenticatingAuthorities;

	/** Creates a statement with the given AuthnInstant. */
	public SAML2AuthnStatementImpl(Date authnInstant) {
		this.authnInstant = authnInstant;
	}

	@Override
	public Date getAuthnInstant() {
		return authnInstant;
	}

	@Override
	public String getSessionIndex() {
		return sessionIndex;
	}

	@Override
	public void setSessionIndex(String sessionIndex) {
		this.sessionIndex = sessionIndex;
	}

	@Override
	public Date getSessionNotOnOrAfter() {
		return sessionNotOnOrAfter;
	}

	@Override
	public void setSessionNotOnOrAfter(Date sessionNotOnOrAfter) {
		this.sessionNotOnOrAfter = sessionNotOnOrAfter;
	}

	@Override
	public String getAuthnContextClassRef() {
		return authnContextClassRef;
	}

	@Override
	public void setAuthnContextClassRef(String authnContextClassRef) {
		this.authnContextClassRef = authnContextClassRef;
	}

	@Override
	public List<String> getAuthenticatingAuthorities() {
		return authenticatingAuthorities;
	}

	@Override
	public void setAuthenticatingAuthorities(List<String> authenticatingAuthorities) {
		this.authenticatingAuthorities = authenticatingAuthorities;
	}

	@Override
	public String toString() {
		return "AuthnStatement[authnInstant=" + authnInstant + ", sessionIndex=" + sessionIndex + ", sessionNotOnOrAfter="
				+ sessionNotOnOrAfter + ", authnContextClassRef=" + authnContextClassRef + ", authenticatingAuthorities="
				+ authenticatingAuthorities + "]";
	}
}
