/*
 * Reports one SELSARIO_StorageClientSettingData instance for each default storage client setting,
 * filling the iterator on the calling thread. getInstrumentationData walks the default list, and
 * fillStorageClientSettingData derives the element name and InstanceID of each entry.
 * generateInstance then builds a CIM instance keyed on InstanceID with the element name and client
 * type arrays. An empty or missing default list fails the whole enumeration, while a ZebiException
 * for a single entry only drops that entry.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.smi.library.DefaultStorageClientSetting;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import java.util.ArrayList;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Publishes one SELSARIO_StorageClientSettingData instance per entry in the default client setting
 * list.
 */
public class StorageClientSettingDataProvider extends BaseProvider<StorageClientSettingData>{
    /**
     * Set in initialize.
     */
    ClusterService clusterService;
    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, StorageClientSettingData storage) throws WBEMException {
        String classname = pOP.getObjectName();
        try{
            CIMProperty<?> keys[] = getKeys(storage);
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(),
                pOP.getHost(),
                pOP.getPort(),
                pOP.getNamespace(),
                mClassName,
                keys);

            CIMProperty<?> props[]= getProperties(storage, classname, keys);
            return new CIMInstance(op,props);
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }

    @Override
    protected void getInstrumentationData(CloseableAddableIterator<StorageClientSettingData> pIter,
        String[] pPropertyList) throws WBEMException {

        try {
            ArrayList<DefaultStorageClientSetting> dSettings =
                DefaultStorageClientSetting.getDefaultStorageClientSettingDataList();

            // Both a null list and an empty list count as fatal. The ZebiException thrown here is
            // caught by the outer handler below and turned into an enumeration failure.
            if(null == dSettings || 0 >= dSettings.size()){
                throw new ZebiException("Inexpected empty list of default storage client settings");
            }

            for(DefaultStorageClientSetting setting: dSettings){
                // Each setting gets its own try block, so a ZebiException for one entry is logged
                // and the loop continues with the next entry.
                try{
                    StorageClientSettingData settingData = new StorageClientSettingData(pPropertyList);
                    fillStorageClientSettingData(settingData, setting);
                    pIter.add(settingData);
                }catch (ZebiException ex) {
                    String msg = String.format("Unexpected error enumerating %s data.", getClassName());
                    log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, ex);
                }
            }

        } catch (Throwable th) {
            String msg = String.format("Fatal error enumerating %s data.", getClassName());
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(
                    "SELSARIO_StorageClientSettingData"), th, "EnumerateInstances", "GetInstrumentationData");
        } finally {
            // Runs on success and on failure, so the iterator is always closed before this method
            // returns or throws.
            pIter.done();
        }
    }

    /**
     * InstanceID is the only key, flagged by the last argument true.
     */
    private CIMProperty<?>[] getKeys(StorageClientSettingData storage){

        CIMProperty<?> keys[] = new CIMProperty<?>[] {
                new CIMProperty("InstanceID",  CIMDataType.STRING_T, storage.getInstanceID(), true)};

            return keys;
    }
    private CIMProperty<?>[] getProperties(StorageClientSettingData storage, String pClassname, CIMProperty<?> keys[]){

        // keys[0] is reused as the first property so that the instance's InstanceID matches its
        // path. The remaining three properties use the three-argument constructor and carry no key
        // flag.
        CIMProperty<?> props[] = new  CIMProperty<?>[] {
                keys[0],
                new CIMProperty("ElementName", CIMDataType.STRING_T, storage.getElementName()),
                new CIMProperty("ClientTypes", CIMDataType.UINT16_ARRAY_T, storage.getClientTypes()),
                new CIMProperty("OtherClientTypeDescriptions",
                    CIMDataType.STRING_ARRAY_T, storage.getOtherClientTypeDescriptions())
         };

        return props;
    }

    /**
     * If the cluster service bean cannot be obtained, the error is logged and initialization fails
     * with a WBEM exception.
     */
    @Override
    public void initialize(ProviderHandle handle) throws WBEMException {
        super.initialize(handle);

        try {
            clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");

        } catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error,
                String.format("Unable to initialize instrumentation, class:%s", getClassName()),
                th);

            throw GenericOperationErrors.getOtherFailureException(
                new CIMObjectPath(getClassName()), th,
                "EnumerateInstances", "initialize");
        }
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_StorageClientSettingData";
    }

    /**
     * If the class suffix is A and the setting's element name is B, the element name becomes A_B
     * and the InstanceID becomes the class schema, a colon, then A_B. Distinct default element
     * names therefore keep the InstanceIDs distinct.
     */
    private void fillStorageClientSettingData(StorageClientSettingData settingData, DefaultStorageClientSetting dSetting){
        String elementName =String.format("%s_%s", getClassSuffix(), dSetting.getElementName());
        String instanceID = String.format("%s:%s", getClassSchema(), elementName);

        settingData.setElementName(elementName);
        settingData.setInstanceID(instanceID);
        settingData.setClientTypes(dSetting.getClientTypes());
    }
}
