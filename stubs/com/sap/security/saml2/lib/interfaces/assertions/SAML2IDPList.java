// Stand-in for the token library's IDPList: the identity providers named in a Scoping.
package com.sap.security.saml2.lib.interfaces.assertions;

import java.util.List;

/** A SAML 2.0 samlp:IDPList. */
public interface SAML2IDPList {

	/** Returns the IDPEntry elements, or null. */
	List<SAML2IDPEntry> getIdPEntries();

	/** Sets the IDPEntry elements. */
	void setIdPEntries(List<SAML2IDPEntry> entries);

	/** Returns the GetComplete URI, or null. */
	String getGetComplete();

	/** Sets the GetComplete URI. */
	void setGetComplete(String getComplete);
}
