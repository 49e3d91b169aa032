// Stand-in for the local Service Provider bean.
package com.sap.security.saml2.cfg.custom;

import java.security.PrivateKey;
import java.security.cert.Certificate;

import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;

/** Local Service Provider bean. Defaults: no affiliation, SP- and IdP-initiated SSO both accepted. */
public class SAML2LocalSPCustomImpl extends SAML2LocalProviderCustomImpl implements SAML2LocalSP {

	private String affiliation;
	private boolean idpInitiatedSSOEnabled = true;
	private boolean spInitiatedSSOEnabled = true;

	/** Creates the SP with its name (entity ID), its key (for signing and decrypting) and the key's certificate. */
	public SAML2LocalSPCustomImpl(String name, PrivateKey privateKey, Certificate certificate) {
		super(name, privateKey, certificate);
	}

	@Override
	public String getAffiliation() {
		return affiliation;
	}

	@Override
	public boolean isIdPInitiatedSSOEnabled() {
		return idpInitiatedSSOEnabled;
	}

	@Override
	public boolean isSPInitiatedSSOEnabled() {
		return spInitiatedSSOEnabled;
	}

	/** Sets the affiliation of persistent name IDs. */
	public void setAffiliation(String affiliation) {
		this.affiliation = affiliation;
	}

	/** Sets whether unsolicited responses are accepted. */
	public void setIdPInitiatedSSOEnabled(boolean enabled) {
		this.idpInitiatedSSOEnabled = enabled;
	}

	/** Sets whether responses to own requests are accepted. */
	public void setSPInitiatedSSOEnabled(boolean enabled) {
		this.spInitiatedSSOEnabled = enabled;
	}
}
