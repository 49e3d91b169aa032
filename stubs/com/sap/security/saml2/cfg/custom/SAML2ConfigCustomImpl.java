// Stand-in for the SAML2 configuration bean: local providers plus trusted IdPs, with the artifact SourceID lookup.
package com.sap.security.saml2.cfg.custom;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2LocalProvidersConfig;
import com.sap.security.saml2.cfg.interfaces.SAML2TrustedIdPsConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedProvider;

/** SAML2 configuration bean. */
public class SAML2ConfigCustomImpl implements SAML2Config {

	private final SAML2LocalProvidersConfig localProviders;
	private final SAML2TrustedIdPsConfig trustedIdPs;

	/** Creates the configuration from its local providers and trusted Identity Providers. */
	public SAML2ConfigCustomImpl(SAML2LocalProvidersConfig localProviders, SAML2TrustedIdPsConfig trustedIdPs) {
		this.localProviders = localProviders;
		this.trustedIdPs = trustedIdPs;
	}

	@Override
	public SAML2LocalProvidersConfig getLocalProvidersConfiguration() {
		return localProviders;
	}

	@Override
	public SAML2TrustedIdPsConfig getTrustedIdPsConfiguration() {
		return trustedIdPs;
	}

	@Override
	public SAML2TrustedProvider getTrustedProviderByID(byte[] sourceID) {
		List<SAML2TrustedIdP> candidates = new ArrayList<SAML2TrustedIdP>(trustedIdPs.getAllTrustedIdPs());
		if (trustedIdPs.getDefaultTrustedIdP() != null) {
			candidates.add(trustedIdPs.getDefaultTrustedIdP());
		}
		return findBySourceID(candidates, sourceID);
	}

	/** Returns the first provider whose name's SHA-1 digest (over UTF-8) equals the SourceID, or <code>null</code>. */
	static <T extends SAML2TrustedProvider> T findBySourceID(Iterable<T> providers, byte[] sourceID) {
		if (sourceID == null) {
			return null;
		}
		MessageDigest sha1;
		try {
			sha1 = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-1 is not available", e);
		}
		for (T provider : providers) {
			if (provider != null && provider.getName() != null
					&& Arrays.equals(sourceID, sha1.digest(provider.getName().getBytes(StandardCharsets.UTF_8)))) {
				return provider;
			}
		}
		return null;
	}
}
