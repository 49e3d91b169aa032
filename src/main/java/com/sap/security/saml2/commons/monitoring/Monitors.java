/*
 * Keeps one shared registry that creates a Monitor for each name on its first reading and passes
 * every reading on to it.
 */
package com.sap.security.saml2.commons.monitoring;

import java.util.HashMap;

public class Monitors {

	private static Monitors monitors;
	public static final String ARS_MONITOR = "ArtifactResolutionServiceMonitor";
	
	HashMap<String, Monitor> mon = new HashMap<String, Monitor> ();
	
	/**
	 * Created lazily on the first call.
	 */
	public static Monitors getInstance() {
		if (monitors == null)
			monitors = new Monitors();
		return monitors;
	}
	
	public void addReading(String name, long value) {
		Monitor monitor = mon.get(name);
		if (monitor == null) {
			monitor = new Monitor(name);
			mon.put(name, monitor);
		}
		
		monitor.addReading(value);
	}

	/**
	 * Returns the live map itself, so changes made through it affect the registry.
	 */
	public HashMap<String, Monitor> getMonitors() {
		return mon;
	}
}
