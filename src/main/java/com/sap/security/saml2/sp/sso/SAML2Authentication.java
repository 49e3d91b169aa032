package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.cfg.enums.DigestAlgorithm;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.commons.AuthnContext;
import com.sap.security.saml2.commons.Constants;
import com.sap.security.saml2.commons.SAML2CommonServicesManager;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.lib.bindings.HTTPPostBinding;
import com.sap.security.saml2.lib.bindings.HTTPRedirectBindingDeflate;
import com.sap.security.saml2.lib.bindings.RedirectPayloadDeflateImpl;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2ErrorResponseDetails;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.common.exceptions.SAML2ErrorResponseException;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.security.saml2.sp.sso.exception.BadCredentialsException;
import com.sap.security.saml2.sp.sso.exception.LoginFailedException;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Methods for SSO/SLO request URL/message generation and for SAML2 response or artifact validation.
// As central component, it coordinates the authentication flow, but it does not
// do lower level work itself.
public class SAML2Authentication {

    private static final Logger logger = LoggerFactory.getLogger(SAML2Authentication.class);

    /**
     * The class holds no per-request fields, so one shared instance can serve concurrent calls.
     * Each public method builds its own LoginResult and keeps all state local.
     */
    private static final SAML2Authentication INSTANCE = new SAML2Authentication();

    // Default constructor hidden
    private SAML2Authentication() {
    }

    public static SAML2Authentication getInstance() {
        return INSTANCE;
    }

    /**
     * Generates the SAML 2.0 metadata of the local Service Provider of the default configuration: an
     * {@code EntityDescriptor} with one {@code SPSSODescriptor} that names the given certificate as signing key
     * and the given URL as HTTP-POST {@code AssertionConsumerService} and HTTP-Redirect {@code SingleLogoutService}.
     *
     * @param urlPrefix location of the Service Provider's assertion consumer and single logout services.
     * @param cert certificate of the Service Provider's signing key.
     *
     * @return the metadata XML.
     *
     * @throws SecurityException if there is no global or no default SAML2 configuration.
     * @throws IllegalArgumentException if the certificate cannot be encoded.
     */
    public String generateMetadata(String urlPrefix, Certificate cert) {
        // A null provider name selects the default configuration; the constructor throws
        // SecurityException without one. Metadata needs no IdP, so no configurations are loaded.
        SAML2LocalSP localSP = new ConfigurationManager(null, null, new LoginResult())
                .getSAML2Config().getLocalProvidersConfiguration().getLocalSP();
        String certB64;
        try {
            certB64 = Base64.getEncoder().encodeToString(cert.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new IllegalArgumentException("Certificate cannot be encoded.", e);
        }
        UnaryOperator<String> esc = s -> s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
        String location = esc.apply(urlPrefix);
        return "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\""
                + esc.apply(localSP.getName()) + "\">"
                + "<md:SPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
                + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">"
                + "<ds:X509Data><ds:X509Certificate>" + certB64 + "</ds:X509Certificate></ds:X509Data>"
                + "</ds:KeyInfo></md:KeyDescriptor>"
                + "<md:SingleLogoutService Binding=\"" + SAML2Binding.HTTP_REDIRECT_BINDING.getName()
                + "\" Location=\"" + location + "\"/>"
                + "<md:AssertionConsumerService Binding=\"" + SAML2Binding.HTTP_POST_BINDING.getName()
                + "\" Location=\"" + location + "\" index=\"0\" isDefault=\"true\"/>"
                + "</md:SPSSODescriptor></md:EntityDescriptor>";
    }

    /**
     * Uses default SP configuration.
     * See {@link com.sap.security.saml2.sp.sso.SAML2Authentication#createSSORequestUrl(SAML2SPConfiguration, String, String, String)}.
     */
    public String createSSORequestUrl(String trustedIdPName, String relayState, String assertionConsumerServiceUrl)
            throws LoginException {

        LoginResult loginResult = new LoginResult();

        // A null configuration makes ConfigurationManager use the default SP configuration. The
        // IdP is chosen by name here, not taken from a parsed message.
        ConfigurationManager configManager = new ConfigurationManager(null, trustedIdPName, loginResult);
        // Load initial configurations to make it possible to compile SAML2 token for the IdP
        configManager.loadInitialConfigurations();
        SAML2LocalSP localSP = configManager.getLocalSP();
        SAML2TrustedIdP trustedIdP = configManager.getTrustedIdP();

        // Later lines dereference idpSSOEndpoint. This branch must therefore end the method
        // through the thrown login failure rather than fall through.
        SAML2Endpoint idpSSOEndpoint = trustedIdP.getDefaultSingleSignOnEndpoint();
        if (idpSSOEndpoint == null) {
            loginResult.throwLoginFailedException("Default SSO endpoint is not configured for trusted IdP: "
                    + trustedIdPName);
        }

        String idpSSOLocation = idpSSOEndpoint.getLocation();
        // A location of "" is treated like a missing one, because the redirect URL is built on
        // this value as its base.
        if (idpSSOLocation == null || idpSSOLocation.length() < 1) {
            loginResult.throwLoginFailedException("Empty location is configured in SSO endpoint for IdP: "
                    + trustedIdPName);
        }

        SAML2AuthRequest req = AuthnRequestFactory.createAuthnRequest(localSP, trustedIdP, idpSSOLocation,
                assertionConsumerServiceUrl, null);

        String reqURL = null;
        try {
            RedirectPayloadDeflate payload =
                    new RedirectPayloadDeflateImpl(req, relayState);

            // Any option other than NEVER leads to signing, so both ALWAYS and FRONT_CHANNEL_ONLY
            // sign. A redirect request is always front channel.
            SignatureOption toSignRequests = trustedIdP.isToSignAuthnRequests();
            if (toSignRequests != SignatureOption.NEVER) {
                // Load private key of the SP
                PrivateKey privateKey = null;
                try {
                    privateKey = localSP.getPrivateKeyForSignature();
                    // A null key is reported as a login failure here, so payload.sign is never
                    // reached with a null key through this branch.
                    if (privateKey == null) {
                        loginResult.throwLoginFailedException("Service Provider cannot read its private key for signature from configuration.");
                    }
                } catch (SAML2ConfigurationException e) {
                    loginResult.throwLoginFailedException("Service Provider cannot read its private key for signature from configuration.", e);
                }
                // Sign SAML2 message with local SP's private key
                payload.sign(privateKey);
            }

            // The URL is generated only after signing, because the signature must be part of the
            // query string that this call serializes.
            reqURL = HTTPRedirectBindingDeflate.generateRedirectLocationURL(idpSSOLocation, payload);
        } catch (SAML2Exception e) {
            loginResult.throwLoginFailedException("Could not prepare SAML2 redirect binding for SAML2 AuthnRequest", e);
        }

        return reqURL;
    }

    public String createSSORequestUrl(SAML2SPConfiguration configuration, String trustedIdPName,
            String relayState, String assertionConsumerServiceUrl)
            throws LoginException {
        // Delegates with null requirements, so the AuthnRequest carries no extra authentication
        // constraints.
        return createSSORequestUrl(configuration, trustedIdPName, relayState, assertionConsumerServiceUrl, null);
    }

    public String createSSORequestUrl(SAML2SPConfiguration configuration, String trustedIdPName,
            String relayState, String assertionConsumerServiceUrl, AuthenticationRequirements authenticationRequirements)
            throws LoginException {
        // Delegates with a null requestId, so AuthnRequestFactory decides the ID attribute of the
        // request.
        return createSSORequestUrl(configuration, trustedIdPName, relayState,
                assertionConsumerServiceUrl, authenticationRequirements, null);
    }

    /**
     * Generates a HTTP redirect URL for SAML2 SSO request. The request URL can be used to redirect the browser of
     * the end user to the trusted Identity Provider (IdP) to perform authentication of the user by the IdP.
     *
     * @param configuration SAML2SPConfiguration object with service provider's configuration and
     *                      trusted Identity Providers.
     * @param trustedIdPName The name of the trusted IdP which shall authenticate the end user.
     * @param relayState Text value to transparently pass a state of processing between single sign-on steps. Can
     *                   be an empty string or null.
     * @param assertionConsumerServiceUrl The URL of the {@code AssertionConsumerService} of the Service Provider
     *                                    (SP) to which the SAML2 response from IdP will be sent. Can be empty string
     *                                    or null.
     * @param authenticationRequirements defines requirements on authentication process. Can be null.
     *                                   See {@link AuthenticationRequirements} for details about supported
     *                                   requirements.
     * @param requestId value which shall be placed in the ID attribute of the generated {@code AuthnRequest}.
     *
     * @return HTTP redirect URL string for redirection of the user to the IdP to initiate authentication of the user.
     *
     * @throws LoginException in case of errors in configuration or in current processing.
     */
    public String createSSORequestUrl(SAML2SPConfiguration configuration, String trustedIdPName,
            String relayState, String assertionConsumerServiceUrl, AuthenticationRequirements authenticationRequirements,
            String requestId)
            throws LoginException {

        LoginResult loginResult = new LoginResult();

        SAML2LocalSP localSP = configuration.getLocalSP();
        // The name must match a trusted IdP entry in the given configuration. Unknown names fail
        // here before any request is built.
        SAML2TrustedIdP trustedIdP = configuration.getTrustedIdP(trustedIdPName);
        if (trustedIdP == null) {
            loginResult.throwLoginFailedException("There is no configuration for trusted Identity Provider with name:"
                    + trustedIdPName);
        }

        SAML2Endpoint idpSSOEndpoint = trustedIdP.getDefaultSingleSignOnEndpoint();
        if (idpSSOEndpoint == null) {
            loginResult.throwLoginFailedException("Default SSO endpoint is not configured for trusted IdP: "
                    + trustedIdPName);
        }

        String idpSSOLocation = idpSSOEndpoint.getLocation();
        if (idpSSOLocation == null || idpSSOLocation.length() < 1) {
            loginResult.throwLoginFailedException("Empty location is configured in SSO endpoint for IdP: "
                    + trustedIdPName);
        }

        SAML2AuthRequest req = AuthnRequestFactory.createAuthnRequest(localSP, trustedIdP, idpSSOLocation,
                assertionConsumerServiceUrl, authenticationRequirements, requestId);

        String reqURL = null;
        try {
            RedirectPayloadDeflate payload =
                    new RedirectPayloadDeflateImpl(req, relayState);

            // The same NEVER-only exemption applies as in the default-configuration variant. Every
            // other option produces a signed redirect.
            SignatureOption toSignRequests = trustedIdP.isToSignAuthnRequests();
            if (toSignRequests != SignatureOption.NEVER) {
                // Load private key of the SP
                PrivateKey privateKey = null;
                try {
                    privateKey = localSP.getPrivateKeyForSignature();
                    if (privateKey == null) {
                        loginResult.throwLoginFailedException("Service Provider cannot read its private key for signature from configuration.");
                    }
                } catch (SAML2ConfigurationException e) {
                    loginResult.throwLoginFailedException("Service Provider cannot read its private key for signature from configuration.", e);
                }

                // The digest must be set before payload.sign, since the signature is computed with
                // whichever algorithm is set at that moment. A null value leaves the payload
                // default.
                DigestAlgorithm digestAlgorithm = trustedIdP.getDigestAlgorithm();
                if (digestAlgorithm != null) {
                    payload.setDigestAlgorithm(digestAlgorithm.getName());
                }
                // Sign SAML2 message with local SP's private key
                payload.sign(privateKey);
            }

            // The query is built from the deflated, and possibly signed, payload. It is appended
            // to the IdP SSO location checked above.
            reqURL = HTTPRedirectBindingDeflate.generateRedirectLocationURL(idpSSOLocation, payload);
        } catch (SAML2Exception e) {
            loginResult.throwLoginFailedException("Could not prepare SAML2 redirect binding for SAML2 AuthnRequest", e);
        }

        return reqURL;
    }

    /**
     * Generates HTML page with FORM to submit, containing XML representation of the SAML 2.0 request and
     * relating to the passed parameters and binding HTTP-POST.
     * See {@link com.sap.security.saml2.sp.sso.SAML2Authentication#createSSORequestHttpBody(SAML2SPConfiguration, String, String, String, AuthenticationRequirements)}.
     */
    public String createSSORequestHttpBody(SAML2SPConfiguration configuration, String trustedIdPName,
            String relayState, String assertionConsumerServiceUrl)
            throws LoginException {
        return createSSORequestHttpBody(configuration, trustedIdPName,
                relayState, assertionConsumerServiceUrl, null);
    }

    /**
     * Generates HTML page with FORM to submit, containing XML representation of the SAML 2.0 request and
     * relating to the passed parameters and binding HTTP-POST.
     * See {@link com.sap.security.saml2.sp.sso.SAML2Authentication#createSSORequestHttpBody(SAML2SPConfiguration, String, String, String, AuthenticationRequirements, String, boolean, boolean)}.
     */
    public String createSSORequestHttpBody(SAML2SPConfiguration configuration, String trustedIdPName,
            String relayState, String assertionConsumerServiceUrl, AuthenticationRequirements authenticationRequirements)
            throws LoginException {
        // Delegates with no requestId and with both cookie attribute flags false, so the generated
        // form sets neither SameSite nor Partitioned support.
        return createSSORequestHttpBody(configuration, trustedIdPName,
                relayState, assertionConsumerServiceUrl, authenticationRequirements, null, false, false);
    }

    /**
     * Generates HTML page with FORM to submit, containing XML representation of the SAML 2.0 request and
     * relating to the passed parameters and binding HTTP-POST.
     */
    public String createSSORequestHttpBody(SAML2SPConfiguration configuration, String trustedIdPName,
            String relayState, String assertionConsumerServiceUrl, AuthenticationRequirements authenticationRequirements,
            String requestId, boolean isSameSiteAttributeSupported, boolean isPartitionedAttributeSupported)
            throws LoginException {

        LoginResult loginResult = new LoginResult();

        SAML2LocalSP localSP = configuration.getLocalSP();
        SAML2TrustedIdP trustedIdP = configuration.getTrustedIdP(trustedIdPName);
        if (trustedIdP == null) {
            loginResult.throwLoginFailedException("There is no configuration for trusted Identity Provider with name:"
                    + trustedIdPName);
        }

        SAML2Endpoint idpSSOEndpoint = trustedIdP.getDefaultSingleSignOnEndpoint();
        if (idpSSOEndpoint == null) {
            loginResult.throwLoginFailedException("Default SSO endpoint is not configured for trusted IdP: "
                    + trustedIdPName);
        }

        String idpSSOLocation = idpSSOEndpoint.getLocation();
        if (idpSSOLocation == null || idpSSOLocation.length() < 1) {
            loginResult.throwLoginFailedException("Empty location is configured in SSO endpoint for IdP: "
                    + trustedIdPName);
        }

        SAML2AuthRequest req = AuthnRequestFactory.createAuthnRequest(localSP, trustedIdP, idpSSOLocation,
                assertionConsumerServiceUrl, authenticationRequirements, requestId);

        String reqForm = null;
        try {
            // In the POST binding the signature is embedded in the XML itself, rather than added
            // as query parameters as in the redirect variants.
            SignatureOption toSignRequests = trustedIdP.isToSignAuthnRequests();
            if (toSignRequests != SignatureOption.NEVER) {
                // Load private key of the SP
                PrivateKey privateKey = null;
                try {
                    privateKey = localSP.getPrivateKeyForSignature();
                    if (privateKey == null) {
                        loginResult.throwLoginFailedException("Service Provider cannot read its private key for signature from configuration.");
                    }

                    // Setting the digest has to precede req.sign, or the signature uses the
                    // request default.
                    DigestAlgorithm digestAlgorithm = trustedIdP.getDigestAlgorithm();
                    if (digestAlgorithm != null) {
                        req.setDigestAlgorithm(digestAlgorithm.getName());
                    }
                    // When configured, the SP certificate is embedded in the signature so the IdP
                    // can see which key signed. Otherwise only the key is used.
                    if (localSP.isToIncludeCertInSignature()) {
                        req.sign(privateKey, localSP.getCertificateForSignature());
                    } else {
                        req.sign(privateKey);
                    }
                } catch (SAML2ConfigurationException e) {
                    loginResult.throwLoginFailedException("Service Provider cannot read its private key for signature from configuration.", e);
                }
            }

            // The XML is serialized after signing, so the signature element is included in the
            // form content.
            String xmlReq = req.generate();

            // The null argument and true are passed through to HTTPPostBinding. The last two flags
            // forward the caller's cookie attribute support unchanged.
            reqForm = HTTPPostBinding.generateRequestForm(xmlReq, relayState, idpSSOLocation, null,
                    true, isSameSiteAttributeSupported, isPartitionedAttributeSupported);
        } catch (SAML2Exception e) {
            loginResult.throwLoginFailedException("Could not prepare SAML2 post binding for SAML2 AuthnRequest", e);
        }

        return reqForm;
    }

    /**
     * Validate SAML2 Response message.
     *
     * @param saml2ResponseXML - SAML2 response message to be validated
     * @param relayState - Relay state
     * @param recipientUrl - Url of the SP
     *
     * @return Authenticated principal, if success, LoginException otherwise
     */
    public Principal validateResponse(String saml2ResponseXML, String relayState, String recipientUrl)
            throws LoginException {

        LoginResult loginResult = new LoginResult();

        SAML2Response saml2Response = null;

        // Parse SAML2 response. This must happen before getting configurations to see what IdP is making the statements.
        try {
            // Parsing comes first because the issuer of the response selects the trusted IdP
            // configuration loaded below.
            saml2Response = SAML2ProtocolFactory.getInstance().createResponse(saml2ResponseXML);
            saml2Response.parse();
        } catch (SAML2Exception e) {
            loginResult.throwLoginFailedException("Could not parse the given SAML2 Response XML", e);
        }

        // Load configurations
        ConfigurationManager configManager = new ConfigurationManager(loginResult, new HashMap<>());
        // The parsed response is handed over so the configuration manager can resolve the IdP from
        // it. A parse failure has already ended the method above.
        configManager.loadConfigurations(false, null, saml2Response, null);
        SAML2LocalSP localSP = configManager.getLocalSP();
        SAML2TrustedIdP trustedIdP = configManager.getTrustedIdP();

        // Validate response and create SAML2 Principal
        ResponseValidationService responseValidationService = new ResponseValidationService(saml2Response, localSP,
                trustedIdP, recipientUrl, loginResult, true, relayState);
        SAML2Assertion assertion = responseValidationService.validateResponse();

        // The subject NameID of the validated assertion becomes the local user name recorded on
        // loginResult, which the principal is built from.
        loginResult.setLocalUser(assertion.getSubjectNameID().getName());
        // The local SP name serves as the authentication scheme name of the resulting principal.
        String authSchemeName = localSP.getName();
        AuthnContext newContext = Utils.getAuthenticationContext(localSP, trustedIdP, loginResult);
        SAML2Principal saml2Principal = Utils.createSAML2Principal(null, newContext, loginResult, authSchemeName);
        return saml2Principal;
    }

    public SAML2Principal validateResponse(SAML2SPConfiguration configuration, String saml2ResponseXML,
            String originalRequestId, String recipientUrl)
            throws LoginException {

        // Parse errors surface as LoginFailedException before any configuration lookup takes
        // place.
        SAML2Response saml2Response = parseSAML2Response(saml2ResponseXML);

        SAML2Principal principal = validateResponse(configuration, saml2Response, originalRequestId, recipientUrl);
        return principal;
    }

    public SAML2Response parseSAML2Response(String saml2ResponseXML) throws LoginFailedException {
        if (logger.isDebugEnabled()) {
            // The whole response XML is logged at debug level only, since it carries the assertions.
            logger.debug("SAML2 Response for parse:\n{}", saml2ResponseXML);
        }

        SAML2Response saml2Response = null;
        try {
            saml2Response = SAML2ProtocolFactory.getInstance().createResponse(saml2ResponseXML);
            saml2Response.parse();
        } catch (SAML2Exception e) {
            // A fresh LoginResult is created only to raise the failure, because this method has no
            // login flow of its own.
            LoginResult loginResult = new LoginResult();
            loginResult.throwLoginFailedException("Could not parse the given SAML2 Response XML", e);
        }
        return saml2Response;
    }


    public SAML2Principal validateResponse(SAML2SPConfiguration configuration, SAML2Response saml2Response,
            String originalRequestId, String recipientUrl)
            throws LoginException {
        return validateResponse(configuration, saml2Response, originalRequestId, recipientUrl, null);
    }

    public SAML2Principal validateResponse(SAML2SPConfiguration configuration, SAML2Response saml2Response,
            String originalRequestId, String recipientUrl, String refererUrl)
            throws LoginException {

        SAML2PrincipalWrapper wrapper = this.validateResponseAssertion(
            configuration, saml2Response, originalRequestId, recipientUrl, refererUrl);
        // A null wrapper gives a null principal instead of an exception.
        if (wrapper != null) {
            return wrapper.getSaml2Principal();
        }
        return null;
    }

    public SAML2PrincipalWrapper validateResponseAssertion(SAML2SPConfiguration configuration,
        SAML2Response saml2Response, String originalRequestId, String recipientUrl)
            throws LoginException {

        // Delegates with a null referer URL, so referer-based checks get no value to compare.
        return validateResponseAssertion(configuration, saml2Response, originalRequestId, recipientUrl, null);
    }

    public SAML2PrincipalWrapper validateResponseAssertion(SAML2SPConfiguration configuration,
            SAML2Response saml2Response, String originalRequestId, String recipientUrl, String refererUrl)
            throws LoginException {

        String trustedIdPName = null;

        LoginResult loginResult = new LoginResult();

        SAML2LocalSP localSP = configuration.getLocalSP();

        // Obtain trusted IdP
        trustedIdPName = getTrustedIdPName(saml2Response, loginResult);
        // The IdP name is recorded on loginResult before validation and principal creation, both
        // of which receive loginResult.
        loginResult.setIdpName(trustedIdPName);
        SAML2TrustedIdP trustedIdP = configuration.getTrustedIdP(trustedIdPName);
        if (trustedIdP == null) {
            // An unknown issuer is reported as bad credentials rather than as a login failure,
            // because the message comes from an untrusted source.
            loginResult.throwBadCredentialException(
                    "The issuer of the received SAML2Response is not a trusted Identity Provider. "
                            + "There is no configuration for IdP '" + trustedIdPName + "'");
        }

        // Validate response and create SAML2 Principal
        ResponseValidationService responseValidationService = new ResponseValidationService(saml2Response,
                localSP, trustedIdP, recipientUrl, refererUrl, loginResult, true, originalRequestId);
        SAML2Assertion assertion = responseValidationService.validateResponse();

        loginResult.setLocalUser(assertion.getSubjectNameID().getName());
        String authSchemeName = localSP.getName();
        AuthnContext newContext = Utils.getAuthenticationContext(localSP, trustedIdP, loginResult);
        SAML2Principal saml2Principal = Utils.createSAML2Principal(null, newContext, loginResult, authSchemeName);
        try {
            // The IdP signing certificate is attached to the principal, so callers can verify
            // later messages from the same IdP.
            saml2Principal.setSaml2IdpCert(configuration.getTrustedIdP(trustedIdPName).getCertificateForSignature());
        } catch (SAML2ConfigurationException exception) {
            // A SAML2ConfigurationException is wrapped as a LoginException, with the cause kept,
            // to fit this method's throws clause.
            LoginException loginException = new LoginException("Failed to retrieve IDP certificate from configuration.");
            loginException.initCause(exception);
            throw loginException;
        }

        // The wrapper keeps the assertion XML alongside the principal for principal propagation.
        return new SAML2PrincipalWrapper(
            saml2Principal,
            assertion.getXMLRepresentationForPrinciplePropagation());
    }

    /**
     * Resolves the artifact at the IdP and validates the resolved SAML2 response.
     */

    public SAML2Principal validateArtifact(SAML2SPConfiguration configuration, String saml2Artifact, String originalRequestId, String recipientUrl)
            throws SAML2Exception, LoginException {
        // Delegates with no credentials for the artifact resolution call.
        return validateArtifact(configuration, saml2Artifact, originalRequestId, recipientUrl, null, null);
    }

    public SAML2Principal validateArtifact(SAML2SPConfiguration configuration, String saml2Artifact, String originalRequestId, String recipientUrl,
            String userName, char[] password)
            throws SAML2Exception, LoginException {
        if (logger.isInfoEnabled()) {
            logger.info("SAML2 artifact for resolving:{}", saml2Artifact);
        }

        // Create SAML2 Artifact token
        SAML2Artifact artifact = SAML2DataFactory.getInstance().createSAML2Artifact(saml2Artifact);
        // Call Artifact Resolution Service
        SAML2ProtocolToken resolvedToken = SAML2CommonServicesManager.getInstance()
                .getArtifactServiceInstance().resolveArtifact(configuration, artifact, userName, password);
        // Only a SAML2Response can be validated as a login. Any other resolved message type is
        // rejected with the artifact and the message text in the error.
        if (resolvedToken instanceof SAML2Response) {
            SAML2Response resolvedResponse = (SAML2Response) resolvedToken;
            // A resolved response goes through the same validation as one received directly,
            // including the original request ID check.
            SAML2Principal principal = validateResponse(configuration, resolvedResponse, originalRequestId, recipientUrl);
            return principal;
        } else {
            throw new SAML2Exception("The resolved SAML2 message from artifact: " + saml2Artifact
                    + " is not SAML2 (authentication) Response. Resolved message: " + resolvedToken);
        }
    }

    /**
     * Generates HTTP redirect URL for SAML2 SLO request initiating Single Logout from the existing SAML session
     * of the user.
     *
     * @param configuration SAML2SPConfiguration object with service provider's configuration and
     *                      trusted Identity Providers.
     * @param principal for which the logout is performed. It is expected that the given {@code SAML2Principal}
     *        contains the name of trusted IdP, with which user has been authenticated. This IdP is taken from
     *        local SP's configuration, and related local parameters are used to generate SLO request.
     * @param relayState Text value to transparently pass a state of processing between single sign-on steps. Can
     *                   be an empty string or null.
     *
     * @return HTTP redirection URL containing the SAML2 SLO request encoded in the request parameters,
     *         according to the HTTP redirect binding.
     *
     * @throws SAML2ConfigurationException in case of configuration errors, e.g., absence of SLO endpoints for the
     *                                     trusted IdP.
     * @throws SAML2Exception in other cases of errors in SAML2 processing related to the generated request.
     */

    public String createSLORequestUrl(SAML2SPConfiguration configuration, SAML2Principal principal,
            String relayState)
            throws SAML2Exception, SAML2ConfigurationException {

        // The IdP name recorded on the principal at login decides where the logout request is
        // sent.
        String trustedIdPName = principal.getIdPName();
        if (trustedIdPName == null || trustedIdPName.length() < 1) {
            throw new SAML2Exception("SLO request message could not be created, "
                    + "because SAML2Principal does not contain trusted Identity Provider name.");
        }

        SAML2LocalSP localSP = configuration.getLocalSP();
        SAML2TrustedIdP trustedIdP =
                configuration.getTrustedIdP(trustedIdPName);
        if (trustedIdP == null) {
            throw new SAML2ConfigurationException("There is no configuration for trusted Identity Provider with name:"
                    + trustedIdPName);
        }

        // getSLOEndpoint throws when no redirect-binding endpoints exist. Reaching the next line
        // means a non-empty list was found.
        SAML2Endpoint idpSLOEndpoint = getSLOEndpoint(trustedIdP, SAML2Binding.HTTP_REDIRECT_BINDING);

        String idpSLOLocation = idpSLOEndpoint.getLocation();
        // An empty location is rejected, because the redirect URL is built on it.
        if (idpSLOLocation == null || idpSLOLocation.length() < 1) {
            throw new SAML2ConfigurationException("Empty location is configured in SLO endpoint for IdP: "
                    + trustedIdP.getName());
        }

        SAML2LogoutRequest req = null;
        try {
            // LoginException from the factory is rethrown as SAML2Exception to match this method's
            // throws clause.
            req = LogoutRequestFactory.createLogoutRequest(localSP, trustedIdP, principal, idpSLOLocation, null);
        } catch (LoginException e) {
            throw new SAML2Exception("Could not create SAML2 LogoutRequest.", e);
        }

        // Generate default redirection URL, according to SAML spec
        RedirectPayloadDeflate payload =
                SAML2DataFactory.getInstance().createRedirectPayloadDeflate(req, relayState);
        // Sign the message, if needed
        signSLORedirectPayload(localSP, trustedIdP, payload);
        // Generate redirection URL to be sent to the caller
        String reqURL = HTTPRedirectBindingDeflate.generateRedirectLocationURL(idpSLOLocation, payload);

        return reqURL;
    }

    // Returns the default SLO endpoint for the binding, or the first one if none is marked as default
    private SAML2Endpoint getSLOEndpoint(SAML2TrustedIdP trustedIdP, SAML2Binding binding)
            throws SAML2ConfigurationException {
        // Only endpoints registered for the requested binding are considered.
        List<SAML2Endpoint> idpSLOEndpoints = trustedIdP.getSingleLogoutEndpoints(binding);
        if (idpSLOEndpoints == null || idpSLOEndpoints.size() < 1) {
            throw new SAML2ConfigurationException(
                    "SLO request message could not be created, "
                    + "because there are not any SLO endpoints configured for binding: " + binding);
        }

        // The first entry is the fallback. For example, with endpoints [A, B(default), C] the loop
        // returns B, and with [A, B, C] and no default it returns A.
        SAML2Endpoint idpSLOEndpoint = idpSLOEndpoints.get(0);
        for (SAML2Endpoint endpoint : idpSLOEndpoints) {
            // Null entries in the list are skipped when looking for the default.
            if (endpoint != null && endpoint.isDefault()) {
                idpSLOEndpoint = endpoint;
                break;
            }
        }

        return idpSLOEndpoint;
    }

    /**
     * Generates HTML page with the form of SAML2 SLO request for sending via HTTP POST to the IdP configured
     * in SLO endpoint for the current principal.
     *
     * @param configuration SAML2SPConfiguration object with service provider's configuration and
     *                      trusted Identity Providers.
     * @param principal for which the logout is performed. It is expected that the given {@code SAML2Principal}
     *        contains the name of trusted IdP, with which user has been authenticated. This IdP is taken from
     *        local SP's configuration, and related local parameters are used to generate SLO request.
     * @param relayState Text value to transparently pass a state of processing between single sign-on steps. Can
     *                   be an empty string or null.
     *
     * @return String containing HTML page with form for SAML2 SLO request.
     *
     * @throws SAML2ConfigurationException in case of configuration errors, e.g., absence of SLO endpoints for the
     *                                     trusted IdP.
     * @throws SAML2Exception in other cases of errors in SAML2 processing related to the generated request.
     */

    public String createSLORequestHttpBody(SAML2SPConfiguration configuration, SAML2Principal principal,
            String relayState)
            throws SAML2Exception, SAML2ConfigurationException {
        String trustedIdPName = principal.getIdPName();
        if (trustedIdPName == null || trustedIdPName.length() < 1) {
            throw new SAML2Exception("SLO request message could not be created, "
                    + "because SAML2Principal does not contain trusted Identity Provider name.");
        }

        SAML2LocalSP localSP = configuration.getLocalSP();
        SAML2TrustedIdP trustedIdP =
                configuration.getTrustedIdP(trustedIdPName);
        if (trustedIdP == null) {
            throw new SAML2ConfigurationException("There is no configuration for trusted Identity Provider with name:"
                    + trustedIdPName);
        }

        SAML2Endpoint idpSLOEndpoint = getSLOEndpoint(trustedIdP, SAML2Binding.HTTP_POST_BINDING);
        // getSLOEndpoint throws on an empty list, so this branch is reached only if the chosen
        // entry itself is null.
        if (idpSLOEndpoint == null) {
            throw new SAML2ConfigurationException("SLO endpoint is not configured for IdP: "
                    + trustedIdP.getName());
        }

        String idpSLOLocation = idpSLOEndpoint.getLocation();
        if (idpSLOLocation == null || idpSLOLocation.length() < 1) {
            throw new SAML2ConfigurationException("Empty location is configured in SLO endpoint for IdP: "
                    + trustedIdP.getName());
        }

        SAML2LogoutRequest req = null;
        try {
            req = LogoutRequestFactory.createLogoutRequest(localSP, trustedIdP, principal, idpSLOLocation, null);
        } catch (LoginException e) {
            throw new SAML2Exception("Could not create SAML2 LogoutRequest.", e);
        }

        // Sign the request, if needed
        signSLOMessage(localSP, trustedIdP, req);
        // Generate html form to be sent to the caller
        String xmlreq = req.generate();
        String httpBody = HTTPPostBinding.generateRequestForm(xmlreq, relayState, idpSLOLocation, null);

        return httpBody;
    }
    
    /**
     * Generates HTML page with the form of SAML2 SLO request for sending via HTTP POST to the IdP configured
     * in SLO endpoint for the current principal, represented by the given {@code LogoutRequestData}.
     *
     * @param configuration SAML2SPConfiguration object with service provider's configuration and
     *                      trusted Identity Providers.
     * @param data details about the SAML2 user session, for which the logout is performed.
     *        It is expected that the given {@code LogoutRequestData} contains the name of trusted IdP,
     *        with which user has been authenticated. This IdP is taken from local SP's configuration,
     *        and related local parameters are used to generate SLO request xml.
     * @param relayState the same as for {@link #createSLORequestHttpBody(SAML2SPConfiguration, SAML2Principal, String)}
     * @return same as for {@link #createSLORequestHttpBody(SAML2SPConfiguration, SAML2Principal, String)}
     * @throws SAML2ConfigurationException in case of configuration errors, e.g., absence of SLO endpoints for the
     *                                     trusted IdP.
     * @throws SAML2Exception in other cases of errors in SAML2 processing related to the generated request.
     */
    public String createSLORequestHttpBody(SAML2SPConfiguration configuration, LogoutRequestData data,
                                           String relayState)
            throws SAML2Exception, SAML2ConfigurationException {
        // Null arguments are rejected with IllegalArgumentException, before any SAML processing
        // starts.
        if (configuration == null) {
            throw new IllegalArgumentException("Parameter SAML2SPConfiguration is null.");
        }
        if (data == null) {
            throw new IllegalArgumentException("Parameter LogoutRequestData is null.");
        }
        String trustedIdPName = data.getIdPName();
        if (trustedIdPName == null || trustedIdPName.length() < 1) {
            throw new SAML2Exception("SLO request message could not be created, "
                    + "because SAML2Principal does not contain trusted Identity Provider name.");
        }

        SAML2LocalSP localSP = configuration.getLocalSP();
        SAML2TrustedIdP trustedIdP =
                configuration.getTrustedIdP(trustedIdPName);
        if (trustedIdP == null) {
            throw new SAML2ConfigurationException("There is no configuration for trusted Identity Provider with name:"
                    + trustedIdPName);
        }

        SAML2Endpoint idpSLOEndpoint = getSLOEndpoint(trustedIdP, SAML2Binding.HTTP_POST_BINDING);
        if (idpSLOEndpoint == null) {
            throw new SAML2ConfigurationException("SLO endpoint is not configured for IdP: "
                    + trustedIdP.getName());
        }

        String idpSLOLocation = idpSLOEndpoint.getLocation();
        if (idpSLOLocation == null || idpSLOLocation.length() < 1) {
            throw new SAML2ConfigurationException("Empty location is configured in SLO endpoint for IdP: "
                    + trustedIdP.getName());
        }

        SAML2LogoutRequest req = null;
        try {
            // The logout request is built from the session details in LogoutRequestData rather
            // than from a principal.
            req = LogoutRequestFactory.createLogoutRequest(localSP, trustedIdP, data, idpSLOLocation, null);
        } catch (LoginException e) {
            throw new SAML2Exception("Could not create SAML2 LogoutRequest.", e);
        }

        // Sign the request, if needed
        signSLOMessage(localSP, trustedIdP, req);
        // Generate html form to be sent to the caller
        String xmlreq = req.generate();
        String httpBody = HTTPPostBinding.generateRequestForm(xmlreq, relayState, idpSLOLocation, null);

        return httpBody;
    }

    /**
     * Generates HTTP redirect URL for a successful SAML2 SLO response to a logout request received from the IdP.
     *
     * @param configuration SAML2SPConfiguration object with service provider's configuration and
     *                      trusted Identity Providers.
     * @param sloRequestInfo Object containing information from the SAML2 SLO request received from the issuer IdP.
     *
     * @return HTTP redirect URL containing logout response.
     *
     * @throws SAML2Exception in case of errors related to SAML2 processing, for example absence of the issuer
     *         in the {@code sloRequestInfo}.
     * @throws SAML2ConfigurationException in case of configuration errors, such as if IdP cannot be found in the
     *         configuration.
     */


    public String createSLOResponseUrl(SAML2SPConfiguration configuration, SLORequestInfo sloRequestInfo)
            throws SAML2Exception, SAML2ConfigurationException {

        String trustedIdPName = sloRequestInfo.getIssuer();
        if (trustedIdPName == null || trustedIdPName.length() < 1) {
            throw new SAML2Exception("SLO response message could not be created, "
                    + "because sloRequestInfo does not contain issuer name.");
        }

        // A fixed SAML 2.0 Success status is used, because this method answers a logout request
        // that was handled successfully.
        String statusCode = "urn:oasis:names:tc:SAML:2.0:status:Success";
        // The response is bound to the incoming request through sloRequestInfo.getId(). Its
        // destination is taken from the redirect binding configuration of the issuer IdP.
        SAML2LogoutResponse res = LogoutResponseFactory.createLogoutResponse(configuration, trustedIdPName,
                SAML2Binding.HTTP_REDIRECT_BINDING, sloRequestInfo.getId(), statusCode, null, null);

        // Generate default redirection URL, according to SAML spec
        RedirectPayloadDeflate payload =
                SAML2DataFactory.getInstance().createRedirectPayloadDeflate(res, sloRequestInfo.getRelayState());

        // The IdP is looked up after the response was created, because signing needs its signature
        // options and digest settings.
        SAML2TrustedIdP trustedIdP =
                configuration.getTrustedIdP(trustedIdPName);
        if (trustedIdP == null) {
            throw new SAML2ConfigurationException("There is no configuration for trusted Identity Provider with name:"
                    + trustedIdPName);
        }

        // Sign the message, if needed
        signSLORedirectPayload(configuration.getLocalSP(), trustedIdP, payload);

        // The redirect goes to the destination chosen for the response, not to a location read
        // here from the endpoint list.
        String reqURL = HTTPRedirectBindingDeflate.generateRedirectLocationURL(res.getDestination(), payload);

        return reqURL;
    }

    /**
     * Generates HTTP redirect URL for SAML2 SLO error response to a logout request received from the IdP.
     *
     * @param configuration SAML2SPConfiguration object with service provider's configuration and
     *                      trusted Identity Providers.
     * @param errorDetails Object containing information about the problem in the initial logout request
     * @param relayState Relay state of the current logout process
     *
     * @return HTTP redirect URL containing logout error response.
     *
     * @throws SAML2Exception in case of errors related to SAML2 processing, for example absence of the issuer
     *         of the original request in {@code errorDetails}.
     * @throws SAML2ConfigurationException in case of configuration errors, such as if IdP cannot be found in the
     *         configuration.
     */

    public String createSLOErrorResponseUrl(SAML2SPConfiguration configuration,
                                            SAML2ErrorResponseDetails errorDetails, String relayState)
            throws SAML2Exception, SAML2ConfigurationException {

        String trustedIdPName = errorDetails.getOriginalRequestIssuer();
        if (trustedIdPName == null || trustedIdPName.length() < 1) {
            throw new SAML2Exception("SLO error response message could not be created, "
                    + "because errorDetails does not contain issuer name of the original request.");
        }

        // The status code, second-level code and message come from errorDetails. The original
        // request ID keeps the response tied to the failed request.
        SAML2LogoutResponse res = LogoutResponseFactory.createLogoutResponse(
                configuration,
                trustedIdPName, SAML2Binding.HTTP_REDIRECT_BINDING,
                errorDetails.getOriginalRequestId(),
                errorDetails.getStatusCode(),
                errorDetails.getSecondLevelStatusCode(),
                errorDetails.getStatusMsg());

        // Generate default redirection URL, according to SAML spec
        RedirectPayloadDeflate payload =
            SAML2DataFactory.getInstance().createRedirectPayloadDeflate(res, relayState);

        SAML2TrustedIdP trustedIdP = configuration.getTrustedIdP(trustedIdPName);
        if (trustedIdP == null) {
            throw new SAML2ConfigurationException("There is no configuration for trusted Identity Provider with name:"
                    + trustedIdPName);
        }

        // Sign the message, if needed
        signSLORedirectPayload(configuration.getLocalSP(), trustedIdP, payload);

        // As in the success case, the target URL is the destination set on the response.
        String reqURL = HTTPRedirectBindingDeflate.generateRedirectLocationURL(res.getDestination(), payload);

        return reqURL;
    }

    /**
     * Generates HTML page with the form of a successful SAML2 SLO response for sending via HTTP POST.
     *
     * @param configuration SAML2SPConfiguration object with service provider's configuration and
     *                      trusted Identity Providers.
     * @param sloRequestInfo Object containing information from the SAML2 SLO request received from the issuer IdP.
     *
     * @return String containing HTML page with form for SAML2 SLO response.
     *
     * @throws SAML2Exception in case of errors related to SAML2 processing, for example absence of the issuer
     *         in the {@code sloRequestInfo}.
     * @throws SAML2ConfigurationException in case of configuration errors, such as if IdP cannot be found in the
     *         configuration.
     */

    public String createSLOResponseHttpBody(SAML2SPConfiguration configuration, SLORequestInfo sloRequestInfo)
            throws SAML2Exception, SAML2ConfigurationException {

        String trustedIdPName = sloRequestInfo.getIssuer();
        if (trustedIdPName == null || trustedIdPName.length() < 1) {
            throw new SAML2Exception("SLO request message could not be created, "
                    + "because sloRequestInfo does not contain issuer name.");
        }

        String statusCode = "urn:oasis:names:tc:SAML:2.0:status:Success";
        // The POST binding is passed so the response destination comes from the IdP's POST
        // endpoint configuration.
        SAML2LogoutResponse res = LogoutResponseFactory.createLogoutResponse(
                configuration,
                trustedIdPName, SAML2Binding.HTTP_POST_BINDING, sloRequestInfo.getId(), statusCode, null, null);

        SAML2TrustedIdP trustedIdP =
                configuration.getTrustedIdP(trustedIdPName);
        if (trustedIdP == null) {
            throw new SAML2ConfigurationException("There is no configuration for trusted Identity Provider with name:"
                    + trustedIdPName);
        }

        // Sign the request, if needed
        signSLOMessage(configuration.getLocalSP(), trustedIdP, res);

        // Generate html form to be sent to the caller
        String xmlRes = res.generate();
        // generateResponseForm is used rather than generateRequestForm, so the form carries the
        // message as a response.
        String httpBody = HTTPPostBinding.generateResponseForm(xmlRes, sloRequestInfo.getRelayState(),
                res.getDestination(), null);

        return httpBody;
    }

    /**
     * Generates HTML page with the form of SAML2 SLO error response for sending via HTTP POST.
     *
     * @param configuration SAML2SPConfiguration object with service provider's configuration and
     *                      trusted Identity Providers.
     * @param errorDetails Details about error from the received logout SAML2 message
     * @param relayState Relay state for the current logout flow
     *
     * @return String containing HTML page with form for SAML2 SLO error response.
     *
     * @throws SAML2Exception in case of errors related to SAML2 processing, for example absence of the issuer
     *         of the original request in {@code errorDetails}.
     * @throws SAML2ConfigurationException in case of configuration errors, such as if IdP cannot be found in the
     *         configuration.
     */

    public String createSLOErrorResponseHttpBody(SAML2SPConfiguration configuration,
                                                 SAML2ErrorResponseDetails errorDetails, String relayState)
            throws SAML2Exception, SAML2ConfigurationException {

        String trustedIdPName = errorDetails.getOriginalRequestIssuer();
        if (trustedIdPName == null || trustedIdPName.length() < 1) {
            throw new SAML2Exception("SLO error response message could not be created, "
                    + "because errorDetails does not contain issuer name of the original request.");
        }

        // Same inputs as the redirect error response, except for the POST binding.
        SAML2LogoutResponse res = LogoutResponseFactory.createLogoutResponse(
                configuration,
                trustedIdPName, SAML2Binding.HTTP_POST_BINDING,
                errorDetails.getOriginalRequestId(),
                errorDetails.getStatusCode(),
                errorDetails.getSecondLevelStatusCode(),
                errorDetails.getStatusMsg());

        SAML2TrustedIdP trustedIdP = configuration.getTrustedIdP(trustedIdPName);
        if (trustedIdP == null) {
            throw new SAML2ConfigurationException("There is no configuration for trusted Identity Provider with name:"
                    + trustedIdPName);
        }

        // Sign the request, if needed
        signSLOMessage(configuration.getLocalSP(), trustedIdP, res);

        // Generate html form to be sent to the caller
        String xmlRes = res.generate();
        String httpBody = HTTPPostBinding.generateResponseForm(xmlRes, relayState, res.getDestination(), null);

        return httpBody;
    }

    /**
     * Validates SAML2 SLO message received by SP via HTTP redirect request.
     * Supports both SLO request and SLO response.
     *
     * @param configuration SAML2SPConfiguration object with service provider's configuration and
     *                      trusted Identity Provider configurations.
     * @param url complete URL of the HTTP Redirect request that contains SAML 2.0 SLO message to validate.
     *
     * @return SLOInfo containing general information from the validated SAML 2.0 Single Logout message.
     *
     * @throws SAML2Exception in case of errors related to SAML2 processing of the SLO message.
     * @throws SAML2ErrorResponseException in case of error scenarios of SLO processing, with SAML 2.0 statuses
     *                                     of error content, which must be sent back to the IdP.
     */

    public SLOInfo validateSLOMessageUrl(SAML2SPConfiguration configuration, String url)
            throws SAML2Exception, SAML2ErrorResponseException {
        if (logger.isInfoEnabled()) {
            logger.info("URL for SLO message validation: {}", url);
        }

        // Get query parameters
        int queryStart = url.indexOf('?');
        if (queryStart == -1) {
            throw new SAML2Exception("Given url: " + url + " does not contain SAML2 SLO message for validation.");
        }

        String query = url.substring(queryStart + 1);
        // Extract query parameters for single logout
        RedirectPayloadDeflate payload = HTTPRedirectBindingDeflate.extractRedirectPayload(query);
        // A null payload means the query held no SAML message parameter that the binding
        // recognises.
        if (payload == null) {
            throw new SAML2Exception("Given url: " + url + " does not contain SAML2 SLO message for validation.");
        }

        // The payload validation decides whether the message is a logout request or a logout
        // response. Any signature checks happen inside that service.
        SLOInfo sloInfo =  SLOMessageValidationService.getInstance().validateSLOPayload(payload, configuration);

        String relayState = payload.getRelayState();
        // The relay state is copied from the payload after validation, so a failed validation
        // never returns one.
        sloInfo.setRelayState(relayState);

        return sloInfo;
    }

    /**
     * Validates SAML2 SLO message received by SP via HTTP POST request.
     * Supports both SLO request and SLO response.
     *
     * @param configuration SAML2SPConfiguration object with service provider's configuration and
     *                      trusted Identity Provider configurations.
     * @param saml2PostParameters parameters of HTTP POST request. The map must contain SAML 2.0 SLO message
     *                            to validate, with key SAMLRequest in case of SLO request message, or with key
     *                            SAMLResponse, in case of SLO response message.
     *
     * @return SLOInfo containing general information from the validated SAML 2.0 Single Logout message.
     *
     * @throws SAML2Exception in case of errors related to SAML2 processing of the SLO message.
     * @throws SAML2ErrorResponseException in case of error scenarios of SLO processing, with SAML 2.0 statuses
     *                                     of error content, which must be sent back to the IdP.
     */

    public SLOInfo validateSLOMessageHttpBody(SAML2SPConfiguration configuration, Map<String,String> saml2PostParameters)
            throws SAML2Exception, SAML2ErrorResponseException {
        if (logger.isInfoEnabled()) {
            logger.info("SAML2 POST parameters for SLO message validation:\n{}", saml2PostParameters);
        }

        // A null map and an empty map are both rejected before any parameter lookup.
        if (saml2PostParameters == null || saml2PostParameters.size() < 1) {
            throw new SAML2Exception("There is not SAML2 SLO message to validate. "
                    + "SAML2 POST parameters map is empty");
        }

        // Check if SAMLRequest or SAMLResponse is set - those are the parameters
        // for transferring SAML2 messages in HTTP POST binding.
        String saml2LogoutRequestB64 = saml2PostParameters.get("SAMLRequest");
        String saml2LogoutResponseB64 = saml2PostParameters.get("SAMLResponse");
        SLOInfo result;
        // If both SAMLRequest and SAMLResponse are present, only the request is processed.
        if (saml2LogoutRequestB64 != null) {
            // Process SLO request
            String logoutRequestXML = SAML2Utils.decodeBase64AsString(saml2LogoutRequestB64);
            result = SLOMessageValidationService.getInstance().validateSLORequest(logoutRequestXML, configuration);
        } else if (saml2LogoutResponseB64 != null) {
            // Process SLO response
            String logoutResponseXML = SAML2Utils.decodeBase64AsString(saml2LogoutResponseB64);
            result = SLOMessageValidationService.getInstance().validateSLOResponse(logoutResponseXML, configuration);
        } else {
            throw new SAML2Exception("Neither SAML2 logout request, "
                    + "nor logout response is found in the given POST parameters");
        }
        // RelayState is optional here. A missing key sets null on the result.
        result.setRelayState(saml2PostParameters.get(Constants.REQUEST_PARAMETER_RELAY_STATE));
        return result;
    }

    private String getTrustedIdPName(SAML2Response response, LoginResult loginResult)
            throws BadCredentialsException, LoginFailedException {
        String trustedIdPName = null;

        // Get trusted IdP name
        SAML2NameID nameId = response.getIssuer();
        // A null NameID, a null name and an empty name are all rejected the same way. Later the
        // name is used as the configuration key.
        if (nameId == null || nameId.getName() == null || nameId.getName().isEmpty()) {
            loginResult.throwBadCredentialException("SAML2Response does not specify an issuer.");
        }
        trustedIdPName = nameId.getName();

        return trustedIdPName;
    }

    private void signSLORedirectPayload(SAML2LocalSP localSP, SAML2TrustedIdP trustedIdP,
            RedirectPayloadDeflate payload)
            throws SAML2Exception, SAML2ConfigurationException {
        // Logout messages are signed only for ALWAYS and FRONT_CHANNEL_ONLY. Every other option
        // sends them unsigned, unlike AuthnRequests, where only NEVER skips signing.
        SignatureOption toSignSLOMessages = trustedIdP.isToSignSingleLogoutMessages();
        if (toSignSLOMessages == SignatureOption.ALWAYS
                || toSignSLOMessages == SignatureOption.FRONT_CHANNEL_ONLY) {
            // Load private key of the SP
            PrivateKey privateKey = localSP.getPrivateKeyForSignature();
            // The digest is set before sign so the redirect signature uses the configured
            // algorithm. A null value keeps the default.
            DigestAlgorithm digestAlgorithm = trustedIdP.getDigestAlgorithm();
            if (digestAlgorithm != null) {
                payload.setDigestAlgorithm(digestAlgorithm.getName());
            }
            // Sign SAML2 message with local SP's private key
            payload.sign(privateKey);
        }
    }

    private void signSLOMessage(SAML2LocalSP localSP, SAML2TrustedIdP trustedIdP,
            SAML2ProtocolToken token)
            throws SAML2Exception, SAML2ConfigurationException {
        // The same signing rule applies as for redirect payloads, but here the signature is
        // embedded in the XML token.
        SignatureOption toSignSLOMessages = trustedIdP.isToSignSingleLogoutMessages();
        if (toSignSLOMessages == SignatureOption.ALWAYS
                || toSignSLOMessages == SignatureOption.FRONT_CHANNEL_ONLY) {
            // Load private key of the SP
            PrivateKey privateKey = localSP.getPrivateKeyForSignature();
            DigestAlgorithm digestAlgorithm = trustedIdP.getDigestAlgorithm();
            if (digestAlgorithm != null) {
                token.setDigestAlgorithm(digestAlgorithm.getName());
            }
            // Sign SAML2 message with local SP's private key
            if (localSP.isToIncludeCertInSignature()) {
                token.sign(privateKey, localSP.getCertificateForSignature());
            } else {
                token.sign(privateKey, null);
            }
        }
    }

    public SAML2Principal validateAssertion(SAML2SPConfiguration configuration, String assertion,
                                            String trustedIdPName, String recipientUrl, boolean isFrontChannelRequest)
            throws LoginException {
        if (logger.isDebugEnabled()) {
            // The assertion text is logged in full at debug level, along with the other arguments.
            logger.debug("Entering method {} with ({})",
                    "validateAssertion(SAML2SPConfiguration, String, String, String, boolean)",
                    new Object[]{configuration, assertion, trustedIdPName, recipientUrl, isFrontChannelRequest});
        }

        LoginResult loginResult = new LoginResult();

        // A whitespace-only assertion counts as empty and is rejected as bad credentials.
        if (assertion == null || assertion.trim().length() == 0) {
            loginResult.throwBadCredentialException("The SAML2Assertion cannot be null or empty string.");
        }

        SAML2LocalSP localSP = configuration.getLocalSP();

        // Obtain trusted IdP
        SAML2TrustedIdP trustedIdP = configuration.getTrustedIdP(trustedIdPName);

        // Here the trusted IdP comes from the caller, not from an issuer in a message, so an
        // unknown name is rejected as bad credentials.
        if (trustedIdP == null) {
            loginResult.throwBadCredentialException(
                    "The issuer of the received SAML2Assertion is not a trusted Identity Provider. "
                            + "There is no configuration for IdP '" + trustedIdPName + "'");
        }

        // There is no original request ID, so the assertion is validated without being matched to
        // a request this SP sent. isFrontChannelRequest is passed through unchanged.
        AssertionValidationService assertionValidationService = new AssertionValidationService(localSP,
                trustedIdP, recipientUrl, loginResult, isFrontChannelRequest, null, false);
        SAML2Assertion saml2Assertion = assertionValidationService.validateAssertion(assertion, configuration);

        loginResult.setLocalUser(saml2Assertion.getSubjectNameID().getName());

        return createPrincipal(loginResult, localSP, trustedIdP);
    }

    /**
     * This overload takes an already parsed assertion. It returns the subject confirmation expiry
     * together with the principal, so callers can limit the session lifetime.
     */
    public ValidationResult validateAssertion(SAML2SPConfiguration configuration,
                                                             SAML2Assertion assertion,
                                                             String trustedIdpName)
            throws LoginException {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering method {} with ({})",
                "validateAssertion(SAML2SPConfiguration, SAML2Assertion, String)",
                new Object[] { configuration, assertion, trustedIdpName });
        }

        LoginResult loginResult = new LoginResult();

        if (assertion == null) {
            loginResult.throwBadCredentialException("The SAML2Assertion cannot be null");
        }

        SAML2LocalSP localSP = configuration.getLocalSP();
        SAML2TrustedIdP trustedIdP = configuration.getTrustedIdP(trustedIdpName);

        if (trustedIdP == null) {
            loginResult.throwBadCredentialException(
                    "The issuer of the received SAML2Assertion is not a trusted Identity Provider. "
                            + "There is no configuration for IdP '" + trustedIdpName + "'");
        }

        // The IdP name is recorded before validation.
        loginResult.setIdpName(trustedIdpName);

        // The assertion is validated as front channel, with no recipient URL and no request ID.
        AssertionValidationService assertionValidationService = new AssertionValidationService(localSP,
            trustedIdP, null, loginResult, true, null, false, false);
        SAML2Assertion saml2Assertion = assertionValidationService.validateAssertion(assertion);

        loginResult.setLocalUser(saml2Assertion.getSubjectNameID().getName());

        SAML2Principal principal = createPrincipal(loginResult, localSP, trustedIdP);

        // getSubjectConfirmationNotOnOrAfter is read after validation, which receives loginResult.
        return new ValidationResult(principal,
                                    loginResult.getSubjectConfirmationNotOnOrAfter());
    }

    /**
     * Builds the principal in the same way as the response flows: the scheme name is the local SP
     * name, and the authentication context comes from the SP and IdP settings.
     */
    private SAML2Principal createPrincipal(LoginResult loginResult, SAML2LocalSP localSP, SAML2TrustedIdP trustedIdP) {
        String authSchemeName = localSP.getName();
        AuthnContext newContext = Utils.getAuthenticationContext(localSP, trustedIdP, loginResult);
        return Utils.createSAML2Principal(null, newContext, loginResult, authSchemeName);
    }
}
