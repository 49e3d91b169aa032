// Stand-in for the token library's status response base: InResponseTo, status codes and status message.
package com.sap.security.saml2.lib.protocols;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2XMLUtil;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;

import java.util.Date;

import org.w3c.dom.Element;

/** Shared state of SAML 2.0 status responses; fill/read handle InResponseTo and samlp:Status, subclasses call super first. */
public abstract class AbstractSAML2StatusResponse extends AbstractSAML2ProtocolToken implements SAML2ResponseBase {

	private String inResponseTo;
	private String topLevelStatusCode;
	private String secondLevelStatusCode;
	private String statusMessage;

	/** Creates a response to build, with its ID, top level status code and issue instant. */
	protected AbstractSAML2StatusResponse(String id, String topLevelStatusCode, Date issueInstant) {
		super(id, issueInstant);
		this.topLevelStatusCode = topLevelStatusCode;
	}

	/** Creates a response from its XML; parse() fills the fields. */
	protected AbstractSAML2StatusResponse(String xml) {
		super(xml);
	}

	@Override
	public String getInResponseTo() {
		return inResponseTo;
	}

	@Override
	public void setInResponseTo(String inResponseTo) {
		this.inResponseTo = inResponseTo;
	}

	@Override
	public String getTopLevelStatusCode() {
		return topLevelStatusCode;
	}

	@Override
	public void setTopLevelStatusCode(String statusCode) {
		this.topLevelStatusCode = statusCode;
	}

	@Override
	public String getSecondLevelStatusCode() {
		return secondLevelStatusCode;
	}

	@Override
	public void setSecondLevelStatusCode(String statusCode) {
		this.secondLevelStatusCode = statusCode;
	}

	@Override
	public String getStatusMessage() {
		return statusMessage;
	}

	@Override
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	/** Writes InResponseTo and samlp:Status (StatusCode with nested second level StatusCode, StatusMessage); subclasses call this first. */
	@Override
	protected void fill(Element root) throws SAML2Exception {
		SAML2XMLUtil.setAttribute(root, "InResponseTo", inResponseTo);
		Element status = SAML2XMLUtil.append(root, SAML2XMLUtil.NS_PROTOCOL, "Status");
		Element code = SAML2XMLUtil.append(status, SAML2XMLUtil.NS_PROTOCOL, "StatusCode");
		code.setAttribute("Value", topLevelStatusCode);
		if (secondLevelStatusCode != null) {
			SAML2XMLUtil.append(code, SAML2XMLUtil.NS_PROTOCOL, "StatusCode").setAttribute("Value", secondLevelStatusCode);
		}
		SAML2XMLUtil.appendText(status, SAML2XMLUtil.NS_PROTOCOL, "StatusMessage", statusMessage);
	}

	/** Reads InResponseTo and samlp:Status; subclasses call this first. */
	@Override
	protected void read(Element root) throws SAML2Exception {
		inResponseTo = SAML2XMLUtil.attribute(root, "InResponseTo");
		Element status = SAML2XMLUtil.child(root, SAML2XMLUtil.NS_PROTOCOL, "Status");
		Element code = status == null ? null : SAML2XMLUtil.child(status, SAML2XMLUtil.NS_PROTOCOL, "StatusCode");
		if (code == null || !code.hasAttribute("Value")) {
			throw new SAML2Exception(root.getLocalName() + " has no status code");
		}
		topLevelStatusCode = code.getAttribute("Value");
		Element second = SAML2XMLUtil.child(code, SAML2XMLUtil.NS_PROTOCOL, "StatusCode");
		secondLevelStatusCode = second == null ? null : SAML2XMLUtil.attribute(second, "Value");
		statusMessage = SAML2XMLUtil.childText(status, SAML2XMLUtil.NS_PROTOCOL, "StatusMessage");
	}

	@Override
	public String toString() {
		return super.toString() + "[inResponseTo=" + inResponseTo + ", status=" + topLevelStatusCode
				+ (secondLevelStatusCode == null ? "" : " / " + secondLevelStatusCode) + "]";
	}
}
