/*
 * Fills an MNIStatusContext with the outcome of a Manage Name ID exchange and forwards the request
 * to the "/status" path of the "/saml2/mnistatus" servlet context. The context travels as a
 * request attribute. createReferrerCookie records a same-host referrer path and a terminate flag
 * in a ReferrerUrlCookie and returns a relay state. The relay-state overload of
 * forwardToStatusPage looks the cookie up by that relay state and hands the referrer and flag on.
 * The other public overloads build the context from a received response or from a local error
 * message. All three public overloads end in the private overload. Failures are logged, never
 * thrown to the caller.
 */
package com.sap.security.saml2.commons;

import com.sap.core.jpaas.security.utils.servlet.ServletContext;
import com.sap.core.jpaas.security.utils.servlet.http.HttpServletRequest;
import com.sap.core.jpaas.security.utils.servlet.http.HttpServletResponse;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedProvider;
import com.sap.security.saml2.commons.mni.MNIStatusContext;
import com.sap.security.saml2.commons.mni.ReferrerUrlCookie;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ManageNameIDRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ManageNameIDResponse;

import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MNIStatusUtils {
    private final static Logger logger = LoggerFactory
	    .getLogger(MNIStatusUtils.class);

    public static void forwardToStatusPage(ServletContext servletContext,
	    HttpServletRequest request, HttpServletResponse response,
	    SAML2ManageNameIDResponse mniResponse,
	    SAML2LocalProvider localProvider,
	    SAML2TrustedProvider trustedProvider, String relayState) {

	// A cookie that cannot be read is handled like a missing one: referrerUrl stays null,
	// isTerminate stays false, and the status page is still forwarded to.
	ReferrerUrlCookie cookie = null;
	// Get the referer page from the cookie
	try {
	    cookie = ReferrerUrlCookie.getCookie(request, relayState);
	} catch (Exception e) {
	    logger.error("Could not read referrer cookie.", e);
	}
	// Start the status page handling
	String referrerUrl = null;
	boolean isTerminate = false;
	if (cookie != null) {
	    referrerUrl = cookie.getReferrerUrl();
	    isTerminate = cookie.isTerminate();
	    // Called only when a cookie was found, and only after its referrer URL and terminate flag
	    // have been copied out.
	    cookie.removeCookie(response);
	}
	forwardToStatusPage(servletContext, request, response, mniResponse,
		localProvider, trustedProvider, referrerUrl, isTerminate);
    }

    public static void forwardToStatusPage(ServletContext servletContext,
	    HttpServletRequest request, HttpServletResponse response,
	    SAML2ManageNameIDResponse mniResponse,
	    SAML2LocalProvider localProvider,
	    SAML2TrustedProvider trustedProvider, String referrerUrl,
	    boolean isTerminate) {

	// Each input is optional. A null response, local provider or trusted provider leaves the
	// matching context fields unset and is only logged at debug level.
	MNIStatusContext context = new MNIStatusContext();
	if (mniResponse != null) {
	    context.setTopLevelCode(mniResponse.getTopLevelStatusCode());
	    context.setSecondLevelCode(mniResponse.getSecondLevelStatusCode());
	    context.setStatusMessage(mniResponse.getStatusMessage());
	} else {
	    logger.debug("forwardToStatusPage: mniResponse is null");
	}
	if (localProvider != null) {
	    context.setLocalProvider(localProvider.getName());
	} else {
	    logger.debug("forwardToStatusPage: localProvider is null");
	}
	if (trustedProvider != null) {
	    context.setTrustedProvider(trustedProvider.getName());
	} else {
	    logger.debug("forwardToStatusPage: trustedProvider is null");
	}

	context.setReferrerUrl(referrerUrl);
	context.setTerminate(isTerminate);

	forwardToStatusPage(servletContext, request, response, context);
    }

    public static void forwardToStatusPage(ServletContext servletContext,
	    HttpServletRequest request, HttpServletResponse response,
	    SAML2LocalProvider localProvider,
	    SAML2TrustedProvider trustedProvider, String errorMessage,
	    String referrerUrl, boolean isTerminate) {

	MNIStatusContext context = new MNIStatusContext();
	// Locally detected errors get the fixed Requester top-level status and no second-level code.
	// errorMessage becomes the status message.
	context.setTopLevelCode("urn:oasis:names:tc:SAML:2.0:status:Requester");
	context.setStatusMessage(errorMessage);
	if (localProvider != null) {
	    context.setLocalProvider(localProvider.getName());
	} else {
	    logger.debug("forwardToStatusPage: localProvider is null");
	}
	if (trustedProvider != null) {
	    context.setTrustedProvider(trustedProvider.getName());
	} else {
	    logger.debug("forwardToStatusPage: trustedProvider is null");
	}

	context.setReferrerUrl(referrerUrl);
	context.setTerminate(isTerminate);

	forwardToStatusPage(servletContext, request, response, context);
    }

    /**
     * Both public overloads that build a context end here, so the committed check and the
     * exception handling are shared by every path.
     */
    private static void forwardToStatusPage(ServletContext servletContext,
	    HttpServletRequest request, HttpServletResponse response,
	    MNIStatusContext context) {

	// Do not dispatch if response is already committed, forwarding will
	// throw exception
	if (response.isCommitted()) {
	    if (logger.isDebugEnabled()) {
		logger.debug("The response has already been committed. Forward to status page not possible.");
	    }
	    return;
	}

	// Store the object in the request to be used in the status page
	request.setAttribute(Constants.MNI_STATUS_CONTEXT, context);

	// Forward to status page
	try {
	    // Any exception from the lookup or the forward is caught and logged. Callers get no signal
	    // that the status page was not shown.
	    servletContext.getContext("/saml2/mnistatus")
		    .getRequestDispatcher("/status")
		    .forward(request, response);
	} catch (Exception e) {
	    logger.error("Could not forward to status page.", e);
	}
    }

    /**
     * Returns the relay state produced by addCookie. If creating the cookie throws, including a
     * failure to read the ID of mniRequest, the empty string is returned instead.
     */
    public static String createReferrerCookie(HttpServletRequest request,
	    HttpServletResponse response, SAML2ManageNameIDRequest mniRequest,
	    boolean isTerminate) {

	// Check the request's referer (from where did the user arrive at this
	// page?)
	ReferrerUrlCookie cookie = new ReferrerUrlCookie(request
		.getContextPath(), request.isSecure());

	// When the header is missing, this is only logged. The cookie then carries no referrer URL but
	// still gets the terminate flag.
	String referrerHeader = request.getHeader("Referer");
	if (referrerHeader == null) {
	    logger.info("Referer header is empty.");
	} else {
	    try {
		// Only the path of the referrer is kept, and only when its host equals the server name
		// ignoring case, so the status page never links to another host.
		URL referrer = new URL(request.getHeader("Referer"));
		if (referrer != null) {
		    // Check if the referrer is the same as the current host
		    // (to avoid possible forwarding to some external site)
		    if (request.getServerName().equalsIgnoreCase(
			    referrer.getHost())) {
			// The host comparison ignores case. getPath drops the scheme, host, port and query
			// string, so only the path is stored.
			cookie.setReferrerUrl(referrer.getPath());
		    } else {
			logger
				.warn(
					"The referrer [{}] is not a local application. It will be ignored.",
					referrer.toString());
		    }
		}
	    } catch (MalformedURLException e) {
		// An unparsable header is logged and likewise leaves the referrer unset. The cookie is
		// still created.
		logger.error(
			"Referrer header [{}] does not contain a valid URL.",
			referrerHeader, e);
	    }
	}
	cookie.setTerminate(isTerminate);
	String relayState = "";
	try {
	    relayState = cookie.addCookie(response, mniRequest.getID());
	} catch (Exception e) {
	    logger.error("Could not create referrer url cookie.", e);
	}
	return relayState;
    }
}
