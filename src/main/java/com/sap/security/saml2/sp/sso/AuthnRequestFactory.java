package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.cfg.enums.ResponseRequirementType;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatPersistentTrustedIdP;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2IDGenerator;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;
import com.sap.security.saml2.sp.sso.exception.LoginFailedException;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the AuthnRequest the local Service Provider sends to a trusted Identity Provider. What
 * the caller's {@link AuthenticationRequirements} leave open is taken from the trusted IdP's
 * configuration. The request comes back unsigned.
 */
final class AuthnRequestFactory {

	private static final Logger logger = LoggerFactory.getLogger(AuthnRequestFactory.class);

	private AuthnRequestFactory() {
	}

	/**
	 * Same as {@link #createAuthnRequest(SAML2LocalSP, SAML2TrustedIdP, String, String, AuthenticationRequirements, String)}
	 * with a generated request ID.
	 */
	static SAML2AuthRequest createAuthnRequest(SAML2LocalSP localSP, SAML2TrustedIdP trustedIdP, String destination,
			String assertionConsumerServiceUrl, AuthenticationRequirements requirements) throws LoginFailedException {
		return createAuthnRequest(localSP, trustedIdP, destination, assertionConsumerServiceUrl, requirements, null);
	}

	/**
	 * @param destination
	 *            the IdP's Single Sign-On location
	 * @param assertionConsumerServiceUrl
	 *            where the response is wanted; when null or empty, the IdP's response requirement
	 *            in the configuration decides (ACS index, or ACS URL and binding, or nothing)
	 * @param requirements
	 *            NameIDPolicy, ForceAuthn, IsPassive, authentication contexts and scoping; null
	 *            or a null member means the configured value (false for ForceAuthn and IsPassive)
	 * @param requestId
	 *            ID of the request; a new one is generated when null or empty
	 * @throws LoginFailedException
	 *             if the request cannot be built
	 */
	static SAML2AuthRequest createAuthnRequest(SAML2LocalSP localSP, SAML2TrustedIdP trustedIdP, String destination,
			String assertionConsumerServiceUrl, AuthenticationRequirements requirements, String requestId)
			throws LoginFailedException {
		// Null requirements are replaced by a fresh instance, so the reads below need no null
		// check.
		AuthenticationRequirements req = (requirements == null) ? new AuthenticationRequirements() : requirements;
		// An empty ID is treated like null, so a new one is generated.
		String id = (requestId == null || requestId.length() == 0) ? SAML2IDGenerator.generateID() : requestId;
		SAML2AuthRequest authnRequest;
		try {
			authnRequest = SAML2ProtocolFactory.getInstance().createAuthnRequest(id, new Date());
		} catch (SAML2Exception e) {
			// Wrapped, so callers only need to handle LoginFailedException.
			throw new LoginFailedException("Could not create SAML2 AuthnRequest.", e);
		}
		authnRequest.setIssuer(SAML2DataFactory.getInstance().createSAML2NameID(localSP.getName()));
		authnRequest.setDestination(destination);

		// NameIDPolicy
		String format = req.getNameIdPolicyFormat();
		SAML2NameIdFormat defaultFormat = trustedIdP.getDefaultNameIdFormat();
		// The caller's format wins. With neither a caller format nor a configured default, the
		// policy has no format.
		if (format == null && defaultFormat != null) {
			format = defaultFormat.getName();
		}
		authnRequest.setNameIDPolicyFormat(format);
		String spNameQualifier = req.getNameIdPolicySPNameQualifier();
		String affiliation = localSP.getAffiliation();
		// An empty affiliation counts as none.
		if (spNameQualifier == null && affiliation != null && affiliation.length() > 0) {
			// Persistent IDs are to be shared by the affiliation the assertion will be checked against.
			spNameQualifier = affiliation;
		}
		authnRequest.setNameIDPolicySPNameQualifier(spNameQualifier);
		Boolean allowCreate = req.getNameIdPolicyAllowCreate();
		if (allowCreate == null) {
			SAML2NameIdFormatPersistentTrustedIdP persistent = trustedIdP.getNameIdFormatPersistent();
			// Without persistent-format settings for the IdP, AllowCreate is false.
			allowCreate = (persistent != null) && persistent.isAllowCreate();
		}
		authnRequest.setNameIDPolicyAllowCreate(allowCreate);

		// A null ForceAuthn or IsPassive counts as false.
		authnRequest.setForceAuthn(Boolean.TRUE.equals(req.getForceAuthentication()));
		authnRequest.setPassive(Boolean.TRUE.equals(req.getPassiveAuthentication()));

		// Where the response goes: AssertionConsumerServiceIndex excludes URL and ProtocolBinding.
		SAML2Binding responseBinding = trustedIdP.getResponseRequirementBinding();
		// A caller URL overrides the configured requirement, and the configured binding is still
		// added when present. For example, "/acs" with a POST response binding sends both URL and
		// binding. A requirement type other than INDEX or URL_AND_BINDING, null included, sends
		// neither.
		if (assertionConsumerServiceUrl != null && assertionConsumerServiceUrl.length() > 0) {
			authnRequest.setAssertionConsumerServiceURL(assertionConsumerServiceUrl);
			if (responseBinding != null) {
				authnRequest.setProtocolBinding(responseBinding.getName());
			}
		} else if (trustedIdP.getResponseRequirementType() == ResponseRequirementType.INDEX) {
			authnRequest.setAssertionConsumerServiceIndex(trustedIdP.getResponseRequirementAssertionConsumerIndex());
		} else if (trustedIdP.getResponseRequirementType() == ResponseRequirementType.URL_AND_BINDING) {
			authnRequest.setAssertionConsumerServiceURL(trustedIdP.getResponseRequirementAssertionConsumerURL());
			if (responseBinding != null) {
				authnRequest.setProtocolBinding(responseBinding.getName());
			}
		}

		// RequestedAuthnContext: the caller's contexts, else those configured for the IdP
		List<String> classRefs = (req.getConfiguredAuthnContexts() != null && !req.getConfiguredAuthnContexts().isEmpty())
				? req.getConfiguredAuthnContexts().getNames()
				: trustedIdP.getAuthenticationContextNames();
		// An empty caller list falls back to the IdP's contexts. When both are empty or null, no
		// RequestedAuthnContext is set.
		if (classRefs != null && !classRefs.isEmpty()) {
			authnRequest.setRequestedAuthnContextClassRefs(classRefs);
		}
		// Scoping is passed as given, null included.
		authnRequest.setScoping(req.getSaml2Scoping());

		if (logger.isDebugEnabled()) {
			logger.debug("AuthnRequest [{}] created for Identity Provider [{}], destination [{}].",
					new Object[] { id, trustedIdP.getName(), destination });
		}
		return authnRequest;
	}
}
