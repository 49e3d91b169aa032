// Stand-in for the token library's exception for an assertion that was already consumed (replay).
package com.sap.security.saml2.lib.common.exceptions;

import com.sap.security.saml2.lib.common.SAML2Exception;

/** Thrown for an assertion that was already consumed (replay). */
public class SAML2AlreadyConsumedException extends SAML2Exception {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with the given message. */
	public SAML2AlreadyConsumedException(String message) {
		super(message);
	}

	/** Creates the exception with the given message and cause. */
	public SAML2AlreadyConsumedException(String message, Throwable cause) {
		super(message, cause);
	}
}
