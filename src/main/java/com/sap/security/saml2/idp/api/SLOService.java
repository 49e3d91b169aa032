package com.sap.security.saml2.idp.api;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2IdPConfiguration;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.commons.Constants;
import com.sap.security.saml2.commons.slo.SLOInfo;
import com.sap.security.saml2.commons.slo.SLORequestInfo;
import com.sap.security.saml2.lib.bindings.HTTPPostBinding;
import com.sap.security.saml2.lib.bindings.HTTPRedirectBindingDeflate;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2ErrorResponseDetails;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.common.exceptions.SAML2ErrorResponseException;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton that implements Single Logout service.
 * 
 */
class SLOService {
    /**
     * Shared by all calls; debug output includes message contents and URLs.
     */
    private static final Logger logger = LoggerFactory.getLogger(SLOService.class);
    /**
     * Eagerly created during class initialization; the class holds no mutable state, so one
     * instance can be shared across threads.
     */
    private static final SLOService INSTANCE = new SLOService();

    /**
     * Private constructor to ensure that SLOService is a singleton class.
     */
    private SLOService() {
    }

    /**
     * Static getter for the SLOService instance.
     * 
     * @return returns the SLOService instance
     */
    static SLOService getInstance() {
    	// Always returns the same instance.
    	return INSTANCE;
    }

    /**
     * Creates a redirect URL to initiate a Single Logout with Redirect Binding.
     * 
     * @param configuration identity provider configuration
     * @param spName name of the trusted service provider
     * @param relayState RelayState to be send in the SLO message
     * @param nameId identifier of the session user
     * @param sessionIndexes session indexes to be logged out
     * @param sloRequestId id that should be assigned to generated LogoutRequestId
     * @return redirect url string
     * @throws SAML2Exception thrown on internal error
     * @throws SAML2ConfigurationException thrown if the service provider/identity provider configuration is erroneous
     */
    String createSLORequestUrl(SAML2IdPConfiguration configuration, 
                               String spName, 
                               String relayState, 
                               SAML2NameID nameId, 
                               List<String> sessionIndexes,
                               String sloRequestId) throws SAML2Exception, SAML2ConfigurationException {
        // Guarded so the argument array is only allocated when debug logging is enabled.
        if (logger.isDebugEnabled()) {
            logger.debug("Entering method {} with ({})", "createSLORequestUrl", 
                                                         new Object[]{spName, relayState, nameId, sessionIndexes});
        }
        // The arguments are checked before any configuration lookup, so bad input fails with an
        // argument error rather than a configuration error.
        IdPUtils.checkStringArgument("createSLORequestUrl", "spName", spName);
        IdPUtils.checkNameId("createSLORequestUrl", nameId);
        IdPUtils.checkSessionIndexes("createSLORequestUrl", sessionIndexes);
        SAML2LocalIdP localIdP = IdPUtils.getLocalIdP(configuration);
        // get trusted SP
        SAML2TrustedSP trustedSP = IdPUtils.getTrustedSP(configuration, spName);
        // The SP must have an SLO endpoint for the redirect binding; the request is both addressed
        // to and redirected to this location.
        String spSLOLocation = IdPUtils.getSLOLocation(trustedSP, SAML2Binding.HTTP_REDIRECT_BINDING);
        // The NameID is split into its parts so the request identifies the same subject, format
        // and qualifiers the session was issued with. sloRequestId becomes the request ID so a
        // later LogoutResponse can be matched to it.
        SAML2LogoutRequest logoutRequest = SLOMessageFactory.createLogoutRequest(localIdP, 
                                                                        trustedSP, 
                                                                        spSLOLocation,
                                                                        nameId.getName(),
                                                                        nameId.getFormat(),
                                                                        nameId.getSPNameQualifier(),
                                                                        nameId.getNameQualifier(),
                                                                        sessionIndexes,
                                                                        sloRequestId);
        RedirectPayloadDeflate redirectPayload = SAML2DataFactory.getInstance().createRedirectPayloadDeflate(logoutRequest, relayState);
        // In the redirect binding the signature is computed over the deflated payload held by
        // redirectPayload, not over the XML, so signing must happen after the payload is built and
        // before the URL is generated from it.
        IdPUtils.signSLORedirectPayload(localIdP, trustedSP, redirectPayload);
        String redirectUrl = HTTPRedirectBindingDeflate.generateRedirectLocationURL(spSLOLocation, redirectPayload);
        if (logger.isDebugEnabled()) {
            logger.debug("Exiting method {} with {}", "createSLORequestUrl", redirectUrl);
        }
        return redirectUrl;
    }

    /**
     * Creates a HTTP body, which contains and auto-post JavaScript form and a Base64-encoded SAML2 request.
     * 
     * @param configuration identity provider configuration
     * @param spName name of the trusted service provider
     * @param relayState RelayState to be send in the SLO message
     * @param nameId identifier of the session user
     * @param sessionIndexes session indexes to be logged out
     * @param sloRequestId id that should be assigned to generated LogoutRequestId
     * @return HTTP body with auto-post JavaScript form and a Base64-encoded SAML2 request
     * @throws SAML2Exception thrown on internal error
     * @throws SAML2ConfigurationException thrown if the service provider/identity provider configuration is erroneous
     */
    String createSLORequestHttpBody(SAML2IdPConfiguration configuration, 
                                    String spName, 
                                    String relayState, 
                                    SAML2NameID nameId, 
                                    List<String> sessionIndexes,
                                    String sloRequestId) throws SAML2Exception, SAML2ConfigurationException {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering method {} with ({})", "createSLORequestHttpBody", 
                                                         new Object[]{spName, relayState, nameId, sessionIndexes});
        }
        IdPUtils.checkStringArgument("createSLORequestHttpBody", "spName", spName);
        IdPUtils.checkNameId("createSLORequestHttpBody", nameId);
        IdPUtils.checkSessionIndexes("createSLORequestHttpBody", sessionIndexes);
        SAML2LocalIdP localIdP = IdPUtils.getLocalIdP(configuration);
        // get trusted SP
        SAML2TrustedSP trustedSP = IdPUtils.getTrustedSP(configuration, spName);
        // The POST variant looks up the SP endpoint for the POST binding, which may differ from
        // the redirect endpoint.
        String spSLOLocation = IdPUtils.getSLOLocation(trustedSP, SAML2Binding.HTTP_POST_BINDING);
        SAML2LogoutRequest logoutRequest = SLOMessageFactory.createLogoutRequest(localIdP, 
                                                                        trustedSP, 
                                                                        spSLOLocation,
                                                                        nameId.getName(),
                                                                        nameId.getFormat(),
                                                                        nameId.getSPNameQualifier(),
                                                                        nameId.getNameQualifier(),
                                                                        sessionIndexes,
                                                                        sloRequestId);
        // In the POST binding the XML message itself is signed, so this must run before generate()
        // serializes it; signing afterwards would leave the posted XML unsigned.
        IdPUtils.signSLOMessage(localIdP, trustedSP, logoutRequest);
        String xmlRequest = logoutRequest.generate();
        // This message is built even when debug is off, because it is not guarded the way the
        // entry and exit logs are.
        logger.debug("Generated LogoutRequest: " + xmlRequest);
        // The final null argument is passed through as given to the form generator.
        String body = HTTPPostBinding.generateRequestForm(xmlRequest, relayState, spSLOLocation, null);
        if (logger.isDebugEnabled()) {
            logger.debug("Exiting method {}", "createSLORequestHttpBody");
        }
        return body;
    }

    /**
     * Creates a redirect URL response to a SLO request.
     * 
     * @param configuration identity provider configuration
     * @param sloRequestInfo information about the SLO request
     * @return redirect url string
     * @throws SAML2Exception thrown on internal error
     * @throws SAML2ConfigurationException thrown if the service provider/identity provider configuration is erroneous
     */
    String createSLOResponseUrl(SAML2IdPConfiguration configuration, 
                                SLORequestInfo sloRequestInfo) throws SAML2Exception, SAML2ConfigurationException {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering method {} with ({})", "createSLOResponseUrl", sloRequestInfo);
        }
        IdPUtils.checkArgument("createSLOResponseUrl", "sloRequestInfo", sloRequestInfo);
        // The SP to answer is the issuer of the original request; without it there is no trusted
        // SP configuration to look up, so the response cannot be addressed or signed.
        String trustedSPName = IdPUtils.getIssuer(sloRequestInfo);
        if (trustedSPName == null || trustedSPName.length() == 0) {
            throw new SAML2Exception("SLO response message could not be created, because sloRequestInfo does not contain issuer name of the original request.");
        }
        // A request that validated is always answered with a Success status; the second-level
        // status and message stay null. The original request id becomes InResponseTo.
        LogoutResponseData logoutResponseData = new LogoutResponseData(sloRequestInfo.getId(), 
                                                                       "urn:oasis:names:tc:SAML:2.0:status:Success", 
                                                                       null, 
                                                                       null, 
                                                                       sloRequestInfo.getRelayState());
        // Delegates to the overload, which also applies the argument checks on spName and
        // inResponseTo.
        return createSLOResponseUrl(configuration, trustedSPName, logoutResponseData);
    }

    /**
     * Creates a redirect URL response that can be used to restore Identity Provider session
     * after failed Single Logout attempt.
     * 
     * @param configuration identity provider configuration
     * @param spName service provider that initiated SLO 
     * @param logoutResponseData data need to generate LogoutResponse message
     * @return redirect URL string
     * @throws SAML2Exception thrown on internal error
     * @throws SAML2ConfigurationException thrown if the service provider/identity provider configuration is erroneous
     */
    String createSLOResponseUrl(SAML2IdPConfiguration configuration, 
                                String spName, 
                                LogoutResponseData logoutResponseData) throws SAML2Exception, SAML2ConfigurationException {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering method {} with ({})", "createSLOResponseUrl", 
                                                         new Object[]{spName, logoutResponseData});
        }
        IdPUtils.checkStringArgument("createSLOResponseUrl", "spName", spName);
        if (logoutResponseData == null) {
            throw new IllegalArgumentException("Parameter logoutResponseData is null.");            
        }
        // InResponseTo must be a non-empty string, since a LogoutResponse has to reference the
        // request it answers.
        IdPUtils.checkStringArgument("createSLOResponseUrl", "inResponseTo", logoutResponseData.getInResponseTo());
        // A missing status code defaults to Success. Note that this writes into the caller's
        // logoutResponseData object.
        if (logoutResponseData.getStatusCode() == null) {
            // when status code is missing set success status
            logoutResponseData.setStatusCode("urn:oasis:names:tc:SAML:2.0:status:Success");            
        }
        SAML2LocalIdP localIdP = IdPUtils.getLocalIdP(configuration);
        // get trusted SP
        SAML2TrustedSP trustedSP = IdPUtils.getTrustedSP(configuration, spName);
        SAML2LogoutResponse logoutResponse = SLOMessageFactory.createLogoutResponse(localIdP, 
                                                                           trustedSP, 
                                                                           SAML2Binding.HTTP_REDIRECT_BINDING, 
                                                                           logoutResponseData.getInResponseTo(), 
                                                                           logoutResponseData.getStatusCode(),
                                                                           logoutResponseData.getSecondLevelStatusCode(),
                                                                           logoutResponseData.getStatusMessage());
        // The relay state travels beside the SAML message in the payload, so it is not covered by
        // the message itself; it is added here so the signing step below can include it with the
        // payload.
        RedirectPayloadDeflate redirectPayload = SAML2DataFactory.getInstance().createRedirectPayloadDeflate(logoutResponse, 
                                                                                                             logoutResponseData.getRelayState());
        try {
            // get signing configuration from local IdP
            IdPUtils.signSLORedirectPayload(localIdP, trustedSP, redirectPayload);
        } catch (SAML2ConfigurationException e) {
            // A signing failure is turned into an error response addressed to the requesting SP,
            // carrying the original request id and a Responder status, so the caller can still
            // answer the SP instead of only failing locally. The cause stays attached to the
            // thrown exception.
            SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(logoutResponseData.getInResponseTo(), 
                                                                              spName, 
                                                                              "urn:oasis:names:tc:SAML:2.0:status:Responder", 
                                                                              null, 
                                                                              "Cannot get private key for local IdP.");
            throw new SAML2ErrorResponseException("Cannot get private key for local IdP.", e, details);
        }
        // The destination is taken from the response built for the redirect binding, so the URL
        // goes to the SP endpoint chosen for that binding rather than one passed in by the caller.
        String redirectUrl = HTTPRedirectBindingDeflate.generateRedirectLocationURL(logoutResponse.getDestination(), redirectPayload);
        if (logger.isDebugEnabled()) {
            logger.debug("Exiting method {} with {}", "createSLOResponseUrl", redirectUrl);
        }
        return redirectUrl;
    }

    /**
     * Creates a HTTP body, which contains and auto-post JavaScript form. 
     * It also contains a Base64-encoded SAML2 response. It is based on sloRequestInfo argument.
     * This response can be send to the service provider that started SLO.
     * 
     * @param configuration identity provider configuration
     * @param sloRequestInfo information about the SLO request
     * @return HTTP body with auto-post JavaScript form and a Base64-encoded SAML2 response
     * @throws SAML2Exception thrown on internal error
     * @throws SAML2ConfigurationException thrown if the service provider/identity provider configuration is erroneous
     */
    String createSLOResponseHttpBody(SAML2IdPConfiguration configuration, 
                                     SLORequestInfo sloRequestInfo) throws SAML2Exception, SAML2ConfigurationException {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering method {} with ({})", "createSLOResponseHttpBody", sloRequestInfo);
        }
        IdPUtils.checkArgument("createSLOResponseHttpBody", "sloRequestInfo", sloRequestInfo);
        // The issuer of the original request names the trusted SP, so it must be non-empty before
        // the SP can be looked up.
        String trustedSPName = IdPUtils.getIssuer(sloRequestInfo);
        if (trustedSPName == null || trustedSPName.length() == 0) {
            throw new SAML2Exception("SLO response message could not be created, because sloRequestInfo does not contain issuer name of the original request.");
        }
        // Same construction as the redirect variant: Success status, original id as InResponseTo,
        // relay state carried through.
        LogoutResponseData logoutResponseData = new LogoutResponseData(sloRequestInfo.getId(), 
                                                                       "urn:oasis:names:tc:SAML:2.0:status:Success", 
                                                                       null, 
                                                                       null, 
                                                                       sloRequestInfo.getRelayState());
        return createSLOResponseHttpBody(configuration, trustedSPName, logoutResponseData);
    }

    /**
     * Creates a HTTP body, which contains and auto-post JavaScript form. 
     * It also contains a Base64-encoded SAML2 response. It is based on logoutResponseData argument.
     * This response can be send to the service provider, which can be used to restore Identity Provider session
     * after failed Single Logout attempt.
     * 
     * @param configuration identity provider configuration
     * @param spName service provider that initiated SLO 
     * @param logoutResponseData data need to generate LogoutResponse message
     * @return HTTP body with auto-post JavaScript form and a Base64-encoded SAML2 response
     * @throws SAML2Exception thrown on internal error
     * @throws SAML2ConfigurationException thrown if the service provider/identity provider configuration is erroneous
     */
    String createSLOResponseHttpBody(SAML2IdPConfiguration configuration, 
                                     String spName, 
                                     LogoutResponseData logoutResponseData) throws SAML2Exception, SAML2ConfigurationException {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering method {} with ({})", "createSLOResponseHttpBody", 
                                                         new Object[]{spName, logoutResponseData});
        }
        IdPUtils.checkStringArgument("createSLOResponseHttpBody", "spName", spName);
        if (logoutResponseData == null) {
            throw new IllegalArgumentException("Parameter logoutResponseData is null.");            
        }
        IdPUtils.checkStringArgument("createSLOResponseHttpBody", "inResponseTo", logoutResponseData.getInResponseTo());
        // Same defaulting as the redirect variant, and it also mutates the caller's object.
        if (logoutResponseData.getStatusCode() == null) { 
            // when status code is missing set success status
            logoutResponseData.setStatusCode("urn:oasis:names:tc:SAML:2.0:status:Success");            
        }
        SAML2LocalIdP localIdP = IdPUtils.getLocalIdP(configuration);
        // get trusted SP
        SAML2TrustedSP trustedSP = IdPUtils.getTrustedSP(configuration, spName);
        SAML2LogoutResponse logoutResponse = SLOMessageFactory.createLogoutResponse(localIdP, 
                                                                           trustedSP, 
                                                                           SAML2Binding.HTTP_POST_BINDING, 
                                                                           logoutResponseData.getInResponseTo(), 
                                                                           logoutResponseData.getStatusCode(),
                                                                           logoutResponseData.getSecondLevelStatusCode(),
                                                                           logoutResponseData.getStatusMessage());
        try {
            // get signing configuration from local IdP and sign
            IdPUtils.signSLOMessage(localIdP, trustedSP, logoutResponse);
        } catch (SAML2ConfigurationException e) {
            // Mirrors the redirect variant: the error details reuse the inResponseTo id and the SP
            // name so the failure can be reported back to that SP with a Responder status.
            SAML2ErrorResponseDetails details = new SAML2ErrorResponseDetails(logoutResponseData.getInResponseTo(), 
                                                                              spName, 
                                                                              "urn:oasis:names:tc:SAML:2.0:status:Responder", 
                                                                              null, 
                                                                              "Cannot get private key for local IdP.");
            throw new SAML2ErrorResponseException("Cannot get private key for local IdP.", e, details);
        }
        // Serialization comes after signing so the generated XML carries the signature.
        String xmlResponse = logoutResponse.generate();
        logger.debug("Generated LogoutResponse: " + xmlResponse);
        // The form is posted to the destination fixed in the response, with the relay state taken
        // from logoutResponseData.
        String body = HTTPPostBinding.generateResponseForm(xmlResponse, logoutResponseData.getRelayState(), logoutResponse.getDestination(), null);
        if (logger.isDebugEnabled()) {
            logger.debug("Exiting method {}", "createSLOResponseHttpBody");
        }
        return body;
    }

    /**
     * Creates a redirect URL response based on an error that happened during Single Logout operation.
     * 
     * @param configuration identity provider configuration
     * @param errorDetails details of the error that occurred
     * @param relayState string that contain arbitrary data needed to restore original state 
     * @return redirect URL
     * @throws SAML2Exception thrown on internal error
     * @throws SAML2ConfigurationException thrown if the service provider/identity provider configuration is erroneous
     */
    String createSLOErrorResponseUrl(SAML2IdPConfiguration configuration,
                                     SAML2ErrorResponseDetails errorDetails,
                                     String relayState) throws SAML2Exception, SAML2ConfigurationException { 
        if (logger.isDebugEnabled()) {
            logger.debug("Entering method {} with ({})", "createSLOErrorResponseUrl", 
                                                         new Object[]{errorDetails, relayState});
        }
        IdPUtils.checkArgument("createSLOErrorResponseUrl", "errorDetails", errorDetails);
        // Error responses are addressed to the issuer of the failed request; without it the
        // trusted SP cannot be resolved.
        String trustedSPName = errorDetails.getOriginalRequestIssuer();
        if (trustedSPName == null || trustedSPName.length() == 0) {
            throw new SAML2Exception("SLO error response message could not be created, because errorDetails does not contain " +
                                     "issuer name of the original request.");
        }                                     
        SAML2LocalIdP localIdP = IdPUtils.getLocalIdP(configuration);
        // get trusted SP
        SAML2TrustedSP trustedSP = IdPUtils.getTrustedSP(configuration, trustedSPName);
        // The status code, second-level code and message all come from errorDetails unchanged,
        // with no Success default, unlike the success-path overloads.
        SAML2LogoutResponse logoutResponse = SLOMessageFactory.createLogoutResponse(localIdP, 
                                                                           trustedSP, 
                                                                           SAML2Binding.HTTP_REDIRECT_BINDING, 
                                                                           errorDetails.getOriginalRequestId(), 
                                                                           errorDetails.getStatusCode(),
                                                                           errorDetails.getSecondLevelStatusCode(),
                                                                           errorDetails.getStatusMsg());
        RedirectPayloadDeflate redirectPayload = SAML2DataFactory.getInstance().createRedirectPayloadDeflate(logoutResponse, 
                                                                                                             relayState);
        try {
            // Unlike the success response, a signing failure here is logged and then ignored, so
            // the error response is still returned, unsigned. This keeps an error path from
            // raising a second error while it reports the first.
            IdPUtils.signSLORedirectPayload(localIdP, trustedSP, redirectPayload);
        } catch (SAML2ConfigurationException e) {
            logger.warn("Identity Provider could not sign the Error Response message due to configuration error.", e);
            // the error message will be sent unsigned
        }
        String redirectUrl = HTTPRedirectBindingDeflate.generateRedirectLocationURL(logoutResponse.getDestination(), redirectPayload);
        if (logger.isDebugEnabled()) {
            logger.debug("Exiting method {} with {}", "createSLOErrorResponseUrl", redirectUrl);
        }
        return redirectUrl;
    }

    /**
     * Creates a HTTP body, which contains and auto-post JavaScript form. 
     * It also contains a Base64-encoded SAML2 response. It is based on errorDetails information.
     * 
     * @param configuration identity provider configuration
     * @param errorDetails details of the error that occurred
     * @param relayState string that contain arbitrary data needed to restore original state 
     * @return HTTP body with auto-post JavaScript form and a Base64-encoded SAML2 response
     * @throws SAML2Exception thrown on internal error
     * @throws SAML2ConfigurationException thrown if the service provider/identity provider configuration is erroneous
     */
    String createSLOErrorResponseHttpBody(SAML2IdPConfiguration configuration,
                                          SAML2ErrorResponseDetails errorDetails,
                                          String relayState) throws SAML2Exception, SAML2ConfigurationException {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering method {} with ({})", "createSLOErrorResponseHttpBody", 
                                                         new Object[]{errorDetails, relayState});
        }
        IdPUtils.checkArgument("createSLOErrorResponseHttpBody", "errorDetails", errorDetails);
        String trustedSPName = errorDetails.getOriginalRequestIssuer();
        if (trustedSPName == null || trustedSPName.length() == 0) {
            throw new SAML2Exception("SLO error response message could not be created, because errorDetails does not contain " +
                                     "issuer name of the original request.");
        }                                     
        SAML2LocalIdP localIdP = IdPUtils.getLocalIdP(configuration);
        // get trusted SP
        SAML2TrustedSP trustedSP = IdPUtils.getTrustedSP(configuration, trustedSPName);
        SAML2LogoutResponse logoutResponse = SLOMessageFactory.createLogoutResponse(localIdP, 
                                                                           trustedSP, 
                                                                           SAML2Binding.HTTP_POST_BINDING, 
                                                                           errorDetails.getOriginalRequestId(), 
                                                                           errorDetails.getStatusCode(),
                                                                           errorDetails.getSecondLevelStatusCode(),
                                                                           errorDetails.getStatusMsg());
        try {
            // Same rule as the redirect error response: a configuration problem while signing only
            // logs a warning, and the response form is built from the unsigned message.
            IdPUtils.signSLOMessage(localIdP, trustedSP, logoutResponse);
        } catch (SAML2ConfigurationException e) {
            logger.warn("Identity Provider could not sign the Error Response message due to configuration error.", e);
            // the error message will be sent unsigned
        }
        String xmlResponse = logoutResponse.generate();
        logger.debug("Generated LogoutResponse: " + xmlResponse);
        // The relay state comes from the caller, because errorDetails does not carry one.
        String body = HTTPPostBinding.generateResponseForm(xmlResponse, relayState, logoutResponse.getDestination(), null);
        if (logger.isDebugEnabled()) {
            logger.debug("Exiting method {}", "createSLOErrorResponseHttpBody");
        }
        return body;
    }

    /**
     * Validates SLO URL message and returns SLO information obtained form the message.
     * 
     * @param configuration instance of a WebSSO/SLO configuration object
     * @param url query string (which contains SAML2 SLO message) that should be validated
     * @return SLO information obtained form the SLO URL message
     * @throws SAML2Exception in case of validation failure or internal error
     * @throws SAML2ErrorResponseException in case of validation failure that can be returned to service provider
     * @throws SAML2ConfigurationException thrown when there is a problem with service provider configuration
     */
    SLOInfo validateSLOMessageUrl(SAML2IdPConfiguration configuration, 
                                  String url) throws SAML2Exception, SAML2ErrorResponseException, SAML2ConfigurationException {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering method {} with ({})", "validateSLOMessageUrl", url);
        }
        // Everything up to and including the first '?' is dropped; only the query string carries
        // the SAMLRequest or SAMLResponse parameters. A URL without '?' is rejected. A null url is
        // not checked and fails at this call.
        int questionMarkIndex = url.indexOf('?');
        if (questionMarkIndex == -1) {
            throw new SAML2Exception("Given url: " + url + " does not contain SAML2 SLO message for validation.");
        }
        String queryString = url.substring(questionMarkIndex + 1);
        RedirectPayloadDeflate redirectPayload = HTTPRedirectBindingDeflate.extractRedirectPayload(queryString);
        // A null payload means the query string held no SAML message parameter, which is reported
        // the same way as a missing '?'.
        if (redirectPayload == null) {
            throw new SAML2Exception("Given url: " + url + " does not contain SAML2 SLO message for validation.");
        }
        // The validator decides whether the payload is a request or a response and checks it
        // against the configuration. The relay state is copied onto the result afterwards because
        // it is read from the query string, not from the SAML message.
        SLOInfo result = SLOMessageValidator.validateSLOPayload(redirectPayload, configuration);
        String relayState = redirectPayload.getRelayState();
        result.setRelayState(relayState);
        if (logger.isDebugEnabled()) {
            logger.debug("Exiting method {} with {}", "validateSLOMessageUrl", result);
        }
        return result;
    }

    /**
     * Validates SLO HTTP body message, which contains a Base64 blob of SAML2 SLO message 
     * and returns SLO information obtained from the message.
     * 
     * @param configuration instance of a WebSSO/SLO configuration object
     * @param saml2PostParameters HTTP parameters from POST request  
     * @return SLO information obtained from the SLO HTTP body message
     * @throws SAML2Exception thrown on internal error
     * @throws SAML2ErrorResponseException in case of validation failure that can be returned to service provider
     * @throws SAML2ConfigurationException thrown when there is a problem with service provider configuration
     */
    SLOInfo validateSLOMessageHttpBody(SAML2IdPConfiguration configuration, 
                                      Map<String, String> saml2PostParameters) throws SAML2Exception, SAML2ErrorResponseException, SAML2ConfigurationException {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering method {} with ({})", "validateSLOMessageHttpBody", saml2PostParameters);
        }
        // An empty or null map is rejected up front so that the lookups below only ever run on a
        // map that has content.
        if (saml2PostParameters == null || saml2PostParameters.size() == 0) {
            throw new SAML2Exception("There is not SAML2 SLO message to validate. SAML2 POST parameters map is empty");
        }
        SLOInfo result;
        String logoutRequestBase64 = saml2PostParameters.get("SAMLRequest");
        String logoutResponseBase64 = saml2PostParameters.get("SAMLResponse");
        // If both parameters are present, SAMLRequest wins and SAMLResponse is ignored. Each value
        // is Base64-decoded to XML text before validation.
        if (logoutRequestBase64 != null) {
            String logoutRequestXML = SAML2Utils.decodeBase64AsString(logoutRequestBase64);
            result = SLOMessageValidator.validateSLORequest(logoutRequestXML, configuration);
        } else if (logoutResponseBase64 != null) {
            String logoutResponseXML = SAML2Utils.decodeBase64AsString(logoutResponseBase64);
            result = SLOMessageValidator.validateSLOResponse(logoutResponseXML, configuration);
        } else {
            // Parameters that are present but hold neither SAMLRequest nor SAMLResponse are
            // rejected here, separately from the empty-map case above.
            throw new SAML2Exception("POST parameters supplied as input parameter does not contain LogoutRequest or LogoutResponse.");
        }
        // RelayState is optional; when absent, get returns null and the result carries a null
        // relay state.
        String relayState = saml2PostParameters.get(Constants.REQUEST_PARAMETER_RELAY_STATE);
        result.setRelayState(relayState);
        if (logger.isDebugEnabled()) {
            logger.debug("Exiting method {} with {}", "validateSLOMessageHttpBody", result);
        }
        return result;
    }
}
