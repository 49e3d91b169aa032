// Stand-in for the binding enum: the SAML 2.0 protocol bindings by their URIs.
package com.sap.security.saml2.cfg.enums;

/** Protocol bindings of SAML 2.0. */
public enum SAML2Binding {
	/** HTTP Redirect. */
	HTTP_REDIRECT_BINDING("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect", true),
	/** HTTP POST. */
	HTTP_POST_BINDING("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST", true),
	/** HTTP Artifact (the artifact travels through the user agent). */
	HTTP_ARTIFACT_BINDING("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact", true),
	/** SOAP (direct back channel). */
	SOAP_BINDING("urn:oasis:names:tc:SAML:2.0:bindings:SOAP", false),
	/** Reverse SOAP (the enhanced client relays the messages). */
	PAOS_BINDING("urn:oasis:names:tc:SAML:2.0:bindings:PAOS", true);

	private final String uri;
	private final boolean frontChannel;

	SAML2Binding(String uri, boolean frontChannel) {
		this.uri = uri;
		this.frontChannel = frontChannel;
	}

	/** Returns the binding URI. */
	public String getName() {
		return uri;
	}

	/** Tells whether messages of this binding pass through the user agent. */
	public boolean usesFrontChannel() {
		return frontChannel;
	}

	/** Returns the binding with the given URI, or <code>null</code> if there is none. */
	public static SAML2Binding getBinding(String uri) {
		for (SAML2Binding binding : values()) {
			if (binding.uri.equals(uri)) {
				return binding;
			}
		}
		return null;
	}
}
