package com.sap.security.saml2.commons;

/**
 * This class contains the constants exposed for the SAML 2.0 services
 * 
 */
public class Constants {

    /** The request parameter for the binding that is used to send the IDP response. */
    public static final String REQUEST_PARAMETER_BINDING = "saml2binding";

    /** The request parameter for the name id format of the subject requested by the service providers. */
    public static final String REQUEST_PARAMETER_NAMEIDFORMAT = "saml2nameidformat";

    /**
     * The request parameter for the authentication contexts that are requested by the service providers. The names of
     * the contexts are separated with semicolon.
     */
    public static final String REQUEST_PARAMETER_AUTHN_CONTEXTS = "saml2authncontexts";

    /** The request parameter for the relay state. */
    public static final String REQUEST_PARAMETER_RELAY_STATE = "RelayState";

    /**
     * The request parameter for the identifier of the service provider which request has to be sent to an identity
     * provider instead of the current application
     */
    public static final String REQUEST_PARAMETER_SP = "saml2sp";

    /**
     * The request parameter for the identifier of a specific target identity provider that will be used to verify the
     * user.
     */
    public static final String REQUEST_PARAMETER_IDP = "saml2idp";

    /**
     * Type of the selection of the identity provider.
     */
    public static final String REQUEST_PARAMETER_IDP_SELECTED = "saml2idpselected";

    /**
     * A value of REQUEST_PARAMETER_IDP_SELECTED that sets the selection type of the identity
     * provider.
     */
    public static final String REQUEST_PARAMETER_IDP_SELECTED_LOGONAPP = "logonapp";

    /**
     * A value of REQUEST_PARAMETER_IDP_SELECTED that sets the selection type of the identity
     * provider.
     */
    public static final String REQUEST_PARAMETER_IDP_SELECTED_CDC = "cdc";

    /**
     * The request parameter for the URL of the service provider which request has to be sent to an identity provider
     * instead of the current application
     */
    public static final String REQUEST_PARAMETER_SPURL = "saml2spurl";

    /**
     * The request parameter for the identifier of a specific target identity provider URL that will be used to verify
     * the user.
     */
    public static final String REQUEST_PARAMETER_IDPURL = "saml2idpurl";
    
    /**
     * The request parameter for the affiliation.
     */
    public static final String REQUEST_PARAMETER_AFFILIATION = "saml2affiliation";

    /** The short name of the Persistent Name ID format. */
    public static final String NAMEIDFORMAT_PERSISTENT_SHORTNAME = "persistent";

    /** The short name of the Transient Name ID format. */
    public static final String NAMEIDFORMAT_TRANSIENT_SHORTNAME = "transient";

    /** The short name of the Unspecified Name ID format. */
    public static final String NAMEIDFORMAT_UNSPECIFIED_SHORTNAME = "unspecified";

    /** The short name of the Email Address Name ID format. */
    public static final String NAMEIDFORMAT_EMAIL_SHORTNAME = "email";

    /** The short name of the X509 Name ID format. */
    public static final String NAMEIDFORMAT_X509_SHORTNAME = "x509";

    /** The short name of the Windows name Name ID format. */
    public static final String NAMEIDFORMAT_WINDOWSNAME_SHORTNAME = "windowsname";

    /** The short name of the Kerberos Name ID format. */
    public static final String NAMEIDFORMAT_KERBEROS_SHORTNAME = "kerberos";

    /** The short name of the HTTP POST binding */
    public static final String POST_BINDING_SHORT_NAME = "post";

    /** The short name of the HTTP Redirect binding */
    public static final String REDIRECT_BINDING_SHORT_NAME = "redirect";

    /** The short name of the HTTP Artifact binding */
    public static final String ARTIFACT_BINDING_SHORT_NAME = "artifact";

    /** The short name of the SOAP binding */
    public static final String SOAP_BINDING_SHORT_NAME = "soap";

    /** The short name of the PAOS binding */
    public static final String PAOS_BINDING_SHORT_NAME = "paos";

    /** The action for terminating a name id by the Managed Name Id service. */
    public static final String MNI_TERMINATE_NAMEID_ACTION = "terminate";

    /** The action for changing a name id by the Managed Name Id service. */
    public static final String MNI_CHANGE_NAMEID_ACTION = "change";

    /** The parameter for the action name id service. */
    public static final String MNI_ACTION_PARAMETER = "action";

    /** The parameter for the binding for the name id service. */
    public static final String MNI_BINDING_PARAMETER = "saml2binding";

    /** The parameter for the relay state for the name id service. */
    public static final String MNI_RELAYSTATE_PARAMETER = "relaystate";

    /** The parameter for the provider name id service. */
    public static final String MNI_PROVIDER_PARAMETER = "provider";

    /** The attribute set in the request that contains the current status of the MNI operation. */
    public static final String MNI_STATUS_CONTEXT = "mnistatus";

    /** The request attribute holding the login post parameters. */
    public static final String REQUEST_ATTRIBUTE_LOGIN_POST_PARAMETERS = "sap.com/login_post_parameters";

    /**
     * The attribute that defines the status of the consent of the decision of the user to accept the information
     * provided.
     */
    public static final String REQUEST_ATTRIBUTE_CONSENT_IDENTIFIER = "SAML2ConsentIdentifier";

    /** The attributes that contains the information about the current account linking should be made or not. */
    public static final String REQUEST_ATTRIBUTE_FEDERATION_REQUIRED = "federationRequired";

    /**
     * This request attribute contains the information should automatic account creation be done or not.
     */
    public static final String REQUEST_ATTRIBUTE_AUTOMATIC_ACCOUNT_CREATION = "automaticAccountCreation";

    /** The relative path of the context of the Identity Provider part of the component. */
    public static final String IDP_CONTEXT_PATH = "/saml2/idp";

    /** The relative path of the context of the Service Provider part of the component. */
    public static final String SP_CONTEXT_PATH = "/saml2/sp";

    /** The relative path of the Single Logout endpoints of the Identity Provider. */
    public static final String IDP_SLO_ENDPOINT_RELATIVE_PATH = "/slo";

    /** The relative path of the Single Logout endpoints of the Service Provider. */
    public static final String SP_SLO_ENDPOINT_RELATIVE_PATH = "/slo";

    /** The name space used by the Service Provider for user locking */
    public static final String USER_LOCKING_NAMESPACE = "com.sap.security.saml2.sp";

    /** The user account key used by the Service Provider for user locking of single user */
    public static final String USER_LOCKING_ATTRIBUTE = "isUserLockedForBackendAccess";

    /**
     * Name of the request attribute for monitoring; the two VALUE constants below are values for
     * it.
     */
    public static final String REQUEST_ATTRIBUTE_NAME_SAML2_MONITORING = "SAML2PMonitoring";

    public static final String REQUEST_ATTRIBUTE_VALUE_SKIP_CURRENT_REQUEST = "skipCurrentRequest";

    public static final String REQUEST_ATTRIBUTE_VALUE_ERROR_CASE = "errorCase";

    /**
     * Keeps its leading space, so it can be appended directly after other text.
     */
    public static final String ERROR = " ERROR";

    public static final String REQUEST_ATTRIBUTE_NAME_ERROR_MESSAGES = "errorMessages";

    public static final String REQUEST_ATTRIBUTE_NAME_SP_INIT_SSO = "spInitiatedSSO";

    public static final String REQUEST_ATTRIBUTE_VALUE_SP_INIT_SSO_CASE = "spInitiatedSSOCase";

    public static final String TOP_LEVEL_STATUS_KEY = "topLevelStatus";

    public static final String SECOND_LEVEL_STATUS_KEY = "secondLevelStatus";

    public static final String MESSAGE_STATUS_KEY = "messageStatus";

    public static final String IDP_HOST_KEY = "idpHost";

    public static final String CANCEL_IDP_LOGON_ACTION = "cancelIdPLogon";

    public static final String CANCEL = "Cancel";

    /**
     * Given in full as a dotted name.
     */
    public static final String SALT_CHECK = "com.sap.engine.security.authentication.salt_check";

    /**
     * Name of a request parameter; YES below holds an affirmative value.
     */
    public static final String PARAMETER_SAML2Return = "saml2_return";

    public static final String YES = "yes";

    /**
     * Same character as the authentication context separator in AuthnContextsMapping.
     */
    public static final String IDP_LIST_DELIMITER = ";";

    public static final String VALUE_TRUE = "true";

    public static final String VALUE_FALSE = "false";

    /**
     * A session attribute, unlike the request attributes above.
     */
    public static final String SESSION_ATTRIBUTE_PROXY_FEDERATION_REQUIRED = "proxyFederationRequired";
}
