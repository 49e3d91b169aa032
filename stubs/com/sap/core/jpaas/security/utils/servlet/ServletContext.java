// Stand-in for the host's servlet context: reaches another web application's context and its dispatchers.
package com.sap.core.jpaas.security.utils.servlet;

/**
 * The servlet context the host hands in.
 */
public interface ServletContext {

	/**
	 * @param uriPath context path of another web application on the same host, starting with "/"
	 * @return that application's context, or null if it does not exist or may not be reached
	 */
	ServletContext getContext(String uriPath);

	/**
	 * @param path path within this context, starting with "/"
	 * @return a dispatcher for the resource at that path, or null if there is none
	 */
	RequestDispatcher getRequestDispatcher(String path);
}
