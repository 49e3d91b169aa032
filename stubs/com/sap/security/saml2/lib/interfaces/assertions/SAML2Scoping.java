// Stand-in for the token library's Scoping: the proxying scope of an AuthnRequest.
package com.sap.security.saml2.lib.interfaces.assertions;

import java.util.List;

/** A SAML 2.0 samlp:Scoping. */
public interface SAML2Scoping {

	/** Returns the IDPList, or null. */
	SAML2IDPList getIDPList();

	/** Sets the IDPList. */
	void setIDPList(SAML2IDPList idpList);

	/** Returns ProxyCount, or null. */
	Integer getProxyCount();

	/** Sets ProxyCount. */
	void setProxyCount(Integer proxyCount);

	/** Returns the RequesterID values, or null. */
	List<String> getRequesterIDs();

	/** Sets the RequesterID values. */
	void setRequesterIDs(List<String> requesterIDs);
}
