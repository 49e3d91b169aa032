package com.sap.security.saml2.commons.interfaces.services;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedProvider;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.SAML2SignableToken;

/**
 * Interface for the service which check the signature of the incoming or outgoing messages on 
 * several levels between trusted providers or between IdP and SP
 *
 */
public interface SAML2SignatureValidator {
	
	/**
	 * Returns nothing on success, so an invalid signature can only be reported by throwing one of
	 * the declared exceptions.
	 */
	void validateSignature(SAML2SignableToken toBeChecked, SAML2LocalProvider localProvider, SAML2TrustedProvider trustedProvider) throws SAML2Exception, SAML2ConfigurationException;

}
