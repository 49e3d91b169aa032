package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.cfg.enums.EncryptionAlgorithm;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2IDGenerator;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.sp.sso.exception.LoginFailedException;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the LogoutRequest the local Service Provider sends to a trusted Identity Provider for a
 * user's SAML session. The NameID is sent encrypted for the IdP when the IdP requires an
 * encrypted logout subject. The request comes back unsigned.
 */
final class LogoutRequestFactory {

	private static final Logger logger = LoggerFactory.getLogger(LogoutRequestFactory.class);

	private LogoutRequestFactory() {
	}

	/**
	 * Builds the request for the session the principal was created for.
	 *
	 * @param destination
	 *            the IdP's Single Logout location
	 * @param requestId
	 *            ID of the request; a new one is generated when null or empty
	 * @throws LoginFailedException
	 *             if the principal has no NameID or the request cannot be built
	 */
	static SAML2LogoutRequest createLogoutRequest(SAML2LocalSP localSP, SAML2TrustedIdP trustedIdP,
			SAML2Principal principal, String destination, String requestId) throws LoginFailedException {
		// The principal must not be null. Its NameID fields and session indexes feed the same
		// builder as the data variant.
		return createLogoutRequest(localSP, trustedIdP, destination, requestId, principal.getNameId(),
				principal.getNameIdFormat(), principal.getNameIdSPNameQualifier(), principal.getNameIdNameQualifier(),
				principal.getSPProvidedID(), principal.getSessionIndexes());
	}

	/**
	 * Builds the request for the session described by the data.
	 *
	 * @see #createLogoutRequest(SAML2LocalSP, SAML2TrustedIdP, SAML2Principal, String, String)
	 */
	static SAML2LogoutRequest createLogoutRequest(SAML2LocalSP localSP, SAML2TrustedIdP trustedIdP,
			LogoutRequestData data, String destination, String requestId) throws LoginFailedException {
		return createLogoutRequest(localSP, trustedIdP, destination, requestId, data.getNameId(),
				data.getNameIdFormat(), data.getNameIdSPNameQualifier(), data.getNameIdNameQualifier(),
				data.getNameIdSPProvidedId(), data.getSessionIndexes());
	}

	private static SAML2LogoutRequest createLogoutRequest(SAML2LocalSP localSP, SAML2TrustedIdP trustedIdP,
			String destination, String requestId, String nameId, String nameIdFormat, String spNameQualifier,
			String nameQualifier, String spProvidedId, List<String> sessionIndexes) throws LoginFailedException {
		// An empty NameID counts as missing. Neither a plain nor an encrypted subject can be built
		// from it.
		if (nameId == null || nameId.length() == 0) {
			throw new LoginFailedException("LogoutRequest cannot be created without a NameID of the user.");
		}
		// An empty ID is treated like null, so callers may pass either to get a generated ID.
		String id = (requestId == null || requestId.length() == 0) ? SAML2IDGenerator.generateID() : requestId;
		try {
			// IssueInstant is the current time of this call.
			SAML2LogoutRequest logoutRequest = SAML2ProtocolFactory.getInstance().createLogoutRequest(id, new Date());
			logoutRequest.setIssuer(SAML2DataFactory.getInstance().createSAML2NameID(localSP.getName()));
			logoutRequest.setDestination(destination);

			// Format and qualifiers are set before the encrypt call below, which works on the
			// subject as it is at that moment. Setting them later would not reach the encrypted
			// form.
			SAML2NameID subject = SAML2DataFactory.getInstance().createSAML2NameID(nameId);
			subject.setFormat(nameIdFormat);
			subject.setSPNameQualifier(spNameQualifier);
			subject.setNameQualifier(nameQualifier);
			subject.setSPProvidedID(spProvidedId);
			if (trustedIdP.isToRequireEncryptedSingleLogoutSubject()) {
				PublicKey publicKey = trustedIdP.getPublicKeyForEncryption();
				EncryptionAlgorithm algorithm = trustedIdP.getEncryptionAlgorithm();
				// Checked before encrypting, so a missing key or algorithm fails with a message
				// naming the IdP.
				if (publicKey == null || algorithm == null) {
					throw new LoginFailedException("Trusted Identity Provider [" + trustedIdP.getName()
							+ "] requires an encrypted logout subject, but its public key or encryption algorithm for encryption is not configured.");
				}
				// Only the encrypted form is set. In this branch the plain NameID is never added
				// to the request.
				logoutRequest.setEncryptedNameID(subject.encrypt(publicKey, algorithm.getName()));
			} else {
				logoutRequest.setNameID(subject);
			}
			// With null or no session indexes, SessionIndex is left out of the request. Under SAML
			// 2.0 that asks the IdP to end all of the subject's sessions. The list is copied, so
			// later changes to the caller's list do not reach the request.
			if (sessionIndexes != null && !sessionIndexes.isEmpty()) {
				logoutRequest.setSessionIndex(new ArrayList<String>(sessionIndexes));
			}

			// The guard avoids building the argument array when debug is off.
			if (logger.isDebugEnabled()) {
				logger.debug("LogoutRequest [{}] created for Identity Provider [{}], destination [{}].",
						new Object[] { id, trustedIdP.getName(), destination });
			}
			return logoutRequest;
		} catch (SAML2Exception e) {
			throw new LoginFailedException("Could not create SAML2 LogoutRequest.", e);
		} catch (SAML2ConfigurationException e) {
			throw new LoginFailedException("Could not read the public key for encryption of trusted Identity Provider ["
					+ trustedIdP.getName() + "].", e);
		}
	}
}
