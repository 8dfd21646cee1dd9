/*
 * Supplies the array's single DirectoryServiceCS instance to the WBEM framework. initialize must
 * run first, because it looks up the cluster service bean that every later enumeration queries.
 * getInstrumentationData reads the management address, management name, HA mode, host names,
 * management key and appliance revision from that service. It fills one DirectoryServiceCSData
 * with those values plus fixed status values and adds it to the iterator. generateInstance turns
 * such a data object into a CIMInstance, with CreationClassName and Name as keys followed by the
 * remaining properties.
 */
package com.selsario.smi.providers.filesystem;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;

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
 * Publishes exactly one SELSARIO_DirectoryServiceCS instance for the array. It is keyed by
 * CreationClassName and the array management address.
 */
public class DirectoryServiceCSProvider extends BaseProvider<DirectoryServiceCSData> {
	/**
	 * Stays null until initialize succeeds; getInstrumentationData calls it without checking.
	 */
	private ClusterService clusterService = null;
		
    /** Constructor. */
    public DirectoryServiceCSProvider() { super(); }

    /** initialize. */
    @Override
    public void initialize(ProviderHandle ph) throws WBEMException {
        // Base setup runs before the bean lookup, so the log call in the catch can work through
        // the base provider.
        super.initialize(ph);

        try {
            // If the lookup fails, the error is logged and rethrown as a WBEM failure, so the
            // provider does not come up without its cluster service.
            clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
        }
        catch (Throwable th) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
			throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_DirectoryServiceCS"),
		                                                       th, WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
        }

    }

    /** generateInstance. */
    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, DirectoryServiceCSData directoryServiceCSData) throws WBEMException {
        // Any error while building the path or properties becomes CIM_ERR_FAILED carrying only the
        // original message.
        try {
        	CIMProperty<?>[] keys = getKeys(directoryServiceCSData);
            // The new path takes scheme, host, port and namespace from the requested path, and the
            // class name from the inherited mClassName, together with the two keys.
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), 
										         pOP.getPort(), pOP.getNamespace(), mClassName, keys);

            CIMProperty<?>[] props = getProperties(directoryServiceCSData, keys);
            return new CIMInstance(op, props);

        }	
		catch (Throwable th)  { throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage()); }
		
    }
       
    /** getInstrumentationData. */
    @Override
    protected void getInstrumentationData(CloseableAddableIterator<DirectoryServiceCSData> pIter, 
    									  String []pPropertyList) throws WBEMException {

        // The finally calls pIter.done() on both success and failure, so the iterator is always
        // marked finished whether or not an instance was added.
        try {
        	// These are declared outside the inner try so that the values read there are still in
        	// scope when the data object is filled.
        	String hostAddress  = null;
			String managementName  = null;
			String haStatus = null;
			String localHost = null;
			String peerHost = null;
			String managementKey = null;
			String applianceRevision = null;
			
			// Gives the cluster queries their own log message. The exception thrown from here is
			// caught again by the outer catch, which logs it and wraps it once more.
			try{
				hostAddress = clusterService.getArrayManagementAddress();
				managementName = StorageArrayLibrary.getManagementName(clusterService);
				// haSupported() true gives "HA"; false gives "Single-node".
				haStatus = (clusterService.haSupported() ? "HA" : "Single-node");
				localHost = clusterService.getLocalHostName();
				peerHost = clusterService.getPeerHostName();
				managementKey = clusterService.getManagementKey();
				// Read as a public field of the cluster service, not through a method.
				applianceRevision = clusterService.applianceRevision;
			}catch (Throwable th) {
				log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
				throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_DirectoryServiceCS"),
			                                                       th, WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
			}
            
			DirectoryServiceCSData directoryServiceCSData = new DirectoryServiceCSData(pPropertyList);
			
			directoryServiceCSData.setCreationClassName(getClassName());
			// The management address becomes the Name key, so the instance path changes whenever
			// that address changes.
			directoryServiceCSData.setName(hostAddress);
			directoryServiceCSData.setElementName(managementName);
			// This array is parallel to IdentifyingDescriptions: entry i there labels entry i
			// here. For example, index 0 "HA status" labels "HA" or "Single-node". Reordering one
			// array requires reordering the other.
			directoryServiceCSData.setOtherIdentifyingInfo(new String[]{ haStatus, localHost, peerHost, managementKey, applianceRevision});
			directoryServiceCSData.setIdentifyingDescriptions(new String[]{ "HA status", "Local host name", "Peer host name", "HA management key", "Appliance revision"});
			directoryServiceCSData.setHealthState(SMIConst.HealthState.OK.getValue());
			directoryServiceCSData.setOperationalStatus(new int[] { SMIConst.OperationalStatus.OK.ordinal() });
			directoryServiceCSData.setNameFormat("IP");
			directoryServiceCSData.setDedicated(new int[] {
					16
			});
			// Exactly one data object is added per enumeration.
			pIter.add(directoryServiceCSData);
        }
		catch( Throwable th ) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, 
					String.format("Unexpected error trying to enumerate instances of %s in method getInstrumentationData", getClassName()), th );
            throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_DirectoryServiceCS"),
		                                                       th, WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
        }
		finally { pIter.done(); }
    }
    
    /**
     * Both properties carry the key flag (the fourth argument true); they make up the whole object
     * path key.
     */
    private  CIMProperty<?>[] getKeys(DirectoryServiceCSData directoryServiceCSData) {
    	 return new CIMProperty[] {
                new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, directoryServiceCSData.getCreationClassName(), true),
                new CIMProperty<String>("Name", CIMDataType.STRING_T, directoryServiceCSData.getName(), true)
        };                
    }
    
    /**
     * Reuses the two key properties as the first entries, so the path and the property list share
     * the same key objects. The keys argument must therefore hold at least two entries, as getKeys
     * returns.
     */
    private  CIMProperty<?>[] getProperties(DirectoryServiceCSData directoryServiceCSData, CIMProperty<?>[] keys) {
    	
    	return new CIMProperty[]{
    	        keys[0],
                keys[1],
                new CIMProperty<String>("ElementName", CIMDataType.STRING_T, directoryServiceCSData.getElementName()),
                new CIMProperty<String[]>("OtherIdentifyingInfo", CIMDataType.STRING_ARRAY_T, directoryServiceCSData.getOtherIdentifyingInfo()),
                new CIMProperty<String[]>("IdentifyingDescriptions", CIMDataType.STRING_ARRAY_T, directoryServiceCSData.getIdentifyingDescriptions()),
                new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, directoryServiceCSData.getOperationalStatus()),
                new CIMProperty<String>("NameFormat", CIMDataType.STRING_T, directoryServiceCSData.getNameFormat()),
                new CIMProperty<UnsignedInteger16[]>("Dedicated", CIMDataType.UINT16_ARRAY_T, directoryServiceCSData.getDedicated()),
                new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, directoryServiceCSData.getHealthState())
        };                         
    }
                       

	/**
	 * The same string is stored as CreationClassName during enumeration, so the key value and the
	 * class name always agree.
	 */
	@Override protected String getClassName() { return "SELSARIO_DirectoryServiceCS";	}
}
