/*
 * Exercises the artifact service directly, without any transport. An in-memory storage is
 * registered once for the class. Artifacts are issued for an issuer and a recipient, parsed back
 * from their string value and resolved to the stored token. The refusal test covers unknown
 * handles, swapped issuer or recipient, expiry and bad arguments, and checks each by its exact
 * exception class.
 */
package com.sap.security.saml2.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.security.saml2.InMemoryArtifactStorage;
import com.sap.security.saml2.commons.interfaces.services.ArtifactService;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.exceptions.SAML2ArtifactExpiredException;
import com.sap.security.saml2.lib.common.exceptions.SAML2ArtifactInvalidProviderException;
import com.sap.security.saml2.lib.common.exceptions.SAML2ArtifactMissingException;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issuing artifacts into a registered storage and resolving them back. */
public class ArtifactServiceTest {

	private static final String IDP = "https://idp.example.test";
	private static final String SP = "https://sp.example.test";
	private static ArtifactService service;

	@BeforeClass
	public static void registerStorage() throws Exception {
		// Registered on the singleton manager before the service is fetched, so issued tokens land
		// in this in-memory storage.
		SAML2CommonServicesManager.getInstance().registerArtifactStorage(new InMemoryArtifactStorage());
		service = SAML2CommonServicesManager.getInstance().getArtifactServiceInstance();
	}

	@Test
	public void issuedArtifactResolvesToItsToken() throws Exception {
		SAML2Artifact artifact = service.issueArtifact(2, 60, IDP, SP, "<samlp:Response/>");
		// The artifact is re-created from its string value, as a receiver would get it. Endpoint
		// index 2 must survive the encode/parse round trip.
		SAML2Artifact received = SAML2DataFactory.getInstance().createSAML2Artifact(artifact.getValue());
		assertEquals(2, received.getEndpointIndex());
		assertEquals("<samlp:Response/>", service.resolveArtifact(received, IDP, SP));
	}

	@Test
	public void refusals() throws Exception {
		SAML2Artifact unknown = SAML2DataFactory.getInstance().createSAML2Artifact(0, IDP, new byte[20]);
		expect(SAML2ArtifactMissingException.class, unknown, IDP, SP);
		// Issued by IDP for SP but resolved as if issued by SP, which gives an invalid-provider
		// refusal. The next line swaps the recipient instead.
		expect(SAML2ArtifactInvalidProviderException.class, service.issueArtifact(0, 60, IDP, SP, "t"), SP, SP);
		expect(SAML2ArtifactInvalidProviderException.class, service.issueArtifact(0, 60, IDP, SP, "t"), IDP, IDP);
		// One second of validity; the 1100 ms sleep puts the check just past expiry.
		SAML2Artifact shortLived = service.issueArtifact(0, 1, IDP, SP, "t");
		Thread.sleep(1100);
		expect(SAML2ArtifactExpiredException.class, shortLived, IDP, SP);
		try {
			// A validity of zero is refused; any SAML2Exception is accepted here, and no message
			// is checked.
			service.issueArtifact(0, 0, IDP, SP, "t");
			fail("non-positive validity accepted");
		} catch (SAML2Exception expected) {
		}
		try {
			service.issueArtifact(0, 60, "", SP, "t");
			fail("empty issuer accepted");
		} catch (SAML2Exception expected) {
			// An empty issuer counts as a missing argument, and the message prefix is checked.
			assertTrue(expected.getMessage().startsWith("Missing or empty arguments"));
		}
	}

	private static void expect(Class<? extends SAML2Exception> type, SAML2Artifact artifact, String issuer,
			String recipient) {
		try {
			service.resolveArtifact(artifact, issuer, recipient);
			fail("resolved: " + artifact.getValue());
		} catch (SAML2Exception e) {
			// assertEquals on the class requires the exact exception type; a subclass would fail.
			assertEquals(type, e.getClass());
		}
	}
}
