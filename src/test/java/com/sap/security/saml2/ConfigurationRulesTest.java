/*
 * Checks the configuration rules both APIs apply before building a message. The SP side is driven
 * through createSSORequestUrl with a configuration trusting one IdP, and each refusal is matched
 * by how its LoginException message begins. The IdP side must refuse an SSO response for an SP
 * name it does not trust, and refuse a null SP name with a different exception type.
 */
package com.sap.security.saml2;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.security.saml2.cfg.custom.SAML2EndpointCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2TrustedIdPCustomImpl;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.idp.api.AssertionData;
import com.sap.security.saml2.idp.api.SAML2IdPAPI;
import com.sap.security.saml2.sp.sso.SAML2Authentication;

import javax.security.auth.login.LoginException;

import org.junit.Test;

/** Configuration rules both APIs apply before any message is built. */
public class ConfigurationRulesTest {

	@Test
	public void ssoRequestNeedsAConfiguredIdPWithAnSsoLocation() {
		SAML2TrustedIdPCustomImpl noEndpoint = new SAML2TrustedIdPCustomImpl("https://bare.test", null, null);
		SAML2TrustedIdPCustomImpl emptyLocation = new SAML2TrustedIdPCustomImpl("https://empty.test", null, null);
		emptyLocation.addSingleSignOnEndpoint(new SAML2EndpointCustomImpl(SAML2Binding.HTTP_REDIRECT_BINDING, ""));
		expectLogin(TestConfig.trustedIdP(), "https://other.test", "There is no configuration for trusted Identity Provider");
		expectLogin(noEndpoint, "https://bare.test", "Default SSO endpoint is not configured");
		expectLogin(emptyLocation, "https://empty.test", "Empty location is configured in SSO endpoint");
	}

	/**
	 * The configuration trusts only the given IdP, so idpName decides whether the lookup finds it.
	 */
	private static void expectLogin(SAML2TrustedIdPCustomImpl idp, String idpName, String message) {
		try {
			SAML2Authentication.getInstance().createSSORequestUrl(TestConfig.spConfig(idp), idpName, null, null);
			// fail throws an AssertionError, which the LoginException catch below does not take,
			// so a built request fails the test.
			fail("request built for " + idpName);
		} catch (LoginException e) {
			// The prefix test ignores whatever detail follows, and the full message is used as the
			// failure text.
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	@Test(expected = SAML2ConfigurationException.class)
	public void ssoResponseForAnUnknownSpIsRefused() throws Exception {
		SAML2IdPAPI.getInstance().createSSOResponse(TestConfig.idpConfig(TestConfig.trustedSP()), "https://other.test",
				new AssertionData("alice"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void ssoResponseNeedsAnSpName() throws Exception {
		SAML2IdPAPI.getInstance().createSSOResponse(TestConfig.idpConfig(TestConfig.trustedSP()), null,
				new AssertionData("alice"));
	}
}
