// Stand-in for the token library's base exception: the checked failure of every SAML 2.0 operation.
package com.sap.security.saml2.lib.common;

/** Checked exception for failures while building, parsing, signing or validating SAML 2.0 messages. */
public class SAML2Exception extends Exception {

	private static final long serialVersionUID = 1L;

	/** Creates an exception without message. */
	public SAML2Exception() {
		super();
	}

	/** Creates an exception with the given message. */
	public SAML2Exception(String message) {
		super(message);
	}

	/** Creates an exception with the given message and cause. */
	public SAML2Exception(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates an exception wrapping the given cause. */
	public SAML2Exception(Throwable cause) {
		super(cause);
	}
}
