package com.sap.security.saml2.commons;

import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgAuthenticationContext;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class containing methods for authentication context mapping
 */
public class AuthnContextsMapping {

    /**
     * Shared by both the short-name and the alias formats, so an alias or short name must not
     * contain it.
     */
    private static final String AUTHN_CONTEXT_SEPARATOR = ";";

    private final static Logger logger = LoggerFactory.getLogger(AuthnContextsMapping.class);

    public final static String AUTHNCONTEXT_PASSWORD_SHORTNAME = "password";
    public final static String AUTHNCONTEXT_PASSWORDPROTECTED_SHORTNAME = "passwordprotected";
    public final static String AUTHNCONTEXT_KERBEROS_SHORTNAME = "kerberos";
    public final static String AUTHNCONTEXT_TLSCLIENT_SHORTNAME = "tlsclient";

    /**
     * Converts a list of authentication context URNs to the internal short names format
     *
     * @param authnContextNames
     *            The list of authentication context URNs
     *
     * @return The string containing the internal authn contexts names separated with ;,
     * in the order in which they are contained in the authn context list
     */
    public static String buildAuthnContextString(final List<String> authnContextNames) {

        String authnContexts = "";

        // Only the four listed URNs are mapped; any other URN is skipped without a warning. URNs
        // are matched case-sensitively.
        for (String context : authnContextNames) {
            if (context.equals("urn:oasis:names:tc:SAML:2.0:ac:classes:Password")) {
                authnContexts += AUTHNCONTEXT_PASSWORD_SHORTNAME + AUTHN_CONTEXT_SEPARATOR;
            } else if (context.equals("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport")) {
                authnContexts += AUTHNCONTEXT_PASSWORDPROTECTED_SHORTNAME + AUTHN_CONTEXT_SEPARATOR;
            } else if (context.equals("urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos")) {
                authnContexts += AUTHNCONTEXT_KERBEROS_SHORTNAME + AUTHN_CONTEXT_SEPARATOR;
            } else if (context.equals("urn:oasis:names:tc:SAML:2.0:ac:classes:TLSClient")) {
                authnContexts += AUTHNCONTEXT_TLSCLIENT_SHORTNAME + AUTHN_CONTEXT_SEPARATOR;
            }
        }

        // Drops the trailing separator left by the loop; for Password and Kerberos the result is
        // "password;kerberos". An empty or all-unknown list gives "".
        if (authnContexts.length() != 0 && authnContexts.endsWith(AUTHN_CONTEXT_SEPARATOR)) {
            authnContexts = authnContexts.substring(0, authnContexts.length() - 1);
        }

        return authnContexts;
    }

    /**
     * Parses a string containing a list of authentication contexts in an
     * internal short names format to the list of authentication context URNs
     * 
     * @param authnContextsString
     */
    public static List<String> parseAuthnContextString(final String authnContextsString) {

        List<String> authnContexts = new ArrayList<String>();

        // StringTokenizer treats consecutive separators as one and yields no empty tokens, so
        // ";;password;" yields only the Password URN.
        StringTokenizer st = new StringTokenizer(authnContextsString, AUTHN_CONTEXT_SEPARATOR);
        while (st.hasMoreTokens()) {
            // Tokens are not trimmed, so " password" matches nothing and is dropped; matching
            // itself ignores case.
            String authnContextShortName = st.nextToken();
            if (AUTHNCONTEXT_PASSWORD_SHORTNAME.equalsIgnoreCase(authnContextShortName)) {
                authnContexts.add("urn:oasis:names:tc:SAML:2.0:ac:classes:Password");
            } else if (AUTHNCONTEXT_PASSWORDPROTECTED_SHORTNAME.equalsIgnoreCase(authnContextShortName)) {
                authnContexts.add("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
            } else if (AUTHNCONTEXT_KERBEROS_SHORTNAME.equalsIgnoreCase(authnContextShortName)) {
                authnContexts.add("urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos");
            } else if (AUTHNCONTEXT_TLSCLIENT_SHORTNAME.equalsIgnoreCase(authnContextShortName)) {
                authnContexts.add("urn:oasis:names:tc:SAML:2.0:ac:classes:TLSClient");
            }
        }

        return authnContexts;
    }

    /**
     * Method converting a list of authentication context names to a string containing list of authentication context
     * aliases
     * 
     * @param localProviderConfig
     *            The provider configuration where the authentication contexts should be resolved
     * @param authnContextNames
     *            The list of authentication context names as defined in the local provider configuration
     * @return The list of authentication context aliases separated by AUTHN_CONTEXT_SEPARATOR
     */
    public static String buildAuthnContextString(final SAML2LocalProvider localProviderConfig,
            final List<String> authnContextNames) {
        StringBuilder builder = new StringBuilder();
        // Counts aliases written so far so the separator goes only between entries, never before
        // the first or after the last.
        int i = 0;
        for (String authnContextName : authnContextNames) {
            SAML2CfgAuthenticationContext authnContext = localProviderConfig
                    .getAuthenticationContextByName(authnContextName);
            if (authnContext != null) {
                String authnContextAlias = authnContext.getAlias();
                // Contexts with a missing or empty alias are logged and skipped, so the output can
                // hold fewer entries than the input.
                if (authnContextAlias != null && authnContextAlias.length() > 0) {
                    if (i > 0) {
                        builder.append(AUTHN_CONTEXT_SEPARATOR);
                    }
                    builder.append(authnContextAlias);
                    i++;
                } else {
                    if (logger.isWarnEnabled()) {
                        logger
                                .warn("The authentication context configuration: {} does not have an alias.",
                                        authnContext);
                    }
                }
            } else {
                if (logger.isWarnEnabled()) {
                    logger.warn("There is not configuration for authentication context with name: {}", authnContextName);
                }
            }
        }
        return builder.toString();
    }

    /**
     * Method converting a string containing a list of authentication context aliases to a list of authentication context
     * names
     * 
     * @param localProviderConfig
     *            The provider configuration where the authentication contexts aliases should be resolved
     * @param authnContextsString
     *            The string containing a list of authentication context aliases separated by AUTHN_CONTEXT_SEPARATOR
     * @return The list of authentication context names
     */
    public static List<String> parseAuthnContextString(final SAML2LocalProvider localProviderConfig,
            final String authnContextsString) {
        List<String> result = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(authnContextsString, AUTHN_CONTEXT_SEPARATOR);
        while (st.hasMoreTokens()) {
            // Tokens are trimmed here, unlike the short-name parser, so "a; b" resolves both
            // aliases.
            String authnContextAlias = st.nextToken().trim();
            SAML2CfgAuthenticationContext authnContext = localProviderConfig
                    .getAuthenticationContextByAlias(authnContextAlias);
            if (authnContext != null) {
                String authnContextName = authnContext.getName();
                // Only non-empty names are returned; unresolved aliases and nameless
                // configurations are logged and skipped.
                if (authnContextName != null && authnContextName.length() > 0) {
                    result.add(authnContextName);
                } else {
                    if (logger.isWarnEnabled()) {
                        logger.warn("The authentication context configuration: {} does not have a name.", authnContext);
                    }
                }
            } else {
                if (logger.isWarnEnabled()) {
                    logger
                            .warn("There is not configuration for authentication context with alias: {}",
                                    authnContextAlias);
                }
            }
        }
        return result;
    }

    /**
     * Converts a list of authentication context URNs to the internal short names format
     * 
     * @param authnContextNames
     *            The authentication context URNs
     * 
     * @return The string containing the internal authn contexts names separated with ;,
     * in the order in which they are contained in the authn context list
     */
    public String generateAuthnContextsString(final String[] authnContextNames) {

        String authnContexts = "";

        for (String context : authnContextNames) {
            if (context.equals("urn:oasis:names:tc:SAML:2.0:ac:classes:Password")) {
                authnContexts += AUTHNCONTEXT_PASSWORD_SHORTNAME + AUTHN_CONTEXT_SEPARATOR;
            } else if (context.equals("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport")) {
                authnContexts += AUTHNCONTEXT_PASSWORDPROTECTED_SHORTNAME + AUTHN_CONTEXT_SEPARATOR;
            } else if (context.equals("urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos")) {
                authnContexts += AUTHNCONTEXT_KERBEROS_SHORTNAME + AUTHN_CONTEXT_SEPARATOR;
            } else
                if (context.equals("urn:oasis:names:tc:SAML:2.0:ac:classes:TLSClient")) {
                authnContexts += AUTHNCONTEXT_TLSCLIENT_SHORTNAME + AUTHN_CONTEXT_SEPARATOR;
            }
        }

        if (authnContexts.length() != 0 && authnContexts.endsWith(AUTHN_CONTEXT_SEPARATOR)) {
            authnContexts = authnContexts.substring(0, authnContexts.length() - 1);
        }

        return authnContexts;
    }

    /**
     * Parses a string containing a list of authentication contexts in an
     * internal short names format to the list of authentication context URNs
     * 
     * @param authnContextsString
     */
    public List<String> parseAuthnContextsString(final String authnContextsString) {

        List<String> authnContexts = new ArrayList<String>();

        StringTokenizer st = new StringTokenizer(authnContextsString, AUTHN_CONTEXT_SEPARATOR);
        while (st.hasMoreTokens()) {
            String authnContextShortName = st.nextToken();
            if (AUTHNCONTEXT_PASSWORD_SHORTNAME.equalsIgnoreCase(authnContextShortName)) {
                authnContexts.add("urn:oasis:names:tc:SAML:2.0:ac:classes:Password");
            } else if (AUTHNCONTEXT_PASSWORDPROTECTED_SHORTNAME.equalsIgnoreCase(authnContextShortName)) {
                authnContexts.add("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
            } else if (AUTHNCONTEXT_KERBEROS_SHORTNAME.equalsIgnoreCase(authnContextShortName)) {
                authnContexts.add("urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos");
            } else if (AUTHNCONTEXT_TLSCLIENT_SHORTNAME.equalsIgnoreCase(authnContextShortName)) {
                authnContexts.add("urn:oasis:names:tc:SAML:2.0:ac:classes:TLSClient");
            }
        }

        return authnContexts;
    }

}
