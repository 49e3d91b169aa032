/*
 * Carries a referrer path and a terminate flag across a redirect inside a browser cookie.
 * addCookie builds the cookie name from the hash of a request id. It packs both values into
 * key=Base64 pairs joined by semicolons, Base64-encodes and URL-encodes the whole, and returns the
 * name, which the caller needs to read the cookie back. getCookie undoes those steps in reverse
 * order and rejects any referrer that is not a local path. removeCookie acts only on an instance
 * returned by getCookie, because only that path sets the cookie name.
 */
package com.sap.security.saml2.commons.mni;

import com.sap.core.jpaas.security.utils.servlet.http.Cookie;
import com.sap.core.jpaas.security.utils.servlet.http.DefaultCookie;
import com.sap.core.jpaas.security.utils.servlet.http.HttpServletRequest;
import com.sap.core.jpaas.security.utils.servlet.http.HttpServletResponse;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Utils;

import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReferrerUrlCookie {

    private static final Logger logger = LoggerFactory.getLogger(ReferrerUrlCookie.class);

    private static final String COOKIE_NAME_PREFIX = "msc";
    private static final String COOKIE_PATH = "/";

    private static final String COOKIE_PARTS_DELIMITER = ";";

    private static final String REFERRER_URL = "refUrl";
    private static final String IS_TERMINATE = "term";

    private String referrerUrl;
    private boolean isTerminate;

    /**
     * Path and secure flag used when writing; the reading constructor fixes the path to the root.
     */
    private String cookiePath;
    private boolean isSecure;
    /**
     * Set only by the private constructor, so it stays null on instances built with the public
     * one.
     */
    private String cookieName;

    /**
     * A null cookie path falls back to the root path.
     */
    public ReferrerUrlCookie(String cookiePath, boolean isSecure) {
        this.cookiePath = cookiePath;
        if (this.cookiePath == null) {
            this.cookiePath = COOKIE_PATH;
        }
        this.isSecure = isSecure;
        if (logger.isDebugEnabled()) {
            logger.debug("Created ReferrerUrlCookie: Path [{}], Secure [{}]", this.cookiePath, isSecure);
        }
    }

    private ReferrerUrlCookie(String cookieName) {
        this.cookieName = cookieName;
        this.cookiePath = COOKIE_PATH;
    }

    /**
     * Returns null when the name lacks the prefix or no matching cookie is present; a decoding
     * failure or a rejected referrer throws instead. The steps undo generateCookieValue:
     * URL-decode, then Base64-decode, then split into parts.
     */
    public static ReferrerUrlCookie getCookie(HttpServletRequest request, String cookieName)
            throws Exception {
        ReferrerUrlCookie cookie = null;
        if (!isReferrerUrlCookieName(cookieName)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Could not parse referrer URL cookie because the provided name is invalid: {}",
                        cookieName);
            }
        } else {
            String cookieValue = getCookieFromRequest(request, cookieName);
            if (cookieValue != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Referrer URL cookie value: {}", cookieValue);
                }
                String decodedValue = URLDecoder.decode(cookieValue, "UTF-8");
                if (logger.isDebugEnabled()) {
                    logger.debug("URLDecoded referrer URL cookie value: {}", decodedValue);
                }
                String base64DecodedValue = SAML2Utils.decodeBase64AsString(decodedValue);

                if (logger.isDebugEnabled()) {
                    logger.debug("Base64 decoded referrer URL cookie value: {}", base64DecodedValue);
                }

                // Each part's value is itself Base64, which has no semicolons, so a semicolon
                // inside the referrer cannot create an extra part here.
                String[] parts = base64DecodedValue.split(COOKIE_PARTS_DELIMITER);
                cookie = new ReferrerUrlCookie(cookieName);
                cookie.handleCookieParts(parts);
            } else {
                logger.warn("Referrer URL cookie not found in HTTP request.");
            }
        }
        return cookie;
    }

    public String getReferrerUrl() {
        return referrerUrl;
    }

    public void setReferrerUrl(String referrerUrl) {
        this.referrerUrl = referrerUrl;
    }

    public boolean isTerminate() {
        return isTerminate;
    }

    public void setTerminate(boolean isTerminate) {
        this.isTerminate = isTerminate;
    }

    /**
     * The caller must keep the returned name and pass it to getCookie later, because it cannot be
     * rebuilt without the request id.
     */
    public String addCookie(HttpServletResponse response, String requestId) throws Exception {
        String name = generateCookieName(requestId);
        String value = generateCookieValue();
        addCookieToResponse(response, name, value);
        if (logger.isDebugEnabled()) {
            logger.debug("Referrer URL [{}] set as cookie: name = [{}], value = [{}]", new Object[] {
                    referrerUrl, name, value });
        }
        return name;
    }

    /**
     * Expires the cookie by sending it again with an empty value, max age 0 and the stored path.
     */
    public void removeCookie(HttpServletResponse response) {
        if (!isReferrerUrlCookieName(cookieName)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Removing referrer url cookie failed. This cookie has no name.");
            }
        } else {
            Cookie newCookie = new DefaultCookie(cookieName, "");
            newCookie.setMaxAge(0);
            newCookie.setPath(cookiePath);
            response.addCookie(newCookie);
            if (logger.isDebugEnabled()) {
                logger.debug("Referrer URL cookie [{}] set for removal.", cookieName);
            }
        }
    }

    /**
     * Any string that starts with the prefix passes; the prefix is the only check made on the
     * name.
     */
    private static boolean isReferrerUrlCookieName(String name) {
        return name != null && name.startsWith(COOKIE_NAME_PREFIX);
    }

    /**
     * Parts are matched by prefix, and unknown parts are skipped. A referrer that does not start
     * with "/", or that starts with "//" or "/\" and so names another host, is rejected with an
     * exception. A later part with the same key overwrites an earlier one.
     */
    private void handleCookieParts(String[] parts) throws Exception {
        logger.debug("Reading referrer url cookie parts.");
        for (String part : parts) {
            if (part.startsWith(REFERRER_URL)) {
                String referrer = getValueFromPair(part);
                if ((referrer != null) && (!referrer.startsWith("/") || referrer.startsWith("//") || referrer.startsWith("/\\"))) {
                    throw new Exception("The referrer url [" + referrer
                            + "] is invalid. Only path expressions are allowed as referrer url.");
                }
                this.referrerUrl = referrer;
                logger.debug("Referrer URL: {}", referrerUrl);
            } else if (part.startsWith(IS_TERMINATE)) {
                // Boolean.parseBoolean gives true only for the text true, in any letter case, so
                // any other value reads as false.
                this.isTerminate = Boolean.parseBoolean(getValueFromPair(part));
                logger.debug("Terminate: {}", isTerminate);
            }
        }
    }

    private String generateCookieName(String requestId) {
        StringBuilder name = new StringBuilder(COOKIE_NAME_PREFIX);
        // Widening to long before Math.abs keeps Integer.MIN_VALUE positive, so no minus sign
        // reaches the digit loop and parseInt below always gets a digit.
        String hashCode = String.valueOf(Math.abs((long) requestId.hashCode()));
        // each decimal digit of the hash is mapped to a lowercase letter
        for (int i = 0; i < hashCode.length(); i++) {
            int next = Integer.parseInt(String.valueOf(hashCode.charAt(i)));

            // The compound assignment truncates back to int, so the digits 0 to 9 map to offsets
            // 0, 2, 5, 7, 10, 12, 15, 17, 20 and 22. For a hash of 123, 1 gives 2 (c), 2 gives 5
            // (f) and 3 gives 7 (h), so the name is msccfh.
            next *= 2.5D;
            name.append((char) (97 + next));
        }
        return name.toString();
    }

    private String generateCookieValue() throws NoSuchAlgorithmException, SAML2Exception {
        StringBuilder value = new StringBuilder();

        // A null referrer is left out entirely, so the value then holds only the terminate pair,
        // and reading it back leaves the referrer null.
        if (referrerUrl != null) {
            value.append(generateKeyValuePair(REFERRER_URL, referrerUrl)).append(COOKIE_PARTS_DELIMITER);
        }

        value.append(generateKeyValuePair(IS_TERMINATE, String.valueOf(isTerminate)));

        String plainValue = value.toString();
        if (logger.isDebugEnabled()) {
            logger.debug("Referrer URL cookie value: {}", plainValue);
        }

        // The whole string is Base64-encoded and then URL-encoded, since Base64 output may contain
        // the characters +, / and =.
        String base64EncodedValue = SAML2Utils.encodeBase64AsString(plainValue);
        if (logger.isDebugEnabled()) {
            logger.debug("Base64 encoded referrer URL cookie value: {}", base64EncodedValue);
        }
        String encodedValue = CommonSAML2Utils.safeEncodeUrl(base64EncodedValue);
        if (logger.isDebugEnabled()) {
            logger.debug("URL encoded referrer URL cookie value: {}", encodedValue);
        }

        return encodedValue;
    }

    private String generateKeyValuePair(String name, String value) throws SAML2Exception {
        StringBuilder sb = new StringBuilder();
        // Only the value is Base64-encoded; the key stays plain so handleCookieParts can match it
        // by prefix.
        sb.append(name).append("=").append(SAML2Utils.encodeBase64AsString(value));
        if (logger.isDebugEnabled()) {
            logger.debug("Name-value pair [name = {}, value = {}] added to referrer URL cookie value.", name,
                    value);
        }
        return sb.toString();
    }

    private String getValueFromPair(String pair) throws Exception {
        // Splitting at the first = keeps any Base64 padding characters inside the value.
        int pos = pair.indexOf('=');

        if (pos != -1) {
            String value = pair.substring(pos + 1);
            String decodedValue = SAML2Utils.decodeBase64AsString(value);

            if (logger.isDebugEnabled()) {
                logger.debug(
                        "Value [{}] extracted from name-value pair [{}] from referrer URL cookie value.",
                        value, pair);
            }

            return decodedValue;
        }

        throw new Exception("Invalid name-value pair in referrer URL cookie value: " + pair);
    }

    /**
     * Names match ignoring case and the first match wins; null means the request has no cookies or
     * none with this name.
     */
    private static String getCookieFromRequest(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equalsIgnoreCase(name)) {
                    return cookie.getValue();
                }
            }
        } else {
            logger.debug("HTTP request contains no cookies. Referrer URL cookie not found in request.");
        }
        return null;
    }

    private void addCookieToResponse(HttpServletResponse response, String name, String value)
            throws Exception {
        StringBuilder sbCookieValue = new StringBuilder();
        sbCookieValue.append(value);
        sbCookieValue.append("; path=");
        sbCookieValue.append(cookiePath);
        if (isSecure) {
            sbCookieValue.append("; secure");
        }
        sbCookieValue.append("; HttpOnly");

        Cookie newCookie = new DefaultCookie(name, sbCookieValue.toString());
        response.addCookie(newCookie);
    }
}
