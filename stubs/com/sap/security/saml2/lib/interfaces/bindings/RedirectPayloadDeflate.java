// Stand-in for the token library's HTTP-Redirect payload: a protocol message with RelayState and query signature.
package com.sap.security.saml2.lib.interfaces.bindings;

import com.sap.security.saml2.lib.interfaces.SAML2SignableToken;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;

/** A message sent or received with the HTTP-Redirect (DEFLATE) binding; its signature is the query signature. */
public interface RedirectPayloadDeflate extends SAML2SignableToken {

	/** Returns the carried protocol message. */
	SAML2ProtocolToken getSAMLPayload();

	/** Returns the RelayState, or null. */
	String getRelayState();
}
