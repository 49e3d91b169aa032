// Stand-in for the token library's unknown condition: a condition of an assertion this library does not know.
package com.sap.security.saml2.lib.interfaces.assertions;

/** A condition element other than AudienceRestriction, OneTimeUse and ProxyRestriction. */
public interface SAML2NonStandardDefinedCondition {
}
