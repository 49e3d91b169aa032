// Stand-in for the Identity Provider configuration bean: a local IdP and its trusted SPs.
package com.sap.security.saml2.cfg.custom;

import java.util.LinkedHashMap;
import java.util.Map;

import com.sap.security.saml2.cfg.interfaces.SAML2IdPConfiguration;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;

/** Identity Provider configuration bean. */
public class SAML2IdPConfigurationCustomImpl implements SAML2IdPConfiguration {

	private final SAML2LocalIdP localIdP;
	private final Map<String, SAML2TrustedSP> trustedSPs = new LinkedHashMap<String, SAML2TrustedSP>();

	/** Creates the configuration for the local Identity Provider. */
	public SAML2IdPConfigurationCustomImpl(SAML2LocalIdP localIdP) {
		this.localIdP = localIdP;
	}

	@Override
	public SAML2LocalIdP getLocalIdP() {
		return localIdP;
	}

	@Override
	public SAML2TrustedSP getTrustedSP(String name) {
		return trustedSPs.get(name);
	}

	/** Adds (or replaces by name) a trusted Service Provider. */
	public void addTrustedSP(SAML2TrustedSP trustedSP) {
		trustedSPs.put(trustedSP.getName(), trustedSP);
	}

	@Override
	public String toString() {
		return "SAML2IdPConfiguration[" + localIdP + ", " + trustedSPs.keySet() + "]";
	}
}
