// Stand-in for the trusted Identity Providers bean: IdPs by name with a default one.
package com.sap.security.saml2.cfg.custom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sap.security.saml2.cfg.interfaces.SAML2TrustedIdPsConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;

/** Trusted Identity Providers bean; the default is the one named as such, else the first added. */
public class SAML2TrustedIdPsConfigCustomImpl implements SAML2TrustedIdPsConfig {

	private final Map<String, SAML2TrustedIdP> trustedIdPs = new LinkedHashMap<String, SAML2TrustedIdP>();
	private String defaultTrustedIdPName;

	@Override
	public SAML2TrustedIdP getTrustedIdP(String name) {
		return trustedIdPs.get(name);
	}

	@Override
	public SAML2TrustedIdP getDefaultTrustedIdP() {
		if (defaultTrustedIdPName != null) {
			return trustedIdPs.get(defaultTrustedIdPName);
		}
		return trustedIdPs.isEmpty() ? null : trustedIdPs.values().iterator().next();
	}

	@Override
	public Collection<SAML2TrustedIdP> getAllTrustedIdPs() {
		return new ArrayList<SAML2TrustedIdP>(trustedIdPs.values());
	}

	/** Adds (or replaces by name) a trusted Identity Provider. */
	public void addTrustedIdP(SAML2TrustedIdP trustedIdP) {
		trustedIdPs.put(trustedIdP.getName(), trustedIdP);
	}

	/** Names the default trusted Identity Provider. */
	public void setDefaultTrustedIdPName(String name) {
		this.defaultTrustedIdPName = name;
	}
}
