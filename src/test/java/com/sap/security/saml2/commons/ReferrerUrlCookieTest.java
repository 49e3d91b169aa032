/*
 * Covers the cookie that carries the referrer path and the terminate flag from sending a
 * ManageNameID request to receiving its response. The value is URL-encoded Base64 of
 * "refUrl=<b64>;term=<b64>", followed by the cookie attributes inside the same value string. The
 * name starts with "msc" and depends only on the request ID. Reading matches "msc" names
 * regardless of case and throws for referrers that are not plain paths.
 */
package com.sap.security.saml2.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.core.jpaas.security.utils.servlet.http.Cookie;
import com.sap.core.jpaas.security.utils.servlet.http.DefaultCookie;
import com.sap.security.saml2.commons.mni.ReferrerUrlCookie;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class ReferrerUrlCookieTest {

	/**
	 * Encodes each part the same way the cookie payload is encoded, so expected values can be
	 * built from plain strings.
	 */
	private static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	private static FakeHost.Request requestWith(String name, String value) {
		FakeHost.Request request = new FakeHost.Request();
		request.cookies = new Cookie[] { new DefaultCookie(name, value) };
		return request;
	}

	@Test
	public void cookieIsWrittenReadBackAndRemoved() throws Exception {
		// The constructor takes the cookie path and the secure flag, which show up below as
		// "path=/app; secure".
		ReferrerUrlCookie cookie = new ReferrerUrlCookie("/app", true);
		cookie.setReferrerUrl("/app/profile");
		cookie.setTerminate(true);
		FakeHost.Response response = new FakeHost.Response();
		String name = cookie.addCookie(response, "_req1");

		Cookie written = response.cookies.get(0);
		assertEquals(name, written.getName());
		// After the "msc" prefix, the name uses only the letters listed in the pattern.
		assertTrue(name.matches("msc[acfhkmpruw]+"));
		// A max age of -1 makes it a session cookie.
		assertEquals(-1, written.getMaxAge());
		// Splits at the first "; " to separate the encoded payload from the attributes.
		String[] parts = written.getValue().split("; ", 2);
		assertEquals("path=/app; secure; HttpOnly", parts[1]);
		// The payload is URL-decoded first, then Base64-decoded, then read as UTF-8.
		String plain = new String(Base64.getDecoder().decode(URLDecoder.decode(parts[0], "UTF-8")), StandardCharsets.UTF_8);
		assertEquals("refUrl=" + b64("/app/profile") + ";term=" + b64("true"), plain);

		ReferrerUrlCookie read = ReferrerUrlCookie.getCookie(new FakeHost.Request().withCookiesFrom(response), name);
		assertEquals("/app/profile", read.getReferrerUrl());
		assertTrue(read.isTerminate());

		FakeHost.Response next = new FakeHost.Response();
		read.removeCookie(next);
		Cookie removal = next.cookies.get(0);
		assertEquals(name + "=;0", removal.getName() + "=" + removal.getValue() + ";" + removal.getMaxAge());
	}

	@Test
	public void nameFollowsTheRequestIdAndValueTheSettings() throws Exception {
		FakeHost.Response response = new FakeHost.Response();
		String name = new ReferrerUrlCookie(null, false).addCookie(response, "_req1");
		// The same request ID gives the same name whatever the path and secure flag; a different
		// request ID gives a different name.
		assertEquals(name, new ReferrerUrlCookie("/other", true).addCookie(response, "_req1"));
		assertNotEquals(name, new ReferrerUrlCookie("/other", true).addCookie(response, "_req2"));
		// no path: "/"; not secure; no referrer: none read back
		assertTrue(response.cookies.get(0).getValue().endsWith("; path=/; HttpOnly"));
		assertNull(ReferrerUrlCookie.getCookie(new FakeHost.Request().withCookiesFrom(response), name).getReferrerUrl());
	}

	@Test
	public void onlyMscNamesOfCookiesPresentWithPathReferrersAreRead() throws Exception {
		// The payload holds only a term entry, with no refUrl.
		String value = b64("term=" + b64("true"));
		// A name without the "msc" prefix, a name that does not match and a request with no
		// cookies all give null.
		assertNull(ReferrerUrlCookie.getCookie(requestWith("other", value), "other"));
		assertNull(ReferrerUrlCookie.getCookie(requestWith("mscab", value), "mscac"));
		assertNull(ReferrerUrlCookie.getCookie(new FakeHost.Request(), "mscab"));
		// An upper-case "MSC" cookie name still matches the lower-case name asked for.
		assertTrue(ReferrerUrlCookie.getCookie(requestWith("MSCab", value), "mscab").isTerminate());
		// Absolute, protocol-relative and backslash-prefixed referrers are all refused with an
		// exception rather than read.
		for (String referrer : new String[] { "https://evil/", "//evil/", "/\\evil/" }) {
			try {
				ReferrerUrlCookie.getCookie(requestWith("mscab", b64("refUrl=" + b64(referrer))), "mscab");
				fail("referrer to another host accepted: " + referrer);
			} catch (Exception expected) {
				assertTrue(expected.getMessage().contains("Only path expressions"));
			}
		}
		// a cookie never read has no name and is not removed
		FakeHost.Response response = new FakeHost.Response();
		new ReferrerUrlCookie("/app", false).removeCookie(response);
		assertTrue(response.cookies.isEmpty());
	}
}
