/*
 * Supplies one SELSARIO_FSQMServiceCapabilities instance for the local controller. initialize
 * fetches the cluster service from the Spring context and must run before enumeration.
 * getInstrumentationData uses that service to build the instance ID from the array's management
 * name and the local controller name. The other capability values are fixed constants set on an
 * FSQMServiceCapabilitiesData, and generateInstance converts that data into a CIMInstance keyed by
 * InstanceID.
 */
package com.selsario.smi.providers.fsquota;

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
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class FSQMServiceCapabilitiesProvider extends BaseProvider<FSQMServiceCapabilitiesData> {

    /**
     * Set only by initialize; both the management name and the controller name in the instance ID
     * are read through it.
     */
    private ClusterService clusterService;
    /*
     * (non-Javadoc)
     * @see javax.wbem.provider.CIMProvider#initialize(javax.wbem.provider.ProviderHandle)
     */
    @Override
    public void initialize(ProviderHandle pHandle) throws WBEMException {
        // Base initialization runs before the bean lookup; a lookup failure is logged and rethrown
        // as an other-failure WBEMException, so initialization does not complete.
        super.initialize(pHandle);
        try {
        	this.clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");        	
        } catch (Throwable t) {

            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", t);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), t,
                    "EnumerateInstances", "initialize");
        }
    }

    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, FSQMServiceCapabilitiesData fSQMServiceCapabilitiesData)
            throws WBEMException {

        try {
            // Keys are built once and shared: they form the object path, and keys[0] is repeated
            // as the first entry of the property list.
            CIMProperty<?>[] keys = getKeys(fSQMServiceCapabilitiesData);
            CIMObjectPath op =
                    new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), mClassName,
                            keys);

            CIMProperty<?>[] props = getProperties(fSQMServiceCapabilitiesData, keys);
            return new CIMInstance(op, props);
        } catch (Throwable t) {
            // Any exception is rethrown as CIM_ERR_FAILED carrying only its message.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.getMessage());
        }
    }

    @Override
    protected void getInstrumentationData(CloseableAddableIterator<FSQMServiceCapabilitiesData> pIter,
            String[] pPropertyList) throws WBEMException {
    	FSQMServiceCapabilitiesData data;
        try {

        	data = new FSQMServiceCapabilitiesData(pPropertyList);
        	// The ID has the form class:management_controller. For example, management name array1
        	// and controller ctrlA give "SELSARIO_FSQMServiceCapabilities:array1_ctrlA".
        	StringBuilder tmpName = new StringBuilder();
        	tmpName.append(getClassName());
        	tmpName.append(":");
        	tmpName.append(StorageArrayLibrary.getManagementName(clusterService));
        	tmpName.append("_");
        	tmpName.append(clusterService.getLocalControllerName());
        	
        	String strInstId = tmpName.toString();
            // The same string serves as both InstanceID and ElementName, so the key and the
            // display name always agree.
            data.setInstanceID(strInstId);
            data.setElementName(strInstId);
            // The capability values are fixed: conflicting-entries usage 1, defaults {1},
            // principal types {1}, resource types {5}, target types {1}, and all three per-entry
            // and grace-period flags false; none depend on the system.
            data.setConflictingEntriesUsage(1);
            data.setDefaultSupported(new int[]{1});
            data.setIsActiveSettingPerEntrySupported(false);
            data.setIsGracePeriodSupported(false);
            data.setIsMonitoredSettingPerEntrySupported(false);
            data.setSupportedPrincipalTypes(new int[]{1});
            data.setSupportedResourceTypes(new int[]{5});
            data.setSupportedTargetTypes(new int[]{1});
            
            // Only one capabilities entry is produced per call.
            pIter.add(data);
            
        } catch (Throwable e) {

            // Any failure, such as a null cluster service or a failed name lookup, is logged and
            // rethrown as an other-failure exception, and the finally block still closes the
            // iterator.
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format(
                    "Unexpected error trying to enumerate instances of %s in method getInstrumentationData",
                    getClassName()), e);
            throw GenericOperationErrors.getOtherFailureException(
                    new CIMObjectPath("SELSARIO_FSQMServiceCapabilities"), e, "EnumerateInstances", "GetInstrumentationData");
        } finally {

            pIter.done();
        }
    }

    private CIMProperty<?>[] getKeys(FSQMServiceCapabilitiesData fSQMServiceCapabilitiesData) {

        return new CIMProperty[] 
        		{
	                new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, fSQMServiceCapabilitiesData.getInstanceID(), true)
	            };

    }

    private CIMProperty<?>[] getProperties(FSQMServiceCapabilitiesData fSQMServiceCapabilitiesData,
            CIMProperty<?>[] keys) {

        // The key comes first, then ElementName, then four UINT16 arrays with the scalar
        // ConflictingEntriesUsage between them, and the three booleans last; each array property
        // carries the UnsignedInteger16[] built by the data setters.
        return new CIMProperty[] 
        		{ 
            		keys[0],
            		new CIMProperty("ElementName", CIMDataType.STRING_T, fSQMServiceCapabilitiesData.getElementName()),
            		new CIMProperty("SupportedTargetTypes", CIMDataType.UINT16_ARRAY_T, fSQMServiceCapabilitiesData.getSupportedTargetTypes()),
            		new CIMProperty("SupportedPrincipalTypes", CIMDataType.UINT16_ARRAY_T,  fSQMServiceCapabilitiesData.getSupportedPrincipalTypes()),
            		new CIMProperty("ConflictingEntriesUsage", CIMDataType.UINT16_T, fSQMServiceCapabilitiesData.getConflictingEntriesUsage()),
            		new CIMProperty("SupportedResourceTypes", CIMDataType.UINT16_ARRAY_T, fSQMServiceCapabilitiesData.getSupportedResourceTypes()),
            		new CIMProperty("DefaultSupported", CIMDataType.UINT16_ARRAY_T, fSQMServiceCapabilitiesData.getDefaultSupported()),
            		new CIMProperty("IsActiveSettingPerEntrySupported", CIMDataType.BOOLEAN_T, fSQMServiceCapabilitiesData.getIsActiveSettingPerEntrySupported()),
            		new CIMProperty("IsMonitoredSettingPerEntrySupported", CIMDataType.BOOLEAN_T, fSQMServiceCapabilitiesData.getIsMonitoredSettingPerEntrySupported()),
            		new CIMProperty("IsGracePeriodSupported", CIMDataType.BOOLEAN_T, fSQMServiceCapabilitiesData.getIsGracePeriodSupported())
               };

    }

    @Override
    protected String getClassName() {
        return "SELSARIO_FSQMServiceCapabilities";
    }

}
