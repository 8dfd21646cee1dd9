/*
 * Publishes the replication capabilities of the storage cluster as CIM instances, one for full
 * clones and, when the volume library enables it, one for delta snapshots. getInstrumentationData
 * fills plain capability data objects through fillCapabilitiesData, and generateInstance turns
 * each one into a keyed CIMInstance. getAssociationData reuses that enumeration but emits
 * instances only when the caller's search keys name a configuration-service or
 * replication-capability path. The cluster service set in initialize is shared state that every
 * data build reads for the management address, so initialize must run before any enumeration.
 */
package com.selsario.smi.providers.copyservices;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.smi.library.StorageVolumeLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;
import com.ws.wbem.query.fql.FQLParser;

import java.util.Map;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class StorageReplicationCapabilitiesProvider extends BaseProvider<StorageReplicationCapabilitiesData>{

    /**
     * Set only by initialize; if the bean lookup fails it stays unset, and each later capability
     * build depends on it for the management address.
     */
    private ClusterService clusterService;
    
    @Override
    public void initialize(ProviderHandle pHandle) throws WBEMException {

        super.initialize(pHandle);
        try {
            // A failure here is logged rather than rethrown, so the provider still initializes,
            // but enumeration will then fail inside the catch of getInstrumentationData.
            clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
        } catch (Throwable t) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("%s: initialize(): Unable to initialize instrumentation", getClassName()), t);
        }
    }    

    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, StorageReplicationCapabilitiesData settingData) throws WBEMException {
        
        String classname = pOP.getObjectName();        

        try
        {
            CIMProperty<?>[] keys = getKeys(settingData);

            // The new path keeps scheme, host, port and namespace from the incoming path but takes
            // the class name from mClassName, so associated instances carry the caller's location
            // with this provider's class.
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), mClassName, keys);
            //
            // Get the properties for this class which includes the keys
            //
            CIMProperty<?>[] props = getProperties(settingData, classname, keys);
            return new CIMInstance(op, props);
        }
        catch(Throwable th)
        {
            // Any failure, including a runtime one, is reported as CIM_ERR_FAILED carrying only
            // the message, so the stack trace is not passed on.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED           , th.getMessage());
        }
           
    }

    @Override
    protected void getInstrumentationData(CloseableAddableIterator<StorageReplicationCapabilitiesData> pIter, String[] pPropertyList) throws WBEMException {

        try
        {
            // The snapshot entry, when enabled, is added before the clone entry, so callers see
            // DeltaSnapshot first and Clone last.
            if(StorageVolumeLibrary.isIncludeSnapshotCapabilities())
            {
                  pIter.add(fillCapabilitiesData(SMIConst.StorageReplicationSupportedSynchronizationType.UnSyncAssocDelta, "DeltaSnapshot", pPropertyList));
            }
            pIter.add(fillCapabilitiesData(SMIConst.StorageReplicationSupportedSynchronizationType.UnSyncUnAssoc, "Clone", pPropertyList));
            
        }
        catch(Throwable th)
        {
            String msg = String.format("Fatal error enumerating %s data.",getClassName());
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_StorageReplicationCapabilities"),th, "EnumerateInstances", "GetInstrumentationData");
        }
        finally
        {
            // Marks the iterator finished even after a failure, so consumers are not left waiting
            // on a partial enumeration.
            pIter.done();
        }
    }
     
    private StorageReplicationCapabilitiesData fillCapabilitiesData(SMIConst.StorageReplicationSupportedSynchronizationType syncType, String typeName, String[] pPropertyList)
    {
        StorageReplicationCapabilitiesData capData = new StorageReplicationCapabilitiesData(pPropertyList);

        String ip = clusterService.getManagementAddress();
        // With schema S, suffix C, address A and type Clone, ElementName becomes S_C_A_Clone while
        // InstanceID becomes S:C_Clone; only ElementName includes the address, so the key stays
        // the same if the management address changes.
        String elementName = String.format("%s_%s_%s_%s", getClassSchema(), getClassSuffix(), ip, typeName);
        String instanceID = String.format("%s:%s_%s", getClassSchema(), getClassSuffix(), typeName);
        
        capData.setInstanceID(instanceID);
        capData.setElementName(elementName);
        capData.setSupportedSynchronizationType(syncType.getValue());
        // Both the asynchronous and synchronous action lists hold the same two local-replica
        // actions.
        capData.setSupportedAsynchronousActions(new int[] {SMIConst.StorageReplicationSupportedActions.LocalReplicaCreation.getValue(), SMIConst.StorageReplicationSupportedActions.LocalReplicaModification.getValue()});
        capData.setSupportedSynchronousActions(new int[] {SMIConst.StorageReplicationSupportedActions.LocalReplicaCreation.getValue(), SMIConst.StorageReplicationSupportedActions.LocalReplicaModification.getValue()});
        
        capData.setInitialReplicationState(SMIConst.StorageReplicationInitialReplicationState.Synchronized.getValue());
        capData.setSupportedModifyOperations(new int[] {SMIConst.CopyReplicaModification.Detach.getValue()});
        
        capData.setReplicaHostAccessibility(SMIConst.StorageReplicationReplicaHostAccessibility.SourceHostsOnly.getValue());
        capData.setHostAccessibleState(new int[] {SMIConst.StorageReplicationHostAccessibleState.Synchronized.getValue()});
        // 32767 is the largest short, which still fits the UINT16 property it is published as.
        capData.setMaximumReplicasPerSource(Short.MAX_VALUE);       //Max number of Clones (Same for Snapshots)
        
        return capData;
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_StorageReplicationCapabilities";
    }
    
    private CIMProperty<?>[] getKeys(StorageReplicationCapabilitiesData pData)
    {
        // InstanceID is the sole key, so the two entries differ in identity only by their type
        // name.
        CIMProperty<?>[] keys =
            {
                new CIMProperty<>("InstanceID", CIMDataType.STRING_T, pData.getInstanceID(), true)
            };
        return keys;
    }

    private CIMProperty<?>[] getProperties(StorageReplicationCapabilitiesData pData, String pClassname, CIMProperty<?>[] keys) 
    {       
        // The key is placed first and reused as the same object, so the instance's key and its
        // InstanceID property always match.
        CIMProperty<?>[] props =
            {
                keys[0],
                new CIMProperty<>("SupportedSynchronizationType",CIMDataType.UINT16_T, pData.getSupportedSynchronizationType()),
                new CIMProperty<>("SupportedAsynchronousActions",CIMDataType.UINT16_ARRAY_T, pData.getSupportedAsynchronousActions()),
                new CIMProperty<>("SupportedSynchronousActions",CIMDataType.UINT16_ARRAY_T, pData.getSupportedSynchronousActions()),
                new CIMProperty<>("InitialReplicationState",CIMDataType.UINT16_T, pData.getInitialReplicationState()),
                new CIMProperty<>("SupportedModifyOperations", CIMDataType.UINT16_ARRAY_T, pData.getSupportedModifyOperations()),
                new CIMProperty<>("ReplicaHostAccessibility",CIMDataType.UINT16_T, pData.getReplicaHostAccessibility()),
                new CIMProperty<>("HostAccessibleState",CIMDataType.UINT16_ARRAY_T, pData.getHostAccessibleState()),                
                new CIMProperty<>("MaximumReplicasPerSource",CIMDataType.UINT16_T, pData.getMaximumReplicasPerSource()),
                new CIMProperty<>("ElementName",CIMDataType.STRING_T, pData.getElementName()),
            };
        
        return props;
    }
    
    @Override
    public void getAssociationData(CloseableAddableIterator<CIMInstance> iter, Map<String, Object> searchKeys, String[] propList, FQLParser fqlParser) throws WBEMException
    {
        //
        // Get the instrumentation data (i.e. the replication capabilities)
        //
        try
        {
            CloseableAddableIterator<StorageReplicationCapabilitiesData> dataIter = new CloseableAddableIterator<>();
            // Builds the full capability list first; the search keys only decide whether any of it
            // is turned into instances.
            getInstrumentationData(dataIter, propList);

            if(null != searchKeys && !searchKeys.isEmpty())
            {
                // The caller's object path is looked up under the simple class name,
                // "CIMObjectPath", as the map key.
                CIMObjectPath op = (CIMObjectPath)searchKeys.get(CIMObjectPath.class.getSimpleName());
                if(null != op)
                {
                    // Only these two source classes, compared ignoring case, produce results; any
                    // other path, or no path, yields an empty result without a log entry.
                    if(    op.getObjectName().equalsIgnoreCase("SELSARIO_StorageConfigurationService")
                        || op.getObjectName().equalsIgnoreCase("SELSARIO_SCSReplicationCapabilities")
                    )
                    {
                        // The loop stops as soon as the data iterator reports itself closed or has
                        // no more entries.
                        while (!dataIter.isClosed() && dataIter.hasNext() ) 
                        {
                            CIMInstance inst = generateInstance(op, dataIter.next());
                            // Each instance is trimmed to the requested property list before being
                            // added to the caller's iterator.
                            iter.add(inst.filterProperties(propList));
                        }
                    }
                }
            }
            else
            {
                //This should never happen but just life proofing in case it ever did
                log(GenericBaseProvider.SMI_LOG_LEVEL.warn, getClassName() + " no search keys passed into assocation function", new Exception());
            }
        }
        finally
        {
            //
            //Always close the iterator
            //
            iter.done();
        }
    }
}
