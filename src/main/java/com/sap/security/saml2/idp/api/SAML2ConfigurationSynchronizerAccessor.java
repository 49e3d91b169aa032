package com.sap.security.saml2.idp.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the instance in use of {@link SAML2ConfigurationSynchronizer} and a way to modify it.
 */
public class SAML2ConfigurationSynchronizerAccessor {
	private static final Logger logger = LoggerFactory.getLogger(SAML2ConfigurationSynchronizerAccessor.class);

	/**
	 * Until setInstance is called, updates go to this default, which only writes a debug log line
	 * and never throws.
	 */
	private static SAML2ConfigurationSynchronizer INSTANCE = new SAML2ConfigurationSynchronizer() {

		@Override
		public void updateTrustedSPConfiguration(String localIdPName, String trustedSPName) {
			if (logger.isDebugEnabled()) {
				logger.debug("Default update implementation called for Service Provider [{}]", trustedSPName);
			}
		}
	};

	private SAML2ConfigurationSynchronizerAccessor() {
		// Not instantiable
	}

	/**
	 * Sets the instance the current SAML2 IdP is using.<br />
	 * Implementation should call this method with its own instance of {@link SAML2ConfigurationSynchronizer}
	 * in order to ensure its update method will be used when
	 * {@link SAML2ConfigurationSynchronizer#updateTrustedSPConfiguration} is called.
	 *
	 * @param instance
	 *         Instance of {@link SAML2ConfigurationSynchronizer} the current SAML2 IdP should use on update
	 *
	 * @see SAML2ConfigurationSynchronizer
	 */
	public static void setInstance(SAML2ConfigurationSynchronizer instance) {
		logger.debug("New instance set: {}", instance);
		// This replaces the synchronizer for every later getInstance call. The value is stored
		// without any check, so a null passed here is later returned as is.
		INSTANCE = instance;
	}

	/**
	 * Returns the instance in use of {@link SAML2ConfigurationSynchronizer}.
	 *
	 * @return Instance in use of {@link SAML2ConfigurationSynchronizer}.
	 *
	 * @see SAML2ConfigurationSynchronizer
	 */
	public static SAML2ConfigurationSynchronizer getInstance() {
		// This logs on every call, so debug logging records each lookup of the synchronizer.
		logger.debug("Instance in use: {}", INSTANCE);
		return INSTANCE;
	}
}
