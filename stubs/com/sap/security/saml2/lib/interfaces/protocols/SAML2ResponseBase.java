// Stand-in for the token library's response base: the common status part of SAML 2.0 response messages.
package com.sap.security.saml2.lib.interfaces.protocols;

/** A SAML 2.0 status response message. */
public interface SAML2ResponseBase extends SAML2ProtocolToken {

	/** Returns the ID of the request answered, or null. */
	String getInResponseTo();

	/** Sets the ID of the request answered. */
	void setInResponseTo(String inResponseTo);

	/** Returns the top level status code URI. */
	String getTopLevelStatusCode();

	/** Sets the top level status code URI. */
	void setTopLevelStatusCode(String statusCode);

	/** Returns the second level status code URI, or null. */
	String getSecondLevelStatusCode();

	/** Sets the second level status code URI. */
	void setSecondLevelStatusCode(String statusCode);

	/** Returns the status message, or null. */
	String getStatusMessage();

	/** Sets the status message. */
	void setStatusMessage(String statusMessage);
}
