// Stand-in for the token library's protocol message base: ID, IssueInstant, Version, Issuer, Destination, Consent.
package com.sap.security.saml2.lib.protocols;

import com.sap.security.saml2.lib.assertions.SAML2NameIDImpl;
import com.sap.security.saml2.lib.common.AbstractSAML2SignableToken;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2XMLUtil;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;
import com.sap.security.saml2.lib.xmlsecurity.SAML2XMLSignatureHelper;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Shared state and XML handling of SAML 2.0 protocol messages, either built field by field or created from XML and filled by
 * parse(). generate() writes the samlp root with ID, Version, IssueInstant, Destination, Consent and saml:Issuer, lets the
 * subclass add its own attributes and children in fill(Element), signs (if sign(...) was called) and serializes; parse()
 * reads the same and hands the root to read(Element).
 */
public abstract class AbstractSAML2ProtocolToken extends AbstractSAML2SignableToken implements SAML2ProtocolToken {

	private String id;
	private Date issueInstant;
	private String version = "2.0";
	private SAML2NameID issuer;
	private String destination;
	private String consent;
	private boolean signedOnBindingLevel;
	private final String sourceXML;
	private Element element;
	private String xml;

	/** Creates a message to build, with its ID and issue instant. */
	protected AbstractSAML2ProtocolToken(String id, Date issueInstant) {
		this.id = id;
		this.issueInstant = issueInstant;
		this.sourceXML = null;
	}

	/** Creates a message from its XML; parse() fills the fields. */
	protected AbstractSAML2ProtocolToken(String xml) {
		this.sourceXML = xml;
	}

	/** Returns the XML the message was created from, or null for a built message. */
	public String getSourceXML() {
		return sourceXML;
	}

	@Override
	public String getID() {
		return id;
	}

	/** Sets the message ID (used when parsing). */
	protected void setID(String id) {
		this.id = id;
	}

	@Override
	public Date getIssueInstant() {
		return issueInstant;
	}

	/** Sets the issue instant (used when parsing). */
	protected void setIssueInstant(Date issueInstant) {
		this.issueInstant = issueInstant;
	}

	@Override
	public String getVersion() {
		return version;
	}

	/** Sets the version (used when parsing). */
	protected void setVersion(String version) {
		this.version = version;
	}

	@Override
	public SAML2NameID getIssuer() {
		return issuer;
	}

	@Override
	public void setIssuer(SAML2NameID issuer) {
		this.issuer = issuer;
	}

	@Override
	public String getDestination() {
		return destination;
	}

	@Override
	public void setDestination(String destination) {
		this.destination = destination;
	}

	@Override
	public String getConsent() {
		return consent;
	}

	@Override
	public void setConsent(String consent) {
		this.consent = consent;
	}

	@Override
	public boolean isSignedOnBindingLevel() {
		return signedOnBindingLevel;
	}

	/** Records that the message came with a binding level (query string) signature. */
	public void setSignedOnBindingLevel(boolean signedOnBindingLevel) {
		this.signedOnBindingLevel = signedOnBindingLevel;
	}

	/** Returns the local name of the message's root element in the protocol namespace (e.g. "AuthnRequest"). */
	protected abstract String getElementName();

	/** Adds the subclass's own attributes and children (after saml:Issuer and the signature) to the root being generated. */
	protected abstract void fill(Element root) throws SAML2Exception;

	/** Reads the subclass's own attributes and children from the parsed root. */
	protected abstract void read(Element root) throws SAML2Exception;

	/** Returns the message's DOM element as last generated or parsed, or null before either. */
	public Element getElement() {
		return element;
	}

	@Override
	public void sign(PrivateKey privateKey, Certificate certificate) throws SAML2Exception {
		setSigningCredentials(privateKey, certificate);
	}

	@Override
	public String generate() throws SAML2Exception {
		Document doc = SAML2XMLUtil.newDocument();
		Element root = SAML2XMLUtil.create(doc, SAML2XMLUtil.NS_PROTOCOL, getElementName());
		doc.appendChild(root);
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml", SAML2XMLUtil.NS_ASSERTION);
		SAML2XMLUtil.setAttribute(root, "ID", id);
		SAML2XMLUtil.setAttribute(root, "Version", version);
		SAML2XMLUtil.setAttribute(root, "IssueInstant", issueInstant);
		SAML2XMLUtil.setAttribute(root, "Destination", destination);
		SAML2XMLUtil.setAttribute(root, "Consent", consent);
		if (issuer != null) {
			root.appendChild(SAML2NameIDImpl.toElement(issuer, doc, "Issuer"));
		}
		fill(root);
		SAML2XMLUtil.declareNamespaces(root);
		signElement(root);
		String result = SAML2XMLUtil.toXML(root);
		element = root;
		xml = result;
		return result;
	}

	@Override
	public void parse() throws SAML2Exception {
		Element root = SAML2XMLUtil.parse(sourceXML).getDocumentElement();
		if (!SAML2XMLUtil.NS_PROTOCOL.equals(root.getNamespaceURI()) || !getElementName().equals(root.getLocalName())) {
			throw new SAML2Exception("Expected samlp:" + getElementName() + " but got " + root.getNodeName());
		}
		id = SAML2XMLUtil.attribute(root, "ID");
		if (id == null || id.isEmpty()) {
			throw new SAML2Exception(getElementName() + " has no ID");
		}
		version = SAML2XMLUtil.attribute(root, "Version");
		issueInstant = SAML2XMLUtil.parseDateTime(SAML2XMLUtil.attribute(root, "IssueInstant"));
		destination = SAML2XMLUtil.attribute(root, "Destination");
		consent = SAML2XMLUtil.attribute(root, "Consent");
		Element issuerElement = SAML2XMLUtil.child(root, SAML2XMLUtil.NS_ASSERTION, "Issuer");
		issuer = issuerElement == null ? null : SAML2NameIDImpl.fromElement(issuerElement);
		setSigned(SAML2XMLSignatureHelper.isSigned(root));
		read(root);
		element = root;
		xml = sourceXML;
	}

	@Override
	public void validateSignature(Certificate certificate) throws SAML2Exception {
		if (element == null && getSigningKey() != null) {
			generate();
		}
		validateElementSignature(element, certificate);
	}

	@Override
	public String getXMLRepresentation() {
		if (xml == null && sourceXML == null) {
			try {
				generate();
			} catch (SAML2Exception | RuntimeException e) {
				return null;
			}
		}
		return xml != null ? xml : sourceXML;
	}

	@Override
	public void sign(PrivateKey privateKey) throws SAML2Exception {
		sign(privateKey, null);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[ID=" + id + ", issueInstant=" + issueInstant + ", issuer="
				+ (issuer == null ? null : issuer.getName()) + ", destination=" + destination + "]";
	}
}
