// Stand-in for the configuration factory: holds the global SAML2 configuration the embedding program sets.
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;

/** Access point to the global SAML2 configuration set by the embedding program. */
public final class SAML2CfgFactory {

	private static volatile SAML2GlobalConfig globalConfig;

	private SAML2CfgFactory() {
	}

	/** Returns the global configuration, or <code>null</code> if none has been set. */
	public static SAML2GlobalConfig getSAML2GlobalConfig() {
		return globalConfig;
	}

	/** Sets (or with <code>null</code> clears) the global configuration. */
	public static void setSAML2GlobalConfig(SAML2GlobalConfig config) {
		globalConfig = config;
	}
}
