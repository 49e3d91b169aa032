// Stand-in for the local provider interface: name, keys, time tolerances and authentication contexts.
package com.sap.security.saml2.cfg.interfaces.read;

import java.security.PrivateKey;
import java.security.cert.Certificate;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;

/** A local provider (Service Provider or Identity Provider). */
public interface SAML2LocalProvider {

	/** Returns the provider name (entity ID). */
	String getName();

	/** Returns the signing key. */
	PrivateKey getPrivateKeyForSignature() throws SAML2ConfigurationException;

	/** Returns the certificate of the signing key. */
	Certificate getCertificateForSignature() throws SAML2ConfigurationException;

	/** Returns the key for decrypting what is encrypted for this provider. */
	PrivateKey getPrivateKeyForEncryption() throws SAML2ConfigurationException;

	/** Tells whether the certificate goes into the signature's KeyInfo. */
	boolean isToIncludeCertInSignature();

	/** Returns the tolerated clock skew in seconds. */
	int getClockSkewToleranceInSeconds();

	/** Returns how many minutes an IssueInstant may lie in the past. */
	int getIssueInstantValidityNotBeforeInMinutes();

	/** Returns how many minutes an IssueInstant may lie in the future. */
	int getIssueInstantValidityNotAfterInMinutes();

	/** Returns the authentication context with the given name, or <code>null</code>. */
	SAML2CfgAuthenticationContext getAuthenticationContextByName(String name);

	/** Returns the authentication context with the given alias, or <code>null</code>. */
	SAML2CfgAuthenticationContext getAuthenticationContextByAlias(String alias);
}
