// Stand-in for the signature option enum: when a message is to be signed or required to be signed.
package com.sap.security.saml2.cfg.enums;

/** When a SAML2 message is signed, or required to be signed. */
public enum SignatureOption {
	/** Always. */
	ALWAYS,
	/** Only for messages sent through the user agent (front channel). */
	FRONT_CHANNEL_ONLY,
	/** Never. */
	NEVER
}
