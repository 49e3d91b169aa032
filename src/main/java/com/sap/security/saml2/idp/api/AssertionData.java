package com.sap.security.saml2.idp.api;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2ProxyRestriction;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * AssertionData contains the data used to construct an assertion.
 */
public class AssertionData {
	/**
	 * name Id
	 */
	private String nameId;

	/**
	 * name Id format
	 */
	private String nameIdFormat;

	/**
	 * name qualifier
	 */
	private String nameQualifier;

	/**
	 * service provider name qualifier
	 */
	private String spNameQualifier;

	/**
	 * service provider provided ID
	 */
	private String spProvidedId;

	/**
	 * authentication context
	 */
	private String authenticationContext;

	/**
	 * authentication instant (time)
	 */
	private Date authenticationInstant;

	/**
	 * session NotOnOrAfter
	 */
	private Date sessionNotOnOrAfter;

	/**
	 * session ID
	 */
	private String sessionIndex;

	/**
	 * user attributes
	 */
	private Map<String, Collection<String>> attributes;

	/**
	 * proxy restriction
	 */
	private SAML2ProxyRestriction saml2ProxyRestriction;

	/**
	 * list of authenticating authorities
	 */
	private List<String> authenticatingAuthorities;

	/**
	 * Instantiates the assertion data with only the name ID set
	 *
	 * @param nameId name (user) identifier
	 */
	public AssertionData(String nameId) {
		// Only the name ID is set. Every other field is null until its setter is called.
		this(nameId, null, null, null, null, null, null);
	}

	/**
	 * Instantiates the assertion data with all optional data provided
	 * 
	 * @param nameId               name ID
	 * @param nameIdFormat         assertion name ID format as specified in the
	 *                             SAML 2.0 standard
	 * @param authenticationContext authenticationContext
	 * @param authenticationInstant authenticationInstant
	 * @param sessionNotOnOrAfter  SessionNotOnOrAfter
	 * @param sessionIndex         session ID
	 * @param attributes           user attributes
	 * @throws IllegalArgumentException declared, not thrown by this constructor
	 */
	public AssertionData(String nameId, String nameIdFormat, String authenticationContext, Date authenticationInstant,
			Date sessionNotOnOrAfter, String sessionIndex, Map<String, Collection<String>> attributes)
			throws IllegalArgumentException {
		// The name qualifier, SP name qualifier, SP provided ID, proxy restriction and
		// authenticating authorities are not constructor arguments. They remain null until set,
		// and no argument is checked here.
		this.nameId = nameId;
		this.nameIdFormat = nameIdFormat;

		this.sessionNotOnOrAfter = sessionNotOnOrAfter;
		this.sessionIndex = sessionIndex;

		// Keeps the caller's map by reference, so changes the caller makes later are visible here
		// and to whatever builds the assertion from this object.
		this.attributes = attributes;

		this.authenticationContext = authenticationContext;
		this.authenticationInstant = authenticationInstant;
	}

	/**
	 * Returns the name ID
	 * 
	 * @return name ID
	 */
	public String getNameId() {
		return nameId;
	}

	/**
	 * Returns name ID format
	 * 
	 * @return name ID format
	 */
	public String getNameIdFormat() {
		return nameIdFormat;
	}

	/**
	 * Returns name qualifier
	 * 
	 * @return name qualifier
	 */
	public String getNameQualifier() {
		return nameQualifier;
	}

	/**
	 * Returns service provider name qualifier
	 * 
	 * @return service provider name qualifier
	 */
	public String getSPNameQualifier() {
		return spNameQualifier;
	}

	/**
	 * Returns service provider provided ID
	 * 
	 * @return service provider provided ID
	 */
	public String getSPProvidedID() {
		return spProvidedId;
	}

	/**
	 * Returns the authentication instant (time)
	 * 
	 * @return authentication instant
	 */
	public Date getAuthenticationInstant() {
		return authenticationInstant;
	}

	/**
	 * Returns authentication context
	 * 
	 * @return authentication context
	 */
	public String getAuthenticationContext() {
		return authenticationContext;
	}

	/**
	 * Returns sessionNotOnOrAfter
	 * 
	 * @return sessionNotOnOrAfter
	 */
	public Date getSessionNotOnOrAfter() {
		return this.sessionNotOnOrAfter;
	}

	/**
	 * Returns session ID
	 * 
	 * @return session ID
	 */
	public String getSessionIndex() {
		return sessionIndex;
	}

	/**
	 * Returns user attributes
	 * 
	 * @return user attributes
	 */
	public Map<String, Collection<String>> getAttributes() {
		// Returns the stored map itself, not a copy, so edits through this reference change this
		// object. It may be null.
		return this.attributes;
	}

	/**
	 * Returns the optional proxy restriction
	 * 
	 * @return proxy restriction
	 */
	public SAML2ProxyRestriction getSaml2ProxyRestriction() {
		// Null when no proxy restriction was set, which is the default for both constructors.
		return saml2ProxyRestriction;
	}

	/**
	 * @return the authenticatingAuthorities
	 */
	public List<String> getAuthenticatingAuthorities() {
		// Returns the stored list itself, not a copy. It is null unless
		// setAuthenticatingAuthorities was called.
		return this.authenticatingAuthorities;
	}

	/**
	 * Sets the name ID format
	 * 
	 * @param nameIdFormat string representation of the name ID format to be
	 *                     associated with assertions
	 */
	public void setNameIdFormat(String nameIdFormat) {
		this.nameIdFormat = nameIdFormat;
	}

	/**
	 * Sets name qualifier
	 * 
	 * @param nameQualifier name qualifier
	 */
	public void setNameQualifier(String nameQualifier) {
		this.nameQualifier = nameQualifier;
	}

	/**
	 * Sets service provider name qualifier
	 * 
	 * @param spNameQualifier service provider name qualifier to be set
	 */
	public void setSPNameQualifier(String spNameQualifier) {
		this.spNameQualifier = spNameQualifier;
	}

	/**
	 * Sets service provider provided ID
	 * 
	 * @param spProvidedId service provider provided ID to be set
	 */
	public void setSPProvidedID(String spProvidedId) {
		this.spProvidedId = spProvidedId;
	}

	/**
	 * Sets the authentication context
	 * 
	 * @param authenticationContext authentication context
	 */
	public void setAuthenticationContext(String authenticationContext) {
		this.authenticationContext = authenticationContext;
	}

	/**
	 * Sets the authentication instant (time)
	 * 
	 * @param authenticationInstant authentication instant (time)
	 */
	public void setAuthenticationInstant(Date authenticationInstant) {
		this.authenticationInstant = authenticationInstant;
	}

	/**
	 * @param sessionNotOnOrAfter the sessionNotOnOrAfter to set
	 */
	public void setSessionNotOnOrAfter(Date sessionNotOnOrAfter) {
		this.sessionNotOnOrAfter = sessionNotOnOrAfter;
	}

	/**
	 * Sets the session ID
	 * 
	 * @param sessionIndex session ID
	 */
	public void setSessionIndex(String sessionIndex) {
		this.sessionIndex = sessionIndex;
	}

	/**
	 * Set user attributes
	 * 
	 * @param attributes user attributes
	 */
	public void setAttributes(Map<String, Collection<String>> attributes) {
		// Replaces the whole attribute map by reference rather than merging with the earlier one.
		this.attributes = attributes;
	}

	/**
	 * Sets the optional proxy restriction
	 * 
	 * @param saml2ProxyRestriction proxy restriction
	 */
	public void setSaml2ProxyRestriction(SAML2ProxyRestriction saml2ProxyRestriction) {
		this.saml2ProxyRestriction = saml2ProxyRestriction;
	}

	/**
	 * Set the authenticating authorities.
	 * 
	 * @param authenticatingAuthorities authenticating authorities.
	 */
	public void setAuthenticatingAuthorities(List<String> authenticatingAuthorities) {
		// Keeps the caller's list by reference, as the attribute map does.
		this.authenticatingAuthorities = authenticatingAuthorities;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AssertionData [attributes=");
		builder.append(this.attributes);
		builder.append(", authenticationContext=");
		builder.append(this.authenticationContext);
		builder.append(", authenticationInstant=");
		builder.append(this.authenticationInstant);
		builder.append(", nameId=");
		builder.append(this.nameId);
		builder.append(", nameIdFormat=");
		builder.append(this.nameIdFormat);
		builder.append(", nameQualifier=");
		builder.append(this.nameQualifier);
		builder.append(", spNameQualifier=");
		builder.append(this.spNameQualifier);
		builder.append(", sessionIndex=");
		builder.append(this.sessionIndex);
		builder.append(", sessionNotOnOrAfter=");
		builder.append(this.sessionNotOnOrAfter);
		builder.append(", authenticatingAuthoritiest=");
		builder.append(this.authenticatingAuthorities);
		builder.append(", saml2ProxyRestriction=");
		// The restriction is written out as its audience and count instead of relying on its own
		// toString. A missing restriction prints as "null", the same way the other fields do.
		if ( this.saml2ProxyRestriction != null ) {
			builder.append("{Audience=");
			builder.append(this.saml2ProxyRestriction.getAudience());
			builder.append(", Count=");
			// The count is appended as returned by getCount. Its meaning is decided by
			// SAML2ProxyRestriction.
			builder.append(this.saml2ProxyRestriction.getCount())
				   .append("}");
		}
		else {
			builder.append("null");
		}
		builder.append("]");
		return builder.toString();
	}
}
