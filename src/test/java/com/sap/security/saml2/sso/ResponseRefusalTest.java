/*
 * Calls the SP's validateResponse with IdP responses that are each broken in one way and expects a
 * LoginException for every one. Responses come from the fixture: response() runs a fresh
 * AuthnRequest round trip, the test edits the first assertion or the trust entries' options, and
 * posted() yields the XML the SP would read from the form. The last test inserts a foreign
 * condition by hand and signs the assertion itself, so only the condition can cause the refusal.
 */
package com.sap.security.saml2.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import com.sap.security.saml2.TestConfig;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.lib.common.SAML2XMLUtil;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.security.saml2.lib.xmlsecurity.SAML2XMLSignatureHelper;

import java.util.Collections;
import java.util.Date;

import javax.security.auth.login.LoginException;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The SP refuses responses whose signature, audience, validity, recipient, InResponseTo or freshness is wrong. */
public class ResponseRefusalTest extends SSOFixture {

	/**
	 * One hour earlier (3600 * 1000L = 3,600,000 ms), fixed once when the class loads; it is used
	 * as a NotOnOrAfter that has already passed.
	 */
	private static final Date PAST = new Date(System.currentTimeMillis() - 3600 * 1000L);

	private void assertRefused(String xml, String requestId, String recipient) {
		// Every refusal here is expected as a LoginException, with the given request ID and
		// recipient passed through unchanged.
		assertThrows(LoginException.class, () -> SP_API.validateResponse(sp, xml, requestId, recipient));
	}

	/** An IdP response whose assertion the test changes; the IdP signs it again when it is posted. */
	private SAML2Assertion assertionOf(SAML2Response response) {
		// Assumes the response holds at least one assertion and edits the first.
		return response.getAssertions().get(0);
	}

	@Test
	public void badOrMissingSignatureIsRefused() throws Exception {
		// Changing the name ID after signing must make signature verification fail.
		assertRefused(posted(response()).replace(">alice<", ">mallory<"), null, TestConfig.SP_ACS_URL);

		// The IdP stops signing the response while the SP still keeps its own setting for
		// requiring signed responses.
		trustedSP.setToSignAuthnResponses(SignatureOption.NEVER);
		assertRefused(posted(response()), null, TestConfig.SP_ACS_URL);
		// Now neither the response nor the assertion is signed; refusal is still expected even
		// though the SP no longer requires a signed response.
		trustedIdP.setToRequireSignedAuthnResponses(SignatureOption.NEVER);
		trustedSP.setToSignAssertions(SignatureOption.NEVER);
		assertRefused(posted(response()), null, TestConfig.SP_ACS_URL);
	}

	@Test
	public void wrongAudienceIsRefused() throws Exception {
		SAML2Response response = response();
		assertionOf(response).setConditionsAudienceRestriction(Collections.singletonList("https://other.example.test"));
		assertRefused(posted(response), null, TestConfig.SP_ACS_URL);
	}

	@Test
	public void expiredConditionsOrSubjectConfirmationAreRefused() throws Exception {
		SAML2Response expired = response();
		assertionOf(expired).setConditionsNotOnOrAfter(PAST);
		assertRefused(posted(expired), null, TestConfig.SP_ACS_URL);

		SAML2Response staleConfirmation = response();
		// Only the first subject confirmation's NotOnOrAfter moves into the past, while the
		// Conditions stay valid.
		assertionOf(staleConfirmation).getSubjectConfirmations().get(0).getSubjectConfirmationData().setNotOnOrAfter(PAST);
		assertRefused(posted(staleConfirmation), null, TestConfig.SP_ACS_URL);
	}

	@Test
	public void wrongRecipientOrInResponseToIsRefused() throws Exception {
		// The response is correct, but the SP is told it arrived at another endpoint.
		assertRefused(posted(response()), null, "https://other.example.test/acs");
		// A non-null expected request ID that differs from the response's InResponseTo must fail.
		assertRefused(posted(response()), "_another_request", TestConfig.SP_ACS_URL);

		SAML2Response wrongRecipient = response();
		assertionOf(wrongRecipient).getSubjectConfirmations().get(0).getSubjectConfirmationData().setRecipient("https://other.example.test/acs");
		assertRefused(posted(wrongRecipient), null, TestConfig.SP_ACS_URL);
	}

	@Test
	public void replayedAssertionIsRefused() throws Exception {
		String xml = posted(response());
		// The first validation of this XML succeeds, so the refusal on the next line can only come
		// from its reuse.
		assertNotNull(SP_API.validateResponse(sp, xml, null, TestConfig.SP_ACS_URL));
		assertRefused(xml, null, TestConfig.SP_ACS_URL);
	}

	@Test
	public void unknownConditionIsRefused() throws Exception {
		// All signing is turned off, so the posted XML has no signature that the edit below would
		// break.
		trustedSP.setToSignAuthnResponses(SignatureOption.NEVER);
		trustedIdP.setToRequireSignedAuthnResponses(SignatureOption.NEVER);
		trustedSP.setToSignAssertions(SignatureOption.NEVER);
		Document doc = SAML2XMLUtil.parse(posted(response()).replace("</saml:Conditions>",
				"<saml:Condition xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:acme=\"urn:acme\""
						+ " xsi:type=\"acme:GeoFence\"/></saml:Conditions>"));
		// The assertion is a direct child of the Response root in the assertion namespace.
		Element assertion = SAML2XMLUtil.child(doc.getDocumentElement(), SAML2XMLUtil.NS_ASSERTION, "Assertion");
		// The edited assertion is signed afresh with the IdP key. This gives the SP a valid
		// assertion signature, so the only remaining fault is the unknown condition.
		SAML2XMLSignatureHelper.sign(assertion, TestConfig.key("idp"), TestConfig.cert("idp"), null);
		String xml = SAML2XMLUtil.toXML(doc.getDocumentElement());
		LoginException e = assertThrows(LoginException.class, () -> SP_API.validateResponse(sp, xml, null, TestConfig.SP_ACS_URL));
		// The exact message shows that the refusal came from the condition check, not from the
		// signature.
		assertEquals("SAML2Assertion contains unknown condition(s).", e.getMessage());
	}
}
