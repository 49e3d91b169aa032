// Stand-in for the token library's service registry base: registered adapter first, else the first loadable default.
package com.sap.security.saml2.lib.common;

import com.sap.security.saml2.lib.common.exceptions.SAML2ServiceInstantiationException;

import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Keeps one adapter per service interface: a registered one, or the first default class that can be created (kept once made). */
public abstract class SAML2ServicesManagerBase {

	private static final Logger logger = LoggerFactory.getLogger(SAML2ServicesManagerBase.class);

	/** Creates an instance of the named class (used for the default adapters). */
	protected abstract Object instantiateClass(String className)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException;

	/** Returns the map from service interface to its adapter; the base keeps registered and created adapters there. */
	protected abstract Map<Class, Object> getAdapterInstances();

	/** Returns the adapter for the service: the registered or already created one, else the first default class that loads. */
	protected Object instantiateService(Class serviceClass, String[] defaultClassNames) {
		Map<Class, Object> adapters = getAdapterInstances();
		synchronized (adapters) {
			Object adapter = adapters.get(serviceClass);
			if (adapter != null) {
				return adapter;
			}
			Throwable lastFailure = null;
			if (defaultClassNames != null) {
				for (String className : defaultClassNames) {
					try {
						Object candidate = instantiateClass(className);
						if (serviceClass.isInstance(candidate)) {
							adapters.put(serviceClass, candidate);
							logger.debug("Default adapter {} created for service {}", className, serviceClass.getName());
							return candidate;
						}
						logger.debug("Default adapter {} does not implement {}", className, serviceClass.getName());
					} catch (Exception | LinkageError e) {
						lastFailure = e;
						logger.debug("Default adapter {} for service {} could not be created: {}", className,
								serviceClass.getName(), e.toString());
					}
				}
			}
			throw new SAML2ServiceInstantiationException("No adapter registered for service " + serviceClass.getName()
					+ " and none of the default adapters could be instantiated: "
					+ (defaultClassNames == null ? "[]" : Arrays.toString(defaultClassNames)), lastFailure);
		}
	}

	/** Registers the adapter for the service, replacing any earlier one; NullPointerException for null, SAML2Exception if it is not of the service type. */
	protected void registerServiceAdapter(Class serviceClass, Object adapterInstance) throws SAML2Exception {
		if (adapterInstance == null) {
			throw new NullPointerException("Adapter instance for service " + serviceClass.getName() + " is null");
		}
		if (!serviceClass.isInstance(adapterInstance)) {
			throw new SAML2Exception("Adapter of type " + adapterInstance.getClass().getName()
					+ " does not implement service " + serviceClass.getName());
		}
		Map<Class, Object> adapters = getAdapterInstances();
		synchronized (adapters) {
			adapters.put(serviceClass, adapterInstance);
		}
	}

	/** Removes the adapter of the service if it is the given instance. */
	protected void unregisterServiceAdapter(Class serviceClass, Object adapterInstance) {
		Map<Class, Object> adapters = getAdapterInstances();
		synchronized (adapters) {
			if (adapterInstance != null && adapters.get(serviceClass) == adapterInstance) {
				adapters.remove(serviceClass);
			}
		}
	}
}
