// Stand-in for the token library's exception that asks for a SAML error response: carries the response details.
package com.sap.security.saml2.lib.common.exceptions;

import com.sap.security.saml2.lib.common.SAML2ErrorResponseDetails;
import com.sap.security.saml2.lib.common.SAML2Exception;

/** Thrown when a received request must be answered with a SAML error response built from the details. */
public class SAML2ErrorResponseException extends SAML2Exception {

	private static final long serialVersionUID = 1L;

	private final SAML2ErrorResponseDetails errorResponseDetails;

	/** Creates the exception with a message and the details of the error response to send. */
	public SAML2ErrorResponseException(String message, SAML2ErrorResponseDetails details) {
		super(message);
		this.errorResponseDetails = details;
	}

	/** Creates the exception with a message, a cause and the details of the error response to send. */
	public SAML2ErrorResponseException(String message, Throwable cause, SAML2ErrorResponseDetails details) {
		super(message, cause);
		this.errorResponseDetails = details;
	}

	/** Returns the details of the error response to send. */
	public SAML2ErrorResponseDetails getErrorResponseDetails() {
		return errorResponseDetails;
	}
}
