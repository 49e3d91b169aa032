// Stand-in for the token library's ArtifactResolve: the SAML 2.0 request that resolves an artifact.
package com.sap.security.saml2.lib.interfaces.protocols;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;

/** A SAML 2.0 samlp:ArtifactResolve. */
public interface SAML2ArtifactResolve extends SAML2RequestBase {

	/** Returns the artifact to resolve. */
	SAML2Artifact getArtifact();
}
