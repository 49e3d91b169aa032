// Stand-in for the token library's exception for an artifact whose mapping has expired.
package com.sap.security.saml2.lib.common.exceptions;

import com.sap.security.saml2.lib.common.SAML2Exception;

/** Thrown for an artifact whose mapping has expired. */
public class SAML2ArtifactExpiredException extends SAML2Exception {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with the given message. */
	public SAML2ArtifactExpiredException(String message) {
		super(message);
	}

	/** Creates the exception with the given message and cause. */
	public SAML2ArtifactExpiredException(String message, Throwable cause) {
		super(message, cause);
	}
}
