/*
 * Supplies fixed answers for the common services: a redirect parameter name, an authentication
 * category, a logout path, and permission to issue backend tokens for every user. Principal lookup
 * is not available.
 */
package com.sap.security.saml2.commons.ljsadapters;

import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.commons.interfaces.services.CommonServices;

/**
 * Dummy modification of the original implementation of the class
 *
 */
public class CommonServicesLJSAdapter implements CommonServices {

	public CommonServicesLJSAdapter() {
		super();
	}
	
	@Override
    public SAML2Principal getSAML2Principal() {
    	// Every call throws UnsupportedOperationException, so callers must not need a principal
    	// from this class.
    	throw new UnsupportedOperationException("This method is not supported yet!");
    }
    
    @Override
    public String getRedirectURLParameterName() {
    	return "redirectURL";
    }
    
    @Override
    public String getAuthenticationCategoryName() {
		return "Authentication";
	}
    
    @Override
    public String getLogoutPage() {
		return "/logout";
	}

	/**
	 * Returns true for any userID, including null.
	 */
	@Override
	public boolean shouldIssueTokensToBackendSystems(String userID) {
		// Presume that this is for all systems
		return true;
	}
}
