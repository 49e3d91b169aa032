/*
 * Declares a persistent artifact store with an init and destroy lifecycle, where artifacts are
 * saved with their token, issuer, recipient and expiry time, then looked up by artifact, issuer
 * and recipient.
 */
package com.sap.security.saml2.commons.interfaces.services;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.commons.exceptions.ResolvedArtifactsException;
import com.sap.security.saml2.lib.common.SAML2Exception;

/**
 * Interface for persistence layer to keep and resolve SAML 2.0 artifacts
 *
 */
public interface ArtifactStorage {

	public void init() throws SAML2ConfigurationException, SAML2Exception;

	public void destroy();
	
	public boolean issueArtifact(String artifact, String samlToken, String issuer, String recipient, long validityNotAfter) throws ResolvedArtifactsException, SAML2ConfigurationException;
	
	/**
	 * The status flags in ArtifactRecord are distinct bits (1, 2, 4), so callers test
	 * resolveStatus against RESOLVE_SUCCESSFUL or mask single flags.
	 */
	public ArtifactRecord resolveArtifact(String artifact, String issuer, String recipient) throws ResolvedArtifactsException, SAML2ConfigurationException;
}
