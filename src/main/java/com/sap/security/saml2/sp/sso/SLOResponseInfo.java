package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;

/**
 * Result of a validated LogoutResponse. The status fields are taken straight from the message and
 * are not checked for success. Callers must inspect statusCode themselves, for example to see
 * whether the logout succeeded.
 */
public class SLOResponseInfo extends SLOInfo {

	private static final long serialVersionUID = 1L;

	private String inResponseTo;
	/**
	 * Top-level SAML status code as a URI string, for example
	 * urn:oasis:names:tc:SAML:2.0:status:Success.
	 */
	private String statusCode;
	/**
	 * Optional second-level status code. It stays null unless set after construction, as
	 * SLOMessageValidationService does.
	 */
	private String secondaryStatusCode;
	/**
	 * Optional free-text status message. Like the secondary code, it is set only after
	 * construction.
	 */
	private String statusMessage;
	private SAML2LogoutResponse logoutResponse;

	/**
	 * Public constructor for the class.
	 * 
	 * @param id
	 *            The SAML 2 protocol message ID value.
	 * @param issuer
	 *            The SAML 2 Single Logout message issuer.
	 * @param inResponseTo
	 *            The SAML 2 Single Logout message <tt>InResponseTo</tt> attribute value.
	 * @param statusCode
	 *            The SAML 2 protocol response top level status code.
	 * @param logoutResponse
	 *            The SAML 2 Single Logout response.
	 */
	public SLOResponseInfo(String id, String issuer, String inResponseTo, String statusCode, SAML2LogoutResponse logoutResponse) {
		// secondaryStatusCode and statusMessage are not constructor arguments. They stay null
		// until their setters are called.
		super(id, issuer);
		this.inResponseTo = inResponseTo;
		this.statusCode = statusCode;
		this.logoutResponse = logoutResponse;
	}

	/**
	 * 
	 * @return The SAML 2 protocol response secondary status code or <tt>null</tt>.
	 */
	public String getSecondaryStatusCode() {
		return secondaryStatusCode;
	}

	/**
	 * Set the SAML 2 protocol response secondary status code.
	 * 
	 * @param secondaryStatusCode
	 *            An SAML 2 status code.
	 */
	public void setSecondaryStatusCode(String secondaryStatusCode) {
		this.secondaryStatusCode = secondaryStatusCode;
	}

	/**
	 * 
	 * @return The SAML 2 protocol response status message or <tt>null</tt>.
	 */
	public String getStatusMessage() {
		return statusMessage;
	}

	/**
	 * Sets the SAML 2 protocol response status message.
	 * 
	 * @param statusMessage
	 *            The status message.
	 */
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	/**
	 * 
	 * @return The SAML 2 protocol response <tt>InResponseTo</tt> value or <tt>null</tt>.
	 */
	public String getInResponseTo() {
		return inResponseTo;
	}

	/**
	 * 
	 * @return The SAML 2 protocol response top level status code.
	 */
	public String getStatusCode() {
		return statusCode;
	}

	/**
	 * 
	 * @return The SAML 2 Single Logout response.
	 */
	public SAML2LogoutResponse getLogoutResponse() {
		return logoutResponse;
	}

	/**
	 * Includes every field, so the full logout response is printed through its own toString.
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SLOResponseInfo [");
		builder.append(super.toString());
		builder.append(", inResponseTo=");
		builder.append(inResponseTo);
		builder.append(", statusCode=");
		builder.append(statusCode);
		builder.append(", secondaryStatusCode=");
		builder.append(secondaryStatusCode);
		builder.append(", statusMessage=");
		builder.append(statusMessage);
		builder.append(", logoutResponse=");
		builder.append(logoutResponse);
		builder.append("]");
		return builder.toString();
	}
}
