// Stand-in for the token library's getter callback: asks the host's callback handler for a named value.
package com.sap.security.saml2.lib.callbacks;

import javax.security.auth.callback.Callback;

/** A callback that asks the handler for a value of the given type and name; the handler sets the value. */
public class SAMLGetterCallback implements Callback {

	private byte type;
	private String name;
	private Object value;

	/** Returns the type of value asked for (e.g. 13 for a request attribute). */
	public byte getType() {
		return type;
	}

	/** Sets the type of value asked for. */
	public void setType(byte type) {
		this.type = type;
	}

	/** Returns the name of the value asked for. */
	public String getName() {
		return name;
	}

	/** Sets the name of the value asked for. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the value the handler set, or null. */
	public Object getValue() {
		return value;
	}

	/** Sets the value (called by the handler). */
	public void setValue(Object value) {
		this.value = value;
	}
}
