// Stand-in for the trusted Identity Providers interface: lookup by name, default and all.
package com.sap.security.saml2.cfg.interfaces;

import java.util.Collection;

import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;

/** The trusted Identity Providers of a configuration. */
public interface SAML2TrustedIdPsConfig {

	/** Returns the trusted Identity Provider with the given name, or <code>null</code>. */
	SAML2TrustedIdP getTrustedIdP(String name);

	/** Returns the default trusted Identity Provider, or <code>null</code>. */
	SAML2TrustedIdP getDefaultTrustedIdP();

	/** Returns all trusted Identity Providers. */
	Collection<SAML2TrustedIdP> getAllTrustedIdPs();
}
