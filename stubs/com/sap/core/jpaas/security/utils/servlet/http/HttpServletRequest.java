// Stand-in for the host's HTTP request: the request members the library reads.
package com.sap.core.jpaas.security.utils.servlet.http;

/**
 * The incoming HTTP request as the host hands it in.
 */
public interface HttpServletRequest {

	/** @return the request attribute with that name, or null */
	Object getAttribute(String name);

	/** Stores a request attribute; a null value removes it. */
	void setAttribute(String name, Object value);

	/** @return the context path of the web application, "" for the root context */
	String getContextPath();

	/** @return the path after the servlet path, or null */
	String getPathInfo();

	/** @return the value of the header, or null if the request has none */
	String getHeader(String name);

	/** @return the cookies sent with the request, or null if there are none */
	Cookie[] getCookies();

	/** @return the host name the client sent the request to, as in its Host header */
	String getServerName();

	/** @return true if the request came over a secure channel such as HTTPS */
	boolean isSecure();
}
