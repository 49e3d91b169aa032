// Stand-in for a configured authentication context: name, alias and flags.
package com.sap.security.saml2.cfg.interfaces.read;

/** An authentication context known to a local provider. */
public interface SAML2CfgAuthenticationContext {

	/** Returns the context class reference. */
	String getName();

	/** Returns the short alias. */
	String getAlias();

	/** Tells whether the context is interactive. */
	boolean isInteractive();

	/** Tells whether the context uses HTTPS. */
	boolean isHTTPS();

	/** Tells whether the context uses HTTP. */
	boolean isHTTP();

	/** Tells whether the context is a custom one. */
	boolean isCustom();
}
