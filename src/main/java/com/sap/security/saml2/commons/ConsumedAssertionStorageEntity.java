package com.sap.security.saml2.commons;

import java.util.Date;

/**
 * An entry of the consumed-assertion store: the assertion key and the time after which the entry
 * may be dropped. Entries sort by expiration, earliest first, so the store can remove expired
 * entries from the head of a sorted set; entries that expire at the same time sort by ID, so two
 * different assertions are never merged. A null expiration is kept as never expiring and sorts last.
 * equals and hashCode agree with the ordering: same ID and same expiration.
 */
public class ConsumedAssertionStorageEntity implements Comparable<ConsumedAssertionStorageEntity> {

	private final String id;
	private final Date expiration;

	/**
	 * @param id
	 *            key of the consumed assertion
	 * @param expiration
	 *            when the entry may be removed; copied; null for never
	 */
	public ConsumedAssertionStorageEntity(String id, Date expiration) {
		this.id = id;
		// The date is copied so a caller changing its Date cannot move the entry inside a sorted
		// set. Null becomes Long.MAX_VALUE, the latest date, so such entries sort last.
		this.expiration = new Date((expiration == null) ? Long.MAX_VALUE : expiration.getTime());
	}

	/**
	 * @return key of the consumed assertion
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return a copy of the expiration; the latest possible date for an entry that never expires
	 */
	public Date getExpiration() {
		return new Date(expiration.getTime());
	}

	@Override
	public int compareTo(ConsumedAssertionStorageEntity other) {
		int result = expiration.compareTo(other.expiration);
		if (result == 0) {
			if (id == null || other.id == null) {
				// Among equal expirations, a null ID sorts after any non-null ID, and two null IDs
				// compare equal.
				result = (id == other.id) ? 0 : (id == null ? 1 : -1);
			} else {
				result = id.compareTo(other.id);
			}
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ConsumedAssertionStorageEntity)) {
			return false;
		}
		// Delegates to compareTo, so a sorted set and equals agree on which entries are
		// duplicates.
		return compareTo((ConsumedAssertionStorageEntity) obj) == 0;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields compareTo compares.
		return 31 * ((id == null) ? 0 : id.hashCode()) + expiration.hashCode();
	}

	@Override
	public String toString() {
		return "ConsumedAssertionStorageEntity [id=" + id + ", expiration=" + expiration + "]";
	}
}
