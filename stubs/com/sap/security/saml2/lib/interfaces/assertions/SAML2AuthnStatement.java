// Stand-in for the token library's AuthnStatement: how and when the subject authenticated.
package com.sap.security.saml2.lib.interfaces.assertions;

import java.util.Date;
import java.util.List;

/** A SAML 2.0 saml:AuthnStatement. */
public interface SAML2AuthnStatement {

	/** Returns the AuthnInstant. */
	Date getAuthnInstant();

	/** Returns the SessionIndex, or null. */
	String getSessionIndex();

	/** Sets the SessionIndex. */
	void setSessionIndex(String sessionIndex);

	/** Returns SessionNotOnOrAfter, or null. */
	Date getSessionNotOnOrAfter();

	/** Sets SessionNotOnOrAfter. */
	void setSessionNotOnOrAfter(Date sessionNotOnOrAfter);

	/** Returns the AuthnContextClassRef, or null. */
	String getAuthnContextClassRef();

	/** Sets the AuthnContextClassRef. */
	void setAuthnContextClassRef(String classRef);

	/** Returns the AuthenticatingAuthority values, or null. */
	List<String> getAuthenticatingAuthorities();

	/** Sets the AuthenticatingAuthority values. */
	void setAuthenticatingAuthorities(List<String> authorities);
}
