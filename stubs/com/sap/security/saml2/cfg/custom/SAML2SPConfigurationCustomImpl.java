// Stand-in for the Service Provider configuration bean: a local SP and its trusted IdPs.
package com.sap.security.saml2.cfg.custom;

import java.util.LinkedHashMap;
import java.util.Map;

import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;

/** Service Provider configuration bean. */
public class SAML2SPConfigurationCustomImpl implements SAML2SPConfiguration {

	private final SAML2LocalSP localSP;
	private final Map<String, SAML2TrustedIdP> trustedIdPs = new LinkedHashMap<String, SAML2TrustedIdP>();

	/** Creates the configuration for the local Service Provider. */
	public SAML2SPConfigurationCustomImpl(SAML2LocalSP localSP) {
		this.localSP = localSP;
	}

	@Override
	public SAML2LocalSP getLocalSP() {
		return localSP;
	}

	@Override
	public SAML2TrustedIdP getTrustedIdP(String name) {
		return trustedIdPs.get(name);
	}

	@Override
	public SAML2TrustedIdP getTrustedIdP(byte[] sourceID) {
		return SAML2ConfigCustomImpl.findBySourceID(trustedIdPs.values(), sourceID);
	}

	/** Adds (or replaces by name) a trusted Identity Provider. */
	public void addTrustedIdP(SAML2TrustedIdP trustedIdP) {
		trustedIdPs.put(trustedIdP.getName(), trustedIdP);
	}

	@Override
	public String toString() {
		return "SAML2SPConfiguration[" + localSP + ", " + trustedIdPs.keySet() + "]";
	}
}
