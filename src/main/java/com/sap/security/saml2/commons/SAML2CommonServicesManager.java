package com.sap.security.saml2.commons;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.commons.interfaces.services.ArtifactService;
import com.sap.security.saml2.commons.interfaces.services.ArtifactStorage;
import com.sap.security.saml2.commons.interfaces.services.CommonServices;
import com.sap.security.saml2.commons.interfaces.services.ConsumedAssertionService;
import com.sap.security.saml2.commons.interfaces.services.ConsumedAssertionStorage;
import com.sap.security.saml2.commons.interfaces.services.EndpointSecurityManager;
import com.sap.security.saml2.commons.interfaces.services.SAML2SignatureValidator;
import com.sap.security.saml2.commons.interfaces.services.SSO2Service;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ServicesManagerBase;
import com.sap.security.saml2.lib.common.exceptions.SAML2ServiceInstantiationException;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * This class is the main class for registration of service adapters and creation
 * of concrete implementations of below services:
 * <ul>
 * <li>{@link com.sap.security.saml2.commons.interfaces.services.EndpointSecurityManager}</li>
 * <li>{@link com.sap.security.saml2.commons.interfaces.services.SSO2Service}</li>
 * <li>{@link com.sap.security.saml2.commons.interfaces.services.CommonServices}</li>
 * <li>{@link com.sap.security.saml2.commons.interfaces.services.ArtifactStorage}</li>
 * <li>{@link com.sap.security.saml2.commons.interfaces.services.ConsumedAssertionStorage}</li>
 * </ul>
 * </p>
 */
public final class SAML2CommonServicesManager extends SAML2ServicesManagerBase {
	/**
	 * Each service lists a default NW adapter then an LJS adapter; the base class tries them in
	 * this order when nothing was registered.
	 */
	private static final String SSO2_NW_ADAPTER = "com.sap.security.saml2.commons.nwadapters.SSO2ServiceNWAdapter";
	private static final String SSO2_LJS_ADAPTER = "com.sap.security.saml2.commons.ljsadapters.SSO2ServiceLJSAdapter";

	private static final String ENDPOINT_SECURITY_MANAGER_NW_ADAPTER = 
		"com.sap.security.saml2.commons.nwadapters.EndpointSecurityManagerNWAdapter";
	private static final String ENDPOINT_SECURITY_MANAGER_LJS_ADAPTER = 
		"com.sap.security.saml2.commons.ljsadapters.EndpointSecurityManagerLJSAdapter";

	private static final String ARTIFACT_STORAGE_NW_ADAPTER =
			"com.sap.security.saml2.commons.nwadapters.ArtifactStorageNWAdapter";
	private static final String ARTIFACT_STORAGE_LJS_ADAPTER = 
		"com.sap.security.saml2.commons.ljsadapters.ArtifactStorageLJSAdapter";

	private static final String ASSERTION_STORAGE_NW_ADAPTER =
			"com.sap.security.saml2.commons.nwadapters.ConsumedAssertionStorageNWAdapter";
	private static final String ASSERTION_STORAGE_LJS_ADAPTER = 
		"com.sap.security.saml2.commons.ljsadapters.ConsumedAssertionStorageLJSAdapter";

	private static final String COMMON_SERVICES_NW_ADAPTER =
			"com.sap.security.saml2.commons.nwadapters.CommonServicesNWAdapter";
	private static final String COMMON_SERVICES_LJS_ADAPTER =
			"com.sap.security.saml2.commons.ljsadapters.CommonServicesLJSAdapter";

	/**
	 * One validator is shared by every caller; it is created once when the class loads.
	 */
	private static final SAML2SignatureValidator signatureValidator = new SAML2SignatureValidatorImpl();

	/**
	 * This map contains adapters for services. Examples: adapter implementation for SSO2Service,
	 * adapter for EndpointSecurityManager, etc.
	 */
	private final Map<Class, Object> adapterInstances = new HashMap<Class, Object>();

	/**
	 * Retrieves the singleton instance of {@link SAML2CommonServicesManager}.
	 * 
	 * @return Instance of {@link SAML2CommonServicesManager}
	 */
	public static SAML2CommonServicesManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Created eagerly at class load, so getInstance never sees null despite this line following
	 * the accessor.
	 */
	private static final SAML2CommonServicesManager INSTANCE = new SAML2CommonServicesManager();

	private SAML2CommonServicesManager() {
	}

	private ArtifactStorage artifactStorage;
	private ConsumedAssertionStorage consumedAssertionStorage;
	private ArtifactService artifactService;
	private ConsumedAssertionService assertionService;

	/**
	 * Only the storages are destroyed, since they are the only members given an init call; a
	 * storage that was never created is skipped.
	 */
	void destroy() {
		if (artifactStorage != null) {
			artifactStorage.destroy();
		}
		if (consumedAssertionStorage != null) {
			consumedAssertionStorage.destroy();
		}
	}

	protected Object instantiateClass(String className) throws InstantiationException,IllegalAccessException, 
				ClassNotFoundException {
		// Used by the base class to load the default adapters by name; the class needs a public
		// no-argument constructor.
		return Class.forName(className).newInstance();
	}

	protected Map<Class, Object> getAdapterInstances() {
		return adapterInstances;
	}

	/**
	 * Retrieves implementation of {@link SSO2Service} from the list of registered service adapters. If there is
	 * some implementation passed to service through registration method, returns this implementation
	 * otherwise tries to instantiate one of the default implementations using reflection.
	 * 
	 * @return instance of {@link SSO2Service} adapter
	 * @throws SAML2ServiceInstantiationException
	 *             when attempt to instantiate a default adapter fails
	 */
	public SSO2Service getSSO2ServiceInstance() throws SAML2ServiceInstantiationException {
		return (SSO2Service) instantiateService(SSO2Service.class, new String[] { SSO2_NW_ADAPTER, SSO2_LJS_ADAPTER });
	}

	/**
	 * Retrieves implementation of {@link EndpointSecurityManager} from the list of 
	 * registered service adapters. If there is some implementation passed to service through registration method,
	 * returns this implementation otherwise tries to instantiate one of the default implementations using
	 * reflection.
	 * 
	 * @return instance of {@link EndpointSecurityManager} adapter
	 * @throws SAML2ServiceInstantiationException
	 *             when attempt to instantiate a default adapter fails
	 */
	public EndpointSecurityManager getEndpointSecurityManagerInstance() throws SAML2ServiceInstantiationException {
		return (EndpointSecurityManager) instantiateService(EndpointSecurityManager.class, new String[] {
						ENDPOINT_SECURITY_MANAGER_NW_ADAPTER, ENDPOINT_SECURITY_MANAGER_LJS_ADAPTER });
	}

	/**
	 * Retrieves implementation of {@link ArtifactStorage} from the list of 
	 * registered service adapters. If there is 
	 * some implementation passed to service through registration method,
	 * returns this implementation otherwise tries to instantiate one of the default implementations using
	 * reflection.
	 * 
	 * @return instance of {@link ArtifactStorage} adapter
	 * @throws SAML2ServiceInstantiationException
	 *             when attempt to instantiate a default adapter fails
	 */
	private ArtifactStorage getArtifactStorageInstance() throws SAML2ServiceInstantiationException {
		// Private because callers get storage only through the artifact service, which also runs
		// its init step.
		return (ArtifactStorage) instantiateService(ArtifactStorage.class, new String[] { ARTIFACT_STORAGE_NW_ADAPTER,
				ARTIFACT_STORAGE_LJS_ADAPTER });
	}

	/**
	 * Retrieves implementation of {@link ConsumedAssertionStorage} from the list of 
	 * registered service adapters. If there is 
	 * some implementation passed to service through registration method,
	 * returns this implementation otherwise tries to instantiate one of the default implementations using
	 * reflection.
	 * 
	 * @return instance of {@link ConsumedAssertionStorage} adapter
	 * @throws SAML2ServiceInstantiationException
	 *             when attempt to instantiate a default adapter fails
	 */
	private ConsumedAssertionStorage getConsumedAssertionStorageInstance() throws SAML2ServiceInstantiationException {
		return (ConsumedAssertionStorage) instantiateService(ConsumedAssertionStorage.class, new String[] { 
				ASSERTION_STORAGE_NW_ADAPTER, ASSERTION_STORAGE_LJS_ADAPTER });
	}

	/**
	 * Retrieves implementation of {@link CommonServices} from the list of 
	 * registered service adapters. If there is some implementation passed to service through registration method,
	 * returns this implementation otherwise tries to instantiate one of the default implementations using
	 * reflection.
	 * 
	 * @return instance of {@link CommonServices} adapter
	 * @throws SAML2ServiceInstantiationException
	 *             when attempt to instantiate a default adapter fails
	 */
	public CommonServices getCommonServicesInstance() throws SAML2ServiceInstantiationException {
		return (CommonServices) instantiateService(CommonServices.class, new String[] { COMMON_SERVICES_NW_ADAPTER,
							COMMON_SERVICES_LJS_ADAPTER});
	}

	/**
	 * Registers implementation of {@link SSO2Service}. If there is already some adapter registered for 
	 * this kind of service, then it is overwritten.
	 * 
	 * @param adapterInstance
	 *            instance of {@link SSO2Service}
	 * @throws SAML2Exception
	 *             when adapter has incorrect class type
	 * @throws NullPointerException
	 *             when null is passed in adapterInstance argument
	 */
	public void registerSSO2Service(SSO2Service adapterInstance) throws SAML2Exception {
		registerServiceAdapter(SSO2Service.class, adapterInstance);
	}

	/**
	 * Registers implementation of {@link EndpointSecurityManager}. If there is already some adapter registered 
	 * for this kind of service, then it is overwritten.
	 * 
	 * @param adapterInstance
	 *            instance of {@link EndpointSecurityManager}
	 * @throws SAML2Exception
	 *             when adapter has incorrect class type
	 * @throws NullPointerException
	 *             when null is passed in adapterInstance argument
	 */
	public void registerEndpointSecurityManager(EndpointSecurityManager adapterInstance) throws SAML2Exception {
		registerServiceAdapter(EndpointSecurityManager.class, adapterInstance);
	}

	/**
	 * Registers implementation of {@link ArtifactStorage}. If there is already some adapter registered for this 
	 * kind of service, then it is overwritten.
	 * 
	 * @param adapterInstance
	 *            instance of {@link ArtifactStorage}
	 * @throws SAML2Exception
	 *             when adapter has incorrect class type
	 * @throws NullPointerException
	 *             when null is passed in adapterInstance argument
	 */
	public void registerArtifactStorage(ArtifactStorage adapterInstance) throws SAML2Exception {
		registerServiceAdapter(ArtifactStorage.class, adapterInstance);
	}

	/**
	 * Registers implementation of {@link ConsumedAssertionStorage}. If there is already some adapter registered 
	 * for this kind of service, then it is overwritten.
	 * 
	 * @param adapterInstance
	 *            instance of {@link ConsumedAssertionStorage}
	 * @throws SAML2Exception
	 *             when adapter has incorrect class type
	 * @throws NullPointerException
	 *             when null is passed in adapterInstance argument
	 */
	public void registerConsumedAssertionStorage(ConsumedAssertionStorage adapterInstance) throws SAML2Exception {
		registerServiceAdapter(ConsumedAssertionStorage.class, adapterInstance);
	}

	/**
	 * Registers implementation of {@link CommonServices}. If there is already some adapter registered for this 
	 * kind of service, then it is overwritten.
	 * 
	 * @param adapterInstance
	 *            instance of {@link CommonServices}
	 * @throws SAML2Exception
	 *             when adapter has incorrect class type
	 * @throws NullPointerException
	 *             when null is passed in adapterInstance argument
	 */
	public void registerCommonServices(CommonServices adapterInstance) throws SAML2Exception {
		registerServiceAdapter(CommonServices.class, adapterInstance);
	}

	/**
	 * Removes the given SSO2Service from the internal registry map
	 * 
	 * @param adapterInstance
	 *            the instance to be removed
	 */
	public void unregisterSSO2Service(SSO2Service adapterInstance) {
		unregisterServiceAdapter(SSO2Service.class, adapterInstance);
	}

	/**
	 * Removes the given EndpointSecurityManager from the internal registry map
	 * 
	 * @param adapterInstance
	 *            the instance to be removed
	 */
	public void unregisterEndpointSecurityManager(EndpointSecurityManager adapterInstance) {
		unregisterServiceAdapter(EndpointSecurityManager.class, adapterInstance);
	}

	/**
	 * Removes the given ArtifactStorage from the internal registry map
	 * 
	 * @param adapterInstance the instance to be removed
	 */
	public void unregisterArtifactStorage(ArtifactStorage adapterInstance) {
		unregisterServiceAdapter(ArtifactStorage.class, adapterInstance);
	}

	/**
	 * Removes the given ConsumedAssertionStorage from the internal registry map
	 * 
	 * @param adapterInstance
	 *            the instance to be removed
	 */
	public void unregisterConsumedAssertionStorage(ConsumedAssertionStorage adapterInstance) {
		unregisterServiceAdapter(ConsumedAssertionStorage.class, adapterInstance);
	}

	/**
	 * Removes the given CommonServices from the internal registry map
	 * 
	 * @param adapterInstance
	 *            the instance to be removed
	 */
	public void unregisterCommonServices(CommonServices adapterInstance) {
		unregisterServiceAdapter(CommonServices.class, adapterInstance);
	}

	/**
	 * Returns an instance of a service that manages artifact request/response
	 * 
	 * @return instance of {@link ArtifactService}
	 */
	public synchronized ArtifactService getArtifactServiceInstance() {
		// Synchronized lazy start: the storage is built, initialised and wrapped once, and later
		// calls reuse the same service. If init fails, the exception propagates and
		// artifactService stays null, so the next call tries again with a new storage.
		if (artifactService == null) {
			artifactStorage = getArtifactStorageInstance();
			try {
				artifactStorage.init();
			} catch (SAML2ConfigurationException e) {
				// Both checked failure types are turned into the unchecked instantiation exception
				// so callers need no throws clause; the messages are the same.
				throw new SAML2ServiceInstantiationException("Could not initialize artifact storage", e);
			} catch (SAML2Exception e) {
				throw new SAML2ServiceInstantiationException("Could not initialize artifact storage", e);
			}
			artifactService = new ArtifactServiceImpl(artifactStorage);
		}
		return artifactService;
	}

	/**
	 * Returns an instance of a service that handles invalidation of consumed assertions
	 * 
	 * @return instance of {@link ConsumedAssertionService}
	 */
	public synchronized ConsumedAssertionService getConsumedAssertionService() {
		// Same lazy, one-time setup as the artifact service; a failed init leaves assertionService
		// null so a later call retries.
		if (assertionService == null) {
			consumedAssertionStorage = getConsumedAssertionStorageInstance();
			try {
				consumedAssertionStorage.init();
			} catch (SAML2ConfigurationException e) {
				throw new SAML2ServiceInstantiationException("Could not initialize consumed assertion storage", e);
			} catch (SAML2Exception e) {
				throw new SAML2ServiceInstantiationException("Could not initialize consumed assertion storage", e);
			}
			assertionService = new ConsumedAssertionServiceImpl(consumedAssertionStorage);
		}
		return assertionService;
	}

	public SAML2SignatureValidator getSignatureValidator() {
		return signatureValidator;
	}
}
