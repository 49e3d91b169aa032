package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Utils;

import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains "static" utility functions that are relevant to the SAML2
 * Provider. These functions allow the sharing of these utilities between
 * several of the classes in this package.
 */
class ServiceProviderUtil {
  /**
   * Every alias built by composeClientContextAlias starts with this prefix, whether it carries the
   * hex hash or the raw joined text.
   */
  private static final String CLIENT_CONTEXT_ALIAS_PREFIX = "S-";

  /**
   * Separates SP name, IdP name and session index in the raw alias, e.g. "sp1@idp1@abc" before
   * hashing.
   */
  private static final String CLIENT_CONTEXT_ALIAS_DELIMITER = "@";

  // Create logger instance for ServiceProviderUtil class
  private static final Logger logger = LoggerFactory.getLogger(ServiceProviderUtil.class);

  /**
   * Relative URL of the Assertion Consumer Service endpoint.
   */
  static final String ACS_URL = "/saml2/sp/acs";

  /**
   * This function extracts the port number from the URL.
   * 
   * @param url
   *          URL from which the port is extracted
   * @return port if one is specified in URL, default port for the specified
   *         protocol if one does not exist.
   */
  static int getPortFromUrl(URL url) {
    int port = url.getPort();
    if (port == -1) {
      port = url.getDefaultPort();
    }
    return port;
  }

  /**
   * This function validates the expected recipient URL against the actual
   * URL (the URL the Response came on or the ACS endpoint path).
   * 
   * @param expectedRecipientUrl
   *          Recipient URL
   * @param actualRecipientUrl
   *          URL the request came on
   * @return true if the expected recipient URL matches the actual recipient
   *         URL or the ACS endpoint path, or false if no matching is found
   */
  static boolean checkRecipientUrl(String expectedRecipientUrl, String actualRecipientUrl) {
    // The expected recipient URL must not be empty
    if (expectedRecipientUrl == null || expectedRecipientUrl.length() == 0) {
      // A null or empty expected recipient always fails the check.
      logger.error("Recipient URL [{}] is not valid.", expectedRecipientUrl);
      return false;
    }

    try {
      String requestUrl = actualRecipientUrl;
      if (requestUrl == null || requestUrl.length() == 0) {
        logger.error("Request URL [{}] is not valid.", requestUrl);
        return false;
      }

      /*
       * Both URLs are converted into URL objects and checked whether they
       * match regarding the host and port.
       */
      URL urlReq = new URL(requestUrl);
      // The expected URL is parsed after the request URL, so a malformed value in either one ends
      // in the MalformedURLException branch.
      URL urlRec = new URL(expectedRecipientUrl);

      /* check for matching host and port */
      if (urlRec.getHost().equalsIgnoreCase(urlReq.getHost()) && getPortFromUrl(urlRec) == getPortFromUrl(urlReq)) {
        /* check for matching path */
        if (urlRec.getPath().equalsIgnoreCase(urlReq.getPath())) {
          // Paths are compared ignoring case, so "/SAML2/SP/ACS" matches "/saml2/sp/acs".
          if (logger.isDebugEnabled()) {
            logger.debug("Recipient URL [{}] matches Request URL [{}].", expectedRecipientUrl, requestUrl);
          }
          return true;
        } else if (urlRec.getPath().startsWith(ACS_URL)) {
          if (logger.isDebugEnabled()) {
            logger.debug("Recipient URL [{}] matches ACS endpoint URL [{}].",
              urlRec.getPath(), ACS_URL);
          }
          return true;
        } else {
          if (logger.isWarnEnabled()) {
            logger.warn("Recipient URL [{}] does not match Request URL [{}] or ACS endpoint URL [{}].",
              urlRec.getPath(), urlReq.getPath(), ACS_URL);
          }
          return false;
        }
      }
      // Reached only when host or port differ; control falls through to the final false.
      if (logger.isWarnEnabled()) {
        logger.warn("Recipient URL [{}] does not match Request URL [{}].", expectedRecipientUrl, requestUrl);
      }
    } catch (MalformedURLException e) {
      logger.error("Cannot verify recipient host.", e);
      return false;
    } catch (Exception e) {
      // Any other runtime failure while parsing or comparing is reported as a mismatch and never
      // propagates.
      logger.error("Cannot get request URL.", e);
      return false;
    }
    return false;
  }

  /**
   * Composes a new client context alias by a given session index as well as
   * the name identifiers of a local Service Provider and a trusted Identity
   * Provider. In order to compose the client context alias, a SHA1 hash value
   * of the concatenated name identifiers and session index is calculated.
   * This hash value is concatenated with a prefix defined by the constant
   * CLIENT_CONTEXT_ALIAS_PREFIX.
   * 
   * @param sessionIndex
   *          Session index retrieved from authentication statement
   * @param spName
   *          Name identifier of the local Service Provider
   * @param idpName
   *          Name identifier of the trusted Identity Provider
   * @return String containing the client context alias
   */
  public static String composeClientContextAlias(String sessionIndex, String spName, String idpName) {
    // With no session index no alias is produced, and callers receive null.
    if (sessionIndex == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    // A null spName or idpName is appended as the text "null", not rejected.
    sb.append(spName);
    sb.append(CLIENT_CONTEXT_ALIAS_DELIMITER);
    sb.append(idpName);
    sb.append(CLIENT_CONTEXT_ALIAS_DELIMITER);
    sb.append(sessionIndex);
    String rawAlias = sb.toString();
    byte[] sha1Bytes;
    try {
      sha1Bytes = SAML2Utils.calculateSha1Hash(rawAlias);
    } catch (SAML2Exception e) {
      // If hashing fails, the unhashed joined text is used, so the alias then holds the names and
      // session index in clear and has no fixed length.
      return CLIENT_CONTEXT_ALIAS_PREFIX + rawAlias;
    }
    // A SHA1 digest is 20 bytes, so a hex alias is the prefix plus 40 hex characters, 42
    // characters in all.
    String alias = CLIENT_CONTEXT_ALIAS_PREFIX + SAML2Utils.byteArrayToHEXString(sha1Bytes);
    return alias;
  }

}
