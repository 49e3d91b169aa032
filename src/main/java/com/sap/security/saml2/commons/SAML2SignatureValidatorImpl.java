/*
 * Checks a signed SAML 2.0 token against the signing certificates configured for the identity
 * provider. It first reads the primary and secondary certificates, turning a configuration failure
 * on either one into a null certificate with a warning. If both are absent it throws a
 * configuration exception. Otherwise it validates with the primary certificate, falling back to
 * the secondary one only when primary validation throws `SAML2Exception`. If only the secondary
 * certificate exists, it is used directly.
 */
package com.sap.security.saml2.commons;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedProvider;
import com.sap.security.saml2.commons.interfaces.services.SAML2SignatureValidator;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.SAML2SignableToken;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAML2SignatureValidatorImpl implements SAML2SignatureValidator {

	private static final Logger logger = LoggerFactory.getLogger(SAML2SignatureValidatorImpl.class);
	
	@Override
	public void validateSignature(SAML2SignableToken signableToken, 
			SAML2LocalProvider localProvider,
			SAML2TrustedProvider idp) throws SAML2Exception, SAML2ConfigurationException {
		
		// Stays null when the configuration cannot supply the certificate; the checks below treat
		// null as not available.
		Certificate primaryCert = null;
		
		try {
			primaryCert = idp.getCertificateForSignature();
		} catch (SAML2ConfigurationException e) {
			if (logger.isWarnEnabled()) {
				logger.warn("Could not obtain primary certificate for signature", e);
			}
		}
		
		Certificate secondaryCert = null;
		
		try {
			secondaryCert = idp.getSecondaryCertificateForSignature();
		} catch (SAML2ConfigurationException e) {
			if (logger.isWarnEnabled()) {
				logger.warn("Could not obtain secondary certificate for signature", e);
			}
		}
		
        // Only this case raises `SAML2ConfigurationException` from the method itself; the lookups
        // above never propagate theirs.
        if (primaryCert == null && secondaryCert == null) {
        	if (logger.isDebugEnabled()) {
        		logger.debug("There are not available neither primary nor secondary certificates for signature validation");
        	}
            throw new SAML2ConfigurationException("Signature of the SAML2 protocol token cannot be validated because neither "
            		+ "primary nor secondary certificates are available in the configuration");
        } 
        // Signature validation happens in the following order:
        // (1) Try to validate signature of SAML2 token with the configured primary certificate of the IDP
        // (2) If (1) fails with a SAML2Exception then try to validate signature of SAML2 token with the configured secondary certificate of the IDP
        // (3) If (2) fails then signature validation of the SAML2 token has failed
        else if (primaryCert != null) {
        	try {
        		if (logger.isDebugEnabled()) {
        			logger.debug("Try to validate the signature with the configured primary certificate");
        		}
                signableToken.validateSignature(primaryCert);
            } catch (SAML2Exception e) {
                if (logger.isDebugEnabled()) {
                	logger.debug("Signature validation with the configured primary certificate failed. Details: {}", e.getMessage());
                }
                if (secondaryCert == null) {
                	if (logger.isDebugEnabled()) {
                		logger.debug("There is not configured secondary certificate, signature validation failed");
                	}
                	throw e;
                }
                else {
                	if (logger.isDebugEnabled()) {
                		logger.debug("There is configured secondary certificate, try to validate the signature with it.");
                	}
                	// A failure here propagates as the secondary's exception, so the primary's
                	// failure is visible only in the debug log above.
                	signableToken.validateSignature(secondaryCert);
                }
            }
        } 
        else {
        	if (logger.isDebugEnabled()) {
        		logger.debug("Primary certificate for signature validation is not configured or it is missing in the keystore. "
        				+ "Try to validate the signature with the configured secondary certificate.");
        	}
        	// Reached only when the primary certificate is null and the secondary is not, as
        	// guaranteed by the first check.
        	signableToken.validateSignature(secondaryCert);
        }
		
	}

	private boolean isTrusted(X509Certificate certificate, String viewName, String provider) {
		return false;
	}
	
}
