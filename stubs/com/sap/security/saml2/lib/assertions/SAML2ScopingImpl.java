// Stand-in for the token library's Scoping implementation.
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2XMLUtil;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2IDPEntry;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2IDPList;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Scoping;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/** Scoping of an AuthnRequest. */
public class SAML2ScopingImpl implements SAML2Scoping {

	private SAML2IDPList idpList;
	private Integer proxyCount;
	private List<String> requesterIDs;

	@Override
	public SAML2IDPList getIDPList() {
		return idpList;
	}

	@Override
	public void setIDPList(SAML2IDPList idpList) {
		this.idpList = idpList;
	}

	@Override
	public Integer getProxyCount() {
		return proxyCount;
	}

	@Override
	public void setProxyCount(Integer proxyCount) {
		this.proxyCount = proxyCount;
	}

	@Override
	public List<String> getRequesterIDs() {
		return requesterIDs;
	}

	@Override
	public void setRequesterIDs(List<String> requesterIDs) {
		this.requesterIDs = requesterIDs;
	}

	/** Appends the scoping as samlp:Scoping (ProxyCount, IDPList with IDPEntry elements and GetComplete, RequesterID) to the parent. */
	public static void append(Element parent, SAML2Scoping scoping) {
		String p = SAML2XMLUtil.NS_PROTOCOL;
		Element e = SAML2XMLUtil.append(parent, p, "Scoping");
		SAML2XMLUtil.setAttribute(e, "ProxyCount", scoping.getProxyCount());
		SAML2IDPList list = scoping.getIDPList();
		if (list != null) {
			Element l = SAML2XMLUtil.append(e, p, "IDPList");
			if (list.getIdPEntries() != null) {
				for (SAML2IDPEntry entry : list.getIdPEntries()) {
					Element en = SAML2XMLUtil.append(l, p, "IDPEntry");
					en.setAttribute("ProviderID", entry.getProviderID());
					SAML2XMLUtil.setAttribute(en, "Name", entry.getName());
					SAML2XMLUtil.setAttribute(en, "Loc", entry.getLocation());
				}
			}
			SAML2XMLUtil.appendText(l, p, "GetComplete", list.getGetComplete());
		}
		if (scoping.getRequesterIDs() != null) {
			for (String requester : scoping.getRequesterIDs()) {
				SAML2XMLUtil.appendText(e, p, "RequesterID", requester);
			}
		}
	}

	/** Reads a samlp:Scoping element. */
	public static SAML2ScopingImpl fromElement(Element e) throws SAML2Exception {
		String p = SAML2XMLUtil.NS_PROTOCOL;
		SAML2ScopingImpl scoping = new SAML2ScopingImpl();
		scoping.proxyCount = SAML2XMLUtil.intAttribute(e, "ProxyCount");
		Element l = SAML2XMLUtil.child(e, p, "IDPList");
		if (l != null) {
			SAML2IDPListImpl list = new SAML2IDPListImpl();
			List<SAML2IDPEntry> entries = new ArrayList<SAML2IDPEntry>();
			for (Element en : SAML2XMLUtil.children(l, p, "IDPEntry")) {
				SAML2IDPEntryImpl entry = new SAML2IDPEntryImpl(SAML2XMLUtil.attribute(en, "ProviderID"));
				entry.setName(SAML2XMLUtil.attribute(en, "Name"));
				entry.setLocation(SAML2XMLUtil.attribute(en, "Loc"));
				entries.add(entry);
			}
			list.setIdPEntries(entries);
			list.setGetComplete(SAML2XMLUtil.childText(l, p, "GetComplete"));
			scoping.idpList = list;
		}
		scoping.requesterIDs = SAML2XMLUtil.childTexts(e, p, "RequesterID");
		return scoping;
	}
}
