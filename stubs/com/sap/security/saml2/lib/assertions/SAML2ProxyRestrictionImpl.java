// Stand-in for the token library's ProxyRestriction implementation.
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2ProxyRestriction;

import java.util.List;

/** ProxyRestriction condition. */
public class SAML2ProxyRestrictionImpl implements SAML2ProxyRestriction {

	private final Integer count;
	private final List<String> audience;

	/** Creates the condition with Count (may be null) and the Audience values (may be null). */
	public SAML2ProxyRestrictionImpl(Integer count, List<String> audience) {
		this.count = count;
		this.audience = audience;
	}

	@Override
	public List<String> getAudience() {
		return audience;
	}

	@Override
	public Integer getCount() {
		return count;
	}

	@Override
	public String toString() {
		return "ProxyRestriction[count=" + count + ", audience=" + audience + "]";
	}
}
