/*
 * Holds the values for a SAML2 logout response: the ID of the request being answered, a first- and
 * second-level status code, a status message and a relay state. Only inResponseTo is required when
 * the object is built, and setters can change any field afterwards.
 */
package com.sap.security.saml2.idp.api;

/**
 * Bean to hold some data for a SAML2 logout response
 * message.
 */
public class LogoutResponseData {
	private String inResponseTo;
	private String statusCode;
	private String secondLevelStatusCode;
	private String statusMessage;
	private String relayState;

	/**
	 * All optional fields are left null.
	 */
	public LogoutResponseData(String inResponseTo) throws IllegalArgumentException {
		this(inResponseTo, null, null, null, null);
	}
	
	public LogoutResponseData(String inResponseTo, String statusCode, String secondLevelStatusCode, String statusMessage, String relayState) throws IllegalArgumentException {
		// The null check applies only at construction; setInResponseTo does not repeat it.
		if (inResponseTo == null) {
			throw new IllegalArgumentException("The inResponseTo parameter cannot be null.");
		}
		this.inResponseTo = inResponseTo;
		this.statusCode = statusCode;
		this.secondLevelStatusCode = secondLevelStatusCode;
		this.statusMessage = statusMessage;
		this.relayState = relayState;
	}

	public String getInResponseTo() {
		return inResponseTo;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getSecondLevelStatusCode() {
		return secondLevelStatusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}
	
	public String getRelayState() {
		return relayState;
	}
	
	public void setInResponseTo(String inResponseTo) {
		this.inResponseTo = inResponseTo;
	}
	
	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}
	
	public void setSecondLevelStatusCode(String secondLevelStatusCode) {
		this.secondLevelStatusCode = secondLevelStatusCode;
	}
	
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
	
	/**
	 * The only setter for the relay state; it assigns relayState.
	 */
	public void setAttributes(String relayState) {
		this.relayState = relayState;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("LogoutResponseData [inResponseTo=");
		builder.append(inResponseTo);
		builder.append(", statusCode=");
		builder.append(statusCode);
		builder.append(", secondLevelStatusCode=");
		builder.append(secondLevelStatusCode);
		builder.append(", statusMessage=");
		builder.append(statusMessage);
		builder.append(", relayState=");
		builder.append(relayState);
		builder.append("]");
		return builder.toString();
	}
}
