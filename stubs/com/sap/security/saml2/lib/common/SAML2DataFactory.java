// Stand-in for the token library's data factory: creates assertions, their parts, artifacts and redirect payloads.
package com.sap.security.saml2.lib.common;

import com.sap.security.saml2.lib.assertions.SAML2ArtifactImpl;
import com.sap.security.saml2.lib.assertions.SAML2AssertionImpl;
import com.sap.security.saml2.lib.assertions.SAML2AttributeImpl;
import com.sap.security.saml2.lib.assertions.SAML2AttributeStatementImpl;
import com.sap.security.saml2.lib.assertions.SAML2AuthnStatementImpl;
import com.sap.security.saml2.lib.assertions.SAML2IDPEntryImpl;
import com.sap.security.saml2.lib.assertions.SAML2IDPListImpl;
import com.sap.security.saml2.lib.assertions.SAML2NameIDImpl;
import com.sap.security.saml2.lib.assertions.SAML2ProxyRestrictionImpl;
import com.sap.security.saml2.lib.assertions.SAML2ScopingImpl;
import com.sap.security.saml2.lib.assertions.SAML2SubjectConfirmationDataImpl;
import com.sap.security.saml2.lib.assertions.SAML2SubjectConfirmationImpl;
import com.sap.security.saml2.lib.bindings.RedirectPayloadDeflateImpl;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Attribute;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AttributeStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AuthnStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAttribute;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2IDPEntry;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2IDPList;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2ProxyRestriction;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Scoping;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmation;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmationData;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Creates assertions and their parts, artifacts and HTTP-Redirect payloads. */
public final class SAML2DataFactory {

	private static final SAML2DataFactory INSTANCE = new SAML2DataFactory();

	private SAML2DataFactory() {
	}

	/** Returns the shared instance. */
	public static SAML2DataFactory getInstance() {
		return INSTANCE;
	}

	/** Creates a name ID (or issuer) with the given value. */
	public SAML2NameID createSAML2NameID(String name) {
		return new SAML2NameIDImpl(name);
	}

	/** Creates an assertion with ID, issue instant, issuer and authentication statements (may be null). */
	public SAML2Assertion createSAML2Assertion(String id, Date issueInstant, SAML2NameID issuer,
			List<SAML2AuthnStatement> authnStatements) {
		return new SAML2AssertionImpl(id, issueInstant, issuer, authnStatements);
	}

	/** Creates an authentication statement with the given AuthnInstant. */
	public SAML2AuthnStatement createSAML2AuthnStatement(Date authnInstant) {
		return new SAML2AuthnStatementImpl(authnInstant);
	}

	/** Creates an attribute with the given Name. */
	public SAML2Attribute createSAML2Attribute(String name) {
		return new SAML2AttributeImpl(name);
	}

	/** Creates an attribute statement from SAML2Attribute and SAML2EncryptedAttribute objects. */
	public SAML2AttributeStatement createSAML2AttributeStatement(List<Object> attributes) throws SAML2Exception {
		List<SAML2Attribute> plain = new ArrayList<SAML2Attribute>();
		List<SAML2EncryptedAttribute> encrypted = new ArrayList<SAML2EncryptedAttribute>();
		if (attributes != null) {
			for (Object attribute : attributes) {
				if (attribute instanceof SAML2Attribute) {
					plain.add((SAML2Attribute) attribute);
				} else if (attribute instanceof SAML2EncryptedAttribute) {
					encrypted.add((SAML2EncryptedAttribute) attribute);
				} else {
					throw new SAML2Exception("Not an attribute or encrypted attribute: " + attribute);
				}
			}
		}
		return new SAML2AttributeStatementImpl(plain, encrypted);
	}

	/** Creates a subject confirmation with the given Method URI. */
	public SAML2SubjectConfirmation createSAML2SubjectConfirmation(String method) {
		return new SAML2SubjectConfirmationImpl(method);
	}

	/** Creates empty subject confirmation data. */
	public SAML2SubjectConfirmationData createSAML2SubjectConfirmationData() {
		return new SAML2SubjectConfirmationDataImpl();
	}

	/** Creates a ProxyRestriction condition with Count and Audience values (either may be null). */
	public SAML2ProxyRestriction createSAML2ProxyRestriction(Integer count, List<String> audience) {
		return new SAML2ProxyRestrictionImpl(count, audience);
	}

	/** Creates an empty Scoping. */
	public SAML2Scoping createSAML2Scoping() {
		return new SAML2ScopingImpl();
	}

	/** Creates an empty IDPList. */
	public SAML2IDPList createSAML2IDPList() {
		return new SAML2IDPListImpl();
	}

	/** Creates an IDPEntry for the ProviderID, which must not be empty. */
	public SAML2IDPEntry createSAML2IDPEntry(String providerID) throws SAML2Exception {
		if (providerID == null || providerID.isEmpty()) {
			throw new SAML2Exception("IDPEntry needs a ProviderID");
		}
		return new SAML2IDPEntryImpl(providerID);
	}

	/** Creates a type 0x0004 artifact: endpoint index, SourceID = SHA-1 of the issuer's entity ID, 20-byte message handle. */
	public SAML2Artifact createSAML2Artifact(int endpointIndex, String issuer, byte[] messageHandle) throws SAML2Exception {
		if (issuer == null) {
			throw new SAML2Exception("Artifact needs the issuer's entity ID");
		}
		try {
			return new SAML2ArtifactImpl(endpointIndex, SAML2Utils.calculateSha1Hash(issuer), messageHandle);
		} catch (IllegalArgumentException e) {
			throw new SAML2Exception(e.getMessage(), e);
		}
	}

	/** Decodes a Base64 type 0x0004 artifact. */
	public SAML2Artifact createSAML2Artifact(String value) throws SAML2Exception {
		return SAML2ArtifactImpl.fromValue(value);
	}

	/** Creates an HTTP-Redirect payload for the message with the RelayState (may be null). */
	public RedirectPayloadDeflate createRedirectPayloadDeflate(SAML2ProtocolToken token, String relayState) {
		return new RedirectPayloadDeflateImpl(token, relayState);
	}
}
