/*
 * Provides one FSSetting instance for the local controller. initialize must run first to fetch the
 * cluster service bean. getInstrumentationData then builds one FSSettingData with fixed numeric
 * settings, the local host address as element name and an InstanceID made from the management name
 * and controller name. generateInstance turns that data object into a CIMInstance whose only key
 * is InstanceID.
 */
package com.selsario.smi.providers.filesystem;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Publishes one SELSARIO_FSSetting instance for the local controller, keyed only by InstanceID.
 */
public class FSSettingProvider extends BaseProvider<FSSettingData> {
	/**
	 * Null until initialize succeeds; getInstrumentationData uses it without a null check.
	 */
	private ClusterService clusterService;

	@Override
	public void initialize(ProviderHandle ph) throws WBEMException {
		// Base setup runs first so that logging and the rest of the base state are ready before
		// the bean lookup.
		super.initialize(ph);

        try {
            clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
        }
        catch (Throwable th) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation in " + getClassName() + " .", th);

			// Unlike the enumeration path, this failure is reported through GenericOperationErrors
			// with plain operation and method strings.
			throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances", "initialize");
		
        }
	}

	@Override
	protected CIMInstance generateInstance(CIMObjectPath pOP,
			FSSettingData fSSettingData) throws WBEMException {
		// Any error while building the path or properties becomes CIM_ERR_FAILED carrying only the
		// original message.
		try {
        	CIMProperty<?>[] keys = getKeys(fSSettingData);
            // The path copies scheme, host, port and namespace from the request and uses the
            // inherited mClassName with the single InstanceID key.
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), 
										         pOP.getPort(), pOP.getNamespace(), mClassName, keys);

            CIMProperty<?>[] props = getProperties(fSSettingData, keys);
            return new CIMInstance(op, props);

        }	
		catch (Throwable th)  { throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage()); }	
	}

	@Override
	protected void getInstrumentationData(
			CloseableAddableIterator<FSSettingData> pIter, String[] pPropertyList)
			throws WBEMException {
		// The finally calls pIter.done() whether or not the data object was added.
		try {
		    FSSettingData fSSettingData = new FSSettingData(pPropertyList);
		    
			fSSettingData.setActualFileSystemType(30);
			// The element name is the local host address, not the management name, so it can
			// differ on each controller.
			fSSettingData.setElementName(clusterService.getLocalHostAddress());
			fSSettingData.setFilenameCaseAttributes(1);
			
			String name = StorageArrayLibrary.getManagementName(clusterService);
			String ctrlName = clusterService.getLocalControllerName();
						
			// Combines class, management name and controller name. For example, management name
			// "array1" and controller "A" give "SELSARIO_FSSetting:array1_A", so each controller
			// gets its own InstanceID.
			String instanceID = String.format("%s:%s_%s", getClassName(), name, ctrlName);
			
			fSSettingData.setInstanceID(instanceID);

			fSSettingData.setObjectTypes(new int[] { 3,
					 								 4,
													 5,
													 7
													});
			// Only one data object is added per call.
			pIter.add(fSSettingData);
		} catch (Throwable th) {

			log(GenericBaseProvider.SMI_LOG_LEVEL.error,
					String.format("Unexpected error trying to enumerate instances of %s in method getInstrumentationData", getClassName()),
					th);

			// Errors from the cluster service and from the setters all end up here; each is logged
			// and then rethrown as a failure against the FSSetting class path.
			throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_FSSetting"), th, "EnumerateInstances", "GetInstrumentationData");
		} finally {
			pIter.done();
		}
	}

    /**
     * InstanceID is the only key property, so the class prefix, management name and controller
     * name must together tell instances apart.
     */
    private  CIMProperty<?>[] getKeys(FSSettingData fSSettingData) {
   	 return new CIMProperty[] {
               new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, fSSettingData.getInstanceID(), true),
       };                
   }
   
   /**
    * keys[0] is reused as the first property, so the key in the path and in the property list is
    * the same object. The keys argument must hold at least one entry.
    */
   private  CIMProperty<?>[] getProperties(FSSettingData fSSettingData, CIMProperty<?>[] keys) {
   	
	   return new CIMProperty[]{
   	        keys[0],
               new CIMProperty<String>("ElementName", CIMDataType.STRING_T, fSSettingData.getElementName()),
               new CIMProperty<UnsignedInteger16>("ActualFileSystemType", CIMDataType.UINT16_T, fSSettingData.getActualFileSystemType()),
               new CIMProperty<UnsignedInteger16>("FilenameCaseAttributes", CIMDataType.UINT16_T, fSSettingData.getFilenameCaseAttributes()),
               new CIMProperty<UnsignedInteger16[]>("ObjectTypes", CIMDataType.UINT16_ARRAY_T, fSSettingData.getObjectTypes()),
       };                         
   }
   
	/**
	 * This string also forms the prefix of every InstanceID built during enumeration.
	 */
	@Override
	protected String getClassName() {
		return "SELSARIO_FSSetting";
	}

}
