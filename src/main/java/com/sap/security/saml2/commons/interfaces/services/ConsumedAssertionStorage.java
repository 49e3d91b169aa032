/*
 * Declares a store with an init and destroy lifecycle that records assertion ids per identity
 * provider name, so a repeated assertion can be detected.
 */
package com.sap.security.saml2.commons.interfaces.services;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.exceptions.SAML2AlreadyConsumedException;

import java.util.Date;

/**
 * Interface for persistence layer to keep or check consumed assertion
 *
 */
public interface ConsumedAssertionStorage {

	public void init() throws SAML2ConfigurationException, SAML2Exception;

	public void destroy();
	
	public boolean isAlreadyConsumed(String idpName, String toBeChecked) throws SAML2Exception;
	
	/**
	 * The date argument gives how long the consumed entry must be kept, and a duplicate is
	 * reported by throwing SAML2AlreadyConsumedException.
	 */
	public void consume(String idpName, String toBeConsumed, Date subjectConfirmationNotAfterWithClockSkew) throws SAML2AlreadyConsumedException, SAML2Exception;
	
}
