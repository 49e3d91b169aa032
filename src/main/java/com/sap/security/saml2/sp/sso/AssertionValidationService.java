/*
 * Validates one SAML 2.0 assertion sent to a service provider by a configured trusted identity
 * provider and, when it passes, copies the subject, authentication and session data into a shared
 * LoginResult. There are three public entry points: an encrypted assertion object, a plain
 * assertion object and raw XML text. Each applies the whole-assertion encryption rule and then
 * feeds the same private pipeline. That pipeline runs structural, time, subject-confirmation,
 * audience, replay, issuer and signature checks before it extracts data. Every rejection is
 * reported through the LoginResult, which also holds the expected issuer name read by the issuer
 * check. The SP's private key is fetched only when something encrypted must be opened.
 */
package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.commons.IdPProxyContext;
import com.sap.security.saml2.commons.SAML2CommonServicesManager;
import com.sap.security.saml2.lib.assertions.SAML2AssertionJxbImpl;
import com.sap.security.saml2.lib.attributes.AttributeValues;
import com.sap.security.saml2.lib.common.SAML2DataFactoryJxb;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2JAXBUtils;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Attribute;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AttributeStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AuthnStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAssertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAttribute;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NonStandardDefinedCondition;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2ProxyRestriction;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmation;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmationData;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.security.saml2.lib.jaxb.assertion.AssertionType;
import com.sap.security.saml2.lib.xmlsecurity.XMLEncryptionManager;
import com.sap.security.saml2.sp.sso.exception.NameIdMappingFailedException;

import java.io.StringReader;
import java.security.PrivateKey;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.login.LoginException;
import javax.xml.bind.JAXBElement;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The constructors set the fields once, and the fields describe a single received response. Only
 * acceptedMethods can be replaced afterwards.
 */
class AssertionValidationService {
	
	private static final Logger logger = LoggerFactory.getLogger(AssertionValidationService.class);

	/**
	 * URL the response actually arrived at. When recipient checking applies, a bearer
	 * confirmation's Recipient must match it, or else match refererUrl.
	 */
	private String actualRecipientUrl;
	/**
	 * Second URL a bearer Recipient may match. It stays null unless the referer-taking constructor
	 * is used, and then only actualRecipientUrl is compared.
	 */
	private String refererUrl;
	/**
	 * Receives the extracted data and raises every rejection. It also supplies the IdP name that
	 * checkIssuer compares against.
	 */
	private LoginResult loginResult;
	/**
	 * Enables the bearer Recipient check and the FRONT_CHANNEL_ONLY signature requirement.
	 */
	private boolean isFrontChannelRequest;
	/**
	 * Set by the caller when the enclosing response's signature was verified. It lets an unsigned
	 * assertion satisfy a signature requirement.
	 */
	private boolean isSAML2ResponseSignatureValid;
	/**
	 * When false, bearer Recipient URLs are not compared at all, even for front-channel requests.
	 */
	private boolean shouldValidateRecipient;
	private SAML2TrustedIdP trustedIdP;
	private SAML2LocalSP localSP;
	/**
	 * Enclosing response, which may be null. When present, its InResponseTo must match each
	 * examined confirmation, and its parent-token signature flag can stand in for an assertion
	 * signature.
	 */
	private SAML2Response saml2Response;
	
	
	/**
	 * Confirmation methods that checkSubjectConfirmations will examine. Any confirmation whose
	 * method is not in this set is skipped.
	 */
	private Set<String> acceptedMethods = new HashSet<String>();
	
	public AssertionValidationService(SAML2LocalSP localSP, SAML2TrustedIdP trustedIdP, String actualRecipientUrl, 
			LoginResult loginResult, boolean isFrontChannelRequest, SAML2Response saml2Response,
			boolean signatureValidated, boolean shouldValidateRecipient) {
		super();
		// Every construction path ends in this constructor, so the initial set always holds bearer
		// and nothing else.
		acceptedMethods.add("urn:oasis:names:tc:SAML:2.0:cm:bearer");
		this.actualRecipientUrl = actualRecipientUrl;
		this.loginResult = loginResult;
		this.isFrontChannelRequest = isFrontChannelRequest;
		this.isSAML2ResponseSignatureValid = signatureValidated;
		this.shouldValidateRecipient = shouldValidateRecipient;
		this.trustedIdP = trustedIdP;
		this.localSP = localSP;
		this.saml2Response = saml2Response;
	}
	
	
	
	public AssertionValidationService(SAML2LocalSP localSP, SAML2TrustedIdP trustedIdP, String actualRecipientUrl, 
			LoginResult loginResult, boolean isFrontChannelRequest, SAML2Response saml2Response,
			boolean signatureValidated) {
		
		// Callers that do not choose get recipient validation turned on.
		this(localSP, trustedIdP, actualRecipientUrl, loginResult, isFrontChannelRequest, saml2Response,
				signatureValidated, true);
	}
	
	
	public AssertionValidationService(SAML2LocalSP localSP, SAML2TrustedIdP trustedIdP, String actualRecipientUrl, 
			String refererUrl, LoginResult loginResult, boolean isFrontChannelRequest, SAML2Response saml2Response,
			boolean signatureValidated) {
		
		this(localSP, trustedIdP, actualRecipientUrl, loginResult, isFrontChannelRequest, saml2Response,
				signatureValidated);
		// Assigned after delegation because the delegated constructors take no referer. In the
		// other two construction paths refererUrl therefore remains null.
		this.refererUrl = refererUrl;
	}
	
	
	/**
	 * Validates an encrypted assertion.
	 * 
	 * @param encAssertion encrypted assertion
	 * @return assertion
	 * @throws LoginException thrown <ul>
	 *			 <li> if assertion cannot be decrypted;
	 *			 <li> if assertion is invalid (tampered or expired);
	 *			 <li> etc.
	 *		 </ul>
	 */
	public SAML2Assertion validateAssertion(SAML2EncryptedAssertion encAssertion) throws LoginException {
		
		// The key is fetched before decryption. A missing or unreadable key is reported as a login
		// failure, not as a bad credential.
		PrivateKey privateKey = getPrivateKeyForEncryption();
		
		SAML2Assertion decryptedAssertion = null;
		
		try {
			decryptedAssertion = encAssertion.decrypt(privateKey);
			logger.debug("SAML2Assertion successfully decrypted.");
		} catch (Exception e) {
			logger.warn("SAML2Assertion received could not be decrypted.", e);
			logger.warn("ASJ.saml20_sp.000031#Service Provider has received SAML2Assertion from Identity Provider [{}] that cannot be decrypted.",
					this.trustedIdP.getName());
			// Any decryption failure is reported as a bad credential, with the cause attached.
			loginResult.throwBadCredentialException("SAML2Assertion received could not be decrypted.", e);
		}
		
		// Passing true marks the assertion as wholly encrypted. That relaxes the later Subject
		// NameID and attribute encryption requirements.
		return validateAssertion(decryptedAssertion, true);
	}

	
	/**
	 * Validates not encrypted assertion.
	 * 
	 * @param assertion	the assertion
	 * @return assertion
	 * @throws LoginException thrown <ul>
	 *			 <li> if assertion is not encrypted but it is required to be encrypted;
	 *			 <li> if assertion is invalid (tampered or expired);
	 *			 <li> etc.
	 *         </ul>
	 */
	public SAML2Assertion validateAssertion(SAML2Assertion assertion) throws LoginException {
		
		// A plain assertion object can never meet a WHOLE_ASSERTION requirement, so it is rejected
		// before any other check. Weaker encryption options are enforced later, element by
		// element.
		if(trustedIdP.getRequiredEncryptedAuthnResponseElements() == EncryptionOption.WHOLE_ASSERTION) {
			if(logger.isWarnEnabled()) {
				logger.warn("Service Provider has received SAML2Assertion from Identity Provider [{}] that is not encrypted but is required to be.",
						trustedIdP.getName());
			}
		
			loginResult.throwBadCredentialException("Received SAML2Assertion is not encrypted but it is required to be encrypted.");
		}	

		// Passing false means the NameID and attributes must meet their own encryption
		// requirements.
		return validateAssertion(assertion, false);
	}
	
	
	/**
	 * Validates raw assertion.
	 * 
	 * @param assertion raw assertion
	 * @param configuration	the configuration
	 * @return assertion
	 * @throws LoginException thrown <ul>
	 *			 <li> if assertion cannot be deserialized;
	 *			 <li> if assertion is not encrypted but it is required to be encrypted;
	 *			 <li> if assertion is invalid (tampered or expired);
	 *			 <li> etc.
 	 *			 </ul>
	 */
	public SAML2Assertion validateAssertion(String assertion, SAML2SPConfiguration configuration) throws LoginException {
		SAML2Assertion saml2Assertion = null;
		boolean isEncrypted = false;
		
		try {
			// First tries the text as a plain assertion. A SAML2Exception here is taken as a sign
			// that the text may be an EncryptedAssertion instead.
			saml2Assertion = SAML2DataFactoryJxb.getInstance().createSAML2Assertion(assertion);
		} catch(SAML2Exception e) {
			logger.debug("Could not parse assertion.", e);
			
			//check if the assertion is encrypted
			saml2Assertion = parseEncryptedAssertion(assertion);
			// Set even if decryption failed. It only matters when saml2Assertion is non-null.
			isEncrypted = true;
			
		}
		
		if (saml2Assertion == null) {
			// The rejection message includes the raw assertion text.
			loginResult.throwBadCredentialException("Could not parse received SAML2 Assertion: " + assertion);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("SAML2 Assertion for validation:\n{}", saml2Assertion.getXMLRepresentation());
			}
		}
		
		String trustedIdPName = this.trustedIdP.getName();
		
		// Same whole-assertion rule as the object entry point, but here the encrypted flag comes
		// from which parse attempt succeeded.
		if(this.trustedIdP.getRequiredEncryptedAuthnResponseElements() == EncryptionOption.WHOLE_ASSERTION
				&& !isEncrypted) {
			if(logger.isWarnEnabled()) {
				logger.warn("Service Provider has received SAML2Assertion from Identity Provider [{}] that is not encrypted but is required to be.",
						trustedIdPName);
			}
		
			loginResult.throwBadCredentialException("Received SAML2Assertion is not encrypted but it is required to be encrypted.");
		}	

		// Only this entry point records the IdP name. checkIssuer compares the assertion issuer
		// against this value, so callers of the other two entry points must set it on loginResult
		// beforehand.
		loginResult.setIdpName(trustedIdPName);
		
		return validateAssertion(saml2Assertion, isEncrypted);
	}

	
	/**
	 * Parses an encrypted assertion.
	 * @param assertion	String assertion
	 * 
	 * @return SAML2Assertion if the string represents encrypted assertion, otherwise null
 	 */
	public SAML2Assertion parseEncryptedAssertion(String assertion) {
		SAML2AssertionJxbImpl saml2Assertion = null;
		try {
			logger.debug("Trying to parse encrypted assertion.");
			
			// Namespace awareness is needed because both the XML encryption elements and the
			// assertion elements are identified by namespace.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// External general and parameter entities are switched off and DOCTYPE declarations
			// are forbidden. Any text carrying a DOCTYPE therefore fails to parse and ends in a
			// null result.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			
			InputSource is = new InputSource(new StringReader(assertion));
	
		 	DocumentBuilder db = dbf.newDocumentBuilder();
		 	Document sourceDoc = db.parse(is);
			// The root element is expected to be the encrypted element itself, not a wrapper
			// around it.
			Element encryptedDOM = sourceDoc.getDocumentElement();
			// A LoginException raised while fetching the key is caught below like any other error.
			// So a missing key also produces null here instead of a login failure.
			PrivateKey privateKey = getPrivateKeyForEncryption();
			
			Node decryptedDOMNode = XMLEncryptionManager.
										getXMLEncryptionInstance().
												decrypt(encryptedDOM, privateKey);
			
			// If decryption yields a node that is not an element, this cast throws
			// ClassCastException. The catch below absorbs it and null is returned.
			Element decryptedDOMElement = (Element) decryptedDOMNode;
			
			JAXBElement<AssertionType> decryptedAssertion = SAML2JAXBUtils.unmarshalAssertionTokenFromDOM(decryptedDOMElement);
			
			logger.debug("Assertion successfully decrypted.");
			
			// The wrapper keeps both the JAXB value and the decrypted DOM element it came from.
			saml2Assertion = new SAML2AssertionJxbImpl(decryptedAssertion.getValue(), decryptedDOMElement);
		} catch (Exception e) {
			logger.debug("Could not parse assertion as encrypted assertion.", e);
		}
		
		return saml2Assertion;
	}
	
	
	/**
	 * Cheap structural and time checks run first, then the replay lookup, issuer and signature.
	 * Only after that come the extraction steps, which may need decryption. isAssertionEncrypted
	 * tells those steps whether element-level encryption rules are already met.
	 */
	private SAML2Assertion validateAssertion(SAML2Assertion assertion, boolean isAssertionEncrypted) 
														throws LoginException {

		if (logger.isDebugEnabled()) {
			logger.debug("Entering method {}", "validateAssertion");
		} 
			
		checkVersion(assertion);
		checkId(assertion);
		checkValidity(assertion);
		checkSubjectConfirmations(assertion);
		checkAudience(assertion);
		checkForUnknownConditions(assertion);
		checkAlreadyConsumed(assertion);
		// Depends on the IdP name already being present in loginResult, as recorded by the
		// raw-text entry point or by the caller.
		checkIssuer(assertion);
		checkSignature(assertion);
		
		SAML2AuthnStatement authnStatement = getAuthnStatement(assertion);
		String authnContext = getAuthnContext(authnStatement);
		// Yields either the decrypted NameID or the plain one. Name and format are read from it
		// directly.
		SAML2NameID subjectNameID = getSubjectNameId(assertion, isAssertionEncrypted);
		String subjectName = subjectNameID.getName();
		String subjectNameIdFormat = subjectNameID.getFormat();
		
		// Example: a NameID whose Format is absent or "" is recorded under the unspecified format
		// name. Later consumers therefore always see a non-empty format.
		if(subjectNameIdFormat == null || subjectNameIdFormat.length() == 0) {
			//if no NameIDFormat is specified
			//by default "unspecified" is assumed
			subjectNameIdFormat = SAML2NameIdFormat.UNSPECIFIED.getName();
			logger.debug("Subject NameIdFormat is not specified in the SAML2Assertion. " +
					"NameIdFormat [unspecified] is used.");
		}
		
		String subjectNameIdSPNameQualifier = subjectNameID.getSPNameQualifier();
		String subjectNameQualifier = subjectNameID.getNameQualifier();
		
		// Runs here because the attribute rule depends on the same encrypted flag the NameID step
		// used.
		checkAttributeEncryptionRequirements(assertion, isAssertionEncrypted);
		hasEncryptedAttributes(assertion);
		// Checked against the possibly decrypted NameID, so it sees the real SPNameQualifier.
		checkAffiliation(subjectNameID);
		
		String sessionIndex = getSessionIndex(authnStatement);
		// The client ID combines the session index, SP name and IdP name. The session index may be
		// null or empty, because getSessionIndex only logs that case.
		String clientId = ServiceProviderUtil.composeClientContextAlias(sessionIndex, 
				this.localSP.getName(), 
				this.trustedIdP.getName());
		
		if (logger.isDebugEnabled()) {
			logger.debug("Generated Cluster-wide Client ID: {}", clientId);
		}
		
		// May be null when the IdP sets no session limit. It is stored as received.
		Date sessionNotOnOrAfter = authnStatement.getSessionNotOnOrAfter();

		if (logger.isDebugEnabled()) {
			logger.debug("SessionNotOnOrAfter in SAML2Assertion: {}", sessionNotOnOrAfter);
		}
		
		
		// Null when the assertion carries neither proxy restrictions nor authenticating
		// authorities.
		IdPProxyContext idpProxyContext = getIdPProxyContext(assertion, authnStatement);
		
		AttributeValues assertionAttributes = getAssertionAttributes(assertion);
		
		// Results are written only after all checks and extraction calls above have returned.
		loginResult.setAuthenticationContext(authnContext);
		loginResult.setPrincipalNameId(subjectName);
		loginResult.setPrincipalNameIdFormat(subjectNameIdFormat);
		loginResult.setNameIdSPProvidedId(subjectNameID.getSPProvidedID());
		loginResult.setSubjectNameIdSPNameQualifier(subjectNameIdSPNameQualifier);
		loginResult.setSubjectNameIdNameQualifier(subjectNameQualifier);
		loginResult.setAssertionAttributes(assertionAttributes);
		loginResult.setClusterWideClientID(clientId);
		loginResult.setSessionIndex(sessionIndex);
		loginResult.setSessionNotOnOrAfter(sessionNotOnOrAfter);
		loginResult.setIdpProxyContext(idpProxyContext);
		
		if (logger.isDebugEnabled()) {
			logger.debug("SAML2Assertion successfully validated: \n{}", assertion.getXMLRepresentation());
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Exiting method {}", "validateAssertion");
		}
		
		return assertion;
	}
	

	/**
	 * Fetches the private key only when some attribute statement holds encrypted attributes.
	 * Otherwise null is passed, so an SP without an encryption key can still read plain
	 * attributes. The values go into the audit data as well. Extraction errors are reported as a
	 * NameID mapping failure rather than as a bad credential.
	 */
	private AttributeValues getAssertionAttributes(SAML2Assertion assertion) 
										throws LoginException, NameIdMappingFailedException {
		AttributeValues assertionAttributes = null;
		
		try {
			assertionAttributes = 
				SAML2Utils.extractAttributeValues(assertion, hasEncryptedAttributes(assertion) ? getPrivateKeyForEncryption() : null);
			
			loginResult.getAuditData().setAttrValues(assertionAttributes);
			
			if (logger.isDebugEnabled()) {
				logger.debug("SAML2Assertion attributes received: {}", assertionAttributes);
			}
		} catch(SAML2Exception e) {
			logger.error("Could not extract attributes from SAML2Assertion.", e);
			logger.error("ASJ.saml20_sp.000030#Service Provider has received SAML2Assertion from Identity Provider [{}] but could not extract its attributes. " +
					"Reason: {}", 
					this.trustedIdP.getName(), e.getMessage());
			loginResult.throwNameIDMappingFailedException("Could not extract assertion attributes. " + e.getMessage(), e);
		}
		
		return assertionAttributes;
	}
	
	
	/**
	 * Checks the Conditions time window. The tolerance widens the window at both ends, and a
	 * missing bound is not checked at all.
	 */
	private void checkValidity(SAML2Assertion assertion) throws LoginException {
		Date now = Calendar.getInstance().getTime();
		long currentTime = now.getTime();
		// Tolerance is configured in seconds and converted to milliseconds for comparison with
		// epoch times.
		int clockSkewToleranceInMillis = this.localSP.getClockSkewToleranceInSeconds()*1000;
		
		Date condNotBefore = assertion.getConditionsNotBefore();
		
		// Example: tolerance 60 s, NotBefore 12:00:30, now 12:00:00. 12:00:00 plus 60000 ms is
		// 12:01:00, which is not before 12:00:30, so the assertion is accepted.
		if(condNotBefore != null && (currentTime+clockSkewToleranceInMillis) < condNotBefore.getTime()) {
			logger.warn("ASJ.saml20_sp.000039#Service Provider has received SAML2Assertion from Identity Provider [{}] that is not yet valid. " +
					"ConditionsNotBefore: [{}], current time: [{}].",
					new Object[] {this.trustedIdP.getName(), condNotBefore, now});
			
			loginResult.throwBadCredentialException("SAML2Assertion is not yet valid.");
		}
		
		Date condNotAfter = assertion.getConditionsNotOnOrAfter();
		
		// Example: NotOnOrAfter 11:59:30, now 12:00:00, tolerance 60 s. 12:00:00 minus 60 s is
		// 11:59:00, which is not after 11:59:30, so the assertion is still accepted.
		if(condNotAfter != null && (currentTime-clockSkewToleranceInMillis) > condNotAfter.getTime()) {
			logger.warn("ASJ.saml20_sp.000038#Service Provider has received SAML2Assertion from Identity Provider [{}] that has expired. " +
					"ConditionsNotOnOrAfter: [{}], current time: [{}].",
					new Object[] {this.trustedIdP.getName(), condNotAfter, now});
			
			loginResult.throwBadCredentialException("SAML2Assertion has expired.");
		}
	}
	
	
	/**
	 * Accepts the assertion once any single confirmation passes. A confirmation is skipped, with
	 * an error log, if its method is not accepted, its data is missing, its NotBefore is in the
	 * future, its NotOnOrAfter has passed, or its bearer Recipient does not match. Two problems
	 * reject the whole assertion at once instead: an InResponseTo mismatch, and a missing
	 * NotOnOrAfter on a confirmation that is not holder-of-key.
	 */
	private void checkSubjectConfirmations(SAML2Assertion assertion) throws LoginException {
		boolean isSubjectDataValid = false;
		Date now = Calendar.getInstance().getTime();
		long currentTime = now.getTime();
		int clockSkewToleranceInMillis = this.localSP.getClockSkewToleranceInSeconds()*1000;
		// An empty list never sets isSubjectDataValid and so ends in rejection after the loop.
		List<SAML2SubjectConfirmation> subjectConfirmations = assertion.getSubjectConfirmations();
		
		for (SAML2SubjectConfirmation subjectConf : subjectConfirmations) {
			if(!acceptedMethods.contains(subjectConf.getMethod())) {
				
				logger.error("ASJ.saml20_sp.000090#Service Provider has received SAML2Assertion from Identity Provider [{}] that contains " +
					"SubjectConfirmation method [{}] which is not supported. Supported methods: {}",
					new Object[] {this.trustedIdP.getName(), subjectConf.getMethod(), acceptedMethods});
				
				continue;
			}
			
			SAML2SubjectConfirmationData subjectConfData = subjectConf.getSubjectConfirmationData();
			
			if(subjectConfData == null) {
				logger.error("ASJ.saml20_sp.000095#Service Provider has received SAML2Assertion from Identity Provider [{}] that does not contain " +
						"SubjectConfirmationData element inside the validated SubjectConfirmation.",
						this.trustedIdP.getName());
				
				continue;
			}
			
			String inResponseTo = subjectConfData.getInResponseTo();
			boolean inResponseToCorresponds = false;
			
			// With no response object, InResponseTo is not compared.
			if (this.saml2Response != null) {
				// Example: if the response's InResponseTo is null, the confirmation's must be null
				// too. If the response has "r1", a confirmation with "r1" matches, while null or
				// "r2" does not.
				if (this.saml2Response.getInResponseTo() == null) {
					inResponseToCorresponds = (inResponseTo == null);
				} else {
					inResponseToCorresponds = this.saml2Response.getInResponseTo().equals(inResponseTo);
				}
				if (!inResponseToCorresponds) {
					logger.error("ASJ.saml20_sp.000085#Service Provider has received SAML2Assertion from Identity Provider [{}] that contains " +
							"InResponseTo [{}] not corresponding to the SAML2Response InResponseTo [{}].",
							new Object[] {this.trustedIdP.getName(), inResponseTo, this.saml2Response.getInResponseTo()});
					// A mismatch rejects immediately instead of moving on to the next
					// confirmation.
					loginResult.throwBadCredentialException("SAML2Assertion InResponseTo does not correspond to the SAML2Response InResponseTo.");
				}
			}
			
			Date confDataNotBefore = subjectConfData.getNotBefore();
			Date confDataNotAfter = subjectConfData.getNotOnOrAfter();
			// A holder-of-key confirmation reaches this point only if setAcceptedMethods added
			// that method. Such confirmations may omit NotOnOrAfter.
			boolean isHOK = "urn:oasis:names:tc:SAML:2.0:cm:holder-of-key".equals(subjectConf.getMethod());
					
			if(confDataNotBefore != null && (currentTime+clockSkewToleranceInMillis) < confDataNotBefore.getTime()) {
				logger.error("ASJ.saml20_sp.000058#Service Provider has received SAML2Assertion from Identity Provider [{}] whose subject confirmation is " +
						"not yet valid. ConditionsNotBefore: [{}], current time: [{}].",
						new Object[] {this.trustedIdP.getName(), confDataNotBefore, now});
				
				continue;
			}
			
			// A missing NotOnOrAfter rejects every confirmation type except holder-of-key.
			if(confDataNotAfter == null) {
				if(!isHOK) {
					logger.error("ASJ.saml20_sp.000037#Service Provider has received SAML2Assertion from Identity Provider [{}] " +
							"that does not specify SubjectConfDataNotOnOrAfter.",
							this.trustedIdP.getName());
					
					loginResult.throwBadCredentialException("SAML2Assertion does not specify SubjectConfDataNotOnOrAfter.");
				}
			} else if((currentTime-clockSkewToleranceInMillis) > confDataNotAfter.getTime()) {
				logger.error("ASJ.saml20_sp.000057#Service Provider has received SAML2Assertion from Identity Provider [{}] whose subject confirmation " +
						"has expired. ConditionsNotOnOrAfter: [{}], current time: [{}].",
						new Object[] {this.trustedIdP.getName(), confDataNotAfter, now});
				
				continue;
			} 
			
			// The Recipient is compared only for bearer confirmations of front-channel requests
			// with recipient checking on. Back-channel responses skip the comparison.
			if ("urn:oasis:names:tc:SAML:2.0:cm:bearer".equals(subjectConf.getMethod())) {
				if (this.isFrontChannelRequest) {
					if (this.shouldValidateRecipient) {
						String recipientUrl = subjectConfData.getRecipient();
						if (!ServiceProviderUtil.checkRecipientUrl(recipientUrl, this.actualRecipientUrl)) {
							// The referer URL acts as a fallback. Without one, the first Recipient
							// mismatch skips the confirmation.
							if (this.refererUrl == null || !ServiceProviderUtil.checkRecipientUrl(recipientUrl, this.refererUrl)) {
								logger.error("ASJ.saml20_sp.000081#Service Provider has received SAML2Assertion from Identity Provider [{}] whose " +
										"recipient URL [{}] does not match requested URL [{}].",
										new Object[] {this.trustedIdP.getName(), recipientUrl, this.actualRecipientUrl});
								continue;
							} 
						} 
					}
				}
			}
			
			isSubjectDataValid = true;
			
			if (confDataNotAfter != null) {
				// Example: NotOnOrAfter 12:05:00 with a 60 s tolerance stores 12:06:00. A
				// holder-of-key confirmation without the bound stores nothing.
				loginResult.setSubjectConfirmationNotOnOrAfter(new Date(confDataNotAfter.getTime() + clockSkewToleranceInMillis));
			}
			
			// Stops at the first valid confirmation, so later ones are never examined.
			break;
		}
		
		if (!isSubjectDataValid) {
			logger.warn("ASJ.saml20_sp.000041#Service Provider has received SAML2Assertion from Identity Provider [{}] but " +
					"none of its subject confirmations is valid.",
					this.trustedIdP.getName());
					
			loginResult.throwBadCredentialException("None of the subject confirmations in the SAML2Assertion is valid.");
		}
	}
	
		
	/**
	 * A signed assertion is validated whether or not signatures are required. An unsigned one is
	 * checked only under ALWAYS, or under FRONT_CHANNEL_ONLY for front-channel requests. It is
	 * then accepted only if the enclosing response's signature was verified or the response
	 * reports its parent token verified. Otherwise an unsigned assertion passes.
	 */
	private void checkSignature(SAML2Assertion assertion) throws LoginException {
		if(assertion.isSigned()) {
			try {
				SAML2CommonServicesManager.getInstance().getSignatureValidator().
									validateSignature(assertion, this.localSP, 
															this.trustedIdP);
			} catch(SAML2Exception e) {
				logger.error("Signature validation of SAML Assertion failed. " +
						"Local SP: [{}], Application IDP: [{}].",
						new Object [] {this.localSP.getName(), this.trustedIdP.getName(), e});
				
				logger.warn("ASJ.saml20_sp.000042#Service Provider has received SAML2Assertion from Identity Provider [{}] that has invalid signature.", 
						this.trustedIdP.getName());
				
				// An invalid signature is a bad credential.
				loginResult.throwBadCredentialException("Signature validation of SAML2Assertion failed.", e);
			} catch(SAML2ConfigurationException e) {
				logger.error("Cannot read trusted Identity Provider certificate for signature.", e);
				logger.error("ASJ.saml20_sp.000110#Service Provider cannot read trusted Identity Provider [{}] certificate for signature from configuration.",
						this.trustedIdP.getName());
				// An unreadable IdP certificate is a configuration problem, so it is reported as a
				// login failure instead.
				loginResult.throwLoginFailedException("Cannot read trusted Identity Provider certificate for signature.", e);
			}
		} else if(this.trustedIdP.isToRequireSignedAssertions() == SignatureOption.ALWAYS
											|| (this.trustedIdP.isToRequireSignedAssertions() == SignatureOption.FRONT_CHANNEL_ONLY
															&& this.isFrontChannelRequest)) {
			if(this.isSAML2ResponseSignatureValid) {
				if(logger.isDebugEnabled()) {
					logger.debug("Service Provider has received SAML2Assertion from Identity Provider [{}] " +
							"that is not signed but the SAML2Response has valid signature and the SAML2Assertion " +
							"inherits its signature.", this.trustedIdP.getName());
				}
			} else if (this.saml2Response != null && this.saml2Response.isParentSAML2TokenSignatureVerified()) {
				logger.debug("Service Provider has received SAML2Assertion from Identity Provider [{}] " +
						"that is not signed but the ArtifactResponse has valid signature and the SAML2Assertion " +
						"inherits its signature.", this.trustedIdP.getName());
			} else {
				logger.warn("ASJ.saml20_sp.000043#Service Provider has received SAML2Assertion from Identity Provider [{}] that is not signed.",
							this.trustedIdP.getName());
				
				loginResult.throwBadCredentialException("SAML2Assertion is not signed but it is required to be signed.");
			}
		}
	}
	
	
	/**
	 * Requires a non-empty issuer name and compares it to the IdP name held by loginResult,
	 * ignoring case. For example, "IDP-A" matches "idp-a".
	 */
	private void checkIssuer(SAML2Assertion assertion) throws LoginException {
		SAML2NameID issuerNameId = assertion.getIssuer();
		
		if(issuerNameId == null || issuerNameId.getName() == null
									|| issuerNameId.getName().length() == 0) {
			
			logger.warn("ASJ.saml20_sp.000044#Service Provider has received SAML2Assertion from Identity Provider [{}] " +
					"that does not specify an issuer.", trustedIdP.getName());
			
			loginResult.throwBadCredentialException("SAML2Assertion does not specify an issuer.");
		} else if(!issuerNameId.getName().equalsIgnoreCase(loginResult.getIdpName())) {
			logger.warn("ASJ.saml20_sp.000045#Service Provider has received SAML2Assertion from Identity Provider [{}] " +
					"whose issuer [{}] does not match the SAML2Response issuer [{}].", 
					new Object[] {this.trustedIdP.getName(), 
								issuerNameId.getName(), this.trustedIdP.getName()});
			
			loginResult.throwBadCredentialException("SAML2Assertion issuer does not match SAML2Response issuer.");
		}
	}
	
	
	/**
	 * An encrypted NameID takes precedence and is decrypted with the SP key; a decryption failure
	 * is a bad credential. A plain NameID is refused under SUBJECT_NAME_ID or
	 * SUBJECT_NAME_ID_AND_ATTRIBUTES unless the whole assertion was encrypted. It must then be
	 * present with a non-null name, though an empty name passes.
	 */
	private SAML2NameID getSubjectNameId(SAML2Assertion assertion, 
			boolean wasAssertionEncrypted) throws LoginException {
		EncryptionOption encRequirement = this.trustedIdP.getRequiredEncryptedAuthnResponseElements();
		SAML2EncryptedNameID encNameId = assertion.getEncryptedSubjectNameID();
		SAML2NameID subjectNameID = null;
		if(encNameId != null) {
			PrivateKey privateKey = getPrivateKeyForEncryption();
			try {
				// The decrypted NameID is returned without the presence checks applied to the
				// plain one.
				subjectNameID = encNameId.decrypt(privateKey);
				if (logger.isDebugEnabled()) {
					logger.debug("Subject NameID [{}] successfully decrypted.", subjectNameID);
				}
			} catch (Exception e) {
				logger.warn("Subject NameID in SAML2Assertion could not be decrypted.", e);
				logger.warn("ASJ.saml20_sp.000033#Service Provider has received SAML2Assertion from Identity Provider [{}] whose Subject Name ID could not be decrypted.",
						this.trustedIdP.getName());
				loginResult.throwBadCredentialException("Subject NameID in SAML2Assertion could not be decrypted.", e);
			}
		} else {
			if(encRequirement == EncryptionOption.SUBJECT_NAME_ID 
					|| encRequirement == EncryptionOption.SUBJECT_NAME_ID_AND_ATTRIBUTES) {
				// Whole-assertion encryption already hides the NameID, so the element-level
				// requirement counts as met.
				if(!wasAssertionEncrypted) { 
					logger.warn("ASJ.saml20_sp.000034#Service Provider has received SAML2Assertion from Identity Provider [{}] whose Subject Name ID is not encrypted.",
							trustedIdP.getName());
			
					loginResult.throwBadCredentialException("SAML2Assertion contains not encrypted Subject NameID.");
				} else if (logger.isDebugEnabled()) {
					logger.debug("Service Provider is configured to require encrypted Subject Name ID. The plain Subject Name ID is accepted because the whole assertion is encrypted");
				}
			}

			subjectNameID = assertion.getSubjectNameID();
			
			if(subjectNameID == null || subjectNameID.getName() == null) {
				logger.warn("ASJ.saml20_sp.000032#Service Provider has received SAML2Assertion from Identity Provider [{}] that does not specify Subject Name ID.",
						trustedIdP.getName());
			
				loginResult.throwBadCredentialException("SAML2Assertion does not specify Subject NameID.");
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("Subject Name ID in SAML2Assertion: {}", subjectNameID);
			}
		}
		
		return subjectNameID;
	}
	
	
	/**
	 * Applies only to NameIDs whose format equals the persistent name, ignoring case. If both the
	 * received qualifier and the configured affiliation are empty, the NameID is accepted without
	 * comparison.
	 */
	private void checkAffiliation(SAML2NameID subjectNameID) throws LoginException {
		if(SAML2NameIdFormat.PERSISTENT.getName().equalsIgnoreCase(subjectNameID.getFormat())) {
			String receivedAffiliation = subjectNameID.getSPNameQualifier();
			String myAffiliation = this.localSP.getAffiliation();
			if(receivedAffiliation == null || receivedAffiliation.length() == 0) {
				// A configured affiliation makes the SPNameQualifier mandatory.
				if(myAffiliation != null && myAffiliation.length() != 0) {
					/**
					 * reply does not contain SPNameQual
					 * but my affiliation is set
					 */
					logger.warn("ASJ.saml20_sp.000048#Service Provider has received SAML2Assertion from Identity Provider [{}] that does not specify the Service Provider affiliation [{}] as SPNameQualifier.",
							this.trustedIdP.getName(), myAffiliation);
				
					this.loginResult.throwBadCredentialException("SAML2Assertion does not specify Service Provider affiliation.");
				}
			} else {
				// With no affiliation configured, the qualifier must equal the SP name, ignoring
				// case. For example, qualifier "sp1" passes for SP name "SP1".
				if(myAffiliation == null || myAffiliation.length() == 0) {
					/**
					 * reply contains SPNameQual
					 * but my affiliation is not set
					 */
					if(!receivedAffiliation.equalsIgnoreCase(localSP.getName())) {
						logger.warn("ASJ.saml20_sp.000046#Service Provider has received SAML2Assertion from Identity Provider [{}] whose SPNameQualifier [{}] does not match the Service Provider name [{}].",
								new Object[] {this.trustedIdP.getName(), receivedAffiliation, localSP.getName()});
					
						this.loginResult.throwBadCredentialException("SPNameQualifier in SAML2Assertion does not match Service Provider name.");
					} else if(logger.isDebugEnabled()) {
						logger.debug("SPNameQualifier received [{}] matches Service Provider name [{}].",
								receivedAffiliation, localSP.getName());
					}
				} else {
					// With an affiliation configured, the qualifier must match it, ignoring case.
					// The SP name is then not accepted as an alternative.
					if(!receivedAffiliation.equalsIgnoreCase(myAffiliation)) {
						logger.warn("ASJ.saml20_sp.000047#Service Provider has received SAML2Assertion from Identity Provider [{}] whose SPNameQualifier [{}] does not match the Service Provider affiliation [{}].",
								new Object[] {this.trustedIdP.getName(), receivedAffiliation, myAffiliation});
					
						this.loginResult.throwBadCredentialException("SPNameQualifier in SAML2Assertion does not match Service Provider affiliation.");
					} else if(logger.isDebugEnabled()) {
						logger.debug("SPNameQualifier [{}] in SAML2Assertion matches Service Provider affiliation [{}].",
								receivedAffiliation, myAffiliation);
					}
				}
			} 
		}
	}		

	
	/**
	 * Returns true as soon as any statement has a non-empty encrypted-attribute list. A null
	 * statement list, or all lists null or empty, gives false. getAssertionAttributes uses this to
	 * decide whether the private key is needed.
	 */
	private boolean hasEncryptedAttributes(SAML2Assertion assertion) {
		List<SAML2AttributeStatement> attributeStatements = assertion.getAttributeStatements();
		List<SAML2EncryptedAttribute> attrs;
		
		if(attributeStatements != null) {
			for(SAML2AttributeStatement statement: attributeStatements) {
				attrs = statement.getEncryptedAttributes();
				
				if(attrs != null && !attrs.isEmpty()) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * A null or empty list is rejected.
	 */
	private SAML2AuthnStatement getAuthnStatement(SAML2Assertion assertion) throws LoginException {
		List<SAML2AuthnStatement> authnStatements = assertion.getAuthnStatement();
		
		if(authnStatements == null || authnStatements.size() == 0) {
			logger.warn("ASJ.saml20_sp.000049#Service Provider has received SAML2Assertion from Identity Provider [{}] " +
					"that does not contain any authentication statements.",
					trustedIdP.getName());
			
			loginResult.throwBadCredentialException("SAML2Assertion does not contain any authentication statements.");
		}
		
		// Only the first statement is used, for context, session index, session expiry and
		// authenticating authorities. Any further statements are ignored.
		SAML2AuthnStatement authnStatement = authnStatements.get(0);
		
		if (logger.isDebugEnabled()) {
			logger.debug("Authentication statement in SAML2Assertion: {}", authnStatement);
		}
		
		return authnStatement;
	}
	

	/**
	 * The AuthnContextClassRef must be non-empty. Its value is recorded but not compared with
	 * anything here.
	 */
	private String getAuthnContext(SAML2AuthnStatement authnStatement) throws LoginException {
		String authnContext = authnStatement.getAuthnContextClassRef();
		
		if(authnContext == null || authnContext.length() == 0) {
			logger.warn("ASJ.saml20_sp.000050#Service Provider has received SAML2Assertion from Identity Provider [{}] that does not specify an authentication context.",
					trustedIdP.getName());
			
			loginResult.throwBadCredentialException("SAML2Assertion does not specify authentication context.");
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Authentication context in SAML2Assertion: {}", authnContext);
		}

		return authnContext;
	}

	
	/**
	 * Enforced only for ATTRIBUTES and SUBJECT_NAME_ID_AND_ATTRIBUTES. Unless the whole assertion
	 * was encrypted, any statement holding even one plain attribute causes rejection, even if
	 * encrypted attributes are also present.
	 */
	private void checkAttributeEncryptionRequirements(SAML2Assertion assertion, boolean assertionWasEncrypted) 
																	throws LoginException {
		EncryptionOption encRequirement = this.trustedIdP.getRequiredEncryptedAuthnResponseElements();
		
		if(encRequirement == EncryptionOption.ATTRIBUTES 
				|| encRequirement == EncryptionOption.SUBJECT_NAME_ID_AND_ATTRIBUTES) {
			List<SAML2AttributeStatement> attributeStatements;
			List<SAML2Attribute> plainAttributes;
			
			if(!assertionWasEncrypted) {
				attributeStatements = assertion.getAttributeStatements();
				
				for(SAML2AttributeStatement statement: attributeStatements) {
					plainAttributes = statement.getAttributes();
					
					if(plainAttributes != null && !plainAttributes.isEmpty()) {
						
						logger.warn("ASJ.saml20_sp.000051#Service Provider has received SAML2Assertion from Identity Provider [{}] that contains not encrypted attributes.",
								trustedIdP.getName());
					
						loginResult.throwBadCredentialException("SAML2Assertion attributes are not encrypted.");
					}
				}
				
			} else {
				logger.debug("SAML2Assertion attributes are considered as encrypted because the whole SAML2Assertion is encrypted.");
			}
		}
	}
		
	
	/**
	 * A missing index is only logged at info level, not rejected. The null or empty value goes
	 * back to the caller and into the client ID.
	 */
	private String getSessionIndex(SAML2AuthnStatement authnStatement) throws LoginException {
		String sessionIndex = authnStatement.getSessionIndex();
		
		if(sessionIndex == null || sessionIndex.length() == 0) {
			logger.info("ASJ.saml20_sp.000052#Service Provider has received SAML2Assertion from Identity Provider [{}] " +
					"whose authentication statement does not specify session index.",
					trustedIdP.getName());
			
		} else if (logger.isDebugEnabled()) {
			logger.debug("Session Index in SAML2Assertion: {}", sessionIndex);
		}
		
		return sessionIndex;
	}
	
	
	/**
	 * Asks the shared consumed-assertion service whether this assertion was seen before. If the
	 * lookup itself fails, the assertion is rejected rather than let through.
	 */
	private void checkAlreadyConsumed(SAML2Assertion assertion) throws LoginException {
		// check whether the assertion has been used before
		// (check whether it has already been consumed)
		try {
			if(SAML2CommonServicesManager.getInstance().
					getConsumedAssertionService().isAlreadyConsumed(assertion)) {
				logger.warn("ASJ.saml20_sp.000028#Service Provider has received SAML2Assertion from Identity Provider [{}] that is already consumed.",
						this.trustedIdP.getName());
				
				this.loginResult.throwBadCredentialException("SAML2Assertion received is already consumed.");
			}
			
		} catch (SAML2Exception e) {
			logger.error("Already consumed assertion check failed.", e);
			logger.error("ASJ.saml20_sp.000029#Service Provider has received SAML2Assertion from Identity Provider [{}] but " +
					"could not check whether it is already consumed. " +
					"Reason: {}",
					this.trustedIdP.getName(), e.getMessage());
			
			this.loginResult.throwBadCredentialException(
					"Already consumed assertion check failed. " + e.getMessage(), e);
		} 

	}

	
	/**
	 * The audience list must contain the SP name exactly, because List.contains uses equals; so
	 * unlike the issuer and affiliation checks, case matters here. For example, ["sp1"] is
	 * rejected for SP "SP1". A null list is rejected.
	 */
	private void checkAudience(SAML2Assertion assertion) throws LoginException {
		List<String> audience = assertion.getConditionsAudienceRestriction();
		if(audience == null || !audience.contains(localSP.getName())) {
			logger.warn("ASJ.saml20_sp.000053#Service Provider has received SAML2Assertion from Identity Provider [{}] " +
					"whose audience restriction [{}] does not specify the current Service Provider [{}].",
					new Object[] {this.trustedIdP.getName(), audience, localSP.getName()});
			
			loginResult.throwBadCredentialException("Audience from SAML2Assertion does not match Service Provider name ["
							+ localSP.getName() + "].");
		}
	}
	
	
	/**
	 * Any condition the library classes as non-standard causes rejection, since none are
	 * interpreted here.
	 */
	private void checkForUnknownConditions(SAML2Assertion assertion) throws LoginException {
		List<SAML2NonStandardDefinedCondition> unknownConditions
				= assertion.getConditionsNonStandardDefined();
		
		if(unknownConditions != null && !unknownConditions.isEmpty()) {
			
			logger.warn("ASJ.saml20_sp.000054#Service Provider has received SAML2Assertion from Identity Provider [{}] that " +
					"contains unknown condition(s).", trustedIdP.getName());
			
			loginResult.throwBadCredentialException("SAML2Assertion contains unknown condition(s).");
		}
	}
	

	/**
	 * Compares against "2.0" ignoring case. A null version fails, because equalsIgnoreCase(null)
	 * returns false.
	 */
	private void checkVersion(SAML2Assertion assertion) throws LoginException {
		if(!"2.0".equalsIgnoreCase(assertion.getVersion())) {
			logger.warn("ASJ.saml20_sp.000055#Service Provider has received SAML2Assertion from Identity Provider [{}] that " +
					"has incorrect version: received version = [{}], expected version = [{}]", 
					new Object[] {this.trustedIdP.getName(), assertion.getVersion(), 
							"2.0"});
			
			loginResult.throwBadCredentialException("SAML2Assertion has incorrent version.");
		}
	}
	
	
	/**
	 * Only presence is checked. The ID's format is not examined.
	 */
	private void checkId(SAML2Assertion assertion) throws LoginException {
		String id = assertion.getID();
		
		if(id == null || id.length() == 0) {
			logger.warn("ASJ.saml20_sp.000056#Service Provider has received SAML2Assertion from Identity Provider [{}] that " +
					"does not have an ID.", 
					this.trustedIdP.getName());
			
			loginResult.throwBadCredentialException("SAML2Assertion does not have an ID.");
		}
	}


	/**
	 * @param acceptedMethods the acceptedMethods to set
	 */
	public void setAcceptedMethods(Set<String> acceptedMethods) {
		// Replaces the whole set, including the default bearer entry, so a caller that still wants
		// bearer must include it. The passed set is stored by reference, so later changes to it
		// affect validation. To take effect it must be called before validating.
		this.acceptedMethods = acceptedMethods;
	}
	
	
	/**
	 * Both a null key and a configuration exception are reported as a login failure, because they
	 * are setup problems. That keeps them apart from bad credentials.
	 */
	private PrivateKey getPrivateKeyForEncryption() throws LoginException {
		PrivateKey privateKey = null;
		
		try {
			privateKey = localSP.getPrivateKeyForEncryption();	
			if(privateKey == null) {
				logger.error("ASJ.saml20_sp.000109#Service Provider cannot read its private key for encryption from configuration.");
				loginResult.throwLoginFailedException("Service Provider cannot read its private key for encryption from configuration.");
			}
		} catch (SAML2ConfigurationException e) {
			logger.error("Service Provider cannot read its private key for encryption from configuration.", e);
			logger.error("ASJ.saml20_sp.000109#Service Provider cannot read its private key for encryption from configuration.");
			loginResult.throwLoginFailedException("Service Provider cannot read its private key for encryption from configuration.", e);
		}
		
		return privateKey;
	}

	/**
	 * Returns IdP Proxy Context based on user assertion.
	 * 
	 * @param assertion
	 * @param authnStatement
	 * @return IdPProxyContext object or null if no proxy restrictions, authentication 
	 * authorities are specified in the user {@code assertion}
	 */
	public IdPProxyContext getIdPProxyContext(SAML2Assertion assertion,
			SAML2AuthnStatement authnStatement) {
		Integer proxyCount = null;
		List<String> audienceRestriction = null;
		List<String> authnAuthorities = null;

		// proxy restriction
		SAML2ProxyRestriction proxyRestriction = assertion
				.getConditionsProxyRestriction();

		if (proxyRestriction != null) {
			// proxy count
			proxyCount = proxyRestriction.getCount();

			if (logger.isDebugEnabled()) {
				logger.debug("Proxy count restriction in SAML2Assertion: {}",
						proxyCount);
			}

			// proxy audience
			audienceRestriction = proxyRestriction.getAudience();

			if (logger.isDebugEnabled()) {
				logger.debug("Proxy audience restriction in SAML2Assertion: {}",
						audienceRestriction);
			}
		}

		// authentication authorities
		authnAuthorities = authnStatement.getAuthenticatingAuthorities();

		if (logger.isDebugEnabled()) {
			logger.debug("Authenticating authorities in SAML2Assertion: {}",
					authnAuthorities);
		}

		// Example: no ProxyRestriction and authorities ["idp-x"] give a context holding those
		// authorities with a null count and null audience.
		if (proxyCount == null && audienceRestriction == null
				&& authnAuthorities == null) {
			return null;
		}

		return new IdPProxyContext(authnAuthorities, audienceRestriction,
				proxyCount);
	}
	
}
