package com.sap.security.saml2.commons;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A principal updated by a new login equals its copy: equality and hash follow the fields, not how they were built. */
public class SAML2PrincipalTest {

	@Test
	public void principalAfterANewLoginEqualsItsCopy() {
		SAML2Principal first = new SAML2Principal("alice", "idp", "sp", "alice", null, null, null, null, "s-1",
				new AuthnContext("urn:password"), null, false);
		// Built from the first principal with a new session index and context, as after another
		// login.
		SAML2Principal again = new SAML2Principal(first, "s-2", new AuthnContext("urn:x509"));
		SAML2Principal copy = new SAML2Principal(again);
		// Hash is checked before equals, so a hash that ignores a changed field fails here.
		assertEquals(again.hashCode(), copy.hashCode());
		assertEquals(again, copy);
	}
}
