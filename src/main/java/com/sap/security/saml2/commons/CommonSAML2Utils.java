/*
 * Static helpers shared by SAML2 endpoints. They build and trim URL query strings, redirect to the
 * configured logout page, take the provider name from the request path, check a message's
 * IssueInstant against a configured time window, map binding aliases, send HTTP errors, record
 * monitor readings and read a salt check result. Each audit method writes a header such as
 * "Received signed Logout Response", then calls a private renderer that reads the same message
 * again from AuditData and lists its fields on indented lines. All audit methods except
 * getSuccessAssertionAuditString return an empty string when AuditData lacks their message. Apart
 * from the logger, no state is kept; services come from the SAML2CommonServicesManager and
 * Monitors singletons on each call.
 */
package com.sap.security.saml2.commons;

import com.sap.core.jpaas.security.utils.servlet.http.HttpServletRequest;
import com.sap.core.jpaas.security.utils.servlet.http.HttpServletResponse;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.commons.monitoring.Monitors;
import com.sap.security.saml2.lib.callbacks.SAMLGetterCallback;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ManageNameIDRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ManageNameIDResponse;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonSAML2Utils {

    private final static Logger logger = LoggerFactory.getLogger(CommonSAML2Utils.class);

    /**
     * Charset name passed to URLDecoder and URLEncoder; their String-charset overloads declare
     * UnsupportedEncodingException, which the generic catch in safeEncodeUrl absorbs.
     */
    private static final String DEFAULT_ENCODING = "UTF-8";

    public static void redirectToLogoutPage(HttpServletResponse response, String targetURL)
            throws IOException {
        // get logout page
        String logoutPageURL = SAML2CommonServicesManager.getInstance()
                .getCommonServicesInstance().getLogoutPage();

        // A null or empty target skips the parameter, so the redirect goes to the bare logout
        // page.
        if ((targetURL != null) && (targetURL.length() > 0)) {
            // add targetURL as query parameter
            logoutPageURL = addQueryStringParameter(SAML2CommonServicesManager.getInstance()
                    .getCommonServicesInstance().getRedirectURLParameterName(), targetURL,
                    logoutPageURL);
        }

        // redirect to logout page
        response.sendRedirect(logoutPageURL);
    }

    public static String addQueryStringParameter(String name, String value, String url) {
        // A value that is already percent-encoded is kept as is, so it is not encoded twice; a
        // plain value is encoded, so "a b" becomes "a+b".
        value = safeEncodeUrl(value);
        // Matching the delimiter together with the trailing "=" keeps a parameter whose name only
        // ends with name, such as "xname=", from counting as a hit.
        String searchName1 = "?" + name + "=";
        String searchName2 = "&" + name + "=";

        int paramBegin = url.indexOf(searchName1);
        if (paramBegin == -1) {
            paramBegin = url.indexOf(searchName2);
        }

        // removeQueryStringParameter drops only the first hit, so for "p?t=1&t=2" the result
        // becomes "p?t=2&t=y".
        if (paramBegin != -1) {
            url = CommonSAML2Utils.removeQueryStringParameter(url, name);
        }
        // The check runs on the URL after removal. Removing the only parameter also drops its "?",
        // so "p?t=x" becomes "p" and the new pair is then added as "p?t=y".
        if (url.indexOf("?") == -1) {
            url = url + "?" + name + "=" + value;
        } else {
            url = url + "&" + name + "=" + value;
        }
        return url;
    }

    /**
     * Cuts the first occurrence of parameter and its value out of url. The delimiter in front of
     * it is kept when another parameter follows. A URL without the parameter comes back unchanged,
     * and the "?name=" form is searched before the "&name=" form.
     */
    public static String removeQueryStringParameter(String url, String parameter) {
        String searchName1 = "?" + parameter + "=";
        String searchName2 = "&" + parameter + "=";

        int paramBegin = url.indexOf(searchName1);
        if (paramBegin == -1) {
            paramBegin = url.indexOf(searchName2);
        }

        if (paramBegin != -1) {
            // The search starts one past paramBegin so the delimiter at paramBegin itself is not
            // taken as the parameter's end.
            int paramEnd = url.indexOf("&", paramBegin + 1);
            if (paramEnd == -1) {
                // Last parameter: everything from its "?" or "&" on is dropped, so "p?a=1&t=x"
                // gives "p?a=1" and "p?t=x" gives "p".
                url = url.substring(0, paramBegin);
            } else {
                // Middle parameter: the leading delimiter is kept and the text resumes after the
                // following "&". For "p?t=x&a=1", paramBegin is 1 and paramEnd is 5, giving "p?"
                // plus "a=1".
                String url1 = url.substring(0, paramBegin + 1);
                String url2 = url.substring(paramEnd + 1, url.length());

                url = url1 + url2;
            }
        }
        return url;
    }

    /**
     * Decides whether the input is already encoded by decoding it once. If decoding changes the
     * string, it is taken as encoded and returned unchanged; otherwise it is encoded as UTF-8. For
     * example, "a%20b" decodes to "a b" and comes back as is, while "a/b" decodes to itself and
     * becomes "a%2Fb".
     */
    public static String safeEncodeUrl(String url) {
        try {
            String decodedUrl = URLDecoder.decode(url, DEFAULT_ENCODING);
            if (!decodedUrl.equals(url)) {
                return url;
            }
            return URLEncoder.encode(url, DEFAULT_ENCODING);
        } catch (IllegalArgumentException e) {
            // A "%" that does not start an escape: the url is not encoded yet, so it is encoded now.
            return URLEncoder.encode(url, StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.error("Error encoding target url.", e);
            // Any failure other than a malformed escape is logged and reported to the caller only
            // as a null result, not as an exception.
            return null;
        }
    }

    /**
     * Takes the provider name from the servlet path info by dropping one leading "/" and cutting
     * everything from a "?" on. "/idp1" yields "idp1", "/a/b" yields "a/b" because inner slashes
     * are kept, and "/" yields an empty string. Null or empty path info returns null.
     */
    public static String getProviderName(HttpServletRequest request) {
        String providerName = null;
        String path = request.getPathInfo();

        if ((path != null) && (path.length() != 0)) {
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            int qsIndex = path.indexOf("?");
            if (qsIndex != -1) {
                path = path.substring(0, qsIndex);
            }
            providerName = path;
        }
        return providerName;
    }

    /**
     * Accepts issueInstant only inside a window around the current time. The window runs from now
     * minus the not-before period minus clock skew, up to now plus the not-after period plus clock
     * skew, and both ends count as valid. Minutes and seconds from localProvider are turned into
     * int milliseconds. With not-before 5, not-after 1 and a skew of 30 seconds, the window runs
     * from 330000 ms before now to 90000 ms after now.
     */
    public static void checkIssueInstant(Date issueInstant, SAML2LocalProvider localProvider)
            throws SAML2Exception {
        // A missing IssueInstant is rejected before any time math, which needs getTime on the
        // date.
        if (issueInstant == null) {
            throw new SAML2Exception("The IssueInstant is mandatory field");
        }

        // The clock is read once, so both bounds refer to the same moment.
        long currentTimeInMillis = System.currentTimeMillis();

        long issueInstantInMillis = issueInstant.getTime();

        int notBeforePeriodInMillis = localProvider.getIssueInstantValidityNotBeforeInMinutes()
                * 60
                * 1000;

        int notAfterPeriodInMillis = localProvider.getIssueInstantValidityNotAfterInMinutes()
                * 60
                * 1000;

        int clockSkewInMillis = localProvider.getClockSkewToleranceInSeconds() * 1000;

        // Too old: the instant lies further in the past than the not-before period plus skew.
        if (issueInstantInMillis < (currentTimeInMillis - notBeforePeriodInMillis - clockSkewInMillis)) {
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "Issue Instant is not valid anymore. IssueInstant: {}; current time: {}; Not before period: {}; Clock skew: {}",
                        new Object[] { issueInstantInMillis, currentTimeInMillis, notBeforePeriodInMillis, clockSkewInMillis });
            }
            // The message text reads the clock again through a new Date, so it can differ slightly
            // from the time in the debug log.
            throw new SAML2Exception(
                    "Issue Instant is not valid anymore. IssueInstant: " + issueInstant + "Curent time: " + new Date());
        }

        // Too new: the instant lies further ahead than the not-after period plus skew allows.
        if (issueInstantInMillis > (currentTimeInMillis + notAfterPeriodInMillis + clockSkewInMillis)) {
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "Issue Instant is not valid yet. IssueInstant: {}; current time: {}; Not after period: {}; Clock skew: {}",
                        new Object[] { issueInstantInMillis, currentTimeInMillis, notAfterPeriodInMillis, clockSkewInMillis });
            }
            throw new SAML2Exception(
                    "Issue Instant is not valid yet. IssueInstant: " + issueInstant + "Curent time: " + new Date());
        }
    }

    /**
     * Sends an HTTP error with the given code and message only while the response is not yet
     * committed. Once it is committed, the status has already gone out, so the message only goes
     * to the log. An IOException from sendError is logged and swallowed, so callers never see a
     * failure.
     */
    public static void endpointSendError(HttpServletResponse response, int responseCode,
            String message) {
        if (response.isCommitted()) {
            logger.error(
                    "HTTP response is committed and error message cannot be displayed. Message: {}",
                    message);
        } else {
            try {
                response.sendError(responseCode, message);
            } catch (IOException e) {
                logger.error(
                        "Failed to send error message: " + message,
                        e);
            }
        }
    }

    /**
     * Maps a short alias to a SAML2Binding, ignoring case, by comparing it with the short names in
     * Constants in a fixed order. Null and the empty alias return null without logging. Any other
     * unknown alias is logged as an error and also returns null, so the result alone does not tell
     * these cases apart.
     */
    public static SAML2Binding getBindingFromAlias(String alias) {

        SAML2Binding binding = null;

        if (alias != null) {
            if (alias.equalsIgnoreCase(Constants.SOAP_BINDING_SHORT_NAME)) {
                binding = SAML2Binding.SOAP_BINDING;
            } else if (alias.equalsIgnoreCase(Constants.POST_BINDING_SHORT_NAME)) {
                binding = SAML2Binding.HTTP_POST_BINDING;
            } else if (alias.equalsIgnoreCase(Constants.REDIRECT_BINDING_SHORT_NAME)) {
                binding = SAML2Binding.HTTP_REDIRECT_BINDING;
            } else if (alias.equalsIgnoreCase(Constants.ARTIFACT_BINDING_SHORT_NAME)) {
                binding = SAML2Binding.HTTP_ARTIFACT_BINDING;
            } else if (alias.equalsIgnoreCase(Constants.PAOS_BINDING_SHORT_NAME)) {
                binding = SAML2Binding.PAOS_BINDING;
            } else if (alias.equals("")) {
                // empty alias means no binding
                binding = null;
            } else {
                logger.error(
                        "Unsupported binding provided as short name alias in request parameter. Supported values: post, redirect, soap, artifact. Current value: {}",
                        alias);
            }
        }

        return binding;
    }

    /**
     * Reads the principal of the current client context from the common services. Null is a normal
     * result meaning none was found, and it is only noted at debug level.
     */
    public static SAML2Principal obtainSAML2Principal() {

        SAML2Principal saml2Principal = SAML2CommonServicesManager.getInstance()
                .getCommonServicesInstance().getSAML2Principal();

        if (saml2Principal != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("SAML2Principal loaded: {}",
                        saml2Principal);
            }
        } else if (logger.isDebugEnabled()) {
            logger.debug("SAML2Principal not found in current client context.");
        }

        return saml2Principal;
    }

    /**
     * Builds the assertion part of an audit record: a header line "signed Assertion" or "not
     * signed Assertion", then the field lines from getAssertionString. Without an assertion in
     * auditData, the result is the empty string.
     */
    public static String toAuditString(AuditData auditData) {

        StringBuilder builder = new StringBuilder(256);

        SAML2Assertion assertion = auditData.getAssertion();

        if (assertion != null) {
            builder.append(assertion.isSigned() ? "signed" : "not signed");
            builder.append(" Assertion \n");
            builder.append(getAssertionString(auditData));
        }

        return builder.toString();

    }

    /**
     * @param auditData
     *            - audit data holding the SAML2 assertion
     * @param reason
     *            - the reason for assertion rejection
     * @return an audit string which represents the rejection of the assertion for a specific reason
     */
    public static String getRejectedAssertionAuditString(AuditData auditData, String reason) {

        // Same header as toAuditString, prefixed with "Rejected" and followed by a "Reason:" line
        // before the fields; a null reason is written as the text "null".
        StringBuilder builder = new StringBuilder(256);

        SAML2Assertion assertion = auditData.getAssertion();

        if (assertion != null) {
            builder.append("Rejected ");
            builder.append(assertion.isSigned() ? "signed" : "not signed");
            builder.append(" Assertion \n");
            builder.append("Reason: ").append(reason).append("\n");
            builder.append(getAssertionString(auditData));
        }

        return builder.toString();
    }

    /**
     * @param auditData
     *            - audit data holding the SAML2 assertion
     * @param reason
     *            - text placed at the start of the audit string
     * @return an audit string denoting the no error event related to the assertion
     */

    public static String getSuccessAssertionAuditString(AuditData auditData, String reason) {

        StringBuilder builder = new StringBuilder(256);

        // reason is written even when auditData holds no assertion, so the result is then just
        // reason.
        builder.append(reason);

        SAML2Assertion assertion = auditData.getAssertion();

        if (assertion != null) {
            // With toAuditString, this yields for example a blank line followed by "Consumed
            // signed Assertion" and the field lines.
            builder.append("\n\nConsumed ");
            builder.append(toAuditString(auditData));
        }
        return builder.toString();
    }

    /**
     * Counts a response as signed if either the message itself or its binding carries a signature;
     * both flags are read from the response object.
     */
    public static String getRejectedResponseAuditString(AuditData auditData, String reason) {

        StringBuilder builder = new StringBuilder(256);

        SAML2ResponseBase saml2ResponseBase = auditData.getSaml2ResponseBase();
        if (saml2ResponseBase != null) {
            builder.append("Rejected ");
            if ((!saml2ResponseBase.isSigned()) && (!saml2ResponseBase.isSignedOnBindingLevel())) {
                builder.append("not signed");
            } else {
                builder.append("signed");
            }
            builder.append(" Response \n");
            builder.append("Reason: ").append(reason).append("\n");
            builder.append(getResponseBaseString(auditData));
        }

        return builder.toString();

    }

    /**
     * For an outgoing logout response, the signed label follows any of three flags: the response's
     * own, plus the message-level and binding-level flags held in auditData. The field lines come
     * from getResponseBaseString, which reads the same response again from auditData.
     */
    public static String getIssuedLogoutResponseAuditString(AuditData auditData) {

        StringBuilder builder = new StringBuilder(256);

        SAML2ResponseBase saml2Response = auditData.getSaml2ResponseBase();
        if (saml2Response != null) {
            builder.append("Issued ");
            if ((saml2Response.isSigned()) || (auditData.isSigned())
                    || (auditData.isSignedOnBindingLevel())) {
                builder.append("signed");
            } else {
                builder.append("not signed");
            }
            builder.append(" Logout Response \n");
            builder.append(getResponseBaseString(auditData));
        }

        return builder.toString();
    }

    /**
     * Same signature rule as the rejected-response record, with both flags read from the received
     * response.
     */
    public static String getReceivedLogoutResponseAuditString(AuditData auditData) {

        StringBuilder builder = new StringBuilder(256);

        SAML2ResponseBase saml2ResponseBase = auditData.getSaml2ResponseBase();

        if (saml2ResponseBase != null) {
            builder.append("Received ");
            if ((!saml2ResponseBase.isSigned()) && (!saml2ResponseBase.isSignedOnBindingLevel())) {
                builder.append("not signed");
            } else {
                builder.append("signed");
            }
            builder.append(" Logout Response \n");
            builder.append(getResponseBaseString(auditData));
        }

        return builder.toString();
    }

    /**
     * Uses the request's own message and binding signature flags; the field lines come from
     * getMNIRequestString.
     */
    public static String getReceivedMNIRequestAuditString(AuditData auditData) {

        StringBuilder builder = new StringBuilder(256);

        SAML2ManageNameIDRequest mniRequest = auditData.getMNIRequest();
        if (mniRequest != null) {
            builder.append("Received ");
            if ((!mniRequest.isSigned()) && (!mniRequest.isSignedOnBindingLevel())) {
                builder.append("not signed");
            } else {
                builder.append("signed");
            }
            builder.append(" ManageNameIDRequest \n");
            builder.append(getMNIRequestString(auditData));
        }

        return builder.toString();

    }

    /**
     * Same rule as the received ManageNameIDRequest record, applied to the response, with fields
     * from getMNIResponseString.
     */
    public static String getReceivedMNIResponseAuditString(AuditData auditData) {

        StringBuilder builder = new StringBuilder(256);

        SAML2ManageNameIDResponse mniResponse = auditData.getMNIResponse();
        if (mniResponse != null) {
            builder.append("Received ");
            if ((!mniResponse.isSigned()) && (!mniResponse.isSignedOnBindingLevel())) {
                builder.append("not signed");
            } else {
                builder.append("signed");
            }
            builder.append(" ManageNameIDResponse \n");
            builder.append(getMNIResponseString(auditData));
        }

        return builder.toString();
    }

    /**
     * Unlike the issued logout messages, this check does not consult auditData.isSigned. It
     * combines the request's own flag with the binding-level flag from auditData.
     */
    public static String getIssuedMNIRequestAuditString(AuditData auditData) {

        StringBuilder builder = new StringBuilder(256);

        SAML2ManageNameIDRequest mniRequest = auditData.getMNIRequest();
        if (mniRequest != null) {
            builder.append("Issued ");
            if ((!mniRequest.isSigned() && !auditData.isSignedOnBindingLevel())) {
                builder.append("not signed");
            } else {
                builder.append("signed");
            }
            builder.append(" ManageNameIDRequest \n");
            builder.append(getMNIRequestString(auditData));
        }

        return builder.toString();
    }

    /**
     * Same rule as the issued ManageNameIDRequest: the response's own flag or auditData's
     * binding-level flag.
     */
    public static String getIssuedMNIResponseAuditString(AuditData auditData) {

        StringBuilder builder = new StringBuilder(256);

        SAML2ManageNameIDResponse mniResponse = auditData.getMNIResponse();
        if (mniResponse != null) {
            builder.append("Issued ");
            if ((!mniResponse.isSigned()) && (!auditData.isSignedOnBindingLevel())) {
                builder.append("not signed");
            } else {
                builder.append("signed");
            }

            builder.append(" ManageNameIDResponse \n");
            builder.append(getMNIResponseString(auditData));
        }

        return builder.toString();
    }

    /**
     * Labels the request signed when the request object, auditData's message-level flag or
     * auditData's binding-level flag says so. A non-null user adds a "Local User:" line between
     * the header and the field lines.
     */
    public static String getIssuedLogoutRequestAuditString(AuditData auditData, String user) {

        StringBuilder builder = new StringBuilder(256);

        SAML2LogoutRequest logoutRequest = auditData.getLogoutRequest();

        if (logoutRequest != null) {
            builder.append("Issued ");
            if (!logoutRequest.isSigned() && !auditData.isSigned() && !auditData.isSignedOnBindingLevel()) {
                builder.append("not signed");
            } else {
                builder.append("signed");
            }

            builder.append(" LogoutRequest \n");
            if (user != null) {
                builder.append("Local User: ").append(user).append("\n");
            }
            builder.append(getLogoutRequestString(auditData));
        }

        return builder.toString();
    }

    /**
     * "not signed" is written only when neither the request nor its binding is signed, judged from
     * the request's own flags. A non-null user adds a "Local User:" line, as in the issued record.
     */
    public static String getAcceptedLogoutRequestAuditString(AuditData auditData, String user) {

        StringBuilder builder = new StringBuilder(256);

        SAML2LogoutRequest logoutRequest = auditData.getLogoutRequest();

        if (logoutRequest != null) {
            builder.append("Accepted ");
            if (!logoutRequest.isSigned() && !logoutRequest.isSignedOnBindingLevel()) {
                builder.append(logoutRequest.isSigned() ? "signed" : "not signed");
            } else {
                builder.append("signed");
            }

            builder.append(" LogoutRequest \n");
            if (user != null) {
                builder.append("Local User: ").append(user).append("\n");
            }
            builder.append(getLogoutRequestString(auditData));
        }

        return builder.toString();
    }

    /**
     * Same label rule as the accepted record, with a "Reason:" line in place of the local user.
     */
    public static String getRejectedLogoutRequestAuditString(AuditData auditData, String reason) {

        StringBuilder builder = new StringBuilder(256);

        SAML2LogoutRequest logoutRequest = auditData.getLogoutRequest();

        if (logoutRequest != null) {
            builder.append("Rejected ");
            if (!logoutRequest.isSigned() && !logoutRequest.isSignedOnBindingLevel()) {
                builder.append(logoutRequest.isSigned() ? "signed" : "not signed");
            } else {
                builder.append("signed");
            }

            builder.append(" LogoutRequest \n");
            builder.append("Reason: ").append(reason).append("\n");
            builder.append(getLogoutRequestString(auditData));
        }

        return builder.toString();
    }

    /**
     * Signed if the request, auditData's message-level flag or auditData's binding-level flag says
     * so; the fields come from getAuthenticationRequestString.
     */
    public static String getIssuedAuthenticationRequestString(AuditData auditData) {

        StringBuilder builder = new StringBuilder(256);

        SAML2AuthRequest authnRequest = auditData.getSaml2AuthnRequest();

        if (authnRequest != null) {
            builder.append("Issued ");
            if (!authnRequest.isSigned() && !auditData.isSigned() && !auditData.isSignedOnBindingLevel()) {
                builder.append("not signed");
            } else {
                builder.append("signed");
            }

            builder.append(" Authentication Request \n");
            builder.append(getAuthenticationRequestString(auditData));

        }

        return builder.toString();
    }

    /**
     * For a received request, only the request's own message and binding flags decide the label.
     */
    public static String getReceivedAuthenticationRequestString(AuditData auditData) {

        StringBuilder builder = new StringBuilder(256);

        SAML2AuthRequest authnRequest = auditData.getSaml2AuthnRequest();

        if (authnRequest != null) {
            builder.append("Received ");
            if (!authnRequest.isSigned() && !authnRequest.isSignedOnBindingLevel()) {
                builder.append("not signed");
            } else {
                builder.append("signed");
            }
            builder.append(" Authentication Request \n");
            builder.append(getAuthenticationRequestString(auditData));
        }

        return builder.toString();
    }

    /*
     * Returns a string for logout request
     */
    private static String getLogoutRequestString(AuditData auditData) {
        // Writes one indented line per field and replaces null values with empty text, so every
        // label still appears. Only the Issuer line is left out entirely when there is no issuer.
        StringBuilder builder = new StringBuilder(256);

        SAML2LogoutRequest logoutRequest = auditData.getLogoutRequest();

        if (logoutRequest != null) {
            builder.append("  ID: ").append(logoutRequest.getID() != null ? logoutRequest.getID()
                    : "").append("\n");

            SAML2NameID issuer = logoutRequest.getIssuer();

            if (issuer != null) {

                builder.append("  Issuer: ").append(
                        issuer.getName() != null ? issuer.getName() : "").append("\n");
            }

            builder.append("  Issue Instant: ").append(
                    logoutRequest.getIssueInstant() != null ? logoutRequest.getIssueInstant() : "")
                    .append(
                            "\n");
            builder.append("  NotOnOrAfter: ").append(
                    logoutRequest.getNotOnOrAfter() != null ? logoutRequest.getNotOnOrAfter() : "")
                    .append(
                            "\n");
            builder.append("  Destination: ").append(
                    logoutRequest.getDestination() != null ? logoutRequest.getDestination() : "")
                    .append(
                            "\n");
            // The NameID text from auditData is appended without a label or line break. The
            // "Encrypted" line that follows reports isSAML2NameIDEncrypted, so it refers to the
            // NameID, not to the request.
            builder.append(auditData.getNameID() != null ? auditData.getNameID() : "");
            builder.append("  Encrypted: ").append(
                    auditData.isSAML2NameIDEncrypted() ? "true" : "false").append("\n");
            builder.append("  Session Index: ").append(
                    logoutRequest.getSessionIndex() != null ? logoutRequest.getSessionIndex() : "")
                    .append("\n");
        }
        return builder.toString();
    }

    /*
     * Returns a string for authentication request
     */
    private static String getAuthenticationRequestString(AuditData auditData) {
        // Same layout as the other renderers. Booleans always print as "true" or "false", while
        // the class reference list, the service index and the other values print in their string
        // form.
        StringBuilder builder = new StringBuilder(256);

        SAML2AuthRequest authnRequest = auditData.getSaml2AuthnRequest();

        if (authnRequest != null) {
            builder.append("  ID: ").append(authnRequest.getID() != null ? authnRequest.getID()
                    : "").append("\n");

            SAML2NameID issuer = authnRequest.getIssuer();

            if (issuer != null) {

                builder.append("  Issuer: ").append(
                        issuer.getName() != null ? issuer.getName() : "").append("\n");
            }

            builder.append("  Issue Instant: ").append(
                    authnRequest.getIssueInstant() != null ? authnRequest.getIssueInstant() : "")
                    .append(
                            "\n");

            builder.append("  Destination: ").append(
                    authnRequest.getDestination() != null ? authnRequest.getDestination() : "")
                    .append("\n");
            builder.append("  Force Authentication: ").append(
                    authnRequest.isForceAuthn() ? "true" : "false")
                    .append("\n");
            builder.append("  Is Passive: ").append(authnRequest.isPassive() ? "true" : "false")
                    .append("\n");
            builder.append("  NameID Policy Format: ").append(
                    authnRequest.getNameIDPolicyFormat() != null ? authnRequest
                            .getNameIDPolicyFormat() : "")
                    .append("\n");
            builder.append("  NameID Policy SP Name Qualifier: ").append(
                    authnRequest.getNameIDPolicySPNameQualifier() != null ? authnRequest
                            .getNameIDPolicySPNameQualifier() : "")
                    .append("\n");
            builder.append("  NameID Policy Allow Create: ").append(
                    authnRequest.isNameIDPolicyAllowCreate() ? "true" : "false")
                    .append("\n");
            builder.append("  Requested Authentication Context ClassRefs: ").append(
                    authnRequest.getRequestedAuthnContextClassRefs() != null ? authnRequest
                            .getRequestedAuthnContextClassRefs() : "").append("\n");
            builder.append("  Assertion Consumer Service Index: ").append(
                    authnRequest.getAssertionConsumerServiceIndex() != null ? authnRequest
                            .getAssertionConsumerServiceIndex() : "").append("\n");
            builder.append("  Assertion Consumer Service URL: ").append(
                    authnRequest.getAssertionConsumerServiceURL() != null ? authnRequest
                            .getAssertionConsumerServiceURL() : "").append("\n");
            builder.append("  Protocol Binding: ").append(
                    authnRequest.getProtocolBinding() != null ? authnRequest.getProtocolBinding()
                            : "").append("\n");

            builder.append("  Consent: ").append(
                    authnRequest.getConsent() != null ? authnRequest.getConsent() : "").append(
                    "\n");
        }

        return builder.toString();
    }

    /*
     * Returns a string for ManageNameIDRequest
     */
    private static String getMNIRequestString(AuditData auditData) {

        // The NameID and NewID blocks appear only when auditData holds them. Their encrypted flags
        // come from whether the request carries the encrypted element, not from auditData.
        StringBuilder builder = new StringBuilder(256);

        SAML2ManageNameIDRequest mniRequest = auditData.getMNIRequest();

        if (mniRequest != null) {
            builder.append("  ID: ").append(mniRequest.getID() != null ? mniRequest.getID() : "").append("\n");

            SAML2NameID issuer = mniRequest.getIssuer();

            if (issuer != null) {

                builder.append("  Issuer: ").append(
                        issuer.getName() != null ? issuer.getName() : "").append("\n");
            }

            builder.append("  Issue Instant: ").append(
                    mniRequest.getIssueInstant() != null ? mniRequest.getIssueInstant() : "")
                    .append(
                            "\n");
            builder.append("  Destination: ").append(
                    mniRequest.getDestination() != null ? mniRequest.getDestination() : "")
                    .append(
                            "\n");
            builder.append("  Is terminate: ").append(
                    mniRequest.isTerminate() ? "true" : "false").append("\n");
            builder.append("  Consent: ").append(
                    mniRequest.getConsent() != null ? mniRequest.getConsent() : "").append(
                    "\n");

            if (auditData.getNameID() != null) {
                builder.append(auditData.getNameID());

                builder.append("  Name ID is encrypted: ").append(
                        (mniRequest.getEncryptedNameID() != null) ? "true" : "false").append("\n");
            }
            if (auditData.getNewNameID() != null) {
                // The new ID text gets its own line break, while the NameID text above is appended
                // without one.
                builder.append(auditData.getNewNameID()).append("\n");

                builder.append("  New ID is encrypted: ").append(
                        (mniRequest.getEncryptedNewID() != null) ? "true" : "false").append("\n");
            }
        }

        return builder.toString();
    }

    private static String getMNIResponseString(AuditData auditData) {
        // Lists the identity, correlation and status fields of the response; null fields print as
        // empty values, and a missing issuer drops its line.
        StringBuilder builder = new StringBuilder(256);

        SAML2ManageNameIDResponse mniResponse = auditData.getMNIResponse();

        if (mniResponse != null) {
            builder.append("  ID: ").append(mniResponse.getID() != null ? mniResponse.getID() : "").append("\n");

            SAML2NameID issuer = mniResponse.getIssuer();

            if (issuer != null) {

                builder.append("  Issuer: ").append(
                        issuer.getName() != null ? issuer.getName() : "").append("\n");
            }

            builder.append("  Destination: ").append(
                    mniResponse.getDestination() != null ? mniResponse.getDestination() : "")
                    .append("\n");
            builder.append("  In Response To: ").append(
                    mniResponse.getInResponseTo() != null ? mniResponse.getInResponseTo() : "")
                    .append("\n");
            builder.append("  Issue Instant: ").append(
                    mniResponse.getIssueInstant() != null ? mniResponse.getIssueInstant() : "")
                    .append("\n");
            builder.append("  Top Level Status Code: ").append(
                    mniResponse.getTopLevelStatusCode() != null ? mniResponse.getTopLevelStatusCode()
                            : "").append("\n");
            builder.append("  Second Level Status Code: ").append(
                    mniResponse.getSecondLevelStatusCode() != null ? mniResponse
                            .getSecondLevelStatusCode() : "").append("\n");
            builder.append("  Status Message: ").append(
                    mniResponse.getStatusMessage() != null ? mniResponse.getStatusMessage() : "")
                    .append(
                            "\n");
            builder.append("  Consent: ").append(
                    mniResponse.getConsent() != null ? mniResponse.getConsent() : "").append("\n");
        }

        return builder.toString();
    }

    private static String getResponseBaseString(AuditData auditData) {
        // Shared by the rejected-response record and both logout-response records; it uses the
        // same field order as getMNIResponseString.
        StringBuilder builder = new StringBuilder(256);

        SAML2ResponseBase saml2ResponseBase = auditData.getSaml2ResponseBase();

        if (saml2ResponseBase != null) {
            builder.append("  ID: ").append(saml2ResponseBase.getID() != null ? saml2ResponseBase.getID() : "").append("\n");

            SAML2NameID issuer = saml2ResponseBase.getIssuer();

            if (issuer != null) {

                builder.append("  Issuer: ").append(
                        issuer.getName() != null ? issuer.getName() : "").append("\n");
            }

            builder.append("  Destination: ").append(
                    saml2ResponseBase.getDestination() != null ? saml2ResponseBase.getDestination()
                            : "").append("\n");
            builder.append("  In Response To: ").append(
                    saml2ResponseBase.getInResponseTo() != null ? saml2ResponseBase.getInResponseTo()
                            : "").append("\n");
            builder.append("  Issue Instant: ").append(
                    saml2ResponseBase.getIssueInstant() != null ? saml2ResponseBase.getIssueInstant() : "")
                    .append("\n");
            builder.append("  Top Level Status Code: ").append(
                    saml2ResponseBase.getTopLevelStatusCode() != null ? saml2ResponseBase
                            .getTopLevelStatusCode() : "").append("\n");
            builder.append("  Second Level Status Code: ").append(
                    saml2ResponseBase.getSecondLevelStatusCode() != null ? saml2ResponseBase
                            .getSecondLevelStatusCode() : "").append("\n");
            builder.append("  Status Message: ").append(
                    saml2ResponseBase.getStatusMessage() != null ? saml2ResponseBase.getStatusMessage()
                            : "").append("\n");
            builder.append("  Consent: ").append(
                    saml2ResponseBase.getConsent() != null ? saml2ResponseBase.getConsent() : "").append(
                    "\n");
        }

        return builder.toString();
    }

    /**
     * Returns a string representation of the assertion held by the audit data
     *
     * @param auditData
     *            - audit data holding the SAML assertion
     * @return the string representation of the assertion
     */
    private static String getAssertionString(AuditData auditData) {
        // Two "Encrypted" lines appear. The first comes from isAssertionEncrypted and covers the
        // whole assertion; the second comes from isSAML2NameIDEncrypted and follows the NameID
        // text.
        StringBuilder builder = new StringBuilder(256);

        SAML2Assertion assertion = auditData.getAssertion();

        if (assertion != null) {
            builder.append("  ID: ").append(assertion.getID() != null ? assertion.getID() : "")
                    .append(
                            "\n");
            builder.append("  Encrypted: ").append(
                    auditData.isAssertionEncrypted() ? "true" : "false").append("\n");

            SAML2NameID issuer = assertion.getIssuer();

            if (issuer != null) {

                builder.append("  Issuer: ").append(
                        issuer.getName() != null ? issuer.getName() : "").append("\n");
            }

            builder.append("  Issue Instant: ").append(
                    assertion.getIssueInstant() != null ? assertion.getIssueInstant() : "").append(
                    "\n");
            builder.append("  Condition Not Before: ").append(
                    assertion.getConditionsNotBefore() != null ? assertion.getConditionsNotBefore()
                            : "").append("\n");
            builder.append("  Condition NotOnOrAfter: ").append(
                    assertion.getConditionsNotOnOrAfter() != null ? assertion
                            .getConditionsNotOnOrAfter() : "").append("\n");
            builder.append(auditData.getNameID() != null ? auditData.getNameID() : "");
            builder.append("  Encrypted: ").append(
                    auditData.isSAML2NameIDEncrypted() ? "true" : "false").append("\n");
            // The subject confirmation, authentication statement and attribute texts are taken
            // from auditData and appended verbatim, each one skipped when null.
            builder.append(auditData.getSubConf() != null ? auditData.getSubConf() : "");
            builder.append(auditData.getAuthnStatement() != null ? auditData.getAuthnStatement() : "");
            builder.append(auditData.getAttrValues() != null ? auditData.getAttrValues() : "");
        }

        return builder.toString();
    }

    public static int getPortFromUrl(URL url) {
        int port = url.getPort();
        if (port == -1) {
            port = url.getDefaultPort();
        }
        return port;
    }

    /**
     * Adds a response-time reading to the Monitors singleton under monitorName, or under
     * monitorName plus Constants.ERROR for failures. A request attribute can force the error
     * series or suppress the reading. The error case is checked first, so an error is recorded
     * even when the attribute asks to skip.
     */
    public static void registerMonitor(String monitorName, boolean isError, long respTime,
            HttpServletRequest request) {

        // The cast expects a String when the attribute is set; an unset attribute is null and
        // matches neither constant, so a normal reading is taken.
        String monitorAttribute = (String) request.getAttribute(Constants.REQUEST_ATTRIBUTE_NAME_SAML2_MONITORING);

        if (isError || Constants.REQUEST_ATTRIBUTE_VALUE_ERROR_CASE.equals(monitorAttribute)) {
            Monitors.getInstance().addReading(monitorName.concat(Constants.ERROR), respTime);
        } else if (!Constants.REQUEST_ATTRIBUTE_VALUE_SKIP_CURRENT_REQUEST.equals(monitorAttribute)) {
            Monitors.getInstance().addReading(monitorName, respTime);
        }
    }

    /**
     * The per-user decision rests entirely with the common services instance.
     */
    public static boolean shouldIssueTokensToBackendSystems(String username) {
        return SAML2CommonServicesManager.getInstance().getCommonServicesInstance()
                .shouldIssueTokensToBackendSystems(username);
    }

    /**
     * Runs the salt check through a callback handler, with no servlet request.
     */
    public static boolean checkSalt(CallbackHandler callbackHandler) {
        return checkSalt(callbackHandler, null);
    }

    /**
     * Runs the salt check against a servlet request attribute.
     */
    public static boolean checkSalt(HttpServletRequest request) {
        return checkSalt(null, request);
    }

    /**
     * Reads a Boolean result stored under Constants.SALT_CHECK, from the callback handler when one
     * is given and otherwise from the request. Only an explicit Boolean false fails the check. A
     * lookup that throws, a missing value or a value of another type all pass, and the reason is
     * logged.
     */
    private static boolean checkSalt(CallbackHandler callbackHandler,
            HttpServletRequest request) {
        Object saltCheck = null;

        try {
            if (callbackHandler != null) {
                saltCheck = getRequestAttribute(callbackHandler,
                        Constants.SALT_CHECK);
            } else {
                saltCheck = request.getAttribute(Constants.SALT_CHECK);
            }
        } catch (Exception e) {
            logger.error(
                    "Count not obtain salt check result.", e);
            // A failed lookup is logged as an error but still counts as passed.
            return true;
        }

        if ((saltCheck instanceof Boolean)) {
            boolean checkResult = (Boolean) saltCheck;
            if (checkResult) {
                logger.debug("Salt check successful.");
                return true;
            }
            logger.debug("Salt check failed.");
            return false;
        }

        // Null or a non-Boolean value reaches this point and is treated as passed.
        logger.debug("Security interface component version does not support salt checking.");

        return true;
    }

    private static Object getRequestAttribute(CallbackHandler callbackHandler,
            String requestAttributeName)
            throws IOException, UnsupportedCallbackException {
        // Asks the handler for a request attribute by name through a single SAMLGetterCallback.
        // The handler fills the value into the callback, so it is read back from that same object
        // after handle returns. IOException and UnsupportedCallbackException propagate to
        // checkSalt, which treats them as a pass.
        SAMLGetterCallback sgc = new SAMLGetterCallback();
        // request attribute getter type
        sgc.setType((byte) 13);
        sgc.setName(requestAttributeName);
        Callback[] callbacks = { sgc };
        callbackHandler.handle(callbacks);
        return sgc.getValue();
    }
}
