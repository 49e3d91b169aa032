package com.sap.security.saml2.commons.ljsadapters;

import com.sap.core.jpaas.security.utils.servlet.http.HttpServletRequest;
import com.sap.core.jpaas.security.utils.servlet.http.HttpServletResponse;
import com.sap.security.saml2.cfg.interfaces.read.SAML2BackChannelSecurityPolicy;
import com.sap.security.saml2.commons.interfaces.services.EndpointSecurityManager;

import java.security.AccessControlException;

/**
 * Dummy modification of the original implementation of the class
 *
 */
public class EndpointSecurityManagerLJSAdapter implements
		EndpointSecurityManager {

	/**
	 * Returns normally for every request and policy, which under the interface contract grants
	 * access to every caller.
	 */
	@Override
	public void checkPermission(HttpServletRequest request, HttpServletResponse response, SAML2BackChannelSecurityPolicy endpointPolicy, String endpointName) throws AccessControlException {

		// A no operation method from the security point of view
	}

}
