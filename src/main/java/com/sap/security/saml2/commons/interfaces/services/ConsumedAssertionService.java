package com.sap.security.saml2.commons.interfaces.services;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.exceptions.SAML2AlreadyConsumedException;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;

import java.util.Date;

/**
 * Interface to the service for checking if the assertion has been consumed
 *
 */
public interface ConsumedAssertionService {

	boolean isAlreadyConsumed(SAML2Assertion toBeChecked) throws SAML2Exception;
	
	/**
	 * The parameter name says clock skew is already added to the date; a repeat consume raises
	 * SAML2AlreadyConsumedException.
	 */
	void consume(SAML2Assertion toBeConsumed, Date subjectConfirmationNotAfterWithClockSkew) throws SAML2AlreadyConsumedException, SAML2Exception;
	
}
