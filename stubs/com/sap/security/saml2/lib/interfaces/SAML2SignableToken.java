// Stand-in for the token library's signable token: anything that carries (or can get) a digital signature.
package com.sap.security.saml2.lib.interfaces;

import com.sap.security.saml2.lib.common.SAML2Exception;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/** A SAML token that can be signed and whose signature can be validated. */
public interface SAML2SignableToken {

	/** Returns whether the token carries a signature. */
	boolean isSigned();

	/** Sets the digest algorithm URI used when signing. */
	void setDigestAlgorithm(String digestAlgorithm);

	/** Signs the token with the private key (RSA). */
	void sign(PrivateKey privateKey) throws SAML2Exception;

	/** Validates the token's signature with the certificate's public key; throws if it is missing or invalid. */
	void validateSignature(Certificate certificate) throws SAML2Exception;
}
