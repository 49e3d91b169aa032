/*
 * Implements the artifact store without keeping any state: issuing never stores anything, and
 * every lookup reports the artifact as missing.
 */
package com.sap.security.saml2.commons.ljsadapters;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.commons.exceptions.ResolvedArtifactsException;
import com.sap.security.saml2.commons.interfaces.services.ArtifactRecord;
import com.sap.security.saml2.commons.interfaces.services.ArtifactStorage;
import com.sap.security.saml2.lib.common.SAML2Exception;

/**
 * Dummy modification of the original implementation of the class
 *
 */
public class ArtifactStorageLJSAdapter implements ArtifactStorage {

	/* (non-Javadoc)
	 * @see com.sap.security.saml2.commons.interfaces.services.ArtifactStorage#issueArtifact(java.lang.String, java.lang.String, java.lang.String, java.lang.String, long)
	 */
	@Override
	public boolean issueArtifact(String artifactName, String marshaledObject, String sourceID, String destinationID, long notOnOrAfter)
			throws ResolvedArtifactsException, SAML2ConfigurationException {

		// Returns false whatever the arguments are, and the artifact is not kept anywhere.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.sap.security.saml2.commons.interfaces.services.ArtifactStorage#resolveArtifact(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public ArtifactRecord resolveArtifact(
			String artifactName, String sourceID, String destinationID)
			throws ResolvedArtifactsException, SAML2ConfigurationException {

		// A new record starts with RESOLVE_SUCCESSFUL, null token, issuer and recipient, and zero
		// validity.
		ArtifactRecord result = new ArtifactRecord();
		
		// Overwriting the status means every resolve call reports MISSING_ARTIFACT, even for an
		// artifact just passed to issueArtifact.
		result.resolveStatus = ArtifactRecord.MISSING_ARTIFACT;		
			
		return result;
	}

	/**
	 * Nothing needs setting up or releasing, so init and destroy return at once.
	 */
	@Override
	public void init() throws SAML2ConfigurationException, SAML2Exception {
	}

	@Override
	public void destroy() {
	}

}
