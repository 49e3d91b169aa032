// Stand-in for the configuration services manager: the HTTP destination service (name to HttpURLConnection).
package com.sap.security.saml2.cfg.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Services of the configuration layer. */
public final class SAML2CfgServicesManager {

	private static final SAML2CfgServicesManager INSTANCE = new SAML2CfgServicesManager();

	private final HTTPDestinationService destinationService = new HTTPDestinationService();

	private SAML2CfgServicesManager() {
	}

	/** Returns the single instance. */
	public static SAML2CfgServicesManager getInstance() {
		return INSTANCE;
	}

	/** Returns the HTTP destination service. */
	public HTTPDestinationService getHTTPDestinationServiceInstance() {
		return destinationService;
	}

	/** HTTP destinations: URLs the embedding program registered under a name. */
	public static final class HTTPDestinationService {

		private final Map<String, URL> destinations = new ConcurrentHashMap<String, URL>();

		HTTPDestinationService() {
		}

		/** Registers (or replaces) the destination <code>name</code> for an http(s) URL. */
		public void registerDestination(String name, URL url) {
			String protocol = url.getProtocol();
			if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
				throw new IllegalArgumentException("Not an HTTP URL: " + url);
			}
			destinations.put(name, url);
		}

		/** Removes the destination <code>name</code>. */
		public void unregisterDestination(String name) {
			destinations.remove(name);
		}

		/** Opens a connection to the destination <code>name</code>; <code>null</code> if it is not registered. */
		public HttpURLConnection getHttpURLConnection(String name) throws IOException {
			URL url = destinations.get(name);
			if (url == null) {
				return null;
			}
			URLConnection connection = url.openConnection();
			return (HttpURLConnection) connection;
		}
	}
}
