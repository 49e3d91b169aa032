// Stand-in for the token library's HTTP-Redirect payload: the message, its RelayState and the query signature.
package com.sap.security.saml2.lib.bindings;

import com.sap.security.saml2.lib.common.AbstractSAML2SignableToken;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/** A message for (or from) the HTTP-Redirect binding; signing signs the query string as the bindings specification says. */
public class RedirectPayloadDeflateImpl extends AbstractSAML2SignableToken implements RedirectPayloadDeflate {

	private final SAML2ProtocolToken payload;
	private final String relayState;
	private String signatureAlgorithm;
	private byte[] signature;
	private String signedContent;

	/** Creates the payload for the message and RelayState (may be null). */
	public RedirectPayloadDeflateImpl(SAML2ProtocolToken payload, String relayState) {
		this.payload = payload;
		this.relayState = relayState;
	}

	@Override
	public SAML2ProtocolToken getSAMLPayload() {
		return payload;
	}

	@Override
	public String getRelayState() {
		return relayState;
	}

	/** Returns the SigAlg URI, or null if not signed. */
	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	/** Returns the signature bytes, or null if not signed. */
	public byte[] getSignature() {
		return signature == null ? null : signature.clone();
	}

	/** Returns the signed octets ("SAMLRequest=...&RelayState=...&SigAlg=..." as sent), or null if not signed. */
	public String getSignedContent() {
		return signedContent;
	}

	/** Records the query signature: SigAlg URI, signature bytes and the signed octets. */
	public void setSignature(String signatureAlgorithm, byte[] signature, String signedContent) {
		this.signatureAlgorithm = signatureAlgorithm;
		this.signature = signature == null ? null : signature.clone();
		this.signedContent = signedContent;
		setSigned(signature != null);
	}

	/** Records the key; generateRedirectLocationURL signs the query string with it (SigAlg from the digest algorithm). */
	@Override
	public void sign(PrivateKey privateKey) throws SAML2Exception {
		setSigningCredentials(privateKey, null);
	}

	/** Returns the key recorded by sign, or null. */
	PrivateKey signingKey() {
		return getSigningKey();
	}

	/** Verifies the received query signature (SigAlg and Signature over the signed octets); throws if missing or invalid. */
	@Override
	public void validateSignature(Certificate certificate) throws SAML2Exception {
		if (certificate == null) {
			throw new SAML2Exception("No certificate to validate the query signature with");
		}
		if (signature == null) {
			throw new SAML2Exception("The HTTP-Redirect message is not signed");
		}
		if (!new SAML2BindingCodec.RedirectQuery(null, null, relayState, signatureAlgorithm, signature, signedContent)
				.verify(certificate.getPublicKey())) {
			throw new SAML2Exception("The HTTP-Redirect query signature (" + signatureAlgorithm + ") does not verify");
		}
	}

	@Override
	public String toString() {
		return "RedirectPayload[payload=" + payload + ", relayState=" + relayState + ", sigAlg=" + signatureAlgorithm + "]";
	}
}
