package com.sap.security.saml2.commons.proxy;

import java.io.Serializable;

/**
 * Messages passed between origin and proxy will have a request attribute
 * represented by this object.
 *
 */
public abstract class ProxyMessage implements Serializable {
	/**
	 * Origin and Proxy servers pass messages via request attribute.
	 * <code>ProxyMessage</code> instances will be associated with request
	 * attributes named by this string.
	 */
	public static final String REQUEST_ATTRIBUTE_PROXY_MESSAGE = "sap.com/proxy_message";

	/**
	 * The Serial Version UID
	 */
	private static final long serialVersionUID = 1L;
}
