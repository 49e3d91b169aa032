// Stand-in for the SAML2 configuration interface: local providers plus trusted Identity Providers.
package com.sap.security.saml2.cfg.interfaces;

import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedProvider;

/** One SAML2 configuration: the local providers and the trusted Identity Providers. */
public interface SAML2Config {

	/** Returns the local providers. */
	SAML2LocalProvidersConfig getLocalProvidersConfiguration();

	/** Returns the trusted Identity Providers. */
	SAML2TrustedIdPsConfig getTrustedIdPsConfiguration();

	/** Returns the trusted provider whose name hashes (SHA-1 over UTF-8) to the artifact SourceID, or <code>null</code>. */
	SAML2TrustedProvider getTrustedProviderByID(byte[] sourceID);
}
