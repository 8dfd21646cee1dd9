package com.selsario.smi.providers.blockservices;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventDataIF;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.smi.library.DefaultStorageSetting;
import com.selsario.smi.library.StoragePoolLibrary;
import com.selsario.smi.library.StorageVolumeLibrary;
import com.selsario.smi.providers.common.BaseData;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.ProviderRegistry;
import com.selsario.smi.providers.common.SMIConst;
import com.selsario.smi.providers.diskdrive.DiskExtentData;
import com.selsario.smi.providers.diskdrive.DiskExtentProvider;
import com.selsario.smi.service.SMISZebiService;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;
import com.ws.wbem.query.fql.FQLParser;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import org.apache.commons.lang.StringUtils;

public class ConcreteStoragePoolProvider extends BaseProvider<ConcreteStoragePoolData> {
	
	private PoolService poolService;
	private SMISZebiService smisZebiService;

	@Override
	public void initialize(ProviderHandle handle) throws WBEMException {
		super.initialize(handle);
		
		// Both services come from the Spring context. If either lookup fails, initialization fails
		// and the provider cannot be used.
		try {
			poolService = (PoolService)SpringApplicationContext.getBean("poolService");
			smisZebiService = (SMISZebiService)SpringApplicationContext.getBean("smisZebiService");
		} catch (Throwable th) {
			log(SMI_LOG_LEVEL.error, 
				String.format(
					"Unable to talk to instrumentation in %s:%s.", getClassName(), "initialize"),
				th);
			throw GenericOperationErrors.getOtherFailureException(
				new CIMObjectPath(getClassName()),
				th,
				"EnumerateInstances",
				"initialize"
			);
		};
	}

	// Generate an individual instance to return
	@Override
	public CIMInstance generateInstance(CIMObjectPath pOP, ConcreteStoragePoolData poolData) throws WBEMException 
	{
		String classname = pOP.getObjectName();
		try {
			CIMProperty<?>[] keys = getKeys(poolData);
			// Only scheme, host, port and namespace come from pOP; the class is always this
			// provider's own. Association callers pass the source object's path, such as a volume
			// path, and still get a pool path.
			CIMObjectPath op = new CIMObjectPath(
				pOP.getScheme(),
				pOP.getHost(),
				pOP.getPort(),
				pOP.getNamespace(),
				this.mClassName,
				keys
			);
			CIMProperty<?>[] props = getProperties(poolData, classname, keys);
			CIMInstance ci = new CIMInstance(op, props);
			
			return (ci);
		} catch (Throwable th) {
			// Any failure while building the instance is reported as CIM_ERR_FAILED with the cause
			// attached.
			throw new WBEMException(
				WBEMException.CIM_ERR_FAILED, 
				th.toString(), 
				null, 
				th);			
		}
	}	
	
    /**
     *  This is a generic method to look up association information.  This is not for enumeration 
     *  of all associations, but rather a way to find a particular association or set of associations
     *  
     * @param CloseableAddableIterator<CIMInstance> Where you add results, caller's responsibility to prefill properties
     * @param Map<String,Object> Can be null or something can be used to evaluate if the calling provider found this method
     * @param String[] List of property names, or length zero for all.  This is passed to the generated CIMInstances. 
     * @param com.ws.wbem.query.fql.FQLParser An instance of the FQLParser for the query, or null if no filtering
     * @throws WBEMException
     * @exception  javax.wbem.WBEMException Unchecked Java exceptions wrapped in a WBEMException.
     */
	@Override
	public void getAssociationData(CloseableAddableIterator<CIMInstance> iter, Map<String, Object> searchKeys, String[] propList,
			FQLParser fqlParser) throws WBEMException 
	{
		try {
			if ((null != searchKeys) && (!searchKeys.isEmpty()) ) {
				CIMObjectPath op = (CIMObjectPath)searchKeys.get(CIMObjectPath.class.getSimpleName());
				if (null != op) {
					String opClassName = op.getObjectName();
					// A volume or AllocatedFromConcretePool source resolves to the single
					// non-primordial pool holding the volume named by DeviceID.
					if (opClassName.equalsIgnoreCase("SELSARIO_StorageVolume") || opClassName.equalsIgnoreCase("SELSARIO_AllocatedFromConcretePool")) {
						String deviceID = (String)searchKeys.get("DeviceID");
						if (null != deviceID) {
							String poolID = StorageVolumeLibrary.getPoolIDForVolume(poolService, deviceID);
							
							ConcreteStoragePoolData poolData = StoragePoolLibrary.findNonPrimordialStoragePool(
								poolID, 
								poolService, 
								smisZebiService
							);
							
							CIMInstance inst = this.generateInstance(op, poolData);
							
							// A null fqlParser means no filtering; each instance is trimmed to
							// propList only after it passes the filter.
							if ((null == fqlParser) || (fqlParser.evaluate(inst))) {
								iter.add(inst.filterProperties(propList));
							}
						} else {
							log(SMI_LOG_LEVEL.warn, 
								getClassName() + " AllocatedFromConcretePoolProvider search keys missing property: " + searchKeys, 
								new Exception());
						}
					} else if (opClassName.equalsIgnoreCase("SELSARIO_StorageCapabilities") || opClassName.equalsIgnoreCase("SELSARIO_ConcretePoolCapabilities")) {
						// The search key is "redundancyType" with a lowercase r, matched exactly
						// by the Map lookup.
						String redundancyType = (String)searchKeys.get("redundancyType");
						if (null != redundancyType) {
							ArrayList<ConcreteStoragePoolData> pools = StoragePoolLibrary.findPoolsByRedundancyType(
								redundancyType, 
								this.poolService, 
								this.smisZebiService
							);
							
							if (null != pools) {							
								for (ConcreteStoragePoolData poolData : pools) {
									CIMInstance inst = this.generateInstance(op, poolData);
									if ((null == fqlParser) || (fqlParser.evaluate(inst))) {
										iter.add(inst.filterProperties(propList));
									}				
								}
							}
						} else {
							log(SMI_LOG_LEVEL.warn, 
								getClassName() + " ConcretePoolCapabilitiesProvider search keys missing property: " + searchKeys, 
								new Exception());
						}						
					} else if (op.getObjectName().equalsIgnoreCase("SELSARIO_PrimordialStoragePool")) {
						CloseableAddableIterator<ConcreteStoragePoolData> poolIter = new CloseableAddableIterator<ConcreteStoragePoolData>();
						
						// Return a list of all of the currently defined pools.
						StoragePoolLibrary.getAllNonPrimordialPools(poolIter, this.poolService, this.smisZebiService);
						
						while (poolIter.hasNext()) {
							ConcreteStoragePoolData poolData = poolIter.next();
							CIMInstance inst = this.generateInstance(op, poolData);
							if ((null == fqlParser) || (fqlParser.evaluate(inst))) {
								iter.add(inst.filterProperties(propList));
							}				
						}
					} else {
						// A source class not handled above is logged and yields no results.
						mLogger.log(Level.SEVERE, getClassName() + " Called by unknown association: " + searchKeys, new Exception());
					}
				}
			} else {
				// Null or empty search keys yield no results and are logged.
				mLogger.log(Level.SEVERE, mClassName + " no search keys passed into association function", new Exception());
			}
		} finally {
			// done() runs on every path, including unknown associations, missing keys and thrown
			// exceptions, so the consumer of iter is always released.
			iter.done();
		}
	}
	
	@Override
	protected String getClassName() {
		return "SELSARIO_ConcreteStoragePool";
	}	
	
	private ConcreteStoragePoolData getPoolData(String instanceID) 
	{
		ConcreteStoragePoolData pool = null;
		
		// The pool name is parsed out of an InstanceID of this class, and the pool is then looked
		// up by name.
		String poolName = StoragePoolLibrary.getPoolNameFromInstanceID(getClassName(), instanceID);
		pool = StoragePoolLibrary.findStoragePoolByName(
			poolName,
			this.poolService, 
			this.smisZebiService
		);
		
		return pool;
	}
	
	private ConcreteStoragePoolData getPoolData(CIMObjectPath target) 
	{
		// A path without an InstanceID key gives null, which callers treat as an invalid pool.
		String instanceID = (String)target.getKeyValue("InstanceID");
		if (null != instanceID) {
			return getPoolData(instanceID);
		}
		return null;
	}
	
	@Override
	public CIMInstance getInstance(CIMObjectPath target, String[] propertyList) throws WBEMException 
	{
		// A missing InstanceID key and an unknown pool both end in the same not-found error.
		String instanceID = (String)target.getKeyValue("InstanceID");
		if (null != instanceID) {
			ConcreteStoragePoolData pool = getPoolData(instanceID);
			if (null != pool) {
				return generateInstance(target, pool);
			}
		}

		throw GenericOperationErrors.getInstanceNotFoundException(target, "GetInstance", "");
	}	
	
	public void getInstrumentationDataExec(CloseableAddableIterator<ConcreteStoragePoolData> pIter, String[] pPropertyList) 
	{
		List<Pool> allPools = poolService.getLightPoolListHA(false);

		// System pools are never reported. A failure on one pool is logged and skipped, so the
		// rest of the pools are still enumerated.
		for ( Pool pool : allPools) {
			 try {
				 if (StoragePoolLibrary.isSystemPool(pool)) {
					 continue;
				 }
				 pIter.add(StoragePoolLibrary.createConcretePool(pool, this, smisZebiService));
			 } catch (Exception e) {
				 log(SMI_LOG_LEVEL.error, 
					 String.format(
						 "Unexpected error while enumerating pools at %s:getInstrumentationData()", getClassName()), 
						 e);
			 }
		}
	}
	
	@Override
	protected void getInstrumentationData(CloseableAddableIterator<ConcreteStoragePoolData> pIter, String[] pPropertyList)
	{
		// Failures are stored on the iterator instead of thrown, and done() always runs, so the
		// consumer sees the error when it reads.
		try {
			getInstrumentationDataExec(pIter, pPropertyList);
		} catch (Throwable th) {
			log(SMI_LOG_LEVEL.error, 
				String.format(
					"Unable to talk to instrumentation in %s:%s.", getClassName(), "getInstrumentationData"), 
				th);
			pIter.setException(
				GenericOperationErrors.getOtherFailureException(
					new CIMObjectPath(getClassName()), 
					th,
					"EnumerateInstances",
					"GetInstrumentationData"
				)
			);
		} finally {
			pIter.done();
		}
	}
	
	private CIMProperty<?>[] getKeys(ConcreteStoragePoolData poolData) 
	{
		// InstanceID is the only key; getProperties relies on it being keys[0].
		CIMProperty<?>[] keys = {
			new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, poolData.getInstanceID(), true),
		};
		
		return keys;
	}
	
    private CIMProperty<?>[] getProperties(ConcreteStoragePoolData poolData, String pClassname, CIMProperty<?>[] keys) 
    {
		// keys[0] is the InstanceID key from getKeys, repeated so the instance carries its key as
		// a property.
		CIMProperty<?>[] props = {
              keys[0],
			  
			  new CIMProperty<String>("ElementName", CIMDataType.STRING_T, poolData.getElementName()),
			  new CIMProperty<Boolean>("Primordial", CIMDataType.BOOLEAN_T, poolData.isPrimordial()),
			  new CIMProperty<String>("PoolID", CIMDataType.STRING_T, poolData.getPoolID()),
			  new CIMProperty<UnsignedInteger64>("TotalManagedSpace", CIMDataType.UINT64_T, poolData.getTotalManagedSpace()),
			  new CIMProperty<UnsignedInteger64>("RemainingManagedSpace", CIMDataType.UINT64_T, poolData.getRemainingManagedSpace()),
			  new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, poolData.getHealthState()),
			  new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, poolData.getOperationalStatus()),
			  new CIMProperty<UnsignedInteger16>("Usage", CIMDataType.UINT16_T, poolData.getUsage()),
			  new CIMProperty<String>("Name", CIMDataType.STRING_T, poolData.getName()),
			  new CIMProperty<UnsignedInteger64>("SpaceLimit", CIMDataType.UINT64_T, poolData.getSpaceLimit()),
			  new CIMProperty<UnsignedInteger16>("SpaceLimitDetermination", CIMDataType.UINT16_T, poolData.getSpaceLimitDetermination())			  
		};

		return props;
	}	
	
	private DiskExtentProvider getExtentProvider() {
		final Class<? extends BaseProvider<? extends BaseData>> extentProviderClass = DiskExtentProvider.class;
		// The provider registry gives the shared DiskExtentProvider instance.
		return (DiskExtentProvider)ProviderRegistry.getProvider(extentProviderClass);
	}
	
	private FixedStorageSettingProvider getFixedSettingProvider() {
		final Class<? extends BaseProvider<? extends BaseData>> settingClass = FixedStorageSettingProvider.class;
		return (FixedStorageSettingProvider)ProviderRegistry.getProvider(settingClass);
	}
	
	private GeneratedStorageSettingProvider getGeneratedSettingProvider() {
		final Class<? extends BaseProvider<? extends BaseData>> settingClass = GeneratedStorageSettingProvider.class;
		return (GeneratedStorageSettingProvider)ProviderRegistry.getProvider(settingClass);
	}
	
	private GenericBaseProvider getSettingProvider(CIMObjectPath oPathSetting) {
		String settingClassName = oPathSetting.getObjectName();
		
		// Only generated and fixed storage settings are supported; any other class name throws.
		if (settingClassName.equalsIgnoreCase("SELSARIO_GeneratedStorageSetting")) {
			return getGeneratedSettingProvider();
		}
		
		if (settingClassName.equalsIgnoreCase("SELSARIO_FixedStorageSetting")) {
			return getFixedSettingProvider();
		}
		
		throw new ZebiException(String.format("Unable to get SMI-S storage setting provider based on the class name: %s", settingClassName));
	}
	
	private SMIConst.ElementType convertElementTypePoolToSmi(UnsignedInteger16 elementTypeIn) {
		SMIConst.ElementType elementType = SMIConst.ElementType.Unknown;
		
		// A null element type maps to Unknown, which the parameter check later rejects.
		if (null == elementTypeIn) {
			log(SMI_LOG_LEVEL.error, "method called with invalid NULL elementType param", null);
			return elementType;
		}
		
		return SMIConst.convertElementTypePoolToSmi(elementTypeIn);
	}	
	
	// =====================================================================
	// 5 - GetSupportedSizeRange
	// 
	// uint32 GetSupportedSizeRange(
	//     [IN, Description ("Allows reference to a Capabilities instance "
	//         "for the ConcreteJob to establish the expected format of the return "
	//         "parameters in some cases. However, for most methods input and "
	//         "output parameters are scoped. This parameter can be used to reflect "
	//         "this scope.") ]
	// 
	//     CIM_Capabilities REF Goal,
	// 
	//     [IN, Description (
	//         "The type of element for which the size ranges will be retrieved. "
	//         "(5) Storage Volume, (6) Thinly Provisioned Volume, (7) Storage Pool, "
	//         "(8) Storage Group (Volume Group), (..), DMTF Reserved."),
	//      ValueMap {"5", "6", "7", "8", "9", "..", "0x8000.."},
	//      Values {"Storage Volume", "Thinly Provisioned Volume", "Storage Pool",
	//         "Storage Group", "DMTF_Reserved", "DMTF_Reserved", "Vendor Reserved"},
	//         ArrayType ("Indexed"),
	//         Required("true") ]
	// 
	//     uint16 ElementType,
	// 
	//     [OUT, Description (
	//         "The minimum volume size supported. That is, the size of all "
	//         "volumes must be at least MinimumVolumeSize. Note: The array "
	//         "index of this parameter relates to the array indexes of "
	//         "MaximumVolumeSize and VolumeSizeDivisor.")
	//     ]
	//     uint64 MinimumVolumeSize[],
	// 
	//     [OUT, Description (
	//         "The maximum volume size supported. That is, the size of all "
	//         "volumes must equal or be less than MaximumVolumeSize. Some "
	//         "concrete pools that have customer defined volume sizing to be "
	//         "dynamic may not update this and this field is valid to be set as "
	//         "the largest possible unsigned 64-bit number. Note: The array "
	//         "index of this parameter relates to the array indexes of "
	//         "MinimumVolumeSize and VolumeSizeDivisor.") ]
	// 
	//     uint64 MaximumVolumeSize[],
	// 
	//     [OUT, Description (
	//         "The volume size divisor supported. The size of volume must be a "
	//         "multiple of this value. Note: The array index of this parameter "
	//         "relates to the array indexes of *MinimumVolumeSize and "
	//         "MaximumVolumeSize. Some pools will support any value between "
	//         "MinimumVolumeSize and MaximumVolumeSize, thus, "
	//         "VolumeSizeDivisor will have an array size of 1 with a value of 1") ]
	// 
	//     uint64 VolumeSizeDivisor[]
	// );	
	
	private SMIConst.MethodStatus getSupportedSizeRangeExec(
		Map<String, UnsignedInteger64> foundSizes,
		SMIConst.ElementType elementType,
		CIMInstance setting,
		ConcreteStoragePoolData poolData) 
	{		
		SMIConst.MethodStatus status = SMIConst.MethodStatus.CompletedOK;
		
		// The divisor is 1 MiB (2^20 bytes), so every size reported here is a whole number of MiB.
		UnsignedInteger64 divisorSize = new UnsignedInteger64("1048576");
		UnsignedInteger64 minimumSize = divisorSize;
		UnsignedInteger64 maximumSize = divisorSize;
		
		BigInteger divisor = divisorSize.bigIntegerValue();
		BigInteger remainingSpace = poolData.getRemainingManagedSpace().bigIntegerValue();
		BigInteger multiples = remainingSpace.divide(divisor);
		
		if (multiples.compareTo(BigInteger.ZERO) <= 0) {
			minimumSize = new UnsignedInteger64("0");
		}
		
		// The maximum is the remaining space rounded down to a whole MiB. For example, 5,500,000
		// bytes remaining gives 5 multiples and a maximum of 5,242,880. Under 1 MiB remaining
		// gives 0 multiples, so both minimum and maximum are 0.
		maximumSize = new UnsignedInteger64(multiples.multiply(divisor));

		// These puts replace any sizes the caller passed in, so the reported range always comes
		// from the pool's remaining space.
		foundSizes.put("MinimumVolumeSize", minimumSize);
		foundSizes.put("MaximumVolumeSize", maximumSize);
		foundSizes.put("VolumeSizeDivisor", divisorSize);

		return status;
	}
	
	// =====================================================================
	// 7 - GetAvailableExtents
	// 
//	uint32 GetAvailableExtents(
//	    [IN, Description ("Reference to the Goal for this Concrete Job, "
//	        "which provides information required for this Concrete Job.") ]
//	    CIM_StorageSetting REF Goal,
//	 
//		[OUT, Description ("Array of references to the available "
//		    "extents found at the pool.") ]
//		CIM_Extent REF AvailableExtents[]
//	);	
    private SMIConst.MethodStatus getAvailableExtentsExec(
	    ArrayList<CIMObjectPath> foundExtents,
	    CIMInstance setting,
	    ConcreteStoragePoolData poolData) 
	    throws WBEMException 
	{
        SMIConst.MethodStatus status = SMIConst.MethodStatus.CompletedOK;
        
        CIMObjectPath op = setting.getObjectPath();

        CloseableAddableIterator<DiskExtentData> pExtentIter = new CloseableAddableIterator<DiskExtentData>();
        
        // Collect the extents that belong to this pool
        getExtentProvider().getInstrumentationData(pExtentIter, null);             
        // Every disk extent in the system is enumerated and then filtered by a case-insensitive
        // match of its pool name.
        while (pExtentIter.hasNext()) { 
            DiskExtentData extentData = pExtentIter.next();

            if (getExtentProvider().getPoolName(extentData).equalsIgnoreCase(poolData.getName())) {
                // The setting's path supplies the scheme, host, port and namespace for the extent
                // instance.
                CIMInstance extent = getExtentProvider().generateInstance(op, extentData);
                foundExtents.add(extent.getObjectPath());
            }
        }
    
		return status;
	}	
	
	private SMIConst.MethodStatus checkGetAvailableExtentsParameters(
	    ArrayList<CIMInstance> settingsFound,
	    CIMObjectPath oPathSetting)
	    throws WBEMException 
	{
		SMIConst.MethodStatus status = SMIConst.MethodStatus.InvalidParameter;

		if (null == oPathSetting) {
			log(SMI_LOG_LEVEL.error, "GetAvailableExtents passed null for setting path", null);
		} else {
			CIMInstance setting = getSettingProvider(oPathSetting).getInstanceSafe(oPathSetting, null);
			if (null != setting) {
				settingsFound.add(setting);
				status = SMIConst.MethodStatus.CompletedOK;
			} else {
				log(SMI_LOG_LEVEL.error, "GetAvailableExtents failed to find setting parameter", null);
				status = SMIConst.MethodStatus.InvalidParameter;
			}
		}
		return status;
	}	
	
	private SMIConst.MethodStatus checkGetSupportedSizeRangeParameters(
		ArrayList<CIMInstance> settingsFound,
		SMIConst.ElementType elementType,
		CIMObjectPath oPathSetting)
		throws WBEMException 
	{
		SMIConst.MethodStatus status = SMIConst.MethodStatus.InvalidParameter;
		String msg = "";

		if (null == oPathSetting) {
			log(SMI_LOG_LEVEL.error, "getSupportedSizeRange passed null for setting target path", null);
		} else if (
			((SMIConst.ElementType.StorageVolume != elementType) && 
			(SMIConst.ElementType.ThinProvisionedVolume != elementType)) &&
			(SMIConst.ElementType.StoragePool != elementType)) {
			msg = String.format("getSupportedSizeRange passed invalid or unsupported elementType parameter %d[%s]", 
				elementType.ordinal(), elementType.name());
			log(SMI_LOG_LEVEL.error, msg, null);
			status = SMIConst.MethodStatus.InvalidElementType;
		} else {
			// The setting is resolved through the provider for its own class, either generated or
			// fixed.
			CIMInstance setting = getSettingProvider(oPathSetting).getInstanceSafe(oPathSetting, null);
			if (null != setting) {
				settingsFound.add(setting);
				status = SMIConst.MethodStatus.CompletedOK;
			} else {
				log(SMI_LOG_LEVEL.error, "getSupportedSizeRange failed to find setting parameter", null);
				status = SMIConst.MethodStatus.InvalidParameter;
			}
		}
		
		return status;
	}
	
	private SMIConst.MethodStatus getSupportedSizeRange(CIMObjectPath target, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
		throws WBEMException 
	{
		SMIConst.MethodStatus status = SMIConst.MethodStatus.CompletedOK;
		
		Map<String, UnsignedInteger64> foundSizes = new HashMap<String, UnsignedInteger64>();
		
		ArrayList<CIMInstance> settings = new ArrayList<CIMInstance>(); 
		
		// This stays Unknown when no ElementType argument is given, and
		// checkGetSupportedSizeRangeParameters then rejects it with InvalidElementType.
		SMIConst.ElementType elementType = SMIConst.ElementType.Unknown;
		
		ConcreteStoragePoolData poolData = null;
		
		try {
			CIMObjectPath oPathSetting = null;
			for (CIMArgument<?> inArg : inArgs) {
				String argName = inArg.getName();
				
				// A null or empty parameter name is rejected
				if (StringUtils.isEmpty(argName)) {
					log(SMI_LOG_LEVEL.error, "getSupportedSizeRange called with invalid null or empty parameter name", null);
					return SMIConst.MethodStatus.InvalidParameter;
				}
				
				// Goal is the only argument allowed a null value; a null Goal falls back to the
				// pool's default fixed setting below.
				if ("Goal".equals(argName)) {
					oPathSetting = (CIMObjectPath)inArg.getValue();
				} else {
					// Only Goal may have a null value
					if (null == inArg.getValue()) {
						log(SMI_LOG_LEVEL.error, String.format("getSupportedSizeRange got a null value for: %s", argName), null);
						return SMIConst.MethodStatus.InvalidParameter;
					}
                    if ("ElementType".equals(argName)) 
                    {
                        UnsignedInteger16 elementTypeArg = (UnsignedInteger16)inArg.getValue();
						elementType = convertElementTypePoolToSmi(elementTypeArg); 
					} else if ("MinimumVolumeSize".equals(argName)) {
						foundSizes.put(argName, (UnsignedInteger64)inArg.getValue());
					} else if ("MaximumVolumeSize".equals(argName)) {
						foundSizes.put(argName, (UnsignedInteger64)inArg.getValue());
					} else if ("VolumeSizeDivisor".equals(argName)) {
						foundSizes.put(argName, (UnsignedInteger64)inArg.getValue());
					} else {
						log(SMI_LOG_LEVEL.error, String.format("getSupportedSizeRange passed invalid parameter name: %s", argName), null);
						return SMIConst.MethodStatus.InvalidParameter;
					}
				}
			} 
			
			// If the pool is bogus - that's a problem.
			poolData = getPoolData(target);
			if (null == poolData) {
				log(SMI_LOG_LEVEL.error, String.format("getSupportedSizeRange passed invalid pool target %s", target.toString()), null);
				return SMIConst.MethodStatus.InvalidParameter;
			}
			
			// Set default setting as the setting target for the next set of calls if it wasn't set
			// as a parameter
			if (null == oPathSetting) {
				// The default Goal is the Default FixedStorageSetting for the pool's redundancy
				// type, so the setting check below always has a path to resolve.
				String instanceID = DefaultStorageSetting.encodeSettingID(
					"SELSARIO_FixedStorageSetting", 
					poolData.getRedundancyType(),
					SMIConst.SettingType.Default, 
					DefaultStorageSetting.DEFAULT_SETTING_OBJECT
				);
		
				ArrayList<CIMProperty<?>> properties = new ArrayList<CIMProperty<?>>();
				properties.add(new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instanceID, true));
		
				oPathSetting = new CIMObjectPath(
					target.getScheme(),
					target.getHost(),
					target.getPort(),
					target.getNamespace(),
					"SELSARIO_FixedStorageSetting",
					properties.toArray(new CIMProperty<?>[properties.size()])
				);				
			}			
			
			// Check parameters and also locate reference objects
			status = checkGetSupportedSizeRangeParameters(settings, elementType, oPathSetting);
			if (SMIConst.MethodStatus.CompletedOK != status) {
				return status;
			}
		} catch (Throwable th) {
			throw GenericOperationErrors.getInvalidValueForInputParameterException(
					new CIMObjectPath("SELSARIO_ConcreteStoragePool"), 
					"INVALID PARAM",
					"InvokeMethod",
					"getAvailableExtents",
					"getAvailableExtents");
		}
		
		// All parameters were checked so execute the method; failures are wrapped into an exception
		try {
			// On CompletedOK, settings holds exactly the one setting added by the parameter check.
			status = getSupportedSizeRangeExec(foundSizes, elementType, settings.get(0), poolData);
			if (SMIConst.MethodStatus.CompletedOK != status) {
				log(SMI_LOG_LEVEL.error, String.format("Error executing getSupportedSizeRange: %d", status.getValue()), null);
				return status;
			}
			
			CIMDataType cdt = CIMDataType.UINT64_T;
            // outArgs needs at least three slots, filled in the order Minimum, Maximum, Divisor.
            outArgs[0] = new CIMArgument<UnsignedInteger64>("MinimumVolumeSize", cdt, foundSizes.get("MinimumVolumeSize"));
			outArgs[1] = new CIMArgument<UnsignedInteger64>("MaximumVolumeSize", cdt, foundSizes.get("MaximumVolumeSize"));
			outArgs[2] = new CIMArgument<UnsignedInteger64>("VolumeSizeDivisor", cdt, foundSizes.get("VolumeSizeDivisor"));
		} catch (Throwable th) {
			log(SMI_LOG_LEVEL.error, "Fatal exception executing getSupportedSizeRange.", th);
			throw GenericOperationErrors.getOtherFailureException(
					target, 
					th,
					"InvokeMethod",
					"InvokeMethod method: getAvailableExtents");
		}
		
		return status;
	}
	
	private SMIConst.MethodStatus getSupportedSizes(CIMObjectPath target, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
		throws WBEMException 
	{
		// This method is never served here; the status tells clients to call
		// GetSupportedSizeRange.
		return SMIConst.MethodStatus.UseOtherGetSupportedSizeMethodInstead;
	}	
	
	private SMIConst.MethodStatus getAvailableExtents(CIMObjectPath target, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
		throws WBEMException 
	{
		SMIConst.MethodStatus status = SMIConst.MethodStatus.CompletedOK;
		
		ConcreteStoragePoolData poolData = null;		
		
		ArrayList<CIMInstance> settings = new ArrayList<CIMInstance>(); 
		
		// Make sure everything is checked before we proceed!!!
		try {
			CIMObjectPath oPathSetting = null;
			
			for (CIMArgument<?> inArg : inArgs) {
				String argName = inArg.getName();
				
				// Goal is the only accepted argument. Any other name is rejected with
				// InvalidParameter whether or not it has a value, and a null name is rejected the
				// same way.
				if ("Goal".equals(argName)) {
					oPathSetting = (CIMObjectPath)inArg.getValue();
				} else {
					// Don't accept anything but Goal as a parameter in this method
					if (null == inArg.getValue()) {
						log(SMI_LOG_LEVEL.error, String.format("getAvailableExtents got a null value for: %s", argName), null);
						return SMIConst.MethodStatus.InvalidParameter;
					} 
					
					log(SMI_LOG_LEVEL.error, String.format("getAvailableExtents passed invalid parameter name: %s", argName), null);
					return SMIConst.MethodStatus.InvalidParameter;
				}
			} 
			
			// If the pool is bogus - that's a problem.
			poolData = getPoolData(target);
			if (null == poolData) {
				log(SMI_LOG_LEVEL.error, String.format("getAvailableExtents passed invalid pool parameter %s", target.toString()), null);
				return SMIConst.MethodStatus.InvalidParameter;
			}
			
			// Set default setting as the setting target if it wasn't set
			// as a parameter
			if (null == oPathSetting) {
				String instanceID = DefaultStorageSetting.encodeSettingID(
					"SELSARIO_FixedStorageSetting", 
					poolData.getRedundancyType(),
					SMIConst.SettingType.Default, 
					DefaultStorageSetting.DEFAULT_SETTING_OBJECT
				);
			
				ArrayList<CIMProperty<?>> properties = new ArrayList<CIMProperty<?>>();
				properties.add(new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instanceID, true));
			
				oPathSetting = new CIMObjectPath(
					target.getScheme(),
					target.getHost(),
					target.getPort(),
					target.getNamespace(),
					"SELSARIO_FixedStorageSetting",
					properties.toArray(new CIMProperty<?>[properties.size()])
				);				
			}			
			
			// Check parameters and also locate reference objects
			status = checkGetAvailableExtentsParameters(settings, oPathSetting);
			if (SMIConst.MethodStatus.CompletedOK != status) {
				log(SMI_LOG_LEVEL.error, String.format("Error validating getAvailableExtent parameters: %d", status.getValue()), null);
				return status;
			}
		} catch (Throwable th) {
			throw GenericOperationErrors.getInvalidValueForInputParameterException(
					new CIMObjectPath("SELSARIO_ConcreteStoragePool"), 
					"INVALID PARAM",
					"InvokeMethod",
					"getAvailableExtents",
					"getAvailableExtents");
		}
		
		// All parameters were checked so execute the method; failures are wrapped into an exception
		try {
			ArrayList<CIMObjectPath> foundExtents = new ArrayList<CIMObjectPath>();
			
			status = getAvailableExtentsExec(foundExtents, settings.get(0), poolData);
			if (SMIConst.MethodStatus.CompletedOK != status) {
				log(SMI_LOG_LEVEL.error, String.format("Error executing getAvailableExtents: %d", status.getValue()), null);
				return status;
			}
			
			// An empty result still returns CompletedOK, with a zero-length array.
			CIMObjectPath[] paths = new CIMObjectPath[foundExtents.size()];
			// Giving a size makes this an array-of-references type to SELSARIO_DiskExtent, matching
			// the AvailableExtents output.
			CIMDataType cdt = new CIMDataType("SELSARIO_DiskExtent", foundExtents.size());
			outArgs[0] = new CIMArgument<CIMObjectPath[]>("AvailableExtents", cdt, foundExtents.toArray(paths));
		} catch (Throwable th) {
			log(SMI_LOG_LEVEL.error, "Fatal exception executing getAvailableExtents.", th);
			throw GenericOperationErrors.getOtherFailureException(
					target, 
					th,
					"InvokeMethod",
					"InvokeMethod method: getAvailableExtents");
		}
		
		return status;
	}
	
	@Override
	public Object invokeMethod(CIMObjectPath target,
			String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
		throws WBEMException {

		SMIConst.MethodStatus status = SMIConst.MethodStatus.Failed;

		try {
			// Argument names and values are logged only when INFO is enabled.
			if (mLogger.isLoggable(Level.INFO)) {
				log(SMI_LOG_LEVEL.info, String.format("TDBG invoke Method: %s", methodName), null);
				log(SMI_LOG_LEVEL.info, String.format("TDBG invoke objPath: %s[%s]", target.getObjectName(), target.toString()), null);
				for (CIMArgument<?> s : inArgs) {
					log(SMI_LOG_LEVEL.info, String.format("TDBG  argument: %s", s.getName()), null);
					log(SMI_LOG_LEVEL.info, String.format("TDBG     value: %s", String.valueOf(s.getValue())), null);
				}
			}

			// A null or empty method name is answered with InvalidParameter instead of being
			// passed to the base class.
			if (StringUtils.isEmpty(methodName)) {
				status = SMIConst.MethodStatus.InvalidParameter;
			} else if ("GetSupportedSizes".equals(methodName)) {
				status = getSupportedSizes(target, inArgs, outArgs);
			} else if ("GetSupportedSizeRange".equals(methodName)) {
				status = getSupportedSizeRange(target, inArgs, outArgs);
			} else if ("GetAvailableExtents".equals(methodName)) {
				status = getAvailableExtents(target, inArgs, outArgs);
			} else {
				// Methods not handled here go to the base provider, whose result is returned as
				// is.
				return super.invokeMethod(target, methodName, inArgs, outArgs);
			}
		} catch (WBEMException wbemEx) {
			throw wbemEx;
		} catch (Throwable th) {
			log(SMI_LOG_LEVEL.error, "Fatal exception executing method.", th);
			throw GenericOperationErrors.getOtherFailureException(
					target, 
					th,
					"InvokeMethod",
					String.format("InvokeMethod method: %s", methodName));
		}
		
		// The method status goes back to the client as a uint32 return value.
		return new UnsignedInteger32(status.getValue());
	}
	
	@Override
	public String[] getSupportedIndicationQueries() {
		// Each query is an indication filter this provider supports: pool creation, deletion, any
		// change, and changes to the name, remaining space or total space.
		String[] queries = {
			// Creation is obvious
			"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StoragePool",
			
			// Deletion is obvious
			"SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StoragePool",
			
			// Any modification of a pool
			"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool",
			
			// Modification of the pool name
			"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool "
				+ "AND SourceInstance.CIM_StoragePool::ElementName <> "
				+ "PreviousInstance.CIM_StoragePool::ElementName",

			// Modification of the remaining managed space
			"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool "
				+ "AND SourceInstance.CIM_StoragePool::RemainingManagedSpace <> "
				+ "PreviousInstance.CIM_StoragePool::RemainingManagedSpace",
				
			// Modification of the total managed space
			"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool "
				+ "AND SourceInstance.CIM_StoragePool::TotalManagedSpace <> "
				+ "PreviousInstance.CIM_StoragePool::TotalManagedSpace"								
		};
		return queries;
	}
	
    @Override
    public CIMInstance[] constructIndicationInstances(CIMObjectPath objectPath, Object eventData) 
    {
		if (eventData instanceof PoolEventDataIF) {
			// An indication instance carries only the key. The pool is never looked up, so the
			// instance can still be built for a pool that no longer exists.
			ConcreteStoragePoolData concretePool = new ConcreteStoragePoolData(null);
			// The InstanceID has the form schema:suffix_poolName; for example, schema S, suffix X
			// and pool p1 give "S:X_p1".
			concretePool.setInstanceID(
				String.format(
					"%s:%s_%s",
					getClassSchema(),
					getClassSuffix(), 
					((PoolEventDataIF)eventData).getPoolName()
				)
			);

			CIMProperty<?>[] keys = getKeys(concretePool);
			CIMObjectPath op = new CIMObjectPath(
				objectPath.getScheme(),
				objectPath.getHost(),
				objectPath.getPort(),
				objectPath.getNamespace(),
				getClassName(),
				keys
			);
			
			return new CIMInstance[] { new CIMInstance(op, keys) };
		} 
		
        return super.constructIndicationInstances(objectPath, eventData);
    }
    
    /**
     * This method generates an ObjPath, looking up the pool by name if no pool data is
     * passed in and validating that the pool and the base path are present.
     */
    public CIMObjectPath generatePoolObjectPath(CIMObjectPath baseObjPath, ConcreteStoragePoolData poolData, String poolName) 
    {
    	// A pool is looked up by name only when no poolData is given, and a blank name is rejected
    	// before any lookup.
    	if (null == poolData) {
    		if (StringUtil.isWhite(poolName)) {
    			throw new ZebiException("Invalid pool name passed to generate pool object path");
    		}
    		
    		poolData = StoragePoolLibrary.findStoragePoolByName(poolName, this.poolService, this.smisZebiService);
    	}
    	
    	// This covers both a failed name lookup and a null poolData with nothing to look up.
    	if (null == poolData) {
    		throw new ZebiException("Unable to find pool data when generating pool path");
    	}
    	
    	if (null == baseObjPath) {
    		throw new ZebiException("Invalid base object path passed to generate a new pool object path");
    	}
    	
        CIMProperty<?>[] keys = getKeys(poolData);	
        // The resulting path always names this provider's class, with the InstanceID key of the
        // pool.
        CIMObjectPath objPathPool = new CIMObjectPath(
        	baseObjPath.getScheme(), 
        	baseObjPath.getHost(), 
        	baseObjPath.getPort(), 
        	baseObjPath.getNamespace(), 
        	getClassName(), 
        	keys
        );    	
    	
    	return objPathPool;
    }    
}
