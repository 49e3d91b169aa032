package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.commons.AuditData;
import com.sap.security.saml2.commons.IdPProxyContext;
import com.sap.security.saml2.lib.attributes.AttributeValues;
import com.sap.security.saml2.sp.sso.exception.BadCredentialsException;
import com.sap.security.saml2.sp.sso.exception.LoginFailedException;
import com.sap.security.saml2.sp.sso.exception.NameIdMappingFailedException;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State of one login at the Service Provider. The validation services fill it from the trusted
 * Identity Provider's response and assertion, and the principal is built from it. A login is
 * ended through the throw methods, which raise the matching LoginException with its cause kept.
 * Every field starts as null; the audit data object exists from the start.
 */
class LoginResult {

	/**
	 * Debug level only. Rejected logins reach the caller as exceptions, so they are not logged a
	 * second time here.
	 */
	private static final Logger logger = LoggerFactory.getLogger(LoginResult.class);

	private String localUser;
	private String idpName;
	private String principalNameId;
	private String principalNameIdFormat;
	private String nameIdSPProvidedId;
	private String subjectNameIdNameQualifier;
	private String subjectNameIdSPNameQualifier;
	private String sessionIndex;
	private Date sessionNotOnOrAfter;
	private Date subjectConfirmationNotOnOrAfter;
	private String authenticationContext;
	private AttributeValues assertionAttributes;
	private IdPProxyContext idpProxyContext;
	private String clusterWideClientID;
	/**
	 * Final and created with the object, so getAuditData never returns null and audit entries can
	 * be recorded before any other field is set.
	 */
	private final AuditData auditData = new AuditData();

	/**
	 * Package-private, so only this package creates results. Every field except the audit data
	 * stays null until its setter is called.
	 */
	LoginResult() {
	}

	/**
	 * Ends the login because of a problem on this side (configuration, message handling).
	 */
	void throwLoginFailedException(String message) throws LoginFailedException {
		// Delegates with a null cause, so no cause is attached and the log line carries no stack
		// trace.
		throwLoginFailedException(message, null);
	}

	/**
	 * Ends the login because of a problem on this side; a non-null cause is attached.
	 */
	void throwLoginFailedException(String message, Throwable cause) throws LoginFailedException {
		// The cause follows the one placeholder, so SLF4J logs it as a throwable with its stack
		// trace instead of formatting it into the message. A null cause only logs the message.
		logger.debug("Login failed: {}", message, cause);
		// The one-argument constructor is used when there is no cause, which leaves the cause
		// unset instead of calling initCause(null). That keeps a later initCause possible.
		throw (cause == null) ? new LoginFailedException(message) : new LoginFailedException(message, cause);
	}

	/**
	 * Ends the login because the received response or assertion is rejected.
	 */
	void throwBadCredentialException(String message) throws BadCredentialsException {
		// Same as the other overload: no cause, no stack trace in the log.
		throwBadCredentialException(message, null);
	}

	/**
	 * Ends the login because the received response or assertion is rejected; a non-null cause is
	 * attached.
	 */
	void throwBadCredentialException(String message, Throwable cause) throws BadCredentialsException {
		logger.debug("Bad credentials: {}", message, cause);
		throw (cause == null) ? new BadCredentialsException(message) : new BadCredentialsException(message, cause);
	}

	/**
	 * Ends the login because the received subject cannot be mapped to a user.
	 */
	void throwNameIDMappingFailedException(String message, Throwable cause) throws NameIdMappingFailedException {
		// Same pattern as the other throw methods. This one has no one-argument overload, so
		// callers pass null to attach no cause.
		logger.debug("Name ID mapping failed: {}", message, cause);
		throw (cause == null) ? new NameIdMappingFailedException(message)
				: new NameIdMappingFailedException(message, cause);
	}

	/** @return the local user name the principal is created for */
	String getLocalUser() {
		return localUser;
	}

	void setLocalUser(String localUser) {
		this.localUser = localUser;
	}

	/** @return the name of the trusted Identity Provider that issued the login data */
	String getIdpName() {
		return idpName;
	}

	void setIdpName(String idpName) {
		this.idpName = idpName;
	}

	/** @return the subject NameID value */
	String getPrincipalNameId() {
		return principalNameId;
	}

	void setPrincipalNameId(String principalNameId) {
		this.principalNameId = principalNameId;
	}

	/** @return the subject NameID format */
	String getPrincipalNameIdFormat() {
		return principalNameIdFormat;
	}

	void setPrincipalNameIdFormat(String principalNameIdFormat) {
		this.principalNameIdFormat = principalNameIdFormat;
	}

	/** @return the SPProvidedID of the subject NameID */
	String getNameIdSPProvidedId() {
		return nameIdSPProvidedId;
	}

	void setNameIdSPProvidedId(String nameIdSPProvidedId) {
		this.nameIdSPProvidedId = nameIdSPProvidedId;
	}

	/** @return the NameQualifier of the subject NameID */
	String getSubjectNameIdNameQualifier() {
		return subjectNameIdNameQualifier;
	}

	void setSubjectNameIdNameQualifier(String subjectNameIdNameQualifier) {
		this.subjectNameIdNameQualifier = subjectNameIdNameQualifier;
	}

	/** @return the SPNameQualifier of the subject NameID */
	String getSubjectNameIdSPNameQualifier() {
		return subjectNameIdSPNameQualifier;
	}

	void setSubjectNameIdSPNameQualifier(String subjectNameIdSPNameQualifier) {
		this.subjectNameIdSPNameQualifier = subjectNameIdSPNameQualifier;
	}

	/** @return the SessionIndex of the authentication statement */
	String getSessionIndex() {
		return sessionIndex;
	}

	void setSessionIndex(String sessionIndex) {
		this.sessionIndex = sessionIndex;
	}

	/** @return the SessionNotOnOrAfter of the authentication statement, or null */
	Date getSessionNotOnOrAfter() {
		return sessionNotOnOrAfter;
	}

	void setSessionNotOnOrAfter(Date sessionNotOnOrAfter) {
		this.sessionNotOnOrAfter = sessionNotOnOrAfter;
	}

	/** @return the NotOnOrAfter of the accepted subject confirmation, clock skew included */
	Date getSubjectConfirmationNotOnOrAfter() {
		return subjectConfirmationNotOnOrAfter;
	}

	/**
	 * The Date is kept by reference. Changing it after the call changes this result.
	 */
	void setSubjectConfirmationNotOnOrAfter(Date subjectConfirmationNotOnOrAfter) {
		this.subjectConfirmationNotOnOrAfter = subjectConfirmationNotOnOrAfter;
	}

	/** @return the authentication context class reference of the assertion */
	String getAuthenticationContext() {
		return authenticationContext;
	}

	void setAuthenticationContext(String authenticationContext) {
		this.authenticationContext = authenticationContext;
	}

	/** @return the attributes of the assertion */
	AttributeValues getAssertionAttributes() {
		return assertionAttributes;
	}

	void setAssertionAttributes(AttributeValues assertionAttributes) {
		this.assertionAttributes = assertionAttributes;
	}

	/** @return the proxy context when the assertion came through a proxying Identity Provider */
	IdPProxyContext getIdpProxyContext() {
		return idpProxyContext;
	}

	void setIdpProxyContext(IdPProxyContext idpProxyContext) {
		this.idpProxyContext = idpProxyContext;
	}

	/** @return the client ID made of session index, local SP and trusted IdP names */
	String getClusterWideClientID() {
		return clusterWideClientID;
	}

	void setClusterWideClientID(String clusterWideClientID) {
		this.clusterWideClientID = clusterWideClientID;
	}

	/** @return the audit record of this login, never null */
	AuditData getAuditData() {
		return auditData;
	}
}
