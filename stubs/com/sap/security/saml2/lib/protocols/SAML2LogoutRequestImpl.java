// Stand-in for the token library's LogoutRequest implementation: the SAML 2.0 single logout request.
package com.sap.security.saml2.lib.protocols;

import com.sap.security.saml2.lib.assertions.AbstractSAML2EncryptedElement;
import com.sap.security.saml2.lib.assertions.SAML2EncryptedNameIDImpl;
import com.sap.security.saml2.lib.assertions.SAML2NameIDImpl;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2XMLUtil;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

/** LogoutRequest message: built with the factory or created from XML and filled by parse(). */
public class SAML2LogoutRequestImpl extends AbstractSAML2ProtocolToken implements SAML2LogoutRequest {

	private SAML2NameID nameID;
	private SAML2EncryptedNameID encryptedNameID;
	private List<String> sessionIndex;
	private Date notOnOrAfter;

	/** Creates a request to build, with its ID and issue instant. */
	public SAML2LogoutRequestImpl(String id, Date issueInstant) {
		super(id, issueInstant);
	}

	/** Creates a request from its XML; parse() fills the fields. */
	public SAML2LogoutRequestImpl(String xml) {
		super(xml);
	}

	@Override
	public SAML2NameID getNameID() {
		return nameID;
	}

	@Override
	public void setNameID(SAML2NameID nameID) {
		this.nameID = nameID;
	}

	@Override
	public SAML2EncryptedNameID getEncryptedNameID() {
		return encryptedNameID;
	}

	@Override
	public void setEncryptedNameID(SAML2EncryptedNameID encryptedNameID) {
		this.encryptedNameID = encryptedNameID;
	}

	@Override
	public List<String> getSessionIndex() {
		return sessionIndex;
	}

	@Override
	public void setSessionIndex(List<String> sessionIndex) {
		this.sessionIndex = sessionIndex;
	}

	@Override
	public Date getNotOnOrAfter() {
		return notOnOrAfter;
	}

	@Override
	public void setNotOnOrAfter(Date notOnOrAfter) {
		this.notOnOrAfter = notOnOrAfter;
	}

	@Override
	protected String getElementName() {
		return "LogoutRequest";
	}

	/** Writes NotOnOrAfter, the subject (EncryptedID wins over NameID) and the SessionIndex elements. */
	@Override
	protected void fill(Element root) throws SAML2Exception {
		SAML2XMLUtil.setAttribute(root, "NotOnOrAfter", notOnOrAfter);
		if (encryptedNameID != null) {
			if (!(encryptedNameID instanceof AbstractSAML2EncryptedElement)) {
				throw new SAML2Exception("Unsupported encrypted name ID: " + encryptedNameID.getClass().getName());
			}
			root.appendChild(root.getOwnerDocument().importNode(((AbstractSAML2EncryptedElement) encryptedNameID).getElement(), true));
		} else if (nameID != null) {
			root.appendChild(SAML2NameIDImpl.toElement(nameID, root.getOwnerDocument(), "NameID"));
		} else {
			throw new SAML2Exception("LogoutRequest needs a NameID or an EncryptedID");
		}
		if (sessionIndex != null) {
			for (String index : sessionIndex) {
				SAML2XMLUtil.appendText(root, SAML2XMLUtil.NS_PROTOCOL, "SessionIndex", index);
			}
		}
	}

	@Override
	protected void read(Element root) throws SAML2Exception {
		notOnOrAfter = SAML2XMLUtil.parseDateTime(SAML2XMLUtil.attribute(root, "NotOnOrAfter"));
		Element plain = SAML2XMLUtil.child(root, SAML2XMLUtil.NS_ASSERTION, "NameID");
		nameID = plain == null ? null : SAML2NameIDImpl.fromElement(plain);
		Element encrypted = SAML2XMLUtil.child(root, SAML2XMLUtil.NS_ASSERTION, "EncryptedID");
		encryptedNameID = encrypted == null ? null : new SAML2EncryptedNameIDImpl(encrypted);
		sessionIndex = SAML2XMLUtil.childTexts(root, SAML2XMLUtil.NS_PROTOCOL, "SessionIndex");
	}
}
