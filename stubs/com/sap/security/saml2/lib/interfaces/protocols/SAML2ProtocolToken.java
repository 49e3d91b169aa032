// Stand-in for the token library's protocol message: the common part of SAML 2.0 requests and responses.
package com.sap.security.saml2.lib.interfaces.protocols;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.SAML2SignableToken;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Date;

/** A SAML 2.0 protocol message (samlp:RequestAbstractType / StatusResponseType). */
public interface SAML2ProtocolToken extends SAML2SignableToken {

	/** Returns the message ID. */
	String getID();

	/** Returns the issue instant. */
	Date getIssueInstant();

	/** Returns the SAML version ("2.0"). */
	String getVersion();

	/** Returns the issuer. */
	SAML2NameID getIssuer();

	/** Sets the issuer. */
	void setIssuer(SAML2NameID issuer);

	/** Returns the destination URL, or null. */
	String getDestination();

	/** Sets the destination URL. */
	void setDestination(String destination);

	/** Returns the consent URI, or null. */
	String getConsent();

	/** Sets the consent URI. */
	void setConsent(String consent);

	/** Returns whether the message came with a binding level signature (HTTP-Redirect query signature). */
	boolean isSignedOnBindingLevel();

	/** Returns whether the signature of the message that carried this one (e.g. ArtifactResponse) was verified. */
	boolean isParentSAML2TokenSignatureVerified();

	/** Sets whether the signature of the carrying message was verified. */
	void setParentSAML2TokenSignatureVerified(boolean verified);

	/** Returns the ID of the carrying message, or null. */
	String getParentTokenId();

	/** Sets the ID of the carrying message. */
	void setParentTokenId(String parentTokenId);

	/** Signs the message with the private key, adding the certificate to KeyInfo when not null. */
	void sign(PrivateKey privateKey, Certificate certificate) throws SAML2Exception;

	/** Produces the message XML (signed if signed before) and returns it. */
	String generate() throws SAML2Exception;

	/** Parses the XML this token was created from and fills its fields. */
	void parse() throws SAML2Exception;

	/** Returns the message XML (as generated or received), or null if there is none yet. */
	String getXMLRepresentation();
}
