/*
 * Keeps issued artifacts in a map keyed by the artifact string, guarded by the object's lock for
 * issue and resolve.
 */
package com.sap.security.saml2;

import com.sap.security.saml2.commons.interfaces.services.ArtifactRecord;
import com.sap.security.saml2.commons.interfaces.services.ArtifactStorage;

import java.util.HashMap;
import java.util.Map;

/** An artifact storage as a caller would hand one in: records kept in memory, one resolve each. */
public class InMemoryArtifactStorage implements ArtifactStorage {

	private final Map<String, ArtifactRecord> records = new HashMap<String, ArtifactRecord>();

	@Override
	public void init() {
	}

	@Override
	public void destroy() {
		records.clear();
	}

	@Override
	public synchronized boolean issueArtifact(String artifact, String samlToken, String issuer, String recipient,
			long validityNotAfter) {
		// A duplicate artifact is refused and the first record kept.
		if (records.containsKey(artifact)) {
			return false;
		}
		ArtifactRecord record = new ArtifactRecord();
		record.saml2Token = samlToken;
		record.issuer = issuer;
		record.recipient = recipient;
		record.validity = validityNotAfter;
		records.put(artifact, record);
		return true;
	}

	@Override
	public synchronized ArtifactRecord resolveArtifact(String artifact, String issuer, String recipient) {
		ArtifactRecord stored = records.get(artifact);
		ArtifactRecord result = new ArtifactRecord();
		// Failures are checked in order: missing, then wrong issuer, then wrong recipient.
		if (stored == null) {
			result.resolveStatus = ArtifactRecord.MISSING_ARTIFACT;
		} else if (!stored.issuer.equals(issuer)) {
			result.resolveStatus = ArtifactRecord.WRONG_ISSUER;
		} else if (!stored.recipient.equals(recipient)) {
			result.resolveStatus = ArtifactRecord.WRONG_RECIPIENT;
		} else {
			// Only a full match removes the record, so a second resolve of the same artifact
			// reports it missing.
			records.remove(artifact);
			return stored;
		}
		// A failed resolve leaves the stored record in place and returns a new record with the
		// stored issuer and recipient, both null when the artifact is missing.
		result.issuer = stored == null ? null : stored.issuer;
		result.recipient = stored == null ? null : stored.recipient;
		return result;
	}
}
