/*
 * Tests the artifact binding end to end, from an IdP that issues an SSO Response to an SP that
 * resolves it. The IdP configuration builds the Response and stores it under an artifact through
 * the common artifact service. The SP configuration then resolves that artifact over SOAP against
 * a resolution server started on the local machine and reads the principal name. Before each test
 * a fresh server is started and its URL is registered as the trusted IdP's SOAP endpoint with
 * index 0; after each test the server is stopped. The refusal cases pass or fail on the text of
 * the thrown SAML2Exception or its cause.
 */
package com.sap.security.saml2.artifact;

import static com.sap.security.saml2.TestConfig.IDP_NAME;
import static com.sap.security.saml2.TestConfig.SP_ACS_URL;
import static com.sap.security.saml2.TestConfig.SP_NAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.security.saml2.InMemoryArtifactStorage;
import com.sap.security.saml2.TestConfig;
import com.sap.security.saml2.cfg.custom.SAML2EndpointCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2IdPConfigurationCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2SPConfigurationCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2TrustedIdPCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2TrustedSPCustomImpl;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.util.SAML2CfgServicesManager;
import com.sap.security.saml2.commons.SAML2CommonServicesManager;
import com.sap.security.saml2.idp.api.AssertionData;
import com.sap.security.saml2.idp.api.SAML2IdPAPI;
import com.sap.security.saml2.lib.bindings.SAML2ArtifactResolutionServer;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2IDGenerator;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;
import com.sap.security.saml2.sp.sso.SAML2Authentication;

import java.net.URL;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The SP resolves an artifact over SOAP at the IdP's artifact resolution service and validates the Response. */
public class ArtifactResolutionTest {

	/**
	 * JUnit 4 creates a new instance for each test method, so these configurations are rebuilt for
	 * every test. A change made by one test, such as the signing option, does not reach the next.
	 * spConfig and idpConfig hold the trusted partner objects built on the lines above, which is
	 * why endpoints added to trustedIdP later are seen by spConfig.
	 */
	private SAML2TrustedSPCustomImpl trustedSP = TestConfig.trustedSP();
	private SAML2IdPConfigurationCustomImpl idpConfig = TestConfig.idpConfig(trustedSP);
	private SAML2TrustedIdPCustomImpl trustedIdP = TestConfig.trustedIdP();
	private SAML2SPConfigurationCustomImpl spConfig = TestConfig.spConfig(trustedIdP);
	private SAML2EndpointCustomImpl endpoint;
	private SAML2ArtifactResolutionServer server;

	@Before
	public void startIdP() throws Exception {
		// server.start() returns the bound address, and its string form becomes the endpoint
		// location. The third constructor argument is the endpoint index, which must match the
		// index that issueResponse writes into the artifact.
		server = new SAML2ArtifactResolutionServer(idpConfig, new InMemoryArtifactStorage());
		endpoint = new SAML2EndpointCustomImpl(SAML2Binding.SOAP_BINDING, server.start().toString(), 0);
		// The SP chooses the resolution endpoint by the index carried inside the artifact; an
		// index with no endpoint is refused with "index N does not exist".
		trustedIdP.addArtifactResolutionEndpoint(endpoint);
	}

	@After
	public void stopIdP() {
		server.stop();
	}

	/** The IdP issues an SSO Response and stores it under an artifact for the SP. */
	private String issueResponse(int endpointIndex) throws Exception {
		String xml = SAML2IdPAPI.getInstance().createSSOResponse(idpConfig, SP_NAME, new AssertionData("alice"))
				.getXMLRepresentation();
		// The artifact value returned here is what a browser would deliver to the SP.
		return issue(endpointIndex, xml);
	}

	private static String issue(int endpointIndex, String xml) throws SAML2Exception {
		// The 60 is the validity period in seconds; in ArtifactServiceTest a value of 1 has
		// expired after a 1.1 second wait.
		return SAML2CommonServicesManager.getInstance().getArtifactServiceInstance()
				.issueArtifact(endpointIndex, 60, IDP_NAME, SP_NAME, xml).getValue();
	}

	private String validate(String artifact) throws Exception {
		// Resolves the artifact for the SP's ACS URL and returns only the principal name, so a
		// success shows up as "alice".
		return SAML2Authentication.getInstance().validateArtifact(spConfig, artifact, null, SP_ACS_URL).getName();
	}

	private void refused(String artifact, String expectedText) throws Exception {
		try {
			validate(artifact);
			fail("artifact accepted");
		} catch (SAML2Exception e) {
			// String.valueOf guards against a null message, and the cause is appended as its
			// string form ("null" when absent). The expected text may therefore sit in either the
			// exception or its cause.
			String text = String.valueOf(e.getMessage()) + e.getCause();
			assertTrue(text, text.contains(expectedText));
		}
	}

	@Test
	public void resolvesArtifactToPrincipal() throws Exception {
		assertEquals("alice", validate(issueResponse(0)));
	}

	@Test
	public void sendsBasicAuthentication() throws Exception {
		// Once credentials are set on the server, the plain validate call sends none and gets HTTP
		// 401. The credential overload of validateArtifact is then given a newly issued artifact.
		server.setBasicAuthentication("sp-user", "secret".toCharArray());
		refused(issueResponse(0), "401");
		assertEquals("alice", SAML2Authentication.getInstance().validateArtifact(spConfig, issueResponse(0), null,
				SP_ACS_URL, "sp-user", "secret".toCharArray()).getName());
	}

	@Test
	public void resolvesThroughNamedDestination() throws Exception {
		SAML2CfgServicesManager.getInstance().getHTTPDestinationServiceInstance()
				.registerDestination("idp-ars", server.getURL());
		// The location is deliberately unreachable, so resolution through index 1 can only succeed
		// if the named destination's URL is used instead of the location.
		SAML2EndpointCustomImpl named = new SAML2EndpointCustomImpl(SAML2Binding.SOAP_BINDING, "http://127.0.0.1:9/none", 1);
		named.setDestinationName("idp-ars");
		trustedIdP.addArtifactResolutionEndpoint(named);
		try {
			assertEquals("alice", validate(issueResponse(1)));
		} finally {
			// Unregistered in finally because the destination service comes from a shared manager
			// instance and would otherwise outlive this test.
			SAML2CfgServicesManager.getInstance().getHTTPDestinationServiceInstance().unregisterDestination("idp-ars");
		}
	}

	@Test
	public void refusesUnknownSourceOrEndpoint() throws Exception {
		// This artifact names a provider that is not a trusted IdP of the SP. It is refused before
		// any request is sent.
		String foreign = SAML2DataFactory.getInstance().createSAML2Artifact(0, "https://other.example.test", new byte[20])
				.getValue();
		refused(foreign, "Cannot find trusted provider");
		// The artifact itself is valid, but index 7 has no resolution endpoint on the trusted IdP.
		refused(issueResponse(7), "index 7 does not exist");
	}

	@Test
	public void refusesUnsignedArtifactResponse() throws Exception {
		// trustedSP is the IdP's view of the SP. NEVER makes the IdP send its ArtifactResponse
		// unsigned, and the SP refuses it.
		trustedSP.setToSignArtifactResolutionMessages(SignatureOption.NEVER);
		refused(issueResponse(0), "artifact response message is not signed");
	}

	@Test
	public void refusesErrorStatusForUnknownArtifact() throws Exception {
		// This artifact has the right source but a handle that was never stored. The IdP answers
		// with a Requester status, which the SP turns into an exception.
		String unknown = SAML2DataFactory.getInstance().createSAML2Artifact(0, IDP_NAME, new byte[20]).getValue();
		refused(unknown, "status:Requester");
	}

	@Test
	public void refusesMessageThatIsNotResponse() throws Exception {
		SAML2AuthRequest request = SAML2ProtocolFactory.getInstance().createAuthnRequest(SAML2IDGenerator.generateID(), new Date());
		// The issuer is set to the IdP name so that only the message type differs from a valid
		// case; the stored XML is an AuthnRequest, not a Response.
		request.setIssuer(SAML2DataFactory.getInstance().createSAML2NameID(IDP_NAME));
		refused(issue(0, request.generate()), "is not SAML2 (authentication) Response");
	}
}
