/*
 * Implements a CIM storage configuration service. It reports one service instance for the whole
 * array and handles the methods that create pools, create or edit volumes, make snapshots and
 * clones, delete pools, return volumes or snapshots to the pool, and detach synchronizations.
 * invokeMethod reads the named input arguments and wraps the matching method of this class in a
 * SelsarioSMIJob. It puts the submitted job path in outArgs[0] and returns a job-started status;
 * the real work runs inside jobTask. The services and the default pool, project and volume names
 * are set once in initialize and then read by every job method.
 */
package com.selsario.smi.providers.blockservices;

import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.validation.NameFormat;
import com.selsario.skywalk.delete.service.DeleteService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.service.snapshots.dto.VolumeCloneOptions;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.library.StoragePoolLibrary;
import com.selsario.smi.library.StorageVolumeLibrary;
import com.selsario.smi.providers.common.BaseData;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.ProviderRegistry;
import com.selsario.smi.providers.common.SMIConst;
import com.selsario.smi.providers.common.SelsarioSMIJob;
import com.selsario.smi.providers.diskdrive.DiskExtentProvider;
import com.selsario.smi.servlet.SMIService;
import com.selsario.smi.servlet.dto.SMISServer;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;
import com.ws.wbem.query.fql.FQLParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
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
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

import org.springframework.dao.DuplicateKeyException;

/**
 * The generic parameter ties the base provider to StorageConfigurationServiceData, which
 * getInstrumentationData produces and generateInstance turns into a CIMInstance.
 */
public class StorageConfigurationServiceProvider extends BaseProvider<StorageConfigurationServiceData> {

	/**
	 * These service references stay null until initialize has run, and every job method
	 * dereferences them, so initialize must succeed before any method is invoked.
	 */
	private ClusterService clusterService;
	private VolumeService volumeService;
	private SubProjectService subProjectService;
	private PoolService poolService;
	private ProjectService projectService;
	private SMIService smiService;
	private SnapshotService snapshotService;
	private DeleteService deleteService;
	//Default pool used when the user doesn't pass in a pool name
	private String defaultSMIPool = "SMIPool";
	/**
	 * The default project and volume names start as built-in values and are replaced in initialize
	 * only when the server reports a non-empty name.
	 */
	private String defaultSMIProject = "SMIProject";
	private String defaultSMIVolume = "SMIVolume";
	/**
	 * Guards project creation in CreateOrModifyElementFromStoragePool, so two volume jobs on this
	 * provider instance cannot both create the same default project.
	 */
	private final Object projectLock = new Object();

	@Override
	public void initialize(ProviderHandle handle) throws WBEMException {
		// The base class is initialized first, because the logging and class-name helpers used in
		// the catch block below come from it.
		super.initialize(handle);
		try {
			clusterService = (ClusterService) SpringApplicationContext
					.getBean("clusterService");
			volumeService = (VolumeService) SpringApplicationContext
					.getBean("volumeService");
			subProjectService = (SubProjectService) SpringApplicationContext
					.getBean("subProjectService");
			poolService = (PoolService) SpringApplicationContext
					.getBean("poolService");
			snapshotService = (SnapshotService) SpringApplicationContext.
					getBean("snapshotService");
			projectService = (ProjectService) SpringApplicationContext
					.getBean("projectService");
			smiService = (SMIService) SpringApplicationContext
					.getBean("smiService");
			deleteService = (DeleteService) SpringApplicationContext.
			getBean("deleteService");
			// The server defaults are read once here. A null or empty name keeps the built-in
			// default, so for example an empty default pool name leaves defaultSMIPool as
			// "SMIPool".
			SMISServer tserver = smiService.getSMIServerStatusAndDefaults();
			String poolName = tserver.getDefaultPoolName();
			if (poolName != null && poolName.length() > 0) {
				defaultSMIPool = poolName;
			}
			String projName = tserver.getDefaultProjectName();
			if (projName != null && projName.length() > 0) {
				defaultSMIProject = projName;
			}
			String volName = tserver.getDefaultVolumeName();
			if (volName != null && volName.length() > 0) {
				defaultSMIVolume = volName;
			}
		} catch (Throwable th) {
			// Any Throwable is caught, including a failed bean lookup or a failed cast.
			// Initialization therefore either obtains every service and default or ends in a
			// WBEMException.
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. StorageConfigurationService, initialize ", th);
			// The failure is reported against this class's object path and tagged as an
			// ENUMERATEINSTANCES operation, not as an initialization operation.
			throw WBEMOperationErrors.getOtherFailureException(
					new CIMObjectPath(getClassName()), th,
					WBEMOperation.ENUMERATEINSTANCES, "initialize");
		}
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath objectPath,
			StorageConfigurationServiceData serviceData) throws WBEMException {
		// The requested class name is passed on to getProperties, which builds its result from the
		// keys alone.
		String classname = objectPath.getObjectName();
		try {
			CIMProperty<?>[] keys = getKeys(serviceData);
			// The instance path copies the connection fields of the request path but uses
			// mClassName and the four keys taken from the data object.
			CIMObjectPath op = new CIMObjectPath(objectPath.getScheme(),
					objectPath.getHost(), objectPath.getPort(),
					objectPath.getNamespace(), mClassName, keys);

			//props contain both the keys and properties.
			CIMProperty<?>[] props = getProperties(serviceData, classname, keys);

			// The property array repeats the key properties, so the instance carries exactly the
			// four keys and nothing else.
			return new CIMInstance(op, props);
		} catch(Throwable th) {
			// Any failure, including an exception inside the CIM constructors, becomes
			// CIM_ERR_FAILED with only the original message kept.
			throw new WBEMException(WBEMException.
					CIM_ERR_FAILED,
					th.getMessage());
		}
	}

	/**
	 * Builds the single configuration service instance for the array.
	 */
	@Override
	public void getInstrumentationData(CloseableAddableIterator<StorageConfigurationServiceData> iter,
			String[] variableList) throws WBEMException {
		try {
			// The entire-array scope means the service's SystemCreationClassName and SystemName
			// identify the array, not a single controller.
			SMIConst.SystemScope scope = SMIConst.SystemScope.EntireArray;
			String systemClass = StorageArrayLibrary.getScopingSystemClass(scope);
			String systemName = StorageArrayLibrary.getScopingSystemName(
					clusterService, scope);
			StorageConfigurationServiceData serviceData = new StorageConfigurationServiceData(variableList);
			serviceData.setSystemCreationClassName(systemClass);
			serviceData.setSystemName(systemName);
			serviceData.setCreationClassName(getClassName());
			// The name has the form schema:suffix_system_host. For example, schema S, suffix X,
			// system name Sys and local host h give "S:X_Sys_h".
			String name = String.format("%s:%s_%s_%s", this.getClassSchema(),
					this.getClassSuffix(), systemName, this.clusterService.getLocalHostName());
			serviceData.setName(name);
			// Exactly one data object is added on success, which is why getAssociationData can
			// treat this output as a single instance.
			iter.add(serviceData);
		} catch (Throwable th) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unable to talk to instrumentation, for class:%s", getClassName()), th);
			throw WBEMOperationErrors.getOtherFailureException(
					new CIMObjectPath(getClassName()), th, WBEMOperation.ENUMERATEINSTANCES,
					"GetInstrumentationData");
		} finally {
			// done is called in the finally block, so the iterator is marked finished even when
			// building the data object throws.
			iter.done();
		}
	}

	/**
	 * The last argument true marks each property as a key. The order matters, because
	 * getProperties reads the keys back by index 0 to 3.
	 */
	private CIMProperty<?>[] getKeys(StorageConfigurationServiceData serviceData) {
		CIMProperty<?>[] keys = {
				new CIMProperty<>("SystemCreationClassName", CIMDataType.STRING_T,
						serviceData.getSystemCreationClassName(),
						true),
						new CIMProperty<>("SystemName", CIMDataType.STRING_T,
								serviceData.getSystemName(),
								true),
								new CIMProperty<>("CreationClassName", CIMDataType.STRING_T,
										serviceData.getCreationClassName(),
										true),
										new CIMProperty<>("Name", CIMDataType.STRING_T,
												serviceData.getName(),
												true),};
		return keys;
	}

	/**
	 * The result reuses the same four key objects in the same order, so any new non-key property
	 * must be appended after index 3.
	 */
	private CIMProperty<?>[] getProperties(StorageConfigurationServiceData serviceData, String className, CIMProperty<?>[] keys) {
		//the properties are exactly the keys.
		CIMProperty<?>[] props = {
				keys[0],
				keys[1],
				keys[2],
				keys[3]
		};
		return props;
	}

	@Override
	protected String getClassName() {
		// The value returned here names the error object paths built throughout this class and is
		// also set as the service's CreationClassName.
		return "SELSARIO_StorageConfigurationService";
	}

	//pool null = default, else custom
	private String validatePoolName(String name, String parameterName) throws WBEMException {
		// The input is trimmed first. The null test looks at the raw argument, so only an absent
		// name takes the server's default pool name, or defaultSMIPool if that lookup throws. A
		// blank name goes on to NameFormat in whatever form safeTrim returns it.
		String validName = StringUtil.safeTrim(name);
		try {
			if (null == name) {
				try {
					validName = smiService.getSMIServerStatusAndDefaults().getDefaultPoolName();
				} catch (Exception e) {
					validName = defaultSMIPool;
				}
			}
			// NameFormat signals a bad name by throwing ZebiException, which is the only exception
			// the catch below turns into an invalid-parameter error.
			NameFormat.validatePoolName(validName);
		} catch (ZebiException exZebi) {
			String msgDetail = exZebi.getMessage();
			String msg = String.format("Invalid pool name: %s", msgDetail);
			// The error labels the parameter as "Pool " plus the caller's parameter name. It
			// reports the untrimmed input as the invalid value.
			throw WBEMOperationErrors.getInvalidValueForInputParameterException(
					new CIMObjectPath(getClassName()), WBEMOperation.INVOKEMETHOD, msg, "Pool " + parameterName, name);            
		}
		return validName;
	}

	private String validateProjectName(String value) throws WBEMException {
		// Project names are checked with the subproject naming rules under the label "Project".
		// The trimmed name is returned, so callers must use the return value rather than their
		// input.
		String validName = StringUtil.safeTrim(value);
		try {
			NameFormat.validateSubprojectName(validName, "Project");
		} catch (ZebiException exZebi) {
			String msgDetail = exZebi.getMessage();
			String msg = String.format("Invalid project name: %s", msgDetail);
			throw WBEMOperationErrors.getInvalidValueForInputParameterException(
					new CIMObjectPath(getClassName()), WBEMOperation.INVOKEMETHOD, msg, "Project ElementName", validName);            
		}
		return validName;
	}

	private String validateVolumeName(String value) throws WBEMException {
		// Volume names follow the same subproject rules under the label "Volume". On success the
		// trimmed form is returned.
		String validName = StringUtil.safeTrim(value);
		try {
			NameFormat.validateSubprojectName(validName, "Volume");
		} catch (ZebiException exZebi) {
			String msgDetail = exZebi.getMessage();
			String msg = String.format("Invalid volume name: %s", msgDetail);
			throw WBEMOperationErrors.getInvalidValueForInputParameterException(
					new CIMObjectPath(getClassName()), WBEMOperation.INVOKEMETHOD, msg, "Volume ElementName", validName);            
		}
		return validName;
	}

	private String validateReplicaName(String value, SMIConst.StorageConfigurationCopyType copyType) throws WBEMException {
		// The UnSyncAssoc copy type is validated as a snapshot name, and every other type as a
		// clone name. createReplica calls this only after validateCopyType has returned a type.
		String validName = StringUtil.safeTrim(value);
		try {
			switch(copyType) {
			case UnSyncAssoc:
				NameFormat.validateSubprojectName(validName, "Snapshot");
				break;
			default:
				NameFormat.validateSubprojectName(validName, "Clone");
				break;
			}
		} catch (ZebiException exZebi) {
			String msgDetail = exZebi.getMessage();
			String msg = String.format("Invalid replica name: %s", msgDetail);
			throw WBEMOperationErrors.getInvalidValueForInputParameterException(
					new CIMObjectPath(getClassName()), WBEMOperation.INVOKEMETHOD, msg, "Replica ElementName", validName);            
		}
		return validName;
	}

	private SMIConst.StorageConfigurationCopyType validateCopyType(UnsignedInteger16 copyTypeIn) throws WBEMException {
		// The initial UnSyncUnAssoc value is only a placeholder. It is either replaced by the
		// parsed type or discarded when parsing throws.
		SMIConst.StorageConfigurationCopyType copyType = SMIConst.StorageConfigurationCopyType.UnSyncUnAssoc;
		try {
			// fromUInt16 rejects a null or unknown number by throwing. The catch takes any
			// Throwable, so each such case becomes one invalid-parameter error.
			copyType = SMIConst.StorageConfigurationCopyType.fromUInt16(copyTypeIn);
		} catch (Throwable th) {
			String msg = String.format("Invalid replica copy type: %s", th.getMessage());
			throw WBEMOperationErrors.getInvalidValueForInputParameterException(
					new CIMObjectPath(getClassName()), WBEMOperation.INVOKEMETHOD, msg, "Replica CopyType", "null, empty, unknown number");            
		}
		return copyType;
	}

	private DatasetPath validateReplicaSource(CIMObjectPath objPathSource) throws WBEMException {
		DatasetPath sourceVolumePath = null;
		try {
			// A null source is turned into a ZebiException, so it is reported through the same
			// invalid-parameter path as an unparsable one.
			if (null == objPathSource){
				throw new ZebiException("Source volume object path to snapshot or clone was null or empty.");
			}
			// The source path is resolved to its dataset path, and the leaf of that path must pass
			// the volume naming rule. Any failure in these steps, such as a parse error, also ends
			// in the catch below.
			String datasetVolumePath = StorageVolumeProvider.getZfsVolumePath(objPathSource);
			sourceVolumePath = new DatasetPath(datasetVolumePath);
			NameFormat.validateSubprojectName(sourceVolumePath.getDatasetPathLeaf(), "Volume");
		} catch (Throwable th) {
			String msg = String.format("Invalid replica source: %s ", th.getMessage());
			throw WBEMOperationErrors.getInvalidValueForInputParameterException(
					new CIMObjectPath(getClassName()), WBEMOperation.INVOKEMETHOD, msg, "Replica SourceElement", "null or empty");            
		}
		return sourceVolumePath;
	}    

	private boolean checkForDuplicatePool(String poolName) throws WBEMException {
		try {
			// The comparison is case-insensitive and ignores surrounding spaces. For example,
			// input "Pool1 " matches an existing pool named "pool1" and is rejected.
			List<Pool> allPools = StoragePoolLibrary.getSmiPoolList(poolService);
			// poolName is reassigned to its trimmed lower-case form, so the error built in the
			// catch reports the lowered name.
			poolName = poolName.trim().toLowerCase();
			for (Pool pool : allPools) {
				if (pool.getPoolName().toLowerCase().equals(poolName)) {
					// DuplicateKeyException is used only as an internal signal here. It is caught
					// a few lines below and turned into an invalid-parameter WBEM error.
					throw new DuplicateKeyException(String.format("Duplicate or pool exists with same name(%s) found", poolName));
				}
			}          
		} catch (DuplicateKeyException dupEx) {
			String msg = String.format("Invalid pool name: %s ", dupEx.getMessage());
			String invalidValue = String.format("duplicate name %s", poolName);
			throw WBEMOperationErrors.getInvalidValueForInputParameterException(
					new CIMObjectPath(getClassName()), WBEMOperation.INVOKEMETHOD, msg, "Pool ElementName", invalidValue);            
		}
		// The method returns only when no pool with the name exists, so a successful return is
		// always false.
		return false;
	}

	private ConcreteStoragePoolProvider getConcreteStoragePoolProvider() {

		Class<? extends BaseProvider<? extends BaseData>> poolProviderClass = ConcreteStoragePoolProvider.class;
		// The concrete pool provider is found through the shared provider registry rather than
		// held as a field.
		ConcreteStoragePoolProvider poolProvider = (ConcreteStoragePoolProvider)ProviderRegistry.getProvider(poolProviderClass);
		if (null == poolProvider) {
			// A missing provider becomes a ZebiException, which the caller's catch-all wraps as an
			// other-failure error.
			throw new ZebiException("Unexpected null concrete pool provider found in registry");
		}
		return poolProvider;
	}

	// Returns true if the project already exists in the pool.
	private boolean checkForDuplicateProject(String poolName, String projectName){
		boolean duplicate = false;
		// A project counts as existing when the project service finds it by pool name and project
		// name.
		if (projectService.findProject(poolName, projectName)!=null) {
			duplicate = true;
		}
		return duplicate;
	}

	private void checkForDuplicateVolume(String poolName, String projectName, String volumeName)
			throws WBEMException {
		String zfsDatasetName="";
		try {
			String clusterName = "Local";
			// The dataset path has the form pool/Local/project/volume. For example, pool "tank",
			// project "p1" and volume "v1" give "tank/Local/p1/v1", the same form used for the
			// DeviceID key of a created volume.
			zfsDatasetName = poolName+'/'+clusterName+'/'+projectName+'/'+volumeName;
			if (volumeService.checkIfVolumeExists(zfsDatasetName)) {
				String msg = String.format("Detected that the volume (%s) already exists", volumeName);
				throw new DuplicateKeyException(msg);
			}
		} catch (DuplicateKeyException dupEx) {
			String msg = String.format("Invalid volume name: %s ", dupEx.getMessage());
			String invalidValue = String.format("duplicate name %s", volumeName);
			throw WBEMOperationErrors.getInvalidValueForInputParameterException(
					new CIMObjectPath(getClassName()), WBEMOperation.INVOKEMETHOD, msg, "Volume ElementName", invalidValue);            
		}
	}

	private UnsignedInteger32 createOrModifyStoragePool(CIMArgument<?>[] outArgs, String elementName,
			CIMObjectPath objPathResilency, String[] inExtents, CIMObjectPath inObjPathPool,
			UnsignedInteger64 size, String[] inPools, CIMObjectPath objPathTarget) throws WBEMException {
		// status is never reassigned, so a normal return always reports CompletedOK. Failures
		// leave the method by exception instead.
		SMIConst.MethodStatus status = SMIConst.MethodStatus.CompletedOK;
		String msg = "createOrModifyStoragePool succeeded.";
		// The set keeps each disk alias only once; a repeated alias is detected through the return
		// value of add below.
		HashSet<String> disksToUse = new HashSet<String>();
		CIMObjectPath objPathPool = inObjPathPool;
		try {

			//Parameter validation

			//PoolName
			String poolName = validatePoolName(elementName, "ElementName");
			//name duplication
			checkForDuplicatePool(poolName);

			// Any non-null Pool argument means a modify request, which this method refuses.
			if (inObjPathPool != null) {
				msg = "Modify pool is not supported. ";
				throw GenericOperationErrors.getMethodNotSupportedException(
						new CIMObjectPath(getClassName()), msg, "CreateOrModifyStoragePool");
			}

			//Disks
			// skip adding to disksToUse if the input extent list is null or empty
			if(null != inExtents && 0 != inExtents.length){
				//Iterate over the extents and only add the disk alias names to disksToUse.
				//This is done to eliminate passing in multiple enclosure names and multiple
				//disk extents for the same disk.
				for(String extent : inExtents){
					// Each extent string is parsed as a CIM object path, and its DeviceID key is
					// mapped to a disk alias. Two extents on the same disk therefore produce the
					// duplicate-disk error.
					CIMObjectPath path = new CIMObjectPath(extent);
					CIMProperty<?> property = path.getKey("DeviceID");
					String id = (String)property.getValue();
					String diskAlias = DiskExtentProvider.getDeviceIdsDiskAlias(id);
					if(!disksToUse.add(diskAlias)){
						CIMObjectPath objPathError = new CIMObjectPath(getClassName());
						msg = "Duplicate disk ids passed for pool creation.";
						throw GenericOperationErrors.getInvalidValueForInputParameterException(objPathError, msg, "InvokeMethod", "CreateOrModifyStoragePool", elementName);
					}
				}
			}

			// With no extents the set is empty and is passed as is; the pool is always created as
			// a two-way mirror.
			poolService.createSimplePool(poolName, Pool.SimplePoolType.TWO_WAY_MIRROR, disksToUse);

			// The returned pool path encodes the pool name into InstanceID with the same class
			// name that getPoolNameFromInstanceID later decodes.
			CIMProperty<?>[] keys = {
					new CIMProperty<>("InstanceID", CIMDataType.STRING_T,
							StoragePoolLibrary.encodeInstanceID("SELSARIO_ConcreteStoragePool",
									poolName),
									true)
			};

			objPathPool = new CIMObjectPath(objPathTarget.getScheme(), objPathTarget.getHost(), objPathTarget.getPort(),
			objPathTarget.getNamespace(), "SELSARIO_ConcreteStoragePool",
			keys);
			// The caller must pass an array with at least one slot; the created pool path goes in
			// slot 0.
			outArgs[0] = new CIMArgument<CIMObjectPath>("Pool",
					new CIMDataType("SELSARIO_ConcreteStoragePool"),
					objPathPool);
		} catch (Throwable th) {
			// Validation errors are already WBEMExceptions and are rethrown unchanged. Anything
			// else is wrapped as an other failure after logging and tracing.
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unexpected exception creating the pool", th);
			WBEMException wbemEx;
			if (th instanceof WBEMException) {
				wbemEx = (WBEMException) th;
			} else {
				msg = "Unexpected error creating a storage pool";
				wbemEx = GenericOperationErrors.getOtherFailureException(
						new CIMObjectPath(getClassName()), th, msg, "CreateOrModifyStoragePool");                    
			}
			traceWbemException("invoke method createOrModifyStoragePool failed", wbemEx);
			throw wbemEx;
		}  
		// Because status stays CompletedOK on every normal return, the success message is always
		// logged at debug level.
		if (status == SMIConst.MethodStatus.CompletedOK) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.debug, msg, null);
		} else {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, null);
		}            
		return new UnsignedInteger32(status.getValue()); 
	}

	// creates or edits a volume in the given pool
	private UnsignedInteger32 CreateOrModifyElementFromStoragePool(
			CIMArgument<?>[] outArgs,
			String elementName,
			UnsignedInteger16 elementType,
			UnsignedInteger64 size,
			CIMObjectPath objPathPool,
			CIMObjectPath objPathVolume,
			CIMObjectPath objPathStorage) throws WBEMException {
		// status is never reassigned, so normal completion reports CompletedOK and every failure
		// leaves by exception.
		SMIConst.MethodStatus status = SMIConst.MethodStatus.CompletedOK;
		String msg = "CreateOrModifyElementFromStoragePool succeeded. ";
		boolean thinProvisioning = false;
		boolean isEdit = false;
		String projectName = null;
		// The volume name starts as the raw ElementName and is split, defaulted and validated
		// further down.
		String volumeName = elementName;
		String poolName = null;


		try {

			//Parameter validation

			//PoolName
			if (objPathPool != null && objPathPool.getObjectName().equalsIgnoreCase("SELSARIO_ConcreteStoragePool")) {
				poolName = StoragePoolLibrary.getPoolNameFromInstanceID("SELSARIO_ConcreteStoragePool",
						(String)objPathPool.getKeyValue("InstanceID"));
			}

			//When modifying a volume, get Pool from TheElement
			if (null !=  objPathVolume) {
				// Passing TheElement makes this an edit. The volume's own path then takes the
				// place of the storage path, and its pool overrides any pool taken from InPool.
				isEdit = true;
				objPathStorage = objPathVolume;
				poolName = StorageVolumeProvider.getZfsPathPool(objPathVolume);
			}
			// The return value is not kept, so a null poolName passes this check through the
			// default lookup yet stays null and is rejected a few lines below.
			validatePoolName(poolName, "InPool");

			//If no pool object path was passed but a pool name is known, generate the pool object path
			//from the storage object path and the pool name.
			if (null == objPathPool && !StringUtil.isWhite(poolName)) {
				// When only a pool name is known, the pool path is built by the concrete pool
				// provider from the storage path and that name.
				objPathPool = getConcreteStoragePoolProvider().generatePoolObjectPath(objPathStorage, null, poolName);
			}

			// Both a pool path and a non-blank pool name are required from here on; the check
			// below and later steps use both.
			if (null == objPathPool || StringUtil.isWhite(poolName)) {
				throw new ZebiException("Unexpected null or empty pool to operate on.");
			}

			//ElementType: only 2, 5 and 7 are supported; 5 is thin provisioned.
			int elementTypeIntValue = elementType.intValue();
			// A null ElementType makes intValue throw, which the catch-all turns into an
			// other-failure error. Any value other than the three listed is an invalid parameter.
			if(elementTypeIntValue != 2
					&& elementTypeIntValue != 5
					&& elementTypeIntValue != 7
					) {
				msg = "Element type is not supported. ";
				throw GenericOperationErrors.getInvalidValueForInputParameterException(
						new CIMObjectPath(getClassName()), msg, "CreateOrModifyElementFromStoragePool", "ElementType", elementType.toString());                    
			}

			if (elementTypeIntValue == 5) {
				thinProvisioning = true;
			}

			//Size
			if (null == size || 0L==size.longValue()) {
				msg = "Invalid volume size which is null or empty. ";
				throw GenericOperationErrors.getInvalidValueForInputParameterException(
						new CIMObjectPath(getClassName()), msg, "InvokeMethod", "Volume Size", "null or empty");                    
			}
			// check the name for project name and volume name. If the volume name contained a slash, there is either a project
			// and the '/' separates the project or the name is invalid. 
			if (!StringUtil.isWhite(elementName) && elementName.indexOf('/')!=-1) {
				String[] tokens = elementName.split("/");
				if (tokens.length > 2) {
					msg = String.format("Invalid volume name (%s) input, which can not contain more than one slash.", elementName);
					throw GenericOperationErrors.getInvalidValueForInputParameterException(
							new CIMObjectPath(getClassName()), msg, "CreateOrModifyElementFromStoragePool", "ElementName", elementName);                    
				} else if (tokens.length != 2) {
					msg = String.format("Invalid volume name(%s) which can contain only one slash between the project and volume.", elementName);
					throw GenericOperationErrors.getInvalidValueForInputParameterException(
							new CIMObjectPath(getClassName()), msg, "CreateOrModifyElementFromStoragePool", "ElementName", msg);                    
				}
				projectName = tokens[0];
				volumeName = tokens[1];
			} else if (StringUtil.isWhite(elementName)) {
				//generate if null.
				try {
					// A blank ElementName gets the server's default volume name, falling back to
					// defaultSMIVolume when the lookup throws or returns blank.
					volumeName = smiService.getSMIServerStatusAndDefaults().getDefaultVolumeName();
				} catch (Exception e) {
					volumeName = defaultSMIVolume;
				}	
				if (StringUtil.isWhite(volumeName)) {
					volumeName = defaultSMIVolume;
				}
				volumeName = volumeName +"-";
				// A random UUID is appended after a dash, for example "SMIVolume-" plus a UUID, so
				// each unnamed volume gets a distinct name.
				volumeName = volumeName + UUID.randomUUID().toString();
			}
			// Without a project in the name, the project is the pool name plus a dash plus the
			// default project. For example, pool "tank" gives "tank-SMIProject" when the built-in
			// default is used.
			if (null == projectName) {
				//no project passed in the name: use the default project of the pool.
				try {
					String defaultProject = smiService.getSMIServerStatusAndDefaults().getDefaultProjectName();
					projectName =  poolName+"-"+ (StringUtil.isWhite(defaultProject) ? defaultSMIProject : defaultProject);
				} catch (Exception e) {
					projectName =  poolName+"-"+defaultSMIProject;
				}
			}

			// Both names are validated only after any splitting and defaulting, and the trimmed
			// results replace the working values.
			projectName = validateProjectName(projectName);
			volumeName = validateVolumeName(volumeName);
			// The volume must not already exist under this pool and project; an existing one is
			// reported as an invalid ElementName.
			checkForDuplicateVolume(poolName, projectName, volumeName);

			// If a project exists, without throwing an error, don't create a project and continue volume creation
			// else create a project with a volume.
			if(!checkForDuplicateProject(poolName, projectName)){
				synchronized(this.projectLock){
					if(!checkForDuplicateProject(poolName, projectName)){
						String result = createDefaultProject(poolName, projectName);
						// The project service returns a status string, and anything other than
						// "success" becomes an other-failure error that includes that text.
						if(!result.equals("success")){
							msg =  "Failed to create project. " + result + ". ";
							throw GenericOperationErrors.getOtherFailureException(
									new CIMObjectPath(getClassName()), msg, "CreateOrModifyElementFromStoragePool", "createDefaultProject");
						}
					}
				}
			}

			// The volume record carries the edit flag, so saveVolume receives the same call for
			// both create and edit.
			Volume v = initializeSMIVolume(poolName,
					projectName,
					volumeName,
					size,
					thinProvisioning,
					isEdit);
			volumeService.saveVolume(v);

			// The dataset name repeats the pool/Local/project/volume form used by
			// checkForDuplicateVolume and becomes the volume's DeviceID key.
			String zfsDataSetName = poolName+"/"+"Local"+"/"
					+ projectName + "/" +volumeName;

			// SystemCreationClassName uses the entire-array scope, while SystemName uses the
			// local-controller scope.
			CIMProperty<?>[] keys = {
					new CIMProperty<>("SystemCreationClassName", CIMDataType.STRING_T,
							StorageArrayLibrary.getScopingSystemClass(SMIConst.SystemScope.EntireArray),
							true),
							new CIMProperty<>("SystemName", CIMDataType.STRING_T,
									StorageArrayLibrary.getScopingSystemName(this.clusterService,SMIConst.SystemScope.LocalController),
									true),
									new CIMProperty<>("CreationClassName", CIMDataType.STRING_T,
											"SELSARIO_StorageVolume",
											true),
											new CIMProperty<>("DeviceID", CIMDataType.STRING_T,
													zfsDataSetName,
													true)                                   
			};

			// The result path takes its scheme, host, port and namespace from the pool path, which
			// the checks above guarantee to be non-null.
			objPathVolume = new CIMObjectPath(objPathPool.getScheme(), objPathPool.getHost(), objPathPool.getPort(),
			objPathPool.getNamespace(), "SELSARIO_StorageVolume",
			keys);
			outArgs[0] = new CIMArgument<CIMObjectPath>("TheElement",
					new CIMDataType("SELSARIO_StorageVolume"),
					objPathVolume);
		} catch (Throwable th) {
			// Errors are handled as in pool creation: WBEMExceptions pass through unchanged, and
			// other throwables are wrapped as an unexpected LUN error.
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unexpected exception creating or modifying the pool element", th);
			WBEMException wbemEx;
			if (th instanceof WBEMException) {
				wbemEx = (WBEMException) th;
			} else {
				msg = "Unexpected error creating or modifying a storage LUN";
				wbemEx = GenericOperationErrors.getOtherFailureException(
						new CIMObjectPath(getClassName()), th, msg,
						"CreateOrModifyElementFromStoragePool");
			}
			traceWbemException("invoke method createOrModifyElementFromStoragePool failed", wbemEx);
			throw wbemEx;
		}  
		if (status == SMIConst.MethodStatus.CompletedOK) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.debug, msg, null);
		} else {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, null);
		}            
		return new UnsignedInteger32(status.getValue());        
	}

	private String createDefaultProject(String poolName, String projectName) {
		// Every project setting here is fixed except the pool, the name, the mount point
		// "/export/" plus the project name, and the dataset name pool/Local/project.
		Project p = new Project();
		p.setPurpose("custom");
		p.setPoolName(poolName);
		p.setProjectName(projectName);
		p.setEdit(false);
		p.setLocalDataset(true);
		p.setMountPoint("/export/"+projectName);
		List<String> intendedProtocolList = new ArrayList<String>();
		p.setIntendedProtocolList(intendedProtocolList);
		p.setCompression("lz4");
		p.setQuota(1d);
		p.setQuotaMetric("GiB");
		p.setReservation(1d);
		p.setReservationMetric("GiB");
		p.setDedup("on");
		p.setCopies("1");
		p.setPrimaryCache("all");
		p.setReadonly("off");
		p.setSecondaryCache("all");
		p.setLogbias("latency");
		p.setZfsDataSetName(poolName+"/"+"Local"+"/"+projectName);
		p.setSharenfs("off");
		p.setSharesmb("off");
		p.setAclInherit("on");
		p.setAclMode("passthrough");
		p.setRecordSize("32KiB");
		p.setDefaultVolumeSize(1d);
		p.setDefaultVolumeSizeUnit("GiB");
		p.setDefaultVolumeBlockSize("32KiB");

		// The caller compares this returned string with "success" to decide whether creation
		// worked.
		return projectService.saveGeneralPropertiesOfProject(p);
	}

	private Volume initializeSMIVolume(String poolName, String projectName,
			String volumeName, UnsignedInteger64 size, boolean thinProvisioning, boolean isEdit) {
		// Sizes are stored in bytes. For example, a size of 1073741824 is stored as 1.073741824E9
		// with unit "B" for both the allocated and the volume size.
		Volume volume = new  Volume();
		volume.setName(volumeName);
		volume.setPoolName(poolName);
		volume.setProjectName(projectName);
		volume.setLocalDataset(true);
		volume.setAllocatedSizeUnit("B");
		volume.setAllocatedSize(size.doubleValue());
		volume.setVolSize(size.doubleValue());
		volume.setVolSizeUnit("B");
		volume.setThinProvisioning(thinProvisioning);
		volume.setEdit(isEdit);
		// Used and dataset sizes start at zero, and the protocol is always set to FC with a 32KB
		// block size, whether creating or editing.
		volume.setUsedSize(0L);
		volume.setVolDSSize(0L);
		volume.setOverrideViews(true);
		volume.setProtocol("FC");
		volume.setBlockSize("32KB");
		return volume;
	}    

	/**
	 * Return an iterator of associations for the class data specified on
	 * creation of the instance.
	 * 
	 * @param iter
	 *            the iterator to fill with CIMInstances
	 * @param searchKeys
	 *            the specific instance to return all associations for
	 * @param propList
	 *            the exact user requested property list
	 * @param fqlParser
	 *            the exact user requested FQL
	 * @throws WBEMException
	 *             Thrown if a wbem issue occurred
	 */
	@Override
	public void getAssociationData(CloseableAddableIterator<CIMInstance> iter,
			Map<String, Object> searchKeys,
			String[] propList,
			FQLParser fqlParser) throws WBEMException {
		// The single service instance is built first. getInstrumentationData marks dataIter done
		// itself, so the loop below sees a closed iterator once the instance is read.
		try {
			CloseableAddableIterator<StorageConfigurationServiceData> dataIter =
					new CloseableAddableIterator<>();
			getInstrumentationData(dataIter, propList);
			// Empty or null search keys produce no instances, only a warning.
			if (null != searchKeys && !searchKeys.isEmpty()) {

				// Reference the singleton instance for this path
				CIMObjectPath op = (CIMObjectPath) searchKeys
						.get(CIMObjectPath.class.getSimpleName());
				// An instance is returned only when the referencing object path belongs to one of
				// the two replication capabilities classes; any other class yields nothing.
				if (null != op
						&& (op.getObjectName()
								.equalsIgnoreCase("SELSARIO_StorageReplicationCapabilities")
								|| op.getObjectName().equalsIgnoreCase("SELSARIO_SCSReplicationCapabilities"))) {
					// The iterator should only contain one instance now
					while (!dataIter.isClosed() && dataIter.hasNext()) {
						// The referencing path serves only as a template for scheme, host, port
						// and namespace, because generateInstance sets the class name from this
						// provider.
						CIMInstance inst = generateInstance(op, dataIter.next());
						// Properties are filtered to the requested list before the instance is
						// added.
						iter.add(inst.filterProperties(propList));
					}
				}
			} else {
				// A new Exception is passed only so the log records the call stack of the request
				// without search keys.
				log(GenericBaseProvider.SMI_LOG_LEVEL.warn, this.getClassName() +" no search keys passed into assocation function", new Exception());
			}
		} finally {
			// The outer iterator is marked done in the finally block, even when building the
			// instance throws.
			iter.done();
		}
	}

	/**
	 * return the smi clone's snapshot parent path or empty if none exist.  
	 * @param subProjectToCheck
	 * @return String
	 */
	public String findSmiCloneParentSnapshot(SubProject subProjectToCheck) {
		// Only parent snapshots whose names start with "Smis-" are returned, which is the prefix
		// createReplica gives the snapshots it makes for clones. Any other parent yields "", so
		// ReturnToStoragePool never deletes a snapshot it did not create.
		String snapshotPath = StorageVolumeLibrary.findVolumeParentSnapshot(subProjectToCheck, this.snapshotService, getLogger());
		if (!StringUtil.isEmpty(snapshotPath)) {
			DatasetPath dsSnapPath = new DatasetPath(snapshotPath);
			if (!dsSnapPath.getSnapshotName().startsWith("Smis-")) {
				snapshotPath = "";
			}
		}
		return snapshotPath;
	}    

	private StorageVolumeProvider getStorageVolumeProvider() {

		Class<? extends BaseProvider<? extends BaseData>> storageVolumeClass = StorageVolumeProvider.class;
		// The registry lookup result is cast and returned without a null check.
		return (StorageVolumeProvider)ProviderRegistry.getProvider(storageVolumeClass);
	}

	UnsignedInteger32 DeleteStoragePool(CIMArgument<?>[] outArgs, CIMObjectPath pool)
			throws WBEMException {
		// Only a concrete pool path is accepted; a null path or any other class goes to the
		// invalid-parameter error at the end.
		if (pool != null && pool.getObjectName().equalsIgnoreCase("SELSARIO_ConcreteStoragePool")) {
			String poolID = StoragePoolLibrary.getPoolNameFromInstanceID("SELSARIO_ConcreteStoragePool",
					(String) pool.getKeyValue("InstanceID"));

			SMIConst.MethodStatus status = SMIConst.MethodStatus.CompletedOK;

			try {
				List<Pool> allPools = StoragePoolLibrary.getSmiPoolList(poolService);
				Pool poolToDelete = null;
				// Unlike the duplicate check in pool creation, this match is exact and
				// case-sensitive.
				for (Pool currPool : allPools) {
					if (poolID.equals(currPool.getPoolName())) {
						poolToDelete = currPool;
						break;
					}
				}

				if (poolToDelete != null) {
					poolService.destroyPool(poolToDelete, true);
				} else {
					// The not-found error is thrown inside the try, so the catch below rewraps it
					// as an other-failure error carrying its message.
					throw WBEMOperationErrors.getInstanceNotFoundException(
							pool, WBEMOperation.INVOKEMETHOD, poolID);
				}
			} catch (Throwable th) {
				log(GenericBaseProvider.SMI_LOG_LEVEL.error,
						String.format("%s.DeleteStoragePool failed.",
								getClassName()), th);
				throw GenericOperationErrors
				.getOtherFailureException(
						new CIMObjectPath(getClassName()),
						String.format("Unexpected error: %s",
								th.getMessage()),
								"InvokeMethod", "DeleteStoragePool");
			}

			// status stays CompletedOK here, because every failure leaves by exception.
			return new UnsignedInteger32(status.getValue());
		} else {
			throw GenericOperationErrors.getInvalidValueForInputParameterException(
					new CIMObjectPath(getClassName()), String.format("Invalid Pool: %s", pool),
					"InvokeMethod", "Pool", null != pool ? pool.toString() : null);
		}
	}

	private void cleanupCreateReplica(DatasetPath cleanupSnapshotPath, DatasetPath cleanupClonePath) {
		try {
			// The clone is removed before the snapshot, because a ZFS clone depends on its origin
			// snapshot. Each removal has its own try, so the snapshot is still attempted when the
			// clone removal fails.
			if (null != cleanupClonePath) {
				Volume vol = (Volume)subProjectService.getSubProject(cleanupClonePath.getDatasetPath());
				volumeService.deleteVolume(vol);
			}
		} catch (Throwable th) {
			// Cleanup failures are only logged, so the original createReplica error is the one the
			// caller sees.
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("cleanup CreateReplica failed. delete clone:%s", cleanupClonePath.toString()), th);
		}
		try {
			if (null != cleanupSnapshotPath) {
				snapshotService.deleteSnapshotByName(cleanupSnapshotPath.toString(), false, true, null);
			}
		} catch (Throwable th) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("cleanup CreateReplica failed. delete snapshot:%s", cleanupSnapshotPath.toString()), th);
		}
	}

	UnsignedInteger32 ReturnToStoragePool(CIMArgument<?>[] outArgs, CIMObjectPath theElement)
			throws WBEMException {
		SMIConst.MethodStatus status;
		try {
			// The DeviceID key is parsed as a dataset path. A snapshot path is deleted directly,
			// and a volume path is deleted with retries and then its SMI parent snapshot.
			String deviceID = (String) theElement
					.getKeyValue("DeviceID");
			DatasetPath datasetPath = new DatasetPath(deviceID);
			String path = "";
			if (!datasetPath.isSnapshot()) {
				path = datasetPath.getDatasetPath();
				Volume vol = (Volume)subProjectService.getSubProject(path);
				// The parent snapshot is looked up before the volume is deleted, while its record
				// can still be read.
				String parentSnapshotPath = findSmiCloneParentSnapshot(vol);

				int count = 0;
				int maxTries = 5;
				// Deletion is tried up to 5 times, sleeping 5 seconds between attempts, so at most
				// 4 sleeps of 5 seconds each. A resource-not-found error counts as success and
				// ends the loop.
				while (true) {
					try {
						deleteService.deleteDataset(path, true, false, false, true);
						break;
					}
					catch (Exception e) {
						if ((e instanceof ZebiException) && ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND.equals(((ZebiException)e).getZebiErrorCode())) {
							break;
						}
						// count is incremented before the comparison, so the fifth failed attempt
						// rethrows instead of sleeping again.
						if (++count == maxTries) { // give up after maxTries attempts
							throw e;
						}
						try {
							Thread.sleep(5000);
						}
						catch (Exception e1) {
							//sleep failure - not worth anything - no logging needed.
						}
					}
				}

				if (StringUtil.isEmpty(parentSnapshotPath)) {
					//null parent snapshot. nothing to do.
				} else {
					//delete the parent smi clone snapshot.
					try {
						snapshotService.deleteSnapshotByName(parentSnapshotPath, false, true, null);
					} catch (Throwable th) {
						log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format(
								"%s.ReturnToStoragePool deleteSnapshot failed.",
								parentSnapshotPath), th);
						// A failed snapshot delete is logged with the snapshot path and rethrown,
						// so the outer catch reports the whole call as failed even though the
						// volume is already gone.
						throw th;
					}
				}
			} else {
				// For a snapshot the full path, including the snapshot name, is what
				// deleteSnapshotByName receives.
				path = datasetPath.toString();
				snapshotService.deleteSnapshotByName(path, false, true, null);
			}
			status = SMIConst.MethodStatus.CompletedOK;
		} catch (Throwable th) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format(
					"%s.ReturnToStoragePool failed.", getClassName()), th);
			// Every failure, including a WBEMException, is rewrapped here as an other failure with
			// the original message.
			throw GenericOperationErrors.getOtherFailureException(
					new CIMObjectPath(getClassName()),
					String.format("Unexpected error: %s", th.getMessage()),
					"InvokeMethod", "ReturnToStoragePool");
		}
		return new UnsignedInteger32(status.getValue());
	}    

	UnsignedInteger32 ModifySynchronization(CIMArgument<?>[] outArgs, UnsignedInteger16 operationIn,
			CIMObjectPath objPathSynchronization) throws WBEMException {
		SMIConst.MethodStatus status = SMIConst.MethodStatus.CompletedOK;
		String msg = "Modify Synchronization succeeded. ";

		try {
			// An unknown operation number makes fromInt fail; a null operation makes intValue
			// throw. Both end in the catch-all below.
			SMIConst.CopyReplicaModification operationType = SMIConst.CopyReplicaModification.fromInt(operationIn.intValue());

			switch(operationType) {
			case Detach:

				// Detach needs a synchronization path but performs no storage action; it only
				// returns success after this check.
				if (null == objPathSynchronization) {
					msg = "Invalid replica-snapshot sysnchronization: association " +
							"between source and target of snapshot-replica was null or empty. ";
					throw GenericOperationErrors.getInvalidValueForInputParameterException(
							new CIMObjectPath(getClassName()), msg, "InvokeMethod",
							"Snapshot-Replica Synchronization", "null or empty");                    
				}
				// detach needs no further work.
				switch (operationType) {
				case Detach:
					break;
				default:
					throw new ZebiException("Unexpected operation requested to modify synchronization");
				}
				break;
			default:
				// Every operation other than Detach is rejected as an invalid parameter.
				msg = "Invalid synchronization operation type: syncrhonization operation type is unsupported (must be detach or forget). ";
				throw GenericOperationErrors
				.getInvalidValueForInputParameterException(
						new CIMObjectPath(getClassName()), msg,
						"InvokeMethod",
						"Snapshot-Replica Operation", operationIn.toString());
			}
		} catch (Throwable th) {
			WBEMException wbemEx;
			// Validation errors pass through unchanged; other throwables are wrapped as an
			// unexpected synchronization error.
			if (th instanceof WBEMException) {
				wbemEx = (WBEMException) th;
			} else {
				msg = "Unexpected error modifying snapshot-replica synchronization";
				wbemEx = GenericOperationErrors.getOtherFailureException(
						new CIMObjectPath(getClassName()), th, msg,
						"ModifySynchronization");
			}
			traceWbemException("invoke method modifySynchronization failed", wbemEx);
			throw wbemEx;
		}  
		if (SMIConst.MethodStatus.CompletedOK == status) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.debug, msg, null);
		} else {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, null);
		}            

		return new UnsignedInteger32(status.getValue());
	}

	private Object createReplica(CIMArgument<?>[] outArgs, String elementName,
			CIMObjectPath objPathSource, CIMObjectPath objPathTarget,
			CIMObjectPath objPathGoal, CIMObjectPath objPathPool,
			UnsignedInteger16 copyTypeIn) throws WBEMException{
		// The status stays CompletedOK. The return type is Object, but the value is always an
		// UnsignedInteger32.
		SMIConst.MethodStatus status = SMIConst.MethodStatus.CompletedOK;
		String msg = "createReplica succeeded. ";
		CIMInstance targetInstance = null;
		String replicaName = elementName;
		SMIConst.StorageConfigurationCopyType copyType = SMIConst.StorageConfigurationCopyType.UnSyncUnAssoc;

		// The cleanup paths are set only after the matching snapshot or clone has been created, so
		// a failure removes just what this call made.
		DatasetPath cleanupSnapshotPath = null;
		DatasetPath cleanupClonePath = null;
		try {
			copyType = validateCopyType(copyTypeIn);

			// The replica name must be valid for the copy type.
			replicaName = validateReplicaName(elementName, copyType);

			//Must be valid volume storage object path
			DatasetPath sourceVolumePath = validateReplicaSource(objPathSource);

			//a target pool, if given, must be the pool of the source volume.
			if (null != objPathPool) {
				// A target pool may be given only if it names the source volume's pool, compared
				// case-insensitively; any other pool is rejected.
				String instanceID = (String)objPathPool.getKeyValue("InstanceID");
				String poolNameTarget = StoragePoolLibrary
						.getPoolNameFromInstanceID(
								"SELSARIO_ConcreteStoragePool",
								instanceID);
				if (!poolNameTarget.equalsIgnoreCase(
								sourceVolumePath.getPoolName())) {
					msg = "Invalid snapshot-clone target pool: target pool parameter is not supported for createReplica snapshot or clone. ";                            	
					throw GenericOperationErrors.getInvalidValueForInputParameterException(
							new CIMObjectPath(getClassName()), msg, "InvokeMethod",
							"Snapshot TargetPool", "not null or empty or doesnt match source volume");
				}
			}

			String snapshotNameLeaf = ""; //snapshot name under the source volume
			String cloneNameLeaf = ""; //clone dataset name next to the source volume

			switch(copyType) {
			case UnSyncAssoc: {
				// A snapshot replica is named exactly by ElementName and is taken on the source
				// volume.
				snapshotNameLeaf = replicaName;
				
				snapshotService.createSnapshotByPath(sourceVolumePath.toString(), snapshotNameLeaf, true,"Off", true, null);
				// The snapshot cleanup path copies the source path and then takes the snapshot
				// name, so the snapshot can be deleted if a later step fails.
				cleanupSnapshotPath = new DatasetPath(sourceVolumePath.toString());
				cleanupSnapshotPath.setSnapshotName(snapshotNameLeaf);

				targetInstance = getStorageVolumeProvider().generateInstanceByReplica(objPathSource, sourceVolumePath.toString(), snapshotNameLeaf, "");
			} break;
			case UnSyncUnAssoc: {
				//a clone is made from a newly generated smi snapshot.
				cloneNameLeaf = replicaName;
				// A clone needs an origin snapshot, so one is made under a "Smis-" name plus a
				// random UUID. findSmiCloneParentSnapshot later recognises it by that prefix.
				snapshotNameLeaf = "Smis-"+UUID.randomUUID().toString();

				snapshotService.createSnapshotByPath(sourceVolumePath.toString(), snapshotNameLeaf, true,"Off", true,null);

				cleanupSnapshotPath = new DatasetPath(sourceVolumePath.toString());
				cleanupSnapshotPath.setSnapshotName(snapshotNameLeaf);

				// The source volume record provides the protocol that decides the iSCSI option of
				// the clone.
				Volume volume = (Volume)StorageVolumeLibrary.findStorageVolume(poolService, subProjectService, sourceVolumePath.toString());
				
				VolumeCloneOptions cloneOptions = new VolumeCloneOptions();
				// The clone takes its mappings from the source volume, not from the project.
				cloneOptions.setInheritMappingsFromVolume(true);
				cloneOptions.setInheritMappingsFromProject(false);
				cloneOptions.setCloneName(cloneNameLeaf);
				cloneOptions.setSnapshotName(snapshotNameLeaf);
				// The protocol must equal "iSCSI" exactly for the iSCSI option to be set; any
				// other value, including a different case, leaves it false.
				cloneOptions.setIscsiProtocol(volume.getProtocol().equals("iSCSI") ? true : false);					
				
				snapshotService.cloneVolumeSnapshotUsingWizard(volume, cloneOptions);

				cleanupClonePath = new DatasetPath(sourceVolumePath.toString());
				cleanupClonePath.setDatasetName(cloneNameLeaf);
				// The target instance is built from the source path, the generated snapshot name
				// and the clone name.
				targetInstance = getStorageVolumeProvider().generateInstanceByReplica(objPathSource, sourceVolumePath.toString(), snapshotNameLeaf, cloneNameLeaf);
			} break;
			default:
				// The default branch covers every copy type other than the two handled above,
				// which validateCopyType has already turned into an enum value.
				log(GenericBaseProvider.SMI_LOG_LEVEL.info, String.format("Invalid copy type attempted:%d", copyTypeIn.intValue()), null);
				msg = "Invalid replica type: snapshot copy type passed is unsupported (must be clone or snapshot). ";
				throw GenericOperationErrors.getInvalidValueForInputParameterException(
						new CIMObjectPath(getClassName()), msg, "InvokeMethod",
						"create replica CopyType", copyTypeIn.toString());
			}
		} catch (Throwable th) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unexpected createReplica exception", th);
			WBEMException wbemEx;
			if (th instanceof WBEMException) {
				wbemEx = (WBEMException) th;
			} else {
				msg = "Unexpected error creating a snapshot, clone, or replica";
				wbemEx = GenericOperationErrors.getOtherFailureException(
						new CIMObjectPath(getClassName()), th, msg,
						"CreateReplica");
			}
			traceWbemException("invoke method createReplica failed", wbemEx);
			// Cleanup runs after tracing and before rethrowing, so a failure after the clone was
			// made removes both the clone and its generated snapshot.
			cleanupCreateReplica(cleanupSnapshotPath, cleanupClonePath);
			throw wbemEx;
		}
		if (null != targetInstance) {
			// The target path is set only when a target instance was built. The jobTask that calls
			// this reads it back by the name "TargetElement".
			outArgs[0] = new CIMArgument<CIMObjectPath>("TargetElement", new CIMDataType("SELSARIO_StorageVolume"), targetInstance.getObjectPath());
		}
		if (SMIConst.MethodStatus.CompletedOK == status) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.debug, msg, null);
		} else {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, null);
		}
		return new UnsignedInteger32(status.getValue());
	}

	@Override
	public  Object	invokeMethod(CIMObjectPath	target, String	methodName, final CIMArgument<?>[]	inArgs,final CIMArgument<?>[]	outArgs) throws WBEMException {

		// These locals collect the arguments of whichever method is requested. A repeated argument
		// name keeps its last value, because each loop simply overwrites.
		CIMObjectPath inPool = null;
		UnsignedInteger16 inOperation = null;
		CIMObjectPath inSynchronization = null;
		CIMObjectPath inElement = null;
		CIMObjectPath volume = null;

		// CreateOrModifyStoragePool Input Parameters
		String elementName = null;
		// CreateOrModifyElementFromStoragePool Input Parameters
		UnsignedInteger16 elementType = null;
		UnsignedInteger64 size = null;
		String[] inExtents = null;
		String[] inPools = null;
		CIMObjectPath goalResiliency = null;

		//CreateReplica params
		CIMObjectPath objPathSource = null;
		CIMObjectPath objPathTarget = null;
		CIMObjectPath objPathGoal = null;
		CIMObjectPath objPathPool = null;
		UnsignedInteger16 copyType = null;

		// At INFO level every input argument is logged by name and value. An InExtents array is
		// also logged element by element.
		if (mLogger.isLoggable(Level.INFO)) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.info,
					String.format("TDBG invoke Method: %s", methodName), null);
			log(GenericBaseProvider.SMI_LOG_LEVEL.info,
					String.format("TDBG invoke objPath: %s[%s]", target.getObjectName(), target.toString()), null);
			for (CIMArgument<?> inArg : inArgs) {
				log(GenericBaseProvider.SMI_LOG_LEVEL.info,
						String.format("TDBG  argument: %s", inArg.getName()), null);
				log(GenericBaseProvider.SMI_LOG_LEVEL.info,
						String.format("TDBG     value: %s", String.valueOf(inArg.getValue())), null);
				if ("InExtents".equalsIgnoreCase(inArg.getName()) && inArg.getValue() != null) {
					String[] extents = (String[])inArg.getValue();
					for (String extent : extents) {
						log(GenericBaseProvider.SMI_LOG_LEVEL.info,
								String.format("TDBG     value: %s", extent), null);
					}
				}
			}
		}

		// Each branch below follows one pattern. It reads its named arguments, copies them into
		// final locals for the anonymous job, submits the job, stores the job path in outArgs[0],
		// and returns the job-started status.
		if ("DeleteStoragePool".equals(methodName)) {
			for (CIMArgument<?> inArg : inArgs) {
				if ("Pool".equals(inArg.getName())) {
					//pointer to soon to be deleted object
					inPool = (CIMObjectPath) inArg.getValue();
				}
			}
			final CIMObjectPath finalInPool = inPool;
			// The job is created with the pool to be deleted as its affected object, which may be
			// null when no Pool argument was passed.
			SelsarioSMIJob selsarioSMIJob = new SelsarioSMIJob(target, "DeleteStoragePool", new CIMObjectPath[] { finalInPool }) {

				@Override
				protected		CIMObjectPath[]	jobTask()	throws	WBEMException
				{
					StorageConfigurationServiceProvider.this.DeleteStoragePool(outArgs, finalInPool);

					// Pool deletion returns no result paths from the job.
					return new CIMObjectPath[] { };
				}
			};			
			outArgs[0] = selsarioSMIJob.submitJob("Job");
			return new UnsignedInteger32(SMIConst.MethodStatus.MethodParametersCheckedJobStarted.getValue()); 
		} else if ("ReturnToStoragePool".equals(methodName)) {
			for (CIMArgument<?> inArg : inArgs) {
				if ("TheElement".equals(inArg.getName())) {
					//pointer to soon to be deleted object
					inElement = (CIMObjectPath) inArg.getValue();
				}
			}
			final CIMObjectPath finalInElement = inElement;
			// The element being returned to the pool is listed as the job's affected object.
			SelsarioSMIJob selsarioSMIJob = new SelsarioSMIJob(target, "ReturnToStoragePool", new CIMObjectPath[] {inElement}) {

				@Override
				protected		CIMObjectPath[]	jobTask()	throws	WBEMException
				{
					StorageConfigurationServiceProvider.this.ReturnToStoragePool(outArgs, finalInElement);

					return new CIMObjectPath[] { };
				}
			};			
			outArgs[0] = selsarioSMIJob.submitJob("Job");
			return new UnsignedInteger32(SMIConst.MethodStatus.MethodParametersCheckedJobStarted.getValue());     
		} else if ("CreateOrModifyStoragePool".equals(methodName)) {
			for (CIMArgument<?> inArg : inArgs) {
				if ("ElementName".equals(inArg.getName())) {
					elementName = (String) inArg.getValue();
				} else if ("Pool".equals(inArg.getName())) {
					objPathPool = (CIMObjectPath) inArg.getValue();
				} else if ("InExtents".equalsIgnoreCase(inArg.getName())) {
					inExtents = (String[]) inArg.getValue();
				}
				else if ("Goal".equalsIgnoreCase(inArg.getName())) {
					goalResiliency = (CIMObjectPath) inArg.getValue();
				} else if ("InPools".equalsIgnoreCase(inArg.getName())) {
					inPools = (String[]) inArg.getValue();
				} else if ("Size".equalsIgnoreCase(inArg.getName())) {
					size = (UnsignedInteger64) inArg.getValue();
				}
			}

			final String finalElementName = elementName;
			final CIMObjectPath finalGoalResiliency = goalResiliency;
			final String[] finalInExtents = inExtents;
			final CIMObjectPath finalPool = objPathPool;
			final UnsignedInteger64 finalSize = size;
			final String[] finalInPools = inPools;

			// Pool creation starts with no affected objects; the created pool path is returned
			// only when the method filled its output slot.
			SelsarioSMIJob selsarioSMIJob = new SelsarioSMIJob(target, "CreateOrModifyStoragePool", new CIMObjectPath[0]) {

				@Override
				protected		CIMObjectPath[]	jobTask()	throws	WBEMException
				{
					// A separate one-slot array receives the pool path, so the caller's
					// outArgs[0], which holds the job path, is not overwritten.
					CIMArgument<?>[] poolOutArgs = new CIMArgument<?>[1];
					StorageConfigurationServiceProvider.this.createOrModifyStoragePool(poolOutArgs, finalElementName, 
							finalGoalResiliency, finalInExtents, finalPool, finalSize, finalInPools, target);
					CIMArgument<?> outArg = poolOutArgs[0];
					if(outArg != null)
					{
						return new CIMObjectPath[] { (CIMObjectPath)outArg.getValue() };
					}
					return new CIMObjectPath[] { };
				}
			};
			outArgs[0] = selsarioSMIJob.submitJob("Job");

			return new UnsignedInteger32(SMIConst.MethodStatus.MethodParametersCheckedJobStarted.getValue());        
		} else if ("CreateOrModifyElementFromStoragePool".equals(methodName)) {
			for (CIMArgument<?> inArg : inArgs) {
				if ("ElementName".equals(inArg.getName())) {
					elementName = (String) inArg.getValue();
				} else if ("ElementType".equals(inArg.getName())) {
					elementType = (UnsignedInteger16) inArg.getValue();
				} else if ("Size".equals(inArg.getName())) {
					size = (UnsignedInteger64) inArg.getValue();
				} else if ("InPool".equals(inArg.getName())) {
					objPathPool = (CIMObjectPath) inArg.getValue();
				} else if ("TheElement".equals(inArg.getName())) {
					volume = (CIMObjectPath) inArg.getValue();
				}
			}

			final String finalElementName = elementName;
			final UnsignedInteger16 finalElementType = elementType;
			final UnsignedInteger64 finalSize = size;
			final CIMObjectPath finalPool = objPathPool;
			final CIMObjectPath finalVolume = volume;
			// The invocation target is passed on as the storage path, which is used to build a
			// pool path when only a pool name is known.
			final CIMObjectPath finalStorage = target;

			//the job is enlisted with the pool; on success it returns the pool and the created volume.
			SelsarioSMIJob selsarioSMIJob = new SelsarioSMIJob(target, "CreateOrModifyElementFromStoragePool", new CIMObjectPath[] { objPathPool }) {

				@Override
				protected		CIMObjectPath[]	jobTask()	throws	WBEMException
				{
					CIMArgument<?>[] elementOutArgs = new CIMArgument<?>[1];
					StorageConfigurationServiceProvider.this.CreateOrModifyElementFromStoragePool(elementOutArgs, finalElementName, finalElementType, finalSize, finalPool, finalVolume, finalStorage);

					CIMArgument<?> outArg = elementOutArgs[0];
					// On success the job returns the pool path followed by the created volume
					// path.
					if(outArg != null && outArg.getName().equals("TheElement"))
					{
						CIMObjectPath createdVolume = (CIMObjectPath)outArg.getValue();
						return new CIMObjectPath[] {finalPool, 
								createdVolume};
					}
					return new CIMObjectPath[] { };
				}
			};
			outArgs[0] = selsarioSMIJob.submitJob("Job");

			return new UnsignedInteger32(SMIConst.MethodStatus.MethodParametersCheckedJobStarted.getValue());        
		} else if ("CreateReplica".equals(methodName)) {
			for (CIMArgument<?> inArg : inArgs) {
				if ("ElementName".equals(inArg.getName())) {
					elementName = (String) inArg.getValue();
				} else if ("SourceElement".equals(inArg.getName())) {
					objPathSource = (CIMObjectPath) inArg.getValue();
				} else if ("TargetElement".equals(inArg.getName())) {
					objPathTarget = (CIMObjectPath) inArg.getValue();
				} else if ("TargetSettingGoal".equals(inArg.getName())) {
					objPathGoal = (CIMObjectPath) inArg.getValue();
				} else if ("TargetPool".equals(inArg.getName())) {
					objPathPool = (CIMObjectPath) inArg.getValue();
				} else if ("CopyType".equals(inArg.getName())) {
					copyType = (UnsignedInteger16) inArg.getValue();
				}
			}

			final String finalElementName = elementName;
			final CIMObjectPath finalObjPathSource = objPathSource;
			final CIMObjectPath finalObjPathTarget = objPathTarget;
			final CIMObjectPath finalObjPathGoal = objPathGoal;
			final CIMObjectPath finalObjPathPool = objPathPool;
			final UnsignedInteger16 finalCopyType = copyType;


			SelsarioSMIJob selsarioSMIJob = new SelsarioSMIJob(target, "CreateReplica", new CIMObjectPath[0]) {

				@Override
				protected		CIMObjectPath[]	jobTask()	throws	WBEMException
				{
					// A separate one-slot array holds the replica output, again keeping the
					// caller's job path in outArgs[0] intact.
					CIMArgument<?>[] replicaOutArgs = new CIMArgument<?>[1];
					StorageConfigurationServiceProvider.this.createReplica(replicaOutArgs, finalElementName, finalObjPathSource, finalObjPathTarget,
							finalObjPathGoal, finalObjPathPool, finalCopyType);

					CIMArgument<?> outArg = replicaOutArgs[0];
					// The job returns the target volume path only when createReplica stored it
					// under "TargetElement".
					if(outArg != null && outArg.getName().equals("TargetElement"))
					{
						CIMObjectPath outObjPathTarget = (CIMObjectPath)outArg.getValue();
						return new CIMObjectPath[] {outObjPathTarget};
					}
					return new CIMObjectPath[] { };
				}
			};
			outArgs[0] = selsarioSMIJob.submitJob("Job");


			return new UnsignedInteger32(SMIConst.MethodStatus.MethodParametersCheckedJobStarted.getValue());  
		} else if ("ModifySynchronization".equals(methodName)) {
			CIMObjectPath objPathSynchronization = null;
			UnsignedInteger16 operation = null;
			for (CIMArgument<?> inArg : inArgs) {
				if ("Operation".equals(inArg.getName())) {
					operation = (UnsignedInteger16) inArg.getValue();
				} else if ("Synchronization".equals(inArg.getName())) {
					objPathSynchronization = (CIMObjectPath) inArg.getValue();
				}
			}
			final CIMObjectPath finalObjPathSynchronization = objPathSynchronization;
			final UnsignedInteger16 finalOperation = operation;
			// The synchronization path is the job's affected object. ModifySynchronization writes
			// nothing to outArgs, so the job path placed in outArgs[0] below stays there.
			SelsarioSMIJob selsarioSMIJob = new SelsarioSMIJob(target, "ModifySynchronization", new CIMObjectPath[] {finalObjPathSynchronization}) {

				@Override
				protected		CIMObjectPath[]	jobTask()	throws	WBEMException
				{
					StorageConfigurationServiceProvider.this.ModifySynchronization(outArgs, finalOperation, finalObjPathSynchronization);

					return new CIMObjectPath[] { };
				}
			};			
			outArgs[0] = selsarioSMIJob.submitJob("Job");
			return new UnsignedInteger32(SMIConst.MethodStatus.MethodParametersCheckedJobStarted.getValue());  
		} else {
			// Method names not handled above are passed to the base provider unchanged.
			return super.invokeMethod(target, methodName, inArgs, outArgs);
		}
	}


}
