// Stand-in for the token library's HTTP-POST binding: auto-submitting HTML forms carrying a Base64 SAML message.
package com.sap.security.saml2.lib.bindings;

import com.sap.security.saml2.lib.common.SAML2Exception;

/** The SAML 2.0 HTTP-POST binding. */
public final class HTTPPostBinding {

	private static final String ONLOAD = "<body onload=\"document.forms[0].submit()\">";

	private HTTPPostBinding() {
	}

	/** Returns an auto-submitting HTML form posting the request XML as SAMLRequest (and RelayState) to the action URL; the nonce (may be null) goes on the inline script. */
	public static String generateRequestForm(String samlMessage, String relayState, String actionURL, String scriptNonce)
			throws SAML2Exception {
		return form("SAMLRequest", samlMessage, relayState, actionURL, scriptNonce, true);
	}

	/** As the four-argument form; autoSubmit adds the submitting script, the flags tell whether the browser supports the SameSite and Partitioned cookie attributes. */
	public static String generateRequestForm(String samlMessage, String relayState, String actionURL, String scriptNonce,
			boolean autoSubmit, boolean sameSiteSupported, boolean partitionedSupported) throws SAML2Exception {
		// the form sets no cookie, so the cookie attribute flags change nothing here
		return form("SAMLRequest", samlMessage, relayState, actionURL, scriptNonce, autoSubmit);
	}

	/** Returns an auto-submitting HTML form posting the response XML as SAMLResponse (and RelayState) to the action URL; the nonce (may be null) goes on the inline script. */
	public static String generateResponseForm(String samlMessage, String relayState, String actionURL, String scriptNonce)
			throws SAML2Exception {
		return form("SAMLResponse", samlMessage, relayState, actionURL, scriptNonce, true);
	}

	private static String form(String param, String samlMessage, String relayState, String actionURL, String scriptNonce,
			boolean autoSubmit) throws SAML2Exception {
		if (samlMessage == null || actionURL == null || actionURL.isEmpty()) {
			throw new SAML2Exception("HTTP-POST needs a SAML message and an action URL");
		}
		String html = SAML2BindingCodec.buildPostForm(actionURL, param, samlMessage, relayState);
		if (!autoSubmit) {
			return html.replace(ONLOAD, "<body>");
		}
		if (scriptNonce == null) {
			return html;
		}
		String nonce = scriptNonce.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
		return html.replace(ONLOAD, "<body>").replace("</body>",
				"<script nonce=\"" + nonce + "\">document.forms[0].submit();</script>\n</body>");
	}
}
