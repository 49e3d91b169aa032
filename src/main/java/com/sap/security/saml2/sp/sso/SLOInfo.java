package com.sap.security.saml2.sp.sso;

import java.io.Serializable;

/**
 * What a validated Single Logout message tells the Service Provider: the message ID, its issuer
 * and the relay state that came with it. A validated message is either an {@link SLORequestInfo}
 * or an {@link SLOResponseInfo}.
 */
public class SLOInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final String issuer;
	/**
	 * Not final and not in the constructor. It stays null until setRelayState is called.
	 */
	private String relayState;

	/**
	 * @param id
	 *            The SAML 2 protocol message ID value.
	 * @param issuer
	 *            The SAML 2 Single Logout message issuer.
	 */
	public SLOInfo(String id, String issuer) {
		this.id = id;
		this.issuer = issuer;
	}

	/**
	 * @return The SAML 2 protocol message ID value.
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return The SAML 2 Single Logout message issuer.
	 */
	public String getIssuer() {
		return issuer;
	}

	/**
	 * @return The relay state received with the message, or <tt>null</tt>.
	 */
	public String getRelayState() {
		return relayState;
	}

	/**
	 * @param relayState
	 *            The relay state received with the message.
	 */
	public void setRelayState(String relayState) {
		this.relayState = relayState;
	}

	/**
	 * The fields without brackets, so subclasses can wrap them in their own.
	 */
	@Override
	public String toString() {
		// Null fields print as "null".
		return "id=" + id + ", issuer=" + issuer + ", relayState=" + relayState;
	}
}
