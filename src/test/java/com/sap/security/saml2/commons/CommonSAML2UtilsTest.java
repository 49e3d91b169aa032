/*
 * Tests the static helpers of CommonSAML2Utils against FakeHost. The helpers cover logout
 * redirects, query-string editing, endpoint errors and binding aliases, the salt check through a
 * callback handler or a request, monitor registration and the text of audit entries. Registered
 * common services and monitors live in shared manager instances. The test that replaces the common
 * services restores the default in finally, and the monitor test uses its own key.
 */
package com.sap.security.saml2.commons;

import static com.sap.security.saml2.commons.CommonSAML2Utils.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.commons.interfaces.services.CommonServices;
import com.sap.security.saml2.commons.ljsadapters.CommonServicesLJSAdapter;
import com.sap.security.saml2.commons.monitoring.Monitors;
import com.sap.security.saml2.lib.callbacks.SAMLGetterCallback;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AuthnStatement;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;

import java.util.Collections;
import java.util.Date;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.junit.Test;

public class CommonSAML2UtilsTest {

	/**
	 * Used both as the callback name the handler answers and as the request attribute read by
	 * checkSalt(request).
	 */
	private static final String SALT = "com.sap.engine.security.authentication.salt_check";

	@Test
	public void redirectToLogoutPageOfTheRegisteredCommonServices() throws Exception {
		FakeHost.Response response = new FakeHost.Response();
		// With the default common services the logout page is "/logout", and the return URL is
		// URL-encoded under the parameter "redirectURL".
		redirectToLogoutPage(response, "/app/home?a=1");
		assertEquals("/logout?redirectURL=%2Fapp%2Fhome%3Fa%3D1", response.redirect);

		// The custom services rename the parameter to "target" and return a logout page that
		// already carries "target=old". That old value is removed and the new one is appended at
		// the end, while "lang=en" stays.
		CommonServices services = new CommonServicesLJSAdapter() {
			public String getRedirectURLParameterName() { return "target"; }
			public String getLogoutPage() { return "/portal/logoff?target=old&lang=en"; }
		};
		SAML2CommonServicesManager.getInstance().registerCommonServices(services);
		try {
			response = new FakeHost.Response();
			redirectToLogoutPage(response, "/app/home");
			assertEquals("/portal/logoff?lang=en&target=%2Fapp%2Fhome", response.redirect);
			response = new FakeHost.Response();
			// An empty return URL leaves the logout page exactly as configured, old target
			// included.
			redirectToLogoutPage(response, "");
			assertEquals("/portal/logoff?target=old&lang=en", response.redirect);
		} finally {
			// Unregistered in finally so that the next test sees the default logout page again.
			SAML2CommonServicesManager.getInstance().unregisterCommonServices(services);
		}
	}

	@Test
	public void queryStringHelpers() {
		// Any existing "x" is removed and the new pair is appended with form encoding: "a b"
		// becomes "a+b".
		assertEquals("/p?y=2&x=a+b", addQueryStringParameter("x", "a b", "/p?x=1&y=2"));
		// "ax" is not taken for "x", and the already encoded value "%2F" is appended unchanged
		// rather than encoded again.
		assertEquals("/p?ax=1&x=%2F", addQueryStringParameter("x", "%2F", "/p?ax=1"));
		assertEquals("/p?x=1&z=3", removeQueryStringParameter("/p?x=1&y=2&z=3", "y"));
		// Removing the last parameter also removes the "&" before it, and removing the only one
		// (next line) removes the "?".
		assertEquals("/p?x=1", removeQueryStringParameter("/p?x=1&y=2", "y"));
		assertEquals("/p", removeQueryStringParameter("/p?x=1", "x"));
	}

	@Test
	public void endpointHelpers() {
		FakeHost.Request request = new FakeHost.Request();
		// The provider name is the path info without its leading slash and query; an empty or null
		// path info gives null.
		for (String[] c : new String[][] { { "/idp1", "idp1" }, { "idp1?x=1", "idp1" }, { "", null }, { null, null } }) {
			request.pathInfo = c[0];
			assertEquals(c[1], getProviderName(request));
		}
		FakeHost.Response response = new FakeHost.Response();
		endpointSendError(response, 403, "denied");
		// The response is already committed, so this call must not reach sendError; FakeHost would
		// throw on a second commit. The first error is left as it was.
		endpointSendError(response, 500, "once committed: only logged");
		assertEquals("403 denied", response.error);

		// Aliases match regardless of case; unknown or empty aliases give null.
		assertEquals(SAML2Binding.HTTP_POST_BINDING, getBindingFromAlias("POST"));
		assertEquals(SAML2Binding.HTTP_ARTIFACT_BINDING, getBindingFromAlias("artifact"));
		assertEquals(SAML2Binding.SOAP_BINDING, getBindingFromAlias("Soap"));
		assertNull(getBindingFromAlias("ftp"));
		assertNull(getBindingFromAlias(""));
	}

	/**
	 * Answers only a getter callback of type 13 that carries the salt name. Every other callback
	 * is left unanswered.
	 */
	private static CallbackHandler saltAnswer(Object value) {
		return callbacks -> {
			SAMLGetterCallback c = (SAMLGetterCallback) callbacks[0];
			if (c.getType() == 13 && SALT.equals(c.getName())) {
				c.setValue(value);
			}
		};
	}

	@Test
	public void saltCheckThroughCallbackHandlerAndRequest() {
		// A Boolean answer is returned as given. A String answer, or a handler that throws
		// UnsupportedCallbackException, gives true.
		assertTrue(checkSalt(saltAnswer(Boolean.TRUE)));
		assertFalse(checkSalt(saltAnswer(Boolean.FALSE)));
		// no Boolean answer, or a host that cannot answer: salt checking is not supported there
		assertTrue(checkSalt(saltAnswer("false")));
		assertTrue(checkSalt((CallbackHandler) callbacks -> {
			throw new UnsupportedCallbackException(callbacks[0]);
		}));
		FakeHost.Request request = new FakeHost.Request();
		// A request without the salt attribute gives true; Boolean.FALSE in the attribute gives
		// false.
		assertTrue(checkSalt(request));
		request.setAttribute(SALT, Boolean.FALSE);
		assertFalse(checkSalt(request));
	}

	@Test
	public void registerMonitorFeedsMonitors() {
		FakeHost.Request request = new FakeHost.Request();
		// 10 and 30 are normal measurements and average to 20. The failed 99 and the 7 marked
		// "errorCase" both go to the "h8.sso ERROR" monitor, for a count of 2. The 1000 marked
		// "skipCurrentRequest" reaches neither monitor.
		registerMonitor("h8.sso", false, 10, request);
		registerMonitor("h8.sso", false, 30, request);
		registerMonitor("h8.sso", true, 99, request);
		request.setAttribute("SAML2PMonitoring", "errorCase");
		registerMonitor("h8.sso", false, 7, request);
		request.setAttribute("SAML2PMonitoring", "skipCurrentRequest");
		registerMonitor("h8.sso", false, 1000, request);

		assertEquals(20.0, Monitors.getInstance().getMonitors().get("h8.sso").getAverageValue(), 0.0);
		assertEquals(2, Monitors.getInstance().getMonitors().get("h8.sso ERROR").getCount());
	}

	private static void assertContains(String text, String... parts) {
		for (String part : parts) {
			assertTrue(text, text.contains(part));
		}
	}

	@Test
	public void auditStringsOfRequestResponseAndAssertion() throws Exception {
		Date now = new Date();
		SAML2DataFactory data = SAML2DataFactory.getInstance();
		// Builds a linked request, response and assertion with fixed IDs, so the audit strings
		// below can be matched piece by piece.
		SAML2AuthRequest request = SAML2ProtocolFactory.getInstance().createAuthnRequest("_a1", now);
		request.setIssuer(data.createSAML2NameID("sp"));
		request.setForceAuthn(true);
		SAML2AuthnStatement statement = data.createSAML2AuthnStatement(now);
		SAML2Assertion assertion = data.createSAML2Assertion("_as1", now, data.createSAML2NameID("idp"), Collections.singletonList(statement));
		SAML2Response response = SAML2ProtocolFactory.getInstance().createResponse("_r1", "urn:ok", now, Collections.<Object> singletonList(assertion));
		response.setInResponseTo("_a1");
		AuditData audit = new AuditData();
		audit.setSaml2AuthnRequest(request);
		audit.setSaml2ResponseBase(response);
		audit.setAssertion(assertion);
		audit.setAuthnStatement(statement);
		audit.setAssertionEncrypted(true);
		audit.setMNIResponse(new FakeHost.MNIResponse("_m1", "urn:ok"));

		// "not signed" because signedOnBindingLevel is still unset here; after it is set to true
		// below, the issued request reads "signed".
		assertContains(getReceivedAuthenticationRequestString(audit), "Received not signed Authentication Request \n  ID: _a1\n  Issuer: sp\n",
				"  Force Authentication: true\n  Is Passive: false\n");
		assertContains(getRejectedResponseAuditString(audit, "bad audience"), "Rejected not signed Response \nReason: bad audience\n  ID: _r1\n",
				"  In Response To: _a1\n  Issue Instant: " + now + "\n  Top Level Status Code: urn:ok\n");
		// The reason comes first, then a blank line, then the assertion block. The authn
		// statement's own string form follows an "Encrypted: false" line.
		assertContains(getSuccessAssertionAuditString(audit, "Logged on"),
				"Logged on\n\nConsumed not signed Assertion \n  ID: _as1\n  Encrypted: true\n  Issuer: idp\n", "  Encrypted: false\n" + statement);
		assertContains(getReceivedMNIResponseAuditString(audit), "Received not signed ManageNameIDResponse \n  ID: _m1\n");
		audit.setSignedOnBindingLevel(true);
		assertContains(getIssuedAuthenticationRequestString(audit), "Issued signed Authentication Request \n");
		// nothing to audit: only the reason remains
		assertEquals("Logged on", getSuccessAssertionAuditString(new AuditData(), "Logged on"));
		// Unlike the success string, the rejected-response string drops the reason when there is
		// no response to describe.
		assertEquals("", getRejectedResponseAuditString(new AuditData(), "x"));
	}
}
