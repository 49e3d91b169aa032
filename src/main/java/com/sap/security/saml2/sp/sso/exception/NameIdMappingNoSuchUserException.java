package com.sap.security.saml2.sp.sso.exception;

/**
 * Class that implements a NameIdentifierMapping exception that is thrown if the
 * original NameIdentifier cannot be mapped to a user.
 */
public class NameIdMappingNoSuchUserException extends
		NameIdMappingFailedException {
	/**
	 * Explicit version id keeps serialized instances compatible independently of the parent
	 * class's id.
	 */
	private static final long serialVersionUID = 968784346250320659L;

	/**
	 * Creates an exception with the input <code>message</code> as a detailed
	 * exception message.
	 * 
	 * @param message
	 *            detail message.
	 */
	public NameIdMappingNoSuchUserException(String message) {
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
	public NameIdMappingNoSuchUserException(String message, Throwable cause) {
		// Delegates to the parent, which attaches the cause through initCause.
		super(message, cause);
	}

}
