// Stand-in for the token library's IDPEntry: one identity provider of an IDPList.
package com.sap.security.saml2.lib.interfaces.assertions;

/** A SAML 2.0 samlp:IDPEntry. */
public interface SAML2IDPEntry {

	/** Returns ProviderID. */
	String getProviderID();

	/** Returns Name, or null. */
	String getName();

	/** Sets Name. */
	void setName(String name);

	/** Returns Loc, or null. */
	String getLocation();

	/** Sets Loc. */
	void setLocation(String location);
}
