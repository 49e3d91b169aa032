/*
 * Checked exception that carries how a SAML endpoint should answer a failure: an HTTP response
 * code, top and second level status codes, a message id, a trusted provider name, and two flags
 * choosing between a response to the identity provider and a SOAP fault. Each constructor fills
 * only some of these, and the getters return whatever was set, with null for unset strings and
 * false for unset flags.
 */
package com.sap.security.saml2.commons.exceptions;

public class SAML2EndpointException extends Exception {

	private static final long serialVersionUID = 7217237258684271248L;
	
	/**
	 * Defaults to 500, and only the (int, String) constructor replaces it.
	 */
	private int responseCode = 500;
	
	private String statusCodeTopLevel;
	private String statusCodeSecondLevel;
	
	private String messageId;
	private String trustedProviderName;
	
	private boolean sendResponseToIdP = false;
	private boolean sendSOAPFault = false;
	
	public SAML2EndpointException(String message) {
		super(message);
	}
	
	public SAML2EndpointException(String message, Throwable causedBy) {
		super(message, causedBy);
	}
	
	public SAML2EndpointException(int responseCode, String message) {
		super(message);
		this.responseCode = responseCode;
	}
	
	/**
	 * Only this constructor sets sendResponseToIdP to true, and it also records the provider that
	 * should receive the response.
	 */
	public SAML2EndpointException(String message, String scTopLevel, String scSecondLevel, String messageId, String providerName) {
		super(message);
		this.statusCodeTopLevel = scTopLevel;
		this.statusCodeSecondLevel = scSecondLevel;
		this.messageId = messageId;
		this.trustedProviderName = providerName;
		this.sendResponseToIdP = true;
	}
	
	/**
	 * Leaves trustedProviderName null and sendResponseToIdP false, and sets the SOAP fault flag
	 * from the argument.
	 */
	public SAML2EndpointException(String message, String scTopLevel, String scSecondLevel, String messageId, boolean sendSOAPFault) {
		super(message);
		this.statusCodeTopLevel = scTopLevel;
		this.statusCodeSecondLevel = scSecondLevel;
		this.messageId = messageId;
		this.sendSOAPFault = sendSOAPFault;
	}

	public String getStatusCodeTopLevel() {
		return statusCodeTopLevel;
	}

	public String getStatusCodeSecondLevel() {
		return statusCodeSecondLevel;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getTrustedProviderName() {
		return trustedProviderName;
	}

	public boolean shouldSendResponseToIdP() {
		return sendResponseToIdP;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public boolean shouldSendSOAPFault() {
		return sendSOAPFault;
	}
	
}
