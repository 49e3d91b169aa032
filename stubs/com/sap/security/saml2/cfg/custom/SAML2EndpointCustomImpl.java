// Stand-in for the endpoint bean: a configured endpoint built in code.
package com.sap.security.saml2.cfg.custom;

import java.util.ArrayList;
import java.util.List;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;

/** Endpoint bean. The response location defaults to the location, as in SAML metadata. */
public class SAML2EndpointCustomImpl implements SAML2Endpoint {

	private final SAML2Binding binding;
	private final String location;
	private int index;
	private String responseLocation;
	private String destinationName;
	private boolean isDefault;

	/** Creates an endpoint with index 0. */
	public SAML2EndpointCustomImpl(SAML2Binding binding, String location) {
		this(binding, location, 0);
	}

	/** Creates an indexed endpoint (artifact resolution and Assertion Consumer Service endpoints are indexed). */
	public SAML2EndpointCustomImpl(SAML2Binding binding, String location, int index) {
		this.binding = binding;
		this.location = location;
		this.index = index;
	}

	@Override
	public SAML2Binding getBinding() {
		return binding;
	}

	@Override
	public String getLocation() {
		return location;
	}

	@Override
	public String getResponseLocation() {
		return responseLocation != null ? responseLocation : location;
	}

	@Override
	public String getDestinationName() {
		return destinationName;
	}

	@Override
	public boolean isDefault() {
		return isDefault;
	}

	/** Returns the index. */
	public int getIndex() {
		return index;
	}

	/** Sets the index. */
	public void setIndex(int index) {
		this.index = index;
	}

	/** Sets a response location other than the location. */
	public void setResponseLocation(String responseLocation) {
		this.responseLocation = responseLocation;
	}

	/** Sets the name of a registered HTTP destination to use instead of the location. */
	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}

	/** Marks the endpoint as the default one of its kind. */
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	@Override
	public String toString() {
		return "Endpoint[" + index + ", " + (binding == null ? null : binding.getName()) + ", " + location + "]";
	}

	static List<SAML2Endpoint> withBinding(List<SAML2EndpointCustomImpl> endpoints, SAML2Binding binding) {
		List<SAML2Endpoint> result = new ArrayList<SAML2Endpoint>();
		for (SAML2EndpointCustomImpl endpoint : endpoints) {
			if (binding == null || endpoint.binding == binding) {
				result.add(endpoint);
			}
		}
		return result;
	}

	static SAML2Endpoint defaultOf(List<SAML2EndpointCustomImpl> endpoints) {
		for (SAML2EndpointCustomImpl endpoint : endpoints) {
			if (endpoint.isDefault) {
				return endpoint;
			}
		}
		return endpoints.isEmpty() ? null : endpoints.get(0);
	}

	static SAML2Endpoint withIndex(List<SAML2EndpointCustomImpl> endpoints, int index) {
		for (SAML2EndpointCustomImpl endpoint : endpoints) {
			if (endpoint.index == index) {
				return endpoint;
			}
		}
		return null;
	}
}
