package com.sap.security.saml2.sso;

import static org.junit.Assert.assertTrue;

import com.sap.security.saml2.TestConfig;
import com.sap.security.saml2.cfg.custom.SAML2IdPConfigurationCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2SPConfigurationCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2TrustedIdPCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2TrustedSPCustomImpl;
import com.sap.security.saml2.commons.sso.SSORequestInfo;
import com.sap.security.saml2.idp.api.AssertionData;
import com.sap.security.saml2.idp.api.SAML2IdPAPI;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.security.saml2.sp.sso.SAML2Authentication;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An SP and an IdP that trust each other (new per test), and the caller's steps of the SSO round trip. */
abstract class SSOFixture {

	/**
	 * Singletons shared by all tests. Each test's state lives in the configurations below.
	 */
	static final SAML2Authentication SP_API = SAML2Authentication.getInstance();
	static final SAML2IdPAPI IDP_API = SAML2IdPAPI.getInstance();

	/**
	 * Instance fields, so JUnit builds new trust objects for every test method. The SP
	 * configuration holds trustedIdP and the IdP configuration holds trustedSP, so a test's
	 * setters on them change what those configurations do.
	 */
	final SAML2TrustedIdPCustomImpl trustedIdP = TestConfig.trustedIdP();
	final SAML2TrustedSPCustomImpl trustedSP = TestConfig.trustedSP();
	final SAML2SPConfigurationCustomImpl sp = TestConfig.spConfig(trustedIdP);
	final SAML2IdPConfigurationCustomImpl idp = TestConfig.idpConfig(trustedSP);

	/** The SP makes the Redirect URL and the IdP validates it. */
	SSORequestInfo request() throws Exception {
		return IDP_API.validateAuthnRequestUrl(idp, SP_API.createSSORequestUrl(sp, TestConfig.IDP_NAME, "relay", TestConfig.SP_ACS_URL));
	}

	/** The IdP's answer to a fresh request from the SP. */
	SAML2Response response() throws Exception {
		// Every call sends a new request, so each response has its own InResponseTo and a new
		// assertion.
		return IDP_API.createSSOResponse(idp, TestConfig.SP_NAME, data(), request().getSaml2AuthnRequest());
	}

	static AssertionData data() {
		AssertionData data = new AssertionData("alice");
		data.setSessionIndex("s-1");
		data.setAttributes(Collections.singletonMap("mail", Arrays.asList("a@x.test", "b@x.test")));
		return data;
	}

	/** The value of the form's hidden field. */
	static String field(String html, String name) {
		// Expects name before value in double quotes. A missing field fails the test here instead
		// of returning null.
		Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(html);
		assertTrue(name + " in " + html, m.find());
		return m.group(1);
	}

	static String decode(String base64) {
		// The posted fields are Base64 of UTF-8 XML.
		return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
	}

	/** The response XML as the SP receives it from the IdP's POST body. */
	static String posted(SAML2Response response) throws Exception {
		return decode(field(IDP_API.createSSOResponseHttpBody(response, "relay"), "SAMLResponse"));
	}
}
