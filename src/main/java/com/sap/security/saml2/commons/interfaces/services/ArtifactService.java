package com.sap.security.saml2.commons.interfaces.services;

import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;

import java.util.Map;

/**
 * Interface for issuing and resolving SAML artifacts of type <code>urn:oasis:names:tc:SAML:2.0:artifact-04</code>
 *
 */
public interface ArtifactService {

	/**
	 * Creates a and stores SAML2 artifact
	 * 
	 * @param endpointIndex Index of the SP endpoint that is likely to use the artifact to retrieve the SAML2 token
	 * @param validityPeriod Validity period of the artifact in seconds
	 * @param issuer Name of the SAML2 object issuer reported in the artifact header
	 * @param recipient Name of the entity that resolves the artifact
	 * @param protocolToken XML representation of the SAML2 object that will be encoded in the artifact
	 * @return XML representation of the artifact of type <code>urn:oasis:names:tc:SAML:2.0:artifact-04</code>
	 * @throws SAML2Exception
	 */
	SAML2Artifact issueArtifact(int endpointIndex, int validityPeriod, String issuer, String recipient, String protocolToken) throws SAML2Exception;
	
	/**
	 * Recovers XML representation of the encoded SAML2 object inside the artifact.
	 * 
	 * @param sArtifact Base 64 representation of the SAML2 artifact
	 * @param issuer Name of the entity that issued the artifact
	 * @param recipient Name of the entity that sends the resolution request
	 * @return Decoded representation of the SAML2 artifact
	 * @throws SAML2Exception
	 */
	public String resolveArtifact(SAML2Artifact sArtifact, String issuer, String recipient) throws SAML2Exception;
	
	/**
	 * Recovers instance of the encoded SAML2 object inside the artifact.
	 * 
	 * @param samlConfig Configuration structure that contains the artifact bearer endpoint specific settings
	 * @param sArtifact Base 64 representation of the SAML 2.0 artifact
	 * @return Token instance holding the encoded object in the artifact
	 * @throws SAML2Exception
	 */
	public SAML2ProtocolToken resolveArtifact(SAML2Config samlConfig, SAML2Artifact sArtifact) throws SAML2Exception;

	/**
	 * Recovers instance of the encoded SAML2 object inside the artifact.
	 * 
	 * @param cfg Service Provider configuration for the SSO 2.0 application
	 * @param sArtifact Base 64 representation of the SAML 2.0 artifact
	 * @param userName User name used for Basic Authentication in the resolution request
	 * @param password Password used for Basic Authentication in the resolution request
	 * @return Wrapper token instance with different contents depending on the type of the additionally encoded token 
	 * @throws SAML2Exception
	 */
	SAML2ProtocolToken resolveArtifact(SAML2SPConfiguration cfg, SAML2Artifact sArtifact, String userName, char[] password) throws SAML2Exception;

	/**
	 * Recovers instance of the encoded SAML2 object inside the artifact. If the resolution is successful the method also returns user name for the local system. 
	 * 
	 * @param cfg Service Provider configuration for the SSO 2.0 application
	 * @param sArtifact Base 64 representation of the SAML 2.0 artifact
	 * @param signedInfo Output parameter, if specified this dictionary will return whether the ArtifactResolve and ArtifactResponse were signed
	 * @return Wrapper token instance with different contents depending on the type of the additionally encoded token 
	 * @throws SAML2Exception
	 */
	public SAML2ProtocolToken resolveArtifact(SAML2Config cfg, SAML2Artifact sArtifact, Map<String, String> signedInfo) throws SAML2Exception;
}
