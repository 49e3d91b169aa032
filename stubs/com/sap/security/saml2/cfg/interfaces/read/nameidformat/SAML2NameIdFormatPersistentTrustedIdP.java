// Stand-in for the persistent name ID format settings of a trusted IdP: the AllowCreate flag.
package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

/** Settings of the persistent name ID format towards a trusted Identity Provider. */
public interface SAML2NameIdFormatPersistentTrustedIdP {

	/** Tells whether the IdP may create a new identifier (AllowCreate). */
	boolean isAllowCreate();
}
