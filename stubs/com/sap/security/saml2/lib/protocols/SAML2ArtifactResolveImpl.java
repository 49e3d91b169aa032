// Stand-in for the token library's ArtifactResolve implementation: the SAML 2.0 artifact resolution request.
package com.sap.security.saml2.lib.protocols;

import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2XMLUtil;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ArtifactResolve;

import java.util.Date;

import org.w3c.dom.Element;

/** ArtifactResolve message: built with the factory or created from XML and filled by parse(). */
public class SAML2ArtifactResolveImpl extends AbstractSAML2ProtocolToken implements SAML2ArtifactResolve {

	private SAML2Artifact artifact;

	/** Creates a request to build, with its ID, issue instant and the artifact to resolve. */
	public SAML2ArtifactResolveImpl(String id, Date issueInstant, SAML2Artifact artifact) {
		super(id, issueInstant);
		this.artifact = artifact;
	}

	/** Creates a request from its XML; parse() fills the fields. */
	public SAML2ArtifactResolveImpl(String xml) {
		super(xml);
	}

	@Override
	public SAML2Artifact getArtifact() {
		return artifact;
	}

	/** Sets the artifact (used when parsing). */
	protected void setArtifact(SAML2Artifact artifact) {
		this.artifact = artifact;
	}

	@Override
	protected String getElementName() {
		return "ArtifactResolve";
	}

	@Override
	protected void fill(Element root) throws SAML2Exception {
		if (artifact == null) {
			throw new SAML2Exception("ArtifactResolve needs an artifact");
		}
		SAML2XMLUtil.appendText(root, SAML2XMLUtil.NS_PROTOCOL, "Artifact", artifact.getValue());
	}

	@Override
	protected void read(Element root) throws SAML2Exception {
		String value = SAML2XMLUtil.childText(root, SAML2XMLUtil.NS_PROTOCOL, "Artifact");
		if (value == null) {
			throw new SAML2Exception("ArtifactResolve has no Artifact");
		}
		artifact = SAML2DataFactory.getInstance().createSAML2Artifact(value.trim());
	}
}
