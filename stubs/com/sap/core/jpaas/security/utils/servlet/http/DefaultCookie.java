// Stand-in for the host's plain cookie class: holds the cookie fields as given.
package com.sap.core.jpaas.security.utils.servlet.http;

/**
 * A cookie with a name and value; the path is unset and max age is -1 (a session cookie) until
 * set.
 */
public class DefaultCookie implements Cookie {

	private final String name;
	private final String value;
	private String path;
	private int maxAge = -1;

	public DefaultCookie(String name, String value) {
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("Cookie name must not be empty.");
		}
		this.name = name;
		this.value = value;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public int getMaxAge() {
		return maxAge;
	}

	@Override
	public void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}

	@Override
	public String toString() {
		return "DefaultCookie [name=" + name + ", value=" + value + ", path=" + path + ", maxAge=" + maxAge + "]";
	}
}
