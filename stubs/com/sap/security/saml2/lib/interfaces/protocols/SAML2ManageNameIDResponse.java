// Stand-in for the token library's ManageNameIDResponse: the SAML 2.0 name identifier management response.
package com.sap.security.saml2.lib.interfaces.protocols;

/** A SAML 2.0 samlp:ManageNameIDResponse. */
public interface SAML2ManageNameIDResponse extends SAML2ResponseBase {
}
