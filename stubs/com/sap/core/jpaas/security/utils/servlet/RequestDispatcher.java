// Stand-in for the host's request dispatcher: forwards a request to another resource on the server.
package com.sap.core.jpaas.security.utils.servlet;

import com.sap.core.jpaas.security.utils.servlet.http.HttpServletRequest;
import com.sap.core.jpaas.security.utils.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Forwards a request to the resource it was obtained for.
 */
public interface RequestDispatcher {

	/**
	 * Hands the request and response to the target resource, which then writes the response.
	 *
	 * @throws IOException if the target fails to read or write
	 * @throws IllegalStateException if the response has already been committed
	 */
	void forward(HttpServletRequest request, HttpServletResponse response) throws IOException;
}
