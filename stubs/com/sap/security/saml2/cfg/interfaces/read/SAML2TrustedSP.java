// Stand-in for the trusted Service Provider interface, as an Identity Provider sees it.
package com.sap.security.saml2.cfg.interfaces.read;

import java.util.Collection;

import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SignatureOption;

/** A trusted Service Provider. */
public interface SAML2TrustedSP extends SAML2TrustedProvider {

	/** Returns all its Assertion Consumer Service endpoints. */
	Collection<SAML2Endpoint> getACSEndpoints();

	/** Returns its Assertion Consumer Service endpoints with the given binding (all if <code>null</code>). */
	Collection<SAML2Endpoint> getAssertionConsumerEndpoints(SAML2Binding binding);

	/** Returns its Assertion Consumer Service endpoint with the given index, or <code>null</code>. */
	SAML2Endpoint getAssertionConsumerEndpoint(int index);

	/** Returns its default Assertion Consumer Service endpoint (flagged default, else the first), or <code>null</code>. */
	SAML2Endpoint getDefaultAssertionConsumerEndpoint();

	/** Returns which parts of responses to it are encrypted, or <code>null</code> for none. */
	EncryptionOption getAuthnResponseElementsToEncrypt();

	/** Tells when its AuthnRequests must be signed. */
	SignatureOption isToRequireSignedAuthnRequests();

	/** Tells when assertions to it are signed. */
	SignatureOption isToSignAssertions();

	/** Tells when responses to it are signed. */
	SignatureOption isToSignAuthnResponses();
}
