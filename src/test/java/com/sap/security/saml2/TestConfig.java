package com.sap.security.saml2;

import com.sap.security.saml2.cfg.SAML2CfgFactory;
import com.sap.security.saml2.cfg.custom.SAML2ConfigCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2EndpointCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2GlobalConfigCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2IdPConfigurationCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2LocalIdPCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2LocalProvidersConfigCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2LocalSPCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2SPConfigurationCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2TrustedIdPCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2TrustedIdPsConfigCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2TrustedSPCustomImpl;
import com.sap.security.saml2.cfg.enums.SAML2Binding;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Builds an Identity Provider and a Service Provider configuration that trust each other, from the
 * test keystore (entries "idp" and "sp"). Each call returns new objects a test may change.
 */
public final class TestConfig {

	/**
	 * The IdP and SP configurations reuse these names, so the local provider on each side matches
	 * the trusted provider on the other.
	 */
	public static final String IDP_NAME = "https://idp.example.test";
	public static final String SP_NAME = "https://sp.example.test";
	public static final String IDP_SSO_URL = IDP_NAME + "/sso";
	public static final String IDP_SLO_URL = IDP_NAME + "/slo";
	public static final String SP_ACS_URL = SP_NAME + "/acs";
	public static final String SP_SLO_URL = SP_NAME + "/slo";

	/**
	 * Loaded once per JVM. A failure in load surfaces as ExceptionInInitializerError on first use
	 * of this class.
	 */
	private static final KeyStore KEYS = load();

	private TestConfig() {
	}

	private static KeyStore load() {
		// getResourceAsStream returns null for a missing file. KeyStore.load then creates an empty
		// store, and key and cert return null instead of failing here.
		try (InputStream in = TestConfig.class.getResourceAsStream("/test-keys.p12")) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, "changeit".toCharArray());
			return ks;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Private key of the keystore entry "idp" or "sp". */
	public static PrivateKey key(String alias) {
		try {
			// Entries use the store password. An unknown alias returns null.
			return (PrivateKey) KEYS.getKey(alias, "changeit".toCharArray());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Certificate of the keystore entry "idp" or "sp". */
	public static Certificate cert(String alias) {
		try {
			return KEYS.getCertificate(alias);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The trusted IdP as the SP sees it: SSO and SLO endpoints for Redirect (default) and POST. */
	public static SAML2TrustedIdPCustomImpl trustedIdP() {
		// A new object on every call, so a test may add endpoints without affecting other tests.
		SAML2TrustedIdPCustomImpl idp = new SAML2TrustedIdPCustomImpl(IDP_NAME, cert("idp"), cert("idp"));
		idp.addSingleSignOnEndpoint(new SAML2EndpointCustomImpl(SAML2Binding.HTTP_REDIRECT_BINDING, IDP_SSO_URL));
		idp.addSingleSignOnEndpoint(new SAML2EndpointCustomImpl(SAML2Binding.HTTP_POST_BINDING, IDP_SSO_URL));
		idp.addSingleLogoutEndpoint(new SAML2EndpointCustomImpl(SAML2Binding.HTTP_REDIRECT_BINDING, IDP_SLO_URL));
		// One SLO endpoint per binding, so response endpoint selection always picks this one.
		idp.addSingleLogoutEndpoint(new SAML2EndpointCustomImpl(SAML2Binding.HTTP_POST_BINDING, IDP_SLO_URL));
		return idp;
	}

	/** The trusted SP as the IdP sees it: a POST ACS endpoint (index 0) and SLO endpoints. */
	public static SAML2TrustedSPCustomImpl trustedSP() {
		SAML2TrustedSPCustomImpl sp = new SAML2TrustedSPCustomImpl(SP_NAME, cert("sp"), cert("sp"));
		sp.addAssertionConsumerEndpoint(new SAML2EndpointCustomImpl(SAML2Binding.HTTP_POST_BINDING, SP_ACS_URL, 0));
		sp.addSingleLogoutEndpoint(new SAML2EndpointCustomImpl(SAML2Binding.HTTP_REDIRECT_BINDING, SP_SLO_URL));
		sp.addSingleLogoutEndpoint(new SAML2EndpointCustomImpl(SAML2Binding.HTTP_POST_BINDING, SP_SLO_URL));
		return sp;
	}

	/** The SP's configuration trusting the given IdP. */
	public static SAML2SPConfigurationCustomImpl spConfig(SAML2TrustedIdPCustomImpl idp) {
		// A new local SP built from the "sp" entry under SP_NAME, the name trustedSP uses on the
		// IdP side.
		SAML2SPConfigurationCustomImpl cfg = new SAML2SPConfigurationCustomImpl(
				new SAML2LocalSPCustomImpl(SP_NAME, key("sp"), cert("sp")));
		cfg.addTrustedIdP(idp);
		return cfg;
	}

	/** Sets, as the embedding program does, a global configuration whose default is the SP trusting these IdPs. */
	public static void setDefaultSPConfiguration(SAML2TrustedIdPCustomImpl... idps) {
		// Every IdP passed is trusted. With none, the default configuration trusts no IdP.
		SAML2TrustedIdPsConfigCustomImpl trusted = new SAML2TrustedIdPsConfigCustomImpl();
		for (SAML2TrustedIdPCustomImpl idp : idps) {
			trusted.addTrustedIdP(idp);
		}
		SAML2GlobalConfigCustomImpl global = new SAML2GlobalConfigCustomImpl();
		global.setDefaultSAML2Configuration(new SAML2ConfigCustomImpl(new SAML2LocalProvidersConfigCustomImpl(
				new SAML2LocalSPCustomImpl(SP_NAME, key("sp"), cert("sp")), null), trusted));
		SAML2CfgFactory.setSAML2GlobalConfig(global);
	}

	/** The IdP's configuration trusting the given SP. */
	public static SAML2IdPConfigurationCustomImpl idpConfig(SAML2TrustedSPCustomImpl sp) {
		SAML2IdPConfigurationCustomImpl cfg = new SAML2IdPConfigurationCustomImpl(
				new SAML2LocalIdPCustomImpl(IDP_NAME, key("idp"), cert("idp")));
		cfg.addTrustedSP(sp);
		return cfg;
	}
}
