// Stand-in for the token library's AuthnRequest: the SAML 2.0 authentication request.
package com.sap.security.saml2.lib.interfaces.protocols;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2Scoping;

import java.util.List;

/** A SAML 2.0 samlp:AuthnRequest. */
public interface SAML2AuthRequest extends SAML2RequestBase {

	/** Returns the AssertionConsumerServiceIndex, or null. */
	Integer getAssertionConsumerServiceIndex();

	/** Sets the AssertionConsumerServiceIndex. */
	void setAssertionConsumerServiceIndex(Integer index);

	/** Returns the AssertionConsumerServiceURL, or null. */
	String getAssertionConsumerServiceURL();

	/** Sets the AssertionConsumerServiceURL. */
	void setAssertionConsumerServiceURL(String url);

	/** Returns the ProtocolBinding URI, or null. */
	String getProtocolBinding();

	/** Sets the ProtocolBinding URI. */
	void setProtocolBinding(String binding);

	/** Returns ForceAuthn. */
	boolean isForceAuthn();

	/** Sets ForceAuthn. */
	void setForceAuthn(boolean forceAuthn);

	/** Returns IsPassive. */
	boolean isPassive();

	/** Sets IsPassive. */
	void setPassive(boolean passive);

	/** Returns the NameIDPolicy Format, or null. */
	String getNameIDPolicyFormat();

	/** Sets the NameIDPolicy Format. */
	void setNameIDPolicyFormat(String format);

	/** Returns the NameIDPolicy SPNameQualifier, or null. */
	String getNameIDPolicySPNameQualifier();

	/** Sets the NameIDPolicy SPNameQualifier. */
	void setNameIDPolicySPNameQualifier(String spNameQualifier);

	/** Returns the NameIDPolicy AllowCreate. */
	boolean isNameIDPolicyAllowCreate();

	/** Sets the NameIDPolicy AllowCreate. */
	void setNameIDPolicyAllowCreate(boolean allowCreate);

	/** Returns the requested authentication context class references, or null. */
	List<String> getRequestedAuthnContextClassRefs();

	/** Sets the requested authentication context class references. */
	void setRequestedAuthnContextClassRefs(List<String> classRefs);

	/** Returns the Scoping, or null. */
	SAML2Scoping getScoping();

	/** Sets the Scoping. */
	void setScoping(SAML2Scoping scoping);
}
