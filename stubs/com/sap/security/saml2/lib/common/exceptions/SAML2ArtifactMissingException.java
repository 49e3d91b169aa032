// Stand-in for the token library's exception for an artifact without a stored mapping.
package com.sap.security.saml2.lib.common.exceptions;

import com.sap.security.saml2.lib.common.SAML2Exception;

/** Thrown for an artifact without a stored mapping. */
public class SAML2ArtifactMissingException extends SAML2Exception {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with the given message. */
	public SAML2ArtifactMissingException(String message) {
		super(message);
	}

	/** Creates the exception with the given message and cause. */
	public SAML2ArtifactMissingException(String message, Throwable cause) {
		super(message, cause);
	}
}
