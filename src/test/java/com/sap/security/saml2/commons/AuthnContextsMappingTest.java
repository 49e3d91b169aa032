/*
 * Checks the two-way mapping of authentication context class URNs. They map to a
 * semicolon-separated string of short names and back, and, given a local SP, to the aliases
 * configured on it and back.
 */
package com.sap.security.saml2.commons;

import static org.junit.Assert.assertEquals;

import com.sap.security.saml2.cfg.custom.SAML2CfgAuthenticationContextCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2LocalSPCustomImpl;

import java.util.Arrays;

import org.junit.Test;

/** Authentication contexts: URNs to short names and back, names to configured aliases and back. */
public class AuthnContextsMappingTest {

	private static final String PASSWORD = "urn:oasis:names:tc:SAML:2.0:ac:classes:Password";
	private static final String KERBEROS = "urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos";

	@Test
	public void urnsToShortNamesAndBack() {
		// The unknown URN is dropped silently, and the remaining order is kept.
		assertEquals("password;kerberos", AuthnContextsMapping.buildAuthnContextString(
				Arrays.asList(PASSWORD, "urn:unknown", KERBEROS)));
		assertEquals(Arrays.asList(PASSWORD, KERBEROS),
				AuthnContextsMapping.parseAuthnContextString(";;PASSWORD; tlsclient;kerberos"));
	}

	@Test
	public void namesToConfiguredAliasesAndBack() {
		SAML2LocalSPCustomImpl sp = new SAML2LocalSPCustomImpl("https://sp.example.test", null, null);
		sp.addAuthenticationContext(new SAML2CfgAuthenticationContextCustomImpl(PASSWORD, "pwd", true, true, false, false));
		sp.addAuthenticationContext(new SAML2CfgAuthenticationContextCustomImpl(KERBEROS, null, true, true, false, false));
		// Kerberos is configured with a null alias and "x" is unknown, so both are left out and
		// only "pwd" remains.
		assertEquals("pwd", AuthnContextsMapping.buildAuthnContextString(sp, Arrays.asList(PASSWORD, KERBEROS, "x")));
		// " nothing" matches no alias and is dropped, while " pwd " is trimmed and mapped back to
		// the Password URN.
		assertEquals(Arrays.asList(PASSWORD), AuthnContextsMapping.parseAuthnContextString(sp, "pwd ; nothing"));
	}
}
