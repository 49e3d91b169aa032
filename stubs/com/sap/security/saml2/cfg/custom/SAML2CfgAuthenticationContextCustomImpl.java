// Stand-in for the authentication context bean: a configured authentication context built in code.
package com.sap.security.saml2.cfg.custom;

import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgAuthenticationContext;

/** Authentication context bean. */
public class SAML2CfgAuthenticationContextCustomImpl implements SAML2CfgAuthenticationContext {

	private final String name;
	private final String alias;
	private final boolean interactive;
	private final boolean https;
	private final boolean http;
	private final boolean custom;

	/** Creates the context (name is the context class reference). */
	public SAML2CfgAuthenticationContextCustomImpl(String name, String alias, boolean interactive, boolean https,
			boolean http, boolean custom) {
		this.name = name;
		this.alias = alias;
		this.interactive = interactive;
		this.https = https;
		this.http = http;
		this.custom = custom;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public boolean isInteractive() {
		return interactive;
	}

	@Override
	public boolean isHTTPS() {
		return https;
	}

	@Override
	public boolean isHTTP() {
		return http;
	}

	@Override
	public boolean isCustom() {
		return custom;
	}
}
