/*
 * Implements the logon ticket service with no effect: creating and removing tickets change
 * nothing, and a ticket is never reported as present.
 */
package com.sap.security.saml2.commons.ljsadapters;

import com.sap.security.saml2.commons.interfaces.services.SSO2Service;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 * Dummy modification of the original implementation of the class
 *
 */
public class SSO2ServiceLJSAdapter implements SSO2Service {

	/**
	 * Returns without touching the subject or the shared state, and never throws LoginException.
	 */
	@Override
	public void createLogonTicket(Subject subject, CallbackHandler handler, Map sharedState, Map options) throws LoginException {
	}

	@Override
	public boolean isLogonTicketInSubject() {
		// Always false, since createLogonTicket never adds a ticket.
		return false;
	}

	@Override
	public void removeLogonTicket(Subject subject, CallbackHandler handler, Map sharedState, Map options) throws LoginException {
	}

}
