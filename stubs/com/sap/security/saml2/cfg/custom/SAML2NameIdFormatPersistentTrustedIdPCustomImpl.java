// Stand-in for the persistent name ID format settings bean.
package com.sap.security.saml2.cfg.custom;

import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatPersistentTrustedIdP;

/** Persistent name ID format settings bean. */
public class SAML2NameIdFormatPersistentTrustedIdPCustomImpl implements SAML2NameIdFormatPersistentTrustedIdP {

	private final boolean allowCreate;

	/** Creates the settings with the AllowCreate flag. */
	public SAML2NameIdFormatPersistentTrustedIdPCustomImpl(boolean allowCreate) {
		this.allowCreate = allowCreate;
	}

	@Override
	public boolean isAllowCreate() {
		return allowCreate;
	}
}
