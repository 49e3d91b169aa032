// Stand-in for the host's cookie type: name, value, path and max age of an HTTP cookie.
package com.sap.core.jpaas.security.utils.servlet.http;

/**
 * An HTTP cookie.
 */
public interface Cookie {

	String getName();

	String getValue();

	/** @return the path the cookie is sent for, or null if none was set */
	String getPath();

	void setPath(String path);

	/** @return max age in seconds; negative means until the browser closes, 0 means delete */
	int getMaxAge();

	void setMaxAge(int maxAge);
}
