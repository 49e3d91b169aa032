/*
 * Tests the Response leg of SSO: the IdP builds a response to a request, an unsolicited response
 * or an error, renders it as an auto-posting form, and the SP parses and validates the posted XML
 * into a principal. Whether the response and assertion are signed, and with which algorithms, is
 * steered by the trust entries' options, which the tests switch between NEVER and ALWAYS. Several
 * validation overloads are each called once, including those that read the global default SP
 * configuration, which the @After hook clears. One test redirects System.err to check what
 * validation writes there.
 */
package com.sap.security.saml2.sso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sap.security.saml2.TestConfig;
import com.sap.security.saml2.cfg.SAML2CfgFactory;
import com.sap.security.saml2.cfg.enums.DigestAlgorithm;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.commons.Attribute;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.lib.common.SAML2ErrorResponseDetails;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.security.saml2.sp.sso.SAML2PrincipalWrapper;
import com.sap.security.saml2.sp.sso.ValidationResult;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Principal;
import java.util.Arrays;

import javax.security.auth.login.LoginException;

import org.junit.After;
import org.junit.Test;

/** IdP issues the response (signed as the SP's options say), the SP validates it into a principal. */
public class SSOResponseTest extends SSOFixture {

	private static final String SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";
	private static final String REQUESTER = "urn:oasis:names:tc:SAML:2.0:status:Requester";
	private static final String DENIED = "urn:oasis:names:tc:SAML:2.0:status:RequestDenied";

	/**
	 * everyResponseValidationForm installs a static default SP configuration; clearing it keeps it
	 * out of later tests.
	 */
	@After
	public void clearGlobalConfig() {
		SAML2CfgFactory.setSAML2GlobalConfig(null);
	}

	@Test
	public void responseToARequestIsPostedSignedAndYieldsThePrincipal() throws Exception {
		SAML2AuthRequest req = request().getSaml2AuthnRequest();
		SAML2Response response = IDP_API.createSSOResponse(idp, TestConfig.SP_NAME, data(), req);
		String body = IDP_API.createSSOResponseHttpBody(response, "relay");
		// The form must post to the SP's ACS URL and submit itself by script.
		assertTrue(body, body.contains("action=\"" + TestConfig.SP_ACS_URL + "\"") && body.contains("submit()"));
		assertEquals("relay", field(body, "RelayState"));
		String xml = decode(field(body, "SAMLResponse"));

		SAML2Response parsed = SP_API.parseSAML2Response(xml);
		// With default options, both the response and its assertion are signed.
		assertTrue(parsed.isSigned());
		assertTrue(parsed.getAssertions().get(0).isSigned());
		assertEquals(req.getID(), parsed.getInResponseTo());

		// Passing the request's ID checks it against InResponseTo; the attributes below come from
		// data().
		SAML2Principal principal = SP_API.validateResponse(sp, xml, req.getID(), TestConfig.SP_ACS_URL);
		assertEquals("alice", principal.getNameId());
		// data() sets no name ID format, and the principal is expected to carry the unspecified
		// one.
		assertEquals("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", principal.getNameIdFormat());
		assertEquals(TestConfig.IDP_NAME, principal.getIdPName());
		assertEquals(Arrays.asList("s-1"), principal.getSessionIndexes());
		assertEquals("urn:oasis:names:tc:SAML:2.0:ac:classes:PreviousSession", principal.getLastAuthnContext());
		// data() supplies exactly one attribute, so the first is the mail attribute, with both
		// values in their original order.
		Attribute mail = principal.getAttributes().iterator().next();
		assertEquals("mail", mail.getName());
		assertArrayEquals(new String[] { "a@x.test", "b@x.test" }, mail.getValues());
	}

	@Test
	public void signaturesFollowTheSPOptions() throws Exception {
		// The response is left unsigned and the SP stops requiring that; the assertion stays
		// signed.
		trustedSP.setToSignAuthnResponses(SignatureOption.NEVER);
		trustedIdP.setToRequireSignedAuthnResponses(SignatureOption.NEVER);
		SAML2Response onlyAssertion = SP_API.parseSAML2Response(posted(response()));
		assertFalse(onlyAssertion.isSigned());
		assertTrue(onlyAssertion.getAssertions().get(0).isSigned());
		// This overload validates an already parsed response object instead of XML.
		assertNotNull(SP_API.validateResponse(sp, onlyAssertion, null, TestConfig.SP_ACS_URL));

		trustedSP.setToSignAuthnResponses(SignatureOption.ALWAYS);
		trustedSP.setToSignAssertions(SignatureOption.NEVER);
		// SHA-1 is chosen for the digest, and the next assertion expects both the rsa-sha1
		// signature URI and the sha1 digest URI in the XML.
		trustedSP.setDigestAlgorithm(DigestAlgorithm.SHA1);
		// The assertion goes unsigned, so the SP must stop requiring a signed assertion for
		// validation to pass.
		trustedIdP.setToRequireSignedAssertions(SignatureOption.NEVER);
		String xml = posted(response());
		assertTrue(xml, xml.contains("xmldsig#rsa-sha1") && xml.contains("xmldsig#sha1"));
		SAML2Response onlyResponse = SP_API.parseSAML2Response(xml);
		assertTrue(onlyResponse.isSigned());
		assertFalse(onlyResponse.getAssertions().get(0).isSigned());
		assertNotNull(SP_API.validateResponse(sp, onlyResponse, null, TestConfig.SP_ACS_URL));
	}

	@Test
	public void unsolicitedResponsesGoToTheGivenOrConfiguredDestination() throws Exception {
		// The first response gets an explicit ACS URL and the next one none; both must end at the
		// SP's ACS URL.
		SAML2Response toUrl = IDP_API.createSSOResponse(idp, TestConfig.SP_NAME, TestConfig.SP_ACS_URL, data());
		SAML2Response toConfigured = IDP_API.createSSOResponse(idp, TestConfig.SP_NAME, data());
		for (SAML2Response response : Arrays.asList(toUrl, toConfigured)) {
			assertEquals(TestConfig.SP_ACS_URL, response.getDestination());
			assertNull(response.getInResponseTo());
			// Unsolicited responses have no InResponseTo, so validation is called with a null
			// request ID.
			assertEquals("alice", SP_API.validateResponse(sp, posted(response), null, TestConfig.SP_ACS_URL).getNameId());
		}
		// The external SP's entity ID becomes the audience and its URL the destination, as the
		// asserts below check.
		SAML2Response external = IDP_API.createSSOResponseForExternalSP(idp, "https://ext.example.test", "https://ext.example.test/acs", data());
		SAML2Response parsed = SP_API.parseSAML2Response(posted(external));
		assertEquals("https://ext.example.test/acs", parsed.getDestination());
		assertEquals(Arrays.asList("https://ext.example.test"), parsed.getAssertions().get(0).getConditionsAudienceRestriction());
	}

	@Test
	public void errorResponsesCarryTheStatusAndAreRefusedByTheSP() throws Exception {
		SAML2AuthRequest req = request().getSaml2AuthnRequest();
		// Arguments in order: InResponseTo, SP name, top-level status, second-level status,
		// message.
		SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(req.getID(), TestConfig.SP_NAME, REQUESTER, DENIED, "no way");
		SAML2Response toRequest = IDP_API.createSSOErrorResponse(idp, details, req);
		assertEquals(req.getID(), toRequest.getInResponseTo());
		// The error built without a request and the one built for a request are checked the same
		// way.
		for (SAML2Response error : Arrays.asList(IDP_API.createSSOErrorResponse(idp, details), toRequest)) {
			SAML2Response parsed = SP_API.parseSAML2Response(posted(error));
			assertEquals(REQUESTER, parsed.getTopLevelStatusCode());
			assertEquals(DENIED, parsed.getSecondLevelStatusCode());
			assertEquals("no way", parsed.getStatusMessage());
			// An error response is still signed but carries no assertion.
			assertTrue(parsed.isSigned() && parsed.getAssertions().isEmpty());
			// The SP refuses an error response even when the request ID matches.
			assertThrows(LoginException.class, () -> SP_API.validateResponse(sp, parsed, req.getID(), TestConfig.SP_ACS_URL));
		}
	}

	@Test
	public void everyResponseValidationForm() throws Exception {
		// The five-argument overload also takes a referer URL.
		assertEquals("alice", SP_API.validateResponse(sp, SP_API.parseSAML2Response(posted(response())), null,
				TestConfig.SP_ACS_URL, "https://referer.example.test").getNameId());
		// The wrapper returns the principal together with the assertion as a string.
		SAML2PrincipalWrapper wrapper = SP_API.validateResponseAssertion(sp, SP_API.parseSAML2Response(posted(response())), null, TestConfig.SP_ACS_URL);
		assertEquals("alice", wrapper.getSaml2Principal().getNameId());
		assertTrue(wrapper.getAssertion(), wrapper.getAssertion().contains("alice"));

		TestConfig.setDefaultSPConfiguration(trustedIdP);
		// This overload reads the default SP configuration installed just above; the returned
		// Principal's name is the name ID.
		Principal principal = SP_API.validateResponse(posted(response()), null, TestConfig.SP_ACS_URL);
		assertEquals("alice", principal.getName());
	}

	@Test
	public void assertionContentIsNotLoggedAtInfoLevel() throws Exception {
		String xml = posted(response());
		// A second posted(response()) builds a new response, so the bare assertion validated below
		// differs from the one in xml.
		String assertion = SP_API.parseSAML2Response(posted(response())).getAssertions().get(0).getXMLRepresentation();
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Only System.err is captured, with auto-flush on, while the two validations run.
		System.setErr(new PrintStream(log, true));
		try {
			SP_API.validateResponse(sp, xml, null, TestConfig.SP_ACS_URL);
			SP_API.validateAssertion(sp, assertion, TestConfig.IDP_NAME, TestConfig.SP_ACS_URL, true);
		} finally {
			// Restored in finally so a failing validation does not leave System.err redirected for
			// later tests.
			System.setErr(err);
		}
		// An attribute value from data() must not appear in what validation wrote; on failure the
		// message shows the captured log.
		assertFalse(log.toString(), log.toString().contains("a@x.test"));
	}

	@Test
	public void bareAssertionsValidateInBothForms() throws Exception {
		SAML2Assertion assertion = SP_API.parseSAML2Response(posted(response())).getAssertions().get(0);
		// The object form returns a ValidationResult that also exposes the subject confirmation's
		// NotOnOrAfter.
		ValidationResult result = SP_API.validateAssertion(sp, assertion, TestConfig.IDP_NAME);
		assertEquals("alice", result.getPrincipal().getNameId());
		assertNotNull(result.getSubjectConfirmationNotOnOrAfter());

		String xml = SP_API.parseSAML2Response(posted(response())).getAssertions().get(0).getXMLRepresentation();
		// The XML form takes the recipient and a boolean flag and returns the principal directly.
		assertEquals("alice", SP_API.validateAssertion(sp, xml, TestConfig.IDP_NAME, TestConfig.SP_ACS_URL, true).getNameId());
	}
}
