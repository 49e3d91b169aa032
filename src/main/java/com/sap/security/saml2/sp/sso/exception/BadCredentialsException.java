package com.sap.security.saml2.sp.sso.exception;

import javax.security.auth.login.LoginException;

/**
 * Thrown when the received credentials (a SAML response or assertion) are rejected: not trusted,
 * not valid, not signed or not decryptable as required.
 */
public class BadCredentialsException extends LoginException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            detail message.
	 */
	public BadCredentialsException(String message) {
		super(message);
	}

	/**
	 * @param message
	 *            detail message.
	 * @param cause
	 *            cause of the exception.
	 */
	public BadCredentialsException(String message, Throwable cause) {
		// LoginException has no constructor that takes a cause.
		super(message);
		// initCause may be called only once per Throwable. Passing null still uses that one call,
		// so a later initCause throws IllegalStateException.
		super.initCause(cause);
	}
}
