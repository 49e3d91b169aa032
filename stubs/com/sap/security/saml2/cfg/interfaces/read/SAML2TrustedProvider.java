// Stand-in for the trusted provider interface: what both trusted IdPs and trusted SPs have.
package com.sap.security.saml2.cfg.interfaces.read;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.List;

import com.sap.security.saml2.cfg.enums.DigestAlgorithm;
import com.sap.security.saml2.cfg.enums.EncryptionAlgorithm;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;

/** A remote provider this side trusts. */
public interface SAML2TrustedProvider {

	/** Returns the provider name (entity ID). */
	String getName();

	/** Returns the certificate its signatures are checked with. */
	Certificate getCertificateForSignature() throws SAML2ConfigurationException;

	/** Returns a second certificate its signatures are checked with (key rollover), or <code>null</code>. */
	Certificate getSecondaryCertificateForSignature() throws SAML2ConfigurationException;

	/** Returns the key to encrypt for this provider, or <code>null</code>. */
	PublicKey getPublicKeyForEncryption() throws SAML2ConfigurationException;

	/** Returns the block cipher for encrypting for it. */
	EncryptionAlgorithm getEncryptionAlgorithm();

	/** Returns the digest algorithm of signatures sent to it. */
	DigestAlgorithm getDigestAlgorithm();

	/** Returns the default name ID format, or <code>null</code>. */
	SAML2NameIdFormat getDefaultNameIdFormat();

	/** Returns its artifact resolution endpoint with the given index, or <code>null</code>. */
	SAML2Endpoint getArtifactResolutionEndpoint(int index);

	/** Returns its single logout endpoints with the given binding (all if <code>null</code>). */
	List<SAML2Endpoint> getSingleLogoutEndpoints(SAML2Binding binding);

	/** Returns its default single logout endpoint (flagged default, else the first), or <code>null</code>. */
	SAML2Endpoint getDefaultSingleLogoutEndpoint();

	/** Tells when artifact resolution messages to it are signed. */
	SignatureOption isToSignArtifactResolutionMessages();

	/** Tells when artifact resolution messages from it must be signed. */
	SignatureOption isToRequireSignedArtifactResolutionMessages();

	/** Tells when single logout messages to it are signed. */
	SignatureOption isToSignSingleLogoutMessages();

	/** Tells when single logout messages from it must be signed. */
	SignatureOption isToRequireSignedSingleLogoutMessages();

	/** Tells whether the subject of logout requests from it must be encrypted. */
	boolean isToRequireEncryptedSingleLogoutSubject();
}
