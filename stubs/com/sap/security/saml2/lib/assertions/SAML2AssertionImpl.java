// Stand-in for the token library's Assertion implementation: a SAML 2.0 assertion built field by field or filled from XML.
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.AbstractSAML2SignableToken;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2XMLUtil;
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
import com.sap.security.saml2.lib.xmlsecurity.SAML2XMLSignatureHelper;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Assertion: issuer, subject, conditions, authentication and attribute statements. toElement(Document) writes it (signed
 * when sign(...) was called); an assertion read with fromElement keeps the received element, so its signature stays valid.
 */
public class SAML2AssertionImpl extends AbstractSAML2SignableToken implements SAML2Assertion {

	private static final Logger LOG = LoggerFactory.getLogger(SAML2AssertionImpl.class);
	private static final String NS = SAML2XMLUtil.NS_ASSERTION;

	private String id;
	private Date issueInstant;
	private String version = "2.0";
	private SAML2NameID issuer;
	private SAML2NameID subjectNameID;
	private SAML2EncryptedNameID encryptedSubjectNameID;
	private List<SAML2SubjectConfirmation> subjectConfirmations = new ArrayList<SAML2SubjectConfirmation>();
	private Date conditionsNotBefore;
	private Date conditionsNotOnOrAfter;
	private List<String> conditionsAudienceRestriction;
	private SAML2ProxyRestriction conditionsProxyRestriction;
	private final List<SAML2NonStandardDefinedCondition> conditionsNonStandardDefined = new ArrayList<SAML2NonStandardDefinedCondition>();
	private final List<SAML2AuthnStatement> authnStatements = new ArrayList<SAML2AuthnStatement>();
	private List<SAML2AttributeStatement> attributeStatements = new ArrayList<SAML2AttributeStatement>();
	private Element element;
	private boolean received;

	/** Creates an assertion with ID, issue instant, issuer and authentication statements (may be null). */
	public SAML2AssertionImpl(String id, Date issueInstant, SAML2NameID issuer, List<SAML2AuthnStatement> authnStatements) {
		this.id = id;
		this.issueInstant = issueInstant;
		this.issuer = issuer;
		if (authnStatements != null) {
			this.authnStatements.addAll(authnStatements);
		}
	}

	/** Creates an empty assertion to be filled from XML. */
	protected SAML2AssertionImpl() {
	}

	@Override
	public String getID() {
		return id;
	}

	/** Sets the ID (used when parsing). */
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

	/** Sets the issuer (used when parsing). */
	protected void setIssuer(SAML2NameID issuer) {
		this.issuer = issuer;
	}

	@Override
	public SAML2NameID getSubjectNameID() {
		// once the subject's EncryptedID is decrypted, its name ID stands as the subject, as after in-place decryption
		if (subjectNameID == null && encryptedSubjectNameID instanceof SAML2EncryptedNameIDImpl) {
			return ((SAML2EncryptedNameIDImpl) encryptedSubjectNameID).getDecryptedNameID();
		}
		return subjectNameID;
	}

	@Override
	public void setSubjectNameID(SAML2NameID nameID) {
		this.subjectNameID = nameID;
	}

	@Override
	public SAML2EncryptedNameID getEncryptedSubjectNameID() {
		return encryptedSubjectNameID;
	}

	@Override
	public void setEncryptedSubjectNameID(SAML2EncryptedNameID encryptedNameID) {
		this.encryptedSubjectNameID = encryptedNameID;
	}

	@Override
	public List<SAML2SubjectConfirmation> getSubjectConfirmations() {
		return subjectConfirmations;
	}

	@Override
	public void setSubjectConfirmations(List<SAML2SubjectConfirmation> confirmations) {
		this.subjectConfirmations = confirmations == null ? new ArrayList<SAML2SubjectConfirmation>()
				: new ArrayList<SAML2SubjectConfirmation>(confirmations);
	}

	@Override
	public Date getConditionsNotBefore() {
		return conditionsNotBefore;
	}

	@Override
	public void setConditionsNotBefore(Date notBefore) {
		this.conditionsNotBefore = notBefore;
	}

	@Override
	public Date getConditionsNotOnOrAfter() {
		return conditionsNotOnOrAfter;
	}

	@Override
	public void setConditionsNotOnOrAfter(Date notOnOrAfter) {
		this.conditionsNotOnOrAfter = notOnOrAfter;
	}

	@Override
	public List<String> getConditionsAudienceRestriction() {
		return conditionsAudienceRestriction;
	}

	@Override
	public void setConditionsAudienceRestriction(List<String> audiences) {
		this.conditionsAudienceRestriction = audiences;
	}

	@Override
	public SAML2ProxyRestriction getConditionsProxyRestriction() {
		return conditionsProxyRestriction;
	}

	@Override
	public void setConditionsProxyRestriction(SAML2ProxyRestriction proxyRestriction) {
		this.conditionsProxyRestriction = proxyRestriction;
	}

	@Override
	public List<SAML2NonStandardDefinedCondition> getConditionsNonStandardDefined() {
		return conditionsNonStandardDefined;
	}

	@Override
	public List<SAML2AuthnStatement> getAuthnStatement() {
		return authnStatements;
	}

	@Override
	public List<SAML2AttributeStatement> getAttributeStatements() {
		return attributeStatements;
	}

	@Override
	public void setAttributeStatements(List<SAML2AttributeStatement> statements) {
		this.attributeStatements = statements == null ? new ArrayList<SAML2AttributeStatement>()
				: new ArrayList<SAML2AttributeStatement>(statements);
	}

	@Override
	public void sign(PrivateKey privateKey) throws SAML2Exception {
		sign(privateKey, null);
	}

	@Override
	public void sign(PrivateKey privateKey, Certificate certificate) throws SAML2Exception {
		setSigningCredentials(privateKey, certificate);
		received = false;
	}

	@Override
	public void validateSignature(Certificate certificate) throws SAML2Exception {
		if (element == null) {
			toElement(SAML2XMLUtil.newDocument());
		}
		validateElementSignature(element, certificate);
	}

	@Override
	public SAML2EncryptedAssertion encrypt(PublicKey publicKey, String encryptionAlgorithm) throws SAML2Exception {
		return new SAML2EncryptedAssertionImpl(
				SAML2NameIDImpl.encryptElement(toElement(SAML2XMLUtil.newDocument()), publicKey, encryptionAlgorithm, "EncryptedAssertion"));
	}

	@Override
	public String getXMLRepresentation() {
		try {
			return SAML2XMLUtil.toXML(element != null ? element : toElement(SAML2XMLUtil.newDocument()));
		} catch (SAML2Exception | RuntimeException e) {
			LOG.debug("Could not serialize the assertion", e);
			return null;
		}
	}

	@Override
	public String getXMLRepresentationForPrinciplePropagation() {
		return getXMLRepresentation();
	}

	/** Returns the element last written or read, or null. */
	public Element getElement() {
		return element;
	}

	/** Returns the assertion as saml:Assertion of the document (not attached): a copy of the received element, or newly written and signed if sign(...) was called. */
	public Element toElement(Document doc) throws SAML2Exception {
		if (received) {
			return SAML2XMLUtil.importWithNamespaces(doc, element);
		}
		Element root = SAML2XMLUtil.create(doc, NS, "Assertion");
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml", NS);
		SAML2XMLUtil.setAttribute(root, "ID", id);
		SAML2XMLUtil.setAttribute(root, "Version", version);
		SAML2XMLUtil.setAttribute(root, "IssueInstant", issueInstant);
		if (issuer != null) {
			root.appendChild(SAML2NameIDImpl.toElement(issuer, doc, "Issuer"));
		}
		if (subjectNameID != null || encryptedSubjectNameID != null || !subjectConfirmations.isEmpty()) {
			Element subject = SAML2XMLUtil.append(root, NS, "Subject");
			if (subjectNameID != null) {
				subject.appendChild(SAML2NameIDImpl.toElement(subjectNameID, doc, "NameID"));
			} else if (encryptedSubjectNameID != null) {
				subject.appendChild(doc.importNode(((AbstractSAML2EncryptedElement) encryptedSubjectNameID).getElement(), true));
			}
			for (SAML2SubjectConfirmation confirmation : subjectConfirmations) {
				Element sc = SAML2XMLUtil.append(subject, NS, "SubjectConfirmation");
				sc.setAttribute("Method", confirmation.getMethod());
				SAML2SubjectConfirmationData data = confirmation.getSubjectConfirmationData();
				if (data != null) {
					Element d = SAML2XMLUtil.append(sc, NS, "SubjectConfirmationData");
					SAML2XMLUtil.setAttribute(d, "NotBefore", data.getNotBefore());
					SAML2XMLUtil.setAttribute(d, "NotOnOrAfter", data.getNotOnOrAfter());
					SAML2XMLUtil.setAttribute(d, "Recipient", data.getRecipient());
					SAML2XMLUtil.setAttribute(d, "InResponseTo", data.getInResponseTo());
				}
			}
		}
		writeConditions(root);
		for (SAML2AuthnStatement statement : authnStatements) {
			Element st = SAML2XMLUtil.append(root, NS, "AuthnStatement");
			SAML2XMLUtil.setAttribute(st, "AuthnInstant", statement.getAuthnInstant());
			SAML2XMLUtil.setAttribute(st, "SessionIndex", statement.getSessionIndex());
			SAML2XMLUtil.setAttribute(st, "SessionNotOnOrAfter", statement.getSessionNotOnOrAfter());
			Element context = SAML2XMLUtil.append(st, NS, "AuthnContext");
			SAML2XMLUtil.appendText(context, NS, "AuthnContextClassRef", statement.getAuthnContextClassRef());
			if (statement.getAuthenticatingAuthorities() != null) {
				for (String authority : statement.getAuthenticatingAuthorities()) {
					SAML2XMLUtil.appendText(context, NS, "AuthenticatingAuthority", authority);
				}
			}
		}
		for (SAML2AttributeStatement statement : attributeStatements) {
			Element st = SAML2XMLUtil.append(root, NS, "AttributeStatement");
			for (SAML2Attribute attribute : statement.getAttributes()) {
				st.appendChild(SAML2AttributeImpl.toElement(attribute, doc));
			}
			for (SAML2EncryptedAttribute attribute : statement.getEncryptedAttributes()) {
				st.appendChild(doc.importNode(((AbstractSAML2EncryptedElement) attribute).getElement(), true));
			}
		}
		SAML2XMLUtil.declareNamespaces(root);
		signElement(root);
		element = root;
		return root;
	}

	private void writeConditions(Element root) {
		boolean audiences = conditionsAudienceRestriction != null && !conditionsAudienceRestriction.isEmpty();
		if (conditionsNotBefore == null && conditionsNotOnOrAfter == null && !audiences && conditionsProxyRestriction == null) {
			return;
		}
		Element conditions = SAML2XMLUtil.append(root, NS, "Conditions");
		SAML2XMLUtil.setAttribute(conditions, "NotBefore", conditionsNotBefore);
		SAML2XMLUtil.setAttribute(conditions, "NotOnOrAfter", conditionsNotOnOrAfter);
		if (audiences) {
			Element restriction = SAML2XMLUtil.append(conditions, NS, "AudienceRestriction");
			for (String audience : conditionsAudienceRestriction) {
				SAML2XMLUtil.appendText(restriction, NS, "Audience", audience);
			}
		}
		if (conditionsProxyRestriction != null) {
			Element proxy = SAML2XMLUtil.append(conditions, NS, "ProxyRestriction");
			SAML2XMLUtil.setAttribute(proxy, "Count", conditionsProxyRestriction.getCount());
			if (conditionsProxyRestriction.getAudience() != null) {
				for (String audience : conditionsProxyRestriction.getAudience()) {
					SAML2XMLUtil.appendText(proxy, NS, "Audience", audience);
				}
			}
		}
	}

	/** Reads a saml:Assertion element (e.g. from a Response or a decryption); the assertion keeps the element. */
	public static SAML2AssertionImpl fromElement(Element e) throws SAML2Exception {
		SAML2AssertionImpl assertion = new SAML2AssertionImpl();
		assertion.readElement(e);
		return assertion;
	}

	/** Fills this assertion from the saml:Assertion element and keeps the element (for signature validation and as its XML). */
	protected void readElement(Element e) throws SAML2Exception {
		if (!NS.equals(e.getNamespaceURI()) || !"Assertion".equals(e.getLocalName())) {
			throw new SAML2Exception("Expected saml:Assertion but got " + e.getNodeName());
		}
		id = SAML2XMLUtil.attribute(e, "ID");
		version = SAML2XMLUtil.attribute(e, "Version");
		issueInstant = SAML2XMLUtil.parseDateTime(SAML2XMLUtil.attribute(e, "IssueInstant"));
		Element issuerElement = SAML2XMLUtil.child(e, NS, "Issuer");
		issuer = issuerElement == null ? null : SAML2NameIDImpl.fromElement(issuerElement);
		Element subject = SAML2XMLUtil.child(e, NS, "Subject");
		if (subject != null) {
			Element nameID = SAML2XMLUtil.child(subject, NS, "NameID");
			subjectNameID = nameID == null ? null : SAML2NameIDImpl.fromElement(nameID);
			Element encrypted = SAML2XMLUtil.child(subject, NS, "EncryptedID");
			encryptedSubjectNameID = encrypted == null ? null : new SAML2EncryptedNameIDImpl(encrypted);
			for (Element sc : SAML2XMLUtil.children(subject, NS, "SubjectConfirmation")) {
				SAML2SubjectConfirmation confirmation = new SAML2SubjectConfirmationImpl(SAML2XMLUtil.attribute(sc, "Method"));
				Element d = SAML2XMLUtil.child(sc, NS, "SubjectConfirmationData");
				if (d != null) {
					SAML2SubjectConfirmationData data = new SAML2SubjectConfirmationDataImpl();
					data.setNotBefore(SAML2XMLUtil.parseDateTime(SAML2XMLUtil.attribute(d, "NotBefore")));
					data.setNotOnOrAfter(SAML2XMLUtil.parseDateTime(SAML2XMLUtil.attribute(d, "NotOnOrAfter")));
					data.setRecipient(SAML2XMLUtil.attribute(d, "Recipient"));
					data.setInResponseTo(SAML2XMLUtil.attribute(d, "InResponseTo"));
					confirmation.setSubjectConfirmationData(data);
				}
				subjectConfirmations.add(confirmation);
			}
		}
		Element conditions = SAML2XMLUtil.child(e, NS, "Conditions");
		if (conditions != null) {
			conditionsNotBefore = SAML2XMLUtil.parseDateTime(SAML2XMLUtil.attribute(conditions, "NotBefore"));
			conditionsNotOnOrAfter = SAML2XMLUtil.parseDateTime(SAML2XMLUtil.attribute(conditions, "NotOnOrAfter"));
			for (Element restriction : SAML2XMLUtil.children(conditions, NS, "AudienceRestriction")) {
				if (conditionsAudienceRestriction == null) {
					conditionsAudienceRestriction = new ArrayList<String>();
				}
				conditionsAudienceRestriction.addAll(SAML2XMLUtil.childTexts(restriction, NS, "Audience"));
			}
			Element proxy = SAML2XMLUtil.child(conditions, NS, "ProxyRestriction");
			if (proxy != null) {
				conditionsProxyRestriction = new SAML2ProxyRestrictionImpl(SAML2XMLUtil.intAttribute(proxy, "Count"),
						SAML2XMLUtil.childTexts(proxy, NS, "Audience"));
			}
			for (Element condition : SAML2XMLUtil.children(conditions, NS, "Condition")) {
				conditionsNonStandardDefined.add(new SAML2NonStandardDefinedCondition() {
				});
			}
		}
		for (Element st : SAML2XMLUtil.children(e, NS, "AuthnStatement")) {
			SAML2AuthnStatementImpl statement = new SAML2AuthnStatementImpl(
					SAML2XMLUtil.parseDateTime(SAML2XMLUtil.attribute(st, "AuthnInstant")));
			statement.setSessionIndex(SAML2XMLUtil.attribute(st, "SessionIndex"));
			statement.setSessionNotOnOrAfter(SAML2XMLUtil.parseDateTime(SAML2XMLUtil.attribute(st, "SessionNotOnOrAfter")));
			Element context = SAML2XMLUtil.child(st, NS, "AuthnContext");
			if (context != null) {
				statement.setAuthnContextClassRef(SAML2XMLUtil.childText(context, NS, "AuthnContextClassRef"));
				statement.setAuthenticatingAuthorities(SAML2XMLUtil.childTexts(context, NS, "AuthenticatingAuthority"));
			}
			authnStatements.add(statement);
		}
		for (Element st : SAML2XMLUtil.children(e, NS, "AttributeStatement")) {
			List<SAML2Attribute> attributes = new ArrayList<SAML2Attribute>();
			for (Element a : SAML2XMLUtil.children(st, NS, "Attribute")) {
				attributes.add(SAML2AttributeImpl.fromElement(a));
			}
			List<SAML2EncryptedAttribute> encrypted = new ArrayList<SAML2EncryptedAttribute>();
			for (Element a : SAML2XMLUtil.children(st, NS, "EncryptedAttribute")) {
				encrypted.add(new SAML2EncryptedAttributeImpl(a));
			}
			attributeStatements.add(new SAML2AttributeStatementImpl(attributes, encrypted));
		}
		setSigned(SAML2XMLSignatureHelper.isSigned(e));
		element = e;
		received = true;
	}

	@Override
	public String toString() {
		return "Assertion[ID=" + id + ", issueInstant=" + issueInstant + ", issuer="
				+ (issuer == null ? null : issuer.getName()) + ", subject=" + subjectNameID + "]";
	}
}
