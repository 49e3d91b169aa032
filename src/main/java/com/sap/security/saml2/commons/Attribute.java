package com.sap.security.saml2.commons;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * A user attribute received in an assertion and kept on the {@link SAML2Principal}: an optional
 * namespace, the attribute name and its values as strings. Instances are immutable and compare by
 * all three parts, values in order.
 */
public class Attribute implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String namespace;
	private final String name;
	private final String[] values;

	/**
	 * @param namespace
	 *            namespace the attribute belongs to, or null for none
	 * @param name
	 *            the attribute name
	 * @param values
	 *            the attribute values; null is kept as no values. The array is copied.
	 */
	public Attribute(String namespace, String name, String[] values) {
		this.namespace = namespace;
		this.name = name;
		// Cloning keeps the instance immutable if the caller later changes its array. Null becomes
		// an empty array, so null and no values compare equal.
		this.values = (values == null) ? new String[0] : values.clone();
	}

	/**
	 * @return the namespace, or null
	 */
	public String getNamespace() {
		return namespace;
	}

	/**
	 * @return the attribute name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return a copy of the values, never null
	 */
	public String[] getValues() {
		// A copy, so callers cannot change the stored values.
		return values.clone();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// A subclass instance never equals an Attribute, since the runtime classes must match.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		Attribute other = (Attribute) obj;
		return Objects.equals(namespace, other.namespace) && Objects.equals(name, other.name)
				&& Arrays.equals(values, other.values);
	}

	@Override
	public int hashCode() {
		// Hashes the array by content, to agree with Arrays.equals in equals.
		return 31 * Objects.hash(namespace, name) + Arrays.hashCode(values);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("Attribute [");
		if (namespace != null) {
			builder.append("namespace=").append(namespace).append(", ");
		}
		builder.append("name=").append(name).append(", values=").append(Arrays.toString(values)).append("]");
		return builder.toString();
	}
}
