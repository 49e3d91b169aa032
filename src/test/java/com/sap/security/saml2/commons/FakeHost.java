/*
 * Stands in for the servlet host that the library's utilities work against. Its request has
 * settable attributes, headers, path info and cookies. Its response records cookies, errors and
 * redirects and throws on a second commit. Its servlet context records forwards into a list that
 * it shares with every context derived from it. Tests read the package-private fields directly
 * after calling the library, and the two ManageNameID classes carry only data, so audit and status
 * code can read IDs and status codes without any XML.
 */
package com.sap.security.saml2.commons;

import com.sap.core.jpaas.security.utils.servlet.RequestDispatcher;
import com.sap.core.jpaas.security.utils.servlet.ServletContext;
import com.sap.core.jpaas.security.utils.servlet.http.Cookie;
import com.sap.core.jpaas.security.utils.servlet.http.DefaultCookie;
import com.sap.core.jpaas.security.utils.servlet.http.HttpServletRequest;
import com.sap.core.jpaas.security.utils.servlet.http.HttpServletResponse;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ManageNameIDRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ManageNameIDResponse;
import com.sap.security.saml2.lib.protocols.AbstractSAML2ProtocolToken;
import com.sap.security.saml2.lib.protocols.AbstractSAML2StatusResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/** The host's part in tests: a request, a response and servlet contexts that record what the library does. */
final class FakeHost {

	/**
	 * Context path, server name and the non-secure flag are fixed. Tests set attributes, headers,
	 * path info and cookies through the fields or the setter.
	 */
	static final class Request implements HttpServletRequest {
		final Map<String, Object> attributes = new HashMap<String, Object>();
		final Map<String, String> headers = new HashMap<String, String>();
		String pathInfo;
		Cookie[] cookies;

		public Object getAttribute(String name) { return attributes.get(name); }
		public void setAttribute(String name, Object value) { attributes.put(name, value); }
		public String getContextPath() { return "/app"; }
		public String getPathInfo() { return pathInfo; }
		public String getHeader(String name) { return headers.get(name); }
		public Cookie[] getCookies() { return cookies; }
		public String getServerName() { return "sp.example.test"; }
		public boolean isSecure() { return false; }

		/** The browser sends back what a Set-Cookie gave it: the value before the first attribute. */
		Request withCookiesFrom(Response response) {
			List<Cookie> sent = new ArrayList<Cookie>();
			for (Cookie c : response.cookies) {
				// The response stores attributes inside the cookie value, so only the text before
				// the first ";" is sent back. For example, "abc; path=/app; HttpOnly" gives "abc",
				// and an empty value stays empty.
				sent.add(new DefaultCookie(c.getName(), c.getValue().split(";")[0]));
			}
			// Replaces any cookies set earlier and returns this, so it can be chained into a
			// lookup.
			cookies = sent.toArray(new Cookie[0]);
			return this;
		}
	}

	static final class Response implements HttpServletResponse {
		/**
		 * Cookies are kept in the order added, so tests read the first one written at index 0.
		 */
		final List<Cookie> cookies = new ArrayList<Cookie>();
		boolean committed;
		String error;
		String redirect;

		public void addCookie(Cookie cookie) { cookies.add(cookie); }
		public boolean isCommitted() { return committed; }
		/**
		 * commit() runs first, so a send on a committed response throws IllegalStateException and
		 * leaves the recorded error or redirect unchanged.
		 */
		public void sendError(int statusCode, String msg) { commit(); error = statusCode + " " + msg; }
		public void sendRedirect(String location) { commit(); redirect = location; }

		void commit() {
			if (committed) {
				throw new IllegalStateException("committed");
			}
			committed = true;
		}
	}

	/** Web applications by context path; forwards are recorded as context path + resource path. */
	static final class Context implements ServletContext {
		/**
		 * applications lists the context paths that exist, and path is this context's own.
		 * forwards is one list shared by the root context and every context it hands out, so the
		 * root sees forwards made through them.
		 */
		final List<String> applications;
		final String path;
		final List<String> forwards;

		Context(String... applications) {
			// The root context has path "/app" and a new, empty forward list.
			this(Arrays.asList(applications), "/app", new ArrayList<String>());
		}

		private Context(List<String> applications, String path, List<String> forwards) {
			this.applications = applications;
			this.path = path;
			this.forwards = forwards;
		}

		public ServletContext getContext(String uriPath) {
			// An unknown path gives null, which is how a test models a status application that is
			// not deployed.
			return applications.contains(uriPath) ? new Context(applications, uriPath, forwards) : null;
		}

		public RequestDispatcher getRequestDispatcher(String resource) {
			return (request, response) -> {
				((Response) response).commit();
				forwards.add(path + resource);
			};
		}
	}

	/** A ManageNameIDRequest as the host sends it (data members only). */
	static final class MNIRequest extends AbstractSAML2ProtocolToken implements SAML2ManageNameIDRequest {
		MNIRequest(String id) { super(id, new Date()); }
		public SAML2EncryptedNameID getEncryptedNameID() { return null; }
		public SAML2EncryptedNameID getEncryptedNewID() { return null; }
		/**
		 * Always reports terminate as true and has no encrypted IDs. fill and read do nothing, so
		 * the token has no XML content of its own.
		 */
		public boolean isTerminate() { return true; }
		protected String getElementName() { return "ManageNameIDRequest"; }
		protected void fill(Element root) { }
		protected void read(Element root) { }
	}

	/** A ManageNameIDResponse as it arrives (data members only). */
	static final class MNIResponse extends AbstractSAML2StatusResponse implements SAML2ManageNameIDResponse {
		/**
		 * The top-level status code is fixed at construction; the second-level code and status
		 * message can be set afterwards.
		 */
		MNIResponse(String id, String topLevelStatusCode) { super(id, topLevelStatusCode, new Date()); }
		protected String getElementName() { return "ManageNameIDResponse"; }
	}

	private FakeHost() {
	}
}
