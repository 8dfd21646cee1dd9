/*
 * Publishes one CIM capabilities instance for the local HA node, listing the pool features,
 * synchronous and asynchronous actions, element types, element features and pool usage it
 * advertises. initialize looks up the HA service bean, and getInstrumentationData later reads the
 * node GUID and name from it. getInstrumentationData fills a single
 * ConcretePoolStorageCapabilitiesData record with fixed value lists and hands it to the iterator.
 * generateInstance turns a record into an instance, building both the InstanceID key path and the
 * property array from that record.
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
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Serves SELSARIO_ConcretePoolStorageCapabilities as a single instance describing the local HA node.
 * The instance lists the pool and element actions that node supports.
 */
public class ConcretePoolStorageCapabilitiesProvider extends BaseProvider<ConcretePoolStorageCapabilitiesData> {

    /**
     * Set only by initialize. If the bean lookup failed there, it stays null and enumeration fails
     * in the Throwable branch of getInstrumentationData.
     */
    private HAService haService;
    
    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, ConcretePoolStorageCapabilitiesData capsData) throws WBEMException {

        String classname = pOP.getObjectName();
        try {
            CIMProperty<?>[] keys = getKeys(capsData);
            // The new path copies scheme, host, port and namespace from the request path, takes
            // its class name from mClassName, and uses InstanceID as the only key.
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(),
                    pOP.getHost(), pOP.getPort(), pOP.getNamespace(),
                    mClassName, keys);
            // The same key array is passed in, so the instance's InstanceID property matches the
            // key in its path.
            CIMProperty<?>[] props = getProperties(capsData, classname, keys);
            return new CIMInstance(op, props);
        } catch (Throwable th) {
            // Any failure while building the path or properties, runtime exceptions included,
            // reaches the client as CIM_ERR_FAILED carrying only the original message.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_ConcretePoolStorageCapabilities";
    }

    @Override
    public void getInstrumentationData(CloseableAddableIterator<ConcretePoolStorageCapabilitiesData> pIter,
            String[] pPropertyList) throws WBEMException {

        try {

            ConcretePoolStorageCapabilitiesData capsData = new ConcretePoolStorageCapabilitiesData(pPropertyList);

            // InstanceID joins the class schema and the local node GUID, so schema S and GUID G
            // give S:ConcretePoolStorageCapabilities_G.
            capsData.mInstanceID = String.format("%s:ConcretePoolStorageCapabilities_%s", getClassSchema(), haService.getHANodeInfo(true).getLocalNodeGuid());
            capsData.mElementName = haService.getLocalNodeName(true);
            capsData.setSupportedStoragePoolFeatures(new int[] { SMIConst.StorageConfigurationStoragePoolFeatures.InExtents.getValue() });
            // The synchronous and asynchronous action lists hold the same seven values in the same
            // order, but they are separate arrays, so editing one leaves the other unchanged.
            capsData.setSupportedSynchronousActions(new int[] {SMIConst.StorageConfigurationSupportedActions.StoragePoolCreation.getValue(),
                                                               SMIConst.StorageConfigurationSupportedActions.StoragePoolDeletion.getValue(),
                                                               SMIConst.StorageConfigurationSupportedActions.StoragePoolModification.getValue(),
                                                               SMIConst.StorageConfigurationSupportedActions.StorageElementCreation.getValue(),
                                                               SMIConst.StorageConfigurationSupportedActions.StorageElementfromElementCreation.getValue(),
                                                               SMIConst.StorageConfigurationSupportedActions.StorageElementfromElementModification.getValue(),
                                                               SMIConst.StorageConfigurationSupportedActions.StoragePoolUsageModification.getValue()});
            capsData.setSupportedStorageElementTypes(new int[] {SMIConst.StorageConfigurationStorageElementTypes.StorageVolume.getValue(),
                                                                SMIConst.StorageConfigurationStorageElementTypes.LogicalDisk.getValue()});
            capsData.setSupportedAsynchronousActions(new int[] {SMIConst.StorageConfigurationSupportedActions.StoragePoolCreation.getValue(),
                                                                SMIConst.StorageConfigurationSupportedActions.StoragePoolDeletion.getValue(),
                                                                SMIConst.StorageConfigurationSupportedActions.StoragePoolModification.getValue(),
                                                                SMIConst.StorageConfigurationSupportedActions.StorageElementCreation.getValue(),
                                                                SMIConst.StorageConfigurationSupportedActions.StorageElementfromElementCreation.getValue(),
                                                                SMIConst.StorageConfigurationSupportedActions.StorageElementfromElementModification.getValue(),
                                                                SMIConst.StorageConfigurationSupportedActions.StoragePoolUsageModification.getValue()});
            capsData.setSupportedStorageElementFeatures(new int[] {SMIConst.StorageConfigurationStorageElementFeatures.StorageVolumeCreation.getValue(),
                                                                   SMIConst.StorageConfigurationStorageElementFeatures.LogicalDiskCreation.getValue()});
            // Unlike the other lists, this value comes from ordinal() rather than getValue(), so
            // the number reported is the constant's position within StorageUsage.
            capsData.setSupportedStoragePoolUsage(new int[] {SMIConst.StorageUsage.Unrestricted.ordinal()});

            // Exactly one record is added per enumeration.
            pIter.add(capsData);
            
        } catch (ZebiException e) {
            // A ZebiException is logged but not rethrown, so the enumeration ends with no
            // instances rather than an error.
            String msg = String.format("Unexpected error enumerating %s data. msg:%s", getClassName(), e.getMessage());
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, e);
        } catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unable to talk to instrumentation, %s:getInstrumentationData", getClassName()), th);
            // Every other failure, including a null haService, is logged and rethrown as a generic
            // failure tagged with the EnumerateInstances operation.
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_ConcretePoolStorageCapabilities"), th, "EnumerateInstances", "GetInstrumentationData");
        } finally {
            // done() runs on every path (success, logged error or thrown failure), so the
            // iterator's consumer is always told the enumeration is over.
            pIter.done();
        }

    }

    private CIMProperty<?>[] getKeys(ConcretePoolStorageCapabilitiesData capsData) {
        // The trailing true flag marks InstanceID as a key property, and it is the only key.
        CIMProperty<?>[] keys = new CIMProperty<?>[] {
                new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, capsData.getInstanceID(), true), };

        return keys;
    }

    private CIMProperty<?>[] getProperties(ConcretePoolStorageCapabilitiesData capsData,
            String pClassname, CIMProperty<?>[] keys) {
        // keys[0] comes first so the key also appears among the instance's properties. Each value
        // list is exposed as a uint16 array taken from the record's getters.
        CIMProperty<?>[] props = new CIMProperty<?>[] {
                keys[0],
                new CIMProperty<String>("ElementName", CIMDataType.STRING_T, capsData.getElementName()),
                new CIMProperty<UnsignedInteger16[]>("SupportedStoragePoolFeatures", CIMDataType.UINT16_ARRAY_T, capsData.getSupportedStoragePoolFeatures()),
                new CIMProperty<UnsignedInteger16[]>("SupportedSynchronousActions", CIMDataType.UINT16_ARRAY_T, capsData.getSupportedSynchronousActions()),
                new CIMProperty<UnsignedInteger16[]>("SupportedStorageElementTypes", CIMDataType.UINT16_ARRAY_T, capsData.getSupportedStorageElementTypes()),
                new CIMProperty<UnsignedInteger16[]>("SupportedAsynchronousActions", CIMDataType.UINT16_ARRAY_T, capsData.getSupportedAsynchronousActions()),
                new CIMProperty<UnsignedInteger16[]>("SupportedStorageElementFeatures", CIMDataType.UINT16_ARRAY_T, capsData.getSupportedStorageElementFeatures()),
                new CIMProperty<UnsignedInteger16[]>("SupportedStoragePoolUsage", CIMDataType.UINT16_ARRAY_T, capsData.getSupportedStoragePoolUsage()),
        };
        
        return props;
    }

    @Override
    public void initialize(ProviderHandle handle) throws WBEMException {
        super.initialize(handle);
        
        try {
            // The HA service is fetched from the Spring context by bean name. A failure is only
            // logged, so initialization completes and later enumerations fail instead.
            haService = (HAService)SpringApplicationContext.getBean("haService");
        } catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("%s: initialize(): Unable to initialize instrumentation", getClassName()), th);
        }
    }
}
