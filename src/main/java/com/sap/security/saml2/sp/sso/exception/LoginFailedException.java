package com.sap.security.saml2.sp.sso.exception;

import javax.security.auth.login.LoginException;

/**
 * Thrown when a login cannot be completed because of a problem on this side, such as missing or
 * unreadable configuration or a message that cannot be built or parsed.
 */
public class LoginFailedException extends LoginException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            detail message.
	 */
	public LoginFailedException(String message) {
		super(message);
	}

	/**
	 * @param message
	 *            detail message.
	 * @param cause
	 *            cause of the exception.
	 */
	public LoginFailedException(String message, Throwable cause) {
		// LoginException has no constructor that takes a cause.
		super(message);
		// initCause may be called only once per Throwable. Passing null still uses that one call,
		// so a later initCause throws IllegalStateException.
		super.initCause(cause);
	}
}
