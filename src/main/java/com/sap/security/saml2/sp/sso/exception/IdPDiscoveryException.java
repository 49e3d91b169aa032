package com.sap.security.saml2.sp.sso.exception;

import javax.security.auth.login.LoginException;

/**
 * Class that implements a common exception for the IdP discovery login module.
 * The Exception should be thrown in the situation where IdP Discovery login
 * module failed to process an incoming request.
 */
public class IdPDiscoveryException extends LoginException {
	/**
	 * Fixed version id; change it only when the serialized form becomes incompatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an exception with the input <code>msg</code> as a detailed
	 * exception message.
	 * 
	 * @param msg
	 *          detail message.
	 */
	public IdPDiscoveryException(String msg) {
		// No cause constructor exists here, so the message is the only detail this exception
		// carries.
		super(msg);
	}
}
