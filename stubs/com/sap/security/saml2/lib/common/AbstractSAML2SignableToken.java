// Stand-in for the token library's signable token base: digest algorithm, signed flag and the carrying message's signature state.
package com.sap.security.saml2.lib.common;

import com.sap.security.saml2.lib.interfaces.SAML2SignableToken;
import com.sap.security.saml2.lib.xmlsecurity.SAML2XMLSignatureHelper;

import java.security.PrivateKey;
import java.security.cert.Certificate;

import org.w3c.dom.Element;

/** Shared state of signable tokens: digest algorithm, whether signed, and the state of the message that carried the token. */
public abstract class AbstractSAML2SignableToken implements SAML2SignableToken {

	/** XML Signature digest method URI of SHA-256, the default digest algorithm. */
	public static final String DIGEST_SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";

	private String digestAlgorithm = DIGEST_SHA256;
	private boolean signed;
	private boolean parentSignatureVerified;
	private String parentTokenId;
	private PrivateKey signingKey;
	private Certificate signingCertificate;

	/** Returns the digest algorithm URI used when signing. */
	public String getDigestAlgorithm() {
		return digestAlgorithm;
	}

	@Override
	public void setDigestAlgorithm(String digestAlgorithm) {
		this.digestAlgorithm = (digestAlgorithm == null || digestAlgorithm.isEmpty()) ? DIGEST_SHA256 : digestAlgorithm;
	}

	@Override
	public boolean isSigned() {
		return signed;
	}

	/** Records whether the token carries a signature (set by signing and parsing). */
	protected void setSigned(boolean signed) {
		this.signed = signed;
	}

	/** Returns whether the signature of the message that carried this token was verified. */
	public boolean isParentSAML2TokenSignatureVerified() {
		return parentSignatureVerified;
	}

	/** Sets whether the signature of the message that carried this token was verified. */
	public void setParentSAML2TokenSignatureVerified(boolean verified) {
		this.parentSignatureVerified = verified;
	}

	/** Returns the ID of the message that carried this token, or null. */
	public String getParentTokenId() {
		return parentTokenId;
	}

	/** Sets the ID of the message that carried this token. */
	public void setParentTokenId(String parentTokenId) {
		this.parentTokenId = parentTokenId;
	}

	/** Records the key (and certificate for KeyInfo, may be null) to sign with when the XML is produced; marks the token signed. */
	protected void setSigningCredentials(PrivateKey key, Certificate certificate) throws SAML2Exception {
		if (key == null) {
			throw new SAML2Exception("No private key to sign with");
		}
		this.signingKey = key;
		this.signingCertificate = certificate;
		setSigned(true);
	}

	/** Returns the key recorded by sign(...), or null. */
	protected PrivateKey getSigningKey() {
		return signingKey;
	}

	/** Signs the element (enveloped, after its Issuer) if sign(...) was called; does nothing otherwise. */
	protected void signElement(Element element) throws SAML2Exception {
		if (signingKey == null) {
			return;
		}
		try {
			SAML2XMLSignatureHelper.sign(element, signingKey, signingCertificate, digestAlgorithm);
		} catch (RuntimeException e) {
			throw new SAML2Exception("Could not sign " + element.getLocalName() + ": " + e.getMessage(), e);
		}
	}

	/** Validates the element's enveloped signature; throws when the element, the signature or its verification is missing. */
	protected static void validateElementSignature(Element element, Certificate certificate) throws SAML2Exception {
		if (certificate == null) {
			throw new SAML2Exception("No certificate to validate the signature with");
		}
		if (element == null || !SAML2XMLSignatureHelper.isSigned(element)) {
			throw new SAML2Exception("The SAML2 token is not signed");
		}
		if (!SAML2XMLSignatureHelper.validate(element, certificate)) {
			throw new SAML2Exception("The signature of " + element.getLocalName() + " " + element.getAttribute("ID")
					+ " does not verify with the given certificate");
		}
	}
}
