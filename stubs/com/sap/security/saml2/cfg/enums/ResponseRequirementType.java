// Stand-in for the response requirement enum: how an AuthnRequest tells the IdP where to send the response.
package com.sap.security.saml2.cfg.enums;

/** How an AuthnRequest names the Assertion Consumer Service the response goes to. */
public enum ResponseRequirementType {
	/** Nothing is named; the IdP uses its configured default. */
	NONE,
	/** AssertionConsumerServiceIndex. */
	INDEX,
	/** AssertionConsumerServiceURL and ProtocolBinding (each only when configured). */
	URL_AND_BINDING
}
