/*
 * Serves storage-volume setting instances as CIM instances, built from the volumes that the
 * registered StorageVolumeProvider reports. Enumeration takes the volumes that provider lists,
 * resolves each volume's pool through a map created for that call, and has DefaultStorageSetting
 * build one setting record per volume. Association requests instead pass a single volume and its
 * pool in the search-key map. Either way, generateInstance turns a setting record into a
 * CIMInstance keyed only by InstanceID, and getProperties supplies the value list. initialize must
 * run first, because it fetches the Spring services that the enumeration path reads.
 */
package com.selsario.smi.providers.blockservices;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.smi.library.DefaultStorageSetting;
import com.selsario.smi.library.RedundantPool;
import com.selsario.smi.providers.common.BaseData;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.ProviderRegistry;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;
import com.ws.wbem.query.fql.FQLParser;

import java.util.HashMap;
import java.util.Map;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * StorageVolumeSettingProvider
 *
 */
public class StorageVolumeSettingProvider extends BaseProvider<StorageVolumeSettingData> {

	/**
	 * Set only by initialize; these stay null until it succeeds.
	 */
	private ClusterService clusterService;
	private PoolService poolService;
	private SubProjectService subProjectService;

	@Override
    public void initialize(ProviderHandle handle) throws WBEMException {
        super.initialize(handle);
        // Each service is looked up by bean name. Any failure, including a bean of another type
        // failing the cast, is logged and rethrown as a CIM other-failure exception, so the
        // provider never starts with a service missing.
        try{
            clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
            subProjectService = (SubProjectService) SpringApplicationContext.getBean("subProjectService");
            poolService = (PoolService)  SpringApplicationContext.getBean("poolService");
        }catch(Throwable th){
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unable to initialize instrumentation, class:%s", getClassName()), th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances", "initialize");
        }
    }

    /* (non-Javadoc)
	 * @see com.selsario.smi.providers.common.BaseProvider#generateInstance(javax.cim.CIMObjectPath, com.ws.wbem.BaseData)
	 */
	@Override
	protected CIMInstance generateInstance(CIMObjectPath objectPath, StorageVolumeSettingData settingData) throws WBEMException {
		// The class name from the request goes to getProperties, while the returned path uses
		// mClassName from the base class.
		String				classname	= objectPath.getObjectName();

		try
		{
			CIMProperty<?> keys[]		= getKeys(settingData);
			// The new path keeps the caller's scheme, host, port and namespace but carries only
			// the InstanceID key.
			CIMObjectPath op			= new CIMObjectPath(objectPath.getScheme(),objectPath.getHost(),objectPath.getPort(),
                                            objectPath.getNamespace(), mClassName, keys);
			CIMProperty<?>[] props		= getProperties(settingData, classname, keys);
			return new CIMInstance(op, props);
		}
		catch(Throwable th)
		{
			// Any failure, including a runtime exception from a getter, is reported as
			// CIM_ERR_FAILED carrying only the throwable's message text.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.selsario.smi.providers.common.BaseProvider#getAssociationData(com .ws.wbem.CloseableAddableIterator,
	 * java.util.Map, java.lang.String[], com.ws.wbem.query.fql.FQLParser)
	 */
	@Override
	public void getAssociationData(
			CloseableAddableIterator<CIMInstance> iter,
			Map<String, Object> searchKeys,
			String[] propertyList,
			FQLParser fqlParser
	)
			throws WBEMException
	{
		// The finally block calls iter.done() on every path, including the early returns below, so
		// the consumer always sees the iterator closed.
		try
		{
			// A null or empty map is logged with a fresh Exception so the log gets a stack trace,
			// and nothing is added.
			if (null == searchKeys || searchKeys.isEmpty())
			{
				log(GenericBaseProvider.SMI_LOG_LEVEL.warn, getClassName()
						+ " no search keys passed into assocation function", new Exception());
				return;
			}
			// Three entries are required: the object path under "CIMObjectPath" (the simple class
			// name), the volume under "volumeData" and its pool under "redundantPool". A value of
			// another type under any of these keys throws a ClassCastException here, after which
			// done still runs.
			CIMObjectPath op = (CIMObjectPath) searchKeys.get(CIMObjectPath.class.getSimpleName());
			StorageVolumeData volumeData = (StorageVolumeData) searchKeys.get("volumeData");
			RedundantPool redundantPool = (RedundantPool) searchKeys.get("redundantPool");
			if (null == redundantPool || null == volumeData || null == op)
			{
				log(GenericBaseProvider.SMI_LOG_LEVEL.warn, getClassName()
						+ " search keys missing required property: " + searchKeys, new Exception());
				return;
			}

			StorageVolumeSettingData volSetting = DefaultStorageSetting.createStorageVolumeSetting(volumeData, redundantPool, propertyList);
			// A null setting adds nothing, leaving the iterator empty.
			if (null != volSetting)
			{
				CIMInstance inst = generateInstance(op, volSetting);
				// With no query parser every instance passes; otherwise only an instance the
				// parser accepts is added, trimmed to the requested properties.
				if (null == fqlParser || fqlParser.evaluate(inst))
				{
					iter.add(inst.filterProperties(propertyList));
				}
			}
		}
		finally
		{
			iter.done();
		}
	}

	/**
	 * @return volume provider class
	 */
	StorageVolumeProvider getVolumeProvider()
	{
		// Returns the StorageVolumeProvider registered in ProviderRegistry, cast to its concrete
		// type.
		Class<? extends BaseProvider<? extends BaseData>> volumeClass = StorageVolumeProvider.class;
		return (StorageVolumeProvider) ProviderRegistry.getProvider(volumeClass);
	}
	/**
	 * Get data for instrumentation.
	 *
	 * @param iter
	 * @param propertyList
	 * @throws WBEMException
	 */
	@Override
	protected void getInstrumentationData(
			CloseableAddableIterator<StorageVolumeSettingData> iter, 
			String[] propertyList)
					throws WBEMException
					{
		try
		{
			// There are two levels of catch. A ZebiException for one volume is logged and that
			// volume is skipped. A ZebiException raised outside the per-volume block is logged and
			// ends the enumeration, keeping what was already added. Any other Throwable is logged
			// and rethrown as a CIM other-failure.
			String	msg	= null;
			try
			{
				// Created fresh for each call, so pool lookups are shared only among the volumes
				// of this one enumeration.
				HashMap<String, RedundantPool>redundantPoolCache = new HashMap<String, RedundantPool>();
				RedundantPool redundantPool = new RedundantPool();
				CloseableAddableIterator<StorageVolumeData> iterVolume = 
						new CloseableAddableIterator<StorageVolumeData>();
				boolean includeSnapshots = true;  // Include volumes that are snapshots

				// Fills iterVolume with volume records; the null means no property list is passed
				// to the volume provider.
				getVolumeProvider().getInstrumentationData(iterVolume, null, includeSnapshots);
				
				while (iterVolume.hasNext()) {
					try {
						StorageVolumeData	volumeData		= iterVolume.next();
						// Each volume's pool is resolved by its pool ID through poolService and
						// the per-call map, so initialize must already have set poolService.
						redundantPool = RedundantPool.getCachedRedundantPool(volumeData.getPoolID(), poolService, redundantPoolCache, getLogger());
						
						/* Add StorageVolumeSettingData */
						StorageVolumeSettingData volSetting = 
								DefaultStorageSetting.createStorageVolumeSetting(volumeData, redundantPool, propertyList);
						// One entry is added per volume whose pool lookup and setting creation
						// complete without a ZebiException.
						iter.add(volSetting);
					}catch (ZebiException ex) {
						msg = String.format("Unexpected error enumerating one %s (volume)", 
								getClassName());
						log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, ex);
					}
				}
			}catch (ZebiException ex) {
				msg = String.format("Unexpected error enumerating all %s data.(volume)", 
						getClassName());
				log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, ex);
			}
		}catch(Throwable th) {
			String msg	= String.format("Fatal error enumerating %s data.", getClassName());
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, th);
			// The rethrown exception names the operation "EnumerateInstances" and the step
			// "GetInstrumentationData".
			throw GenericOperationErrors
			.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances", "GetInstrumentationData");
		}finally
		{
			// Runs after every outcome, including the rethrow, so the caller's iterator is always
			// closed.
			iter.done();
		}
					}

	private CIMProperty<?>[] getKeys(StorageVolumeSettingData settingData) {
		@SuppressWarnings("rawtypes")
		CIMProperty<?> keys[] = new CIMProperty[1];

		// InstanceID is the only key; the trailing true marks it as a key property.
		keys[0] = new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, settingData.getInstanceID(), true);
		return keys;
	}

	private CIMProperty<?>[] getProperties(StorageVolumeSettingData settingData,
			String className, CIMProperty<?>[] keys) {
		// The array order becomes the property order of the instance, with the key first. Each
		// declared CIM type must match the type returned by the matching getter of the setting
		// data.
		@SuppressWarnings("rawtypes")
		CIMProperty<?> props[] = { 
				keys[0],
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, settingData.getElementName()),
				new CIMProperty<Boolean>("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, settingData.getNoSinglePointOfFailure()),
				new CIMProperty<UnsignedInteger16>("DataRedundancyMin", CIMDataType.UINT16_T, settingData.getDataRedundancyMin()),
				new CIMProperty<UnsignedInteger16>("DataRedundancyMax", CIMDataType.UINT16_T, settingData.getDataRedundancyMax()),
				new CIMProperty<UnsignedInteger16>("DataRedundancyGoal", CIMDataType.UINT16_T, settingData.getDataRedundancyGoal()),
				new CIMProperty<UnsignedInteger16>("PackageRedundancyMin", CIMDataType.UINT16_T, settingData.getPackageRedundancyMin()),
				new CIMProperty<UnsignedInteger16>("PackageRedundancyMax", CIMDataType.UINT16_T, settingData.getPackageRedundancyMax()),
				new CIMProperty<UnsignedInteger16>("PackageRedundancyGoal", CIMDataType.UINT16_T, settingData.getPackageRedundancyGoal()),
				new CIMProperty<UnsignedInteger16>("ExtentStripeLength", CIMDataType.UINT16_T, settingData.getExtentStripeLength()),
				new CIMProperty<UnsignedInteger16>("ExtentStripeLengthMin", CIMDataType.UINT16_T, settingData.getExtentStripeLengthMin()),
				new CIMProperty<UnsignedInteger16>("ExtentStripeLengthMax", CIMDataType.UINT16_T, settingData.getExtentStripeLengthMax()),
				new CIMProperty<UnsignedInteger16>("ParityLayout", CIMDataType.UINT16_T, settingData.getParityLayout()),
				new CIMProperty<UnsignedInteger64>("UserDataStripeDepth", CIMDataType.UINT64_T, settingData.getUserDataStripeDepth()),
				new CIMProperty<UnsignedInteger64>("UserDataStripeDepthMin", CIMDataType.UINT64_T, settingData.getUserDataStripeDepthMin()),
				new CIMProperty<UnsignedInteger64>("UserDataStripeDepthMax", CIMDataType.UINT64_T, settingData.getUserDataStripeDepthMax()),
				new CIMProperty<UnsignedInteger16>("ChangeableType", CIMDataType.UINT16_T, settingData.getChangeableType()),
				new CIMProperty<UnsignedInteger8>("DeltaReservationMin", CIMDataType.UINT8_T, settingData.getDeltaReservationMin()),
				new CIMProperty<UnsignedInteger8>("DeltaReservationMax", CIMDataType.UINT8_T, settingData.getDeltaReservationMax()),
				new CIMProperty<UnsignedInteger8>("DeltaReservationGoal", CIMDataType.UINT8_T, settingData.getDeltaReservationGoal()),
				new CIMProperty<String>("Description", CIMDataType.STRING_T, settingData.getDescription()),
				new CIMProperty<UnsignedInteger16>("ThinProvisionedPoolType", CIMDataType.UINT16_T, settingData.getThinProvisionedPoolType()),
				new CIMProperty<UnsignedInteger64>("ThinProvisionedInitialReserve", CIMDataType.UINT64_T, settingData.getThinProvisionedInitialReserve())
		};
		return props;
	}

	@Override
	public String getClassName() {
		// This CIM class name also appears in log messages and in the object path of failure
		// exceptions.
		return "SELSARIO_StorageVolumeSetting";
	}
}
