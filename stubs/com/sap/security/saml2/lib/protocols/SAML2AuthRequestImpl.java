// Stand-in for the token library's AuthnRequest implementation: the SAML 2.0 authentication request.
package com.sap.security.saml2.lib.protocols;

import com.sap.security.saml2.lib.assertions.SAML2ScopingImpl;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2XMLUtil;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Scoping;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

/** AuthRequest message: built with the factory or created from XML and filled by parse(). */
public class SAML2AuthRequestImpl extends AbstractSAML2ProtocolToken implements SAML2AuthRequest {

	private Integer assertionConsumerServiceIndex;
	private String assertionConsumerServiceURL;
	private String protocolBinding;
	private boolean forceAuthn;
	private boolean passive;
	private String nameIDPolicyFormat;
	private String nameIDPolicySPNameQualifier;
	private boolean nameIDPolicyAllowCreate;
	private List<String> requestedAuthnContextClassRefs;
	private SAML2Scoping scoping;

	/** Creates a request to build, with its ID and issue instant. */
	public SAML2AuthRequestImpl(String id, Date issueInstant) {
		super(id, issueInstant);
	}

	/** Creates a request from its XML; parse() fills the fields. */
	public SAML2AuthRequestImpl(String xml) {
		super(xml);
	}

	@Override
	public Integer getAssertionConsumerServiceIndex() {
		return assertionConsumerServiceIndex;
	}

	@Override
	public void setAssertionConsumerServiceIndex(Integer assertionConsumerServiceIndex) {
		this.assertionConsumerServiceIndex = assertionConsumerServiceIndex;
	}

	@Override
	public String getAssertionConsumerServiceURL() {
		return assertionConsumerServiceURL;
	}

	@Override
	public void setAssertionConsumerServiceURL(String assertionConsumerServiceURL) {
		this.assertionConsumerServiceURL = assertionConsumerServiceURL;
	}

	@Override
	public String getProtocolBinding() {
		return protocolBinding;
	}

	@Override
	public void setProtocolBinding(String protocolBinding) {
		this.protocolBinding = protocolBinding;
	}

	@Override
	public boolean isForceAuthn() {
		return forceAuthn;
	}

	@Override
	public void setForceAuthn(boolean forceAuthn) {
		this.forceAuthn = forceAuthn;
	}

	@Override
	public boolean isPassive() {
		return passive;
	}

	@Override
	public void setPassive(boolean passive) {
		this.passive = passive;
	}

	@Override
	public String getNameIDPolicyFormat() {
		return nameIDPolicyFormat;
	}

	@Override
	public void setNameIDPolicyFormat(String nameIDPolicyFormat) {
		this.nameIDPolicyFormat = nameIDPolicyFormat;
	}

	@Override
	public String getNameIDPolicySPNameQualifier() {
		return nameIDPolicySPNameQualifier;
	}

	@Override
	public void setNameIDPolicySPNameQualifier(String nameIDPolicySPNameQualifier) {
		this.nameIDPolicySPNameQualifier = nameIDPolicySPNameQualifier;
	}

	@Override
	public boolean isNameIDPolicyAllowCreate() {
		return nameIDPolicyAllowCreate;
	}

	@Override
	public void setNameIDPolicyAllowCreate(boolean nameIDPolicyAllowCreate) {
		this.nameIDPolicyAllowCreate = nameIDPolicyAllowCreate;
	}

	@Override
	public List<String> getRequestedAuthnContextClassRefs() {
		return requestedAuthnContextClassRefs;
	}

	@Override
	public void setRequestedAuthnContextClassRefs(List<String> requestedAuthnContextClassRefs) {
		this.requestedAuthnContextClassRefs = requestedAuthnContextClassRefs;
	}

	@Override
	public SAML2Scoping getScoping() {
		return scoping;
	}

	@Override
	public void setScoping(SAML2Scoping scoping) {
		this.scoping = scoping;
	}

	@Override
	protected String getElementName() {
		return "AuthnRequest";
	}

	@Override
	protected void fill(Element root) throws SAML2Exception {
		String p = SAML2XMLUtil.NS_PROTOCOL;
		SAML2XMLUtil.setAttribute(root, "ForceAuthn", forceAuthn ? "true" : null);
		SAML2XMLUtil.setAttribute(root, "IsPassive", passive ? "true" : null);
		SAML2XMLUtil.setAttribute(root, "ProtocolBinding", protocolBinding);
		SAML2XMLUtil.setAttribute(root, "AssertionConsumerServiceIndex", assertionConsumerServiceIndex);
		SAML2XMLUtil.setAttribute(root, "AssertionConsumerServiceURL", assertionConsumerServiceURL);
		if (nameIDPolicyFormat != null || nameIDPolicySPNameQualifier != null || nameIDPolicyAllowCreate) {
			Element policy = SAML2XMLUtil.append(root, p, "NameIDPolicy");
			SAML2XMLUtil.setAttribute(policy, "Format", nameIDPolicyFormat);
			SAML2XMLUtil.setAttribute(policy, "SPNameQualifier", nameIDPolicySPNameQualifier);
			policy.setAttribute("AllowCreate", String.valueOf(nameIDPolicyAllowCreate));
		}
		if (requestedAuthnContextClassRefs != null && !requestedAuthnContextClassRefs.isEmpty()) {
			Element context = SAML2XMLUtil.append(root, p, "RequestedAuthnContext");
			for (String classRef : requestedAuthnContextClassRefs) {
				SAML2XMLUtil.appendText(context, SAML2XMLUtil.NS_ASSERTION, "AuthnContextClassRef", classRef);
			}
		}
		if (scoping != null) {
			SAML2ScopingImpl.append(root, scoping);
		}
	}

	@Override
	protected void read(Element root) throws SAML2Exception {
		String p = SAML2XMLUtil.NS_PROTOCOL;
		forceAuthn = SAML2XMLUtil.booleanAttribute(root, "ForceAuthn");
		passive = SAML2XMLUtil.booleanAttribute(root, "IsPassive");
		protocolBinding = SAML2XMLUtil.attribute(root, "ProtocolBinding");
		assertionConsumerServiceIndex = SAML2XMLUtil.intAttribute(root, "AssertionConsumerServiceIndex");
		assertionConsumerServiceURL = SAML2XMLUtil.attribute(root, "AssertionConsumerServiceURL");
		Element policy = SAML2XMLUtil.child(root, p, "NameIDPolicy");
		if (policy != null) {
			nameIDPolicyFormat = SAML2XMLUtil.attribute(policy, "Format");
			nameIDPolicySPNameQualifier = SAML2XMLUtil.attribute(policy, "SPNameQualifier");
			nameIDPolicyAllowCreate = SAML2XMLUtil.booleanAttribute(policy, "AllowCreate");
		}
		Element context = SAML2XMLUtil.child(root, p, "RequestedAuthnContext");
		requestedAuthnContextClassRefs = context == null ? null
				: SAML2XMLUtil.childTexts(context, SAML2XMLUtil.NS_ASSERTION, "AuthnContextClassRef");
		Element scopingElement = SAML2XMLUtil.child(root, p, "Scoping");
		scoping = scopingElement == null ? null : SAML2ScopingImpl.fromElement(scopingElement);
	}
}
