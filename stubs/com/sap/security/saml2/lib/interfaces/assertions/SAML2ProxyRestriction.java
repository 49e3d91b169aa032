// Stand-in for the token library's ProxyRestriction: the proxying condition of an assertion.
package com.sap.security.saml2.lib.interfaces.assertions;

import java.util.List;

/** A SAML 2.0 saml:ProxyRestriction condition. */
public interface SAML2ProxyRestriction {

	/** Returns the Audience values, or null. */
	List<String> getAudience();

	/** Returns Count, or null. */
	Integer getCount();
}
