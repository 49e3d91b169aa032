// Stand-in for the local Identity Provider interface.
package com.sap.security.saml2.cfg.interfaces.read;

/** The local Identity Provider. */
public interface SAML2LocalIdP extends SAML2LocalProvider {

	/** Returns the minutes before the issue instant an assertion becomes valid (NotBefore). */
	int getAssertionValidityNotBeforeInMinutes();

	/** Returns the minutes after the issue instant an assertion expires (NotOnOrAfter). */
	int getAssertionValidityNotAfterInMinutes();

	/** Returns the lifetime of the IdP session in seconds (SessionNotOnOrAfter). */
	int getGlobalSessionLifetimeInSeconds();
}
