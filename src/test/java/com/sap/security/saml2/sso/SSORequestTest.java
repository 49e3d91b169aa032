/*
 * Tests the AuthnRequest leg of SSO: the SP builds a Redirect URL or a POST form, and the IdP
 * validates it into an SSORequestInfo holding the parsed request and relay state. Positive tests
 * check that the signature, issuer, destination, ACS URL, requirements and the given request ID
 * arrive intact. Negative tests tamper with signed data, drop signatures, use an unknown ACS URL
 * or issuer, or omit the request, and pin the exception type each case raises. One test installs a
 * global default SP configuration, which the @After hook clears.
 */
package com.sap.security.saml2.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sap.security.saml2.TestConfig;
import com.sap.security.saml2.cfg.SAML2CfgFactory;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.commons.AuthnContext;
import com.sap.security.saml2.commons.AuthnContextList;
import com.sap.security.saml2.commons.sso.SSORequestInfo;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.exceptions.SAML2ErrorResponseException;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2IDPList;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Scoping;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;
import com.sap.security.saml2.sp.sso.AuthenticationRequirements;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** SP builds the AuthnRequest (Redirect, POST), the IdP validates it or refuses it. */
public class SSORequestTest extends SSOFixture {

	private static final String PASSWORD = "urn:oasis:names:tc:SAML:2.0:ac:classes:Password";
	/**
	 * Second-level status the IdP reports when it refuses a request; assertDenied compares against
	 * it.
	 */
	private static final String DENIED = "urn:oasis:names:tc:SAML:2.0:status:RequestDenied";

	/**
	 * defaultConfigurationRequestUrl installs a static default SP configuration; clearing it keeps
	 * it out of later tests.
	 */
	@After
	public void clearGlobalConfig() {
		SAML2CfgFactory.setSAML2GlobalConfig(null);
	}

	@Test
	public void redirectRequestIsSignedOnTheQueryAndValidated() throws Exception {
		String url = SP_API.createSSORequestUrl(sp, TestConfig.IDP_NAME, "relay", TestConfig.SP_ACS_URL);
		// The Redirect binding signs the query string, so SigAlg and Signature are appended as
		// parameters after SAMLRequest.
		assertTrue(url, url.startsWith(TestConfig.IDP_SSO_URL + "?SAMLRequest=") && url.contains("&SigAlg=") && url.contains("&Signature="));

		SSORequestInfo info = IDP_API.validateAuthnRequestUrl(idp, url);
		SAML2AuthRequest req = info.getSaml2AuthnRequest();
		assertEquals("relay", info.getRelayState());
		assertEquals(TestConfig.SP_NAME, req.getIssuer().getName());
		assertEquals(TestConfig.SP_ACS_URL, req.getAssertionConsumerServiceURL());
		assertEquals(TestConfig.IDP_SSO_URL, req.getDestination());
		// A Redirect request is signed on the binding level, unlike the POST form, which is
		// checked with isSigned.
		assertTrue(req.isSignedOnBindingLevel());
	}

	@Test
	public void defaultConfigurationRequestUrl() throws Exception {
		TestConfig.setDefaultSPConfiguration(trustedIdP);

		// This overload takes no SP configuration and uses the default installed above; a null
		// relay state comes back as null.
		String url = SP_API.createSSORequestUrl(TestConfig.IDP_NAME, null, TestConfig.SP_ACS_URL);

		SSORequestInfo info = IDP_API.validateAuthnRequestUrl(idp, url);
		assertNull(info.getRelayState());
		assertEquals(TestConfig.SP_NAME, info.getSaml2AuthnRequest().getIssuer().getName());
	}

	@Test
	public void requirementsAndRequestIdTravelInTheRequest() throws Exception {
		SAML2DataFactory factory = SAML2DataFactory.getInstance();
		SAML2IDPList list = factory.createSAML2IDPList();
		list.setIdPEntries(Collections.singletonList(factory.createSAML2IDPEntry(TestConfig.IDP_NAME)));
		SAML2Scoping scoping = factory.createSAML2Scoping();
		scoping.setIDPList(list);
		// Proxy count 2 and the requester ID are checked after the round trip at the end of the
		// test.
		scoping.setProxyCount(2);
		scoping.setRequesterIDs(Arrays.asList("https://app.example.test"));
		AuthenticationRequirements requirements = new AuthenticationRequirements();
		requirements.setForceAuthentication(true);
		requirements.setNameIdPolicyFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
		requirements.setNameIdPolicyAllowCreate(true);
		requirements.setConfiguredAuthnContexts(new AuthnContextList(new AuthnContext(PASSWORD)));
		requirements.setSaml2Scoping(scoping);

		// "_req42" is passed as the request ID and must come back from getID unchanged.
		String url = SP_API.createSSORequestUrl(sp, TestConfig.IDP_NAME, "relay", TestConfig.SP_ACS_URL, requirements, "_req42");

		SAML2AuthRequest req = IDP_API.validateAuthnRequestUrl(idp, url).getSaml2AuthnRequest();
		assertEquals("_req42", req.getID());
		assertTrue(req.isForceAuthn());
		// Passive is not set in the requirements and is expected to stay false.
		assertFalse(req.isPassive());
		assertEquals("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress", req.getNameIDPolicyFormat());
		assertTrue(req.isNameIDPolicyAllowCreate());
		assertEquals(Arrays.asList(PASSWORD), req.getRequestedAuthnContextClassRefs());
		// The expected value is boxed so it can be compared with the returned proxy count as an
		// object.
		assertEquals(Integer.valueOf(2), req.getScoping().getProxyCount());
		assertEquals(TestConfig.IDP_NAME, req.getScoping().getIDPList().getIdPEntries().get(0).getProviderID());
		assertEquals(Arrays.asList("https://app.example.test"), req.getScoping().getRequesterIDs());
	}

	@Test
	public void postRequestIsSignedInTheXmlAndValidatedInBothForms() throws Exception {
		String body = SP_API.createSSORequestHttpBody(sp, TestConfig.IDP_NAME, "relay", TestConfig.SP_ACS_URL);
		// The POST form's action must point at the IdP's SSO URL.
		assertTrue(body, body.contains("action=\"" + TestConfig.IDP_SSO_URL + "\""));
		Map<String, String> params = new HashMap<String, String>();
		params.put("SAMLRequest", field(body, "SAMLRequest"));
		params.put("RelayState", field(body, "RelayState"));

		// The map form reads SAMLRequest still Base64-encoded from the parameters and RelayState
		// from the same map.
		SSORequestInfo fromMap = IDP_API.validateAuthnRequestHttpBody(idp, params, TestConfig.IDP_SSO_URL);
		// The XML form takes the already decoded XML and the relay state as separate arguments.
		SSORequestInfo fromXml = IDP_API.validateAuthnRequestHttpBody(idp, decode(params.get("SAMLRequest")), "relay", TestConfig.IDP_SSO_URL);

		assertTrue(fromMap.getSaml2AuthnRequest().isSigned());
		assertEquals("relay", fromMap.getRelayState());
		// Both forms parse the same request, so the IDs match.
		assertEquals(fromMap.getSaml2AuthnRequest().getID(), fromXml.getSaml2AuthnRequest().getID());
		assertEquals("relay", fromXml.getRelayState());
	}

	@Test
	public void requestWhoseSignatureDoesNotVerifyIsRefused() throws Exception {
		String url = SP_API.createSSORequestUrl(sp, TestConfig.IDP_NAME, "relay", TestConfig.SP_ACS_URL);
		// The query signature covers RelayState, so changing it after signing must be refused with
		// RequestDenied.
		assertDenied(() -> IDP_API.validateAuthnRequestUrl(idp, url.replace("RelayState=relay", "RelayState=other")));

		// With a null relay state, the form is built and only the decoded XML is kept.
		String xml = decode(field(SP_API.createSSORequestHttpBody(sp, TestConfig.IDP_NAME, null, TestConfig.SP_ACS_URL), "SAMLRequest"));
		// Every "/acs" in the signed XML is replaced, so the XML signature must no longer verify.
		assertDenied(() -> IDP_API.validateAuthnRequestHttpBody(idp, xml.replace("/acs", "/evil"), null, TestConfig.IDP_SSO_URL));
	}

	@Test
	public void unsignedRequestIsRefusedWhenTheSPMustSign() throws Exception {
		// The SP stops signing while the IdP's trust entry still requires signed requests, so the
		// unsigned URL is denied.
		trustedIdP.setToSignAuthnRequests(SignatureOption.NEVER);
		String url = SP_API.createSSORequestUrl(sp, TestConfig.IDP_NAME, "relay", TestConfig.SP_ACS_URL);
		assertFalse(url.contains("Signature="));

		assertDenied(() -> IDP_API.validateAuthnRequestUrl(idp, url));
	}

	@Test
	public void unsignedRequestWithAnUnknownAcsUrlIsRefused() throws Exception {
		trustedIdP.setToSignAuthnRequests(SignatureOption.NEVER);
		trustedSP.setToRequireSignedAuthnRequests(SignatureOption.NEVER);
		// With signing neither done nor required, a request with the registered ACS URL is
		// accepted; this call must not throw.
		IDP_API.validateAuthnRequestUrl(idp, SP_API.createSSORequestUrl(sp, TestConfig.IDP_NAME, null, TestConfig.SP_ACS_URL));

		String url = SP_API.createSSORequestUrl(sp, TestConfig.IDP_NAME, null, "https://evil.example.test/acs");
		// An ACS URL unknown to the IdP makes validation throw an error-response exception even
		// without any signature check.
		assertThrows(SAML2ErrorResponseException.class, () -> IDP_API.validateAuthnRequestUrl(idp, url));
	}

	@Test
	public void requestFromAnUnknownIssuerIsRefused() throws Exception {
		String url = SP_API.createSSORequestUrl(sp, TestConfig.IDP_NAME, null, TestConfig.SP_ACS_URL);
		// The IdP here trusts only another entity ID, so the issuer lookup fails with a
		// configuration exception rather than an error response.
		assertThrows(SAML2ConfigurationException.class, () -> IDP_API.validateAuthnRequestUrl(TestConfig.idpConfig(
				new com.sap.security.saml2.cfg.custom.SAML2TrustedSPCustomImpl("https://other.example.test", TestConfig.cert("sp"), null)), url));
	}

	@Test
	public void messagesWithoutARequestAreRefused() {
		// A bare URL, a URL with only RelayState, and a map with only RelayState all lack
		// SAMLRequest, and each must throw SAML2Exception.
		assertThrows(SAML2Exception.class, () -> IDP_API.validateAuthnRequestUrl(idp, TestConfig.IDP_SSO_URL));
		assertThrows(SAML2Exception.class, () -> IDP_API.validateAuthnRequestUrl(idp, TestConfig.IDP_SSO_URL + "?RelayState=x"));
		assertThrows(SAML2Exception.class, () -> IDP_API.validateAuthnRequestHttpBody(idp,
				Collections.singletonMap("RelayState", "x"), TestConfig.IDP_SSO_URL));
	}

	private static void assertDenied(org.junit.function.ThrowingRunnable validation) {
		// The second-level status code tells a denial apart from other error responses of the same
		// type.
		SAML2ErrorResponseException e = assertThrows(SAML2ErrorResponseException.class, validation);
		assertEquals(DENIED, e.getErrorResponseDetails().getSecondLevelStatusCode());
	}
}
