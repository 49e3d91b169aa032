package com.sap.security.saml2.sp.sso.exception;

import javax.security.auth.login.LoginException;

/**
 * Class that implements a common NameIdentifierMapping exception. The Exception
 * should be thrown in the situation where the NameIdentifierMapping failed to
 * process an incoming request. Specific Exceptions should extend
 * NameIdMappingFailedException.
 */
public class NameIdMappingFailedException extends LoginException {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an exception with the input <code>message</code> as a detailed
	 * exception message.
	 * 
	 * @param message
	 *            detail message.
	 */
	public NameIdMappingFailedException(String message) {
		super(message);
    }

	/**
	 * Creates an exception with the input <code>message</code> as a detailed
	 * exception message and <code>cause</code> as cause.
	 * 
	 * @param message
	 *            detail message.
	 * @param cause
	 *            cause of the exception.
   */
	public NameIdMappingFailedException(String message, Throwable cause) {
		// LoginException offers no constructor that takes a cause, so the cause is attached
		// afterwards with initCause.
		super(message);
		// initCause may only be called once, so a subclass must not call it again on this
		// instance.
		super.initCause(cause);
    }
}
