package com.sap.security.saml2.idp.api;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2IdPConfiguration;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.security.saml2.commons.SAML2CommonServicesManager;
import com.sap.security.saml2.commons.slo.SLOInfo;
import com.sap.security.saml2.commons.slo.SLORequestInfo;
import com.sap.security.saml2.commons.slo.SLOResponseInfo;
import com.sap.security.saml2.lib.common.SAML2ErrorResponseDetails;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.exceptions.SAML2ErrorResponseException;
import com.sap.security.saml2.lib.common.exceptions.SAML2ValidationFailedException;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2RequestBase;

import java.security.PrivateKey;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates single-logout messages (LogoutRequest or LogoutResponse) for the local Identity
 * Provider. Failures on a request are raised as SAML2ErrorResponseException, which carries details
 * for an error response to the issuing Service Provider; failures on a response are raised as
 * plain validation exceptions, because no response is sent back to a LogoutResponse.
 */
class SLOMessageValidator {
	
	private static final Logger logger = LoggerFactory.getLogger(SLOMessageValidator.class);

	private static final String STATUS_CODE_REQUESTER = "urn:oasis:names:tc:SAML:2.0:status:Requester";
	private static final String STATUS_CODE_RESPONDER = "urn:oasis:names:tc:SAML:2.0:status:Responder";
	private static final String STATUS_CODE_REQUEST_DENIED = "urn:oasis:names:tc:SAML:2.0:status:RequestDenied";

	/**
	 * Entry point for HTTP-Redirect binding. The payload is parsed before this call, so the
	 * message type is checked first. The issuer is resolved before the signature check because the
	 * trusted Service Provider supplies the certificate.
	 */
	static SLOInfo validateSLOPayload(RedirectPayloadDeflate redirectPayload, SAML2IdPConfiguration cfg) throws SAML2Exception, SAML2ErrorResponseException, SAML2ConfigurationException
	{
		SLOInfo result = null;
		
		Object payload = redirectPayload.getSAMLPayload();

		SAML2ProtocolToken protocolToken;
		// Anything other than a logout message is rejected before any configuration lookup, so an
		// unknown issuer is never looked up for a foreign token type.
		if (payload instanceof SAML2LogoutRequest || payload instanceof SAML2LogoutResponse) {
			protocolToken = (SAML2ProtocolToken) payload;
		} else {
			throw new SAML2Exception("Received SAML2 message is neither LogoutRequest nor LogoutResponse. Parsed token: " + payload);
		}
		SAML2LocalIdP localIdP = IdPUtils.getLocalIdP(cfg);
		SAML2TrustedSP trustedSP = getTrustedSP(cfg, protocolToken);
		
		// The signature is checked before the request or response content is read. An unsigned or
		// badly signed message therefore fails before its session indexes or name ID are used.
		validateMessageSignature(redirectPayload, protocolToken, localIdP, trustedSP);
		
		if (protocolToken instanceof SAML2LogoutRequest) {
			SAML2LogoutRequest logoutRequest = (SAML2LogoutRequest) protocolToken;
			// Binding is passed as HTTP-Redirect so that the log line records which channel the
			// message came through.
			result = validate(logoutRequest, localIdP, trustedSP, SAML2Binding.HTTP_REDIRECT_BINDING);
		} else if (protocolToken instanceof SAML2LogoutResponse) {
			SAML2LogoutResponse logoutResponse = (SAML2LogoutResponse) protocolToken;
			result = validate(logoutResponse, localIdP, trustedSP, SAML2Binding.HTTP_REDIRECT_BINDING);
		} else {
			throw new SAML2Exception("Received SAML2 message is neither LogoutRequest nor LogoutResponse. Parsed token: " + payload);
		}
		
		return result;
	}

	/**
	 * Validates given SAML2 LogoutRequest and extracts data neccessary to compile response or unique identifier 
	 * in case error response should be sent to the issuer of the LogoutRequest.
	 * LogoutRequest delivered through HTTP_POST_BINDING is expected here.
	 * 
	 * @param logoutRequestXML
	 * @param cfg
	 * @return
	 * @throws SAML2Exception 
	 * @throws SAML2ErrorResponseException 
	 * @throws SAML2ConfigurationException 
	 */
	static SLORequestInfo validateSLORequest(String logoutRequestXML, SAML2IdPConfiguration cfg) throws SAML2Exception, SAML2ErrorResponseException, SAML2ConfigurationException {
		SAML2LogoutRequest logoutRequest = SAML2ProtocolFactory.getInstance().createLogoutRequest(logoutRequestXML);
		// parse() must run before getIssuer() and the signature check, which read the parsed
		// fields.
		logoutRequest.parse();
		
		SAML2LocalIdP localIdP = IdPUtils.getLocalIdP(cfg);
		SAML2TrustedSP trustedSP = getTrustedSP(cfg, logoutRequest);
		
		// For POST binding the signature sits inside the XML, so the token itself is validated
		// rather than a redirect payload.
		validateSLOMessageSignature(logoutRequest, localIdP, trustedSP, SAML2Binding.HTTP_POST_BINDING);
		
		return validate(logoutRequest, localIdP, trustedSP, SAML2Binding.HTTP_POST_BINDING);
	}

	/**
	 * Validates given SAML2 LogoutResponse and extracts data neccessary to correlate it with LogoutRequest.
	 * LogoutResponse delivered through HTTP_POST_BINDING is expected here.
	 * 
	 * @param logoutResponseXML
	 * @param cfg
	 * @return
	 * @throws SAML2Exception 
	 * @throws SAML2ConfigurationException 
	 */
	static SLOResponseInfo validateSLOResponse(String logoutResponseXML, SAML2IdPConfiguration cfg) throws SAML2Exception, SAML2ConfigurationException {
		SAML2LogoutResponse logoutResponse = SAML2ProtocolFactory.getInstance().createLogoutResponse(logoutResponseXML);
		logoutResponse.parse();
		
		SAML2LocalIdP localIdP = IdPUtils.getLocalIdP(cfg);
		SAML2TrustedSP trustedSP = getTrustedSP(cfg, logoutResponse);
		
		validateSLOMessageSignature(logoutResponse, localIdP, trustedSP, SAML2Binding.HTTP_POST_BINDING);
		
		return validate(logoutResponse, localIdP, trustedSP, SAML2Binding.HTTP_POST_BINDING);
	}
	
	/**
	 * Finds and returns the [@link SAML2TrustedSP] configuration that is related to the given SLO message.
	 * The Issuer of the logout message must be one of the trusted Service Provider names
	 * recognized by this Identity Provider.
	 * 
	 * @param cfg the Identity Provider configuration to search for the Service Provider.
	 * @param protocolToken SAML2 SLO message issued by trusted Service Provider
	 * @return instance of [@link SAML2TrustedSP] that issued the given SLO message
	 * @throws SAML2ValidationFailedException thrown if the SLO message does not specify an issuer.
	 */
	private static SAML2TrustedSP getTrustedSP(SAML2IdPConfiguration cfg, SAML2ProtocolToken protocolToken) throws SAML2ValidationFailedException, SAML2ConfigurationException
	{
		SAML2NameID issuer = protocolToken.getIssuer();
		// A missing issuer or issuer name leaves no way to pick the trusted Service Provider, so
		// the message is rejected before any trust lookup.
		if (issuer == null || issuer.getName() == null) {
			throw new SAML2ValidationFailedException("SLO message does not specify an issuer.");
		}
		
		final String spName = issuer.getName();
		return IdPUtils.getTrustedSP(cfg, spName);
	}

	
	/**
	 * Validates given SAML2 LogoutRequest and extracts data neccessary to compile response or unique identifier 
	 * in case error response should be sent to the issuer of the LogoutRequest.
	 * 
	 * @param logoutRequest
	 * @param localIdP
	 * @param trustedSP
	 * @param binding
	 * @return
	 * @throws SAML2ErrorResponseException
	 */
	private static SLORequestInfo validate(SAML2LogoutRequest logoutRequest, SAML2LocalIdP localIdP, SAML2TrustedSP trustedSP, SAML2Binding binding) throws SAML2ErrorResponseException
	{
		final String spName = trustedSP.getName();
		
		// The guard keeps getXMLRepresentation() and the signed check from running when INFO
		// logging is off.
		if (logger.isInfoEnabled()) {
			// A message counts as signed if either the XML carries a signature or the binding (for
			// example a redirect query signature) did.
			boolean isSigned = logoutRequest.isSigned() || logoutRequest.isSignedOnBindingLevel();
			String signed = isSigned ? "signed" : "not signed";
			logger.info("Processing {} LogoutRequest from Service Provider: {} through binding: {}\nSAML2 message:\n {}",
						signed, spName, binding.getName(), logoutRequest.getXMLRepresentation());
		}
		
		// The issue instant is checked before the name ID is decrypted, so a stale or future
		// request fails without using the decryption key.
		checkIssueInstant(logoutRequest, localIdP, spName);
		
		SAML2NameID nameId = getNameId(localIdP, trustedSP, logoutRequest);
		List<String> sessionIndexes = logoutRequest.getSessionIndex();
		
		if (logger.isDebugEnabled()) {
			logger.debug("SessionIndex received in LogoutRequest: {}", sessionIndexes);
		}

		// A request with a null or empty SessionIndex list is refused with
		// Requester/RequestDenied. An SLORequestInfo is returned only when at least one session
		// index is present.
		if (sessionIndexes != null && !sessionIndexes.isEmpty()) {
			return new SLORequestInfo(logoutRequest.getID(), spName, nameId, sessionIndexes, logoutRequest);
		} else {
			SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(logoutRequest.getID(), spName, STATUS_CODE_REQUESTER,
					STATUS_CODE_REQUEST_DENIED, "LogoutRequest does not specify session indexes.");
			
			throw new SAML2ErrorResponseException(details.getStatusMsg(), details);
		}
	}

	/**
	 * Validates given SAML2 LogoutResponse and extracts data neccessary to correlate it with LogoutRequest.
	 * 
	 * @param logoutResponse
	 * @param localIdP
	 * @param trustedSP
	 * @param binding
	 * @return
	 * @throws SAML2Exception
	 */
	private static SLOResponseInfo validate(SAML2LogoutResponse logoutResponse, SAML2LocalIdP localIdP, SAML2TrustedSP trustedSP, SAML2Binding binding) throws SAML2Exception
	{
		// No issue-instant or session check is done for responses. The returned info is used only
		// to correlate the response with an earlier request through InResponseTo.
		final String spName = trustedSP.getName();
		
		if (logger.isInfoEnabled()) {
			boolean isSigned = logoutResponse.isSigned() || logoutResponse.isSignedOnBindingLevel();
			String signed = isSigned ? "signed" : "not signed";
			logger.info("Processing {} LogoutResponse from Service Provider: {} through binding: {}\nSAML2 message:\n {}",
						signed, spName, binding.getName(), logoutResponse.getXMLRepresentation());
		}
		
		/**
		 * Logout response is accepted even if it contains error status.
		 */
		
		SLOResponseInfo result = new SLOResponseInfo(logoutResponse.getID(), spName, logoutResponse.getInResponseTo(), 
				logoutResponse.getTopLevelStatusCode(), logoutResponse);
		// The second-level status may be null when the response has only a top-level status. It is
		// copied as it stands.
		result.setSecondaryStatusCode(logoutResponse.getSecondLevelStatusCode());
		result.setStatusMessage(logoutResponse.getStatusMessage());
		return result;
	}
	
	/**
	 * Checks if the request's issue instant is valid according to the given local Identity Provider
	 * configuration.
	 * 
	 * @param logoutRequest the [@link SAML2LogoutRequest] that was received
	 * @param localIdP the [@link SAML2LocalIdP] configuration used for the check
	 * @param spName name of the issuing Service Provider
	 * @throws SAML2ErrorResponseException thrown when the LogoutRequest issue instant is not valid.
	 */
	private static void checkIssueInstant(SAML2LogoutRequest logoutRequest, SAML2LocalIdP localIdP, String spName) throws SAML2ErrorResponseException
	{
		Date issueInstant = logoutRequest.getIssueInstant();
		try {
			CommonSAML2Utils.checkIssueInstant(issueInstant, localIdP);
		} catch (SAML2Exception e) {
			logger.warn("LogoutRequest issue instant is not valid.", e);
			
			SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(logoutRequest.getID(), spName, 
					STATUS_CODE_REQUESTER, STATUS_CODE_REQUEST_DENIED, "LogoutRequest issue instant is not valid.");
			throw new SAML2ErrorResponseException(details.getStatusMsg(), details);		
		}
	}
	
	/**
	 * Validates SAML2 message signature delivered through HTTP_REDIRECT_BINDING.
	 * 
	 * @param redirectPayload - must not be null
	 * @param protocolToken - must not be null
	 * @param idpConfiguration
	 * @param trustedSP - must not be null
	 * @throws SAML2ErrorResponseException
	 * @throws SAML2ValidationFailedException
	 */
	private static void validateMessageSignature(RedirectPayloadDeflate redirectPayload, SAML2ProtocolToken protocolToken, 
			SAML2LocalIdP idpConfiguration, SAML2TrustedSP trustedSP) throws SAML2ErrorResponseException, SAML2ValidationFailedException 
	{
		// For redirect binding the signature covers the query parameters, so the payload object
		// (not the parsed token) is what gets validated.
		if (redirectPayload.isSigned()) {
			try {
				SAML2CommonServicesManager.getInstance().getSignatureValidator().validateSignature(redirectPayload, idpConfiguration, trustedSP);
				logger.debug("Payload signature successfully validated.");
			} catch (SAML2ConfigurationException e) {
				logger.error("Could not read trusted Service Provider [" + trustedSP.getName() + "] certificate for signature from configuration.", e);
				// Only requests can be answered with an error response. Responses just fail
				// validation.
				if (protocolToken instanceof SAML2RequestBase) {
					throw new SAML2ErrorResponseException("Could not read trusted Service Provider [" + trustedSP.getName() + "] certificate for signature from configuration.", e,
							new SAML2ErrorResponseDetails(protocolToken.getID(), trustedSP.getName(), STATUS_CODE_RESPONDER, null, "Configuration error occurred."));
				} else {
					throw new SAML2ValidationFailedException("Trusted Service Provider [" + trustedSP.getName() + "] certificate for signature not found", e);
				}
			} catch (SAML2Exception e) {
				logger.warn("RedirectPayload signature is invalid.", e);
				if (protocolToken instanceof SAML2RequestBase) {
					throw new SAML2ErrorResponseException("RedirectPayload signature is invalid.", e,
							new SAML2ErrorResponseDetails(protocolToken.getID(), trustedSP.getName(), STATUS_CODE_REQUESTER, STATUS_CODE_REQUEST_DENIED, "RedirectPayload signature is invalid."));
				} else {
					throw new SAML2ValidationFailedException("RedirectPayload signature is invalid.", e);
				}
			}
		} else {
			// An unsigned redirect message is refused when the Service Provider requires
			// signatures ALWAYS or FRONT_CHANNEL_ONLY. Redirect binding is always front channel,
			// so both options apply here. Any other option lets it pass.
			if (trustedSP.isToRequireSignedSingleLogoutMessages() == SignatureOption.ALWAYS || 
				trustedSP.isToRequireSignedSingleLogoutMessages() == SignatureOption.FRONT_CHANNEL_ONLY) 
			{
				if (protocolToken instanceof SAML2RequestBase) {
					throw new SAML2ErrorResponseException("RedirectPayload is not signed.", 
							new SAML2ErrorResponseDetails(protocolToken.getID(), trustedSP.getName(), STATUS_CODE_REQUESTER, STATUS_CODE_REQUEST_DENIED, "RedirectPayload is not signed."));

				} else {
					throw new SAML2ValidationFailedException("RedirectPayload is not signed.");
				}
			}
		}
	}

	/**
	 * Validates SLO message (Logout Request or Logout Response) received through HTTP_POST_BINDING.
	 * Signature of the message is wrapped and part of the SAML2 message.
	 * 
	 * @param protocolToken
	 * @param localIdP
	 * @param trustedSP - must not be null
	 * @param binding - must not be null
	 * @throws SAML2ErrorResponseException
	 * @throws SAML2ValidationFailedException
	 */
	private static void validateSLOMessageSignature(SAML2ProtocolToken protocolToken, SAML2LocalIdP localIdP, SAML2TrustedSP trustedSP, SAML2Binding binding) throws SAML2ErrorResponseException, SAML2ValidationFailedException 
	{
		final String spName = trustedSP.getName();

		if (protocolToken.isSigned()) 
		{
			try {
				SAML2CommonServicesManager.getInstance().getSignatureValidator().validateSignature(protocolToken, localIdP, trustedSP);
				logger.debug("SLO message signature successfully validated.");
			} catch (SAML2ConfigurationException e) {
				logger.error("Could not read trusted Service Provider [" + spName + "] certificate for signature from configuration.", e);
				if (protocolToken instanceof SAML2RequestBase) {
					throw new SAML2ErrorResponseException("Could not validate SLO message signature due to missing certificate.", e,
							new SAML2ErrorResponseDetails(protocolToken.getID(), spName, STATUS_CODE_RESPONDER, null, "Configuration error occurred."));
				} else {
					throw new SAML2ValidationFailedException("Could not validate SLO message signature due to missing certificate.", e);
				}
			} catch (SAML2Exception e) {
				logger.warn("SLO message signature is invalid.", e);
				if (protocolToken instanceof SAML2RequestBase) {
					throw new SAML2ErrorResponseException("SLO message signature is invalid.",
							new SAML2ErrorResponseDetails(protocolToken.getID(), spName, STATUS_CODE_REQUESTER, STATUS_CODE_REQUEST_DENIED, "SLO message signature is invalid."));
				} else {
					throw new SAML2ValidationFailedException("SLO message signature is invalid.", e);
				}
			}
		} else {
			// FRONT_CHANNEL_ONLY applies here only when the binding is HTTP-POST. Other bindings
			// are refused only under ALWAYS.
			if (trustedSP.isToRequireSignedSingleLogoutMessages() == SignatureOption.ALWAYS 
					|| (trustedSP.isToRequireSignedSingleLogoutMessages() == SignatureOption.FRONT_CHANNEL_ONLY 
						&& SAML2Binding.HTTP_POST_BINDING == binding))
			{
				// An unsigned message is still accepted when the enclosing SAML2 token's signature
				// has already been verified. In that case the parent signature stands in for the
				// missing one.
				if (!protocolToken.isParentSAML2TokenSignatureVerified()) {
					if (protocolToken instanceof SAML2RequestBase) {
						throw new SAML2ErrorResponseException("SLO message is not signed.",
								new SAML2ErrorResponseDetails(protocolToken.getID(), spName, STATUS_CODE_REQUESTER, STATUS_CODE_REQUEST_DENIED, "SLO message is not signed."));
					} else {
						throw new SAML2ValidationFailedException("SLO message is not signed.");
					}
				} else {
					logger.debug("SLO message is not signed but its parent message was signed. Signature accepted as valid.");
				}
			}
		}
	}
	
	/**
	 * Returns the subject of the request. An encrypted NameID takes precedence and is decrypted
	 * with the Identity Provider's encryption key. A plain NameID is accepted only when the
	 * Service Provider does not require encryption, and it must carry a non-null name.
	 */
	private static SAML2NameID getNameId(SAML2LocalIdP idpConfig, SAML2TrustedSP spConfig, SAML2LogoutRequest logoutRequest) throws SAML2ErrorResponseException
	{
		SAML2NameID nameId = null;
		
		SAML2EncryptedNameID encNameId = logoutRequest.getEncryptedNameID();
		if (encNameId == null) {
			//SP configured for encrypted NameID but action was sent unencrypted
			if (spConfig.isToRequireEncryptedSingleLogoutSubject()) {
				throw new SAML2ErrorResponseException("LogoutRequest does not contain encrypted Name ID.", 
						new SAML2ErrorResponseDetails(logoutRequest.getID(), logoutRequest.getIssuer().getName(), STATUS_CODE_REQUESTER, STATUS_CODE_REQUEST_DENIED, "LogoutRequest does not contain encrypted Name ID."));
			}
			
			//if no encrypted NameID occurs in logout then just check returned NameID
			nameId = logoutRequest.getNameID();
			if (nameId == null || nameId.getName() == null) {
				throw new SAML2ErrorResponseException("LogoutRequest does not contain name-id.", 
						new SAML2ErrorResponseDetails(logoutRequest.getID(), logoutRequest.getIssuer().getName(), STATUS_CODE_REQUESTER, STATUS_CODE_REQUEST_DENIED, "LogoutRequest does not contain name-id."));
			}
		} else {
			// The key is fetched only when an encrypted NameID is present, so a missing key does
			// not affect plain-NameID requests.
			PrivateKey privateKey = getPrivateKeyForEncryption(idpConfig, logoutRequest.getID(), logoutRequest.getIssuer().getName());
			
			try {
				nameId = encNameId.decrypt(privateKey);
				logger.debug("Encrypted Name ID in LogoutRequest successfully decrypted: {}", nameId);
			} catch (SAML2Exception e) {
				// A decryption failure is answered as a Requester fault, unlike a missing key,
				// which is a Responder fault.
				logger.error("Could not decrypt encrypted Name ID received in LogoutRequest.", e);
				throw new SAML2ErrorResponseException("Could not decrypt encrypted Name ID received in LogoutRequest.", 
						new SAML2ErrorResponseDetails(logoutRequest.getID(), logoutRequest.getIssuer().getName(), STATUS_CODE_REQUESTER, STATUS_CODE_REQUEST_DENIED, "Could not decrypt encrypted Name ID received in LogoutRequest."));
			}
		}
		return nameId;
	}

	/**
	 * Turns both a null key and a failed read of the key into an error response with status
	 * Responder and the generic message "Configuration error occurred.", so no configuration
	 * detail reaches the Service Provider.
	 */
	private static PrivateKey getPrivateKeyForEncryption(SAML2LocalIdP idpConfig, String requestId, String issuerName) throws SAML2ErrorResponseException
	{
		PrivateKey privateKey = null;
		try {
			privateKey = idpConfig.getPrivateKeyForEncryption();
			if (privateKey == null) {
				throw new SAML2ErrorResponseException("Could not decrypt NameId due to configuration error (missing private key for decryption).", 
						new SAML2ErrorResponseDetails(requestId, issuerName, STATUS_CODE_RESPONDER, null, "Configuration error occurred."));
			}
		} catch (SAML2ConfigurationException e) {
			throw new SAML2ErrorResponseException("Could not decrypt NameId due to configuration error (failed during reading of the private key for decryption).", 
					new SAML2ErrorResponseDetails(requestId, issuerName, STATUS_CODE_RESPONDER, null, "Configuration error occurred."));
		}
		return privateKey;
	}
}
