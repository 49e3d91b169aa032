package com.sap.security.saml2.commons.interfaces.services;

/**
 * Description of the return value from result of the method ArtifactStorage.resolveArtifact
 *
 */
public class ArtifactRecord {

	/**
	 * Status values are bit flags, so failures can combine: WRONG_ISSUER | WRONG_RECIPIENT is 6,
	 * and zero means no failure.
	 */
	public static final int RESOLVE_SUCCESSFUL = 0;
	public static final int MISSING_ARTIFACT = 1;
	public static final int WRONG_ISSUER = 1 << 1;
	public static final int WRONG_RECIPIENT = 1 << 2;
	
	public String saml2Token;
	public String issuer;
	public String recipient;
	public long validity;
	
	public int resolveStatus;
	
	public ArtifactRecord() {
		// Records start out successful, so a failure must be set explicitly.
		resolveStatus = RESOLVE_SUCCESSFUL;
	}
	
}
