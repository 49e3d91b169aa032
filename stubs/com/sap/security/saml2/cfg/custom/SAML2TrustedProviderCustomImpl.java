// Stand-in for the trusted provider bean base: what trusted IdP and trusted SP beans share.
package com.sap.security.saml2.cfg.custom;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import com.sap.security.saml2.cfg.enums.DigestAlgorithm;
import com.sap.security.saml2.cfg.enums.EncryptionAlgorithm;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedProvider;

/**
 * Trusted provider bean base. Defaults: SHA-256 digests, every signature option ALWAYS, no default
 * name ID format, logout subjects not required encrypted, no endpoints.
 */
public abstract class SAML2TrustedProviderCustomImpl implements SAML2TrustedProvider {

	private final String name;
	private Certificate certificateForSignature;
	private Certificate secondaryCertificateForSignature;
	private PublicKey publicKeyForEncryption;
	private DigestAlgorithm digestAlgorithm = DigestAlgorithm.SHA256;
	private EncryptionAlgorithm encryptionAlgorithm = EncryptionAlgorithm.AES256;
	private SAML2NameIdFormat defaultNameIdFormat;
	private SignatureOption toSignArtifactResolutionMessages = SignatureOption.ALWAYS;
	private SignatureOption toRequireSignedArtifactResolutionMessages = SignatureOption.ALWAYS;
	private SignatureOption toSignSingleLogoutMessages = SignatureOption.ALWAYS;
	private SignatureOption toRequireSignedSingleLogoutMessages = SignatureOption.ALWAYS;
	private boolean toRequireEncryptedSingleLogoutSubject;
	private final List<SAML2EndpointCustomImpl> artifactResolutionEndpoints = new ArrayList<SAML2EndpointCustomImpl>();
	private final List<SAML2EndpointCustomImpl> singleLogoutEndpoints = new ArrayList<SAML2EndpointCustomImpl>();

	/** Creates the provider with its name (entity ID), signature certificate and encryption certificate (each may be null). */
	protected SAML2TrustedProviderCustomImpl(String name, Certificate certificateForSignature,
			Certificate certificateForEncryption) {
		this.name = name;
		this.certificateForSignature = certificateForSignature;
		this.publicKeyForEncryption = certificateForEncryption == null ? null : certificateForEncryption.getPublicKey();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Certificate getCertificateForSignature() {
		return certificateForSignature;
	}

	@Override
	public Certificate getSecondaryCertificateForSignature() {
		return secondaryCertificateForSignature;
	}

	@Override
	public PublicKey getPublicKeyForEncryption() {
		return publicKeyForEncryption;
	}

	@Override
	public EncryptionAlgorithm getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}

	@Override
	public DigestAlgorithm getDigestAlgorithm() {
		return digestAlgorithm;
	}

	@Override
	public SAML2NameIdFormat getDefaultNameIdFormat() {
		return defaultNameIdFormat;
	}

	@Override
	public SAML2Endpoint getArtifactResolutionEndpoint(int index) {
		return SAML2EndpointCustomImpl.withIndex(artifactResolutionEndpoints, index);
	}

	@Override
	public List<SAML2Endpoint> getSingleLogoutEndpoints(SAML2Binding binding) {
		return SAML2EndpointCustomImpl.withBinding(singleLogoutEndpoints, binding);
	}

	@Override
	public SAML2Endpoint getDefaultSingleLogoutEndpoint() {
		return SAML2EndpointCustomImpl.defaultOf(singleLogoutEndpoints);
	}

	@Override
	public SignatureOption isToSignArtifactResolutionMessages() {
		return toSignArtifactResolutionMessages;
	}

	@Override
	public SignatureOption isToRequireSignedArtifactResolutionMessages() {
		return toRequireSignedArtifactResolutionMessages;
	}

	@Override
	public SignatureOption isToSignSingleLogoutMessages() {
		return toSignSingleLogoutMessages;
	}

	@Override
	public SignatureOption isToRequireSignedSingleLogoutMessages() {
		return toRequireSignedSingleLogoutMessages;
	}

	@Override
	public boolean isToRequireEncryptedSingleLogoutSubject() {
		return toRequireEncryptedSingleLogoutSubject;
	}

	/** Sets the signature certificate. */
	public void setCertificateForSignature(Certificate certificate) {
		this.certificateForSignature = certificate;
	}

	/** Sets the secondary signature certificate. */
	public void setSecondaryCertificateForSignature(Certificate certificate) {
		this.secondaryCertificateForSignature = certificate;
	}

	/** Sets the encryption key. */
	public void setPublicKeyForEncryption(PublicKey publicKey) {
		this.publicKeyForEncryption = publicKey;
	}

	/** Sets the block cipher for encrypting for it. */
	public void setEncryptionAlgorithm(EncryptionAlgorithm encryptionAlgorithm) {
		this.encryptionAlgorithm = encryptionAlgorithm;
	}

	/** Sets the digest algorithm. */
	public void setDigestAlgorithm(DigestAlgorithm digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	/** Sets the default name ID format. */
	public void setDefaultNameIdFormat(SAML2NameIdFormat format) {
		this.defaultNameIdFormat = format;
	}

	/** Sets when artifact resolution messages to it are signed. */
	public void setToSignArtifactResolutionMessages(SignatureOption option) {
		this.toSignArtifactResolutionMessages = option;
	}

	/** Sets when artifact resolution messages from it must be signed. */
	public void setToRequireSignedArtifactResolutionMessages(SignatureOption option) {
		this.toRequireSignedArtifactResolutionMessages = option;
	}

	/** Sets when single logout messages to it are signed. */
	public void setToSignSingleLogoutMessages(SignatureOption option) {
		this.toSignSingleLogoutMessages = option;
	}

	/** Sets when single logout messages from it must be signed. */
	public void setToRequireSignedSingleLogoutMessages(SignatureOption option) {
		this.toRequireSignedSingleLogoutMessages = option;
	}

	/** Sets whether logout request subjects from it must be encrypted. */
	public void setToRequireEncryptedSingleLogoutSubject(boolean required) {
		this.toRequireEncryptedSingleLogoutSubject = required;
	}

	/** Adds an artifact resolution endpoint (found by its index). */
	public void addArtifactResolutionEndpoint(SAML2EndpointCustomImpl endpoint) {
		artifactResolutionEndpoints.add(endpoint);
	}

	/** Adds a single logout endpoint. */
	public void addSingleLogoutEndpoint(SAML2EndpointCustomImpl endpoint) {
		singleLogoutEndpoints.add(endpoint);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + name + "]";
	}
}
