package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.cfg.SAML2CfgFactory;
import com.sap.security.saml2.cfg.enums.ResponseRequirementType;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.cfg.interfaces.SAML2LocalProvidersConfig;
import com.sap.security.saml2.cfg.interfaces.SAML2TrustedIdPsConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgAuthenticationContext;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatPersistentTrustedIdP;
import com.sap.security.saml2.commons.AuthnContext;
import com.sap.security.saml2.commons.AuthnContextList;
import com.sap.security.saml2.commons.AuthnContextsMapping;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.security.saml2.sp.sso.exception.BadCredentialsException;
import com.sap.security.saml2.sp.sso.exception.LoginFailedException;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SAML2 configuration manager keeps references to SAML2 configuration of Service Provider and trusted Identity Provider. Internal application logic
 * uses this class to load relevant configuration. Service Provider and trusted Identity Provider accessed by SAML2 web protocol are automatically chosen
 * based on application state.
 */
class ConfigurationManager {

    /**
     * Logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationManager.class);
    /**
     * SHA-1 message digest algorithm for creating cryptographic message digests.
     */
    private static final String MESSAGE_DIGEST_ALGORITHM = "SHA-1";

    /**
     * Buffering of authentication result.
     */
    private LoginResult loginResult;
    /**
     * Flag indicating if the SAML2 configuration of Service Provider is the default one.
     */
    private boolean isDefaultConfiguration;
    /**
     * The name of Identity Provider explicitly required when calling login module.
     */
    private String requiredTrustedIdPName;
    /**
     * Flag indicating if the Identity Provider of Service Provider is selected.
     */
    private boolean idpSelected = false;
    /**
     * SAML2 configuration of Service Provider. The only requirement is having at least a trusted Identity Provider configured.
     */
    private SAML2Config saml2Config;
    /**
     * SAML2 configuration of current local Service Provider.
     */
    private SAML2LocalSP localSPConfig;
    /**
     * SAML2 configuration of current local Identity Provider. May not be configured.
     */
    private SAML2LocalIdP localIdPConfig;
    /**
     * SAML2 configuration of current trusted Identity Provider. May not be configured.
     */
    private SAML2TrustedIdP trustedIdPConfig;
    /**
     * SAML 2.0 module configuration options.
     */
    private Map<String, String> loginModuleOptions;
    /**
     * A flag indicating if local Identity Provider should prompt the end user for authentication by its own means.
     */
    private Boolean forceAuthn = null;
    /**
     * A flag indicating if local Identity Provider should try passive authentication.
     */
    private Boolean isPassive = null;
    /**
     * List of authentication contexts.
     */
    private AuthnContextList authnContexts = null;

    /**
     * Constructs a new SAML2ConfigurationManager with specified trusted Identity Provider name, local Service Provider name and login result instance.
     * Trusted Identity Provider is selected based on specified name. Service Provider is selected explicitly by given name. If name is <code>null</code>,
     * the default SAML2 configuration is automatically chosen.
     * 
     * @param localProviderName Name of Service Provider. <code>null</code> means default SAML2 configuration.
     * @param trustedIdPName Name of trusted Identity Provider. <code>null</code> means using application state or fallback on the default IdP.
     * @param loginResult Instance of LoginResult (used internally) in order to add validated login information.
     */
    ConfigurationManager(final String localProviderName, final String trustedIdPName, final LoginResult loginResult) {
        // Only this constructor creates an empty, mutable options map. The others keep the
        // caller's map as given.
        this.loginModuleOptions = new HashMap<String, String>();
        this.loginResult = loginResult;
        // This name is used only as the last selection priority in selectIdP, after the principal,
        // the token and the saved login state.
        this.requiredTrustedIdPName = trustedIdPName;
        try {
            SAML2GlobalConfig globalConfig = SAML2CfgFactory.getSAML2GlobalConfig();
            if (globalConfig == null) {
                logger.error("ASJ.saml20_sp.000124#Service Provider cannot load global SAML2 configuration.");
                throw new SecurityException("Service Provider cannot load global SAML2 configuration.");
            }
            // A null provider name selects the default configuration, and the flag records which
            // kind was loaded.
            if (localProviderName == null) {
                this.isDefaultConfiguration = true;
                saml2Config = globalConfig.getDefaultSAML2Configuration();
                if (saml2Config == null) {
                    logger.error("ASJ.saml20_sp.000126#Service Provider cannot load default SAML2 configuration.");
                    throw new SecurityException("Cannot load default SAML2 configuration.");
                }
            } else {
                this.isDefaultConfiguration = false;
                saml2Config = globalConfig.getSAML2Configuration(localProviderName);
                if (saml2Config == null) {
                    logger.error("ASJ.saml20_sp.000125#Service Provider cannot load SAML2 configuration: [{}].", localProviderName);
                    throw new SecurityException("Cannot load SAML2 configuration: " + localProviderName);
                }
            }
        } catch (SAML2ConfigurationException e) {
            logger.error("ASJ.saml20_sp.000125#Service Provider cannot load SAML2 configuration: [{}].", localProviderName);
            throw new SecurityException("Cannot load SAML2 configuration: " + localProviderName, e);
        }
    }

    /**
     * Constructs a new SAML2 configuration manager with specified name of Service Provider, login result instance and options.
     * 
     * @param providerName Name of Service Provider.
     * @param loginResult Instance of LoginResult (used internally) in order to add validated login information.
     * @param options SAML 2.0 module configuration options.
     */
    @SuppressWarnings("rawtypes")
    ConfigurationManager(final String providerName, final LoginResult loginResult, final Map options) {
        this.loginModuleOptions = options;
        this.loginResult = loginResult;
        // This constructor always loads a named configuration. A null name is passed to the lookup
        // unchanged.
        this.isDefaultConfiguration = false;
        try {
            SAML2GlobalConfig globalConfig = SAML2CfgFactory.getSAML2GlobalConfig();
            if (globalConfig == null) {
                logger.error("ASJ.saml20_sp.000124#Service Provider cannot load global SAML2 configuration.");
                throw new SecurityException("Service Provider cannot load global SAML2 configuration.");
            }
            this.saml2Config = globalConfig.getSAML2Configuration(providerName);
            if (saml2Config == null) {
                logger.error("ASJ.saml20_sp.000125#Service Provider cannot load SAML2 configuration: [{}].", providerName);
                throw new SecurityException("Cannot load SAML2 configuration: " + providerName);
            }
        } catch (SAML2ConfigurationException e) {
            logger.error("ASJ.saml20_sp.000125#Service Provider cannot load SAML2 configuration: [{}].", providerName);
            throw new SecurityException("Cannot load SAML2 configuration: " + providerName, e);
        }
    }

    /**
     * Constructs a new SAML2ConfigurationManager with specified login result instance and options. Service Provider is automatically selected from  default
     * configuration.
     * 
     * @param loginResult Instance of LoginResult (used internally) in order to add validated login information.
     * @param options SAML 2.0 module configuration options.
     */
    @SuppressWarnings("rawtypes")
    ConfigurationManager(final LoginResult loginResult, final Map options) {
        this.loginModuleOptions = options;
        this.loginResult = loginResult;
        // This constructor always loads the default configuration and records that in the flag.
        this.isDefaultConfiguration = true;
        try {
            SAML2GlobalConfig globalConfig = SAML2CfgFactory.getSAML2GlobalConfig();
            if (globalConfig == null) {
                logger.error("ASJ.saml20_sp.000124#Service Provider cannot load global SAML2 configuration.");
                throw new SecurityException("Service Provider cannot load global SAML2 configuration.");
            }
            this.saml2Config = globalConfig.getDefaultSAML2Configuration();
            if (saml2Config == null) {
                logger.error("ASJ.saml20_sp.000126#Service Provider cannot load default SAML2 configuration.");
                throw new SecurityException("Cannot load default SAML2 configuration.");
            }
        } catch (SAML2ConfigurationException e) {
            logger.error("ASJ.saml20_sp.000126#Service Provider cannot load default SAML2 configuration.");
            throw new SecurityException("Cannot load default SAML2 configuration.", e);
        }
    }

    /**
     * Gets the SAML2 configuration of Service Provider and trusted Identity Provider in current context.
     * 
     * @return The SAML2 configuration of Service Provider and trusted Identity Provider in current context.
     */
    SAML2Config getSAML2Config() {
        // This cannot trigger after successful construction. It guards only against the field
        // being cleared.
        if (saml2Config == null) {
            throw new IllegalStateException("SAML2 configuration is not loaded.");
        }
        return saml2Config;
    }

    /**
     * Gets the Local Provider of Service Provider.
     * 
     * @return The SAML2LocalProvider of Service Provider and trusted Identity Provider in current context.
     */
    SAML2LocalProvider getLocalProvider() {
        if (saml2Config == null) {
            throw new IllegalStateException("SAML2 configuration is not loaded.");
        }
        SAML2LocalProvidersConfig localConfig = saml2Config.getLocalProvidersConfiguration();
        return localConfig.getLocalProvider();
    }

    /**
     * Gets the current local Service Provider configuration.
     * 
     * @return The SAML2 configuration of current Service Provider.
     */
    SAML2LocalSP getLocalSP() {
        if (localSPConfig == null) {
            throw new IllegalStateException("Service Provider configuration is not loaded.");
        }
        return localSPConfig;
    }

    /**
     * Gets the current trusted Identity Provider configuration.
     * 
     * @return The SAML2 configuration of current trusted Identity Provider.
     */
    SAML2TrustedIdP getTrustedIdP() {
        if (trustedIdPConfig == null) {
            throw new IllegalStateException("Trusted Identity Provider configuration is not loaded.");
        }
        return trustedIdPConfig;
    }

    /**
     * Gets the current local Identity Provider configuration.
     * 
     * @return The SAML2 configuration of current local Identity Provider.
     */
    SAML2LocalIdP getLocalIdP() {
        if (localIdPConfig == null) {
            throw new IllegalStateException("Local Identity Provider configuration is not loaded.");
        }
        return localIdPConfig;
    }

    /**
     * Checks if local Identity Provider performs authentication.
     * 
     * @return <code>true</code> if local Identity Provider is used by Service Provider during login process. <code>false</code> if trusted Identity Provider is used.
     */
    boolean isLocalIdP() {
        // The local IdP decides the mode: when it is set, login uses the local IdP even if a
        // trusted IdP field is also set.
        return localIdPConfig != null;
    }

    /**
     * Checks if SAML2 configuration is the default one.
     * 
     * @return <code>true</code> if current SAML2 configuration is the default one.
     */
    boolean isDefaultSAML2Configuration() {
        return isDefaultConfiguration;
    }

    /**
     * Checks if an Identity Provider has been selected based on application state or explicitly given name.
     * 
     * @return <code>true</code> if an Identity Provider has been selected.
     */
    boolean isIdPSelected() {
        return idpSelected;
    }

    /**
     * This is the initial load with no principal, token or saved IdP name and non-local access.
     * Selection can then only come from the required IdP name, with the fallbacks described in
     * loadConfigurations.
     */
    void loadInitialConfigurations() throws LoginException {
        loadConfigurations(false, null, null, null);
    }

    /**
     * Loads current configurations for local Service Provider and (local or trusted) Identity Provider.
     * 
     * @param isLocalAccess <code>true</code> if access type is local, so the local Identity Provider is used when both local providers are enabled.
     * @param principal SAML2Principal instance.
     * @param token A token representing a saml artifact or response received from a trusted Identity Provider in current HTTP request.
     * @param loginResultIdPName Identity Provider's name saved from last successful login.
     * @return <code>true</code> if Service Provider and Identity Provider configurations have been loaded successfully. <code>false</code> if both local Identity Provider and local Service Provider are disabled.
     * @throws LoginException if any error occurs.
     */
    boolean loadConfigurations(final boolean isLocalAccess, final SAML2Principal principal, final Object token,
                               final String loginResultIdPName) throws LoginException {
        // This relies on a constructor having loaded the configuration; every constructor throws
        // SecurityException otherwise.
        SAML2LocalProvidersConfig configs = saml2Config.getLocalProvidersConfiguration();
        if (configs.isIdentityProviderEnabled()) {
            if (configs.isServiceProviderEnabled()) {
                // With local access and both providers enabled, the local IdP is used directly and
                // no trusted IdP is ever selected.
                if (isLocalAccess) {
                    // Both local Service Provider and local Identity Provider are enabled and local access type. Local Service Provider uses local Identity Provider.
                    localSPConfig = configs.getLocalSP();
                    localIdPConfig = configs.getLocalIdP();
                    if (logger.isInfoEnabled()) {
                        logger.info("Local IdP is enabled. Local SP is enabled. Access type is local.");
                        logger.info("Service Provider configuration: {}", localSPConfig);
                    }
                } else {
                    // Local Service Provider and local Identity Provider are enabled, but not local access type. Local Service Provider may use either local
                    // Identity Provider or trusted Identity Provider.
                    localSPConfig = configs.getLocalSP();
                    if (logger.isInfoEnabled()) {
                        logger.info("Local IdP is enabled. Local SP is enabled. Access type is not local.");
                        logger.info("Service Provider configuration: {}", localSPConfig);
                    }
                    // True marks the local IdP as enabled, but the selection order is the same as
                    // in the branch where only the SP is enabled.
                    selectIdP(principal, token, loginResultIdPName, true);
                    // Trusted Identity Provider is not selected by application state and Local Service Provider uses local Identity Provider.
                    if (!idpSelected) {
                        localIdPConfig = configs.getLocalIdP();
                        if (localIdPConfig == null) {
                            logger.error("ASJ.saml20_sp.000128#Local Identity Provider configuration could not be loaded.");
                            loginResult.throwLoginFailedException("Local Identity Provider configuration cannot be loaded.");
                        } else {
                            logger.info("Service Provider selects local Identity Provider.");
                        }
                    }
                }
            } else {
                // Local Service Provider is disabled but local Identity Provider is enabled. Local Service Provider uses local Identity Provider.
                localIdPConfig = configs.getLocalIdP();
                if (localIdPConfig == null) {
                    logger.error("ASJ.saml20_sp.000128#Local Identity Provider configuration could not be loaded.");
                    loginResult.throwLoginFailedException("Local Identity Provider configuration cannot be loaded.");
                }
                logger.info("Local IdP is enabled. Local SP is disabled.");
            }
        } else {
            if (!configs.isServiceProviderEnabled()) {
                logger.info("Local IdP is disabled. Local SP is disabled.");
                // This is the only path that returns false: SAML2 login does not apply when both
                // local providers are disabled.
                return false;
            }
            localSPConfig = configs.getLocalSP();
            if (logger.isInfoEnabled()) {
                logger.info("Local IdP is disabled. Local SP is enabled.");
                logger.info("Service Provider configuration: {}", localSPConfig);
            }
            selectIdP(principal, token, loginResultIdPName, false);
            // Trusted Identity Provider is not selected by application state, default trusted Identity Provider is used.
            if (!idpSelected) {
                trustedIdPConfig = getDefaultTrustedIdP();
                // Null name and type are passed because the default IdP has no selection source to
                // report.
                validateIdPConfiguration(null, null, true);
                logger.info("Service Provider selects default trusted Identity Provider.");
            }
        }
        // Configure Identity Provider's name in login result. Local Service Provider uses either local Identity Provider or trusted Identity Provider.
        if (trustedIdPConfig != null) {
            loginResult.setIdpName(this.trustedIdPConfig.getName());
            logger.info("Trusted Identity Provider configuration: {}", trustedIdPConfig);
        } else {
            loginResult.setIdpName(this.localIdPConfig.getName());
            logger.info("Local Identity Provider configuration: {}", localIdPConfig);
        }
        return true;
    }

    void loadConfigurations(final SAML2Principal principal) throws LoginFailedException {
        String idpName;
        SAML2LocalProvidersConfig configs = saml2Config.getLocalProvidersConfiguration();
        if (configs == null) {
            logger.error("ASJ.saml20_sp.000129#Local providers configuration could not be loaded.");
            loginResult.throwLoginFailedException("Local providers configuration cannot be loaded.");
        }
        localSPConfig = configs.getLocalSP();
        if (localSPConfig == null) {
            logger.error("ASJ.saml20_sp.000121#Service Provider configuration could not be loaded.");
            loginResult.throwLoginFailedException("Service Provider configuration cannot be loaded.");
        }
        logger.info("Service Provider configuration: {}", localSPConfig);
        // For every re-login, the trusted Identity Provider must be the same as the previous login one.
        idpName = principal.getIdPName();
        trustedIdPConfig = getTrustedIdP(idpName);
        validateIdPConfiguration(idpName, "previous SAML authentication", false);
        loginResult.setIdpName(trustedIdPConfig.getName());
        logger.info("Trusted Identity Provider configuration: {}", trustedIdPConfig);
    }

    /**
     * This loads both local providers together. The recorded IdP name is always the local IdP's,
     * and no trusted IdP is involved.
     */
    void loadLocalConfigurations() throws LoginFailedException {
        SAML2LocalProvidersConfig configs = saml2Config.getLocalProvidersConfiguration();
        if (configs == null) {
            logger.error("ASJ.saml20_sp.000129#Local providers configuration could not be loaded.");
            loginResult.throwLoginFailedException("Local providers configuration cannot be loaded.");
        }
        localIdPConfig = configs.getLocalIdP();
        if (localIdPConfig == null) {
            logger.error("ASJ.saml20_sp.000128#Local Identity Provider configuration could not be loaded.");
            loginResult.throwLoginFailedException("Local Identity Provider configuration could not be loaded.");
        }
        logger.info("Local Identity Provider configuration: {}", localIdPConfig);
        localSPConfig = configs.getLocalSP();
        if (localSPConfig == null) {
            logger.error("ASJ.saml20_sp.000121#Service Provider configuration could not be loaded.");
            loginResult.throwLoginFailedException("Service Provider configuration cannot be loaded.");
        }
        logger.info("Local Service Provider configuration: {}", localSPConfig);
        // Configure Identity Provider's name in login result. Local Service Provider uses local Identity Provider.
        loginResult.setIdpName(this.localIdPConfig.getName());
    }

    /**
     * Selects the Identity Provider by following priorities: 
     * 1. Previous SAML2 authentication based on security context. 
     * 2. Token represented by SAML2Artifact or SAML2Response. 
     * 3. Saved state from last successful login of Service Provider. 
     * 4. Required Identity Provider name: a trusted Identity Provider with that name, otherwise the local Identity Provider with that name.
     * 
     * @param principal SAML2Principal representing previous SAML2 authentication.
     * @param token Token received from trusted Identity Provider.
     * @param loginResultIdPName Identity Provider's name recorded in saved login result.
     * @param useLocalIdP Indicates if local Identity Provider is enabled.
     * @throws LoginException if the selected trusted Identity Provider cannot be loaded or is disabled.
     */
    private void selectIdP(final SAML2Principal principal, final Object token, final String loginResultIdPName,
                          final boolean useLocalIdP) throws LoginException {
        if (principal != null) {
            boolean isLocal = false;
            try {
                // A failure in the local-provider check is logged and treated as "not local", so
                // the principal's IdP name is then looked up among the trusted providers.
                isLocal = principal.isLocalProvider(getLocalProvider().getName());
            } catch (Exception e) {
                logger.error("Failed to check Local Provider in SAML2Principal.", e);
            }
            if (isLocal) {
                // A principal issued by this local provider selects the local IdP. The trusted IdP
                // is not validated in this case.
                localIdPConfig = saml2Config.getLocalProvidersConfiguration().getLocalIdP();
            } else {
                // 1. Trusted Identity Provider is selected by previous SAML2 authentication based on security context.
                String trustedIdPName = principal.getIdPName();
                trustedIdPConfig = getTrustedIdP(trustedIdPName);
                validateIdPConfiguration(trustedIdPName, "previous SAML authentication", false);
            }
            logger.info("Identity Provider selected based on previous SAML2 authentication.");
        } else {
            // The token is consulted only when there is no principal. An existing SAML2
            // authentication always takes priority over a newly received response or artifact.
            if (token instanceof SAML2Response) {
                // 2. Trusted Identity Provider is selected by SAML2Response token.
                trustedIdPConfig = getTrustedIdP((SAML2Response) token);
                logger.info("Identity Provider selected based on SAML2Response received.");
            } else if (token instanceof SAML2Artifact) {
                // 2. Trusted Identity Provider is selected by SAML2Artifact token.
                trustedIdPConfig = getTrustedIdP((SAML2Artifact) token);
                logger.info("Identity Provider selected based on SAML2Artifact received.");
            } else {
                // The saved login result name is checked before the required name, so a previous
                // successful login overrides the IdP requested by the caller.
                if (loginResultIdPName != null) {
                    // 3. Trusted Identity Provider is selected by saved state from last successful login.
                    trustedIdPConfig = getTrustedIdP(loginResultIdPName);
                    validateIdPConfiguration(loginResultIdPName, "saved state from last successful SAML2 authentication", false);
                    logger.info("Identity Provider selected based on saved state from last successful SAML2 authentication.");
                } else if (this.requiredTrustedIdPName != null) {
                    // 4. Identity Provider is selected by explicitly given name.
                    trustedIdPConfig = getTrustedIdP(requiredTrustedIdPName);
                    // A null from the name lookup means neither a configured trusted IdP nor the
                    // default one carries this name, ignoring case for the default.
                    if (trustedIdPConfig == null) {
                        // Identity Provider could be local Identity Provider.
                        SAML2LocalIdP localIdP = saml2Config.getLocalProvidersConfiguration().getLocalIdP();
                        // The local IdP name is matched ignoring case. If nothing matches, neither
                        // field is set and the IdP counts as not selected.
                        if ((localIdP != null) && (localIdP.getName().equalsIgnoreCase(
                            requiredTrustedIdPName))) {
                            localIdPConfig = localIdP;
                        }
                    } else {
                        // Give highest priority for trusted Identity Provider with same name as local Identity Provider even if trusted Identity
                        // Provider is disabled. The disabled trusted Identity Provider should not allow users to be authenticated for application.
                        validateIdPConfiguration(requiredTrustedIdPName, "Explicitily given name", false);
                    }
                }
            }
        }
        // Selection is derived from the fields, not from which branch ran above. A trusted or
        // local IdP set before this call also counts as selected. Callers check this flag to
        // decide whether to fall back to the local or default IdP.
        this.idpSelected = (trustedIdPConfig != null) || (localIdPConfig != null);
    }

    /**
     * Gets current trusted Identity Provider based on SAML2Response received.
     * 
     * @param response SAML2Response received from trusted Identity Provider.
     * @return Trusted Identity Provider based on SAML2Response received.
     * @throws BadCredentialsException
     *             If SAML2Response does not specify an issuer.
     * @throws LoginFailedException
     *             If trusted Identity Provider cannot be loaded or is not enabled.
     */
    private SAML2TrustedIdP getTrustedIdP(final SAML2Response response) throws BadCredentialsException, LoginFailedException {
        logger.debug("Loading IdP configuration based on SAML2 response received.");
        SAML2NameID issuerNameId = response.getIssuer();
        if ((issuerNameId == null) || (issuerNameId.getName() == null)) {
            logger.warn("ASJ.saml20_sp.000018#Service Provider received SAML2Response that does not specify an issuer.");
            loginResult.throwBadCredentialException("SAML2Response does not specify an issuer.");
        }
        this.trustedIdPConfig = getTrustedIdP(issuerNameId.getName());
        validateIdPConfiguration(issuerNameId.getName(), "SAML2Response", false);
        return this.trustedIdPConfig;
    }

    /**
     * Gets current trusted Identity Provider based on SAML2Artifact received. The trusted Identity Provider must be among the list of trusted providers configured in current SAML2 configuration.
     * 
     * @param artifact SAML2Artifact received from trusted Identity Provider.
     * @return Trusted Identity Provider based on SAML2Artifact received.
     * @throws BadCredentialsException
     *             If trusted Identity Provider that sent the SAML2Artifact does not exist in the list of trusted providers configured.
     * @throws LoginFailedException
     *             If trusted Identity Provider is not enabled.
     */
    private SAML2TrustedIdP getTrustedIdP(final SAML2Artifact artifact) throws BadCredentialsException, LoginFailedException {
        logger.debug("Loading IdP configuration based on SAML2 artifact received.");
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance(MESSAGE_DIGEST_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            logger.error("Failed to create instance of MessageDigest: " + MESSAGE_DIGEST_ALGORITHM, e);
            loginResult.throwLoginFailedException("Failed to create instance of MessageDigest: " + MESSAGE_DIGEST_ALGORITHM, e);
        }
        byte[] sourceID = artifact.getSourceID(); // SHA-1 hash of current IdP name.
        boolean found = false;
        // Loop all trusted providers. Their names are mapped internally by SHA-1 encoding.
        Collection<SAML2TrustedIdP> trustedIdPs = saml2Config.getTrustedIdPsConfiguration().getAllTrustedIdPs();
        for (SAML2TrustedIdP trustedIdP : trustedIdPs) {
            // Each trusted IdP name is hashed as UTF-8 with SHA-1 and compared byte-for-byte to
            // the artifact source ID, which is 20 bytes for a SHA-1 digest. Changing the charset
            // or algorithm would stop any artifact from matching.
            byte[] digestedByteArr = messageDigest.digest(trustedIdP.getName().getBytes(Charset.forName("UTF-8")));
            // The digest is reset after every name so that no bytes from the previous IdP carry
            // into the next hash.
            messageDigest.reset();
            // The first trusted IdP whose digest matches is taken and the loop stops, so iteration
            // order decides between two names that hash alike.
            if (Arrays.equals(sourceID, digestedByteArr)) {
                this.trustedIdPConfig = trustedIdP;
                found = true;
                break;
            }
        }
        // The trusted IdP field is set only on a match. Without one the field keeps whatever value
        // it had before this call.
        if (!found) {
            logger.warn("ASJ.saml20_sp.000127#Service Provider could not select trusted Identity Provider based on SAML2Artifact received because the issuer is not among the list of its trusted providers.");
            loginResult.throwBadCredentialException("No trusted Identity Provider matches the source id of the artifact.");
            return this.trustedIdPConfig;
        }
        // Validation happens only after a match, so a disabled IdP is reported as disabled rather
        // than as unknown.
        validateIdPConfiguration(this.trustedIdPConfig.getName(), "SAML2Artifact", false);
        return this.trustedIdPConfig;
    }

    /**
     * Gets trusted Identity Provider based on its name.
     * 
     * @param name Name of trusted Identity Provider.
     * @return Trusted Identity Provider based on its name.
     */
    private SAML2TrustedIdP getTrustedIdP(final String name) {
        // Look up the trusted providers configured.
        SAML2TrustedIdPsConfig trustedIdPsConfig = saml2Config.getTrustedIdPsConfiguration();
        // An exact lookup in the trusted providers comes first. The default IdP is a fallback
        // compared ignoring case, so "IDP1" can match a default named "idp1".
        SAML2TrustedIdP trustedIdP = trustedIdPsConfig.getTrustedIdP(name);
        if (trustedIdP != null) {
            return trustedIdP;
        }
        // Compare with default trusted Identity Provider.
        SAML2TrustedIdP defaultIdP = getDefaultTrustedIdP();
        // A null name never matches here, because equalsIgnoreCase returns false for a null
        // argument.
        if ((defaultIdP != null) && (defaultIdP.getName().equalsIgnoreCase(name))) {
            return defaultIdP;
        }
        return null;
    }

    /**
     * Gets default trusted Identity Provider based on current context.
     * 
     * @return Default trusted Identity Provider based on current context.
     */
    private SAML2TrustedIdP getDefaultTrustedIdP() {
        SAML2TrustedIdPsConfig trustedIdPsConfig = saml2Config.getTrustedIdPsConfiguration();
        SAML2TrustedIdP trustedIdP = trustedIdPsConfig.getDefaultTrustedIdP();
        return trustedIdP;
    }

    /**
     * Validates current trusted Identity Provider configuration.
     * 
     * @param name Trusted Identity Provider's name.
     * @param type Source the trusted provider configuration is selected from. This is used for logging purpose.
     * @param isDefault <code>true</code> means default trusted Identity Provider, otherwise it is false.
     * @throws LoginFailedException If trusted Identity Provider configuration is not loaded or it is disabled.
     */
    private void validateIdPConfiguration(final String name, final String type, final boolean isDefault) throws LoginFailedException {
        // Callers assign the trusted IdP field just before calling this method. The method checks
        // that field, not the name argument, which is used only for logging.
        if (trustedIdPConfig == null) {
            if (isDefault) {
                logger.error("ASJ.saml20_sp.000119#Service Provider could not load default trusted Identity Provider configuration.");
                loginResult.throwLoginFailedException("Default trusted IdP configuration cannot be loaded.");
            } else {
                logger.error("ASJ.saml20_sp.000118#Service Provider could not load trusted Identity Provider configuration [{}] based on {}.", name, type);
                loginResult.throwLoginFailedException("Trusted IdP configuration cannot be loaded: " + name);
            }
        }
        // This is reached only when a trusted IdP is present or the failure call above did not end
        // execution. It rejects disabled providers, whether configured or default.
        if (!this.trustedIdPConfig.isEnabled()) {
            logger.warn("ASJ.saml20_sp.000120#Service Provider could not use trusted Identity Provider [{}] because it is disabled.", this.trustedIdPConfig.getName());
            if (logger.isInfoEnabled()) {
                logger.info("Trusted Identity Provider configuration: {}", this.trustedIdPConfig);
            }
            loginResult.throwLoginFailedException("Trusted IdP configuration is disabled: " + this.trustedIdPConfig.getName());
        }
    }

    // ************************************************** SAML2 configuration of trusted Identity Provider **************************************************
    
    SAML2NameIdFormat getNameIDFormat() {
        // This reads the trusted IdP, so it needs a trusted IdP to have been selected, not the
        // local IdP.
        return trustedIdPConfig.getDefaultNameIdFormat();
    }

    /**
     * Gets Allow Create flag.
     * 
     * @return Allow Create flag according to persistent name ID format configuration. <code>false</code> if it is not configured.
     * @throws LoginException if any error occurs.
     */
    boolean getAllowCreate() throws LoginException {
        boolean allowCreate = false;
        try {
            // When no persistent name ID format is configured, AllowCreate defaults to false. Any
            // error from the configuration becomes a login failure.
            SAML2NameIdFormatPersistentTrustedIdP persistentNameIdFormat = trustedIdPConfig.getNameIdFormatPersistent();
            if (persistentNameIdFormat == null) {
                allowCreate = false;
            } else {
                allowCreate = persistentNameIdFormat.isAllowCreate();
            }
        } catch (Exception e) {
            loginResult.throwLoginFailedException("Error getting Allow Create as a HTTP request parameter.", e);
        }
        return allowCreate;
    }
   
    /**
     * A flag indicating if local Identity Provider should prompt the end user for authentication by its own means.
     * @return <code>true</code> if local Identity Provider should prompt the end user for authentication by its own means, otherwise return <code>false</code>.
     * @throws LoginException if any error occurs.
     */
    boolean getForceAuthentication() throws LoginException {
        if (forceAuthn == null) {
            String forceAuthnValue = null;
            // Boolean.parseBoolean(null) returns false, so this flag always resolves to false. It
            // is cached after the first call.
            this.forceAuthn = Boolean.parseBoolean(forceAuthnValue);
        }
        return this.forceAuthn;
    }

    /**
     * A flag indicating if local Identity Provider should try passive authentication.
     * @return <code>true</code> if local Identity Provider should try passive authentication, otherwise return <code>false</code>.
     * @throws LoginException if any error occurs.
     */
    boolean isPassive() throws LoginException {
        if (isPassive == null) {
            String isPassiveValue = null;
            // As with forceAuthn, parseBoolean on null gives false, and the result is cached for
            // later calls.
            this.isPassive = Boolean.parseBoolean(isPassiveValue);
        }
        return this.isPassive;
    }

    /**
     * Gets Authentication Context.
     * @return Authentication Context.
     * @throws LoginException if any error occurs.
     */
    AuthnContextList getAuthenticationContexts() throws LoginException {
        // The contexts are built once per manager. Later changes to the IdP fields do not rebuild
        // the list.
        if (authnContexts == null) {
            try {
                String authnContextsValue = null;
                SAML2LocalProvider localProvider = saml2Config.getLocalProvidersConfiguration().getLocalProvider();
                // The value above is always null, so contexts always come from the trusted IdP
                // configuration.
                if (authnContextsValue != null) {
                    // Parse Authentication contexts from the given value.
                    List<String> names = AuthnContextsMapping.parseAuthnContextString(localProvider, authnContextsValue);
                    // The names come from parsing against the local provider, and each one is
                    // resolved to its configured context on the line after.
                    authnContexts = new AuthnContextList();
                    for (String name : names) {
                        SAML2CfgAuthenticationContext context = localProvider.getAuthenticationContextByName(name);
                        AuthnContext newContext = new AuthnContext(context.getName(), context.getAlias(),
                                context.isInteractive(), context.isHTTPS(), context.isHTTP(), context.isCustom());
                        authnContexts.add(newContext);
                    }
                } else { // Get Authentication Context from trusted Identity Provider config
                    // The list is created before it is filled. When the local IdP is used, or no
                    // names are configured, an empty list is cached and returned.
                    authnContexts = new AuthnContextList();
                    if (!isLocalIdP()) {
                        List<String> contextNames = trustedIdPConfig.getAuthenticationContextNames();
                        // The names from the trusted IdP are resolved against the local provider's
                        // context definitions, so both configurations must use the same context
                        // names.
                        if (contextNames != null && !contextNames.isEmpty()) {
                            for (String contextName : contextNames) {
                                SAML2CfgAuthenticationContext context = localProvider.getAuthenticationContextByName(contextName);
                                AuthnContext newContext = new AuthnContext(context.getName(),
                                                                           context.getAlias(),
                                                                           context.isInteractive(),
                                                                           context.isHTTPS(),
                                                                           context.isHTTP(),
                                                                           context.isCustom());
                                authnContexts.add(newContext);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // Any failure while building the list, including an unknown context name, is
                // reported as a login failure.
                loginResult.throwLoginFailedException("Error getting Authentication Contexts as HTTP request parameter.", e);
            }
        }
        return this.authnContexts;
    }

    /**
     * Gets ACS index.
     * @return ACS index.
     * @throws LoginException if any error occurs.
     */
    int getACSIndex() throws LoginException {
        int acsIndex = -1;
        // The local value is always -1 at this point, so the index always comes from the trusted
        // IdP configuration.
        if (acsIndex == -1) {
            acsIndex = trustedIdPConfig.getResponseRequirementAssertionConsumerIndex();
        }
        return acsIndex;
    }

    /**
     * Gets ACS Response Requirement.
     * @return ACS Response Requirement.
     * @throws LoginException if any error occurs.
     */
    ResponseRequirementType getACSResponseRequirement() throws LoginException {
        ResponseRequirementType responseRequirementType = null;
        // This is always null here, so the requirement type is always read from the trusted IdP
        // configuration.
        if (responseRequirementType == null) {
            responseRequirementType = trustedIdPConfig.getResponseRequirementType();
        }
        return responseRequirementType;
    }

    /**
     * Gets ACS URL.
     * @return ACS URL.
     * @throws LoginException if any error occurs.
     */
    String getACSUrl() throws LoginException {
        String acsUrl = null;
        // This is always null here, so the URL always comes from the trusted IdP configuration.
        if (acsUrl == null) {
            acsUrl = trustedIdPConfig.getResponseRequirementAssertionConsumerURL();
        }
        return acsUrl;
    }

    /**
     * Gets response binding.
     * @return Response Binding.
     * @throws LoginException if any error occurs.
     */
    SAML2Binding getResponseBinding() throws LoginException {
        SAML2Binding responseBinding = null;
        // This is always null here, so the binding always comes from the trusted IdP
        // configuration.
        if (responseBinding == null) {
            responseBinding = trustedIdPConfig.getResponseRequirementBinding();
        }
        return responseBinding;
    }

    boolean isSAML2FunctionalityEnabled() {
        SAML2LocalProvidersConfig localProviders = saml2Config.getLocalProvidersConfiguration();
        return localProviders.isSAML2FunctionalityEnabled();
    }

    // ************************************************** SAML2 configuration of current Service Provider ******************************************************
    /**
     * Gets certificate to be used by Service Provider for signature.
     * @return certificate for signature.
     * @throws LoginException if any error occurs.
     */
    Certificate getCertificateForSignature() throws LoginException {
        Certificate certificate = null;
        try {
            // This requires the local SP to have been loaded by one of the loadConfigurations
            // methods. Both a null result and a configuration exception become a login failure.
            certificate = localSPConfig.getCertificateForSignature();
            if (certificate == null) {
                logger.error("ASJ.saml20_sp.000115#Service Provider cannot read its certificate for signature from configuration.");
                loginResult.throwLoginFailedException("Could not read Service Provider certificate for signature.");
            }
        } catch (SAML2ConfigurationException e) {
            logger.error("Could not read Service Provider certificate for signature.", e);
            logger.error("ASJ.saml20_sp.000115#Service Provider cannot read its certificate for signature from configuration.");
            loginResult.throwLoginFailedException("Could not read Service Provider certificate for signature.", e);
        }
        return certificate;
    }

    // ************************************************** SAML2 configuration of current trusted Identity Provider **************************************************
    /**
     * Gets certificate of trusted Identity Provider to be used for signature.
     * @return Certificate of trusted Identity Provider for signature.
     * @throws LoginException if any error occurs.
     */
    Certificate getTrustedIdPCertificateForSignature() throws LoginException {
        Certificate certificate = null;
        try {
            // This requires a trusted IdP to have been selected. The local IdP path leaves this
            // field null.
            certificate = trustedIdPConfig.getCertificateForSignature();
            if (certificate == null) {
                logger.error("ASJ.saml20_sp.000113#Service Provider cannot read trusted Identity Provider [{}] certificate for signature from configuration.", trustedIdPConfig.getName());
                loginResult.throwLoginFailedException("Could not read trusted Identity Provider certificate for signature.");
            }
        } catch (SAML2ConfigurationException e) {
            logger.error("Could not read trusted Identity Provider certificate for signature.", e);
            logger.error("ASJ.saml20_sp.000113#Service Provider cannot read trusted Identity Provider [{}] certificate for signature from configuration.", trustedIdPConfig.getName());
            loginResult.throwLoginFailedException("Could not read trusted Identity Provider certificate for signature.", e);
        }
        return certificate;
    }

    /**
     * Gets public key of trusted Identity Provider for encryption.
     * @return Public key of trusted Identity Provider for encryption.
     * @throws LoginException if any error occurs.
     */
    PublicKey getTrustedIdPPublicKeyForEncryption() throws LoginException {
        PublicKey publicKey = null;
        try {
            // This is the IdP public key used to encrypt data sent to it. A null key is treated as
            // a configuration error, not an optional setting.
            publicKey = trustedIdPConfig.getPublicKeyForEncryption();
            if (publicKey == null) {
                logger.error("ASJ.saml20_sp.000114#Service Provider cannot read trusted Identity Provider [{}] public key for encryption from configuration.", trustedIdPConfig.getName());
                loginResult.throwLoginFailedException("Could not read trusted Identity Provider public key for encryption.");
            }
        } catch (SAML2ConfigurationException e) {
            logger.error("Could not read trusted Identity Provider public key for encryption.", e);
            logger.error("ASJ.saml20_sp.000114#Service Provider cannot read trusted Identity Provider [{}] public key for encryption from configuration.", trustedIdPConfig.getName());
            loginResult.throwLoginFailedException("Could not read trusted Identity Provider public key for encryption.", e);
        }
        return publicKey;
    }

    /**
     * Gets private key of Service Provider to be used for encryption.
     * @return private key of Service Provider for encryption.
     * @throws LoginException if any error occurs.
     */
    PrivateKey getPrivateKeyForEncryption() throws LoginException {
        PrivateKey privateKey = null;
        try {
            // A missing SP decryption key fails the login rather than skipping decryption.
            privateKey = localSPConfig.getPrivateKeyForEncryption();
            if (privateKey == null) {
                logger.error("ASJ.saml20_sp.000109#Service Provider cannot read its private key for encryption from configuration.");
                loginResult.throwLoginFailedException("Service Provider cannot read its private key for encryption from configuration.");
            }
        } catch (SAML2ConfigurationException e) {
            logger.error("Service Provider cannot read its private key for encryption from configuration.", e);
            logger.error("ASJ.saml20_sp.000109#Service Provider cannot read its private key for encryption from configuration.");
            loginResult.throwLoginFailedException("Service Provider cannot read its private key for encryption from configuration.", e);
        }
        return privateKey;
    }

    /**
     * Gets private key of Service Provider to be used for signature.
     * @return private key of Service Provider for signature.
     * @throws LoginException if any error occurs.
     */
    PrivateKey getPrivateKeyForSignature() throws LoginException {
        PrivateKey privateKey = null;
        try {
            // Without the SP signing key no signed request can be built, so the login fails.
            privateKey = localSPConfig.getPrivateKeyForSignature();
            if (privateKey == null) {
                logger.error("ASJ.saml20_sp.000108#Service Provider cannot read its private key for signature from configuration.");
                loginResult.throwLoginFailedException("Service Provider cannot read its private key for signature from configuration.");
            }
        } catch (SAML2ConfigurationException e) {
            logger.error("Service Provider cannot read its private key for signature from configuration.", e);
            logger.error("ASJ.saml20_sp.000108#Service Provider cannot read its private key for signature from configuration.");
            loginResult.throwLoginFailedException("Service Provider cannot read its private key for signature from configuration.", e);
        }
        return privateKey;
    }

    /**
     * Gets SingleSignOnEndpoint of trusted Identity Provider from configuration or by binding specified by URL parameter. When a binding is specified,
     * login fails if no SingleSignOnEndpoint is configured with that binding.
     * 
     * @return SingleSignOnEndpoint of trusted Identity Provider.
     * @throws LoginException if any error occurs.
     */
    SAML2Endpoint getSSOEndpoint() throws LoginException {
        SAML2Endpoint endpoint = null;
        // The binding from the URL parameter is always null, so this method always uses the
        // default SSO endpoint.
        SAML2Binding binding = getBindingFromURLParameter();
        if (binding != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("SSO Binding specified by URL parameter: [{}]", binding.getName());
            }
            List<SAML2Endpoint> endpoints = trustedIdPConfig.getSingleSignOnEndpoints(binding);
            if ((endpoints == null) || (endpoints.size() == 0)) {
                logger.warn("ASJ.saml20_sp.000130#Service Provider has no SSO endpoints configured by binding [{}] for trusted Identity Provider [{}].", binding.getName(), trustedIdPConfig.getName());
                loginResult.throwLoginFailedException("Service Provider has no SSO endpoints configured by binding [" + binding.getName() + "] for trusted Identity Provider [" + trustedIdPConfig.getName() + "].");
            } else {
                // The first SingleSignOnEndpoint configured is used.
                endpoint = endpoints.get(0);
            }
        } else {
            endpoint = trustedIdPConfig.getDefaultSingleSignOnEndpoint();
            // For SSO a missing default endpoint fails the login. The SLO method instead returns
            // null.
            if (endpoint == null) {
                logger.warn("ASJ.saml20_sp.000117#Service Provider cannot read default Signle Sign-On endpoint for trusted Identity Provider [{}] from configuration.", trustedIdPConfig.getName());
                loginResult.throwLoginFailedException("Default SSO endpoint is not configured for trusted IdP: " + trustedIdPConfig.getName());
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("SSO Endpoint for trusted Identity Provider [{}]: \n{}", trustedIdPConfig.getName(), endpoint);
        }
        return endpoint;
    }

    /**
     * Gets SingleLogoutEndpoint of trusted Identity Provider from configuration or by binding specified by URL parameter. If no matching endpoint is
     * configured, <code>null</code> is returned and only the local session is logged out.
     * 
     * @return SingleLogoutEndpoint of trusted Identity Provider, or <code>null</code>.
     * @throws LoginFailedException if any error occurs.
     */
    SAML2Endpoint getSLOEndpoint() throws LoginFailedException {
        SAML2Endpoint endpoint = null;
        SAML2Binding binding = getBindingFromURLParameter();
        if (binding != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("SLO Binding specified by URL parameter: [{}]", binding.getName());
            }
            List<SAML2Endpoint> endpoints = trustedIdPConfig.getSingleLogoutEndpoints(binding);
            if ((endpoints == null) || (endpoints.size() == 0)) {
                logger.warn("ASJ.saml20_sp.000131#Service Provider has no SLO endpoints configured by binding [{}] for trusted Identity Provider [{}] and only local session will be logged out.", binding.getName(), trustedIdPConfig.getName());
                // A null result tells the caller to log out only the local session, without
                // failing.
                return null;
            } else {
                // The first SingleLogoutEndpoint configured is used.
                endpoint = endpoints.get(0);
            }
        } else {
            endpoint = trustedIdPConfig.getDefaultSingleLogoutEndpoint();
            if (endpoint == null) {
                // This logs at info level, not warn, because a missing default SLO endpoint is an
                // accepted setup that leads to local-only logout.
                logger.info("ASJ.saml20_sp.000003#Service Provider has no default SLO endpoint configured for trusted Identity Provider [{}] and only local session will be logged out.", trustedIdPConfig.getName());
                return null;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("SLO Endpoint for trusted Identity Provider [{}]: \n{}", trustedIdPConfig.getName(), endpoint);
        }
        return endpoint;
    }

    /**
     * Gets Binding parameter from URL. No binding is currently taken from the URL, so <code>null</code> is returned.
     * 
     * @return Binding parameter from URL.
     * @throws LoginFailedException if any error occurs.
     */
    SAML2Binding getBindingFromURLParameter() throws LoginFailedException {
        SAML2Binding binding = null;
        // Always null, so both SSO and SLO fall back to the default endpoint of the trusted IdP.
        return binding;
    }
}
