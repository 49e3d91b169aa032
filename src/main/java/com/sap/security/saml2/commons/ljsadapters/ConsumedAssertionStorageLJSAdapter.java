/*
 * Detects replayed assertions in memory, keyed by assertion id joined to the identity provider
 * name, using two static collections shared by all instances. init must run before consume or
 * isAlreadyConsumed, because until then both fields are null, and calling init again clears the
 * record for every instance. Each consume call adds to both collections and then prunes a few
 * expired entries from the head of the sorted set.
 */
package com.sap.security.saml2.commons.ljsadapters;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.commons.ConsumedAssertionStorageEntity;
import com.sap.security.saml2.commons.interfaces.services.ConsumedAssertionStorage;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.exceptions.SAML2AlreadyConsumedException;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Dummy modification of the original implementation of the class
 *
 */
public class ConsumedAssertionStorageLJSAdapter implements ConsumedAssertionStorage {

	private static final String CONCATENATOR = "@";
	/**
	 * Caps how many head entries one prune pass may remove, so one consume call deletes at most
	 * ten expired entries.
	 */
	private static int GC_REQUEST_ID_COUNT = 10;
	/**
	 * Fast membership lookup by key; it must hold exactly the ids found in
	 * consumedResponsesDateSorted.
	 */
	private static Set<String> consumedResponsesSyncSet;
	private static SortedSet<ConsumedAssertionStorageEntity> consumedResponsesDateSorted;

	@Override
	public synchronized void consume(String idpName, String toBeConsumed,
			Date subjectConfirmationNotAfterWithClockSkew)
			throws SAML2AlreadyConsumedException, SAML2Exception {

		String id = assertIdWithinIDP(idpName, toBeConsumed);
		
		// A key seen before fails here before anything is added, so the expiry first stored for it
		// stays unchanged.
		if (consumedResponsesSyncSet.contains(id)){
			throw new SAML2AlreadyConsumedException("SAML2Assertion received is already consumed.");
		}
		
		consumedResponsesSyncSet.add(id);
		// The entity ordering in the TreeSet decides which entries the prune loop sees first.
		consumedResponsesDateSorted.add(new ConsumedAssertionStorageEntity(id, subjectConfirmationNotAfterWithClockSkew));
		removeExpiredAssertions();
	}

	@Override
	public boolean isAlreadyConsumed(String idpName, String toBeChecked)
			throws SAML2Exception {

		return consumedResponsesSyncSet.contains(assertIdWithinIDP(idpName, toBeChecked));
	}

	@Override
	public void init() throws SAML2ConfigurationException, SAML2Exception {
		consumedResponsesSyncSet = Collections.synchronizedSet(new HashSet<String>());
		consumedResponsesDateSorted = Collections.synchronizedSortedSet(new TreeSet<ConsumedAssertionStorageEntity>());
	}

	@Override
	public void destroy() {
	}
	
	/**
	 * For example, assertion "a1" from identity provider "idp" becomes "a1@idp", so equal
	 * assertion ids from different providers do not clash.
	 */
	private String assertIdWithinIDP(String idpName, String assertId) {
		return assertId + CONCATENATOR + idpName;
	}
	
	/**
	 * Looks at entries from the head of the sorted set and removes each one whose expiration is
	 * before now from both collections. It stops at the first entry not yet expired, when the set
	 * is empty, or after ten removals.
	 */
	private void removeExpiredAssertions() {
		Date currentDate = new Date();
		for (int i=0; i < GC_REQUEST_ID_COUNT; i++){
			if (consumedResponsesDateSorted.isEmpty()){
				break;
				} else {
					ConsumedAssertionStorageEntity assertionEntry = consumedResponsesDateSorted.first();
					 if (assertionEntry.getExpiration().before(currentDate)){
						 // Removing from both collections keeps them in step, so a pruned id can
						 // be consumed again.
						 consumedResponsesDateSorted.remove(assertionEntry);
						 consumedResponsesSyncSet.remove(assertionEntry.getId());
				     } else {
				    	 break;
				}
			}
		}

	}

}
