// Stand-in for the token library's SOAP binding: sends a SAML request in a SOAP 1.1 envelope and reads the answer.
package com.sap.security.saml2.lib.bindings;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.SAML2XMLUtil;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The SAML 2.0 SOAP binding over HTTP (back channel). */
public final class SOAPHTTPBinding {

	/** SOAPAction value the SAML bindings specification recommends. */
	static final String SOAP_ACTION = "http://www.oasis-open.org/committees/security";
	/** Content type of SOAP 1.1 messages. */
	static final String CONTENT_TYPE = "text/xml; charset=utf-8";
	private static final int MAX_MESSAGE = 1 << 20;

	private SOAPHTTPBinding() {
	}

	/** POSTs the request XML in a SOAP envelope over the connection and returns the parsed response message. */
	public static SAML2ResponseBase sendSOAPRequest(HttpURLConnection connection, String samlMessage) throws SAML2Exception {
		if (connection == null || samlMessage == null) {
			throw new SAML2Exception("SOAP request needs a connection and a message");
		}
		byte[] request = envelope(samlMessage).getBytes(StandardCharsets.UTF_8);
		String reply;
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestProperty("Content-Type", CONTENT_TYPE);
			connection.setRequestProperty("SOAPAction", SOAP_ACTION);
			connection.setFixedLengthStreamingMode(request.length);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_INTERNAL_ERROR) {
				throw new SAML2Exception("SOAP request to " + connection.getURL() + " failed with HTTP status " + code);
			}
			InputStream in = code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
			if (in == null) {
				throw new SAML2Exception("SOAP request to " + connection.getURL() + " failed with HTTP status " + code);
			}
			reply = read(in);
		} catch (IOException e) {
			throw new SAML2Exception("SOAP request to " + connection.getURL() + " failed: " + e.getMessage(), e);
		} finally {
			connection.disconnect();
		}
		Element message = bodyContent(reply);
		if (!SAML2XMLUtil.NS_PROTOCOL.equals(message.getNamespaceURI())) {
			throw new SAML2Exception("SOAP body holds no SAML protocol message: " + message.getLocalName());
		}
		String xml = SAML2XMLUtil.toXML(message);
		SAML2ResponseBase response;
		switch (message.getLocalName()) {
		case "ArtifactResponse":
			response = SAML2ProtocolFactory.getInstance().createArtifactResponse(xml);
			break;
		case "Response":
			response = SAML2ProtocolFactory.getInstance().createResponse(xml);
			break;
		case "LogoutResponse":
			response = SAML2ProtocolFactory.getInstance().createLogoutResponse(xml);
			break;
		default:
			throw new SAML2Exception("SOAP body holds no SAML response message: " + message.getLocalName());
		}
		response.parse();
		return response;
	}

	/** Wraps the SAML message XML (an XML declaration is dropped) in a SOAP 1.1 envelope. */
	static String envelope(String samlMessage) {
		String body = samlMessage.trim();
		if (body.startsWith("<?xml")) {
			body = body.substring(body.indexOf("?>") + 2).trim();
		}
		return "<soap11:Envelope xmlns:soap11=\"" + SAML2XMLUtil.NS_SOAP11 + "\"><soap11:Body>" + body
				+ "</soap11:Body></soap11:Envelope>";
	}

	/** Parses a SOAP 1.1 envelope and returns the single element in its body; a SOAP fault becomes an exception. */
	static Element bodyContent(String soapXML) throws SAML2Exception {
		Element envelope = SAML2XMLUtil.parse(soapXML).getDocumentElement();
		Element body = "Envelope".equals(envelope.getLocalName()) && SAML2XMLUtil.NS_SOAP11.equals(envelope.getNamespaceURI())
				? SAML2XMLUtil.child(envelope, SAML2XMLUtil.NS_SOAP11, "Body") : null;
		if (body == null) {
			throw new SAML2Exception("Not a SOAP 1.1 envelope with a body");
		}
		Element content = null;
		for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				if (content != null) {
					throw new SAML2Exception("SOAP body holds more than one element");
				}
				content = (Element) n;
			}
		}
		if (content == null) {
			throw new SAML2Exception("SOAP body is empty");
		}
		if ("Fault".equals(content.getLocalName()) && SAML2XMLUtil.NS_SOAP11.equals(content.getNamespaceURI())) {
			throw new SAML2Exception("SOAP fault: " + content.getTextContent().trim());
		}
		return content;
	}

	/** Reads a message of at most 1 MB as UTF-8 text. */
	static String read(InputStream in) throws IOException {
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = stream.read(buffer)) > 0;) {
				if (out.size() + n > MAX_MESSAGE) {
					throw new IOException("SOAP message larger than " + MAX_MESSAGE + " bytes");
				}
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
