// Stand-in for the token library's HTTP-Redirect (DEFLATE) binding: builds and reads redirect URLs.
package com.sap.security.saml2.lib.bindings;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;
import com.sap.security.saml2.lib.protocols.AbstractSAML2ProtocolToken;

/** The SAML 2.0 HTTP-Redirect binding with DEFLATE encoding. */
public final class HTTPRedirectBindingDeflate {

	private HTTPRedirectBindingDeflate() {
	}

	/** Returns the location URL with SAMLRequest or SAMLResponse, RelayState and (if signed) SigAlg and Signature appended. */
	public static String generateRedirectLocationURL(String location, RedirectPayloadDeflate payload) throws SAML2Exception {
		if (location == null || location.isEmpty() || payload == null || payload.getSAMLPayload() == null) {
			throw new SAML2Exception("HTTP-Redirect needs a location and a SAML message");
		}
		SAML2ProtocolToken token = payload.getSAMLPayload();
		String param = token instanceof SAML2ResponseBase ? "SAMLResponse" : "SAMLRequest";
		String xml = token.generate();
		RedirectPayloadDeflateImpl impl = payload instanceof RedirectPayloadDeflateImpl ? (RedirectPayloadDeflateImpl) payload : null;
		try {
			return SAML2BindingCodec.appendQuery(location, SAML2BindingCodec.buildRedirectQuery(param, xml, payload.getRelayState(),
					impl == null ? null : impl.signingKey(), impl == null ? null : impl.getDigestAlgorithm()));
		} catch (RuntimeException e) {
			throw new SAML2Exception("Could not build the HTTP-Redirect URL: " + e.getMessage(), e);
		}
	}

	/** Reads the message, RelayState and query signature from a query string; null if it carries no SAML message. */
	public static RedirectPayloadDeflate extractRedirectPayload(String queryString) throws SAML2Exception {
		if (queryString == null || !queryString.matches("(?s)(.*[?&])?SAML(Request|Response)=.*")) {
			return null;
		}
		SAML2BindingCodec.RedirectQuery query;
		try {
			query = SAML2BindingCodec.parseRedirect(queryString);
		} catch (RuntimeException e) {
			throw new SAML2Exception("Could not read the HTTP-Redirect message: " + e.getMessage(), e);
		}
		SAML2ProtocolToken token = SAML2ProtocolFactory.getInstance().createProtocolToken(query.xml);
		token.parse();
		((AbstractSAML2ProtocolToken) token).setSignedOnBindingLevel(query.isSigned());
		RedirectPayloadDeflateImpl payload = new RedirectPayloadDeflateImpl(token, query.relayState);
		if (query.isSigned()) {
			payload.setSignature(query.sigAlg, query.signature, query.signedOctets);
		}
		return payload;
	}
}
