// Stand-in for the token library's attribute values: the attributes of an assertion by name.
package com.sap.security.saml2.lib.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** The attributes of an assertion, by attribute name, in the order they were found. */
public class AttributeValues {

	private final Map<String, AttributeValuePair> pairs = new LinkedHashMap<String, AttributeValuePair>();

	/** Adds the pair; values of an attribute already present are appended to it. */
	public void add(AttributeValuePair pair) {
		AttributeValuePair present = pairs.get(pair.getName());
		if (present == null) {
			pairs.put(pair.getName(), pair);
		} else {
			present.addValues(pair.getValues());
		}
	}

	/** Returns the pair of the attribute name, or null. */
	public AttributeValuePair get(String name) {
		return pairs.get(name);
	}

	/** Returns the attribute names. */
	public Set<String> keySet() {
		return pairs.keySet();
	}

	/** Returns the number of attributes. */
	public int size() {
		return pairs.size();
	}

	@Override
	public String toString() {
		return "Attributes" + pairs.values();
	}
}
