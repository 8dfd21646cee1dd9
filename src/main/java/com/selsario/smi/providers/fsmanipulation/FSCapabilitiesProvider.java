/*
 * Serves the SELSARIO_FSCapabilities class. getInstrumentationData builds five FSCapabilitiesData
 * records, one per file system type 3 to 7, and generateInstance turns each record into a CIM
 * instance keyed by InstanceID. initialize must run first, since it looks up the ClusterService
 * whose array management address goes into every InstanceID. invokeMethod sends the two extrinsic
 * methods to local handlers and passes any other name to the base class; both handlers return a
 * method status code as an UnsignedInteger32.
 */
package com.selsario.smi.providers.fsmanipulation;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

/**
 * Publishes one SELSARIO_FSCapabilities instance per supported file system type, each keyed by
 * InstanceID.
 */
public class FSCapabilitiesProvider extends BaseProvider<FSCapabilitiesData> {
	
	/**
	 * Assigned only in initialize. Before that, getInstrumentationData fails on the address lookup
	 * and reports it as an other-failure error.
	 */
	private ClusterService clusterService;

	@Override
	public void initialize(ProviderHandle handle) throws WBEMException {
		super.initialize(handle);
		
		try {
			// Any failure of the Spring lookup, including a bean of another type, is logged and
			// rethrown as a WBEM other-failure error, so initialize never returns normally without
			// a cluster service.
			clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
		} catch (Throwable t) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", t);
			throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_FSCapabilities"),
					t, WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
		}
	}

	@Override
	protected CIMInstance generateInstance(CIMObjectPath pOP, FSCapabilitiesData fSCapabilitiesData) throws WBEMException {
		try {
			CIMProperty<?>[] keys = getKeys(fSCapabilitiesData);
			// The new path keeps the scheme, host, port and namespace of the request path, but
			// names this provider's class and carries only the InstanceID key.
			CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(),
					mClassName, keys);

			CIMProperty<?>[] props = getProperties(fSCapabilitiesData, keys);
			return new CIMInstance(op, props);
		} catch (Throwable t) {
			// Every failure, checked or not, surfaces as CIM_ERR_FAILED carrying only the original
			// message; the cause is not attached.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.getMessage());
		}
	}

	@Override
	protected void getInstrumentationData(CloseableAddableIterator<FSCapabilitiesData> pIter, String[] pPropertyList)
			throws WBEMException {
		try {
				//We need to iterate over the supported file system types
				for (int i=3; i < 8; i++) {
					FSCapabilitiesData fSCapabilitiesData = new FSCapabilitiesData(pPropertyList);

					//Fill the response
					fSCapabilitiesData.setInstanceID(String.format("%s:%s_%s_%d", getClassSchema(), getClassName(), clusterService.getArrayManagementAddress(), i));
					fSCapabilitiesData.setElementName(String.format("%s:%s_%d", getClassSchema(), getClassName(), i));
					fSCapabilitiesData.setActualFileSystemType(i);
					// All five instances advertise the same three supported properties, in the
					// same order.
					fSCapabilitiesData.setSupportedProperties(new int[]{SMIConst.FSCapabilitiesSupportedProperties.Persistence.getValue(), SMIConst.FSCapabilitiesSupportedProperties.FilenameCaseAttributes.getValue(), SMIConst.FSCapabilitiesSupportedProperties.CopyTarget.getValue()});

					//Add to response
					pIter.add(fSCapabilitiesData);
				}
		} catch (Throwable th) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error,
					String.format(
							"Unexpected error trying to enumerate instances of %s in method getInstrumentationData",
							getClassName()),
					th);
			throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_FSCapabilities"),
					th, WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
		}
		finally {
			// Runs on success and on failure, so whoever reads pIter always sees the end of the
			// sequence, even when fewer than five records were added.
			pIter.done();
		}
	}
	
	private CIMProperty<?>[] getKeys(FSCapabilitiesData fSCapabilitiesData) {
		CIMProperty<?>[] retProps = new CIMProperty[1];
		// The final true marks InstanceID as a key property.
		retProps[0] = new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, fSCapabilitiesData.getInstanceID(), true);
		
		return retProps;
	}

	private CIMProperty<?>[] getProperties(FSCapabilitiesData fSCapabilitiesData, CIMProperty<?>[] keys) {
		CIMProperty<?>[] retProps = new CIMProperty[4];
		
		// The key is reused as the first property, so InstanceID appears both in the object path
		// and among the instance values. The four entries are positional, and the array is sized
		// to match them.
		retProps[0] = keys[0];
		retProps[1] = new CIMProperty<String>("ElementName", CIMDataType.STRING_T, fSCapabilitiesData.getElementName());
		retProps[2] = new CIMProperty<UnsignedInteger16>("ActualFileSystemType", CIMDataType.UINT16_T, fSCapabilitiesData.getActualFileSystemType());
		retProps[3] = new CIMProperty<UnsignedInteger16[]>("SupportedProperties", CIMDataType.UINT16_ARRAY_T, fSCapabilitiesData.getSupportedProperties());
		
		return retProps;
	}


	@Override
	protected String getClassName() {
		return "SELSARIO_FSCapabilities";
	}
	
	@Override
	public Object invokeMethod(CIMObjectPath target, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) throws WBEMException {
		
		// Names are matched exactly and case-sensitively. Anything else, including a different
		// casing, falls through to the base class.
		switch (methodName){
			case "GetRequiredStorageSize":
				return GetRequiredStorageSize(target, inArgs, outArgs);
			case "CreateGoalSettings":
				return CreateGoalSettings(target, inArgs, outArgs);
			default:
				return super.invokeMethod(target, methodName, inArgs, outArgs);
		}
		
	}
	
	/*
	 * Method to be implemented
	 */
	UnsignedInteger32 GetRequiredStorageSize(CIMObjectPath cop, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs){
		// Ignores all arguments and always reports NotSupported's status code; outArgs is left
		// untouched.
		SMIConst.MethodStatus status = null;
		
		status = SMIConst.MethodStatus.NotSupported;
		
		return new UnsignedInteger32(status.getValue());
	}
	
	/*
	 * Method to be implemented
	 */
	UnsignedInteger32 CreateGoalSettings(CIMObjectPath cop, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs){
		SMIConst.MethodStatus status = null;
		String[] templateGoalSettings = null;
		String[] supportedGoalSettings = null;
		
		status = SMIConst.MethodStatus.CompletedOK;
		
		// Scans every input argument by name and ignores other names. A repeated name keeps the
		// last value seen, and both values are cast to String arrays.
		for (CIMArgument<?> inArg: inArgs){
			if ("TemplateGoalSettings".equals(inArg.getName())) {
				templateGoalSettings = (String[]) inArg.getValue();
			} else if ("SupportedGoalSettings".equals(inArg.getName())) {
				supportedGoalSettings = (String[]) inArg.getValue();
			}
		}
		
		if(templateGoalSettings != null && supportedGoalSettings != null)
		{
			//We currently support only 3 types of goal settings
			//SNIA_FileServerSettings, SNIA_IPInterfaceSettingData and SNIA_CIFSSettingData
			//This method currently doesn't do anything.
			status = SMIConst.MethodStatus.CompletedOK;
		}
		
		try 
		{
			// One slot per class; a slot stays null when its class
			// has no instances.
			CIMInstance[] retarray = new CIMInstance[3];
			
			//Getting SNIA_FileServerSettings CIMInstance
			CloseableIterator<CIMInstance> iter = mHandle.enumerateInstances(new CIMObjectPath(cop.getScheme(), cop.getHost(), cop.getPort(), cop.getNamespace(), "SNIA_FileServerSettings", null), null);
			// Only the first instance of each class is kept, whatever the enumeration returns.
			// Each iterator is closed right after use, before the next class is enumerated.
			if (iter.hasNext()) 
			{
				retarray[0] = iter.next();
			}
			iter.close();
			
			//Getting SNIA_IPInterfaceSettingData CIMInstance
			iter = mHandle.enumerateInstances(new CIMObjectPath(cop.getScheme(), cop.getHost(), cop.getPort(), cop.getNamespace(), "SNIA_IPInterfaceSettingData", null), null);
			if (iter.hasNext()) 
			{
				retarray[1] = iter.next();
			}
			iter.close();
			
			//Getting SNIA_CIFSSettingData CIMInstance
			iter = mHandle.enumerateInstances(new CIMObjectPath(cop.getScheme(), cop.getHost(), cop.getPort(), cop.getNamespace(), "SNIA_CIFSSettingData", null), null);
			if (iter.hasNext()) 
			{
				retarray[2] = iter.next();
			}
			iter.close();
			
			// Writes into the caller's array at index 0, so outArgs must have at least one slot.
			// The value is a CIM object array whose slots may be null.
			outArgs[0] = new CIMArgument<CIMInstance[]>("SupportedGoalSettings", CIMDataType.OBJECT_ARRAY_T, retarray);
		} 
		catch (WBEMException e) 
		{
			// An enumeration failure is printed and returns Failed; outArgs[0] is then left as it was.
			e.printStackTrace();
			status = SMIConst.MethodStatus.Failed;
		}
		
		// The result is the numeric value of the chosen MethodStatus constant, wrapped as an
		// unsigned 32-bit return value.
		return new UnsignedInteger32(status.getValue());
	}

}
