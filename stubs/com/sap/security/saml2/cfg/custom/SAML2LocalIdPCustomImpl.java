// Stand-in for the local Identity Provider bean.
package com.sap.security.saml2.cfg.custom;

import java.security.PrivateKey;
import java.security.cert.Certificate;

import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;

/** Local Identity Provider bean. Defaults: assertions valid 5 minutes back and ahead, sessions of 3600 s. */
public class SAML2LocalIdPCustomImpl extends SAML2LocalProviderCustomImpl implements SAML2LocalIdP {

	private int assertionValidityNotBeforeInMinutes = 5;
	private int assertionValidityNotAfterInMinutes = 5;
	private int globalSessionLifetimeInSeconds = 3600;

	/** Creates the IdP with its name (entity ID), its key (for signing and decrypting) and the key's certificate. */
	public SAML2LocalIdPCustomImpl(String name, PrivateKey privateKey, Certificate certificate) {
		super(name, privateKey, certificate);
	}

	@Override
	public int getAssertionValidityNotBeforeInMinutes() {
		return assertionValidityNotBeforeInMinutes;
	}

	@Override
	public int getAssertionValidityNotAfterInMinutes() {
		return assertionValidityNotAfterInMinutes;
	}

	@Override
	public int getGlobalSessionLifetimeInSeconds() {
		return globalSessionLifetimeInSeconds;
	}

	/** Sets the minutes before the issue instant an assertion becomes valid. */
	public void setAssertionValidityNotBeforeInMinutes(int minutes) {
		this.assertionValidityNotBeforeInMinutes = minutes;
	}

	/** Sets the minutes after the issue instant an assertion expires. */
	public void setAssertionValidityNotAfterInMinutes(int minutes) {
		this.assertionValidityNotAfterInMinutes = minutes;
	}

	/** Sets the session lifetime in seconds. */
	public void setGlobalSessionLifetimeInSeconds(int seconds) {
		this.globalSessionLifetimeInSeconds = seconds;
	}
}
