package com.sap.security.saml2.commons.sso;

import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;

/**
 * Pairs an authentication request with an optional relay state. Only the relay state can be
 * changed after construction.
 */
public class SSORequestInfo {
	private SAML2AuthRequest saml2AuthnRequest;
	private String relayState;

	/**
	 * Create a new SSORequestInfo
	 *
	 * @param saml2AuthnRequest
	 */
	public SSORequestInfo(SAML2AuthRequest saml2AuthnRequest) {
		// The relay state is not set here and stays null until setRelayState is called.
		this.saml2AuthnRequest = saml2AuthnRequest;
	}

	/**
	 * @return the relayState
	 */
	public String getRelayState() {
		return this.relayState;
	}

	/**
	 * @param relayState the relayState to set
	 */
	public void setRelayState(String relayState) {
		this.relayState = relayState;
	}

	/**
	 * @return the saml2AuthnRequest
	 */
	public SAML2AuthRequest getSaml2AuthnRequest() {
		return this.saml2AuthnRequest;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// A relay state that was never set is printed as "null".
		StringBuilder builder = new StringBuilder();
		builder.append("SSORequestInfo [relayState=");
		builder.append(this.relayState);
		builder.append(", saml2AuthnRequest=");
		builder.append(this.saml2AuthnRequest);
		builder.append("]");
		return builder.toString();
	}
}
