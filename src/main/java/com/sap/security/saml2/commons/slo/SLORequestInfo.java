/*
 * Holds the details of a logout request: the name ID, its session indexes and the
 * SAML2LogoutRequest object itself, with the id and issuer handed to SLOInfo. All values arrive
 * through the constructor and there are no setters. The session index list is kept as passed, so
 * callers who change it also change this object.
 */
package com.sap.security.saml2.commons.slo;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;

import java.util.List;

public class SLORequestInfo extends SLOInfo {
	private static final long serialVersionUID = 1L;

	private SAML2NameID nameId;
	private List<String> sessionIndexes;
	private SAML2LogoutRequest logoutRequest;

	/**
	 * Create a new SLORequestInfo
	 *
	 * @param id
	 * @param issuer
	 * @param nameId
	 * @param sessionIndexes
	 * @param logoutRequest
	 */
	public SLORequestInfo(String id, String issuer, SAML2NameID nameId, List<String> sessionIndexes, SAML2LogoutRequest logoutRequest) {
		// The id and issuer go to the superclass constructor, which Java requires to run first. No
		// argument is checked for null here.
		super(id, issuer);
		this.nameId = nameId;
		this.sessionIndexes = sessionIndexes;
		this.logoutRequest = logoutRequest;
	}

	/**
	 * @return the nameId
	 */
	public SAML2NameID getNameId() {
		return this.nameId;
	}

	/**
	 * @return the sessionIndexes
	 */
	public List<String> getSessionIndexes() {
		return this.sessionIndexes;
	}

	/**
	 * @return the logoutRequest
	 */
	public SAML2LogoutRequest getLogoutRequest() {
		return this.logoutRequest;
	}

	/* (non-Javadoc)
	 * @see com.sap.security.saml2.commons.slo.SLOInfo#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SLORequestInfo [");
		// Puts SLOInfo's own toString output ahead of this class's fields, inside the same
		// brackets.
		builder.append(super.toString());
		builder.append(", nameId=");
		builder.append(this.nameId);
		builder.append(", sessionIndexes=");
		builder.append(this.sessionIndexes);
		builder.append(", logoutRequest=");
		builder.append(this.logoutRequest);
		builder.append("]");
		return builder.toString();
	}
}
