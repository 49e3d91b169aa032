/*
 * Exercises the singleton registry that hands out service adapters. With nothing registered it
 * returns the LJS adapters, and the common services default is the same object on each call. A
 * registered adapter takes over until it is unregistered, and registering null throws. Because the
 * registry is one shared instance, each registration is undone in a finally block so other tests
 * still see the defaults.
 */
package com.sap.security.saml2.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sap.security.saml2.commons.interfaces.services.CommonServices;
import com.sap.security.saml2.commons.ljsadapters.CommonServicesLJSAdapter;
import com.sap.security.saml2.commons.ljsadapters.EndpointSecurityManagerLJSAdapter;
import com.sap.security.saml2.commons.ljsadapters.SSO2ServiceLJSAdapter;

import org.junit.Test;

/** The adapter registry: registered adapters first, the LJS adapters as defaults. */
public class ServicesManagerTest {

	/**
	 * The singleton is shared by every test in the run, so a registration left in place would
	 * change other tests' results.
	 */
	private final SAML2CommonServicesManager manager = SAML2CommonServicesManager.getInstance();

	@Test
	public void defaultsAreTheLjsAdaptersAndKeptOnceMade() {
		assertTrue(manager.getSSO2ServiceInstance() instanceof SSO2ServiceLJSAdapter);
		assertTrue(manager.getEndpointSecurityManagerInstance() instanceof EndpointSecurityManagerLJSAdapter);
		CommonServices services = manager.getCommonServicesInstance();
		assertTrue(services instanceof CommonServicesLJSAdapter);
		// The same object on a second call shows the default is created once and then kept.
		assertSame(services, manager.getCommonServicesInstance());
	}

	@Test
	public void registeredAdapterWinsUntilUnregistered() throws Exception {
		// The anonymous subclass overrides only the logout page, so its answer "/own-logout" can
		// be told apart from the default "/logout".
		CommonServices own = new CommonServicesLJSAdapter() {
			@Override
			public String getLogoutPage() {
				return "/own-logout";
			}
		};
		manager.registerCommonServices(own);
		try {
			assertEquals("/own-logout", manager.getCommonServicesInstance().getLogoutPage());
		} finally {
			// Unregistering in finally restores the default even when the assertion above fails.
			manager.unregisterCommonServices(own);
		}
		// After unregistering, the registry falls back to the default adapter, whose logout page
		// is "/logout".
		assertEquals("/logout", manager.getCommonServicesInstance().getLogoutPage());
	}

	@Test(expected = NullPointerException.class)
	public void registeringNullThrows() throws Exception {
		// A null adapter is refused with a NullPointerException.
		manager.registerArtifactStorage(null);
	}
}
