/*
 * Validates an incoming SAML2 authentication request at the identity provider and turns each
 * failed check into a SAML2ErrorResponseException that carries status details for an error
 * response to the service provider. The single entry point finds the trusted service provider by
 * the request's issuer name and refreshes that provider's configuration. It then runs the common
 * message checks (version, issue instant, signatures), compares the stated destination with the
 * real one, and finally checks where the response may be sent. The shared singleton holds only
 * static constants, so one instance serves every call. Signature handling accepts a signed
 * binding-level payload or a signed message, and only when neither is present asks whether the
 * provider's configuration allows unsigned requests.
 */
package com.sap.security.saml2.idp.api;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2IdPConfiguration;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.security.saml2.commons.SAML2CommonServicesManager;
import com.sap.security.saml2.lib.common.SAML2ErrorResponseDetails;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.exceptions.SAML2ErrorResponseException;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AuthnRequestValidationService {
	private static final Logger logger = LoggerFactory.getLogger(AuthnRequestValidationService.class);
	private static final boolean MESSAGE_TYPE_REQUEST = true;
	@SuppressWarnings("unused")
	private static final boolean MESSAGE_TYPE_RESPONSE = false;
	/**
	 * Created eagerly; the private constructor keeps this the only instance.
	 */
	private static final AuthnRequestValidationService INSTANCE = new AuthnRequestValidationService();
	
	private AuthnRequestValidationService() {
	}
	
	static AuthnRequestValidationService getInstance() {
		return INSTANCE;
	}

	/**
	 * The issuer name is read first because it keys both the configuration refresh and the lookup.
	 * The refresh runs before getTrustedSP so that the lookup sees the updated entry. A missing
	 * issuer raises a plain SAML2Exception, an unknown provider raises
	 * SAML2ConfigurationException, and every other rejection raises SAML2ErrorResponseException.
	 */
	void ensureSAML2AuthnRequestIsValid(SAML2IdPConfiguration configuration, String actualDestination, SAML2AuthRequest saml2AuthnRequest, 
			RedirectPayloadDeflate payload, SAML2Binding binding) throws SAML2Exception, SAML2ConfigurationException {
		String trustedSPName = getTrustedSPName(saml2AuthnRequest);
		SAML2ConfigurationSynchronizerAccessor.getInstance().updateTrustedSPConfiguration(configuration.getLocalIdP().getName(), trustedSPName);
		SAML2TrustedSP spConfig = configuration.getTrustedSP(trustedSPName);
		if (spConfig == null) {
			logger.error("Trusted Service Provider with name [{}] does not exists", trustedSPName);
			throw new SAML2ConfigurationException("No trusted Service Provider configuration with name [" + trustedSPName + "] found");
		}
		// The issuer check is switched off here because the provider was just selected by that
		// same issuer name.
		ensureReceivedSAML2MessageIsValid(configuration.getLocalIdP(), saml2AuthnRequest, payload, spConfig, false, binding);
		
		String destinationFromMessage = saml2AuthnRequest.getDestination();
		
		// Destination is optional. When present, it must match the URL the request arrived at in
		// port and in path, with the path compared ignoring case; host and scheme are not
		// compared. For example, paths /sso and /SSO match, but /sso and /slo are rejected.
		if (destinationFromMessage != null) {
			try {
				URL msgDestUrl = new URL(destinationFromMessage);
				// The actual destination is parsed inside the same try, so a malformed value on
				// either side ends in the same "wrong destination path" error.
				URL actDestUrl = new URL(actualDestination);
				
				if (!(CommonSAML2Utils.getPortFromUrl(msgDestUrl) == CommonSAML2Utils.getPortFromUrl(actDestUrl)
						&& msgDestUrl.getPath().equalsIgnoreCase(actDestUrl.getPath()))) {
					logger.warn("The received SAML2 message states \"{}\" as intended destination, but has been sent to \"{}\".", destinationFromMessage, actualDestination);
					SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(saml2AuthnRequest.getID(), spConfig.getName(),
							"urn:oasis:names:tc:SAML:2.0:status:Requester", null, "The SAML2 message has wrong destination path");
					throw new SAML2ErrorResponseException(details.getStatusMsg(), details);
				}
			} catch (MalformedURLException e) {
				logger.error("Received SAML2AuthnRequest from Service Provider [{}] whose destination contains malformed URL.", spConfig.getName(), e);
				logger.error("The received SAML2 message states \"{}\" as intended destination, but has been sent to \"{}\".", destinationFromMessage, actualDestination);
				SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(saml2AuthnRequest.getID(), spConfig.getName(),
						"urn:oasis:names:tc:SAML:2.0:status:Requester", null, "The SAML2 message has wrong destination path");
				throw new SAML2ErrorResponseException(details.getStatusMsg(), details);
			}
		} else {
			// A missing destination is rejected only for a request signed at message level and
			// received over POST or Redirect binding. Unsigned requests, and requests over any
			// other binding, pass without one.
			if (saml2AuthnRequest.isSigned() && (SAML2Binding.HTTP_POST_BINDING.equals(binding) || SAML2Binding.HTTP_REDIRECT_BINDING.equals(binding))) {
				logger.error("The SAML2 message has been received via the {} binding which requires the message's \"Destination\" element to be set, but the element is empty or missing.", binding.getName());
				SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(saml2AuthnRequest.getID(), spConfig.getName(),
						"urn:oasis:names:tc:SAML:2.0:status:Requester", null, "The SAML2 message does not contain destination attribute");
				throw new SAML2ErrorResponseException(details.getStatusMsg(), details);
			}
		}
		
		// The response-location checks run last, after the message's signatures and destination
		// have been accepted.
		checkResponseLocationRequirements(saml2AuthnRequest, spConfig);
	}

	/**
	 * Enforces where the response may be sent, treating empty strings as absent. An index excludes
	 * both a URL and a ProtocolBinding, and it must name a configured endpoint. A ProtocolBinding
	 * must be a known binding and must be POST or Artifact. A URL in an unsigned request must
	 * match a configured assertion consumer endpoint.
	 */
	private void checkResponseLocationRequirements(SAML2AuthRequest authnRequest, SAML2TrustedSP trustedSP)
			throws SAML2ErrorResponseException {
		Integer assertionConsumerIndex = authnRequest.getAssertionConsumerServiceIndex();
		String assertionConsumerUrl = authnRequest.getAssertionConsumerServiceURL();
		String protocolBinding = authnRequest.getProtocolBinding();
		
		if (assertionConsumerIndex != null) {
			if (assertionConsumerUrl != null && assertionConsumerUrl.length() > 0) {
				String extendedMsg = "SAML2 authentication request with id: " + authnRequest.getID() + " received from Service Provider: " + trustedSP.getName() + " contains both AssertionConsumerServiceIndex and AssertionConsumerServiceURL attributes, but should contain at most one of them";
				logger.error(extendedMsg);
				
				throw new SAML2ErrorResponseException(extendedMsg, new SAML2ErrorResponseDetails(authnRequest.getID(), trustedSP.getName(), 
						"urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML:2.0:status:RequestDenied", "Both AssertionConsumerServiceIndex and AssertionConsumerServiceURL attributes are specified, but should be specified at most one of them"));
			}
			if (protocolBinding != null && protocolBinding.length() > 0) {
				String extendedMsg = "SAML2 authentication request with id: " + authnRequest.getID() + " received from Service Provider: " + trustedSP.getName() + " must not contain ProtocolBinding attribute together with AssertionConsumerServiceIndex attribute";
				logger.error(extendedMsg);
				
				throw new SAML2ErrorResponseException(extendedMsg, new SAML2ErrorResponseDetails(authnRequest.getID(), trustedSP.getName(), 
						"urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML:2.0:status:RequestDenied", "ProtocolBinding attribute must not be specified together with AssertionConsumerServiceIndex attribute"));
			}
			// The index must resolve to an assertion consumer endpoint configured for this
			// provider; a null lookup result means no such index exists.
			if (trustedSP.getAssertionConsumerEndpoint(assertionConsumerIndex) == null) {
				String extendedMsg = "SAML2 authentication request with id: " + authnRequest.getID() + " received from Service Provider: " + trustedSP.getName() + " requested returning of the SAML2 Response at Assertion Consumer Service with index: " + assertionConsumerIndex + ". But ACS endpoint with such index is not found in the configuration for this trusted SP";
				logger.error(extendedMsg);
				
				throw new SAML2ErrorResponseException(extendedMsg, new SAML2ErrorResponseDetails(authnRequest.getID(), trustedSP.getName(), 
						"urn:oasis:names:tc:SAML:2.0:status:Requester", null, "Requested Assertion Consumer Service endpoint index is not found in the configuration"));
			}
		}
		
		// Stays null when no ProtocolBinding is given, which lets the URL lookup below accept an
		// endpoint of any binding.
		SAML2Binding requiredBinding = null;
		if (protocolBinding != null && protocolBinding.length() > 0) {
			// Returns null for an unrecognised binding URI, which the next check reports as
			// UnsupportedBinding.
			requiredBinding = SAML2Binding.getBinding(protocolBinding);
			if (requiredBinding == null) {
				String extendedMsg = "SAML2 authentication request with id: " + authnRequest.getID() + " received from Service Provider: " + trustedSP.getName() + " contains unknown binding specified as ProtocolBinding attribute: " + protocolBinding;
				logger.error(extendedMsg);
				
				throw new SAML2ErrorResponseException(extendedMsg, new SAML2ErrorResponseDetails(authnRequest.getID(), trustedSP.getName(), 
						"urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML:2.0:status:UnsupportedBinding", "Unknown binding specified as ProtocolBinding attribute"));
			}
			if (!(requiredBinding == SAML2Binding.HTTP_POST_BINDING || requiredBinding == SAML2Binding.HTTP_ARTIFACT_BINDING)) {
				String extendedMsg = "SAML2 authentication request with id: " + authnRequest.getID() + " received from Service Provider: " + trustedSP.getName() + " contains unsupported binding as ProtocolBinding attribute: " + protocolBinding;
				logger.error(extendedMsg);
				
				throw new SAML2ErrorResponseException(extendedMsg, new SAML2ErrorResponseDetails(authnRequest.getID(), trustedSP.getName(), 
						"urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML:2.0:status:UnsupportedBinding", "Unsupported binding specified as ProtocolBinding attribute"));
			}
		}
		
		if (assertionConsumerUrl != null && assertionConsumerUrl.length() > 0 && !(authnRequest.isSigned() || authnRequest.isSignedOnBindingLevel())) {
			if (findACSEndpointByLocation(trustedSP, assertionConsumerUrl, requiredBinding) == null) {
				String extendedMsg = "SAML2 authentication request with id: " + authnRequest.getID() + " received from Service Provider: " + trustedSP.getName() + " requested returning of the SAML2 Response at Assertion Consumer Service with url: " + assertionConsumerUrl + ". But the authentication request is not signed and ACS endpoint with such url is not found in the configuration for this trusted SP";
				logger.error(extendedMsg);
				
				throw new SAML2ErrorResponseException(extendedMsg, new SAML2ErrorResponseDetails(authnRequest.getID(), trustedSP.getName(), 
						"urn:oasis:names:tc:SAML:2.0:status:Requester", null, "AuthnRequest was not signed and the requested Assertion Consumer Service endpoint URL is not found in the configuration"));
			}
		}
	}
	
	/**
	 * Strips any query string, then tries the default endpoint, then the endpoints for the
	 * required binding, or all endpoints when no binding is required. Each endpoint matches if the
	 * URL equals its ResponseLocation or its Location, ignoring case. Returns the first match, or
	 * null when none is found.
	 */
	private SAML2Endpoint findACSEndpointByLocation(SAML2TrustedSP trustedSP, String url, SAML2Binding requiredBinding) {
		int qsIndex = url.indexOf('?');
		if (qsIndex != -1) {
			url = url.substring(0, qsIndex);
		}
		
		SAML2Endpoint defaultEndpoint = trustedSP.getDefaultAssertionConsumerEndpoint();
		if (defaultEndpoint != null) {
			String responseLocation = defaultEndpoint.getResponseLocation();
			String location = defaultEndpoint.getLocation();
			// equalsIgnoreCase returns false for a null argument, so an endpoint without a
			// ResponseLocation can still match on its Location.
			if (url.equalsIgnoreCase(responseLocation) || url.equalsIgnoreCase(location)) {
				// If the URL matches but the binding differs, the search continues through the
				// endpoint list instead of failing.
				if (requiredBinding == null || requiredBinding == defaultEndpoint.getBinding()) return defaultEndpoint;
			}
		}
		
		Collection<SAML2Endpoint> endpoints = null;
		// The binding filter is left to the provider configuration here, so endpoints from this
		// list are returned without rechecking their binding.
		if (requiredBinding != null) {
			endpoints = trustedSP.getAssertionConsumerEndpoints(requiredBinding);
		} else {
			endpoints = trustedSP.getACSEndpoints();
		}
		
		if (endpoints != null && !endpoints.isEmpty()) {
			for (SAML2Endpoint endpoint : endpoints) {
				String responseLocation = endpoint.getResponseLocation();
				String location = endpoint.getLocation();
				if (url.equalsIgnoreCase(responseLocation) || url.equalsIgnoreCase(location)) {
					return endpoint;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Checks run in a fixed order: version, issue instant, issuer (optional), then the payload
	 * signature and the message signature. A SAML2ConfigurationException from signature validation
	 * is rethrown to the outer catch, which wraps it with Responder status.
	 */
	private void ensureReceivedSAML2MessageIsValid(SAML2LocalIdP idpConfig, SAML2ProtocolToken protocolToken,
			RedirectPayloadDeflate payload, SAML2TrustedSP spConfig, boolean checkIssuer, SAML2Binding binding)
			throws SAML2ErrorResponseException {
		String samlVersion = protocolToken.getVersion();
		if (logger.isInfoEnabled()) {
			logger.info("Trusted Service Provider configuration: {}", spConfig);
		}

		// Accepts exactly "2.0"; a null or different version is rejected with VersionMismatch
		// status.
		if (!"2.0".equals(samlVersion)) {
			logger.warn("The received SAML2 message complies with SAML version {} which is not supported.",
					samlVersion);
			SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(protocolToken.getID(),
					spConfig.getName(), "urn:oasis:names:tc:SAML:2.0:status:VersionMismatch", null,
					"SAML version is not supported");
			throw new SAML2ErrorResponseException(details.getStatusMsg(), details);
		}

		try {
			// The allowed time window comes from the local IdP configuration; the original
			// exception is kept as the cause of the error response.
			CommonSAML2Utils.checkIssueInstant(protocolToken.getIssueInstant(), idpConfig);
		} catch (SAML2Exception e) {
			logger.error(
					"The received SAML2 message has been issued at {}, which is not within the expected time frame. The message has either expired or is not yet valid.",
					protocolToken.getIssueInstant());
			SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(protocolToken.getID(),
					spConfig.getName(), "urn:oasis:names:tc:SAML:2.0:status:Requester", null,
					"The message has either expired or is not yet valid.");
			throw new SAML2ErrorResponseException(details.getStatusMsg(), e, details);
		}

		// The issuer must be present. Its format must be absent or the entity format, and its name
		// must equal the provider's name exactly, case included.
		if (checkIssuer) {
			SAML2NameID issuer = protocolToken.getIssuer();
			if (issuer == null) {
				logger.error("The received SAML2 message does not contain the mandatory issuer name ID.");
				SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(protocolToken.getID(),
						spConfig.getName(), "urn:oasis:names:tc:SAML:2.0:status:Requester", null,
						"The received SAML2 message does not contain the mandatory issuer name ID.");
				throw new SAML2ErrorResponseException(details.getStatusMsg(), details);
			}
			String name = issuer.getName();
			String format = issuer.getFormat();
			if (format != null && !"urn:oasis:names:tc:SAML:2.0:nameid-format:entity".equals(format)) {
				logger.warn("The name ID format {} of the issuer {} of the received SAML2 message is invalid.",
						format, name);
				SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(protocolToken.getID(),
						spConfig.getName(), "urn:oasis:names:tc:SAML:2.0:status:Requester", null,
						"The name ID format of the issuer of the received SAML2 message is invalid.");
				throw new SAML2ErrorResponseException(details.getStatusMsg(), details);
			}
			if (!spConfig.getName().equals(name)) {
				logger.warn(
						"The received SAML2 response mentions service provider {} as issuer, but was expected to come from service provider {}.",
						name, spConfig.getName());
				SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(protocolToken.getID(),
						spConfig.getName(), "urn:oasis:names:tc:SAML:2.0:status:Requester", null,
						"The issuer of the received SAML2 message is invalid.");
				throw new SAML2ErrorResponseException(details.getStatusMsg(), details);
			}
		}
		
		try {
			// When a binding-level payload is present and signed, its signature is validated. When
			// it is present but unsigned, the signature requirement is checked at once, before the
			// message's own signature is examined.
			if (payload != null) {
				if (payload.isSigned()) {
					try {
						SAML2CommonServicesManager.getInstance().getSignatureValidator()
								.validateSignature(payload, idpConfig, spConfig);
						logger.debug("The digital signature on the received SAML2 message (payload) is valid.");
					} catch (SAML2Exception e) {
						logger.debug("The digital signature on the received SAML2 message (payload) is invalid.");
						SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(
								protocolToken.getID(), spConfig.getName(), "urn:oasis:names:tc:SAML:2.0:status:Requester",
								"urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
								"The digital signature of the received SAML2 message is invalid.");
						throw new SAML2ErrorResponseException(details.getStatusMsg(), e, details);
					} catch (SAML2ConfigurationException e) {
						logger.debug(
								"The digital signature on the received SAML2 message (payload) cannot be checked because of an error while retrieving the signing certificate of the issuer from the identity provider configuration.");
						// Rethrown so that the outer catch converts it into a Responder error
						// response.
						throw e;
					}
				} else {
					ensureSignatureIsNotRequired(spConfig, binding, protocolToken);
				}
			}
			// A message-level signature is validated whenever one is present, even after a valid
			// payload signature, so both must verify.
			if (protocolToken.isSigned()) {
				try {
					SAML2CommonServicesManager.getInstance().getSignatureValidator()
							.validateSignature(protocolToken, idpConfig, spConfig);
					logger.debug("The digital signature on the received SAML2 message is valid.");
				} catch (SAML2Exception e) {
					logger.debug("The digital signature on the received SAML2 message is invalid.");
					SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(protocolToken.getID(),
							spConfig.getName(), "urn:oasis:names:tc:SAML:2.0:status:Requester",
							"urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
							"The digital signature of the received SAML2 message is invalid.");
					throw new SAML2ErrorResponseException(details.getStatusMsg(), e, details);
				} catch (SAML2ConfigurationException e) {
					logger.debug(
							"The digital signature on the received SAML2 message cannot be checked because of an error while retrieving the signing certificate of the issuer from the identity provider configuration.");
					throw e;
				}
			} else if (payload != null && payload.isSigned()) {
				// the signed payload already covers the message
			} else {
				// Reached only when neither the payload nor the message is signed.
				ensureSignatureIsNotRequired(spConfig, binding, protocolToken);
			}
		} catch (SAML2ConfigurationException e) {
			logger.error("An unexpected exception occurred. See call stack for details.");
			SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(protocolToken.getID(),
					spConfig.getName(), "urn:oasis:names:tc:SAML:2.0:status:Responder", null,
					"An unexpected exception occurred. See call stack for details.");
			throw new SAML2ErrorResponseException(details.getStatusMsg(), e, details);
		}
	}

	/**
	 * The issuer name is the key used to find the trusted provider. A null issuer, a null name or
	 * an empty name raises a plain SAML2Exception, not an error response.
	 */
	private String getTrustedSPName(SAML2AuthRequest saml2Request) throws SAML2Exception {
		String trustedSPName = null;
		SAML2NameID issuerNameId = saml2Request.getIssuer();
		if (issuerNameId == null || issuerNameId.getName() == null || issuerNameId.getName().length() < 1) {
			throw new SAML2Exception("SAML2Request does not specify an issuer.");
		}
		trustedSPName = issuerNameId.getName();
		
		return trustedSPName;
	}

	/**
	 * Starts by assuming a signature is required. NEVER clears the requirement. FRONT_CHANNEL_ONLY
	 * clears it unless the binding is Redirect or POST. Any other option keeps it. For example,
	 * FRONT_CHANNEL_ONLY over Artifact binding allows an unsigned request, while over POST binding
	 * it throws.
	 */
	private void ensureSignatureIsNotRequired(SAML2TrustedSP spConfig, SAML2Binding binding, SAML2ProtocolToken protocolToken) throws SAML2ErrorResponseException {
		boolean saml2MessageMustBeSigned = true;
		
		SignatureOption signatureRequirements = getSignatureRequirements(spConfig, protocolToken);
		
		if (signatureRequirements == SignatureOption.NEVER) {
			saml2MessageMustBeSigned = false;
		} else if (signatureRequirements == SignatureOption.FRONT_CHANNEL_ONLY) {
			if (binding != SAML2Binding.HTTP_REDIRECT_BINDING && binding != SAML2Binding.HTTP_POST_BINDING) {
				saml2MessageMustBeSigned = false;
			}
		} // otherwise saml2MessageMustBeSigned stays true
		
		// Over Artifact binding, a verified signature on the parent token also covers this
		// message, whatever the configured option.
		if (binding == SAML2Binding.HTTP_ARTIFACT_BINDING && protocolToken.isParentSAML2TokenSignatureVerified()) {
			saml2MessageMustBeSigned = false;
			logger.debug(
					"There is no digital signature on the received SAML2 message, but parent SAML2 token is signed and the SAML2 message inherits its signature.");
		} 

		if (saml2MessageMustBeSigned) {
			logger.warn("Received SAML2 message from Service Provider: {} through binding: {} is not signed, but the configuration require signature for this message and binding. Configured value for signature requirement is: {}", spConfig.getName(), binding, signatureRequirements);
			SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(
					protocolToken.getID(), spConfig.getName(), "urn:oasis:names:tc:SAML:2.0:status:Requester",
					"urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
					"The received SAML2 authentication request is not signed, but the configuration require signature for the message and binding.");
			throw new SAML2ErrorResponseException(details.getStatusMsg(), details);
		} else {
			logger.debug(
					"There is no digital signature on the received SAML2 message (payload), but it is not required either.");
		}
	}
	
	/**
	 * Only authentication requests are supported; any other token type raises
	 * IllegalStateException, so unsigned non-AuthnRequest messages cannot pass the signature
	 * requirement check.
	 */
	private SignatureOption getSignatureRequirements(SAML2TrustedSP spConfig, SAML2ProtocolToken protocolToken) {
		if (protocolToken instanceof SAML2AuthRequest) {
			return spConfig.isToRequireSignedAuthnRequests();
		} else {
			throw new IllegalStateException("This method is not implemented for messages other that SAML2AuthRequest");
		}
	}
}
