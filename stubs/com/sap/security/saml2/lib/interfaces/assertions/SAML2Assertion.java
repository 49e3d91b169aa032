// Stand-in for the token library's Assertion: a SAML 2.0 assertion about a subject.
package com.sap.security.saml2.lib.interfaces.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.SAML2SignableToken;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.List;

/** A SAML 2.0 saml:Assertion. */
public interface SAML2Assertion extends SAML2SignableToken {

	/** Returns the assertion ID. */
	String getID();

	/** Returns the issue instant. */
	Date getIssueInstant();

	/** Returns the SAML version ("2.0"). */
	String getVersion();

	/** Returns the issuer. */
	SAML2NameID getIssuer();

	/** Returns the plain subject name ID, or null. */
	SAML2NameID getSubjectNameID();

	/** Sets the plain subject name ID. */
	void setSubjectNameID(SAML2NameID nameID);

	/** Returns the encrypted subject name ID, or null. */
	SAML2EncryptedNameID getEncryptedSubjectNameID();

	/** Sets the encrypted subject name ID. */
	void setEncryptedSubjectNameID(SAML2EncryptedNameID encryptedNameID);

	/** Returns the subject confirmations (never null). */
	List<SAML2SubjectConfirmation> getSubjectConfirmations();

	/** Sets the subject confirmations. */
	void setSubjectConfirmations(List<SAML2SubjectConfirmation> confirmations);

	/** Returns the Conditions NotBefore, or null. */
	Date getConditionsNotBefore();

	/** Sets the Conditions NotBefore. */
	void setConditionsNotBefore(Date notBefore);

	/** Returns the Conditions NotOnOrAfter, or null. */
	Date getConditionsNotOnOrAfter();

	/** Sets the Conditions NotOnOrAfter. */
	void setConditionsNotOnOrAfter(Date notOnOrAfter);

	/** Returns the audiences of the AudienceRestriction condition, or null. */
	List<String> getConditionsAudienceRestriction();

	/** Sets the audiences of the AudienceRestriction condition. */
	void setConditionsAudienceRestriction(List<String> audiences);

	/** Returns the ProxyRestriction condition, or null. */
	SAML2ProxyRestriction getConditionsProxyRestriction();

	/** Sets the ProxyRestriction condition. */
	void setConditionsProxyRestriction(SAML2ProxyRestriction proxyRestriction);

	/** Returns the conditions this library does not know (never null). */
	List<SAML2NonStandardDefinedCondition> getConditionsNonStandardDefined();

	/** Returns the authentication statements (never null). */
	List<SAML2AuthnStatement> getAuthnStatement();

	/** Returns the attribute statements (never null). */
	List<SAML2AttributeStatement> getAttributeStatements();

	/** Sets the attribute statements. */
	void setAttributeStatements(List<SAML2AttributeStatement> statements);

	/** Signs the assertion with the private key, adding the certificate to KeyInfo when not null. */
	void sign(PrivateKey privateKey, Certificate certificate) throws SAML2Exception;

	/** Encrypts the assertion for the recipient's public key with the data encryption algorithm URI. */
	SAML2EncryptedAssertion encrypt(PublicKey publicKey, String encryptionAlgorithm) throws SAML2Exception;

	/** Returns the assertion XML. */
	String getXMLRepresentation();

	/** Returns the assertion XML to hand on for principal propagation (the signed assertion as received or generated). */
	String getXMLRepresentationForPrinciplePropagation();
}
