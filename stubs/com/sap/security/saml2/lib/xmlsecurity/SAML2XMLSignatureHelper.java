// Stand-in for the token library's XML Signature support: enveloped signatures over SAML elements with the JDK XMLDSig API.
package com.sap.security.saml2.lib.xmlsecurity;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Signs and validates SAML elements with enveloped XML signatures referencing their ID attribute. */
public final class SAML2XMLSignatureHelper {

	private static final String SAML_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
	private static final String SHA1 = "http://www.w3.org/2000/09/xmldsig#sha1";
	private static final String SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";
	private static final Logger LOG = LoggerFactory.getLogger(SAML2XMLSignatureHelper.class);
	private static final XMLSignatureFactory FACTORY = XMLSignatureFactory.getInstance("DOM");

	private SAML2XMLSignatureHelper() {
	}

	/** Signs the element (enveloped, exclusive C14N, RSA with the given digest, default SHA-256), placing ds:Signature after saml:Issuer. */
	public static void sign(Element element, PrivateKey key, Certificate certOrNull, String digestAlgorithmUri) {
		String digest = digestAlgorithmUri == null ? SHA256 : digestAlgorithmUri;
		String sigAlg;
		if (SHA1.equals(digest)) {
			sigAlg = SignatureMethod.RSA_SHA1;
		} else if (SHA256.equals(digest)) {
			sigAlg = SignatureMethod.RSA_SHA256;
		} else {
			throw new IllegalArgumentException("Unsupported digest algorithm: " + digest);
		}
		String id = element.getAttribute("ID");
		if (id.isEmpty()) {
			throw new IllegalArgumentException("Element to sign has no ID attribute");
		}
		element.setIdAttribute("ID", true);
		try {
			List<Transform> transforms = List.of(
					FACTORY.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
					FACTORY.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
			Reference ref = FACTORY.newReference("#" + id, FACTORY.newDigestMethod(digest, null), transforms, null, null);
			SignedInfo si = FACTORY.newSignedInfo(
					FACTORY.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
					FACTORY.newSignatureMethod(sigAlg, null), Collections.singletonList(ref));
			KeyInfo ki = null;
			if (certOrNull instanceof X509Certificate) {
				KeyInfoFactory kif = FACTORY.getKeyInfoFactory();
				ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(certOrNull))));
			}
			Node next = element.getFirstChild();
			for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && SAML_NS.equals(n.getNamespaceURI()) && "Issuer".equals(n.getLocalName())) {
					next = n.getNextSibling();
					break;
				}
			}
			DOMSignContext ctx = next == null ? new DOMSignContext(key, element) : new DOMSignContext(key, element, next);
			ctx.setDefaultNamespacePrefix("ds");
			ctx.setIdAttributeNS(element, null, "ID");
			FACTORY.newXMLSignature(si, ki).sign(ctx);
		} catch (Exception e) {
			throw new IllegalStateException("Signing failed: " + e.getMessage(), e);
		}
	}

	/** Returns whether the element has a direct ds:Signature child. */
	public static boolean isSigned(Element element) {
		return signatureOf(element) != null;
	}

	/** Validates the element's direct enveloped signature against the certificate's public key; false if absent or invalid. */
	public static boolean validate(Element element, Certificate cert) {
		if (cert == null) {
			throw new IllegalArgumentException("Certificate must not be null");
		}
		Element sig = signatureOf(element);
		String id = element.getAttribute("ID");
		if (sig == null || id.isEmpty()) {
			return false;
		}
		try {
			element.setIdAttribute("ID", true);
			DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), sig);
			ctx.setIdAttributeNS(element, null, "ID");
			// the JDK's secure validation policy rejects SHA-1, which SAML peers may still be configured to use;
			// so unmarshal leniently, apply the checks below (one same-document reference, whitelisted transforms
			// and algorithms), and validate securely unless SHA-1 is in use
			ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
			XMLSignature signature = FACTORY.unmarshalXMLSignature(ctx);
			SignedInfo si = signature.getSignedInfo();
			List<?> refs = si.getReferences();
			if (refs.size() != 1) {
				return false;
			}
			Reference ref = (Reference) refs.get(0);
			if (!("#" + id).equals(ref.getURI()) || ref.getTransforms().size() > 2) {
				return false;
			}
			for (Object t : ref.getTransforms()) {
				String alg = ((Transform) t).getAlgorithm();
				if (!Transform.ENVELOPED.equals(alg) && !CanonicalizationMethod.EXCLUSIVE.equals(alg) && !CanonicalizationMethod.INCLUSIVE.equals(alg)) {
					return false;
				}
			}
			String sigAlg = si.getSignatureMethod().getAlgorithm();
			String digest = ref.getDigestMethod().getAlgorithm();
			boolean sha1 = SignatureMethod.RSA_SHA1.equals(sigAlg) || SHA1.equals(digest);
			if (!(SignatureMethod.RSA_SHA1.equals(sigAlg) || SignatureMethod.RSA_SHA256.equals(sigAlg)) || !(SHA1.equals(digest) || SHA256.equals(digest))) {
				return false;
			}
			ctx.setProperty("org.jcp.xml.dsig.secureValidation", !sha1);
			return signature.validate(ctx);
		} catch (Exception e) {
			LOG.debug("Signature validation failed", e);
			return false;
		}
	}

	private static Element signatureOf(Element element) {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && XMLSignature.XMLNS.equals(n.getNamespaceURI()) && "Signature".equals(n.getLocalName())) {
				return (Element) n;
			}
		}
		return null;
	}
}
