// Stand-in for the back channel security policy: handed to the endpoint security manager, no members called.
package com.sap.security.saml2.cfg.interfaces.read;

/** Access policy of a back channel (SOAP) endpoint. */
public interface SAML2BackChannelSecurityPolicy {
}
