package com.sap.security.saml2.idp.api;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;

/**
 * This interface can be implemented in order to receive update notifications whenever the SAML2 trusted
 * configuration of a Service Provider has been changed on the IdP side.<br />
 * The instance in use is provided by {@link SAML2ConfigurationSynchronizerAccessor}.
 */
public interface SAML2ConfigurationSynchronizer {
	/**
	 * This method is called whenever the SAML2 trusted configuration for a Service Provider has been
	 * changed for the local IdP, so that the relative SAML2 configurations can be synchronized.<br />
	 *
	 * @param localIdPName
	 * 		Name of the local IdP
	 * @param trustedSPName
	 * 		Name of the trusted Service Provider whose configuration has been changed
	 * @throws SAML2ConfigurationException
	 * 		in case anything went wrong during the update synchronization
	 */
	public void updateTrustedSPConfiguration(String localIdPName, String trustedSPName) throws SAML2ConfigurationException;
}
