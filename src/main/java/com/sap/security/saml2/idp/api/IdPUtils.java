package com.sap.security.saml2.idp.api;

import com.sap.security.saml2.cfg.enums.DigestAlgorithm;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2IdPConfiguration;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.commons.slo.SLORequestInfo;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;

import java.security.PrivateKey;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers shared by the Identity Provider services: argument checks (which throw
 * IllegalArgumentException, as the public API documents), configuration look-ups (which throw
 * SAML2ConfigurationException), endpoint choice and signing of logout messages.
 */
final class IdPUtils {

	private static final Logger logger = LoggerFactory.getLogger(IdPUtils.class);

	private IdPUtils() {
	}

	/**
	 * @throws IllegalArgumentException if value is null
	 */
	static void checkArgument(String methodName, String argumentName, Object value) {
		if (value == null) {
			throw new IllegalArgumentException("Parameter " + argumentName + " of method " + methodName + " is null.");
		}
	}

	/**
	 * @throws IllegalArgumentException if value is null or empty
	 */
	static void checkStringArgument(String methodName, String argumentName, String value) {
		checkArgument(methodName, argumentName, value);
		// Runs after the null check above, so a null value reports "is null", not "is empty".
		if (value.length() == 0) {
			throw new IllegalArgumentException("Parameter " + argumentName + " of method " + methodName + " is empty.");
		}
	}

	/**
	 * @throws IllegalArgumentException if the name ID or its value is null or empty
	 */
	static void checkNameId(String methodName, SAML2NameID nameId) {
		checkArgument(methodName, "nameId", nameId);
		// The name ID is checked first, because getName on null would throw NullPointerException
		// instead of IllegalArgumentException.
		checkStringArgument(methodName, "nameId value", nameId.getName());
	}

	/**
	 * A logout request must name at least one session (the receiving side refuses one without).
	 *
	 * @throws IllegalArgumentException if the list is null or empty or holds a null or empty entry
	 */
	static void checkSessionIndexes(String methodName, List<String> sessionIndexes) {
		checkArgument(methodName, "sessionIndexes", sessionIndexes);
		if (sessionIndexes.isEmpty()) {
			throw new IllegalArgumentException("Parameter sessionIndexes of method " + methodName + " is empty.");
		}
		for (String sessionIndex : sessionIndexes) {
			// Each entry is checked too, so one null or empty index among valid ones still fails.
			checkStringArgument(methodName, "sessionIndexes entry", sessionIndex);
		}
	}

	/**
	 * @return the local Identity Provider of the configuration
	 * @throws IllegalArgumentException if the configuration is null
	 * @throws SAML2ConfigurationException if no local Identity Provider is configured
	 */
	static SAML2LocalIdP getLocalIdP(SAML2IdPConfiguration configuration) throws SAML2ConfigurationException {
		checkArgument("getLocalIdP", "configuration", configuration);
		SAML2LocalIdP localIdP = configuration.getLocalIdP();
		if (localIdP == null) {
			throw new SAML2ConfigurationException("Local Identity Provider is not configured.");
		}
		return localIdP;
	}

	/**
	 * @return the trusted Service Provider with that name
	 * @throws IllegalArgumentException if the configuration is null
	 * @throws SAML2ConfigurationException if no trusted Service Provider has that name
	 */
	static SAML2TrustedSP getTrustedSP(SAML2IdPConfiguration configuration, String spName)
			throws SAML2ConfigurationException {
		checkArgument("getTrustedSP", "configuration", configuration);
		// A null name never reaches the configuration; it is reported the same way as an unknown
		// name.
		SAML2TrustedSP trustedSP = (spName == null) ? null : configuration.getTrustedSP(spName);
		if (trustedSP == null) {
			logger.error("Trusted Service Provider with name [{}] does not exist.", spName);
			throw new SAML2ConfigurationException("No trusted Service Provider configuration with name [" + spName + "] found.");
		}
		return trustedSP;
	}

	/**
	 * The issuer of a received logout request: the issuer recorded at validation, else the Issuer
	 * of the request itself.
	 *
	 * @return the issuer name, or null if neither is known
	 */
	static String getIssuer(SLORequestInfo sloRequestInfo) {
		String issuer = sloRequestInfo.getIssuer();
		// An empty recorded issuer also counts as unknown. The fallback needs the parsed request
		// to be present.
		if ((issuer == null || issuer.length() == 0) && sloRequestInfo.getLogoutRequest() != null) {
			SAML2NameID issuerNameId = sloRequestInfo.getLogoutRequest().getIssuer();
			// The request may carry no Issuer element, which leaves the result null.
			issuer = (issuerNameId == null) ? null : issuerNameId.getName();
		}
		return issuer;
	}

	/**
	 * Where a response for the binding goes at the Service Provider's Assertion Consumer Service:
	 * the default ACS endpoint if it has that binding, else the endpoint of that binding marked as
	 * default, else the first one of that binding. The endpoint's response location wins over its
	 * location.
	 *
	 * @return the location, or null if the SP has no ACS endpoint for the binding
	 */
	static String getACSLocation(SAML2TrustedSP trustedSP, SAML2Binding binding) {
		// The ACS response location is optional, so a missing endpoint yields null instead of
		// throwing.
		SAML2Endpoint endpoint = chooseEndpoint(trustedSP.getDefaultAssertionConsumerEndpoint(),
				trustedSP.getAssertionConsumerEndpoints(binding), binding);
		return (endpoint == null) ? null : getResponseLocation(endpoint);
	}

	/**
	 * The Service Provider's Single Logout endpoint for the binding, chosen like the ACS endpoint
	 * in {@link #getACSLocation(SAML2TrustedSP, SAML2Binding)}.
	 *
	 * @throws SAML2ConfigurationException if the SP has no Single Logout endpoint for the binding
	 */
	static SAML2Endpoint getSLOEndpoint(SAML2TrustedSP trustedSP, SAML2Binding binding)
			throws SAML2ConfigurationException {
		SAML2Endpoint endpoint = chooseEndpoint(trustedSP.getDefaultSingleLogoutEndpoint(),
				trustedSP.getSingleLogoutEndpoints(binding), binding);
		// Unlike the ACS look-up, a missing SLO endpoint is a configuration error.
		if (endpoint == null) {
			throw new SAML2ConfigurationException("There is no SLO endpoint configured for binding ["
					+ binding.getName() + "] for trusted Service Provider [" + trustedSP.getName() + "].");
		}
		return endpoint;
	}

	/**
	 * @return the location to send a logout request to at the Service Provider, for the binding
	 * @throws SAML2ConfigurationException if there is no such endpoint or its location is empty
	 */
	static String getSLOLocation(SAML2TrustedSP trustedSP, SAML2Binding binding) throws SAML2ConfigurationException {
		String location = getSLOEndpoint(trustedSP, binding).getLocation();
		// The plain location is checked, not the response location, because requests go to the
		// location.
		if (location == null || location.length() == 0) {
			throw new SAML2ConfigurationException("Empty location is configured in SLO endpoint for binding ["
					+ binding.getName() + "] for trusted Service Provider [" + trustedSP.getName() + "].");
		}
		return location;
	}

	/**
	 * @return the response location of the endpoint, or its location when it has none
	 */
	static String getResponseLocation(SAML2Endpoint endpoint) {
		String location = endpoint.getResponseLocation();
		// An empty response location counts as none. For example, ResponseLocation "" with
		// Location "/slo" gives "/slo".
		return (location == null || location.length() == 0) ? endpoint.getLocation() : location;
	}

	private static SAML2Endpoint chooseEndpoint(SAML2Endpoint defaultEndpoint,
			Collection<SAML2Endpoint> endpoints, SAML2Binding binding) {
		// The overall default endpoint wins only when its binding matches; otherwise the list
		// decides.
		if (defaultEndpoint != null && defaultEndpoint.getBinding() == binding) {
			return defaultEndpoint;
		}
		SAML2Endpoint chosen = null;
		if (endpoints != null) {
			for (SAML2Endpoint endpoint : endpoints) {
				// Null entries are skipped and never chosen.
				if (endpoint == null) {
					continue;
				}
				// The first entry flagged default returns at once, else the first non-null entry
				// is kept. For example, [A, B(default)] gives B, [A, B] gives A, and a null or
				// empty list gives null. Entries are not checked against the binding here.
				if (endpoint.isDefault()) {
					return endpoint;
				}
				if (chosen == null) {
					chosen = endpoint;
				}
			}
		}
		return chosen;
	}

	/**
	 * Signs a logout message sent in the XML (HTTP-POST binding) with the local Identity
	 * Provider's key when the Service Provider's options ask for it, with the SP's digest
	 * algorithm; the certificate goes into the signature if the IdP is configured so.
	 *
	 * @throws SAML2ConfigurationException if the key or certificate cannot be read
	 */
	static void signSLOMessage(SAML2LocalIdP localIdP, SAML2TrustedSP trustedSP, SAML2ProtocolToken token)
			throws SAML2Exception, SAML2ConfigurationException {
		// The binding is fixed to HTTP-POST, so under FRONT_CHANNEL_ONLY the result depends on
		// whether that binding uses the front channel.
		if (!isToSign(trustedSP, SAML2Binding.HTTP_POST_BINDING)) {
			return;
		}
		PrivateKey privateKey = getPrivateKeyForSignature(localIdP);
		DigestAlgorithm digestAlgorithm = trustedSP.getDigestAlgorithm();
		// Without a configured digest algorithm, the token's own setting is left unchanged.
		if (digestAlgorithm != null) {
			token.setDigestAlgorithm(digestAlgorithm.getName());
		}
		// The certificate goes into the signature only when the local IdP asks for it.
		if (localIdP.isToIncludeCertInSignature()) {
			token.sign(privateKey, localIdP.getCertificateForSignature());
		} else {
			token.sign(privateKey);
		}
	}

	/**
	 * Signs a logout message sent with the HTTP-Redirect binding (the signature goes into the
	 * query string) under the same rules as {@link #signSLOMessage}.
	 *
	 * @throws SAML2ConfigurationException if the key cannot be read
	 */
	static void signSLORedirectPayload(SAML2LocalIdP localIdP, SAML2TrustedSP trustedSP,
			RedirectPayloadDeflate payload) throws SAML2Exception, SAML2ConfigurationException {
		// The binding is fixed to HTTP-Redirect for the same FRONT_CHANNEL_ONLY test.
		if (!isToSign(trustedSP, SAML2Binding.HTTP_REDIRECT_BINDING)) {
			return;
		}
		PrivateKey privateKey = getPrivateKeyForSignature(localIdP);
		DigestAlgorithm digestAlgorithm = trustedSP.getDigestAlgorithm();
		if (digestAlgorithm != null) {
			payload.setDigestAlgorithm(digestAlgorithm.getName());
		}
		payload.sign(privateKey);
	}

	private static boolean isToSign(SAML2TrustedSP trustedSP, SAML2Binding binding) {
		// ALWAYS signs for every binding, and FRONT_CHANNEL_ONLY signs only front-channel
		// bindings. Any other value, null included, leaves the message unsigned.
		SignatureOption option = trustedSP.isToSignSingleLogoutMessages();
		return option == SignatureOption.ALWAYS
				|| (option == SignatureOption.FRONT_CHANNEL_ONLY && binding.usesFrontChannel());
	}

	private static PrivateKey getPrivateKeyForSignature(SAML2LocalIdP localIdP) throws SAML2ConfigurationException {
		PrivateKey privateKey = localIdP.getPrivateKeyForSignature();
		// Fails with a configuration error naming the IdP instead of signing with no key.
		if (privateKey == null) {
			throw new SAML2ConfigurationException("Local Identity Provider [" + localIdP.getName()
					+ "] has no private key for signature.");
		}
		return privateKey;
	}
}
