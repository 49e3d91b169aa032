package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;

import java.util.List;

/**
 * Result of a validated LogoutRequest. sessionIndexes is never empty when built by
 * SLOMessageValidationService, and nameId is the decrypted value when the request carried an
 * EncryptedID.
 */
public class SLORequestInfo extends SLOInfo {

	private static final long serialVersionUID = 1L;

	private SAML2NameID nameId;
	private List<String> sessionIndexes;
	private SAML2LogoutRequest logoutRequest;

	/**
	 * Public constructor for the class.
	 * 
	 * @param id
	 *            The SAML2 protocol message ID value.
	 * @param issuer
	 *            The SAML 2 Single Logout message issuer.
	 * @param nameId
	 *            The SAML 2 Name ID contained in the SLO request.
	 * @param sessionIndexes
	 *            The SAML 2 Session Indexes contained in the SLO request.
	 * @param logoutRequest
	 *            The received logout request.
	 */
	public SLORequestInfo(String id, String issuer, SAML2NameID nameId, List<String> sessionIndexes, SAML2LogoutRequest logoutRequest) {
		super(id, issuer);
		this.nameId = nameId;
		// The list is stored by reference, not copied. Changes made through the caller's list are
		// visible here.
		this.sessionIndexes = sessionIndexes;
		this.logoutRequest = logoutRequest;
	}

	/**
	 * 
	 * @return SAML 2 Name ID contained in the SLO request.
	 */
	public SAML2NameID getNameId() {
		return nameId;
	}

	/**
	 * 
	 * @return SAML 2 Session Indexes contained in the SLO request.
	 */
	public List<String> getSessionIndexes() {
		return sessionIndexes;
	}

	/**
	 * 
	 * @return the received logout request.
	 */
	public SAML2LogoutRequest getLogoutRequest() {
		return logoutRequest;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SLORequestInfo [");
		// Relies on SLOInfo.toString for the id and issuer fields.
		builder.append(super.toString());
		builder.append(", nameId=");
		builder.append(nameId);
		builder.append(", sessionIndexes=");
		builder.append(sessionIndexes);
		builder.append(", logoutRequest=");
		builder.append(logoutRequest);
		builder.append("]");
		return builder.toString();
	}
}
