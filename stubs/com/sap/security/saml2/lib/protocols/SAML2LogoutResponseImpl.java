// Stand-in for the token library's LogoutResponse implementation: the SAML 2.0 single logout response.
package com.sap.security.saml2.lib.protocols;

import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;

import java.util.Date;

/** LogoutResponse message: built with the factory or created from XML and filled by parse(); a plain status response. */
public class SAML2LogoutResponseImpl extends AbstractSAML2StatusResponse implements SAML2LogoutResponse {

	/** Creates a response to build, with its ID, top level status code and issue instant. */
	public SAML2LogoutResponseImpl(String id, String topLevelStatusCode, Date issueInstant) {
		super(id, topLevelStatusCode, issueInstant);
	}

	/** Creates a response from its XML; parse() fills the fields. */
	public SAML2LogoutResponseImpl(String xml) {
		super(xml);
	}

	@Override
	protected String getElementName() {
		return "LogoutResponse";
	}
}
