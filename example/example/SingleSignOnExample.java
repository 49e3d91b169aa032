package example;

import com.sap.security.saml2.TestConfig;
import com.sap.security.saml2.cfg.interfaces.SAML2IdPConfiguration;
import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.commons.slo.SLORequestInfo;
import com.sap.security.saml2.commons.sso.SSORequestInfo;
import com.sap.security.saml2.idp.api.AssertionData;
import com.sap.security.saml2.idp.api.SAML2IdPAPI;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.security.saml2.sp.sso.SAML2Authentication;
import com.sap.security.saml2.sp.sso.SLOResponseInfo;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Web Browser SSO between an SP and an IdP built from the committed test keystore: Redirect request, POST response,
 * then Single Logout started by the SP over HTTP-Redirect. */
public final class SingleSignOnExample {

	public static void main(String[] args) throws Exception {
		// Set before the first SAML2 call creates a logger, because the SLF4J simple binding reads
		// its settings when it is first used.
		System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
		// Each side trusts the other, so a message signed by one verifies at the other.
		SAML2SPConfiguration sp = TestConfig.spConfig(TestConfig.trustedIdP());
		SAML2IdPConfiguration idp = TestConfig.idpConfig(TestConfig.trustedSP());

		// SP: the browser is redirected to the IdP with a signed AuthnRequest
		String url = SAML2Authentication.getInstance().createSSORequestUrl(sp, TestConfig.IDP_NAME, "/home", TestConfig.SP_ACS_URL);
		// Only the endpoint part is printed. The query string after '?' carries the encoded,
		// signed AuthnRequest.
		System.out.println("SP redirects to: " + url.substring(0, url.indexOf('?')));

		// IdP: validate the request, authenticate the user (here: alice), answer with an auto-submit POST form
		SSORequestInfo request = SAML2IdPAPI.getInstance().validateAuthnRequestUrl(idp, url);
		AssertionData data = new AssertionData("alice");
		data.setSessionIndex("session-1");
		// The received AuthnRequest is passed in so the response answers that request.
		SAML2Response response = SAML2IdPAPI.getInstance().createSSOResponse(idp, TestConfig.SP_NAME, data, request.getSaml2AuthnRequest());
		String body = SAML2IdPAPI.getInstance().createSSOResponseHttpBody(response, request.getRelayState());

		// SP: the browser posts SAMLResponse to the ACS; validate it into a principal
		Matcher m = Pattern.compile("name=\"SAMLResponse\" value=\"([^\"]*)\"").matcher(body);
		if (!m.find()) {
			throw new IllegalStateException("No SAMLResponse in the POST body");
		}
		// The field holds the response XML in Base64, and it is decoded as UTF-8 before
		// validation.
		String xml = new String(Base64.getDecoder().decode(m.group(1)), StandardCharsets.UTF_8);
		// The response is checked against the ID of the request it answers and the ACS URL it was
		// sent to.
		SAML2Principal principal = SAML2Authentication.getInstance().validateResponse(sp, xml,
				request.getSaml2AuthnRequest().getID(), TestConfig.SP_ACS_URL);
		System.out.println("Name ID:       " + principal.getNameId());
		System.out.println("IdP:           " + principal.getIdPName());
		System.out.println("Session index: " + principal.getSessionIndexes().get(0));

		// Single Logout: the SP redirects to the IdP with a signed LogoutRequest, the IdP answers with a LogoutResponse
		String logoutUrl = SAML2Authentication.getInstance().createSLORequestUrl(sp, principal, "/bye");
		SLORequestInfo logout = SAML2IdPAPI.getInstance().validateSLOMessageUrl(idp, logoutUrl).getSLORequestInfo();
		System.out.println("IdP logs out:  " + logout.getNameId().getName() + " " + logout.getSessionIndexes());
		String answerUrl = SAML2IdPAPI.getInstance().createSLOResponseUrl(idp, logout);
		// The answer to a LogoutRequest is a LogoutResponse, so the cast holds here.
		SLOResponseInfo answer = (SLOResponseInfo) SAML2Authentication.getInstance().validateSLOMessageUrl(sp, answerUrl);
		System.out.println("Logout status: " + answer.getStatusCode());
	}
}
