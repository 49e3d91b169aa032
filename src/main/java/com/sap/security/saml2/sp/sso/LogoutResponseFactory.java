package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2IDGenerator;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the LogoutResponse the local Service Provider sends back to a trusted Identity Provider.
 * The response comes back unsigned.
 */
final class LogoutResponseFactory {

	private static final Logger logger = LoggerFactory.getLogger(LogoutResponseFactory.class);

	private LogoutResponseFactory() {
	}

	/**
	 * The response is addressed to the IdP's Single Logout endpoint for the binding: the one
	 * marked default, else the first; its response location if it has one, else its location.
	 *
	 * @param trustedIdPName
	 *            the IdP that sent the LogoutRequest
	 * @param inResponseTo
	 *            ID of the LogoutRequest answered
	 * @param statusCode
	 *            top-level status code
	 * @param secondLevelStatusCode
	 *            second-level status code, or null
	 * @param statusMessage
	 *            status message, or null
	 * @throws SAML2ConfigurationException
	 *             if the IdP is not trusted or has no Single Logout endpoint for the binding
	 * @throws SAML2Exception
	 *             if the response cannot be built, for example without a status code
	 */
	static SAML2LogoutResponse createLogoutResponse(SAML2SPConfiguration configuration, String trustedIdPName,
			SAML2Binding binding, String inResponseTo, String statusCode, String secondLevelStatusCode,
			String statusMessage) throws SAML2Exception, SAML2ConfigurationException {
		SAML2TrustedIdP trustedIdP = configuration.getTrustedIdP(trustedIdPName);
		// An unknown IdP is refused before any ID is generated or message built.
		if (trustedIdP == null) {
			throw new SAML2ConfigurationException("There is no configuration for trusted Identity Provider with name:"
					+ trustedIdPName);
		}
		// The destination is resolved first, so a missing Single Logout endpoint fails before the
		// response exists.
		String destination = getSLOResponseLocation(trustedIdP, binding);

		// Always a fresh ID. The ID of the request being answered goes only into InResponseTo.
		String id = SAML2IDGenerator.generateID();
		SAML2LogoutResponse logoutResponse = SAML2ProtocolFactory.getInstance().createLogoutResponse(id, statusCode,
				new Date());
		logoutResponse.setIssuer(SAML2DataFactory.getInstance().createSAML2NameID(configuration.getLocalSP().getName()));
		logoutResponse.setDestination(destination);
		logoutResponse.setInResponseTo(inResponseTo);
		logoutResponse.setSecondLevelStatusCode(secondLevelStatusCode);
		logoutResponse.setStatusMessage(statusMessage);

		if (logger.isDebugEnabled()) {
			logger.debug("LogoutResponse [{}] in response to [{}] with status [{}] created for Identity Provider [{}], destination [{}].",
					new Object[] { id, inResponseTo, statusCode, trustedIdPName, destination });
		}
		return logoutResponse;
	}

	private static String getSLOResponseLocation(SAML2TrustedIdP trustedIdP, SAML2Binding binding)
			throws SAML2ConfigurationException {
		// Example: endpoints [A, B(default), C] choose B. [A, C] with no default choose A. [null,
		// A] choose A.
		SAML2Endpoint chosen = null;
		List<SAML2Endpoint> endpoints = trustedIdP.getSingleLogoutEndpoints(binding);
		if (endpoints != null) {
			for (SAML2Endpoint endpoint : endpoints) {
				// Null entries are skipped. A non-default endpoint is taken only while nothing is
				// chosen, so the first one found stays unless a default follows.
				if (endpoint != null && (chosen == null || endpoint.isDefault())) {
					chosen = endpoint;
					// Stop at the first default, so a later default never replaces it.
					if (endpoint.isDefault()) {
						break;
					}
				}
			}
		}
		String location = null;
		if (chosen != null) {
			location = chosen.getResponseLocation();
			// An empty response location counts as unset, and the endpoint's plain location is
			// used instead.
			if (location == null || location.length() == 0) {
				location = chosen.getLocation();
			}
		}
		// Also reached when there are no endpoints, only null ones, or an endpoint whose two
		// locations are both empty.
		if (location == null || location.length() == 0) {
			throw new SAML2ConfigurationException("SLO response message could not be created, because there is no SLO endpoint with a location configured for binding ["
					+ binding.getName() + "] for trusted Identity Provider [" + trustedIdP.getName() + "].");
		}
		return location;
	}
}
