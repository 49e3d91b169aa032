// Stand-in for the global configuration bean: SAML2 configurations by local provider name.
package com.sap.security.saml2.cfg.custom;

import java.util.LinkedHashMap;
import java.util.Map;

import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;

/** Global configuration bean; the default configuration is the one set as such, else the first added. */
public class SAML2GlobalConfigCustomImpl implements SAML2GlobalConfig {

	private final Map<String, SAML2Config> configurations = new LinkedHashMap<String, SAML2Config>();
	private SAML2Config defaultConfiguration;

	@Override
	public SAML2Config getDefaultSAML2Configuration() {
		if (defaultConfiguration != null || configurations.isEmpty()) {
			return defaultConfiguration;
		}
		return configurations.values().iterator().next();
	}

	@Override
	public SAML2Config getSAML2Configuration(String localProviderName) {
		return configurations.get(localProviderName);
	}

	/** Adds a configuration under the name of its local provider. */
	public void addSAML2Configuration(SAML2Config configuration) {
		configurations.put(configuration.getLocalProvidersConfiguration().getLocalProvider().getName(), configuration);
	}

	/** Adds a configuration and makes it the default one. */
	public void setDefaultSAML2Configuration(SAML2Config configuration) {
		addSAML2Configuration(configuration);
		this.defaultConfiguration = configuration;
	}
}
