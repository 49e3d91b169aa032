/*
 * Checks replay protection of the consumed-assertion service taken from the shared services
 * manager. Assertions are told apart by ID together with issuer. Consuming the same pair twice
 * throws SAML2AlreadyConsumedException, and an entry whose expiry has passed no longer counts.
 * Each test uses its own IDs (A1, OLD, HOK), so entries left by one test do not meet another's.
 */
package com.sap.security.saml2.commons;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.security.saml2.commons.interfaces.services.ConsumedAssertionService;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.exceptions.SAML2AlreadyConsumedException;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;

/** Replay protection on the default (LJS) consumed-assertion storage. */
public class ConsumedAssertionServiceTest {

	/**
	 * Computed once when the class loads: one hour ahead of that moment.
	 */
	private static final Date IN_AN_HOUR = new Date(System.currentTimeMillis() + 3600000L);

	private static SAML2Assertion assertion(String id, String issuer) throws Exception {
		SAML2DataFactory factory = SAML2DataFactory.getInstance();
		// The assertion has no statements; only its ID and issuer matter to the service.
		return factory.createSAML2Assertion(id, new Date(), factory.createSAML2NameID(issuer),
				Collections.emptyList());
	}

	@Test
	public void sameAssertionFromSameIssuerIsConsumedOnlyOnce() throws Exception {
		ConsumedAssertionService service = SAML2CommonServicesManager.getInstance().getConsumedAssertionService();
		SAML2Assertion first = assertion("A1", "https://idp-one.test");
		assertFalse(service.isAlreadyConsumed(first));
		service.consume(first, IN_AN_HOUR);
		assertTrue(service.isAlreadyConsumed(first));
		try {
			// A newly built assertion with the same ID and issuer is still a replay, so entries
			// are matched by value, not by object.
			service.consume(assertion("A1", "https://idp-one.test"), IN_AN_HOUR);
			fail("replayed assertion accepted");
		} catch (SAML2AlreadyConsumedException expected) {
		}
		// The same ID from a different issuer is a different entry and is accepted.
		SAML2Assertion otherIssuer = assertion("A1", "https://idp-two.test");
		assertFalse(service.isAlreadyConsumed(otherIssuer));
		service.consume(otherIssuer, IN_AN_HOUR);
	}

	@Test
	public void expiredEntriesAreForgotten() throws Exception {
		ConsumedAssertionService service = SAML2CommonServicesManager.getInstance().getConsumedAssertionService();
		Date past = new Date(System.currentTimeMillis() - 1000L);
		// An expiry one second in the past is already over, so the entry does not count and
		// consuming again with a future expiry succeeds.
		service.consume(assertion("OLD", "https://idp-one.test"), past);
		assertFalse(service.isAlreadyConsumed(assertion("OLD", "https://idp-one.test")));
		service.consume(assertion("OLD", "https://idp-one.test"), IN_AN_HOUR);
	}

	@Test
	public void entryWithoutExpiryIsKeptAndRefusedOnReplay() throws Exception {
		ConsumedAssertionService service = SAML2CommonServicesManager.getInstance().getConsumedAssertionService();
		// A null expiry keeps the entry, and the repeat is refused.
		service.consume(assertion("HOK", "https://idp-one.test"), null);
		assertTrue(service.isAlreadyConsumed(assertion("HOK", "https://idp-one.test")));
		try {
			service.consume(assertion("HOK", "https://idp-one.test"), null);
			fail("replayed assertion accepted");
		} catch (SAML2AlreadyConsumedException expected) {
		}
	}
}
