// Stand-in for the host's HTTP response: the response members the library uses.
package com.sap.core.jpaas.security.utils.servlet.http;

import java.io.IOException;

/**
 * The outgoing HTTP response as the host hands it in.
 */
public interface HttpServletResponse {

	/** Adds a Set-Cookie for the given cookie. */
	void addCookie(Cookie cookie);

	/** @return true once status and headers have been written */
	boolean isCommitted();

	/**
	 * Sends an error status with a message and commits the response.
	 *
	 * @throws IllegalStateException if the response is already committed
	 */
	void sendError(int statusCode, String message) throws IOException;

	/**
	 * Sends a redirect to the location and commits the response.
	 *
	 * @throws IllegalStateException if the response is already committed
	 */
	void sendRedirect(String location) throws IOException;
}
