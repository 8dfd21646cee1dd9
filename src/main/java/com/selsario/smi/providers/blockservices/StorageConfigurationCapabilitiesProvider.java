/*
 * Publishes one storage configuration capabilities record for the local HA node as a CIM instance.
 * initialize must run first, because it fetches the HA service bean that getInstrumentationData
 * uses for the node GUID and name. getInstrumentationData fills one
 * StorageConfigurationCapabilitiesData with fixed capability codes from SMIConst and adds it to
 * the iterator. generateInstance later turns such a record into a CIMInstance. Its object path
 * holds the two key properties from getKeys, and its property array from getProperties repeats
 * those keys followed by the capability values.
 */
package com.selsario.smi.providers.blockservices;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class StorageConfigurationCapabilitiesProvider extends BaseProvider<StorageConfigurationCapabilitiesData> {
	/**
	 * Set once in initialize; it stays null if the Spring lookup or the cast fails.
	 */
	private HAService haService;
	
	/**
     * Initializes the provider and looks up the HA service.
     */
    @Override
    public void initialize(ProviderHandle handle) throws WBEMException {
        super.initialize(handle);

        // Initialize connection to instrumentation
        try {
            // Any failure here, including a missing bean or a failed cast, is only logged, so
            // initialize still returns normally. haService then stays null, and its first use in
            // getInstrumentationData fails into that method's Throwable branch.
            this.haService = (HAService) SpringApplicationContext.getBean("haService");    
        } catch (Throwable th) {
            // Call parent class  exception logger
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, 
            	String.format("%s: initialize(): Unable to initialize instrumentation", getClassName()), th);
        }
    }
	
    @Override
    protected String getClassName() {
        // Used as the prefix of this provider's log and error messages.
        return "SELSARIO_StorageConfigurationCapabilities";
    }
    
	@Override
	public void getInstrumentationData(CloseableAddableIterator<StorageConfigurationCapabilitiesData> pIter, String[] pPropertyList) throws WBEMException {
		try {
			// One record is produced per enumeration, and every field is filled whatever the
			// property list asks for. InstanceID takes the form
			// "<schema>:StorageConfigurationCapabilities_<guid>", so a schema S and node GUID G
			// give "S:StorageConfigurationCapabilities_G".
			StorageConfigurationCapabilitiesData capsData = new StorageConfigurationCapabilitiesData(pPropertyList);
			// Set the Storage Configuration capabilities
			capsData.setInstanceID(String.format("%s:StorageConfigurationCapabilities_%s",
					getClassSchema(),
					haService.getHANodeInfo(true).getLocalNodeGuid()));
			capsData.setElementName(haService.getLocalNodeName(true));
            capsData.setSupportedStoragePoolFeatures(new int[] { 
            		SMIConst.StorageConfigurationStoragePoolFeatures.InExtents.getValue(),
            		SMIConst.StorageConfigurationStoragePoolFeatures.SingleInPool.getValue()});
            // Twelve action codes are listed; the trailing comma is legal in a Java array
            // initializer and adds no element. The asynchronous list below holds the same twelve
            // codes in the same order as a separate literal, so editing one list does not change
            // the other.
            capsData.setSupportedSynchronousActions(new int[] { 
            		SMIConst.StorageConfigurationSupportedActions.StoragePoolCreation.getValue(),
            		SMIConst.StorageConfigurationSupportedActions.StoragePoolDeletion.getValue(),
            		SMIConst.StorageConfigurationSupportedActions.StoragePoolModification.getValue(),
            		SMIConst.StorageConfigurationSupportedActions.StorageElementCreation.getValue(),
            		SMIConst.StorageConfigurationSupportedActions.StorageElementReturn.getValue(),
            		SMIConst.StorageConfigurationSupportedActions.StorageElementModification.getValue(),
            		SMIConst.StorageConfigurationSupportedActions.ReplicaCreation.getValue(),
            		SMIConst.StorageConfigurationSupportedActions.ReplicaModification.getValue(),
            		SMIConst.StorageConfigurationSupportedActions.ReplicaAttachment.getValue(),
            		SMIConst.StorageConfigurationSupportedActions.StorageElementfromElementCreation.getValue(),
            		SMIConst.StorageConfigurationSupportedActions.StorageElementfromElementModification.getValue(),
            		SMIConst.StorageConfigurationSupportedActions.StoragePoolUsageModification.getValue(),
            		});
            // Five element-type codes are listed.
            capsData.setSupportedStorageElementTypes(new int[] {
            		SMIConst.StorageConfigurationStorageElementTypes.StorageVolume.getValue(),
            		SMIConst.StorageConfigurationStorageElementTypes.StorageExtent.getValue(),
            		SMIConst.StorageConfigurationStorageElementTypes.LogicalDisk.getValue(),
            		SMIConst.StorageConfigurationStorageElementTypes.ThinlyProvisionedStorageVolume.getValue(),
            		SMIConst.StorageConfigurationStorageElementTypes.ThinlyProvisionedAllocatedStoragePool.getValue(),
            		});
            capsData.setSupportedAsynchronousActions(new int[] {
            		SMIConst.StorageConfigurationSupportedActions.StoragePoolCreation.getValue(),
            		SMIConst.StorageConfigurationSupportedActions.StoragePoolDeletion.getValue(),
            		SMIConst.StorageConfigurationSupportedActions.StoragePoolModification.getValue(),
            		SMIConst.StorageConfigurationSupportedActions.StorageElementCreation.getValue(),
            		SMIConst.StorageConfigurationSupportedActions.StorageElementReturn.getValue(),
            		SMIConst.StorageConfigurationSupportedActions.StorageElementModification.getValue(),
            		SMIConst.StorageConfigurationSupportedActions.ReplicaCreation.getValue(),
            		SMIConst.StorageConfigurationSupportedActions.ReplicaModification.getValue(),
            		SMIConst.StorageConfigurationSupportedActions.ReplicaAttachment.getValue(),
            		SMIConst.StorageConfigurationSupportedActions.StorageElementfromElementCreation.getValue(),
            		SMIConst.StorageConfigurationSupportedActions.StorageElementfromElementModification.getValue(),
            		SMIConst.StorageConfigurationSupportedActions.StoragePoolUsageModification.getValue(),
            		});
            // Six element-feature codes are listed.
            capsData.setSupportedStorageElementFeatures(new int[] {
            		SMIConst.StorageConfigurationStorageElementFeatures.StorageVolumeCreation.getValue(),
            		SMIConst.StorageConfigurationStorageElementFeatures.StorageExtentModification.getValue(),
            		SMIConst.StorageConfigurationStorageElementFeatures.StorageVolumeModification.getValue(),
            		SMIConst.StorageConfigurationStorageElementFeatures.SingleInPool.getValue(),
            		SMIConst.StorageConfigurationStorageElementFeatures.LogicalDiskCreation.getValue(),
            		SMIConst.StorageConfigurationStorageElementFeatures.LogicalDiskModification.getValue(),
            		});
            // Four copy-type codes are listed.
            capsData.setSupportedCopyTypes(new int[] {
            		SMIConst.StorageConfigurationCopyType.Async.getValue(),
            		SMIConst.StorageConfigurationCopyType.Sync.getValue(),
            		SMIConst.StorageConfigurationCopyType.UnSyncAssoc.getValue(),
            		SMIConst.StorageConfigurationCopyType.UnSyncUnAssoc.getValue(),
            		});
            // Three initial replication states are listed.
            capsData.setInitialReplicationState(new int[] {
            		SMIConst.StorageConfigurationInitialReplicationState.Initialized.getValue(),
            		SMIConst.StorageConfigurationInitialReplicationState.Prepared.getValue(),
            		SMIConst.StorageConfigurationInitialReplicationState.Synchronized.getValue(),
            		});
            // The reserve is reported as not client-settable, with a default of zero built from
            // the string "0".
            capsData.setThinProvisionedClientSettableReserve(false);
            capsData.setThinProvisionedDefaultReserve(new UnsignedInteger64("0"));                

            // The record is added only if every earlier step succeeded; an exception before this
            // line means nothing is added.
            pIter.add(capsData); 
		} catch (ZebiException e) {
			// A ZebiException is logged and not rethrown, so the enumeration ends normally with no
			// instances.
			String msg = String.format("Unexpected error enumerating %s data. msg:%s",getClassName(), e.getMessage());
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, e);
			
		} catch (Throwable th) {
			// Any other Throwable, including a runtime error from a null haService, is logged and
			// rethrown as the exception built by GenericOperationErrors, naming
			// EnumerateInstances.
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, 
				String.format("Unable to talk to instrumentation, %s:getInstrumentationData", getClassName()), th);
			throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_StorageConfigurationCapabilities"), th, 
					"EnumerateInstances", "GetInstrumentationData");
		}	
		finally {
			// Runs on every path, the rethrow included, so the iterator is always marked done.
			pIter.done();
		}
	}
	
	@Override
	protected CIMInstance generateInstance(CIMObjectPath pOP, StorageConfigurationCapabilitiesData capsData) 
			throws WBEMException {
		// The requested class name comes from the incoming path and is passed to getProperties,
		// while the returned path is built with this.mClassName.
		String classname = pOP.getObjectName();

		try {
			CIMProperty<?>[] keys = getKeys(capsData);

			// Scheme, host, port and namespace are copied from the request path, and the key
			// properties become the path's key bindings.
			CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), this.mClassName,
					keys);

			CIMProperty<?>[] props = getProperties(capsData, classname, keys);

			return new CIMInstance(op, props);
		} catch (Throwable th) {
			// Every failure, checked or not, surfaces as CIM_ERR_FAILED carrying only the original
			// message text.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
		}
	}
	
    /**
     * Generate the keys from the data.
     * 
     * @param capsData
     * @return CIMProperty<?>[]
     */
    private CIMProperty<?>[] getKeys(StorageConfigurationCapabilitiesData capsData) {
		// The final true argument flags both InstanceID and ElementName as keys, so the object
		// path is identified by the pair. Either value may be null if its setter was never called.
		CIMProperty<?>[] keys = { 
			new CIMProperty("InstanceID", 			CIMDataType.STRING_T, capsData.getInstanceID(), true),
			new CIMProperty("ElementName", 			CIMDataType.STRING_T, capsData.getElementName(), true)
		};
		
        return keys;
    }
	
    /**
     * Generate the properties from the data.
     * 
     * @param capsData
     * @return CIMProperty<?>[]
     */
    private CIMProperty<?>[] getProperties(StorageConfigurationCapabilitiesData capsData, String pClassname, CIMProperty<?>[] keys) {
		// The first two entries reuse the key property objects, so this array depends on getKeys
		// putting InstanceID at index 0 and ElementName at index 1. Each array property is
		// declared UINT16_ARRAY_T to match the UnsignedInteger16 arrays stored by the data
		// setters, and the primitive boolean is boxed because a CIMProperty holds an object value.
		CIMProperty<?>[] props = { 
			keys[0], keys[1],
			new CIMProperty("SupportedStoragePoolFeatures",					CIMDataType.UINT16_ARRAY_T, capsData.getSupportedStoragePoolFeatures()),
			new CIMProperty("SupportedSynchronousActions",					CIMDataType.UINT16_ARRAY_T, capsData.getSupportedSynchronousActions()),
			new CIMProperty("SupportedStorageElementTypes",					CIMDataType.UINT16_ARRAY_T, capsData.getSupportedStorageElementTypes()),
			new CIMProperty("SupportedAsynchronousActions",					CIMDataType.UINT16_ARRAY_T, capsData.getSupportedAsynchronousActions()),
			new CIMProperty("SupportedStorageElementFeatures",				CIMDataType.UINT16_ARRAY_T, capsData.getSupportedStorageElementFeatures()),
			new CIMProperty("SupportedCopyTypes",							CIMDataType.UINT16_ARRAY_T, capsData.getSupportedSupportedCopyTypes()),
			new CIMProperty("InitialReplicationState",						CIMDataType.UINT16_ARRAY_T, capsData.getInitialReplicationState()),
			new CIMProperty("ThinProvisionedClientSettableReserve",			CIMDataType.BOOLEAN_T, Boolean.valueOf(capsData.getThinProvisionedClientSettableReserve())),
			new CIMProperty("ThinProvisionedDefaultReserve",				CIMDataType.UINT64_T, capsData.getThinProvisionedDefaultReserve())
		};
		return props;
    }

}
