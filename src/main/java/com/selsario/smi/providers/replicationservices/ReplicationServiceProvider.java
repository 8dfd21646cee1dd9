/*
 * Serves the SELSARIO_ReplicationService CIM class. It reports one service instance for the whole
 * array and turns replication method calls into calls on the storage configuration service
 * provider. initialize must run first, because it fetches the clusterService that
 * getInstrumentationData needs to name the instance. For enumeration, getInstrumentationData fills
 * one data object and generateInstance builds the key path and the property list from it.
 * invokeMethod picks a handler by method name; the CreateElementReplica and
 * ModifyReplicaSynchronization handlers rename and retype the incoming arguments, then forward
 * them to a provider looked up in ProviderRegistry and return its result.
 */
package com.selsario.smi.providers.replicationservices;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.providers.blockservices.StorageConfigurationServiceProvider;
import com.selsario.smi.providers.common.BaseData;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.ProviderRegistry;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

public class ReplicationServiceProvider extends BaseProvider<ReplicationServiceData>
{
	/**
	 * Key property names of the instance path, in the order getKeys emits them; getProperties
	 * depends on that order because it reads the keys by index.
	 */
	public static final String CPN_SYSTEMCREATIONCLASSNAME = "SystemCreationClassName";
	public static final String CPN_SYSTEMNAME = "SystemName";
	public static final String CPN_CREATIONCLASSNAME = "CreationClassName";
	public static final String CPN_NAME = "Name";
	public static final String CCN_NAME = "SELSARIO_ReplicationService";
	/**
	 * Method and argument names are matched with case-sensitive equals against incoming
	 * invokeMethod calls.
	 */
	public static final String CMN_CREATEELEMENTREPLICA = "CreateElementReplica";
	public static final String CAN_CREATEELEMENTREPLICA_SYNCTYPE = "SyncType";
	public static final String CAN_CREATEELEMENTREPLICA_ELEMENTNAME = "ElementName";
	public static final String CAN_CREATEELEMENTREPLICA_SOURCEELEMENT = "SourceElement";
	public static final String CAN_CREATEELEMENTREPLICA_TARGETPOOL = "TargetPool";
	public static final String CMN_MODIFYREPLICASYNCHRONIZATION = "ModifyReplicaSynchronization";
	public static final String CAN_MODIFYREPLICASYNCHRONIZATION_OPERATION = "Operation";
	public static final String CAN_MODIFYREPLICASYNCHRONIZATION_SYNCHRONIZATION = "Synchronization";
	
	/**
	 * Resolved in initialize from the Spring context, and read by getInstrumentationData for the
	 * scoping system name and for the host address in the instance Name.
	 */
	private ClusterService clusterService;
	
	@Override
	public void initialize(ProviderHandle ph) throws WBEMException
	{
		super.initialize(ph);
		
		try
		{
			clusterService = (ClusterService)SpringApplicationContext.getBean("clusterService");
		}
		catch (Throwable t)
		{
			log(SMI_LOG_LEVEL.error, "Unable to initialize instrumentation", t);
			// Any lookup failure, such as a missing bean or a failed cast, is logged and rethrown
			// as a generic failure tagged with this class's path, so initialize never returns
			// normally with clusterService unset.
			throw WBEMOperationErrors.getOtherFailureException(
							new CIMObjectPath(getClassName()), t, WBEMOperation.ENUMERATEINSTANCES, "initialize");
		}
	}
	
	/**
	 * Scheme, host, port and namespace come from the requested path, but the class name is always
	 * mClassName. Any failure, including one from the data getters, surfaces as CIM_ERR_FAILED
	 * carrying only the cause's message.
	 */
	@Override
	protected CIMInstance generateInstance(CIMObjectPath pOP, ReplicationServiceData svcData) throws WBEMException
	{
		String classname = pOP.getObjectName();
		
		try
		{
			CIMProperty<?>[] keys = getKeys(svcData);
			CIMObjectPath op = new CIMObjectPath(
							pOP.getScheme(),
							pOP.getHost(),
							pOP.getPort(),
							pOP.getNamespace(),
							mClassName,
							keys);
			
			CIMProperty<?>[] props = getProperties(svcData, classname, keys);
			return new CIMInstance(op, props);
		}
		catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
		}
	}
	
	/**
	 * Each enumeration yields exactly one instance, scoped to the entire array.
	 */
	@Override
	protected void getInstrumentationData(CloseableAddableIterator<ReplicationServiceData> pIter, String[] pPropertyList)
	{
		try
		{
			ReplicationServiceData svcData = new ReplicationServiceData(pPropertyList);
			SMIConst.SystemScope scope = SMIConst.SystemScope.EntireArray;
			String scopingClass = StorageArrayLibrary.getScopingSystemClass(scope);
			String scopingName = StorageArrayLibrary.getScopingSystemName(clusterService, scope);
			
			svcData.SetSystemCreationClassName(scopingClass);
			svcData.SetSystemName(scopingName);
			svcData.SetCreationClassName(getClassName());
			
			String serviceName = String.format("%s:%s_%s", getClassSchema(), getClassSuffix(),
							clusterService.getLocalHostAddress());
			
			svcData.SetName(serviceName);
			
			pIter.add(svcData);
		}
		finally
		{
			// done() runs even when building the data throws, so the consumer still learns that
			// enumeration ended. Because add comes last, an exception leaves the iterator empty.
			pIter.done();
		}
	}
	
	/**
	 * All four properties are flagged as keys, in a fixed order: system creation class, system
	 * name, creation class, name.
	 */
	private CIMProperty<?>[] getKeys(ReplicationServiceData svcData)
	{
		CIMProperty<?>[] keys =
		{
			new CIMProperty<String>(CPN_SYSTEMCREATIONCLASSNAME, CIMDataType.STRING_T,
							svcData.getSystemCreationClassName(), true),
			
			new CIMProperty<String>(CPN_SYSTEMNAME, CIMDataType.STRING_T,
							svcData.getSystemName(), true),
			
			new CIMProperty<String>(CPN_CREATIONCLASSNAME, CIMDataType.STRING_T,
							svcData.getCreationClassName(), true),
			
			new CIMProperty<String>(CPN_NAME, CIMDataType.STRING_T,
							svcData.getName(), true)
		};
		
		return keys;
	}
	
	/**
	 * The instance carries only the four key properties, taken by index from the getKeys array;
	 * pClassname and svcData play no part in the result.
	 */
	private CIMProperty<?>[] getProperties(ReplicationServiceData svcData, String pClassname, CIMProperty<?>[] keys)
	{
		CIMProperty<?>[] props =
		{
			keys[0],
			keys[1],
			keys[2],
			keys[3]
		};

		return props;
	}

	@Override
	protected String getClassName()
	{
		return CCN_NAME;
	}
	
	/**
	 * Looked up in ProviderRegistry on every call instead of being cached.
	 */
	private StorageConfigurationServiceProvider getStorageConfigurationServiceProvider() {
		Class<? extends BaseProvider<? extends BaseData>> storageConfigServiceProviderClass = StorageConfigurationServiceProvider.class;
		return (StorageConfigurationServiceProvider)ProviderRegistry.getProvider(storageConfigServiceProviderClass);
	}
	/**
	 * Rewrites ModifyReplicaSynchronization with ReturnToResourcePool as ReturnToStoragePool.
	 * Operation is dropped because the caller has already chosen this path, and the SyncedElement
	 * key of the Synchronization association becomes TheElement. Any other argument aborts with an
	 * invalid-parameter error. With no Synchronization argument, the call goes out with no
	 * arguments.
	 */
	private Object returnToStoragePool(CIMObjectPath opCtlCfgService,
					CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) throws WBEMException
	{
		List<CIMArgument<?>> newArgList = new ArrayList<CIMArgument<?>>();
		String msg = "";
		
		for (CIMArgument<?> inArg : inArgs){
			// Built before the checks so that an error names the argument currently being
			// examined.
			msg = String.format("Unrecognized parameter[%s] for ModifySync-ReturnToStoragePool", inArg.getName());
			if (CAN_MODIFYREPLICASYNCHRONIZATION_OPERATION.equals(inArg.getName())){
				continue;
			}
			if (CAN_MODIFYREPLICASYNCHRONIZATION_SYNCHRONIZATION.equals(inArg.getName())){
				// Synchronization must hold a reference path; a value of another type throws
				// ClassCastException, which invokeMethod wraps as a generic failure.
				CIMObjectPath syncAssoc = (CIMObjectPath) inArg.getValue();
				CIMObjectPath syncedElement = (CIMObjectPath) syncAssoc.getKeyValue("SyncedElement");
				CIMArgument<CIMObjectPath> inElementArg = new CIMArgument<CIMObjectPath>("TheElement", new CIMDataType("SELSARIO_StorageVolume"), syncedElement);
				
				newArgList.add(inElementArg);
			}
			else {
				throw GenericOperationErrors.getInvalidValueForInputParameterException(
								new CIMObjectPath(CCN_NAME), msg, "InvokeMethod", inArg.getName(), "unsupported or recognized");
			}
		}
		CIMArgument<?>[] newArgArray = new CIMArgument<?>[newArgList.size()];
		return getStorageConfigurationServiceProvider().invokeMethod(opCtlCfgService, 
						"ReturnToStoragePool",
						newArgList.toArray(newArgArray), outArgs);
	}
	/**
	 * Handles the Detach path. The Operation value is re-encoded from the ReplicaModification
	 * numbering to the CopyReplicaModification Detach value, Synchronization passes through
	 * unchanged, and any other argument is rejected.
	 */
	private Object modifySynchronization(CIMObjectPath opCtlCfgService,
					CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) throws WBEMException
	{
		List<CIMArgument<?>> newArgList = new ArrayList<CIMArgument<?>>();
		String msg = "";
		
		for (CIMArgument<?> inArg : inArgs){
			String argName = inArg.getName();
			
			msg = String.format("Unrecognized parameter[%s] for replication modifySynchronization", argName);
			if (CAN_MODIFYREPLICASYNCHRONIZATION_OPERATION.equals(argName)){
				CIMArgument<UnsignedInteger16> opArg = null;
				// Only Detach is mapped. A value that failed conversion comes back as
				// UndefinedTooLow0 and lands in default.
				switch (	convertReplicaModifyOperation(inArg) ){
				case Detach:
					opArg = new CIMArgument<UnsignedInteger16>(
							"Operation",
							CIMDataType.UINT16_T, new UnsignedInteger16(
									SMIConst.CopyReplicaModification.Detach.getValue()));
					newArgList.add(opArg);
					break;
				default:
					throw GenericOperationErrors.getInvalidValueForInputParameterException(
									new CIMObjectPath(CCN_NAME), msg, "InvokeMethod", argName, "unsupported or recognized");
			}
			}
			else if (CAN_MODIFYREPLICASYNCHRONIZATION_SYNCHRONIZATION.equals(argName)){
				newArgList.add(inArg);
			}
			else {
				throw GenericOperationErrors.getInvalidValueForInputParameterException(
								new CIMObjectPath(CCN_NAME), msg, "InvokeMethod", argName, "unsupported or recognized");
			}
		}
		CIMArgument<?>[] newArgArray = new CIMArgument<?>[newArgList.size()];
		return getStorageConfigurationServiceProvider().invokeMethod(opCtlCfgService, 
						"ModifySynchronization",
						newArgList.toArray(newArgArray), outArgs);
	}	
	/*
	 * 
	 * swap operation for correct enum
	 */
	private SMIConst.ReplicaModification convertReplicaModifyOperation(CIMArgument<?> inArg)
	{
		// Starts at UndefinedTooLow0, so a null or non-UnsignedInteger16 value, which makes the
		// cast or intValue throw, is logged and returned as that value instead of propagating;
		// both callers reject it in their default branch.
		SMIConst.ReplicaModification operationOut = SMIConst.ReplicaModification.UndefinedTooLow0;
		
		try
		{
			UnsignedInteger16 operation = (UnsignedInteger16)inArg.getValue();
			operationOut = SMIConst.ReplicaModification.fromInteger(operation.intValue());
		}
		catch (Throwable th)
		{
			log(SMI_LOG_LEVEL.error,"Invalid replica modification value" , th);
		}
		
		return operationOut;
	}
	/**
	 * Translates CreateElementReplica into CreateReplica. SyncType becomes CopyType; ElementName,
	 * SourceElement and TargetPool are copied with explicit CIM types; any other argument is
	 * silently dropped.
	 */
	private Object createElementReplica(CIMObjectPath opCtlCfgService,
					String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) throws WBEMException
	{
		
		UnsignedInteger16 syncType = null;
		List<CIMArgument<?>> newArgs = new ArrayList<CIMArgument<?>>();
		for (CIMArgument<?> inArg : inArgs) {
			String name = inArg.getName();
			if (CAN_CREATEELEMENTREPLICA_SYNCTYPE.equals(name)) {
				UnsignedInteger16 replType = (UnsignedInteger16) inArg.getValue();				
				// Snapshot maps to UnSyncAssoc and Clone to UnSyncUnAssoc. Any other SyncType adds
				// no CopyType argument, and a null value makes intValue throw.
				if (	replType.intValue() == SMIConst.ElementReplicaSyncTypes.Snapshot.getValue())
				{
					syncType = new UnsignedInteger16(SMIConst.StorageConfigurationCopyType.UnSyncAssoc.getValue());
				}
				else if (	replType.intValue() == SMIConst.ElementReplicaSyncTypes.Clone.getValue())
				{
					syncType = new UnsignedInteger16(SMIConst.StorageConfigurationCopyType.UnSyncUnAssoc.getValue());
				}
				if (syncType != null){
					CIMArgument<UnsignedInteger16> syncTypeArg = new CIMArgument<UnsignedInteger16>(
							"CopyType",
							CIMDataType.UINT16_T, syncType);
					newArgs.add(syncTypeArg);
				}
			}
			else if (CAN_CREATEELEMENTREPLICA_ELEMENTNAME.equals(name)){
				CIMArgument<String> elementName = new CIMArgument<String>(
						"ElementName",
						CIMDataType.STRING_T, (String) inArg.getValue());
				newArgs.add(elementName);
			}
			else if (CAN_CREATEELEMENTREPLICA_SOURCEELEMENT.equals(name)) {
				// The reference is retyped as SELSARIO_StorageVolume whatever class the incoming
				// path names.
				CIMArgument<CIMObjectPath> sourceElement = new CIMArgument<CIMObjectPath>(
						"SourceElement",
						new CIMDataType("SELSARIO_StorageVolume"), (CIMObjectPath) inArg.getValue());
				newArgs.add(sourceElement);
			}
			else if (CAN_CREATEELEMENTREPLICA_TARGETPOOL.equals(name)) {
				CIMArgument<CIMObjectPath> targetPool = new CIMArgument<CIMObjectPath>(
						"TargetPool",
						new CIMDataType("SELSARIO_ConcreteStoragePool"),
						(CIMObjectPath) inArg.getValue());
				newArgs.add(targetPool);
			}
		}
		return getStorageConfigurationServiceProvider().invokeMethod(
						opCtlCfgService,
						"CreateReplica",
						newArgs.toArray(new CIMArgument<?>[newArgs.size()]), outArgs);
	}

	/**
	 * Routes on the first Operation argument found. Detach goes to modifySynchronization and
	 * ReturnToResourcePool to returnToStoragePool, each receiving the full original argument
	 * array, and any other operation is rejected. Without an Operation argument, the original
	 * arguments go unchanged to ModifySynchronization.
	 */
	private Object modifyReplicaSynchronization(CIMObjectPath opCtlCfgService,
					String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) throws WBEMException
	{
		String msg = "";

		for (CIMArgument<?> inArg : inArgs){
			String argName = inArg.getName();
				if (CAN_MODIFYREPLICASYNCHRONIZATION_OPERATION.equals(argName)){
					SMIConst.ReplicaModification operation = convertReplicaModifyOperation(inArg);
					
					switch (operation){
						case Detach:
							return modifySynchronization(opCtlCfgService, inArgs, outArgs);
						case ReturnToResourcePool:
							return returnToStoragePool(opCtlCfgService, inArgs, outArgs);
						default:
							msg = String.format("Unrecognized parameter[%s] passed to replication for method[%s]", 
											operation.toString(), methodName);
							throw GenericOperationErrors.getInvalidValueForInputParameterException(
											new CIMObjectPath(CCN_NAME), msg, "InvokeMethod", argName, "unsupported or recognized");
					}
				}
		}
		return getStorageConfigurationServiceProvider().invokeMethod(opCtlCfgService, 
						"ModifySynchronization",
						inArgs, outArgs);
	}
	
	/**
	 * Reports CompletedOK without reading its arguments or filling outArgs.
	 */
	private Object getPeerSystems(CIMObjectPath opCtlCfgService,
					String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) throws WBEMException
	{
		return new UnsignedInteger32(SMIConst.MethodStatus.CompletedOK.getValue());
	}

	/**
	 * Dispatches by exact method name and falls back to the base provider for any other name.
	 * Every failure leaves as a WBEMException: an existing one is rethrown as is, and anything
	 * else, such as a ClassCastException from a mistyped argument, is wrapped as a generic failure
	 * naming the method. Either kind is traced before it is thrown.
	 */
	@Override
	public Object invokeMethod(CIMObjectPath opCtlCfgService, String methodName,
			CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
			throws WBEMException {
		// The guard skips formatting every argument value when INFO logging is off.
		if (mLogger.isLoggable(Level.INFO)){
			log(SMI_LOG_LEVEL.info, String.format("TDBG[RS]invoke Method: %s", methodName), null );
			log(SMI_LOG_LEVEL.info, String.format("TDBG[RS] invoke objPath: %s", opCtlCfgService.getObjectName()), null);
			log(SMI_LOG_LEVEL.info, String.format("TDBG[RS] invoke objPath: %s", opCtlCfgService.toString()), null);
			for (CIMArgument<?> inArg : inArgs) {
				log(SMI_LOG_LEVEL.info, String.format("TDBG[RS]  argument: %s", inArg.getName()), null);
				log(SMI_LOG_LEVEL.info, String.format("TDBG[RS]     value: %s", String.valueOf(inArg.getValue())), null);
			}
		}
		try {
			if (CMN_CREATEELEMENTREPLICA.equals(methodName))
			{
				return createElementReplica(opCtlCfgService, methodName,
								inArgs, outArgs);
			}
			else if (CMN_MODIFYREPLICASYNCHRONIZATION.equals(methodName))
			{
				return modifyReplicaSynchronization(opCtlCfgService, methodName,
								inArgs, outArgs);
			}
			else if ("GetPeerSystems".equals(methodName)){
				return getPeerSystems(opCtlCfgService, methodName, inArgs, outArgs);
			}
			return super.invokeMethod(opCtlCfgService, methodName, inArgs, outArgs);
		} catch (Throwable th) {
			String msg = String.format("Unexpected error processing replication method: %s", methodName);
			WBEMException wbemEx;
			
			if (th instanceof WBEMException)
			{
				wbemEx = (WBEMException)th;
			}
			else
			{
				wbemEx = GenericOperationErrors.getOtherFailureException(
								new CIMObjectPath(ReplicationServiceProvider.CCN_NAME), th, msg, methodName);
			}
			traceWbemException("invoke method ReplicationService failed",
					wbemEx);

			throw wbemEx;
		}
	}
}
