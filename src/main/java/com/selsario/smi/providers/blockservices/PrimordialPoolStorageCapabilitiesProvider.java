/*
 * Builds the single capabilities instance that describes the local cluster node's primordial
 * storage pool and turns it into a CIM instance. initialize must run first, because it looks up
 * the HA service from the Spring context and getInstrumentationData uses that service for the node
 * GUID and name. getInstrumentationData fills one data object with fixed capability lists and adds
 * it to the iterator. For each data object, generateInstance builds the key from its InstanceID
 * and copies the remaining values into CIM properties.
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
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class PrimordialPoolStorageCapabilitiesProvider extends BaseProvider<PrimordialPoolStorageCapabilitiesData>
{
    private HAService haService;
    
    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP,
                                           PrimordialPoolStorageCapabilitiesData capabilitiesData)
        throws WBEMException
    {
        String classname = pOP.getObjectName();
        
        try{
            CIMProperty<?>[] keys = getKeys(capabilitiesData);

            // The path takes scheme, host, port and namespace from the request path but uses the
            // provider's own class name, so the returned instance is always addressed under this
            // provider's class.
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(),
                                                 pOP.getPort(), pOP.getNamespace(),
                                                 mClassName, keys);
            
            CIMProperty<?>[] props = getProperties(capabilitiesData, classname, keys);
            
            /* create instance */
            return new CIMInstance(op, props);            
        }catch(Throwable th){
            // Any failure, checked or runtime, reaches the client as CIM_ERR_FAILED; only the
            // cause's message is carried over, not the exception itself.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }
    
    @Override
    protected void getInstrumentationData(
        CloseableAddableIterator<PrimordialPoolStorageCapabilitiesData> pIter,
        String[] pPropertyList) throws WBEMException
    {
        try
        {
            PrimordialPoolStorageCapabilitiesData capsData = new PrimordialPoolStorageCapabilitiesData(pPropertyList);
            // With class schema S and local node GUID G, the ID becomes
            // "S:PrimordialPoolStorageCapabilities_G", so each node gets its own InstanceID; the
            // true argument is also passed to getLocalNodeName on the next line.
            capsData.setInstanceID(String.format("%s:PrimordialPoolStorageCapabilities_%s", getClassSchema(), haService.getHANodeInfo(true).getLocalNodeGuid()));
            capsData.setElementName(haService.getLocalNodeName(true));            
            capsData.setSupportedStoragePoolFeatures(new int[]{
                SMIConst.StorageConfigurationStoragePoolFeatures.InExtents.getValue(),
                SMIConst.StorageConfigurationStoragePoolFeatures.SingleInPool.getValue()
            });    
            // The synchronous and asynchronous action lists are set to the same three values.
            capsData.setSupportedSynchronousActions(new int[]{
                SMIConst.StorageConfigurationSupportedActions.StoragePoolCreation.getValue(),
                SMIConst.StorageConfigurationSupportedActions.StorageElementfromElementCreation.getValue(),
                SMIConst.StorageConfigurationSupportedActions.StoragePoolUsageModification.getValue()
            }); 
            capsData.setSupportedStorageElementTypes(new int[]{
                SMIConst.StorageConfigurationStorageElementTypes.ThinlyProvisionedAllocatedStoragePool.getValue()
            });
            capsData.setSupportedAsynchronousActions(new int[]{
                SMIConst.StorageConfigurationSupportedActions.StoragePoolCreation.getValue(),
                SMIConst.StorageConfigurationSupportedActions.StorageElementfromElementCreation.getValue(),
                SMIConst.StorageConfigurationSupportedActions.StoragePoolUsageModification.getValue()
            });
            // An empty array rather than null, so the property is still sent, with no features.
            capsData.setSupportedStorageElementFeatures(new int[]{});
            // This value comes from the enum's ordinal position, while the other lists use
            // getValue().
            capsData.setSupportedStoragePoolUsage(new int[]{SMIConst.StorageUsage.Unrestricted.ordinal()});
            capsData.setThinProvisionedClientSettableReserve(false);
            // The reserve is reported as zero, and the false flag above marks it as not settable
            // by clients.
            capsData.setThinProvisionedDefaultReserve(new javax.cim.UnsignedInteger64("0"));
            
            pIter.add(capsData);
        }catch(ZebiException e){
            String msg = String.format("Unexpected error enumerating %s data. msg:%s", getClassName(),
                                       e.getMessage());
            
            log(SMI_LOG_LEVEL.error,msg,e);
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg);
        }catch(Throwable th){
            
            log(SMI_LOG_LEVEL.error, 
                String.format("Unable to talk to instrumentation, %s:getInstrumentationData", getClassName()),
                th); 
                
            // Any other failure, including a null haService when initialize could not fetch it, is
            // logged and wrapped as a generic failure for the EnumerateInstances operation.
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_PrimordialPoolStorageCapabilities"), th, 
                                                                  "EnumerateInstances",
                                                                  "GetInstrumentationData");
        }finally{
            // done() always runs, so the consumer's iterator is closed even after an error.
            pIter.done();
        }
    }
    
    private CIMProperty<?>[] getKeys(PrimordialPoolStorageCapabilitiesData capsData)
    {
        // The final true marks InstanceID as the key property of the object path.
        CIMProperty<?>[] keys = { new CIMProperty<String>("InstanceID", CIMDataType.STRING_T,
                                                          capsData.getInstanceID(), true) };

        return keys;
    }
    
    private CIMProperty<?>[] getProperties(PrimordialPoolStorageCapabilitiesData capsData,
                                           String pClassname, CIMProperty<?>[] keys)
    {
        // keys[0] is reused, so the InstanceID property in the instance always equals the key in
        // its path; the array order sets the property order.
        CIMProperty<?>[] props = new CIMProperty<?>[] 
        { 
            keys[0],
            new CIMProperty<String>("ElementName", CIMDataType.STRING_T, capsData.getElementName()),
            new CIMProperty<UnsignedInteger16[]>("SupportedStoragePoolFeatures", CIMDataType.UINT16_ARRAY_T, capsData.getSupportedStoragePoolFeatures()),
            new CIMProperty<UnsignedInteger16[]>("SupportedSynchronousActions", CIMDataType.UINT16_ARRAY_T, capsData.getSupportedSynchronousActions()),
            new CIMProperty<UnsignedInteger16[]>("SupportedStorageElementTypes", CIMDataType.UINT16_ARRAY_T, capsData.getSupportedStorageElementTypes()),
            new CIMProperty<UnsignedInteger16[]>("SupportedAsynchronousActions", CIMDataType.UINT16_ARRAY_T, capsData.getSupportedAsynchronousActions()),
            new CIMProperty<UnsignedInteger16[]>("SupportedStorageElementFeatures", CIMDataType.UINT16_ARRAY_T, capsData.getSupportedStorageElementFeatures()),
            new CIMProperty<UnsignedInteger16[]>("SupportedStoragePoolUsage", CIMDataType.UINT16_ARRAY_T, capsData.getSupportedStoragePoolUsage()),
            new CIMProperty<Boolean>("ThinProvisionedClientSettableReserve", CIMDataType.BOOLEAN_T, Boolean.valueOf(capsData.getThinProvisionedClientSettableReserve())),
            new CIMProperty<UnsignedInteger64>("ThinProvisionedDefaultReserve", CIMDataType.UINT64_T, capsData.getThinProvisionedDefaultReserve())
        };
        
        return props;
    }    
    
    @Override
    public void initialize(ProviderHandle handle) throws WBEMException{
        super.initialize(handle);
        try{
            // A failed lookup is only logged, so initialize still returns normally and haService
            // stays unset until a later lookup succeeds.
            this.haService = (HAService)SpringApplicationContext.getBean("haService");
        }catch(Throwable th){
            log(GenericBaseProvider.SMI_LOG_LEVEL.error,
                String.format("%s: initialize(): Unable to initialize instrumentation",
                              getClassName()),th);
        }
    }
    
    @Override
    protected String getClassName() {
        // This name matches the literal used for the error path in getInstrumentationData.
        return "SELSARIO_PrimordialPoolStorageCapabilities";
    }
}
