// Stand-in for the trusted Service Provider bean.
package com.sap.security.saml2.cfg.custom;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;

/**
 * Trusted Service Provider bean. Defaults: signature options ALWAYS, nothing encrypted (AES-256 when
 * something is), no Assertion Consumer Service endpoints.
 */
public class SAML2TrustedSPCustomImpl extends SAML2TrustedProviderCustomImpl implements SAML2TrustedSP {

	private final List<SAML2EndpointCustomImpl> assertionConsumerEndpoints = new ArrayList<SAML2EndpointCustomImpl>();
	private EncryptionOption authnResponseElementsToEncrypt;
	private SignatureOption toRequireSignedAuthnRequests = SignatureOption.ALWAYS;
	private SignatureOption toSignAssertions = SignatureOption.ALWAYS;
	private SignatureOption toSignAuthnResponses = SignatureOption.ALWAYS;

	/** Creates the SP with its name (entity ID), signature certificate and encryption certificate (each may be null). */
	public SAML2TrustedSPCustomImpl(String name, Certificate certificateForSignature, Certificate certificateForEncryption) {
		super(name, certificateForSignature, certificateForEncryption);
	}

	@Override
	public Collection<SAML2Endpoint> getACSEndpoints() {
		return SAML2EndpointCustomImpl.withBinding(assertionConsumerEndpoints, null);
	}

	@Override
	public Collection<SAML2Endpoint> getAssertionConsumerEndpoints(SAML2Binding binding) {
		return SAML2EndpointCustomImpl.withBinding(assertionConsumerEndpoints, binding);
	}

	@Override
	public SAML2Endpoint getAssertionConsumerEndpoint(int index) {
		return SAML2EndpointCustomImpl.withIndex(assertionConsumerEndpoints, index);
	}

	@Override
	public SAML2Endpoint getDefaultAssertionConsumerEndpoint() {
		return SAML2EndpointCustomImpl.defaultOf(assertionConsumerEndpoints);
	}

	@Override
	public EncryptionOption getAuthnResponseElementsToEncrypt() {
		return authnResponseElementsToEncrypt;
	}

	@Override
	public SignatureOption isToRequireSignedAuthnRequests() {
		return toRequireSignedAuthnRequests;
	}

	@Override
	public SignatureOption isToSignAssertions() {
		return toSignAssertions;
	}

	@Override
	public SignatureOption isToSignAuthnResponses() {
		return toSignAuthnResponses;
	}

	/** Adds an Assertion Consumer Service endpoint (found by its index). */
	public void addAssertionConsumerEndpoint(SAML2EndpointCustomImpl endpoint) {
		assertionConsumerEndpoints.add(endpoint);
	}

	/** Sets which parts of responses to it are encrypted (<code>null</code>: none). */
	public void setAuthnResponseElementsToEncrypt(EncryptionOption option) {
		this.authnResponseElementsToEncrypt = option;
	}

	/** Sets when its AuthnRequests must be signed. */
	public void setToRequireSignedAuthnRequests(SignatureOption option) {
		this.toRequireSignedAuthnRequests = option;
	}

	/** Sets when assertions to it are signed. */
	public void setToSignAssertions(SignatureOption option) {
		this.toSignAssertions = option;
	}

	/** Sets when responses to it are signed. */
	public void setToSignAuthnResponses(SignatureOption option) {
		this.toSignAuthnResponses = option;
	}
}
