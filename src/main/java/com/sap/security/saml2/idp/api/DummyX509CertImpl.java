package com.sap.security.saml2.idp.api;

import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Placeholder certificate for a Service Provider that is not in the configuration (see
 * createSSOResponseForExternalSP): the trusted SP configuration built for it needs a signature
 * certificate, but no message from that SP is ever verified with it. It holds no key, no names
 * and no encoding: it is never valid, cannot be encoded and verifies nothing.
 */
class DummyX509CertImpl extends X509Certificate {

	private static final long serialVersionUID = 1L;

	private static final String NO_CONTENT = "Placeholder certificate of an external Service Provider has no content.";

	/**
	 * One empty X.500 name serves all four name getters, so they never return null.
	 */
	private static final X500Principal EMPTY_NAME = new X500Principal("");

	/**
	 * Package-private, so only this package creates placeholders.
	 */
	DummyX509CertImpl() {
	}

	/**
	 * @throws CertificateNotYetValidException always, the placeholder has no validity period
	 */
	@Override
	public void checkValidity() throws CertificateNotYetValidException {
		// Code that checks validity before using a certificate stops here instead of relying on
		// the placeholder.
		throw new CertificateNotYetValidException(NO_CONTENT);
	}

	/**
	 * @throws CertificateNotYetValidException always, the placeholder has no validity period
	 */
	@Override
	public void checkValidity(Date date) throws CertificateNotYetValidException {
		throw new CertificateNotYetValidException(NO_CONTENT);
	}

	/** @return 0, the placeholder has no X.509 version */
	@Override
	public int getVersion() {
		return 0;
	}

	@Override
	public BigInteger getSerialNumber() {
		return BigInteger.ZERO;
	}

	@Override
	public Principal getIssuerDN() {
		return EMPTY_NAME;
	}

	@Override
	public X500Principal getIssuerX500Principal() {
		return EMPTY_NAME;
	}

	@Override
	public Principal getSubjectDN() {
		return EMPTY_NAME;
	}

	@Override
	public X500Principal getSubjectX500Principal() {
		return EMPTY_NAME;
	}

	@Override
	public Date getNotBefore() {
		// There is no validity period, so both dates are null and readers must handle null.
		return null;
	}

	@Override
	public Date getNotAfter() {
		return null;
	}

	@Override
	public byte[] getTBSCertificate() throws CertificateEncodingException {
		throw new CertificateEncodingException(NO_CONTENT);
	}

	@Override
	public byte[] getSignature() {
		// An empty array rather than null; there is still no signature.
		return new byte[0];
	}

	@Override
	public String getSigAlgName() {
		return null;
	}

	@Override
	public String getSigAlgOID() {
		return null;
	}

	@Override
	public byte[] getSigAlgParams() {
		return null;
	}

	@Override
	public boolean[] getIssuerUniqueID() {
		return null;
	}

	@Override
	public boolean[] getSubjectUniqueID() {
		return null;
	}

	@Override
	public boolean[] getKeyUsage() {
		return null;
	}

	/** @return -1, the placeholder is not a CA certificate */
	@Override
	public int getBasicConstraints() {
		return -1;
	}

	@Override
	public byte[] getEncoded() throws CertificateEncodingException {
		// Encoding always fails, so code that writes this certificate out gets an exception rather
		// than bytes.
		throw new CertificateEncodingException(NO_CONTENT);
	}

	/**
	 * @throws SignatureException always, the placeholder carries no signature
	 */
	@Override
	public void verify(PublicKey key) throws SignatureException {
		// Verification always fails, so nothing is ever accepted on the strength of this
		// certificate.
		throw new SignatureException(NO_CONTENT);
	}

	/**
	 * @throws SignatureException always, the placeholder carries no signature
	 */
	@Override
	public void verify(PublicKey key, String sigProvider) throws SignatureException {
		throw new SignatureException(NO_CONTENT);
	}

	/** @return null, the placeholder holds no key */
	@Override
	public PublicKey getPublicKey() {
		// Code that verifies or encrypts with this certificate gets no key.
		return null;
	}

	@Override
	public boolean hasUnsupportedCriticalExtension() {
		// There are no extensions at all, so none is critical or unsupported.
		return false;
	}

	@Override
	public Set<String> getCriticalExtensionOIDs() {
		return Collections.emptySet();
	}

	@Override
	public Set<String> getNonCriticalExtensionOIDs() {
		return Collections.emptySet();
	}

	@Override
	public byte[] getExtensionValue(String oid) {
		return null;
	}

	@Override
	public String toString() {
		return "DummyX509CertImpl [placeholder certificate of an external Service Provider]";
	}
}
