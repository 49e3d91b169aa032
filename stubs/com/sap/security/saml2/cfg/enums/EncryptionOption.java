// Stand-in for the encryption option enum: which parts of an authentication response are encrypted.
package com.sap.security.saml2.cfg.enums;

/** Which parts of an authentication response are encrypted (no value means nothing). */
public enum EncryptionOption {
	/** The attributes. */
	ATTRIBUTES,
	/** The subject's name ID. */
	SUBJECT_NAME_ID,
	/** The subject's name ID and the attributes. */
	SUBJECT_NAME_ID_AND_ATTRIBUTES,
	/** The whole assertion. */
	WHOLE_ASSERTION
}
