package com.sap.security.saml2.idp.api;

import com.sap.security.saml2.cfg.enums.EncryptionAlgorithm;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2IDGenerator;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the Single Logout messages the local Identity Provider sends to a trusted Service
 * Provider. The messages come back unsigned; signing is left to
 * {@link IdPUtils#signSLOMessage} or {@link IdPUtils#signSLORedirectPayload}.
 */
final class SLOMessageFactory {

	private static final Logger logger = LoggerFactory.getLogger(SLOMessageFactory.class);

	private SLOMessageFactory() {
	}

	/**
	 * Builds a LogoutRequest from the local IdP to the SP. The NameID is sent encrypted for the SP
	 * when the SP requires an encrypted logout subject.
	 *
	 * @param destination
	 *            the SP's Single Logout location
	 * @param requestId
	 *            ID of the request; a new one is generated when null or empty
	 * @return the request with ID, issue instant, issuer, destination, NameID and session indexes
	 * @throws SAML2ConfigurationException
	 *             if the NameID is to be encrypted but the SP has no public key or algorithm
	 */
	static SAML2LogoutRequest createLogoutRequest(SAML2LocalIdP localIdP, SAML2TrustedSP trustedSP, String destination,
			String nameId, String nameIdFormat, String spNameQualifier, String nameQualifier,
			List<String> sessionIndexes, String requestId) throws SAML2Exception, SAML2ConfigurationException {
		// An empty ID is treated like null, so the request never goes out with an empty ID.
		String id = (requestId == null || requestId.length() == 0) ? SAML2IDGenerator.generateID() : requestId;
		// The issue instant is the moment of creation.
		SAML2LogoutRequest logoutRequest = SAML2ProtocolFactory.getInstance().createLogoutRequest(id, new Date());
		logoutRequest.setIssuer(SAML2DataFactory.getInstance().createSAML2NameID(localIdP.getName()));
		logoutRequest.setDestination(destination);

		SAML2NameID subject = SAML2DataFactory.getInstance().createSAML2NameID(nameId);
		// Format and qualifiers are set before the encrypt call below, so the encrypted NameID
		// carries them too.
		subject.setFormat(nameIdFormat);
		subject.setSPNameQualifier(spNameQualifier);
		subject.setNameQualifier(nameQualifier);
		if (trustedSP.isToRequireEncryptedSingleLogoutSubject()) {
			PublicKey publicKey = trustedSP.getPublicKeyForEncryption();
			EncryptionAlgorithm algorithm = trustedSP.getEncryptionAlgorithm();
			// Checked before encrypting, so an SP with only part of the encryption settings fails
			// with a configuration error naming it.
			if (publicKey == null || algorithm == null) {
				throw new SAML2ConfigurationException("Trusted Service Provider [" + trustedSP.getName()
						+ "] requires an encrypted logout subject, but its public key or encryption algorithm for encryption is not configured.");
			}
			// Only the encrypted NameID is set on the request; the plain subject is not.
			logoutRequest.setEncryptedNameID(subject.encrypt(publicKey, algorithm.getName()));
		} else {
			logoutRequest.setNameID(subject);
		}
		// Copied into a new list, so later changes to the caller's list do not reach the request.
		// A null list throws NullPointerException here.
		logoutRequest.setSessionIndex(new ArrayList<String>(sessionIndexes));

		// The guard avoids building the argument array when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug("LogoutRequest [{}] created for Service Provider [{}], destination [{}].",
					new Object[] { id, trustedSP.getName(), destination });
		}
		return logoutRequest;
	}

	/**
	 * Builds a LogoutResponse from the local IdP to the SP, addressed to the SP's Single Logout
	 * endpoint for the binding (its response location if it has one).
	 *
	 * @param inResponseTo
	 *            ID of the LogoutRequest answered
	 * @param statusCode
	 *            top-level status code
	 * @param secondLevelStatusCode
	 *            second-level status code, or null
	 * @param statusMessage
	 *            status message, or null
	 * @throws SAML2ConfigurationException
	 *             if the SP has no Single Logout endpoint for the binding
	 */
	static SAML2LogoutResponse createLogoutResponse(SAML2LocalIdP localIdP, SAML2TrustedSP trustedSP,
			SAML2Binding binding, String inResponseTo, String statusCode, String secondLevelStatusCode,
			String statusMessage) throws SAML2Exception, SAML2ConfigurationException {
		// getSLOEndpoint throws when the SP has no SLO endpoint for the binding. The response
		// location is preferred over the location.
		String destination = IdPUtils.getResponseLocation(IdPUtils.getSLOEndpoint(trustedSP, binding));
		// Catches an endpoint that has neither a response location nor a location.
		if (destination == null || destination.length() == 0) {
			throw new SAML2ConfigurationException("Empty location is configured in SLO endpoint for binding ["
					+ binding.getName() + "] for trusted Service Provider [" + trustedSP.getName() + "].");
		}
		// Unlike the request, a response always gets a freshly generated ID.
		String id = SAML2IDGenerator.generateID();
		SAML2LogoutResponse logoutResponse = SAML2ProtocolFactory.getInstance().createLogoutResponse(id, statusCode,
				new Date());
		logoutResponse.setIssuer(SAML2DataFactory.getInstance().createSAML2NameID(localIdP.getName()));
		logoutResponse.setDestination(destination);
		logoutResponse.setInResponseTo(inResponseTo);
		logoutResponse.setSecondLevelStatusCode(secondLevelStatusCode);
		logoutResponse.setStatusMessage(statusMessage);

		if (logger.isDebugEnabled()) {
			logger.debug("LogoutResponse [{}] in response to [{}] with status [{}] created for Service Provider [{}], destination [{}].",
					new Object[] { id, inResponseTo, statusCode, trustedSP.getName(), destination });
		}
		return logoutResponse;
	}
}
