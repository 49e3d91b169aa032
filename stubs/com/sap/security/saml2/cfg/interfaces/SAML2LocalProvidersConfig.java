// Stand-in for the local providers interface: the local Service Provider and Identity Provider.
package com.sap.security.saml2.cfg.interfaces;

import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;

/** The local providers of a configuration. */
public interface SAML2LocalProvidersConfig {

	/** Returns the local provider acting in this configuration. */
	SAML2LocalProvider getLocalProvider();

	/** Returns the local Service Provider, or <code>null</code>. */
	SAML2LocalSP getLocalSP();

	/** Returns the local Identity Provider, or <code>null</code>. */
	SAML2LocalIdP getLocalIdP();

	/** Tells whether the local Identity Provider is enabled. */
	boolean isIdentityProviderEnabled();

	/** Tells whether the local Service Provider is enabled. */
	boolean isServiceProviderEnabled();

	/** Tells whether SAML2 is enabled at all. */
	boolean isSAML2FunctionalityEnabled();
}
