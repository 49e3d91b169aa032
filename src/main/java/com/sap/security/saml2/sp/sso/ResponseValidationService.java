package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.security.saml2.commons.SAML2CommonServicesManager;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.exceptions.SAML2AlreadyConsumedException;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAssertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;

import java.util.Date;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to validate SAML2 Response sent by IDP. This is invoked by SP to
 * validate the SAML2 Response received from IDP.
 */
class ResponseValidationService {
	/**
	 * Each instance validates one response against one SP and IdP pair and is not meant for reuse;
	 * signatureValidated is set during the run.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ResponseValidationService.class);
	/**
	 * The SAML2 response.
	 */
	private SAML2Response saml2Response;

	/**
	 * URL which should be used as destination.
	 */
	private String actualRecipientUrl;

	/**
	 * Referer URL.
	 */
	private String refererUrl;

	/**
	 * Results from {@link LoginResult} object.
	 */
	private LoginResult loginResult;

	/**
	 * True if request is received from front channel.
	 */
	private boolean isFrontChannelRequest;

	/**
	 * Trusted IDP.
	 */
	private SAML2TrustedIdP trustedIdP;

	/**
	 * Local SP.
	 */
	private SAML2LocalSP localSP;

	/**
	 * Holds request id that is use to check InResponseTo value.
	 */
	private String requestId;

	/**
	 * True if SAML Response's signature is validated.
	 */
	private boolean signatureValidated;

	/**
	 * Constructor of ResponseValidationService.
	 *
	 * @param saml2Response
	 *            SAML2 response.
	 * @param localSP
	 *            Local SP
	 * @param trustedIdP
	 *            Trusted IDP
	 * @param actualRecipientUrl
	 *            URL which should be used as destination.
	 * @param loginResult
	 *            result of log in process
	 * @param isFrontChannelRequest
	 *            if the request is front channel type.
	 * @param requestId
	 *            original request id from which SAML2 response was received
	 *
	 */
	ResponseValidationService(SAML2Response saml2Response, SAML2LocalSP localSP,
			SAML2TrustedIdP trustedIdP, String actualRecipientUrl,
			LoginResult loginResult, boolean isFrontChannelRequest, String requestId) {
		this.saml2Response = saml2Response;
		this.actualRecipientUrl = actualRecipientUrl;
		this.loginResult = loginResult;
		this.isFrontChannelRequest = isFrontChannelRequest;
		// Stays false until checkSignature verifies a signed response; validateAssertions passes
		// it on to assertion validation.
		this.signatureValidated = false;
		this.trustedIdP = trustedIdP;
		this.localSP = localSP;
		this.requestId = requestId;

	}

	/**
	 * Constructor of ResponseValidationService.
	 *
	 * @param saml2Response
	 *            SAML2 response.
	 * @param localSP
	 *            Local SP
	 * @param trustedIdP
	 *            Trusted IDP
	 * @param actualRecipientUrl
	 *            URL which should be used as destination.
	 * @param refererUrl
	 *            referer URL.
	 * @param loginResult
	 *            result of log in process
	 * @param isFrontChannelRequest
	 *            if the request is front channel type.
	 * @param requestId
	 *            original request id from which SAML2 response was received
	 *
	 */
	ResponseValidationService(SAML2Response saml2Response, SAML2LocalSP localSP,
			SAML2TrustedIdP trustedIdP, String actualRecipientUrl, String refererUrl,
			LoginResult loginResult, boolean isFrontChannelRequest, String requestId) {

		// The referer URL is only a second destination that checkSignature accepts when the actual
		// recipient URL does not match.
		this(saml2Response, localSP, trustedIdP, actualRecipientUrl,
				loginResult, isFrontChannelRequest, requestId);
		this.refererUrl = refererUrl;
	}

	/**
	 * Validates and consumes a SAML2Response.
	 *
	 * @throws LoginException
	 *             If the SAML response isn't valid or no status of success can
	 *             be found.
	 * @return parsed and validated SAML assertion
	 */
	SAML2Assertion validateResponse() throws LoginException {
		// Each check throws through loginResult on failure, so the first failing check ends
		// validation and later checks never run.
		if (logger.isDebugEnabled()) {
			logger.debug("Entering method {}", "validateResponse");
		}
		// check version
		checkVersion();

		// check issue instant
		checkIssueInstant();

		// check InResponseTo value
		checkInResponseTo();

		// check issuer
		checkIssuer();

		// check status code
		checkStatusCode();

		// check signature
		checkSignature();

		// validate assertions
		SAML2Assertion assertion = validateAssertions();

		// consume the validated assertion
		logger.debug("SAML2Response successfully validated.");
		// The assertion is marked consumed only after every check has passed, so a rejected
		// response never uses up its assertion; a second delivery of the same assertion then fails
		// here.
		try {
			SAML2CommonServicesManager.getInstance()
					.getConsumedAssertionService().consume(assertion, loginResult.getSubjectConfirmationNotOnOrAfter());
		} catch (SAML2AlreadyConsumedException e) {
			logger.error("ASJ.saml20_sp.000028#Service Provider has received SAML2Assertion from Identity Provider [{}] that is already consumed.",
					trustedIdP.getName());
			loginResult
					.throwLoginFailedException(
							"SAML2Assertion received in the SAML2Response is already consumed.",
							e);
		} catch (SAML2Exception e) {
			logger.error("ASJ.saml20_sp.000029#Service Provider has received SAML2Assertion from Identity Provider [{}] but could not check whether it is already consumed. Reason: {}",
					trustedIdP.getName(), e.getMessage());
			loginResult.throwLoginFailedException(
					"Already consumed assertion check failed.", e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Exiting method {}", "validateResponse");
		}
		return assertion;
	}

	/**
	 * Checks whether InResponseTo value is correct.
	 *
	 * @throws LoginException
	 *             if InResponseTo in the SAML 2.0 Response fails the
	 *             validation.
	 */
	private void checkInResponseTo() throws LoginException {
		// A response with InResponseTo counts as SP-initiated and one without as IdP-initiated;
		// each kind is rejected when its flow is disabled in the local SP.
		if (saml2Response.getInResponseTo() != null) {
			if (!localSP.isSPInitiatedSSOEnabled()) {
				logger.warn("ASJ.saml20_sp.000137#Service Provider could not perform authentication because SP-Initiated SSO has been disabled in the configuration.");
				loginResult
						.throwLoginFailedException("Service Provider could not perform authentication because SP-Initiated SSO has been disabled in the configuration.");
			}
		} else {
			if (!localSP.isIdPInitiatedSSOEnabled()) {
				logger.warn("ASJ.saml20_sp.000138#Service Provider could not perform authentication because IdP-Initiated SSO has been disabled in the configuration.");
				loginResult
						.throwLoginFailedException("Service Provider could not perform authentication because IdP-Initiated SSO has been disabled in the configuration.");
			}
		}
		// With no stored request id, an SP-initiated response passes without its InResponseTo
		// being compared.
		if (this.requestId != null) {
			this.checkInResponseTo(this.requestId);
		} else {
			logger.info("Original Request Id is not provided, so InResponseTo will not be checked. ");
		}
	}

	/**
	 * Checks whether status code is correctly set.
	 *
	 * @throws LoginException
	 *             if the top level status code is not
	 *             "urn:oasis:names:tc:SAML:2.0:status:Success".
	 */
	private void checkStatusCode() throws LoginException {
		String topLevelCode = saml2Response.getTopLevelStatusCode();
		// Compared case-insensitively, and a null code fails the test because
		// equalsIgnoreCase(null) is false.
		if (!"urn:oasis:names:tc:SAML:2.0:status:Success".equalsIgnoreCase(topLevelCode)) {
			String statusMessage = saml2Response.getStatusMessage();
			logger.warn(
					"ASJ.saml20_sp.000025#Service Provider has received SAML2Response from Identity Provider [{}] that contains an error status code [{}]. Status message: [{}]",
					new Object[] { trustedIdP.getName(), topLevelCode,
							statusMessage });
			loginResult
					.throwBadCredentialException("Error SAML2Response received. Details: " + statusMessage);
		}
	}

	/**
	 * Checks whether issuer of SAML2Response is correct.
	 *
	 * @throws LoginException
	 *             if the issuer is not the one indicated in SAML2Response or if
	 *             it is null.
	 */
	private void checkIssuer() throws LoginException {
		SAML2NameID issuerNameId = saml2Response.getIssuer();
		// A null issuer, a null name or an empty name are all rejected the same way.
		if (issuerNameId == null || issuerNameId.getName() == null
				|| issuerNameId.getName().length() == 0) {
			logger.warn("ASJ.saml20_sp.000018#Service Provider received SAML2Response that does not specify an issuer.");
			loginResult
					.throwBadCredentialException("SAML2Response received that does not specify an issuer.");
		} else {
			// Issuer matching ignores case, so "IdP-A" and "idp-a" are taken as the same provider.
			if (!trustedIdP.getName().equalsIgnoreCase(issuerNameId.getName())) {
				logger.warn(
						"ASJ.saml20_sp.000020#Service Provider has received SAML2Response from Identity Provider [{}] but the current SAML2 context is for Identity Provider [{}].",
						issuerNameId.getName(), trustedIdP.getName());

				loginResult
						.throwBadCredentialException("SAML2Response received from different Identity Provider than the one in the current SAML2 context.");
			}
		}
	}

	/**
	 * Checks whether SAML2Response issue instant is valid.
	 *
	 * @throws LoginException
	 *             if issue instant is not valid.
	 */
	private void checkIssueInstant() throws LoginException {
		try {
			Date issueInstant = saml2Response.getIssueInstant();
			CommonSAML2Utils.checkIssueInstant(issueInstant, localSP);
		} catch (SAML2Exception e) {
			logger.error("SAML2Response issue instant is not valid.", e);
			logger.warn(
					"ASJ.saml20_sp.000023#Service Provider has received SAML2Response from Identity Provider [{}] whose issue instant [{}] is not valid. Detailed message: {}",
					new Object[] { trustedIdP.getName(),
							saml2Response.getIssueInstant(), e.getMessage() });
			loginResult
					.throwBadCredentialException(
							"SAML2Response issue instant is not valid: " + e.getLocalizedMessage(),
							e);
		}
	}

	/**
	 * Checks whether the InResponseTo attribute in the SAML 2.0 response is set
	 * to the ID of the original SAML 2.0 request.
	 *
	 * @param requestId
	 *            String representation of the request identifier
	 * @throws LoginException
	 *             if InResponseTo in the SAML 2.0 Response fails the
	 *             validation.
	 */
	private void checkInResponseTo(String requestId) throws LoginException {
		// SAML2Exception is used only inside this method to reach the common log-and-reject path
		// in the catch.
		try {
			String inResponseTo = saml2Response.getInResponseTo();
			// An empty request id is handled like a missing one: nothing is compared, and any
			// InResponseTo is only logged.
			if (requestId != null && requestId.length() > 0) // do not check if
			// there was no
			// request
			{
				// Exact, case-sensitive match; a null InResponseTo against a non-empty request id
				// fails.
				if (!requestId.equals(inResponseTo)) {
					throw new SAML2Exception(
							"InResponseTo [" + inResponseTo + "] does not correspond to the AuthnRequest ID ["
									+ ((requestId != null) ? requestId : "") + "]");
				}
				if (logger.isDebugEnabled()) {
					logger.debug(
							"SAML2Response contains InResponseTo [{}] that corresponds to the AuthnRequest ID.",
							inResponseTo);
				}
			} else {
				if (inResponseTo != null) {
					logger.debug(
							"Solicited SAML2Response received (with InResponseTo: {}), but there is not original request Id to check against.",
							inResponseTo);
				}
			}
		} catch (SAML2Exception e) {
			logger.error("SAML2Response InResponseTo validation failed.", e);
			logger.warn(
					"ASJ.saml20_sp.000082#Service Provider has received SAML2Response from Identity Provider [{}] whose InResponseTo check failed. Reason: {}",
					trustedIdP.getName(), e.getMessage());
			loginResult.throwBadCredentialException(e.getMessage(), e);
		}
	}

	/**
	 * Checks whether version of SAML2Response is correct.
	 *
	 * @throws LoginException
	 *             if the version is incorrect.
	 */
	private void checkVersion() throws LoginException {
		// Compared case-insensitively; a null version fails.
		if (!"2.0".equalsIgnoreCase(saml2Response.getVersion())) {
			logger.warn(
					"ASJ.saml20_sp.000022#Service Provider has received SAML2Response from Identity Provider [{}] that has incorrect version: received version = [{}], expected version = [{}]",
					new Object[] { trustedIdP.getName(),
							saml2Response.getVersion(),
							"2.0" });
			loginResult
					.throwBadCredentialException("SAML2Response has incorrent version.");
		}
	}

	/**
	 * Validates signature of the SAML2 response.
	 *
	 * @throws LoginException
	 *             if signature is not valid.
	 */
	private void checkSignature() throws LoginException {
		// The destination is checked only for signed responses; an unsigned response skips it.
		if (saml2Response.isSigned()) {
			logger.debug("SAML2Response received is signed.");
			String recipientUrl = saml2Response.getDestination();
			// A response whose destination matches neither the actual recipient URL nor the
			// referer URL, when one is given, is rejected.
			if (!ServiceProviderUtil.checkRecipientUrl(recipientUrl,
					this.actualRecipientUrl)) {
				if (refererUrl == null
						|| !ServiceProviderUtil.checkRecipientUrl(
								recipientUrl, refererUrl)) {
					logger.warn(
									"ASJ.saml20_sp.000021#Service Provider has received SAML2Response from Identity Provider [{}] whose destination [{}] does not match requested URL [{}].",
									new Object[] { trustedIdP.getName(),
											recipientUrl, this.actualRecipientUrl });
					loginResult
							.throwBadCredentialException("SAML2Response destination does not match requested Service Provider URL.");
				}
			}

			try {
				SAML2CommonServicesManager.getInstance().getSignatureValidator()
					.validateSignature(saml2Response, localSP, trustedIdP);
				logger.debug("SAML2Response signature validated successfully.");
			} catch (Exception e) {
				logger.error(
						"SAML2Response signature validation failed. Local SP: [{}], Application IDP: [{}].",
						new Object[] { localSP.getName(),
								trustedIdP.getName(), e });
				logger.warn(
						"ASJ.saml20_sp.000016#Service Provider has received SAML2Response from Identity Provider [{}] that has invalid signature.",
						trustedIdP.getName());
				loginResult
						.throwBadCredentialException(
								"SAML2Response signature validation failed.", e);
			}
			// Reached only when validation did not throw, since throwBadCredentialException ends
			// the method.
			signatureValidated = true;
		} else {
			// FRONT_CHANNEL_ONLY demands a signature only for front-channel requests, so an
			// unsigned back-channel response passes here.
			if ((trustedIdP.isToRequireSignedAuthnResponses() == SignatureOption.ALWAYS)
					|| ((trustedIdP.isToRequireSignedAuthnResponses() == SignatureOption.FRONT_CHANNEL_ONLY) && isFrontChannelRequest)) {
				if (saml2Response.isParentSAML2TokenSignatureVerified()) {
					// An unsigned response contained in an ArtifactResponse
					// whose signature has been verified inherits that
					// signature, so it is accepted.
					logger.debug(
							"Service Provider has received SAML2Response from Identity Provider [{}] that is not signed but the ArtifactResponse has valid signature and the SAML2Response inherits its signature.",
							trustedIdP.getName());
				} else {
					logger.warn(
							"ASJ.saml20_sp.000015#Service Provider received SAML2Response that is not signed from Identity Provider [{}].",
							trustedIdP.getName());
					loginResult
							.throwBadCredentialException("Received SAML2Response is not signed but it is required to be signed.");
				}
			}
		}
	}

	/**
	 * Validates assertions in the SAML2 Response.
	 *
	 * @throws LoginException
	 *             if assertions cannot be validated.
	 */
	private SAML2Assertion validateAssertions() throws LoginException {
		// Created before assertions are read so that every candidate assertion is checked with the
		// same settings, including the signature state from checkSignature.
		AssertionValidationService avs = new AssertionValidationService(
				this.localSP, this.trustedIdP, this.actualRecipientUrl,
				this.refererUrl, this.loginResult, this.isFrontChannelRequest,
				this.saml2Response, this.signatureValidated);
		// Keeps the most recent assertion failure, which is rethrown when no assertion validates.
		LoginException loginException = null;

		List<SAML2EncryptedAssertion> encAssertions = saml2Response
				.getEncryptedAssertions();
		List<SAML2Assertion> plainAssertions = saml2Response.getAssertions();

		// An empty response fails here; the throw stops execution, so the following code can
		// assume at least one assertion exists.
		if ((((encAssertions == null) || encAssertions.isEmpty()))
				&& ((plainAssertions == null) || plainAssertions.isEmpty())) {
			logger.warn(
					"ASJ.saml20_sp.000024#Service Provider has received SAML2Response from Identity Provider [{}] that contains no SAML2Assertions.",
					trustedIdP.getName());
			loginResult
					.throwBadCredentialException("SAML2Response contains no assertions.");
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(
						"SAML2Response contains {} plain and {} encrypted SAML2 assertion(s).",
						plainAssertions == null ? 0 : plainAssertions.size(),
						encAssertions == null ? 0 : encAssertions.size());
			}
		}

		// Encrypted assertions take priority: the first one that validates is returned and later
		// ones are not checked.
		if ((encAssertions != null) && !encAssertions.isEmpty()) {
			logger.debug("Encrypted assertions received in SAML2Response.");
			for (SAML2EncryptedAssertion encAssertion : encAssertions) {
				try {
					return avs.validateAssertion(encAssertion);
				} catch (LoginException e) {
					loginException = e;
					logger.warn("SAML2Assertion validation failed.", e);
				}
			}
		} else {
			// in case of unencrypted assertions, they can be accepted only when
			// also
			// the whole assertion is not required to be encrypted
			if (trustedIdP.getRequiredEncryptedAuthnResponseElements() == EncryptionOption.WHOLE_ASSERTION) {
				logger.warn(
						"ASJ.saml20_sp.000040#Service Provider has received SAML2Assertion from Identity Provider [{}] that is not encrypted.",
						trustedIdP.getName());
				loginResult
						.throwBadCredentialException("Received SAML2Assertion is not encrypted but it is required to be encrypted.");
			}
		}
		// Also runs after every encrypted assertion has failed; the first plain assertion that
		// validates is returned.
		if ((plainAssertions != null) && !plainAssertions.isEmpty()) {
			for (SAML2Assertion assertion : plainAssertions) {
				try {
					return avs.validateAssertion(assertion);
				} catch (LoginException e) {
					loginException = e;
					logger.warn("SAML2Assertion validation failed.", e);
				}
			}
		}
		// Reached only after at least one assertion failed, since an empty response was rejected
		// above, so loginException has been set.
		throw loginException;
	}
}
