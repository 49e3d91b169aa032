// Stand-in for the token library's exception for an artifact issued by or for another provider.
package com.sap.security.saml2.lib.common.exceptions;

import com.sap.security.saml2.lib.common.SAML2Exception;

/** Thrown for an artifact issued by or for another provider. */
public class SAML2ArtifactInvalidProviderException extends SAML2Exception {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with the given message. */
	public SAML2ArtifactInvalidProviderException(String message) {
		super(message);
	}

	/** Creates the exception with the given message and cause. */
	public SAML2ArtifactInvalidProviderException(String message, Throwable cause) {
		super(message, cause);
	}
}
