package com.sap.security.saml2.commons.interfaces.services;

import com.sap.security.saml2.commons.SAML2Principal;

/**
 * Common Services to support the handling of the SAML requests 
 *
 */
public interface CommonServices {
	
	public SAML2Principal getSAML2Principal();
	
	public String getRedirectURLParameterName();
	
	public String getAuthenticationCategoryName();
	
	public String getLogoutPage();
	
	/**
	 * Takes the user ID, so the answer may differ per user; the adapter here returns true for all.
	 */
	public boolean shouldIssueTokensToBackendSystems(String userID);
	
}
