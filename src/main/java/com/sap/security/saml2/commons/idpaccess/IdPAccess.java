/*
 * Declares identity provider operations that log out service providers, either all of them or
 * those for one session id, and that check for or log out proxied sessions for a collection of ids
 * under a configuration.
 */
package com.sap.security.saml2.commons.idpaccess;

import com.sap.security.saml2.cfg.interfaces.SAML2Config;

import java.util.Collection;

/**
 * Interface for SAML 2.0 Identity Provider
 *
 */
public interface IdPAccess {
	
	public void logoutServiceProviders();

	public void logoutServiceProviders(String sId);

	public boolean hasProxiedSessions(Collection<String> ids, SAML2Config config);

	public boolean logoutProxiedSessions(Collection<String> ids, SAML2Config config);
}
