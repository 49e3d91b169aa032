// Stand-in for the host's base principal: a named, serializable principal with its authentication method.
package com.sap.engine.lib.security;

import java.io.Serializable;
import java.util.Objects;

/**
 * A principal with a name and the method it was authenticated with. Two principals are equal when
 * both are of this kind and have the same name and authentication method.
 */
public class Principal implements java.security.Principal, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private String authenticationMethod;

	public Principal(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	/** @return the authentication method, or null if none was set */
	public String getAuthenticationMethod() {
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String authenticationMethod) {
		this.authenticationMethod = authenticationMethod;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Principal)) {
			return false;
		}
		Principal other = (Principal) obj;
		return Objects.equals(name, other.name) && Objects.equals(authenticationMethod, other.authenticationMethod);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, authenticationMethod);
	}

	@Override
	public String toString() {
		return "Principal [name=" + name + ", authenticationMethod=" + authenticationMethod + "]";
	}
}
