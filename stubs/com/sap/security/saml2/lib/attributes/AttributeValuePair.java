// Stand-in for the token library's attribute value pair: an attribute name with its values.
package com.sap.security.saml2.lib.attributes;

import java.util.ArrayList;
import java.util.List;

/** An attribute name with its values, as extracted from an assertion. */
public class AttributeValuePair {

	private final String name;
	private final List<Object> values = new ArrayList<Object>();

	/** Creates the pair with the attribute name and values (may be null). */
	public AttributeValuePair(String name, List<Object> values) {
		this.name = name;
		addValues(values);
	}

	/** Returns the attribute name. */
	public String getName() {
		return name;
	}

	/** Returns the values. */
	public List<Object> getValues() {
		return values;
	}

	/** Adds further values (null adds none). */
	public void addValues(List<Object> moreValues) {
		if (moreValues != null) {
			values.addAll(moreValues);
		}
	}

	/** Returns the values as strings (null values stay null). */
	public String[] getValuesAsStrings() {
		String[] result = new String[values.size()];
		for (int i = 0; i < result.length; i++) {
			Object value = values.get(i);
			result[i] = value == null ? null : value.toString();
		}
		return result;
	}

	@Override
	public String toString() {
		return name + "=" + values;
	}
}
