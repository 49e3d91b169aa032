// Stand-in for the token library's exception for a SAML 2.0 message that failed validation.
package com.sap.security.saml2.lib.common.exceptions;

import com.sap.security.saml2.lib.common.SAML2Exception;

/** Thrown for a SAML 2.0 message that failed validation. */
public class SAML2ValidationFailedException extends SAML2Exception {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with the given message. */
	public SAML2ValidationFailedException(String message) {
		super(message);
	}

	/** Creates the exception with the given message and cause. */
	public SAML2ValidationFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
