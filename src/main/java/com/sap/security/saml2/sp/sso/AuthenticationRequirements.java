package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.commons.AuthnContextList;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Scoping;

/**
 * Holds options for authentication request.
 */
public class AuthenticationRequirements {
	/**
	 * All fields start as null and are set only through setters, so a null here means the option
	 * was not configured rather than false or empty.
	 */
	private String nameIdPolicyFormat;
	private String nameIdPolicySPNameQualifier;
	/**
	 * Boxed Boolean keeps three states: null for not set, plus explicit true and false.
	 */
	private Boolean nameIdPolicyAllowCreate;
	/**
	 * Boxed like the other flags so that an unset value stays distinguishable from false.
	 */
	private Boolean forceAuthentication;
	private Boolean passiveAuthentication;
	/**
	 * The list object is kept by reference, so changes made through it by the caller after the set
	 * call are seen here.
	 */
	private AuthnContextList configuredAuthnContexts;
	private SAML2Scoping saml2Scoping;

	public AuthnContextList getConfiguredAuthnContexts() {
		return configuredAuthnContexts;
	}

	/**
	 * Stores the caller's list reference directly and accepts null.
	 */
	public void setConfiguredAuthnContexts(
			AuthnContextList configuredAuthnContexts) {
		this.configuredAuthnContexts = configuredAuthnContexts;
	}

	/**
	 * @return the nameIdPolicyFormat where the requested name ID format is specified.
	 */
	public String getNameIdPolicyFormat() {
		return nameIdPolicyFormat;
	}

	/**
	 * Sets the requested name ID format.
	 * @param nameIdPolicyFormat the nameIdPolicyFormat to set
	 */
	public void setNameIdPolicyFormat(String nameIdPolicyFormat) {
		this.nameIdPolicyFormat = nameIdPolicyFormat;
	}

	/**
	 * @return the nameIdPolicySPNameQualifier
	 */
	public String getNameIdPolicySPNameQualifier() {
		return nameIdPolicySPNameQualifier;
	}

	/**
	 * @param nameIdPolicySPNameQualifier the nameIdPolicySPNameQualifier to set
	 */
	public void setNameIdPolicySPNameQualifier(String nameIdPolicySPNameQualifier) {
		this.nameIdPolicySPNameQualifier = nameIdPolicySPNameQualifier;
	}

	/**
	 * @return the nameIdPolicyAllowCreate
	 */
	public Boolean getNameIdPolicyAllowCreate() {
		return nameIdPolicyAllowCreate;
	}

	/**
	 * @param nameIdPolicyAllowCreate the nameIdPolicyAllowCreate to set
	 */
	public void setNameIdPolicyAllowCreate(Boolean nameIdPolicyAllowCreate) {
		this.nameIdPolicyAllowCreate = nameIdPolicyAllowCreate;
	}

	/**
	 * @return the isForceAuthentication
	 */
	public Boolean getForceAuthentication() {
		return forceAuthentication;
	}

	/**
	 * @param isForceAuthentication the isForceAuthentication to set
	 */
	public void setForceAuthentication(Boolean isForceAuthentication) {
		this.forceAuthentication = isForceAuthentication;
	}

	/**
	 * @return the isPassiveAuthentication
	 */
	public Boolean getPassiveAuthentication() {
		return passiveAuthentication;
	}

	/**
	 * @param isPassiveAuthentication the isPassiveAuthentication to set
	 */
	public void setPassiveAuthentication(Boolean isPassiveAuthentication) {
		this.passiveAuthentication = isPassiveAuthentication;
	}

	public SAML2Scoping getSaml2Scoping() {
		return saml2Scoping;
	}

	/**
	 * Accepts null, which leaves scoping unset.
	 */
	public void setSaml2Scoping(SAML2Scoping saml2Scoping) {
		this.saml2Scoping = saml2Scoping;
	}

}
