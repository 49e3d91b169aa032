/*
 * Validates SAML 2.0 single logout messages that reach the service provider, either as a deflated
 * HTTP-Redirect payload or as POST XML, and turns them into SLORequestInfo or SLOResponseInfo
 * results. Each entry point resolves the trusted Identity Provider from the message issuer, then
 * checks the signature against that provider's SignatureOption and the binding, and then runs
 * request- or response-specific validation. Requests get three more checks: issue instant, Name ID
 * (decrypted with the SP private key when encrypted), and a non-empty session index list. Once the
 * issuer is resolved, failures on a SAML2RequestBase raise SAML2ErrorResponseException, whose
 * details carry the status codes for an error reply, while responses fail with plain validation
 * exceptions.
 */
package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.security.saml2.commons.SAML2CommonServicesManager;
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
 * Holds no per-call state beyond the logger, so callers share the one instance returned by
 * getInstance.
 */
final class SLOMessageValidationService {

	private static final Logger logger = LoggerFactory.getLogger(SLOMessageValidationService.class);

	private static final SLOMessageValidationService INSTANCE = new SLOMessageValidationService();

	private SLOMessageValidationService() {
	}

	static SLOMessageValidationService getInstance() {
		return INSTANCE;
	}

	/**
	 * Handles the HTTP-Redirect binding, where the payload has already been inflated and parsed.
	 * The signature checked here belongs to the redirect query parameters rather than the XML, so
	 * the payload-level validator is used instead of validateSLOMessageSignature.
	 */
	SLOInfo validateSLOPayload(RedirectPayloadDeflate redirectPayload, SAML2SPConfiguration cfg)
			throws SAML2Exception, SAML2ErrorResponseException {
		final Object payload = redirectPayload.getSAMLPayload();
		// Guards the cast below, so any other SAML message type is rejected before issuer lookup
		// or signature checks run.
		if (!(payload instanceof SAML2LogoutRequest) && !(payload instanceof SAML2LogoutResponse))
			throw new SAML2Exception(
					"Received SAML2 message is neither LogoutRequest nor LogoutResponse. Parsed token: " + payload);
		final SAML2ProtocolToken protocolToken = (SAML2ProtocolToken) payload;
		final SAML2LocalSP localSP = cfg.getLocalSP();
		// The trusted IdP must be resolved before the signature check, because its configuration
		// supplies the certificate and the SignatureOption that decide whether an unsigned message
		// is accepted.
		final SAML2TrustedIdP trustedIdP = obtainTrustedIdP(cfg, protocolToken);
		// Signature validation finishes before content validation, so the issue instant and Name
		// ID are only examined on messages that passed, or were allowed to skip, the signature
		// rules.
		validateMessageSignature(redirectPayload, protocolToken, localSP, trustedIdP);
		final SLOInfo result;
		if (protocolToken instanceof SAML2LogoutRequest) {
			final SAML2LogoutRequest logoutRequest = (SAML2LogoutRequest) protocolToken;
			result = validate(logoutRequest, localSP, trustedIdP, SAML2Binding.HTTP_REDIRECT_BINDING);
		} else if (protocolToken instanceof SAML2LogoutResponse) {
			final SAML2LogoutResponse logoutResponse = (SAML2LogoutResponse) protocolToken;
			result = validate(logoutResponse, localSP, trustedIdP, SAML2Binding.HTTP_REDIRECT_BINDING);
		} else {
			throw new SAML2Exception(
					"Received SAML2 message is neither LogoutRequest nor LogoutResponse. Parsed token: " + payload);
		}
		return result;
	}

	/**
	 * Handles a LogoutRequest delivered as XML over the POST binding, running parse, issuer
	 * lookup, XML signature check and content validation in that order.
	 */
	SLORequestInfo validateSLORequest(String logoutRequestXML, SAML2SPConfiguration cfg)
			throws SAML2Exception, SAML2ErrorResponseException {
		final SAML2LogoutRequest logoutRequest = SAML2ProtocolFactory.getInstance().createLogoutRequest(logoutRequestXML);
		// The message is parsed before any of its fields, such as the issuer, are read below.
		logoutRequest.parse();
		final SAML2LocalSP localSP = cfg.getLocalSP();
		final SAML2TrustedIdP trustedIdP = obtainTrustedIdP(cfg, logoutRequest);
		validateSLOMessageSignature(logoutRequest, localSP, trustedIdP, SAML2Binding.HTTP_POST_BINDING);
		return validate(logoutRequest, localSP, trustedIdP, SAML2Binding.HTTP_POST_BINDING);
	}

	/**
	 * Same sequence as validateSLORequest but for a LogoutResponse, whose result only carries
	 * status information and is not checked against a pending request here.
	 */
	SLOResponseInfo validateSLOResponse(String logoutResponseXML, SAML2SPConfiguration cfg)
			throws SAML2Exception {
		final SAML2LogoutResponse logoutResponse = SAML2ProtocolFactory.getInstance().createLogoutResponse(logoutResponseXML);
		logoutResponse.parse();
		final SAML2LocalSP localSP = cfg.getLocalSP();
		final SAML2TrustedIdP trustedIdP = obtainTrustedIdP(cfg, logoutResponse);
		validateSLOMessageSignature(logoutResponse, localSP, trustedIdP, SAML2Binding.HTTP_POST_BINDING);
		return validate(logoutResponse, localSP, trustedIdP, SAML2Binding.HTTP_POST_BINDING);
	}

	/**
	 * Uses the issuer Name ID value as the key into the SP configuration. A missing issuer or
	 * issuer name is treated as a validation failure. An issuer that is present but unknown, say
	 * "idp-a" with no matching entry, raises a SAML2Exception naming "idp-a". Neither case builds
	 * error-response details, because without a trusted IdP there is nobody to reply to.
	 */
	private SAML2TrustedIdP obtainTrustedIdP(SAML2SPConfiguration cfg, SAML2ProtocolToken protocolToken)
			throws SAML2Exception {
		final SAML2NameID issuer = protocolToken.getIssuer();
		if (issuer == null || issuer.getName() == null) {
			logger.warn("ASJ.saml20_sp.010005#Received SLO message that does not specify an issuer.");
			throw new SAML2ValidationFailedException("Received SLO message that does not specify an issuer.");
		}
		final String idpName = issuer.getName();
		final SAML2TrustedIdP trustedIdP = cfg.getTrustedIdP(idpName);
		if (trustedIdP == null) {
			logger.error("ASJ.saml20_sp.010040#Trusted Identity Provider [{}] configuration could not be loaded.", idpName);
			throw new SAML2Exception("Trusted Identity Provider configuration cannot be loaded: " + idpName);
		}
		if (logger.isInfoEnabled())
			logger.info("Trusted Identity Provider configuration: \n{}", trustedIdP);
		return trustedIdP;
	}

	/**
	 * Content checks for a LogoutRequest run in a fixed order: issue instant, then Name ID, then
	 * session indexes. A stale request is therefore refused before the private key is read for
	 * Name ID decryption. The "signed" wording in the log counts either an XML signature or a
	 * binding-level signature.
	 */
	private SLORequestInfo validate(SAML2LogoutRequest logoutRequest, SAML2LocalSP localSP,
			SAML2TrustedIdP trustedIdP, SAML2Binding binding) throws SAML2ErrorResponseException {
		final String idpName = trustedIdP.getName();
		if (logger.isInfoEnabled()) {
			final boolean isSigned = logoutRequest.isSigned() || logoutRequest.isSignedOnBindingLevel();
			final String signed = isSigned ? "signed" : "not signed";
			logger.info("Received {} LogoutRequest from Identity Provider: {} through binding: {}\nSAML2 message:\n {}", signed, idpName, binding.getName(),
					logoutRequest.getXMLRepresentation());
		}
		checkIssueInstant(logoutRequest, localSP, idpName);
		final SAML2NameID nameId = obtainNameId(localSP, trustedIdP, logoutRequest);
		final List<String> sessionIndexes = logoutRequest.getSessionIndex();
		if (logger.isDebugEnabled())
			logger.debug("SessionIndex received in LogoutRequest: {}", sessionIndexes);
		// A null list and an empty list are treated alike. For example, a request that names a
		// valid subject but has no SessionIndex element is still refused with
		// Requester/RequestUnsupported, so logout is never widened to all sessions of that
		// subject.
		if (sessionIndexes == null || sessionIndexes.isEmpty()) {
			logger.warn(
					"ASJ.saml20_sp.010007#Service Provider SLO endpoint received LogoutRequest from Identity Provider [{}] that does not specify any sessions to be logged out.",
					trustedIdP.getName());
			final SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(logoutRequest.getID(), idpName,
					"urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML:2.0:status:RequestUnsupported",
					"LogoutRequest does not specify session indexes.");
			throw new SAML2ErrorResponseException(details.getStatusMsg(), details);
		}
		// The request ID and IdP name are kept so the caller can address its LogoutResponse; the
		// original request object travels along for later use.
		return new SLORequestInfo(logoutRequest.getID(), idpName, nameId, sessionIndexes, logoutRequest);
	}

	/**
	 * No issue-instant, InResponseTo or status checks happen for responses; the codes and message
	 * are copied into the result for the caller to interpret. The secondary code and status
	 * message are set through setters because the constructor takes only the top-level code.
	 */
	private SLOResponseInfo validate(SAML2LogoutResponse logoutResponse, SAML2LocalSP localSP,
			SAML2TrustedIdP trustedIdP, SAML2Binding binding) throws SAML2Exception {
		final String idpName = trustedIdP.getName();
		if (logger.isInfoEnabled()) {
			final boolean isSigned = logoutResponse.isSigned() || logoutResponse.isSignedOnBindingLevel();
			final String signed = isSigned ? "signed" : "not signed";
			logger.info("Received {} LogoutResponse from Identity Provider: {} through binding: {}\nSAML2 message:\n {}", signed, idpName,
					binding.getName(), logoutResponse.getXMLRepresentation());
		}
		final SLOResponseInfo result = new SLOResponseInfo(logoutResponse.getID(), idpName, logoutResponse.getInResponseTo(),
				logoutResponse.getTopLevelStatusCode(), logoutResponse);
		result.setSecondaryStatusCode(logoutResponse.getSecondLevelStatusCode());
		result.setStatusMessage(logoutResponse.getStatusMessage());
		return result;
	}

	/**
	 * Delegates the time-window rule to CommonSAML2Utils using the SP configuration. Any
	 * SAML2Exception it throws is turned into a Requester/RequestDenied error response, and the
	 * original cause is only logged.
	 */
	private void checkIssueInstant(SAML2LogoutRequest logoutRequest, SAML2LocalSP spConfig, String idpName)
			throws SAML2ErrorResponseException {
		final Date issueInstant = logoutRequest.getIssueInstant();
		try {
			CommonSAML2Utils.checkIssueInstant(issueInstant, spConfig);
		} catch (SAML2Exception e) {
			logger.warn("LogoutRequest issue instant is not valid.", e);
			logger.warn(
					"ASJ.saml20_sp.010012#Service Provider SLO endpoint received LogoutRequest from Identity Provider [{}] whose issue instant [{}] is not valid. Detailed message: {}",
					idpName, issueInstant, e.getMessage());
			final SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(logoutRequest.getID(), idpName,
					"urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
					"LogoutRequest issue instant is not valid.");
			throw new SAML2ErrorResponseException(details.getStatusMsg(), details);
		}
	}

	/**
	 * If the redirect payload is signed, the signature is validated and two failure kinds are told
	 * apart. A configuration problem reading the IdP certificate is reported with status Responder
	 * and no second-level code, because the SP is at fault. A bad signature is reported as
	 * Requester/RequestDenied. If the payload is unsigned, it is rejected when the IdP option is
	 * ALWAYS or FRONT_CHANNEL_ONLY, since a redirect is always front channel. With any other
	 * option it is accepted.
	 */
	private void validateMessageSignature(RedirectPayloadDeflate redirectPayload, SAML2ProtocolToken protocolToken,
			SAML2LocalSP spConfiguration, SAML2TrustedIdP trustedIdP)
			throws SAML2ErrorResponseException, SAML2ValidationFailedException {
		if (redirectPayload.isSigned()) {
			try {
				SAML2CommonServicesManager.getInstance().getSignatureValidator().validateSignature(redirectPayload, spConfiguration, trustedIdP);
			} catch (SAML2ConfigurationException e) {
				logger.error(
						"Service Provider cannot read trusted Identity Provider [" + trustedIdP.getName()
								+ "] certificate for signature from configuration.",
						e);
				logger.error(
						"ASJ.saml20_sp.010023#Service Provider cannot read trusted Identity Provider [{}] certificate for signature from configuration.",
						trustedIdP.getName());
				// Only request types get an error-response exception, because a LogoutResponse can
				// be sent back for a request; a failed response just raises
				// SAML2ValidationFailedException.
				if (protocolToken instanceof SAML2RequestBase)
					throw new SAML2ErrorResponseException(
							"Trusted Identity Provider [" + trustedIdP.getName() + "] certificate for signature not found",
							e, new SAML2ErrorResponseDetails(protocolToken.getID(), trustedIdP.getName(),
									"urn:oasis:names:tc:SAML:2.0:status:Responder", null,
									"Service Provider configuration error occurred."));
				throw new SAML2ValidationFailedException(
						"Trusted Identity Provider [" + trustedIdP.getName() + "] certificate for signature not found",
						e);
			} catch (SAML2Exception e) {
				logger.warn("RedirectPayload signature is invalid.", e);
				logger.warn(
						"ASJ.saml20_sp.010024#Service Provider SLO endpoint received RedirectPayload from Identity Provider [{}] whose signature is invalid.",
						trustedIdP.getName());
				if (protocolToken instanceof SAML2RequestBase)
					throw new SAML2ErrorResponseException("RedirectPayload signature is invalid.", e,
							new SAML2ErrorResponseDetails(protocolToken.getID(), trustedIdP.getName(),
									"urn:oasis:names:tc:SAML:2.0:status:Requester",
									"urn:oasis:names:tc:SAML:2.0:status:RequestDenied", "RedirectPayload signature is invalid."));
				throw new SAML2ValidationFailedException("RedirectPayload signature is invalid.", e);
			}
		} else if (trustedIdP.isToRequireSignedSingleLogoutMessages() == SignatureOption.ALWAYS
				|| trustedIdP.isToRequireSignedSingleLogoutMessages() == SignatureOption.FRONT_CHANNEL_ONLY) {
			logger.warn(
					"ASJ.saml20_sp.010003#Service Provider SLO endpoint received RedirectPayload from Identity Provider [{}] that is not signed.",
					trustedIdP.getName());
			if (protocolToken instanceof SAML2RequestBase)
				throw new SAML2ErrorResponseException("RedirectPayload is not signed.",
						new SAML2ErrorResponseDetails(protocolToken.getID(), trustedIdP.getName(),
								"urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
								"RedirectPayload is not signed."));
			throw new SAML2ValidationFailedException("RedirectPayload is not signed.");
		}
	}

	/**
	 * Checks the XML signature of a POST-bound message, with the same Responder-versus-Requester
	 * split as validateMessageSignature. FRONT_CHANNEL_ONLY demands a signature only when the
	 * binding is HTTP_POST. Both callers in this class pass HTTP_POST_BINDING, so there it
	 * currently acts like ALWAYS.
	 */
	private void validateSLOMessageSignature(SAML2ProtocolToken protocolToken, SAML2LocalSP localSP,
			SAML2TrustedIdP trustedIdP, SAML2Binding binding) throws SAML2ErrorResponseException, SAML2ValidationFailedException {
		final String idpName = trustedIdP.getName();
		if (protocolToken.isSigned()) {
			try {
				SAML2CommonServicesManager.getInstance().getSignatureValidator().validateSignature(protocolToken, localSP, trustedIdP);
			} catch (SAML2ConfigurationException e) {
				logger.error("Service Provider cannot read trusted Identity Provider [" + idpName
						+ "] certificate for signature from configuration.", e);
				logger.error(
						"ASJ.saml20_sp.010023#Service Provider cannot read trusted Identity Provider [{}] certificate for signature from configuration.",
						idpName);
				if (protocolToken instanceof SAML2RequestBase)
					throw new SAML2ErrorResponseException("Could not validate SLO message signature due to missing certificate.", e,
							new SAML2ErrorResponseDetails(protocolToken.getID(), idpName, "urn:oasis:names:tc:SAML:2.0:status:Responder", null,
									"Service Provider configuration error occurred."));
				throw new SAML2ValidationFailedException("Could not validate SLO message signature due to missing certificate.", e);
			} catch (SAML2Exception e) {
				logger.warn("SLO message signature is invalid.", e);
				logger.warn(
						"ASJ.saml20_sp.010025#Service Provider SLO endpoint received SLO message from Identity Provider [{}] whose signature is invalid.",
						idpName);
				if (protocolToken instanceof SAML2RequestBase)
					throw new SAML2ErrorResponseException("SLO message signature is invalid.",
							new SAML2ErrorResponseDetails(protocolToken.getID(), idpName, "urn:oasis:names:tc:SAML:2.0:status:Requester",
									"urn:oasis:names:tc:SAML:2.0:status:RequestDenied", "SLO message signature is invalid."));
				throw new SAML2ValidationFailedException("SLO message signature is invalid.", e);
			}
		} else if (trustedIdP.isToRequireSignedSingleLogoutMessages() == SignatureOption.ALWAYS
				|| (trustedIdP.isToRequireSignedSingleLogoutMessages() == SignatureOption.FRONT_CHANNEL_ONLY
						&& SAML2Binding.HTTP_POST_BINDING == binding)) {
			// An unsigned message is still accepted when the enclosing token's signature has
			// already been verified. The debug message below names this case as a LogoutRequest
			// carried in a signed ArtifactResponse.
			if (!protocolToken.isParentSAML2TokenSignatureVerified()) {
				logger.warn(
						"ASJ.saml20_sp.010006#Service Provider SLO endpoint received SLO message from Identity Provider [{}] that is not signed.",
						idpName);
				if (protocolToken instanceof SAML2RequestBase)
					throw new SAML2ErrorResponseException("SLO message is not signed.",
							new SAML2ErrorResponseDetails(protocolToken.getID(), idpName, "urn:oasis:names:tc:SAML:2.0:status:Requester",
									"urn:oasis:names:tc:SAML:2.0:status:RequestDenied", "SLO message is not signed."));
				throw new SAML2ValidationFailedException("SLO message is not signed.");
			}
			logger.debug(
					"Service Provider SLO endpoint received LogoutRequest from Identity Provider [{}] that is not signed but the ArtifactResponse has valid signature "
							+ "and the LogoutRequest inherits its signature.",
					idpName);
		}
	}

	/**
	 * Without an EncryptedID, the plain NameID is returned unless the IdP requires encrypted
	 * logout subjects, in which case the request is denied. With an EncryptedID, the SP private
	 * key is loaded and used to decrypt it. Key problems surface as Responder errors, and
	 * decryption failures as Requester/RequestDenied.
	 */
	private SAML2NameID obtainNameId(SAML2LocalSP spConfig, SAML2TrustedIdP idpConfig, SAML2LogoutRequest logoutRequest)
			throws SAML2ErrorResponseException {
		final SAML2EncryptedNameID encNameId = logoutRequest.getEncryptedNameID();
		if (encNameId == null) {
			if (idpConfig.isToRequireEncryptedSingleLogoutSubject()) {
				logger.warn(
						"ASJ.saml20_sp.010008#Service Provider SLO endpoint received LogoutRequest from Identity Provider [{}] that contains not encrypted Name ID.",
						idpConfig.getName());
				throw new SAML2ErrorResponseException("LogoutRequest does not contain encrypted Name ID.",
						new SAML2ErrorResponseDetails(logoutRequest.getID(), idpConfig.getName(), "urn:oasis:names:tc:SAML:2.0:status:Requester",
								"urn:oasis:names:tc:SAML:2.0:status:RequestDenied", "LogoutRequest does not contain encrypted Name ID."));
			}
			return logoutRequest.getNameID();
		}
		// The key is fetched before the try block, so its configuration errors propagate with
		// their own Responder status and are not reported as decryption failures by the catch
		// below.
		PrivateKey privateKey = getPrivateKeyForEncryption(spConfig, logoutRequest.getID(), idpConfig.getName());
		try {
			final SAML2NameID plainNameId = encNameId.decrypt(privateKey);
			if (logger.isDebugEnabled())
				logger.debug("Encrypted Name ID in LogoutRequest successfully decrypted: {}", plainNameId);
			return plainNameId;
		} catch (SAML2Exception e) {
			logger.warn("Could not decrypt Name ID received in LogoutRequest.", e);
			logger.warn(
					"ASJ.saml20_sp.010014#Service Provider SLO endpoint could not decrypt encrypted Name ID received in LogoutRequest from Identity Provider [{}]. Reason: {}",
					idpConfig.getName(), e.getMessage());
			throw new SAML2ErrorResponseException("Could not decrypt encrypted Name ID received in LogoutRequest.",
					new SAML2ErrorResponseDetails(logoutRequest.getID(), idpConfig.getName(), "urn:oasis:names:tc:SAML:2.0:status:Requester",
							"urn:oasis:names:tc:SAML:2.0:status:RequestDenied", "Could not decrypt encrypted Name ID received in LogoutRequest."));
		}
	}

	/**
	 * Returns the SP decryption key or fails with status Responder and no second-level code. A key
	 * that reads as null and a SAML2ConfigurationException while reading it lead to the same
	 * status, differing only in the exception message, so the IdP only learns that the SP has a
	 * configuration error.
	 */
	private PrivateKey getPrivateKeyForEncryption(SAML2LocalSP spConfig, String requestId, String idpName)
			throws SAML2ErrorResponseException {
		PrivateKey privateKey = null;
		try {
			privateKey = spConfig.getPrivateKeyForEncryption();
			// A null key is rejected here so that decrypt is never called without a key.
			if (privateKey == null) {
				logger.error("ASJ.saml20_sp.010015#Service Provider cannot read its private key for encryption from configuration.");
				throw new SAML2ErrorResponseException("Could not decrypt NameId due to configuration error (missing private key for decryption).",
						new SAML2ErrorResponseDetails(requestId, idpName, "urn:oasis:names:tc:SAML:2.0:status:Responder", null,
								"Service Provider configuration error occurred."));
			}
		} catch (SAML2ConfigurationException e) {
			logger.error("Service Provider cannot read its private key for encryption from configuration.", e);
			logger.error("ASJ.saml20_sp.010015#Service Provider cannot read its private key for encryption from configuration.");
			throw new SAML2ErrorResponseException(
					"Could not decrypt NameId due to configuration error (failed during reading of the private key for decryption).",
					new SAML2ErrorResponseDetails(requestId, idpName, "urn:oasis:names:tc:SAML:2.0:status:Responder", null,
							"Service Provider configuration error occurred."));
		}
		return privateKey;
	}
}
