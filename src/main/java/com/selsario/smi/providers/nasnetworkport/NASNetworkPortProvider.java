package com.selsario.smi.providers.nasnetworkport;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

/**
 * Provider for SELSARIO_NASNetworkPort. Each enumeration yields a single port built from the local
 * host address, with the management logical hostnames as its network addresses.
 */
public class NASNetworkPortProvider extends BaseProvider<NASNetworkPortData> {
	private ClusterService clusterService;
	
	/**
	 * Handles the initialization for this instance of a NAS Network Port provider...
	 */
	@Override
	public void initialize(ProviderHandle handle)throws WBEMException {
		super.initialize(handle);
		
		try {
			// The cluster service is fetched once here, and getInstrumentationData relies on it.
			// If the lookup fails, initialize ends with a CIM failure instead of leaving the field
			// null.
			clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
		} catch (Throwable t) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error,"Unable to talk to instrumentation. ", t);
			throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_NASNetworkPort"), t, WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
		}
	}
	
	
	/**
	 * Creates a CIM instance, which will be returned to the client from a 
	 * NAS Network port, obtained from instrumentation.
	 */
	@Override
	protected CIMInstance generateInstance(CIMObjectPath pOP, NASNetworkPortData nASNetworkPortData) throws WBEMException {
		try {
			final CIMProperty<?> [] keys = getKeys(nASNetworkPortData);
			// The path takes scheme, host, port and namespace from the request, but uses this
			// provider's class name and the instance's own keys. This makes it name the returned
			// instance rather than the request.
			final CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), mClassName, keys);	
			final CIMProperty<?> [] props = getProperties(nASNetworkPortData, keys); 

			return new CIMInstance(op,  props);
		} catch(Throwable th){
			// Any failure while building the instance reaches the client as a WBEMException with
			// code 1 and only the message.
			throw new WBEMException(1, th.getMessage());
		}
	}

	
	/**
	 * Obtains the required information for NAS network ports.
	 * This method will obtain the required information from
	 * instrumentation, and populate NASNetworkPortData objects, as needed.
	 * */
	@Override
	protected void getInstrumentationData(final CloseableAddableIterator<NASNetworkPortData> pIter, String[] pPropertyList) throws WBEMException {

		try 
		{
			// The list is read before any data is built. If the read throws, nothing is added to
			// the iterator.
			List<String> floatingIPList = this.clusterService.getManagementLogicalHostnameList();
				
			 NASNetworkPortData nASNetworkPortData = new NASNetworkPortData(pPropertyList);
			 nASNetworkPortData.setCreationClassName(getClassName());
			 nASNetworkPortData.setSystemCreationClassName(StorageArrayLibrary.getNASScopingSystemClass(SMIConst.SystemScope.EntireArray));
			 nASNetworkPortData.setSystemName(StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray));
			 // DeviceID, ElementName and PermanentAddress all carry the local host address. Since
			 // DeviceID is a key, there is one port per host address.
			 nASNetworkPortData.setDeviceID(clusterService.getLocalHostAddress());
			 nASNetworkPortData.setElementName(clusterService.getLocalHostAddress());
			 nASNetworkPortData.setPermanentAddress(clusterService.getLocalHostAddress());
		 	 // The array is sized to the list, so an empty hostname list gives an empty
		 	 // NetworkAddresses array.
		 	 nASNetworkPortData.setNetworkAddresses(floatingIPList.toArray(new String[0]));

		 	// Health and status are always reported as OK. HealthState uses its own CIM value (OK, 5);
		 	// OperationalStatus uses the enum ordinal, so reordering SMIConst.OperationalStatus
		 	// changes the status number clients see.
		 	nASNetworkPortData.setHealthState(SMIConst.HealthState.OK.getValue());
			nASNetworkPortData.setOperationalStatus(new int[]{SMIConst.OperationalStatus.OK.ordinal()});
		 	pIter.add(nASNetworkPortData);
		} catch (Throwable th) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unexpected error trying to enumerate instances of %s in method getInstrumentationData", getClassName()), th );
			throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_NASNetworkPort"), th, "EnumerateInstances", "GetInstrumentationData");
		} finally {
			// Marked done in finally, so the iterator is completed whether the add succeeds or an
			// exception is thrown.
			pIter.done();			
		}
		
	}

	
	/**
	 * Generates the property keys, obtained from the storage array, for a single NAS Network Port 
	 *@param nASNetworkPortData
	 *@returns an array of properties, of type CIMProperty<?>[]
	 */
	private CIMProperty<?> [] getKeys(final NASNetworkPortData nASNetworkPortData){
		// Order matters: getProperties copies these by index 0 to 3.
		final CIMProperty<?>[] keys = {
				new CIMProperty<String>("SystemCreationClassName",CIMDataType.STRING_T, nASNetworkPortData.getSystemCreationClassName() , true),
				new CIMProperty<String>("SystemName", CIMDataType.STRING_T, nASNetworkPortData.getSystemName(), true),
				new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, nASNetworkPortData.getCreationClassName(), true),
				new CIMProperty<String>("DeviceID", CIMDataType.STRING_T, nASNetworkPortData.getDeviceID(), true)
		};  
		return keys;
	}
	
	/**
	 * Generates the non-key properties, obtained from instrumentation, as well as from the provider keys, for a single NAS Network Port 
	 *@param nASNetworkPortData
	 *@param keys of type CIMProperty[]
	 *@returns an array of properties, of type CIMProperty<?>
	 */
	private CIMProperty<?> [] getProperties(final NASNetworkPortData nASNetworkPortData, CIMProperty<?>[] keys ){
		// The four key properties are reused so the instance shows the same key values as its
		// path. This depends on getKeys returning exactly four keys in this order.
		final CIMProperty<?> []props = {
				keys[0],
				keys[1],
				keys[2],
				keys[3],
				new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, nASNetworkPortData.getOperationalStatus()),
				new CIMProperty<String>("PermanentAddress", CIMDataType.STRING_T, nASNetworkPortData.getPermanentAddress()),
				new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, nASNetworkPortData.getHealthState()),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, nASNetworkPortData.getElementName()),
				new CIMProperty<String[]>("NetworkAddresses", CIMDataType.STRING_ARRAY_T, nASNetworkPortData.getNetworkAddresses()),
				};  
		return props;
	}
	
	/** 
	 * Returns the CIM class name of this provider (NAS Network Port).
	 * @return The CIM class name supported by this provider.
	 */
	@Override
	protected String getClassName() {
        return "SELSARIO_NASNetworkPort";
    }


}
