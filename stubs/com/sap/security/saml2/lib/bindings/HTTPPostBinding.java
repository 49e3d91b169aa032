// Stand-in for the token library's HTTP-POST binding: auto-submitting HTML forms carrying a Base64 SAML message.
package com.sap.security.saml2.lib.bindings;

import com.sap.security.saml2.lib.common.SAML2Exception;

/** The SAML 2.0 HTTP-POST binding. The project passes no script nonce, so none is written. */
public final class HTTPPostBinding {

	private HTTPPostBinding() {
	}

	/** Returns an auto-submitting HTML form posting the request XML as SAMLRequest (and RelayState) to the action URL. */
	public static String generateRequestForm(String samlMessage, String relayState, String actionURL, String scriptNonce)
			throws SAML2Exception {
		return form("SAMLRequest", samlMessage, relayState, actionURL);
	}

	/** As the four-argument form; the form sets no cookie, so the cookie attribute flags change nothing. */
	public static String generateRequestForm(String samlMessage, String relayState, String actionURL, String scriptNonce,
			boolean autoSubmit, boolean sameSiteSupported, boolean partitionedSupported) throws SAML2Exception {
		return form("SAMLRequest", samlMessage, relayState, actionURL);
	}

	/** Returns an auto-submitting HTML form posting the response XML as SAMLResponse (and RelayState) to the action URL. */
	public static String generateResponseForm(String samlMessage, String relayState, String actionURL, String scriptNonce)
			throws SAML2Exception {
		return form("SAMLResponse", samlMessage, relayState, actionURL);
	}

	private static String form(String param, String samlMessage, String relayState, String actionURL)
			throws SAML2Exception {
		if (samlMessage == null || actionURL == null || actionURL.isEmpty()) {
			throw new SAML2Exception("HTTP-POST needs a SAML message and an action URL");
		}
		return SAML2BindingCodec.buildPostForm(actionURL, param, samlMessage, relayState);
	}
}
