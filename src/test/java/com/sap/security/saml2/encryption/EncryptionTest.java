/*
 * Round-trips SSO responses from the IdP API to the SP API under every encryption option and
 * algorithm. respond sets what the trusted SP entry tells the IdP to encrypt and what the trusted
 * IdP entry tells the SP to require, then issues a response for "alice" with two mail values;
 * login validates that XML at the SP. Tests check which encrypted elements appear, that decryption
 * yields the same principal, that the assertion is signed before it is encrypted, that a missing
 * key or algorithm is a configuration error, and that a response encrypted less than required is
 * refused.
 */
package com.sap.security.saml2.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sap.security.saml2.TestConfig;
import com.sap.security.saml2.cfg.custom.SAML2IdPConfigurationCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2TrustedIdPCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2TrustedSPCustomImpl;
import com.sap.security.saml2.cfg.enums.EncryptionAlgorithm;
import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.commons.Attribute;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.idp.api.AssertionData;
import com.sap.security.saml2.idp.api.SAML2IdPAPI;
import com.sap.security.saml2.lib.common.SAML2XMLUtil;
import com.sap.security.saml2.lib.common.exceptions.SAML2ErrorResponseException;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;
import com.sap.security.saml2.sp.sso.SAML2Authentication;

import java.util.Arrays;
import java.util.Collections;

import javax.security.auth.login.LoginException;

import org.junit.Test;
import org.w3c.dom.Element;

/** The IdP encrypts the assertion, the subject's name ID or the attributes as the SP asks; the SP decrypts them with its key. */
public class EncryptionTest {

	private static final SAML2IdPAPI IDP_API = SAML2IdPAPI.getInstance();
	private static final SAML2Authentication SP_API = SAML2Authentication.getInstance();
	/**
	 * The key transport algorithm URI from the XML Encryption standard, which every encrypted
	 * response is expected to name next to the data algorithm.
	 */
	private static final String RSA_OAEP = "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p";

	/**
	 * JUnit builds a new instance for each test method, so these settings start fresh in every
	 * test.
	 */
	private final SAML2TrustedIdPCustomImpl trustedIdP = TestConfig.trustedIdP();
	private final SAML2TrustedSPCustomImpl trustedSP = TestConfig.trustedSP();
	/**
	 * The IdP configuration wraps trustedSP, so later setters on trustedSP change the responses it
	 * issues.
	 */
	private final SAML2IdPConfigurationCustomImpl idp = TestConfig.idpConfig(trustedSP);

	/** The response XML the IdP issues when encrypting {@code sent}, for an SP that requires {@code required}. */
	private String respond(EncryptionOption sent, EncryptionOption required) throws Exception {
		// A null option on either side means nothing is encrypted or nothing is required.
		trustedSP.setAuthnResponseElementsToEncrypt(sent);
		trustedIdP.setRequiredEncryptedAuthnResponseElements(required);
		return IDP_API.createSSOResponse(idp, TestConfig.SP_NAME, data()).getXMLRepresentation();
	}

	private SAML2Principal login(String responseXml) throws Exception {
		// A new SP configuration is built around trustedIdP on each call, so its current
		// required-encryption setting applies.
		return SP_API.validateResponse(TestConfig.spConfig(trustedIdP), responseXml, null, TestConfig.SP_ACS_URL);
	}

	private static AssertionData data() {
		AssertionData data = new AssertionData("alice");
		// Two values let assertAlice check both the order and the count of the decrypted values.
		data.setAttributes(Collections.singletonMap("mail", Arrays.asList("a@x.test", "b@x.test")));
		return data;
	}

	private static void assertAlice(SAML2Principal principal) {
		assertEquals("alice", principal.getNameId());
		assertEquals(TestConfig.IDP_NAME, principal.getIdPName());
		// Only the first attribute is read, since the data carries exactly one.
		Attribute mail = principal.getAttributes().iterator().next();
		assertEquals("mail", mail.getName());
		assertArrayEquals(new String[] { "a@x.test", "b@x.test" }, mail.getValues());
	}

	/** The first saml:localName element of the XML, as a standalone XML string. */
	private static String element(String xml, String localName) throws Exception {
		// Parses the XML, takes the first element in the SAML assertion namespace with that local
		// name, and serializes it alone, e.g. the EncryptedAssertion out of a whole response.
		return SAML2XMLUtil.toXML((Element) SAML2XMLUtil.parse(xml).getElementsByTagNameNS(SAML2XMLUtil.NS_ASSERTION, localName).item(0));
	}

	@Test
	public void eachOptionEncryptsItsPartsAndTheSPGetsTheSamePrincipal() throws Exception {
		// Baseline without any encryption, before the loops change the algorithm.
		assertAlice(login(respond(null, null)));
		for (EncryptionAlgorithm algorithm : EncryptionAlgorithm.values()) {
			trustedSP.setEncryptionAlgorithm(algorithm);
			for (EncryptionOption option : EncryptionOption.values()) {
				// Sending and requiring the same option lets the login below succeed.
				String xml = respond(option, option);
				boolean whole = option == EncryptionOption.WHOLE_ASSERTION;
				// Expected parts follow from the option name: SUBJECT_NAME_ID_AND_ATTRIBUTES
				// starts with SUBJECT_NAME_ID and ends with ATTRIBUTES, so both are true;
				// ATTRIBUTES sets only the attributes flag; WHOLE_ASSERTION sets both.
				boolean nameID = whole || option.name().startsWith("SUBJECT_NAME_ID");
				boolean attributes = whole || option.name().endsWith("ATTRIBUTES");
				String what = algorithm + "/" + option + ": " + xml;
				assertEquals(what, whole, xml.contains(":EncryptedAssertion"));
				// Under whole-assertion encryption the separate encrypted name ID and attribute
				// elements sit inside the ciphertext, so they are expected only for the other
				// options.
				assertEquals(what, nameID && !whole, xml.contains(":EncryptedID"));
				assertEquals(what, attributes && !whole, xml.contains(":EncryptedAttribute"));
				// The missing plaintext "alice" and mail value prove the encryption hid them.
				assertEquals(what, nameID, !xml.contains(">alice<"));
				assertEquals(what, attributes, !xml.contains("a@x.test"));
				// The chosen data algorithm and RSA-OAEP key transport must both be named in the
				// XML.
				assertTrue(what, xml.contains(algorithm.getName()) && xml.contains(RSA_OAEP));
				assertAlice(login(xml));
			}
		}
	}

	@Test
	public void theAssertionIsSignedBeforeItIsEncrypted() throws Exception {
		// Nothing is required on the SP side, so the assertion is decrypted by hand with the SP
		// key.
		String xml = respond(EncryptionOption.WHOLE_ASSERTION, null);
		SAML2Assertion assertion = SP_API.parseSAML2Response(xml).getEncryptedAssertions().get(0).decrypt(TestConfig.key("sp"));
		assertTrue(assertion.isSigned());
		// A signature that validates inside the decrypted assertion shows that signing happened
		// before encryption.
		assertion.validateSignature(TestConfig.cert("idp"));
		assertEquals("alice", assertion.getSubjectNameID().getName());
	}

	@Test
	public void missingPublicKeyOrAlgorithmIsAConfigurationError() throws Exception {
		// The four-argument createSSOResponse needs a real AuthnRequest, obtained by building the
		// SP's request URL and validating it at the IdP.
		SAML2AuthRequest request = IDP_API.validateAuthnRequestUrl(idp, SP_API.createSSORequestUrl(
				TestConfig.spConfig(trustedIdP), TestConfig.IDP_NAME, null, TestConfig.SP_ACS_URL)).getSaml2AuthnRequest();
		// Pass 0 removes the public key but keeps AES128; pass 1 keeps the key but removes the
		// algorithm.
		for (int missing = 0; missing < 2; missing++) {
			trustedSP.setPublicKeyForEncryption(missing == 0 ? null : TestConfig.cert("sp").getPublicKey());
			trustedSP.setEncryptionAlgorithm(missing == 0 ? EncryptionAlgorithm.AES128 : null);
			for (EncryptionOption option : EncryptionOption.values()) {
				trustedSP.setAuthnResponseElementsToEncrypt(option);
				if (option == EncryptionOption.WHOLE_ASSERTION) { // SSOService answers the request with an error response
					SAML2ErrorResponseException e = assertThrows(SAML2ErrorResponseException.class,
							() -> IDP_API.createSSOResponse(idp, TestConfig.SP_NAME, data(), request));
					// The wrapped cause is still the configuration error.
					assertTrue(e.getCause() instanceof SAML2ConfigurationException);
				} else {
					// The option name becomes the failure message, so a failing option is named.
					assertThrows(option.name(), SAML2ConfigurationException.class,
							() -> IDP_API.createSSOResponse(idp, TestConfig.SP_NAME, data(), request));
				}
			}
		}
	}

	@Test
	public void responseNotEncryptedWhereRequiredIsRefused() throws Exception {
		// A plaintext response is refused for every required option.
		for (EncryptionOption required : EncryptionOption.values()) {
			String plain = respond(null, required);
			assertThrows(required.name(), LoginException.class, () -> login(plain));
		}
		// Only attributes are encrypted while name ID and attributes are both required, so login
		// fails.
		String onlyAttributes = respond(EncryptionOption.ATTRIBUTES, EncryptionOption.SUBJECT_NAME_ID_AND_ATTRIBUTES);
		assertThrows(LoginException.class, () -> login(onlyAttributes));
		// Only the name ID is encrypted while attributes are required, so login fails.
		String onlyNameID = respond(EncryptionOption.SUBJECT_NAME_ID, EncryptionOption.ATTRIBUTES);
		assertThrows(LoginException.class, () -> login(onlyNameID));
		// a whole encrypted assertion counts as encrypted name ID and attributes
		assertAlice(login(respond(EncryptionOption.WHOLE_ASSERTION, EncryptionOption.SUBJECT_NAME_ID_AND_ATTRIBUTES)));
	}

	@Test
	public void validateAssertionDecryptsAnEncryptedAssertionString() throws Exception {
		// The EncryptedAssertion element alone, without the surrounding response.
		String encrypted = element(respond(EncryptionOption.WHOLE_ASSERTION, EncryptionOption.WHOLE_ASSERTION), "EncryptedAssertion");
		assertTrue(encrypted, encrypted.contains("EncryptedData") && !encrypted.contains("alice"));
		assertAlice(SP_API.validateAssertion(TestConfig.spConfig(trustedIdP), encrypted, TestConfig.IDP_NAME, TestConfig.SP_ACS_URL, true));

		// The plain assertion of an unencrypted response, issued while the SP still requires
		// whole-assertion encryption.
		String plain = element(respond(null, EncryptionOption.WHOLE_ASSERTION), "Assertion");
		assertThrows(LoginException.class, () -> SP_API.validateAssertion(TestConfig.spConfig(trustedIdP), plain,
				TestConfig.IDP_NAME, TestConfig.SP_ACS_URL, true));
		// Clearing the requirement takes effect right away because spConfig is rebuilt around
		// trustedIdP on each call.
		trustedIdP.setRequiredEncryptedAuthnResponseElements(null);
		assertAlice(SP_API.validateAssertion(TestConfig.spConfig(trustedIdP), plain, TestConfig.IDP_NAME, TestConfig.SP_ACS_URL, true));
	}
}
