// Stand-in for the token library's LogoutResponse: the SAML 2.0 single logout response.
package com.sap.security.saml2.lib.interfaces.protocols;

/** A SAML 2.0 samlp:LogoutResponse. */
public interface SAML2LogoutResponse extends SAML2ResponseBase {
}
