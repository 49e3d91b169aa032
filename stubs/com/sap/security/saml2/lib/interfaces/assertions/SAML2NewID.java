// Stand-in for the token library's NewID: the new name identifier of a ManageNameIDRequest.
package com.sap.security.saml2.lib.interfaces.assertions;

/** A SAML 2.0 samlp:NewID. */
public interface SAML2NewID {
}
