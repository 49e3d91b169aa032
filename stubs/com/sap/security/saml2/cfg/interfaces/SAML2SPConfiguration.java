// Stand-in for the Service Provider configuration interface: a local SP and its trusted IdPs.
package com.sap.security.saml2.cfg.interfaces;

import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;

/** Configuration a caller hands to the Service Provider API. */
public interface SAML2SPConfiguration {

	/** Returns the local Service Provider. */
	SAML2LocalSP getLocalSP();

	/** Returns the trusted Identity Provider with the given name, or <code>null</code>. */
	SAML2TrustedIdP getTrustedIdP(String name);

	/** Returns the trusted Identity Provider whose name hashes (SHA-1 over UTF-8) to the artifact SourceID, or <code>null</code>. */
	SAML2TrustedIdP getTrustedIdP(byte[] sourceID);
}
