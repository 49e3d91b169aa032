// Stand-in for the Identity Provider configuration interface: a local IdP and its trusted SPs.
package com.sap.security.saml2.cfg.interfaces;

import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;

/** Configuration a caller hands to the Identity Provider API. */
public interface SAML2IdPConfiguration {

	/** Returns the local Identity Provider. */
	SAML2LocalIdP getLocalIdP();

	/** Returns the trusted Service Provider with the given name, or <code>null</code>. */
	SAML2TrustedSP getTrustedSP(String name);
}
