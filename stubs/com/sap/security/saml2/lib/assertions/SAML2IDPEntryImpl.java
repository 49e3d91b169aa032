// Stand-in for the token library's IDPEntry implementation.
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2IDPEntry;

/** IDPEntry of an IDPList. */
public class SAML2IDPEntryImpl implements SAML2IDPEntry {

	private final String providerID;
	private String name;
	private String location;

	/** Creates an entry for the given ProviderID. */
	public SAML2IDPEntryImpl(String providerID) {
		this.providerID = providerID;
	}

	@Override
	public String getProviderID() {
		return providerID;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getLocation() {
		return location;
	}

	@Override
	public void setLocation(String location) {
		this.location = location;
	}
}
