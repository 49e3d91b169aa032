// Stand-in for the token library's unchecked exception raised when no service adapter can be created.
package com.sap.security.saml2.lib.common.exceptions;

/** Unchecked: no registered adapter and none of the default adapter classes could be instantiated. */
public class SAML2ServiceInstantiationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with the given message. */
	public SAML2ServiceInstantiationException(String message) {
		super(message);
	}

	/** Creates the exception with the given message and cause. */
	public SAML2ServiceInstantiationException(String message, Throwable cause) {
		super(message, cause);
	}
}
