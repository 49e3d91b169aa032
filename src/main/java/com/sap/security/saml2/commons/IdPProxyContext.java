/*
 * Holds the proxy details of a SAML identity provider: lists of authenticating authorities and
 * proxy audience restrictions, and a proxy count restriction. All three are set once in the
 * constructor and read back through getters, since there are no setters. Any of them may be null.
 * equals, hashCode and toString all handle null.
 */
package com.sap.security.saml2.commons;

import java.io.Serializable;
import java.util.List;

public class IdPProxyContext implements Serializable {
    private static final long serialVersionUID = -4383669088599012000L;

    private List<String> authenticatingAuthorities;
    private List<String> proxyAudienceRestriction;
    /**
     * Boxed so that it can be null, which equals and hashCode treat as a distinct value apart from
     * any number.
     */
    private Integer proxyCountRestriction;

    public IdPProxyContext(List<String> authenticatingAuthorities, List<String> proxyAudienceRestriction,
    	Integer proxyCountRestriction) {

    	// The lists are stored as passed in. Later changes the caller makes to them show through
    	// the getters and change equals and hashCode.
    	this.authenticatingAuthorities = authenticatingAuthorities;
    	this.proxyAudienceRestriction = proxyAudienceRestriction;
    	this.proxyCountRestriction = proxyCountRestriction;
    }

    public Integer getProxyCountRestriction() {
    	return proxyCountRestriction;
    }

    public List<String> getAuthenticatingAuthorities() {
    	return authenticatingAuthorities;
    }

    public List<String> getProxyAudienceRestriction() {
    	return proxyAudienceRestriction;
    }

    @Override
	public String toString() {
    	return "[Authenticating authorities: " + authenticatingAuthorities + ", Proxy audience restrictions: "
    			+ proxyAudienceRestriction + ", Proxy count restrictions: " + proxyCountRestriction + "]";
    }

    @Override
	public int hashCode() {
	    final int prime = 31;
	    int result = 1;
	    // Fields are folded in declaration order with multiplier 31, and a null field adds 0. For
	    // example, if all three are null the result is 31*(31*(31*1+0)+0)+0 = 29791.
	    result = prime
			    * result
			    + ((authenticatingAuthorities == null) ? 0 : authenticatingAuthorities
			    	.hashCode());
	    result = prime
			    * result
			    + ((proxyAudienceRestriction == null) ? 0 : proxyAudienceRestriction
			    	.hashCode());
	    result = prime
			    * result
			    + ((proxyCountRestriction == null) ? 0 : proxyCountRestriction
			    	.hashCode());
	    return result;
    }

    @Override
	public boolean equals(Object obj) {
	    if (this == obj) {
	    	return true;
	    }
	    if (obj == null) {
	    	return false;
	    }
	    // Requires the exact same class rather than instanceof, so an instance of a subclass never
	    // equals an IdPProxyContext.
	    if (getClass() != obj.getClass()) {
	    	return false;
	    }
	    IdPProxyContext other = (IdPProxyContext) obj;
	    // Each field matches when both sides are null, or when equals holds. List equality
	    // compares the elements in order.
	    if (authenticatingAuthorities == null) {
		    if (other.authenticatingAuthorities != null) {
		    	return false;
		    }
	    } else if (!authenticatingAuthorities.equals(other.authenticatingAuthorities)) {
	    	return false;
	    }
	    if (proxyAudienceRestriction == null) {
		    if (other.proxyAudienceRestriction != null) {
		    	return false;
		    }
	    } else if (!proxyAudienceRestriction.equals(other.proxyAudienceRestriction)) {
	    	return false;
	    }
	    if (proxyCountRestriction == null) {
		    if (other.proxyCountRestriction != null) {
		    	return false;
		    }
	    } else if (!proxyCountRestriction.equals(other.proxyCountRestriction)) {
	    	return false;
	    }
	    return true;
    }
}
