// Stand-in for the local providers bean: the local SP and local IdP with their enabled flags.
package com.sap.security.saml2.cfg.custom;

import com.sap.security.saml2.cfg.interfaces.SAML2LocalProvidersConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;

/**
 * Local providers bean. A provider counts as enabled when it is set and not disabled; the local
 * provider is the enabled SP, else the IdP.
 */
public class SAML2LocalProvidersConfigCustomImpl implements SAML2LocalProvidersConfig {

	private final SAML2LocalSP localSP;
	private final SAML2LocalIdP localIdP;
	private boolean spEnabled = true;
	private boolean idpEnabled = true;
	private boolean saml2Enabled = true;

	/** Creates the bean; either provider may be <code>null</code>. */
	public SAML2LocalProvidersConfigCustomImpl(SAML2LocalSP localSP, SAML2LocalIdP localIdP) {
		this.localSP = localSP;
		this.localIdP = localIdP;
	}

	@Override
	public SAML2LocalProvider getLocalProvider() {
		if (isServiceProviderEnabled() || localIdP == null) {
			return localSP;
		}
		return localIdP;
	}

	@Override
	public SAML2LocalSP getLocalSP() {
		return localSP;
	}

	@Override
	public SAML2LocalIdP getLocalIdP() {
		return localIdP;
	}

	@Override
	public boolean isIdentityProviderEnabled() {
		return localIdP != null && idpEnabled;
	}

	@Override
	public boolean isServiceProviderEnabled() {
		return localSP != null && spEnabled;
	}

	@Override
	public boolean isSAML2FunctionalityEnabled() {
		return saml2Enabled;
	}

	/** Enables or disables the local Service Provider. */
	public void setServiceProviderEnabled(boolean enabled) {
		this.spEnabled = enabled;
	}

	/** Enables or disables the local Identity Provider. */
	public void setIdentityProviderEnabled(boolean enabled) {
		this.idpEnabled = enabled;
	}

	/** Enables or disables SAML2 as a whole. */
	public void setSAML2FunctionalityEnabled(boolean enabled) {
		this.saml2Enabled = enabled;
	}
}
