/*
 * Converts the proxying details of a SAML2 authentication request into a flat string map of login
 * module options, and rebuilds those details from such a map. On the requesting side, the
 * two-argument constructor stores the request. convertToLoginModuleOptions then flattens its ID,
 * scoping (proxy count, requester IDs, IdP list), requested authn context class refs and
 * passive/force flags into keyed strings. List values are joined with semicolons, and IdP entries
 * get keys with a 1-based index appended. On the responding side, the map constructor reads those
 * keys back into fields exposed by the getters. convertToLoginModuleOptions reads authnRequest,
 * which only the two-argument constructor sets.
 */
package com.sap.security.saml2.commons;

import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2IDPEntry;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2IDPList;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Scoping;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Carries the proxying data of an original authnRequest, converted to and from login module options.
 */
public class SAML2LMProxyingData {
	private static final Logger logger = LoggerFactory.getLogger(SAML2LMProxyingData.class);

	/**
	 * Option keys shared by the writer and the reader, so changing one changes the map format that
	 * both sides must agree on.
	 */
	private static final String KEY_PROXYING = "proxying";
	private static final String KEY_PROVIDER = "provider";
	//
	// part of entry needed for requestor (idp which showed the saml request)
	private static final String KEY_REQUEST_ID = "original_request_id";
	private static final String KEY_REQUEST_REQUESTER_IDS = "original_request_requester_ids";
	private static final String KEY_REQUEST_FORCE_AUTHN = "original_request_force_authn";
	private static final String KEY_REQUEST_IS_PASSIVE = "original_request_is_passive";
	private static final String KEY_REQUESTED_AUTHN_CONTEXTS = "original_request_requested_authn_contexts";
	//
	// part of entry needed for resultresponder(idp which shall show the saml request)
	private static final String KEY_REQUEST_PROXY_COUNT = "original_request_proxy_count";
	private static final String KEY_REQUEST_IDP_LIST_SIZE = "original_request_idp_list_size";
	private static final String KEY_REQUEST_IDP_LIST_GETCOMPLETE = "original_request_idp_list_getcomplete";
	/**
	 * The entry index is appended directly to the key, e.g. the second entry's provider ID is
	 * stored under original_request_idp_list_providerid2.
	 */
	private static final String KEY_REQUEST_IDP_LIST_PROVIDER_ID = "original_request_idp_list_providerid";// + <<INDEX>>, index starts with 1
	private static final String KEY_REQUEST_IDP_LIST_NAME = "original_request_idp_list_name";// + <<INDEX>>, index starts with 1
	private static final String KEY_REQUEST_IDP_LIST_LOCATION = "original_request_idp_list_location";// + <<INDEX>>,index starts with 1

	/**
	 * Written to the map as the text "true" or "false" under KEY_PROXYING.
	 */
	private boolean isProxying; // false means no proxying needed
	private String provider; // provider of proxy

	// in the requestor
	private SAML2AuthRequest authnRequest;

	// in the result responder
	private String originalRequestID;
	private SAML2Scoping originalRequestScoping;
	private boolean originalRequestIsPassive;
	private boolean originalRequestForceAuthn;
	private List<String> originalRequestRequestedAuthnContexts;

	/**
	 * Creates the Object containing the saml2LM option parameters for an individual proxy provider in the requestor (idp from authnRequest sender
	 * showing the request) site.
	 * 
	 * @param provider
	 *            the name of the provider
	 * @param originalAuthnRequest
	 *            the original authnRequest
	 */
	public SAML2LMProxyingData(String provider, SAML2AuthRequest originalAuthnRequest) {
		// A request-side instance always reports proxying, so the map it produces turns proxying
		// on for the reader.
		this.isProxying = true;
		this.provider = provider;
		this.authnRequest = originalAuthnRequest;
	}

	/**
	 * Creates the Object representation of the saml2LM option parameters from the saml2LM options of the login module(idp site).
	 * 
	 * @param saml2LMOptions
	 *            the login module options
	 */
	@SuppressWarnings("deprecation")
	public SAML2LMProxyingData(Map<String, String> saml2LMOptions) {
		// parseBoolean yields false for a missing key or any text other than "true" (case
		// ignored), and then every other field stays null or false.
		this.isProxying = Boolean.parseBoolean(saml2LMOptions.get(KEY_PROXYING));
		// if no proxying, no more actions.
		if (!this.isProxying) {
			return;
		}

		this.provider = saml2LMOptions.get(KEY_PROVIDER);
		this.originalRequestID = saml2LMOptions.get(KEY_REQUEST_ID);
		// May be null when the options carry no IdP list, proxy count or requester IDs.
		this.originalRequestScoping = parseScoping(saml2LMOptions);

		this.originalRequestIsPassive = Boolean.parseBoolean(saml2LMOptions.get(KEY_REQUEST_IS_PASSIVE));
		this.originalRequestForceAuthn = Boolean.parseBoolean(saml2LMOptions.get(KEY_REQUEST_FORCE_AUTHN));
		// Null when the key is absent, and an empty list when its value is empty.
		this.originalRequestRequestedAuthnContexts = convertLMOptionValueToList(saml2LMOptions.get(KEY_REQUESTED_AUTHN_CONTEXTS));
	}

	/**
	 * Rebuilds a scoping element from the proxy count, requester ID and indexed IdP list keys, or
	 * returns null when none of them yields a value.
	 */
	private SAML2Scoping parseScoping(Map<String, String> saml2LMOptions) {
		SAML2IDPList originalRequestIDPList = null;
		String idpListSizeOption = saml2LMOptions.get(KEY_REQUEST_IDP_LIST_SIZE);
		if (idpListSizeOption != null && idpListSizeOption.length() > 0) {
			List<SAML2IDPEntry> idpEntries = new ArrayList<SAML2IDPEntry>();

			// If the size does not parse, it stays 0, so the loop below does not run and no IdP
			// list is built.
			int idpListSize = 0;
			try {
				idpListSize = Integer.parseInt(idpListSizeOption);
			} catch (NumberFormatException e) {
				if (logger.isWarnEnabled()) {
					logger.warn("Could not parse IdP List size from value: [{}]. Details: [{}]", idpListSizeOption, e.getMessage());
				}
			}

			// Reads indices 1 to size inclusive, e.g. size "3" reads keys ending in 1, 2 and 3; an
			// index without a provider ID is skipped rather than ending the loop.
			for (int i = 1; i < idpListSize + 1; ++i) {
				String providerId = saml2LMOptions.get(KEY_REQUEST_IDP_LIST_PROVIDER_ID + i);
				if (providerId != null && providerId.length() > 0) {
					try {
						SAML2IDPEntry idpEntry = SAML2DataFactory.getInstance().createSAML2IDPEntry(providerId);
						// Name and location are set from their keys as found, which may be null
						// when those keys are missing.
						idpEntry.setName(saml2LMOptions.get(KEY_REQUEST_IDP_LIST_NAME + i));
						idpEntry.setLocation(saml2LMOptions.get(KEY_REQUEST_IDP_LIST_LOCATION + i));

						idpEntries.add(idpEntry);
					} catch (SAML2Exception e) {
						if (logger.isWarnEnabled()) {
							logger.warn("Could not create SAML2 IdP entry for providerId: [{}]. Reason: [{}]", providerId, e.getMessage());
						}
					}
				}
			}

			// The list is created only when at least one entry was built, so a getComplete value
			// without entries is dropped.
			if (!idpEntries.isEmpty()) {
				originalRequestIDPList = SAML2DataFactory.getInstance().createSAML2IDPList();
				originalRequestIDPList.setIdPEntries(idpEntries);
				originalRequestIDPList.setGetComplete(saml2LMOptions.get(KEY_REQUEST_IDP_LIST_GETCOMPLETE));
			}
		}

		List<String> originalRequestRequesterIDs = convertLMOptionValueToList(saml2LMOptions.get(KEY_REQUEST_REQUESTER_IDS));

		String proxyCountValue = saml2LMOptions.get(KEY_REQUEST_PROXY_COUNT);
		// Stays null when the key is absent or unparseable, which the null check below treats
		// differently from a count of 0.
		Integer proxyCount = null;
		if (proxyCountValue != null && proxyCountValue.length() > 0) {
			try {
				proxyCount = Integer.parseInt(proxyCountValue);
			} catch (NumberFormatException e) {
				if (logger.isWarnEnabled()) {
					logger.warn("Could not parse ProxyCount from value: [{}]. Details: [{}]", proxyCountValue, e.getMessage());
				}
			}
		}

		// Returning null instead of an empty scoping lets callers tell that the original request
		// had no scoping data.
		if (originalRequestIDPList == null && proxyCount == null && (originalRequestRequesterIDs == null || originalRequestRequesterIDs.isEmpty())) {
			return null;
		}

		final SAML2Scoping scoping = SAML2DataFactory.getInstance().createSAML2Scoping();
		scoping.setIDPList(originalRequestIDPList);
		scoping.setRequesterIDs(originalRequestRequesterIDs);
		scoping.setProxyCount(proxyCount);

		return scoping;
	}

	/**
	 * Converts the whole information stored in this object to a map object, so that each entry can be put as a LoginModule option for the login module.
	 * 
	 * @return the login module options
	 */
	@SuppressWarnings("deprecation")
	public Map<String, String> convertToLoginModuleOptions() {
		final Map<String, String> result = new HashMap<String, String>();
		if (this.provider != null) {
			result.put(KEY_PROVIDER, provider);
		}

		// String concatenation gives "true" or "false", which the map constructor reads back with
		// parseBoolean.
		result.put(KEY_PROXYING, "" + isProxying);
		// Requires the request-side constructor, since the map constructor never sets
		// authnRequest.
		result.put(KEY_REQUEST_ID, authnRequest.getID());

		final SAML2Scoping scoping = authnRequest.getScoping();
		if (scoping != null) {
			final Integer originalProxyCount = scoping.getProxyCount();
			if (originalProxyCount != null) {
				result.put(KEY_REQUEST_PROXY_COUNT, originalProxyCount.toString());
			}

			final List<String> requesterIDs = scoping.getRequesterIDs();
			if (requesterIDs != null && !requesterIDs.isEmpty()) {
				final String lmOptionValue = convertListToLMOptionValue(requesterIDs);
				result.put(KEY_REQUEST_REQUESTER_IDS, lmOptionValue);
			}

			final SAML2IDPList idpList = scoping.getIDPList();
			if (idpList != null) {
				final String getComplete = idpList.getGetComplete();
				if (getComplete != null) {
					result.put(KEY_REQUEST_IDP_LIST_GETCOMPLETE, getComplete);
				}

				final List<SAML2IDPEntry> idpEntries = idpList.getIdPEntries();
				if (idpEntries != null) {
					int counter = 0;
					for (final SAML2IDPEntry entry : idpEntries) {
						// Incremented before use so keys start at 1, matching the reader's loop.
						// An entry with a null provider ID still takes an index, and the reader
						// then skips that index.
						++counter;
						String providerId = entry.getProviderID();
						if (providerId != null) {
							result.put(KEY_REQUEST_IDP_LIST_PROVIDER_ID + counter, providerId);
						}

						String name = entry.getName();
						if (name != null) {
							result.put(KEY_REQUEST_IDP_LIST_NAME + counter, name);
						}

						String location = entry.getLocation();
						if (location != null) {
							result.put(KEY_REQUEST_IDP_LIST_LOCATION + counter, location);
						}

					}

					// Written whenever the entry list is non-null; an empty list yields "0", for
					// which the reader builds no IdP list.
					result.put(KEY_REQUEST_IDP_LIST_SIZE, "" + counter);
				}
			}
		}

		List<String> requestedAuthnContexts = authnRequest.getRequestedAuthnContextClassRefs();
		if (requestedAuthnContexts != null && !requestedAuthnContexts.isEmpty()) {
			final String lmOptionValue = convertListToLMOptionValue(requestedAuthnContexts);
			result.put(KEY_REQUESTED_AUTHN_CONTEXTS, lmOptionValue);
		}

		// Both flags are always written, so the reader's parseBoolean sees the actual values
		// rather than a default.
		result.put(KEY_REQUEST_IS_PASSIVE, "" + authnRequest.isPassive());
		result.put(KEY_REQUEST_FORCE_AUTHN, "" + authnRequest.isForceAuthn());

		return result;
	}

	/**
	 * Joins elements with ';' without escaping, e.g. ["a","b"] becomes "a;b". Elements are
	 * restored unchanged only if they contain no ';', no surrounding spaces and are not empty.
	 */
	private String convertListToLMOptionValue(List<String> list) {
		if (list == null) {
			return null;
		}

		StringBuilder result = new StringBuilder();
		for (String str : list) {
			// Places a separator before every element except the first, so there is no trailing
			// ';'.
			if (result.length() > 0) {
				result.append(';');
			}
			result.append(str);
		}

		return result.toString();
	}

	/**
	 * Inverse of convertListToLMOptionValue: tokens are trimmed and empty ones dropped, e.g. " a
	 * ;;b" becomes ["a","b"]; null input gives null, and an empty string gives an empty list.
	 */
	private List<String> convertLMOptionValueToList(String value) {
		if (value == null) {
			return null;
		} else if (value.length() < 1) {
			return new ArrayList<String>(0);
		}

		List<String> result = new ArrayList<String>();
		final StringTokenizer tokenizer = new StringTokenizer(value, ";");
		while (tokenizer.hasMoreTokens()) {
			final String element = tokenizer.nextToken().trim();
			if (element != null && element.length() > 0) {
				result.add(element);
			}
		}

		return result;
	}

	public boolean isProxying() {
		return isProxying;
	}

	public String getProvider() {
		return provider;
	}

	/**
	 * Null unless this instance came from the map constructor with proxying on and the contexts
	 * key present.
	 */
	public List<String> getOriginalRequestRequestedAuthnContexts() {
		return originalRequestRequestedAuthnContexts;
	}

	public String getOriginalRequestID() {
		return originalRequestID;
	}

	/**
	 * Null unless this instance came from the map constructor and parseScoping found at least one
	 * scoping value.
	 */
	public SAML2Scoping getOriginalRequestScoping() {
		return originalRequestScoping;
	}

	public boolean isOriginalRequestIsPassive() {
		return originalRequestIsPassive;
	}

	public boolean isOriginalRequestForceAuthn() {
		return originalRequestForceAuthn;
	}

}
