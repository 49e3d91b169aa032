/*
 * Checks that proxying data built from an original authentication request survives a round trip
 * through a flat string map of login module options, and how leniently that map is read back. The
 * first test builds a request with scoping, both flags and requested contexts, converts it to
 * options, builds a new object from them and compares each field; a bare request comes back with
 * false flags and null scoping and contexts. The second test fills the map by hand: the provider
 * is not read without "proxying", blank requester IDs are dropped, and an unparsable proxy count
 * or an absent indexed IdP entry is skipped rather than failing.
 */
package com.sap.security.saml2.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2IDPEntry;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2IDPList;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Scoping;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SAML2LMProxyingDataTest {

	/**
	 * One shared factory for the scoping, IdP list and IdP entry objects the tests assemble.
	 */
	private static final SAML2DataFactory DATA = SAML2DataFactory.getInstance();

	@Test
	public void originalRequestToLoginModuleOptionsAndBack() throws Exception {
		// The first entry carries a name and location and the second only a provider ID, so the
		// round trip must keep the second entry's absent name as null.
		SAML2IDPEntry first = DATA.createSAML2IDPEntry("idp1");
		first.setName("First");
		first.setLocation("https://idp1/sso");
		SAML2IDPList idpList = DATA.createSAML2IDPList();
		idpList.setIdPEntries(Arrays.asList(first, DATA.createSAML2IDPEntry("idp2")));
		idpList.setGetComplete("https://sp/idps");
		SAML2Scoping scoping = DATA.createSAML2Scoping();
		scoping.setIDPList(idpList);
		scoping.setProxyCount(2);
		scoping.setRequesterIDs(Arrays.asList("sp", "portal"));
		// The request ID "_orig1" is given here and read back as the original request ID.
		SAML2AuthRequest request = SAML2ProtocolFactory.getInstance().createAuthnRequest("_orig1", new Date());
		request.setScoping(scoping);
		request.setForceAuthn(true);
		request.setPassive(true);
		request.setRequestedAuthnContextClassRefs(Arrays.asList("urn:password", "urn:x509"));

		// The inner object turns provider and request into an option map, and the outer
		// constructor parses that map, so every later assertion covers both directions.
		SAML2LMProxyingData data = new SAML2LMProxyingData(new SAML2LMProxyingData("corporate", request).convertToLoginModuleOptions());
		// An object built from its own option map reports proxying, and both flags set on the
		// request come back true.
		assertTrue(data.isProxying() && data.isOriginalRequestForceAuthn() && data.isOriginalRequestIsPassive());
		assertEquals("corporate", data.getProvider());
		assertEquals("_orig1", data.getOriginalRequestID());
		assertEquals(Arrays.asList("urn:password", "urn:x509"), data.getOriginalRequestRequestedAuthnContexts());
		SAML2Scoping back = data.getOriginalRequestScoping();
		assertEquals(Integer.valueOf(2), back.getProxyCount());
		assertEquals(Arrays.asList("sp", "portal"), back.getRequesterIDs());
		assertEquals("https://sp/idps", back.getIDPList().getGetComplete());
		List<SAML2IDPEntry> entries = back.getIDPList().getIdPEntries();
		// Five values are compared as one list, which also checks that entry order is kept: idp1
		// with its name and location first, then idp2 with a null name.
		assertEquals(Arrays.asList("idp1", "First", "https://idp1/sso", "idp2", null), Arrays.asList(entries.get(0).getProviderID(),
				entries.get(0).getName(), entries.get(0).getLocation(), entries.get(1).getProviderID(), entries.get(1).getName()));
		// The size check rules out extra entries beyond the two that were sent.
		assertEquals(2, entries.size());

		// without Scoping and flags: none comes back
		data = new SAML2LMProxyingData(new SAML2LMProxyingData("idp", SAML2ProtocolFactory.getInstance().createAuthnRequest("_o2", new Date()))
				.convertToLoginModuleOptions());
		// Flags never set on the request read back as false, not as missing.
		assertTrue(data.isProxying() && !data.isOriginalRequestForceAuthn() && !data.isOriginalRequestIsPassive());
		assertNull(data.getOriginalRequestScoping());
		assertNull(data.getOriginalRequestRequestedAuthnContexts());
	}

	@Test
	public void optionsAreReadOnlyWhenProxyingAndLeniently() {
		// Login module options are plain strings, so every value below is text that the reader
		// must parse.
		Map<String, String> options = new HashMap<String, String>();
		options.put("provider", "idp");
		// With only "provider" present and no "proxying" key, the provider reads as null: the
		// options are ignored unless proxying is set.
		assertNull(new SAML2LMProxyingData(options).getProvider());
		options.put("proxying", "true");
		// Semicolon-separated IDs; the blank piece and the empty piece after the trailing
		// semicolon are dropped, leaving [a, b].
		options.put("original_request_requester_ids", "a; ;b;");
		// "many" is not a number, and the reader yields a null proxy count instead of throwing.
		options.put("original_request_proxy_count", "many");
		// The size says 3 but only keys 1 and 3 are set, so entry 2 is skipped; the list holds
		// idp1 and idp3, with idp3 at position 1.
		options.put("original_request_idp_list_size", "3");
		options.put("original_request_idp_list_providerid1", "idp1");
		options.put("original_request_idp_list_providerid3", "idp3");

		SAML2Scoping scoping = new SAML2LMProxyingData(options).getOriginalRequestScoping();
		assertEquals(Arrays.asList("a", "b"), scoping.getRequesterIDs());
		assertNull(scoping.getProxyCount());
		assertEquals("idp3", scoping.getIDPList().getIdPEntries().get(1).getProviderID());
		assertEquals(2, scoping.getIDPList().getIdPEntries().size());

		// With the list size unreadable, no requester IDs and the proxy count still "many",
		// nothing usable is left and the whole scoping comes back null.
		options.put("original_request_idp_list_size", "x");
		options.remove("original_request_requester_ids");
		assertNull(new SAML2LMProxyingData(options).getOriginalRequestScoping());
	}
}
