package com.sap.security.saml2.commons.interfaces.services;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 * Interface for the component responsible for creating and removing SSO2 logon ticket from the logged subject.
 * 
 */
public interface SSO2Service {
	
	/**
	 * Parameters mirror a JAAS LoginModule: subject, callback handler, shared state and options,
	 * with failures as LoginException.
	 */
	void createLogonTicket(Subject subject, CallbackHandler handler, Map sharedState, Map options) throws LoginException;
	
	void removeLogonTicket(Subject subject, CallbackHandler handler, Map sharedState, Map options) throws LoginException;
	
	boolean isLogonTicketInSubject();
	
}
