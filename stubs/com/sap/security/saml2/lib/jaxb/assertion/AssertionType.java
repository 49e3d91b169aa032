// Stand-in for the token library's unmarshalled saml:Assertion (AssertionType of the SAML 2.0 assertion schema).
package com.sap.security.saml2.lib.jaxb.assertion;

import java.util.Date;

/** The unmarshalled top level attributes of a saml:Assertion. */
public class AssertionType {

	private String id;
	private String version;
	private Date issueInstant;

	/** Returns the ID attribute. */
	public String getID() {
		return id;
	}

	/** Sets the ID attribute. */
	public void setID(String id) {
		this.id = id;
	}

	/** Returns the Version attribute. */
	public String getVersion() {
		return version;
	}

	/** Sets the Version attribute. */
	public void setVersion(String version) {
		this.version = version;
	}

	/** Returns the IssueInstant attribute. */
	public Date getIssueInstant() {
		return issueInstant;
	}

	/** Sets the IssueInstant attribute. */
	public void setIssueInstant(Date issueInstant) {
		this.issueInstant = issueInstant;
	}
}
