// Stand-in for the token library's IDPList implementation.
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2IDPEntry;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2IDPList;

import java.util.List;

/** IDPList of a Scoping. */
public class SAML2IDPListImpl implements SAML2IDPList {

	private List<SAML2IDPEntry> idpEntries;
	private String getComplete;

	@Override
	public List<SAML2IDPEntry> getIdPEntries() {
		return idpEntries;
	}

	@Override
	public void setIdPEntries(List<SAML2IDPEntry> idpEntries) {
		this.idpEntries = idpEntries;
	}

	@Override
	public String getGetComplete() {
		return getComplete;
	}

	@Override
	public void setGetComplete(String getComplete) {
		this.getComplete = getComplete;
	}
}
