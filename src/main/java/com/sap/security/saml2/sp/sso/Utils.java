/*
 * Two static helpers turn a login result into session objects. getAuthenticationContext looks up
 * the login's authentication context name in the local Service Provider's configuration and builds
 * an AuthnContext. createSAML2Principal builds a SAML2Principal in one of two ways: by carrying
 * over an existing principal with a new session index and context, or by building a fresh one from
 * the login's user, name identifier data and assertion attributes.
 */
package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgAuthenticationContext;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.commons.Attribute;
import com.sap.security.saml2.commons.AuthnContext;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.lib.attributes.AttributeValuePair;
import com.sap.security.saml2.lib.attributes.AttributeValues;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Utils {
	
	private static final Logger logger = LoggerFactory.getLogger(Utils.class);
	
	public static SAML2Principal createSAML2Principal(SAML2Principal saml2Principal, AuthnContext newContext, LoginResult loginResult, String spName) {
		SAML2Principal newPrincipal = null;

		// With an existing principal, only the session index is taken from loginResult, and no
		// assertion attributes are converted.
		if (saml2Principal != null) {
			newPrincipal = new SAML2Principal(saml2Principal, loginResult.getSessionIndex(), newContext);
		} else {
			Set<Attribute> attributes = convertAttributes(loginResult.getAssertionAttributes());
			newPrincipal = new SAML2Principal(loginResult.getLocalUser(),
				loginResult.getIdpName(), spName,
				loginResult.getPrincipalNameId(),
				loginResult.getPrincipalNameIdFormat(),
				loginResult.getNameIdSPProvidedId(),
				loginResult.getSubjectNameIdSPNameQualifier(),
				loginResult.getSubjectNameIdNameQualifier(), 
				loginResult.getSessionIndex()	,
				newContext,
				loginResult.getIdpProxyContext(),
				false,
				attributes);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("SAML2Principal successfully created: {}", newPrincipal);
		}

		return newPrincipal;
	}

	/**
	 * The pair's own name is used for each Attribute, not the map key, and entries that map to
	 * null are skipped.
	 */
	private static Set<Attribute> convertAttributes(AttributeValues assertionAttributes) {
		Set<Attribute> attributes = new HashSet<Attribute>();

		// assertionAttributes must not be null, or the loop throws a NullPointerException.
		for (String attributeName: assertionAttributes.keySet()) {
			AttributeValuePair assertionAttribute = assertionAttributes.get(attributeName);
			if (assertionAttribute != null) {
				Attribute attr = new Attribute(null,assertionAttribute.getName(), assertionAttribute.getValuesAsStrings()); 
				attributes.add(attr);
			}			
		}
		return attributes;
	}

	public static AuthnContext getAuthenticationContext(SAML2LocalSP localSP, SAML2TrustedIdP trustedIdP, LoginResult loginResult) {
		AuthnContext authnContext;
		String authnContextName = loginResult.getAuthenticationContext();
		SAML2CfgAuthenticationContext ac = localSP.getAuthenticationContextByName(authnContextName);

		// For an unconfigured name such as "X", the result is AuthnContext("X", "X", false, false,
		// false, true), so only the last flag, which is the custom flag in the configured branch,
		// is set.
		if (ac == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Service Provider has received SAML2Assertion from Identity Provider [{}] that contains authentication context [{}] which could not be found in the configuration.",
					trustedIdP.getName(), authnContextName);
				}
			authnContext = new AuthnContext(authnContextName, authnContextName, false, false, false, true);
		} else {
			authnContext = new AuthnContext(ac.getName(), ac.getAlias(), ac.isInteractive(), ac.isHTTPS(), ac.isHTTP(), ac.isCustom());
		}
		return authnContext;
	}
}
