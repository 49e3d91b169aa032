// Stand-in for the global configuration interface: all SAML2 configurations by local provider name.
package com.sap.security.saml2.cfg.interfaces;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;

/** All SAML2 configurations of the embedding program. */
public interface SAML2GlobalConfig {

	/** Returns the default configuration, or <code>null</code>. */
	SAML2Config getDefaultSAML2Configuration() throws SAML2ConfigurationException;

	/** Returns the configuration of the named local provider, or <code>null</code>. */
	SAML2Config getSAML2Configuration(String localProviderName) throws SAML2ConfigurationException;
}
