// Stand-in for the token library's ArtifactResponse: the SAML 2.0 answer carrying the resolved message.
package com.sap.security.saml2.lib.interfaces.protocols;

import com.sap.security.saml2.lib.common.SAML2Exception;

/** A SAML 2.0 samlp:ArtifactResponse. */
public interface SAML2ArtifactResponse extends SAML2ResponseBase {

	/** Parses the carried message into a protocol token, or returns null if there is none. */
	SAML2ProtocolToken extractPayloadAsProtocolToken() throws SAML2Exception;
}
