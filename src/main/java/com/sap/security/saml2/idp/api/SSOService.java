/*
 * Builds SAML 2.0 single sign-on responses for an identity provider: signed, optionally encrypted
 * success responses carrying one assertion, status-only error responses, and the HTTP POST form
 * that carries a response. createAuthnResponse hands off to generateAuthenticationResponse, which
 * looks up the local IdP and trusted SP settings and then builds the authentication statement,
 * attributes, validity conditions, subject confirmation and subject NameID. It then signs or
 * encrypts the assertion as the SP settings require, wraps it in a Success response and finally
 * signs the response. createSSOErrorResponse takes a similar path through createErrorResponse, and
 * both paths share getResponseLocation, signSAML2Response and requireSignature. The class keeps no
 * per-call fields, so every value flows through method parameters.
 */
package com.sap.security.saml2.idp.api;

import com.sap.security.saml2.cfg.custom.SAML2TrustedSPCustomImpl;
import com.sap.security.saml2.cfg.enums.DigestAlgorithm;
import com.sap.security.saml2.cfg.enums.EncryptionAlgorithm;
import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2IdPConfiguration;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.lib.bindings.HTTPPostBinding;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2ErrorResponseDetails;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2IDGenerator;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.exceptions.SAML2ErrorResponseException;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Attribute;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AttributeStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AuthnStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAssertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2ProxyRestriction;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmation;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmationData;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Package-private singleton whose only static state is the logger and its own instance; callers
 * obtain it through getInstance.
 */
class SSOService {

	private static final Logger logger = LoggerFactory.getLogger(SSOService.class);

	/**
	 * Created eagerly when the class loads; since no instance fields exist, one shared object
	 * serves every caller.
	 */
	private static final SSOService INSTANCE = new SSOService();

	/**
	 * Private so that INSTANCE stays the only instance.
	 */
	private SSOService() {
	}

	static SSOService getInstance() {
		return INSTANCE;
	}

	/**
	 * Creates a success SAML2 SSO response based on the provided SAML2 authentication
	 * request.
	 * 
	 * @param configuration       the SAML2 IdP configuration.
	 * @param spName              should be the entity id (issuer) of the SAML2 trusted
	 *                            service provider
	 * @param destinationUrl      the endpoint URL the SAML Response is sent to at the
	 *                            Service Provider provided by the caller e.g.
	 *                            controller.
	 * @param assertionData       see {@link AssertionData} for details.
	 * @param authnRequest        SAML2 authentication request, can be null.
	 * @param forExternalSP       if it is for external SPs. When set it to true, the
	 *                            library would not treat the created SAML2 response
	 *                            as configured and use dummy trusted SP
	 *                            configuration.
	 * @return the created authentication response.
	 * @throws SAML2Exception             if the response cannot be created.
	 * @throws SAML2ConfigurationException if there is lack of expected configuration .
	 */
	SAML2Response createAuthnResponse(SAML2IdPConfiguration configuration, String spName, String destinationUrl,
			AssertionData assertionData, SAML2AuthRequest authnRequest, boolean forExternalSP)
			throws SAML2Exception, SAML2ConfigurationException {
		// The request ID is read here only to choose the log wording; null marks an unsolicited
		// response with no request behind it.
		String authnRequestId = null;
		if (authnRequest != null) {
			authnRequestId = authnRequest.getID();
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Entering method {} with ({})", "createAuthnResponse",
					new Object[] { configuration, spName, assertionData, authnRequestId });
		}
		try {
			// The binding is fixed to HTTP POST; it drives both the signature decision in
			// requireSignature and the configured ACS lookup in getResponseLocation.
			SAML2Response response = generateAuthenticationResponse(configuration, spName, destinationUrl,
					assertionData, authnRequest, SAML2Binding.HTTP_POST_BINDING, forExternalSP);
			if (logger.isDebugEnabled()) {
				if (authnRequestId == null) {
					logger.debug("Successfully created an unsolicited response.");
				} else {
					logger.debug("Successfully created an SAML2 response.");
				}
			}
			return response;
		} catch (SAML2Exception e) {
			if (logger.isErrorEnabled()) {
				if (authnRequestId == null) {
					logger.error("An error occured when creating an unsolicited response", e);
				} else {
					logger.error("An error occured when creating an SAML2 response", e);
				}
			}
			throw e;
		} catch (SAML2ConfigurationException e) {
			if (logger.isErrorEnabled()) {
				if (authnRequestId == null) {
					logger.error("A configuration error occured when creating an unsolicited response", e);
				} else {
					logger.error("A configuration error occured when creating an SAML2 response", e);
				}
			}
			throw e;
		} finally {
			if (logger.isDebugEnabled()) {
				logger.debug("Exiting method {}", "createAuthnResponse");
			}
		}
	}

	/**
	 * Creates an error SAML2 SSO response based on the provided SAML2 authentication
	 * request.
	 *
	 * @param configuration        the SSO configuration
	 * @param errorResponseDetails the details of the error response: original request
	 *                             id and issuer, status code, second level status
	 *                             code and status message.
	 * @param authnRequest         SAML2 authentication request.
	 * @return the created error authentication response.
	 * @throws SAML2Exception              if the response cannot be created.
	 * @throws SAML2ConfigurationException if there is lack of expected configuration or
	 *                                    the authenication
	 *                                    request id specified in the error details
	 *                                    is not the same as the id in the
	 *                                    authentication request.
	 */
	SAML2Response createSSOErrorResponse(SAML2IdPConfiguration configuration,
			SAML2ErrorResponseDetails errorResponseDetails, SAML2AuthRequest authnRequest)
			throws SAML2Exception, SAML2ConfigurationException {
		String authnRequestId = null;
		if (authnRequest != null) {
			authnRequestId = authnRequest.getID();
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Entering method {} with ({})", "createSSOErrorResponse",
					new Object[] { configuration, errorResponseDetails, authnRequestId });
		}
		try {
			// No logic of its own beyond logging; validation and construction happen in
			// createErrorResponse.
			return createErrorResponse(configuration, errorResponseDetails, authnRequest);
		} finally {
			if (logger.isDebugEnabled()) {
				logger.debug("Exiting method {}", "createSSOErrorResponse");
			}
		}
	}

	private SAML2Response generateAuthenticationResponse(SAML2IdPConfiguration configuration, String spName,
			String destinationUrl, AssertionData assertionData, SAML2AuthRequest authnRequest, SAML2Binding binding,
			boolean forExternalSP) throws SAML2Exception, SAML2ConfigurationException {

		// Missing mandatory arguments raise the unchecked IllegalArgumentException instead of the
		// declared SAML exceptions; destinationUrl and authnRequest may legitimately be null.
		if (configuration == null) {
			throw new IllegalArgumentException("configuration parameter is null.");
		}
		if (spName == null) {
			throw new IllegalArgumentException("spName parameter is null.");
		}
		if (assertionData == null) {
			throw new IllegalArgumentException("assertionData parameter is null.");
		}

		SAML2LocalIdP idpConfig = IdPUtils.getLocalIdP(configuration);
		SAML2TrustedSP spConfig = null;
		// For external SPs the settings come from an object built from the SP name and a dummy
		// certificate instead of a configuration lookup, so the encryption and signature options
		// read from spConfig below are whatever that object reports.
		if (forExternalSP) {
			spConfig = new SAML2TrustedSPCustomImpl(spName, new DummyX509CertImpl(), null);
		} else {
			spConfig = IdPUtils.getTrustedSP(configuration, spName);
		}

		// A missing authentication instant falls back to the current time; the session end in
		// getAuthnStatements is computed from this value.
		Date authnInstant = assertionData.getAuthenticationInstant();
		if (authnInstant == null) {
			authnInstant = new Date(System.currentTimeMillis());
		}

		SAML2NameID idpNameID = null;
		// A null local IdP leaves the assertion and response issuer null and also skips the
		// validity window and assertion signing further down.
		if (idpConfig != null) {
			String idpName = idpConfig.getName();

			idpNameID = SAML2DataFactory.getInstance().createSAML2NameID(idpName);
		}

		// Create assertion
		String assertionid = SAML2IDGenerator.generateAssertionID();
		// One timestamp serves as the assertion issue instant, the response issue instant and the
		// base of the validity window.
		Date issueInstant = new Date(System.currentTimeMillis());

		List<SAML2AuthnStatement> statements = getAuthnStatements(idpConfig, assertionData, authnInstant);
		SAML2Assertion assertion = SAML2DataFactory.getInstance().createSAML2Assertion(assertionid, issueInstant,
				idpNameID, statements);

		if (logger.isInfoEnabled()) {
			logger.info("Issued assertion with assertion id {}, issuer {}, issue instant {} ",
					new Object[] { assertionid, idpNameID, issueInstant });
		}

		// Attributes are built before the subject; when the SP settings ask for attribute
		// encryption, the returned statement already holds encrypted attributes.
		List<SAML2AttributeStatement> attributeStatements = getAttributeStatements(spConfig, assertionData);
		// A null or empty result leaves the assertion without any attribute statement.
		if (attributeStatements != null && attributeStatements.size() > 0) {
			assertion.setAttributeStatements(attributeStatements);
			if (logger.isDebugEnabled()) {
				logger.debug("Attribute statement(s) added to assertion with id {} and issuer {}", assertionid,
						idpConfig != null ? idpConfig.getName() : null);
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("No attribute statement(s) configured for assertion with id {} and issuer {}", assertionid,
						idpConfig != null ? idpConfig.getName() : null);
			}
		}

		// The same resolved location is used both as the subject confirmation Recipient and as the
		// response Destination, so the two always agree.
		String responseLocation = getResponseLocation(authnRequest, spConfig, destinationUrl, binding);

		Date notOnOrAfter = null;
		Date notBefore = null;
		if (idpConfig != null) {
			// Example: issue instant 12:00:00, NotAfter of 5 minutes and NotBefore of 2 minutes
			// give 5*60*1000 = 300000 ms forward and 120000 ms back, so the window is 11:58:00 to
			// 12:05:00.
			notOnOrAfter = new Date(
					issueInstant.getTime() + idpConfig.getAssertionValidityNotAfterInMinutes() * 60 * 1000L);
			notBefore = new Date(
					issueInstant.getTime() - idpConfig.getAssertionValidityNotBeforeInMinutes() * 60 * 1000L);
			assertion.setConditionsNotOnOrAfter(notOnOrAfter);
			assertion.setConditionsNotBefore(notBefore);
		}

		// Stays null for unsolicited responses, leaving InResponseTo unset on both the subject
		// confirmation and the response.
		String authnRequestId = null;
		if (authnRequest != null) {
			authnRequestId = authnRequest.getID();
		}

		// The subject confirmation shares notOnOrAfter with the conditions, so it is null as well
		// when no local IdP is configured.
		List<SAML2SubjectConfirmation> confirmation = getSubjectConfirmation(authnRequestId, responseLocation,
				notOnOrAfter);
		assertion.setSubjectConfirmations(confirmation);

		// The only audience is the SP name passed in by the caller.
		List<String> audiences = new ArrayList<String>(1);
		audiences.add(spName);
		assertion.setConditionsAudienceRestriction(audiences);

		SAML2ProxyRestriction saml2ProxyRestriction = assertionData.getSaml2ProxyRestriction();
		if (saml2ProxyRestriction != null) {
			assertion.setConditionsProxyRestriction(saml2ProxyRestriction);
		}

		// The NameID value comes straight from the assertion data; the format follows the
		// precedence in getNameIdFormat, and the qualifiers are copied as given, nulls included.
		String nameIDValue = assertionData.getNameId();
		SAML2NameID subjectNameID = SAML2DataFactory.getInstance().createSAML2NameID(nameIDValue);
		String nameIDFormat = getNameIdFormat(spConfig, assertionData);
		subjectNameID.setFormat(nameIDFormat);
		subjectNameID.setNameQualifier(assertionData.getNameQualifier());
		subjectNameID.setSPNameQualifier(assertionData.getSPNameQualifier());
		subjectNameID.setSPProvidedID(assertionData.getSPProvidedID());

		// The encryption option is read once and used twice: here for the NameID and again below
		// to decide whole-assertion encryption. getAttributeStatements reads it separately for the
		// attributes.
		EncryptionOption encOpt = spConfig.getAuthnResponseElementsToEncrypt();
		// SUBJECT_NAME_ID and SUBJECT_NAME_ID_AND_ATTRIBUTES both encrypt the NameID; the
		// assertion then receives either the encrypted or the plain NameID, never both.
		boolean encryptSubjectNameID = EncryptionOption.SUBJECT_NAME_ID.equals(encOpt)
				|| EncryptionOption.SUBJECT_NAME_ID_AND_ATTRIBUTES.equals(encOpt);

		if (encryptSubjectNameID) {
			if (logger.isDebugEnabled()) {
				logger.debug("Encryption of assertion name id is configured.");
			}
			// This call is outside any try block, so a missing key or algorithm surfaces as a
			// plain SAML2ConfigurationException rather than an error-response exception.
			assertion.setEncryptedSubjectNameID(encryptAssertionNameId(spConfig, subjectNameID));
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Encryption of assertion name id is not configured.");
			}
			assertion.setSubjectNameID(subjectNameID);
		}

		SignatureOption signatureOption = spConfig.isToSignAssertions();
		// Assertion signing is governed by isToSignAssertions, which is separate from the response
		// signing option checked later in signSAML2Response.
		boolean signAssertion = requireSignature(signatureOption, SAML2Binding.HTTP_POST_BINDING);
		if (signAssertion) {
			if (logger.isDebugEnabled()) {
				logger.debug("Assertion is required to be signed.");
			}
			try {
				// The digest algorithm is set before sign so the signature uses it; a null setting
				// leaves the library's default in place.
				DigestAlgorithm digestAlgorithm = spConfig.getDigestAlgorithm();
				if(digestAlgorithm != null) 
				{
					assertion.setDigestAlgorithm(digestAlgorithm.getName());
				}
				if (idpConfig != null) {
					// When configured, the IdP certificate is passed along with the private key so
					// it can be embedded in the signature.
					if(idpConfig.isToIncludeCertInSignature()) {
						assertion.sign(idpConfig.getPrivateKeyForSignature(), idpConfig.getCertificateForSignature());
					} else {
						assertion.sign(idpConfig.getPrivateKeyForSignature());
					}
				}
			} catch (SAML2ConfigurationException e) {
				throwErrorResponseException(authnRequest, e,
						"Could not load Identity Provider certificate for signature.");
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Assertion is successfully signed.");
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Assertion is not required to be signed.");
			}
		}

		// Typed as Object because the list holds either the plain assertion or its encrypted form.
		List<Object> assertions = new ArrayList<Object>(1);

		// Whole-assertion encryption runs after signing, so the signature travels inside the
		// encrypted payload; WHOLE_ASSERTION does not also encrypt the NameID or the attributes
		// individually.
		boolean encryptWholeAssertion = encOpt == EncryptionOption.WHOLE_ASSERTION;

		if (encryptWholeAssertion) {
			if (logger.isDebugEnabled()) {
				logger.debug("Encryption of assertion is configured.");
			}
			try {
				assertions.add(encryptAssertion(spConfig, assertion));
			} catch (SAML2ConfigurationException e) {
				// Unlike NameID encryption, a missing key or algorithm here is turned into an
				// error-response exception through throwErrorResponseException.
				throwErrorResponseException(authnRequest, e,
						"Identity Provider could not process the authentication request received.");
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Encryption of assertion is NOT configured.");
			}
			assertions.add(assertion);
		}

		if (logger.isDebugEnabled()) {
			// This logs the plain assertion object even when only its encrypted form goes into the
			// response.
			logger.debug("Assertion created: {}", assertion.toString());
		}
		String responseID = SAML2IDGenerator.generateSSOResponseID();
		if (logger.isDebugEnabled()) {
			logger.debug("Generated response id {}", responseID);
		}
		SAML2Response samlResponse = null;
		try {
			// Success responses always carry the top-level Success status code.
			String statusCode = "urn:oasis:names:tc:SAML:2.0:status:Success";
			samlResponse = SAML2ProtocolFactory.getInstance().createResponse(responseID, statusCode, issueInstant,
					assertions);
		} catch (SAML2Exception e) {
			throw new SAML2Exception("Error occurred while creating SAML2 response", e);
		}
		// Destination, InResponseTo and Issuer are set before signSAML2Response runs, so signing
		// sees their final values.
		samlResponse.setDestination(responseLocation);
		samlResponse.setInResponseTo(authnRequestId);
		samlResponse.setIssuer(idpNameID);

		signSAML2Response(idpConfig, spConfig, binding, samlResponse, authnRequest);
		return samlResponse;
	}

	/**
	 * Never returns normally: it throws either IllegalStateException, when there is no request or
	 * issuer to address an error to, or SAML2ErrorResponseException carrying the details for an
	 * error response.
	 */
	private void throwErrorResponseException(SAML2AuthRequest authnRequest, SAML2ConfigurationException e, String message)
			throws SAML2ErrorResponseException, SAML2ConfigurationException {
		if (authnRequest == null || authnRequest.getIssuer() == null) {
			throw new IllegalStateException(
					"SAML2 Error Response Exception cannot be thrown without authencation request or issuer");
		} else {
			SAML2NameID issuer = authnRequest.getIssuer();
			String issuerName = issuer.getName();
			// The details hold the request ID, the issuer name, the Responder status, no
			// second-level status, and the same message used for the exception.
			SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(authnRequest.getID(), issuerName,
					"urn:oasis:names:tc:SAML:2.0:status:Responder", null, message);
			throw new SAML2ErrorResponseException(message, e, details);
		}
	}

	/**
	 * Needs both an encryption public key and an algorithm from the SP settings; either one
	 * missing raises SAML2ConfigurationException before any encryption is attempted.
	 */
	private SAML2EncryptedNameID encryptAssertionNameId(SAML2TrustedSP spConfig, SAML2NameID subjectNameID)
			throws SAML2Exception, SAML2ConfigurationException {
		SAML2EncryptedNameID encryptedNameId = null;

		PublicKey pubKey = spConfig.getPublicKeyForEncryption();
		if (pubKey == null) {
			logger.error(
					"Encryption of assertion name id is configured,"
							+ " but there is no public key for encryption configured in the configuration for trusted service provider {}.",
					spConfig.getName());
			throw new SAML2ConfigurationException("Encryption of assertion name id is configured,"
					+ " but there is no public key for encryption configured in the configuration.");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Found public key for encryption for service provider {}", spConfig.getName());
		}

		String encryptionAlgorithmName = null;
		EncryptionAlgorithm encryptionAlgorithm = spConfig.getEncryptionAlgorithm();
		if (encryptionAlgorithm != null) {
			encryptionAlgorithmName = encryptionAlgorithm.getName();
		}

		if (encryptionAlgorithmName == null) {
			logger.error(
					"Encryption of assertion name id is configured, but"
							+ " there is no encryption algorithm specified in the configuration for trusted service provider {}.",
					spConfig.getName());
			throw new SAML2ConfigurationException(
					"Encryption of assertion name id is configured, but"
							+ " there is no encryption algorithm specified in the configuration.");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Encryption algorithm found {} for service provider {}", encryptionAlgorithmName,
					spConfig.getName());
		}
		// The algorithm is passed by name, taken from the EncryptionAlgorithm enum's getName.
		encryptedNameId = subjectNameID.encrypt(pubKey, encryptionAlgorithmName);
		if (logger.isDebugEnabled()) {
			logger.debug("Assertion name id in assertion is encrypted with algorithm {}", encryptionAlgorithm);
		}
		return encryptedNameId;
	}

	/**
	 * Performs the same key and algorithm checks as encryptAssertionNameId, but encrypts the whole
	 * assertion; the caller converts its configuration failures into an error-response exception.
	 */
	private SAML2EncryptedAssertion encryptAssertion(SAML2TrustedSP spConfig, SAML2Assertion assertion)
			throws SAML2Exception, SAML2ConfigurationException {
		SAML2EncryptedAssertion encryptedAssertion = null;

		PublicKey pubKey = spConfig.getPublicKeyForEncryption();
		if (pubKey == null) {
			logger.error(
					"Encryption of assertion is configured,"
							+ " but there is no public key for encryption configured in the configuration for trusted service provider {}",
					spConfig.getName());
			throw new SAML2ConfigurationException("Encryption of assertion is configured,"
					+ " but there is is no public key for encryption configured in the configuration.");
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Found public key for encryption for service provider {}", spConfig.getName());
		}

		String encryptionAlgorithmName = null;
		EncryptionAlgorithm encryptionAlgorithm = spConfig.getEncryptionAlgorithm();
		if (encryptionAlgorithm != null) {
			encryptionAlgorithmName = encryptionAlgorithm.getName();
		}

		if (encryptionAlgorithmName == null) {
			logger.error("Encryption of assertion is configured, but"
					+ " there is no encryption algorithm specified in the configuration for trusted service provider {}",
					spConfig.getName());
			throw new SAML2ConfigurationException(
					"Encryption of assertion is configured, but"
							+ " there is no encryption algorithm specified in the configuration.");
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Encryption algorithm found {} for service provider {}", encryptionAlgorithmName,
					spConfig.getName());
		}

		encryptedAssertion = assertion.encrypt(pubKey, encryptionAlgorithmName);
		if (logger.isDebugEnabled()) {
			logger.debug("Assertion is encrypted with algorithm {}", encryptionAlgorithm);
		}

		return encryptedAssertion;
	}

	/**
	 * Returns null, not an empty list, when there are no attributes. Otherwise it builds one
	 * attribute per non-null key, optionally encrypts them all, and wraps them in a single
	 * statement.
	 */
	private List<SAML2AttributeStatement> getAttributeStatements(SAML2TrustedSP spConfig, AssertionData assertionData)
			throws SAML2Exception, SAML2ConfigurationException {
		List<SAML2AttributeStatement> attributeStatements = null;
		Map<String, Collection<String>> attributes = assertionData.getAttributes();
		if (attributes == null || attributes.size() <= 0) {
			return attributeStatements;
		}

		// Typed as Object so the encryption loop can replace each plain attribute with its
		// encrypted form in place.
		List<Object> attributeList = new ArrayList<Object>(attributes.size());

		// Iterate over the attributes map
		for (String key : attributes.keySet()) {
			// Null keys are dropped silently instead of producing an unnamed attribute.
			if (key == null) {
				continue;
			}

			List<Object> attributeValues = null;
			SAML2Attribute attribute = SAML2DataFactory.getInstance().createSAML2Attribute(key);
			// A null value collection yields an attribute with null values; otherwise the values
			// are copied into a new list.
			if (attributes.get(key) != null) {
				attributeValues = new ArrayList<Object>(attributes.get(key));
			}
			attribute.setAttributeValues(attributeValues);
			attributeList.add(attribute);
		}

		// Only ATTRIBUTES and SUBJECT_NAME_ID_AND_ATTRIBUTES encrypt attributes individually;
		// WHOLE_ASSERTION leaves them plain here because the entire assertion is encrypted later.
		EncryptionOption encOpt = spConfig.getAuthnResponseElementsToEncrypt();
		boolean encryptAttributes = encOpt == EncryptionOption.ATTRIBUTES
				|| encOpt == EncryptionOption.SUBJECT_NAME_ID_AND_ATTRIBUTES;
		if (encryptAttributes) {
			PublicKey pubKey = spConfig.getPublicKeyForEncryption();
			if (pubKey == null) {
				logger.error("Encryption of SAML2 attributes is configured for trusted service provider {},"
						+ " but there is no public key for encryption configured in the configuration.",
						spConfig.getName());
				throw new SAML2ConfigurationException("Encryption of SAML2 attributes is configured,"
						+ " but there is is no public key for encryption configured in the configuration.");
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Found public key for encryption for trusted service provider {}", spConfig.getName());
			}

			String encryptionAlgorithmName = null;
			EncryptionAlgorithm encryptionAlgorithm = spConfig.getEncryptionAlgorithm();
			if (encryptionAlgorithm != null) {
				encryptionAlgorithmName = encryptionAlgorithm.getName();
			}

			if (encryptionAlgorithmName == null) {
				logger.error(
						"Encryption of SAML2 attributes is configured for trusted service provider {},"
								+ " but there is no encryption algorithm specified in the configuration.",
						spConfig.getName());
				throw new SAML2ConfigurationException(
						"Encryption of SAML2 attributes is configured,"
								+ " but there is no encryption algorithm specified in the configuration.");
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Encryption algorithm found {} for trusted service provider {}", encryptionAlgorithmName,
						spConfig.getName());
			}

			// Every attribute is encrypted with the same key and algorithm, and its list position
			// is kept.
			for (int i = 0; i < attributeList.size(); i++) {
				SAML2Attribute attribute = (SAML2Attribute) attributeList.get(i);
				attributeList.set(i, attribute.encrypt(pubKey, encryptionAlgorithmName));
				if (logger.isDebugEnabled()) {
					logger.debug("SAML2 attribute {} encrypted.", attribute);
				}
			}
		}

		// If every key was null the list is empty and null is returned; for example, a map with
		// only a null key yields no statement.
		if (attributeList.size() > 0) {
			attributeStatements = new ArrayList<SAML2AttributeStatement>(1);
			SAML2AttributeStatement newAttributeStatement = SAML2DataFactory.getInstance()
					.createSAML2AttributeStatement(attributeList);
			attributeStatements.add(newAttributeStatement);
		}
		return attributeStatements;
	}

	private String getNameIdFormat(SAML2TrustedSP spConfig, AssertionData assertionData)
			throws SAML2ConfigurationException {
		// Precedence is the assertion data format, then the SP default, then UNSPECIFIED; an empty
		// string counts as missing at each step.
		String nameIDFormat = assertionData.getNameIdFormat();
		if (nameIDFormat == null || nameIDFormat.length() == 0) {
			SAML2NameIdFormat defaultNameIdFormat = spConfig.getDefaultNameIdFormat();
			if (defaultNameIdFormat != null) {
				nameIDFormat = defaultNameIdFormat.getName();
			}
		}
		if (nameIDFormat == null || nameIDFormat.length() == 0) {
			nameIDFormat = SAML2NameIdFormat.UNSPECIFIED.getName();
			logger.debug(
					"There is no name id format specified in the assertion data or the configuration for trusted service provider {}. Will use default value {}.",
					spConfig.getName(), nameIDFormat);
		}
		return nameIDFormat;
	}

	private List<SAML2AuthnStatement> getAuthnStatements(SAML2LocalIdP idpConfig, AssertionData assertionData,
			Date authnInstant) {
		// Always produces exactly one authentication statement, which getAuthnStatements returns
		// inside a one-element list.
		List<SAML2AuthnStatement> statements = new ArrayList<SAML2AuthnStatement>(1);
		SAML2AuthnStatement authnStatement = SAML2DataFactory.getInstance().createSAML2AuthnStatement(authnInstant);

		String sessionIndex = assertionData.getSessionIndex();

		authnStatement.setSessionIndex(sessionIndex);

		// A null list leaves the authenticating authorities unset instead of setting an empty
		// list.
		List<String> authenticatingAuthorities = assertionData.getAuthenticatingAuthorities();
		if (authenticatingAuthorities != null) {
			authnStatement.setAuthenticatingAuthorities(authenticatingAuthorities);
		}

		// An explicit session end wins; otherwise it is authnInstant plus the global lifetime, so
		// 3600 seconds gives one hour after authentication. Without a local IdP it stays null.
		Date sessionNotOnOrAfter = assertionData.getSessionNotOnOrAfter();
		if (sessionNotOnOrAfter == null && idpConfig != null) {
			sessionNotOnOrAfter = new Date(
					authnInstant.getTime() + idpConfig.getGlobalSessionLifetimeInSeconds() * 1000L);
		}
		authnStatement.setSessionNotOnOrAfter(sessionNotOnOrAfter);
		String authnContext = assertionData.getAuthenticationContext();
		// A missing authentication context falls back to the PreviousSession class reference.
		if (authnContext == null) {
			authnContext = "urn:oasis:names:tc:SAML:2.0:ac:classes:PreviousSession";
		}
		authnStatement.setAuthnContextClassRef(authnContext);
		statements.add(authnStatement);
		if (logger.isDebugEnabled()) {
			logger.debug(
					"Authentication statement created with session index:{}, authentication context: {}, sessionNotOnOrAfter: {}",
					new Object[] { sessionIndex, authnContext, sessionNotOnOrAfter });
		}
		return statements;
	}

	/**
	 * Builds a single bearer confirmation whose data carries InResponseTo, Recipient and
	 * NotOnOrAfter, any of which may be null.
	 */
	private List<SAML2SubjectConfirmation> getSubjectConfirmation(String authnRequestId, String responseLocation,
			Date notOnOrAfter) throws SAML2Exception {
		SAML2SubjectConfirmationData subjectConfirmationData = SAML2DataFactory.getInstance()
				.createSAML2SubjectConfirmationData();
		subjectConfirmationData.setInResponseTo(authnRequestId);
		subjectConfirmationData.setRecipient(responseLocation);
		subjectConfirmationData.setNotOnOrAfter(notOnOrAfter);
		if (logger.isDebugEnabled()) {
			logger.debug("Subject confirmation data created with InResponseTo {}, recipient {}, notOnOrAfter {}",
					new Object[] { authnRequestId, responseLocation, notOnOrAfter });
		}

		SAML2SubjectConfirmation conf = SAML2DataFactory.getInstance()
				.createSAML2SubjectConfirmation("urn:oasis:names:tc:SAML:2.0:cm:bearer");
		conf.setSubjectConfirmationData(subjectConfirmationData);

		List<SAML2SubjectConfirmation> list = new ArrayList<SAML2SubjectConfirmation>(1);
		list.add(conf);

		return list;
	}

	/**
	 * Builds a response with no assertions and the caller's status codes and message, addressed to
	 * the SP named as the original request issuer in the details.
	 */
	private SAML2Response createErrorResponse(SAML2IdPConfiguration configuration,
			SAML2ErrorResponseDetails errorResponseDetails, SAML2AuthRequest authnRequest)
			throws SAML2Exception, SAML2ConfigurationException {
		if (configuration == null) {
			throw new IllegalArgumentException("configuration parameter is null.");

		}
		if (errorResponseDetails == null) {
			throw new IllegalArgumentException("errorResponseDetails parameter is null.");
		}

		String requestId = errorResponseDetails.getOriginalRequestId();
		// The ID check runs only when both a request and a detail ID are present; if either is
		// null the detail ID is used without comparison.
		if (authnRequest != null && requestId != null && !requestId.equals(authnRequest.getID())) {
			throw new SAML2ConfigurationException(
					"The authentication request id provided in error details is not the same as the id of the authentication request.");
		}

		// The trusted SP is looked up by the issuer named in the error details, not by the
		// request's issuer element.
		String issuer = errorResponseDetails.getOriginalRequestIssuer();
		String topLevelStatusCode = errorResponseDetails.getStatusCode();
		String secondLevelStatusCode = errorResponseDetails.getSecondLevelStatusCode();
		String statusMsg = errorResponseDetails.getStatusMsg();
		Date issueInstant = new Date(System.currentTimeMillis());

		String responseID = SAML2IDGenerator.generateSSOResponseID();
		if (logger.isDebugEnabled()) {
			logger.debug("Generated response id {}", responseID);
		}

		SAML2Response errorResponse = null;
		try {
			// A null assertion list yields a status-only response.
			errorResponse = SAML2ProtocolFactory.getInstance().createResponse(responseID, topLevelStatusCode,
					issueInstant, null);
		} catch (SAML2Exception e) {
			throw new SAML2Exception("Error occurred while creating authentication error response", e);
		}

		SAML2LocalIdP idpConfig = IdPUtils.getLocalIdP(configuration);
		SAML2TrustedSP spConfig = IdPUtils.getTrustedSP(configuration, issuer);
		// No caller URL is passed, so the destination comes from the request or from the SP's
		// configured ACS; if neither gives one, a configuration exception is thrown.
		String destination = getResponseLocation(authnRequest, spConfig, null, SAML2Binding.HTTP_POST_BINDING);
		errorResponse.setSecondLevelStatusCode(secondLevelStatusCode);
		errorResponse.setDestination(destination);
		// Consent is always marked as unspecified on error responses.
		errorResponse.setConsent("urn:oasis:names:tc:SAML:2.0:consent:unspecified");
		errorResponse.setInResponseTo(requestId);
		// The issuer is read from the local IdP settings without a null check, unlike in
		// generateAuthenticationResponse.
		errorResponse.setIssuer(SAML2DataFactory.getInstance().createSAML2NameID(idpConfig.getName()));
		errorResponse.setStatusMessage(statusMsg);
		// If signing fails with an error-response exception, the unsigned error response is still
		// returned; an IllegalStateException from a missing request or issuer still propagates.
		try {
			signSAML2Response(idpConfig, spConfig, SAML2Binding.HTTP_POST_BINDING, errorResponse, authnRequest);
		} catch (SAML2ErrorResponseException e) {
			logger.warn("Unable to sign the error response!", e);
		}
		return errorResponse;
	}

	/**
	 * Response signing is decided by isToSignAuthnResponses together with the binding, so a
	 * response may end up signed on top of an already signed assertion.
	 */
	private void signSAML2Response(SAML2LocalIdP idpConfig, SAML2TrustedSP spConfig, SAML2Binding binding,
			SAML2Response response, SAML2AuthRequest authnRequest)
			throws SAML2Exception, SAML2ConfigurationException {

		SignatureOption signatureOption = spConfig.isToSignAuthnResponses();
		boolean signResponse = requireSignature(signatureOption, binding);
		if (signResponse) {
			try {
				// The digest algorithm and certificate inclusion follow the same rules as
				// assertion signing in generateAuthenticationResponse.
				DigestAlgorithm digestAlgorithm = spConfig.getDigestAlgorithm();
				if(digestAlgorithm != null) 
				{
					response.setDigestAlgorithm(digestAlgorithm.getName());
				}
				if(idpConfig.isToIncludeCertInSignature()) {
					response.sign(idpConfig.getPrivateKeyForSignature(), idpConfig.getCertificateForSignature());
				}
				else
				{
					response.sign(idpConfig.getPrivateKeyForSignature());
				}
			} catch (SAML2ConfigurationException e) {
				throwErrorResponseException(authnRequest, e,
						"Could not load Identity Provider certificate for signature.");
			}
		}
	}

	/**
	 * Bindings that use the front channel sign for ALWAYS or FRONT_CHANNEL_ONLY. The artifact
	 * binding and all back-channel bindings sign only for ALWAYS, so FRONT_CHANNEL_ONLY with the
	 * artifact binding gives false.
	 */
	private boolean requireSignature(SignatureOption signatureOption, SAML2Binding binding) {
		boolean requireSignature = false;
		boolean treatBindingAsFrontChannel = false;

		if (binding.usesFrontChannel()) {
			if (binding.equals(SAML2Binding.HTTP_ARTIFACT_BINDING)) {
				//HTTP artifact binding is considered to be a back channel one
				treatBindingAsFrontChannel = false;

			} else {
				treatBindingAsFrontChannel = true;
			}
		} else {
			treatBindingAsFrontChannel = false;
		}

		if (treatBindingAsFrontChannel) {
			// A null signatureOption would throw a NullPointerException here, because equals is
			// called on it.
			requireSignature = signatureOption.equals(SignatureOption.ALWAYS)
					|| signatureOption.equals(SignatureOption.FRONT_CHANNEL_ONLY);
		} else {
			requireSignature = signatureOption.equals(SignatureOption.ALWAYS);
		}

		return requireSignature;
	}

	/**
	 * With a request, an ACS index takes priority and selects a configured endpoint; without an
	 * index the order is the request's ACS URL, then the caller's URL, then the SP's ACS for the
	 * binding. Without a request it is the caller's URL, then the configured ACS.
	 */
	private String getResponseLocation(SAML2AuthRequest authnRequest, SAML2TrustedSP spConfig, String destinationUrl,
			SAML2Binding binding) throws SAML2ConfigurationException {
		String responseLocation = null;
		if (authnRequest != null) {
			Integer index = authnRequest.getAssertionConsumerServiceIndex();
			if (index == null) {

				String acsURL = authnRequest.getAssertionConsumerServiceURL();
				if (acsURL != null && acsURL.length() > 0) {
					responseLocation = acsURL;
				} else if (destinationUrl != null && destinationUrl.length() > 0) {
					responseLocation = destinationUrl;
				} else {
					responseLocation = IdPUtils.getACSLocation(spConfig, binding);
				}

			} else {
				SAML2Endpoint endpoint = spConfig.getAssertionConsumerEndpoint(index);
				// An index with no matching configured endpoint is rejected instead of falling
				// back to a URL.
				if (endpoint == null) {
					throw new SAML2ConfigurationException("No endpoint with index: " + index
							+ " specified in configuration for the trusted service provider " + spConfig.getName());
				}
				responseLocation = endpoint.getResponseLocation();
				// An endpoint's ResponseLocation is preferred; an empty or null value falls back
				// to its Location.
				if (responseLocation == null || responseLocation.length() == 0) {
					responseLocation = endpoint.getLocation();
				}
			}
		} else {
			if (destinationUrl != null && destinationUrl.length() > 0) {
				responseLocation = destinationUrl;
			} else {
				responseLocation = IdPUtils.getACSLocation(spConfig, binding);
			}
		}
		// Every path ends here, so an empty or null result from any source raises a configuration
		// exception that names the SP and the URL given.
		if (responseLocation == null || responseLocation.length() == 0) {
			throw new SAML2ConfigurationException(
					"Cannot get response location neither from authentication request, nor from the configuration for the trusted service provider  "
							+ spConfig.getName() + ". Specified destination url: " + destinationUrl);
		}
		return responseLocation;
	}

	/**
	 * Use the signed SAML 2.0 response to generate HTTP body for HTTP POST binding.
	 * 
	 * @param response   the signed SAML 2.0 response for which the body needs to be
	 *                   generated.
	 * @param relayState relayState
	 * @return the generated HTTP body
	 * @throws SAML2Exception       if it is unable to generate the HTTP body for
	 *                              HTTP POST binding.
	 */
	String createSSOResponseHttpBody(SAML2Response response, String relayState) throws SAML2Exception {
		// The response must already be complete and signed as required, because generate
		// serialises it as it stands.
		if (response == null) {
			throw new IllegalArgumentException("response parameter is null.");
		}
		String xmlResponse = response.generate();
		// The full XML is logged at debug level, including any assertion content that was not
		// encrypted.
		logger.debug("Generated SSO Response: " + xmlResponse);
		// The form targets the response's own Destination, so it posts to the location that
		// getResponseLocation resolved.
		return HTTPPostBinding.generateResponseForm(xmlResponse, relayState, response.getDestination(), null);
	}

}
