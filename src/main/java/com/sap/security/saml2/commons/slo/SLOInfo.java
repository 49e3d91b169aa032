package com.sap.security.saml2.commons.slo;

import java.io.Serializable;

/**
 * What a validated Single Logout message tells the Identity Provider: the message ID, its issuer
 * and the relay state that came with it. A validated message is either an {@link SLORequestInfo}
 * or an {@link SLOResponseInfo}; {@link #getSLORequestInfo()} and {@link #getSLOResponseInfo()}
 * tell which.
 */
public class SLOInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final String issuer;
	/**
	 * Not final: it is set apart from the constructor, so it stays null until setRelayState is
	 * called.
	 */
	private String relayState;

	/**
	 * @param id
	 *            the SAML 2 protocol message ID
	 * @param issuer
	 *            the issuer of the Single Logout message
	 */
	public SLOInfo(String id, String issuer) {
		this.id = id;
		this.issuer = issuer;
	}

	/**
	 * @return the SAML 2 protocol message ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the issuer of the Single Logout message
	 */
	public String getIssuer() {
		return issuer;
	}

	/**
	 * @return the relay state received with the message, or null
	 */
	public String getRelayState() {
		return relayState;
	}

	/**
	 * @param relayState
	 *            the relay state received with the message
	 */
	public void setRelayState(String relayState) {
		this.relayState = relayState;
	}

	/**
	 * @return this object if it describes a LogoutRequest, otherwise null
	 */
	public SLORequestInfo getSLORequestInfo() {
		// Decided by the runtime type. A plain SLOInfo returns null from both this and
		// getSLOResponseInfo.
		return (this instanceof SLORequestInfo) ? (SLORequestInfo) this : null;
	}

	/**
	 * @return this object if it describes a LogoutResponse, otherwise null
	 */
	public SLOResponseInfo getSLOResponseInfo() {
		return (this instanceof SLOResponseInfo) ? (SLOResponseInfo) this : null;
	}

	/**
	 * The fields without brackets, so subclasses can wrap them in their own.
	 */
	@Override
	public String toString() {
		return "id=" + id + ", issuer=" + issuer + ", relayState=" + relayState;
	}
}
