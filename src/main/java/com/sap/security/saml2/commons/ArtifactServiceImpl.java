package com.sap.security.saml2.commons;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedProvider;
import com.sap.security.saml2.cfg.util.SAML2CfgServicesManager;
import com.sap.security.saml2.commons.interfaces.services.ArtifactRecord;
import com.sap.security.saml2.commons.interfaces.services.ArtifactService;
import com.sap.security.saml2.commons.interfaces.services.ArtifactStorage;
import com.sap.security.saml2.lib.bindings.SOAPHTTPBinding;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.common.exceptions.SAML2ArtifactExpiredException;
import com.sap.security.saml2.lib.common.exceptions.SAML2ArtifactInvalidProviderException;
import com.sap.security.saml2.lib.common.exceptions.SAML2ArtifactMissingException;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ArtifactResolve;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ArtifactResponse;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SAML 2.0 saml2 services implemetation class <code>ArtifactServiceImpl</code>
 * Implements the {@link ArtifactService ArtifactService}
 * interface functionality.
 */
public class ArtifactServiceImpl implements ArtifactService {

  /**
   * Shared by all instances; debug output includes full arguments and artifacts, so the debug
   * level exposes protocol tokens in logs.
   */
  private static final Logger logger = LoggerFactory.getLogger(ArtifactServiceImpl.class);
  /**
   * The stored used by the service.
   */
  private ArtifactStorage artifactStorage;

  /**
   * Service constructor
   * 
   * @param artifactStorage
   *          The artifact storage to be used. It shall not be <code>null</code>
   * @throws IllegalArgumentException
   *           If storage is <code>null</code>
   */
  ArtifactServiceImpl(ArtifactStorage artifactStorage) {
    // Rejecting null here lets every method use the storage without further null checks.
    if (artifactStorage == null) {
      throw new IllegalArgumentException("Artifact storage cannot be null");
    }
    this.artifactStorage = artifactStorage;
  }

  /**
   * Issues an artifact using the supplied data and registering the mapping in the service storage.
   * 
   * @param endpointIndex
   *          Index to be used when generating the artifact.
   * @param validityPeriod
   *          The validity period of this mapping in seconds.
   * @param issuer
   *          The entity id of the issuer.
   * @param recipient
   *          The entityid of the recipient, to which the artifact will be issued.
   * @param protocolToken
   *          The protocol token the artifact resolves to.
   * @return The generated object containing all the attributes of the SAML2 artifact.
   * @throws SAML2Exception
   *           if an argument is missing, the validity period is not positive, or the mapping
   *           cannot be stored in the artifact storage.
   */
  @Override
  public SAML2Artifact issueArtifact(int endpointIndex, int validityPeriod, String issuer, String recipient,
    String protocolToken) throws SAML2Exception {

    if (logger.isDebugEnabled()) {
      logger.debug("Entering method {} with ({})", "issueArtifact(int, int, String, String, String)",
        new Object[] { endpointIndex, validityPeriod, issuer, recipient, protocolToken });
    }

    if (issuer == null || issuer.length() < 1 || recipient == null || recipient.length() < 1
      || protocolToken == null || protocolToken.length() < 1) {

      throw new SAML2Exception("Missing or empty arguments. issuer: \"" + issuer
        + "\" recipient: \"" + recipient + "\" protocolToken: \"" + protocolToken + "\".");
    }

    // Zero or negative seconds would produce a mapping already expired at issue time, so such
    // values are refused.
    if (validityPeriod < 1) {
      throw new SAML2Exception("Invalid validity period: \"" + validityPeriod + "\". Should be positive.");
    }

    // The 20 random bytes become the message handle inside the artifact; their randomness is what
    // makes the artifact value hard to guess.
    byte[] messageHandle = SAML2Utils.generateUUID(20);

    SAML2Artifact artifact = SAML2DataFactory.getInstance().createSAML2Artifact(endpointIndex, 
      issuer, messageHandle);
    // The encoded artifact value is the storage key; the same string must be presented again by
    // the resolver to find the record.
    String artifactValue = artifact.getValue();

    if (logger.isDebugEnabled()) {
      logger.debug("Generated artifact is: " + artifact);
    }

    long currentTime = System.currentTimeMillis();
    // Absolute expiry in epoch milliseconds, e.g. now = 1,000,000 ms and validityPeriod 60 gives
    // 1,060,000. The multiplication is done in long, so large second counts do not overflow int.
    long validNotAfter = currentTime + 1000L * validityPeriod;
    boolean stored = false;

    // Any storage failure is wrapped so callers only ever see SAML2Exception from this method.
    try {
      stored = artifactStorage.issueArtifact(artifactValue, protocolToken, issuer, recipient, validNotAfter);
    } catch (Exception e) {
      throw new SAML2Exception("Failed to store the artifact mapping into DB storage", e);
    }

    // A false result means a record with this artifact value already exists; the artifact is not
    // returned, so the caller never hands out an unmapped value.
    if (!stored) {
      throw new SAML2Exception("Failed to store the artifact there is already existing record");
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Exiting method {} with {}", "issueArtifact(int, int, String, String, String)", artifact);
    }

    return artifact;
  }

  /**
   * Tries to resolve the supplied artifact. The lookup is done using the artifact, the supplied
   * issuer and recipient.
   * If such artifact exists and it is issued by the given issuer and for the given
   * recipient, but has expired an exception is thrown.
   * If there is no such artifact in the storage an exception is thrown.
   * 
   * @param artifact
   *          The artifact for which a resolve is done.
   * @param issuer
   *          The id of the issuer.
   * @param recipient
   *          The id of the recipient.
   * @return The original payload, i.e. the unique id which was previously preserved.
   * @throws SAML2Exception
   *           if an argument is missing or the artifact cannot be resolved, i.e. there is no
   *           entry in the storage associated to this artifact or the current time instance is
   *           after the expiration time instance associated to this artifact or the artifacts
   *           issuer is different than the passed issuer or the artifacts recipient is different
   *           than the passed recipient.
   */
  @Override
  public String resolveArtifact(SAML2Artifact artifact, String issuer, String recipient) throws SAML2Exception {

    if (logger.isDebugEnabled()) {
      logger.debug("Entering method {} with ({})", "resolveArtifact(SAML2Artifact, String, String)",
        new Object[] { artifact, issuer, recipient });
    }

    if (artifact == null || issuer == null || issuer.length() < 1 || recipient == null || recipient.length() < 1) {

      StringBuilder exceptionMessage = new StringBuilder();
      exceptionMessage.append("Missing or empty arguments. ");
      exceptionMessage.append("artifact: \"");
      exceptionMessage.append(artifact);
      exceptionMessage.append("\" issuer: \"");
      exceptionMessage.append(issuer);
      exceptionMessage.append("\" recipient: \"");
      exceptionMessage.append(recipient);
      exceptionMessage.append("\".");

      throw new SAML2Exception(exceptionMessage.toString());
    }

    ArtifactRecord record = null;
    try {
      // The storage decides the match and reports the outcome in resolveStatus instead of
      // returning null on a miss; the code below relies on a non-null record.
      record = artifactStorage.resolveArtifact(artifact.getValue(), issuer, recipient);
    } catch (Exception e) {
      throw new SAML2Exception("Failed to resolve the artifact mapping from the DB storage", e);
    }

    if (record.resolveStatus == ArtifactRecord.RESOLVE_SUCCESSFUL) {

      long validNotAfter = record.validity;
      long currentInstant = System.currentTimeMillis();

      // Expiry is inclusive: a lookup in the very millisecond stored as validity still succeeds.
      if (currentInstant > validNotAfter) {
        throw new SAML2ArtifactExpiredException("The artifact mapping is expired. Current time: "
          + currentInstant + " artifact is valid not after: " + validNotAfter);
      }

      String resultPayload = record.saml2Token;

      if (logger.isDebugEnabled()) {
        logger.debug("Exiting method {} with {}", "resolveArtifact(SAML2Artifact, String, String)",
          resultPayload);
      }
      return resultPayload;
    }

    // The status values are checked one by one; they are distinct codes, not combined as bit flags
    // here.
    if (ArtifactRecord.MISSING_ARTIFACT == record.resolveStatus) {
      if (logger.isDebugEnabled()) {
        logger.debug("The artifact: " + artifact + " was not resolved from the storage.");
      }
      throw new SAML2ArtifactMissingException("There isn't stored mapping for the artifact: "
        + artifact);
    }

    if (ArtifactRecord.WRONG_ISSUER == record.resolveStatus) {
      if (logger.isDebugEnabled()) {
        logger.debug("The artifact: " + artifact + " was issued from provider: "
          + record.issuer + ", but attempt to be resolved from provider: " + issuer);
      }
      throw new SAML2ArtifactInvalidProviderException("The artifact: " + artifact
        + " was issued from provider different from the provider which performs the resolving: "
        + issuer);
    }

    if (ArtifactRecord.WRONG_RECIPIENT == record.resolveStatus) {
      if (logger.isDebugEnabled()) {
        logger.debug("The artifact: " + artifact + " was issued for provider: "
          + record.recipient + ", but attempt to be resolved for provider: " + recipient);
      }
      throw new SAML2ArtifactInvalidProviderException("The artifact: " + artifact
        + " was issued for provider different from the provider for which the resolving is performed: "
        + recipient);
    }

    // Any other status ends up here as a generic failure carrying the raw code.
    throw new SAML2Exception(
      "Failed to resolve the artifact mapping from the DB storage. Resolve failure reason: "
        + record.resolveStatus);
  }

  /**
   * Resolves the token represented by the <code>artifact</code> parameter to a protocol
   * token. All necessary information about the remote ArtifactResolutionService is contained in
   * the <code>artifact</code> parameter.
   * 
   * @param config
   *          the configuration the client's side, which is necessary to talk with the local side.
   * @param artifact
   *          the artifact to be resolved.
   * @throws SAML2Exception
   *           if a problem occurs during the artifact resolution.
   */
  @Override
  public SAML2ProtocolToken resolveArtifact(SAML2Config config, SAML2Artifact artifact) throws SAML2Exception {

    // No signing information is collected on this path.
    return resolveArtifact(config, artifact, null);
  }

  /**
   * Resolves the token represented by the <code>artifact</code> parameter to a protocol
   * token. All necessary information about the remote ArtifactResolutionService is contained in
   * the <code>artifact</code> parameter.
   * 
   * @param config
   *          the configuration the client's side, which is necessary to talk with the local side.
   * @param artifact
   *          the artifact to be resolved.
   * @param signedInfo
   *          May be <code>null</code>. Receives the "ArtifactResolveSigned" and
   *          "ArtifactResponseSigned" entries once the artifact is resolved.
   * @throws SAML2Exception
   *           if a problem occurs during the artifact resolution.
   */
  @Override
  public SAML2ProtocolToken resolveArtifact(SAML2Config config, SAML2Artifact artifact,
    Map<String, String> signedInfo) throws SAML2Exception {

    byte[] sourceID = artifact.getSourceID();
    // The artifact's source ID identifies which trusted provider issued it and therefore which
    // provider's endpoints to contact.
    SAML2TrustedProvider issuerConfig = config.getTrustedProviderByID(sourceID);
    if (issuerConfig == null) {
      String text = "Cannot find trusted provider by ID (hex): " + SAML2Utils.byteArrayToHEXString(sourceID);

      if (logger.isDebugEnabled()) {
        logger.debug(text);
      }
      throw new SAML2Exception(text);
    }
    // No Basic Authentication credentials are passed on this path.
    return resolveArtifact(config.getLocalProvidersConfiguration().getLocalProvider(), issuerConfig,
      artifact, signedInfo, null, null);
  }

  /**
   * Resolves the token represented by the <code>artifact</code> parameter to a protocol
   * token. All necessary information about the remote ArtifactResolutionService is contained in
   * the <code>artifact</code> parameter.
   * 
   * @param saml2SPConfiguration
   *          the configuration the client's side, which is necessary to talk with the local side.
   * @param artifact
   *          the artifact to be resolved.
   * @param userName
   *          The user name which to be used for <i>Basic Authentication</i> in the HTTP request.
   * @param password
   *          The password which to be used for <i>Basic Authentication</i> in the HTTP request.
   * @throws SAML2Exception
   *           if a problem occurs during the artifact resolution.
   */
  @Override
  public SAML2ProtocolToken resolveArtifact(SAML2SPConfiguration saml2SPConfiguration,
    SAML2Artifact artifact, String userName, char[] password) throws SAML2Exception {

    byte[] sourceID = artifact.getSourceID();
    SAML2TrustedProvider issuerConfig = saml2SPConfiguration.getTrustedIdP(sourceID);
    if (issuerConfig == null) {
      String text = "Cannot find trusted provider by ID (hex): " + SAML2Utils.byteArrayToHEXString(sourceID);

      if (logger.isDebugEnabled()) {
        logger.debug(text);
      }
      throw new SAML2Exception(text);
    }
    // Signing information is not collected on this path.
    return resolveArtifact(saml2SPConfiguration.getLocalSP(), issuerConfig, artifact, null, userName,
      password);
  }

  /**
   * Helper method which uses the SOAP binding for synchronous resolution of a SAML2 Artifact.
   * The supplied <code>artifact</code> parameter is dereferenced to the actual SAML2 token, using
   * the SOAP binding. <br/>
   * The supplied artifact carries an index to the trusted provider's ArtifactResolution
   * service end point. The end point's destination name is used through the HTTP Destination
   * Service; if none is configured, its location URL is used.
   * 
   * @param localProvider
   *          {@link SAML2LocalProvider}.
   * @param trustedProvider
   *          {@link SAML2TrustedProvider}.
   * @param artifact
   *          The artifact to be resolved.
   * @param signedInfo
   *          May be <code>null</code>. Receives the signing information.
   * @param userName
   *          The user name which to be used for <i>Basic Authentication</i> in the HTTP request.
   * @param password
   *          The password which to be used for <i>Basic Authentication</i> in the HTTP request.
   * @return The protocol token contained in the artifact response, or <code>null</code>.
   * @throws SAML2Exception
   *           if some error occurs during the dereferencing of the artifact to a saml 2 token.
   */
  public SAML2ProtocolToken resolveArtifact(SAML2LocalProvider localProvider, SAML2TrustedProvider trustedProvider,
    SAML2Artifact artifact, Map<String, String> signedInfo, String userName, char[] password)
    throws SAML2Exception {

    try {
      // The endpoint index carried inside the artifact selects among the provider's artifact
      // resolution endpoints.
      SAML2Endpoint endPoint = trustedProvider.getArtifactResolutionEndpoint(artifact.getEndpointIndex());

      if (endPoint == null) {

        String text = "The referenced end point with index " + artifact.getEndpointIndex()
          + " does not exist in the configuration for trusted provider " + trustedProvider.getName() + ".";

        if (logger.isDebugEnabled()) {
          logger.debug(text);
        }
        throw new SAML2Exception(text);
      }

      // The "R-ART-" prefix keeps the request ID starting with a letter, as an XML ID must, while
      // the random UUID keeps it unique.
      SAML2ArtifactResolve artifactResolve = SAML2ProtocolFactory.getInstance().createArtifactResolve(
        "R-ART-" + UUID.randomUUID().toString(), new Date(), artifact);

      SAML2NameID localProviderNameID = SAML2DataFactory.getInstance().createSAML2NameID(
        localProvider.getName());

      artifactResolve.setIssuer(localProviderNameID);
      artifactResolve.setDestination(endPoint.getLocation());

      // Examine if TP wants the request to be signed
      boolean signArtifactResolve = trustedProvider.isToSignArtifactResolutionMessages()
        .equals(SignatureOption.ALWAYS);

      if (signArtifactResolve) {
        // The digest algorithm must be set before sign(), since signing uses it.
        artifactResolve.setDigestAlgorithm(trustedProvider.getDigestAlgorithm().toString());
        if (localProvider.isToIncludeCertInSignature()) {
          artifactResolve.sign(localProvider.getPrivateKeyForSignature(), localProvider.getCertificateForSignature());
        } else {
          artifactResolve.sign(localProvider.getPrivateKeyForSignature());
        }
        if (signedInfo != null) {
          signedInfo.put("ArtifactResolveSigned", "true");
        }
      }

      HttpURLConnection urlc = null;
      String destName = endPoint.getDestinationName();

      // A configured destination name takes precedence over the endpoint's location URL.
      if (destName != null && destName.length() > 0) {

        urlc = SAML2CfgServicesManager.getInstance().getHTTPDestinationServiceInstance()
          .getHttpURLConnection(destName);

        if (urlc == null) {
          throw new SAML2Exception(
            "Could not found URL connection specified with the destination name: " + destName);
        }
      } else {

        String location = endPoint.getLocation();
        if (location == null || location.length() < 1) {
          throw new SAML2Exception("ARS endpoint with index: " + artifact.getEndpointIndex()
            + " has no destionation or location configured.");
        }

        if (logger.isDebugEnabled()) {
          logger.debug("Destination is not configured. Artifact resolution will be performed using the configured location URL: {}",
            location);
        }
        URL url = new URL(endPoint.getLocation());
        urlc = (HttpURLConnection) url.openConnection();
      }

      // The header is added only when both user name and password are non-empty; otherwise the
      // connection carries no Basic Authentication.
      if (userName != null && userName.length() > 0 && password != null && password.length > 0) {
        // The credentials are joined as "user:password" before Base64 encoding, as HTTP Basic
        // Authentication requires.
        String basicauth = SAML2Utils.encodeBase64AsString(userName + ':' + new String(password));

        urlc.setRequestProperty("Authorization", "Basic " + basicauth);

        if (logger.isDebugEnabled()) {
          logger.debug("Basic Authentication header specified in the HTTP URL connection for user: {}",
            userName);
        }
      }

      if (logger.isInfoEnabled()) {
        logger.info("Artifact resolve token created: {} ", artifactResolve);
      }

      // The request must be fully built and signed before generating, so the signature covers the
      // sent message.
      String SAMLMessage = artifactResolve.generate();

      if (logger.isInfoEnabled()) {
        logger.info("Sending ArtifactResolve to Trusted Provider (name: " + trustedProvider.getName() + ", location: " +
          urlc + ") with binding: " + SAML2Binding.SOAP_BINDING
          + "\n"
          + "SAML2 message:\n" + artifactResolve.getXMLRepresentation());
      }

      SAML2ResponseBase response = SOAPHTTPBinding.sendSOAPRequest(urlc, SAMLMessage);

      if (response == null) {

        String text = "Did not receive an artifact resolve response from trusted provider "
          + trustedProvider.getName() + ".";

        if (logger.isDebugEnabled()) {
          logger.debug(text);
        }
        throw new SAML2Exception(text);
      }

      // A reply of any other SAML type is refused rather than cast, which would fail with a
      // ClassCastException.
      if (!(response instanceof SAML2ArtifactResponse)) {

        String text = "The SAML2 message received from trusted provider " + trustedProvider.getName()
          + " is not an artifact resolve response. Its Java type is " + response.getClass().getName()
          + ".";

        if (logger.isDebugEnabled()) {
          logger.debug(text);
        }
        throw new SAML2Exception(text);
      }

      SAML2ArtifactResponse artifactResponse = (SAML2ArtifactResponse) response;

      if (logger.isDebugEnabled()) {
        logger.debug("Received ArtifactResponse (top level status code: {}, second level status code: {}) from provider: {} "
            + "through binding: {}\n SAML2 message:\n {}",
          artifactResponse.getTopLevelStatusCode(), artifactResponse.getSecondLevelStatusCode(), trustedProvider.getName(), SAML2Binding.SOAP_BINDING.getName(),
          (artifactResponse.getXMLRepresentation()));
      }

      // Validate the signature if present, otherwise reject the response when a signature is required.
      boolean artifactResponseSignatureVerified = false;
      // A present signature is always validated, whatever the configuration; validation failure
      // propagates as an exception.
      if (artifactResponse.isSigned()) {
        SAML2CommonServicesManager.getInstance().getSignatureValidator()
          .validateSignature(artifactResponse, localProvider, trustedProvider);
        artifactResponseSignatureVerified = true;
        if (signedInfo != null) {
          signedInfo.put("ArtifactResponseSigned", "true");
        }
        if (logger.isDebugEnabled()) {
          logger.debug("Artifact signature successfully validated.");
        }
      } else if (trustedProvider.isToRequireSignedArtifactResolutionMessages().equals(SignatureOption.ALWAYS)) {
        String msg = "The artifact response message is not signed, but has to be according "
          + "to the configuration for trusted provider " + trustedProvider.getName() + ".";

        if (logger.isDebugEnabled()) {
          logger.debug(msg);
        }
        throw new SAML2Exception(msg);
      }

      // Check top-level status code.
      String topLevelStatusCode = artifactResponse.getTopLevelStatusCode();
      // The status is checked after the signature, so a forged failure status is not trusted
      // before validation.
      if (topLevelStatusCode == null) {

        String text = "The artifact response has no top level status code set.";
        if (logger.isDebugEnabled()) {
          logger.debug(text);
        }
        throw new SAML2Exception(text);
      }

      // Only the exact Success URI is accepted; any other top-level code aborts with the
      // second-level code and message for diagnosis.
      if (!"urn:oasis:names:tc:SAML:2.0:status:Success".equals(topLevelStatusCode)) {

        String secondLevelStatusCode = artifactResponse.getSecondLevelStatusCode();
        String statusMessage = artifactResponse.getStatusMessage();

        String errMsg = "Error code found in artifact response. Artifact resolution of artifact "
          + artifact + " failed:" + "\n" + "Top level status code=" + topLevelStatusCode + "\n"
          + "Second level status code=" + secondLevelStatusCode + "\n" + "Status message=" + statusMessage;

        if (logger.isDebugEnabled()) {
          logger.debug(errMsg);
        }
        throw new SAML2Exception(errMsg);

      }

      SAML2ProtocolToken result = artifactResponse.extractPayloadAsProtocolToken();

      // A response without a payload yields null; the verification flag and parent ID are only set
      // on a real token.
      if (result != null) {
        result.setParentSAML2TokenSignatureVerified(artifactResponseSignatureVerified);
        result.setParentTokenId(artifactResponse.getID());
      }

      return result;
    } catch (Exception e) {
      throw new SAML2Exception(e);
    }
  }
}
