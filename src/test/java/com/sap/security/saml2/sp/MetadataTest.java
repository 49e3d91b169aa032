/*
 * Checks the SP metadata XML that SAML2Authentication builds from the default configuration. One
 * test installs the default SP setup, parses the generated EntityDescriptor with a namespace-aware
 * DOM parser, and compares the entity ID, signing key, consumer endpoint and logout endpoint with
 * the inputs. The other test installs an empty global configuration and expects a
 * SecurityException. The global configuration is static state, so the @After hook clears it after
 * each test.
 */
package com.sap.security.saml2.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sap.security.saml2.TestConfig;
import com.sap.security.saml2.cfg.SAML2CfgFactory;
import com.sap.security.saml2.cfg.custom.SAML2GlobalConfigCustomImpl;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.sp.sso.SAML2Authentication;

/** SP metadata from the default configuration. */
public class MetadataTest {

	/**
	 * Namespace URI used to look up every metadata element by namespace and local name.
	 */
	private static final String MD = "urn:oasis:names:tc:SAML:2.0:metadata";
	/**
	 * The query with "&" must survive XML escaping and parsing, since Location is compared with
	 * this exact string.
	 */
	private static final String URL = TestConfig.SP_NAME + "/saml?a=1&b=2";

	/**
	 * Both tests replace the static global configuration, so it is reset to null here to keep it
	 * from reaching later tests.
	 */
	@After
	public void resetGlobalConfig() {
		SAML2CfgFactory.setSAML2GlobalConfig(null);
	}

	@Test
	public void metadataOfDefaultConfiguration() throws Exception {
		TestConfig.setDefaultSPConfiguration();

		String xml = SAML2Authentication.getInstance().generateMetadata(URL, TestConfig.cert("sp"));

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, getNamespaceURI and getLocalName return null and the
		// getElementsByTagNameNS lookups below find nothing.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		Element root = doc.getDocumentElement();
		assertEquals(MD, root.getNamespaceURI());
		assertEquals("EntityDescriptor", root.getLocalName());
		assertEquals(TestConfig.SP_NAME, root.getAttribute("entityID"));
		Element sp = (Element) doc.getElementsByTagNameNS(MD, "SPSSODescriptor").item(0);
		assertEquals("urn:oasis:names:tc:SAML:2.0:protocol", sp.getAttribute("protocolSupportEnumeration"));
		assertEquals("signing", ((Element) doc.getElementsByTagNameNS(MD, "KeyDescriptor").item(0)).getAttribute("use"));
		String certB64 = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate").item(0)
				.getTextContent();
		// Base64.getEncoder() emits no line breaks, so the certificate text in the metadata must
		// be unwrapped DER Base64 to match.
		assertEquals(Base64.getEncoder().encodeToString(TestConfig.cert("sp").getEncoded()), certB64);
		Element acs = (Element) doc.getElementsByTagNameNS(MD, "AssertionConsumerService").item(0);
		assertEquals(SAML2Binding.HTTP_POST_BINDING.getName(), acs.getAttribute("Binding"));
		assertEquals(URL, acs.getAttribute("Location"));
		// The single consumer endpoint is expected to be index 0 and the default.
		assertEquals("0", acs.getAttribute("index"));
		assertEquals("true", acs.getAttribute("isDefault"));
		Element slo = (Element) doc.getElementsByTagNameNS(MD, "SingleLogoutService").item(0);
		assertEquals(SAML2Binding.HTTP_REDIRECT_BINDING.getName(), slo.getAttribute("Binding"));
		assertEquals(URL, slo.getAttribute("Location"));
	}

	@Test
	public void missingDefaultConfigurationEndsInSecurityException() {
		// A fresh custom global config with nothing set leaves no default SP configuration to
		// load.
		SAML2CfgFactory.setSAML2GlobalConfig(new SAML2GlobalConfigCustomImpl());
		SecurityException e = assertThrows(SecurityException.class,
				() -> SAML2Authentication.getInstance().generateMetadata(URL, TestConfig.cert("sp")));
		assertEquals("Cannot load default SAML2 configuration.", e.getMessage());
	}
}
