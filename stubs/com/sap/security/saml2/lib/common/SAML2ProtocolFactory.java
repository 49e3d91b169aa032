// Stand-in for the token library's protocol factory: creates SAML 2.0 requests and responses, to build or from XML.
package com.sap.security.saml2.lib.common;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ArtifactResolve;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ArtifactResponse;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.security.saml2.lib.protocols.SAML2ArtifactResolveImpl;
import com.sap.security.saml2.lib.protocols.SAML2ArtifactResponseImpl;
import com.sap.security.saml2.lib.protocols.SAML2AuthRequestImpl;
import com.sap.security.saml2.lib.protocols.SAML2LogoutRequestImpl;
import com.sap.security.saml2.lib.protocols.SAML2LogoutResponseImpl;
import com.sap.security.saml2.lib.protocols.SAML2ResponseImpl;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

/** Creates protocol messages: with ID and issue instant to build, or from XML to be filled by parse(). */
public final class SAML2ProtocolFactory {

	private static final SAML2ProtocolFactory INSTANCE = new SAML2ProtocolFactory();

	private SAML2ProtocolFactory() {
	}

	/** Returns the shared instance. */
	public static SAML2ProtocolFactory getInstance() {
		return INSTANCE;
	}

	/** Creates the AuthnRequest, Response, LogoutRequest or LogoutResponse for the message XML by its root element; call parse() before reading it. */
	public SAML2ProtocolToken createProtocolToken(String xml) throws SAML2Exception {
		Element root = SAML2XMLUtil.parse(xml).getDocumentElement();
		if (!SAML2XMLUtil.NS_PROTOCOL.equals(root.getNamespaceURI())) {
			throw new SAML2Exception("Not a SAML protocol message: " + root.getNodeName());
		}
		switch (root.getLocalName()) {
		case "AuthnRequest":
			return createAuthnRequest(xml);
		case "Response":
			return createResponse(xml);
		case "LogoutRequest":
			return createLogoutRequest(xml);
		case "LogoutResponse":
			return createLogoutResponse(xml);
		default:
			throw new SAML2Exception("Unsupported SAML2 message: " + root.getLocalName());
		}
	}

	/** Creates an AuthnRequest to build. */
	public SAML2AuthRequest createAuthnRequest(String id, Date issueInstant) throws SAML2Exception {
		checkNew(id, issueInstant);
		return new SAML2AuthRequestImpl(id, issueInstant);
	}

	/** Creates an AuthnRequest from its XML; call parse() before reading it. */
	public SAML2AuthRequest createAuthnRequest(String xml) throws SAML2Exception {
		return new SAML2AuthRequestImpl(checkXML(xml));
	}

	/** Creates a Response to build; the list holds SAML2Assertion and SAML2EncryptedAssertion objects and may be null. */
	public SAML2Response createResponse(String id, String topLevelStatusCode, Date issueInstant, List<Object> assertions)
			throws SAML2Exception {
		checkNew(id, issueInstant);
		checkStatus(topLevelStatusCode);
		try {
			return new SAML2ResponseImpl(id, topLevelStatusCode, issueInstant, assertions);
		} catch (IllegalArgumentException e) {
			throw new SAML2Exception(e.getMessage(), e);
		}
	}

	/** Creates a Response from its XML; call parse() before reading it. */
	public SAML2Response createResponse(String xml) throws SAML2Exception {
		return new SAML2ResponseImpl(checkXML(xml));
	}

	/** Creates a LogoutRequest to build. */
	public SAML2LogoutRequest createLogoutRequest(String id, Date issueInstant) throws SAML2Exception {
		checkNew(id, issueInstant);
		return new SAML2LogoutRequestImpl(id, issueInstant);
	}

	/** Creates a LogoutRequest from its XML; call parse() before reading it. */
	public SAML2LogoutRequest createLogoutRequest(String xml) throws SAML2Exception {
		return new SAML2LogoutRequestImpl(checkXML(xml));
	}

	/** Creates a LogoutResponse to build. */
	public SAML2LogoutResponse createLogoutResponse(String id, String topLevelStatusCode, Date issueInstant)
			throws SAML2Exception {
		checkNew(id, issueInstant);
		checkStatus(topLevelStatusCode);
		return new SAML2LogoutResponseImpl(id, topLevelStatusCode, issueInstant);
	}

	/** Creates a LogoutResponse from its XML; call parse() before reading it. */
	public SAML2LogoutResponse createLogoutResponse(String xml) throws SAML2Exception {
		return new SAML2LogoutResponseImpl(checkXML(xml));
	}

	/** Creates an ArtifactResolve to build for the artifact. */
	public SAML2ArtifactResolve createArtifactResolve(String id, Date issueInstant, SAML2Artifact artifact)
			throws SAML2Exception {
		checkNew(id, issueInstant);
		if (artifact == null) {
			throw new SAML2Exception("ArtifactResolve needs an artifact");
		}
		return new SAML2ArtifactResolveImpl(id, issueInstant, artifact);
	}

	/** Creates an ArtifactResolve from its XML; call parse() before reading it. */
	public SAML2ArtifactResolve createArtifactResolve(String xml) throws SAML2Exception {
		return new SAML2ArtifactResolveImpl(checkXML(xml));
	}

	/** Creates an ArtifactResponse to build, carrying the XML of the resolved message (or null). */
	public SAML2ArtifactResponse createArtifactResponse(String id, String topLevelStatusCode, Date issueInstant,
			String payloadXML) throws SAML2Exception {
		checkNew(id, issueInstant);
		checkStatus(topLevelStatusCode);
		return new SAML2ArtifactResponseImpl(id, topLevelStatusCode, issueInstant, payloadXML);
	}

	/** Creates an ArtifactResponse from its XML; call parse() before reading it. */
	public SAML2ArtifactResponse createArtifactResponse(String xml) throws SAML2Exception {
		return new SAML2ArtifactResponseImpl(checkXML(xml));
	}

	private static void checkNew(String id, Date issueInstant) throws SAML2Exception {
		if (id == null || id.isEmpty()) {
			throw new SAML2Exception("A SAML2 message needs an ID");
		}
		if (issueInstant == null) {
			throw new SAML2Exception("A SAML2 message needs an issue instant");
		}
	}

	private static void checkStatus(String topLevelStatusCode) throws SAML2Exception {
		if (topLevelStatusCode == null || topLevelStatusCode.isEmpty()) {
			throw new SAML2Exception("A SAML2 response needs a top level status code");
		}
	}

	private static String checkXML(String xml) throws SAML2Exception {
		if (xml == null || xml.trim().isEmpty()) {
			throw new SAML2Exception("No SAML2 message XML given");
		}
		return xml;
	}
}
