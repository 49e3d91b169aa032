// Stand-in for a configured endpoint: binding, location, response location, destination name, default flag.
package com.sap.security.saml2.cfg.interfaces.read;

import com.sap.security.saml2.cfg.enums.SAML2Binding;

/** A service endpoint of a provider. */
public interface SAML2Endpoint {

	/** Returns the binding. */
	SAML2Binding getBinding();

	/** Returns the location URL. */
	String getLocation();

	/** Returns the response location URL. */
	String getResponseLocation();

	/** Returns the name of an HTTP destination to reach the endpoint through, or <code>null</code>. */
	String getDestinationName();

	/** Tells whether this is the default endpoint of its kind. */
	boolean isDefault();
}
