// Stand-in for the token library's ArtifactResponse implementation: the SAML 2.0 artifact resolution response.
package com.sap.security.saml2.lib.protocols;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.SAML2XMLUtil;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ArtifactResponse;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;

import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** ArtifactResponse message: built with the factory or created from XML and filled by parse(). */
public class SAML2ArtifactResponseImpl extends AbstractSAML2StatusResponse implements SAML2ArtifactResponse {

	private String payload;

	/** Creates a response to build, with its ID, top level status code, issue instant and the XML of the carried message (or null). */
	public SAML2ArtifactResponseImpl(String id, String topLevelStatusCode, Date issueInstant, String payload) {
		super(id, topLevelStatusCode, issueInstant);
		this.payload = payload;
	}

	/** Creates a response from its XML; parse() fills the fields. */
	public SAML2ArtifactResponseImpl(String xml) {
		super(xml);
	}

	/** Returns the XML of the carried message, or null. */
	public String getPayload() {
		return payload;
	}

	/** Sets the XML of the carried message (used when parsing). */
	protected void setPayload(String payload) {
		this.payload = payload;
	}

	/** Parses the carried message by its root element into the matching protocol token, or returns null if there is none. */
	@Override
	public SAML2ProtocolToken extractPayloadAsProtocolToken() throws SAML2Exception {
		if (payload == null) {
			return null;
		}
		SAML2ProtocolToken token = SAML2ProtocolFactory.getInstance().createProtocolToken(payload);
		token.parse();
		return token;
	}

	@Override
	protected String getElementName() {
		return "ArtifactResponse";
	}

	@Override
	protected void fill(Element root) throws SAML2Exception {
		super.fill(root);
		if (payload != null) {
			root.appendChild(root.getOwnerDocument().importNode(SAML2XMLUtil.parse(payload).getDocumentElement(), true));
		}
	}

	@Override
	protected void read(Element root) throws SAML2Exception {
		super.read(root);
		Element message = null;
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && !(SAML2XMLUtil.NS_ASSERTION.equals(n.getNamespaceURI())
					|| SAML2XMLUtil.NS_DSIG.equals(n.getNamespaceURI()) || "Status".equals(n.getLocalName())
					|| "Extensions".equals(n.getLocalName()))) {
				if (message != null) {
					throw new SAML2Exception("ArtifactResponse carries more than one message");
				}
				message = (Element) n;
			}
		}
		payload = message == null ? null : SAML2XMLUtil.toXML(message);
	}
}
