// Stand-in for the configuration exception: a checked exception for missing or unreadable configuration.
package com.sap.security.saml2.cfg.exceptions;

/** Signals that SAML2 configuration is missing, inconsistent or cannot be read. */
public class SAML2ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with a message. */
	public SAML2ConfigurationException(String message) {
		super(message);
	}
}
