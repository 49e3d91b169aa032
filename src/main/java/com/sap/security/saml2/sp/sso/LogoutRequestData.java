package com.sap.security.saml2.sp.sso;

import java.util.List;

/**
 * Represents input data for a logout request.
 */
public class LogoutRequestData {

	/**
	 * Every field may stay null; neither constructor nor any setter checks its argument.
	 */
	private String nameId;
	private String nameIdFormat;
	private String nameIdSPNameQualifier;
	private String nameIdNameQualifier;
	/**
	 * Held by reference: the getter and setter hand out and keep the caller's list, so changes on
	 * either side are shared.
	 */
	private List<String> sessionIndexes;
	private String idPName;
	/**
	 * Only the seven-argument constructor or setNameIdSPProvidedId fills this; with the
	 * six-argument constructor it stays null.
	 */
	private String spProvidedId;

	/**
	 * Constructor of LogoutRequestData.
	 * @param nameId name id.
	 * @param nameIdFormat name id format.
	 * @param nameIdSPNameQualifier name id SP name qualifier.
	 * @param nameIdNameQualifier name id name qualifier.
	 * @param sessionIndexes session indexes.
	 * @param idPName IdP name.
	 */
	public LogoutRequestData(String nameId, String nameIdFormat, String nameIdSPNameQualifier, String nameIdNameQualifier, List<String> sessionIndexes, String idPName) {
		// The six-argument constructor leaves spProvidedId null.
		this.nameId = nameId;
		this.nameIdFormat = nameIdFormat;
		this.nameIdSPNameQualifier = nameIdSPNameQualifier;
		this.nameIdNameQualifier = nameIdNameQualifier;
		this.sessionIndexes = sessionIndexes;
		this.idPName = idPName;
	}

	/**
	 * @param nameId name id.
	 * @param nameIdFormat name id format.
	 * @param nameIdSPNameQualifier name id SP name qualifier.
	 * @param nameIdNameQualifier name id name qualifier.
	 * @param sessionIndexes session indexes.
	 * @param idPName IdP name.
	 * @param spProvidedId SAML2 SPProvidedID element.
	 */
	public LogoutRequestData(String nameId, String nameIdFormat, String nameIdSPNameQualifier, String nameIdNameQualifier,
			List<String> sessionIndexes, String idPName, String spProvidedId) {
		// Same assignments as the six-argument constructor plus spProvidedId.
		this.nameId = nameId;
		this.nameIdFormat = nameIdFormat;
		this.nameIdSPNameQualifier = nameIdSPNameQualifier;
		this.nameIdNameQualifier = nameIdNameQualifier;
		this.sessionIndexes = sessionIndexes;
		this.idPName = idPName;
		this.spProvidedId = spProvidedId;
	}

	/**
	 * @return nameId
	 */
	public String getNameId() {
		return nameId;
	}

	/**
	 * @param nameId name Id
	 */
	public void setNameId(String nameId) {
		this.nameId = nameId;
	}

	/**
	 * @return nameIdFormat
	 */
	public String getNameIdFormat() {
		return nameIdFormat;
	}

	/**
	 * @param nameIdFormat to set
	 */
	public void setNameIdFormat(String nameIdFormat) {
		this.nameIdFormat = nameIdFormat;
	}

	/**
	 * @return nameIdSPNameQualifier
	 */
	public String getNameIdSPNameQualifier() {
		return nameIdSPNameQualifier;
	}

	/**
	 * @param nameIdSPNameQualifier sp name qualifier to set
	 */
	public void setNameIdSPNameQualifier(String nameIdSPNameQualifier) {
		this.nameIdSPNameQualifier = nameIdSPNameQualifier;
	}

	/**
	 * @return nameIdNameQualifier
	 */
	public String getNameIdNameQualifier() {
		return nameIdNameQualifier;
	}

	/**
	 * @param nameIdNameQualifier name qualifier to set
	 */
	public void setNameIdNameQualifier(String nameIdNameQualifier) {
		this.nameIdNameQualifier = nameIdNameQualifier;
	}

	/**
	 * @return sessionIndexes
	 */
	public List<String> getSessionIndexes() {
		// Returns the stored list itself, so callers can change this object's session indexes
		// through it.
		return sessionIndexes;
	}
	/**
	 * @param sessionIndexes session indexes to set
	 */
	public void setSessionIndexes(List<String> sessionIndexes) {
		this.sessionIndexes = sessionIndexes;
	}

	/**
	 * @return identity provider name
	 */
	public String getIdPName() {
		return idPName;
	}

	/**
	 * @param idpName identity provider name to set
	 */
	public void setIdPName(String idpName) {
		this.idPName = idpName;
	}


	/**
	 * Getter and setter names carry a NameId prefix that the field name lacks; both read and write
	 * spProvidedId.
	 */
	public String getNameIdSPProvidedId() {
		return spProvidedId;
	}

	public void setNameIdSPProvidedId(String spProvidedId) {
		this.spProvidedId = spProvidedId;
	}

	/**
	 * Null fields print as "null", and the session index list prints via its own toString.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("LogoutRequestData [nameId=");
		builder.append(nameId);
		builder.append(", nameIdFormat=");
		builder.append(nameIdFormat);
		builder.append(", nameIdSPNameQualifier=");
		builder.append(nameIdSPNameQualifier);
		builder.append(", nameIdNameQualifier=");
		builder.append(nameIdNameQualifier);
		builder.append(", sessionIndexes=");
		builder.append(sessionIndexes);
		builder.append(", idpName=");
		builder.append(idPName);
		builder.append(", spProvidedId=");
		builder.append(spProvidedId);
		builder.append("]");
		return builder.toString();
	}
}
