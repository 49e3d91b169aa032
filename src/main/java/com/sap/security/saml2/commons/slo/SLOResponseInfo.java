package com.sap.security.saml2.commons.slo;

import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;

/**
 * InResponseTo, status code and logout response are fixed by the constructor. Only the secondary
 * status code and status message can be changed later.
 */
public class SLOResponseInfo extends SLOInfo {
	private static final long serialVersionUID = 1L;

	private String inResponseTo;
	private String statusCode;
	private String secondaryStatusCode;
	private String statusMessage;
	private SAML2LogoutResponse logoutResponse;

	/**
	 * Create a new SLOResponseInfo
	 * 
	 * @param id
	 * @param issuer
	 * @param inResponseTo
	 * @param statusCode
	 * @param logoutResponse
	 */
	public SLOResponseInfo(String id, String issuer, String inResponseTo, String statusCode, SAML2LogoutResponse logoutResponse) {
		// The secondary status code and status message are not constructor arguments. They stay
		// null until their setters are called.
		super(id, issuer);
		this.inResponseTo = inResponseTo;
		this.statusCode = statusCode;
		this.logoutResponse = logoutResponse;
	}

	/**
	 * @return the secondaryStatusCode
	 */
	public String getSecondaryStatusCode() {
		// Null unless setSecondaryStatusCode was called.
		return this.secondaryStatusCode;
	}

	/**
	 * @param secondaryStatusCode the secondaryStatusCode to set
	 */
	public void setSecondaryStatusCode(String secondaryStatusCode) {
		this.secondaryStatusCode = secondaryStatusCode;
	}

	/**
	 * @return the statusMessage
	 */
	public String getStatusMessage() {
		// Null unless setStatusMessage was called.
		return this.statusMessage;
	}

	/**
	 * @param statusMessage the statusMessage to set
	 */
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	/**
	 * @return the inResponseTo
	 */
	public String getInResponseTo() {
		return this.inResponseTo;
	}

	/**
	 * @return the statusCode
	 */
	public String getStatusCode() {
		return this.statusCode;
	}

	/**
	 * @return the logoutResponse
	 */
	public SAML2LogoutResponse getLogoutResponse() {
		return this.logoutResponse;
	}

	/* (non-Javadoc)
	 * @see com.sap.security.saml2.commons.slo.SLOInfo#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SLOResponseInfo [");
		// Puts the SLOInfo fields first inside the brackets, followed by the response-specific
		// fields.
		builder.append(super.toString());
		builder.append(", inResponseTo=");
		builder.append(this.inResponseTo);
		builder.append(", statusCode=");
		builder.append(this.statusCode);
		builder.append(", secondaryStatusCode=");
		builder.append(this.secondaryStatusCode);
		builder.append(", statusMessage=");
		builder.append(this.statusMessage);
		builder.append(", logoutResponse=");
		builder.append(this.logoutResponse);
		builder.append("]");
		return builder.toString();
	}
}
