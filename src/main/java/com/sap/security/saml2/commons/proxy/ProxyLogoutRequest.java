/*
 * Carries a logout request between origin and proxy as a serializable ProxyMessage, holding a
 * subject's name ID, its format and a collection of session aliases. Callers fill it through the
 * setters. No value is checked, so any field may stay null, and toString then prints "null" for
 * it.
 */
package com.sap.security.saml2.commons.proxy;

import java.util.Collection;

public class ProxyLogoutRequest extends ProxyMessage {
	private static final long serialVersionUID = 1L;
	private String nameId;
	private String nameIdFormat;
	/**
	 * The setter stores the caller's collection itself rather than a copy, so later changes to
	 * that collection show through getSessionAliases.
	 */
	private Collection<String> sessionAliases;

	public String getNameId() {
		return nameId;
	}
	public void setNameId(String nameId) {
		this.nameId = nameId;
	}
	public String getNameIdFormat() {
		return nameIdFormat;
	}
	public void setNameIdFormat(String nameIdFormat) {
		this.nameIdFormat = nameIdFormat;
	}
	public Collection<String> getSessionAliases() {
		return sessionAliases;
	}
	public void setSessionAliases(Collection<String> sessionAliases) {
		this.sessionAliases = sessionAliases;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ProxyLogoutRequest [nameId=");
		builder.append(nameId);
		builder.append(", nameIdFormat=");
		builder.append(nameIdFormat);
		builder.append(", sessionAliases=");
		builder.append(sessionAliases);
		builder.append("]");
		return builder.toString();
	}
}
