// Stand-in for the trusted Identity Provider interface, as a Service Provider sees it.
package com.sap.security.saml2.cfg.interfaces.read;

import java.util.List;

import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.ResponseRequirementType;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatPersistentTrustedIdP;

/** A trusted Identity Provider. */
public interface SAML2TrustedIdP extends SAML2TrustedProvider {

	/** Tells whether the IdP may be used. */
	boolean isEnabled();

	/** Returns its single sign-on endpoints with the given binding (all if <code>null</code>). */
	List<SAML2Endpoint> getSingleSignOnEndpoints(SAML2Binding binding);

	/** Returns its default single sign-on endpoint (flagged default, else the first), or <code>null</code>. */
	SAML2Endpoint getDefaultSingleSignOnEndpoint();

	/** Returns the names of the authentication contexts to request. */
	List<String> getAuthenticationContextNames();

	/** Returns the persistent name ID format settings, or <code>null</code>. */
	SAML2NameIdFormatPersistentTrustedIdP getNameIdFormatPersistent();

	/** Returns which parts of its responses must be encrypted, or <code>null</code> for none. */
	EncryptionOption getRequiredEncryptedAuthnResponseElements();

	/** Returns how AuthnRequests name the Assertion Consumer Service. */
	ResponseRequirementType getResponseRequirementType();

	/** Returns the AssertionConsumerServiceIndex to request (negative: none). */
	int getResponseRequirementAssertionConsumerIndex();

	/** Returns the AssertionConsumerServiceURL to request, or <code>null</code>. */
	String getResponseRequirementAssertionConsumerURL();

	/** Returns the ProtocolBinding to request, or <code>null</code>. */
	SAML2Binding getResponseRequirementBinding();

	/** Tells when AuthnRequests to it are signed. */
	SignatureOption isToSignAuthnRequests();

	/** Tells when its responses must be signed. */
	SignatureOption isToRequireSignedAuthnResponses();

	/** Tells when its assertions must be signed. */
	SignatureOption isToRequireSignedAssertions();
}
