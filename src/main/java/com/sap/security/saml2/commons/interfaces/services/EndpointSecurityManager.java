package com.sap.security.saml2.commons.interfaces.services;

import com.sap.core.jpaas.security.utils.servlet.http.HttpServletRequest;
import com.sap.core.jpaas.security.utils.servlet.http.HttpServletResponse;
import com.sap.security.saml2.cfg.interfaces.read.SAML2BackChannelSecurityPolicy;

import java.security.AccessControlException;

/**
 * A refusal can only come as AccessControlException, which is unchecked, so it propagates unless
 * caught; a normal return grants access.
 */
public interface EndpointSecurityManager {

	public static final String ENDPOINT_SECURITY_ACTION = "SOAP Endpoint Access";
	
	/**
	 * The concrete implementations of the method must either throw
	 * AccessControlException or return normally.
	 * 
	 * @param request Wrapper for the incoming request that triggers the call.
	 * @param response Wrapper for the outgoing response to the peer that initiates the call.
	 * @param endpointPolicy Object containing the client certificate DN-s that should be allowed to access the protected endpoint.
	 * @param endpointName Symbolic name for the allowed endpoint.
	 * @throws AccessControlException
	 */
	public void checkPermission(HttpServletRequest request, HttpServletResponse response, SAML2BackChannelSecurityPolicy endpointPolicy, String endpointName) throws AccessControlException;
	
}
