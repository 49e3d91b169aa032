// Stand-in for the remote Identity Provider's artifact resolution service: a SOAP endpoint on 127.0.0.1 that answers ArtifactResolve.
package com.sap.security.saml2.lib.bindings;

import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.interfaces.SAML2IdPConfiguration;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.commons.SAML2CommonServicesManager;
import com.sap.security.saml2.commons.interfaces.services.ArtifactStorage;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2IDGenerator;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.common.SAML2XMLUtil;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ArtifactResolve;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ArtifactResponse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * The artifact resolution service of an Identity Provider: answers a SOAP ArtifactResolve from a trusted SP with the
 * message the project's ArtifactService keeps for the artifact, in an ArtifactResponse signed as the SP's configuration
 * says, or with a Requester error status when the artifact cannot be resolved. Listens on 127.0.0.1 only.
 */
public class SAML2ArtifactResolutionServer {

	private static final Logger logger = LoggerFactory.getLogger(SAML2ArtifactResolutionServer.class);
	private static final String SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";
	private static final String REQUESTER = "urn:oasis:names:tc:SAML:2.0:status:Requester";
	private static final String REQUEST_DENIED = "urn:oasis:names:tc:SAML:2.0:status:RequestDenied";

	private final SAML2IdPConfiguration configuration;
	private String expectedAuthorization;
	private HttpServer server;

	/**
	 * Creates the service for the IdP configuration and registers the storage in which the ArtifactService keeps
	 * the messages; register it before the ArtifactService is first used, since that service keeps its storage.
	 */
	public SAML2ArtifactResolutionServer(SAML2IdPConfiguration configuration, ArtifactStorage storage) throws SAML2Exception {
		this.configuration = configuration;
		SAML2CommonServicesManager.getInstance().registerArtifactStorage(storage);
	}

	/** Requires HTTP Basic authentication with the user and password (null: none required). */
	public void setBasicAuthentication(String user, char[] password) {
		expectedAuthorization = user == null ? null
				: "Basic " + SAML2Utils.encodeBase64AsString(user + ':' + new String(password));
	}

	/** Starts listening on 127.0.0.1 on a free port and returns the endpoint URL. */
	public synchronized URL start() throws IOException {
		if (server != null) {
			throw new IllegalStateException("Already started");
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ars", this::handle);
		server.start();
		return getURL();
	}

	/** Returns the endpoint URL of the started service. */
	public synchronized URL getURL() throws IOException {
		if (server == null) {
			throw new IllegalStateException("Not started");
		}
		return new URL("http", "127.0.0.1", server.getAddress().getPort(), "/ars");
	}

	/** Stops listening. */
	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				send(exchange, 405, null);
				return;
			}
			if (expectedAuthorization != null && !MessageDigest.isEqual(expectedAuthorization.getBytes(StandardCharsets.UTF_8),
					String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).getBytes(StandardCharsets.UTF_8))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"SAML2\"");
				send(exchange, 401, null);
				return;
			}
			String request = SOAPHTTPBinding.read(exchange.getRequestBody());
			send(exchange, 200, SOAPHTTPBinding.envelope(answer(request)));
		} catch (Exception e) {
			logger.debug("Artifact resolution request refused", e);
			String text = String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;");
			send(exchange, 500, SOAPHTTPBinding.envelope("<soap11:Fault><faultcode>soap11:Client</faultcode><faultstring>"
					+ text + "</faultstring></soap11:Fault>"));
		}
	}

	/** Answers the SOAP request with the XML of a (signed as configured) ArtifactResponse. */
	private String answer(String soapRequest) throws Exception {
		Element content = SOAPHTTPBinding.bodyContent(soapRequest);
		if (!"ArtifactResolve".equals(content.getLocalName()) || !SAML2XMLUtil.NS_PROTOCOL.equals(content.getNamespaceURI())) {
			throw new SAML2Exception("Not an ArtifactResolve: " + content.getLocalName());
		}
		SAML2ArtifactResolve resolve = SAML2ProtocolFactory.getInstance().createArtifactResolve(SAML2XMLUtil.toXML(content));
		resolve.parse();
		SAML2LocalIdP idp = configuration.getLocalIdP();
		String spName = resolve.getIssuer() == null ? null : resolve.getIssuer().getName();
		SAML2TrustedSP sp = spName == null ? null : configuration.getTrustedSP(spName);
		if (sp == null) {
			throw new SAML2Exception("ArtifactResolve from an unknown requester: " + spName);
		}
		String status = SUCCESS;
		String secondLevel = null;
		String message = null;
		String payload = null;
		try {
			if (resolve.isSigned()) {
				SAML2CommonServicesManager.getInstance().getSignatureValidator().validateSignature(resolve, idp, sp);
			} else if (SignatureOption.ALWAYS.equals(sp.isToRequireSignedArtifactResolutionMessages())) {
				throw new SAML2Exception("The ArtifactResolve is not signed");
			}
		} catch (Exception e) {
			status = REQUESTER;
			secondLevel = REQUEST_DENIED;
			message = e.getMessage();
		}
		if (SUCCESS.equals(status)) {
			try {
				payload = SAML2CommonServicesManager.getInstance().getArtifactServiceInstance()
						.resolveArtifact(resolve.getArtifact(), idp.getName(), spName);
			} catch (SAML2Exception e) {
				logger.debug("Artifact {} not resolved", resolve.getArtifact(), e);
				status = REQUESTER;
				message = "The artifact could not be resolved";
			}
		}
		SAML2ArtifactResponse response = SAML2ProtocolFactory.getInstance().createArtifactResponse(
				SAML2IDGenerator.generateID(), status, new Date(), payload);
		response.setInResponseTo(resolve.getID());
		response.setIssuer(SAML2DataFactory.getInstance().createSAML2NameID(idp.getName()));
		response.setSecondLevelStatusCode(secondLevel);
		response.setStatusMessage(message);
		if (SignatureOption.ALWAYS.equals(sp.isToSignArtifactResolutionMessages())) {
			response.setDigestAlgorithm(sp.getDigestAlgorithm().toString());
			response.sign(idp.getPrivateKeyForSignature(), idp.isToIncludeCertInSignature() ? idp.getCertificateForSignature() : null);
		}
		return response.generate();
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		if (body != null) {
			exchange.getResponseHeaders().set("Content-Type", SOAPHTTPBinding.CONTENT_TYPE);
		}
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
		exchange.close();
	}
}
