// Stand-in for the trusted Identity Provider bean.
package com.sap.security.saml2.cfg.custom;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.ResponseRequirementType;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatPersistentTrustedIdP;

/**
 * Trusted Identity Provider bean. Defaults: enabled, signature options ALWAYS, nothing required
 * encrypted, response requirement NONE (index -1), no authentication contexts, no endpoints.
 */
public class SAML2TrustedIdPCustomImpl extends SAML2TrustedProviderCustomImpl implements SAML2TrustedIdP {

	private boolean enabled = true;
	private final List<SAML2EndpointCustomImpl> singleSignOnEndpoints = new ArrayList<SAML2EndpointCustomImpl>();
	private final List<String> authenticationContextNames = new ArrayList<String>();
	private SAML2NameIdFormatPersistentTrustedIdP nameIdFormatPersistent;
	private EncryptionOption requiredEncryptedAuthnResponseElements;
	private ResponseRequirementType responseRequirementType = ResponseRequirementType.NONE;
	private int responseRequirementAssertionConsumerIndex = -1;
	private String responseRequirementAssertionConsumerURL;
	private SAML2Binding responseRequirementBinding;
	private SignatureOption toSignAuthnRequests = SignatureOption.ALWAYS;
	private SignatureOption toRequireSignedAuthnResponses = SignatureOption.ALWAYS;
	private SignatureOption toRequireSignedAssertions = SignatureOption.ALWAYS;

	/** Creates the IdP with its name (entity ID), signature certificate and encryption certificate (each may be null). */
	public SAML2TrustedIdPCustomImpl(String name, Certificate certificateForSignature, Certificate certificateForEncryption) {
		super(name, certificateForSignature, certificateForEncryption);
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public List<SAML2Endpoint> getSingleSignOnEndpoints(SAML2Binding binding) {
		return SAML2EndpointCustomImpl.withBinding(singleSignOnEndpoints, binding);
	}

	@Override
	public SAML2Endpoint getDefaultSingleSignOnEndpoint() {
		return SAML2EndpointCustomImpl.defaultOf(singleSignOnEndpoints);
	}

	@Override
	public List<String> getAuthenticationContextNames() {
		return authenticationContextNames;
	}

	@Override
	public SAML2NameIdFormatPersistentTrustedIdP getNameIdFormatPersistent() {
		return nameIdFormatPersistent;
	}

	@Override
	public EncryptionOption getRequiredEncryptedAuthnResponseElements() {
		return requiredEncryptedAuthnResponseElements;
	}

	@Override
	public ResponseRequirementType getResponseRequirementType() {
		return responseRequirementType;
	}

	@Override
	public int getResponseRequirementAssertionConsumerIndex() {
		return responseRequirementAssertionConsumerIndex;
	}

	@Override
	public String getResponseRequirementAssertionConsumerURL() {
		return responseRequirementAssertionConsumerURL;
	}

	@Override
	public SAML2Binding getResponseRequirementBinding() {
		return responseRequirementBinding;
	}

	@Override
	public SignatureOption isToSignAuthnRequests() {
		return toSignAuthnRequests;
	}

	@Override
	public SignatureOption isToRequireSignedAuthnResponses() {
		return toRequireSignedAuthnResponses;
	}

	@Override
	public SignatureOption isToRequireSignedAssertions() {
		return toRequireSignedAssertions;
	}

	/** Sets whether the IdP may be used. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Adds a single sign-on endpoint. */
	public void addSingleSignOnEndpoint(SAML2EndpointCustomImpl endpoint) {
		singleSignOnEndpoints.add(endpoint);
	}

	/** Adds the name of an authentication context to request. */
	public void addAuthenticationContextName(String contextName) {
		authenticationContextNames.add(contextName);
	}

	/** Sets the persistent name ID format settings. */
	public void setNameIdFormatPersistent(SAML2NameIdFormatPersistentTrustedIdP settings) {
		this.nameIdFormatPersistent = settings;
	}

	/** Sets which parts of its responses must be encrypted (<code>null</code>: none). */
	public void setRequiredEncryptedAuthnResponseElements(EncryptionOption option) {
		this.requiredEncryptedAuthnResponseElements = option;
	}

	/** Sets how AuthnRequests name the Assertion Consumer Service. */
	public void setResponseRequirementType(ResponseRequirementType type) {
		this.responseRequirementType = type;
	}

	/** Sets the AssertionConsumerServiceIndex to request. */
	public void setResponseRequirementAssertionConsumerIndex(int index) {
		this.responseRequirementAssertionConsumerIndex = index;
	}

	/** Sets the AssertionConsumerServiceURL to request. */
	public void setResponseRequirementAssertionConsumerURL(String url) {
		this.responseRequirementAssertionConsumerURL = url;
	}

	/** Sets the ProtocolBinding to request. */
	public void setResponseRequirementBinding(SAML2Binding binding) {
		this.responseRequirementBinding = binding;
	}

	/** Sets when AuthnRequests to it are signed. */
	public void setToSignAuthnRequests(SignatureOption option) {
		this.toSignAuthnRequests = option;
	}

	/** Sets when its responses must be signed. */
	public void setToRequireSignedAuthnResponses(SignatureOption option) {
		this.toRequireSignedAuthnResponses = option;
	}

	/** Sets when its assertions must be signed. */
	public void setToRequireSignedAssertions(SignatureOption option) {
		this.toRequireSignedAssertions = option;
	}
}
