// Stand-in for the token library's request base: the common type of SAML 2.0 request messages.
package com.sap.security.saml2.lib.interfaces.protocols;

/** A SAML 2.0 request message. */
public interface SAML2RequestBase extends SAML2ProtocolToken {
}
