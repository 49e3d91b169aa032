/*
 * Runs single logout both ways between the SP API and the IdP API, over Redirect URLs and POST
 * forms. Messages made by one side go to the other side's validators; idpValidates and spValidates
 * choose the URL or form variant by whether the message starts with "http", and form pulls the
 * hidden fields and the action out of the generated HTML. Tests cover SP-started requests and how
 * they fail, IdP validation and refusal with error details, IdP answers and the SP's validation of
 * them, and IdP-started logout answered by the SP in each of four ways.
 */
package com.sap.security.saml2.slo;

import static com.sap.security.saml2.TestConfig.*;
import static org.junit.Assert.*;

import com.sap.security.saml2.cfg.custom.SAML2EndpointCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2IdPConfigurationCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2SPConfigurationCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2TrustedIdPCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2TrustedSPCustomImpl;
import com.sap.security.saml2.cfg.enums.DigestAlgorithm;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.commons.AuthnContext;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.commons.slo.SLOInfo;
import com.sap.security.saml2.idp.api.LogoutResponseData;
import com.sap.security.saml2.idp.api.SAML2IdPAPI;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2ErrorResponseDetails;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.common.exceptions.SAML2ErrorResponseException;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.sp.sso.LogoutRequestData;
import com.sap.security.saml2.sp.sso.SAML2Authentication;
import com.sap.security.saml2.sp.sso.SLORequestInfo;
import com.sap.security.saml2.sp.sso.SLOResponseInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Single Logout through both public APIs, over HTTP-Redirect (URLs) and HTTP-POST (HTML forms). */
public class SingleLogoutTest {

	/**
	 * Standard SAML 2.0 status codes and the persistent name ID format, compared against the
	 * decoded messages.
	 */
	private static final String SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";
	private static final String REQUESTER = "urn:oasis:names:tc:SAML:2.0:status:Requester";
	private static final String DENIED = "urn:oasis:names:tc:SAML:2.0:status:RequestDenied";
	private static final String PERSISTENT = "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent";

	private final SAML2Authentication sp = SAML2Authentication.getInstance();
	private final SAML2IdPAPI idp = SAML2IdPAPI.getInstance();
	private final SAML2TrustedIdPCustomImpl trustedIdP = trustedIdP();
	private final SAML2TrustedSPCustomImpl trustedSP = trustedSP();
	/**
	 * spCfg wraps trustedIdP and idpCfg wraps trustedSP, so setters on the trusted entries change
	 * how messages are built and checked.
	 */
	private final SAML2SPConfigurationCustomImpl spCfg = spConfig(trustedIdP);
	private final SAML2IdPConfigurationCustomImpl idpCfg = idpConfig(trustedSP);

	private static SAML2Principal principal(String idpName) {
		// Name ID "alice" in persistent format with session index "sess-1"; a null or unknown IdP
		// name drives the failure cases.
		return new SAML2Principal("alice", idpName, SP_NAME, "alice", PERSISTENT, null, null, null, "sess-1",
				new AuthnContext("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport"), null, false);
	}

	/** The hidden fields of an HTTP-POST form, and its action under "action". */
	private static Map<String, String> form(String html) {
		Map<String, String> fields = new HashMap<String, String>();
		// Either name="X" value="Y", with X in group 1, or action="Y", with group 2 set; the value
		// is group 3. For example name="RelayState" value="rs" maps RelayState to rs.
		Matcher m = Pattern.compile("(?:name=\"([^\"]+)\" value|(action))=\"([^\"]*)\"").matcher(html);
		while (m.find()) {
			// Undoes the two HTML escapes the form may use, so URLs containing & and the base64
			// values compare as sent.
			fields.put(m.group(1) != null ? m.group(1) : "action", m.group(3).replace("&quot;", "\"").replace("&amp;", "&"));
		}
		return fields;
	}

	private static String xml(Map<String, String> form, String param) throws SAML2Exception {
		// POST fields carry base64, which is decoded back to the XML text.
		return SAML2Utils.decodeBase64AsString(form.get(param));
	}

	private SLOInfo idpValidates(String message) throws Exception {
		// Redirect messages are whole URLs starting with "http"; anything else is treated as an
		// HTML form body.
		return message.startsWith("http") ? idp.validateSLOMessageUrl(idpCfg, message)
				: idp.validateSLOMessageHttpBody(idpCfg, form(message));
	}

	/**
	 * The SP API returns its own SLOInfo type, distinct from the commons one returned by the IdP
	 * API, hence the full name.
	 */
	private com.sap.security.saml2.sp.sso.SLOInfo spValidates(String message) throws Exception {
		return message.startsWith("http") ? sp.validateSLOMessageUrl(spCfg, message)
				: sp.validateSLOMessageHttpBody(spCfg, form(message));
	}

	/**
	 * With the flag on both trusted entries, the SP encrypts the name ID it sends and the IdP
	 * demands an encrypted one.
	 */
	private void requireEncryptedSubject() {
		trustedIdP.setToRequireEncryptedSingleLogoutSubject(true);
		trustedSP.setToRequireEncryptedSingleLogoutSubject(true);
	}

	@Test
	public void spStartsLogout() throws Exception {
		String url = sp.createSLORequestUrl(spCfg, principal(IDP_NAME), "rs");
		// The signed Redirect URL goes to the IdP SLO URL and carries SAMLRequest, RelayState,
		// SigAlg and Signature in that order.
		assertTrue(url, url.startsWith(IDP_SLO_URL + "?SAMLRequest=") && url.contains("&RelayState=rs&SigAlg=") && url.contains("&Signature="));
		// the POST form goes to the IdP's HTTP-POST SLO location, which differs here from its Redirect one
		SAML2TrustedIdPCustomImpl split = new SAML2TrustedIdPCustomImpl(IDP_NAME, cert("idp"), cert("idp"));
		split.addSingleLogoutEndpoint(new SAML2EndpointCustomImpl(SAML2Binding.HTTP_REDIRECT_BINDING, IDP_SLO_URL));
		split.addSingleLogoutEndpoint(new SAML2EndpointCustomImpl(SAML2Binding.HTTP_POST_BINDING, IDP_SLO_URL + "/post"));
		SAML2SPConfigurationCustomImpl splitCfg = spConfig(split);
		// The POST variant returns HTML, whose action and fields are parsed out here.
		Map<String, String> post = form(sp.createSLORequestHttpBody(splitCfg, principal(IDP_NAME), "rs"));
		assertEquals(IDP_SLO_URL + "/post", post.get("action"));
		assertEquals("rs", post.get("RelayState"));
		String xml = xml(post, "SAMLRequest");
		// The request names alice in persistent format, carries the session index, an embedded
		// signature and the POST location as Destination.
		assertTrue(xml, xml.contains("<saml:NameID Format=\"" + PERSISTENT + "\">alice</saml:NameID>")
				&& xml.contains("<samlp:SessionIndex>sess-1</samlp:SessionIndex>") && xml.contains("<ds:Signature")
				&& xml.contains("Destination=\"" + IDP_SLO_URL + "/post\""));
		split.setToRequireEncryptedSingleLogoutSubject(true);
		// Request data with two session indexes and no relay state; with encryption required,
		// "bob" must not appear in the XML but the session index s2 must.
		LogoutRequestData data = new LogoutRequestData("bob", PERSISTENT, null, null, Arrays.asList("s1", "s2"), IDP_NAME);
		post = form(sp.createSLORequestHttpBody(splitCfg, data, null));
		xml = xml(post, "SAMLRequest");
		assertEquals(IDP_SLO_URL + "/post", post.get("action"));
		assertTrue(xml, xml.contains("<saml:EncryptedID>") && !xml.contains("bob") && xml.contains(">s2</samlp:SessionIndex>"));
	}

	@Test
	public void spRefusesToStartLogout() throws Exception {
		try {
			// A principal without an IdP name cannot be logged out.
			sp.createSLORequestUrl(spCfg, principal(null), null);
			fail();
		} catch (SAML2Exception e) {
			assertTrue(e.getMessage().contains("does not contain trusted Identity Provider name"));
		}
		try {
			// An IdP name with no trust configuration is a configuration error.
			sp.createSLORequestHttpBody(spCfg, principal("https://unknown.example.test"), null);
			fail();
		} catch (SAML2ConfigurationException e) {
			assertTrue(e.getMessage().contains("There is no configuration for trusted Identity Provider"));
		}
		// This IdP entry has only a POST endpoint, so a Redirect request has no endpoint to go to.
		SAML2TrustedIdPCustomImpl postOnly = new SAML2TrustedIdPCustomImpl(IDP_NAME, cert("idp"), cert("idp"));
		postOnly.addSingleLogoutEndpoint(new SAML2EndpointCustomImpl(SAML2Binding.HTTP_POST_BINDING, IDP_SLO_URL));
		try {
			sp.createSLORequestUrl(spConfig(postOnly), principal(IDP_NAME), null);
			fail();
		} catch (SAML2ConfigurationException e) {
			assertTrue(e.getMessage().contains("there are not any SLO endpoints configured for binding"));
		}
		// No endpoints at all, so even the POST variant fails with the same message.
		SAML2TrustedIdPCustomImpl none = new SAML2TrustedIdPCustomImpl(IDP_NAME, cert("idp"), cert("idp"));
		try {
			sp.createSLORequestHttpBody(spConfig(none), new LogoutRequestData("bob", null, null, null, Arrays.asList("s1"), IDP_NAME), null);
			fail();
		} catch (SAML2ConfigurationException e) {
			assertTrue(e.getMessage().contains("there are not any SLO endpoints configured for binding"));
		}
	}

	@Test
	public void idpValidatesRequest() throws Exception {
		requireEncryptedSubject();
		// The requests are built with a SHA-1 digest set on the trusted IdP entry, and the IdP
		// still accepts them.
		trustedIdP.setDigestAlgorithm(DigestAlgorithm.SHA1);
		for (String message : new String[] { sp.createSLORequestUrl(spCfg, principal(IDP_NAME), "rs"),
				sp.createSLORequestHttpBody(spCfg, principal(IDP_NAME), "rs") }) {
			com.sap.security.saml2.commons.slo.SLORequestInfo info = idpValidates(message).getSLORequestInfo();
			assertEquals(SP_NAME, info.getIssuer());
			assertEquals("alice", info.getNameId().getName());
			assertEquals(PERSISTENT, info.getNameId().getFormat());
			assertEquals(Collections.singletonList("sess-1"), info.getSessionIndexes());
			assertEquals("rs", info.getRelayState());
			// The name ID above reads as "alice" while the request itself still holds the
			// encrypted form.
			assertNotNull(info.getLogoutRequest().getEncryptedNameID());
		}
		LogoutRequestData data = new LogoutRequestData("bob", null, null, null, Arrays.asList("s1", "s2"), IDP_NAME);
		// Both session indexes come through in the order sent.
		assertEquals(Arrays.asList("s1", "s2"), idpValidates(sp.createSLORequestHttpBody(spCfg, data, null)).getSLORequestInfo().getSessionIndexes());
	}

	/**
	 * Every refusal must name the SP as issuer, keep some request ID, use Requester with
	 * RequestDenied, and carry the exact reason text.
	 */
	private static void assertDetails(SAML2ErrorResponseException e, String message) {
		SAML2ErrorResponseDetails d = e.getErrorResponseDetails();
		assertEquals(SP_NAME, d.getOriginalRequestIssuer());
		assertNotNull(d.getOriginalRequestId());
		assertEquals(REQUESTER, d.getStatusCode());
		assertEquals(DENIED, d.getSecondLevelStatusCode());
		assertEquals(message, d.getStatusMsg());
	}

	@Test
	public void idpRefusesRequest() throws Exception {
		// NEVER on the trusted IdP entry makes the SP send both requests unsigned.
		trustedIdP.setToSignSingleLogoutMessages(SignatureOption.NEVER);
		String[] unsigned = { sp.createSLORequestUrl(spCfg, principal(IDP_NAME), null),
				sp.createSLORequestHttpBody(spCfg, principal(IDP_NAME), null) };
		// The reasons differ by binding: the Redirect signature travels in the query, the POST one
		// in the XML.
		String[] reasons = { "RedirectPayload is not signed.", "SLO message is not signed." };
		for (int i = 0; i < 2; i++) {
			try {
				idpValidates(unsigned[i]);
				fail();
			} catch (SAML2ErrorResponseException e) {
				assertDetails(e, reasons[i]);
			}
		}
		// Once the IdP stops requiring signatures, the unsigned POST request is accepted.
		trustedSP.setToRequireSignedSingleLogoutMessages(SignatureOption.NEVER);
		assertEquals("alice", idpValidates(unsigned[1]).getSLORequestInfo().getNameId().getName());
		// With signatures no longer required, the Redirect request is now refused for its
		// plaintext name ID instead.
		trustedSP.setToRequireEncryptedSingleLogoutSubject(true);
		try {
			idpValidates(unsigned[0]);
			fail();
		} catch (SAML2ErrorResponseException e) {
			assertDetails(e, "LogoutRequest does not contain encrypted Name ID.");
		}
		// an expired request: issued an hour ago, NotOnOrAfter passed, signed by the SP
		SAML2LogoutRequest old = SAML2ProtocolFactory.getInstance().createLogoutRequest("S-old", new Date(System.currentTimeMillis() - 3600000));
		old.setIssuer(SAML2DataFactory.getInstance().createSAML2NameID(SP_NAME));
		// Expired 1800000 ms (thirty minutes) ago; the request is signed with the SP key, so only
		// its timing is wrong.
		old.setNotOnOrAfter(new Date(System.currentTimeMillis() - 1800000));
		old.setNameID(SAML2DataFactory.getInstance().createSAML2NameID("alice"));
		old.setSessionIndex(Arrays.asList("sess-1"));
		old.sign(key("sp"));
		// A POST map holding only SAMLRequest, with no RelayState.
		Map<String, String> post = Collections.singletonMap("SAMLRequest", SAML2Utils.encodeBase64AsString(old.generate()));
		try {
			idp.validateSLOMessageHttpBody(idpCfg, post);
			fail();
		} catch (SAML2ErrorResponseException e) {
			assertDetails(e, "LogoutRequest issue instant is not valid.");
		}
		try {
			// An IdP that trusts only another SP cannot produce error details for this issuer and
			// throws a configuration error that names it.
			idp.validateSLOMessageHttpBody(idpConfig(new SAML2TrustedSPCustomImpl("https://other.example.test", cert("sp"), cert("sp"))), post);
			fail();
		} catch (SAML2ConfigurationException e) {
			assertTrue(e.getMessage().contains(SP_NAME));
		}
	}

	@Test
	public void idpAnswers() throws Exception {
		// The validated request supplies the ID and relay state the answers echo.
		com.sap.security.saml2.commons.slo.SLORequestInfo info = idpValidates(sp.createSLORequestUrl(spCfg, principal(IDP_NAME), "rs")).getSLORequestInfo();
		String url = idp.createSLOResponseUrl(idpCfg, info);
		// The signed answer goes to the SP SLO URL and carries RelayState "rs".
		assertTrue(url, url.startsWith(SP_SLO_URL + "?SAMLResponse=") && url.contains("&RelayState=rs&SigAlg=") && url.contains("&Signature="));
		Map<String, String> post = form(idp.createSLOResponseHttpBody(idpCfg, info));
		assertEquals(SP_SLO_URL, post.get("action"));
		assertTrue(xml(post, "SAMLResponse").contains("InResponseTo=\"" + info.getId() + "\""));
		// A response built from explicit data: Responder status, no second-level code, message
		// "later" and relay state "rs".
		LogoutResponseData data = new LogoutResponseData(info.getId(), "urn:oasis:names:tc:SAML:2.0:status:Responder", null, "later", "rs");
		assertTrue(idp.createSLOResponseUrl(idpCfg, SP_NAME, data).startsWith(SP_SLO_URL + "?SAMLResponse="));
		assertTrue(xml(form(idp.createSLOResponseHttpBody(idpCfg, SP_NAME, data)), "SAMLResponse").contains("<samlp:StatusMessage>later</samlp:StatusMessage>"));
		// Request ID, issuer SP_NAME, status Requester, second-level RequestDenied and message
		// "no".
		SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(info.getId(), SP_NAME, REQUESTER, DENIED, "no");
		assertTrue(idp.createSLOErrorResponseUrl(idpCfg, details, "rs").startsWith(SP_SLO_URL + "?SAMLResponse="));
		// The error form is still produced with a null relay state.
		assertTrue(xml(form(idp.createSLOErrorResponseHttpBody(idpCfg, details, null)), "SAMLResponse").contains(DENIED));
	}

	@Test
	public void spValidatesAnswer() throws Exception {
		com.sap.security.saml2.commons.slo.SLORequestInfo info = idpValidates(sp.createSLORequestUrl(spCfg, principal(IDP_NAME), "rs")).getSLORequestInfo();
		SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(info.getId(), SP_NAME, REQUESTER, DENIED, "no");
		// Indexes 0 to 2 are success answers and 3 and 4 are errors; index 2 is built from data
		// holding only the request ID, so it carries no relay state.
		String[] answers = { idp.createSLOResponseUrl(idpCfg, info), idp.createSLOResponseHttpBody(idpCfg, info),
				idp.createSLOResponseUrl(idpCfg, SP_NAME, new LogoutResponseData(info.getId())),
				idp.createSLOErrorResponseUrl(idpCfg, details, "rs"), idp.createSLOErrorResponseHttpBody(idpCfg, details, "rs") };
		for (int i = 0; i < answers.length; i++) {
			// The SP API returns its own SLOResponseInfo type, so the result is cast to it.
			SLOResponseInfo res = (SLOResponseInfo) spValidates(answers[i]);
			assertEquals(IDP_NAME, res.getIssuer());
			assertEquals(info.getId(), res.getInResponseTo());
			// The expected values follow the index: success with no second-level code or message
			// below 3, Requester with RequestDenied and "no" from 3 on.
			assertEquals(i < 3 ? SUCCESS : REQUESTER, res.getStatusCode());
			assertEquals(i < 3 ? null : DENIED, res.getSecondaryStatusCode());
			assertEquals(i < 3 ? null : "no", res.getStatusMessage());
			assertEquals(i == 2 ? null : "rs", res.getRelayState());
		}
	}

	@Test
	public void idpStartsLogout() throws Exception {
		requireEncryptedSubject();
		// A name ID without a format, carrying "carol".
		SAML2NameID nameId = SAML2DataFactory.getInstance().createSAML2NameID("carol");
		List<String> sessions = Arrays.asList("s1", "s2");
		// Indexes 1 and 3 pass their own request IDs "R-1" and "R-3"; the others let the IdP make
		// one.
		String[] requests = { idp.createSLORequestUrl(idpCfg, SP_NAME, "rs", nameId, sessions),
				idp.createSLORequestUrl(idpCfg, SP_NAME, "rs", nameId, sessions, "R-1"),
				idp.createSLORequestHttpBody(idpCfg, SP_NAME, "rs", nameId, sessions),
				idp.createSLORequestHttpBody(idpCfg, SP_NAME, "rs", nameId, sessions, "R-3") };
		for (int i = 0; i < requests.length; i++) {
			// Either a Redirect URL to the SP SLO URL or a form whose action is that URL.
			assertTrue(requests[i], requests[i].startsWith(SP_SLO_URL + "?SAMLRequest=") || form(requests[i]).get("action").equals(SP_SLO_URL));
			SLORequestInfo info = (SLORequestInfo) spValidates(requests[i]);
			assertEquals(IDP_NAME, info.getIssuer());
			assertEquals("carol", info.getNameId().getName());
			assertEquals(sessions, info.getSessionIndexes());
			assertEquals("rs", info.getRelayState());
			// Odd indexes carry an explicit ID, e.g. i = 3 expects "R-3".
			if (i % 2 == 1) {
				assertEquals("R-" + i, info.getId());
			}
			SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(info.getId(), IDP_NAME, REQUESTER, DENIED, "no");
			// Each request gets a different answer: success URL, success form, error URL, error
			// form, so each of the SP's four answer methods runs once.
			String answer = i == 0 ? sp.createSLOResponseUrl(spCfg, info) : i == 1 ? sp.createSLOResponseHttpBody(spCfg, info)
					: i == 2 ? sp.createSLOErrorResponseUrl(spCfg, details, "rs") : sp.createSLOErrorResponseHttpBody(spCfg, details, "rs");
			com.sap.security.saml2.commons.slo.SLOResponseInfo res = idpValidates(answer).getSLOResponseInfo();
			assertEquals(SP_NAME, res.getIssuer());
			assertEquals(info.getId(), res.getInResponseTo());
			// The first two answers are successes, the last two Requester errors with
			// RequestDenied.
			assertEquals(i < 2 ? SUCCESS : REQUESTER, res.getStatusCode());
			assertEquals(i < 2 ? null : DENIED, res.getSecondaryStatusCode());
			// All four answers echo "rs": the success ones take it from the request info, the
			// error ones from the argument.
			assertEquals("rs", res.getRelayState());
		}
	}
}
