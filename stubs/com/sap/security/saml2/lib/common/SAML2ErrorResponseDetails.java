// Stand-in for the token library's error response details: what a SAML error response must carry.
package com.sap.security.saml2.lib.common;

import java.io.Serializable;

/** The original request and the status (codes and message) of a SAML error response to send. */
public class SAML2ErrorResponseDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String originalRequestId;
	private final String originalRequestIssuer;
	private final String statusCode;
	private final String secondLevelStatusCode;
	private final String statusMsg;

	/** Creates the details: original request ID and issuer, top and second level status code, status message. */
	public SAML2ErrorResponseDetails(String originalRequestId, String originalRequestIssuer, String statusCode,
			String secondLevelStatusCode, String statusMsg) {
		this.originalRequestId = originalRequestId;
		this.originalRequestIssuer = originalRequestIssuer;
		this.statusCode = statusCode;
		this.secondLevelStatusCode = secondLevelStatusCode;
		this.statusMsg = statusMsg;
	}

	/** Returns the ID of the request being answered. */
	public String getOriginalRequestId() {
		return originalRequestId;
	}

	/** Returns the issuer (provider name) of the request being answered. */
	public String getOriginalRequestIssuer() {
		return originalRequestIssuer;
	}

	/** Returns the top level status code URI. */
	public String getStatusCode() {
		return statusCode;
	}

	/** Returns the second level status code URI, or null. */
	public String getSecondLevelStatusCode() {
		return secondLevelStatusCode;
	}

	/** Returns the status message, or null. */
	public String getStatusMsg() {
		return statusMsg;
	}

	@Override
	public String toString() {
		return "SAML2ErrorResponseDetails[requestId=" + originalRequestId + ", requestIssuer=" + originalRequestIssuer
				+ ", statusCode=" + statusCode + ", secondLevelStatusCode=" + secondLevelStatusCode + ", statusMsg="
				+ statusMsg + "]";
	}
}
