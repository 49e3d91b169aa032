/*
 * Tests how a ManageNameID exchange hands its outcome to a status page. Before the request is
 * sent, a cookie named by the relay state stores the referrer path and the terminate flag. When
 * the response arrives, the cookie is read and removed, an MNIStatusContext is put on the request
 * as attribute "mnistatus", and the request is forwarded into the /saml2/mnistatus application.
 * The field request is shared within a test: roundTrip loads the cookie into it and status() reads
 * the context back. A committed response gets no forward and no context, and a missing status
 * application is only logged.
 */
package com.sap.security.saml2.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.core.jpaas.security.utils.servlet.http.Cookie;
import com.sap.security.saml2.cfg.custom.SAML2LocalSPCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2TrustedIdPCustomImpl;
import com.sap.security.saml2.commons.mni.MNIStatusContext;
import com.sap.security.saml2.commons.mni.ReferrerUrlCookie;

import java.util.Arrays;

import org.junit.Test;

public class MNIStatusUtilsTest {

	private static final String STATUS = "urn:oasis:names:tc:SAML:2.0:status:";
	private final SAML2LocalSPCustomImpl sp = new SAML2LocalSPCustomImpl("sp", null, null);
	private final SAML2TrustedIdPCustomImpl idp = new SAML2TrustedIdPCustomImpl("idp", null, null);
	/**
	 * Only "/saml2/mnistatus" exists as an application, so forwards succeed only into that
	 * context.
	 */
	private final FakeHost.Context context = new FakeHost.Context("/saml2/mnistatus");
	private final FakeHost.Request request = new FakeHost.Request();
	private String relayState;

	/** Sends a request with the referrer; the request comes back with the cookie. */
	private ReferrerUrlCookie roundTrip(String referer, boolean terminate) throws Exception {
		FakeHost.Request sent = new FakeHost.Request();
		sent.headers.put("Referer", referer);
		FakeHost.Response response = new FakeHost.Response();
		// The returned relay state must equal the name of the cookie written, because it is the
		// key used to find the cookie again.
		relayState = MNIStatusUtils.createReferrerCookie(sent, response, new FakeHost.MNIRequest("_mni1"), terminate);
		assertEquals(relayState, response.cookies.get(0).getName());
		// Moves the written cookie into the shared request, as a browser would send it back.
		return ReferrerUrlCookie.getCookie(request.withCookiesFrom(response), relayState);
	}

	private MNIStatusContext status() {
		return (MNIStatusContext) request.getAttribute("mnistatus");
	}

	@Test
	public void createReferrerCookieKeepsALocalReferrerPathAndTheTerminateFlag() throws Exception {
		// The host differs in case and carries port 8443, yet the referrer is kept. Only its path
		// survives; "?tab=2" is dropped.
		ReferrerUrlCookie cookie = roundTrip("https://SP.example.test:8443/app/profile?tab=2", true);
		assertTrue(relayState.startsWith("msc"));
		assertEquals("/app/profile", cookie.getReferrerUrl());
		assertTrue(cookie.isTerminate());
		// A foreign host, a missing Referer header or an unparsable value still produces a cookie,
		// but one without a referrer.
		for (String referer : Arrays.asList("https://evil.example.test/app/profile", null, "not a url")) {
			assertNull(referer, roundTrip(referer, false).getReferrerUrl());
		}
	}

	@Test
	public void forwardByRelayStateReadsAndRemovesTheCookie() throws Exception {
		roundTrip("https://sp.example.test/app/profile", true);
		FakeHost.MNIResponse mni = new FakeHost.MNIResponse("_r1", STATUS + "Responder");
		mni.setSecondLevelStatusCode(STATUS + "UnknownPrincipal");
		mni.setStatusMessage("no such user");
		FakeHost.Response response = new FakeHost.Response();
		// The overload that takes a relay state reads the referrer and terminate flag from the
		// request's cookie.
		MNIStatusUtils.forwardToStatusPage(context, request, response, mni, sp, idp, relayState);

		// The forward targets "/status" inside the status application.
		assertEquals(Arrays.asList("/saml2/mnistatus/status"), context.forwards);
		MNIStatusContext s = status();
		assertEquals(Arrays.asList(STATUS + "Responder", STATUS + "UnknownPrincipal", "no such user", "sp", "idp", "/app/profile"),
				Arrays.asList(s.getTopLevelCode(), s.getSecondLevelCode(), s.getStatusMessage(), s.getLocalProvider(),
						s.getTrustedProvider(), s.getReferrerUrl()));
		assertTrue(s.isTerminate());
		Cookie removal = response.cookies.get(0);
		// Removal re-sends the same name with an empty value and a max age of 0.
		assertEquals(relayState + "=;0", removal.getName() + "=" + removal.getValue() + ";" + removal.getMaxAge());

		// a relay state whose cookie is gone: the page shows without referrer
		FakeHost.Request again = new FakeHost.Request();
		// This request carries no cookie, yet the status page is still forwarded to; the count of
		// 2 includes the earlier forward.
		MNIStatusUtils.forwardToStatusPage(context, again, new FakeHost.Response(), mni, sp, idp, relayState);
		assertNull(((MNIStatusContext) again.getAttribute("mnistatus")).getReferrerUrl());
		assertEquals(2, context.forwards.size());
	}

	@Test
	public void forwardWithReferrerOrWithErrorMessage() {
		// The overload with an explicit referrer and terminate flag needs no cookie. A null IdP
		// leaves the trusted provider null.
		MNIStatusUtils.forwardToStatusPage(context, request, new FakeHost.Response(), new FakeHost.MNIResponse("_r1", STATUS + "Success"),
				sp, null, "/app/back", false);
		assertEquals(Arrays.asList(STATUS + "Success", "/app/back", null), Arrays.asList(status().getTopLevelCode(),
				status().getReferrerUrl(), status().getTrustedProvider()));
		// The error-message overload reports a Requester top-level status and uses the message as
		// the status message.
		MNIStatusUtils.forwardToStatusPage(context, request, new FakeHost.Response(), sp, idp, "could not send", "/app/back", true);
		assertEquals(Arrays.asList(STATUS + "Requester", "could not send", "idp"), Arrays.asList(status().getTopLevelCode(),
				status().getStatusMessage(), status().getTrustedProvider()));
		assertTrue(status().isTerminate());
		assertEquals(2, context.forwards.size());
	}

	@Test
	public void nothingIsForwardedOnceCommittedAndAMissingStatusAppIsOnlyLogged() {
		FakeHost.Response committed = new FakeHost.Response();
		// Marked as committed in advance, as if output had already been sent.
		committed.committed = true;
		MNIStatusUtils.forwardToStatusPage(context, request, committed, sp, idp, "error", null, false);
		assertTrue(context.forwards.isEmpty());
		// Nothing is forwarded and no context is put on the request.
		assertNull(status());

		FakeHost.Context noStatusApp = new FakeHost.Context();
		// The empty context knows no applications, so getContext gives null. There is no forward,
		// yet the status context is still set on the request, with terminate false.
		MNIStatusUtils.forwardToStatusPage(noStatusApp, request, new FakeHost.Response(), sp, idp, "error", null, false);
		assertTrue(noStatusApp.forwards.isEmpty());
		assertFalse(status().isTerminate());
	}
}
