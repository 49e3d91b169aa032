package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.commons.SAML2Principal;

/**
 * Holds SAML2Principal instance with associated assertion.
 */
public class SAML2PrincipalWrapper {

	/**
	 * Package-private fields, so other classes in this package can read or replace them directly
	 * without the getters.
	 */
	SAML2Principal saml2Principal;
	/**
	 * Held as a string next to the principal; nothing here checks that the two belong together.
	 */
	String assertion;

	/**
	 * 
	 * @param saml2Principal SAML2 Principal.
	 * @param assertion String representation of the assertion.
	 * 
	 */
	public SAML2PrincipalWrapper(SAML2Principal saml2Principal, String assertion) {
		this.saml2Principal = saml2Principal;
		this.assertion = assertion;

	}

	/**
	 * @return SAML2Principal instance.
	 */
	public SAML2Principal getSaml2Principal() {
		return saml2Principal;
	}

	/**
	 * @return String representation of the assertion.
	 */
	public String getAssertion() {
		return assertion;
	}

}
