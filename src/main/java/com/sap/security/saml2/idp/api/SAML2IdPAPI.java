package com.sap.security.saml2.idp.api;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2IdPConfiguration;
import com.sap.security.saml2.commons.Constants;
import com.sap.security.saml2.commons.slo.SLOInfo;
import com.sap.security.saml2.commons.slo.SLORequestInfo;
import com.sap.security.saml2.commons.sso.SSORequestInfo;
import com.sap.security.saml2.lib.bindings.HTTPRedirectBindingDeflate;
import com.sap.security.saml2.lib.common.SAML2ErrorResponseDetails;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.common.exceptions.SAML2ErrorResponseException;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to respond to SAML2 auth and logout requests from a list of known accesible Service
 * Providers.<br />
 */
public class SAML2IdPAPI {
	/**
	 * The single instance is created eagerly when the class loads, and the instance holds no
	 * fields. All per-call state comes from the arguments.
	 */
	private static final SAML2IdPAPI INSTANCE = new SAML2IdPAPI();

	private static final Logger logger = LoggerFactory.getLogger(SAML2IdPAPI.class);

	/**
	 * Private constructor as {@link SAML2IdPAPI} is a singleton.
	 */
	private SAML2IdPAPI() {
		// Do nothing
	}

	/**
	 * Returns an instance of {@link SAML2IdPAPI}.
	 *
	 * @return The instance of {@link SAML2IdPAPI}.
	 */
	public static SAML2IdPAPI getInstance() {
		// Every caller receives the same instance, and each method fetches its service singleton
		// on every call.
		return INSTANCE;
	}

	/**
	 * After a Service Provider has requested an SSO via Web Browser SSO profile this method creates a SAML2
	 * response containing an assertion for the given user.<br />
	 * This method should only be called if user could be correctly authenticated at the IdP.<br />
	 * After this method is called no matter if all the steps for the creation of the SAML2 response were
	 * successfully performed or if an error occurred.<br />
	 * If the signing of the assertion is configured, then the assertion will be first signed and then encrypted.<br />
	 * The additional attributes of the data parameter will be added to the assertion of this response.
	 *
	 * @param configuration
	 * 		the IdP configuration
	 * @param spName
	 * 		name of the Service Provider to be responded to
	 * @param data
	 * 		the data for the assertion
	 * @param authRequest
	 * 		the received authentication request from the service provider
	 *
	 * @return SAML2 response containing the assertion.
	 *
	 * @throws SAML2Exception
	 *             if any technical error occurs during the processing even
	 * @throws SAML2ConfigurationException
	 *             if the Service Provider requesting authentication is not known
	 * @throws IllegalArgumentException
	 * 			   if service provider name provided does not match the issuer of {@code authRequest} provided
	 */
	public SAML2Response createSSOResponse(SAML2IdPConfiguration configuration, String spName, AssertionData data, SAML2AuthRequest authRequest)
			throws SAML2Exception, SAML2ConfigurationException, IllegalArgumentException {
		final SSOService ssoService = SSOService.getInstance();
		// A null destination is passed so that SSOService has to work out the endpoint itself. The
		// final false marks the SP as not external, in contrast to createSSOResponseForExternalSP.
		SAML2Response response = ssoService.createAuthnResponse(configuration, spName, null, data, authRequest, false);
		// createAuthnResponse returns the response object, and generate() must run before it is
		// handed out. The SSO and error-response paths in this class all call it before returning.
		response.generate();
		return response;
	}

	/**
	 * After a Service Provider has requested an SSO via Web Browser SSO profile this method creates a SAML2
	 * response containing an assertion for the given user.<br />
	 * This method should only be called if user could be correctly authenticated at the IdP.<br />
	 * After this method is called no matter if all the steps for the creation of the SAML2 response were
	 * successfully performed or if an error occurred.<br />
	 * If the signing of the assertion is configured, then the assertion will be first signed and then encrypted.<br />
	 * The additional attributes of the data parameter will be added to the assertion of this response.
	 *
	 * @param configuration
	 * 		the IdP configuration
	 * @param spName
	 * 		name of the Service Provider to be responded to
	 * @param data
	 * 		the data for the assertion
	 *
	 * @return SAML2 response containing the assertion.
	 *
	 * @throws SAML2Exception
	 *             if any technical error occurs during the processing even
	 * @throws SAML2ConfigurationException
	 *             if the Service Provider requesting authentication is not known
	 * @throws IllegalArgumentException
	 * 			   in case of invalid argument provided
	 */
	public SAML2Response createSSOResponse(SAML2IdPConfiguration configuration, String spName, AssertionData data)
			throws SAML2Exception, SAML2ConfigurationException, IllegalArgumentException {
		// This overload passes a null AuthnRequest, so no request is available to compare spName
		// against or to answer with InResponseTo.
		return createSSOResponse(configuration, spName, data, null);
	}

	/**
	 * After a Service Provider has requested an SSO via Web Browser SSO profile this method creates a SAML2
	 * response containing an assertion for the given user.<br />
	 * This method should only be called if user could be correctly authenticated at the IdP.<br />
	 * After this method is called no matter if all the steps for the creation of the SAML2 response were
	 * successfully performed or if an error occurred.<br />
	 * If the signing of the assertion is configured, then the assertion will be first signed and then encrypted.<br />
	 * The additional attributes of the data parameter will be added to the assertion of this response.
	 *
	 * @param configuration
	 * 		the IdP configuration
	 * @param spName
	 * 		name of the Service Provider to be responded to
	 * @param destinationUrl
	 *      the ACS endpoint of the Service Provider
	 * @param data
	 * 		the data for the assertion
	 *
	 * @return SAML2 response containing the assertion.
	 *
	 * @throws SAML2Exception
	 *             if any technical error occurs during the processing even
	 * @throws SAML2ConfigurationException
	 *             if the Service Provider requesting authentication is not known
	 * @throws IllegalArgumentException
	 * 			   in case of invalid argument provided
	 */
	public SAML2Response createSSOResponse(SAML2IdPConfiguration configuration, String spName, String destinationUrl, AssertionData data)
			throws SAML2Exception, SAML2ConfigurationException, IllegalArgumentException {
		final SSOService ssoService = SSOService.getInstance();
		// An explicit destination is given here and the AuthnRequest is null. The response is
		// therefore built for the given ACS URL and is not tied to any request.
		SAML2Response response = ssoService.createAuthnResponse(configuration, spName, destinationUrl, data, null, false);
		response.generate();
		return response;
	}

	/**
	 * After a Service Provider has requested an SSO via Web Browser SSO profile this method creates a SAML2
	 * response containing an assertion for the given user.<br />
	 * This method should only be called if user could be correctly authenticated at the IdP.<br />
	 * After this method is called no matter if all the steps for the creation of the SAML2 response were
	 * successfully performed or if an error occurred.<br />
	 * If the signing of the assertion is configured, then the assertion will be first signed and then encrypted.<br />
	 * The additional attributes of the data parameter will be added to the assertion of this response.
	 *
	 * @param configuration
	 * 		the IdP configuration
	 * @param spName
	 * 		name of the Service Provider to be responded to
	 * @param destinationUrl
	 *      the ACS endpoint of the Service Provider
	 * @param data
	 * 		the data for the assertion
	 *
	 * @return SAML2 response containing the assertion.
	 *
	 * @throws SAML2Exception
	 *             if any technical error occurs during the processing even
	 * @throws SAML2ConfigurationException
	 *             if the Service Provider requesting authentication is not known
	 * @throws IllegalArgumentException
	 * 			   in case of invalid argument provided
	 */
	public SAML2Response createSSOResponseForExternalSP(SAML2IdPConfiguration configuration, String spName, String destinationUrl, AssertionData data)
			throws SAML2Exception, SAML2ConfigurationException, IllegalArgumentException {
		final SSOService ssoService = SSOService.getInstance();
		// The only difference from the destinationUrl overload of createSSOResponse is the final
		// true flag, which SSOService receives as its external-SP switch.
		SAML2Response response = ssoService.createAuthnResponse(configuration, spName, destinationUrl, data, null, true);
		response.generate();
		return response;
	}

	/**
	 * Creates an error response with no InResponseTo attribute in Response.
	 *
	 * @param configuration
	 * 		the IdP configuration
	 * @param errorDetails
	 * 		details of error to created the response for
	 *
	 * @return an error response for the end user
	 *
	 * @throws SAML2Exception
	 * 			In case of any error during the error response's creation
	 * @throws SAML2ConfigurationException
	 * 			In case of wrong configuration for SP or IdP or Sign certificates
	 * @throws IllegalArgumentException
	 * 			In case of invalid argument provided
	 */
	public SAML2Response createSSOErrorResponse(SAML2IdPConfiguration configuration, SAML2ErrorResponseDetails errorDetails)
			throws SAML2Exception, SAML2ConfigurationException, IllegalArgumentException {
		// A null AuthnRequest leads to the error response carrying no InResponseTo, as stated in
		// the Javadoc above.
		return createSSOErrorResponse(configuration, errorDetails, null);
	}

	/**
	 * Creates an error response.
	 *
	 * @param configuration
	 * 		the IdP configuration
	 * @param errorDetails
	 * 		details of error to created the response for
	 * @param authRequest
	 * 		the original authRequest that caused the errors
	 *
	 * @return an error response for the end user
	 *
	 * @throws SAML2Exception
	 * 			In case of any error during the error response's creation
	 * @throws SAML2ConfigurationException
	 * 			In case of wrong configuration for SP or IdP or Sign certificates
	 * @throws IllegalArgumentException
	 * 			In case of invalid argument provided
	 */
	public SAML2Response createSSOErrorResponse(SAML2IdPConfiguration configuration, SAML2ErrorResponseDetails errorDetails, SAML2AuthRequest authRequest)
			throws SAML2Exception, SAML2ConfigurationException, IllegalArgumentException {
		final SSOService ssoService = SSOService.getInstance();
		// Like the successful SSO responses, the error response is generated here before being
		// returned.
		SAML2Response response = ssoService.createSSOErrorResponse(configuration, errorDetails, authRequest);
		response.generate();
		return response;
	}

	/**
	 * Generates the SAML2 response as a HTML form to perform an auto-submit POST.<br />
	 * It is an API wrapper function in order to change the scope and visibility of the inner service.<br />
	 * The user agent should be only redirect the user to the ACS endpoint automatically.
	 *
	 * @param samlResponse
	 * 		SAML2 Response to be included in the SAML2 POST message to the POST binding ACS endpoint
	 * @param relayState
	 *		Optional relay state to be included in the SAML2 POST message to the POST binding ACS endpoint
	 *
	 * @return an HTML body containing an HTML form to perform auto-submit POST to the SAML2 POST binding ACS endpoint
	 *
	 * @throws SAML2Exception
	 *  			in case of any error occurred during the generation of the SSO response HTTP body
	 * @throws IllegalArgumentException
	 *  			in case of invalid or empty argument provided
	 */
	public String createSSOResponseHttpBody(SAML2Response samlResponse, String relayState)
			throws SAML2Exception, IllegalArgumentException {
		final SSOService ssoService = SSOService.getInstance();
		// The response is passed as-is and this method does not call generate() on it. Responses
		// from the create methods above have already been generated.
		return ssoService.createSSOResponseHttpBody(samlResponse, relayState);
	}

	/**
	 * Creates a redirect url to be placed in the response for the given Service Provider to logout.
	 *
	 * @param configuration
	 * 		the IdP configuration
	 * @param spName
	 * 		name of the initiating Service Provider
	 * @param relayState
	 * 		relay state parameter for creation the URL
	 * @param nameID
	 * 		the NameID of the user to be logged out. NameId should contain encrypted or plain NameID,
	 * 		as well as SPProvidedID.
	 * @param sessionIndexes
	 * 		session indexes of the user at the IDP to logout from
	 *
	 * @return the logout url for the given Service Provider as a redirect
	 *
	 * @throws SAML2Exception
	 * 			in case of any error during the Logout URL's creation
	 * @throws SAML2ConfigurationException
	 * 			in case of wrong SP or IdP configuration
	 */
	public String createSLORequestUrl(SAML2IdPConfiguration configuration, String spName, String relayState, SAML2NameID nameID, List<String> sessionIndexes)
			throws SAML2Exception, SAML2ConfigurationException {
		final SLOService sloService = SLOService.getInstance();
		// A null requestId hands the choice of the request ID to SLOService.
		return sloService.createSLORequestUrl(configuration, spName, relayState, nameID, sessionIndexes, null);
	}

	/**
	 * Creates a redirect url to be placed in the response for the given Service Provider to logout.
	 *
	 * @param configuration
	 * 		the IdP configuration
	 * @param spName
	 * 		name of the initiating Service Provider
	 * @param relayState
	 * 		relay state parameter for creation the URL
	 * @param nameID
	 * 		the NameId of the user to be logged out. NameId should contain encrypted or plain NameID,
	 * 		as well as SPProvidedID.
	 * @param sessionIndexes
	 * 		session indexes of the user at the IDP to logout from
	 * @param requestId
	 * 		requestID to be used in SAMLRequest
	 *
	 * @return the logout url for the given Service Provider as a redirect
	 *
	 * @throws SAML2Exception
	 * 			in case of any error during the Logout URL's creation
	 * @throws SAML2ConfigurationException
	 * 			in case of wrong SP or IdP configuration
	 */
	public String createSLORequestUrl(SAML2IdPConfiguration configuration, String spName, String relayState, SAML2NameID nameID, List<String> sessionIndexes, String requestId)
			throws SAML2Exception, SAML2ConfigurationException {
		final SLOService sloService = SLOService.getInstance();
		// The given requestId is forwarded unchanged to be used in the SAMLRequest. The overload
		// without it passes null.
		return sloService.createSLORequestUrl(configuration, spName, relayState, nameID, sessionIndexes, requestId);
	}

	/**
	 * Creates the SLO HTTP POST body to be included in the given Service Provider to logout
	 * from the given Service Provider via HTTP POST binding.<br />
	 * It is an API wrapper function in order to change the scope and visibility of the inner service.
	 * The user agent should redirect the user to the SLO endpoint automatically, together with the SAML2 POST parameters.
	 *
	 * @param configuration
	 * 		the IdP configuration
	 * @param spName
	 * 		name of the initiating Service Provider
	 * @param relayState
	 * 		relay state parameter for creation the HTTP POST body
	 * @param nameID
	 * 		the NameId of the user to be logged out. NameId should contain encrypted or plain NameID,
	 * 		as well as SPProvidedID.
	 * @param sessionIndexes
	 * 		session indexes of the user at the IDP to logout from
	 *
	 * @return the HTTP POST body for the logout of the given Service Provider
	 *
	 * @throws SAML2Exception
	 * 			in case of any error during the HTTP POST body's creation
	 * @throws SAML2ConfigurationException
	 * 			in case of wrong SP or IdP configuration
	 */
	public String createSLORequestHttpBody(SAML2IdPConfiguration configuration, String spName, String relayState, SAML2NameID nameID, List<String> sessionIndexes)
			throws SAML2Exception, SAML2ConfigurationException {
		final SLOService sloService = SLOService.getInstance();
		// A null requestId leaves the ID choice to SLOService, matching the URL variant above.
		return sloService.createSLORequestHttpBody(configuration, spName, relayState, nameID, sessionIndexes, null);
	}

	/**
	 * Creates the SLO HTTP POST body to be included in the given Service Provider to logout
	 * from the given Service Provider via HTTP POST binding.<br />
	 * It is an API wrapper function in order to change the scope and visibility of the inner service.
	 * The user agent should redirect the user to the SLO endpoint automatically, together with the SAML2 POST parameters.
	 *
	 * @param configuration
	 * 		the IdP configuration
	 * @param spName
	 * 		name of the initiating Service Provider
	 * @param relayState
	 * 		relay state parameter for creation the HTTP POST body
	 * @param nameID
	 * 		the NameId of the user to be logged out. NameId should contain encrypted or plain NameID,
	 * 		as well as SPProvidedID.
	 * @param sessionIndexes
	 * 		session indexes of the user at the IDP to logout from
	 * @param requestId
	 * 		requestID to be used in SAMLRequest
	 *
	 * @return the HTTP POST body for the logout of the given Service Provider
	 *
	 * @throws SAML2Exception
	 * 			in case of any error during the HTTP POST body's creation
	 * @throws SAML2ConfigurationException
	 * 			in case of wrong SP or IdP configuration
	 */
	public String createSLORequestHttpBody(SAML2IdPConfiguration configuration, String spName, String relayState, SAML2NameID nameID, List<String> sessionIndexes, String requestId)
			throws SAML2Exception, SAML2ConfigurationException {
		final SLOService sloService = SLOService.getInstance();
		// This is the same as the overload above, except that the caller's requestId is forwarded.
		return sloService.createSLORequestHttpBody(configuration, spName, relayState, nameID, sessionIndexes, requestId);
	}

	/**
	 * After a Service Provider has sent an SLO Request this method creates a corresponding response with the given status.<br />
	 * After this method is called no matter if all the steps for the creation of the SAML2 response were
	 * successfully performed or if an error occurred.<br />
	 * In case for any reason a SLO response should be sent, using a different status than success,
	 * the error details should be provided in the SLORequestInfo.<br />
	 * The response for Http Redirect Binding will be first deflated and encoded, then signed and then URL encoded.
	 *
	 * @param configuration
	 * 		the IdP configuration
	 * @param sloRequestInfo
	 * 		the data from the incoming SLO Request
	 *
	 * @return the url to be used for the redirect
	 *
	 * @throws SAML2Exception
	 *             if any technical error occurs during the processing
	 * @throws SAML2ConfigurationException
	 *             if the Service Provider requesting logout is not known, or is not of the expected
	 *             Service Provider Type
	 */
	public String createSLOResponseUrl(SAML2IdPConfiguration configuration, SLORequestInfo sloRequestInfo)
			throws SAML2Exception, SAML2ConfigurationException {
		final SLOService sloService = SLOService.getInstance();
		// The SP is identified from the incoming request info, not from a separate name argument.
		return sloService.createSLOResponseUrl(configuration, sloRequestInfo);
	}

	/**
	 * After a Service Provider has been logged out this method creates a redirect to be placed in
	 * the response for the given Service Provider.<br />
	 * After this method is called no matter if all the steps for the creation of the SAML2 response were
	 * successfully performed or if an error occurred.<br />
	 * The responses for Http Redirect Binding will be first deflated and encoded, then signed and then URL encoded.<br />
	 * It is an API wrapper function in order to change the scope and visibility of the inner service.
	 *
	 * @param configuration
	 * 		the IdP configuration
	 * @param spName
	 * 		name of the Service Provider to be responded to
	 * @param data
	 * 		the information needed for creating a response
	 *
	 * @return the url to be used for the redirect
	 *
	 * @throws SAML2Exception
	 *             if any technical error occurs during the processing
	 * @throws SAML2ConfigurationException
	 *             if the Service Provider requesting logout is not known, or is not of the expected
	 *             Service Provider Type
	 */
	public String createSLOResponseUrl(SAML2IdPConfiguration configuration, String spName, LogoutResponseData data)
			throws SAML2Exception, SAML2ConfigurationException {
		final SLOService sloService = SLOService.getInstance();
		// Here the caller names the SP directly and supplies the response data, without incoming
		// request info.
		return sloService.createSLOResponseUrl(configuration, spName, data);
	}

	/**
	 * Creates the SLO HTTP POST body to be included in the given Service Provider
	 * as response of logout request via HTTP POST binding.<br />
	 * After this method is called no matter if all the steps for the creation of the SAML2 response were
	 * successfully performed or if an error occurred.
	 *
	 * @param configuration
	 * 		the IdP configuration
	 * @param sloRequestInfo
	 * 		the data from the incoming SLO Request
	 *
	 * @return
	 * 		the HTTP POST body
	 *
	 * @throws SAML2Exception
	 *             if any technical error occurs during the processing
	 * @throws SAML2ConfigurationException
	 *             if the Service Provider requesting logout is not known, or is not of the expected
	 *             Service Provider Type
	 */
	public String createSLOResponseHttpBody(SAML2IdPConfiguration configuration, SLORequestInfo sloRequestInfo)
			throws SAML2Exception, SAML2ConfigurationException {
		final SLOService sloService = SLOService.getInstance();
		// This is the POST-binding counterpart of createSLOResponseUrl with request info. Unlike
		// the Redirect variant, it produces an HTML body instead of a URL.
		return sloService.createSLOResponseHttpBody(configuration, sloRequestInfo);
	}

	/**
	 * Creates the SLO HTTP POST body to be included in the given Service Provider
	 * as response of logout request via HTTP POST binding.<br />
	 * After this method is called no matter if all the steps for the creation of the SAML2 response were
	 * successfully performed or if an error occurred.
	 *
	 * @param configuration
	 * 		the IdP configuration
	 * @param spName
	 * 		name of the Service Provider to be responded to
	 * @param data
	 * 		the information needed for creating a response
	 *
	 * @return
	 * 		the HTTP POST body
	 *
	 * @throws SAML2Exception
	 *             if any technical error occurs during the processing
	 * @throws SAML2ConfigurationException
	 *             if the Service Provider requesting logout is not known, or is not of the expected
	 *             Service Provider Type
	 */
	public String createSLOResponseHttpBody(SAML2IdPConfiguration configuration, String spName, LogoutResponseData data)
			throws SAML2Exception, SAML2ConfigurationException {
		final SLOService sloService = SLOService.getInstance();
		// This is the POST-binding counterpart of createSLOResponseUrl with an SP name.
		return sloService.createSLOResponseHttpBody(configuration, spName, data);
	}

	/**
	 * After a Service Provider has sent an SLO Request and a error has occurred during IdP processing this method creates a corresponding response.<br />
	 * After this method is called no matter if all the steps for the creation of the SAML2 response were
	 * successfully performed or if an error occurred.<br />
	 * The response for Http Redirect Binding will be first deflated and encoded, then signed and then URL encoded.
	 *
	 * @param configuration
	 * 		the IdP configuration
	 * @param errorDetails
	 * 		the data related to the error occurred on IdP
	 * @param relayState
	 * 		relay state for creating the URL
	 *
	 * @return the url to be used for the redirect
	 *
	 * @throws SAML2Exception
	 *             if any technical error occurs during the processing
	 * @throws SAML2ConfigurationException
	 *             if the Service Provider requesting logout is not known, or is not of the expected
	 *             Service Provider Type
	 */
	public String createSLOErrorResponseUrl(SAML2IdPConfiguration configuration, SAML2ErrorResponseDetails errorDetails, String relayState)
			throws SAML2Exception, SAML2ConfigurationException {
		final SLOService sloService = SLOService.getInstance();
		// The relay state is passed through to be placed in the redirect URL.
		return sloService.createSLOErrorResponseUrl(configuration, errorDetails, relayState);
	}

	/**
	 * After a Service Provider has sent an SLO Request and an error has occurred during IdP processing this method creates a corresponding response.<br />
	 * After this method is called no matter if all the steps for the creation of the SAML2 response were
	 * successfully performed or if an error occurred.
	 *
	 * @param configuration
	 * 		the IdP configuration
	 * @param errorDetails
	 * 		the data related to the error occurred on IdP
	 * @param relayState
	 * 		relay state for creating the HTTP POST body
	 *
	 * @return
	 * 		the HTTP POST body
	 *
	 * @throws SAML2Exception
	 *             if any technical error occurs during the processing
	 * @throws SAML2ConfigurationException
	 *             if the Service Provider requesting logout is not known, or is not of the expected
	 *             Service Provider Type
	 */
	public String createSLOErrorResponseHttpBody(SAML2IdPConfiguration configuration, SAML2ErrorResponseDetails errorDetails, String relayState)
			throws SAML2Exception, SAML2ConfigurationException {
		final SLOService sloService = SLOService.getInstance();
		// The relay state is passed through to be placed in the POST body.
		return sloService.createSLOErrorResponseHttpBody(configuration, errorDetails, relayState);
	}

	/**
	 * Validates the SLO Redirect message (SLO Request or SLO Response) provided.<br />
	 * In case the message is valid:
	 * <ul>
	 * <li>If it is a SLO Request then {@link SLOInfo#getSLORequestInfo()} with all the information from the SAML2 SLO Request will be provided</li>
	 * <li>If it is a SLO Response then {@link SLOInfo#getSLOResponseInfo()} with all the information from the SAML2 SLO Response will be provided</li>
	 * </ul>
	 *
	 * @param configuration
	 * 		the IdP configuration
	 * @param messageUrl
	 * 		The SLO Redirect binding message URL (SLO Request or SLO Response) to validate.
	 *
	 * @return
	 * 		the {@link SLOInfo} representing the parsed information from the SLO Request or SLO Response.
	 *
	 * @throws SAML2Exception
	 * 		In case any error occurs when validating the data in the SLO message URL.
	 * @throws SAML2ErrorResponseException
	 * 		In case the received URL contains a logout response error. The status of this error should be interpreted and handled.
	 * @throws SAML2ConfigurationException
	 * 		In case the requesting Service Provider is not known, or the IdP configuration is wrong.
	 */
	public SLOInfo validateSLOMessageUrl(SAML2IdPConfiguration configuration, String messageUrl)
			throws SAML2Exception, SAML2ErrorResponseException, SAML2ConfigurationException {
		final SLOService sloService = SLOService.getInstance();
		// A single entry point handles both logout requests and logout responses. The returned
		// SLOInfo tells the caller which one was found.
		return sloService.validateSLOMessageUrl(configuration, messageUrl);
	}

	/**
	 * Validates the SLO POST binding message (SAML2 POST parameters of an SLO Request or SLO Response) provided.<br />
	 * In case the message is valid:
	 * <ul>
	 * <li>If it is a SLO Request then {@link SLOInfo#getSLORequestInfo()} with all the information from the SAML2 SLO Request will be provided</li>
	 * <li>If it is a SLO Response then {@link SLOInfo#getSLOResponseInfo()} with all the information from the SAML2 SLO Response will be provided</li>
	 * </ul>
	 *
	 * @param configuration
	 * 		the IdP configuration
	 * @param samlPostParameters
	 * 		A map representing the SAML2 POST parameters of an SLO POST Binding message (SLO Request or SLO Response).
	 *
	 * @return
	 * 		the {@link SLOInfo} representing the parsed information from the SLO Request or SLO Response.
	 *
	 * @throws SAML2Exception
	 * 		In case any error occurs when validating the data in the SAML2 POST parameters.
	 * @throws SAML2ErrorResponseException
	 * 		In case the received SAML2 POST parameters contain a logout response error. The status of this error should be interpreted and handled.
	 * @throws SAML2ConfigurationException
	 * 		In case the requesting Service Provider is not known, or the IdP configuration is wrong.
	 */
	public SLOInfo validateSLOMessageHttpBody(SAML2IdPConfiguration configuration, Map<String, String> samlPostParameters)
			throws SAML2Exception, SAML2ErrorResponseException, SAML2ConfigurationException {
		final SLOService sloService = SLOService.getInstance();
		// This is the POST-binding counterpart of validateSLOMessageUrl and takes the
		// already-split form parameters.
		return sloService.validateSLOMessageHttpBody(configuration, samlPostParameters);
	}

	/**
	 * Validates the AuthnRequest Redirect message provided.<br />
	 * In case the message is valid, {@link SSORequestInfo} containing all the information from the SAML2 AuthnRequest redirect message will be provided
	 *
	 * @param configuration
	 * 		the IdP configuration
	 * @param authnRequestMessageUrl
	 * 		The authnRequest Redirect binding message URL to validate.
	 *
	 * @return
	 * 		the ssoRequestInfo representing the parsed information from the AuthnRequest redirect URL.
	 *
	 * @throws SAML2Exception
	 * 		In case any error occurs when validating the data in the AuthnRequest URL.
	 * @throws SAML2ConfigurationException
	 * 		In case the requesting Service Provider is not known, or the IdP configuration is wrong.
	 * @throws SAML2ErrorResponseException
	 * 		In case the AuthnRequest message is not signed and the Service Provider requires it.
	 */
	public SSORequestInfo validateAuthnRequestUrl(SAML2IdPConfiguration configuration, String authnRequestMessageUrl)
			throws SAML2Exception, SAML2ConfigurationException, SAML2ErrorResponseException {
		// The full request URL is logged at info level, so the encoded request and relay state
		// appear in the logs whenever info is on.
		if (logger.isInfoEnabled()) {
			logger.info("SAML2 request for validation:\n{}", authnRequestMessageUrl);
		}

		// Only the first '?' counts. Everything before it is treated as the endpoint URL and
		// everything after it as the query string. A URL with no '?' has no query to carry a SAML2
		// message, so it is rejected before any decoding is tried.
		int indexOfQuestionMark = authnRequestMessageUrl.indexOf('?');
		if (indexOfQuestionMark == -1) {
			throw new SAML2Exception("Given url: " + authnRequestMessageUrl + " does not contain SAML2 authentication request for validation.");
		}

		String queryString = authnRequestMessageUrl.substring(indexOfQuestionMark + 1);

		// A null payload means the query string held no message this binding helper could extract.
		// It gets the same error as a missing '?', so callers cannot tell the two cases apart from
		// the message alone.
		RedirectPayloadDeflate redirectPayload = HTTPRedirectBindingDeflate.extractRedirectPayload(queryString);
		if (redirectPayload == null) {
			throw new SAML2Exception("Given url: " + authnRequestMessageUrl + " does not contain SAML2 authentication request for validation.");
		}
		Object samlPayload = redirectPayload.getSAMLPayload();
		SAML2AuthRequest saml2AuthnRequest = null;
		// The Redirect payload may decode to another SAML2 message type, such as a logout message.
		// Only an AuthnRequest goes on to validation, and any other type is rejected here.
		if (samlPayload instanceof SAML2AuthRequest) {
			saml2AuthnRequest = (SAML2AuthRequest) samlPayload;
		} else {
			throw new SAML2Exception("Given url: " + authnRequestMessageUrl + " does not contain SAML2 authentication request for validation.");
		}

		// The part before the '?' is passed to validation as the ACS URL. This is the address the
		// request arrived at, not a value read from the AuthnRequest, so changing how it is cut
		// changes what the validator compares against.
		String acsURL = authnRequestMessageUrl.substring(0, indexOfQuestionMark);
		AuthnRequestValidationService authnRequestValidationService = AuthnRequestValidationService.getInstance();

		// The raw redirect payload is passed along with the parsed request so the validator can
		// use the Redirect-binding data from the query string. The POST variant passes null here.
		authnRequestValidationService.ensureSAML2AuthnRequestIsValid(configuration, acsURL, saml2AuthnRequest, redirectPayload, SAML2Binding.HTTP_REDIRECT_BINDING);

		// The SSORequestInfo is built only after validation returns. A failed check therefore
		// throws, and no info object reaches the caller.
		SSORequestInfo ssoRequestInfo = new SSORequestInfo(saml2AuthnRequest);
		// Relay state is copied unchanged from the query string and may be null when the SP sent
		// none.
		String relayState = redirectPayload.getRelayState();
		ssoRequestInfo.setRelayState(relayState);

		return ssoRequestInfo;
	}

	/**
	 * Validates the AuthnRequest POST message.<br />
	 * In case the message is valid, {@link SSORequestInfo} containing all the information from the AuthnRequest will be provided
	 *
	 * @param configuration
	 * 		the IdP configuration
	 * @param saml2PostParameters
	 * 		the POST parameters from the message
	 * @param acsURL
	 * 		the acs endpoint to validate AuthnRequest
	 *
	 * @return SSORequestInfo
	 * 		the {@link SSORequestInfo} containing the AuthnRequest and the relay state
	 * @throws SAML2Exception
	 * 		In case of missing AuthnRequest parameter or failure of parsing the given authentication request
	 * @throws SAML2ConfigurationException
	 * 		In case the requesting Service Provider is not known, or the IdP configuration is wrong.
	 * @throws SAML2ErrorResponseException
	 * 		In case the AuthnRequest message is not signed, or is invalid and the Service Provider requires it.
	 */
	public SSORequestInfo validateAuthnRequestHttpBody(SAML2IdPConfiguration configuration, Map<String, String> saml2PostParameters, String acsURL)
			throws SAML2Exception, SAML2ConfigurationException, SAML2ErrorResponseException {

		if (logger.isInfoEnabled()) {
			logger.info("SAML2 POST parameters for authentication request validation:\n{}", saml2PostParameters);
		}

		// A null map and an empty map are both rejected before any lookup, so the get calls below
		// never run on null.
		if (saml2PostParameters == null || saml2PostParameters.isEmpty()) {
			throw new SAML2Exception("There is no SAML2 authentication request to validate. SAML2 POST parameters map is empty");
		}
		// Parameter names are matched exactly and are case-sensitive, as with any Map lookup. A
		// map holding only "RelayState", or a differently cased key, falls through to the
		// exception at the end.
		String samlPayload = saml2PostParameters.get("SAMLRequest");
		String relayState = saml2PostParameters.get(Constants.REQUEST_PARAMETER_RELAY_STATE);

		if (samlPayload != null) {
			// The POST binding carries the request as plain Base64 with no deflate step, so it is
			// only Base64-decoded here before being parsed as XML.
			String authnRequestXML = SAML2Utils.decodeBase64AsString(samlPayload);
			// The decoded XML goes through the String overload, so both POST entry points share
			// one parse-and-validate path.
			return validateAuthnRequestHttpBody(configuration, authnRequestXML, relayState, acsURL);
		}

		// This is reached only when the map is non-empty but has no "SAMLRequest" entry.
		throw new SAML2Exception("There is no SAML2 authentication request to validate in the given POST parameters");
	}

	/**
	 * Validates the AuthnRequest POST message.<br />
	 * In case the message is valid, {@link SSORequestInfo} containing all the information from the AuthnRequest will be provided
	 *
	 * @param configuration
	 * 		the IdP configuration
	 * @param authRequestXML
	 * 		the XML of the authentication request
	 * @param relayState
	 * 		the relay state to be set in the returned {@link SSORequestInfo}
	 * @param acsURL
	 * 		the acs endpoint to validate AuthnRequest
	 *
	 * @return SSORequestInfo containing the AuthnRequest and the relay state
	 * @throws SAML2Exception
	 * 		In case error parsing the given authentication request
	 * @throws SAML2ConfigurationException
	 * 		In case the requesting Service Provider is not known, or the IdP configuration is wrong.
	 * @throws SAML2ErrorResponseException
	 * 		In case the AuthnRequest message is not signed, or is invalid and the Service Provider requires it.
	 */
	public SSORequestInfo validateAuthnRequestHttpBody(SAML2IdPConfiguration configuration, String authRequestXML, String relayState, String acsURL)
			throws SAML2Exception, SAML2ConfigurationException, SAML2ErrorResponseException {
		SAML2AuthRequest saml2AuthnRequest = null;

		// Only SAML2Exception is wrapped into the "could not parse" message. Any other exception
		// from the factory or from parse() propagates unchanged.
		try {
			SAML2ProtocolFactory protocolFactory = SAML2ProtocolFactory.getInstance();
			saml2AuthnRequest = protocolFactory.createAuthnRequest(authRequestXML);
			// The request is parsed before validation so that the validator sees the populated
			// fields, not just the raw XML.
			saml2AuthnRequest.parse();
		} catch (SAML2Exception e) {
			throw new SAML2Exception("Could not parse the given authentication request XML", e);
		}

		// Here the info object is created before validation, but it is returned only if validation
		// does not throw. The result is the same as in the Redirect path.
		SSORequestInfo ssoRequestInfo = new SSORequestInfo(saml2AuthnRequest);

		AuthnRequestValidationService authnRequestValidationService = AuthnRequestValidationService.getInstance();
		// Null stands in for the redirect payload because the POST binding has no query string.
		// The binding argument tells the validator which rules to apply.
		authnRequestValidationService.ensureSAML2AuthnRequestIsValid(configuration, acsURL, saml2AuthnRequest, null, SAML2Binding.HTTP_POST_BINDING);

		// Relay state is attached only after validation succeeds. It is passed through as given
		// and may be null.
		ssoRequestInfo.setRelayState(relayState);

		return ssoRequestInfo;
	}
}
