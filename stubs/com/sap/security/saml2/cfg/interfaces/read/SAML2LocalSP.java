// Stand-in for the local Service Provider interface.
package com.sap.security.saml2.cfg.interfaces.read;

/** The local Service Provider. */
public interface SAML2LocalSP extends SAML2LocalProvider {

	/** Returns the affiliation (group entity ID) of persistent name IDs, or <code>null</code>. */
	String getAffiliation();

	/** Tells whether unsolicited (IdP-initiated) responses are accepted. */
	boolean isIdPInitiatedSSOEnabled();

	/** Tells whether responses to own AuthnRequests are accepted. */
	boolean isSPInitiatedSSOEnabled();
}
