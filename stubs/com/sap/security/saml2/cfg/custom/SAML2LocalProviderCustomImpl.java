// Stand-in for the local provider bean base: what local SP and local IdP beans share.
package com.sap.security.saml2.cfg.custom;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgAuthenticationContext;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;

/**
 * Local provider bean base. Defaults: the signing key also decrypts, no certificate in signatures,
 * clock skew 0 s, IssueInstant valid 5 minutes back and ahead, no authentication contexts.
 */
public abstract class SAML2LocalProviderCustomImpl implements SAML2LocalProvider {

	private final String name;
	private PrivateKey privateKeyForSignature;
	private Certificate certificateForSignature;
	private PrivateKey privateKeyForEncryption;
	private boolean includeCertInSignature;
	private int clockSkewToleranceInSeconds;
	private int issueInstantValidityNotBeforeInMinutes = 5;
	private int issueInstantValidityNotAfterInMinutes = 5;
	private final List<SAML2CfgAuthenticationContext> authenticationContexts = new ArrayList<SAML2CfgAuthenticationContext>();

	/** Creates the provider with its name, its key (for signing and decrypting) and the key's certificate. */
	protected SAML2LocalProviderCustomImpl(String name, PrivateKey privateKey, Certificate certificate) {
		this.name = name;
		this.privateKeyForSignature = privateKey;
		this.privateKeyForEncryption = privateKey;
		this.certificateForSignature = certificate;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public PrivateKey getPrivateKeyForSignature() {
		return privateKeyForSignature;
	}

	@Override
	public Certificate getCertificateForSignature() {
		return certificateForSignature;
	}

	@Override
	public PrivateKey getPrivateKeyForEncryption() {
		return privateKeyForEncryption;
	}

	@Override
	public boolean isToIncludeCertInSignature() {
		return includeCertInSignature;
	}

	@Override
	public int getClockSkewToleranceInSeconds() {
		return clockSkewToleranceInSeconds;
	}

	@Override
	public int getIssueInstantValidityNotBeforeInMinutes() {
		return issueInstantValidityNotBeforeInMinutes;
	}

	@Override
	public int getIssueInstantValidityNotAfterInMinutes() {
		return issueInstantValidityNotAfterInMinutes;
	}

	@Override
	public SAML2CfgAuthenticationContext getAuthenticationContextByName(String contextName) {
		for (SAML2CfgAuthenticationContext context : authenticationContexts) {
			if (context.getName().equals(contextName)) {
				return context;
			}
		}
		return null;
	}

	@Override
	public SAML2CfgAuthenticationContext getAuthenticationContextByAlias(String alias) {
		for (SAML2CfgAuthenticationContext context : authenticationContexts) {
			if (context.getAlias() != null && context.getAlias().equals(alias)) {
				return context;
			}
		}
		return null;
	}

	/** Sets the signing key. */
	public void setPrivateKeyForSignature(PrivateKey privateKeyForSignature) {
		this.privateKeyForSignature = privateKeyForSignature;
	}

	/** Sets the certificate of the signing key. */
	public void setCertificateForSignature(Certificate certificateForSignature) {
		this.certificateForSignature = certificateForSignature;
	}

	/** Sets the decryption key. */
	public void setPrivateKeyForEncryption(PrivateKey privateKeyForEncryption) {
		this.privateKeyForEncryption = privateKeyForEncryption;
	}

	/** Sets whether signatures carry the certificate. */
	public void setToIncludeCertInSignature(boolean includeCertInSignature) {
		this.includeCertInSignature = includeCertInSignature;
	}

	/** Sets the tolerated clock skew in seconds. */
	public void setClockSkewToleranceInSeconds(int seconds) {
		this.clockSkewToleranceInSeconds = seconds;
	}

	/** Sets how many minutes an IssueInstant may lie in the past. */
	public void setIssueInstantValidityNotBeforeInMinutes(int minutes) {
		this.issueInstantValidityNotBeforeInMinutes = minutes;
	}

	/** Sets how many minutes an IssueInstant may lie in the future. */
	public void setIssueInstantValidityNotAfterInMinutes(int minutes) {
		this.issueInstantValidityNotAfterInMinutes = minutes;
	}

	/** Adds an authentication context. */
	public void addAuthenticationContext(SAML2CfgAuthenticationContext context) {
		authenticationContexts.add(context);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + name + "]";
	}
}
