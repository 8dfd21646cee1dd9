/*
 * Serves fixed storage setting instances in two ways: as a plain enumeration of the default
 * settings, and as the far end of associations keyed by redundancy type. getInstrumentationData
 * turns each default setting into a FixedStorageSettingData record, and generateInstance converts
 * records into instances. getAssociationData builds instances itself: it picks the settings for
 * one redundancy type through getAssociatedFixedSettings, then shapes each one with the caller's
 * object path, query filter and property list. Both enumeration paths call done() on their
 * iterator in a finally block.
 */
package com.selsario.smi.providers.blockservices;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.smi.library.DefaultStorageSetting;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;
import com.ws.wbem.query.fql.FQLParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import org.apache.commons.lang.StringUtils;

public class FixedStorageSettingProvider extends BaseProvider<FixedStorageSettingData> {

	/**
	 * initialize throws if the lookup fails, rather than leaving this field null.
	 */
	private ClusterService clusterService;

	
    @Override
    public void initialize(ProviderHandle handle) throws WBEMException {
        super.initialize(handle);
        try {
            this.clusterService = (ClusterService)SpringApplicationContext.getBean("clusterService");
        } catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unable to initialize instrumentation, class:%s", getClassName()), th);
            // The failure is logged and then rethrown as a generic failure, so initialization
            // itself reports the error.
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances", "initialize");
        }
    }
        	
    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, FixedStorageSettingData settingData) throws WBEMException {

        String classname = pOP.getObjectName();
        try {
            CIMProperty<?>[] keys = getKeys(settingData);
            // Scheme, host, port and namespace come from the given path and the class name from
            // mClassName. In association calls, that path is the one passed in the search keys.
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(),
                    pOP.getHost(), pOP.getPort(), pOP.getNamespace(),
                    mClassName, keys);
            CIMProperty<?>[] props = getProperties(settingData, classname, keys);
            return new CIMInstance(op, props);
        } catch (Throwable th) {
            // Any failure while building the path or properties is reported as CIM_ERR_FAILED with
            // only the original message.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }
        
    /**
     * A redundancy type equal to jbod in any letter case takes the primordial pool's fixed
     * settings; every other value takes the default settings matching that type. For example,
     * "JBOD" takes the first branch and "raid5" the second. The empty list created above is
     * replaced in both branches, so the result is whatever the chosen source returns.
     */
    List<FixedStorageSettingData> getAssociatedFixedSettings(String redundancyType, String[] propertyList) {
        List<FixedStorageSettingData> settings = new ArrayList<FixedStorageSettingData>();
        
        if ("jbod".equalsIgnoreCase(redundancyType)) {
            settings = PrimordialStoragePoolProvider.getPoolFixedSettings(redundancyType, propertyList);
        } else {
            settings = DefaultStorageSetting.findSettingByRedundancy(redundancyType, propertyList);
        }
        
        return settings;
    }

    @Override
    public void getAssociationData(CloseableAddableIterator<CIMInstance> iter, Map<String, Object> searchKeys, 
            String[] propList, FQLParser fqlParser) throws WBEMException {
        try {
            
            // Null or empty search keys only log a warning, leaving the iterator empty.
            if (null != searchKeys && !searchKeys.isEmpty()) {
                
                // Get the association data.
                String redundancyType = (String)searchKeys.get("redundancyType");
                // The object path is stored under the key "CIMObjectPath", the class's simple
                // name. A value of another type under either key throws ClassCastException, which
                // is not caught here.
                CIMObjectPath op = (CIMObjectPath)searchKeys.get(CIMObjectPath.class.getSimpleName());
    
                // Both keys are required. Without them the method logs a warning, with a fresh
                // Exception to capture the stack trace, and returns; the finally block still
                // closes the iterator.
                if (StringUtils.isEmpty(redundancyType) || (null == op)) {
                    log(GenericBaseProvider.SMI_LOG_LEVEL.warn, getClassName() + " search keys missing required property: " + searchKeys, new Exception());
                    return;
                }
                
                List<FixedStorageSettingData> assocSettings = getAssociatedFixedSettings(redundancyType, propList);
                for (FixedStorageSettingData assocSetting : assocSettings) {
                    // Every setting is built against the same object path, so all the instances
                    // share its host and namespace.
                    CIMInstance inst = generateInstance(op, assocSetting);
    
                    // When a query parser is given, instances it rejects are skipped. The query
                    // runs before the property filter, so it sees every property.
                    if ((null != fqlParser) && !fqlParser.evaluate(inst)) {
                        continue;
                    }
    
                    // filterProperties keeps only the requested properties in each added instance.
                    iter.add(inst.filterProperties(propList));
                }
            } else {
                log(GenericBaseProvider.SMI_LOG_LEVEL.warn, getClassName() + " no search keys passed into assocation function", new Exception());
            }
        } finally {
            iter.done();
        }
    }

    @Override
    protected void getInstrumentationData(CloseableAddableIterator<FixedStorageSettingData> pIter, String[] propertyList) throws WBEMException {

        try {

            // Fetch default storage settings.
            ArrayList<DefaultStorageSetting> defaultSettings = DefaultStorageSetting.getDefaultSettings();
            // A null or empty default list counts as fatal: the ZebiException thrown here lands in
            // the outer Throwable handler and is rethrown as a failure.
            if ((null == defaultSettings) || (0 >= defaultSettings.size())) {
                throw new ZebiException("Unexpected empty list of default storage settings");
            }
            
            // Generate the default storage settings.
            for (DefaultStorageSetting dsetting : defaultSettings) {
                // A ZebiException while converting one default setting is logged and that setting
                // is skipped, so the remaining settings are still added.
                try { pIter.add(DefaultStorageSetting.createFixedStorageSetting(dsetting, propertyList)); } 
                catch (ZebiException ex) {
                    String msg = String.format("Unexpected error enumerating %s data. (default)", getClassName());
                    log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, ex);
                }
            }

        } catch (Throwable th) {
            String msg = String.format("Fatal error enumerating %s data.", getClassName());
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, th);
            // Any other failure is rethrown as a generic failure tagged with EnumerateInstances.
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances", "GetInstrumentationData");
        } finally {
            // done() runs whether enumeration succeeded, skipped entries or failed.
            pIter.done();
        }

    }

    private CIMProperty<?>[] getKeys(FixedStorageSettingData settingData) {
        CIMProperty<?>[] keys = new CIMProperty<?>[] {
                new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, settingData.getInstanceID(), true), };

        return keys;
    }

    private CIMProperty<?>[] getProperties(FixedStorageSettingData settingData,
            String pClassname, CIMProperty<?>[] keys) {
        // The key comes first, followed by the setting's redundancy, stripe, parity, delta
        // reservation and thin provisioning values. Delta reservation values are uint8, stripe
        // depths and the initial reserve are uint64, and the other numbers are uint16.
        CIMProperty<?>[] props = new CIMProperty<?>[] {
                keys[0],
                new CIMProperty<String>("ElementName", CIMDataType.STRING_T, settingData.getElementName()),
                new CIMProperty<Boolean>("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, settingData.getNoSinglePointOfFailure()),
                new CIMProperty<UnsignedInteger16>("DataRedundancyMin", CIMDataType.UINT16_T, settingData.getDataRedundancyMin()),
                new CIMProperty<UnsignedInteger16>("DataRedundancyMax", CIMDataType.UINT16_T, settingData.getDataRedundancyMax()),
                new CIMProperty<UnsignedInteger16>("DataRedundancyGoal", CIMDataType.UINT16_T, settingData.getDataRedundancyGoal()),
                new CIMProperty<UnsignedInteger16>("PackageRedundancyMin", CIMDataType.UINT16_T, settingData.getPackageRedundancyMin()),
                new CIMProperty<UnsignedInteger16>("PackageRedundancyMax", CIMDataType.UINT16_T, settingData.getPackageRedundancyMax()),
                new CIMProperty<UnsignedInteger16>("PackageRedundancyGoal", CIMDataType.UINT16_T, settingData.getPackageRedundancyGoal()),
                new CIMProperty<UnsignedInteger16>("ExtentStripeLength", CIMDataType.UINT16_T, settingData.getExtentStripeLength()),
                new CIMProperty<UnsignedInteger16>("ExtentStripeLengthMin", CIMDataType.UINT16_T, settingData.getExtentStripeLengthMin()),
                new CIMProperty<UnsignedInteger16>("ExtentStripeLengthMax", CIMDataType.UINT16_T, settingData.getExtentStripeLengthMax()),
                new CIMProperty<UnsignedInteger16>("ParityLayout", CIMDataType.UINT16_T, settingData.getParityLayout()),
                new CIMProperty<UnsignedInteger64>("UserDataStripeDepth", CIMDataType.UINT64_T, settingData.getUserDataStripeDepth()),
                new CIMProperty<UnsignedInteger64>("UserDataStripeDepthMin", CIMDataType.UINT64_T, settingData.getUserDataStripeDepthMin()),
                new CIMProperty<UnsignedInteger64>("UserDataStripeDepthMax", CIMDataType.UINT64_T, settingData.getUserDataStripeDepthMax()),
                new CIMProperty<UnsignedInteger16>("ChangeableType", CIMDataType.UINT16_T, settingData.getChangeableType()),
                new CIMProperty<UnsignedInteger8>("DeltaReservationMin", CIMDataType.UINT8_T, settingData.getDeltaReservationMin()),
                new CIMProperty<UnsignedInteger8>("DeltaReservationMax", CIMDataType.UINT8_T, settingData.getDeltaReservationMax()),
                new CIMProperty<UnsignedInteger8>("DeltaReservationGoal", CIMDataType.UINT8_T, settingData.getDeltaReservationGoal()),
                new CIMProperty<String>("Description", CIMDataType.STRING_T, settingData.getDescription()),
                new CIMProperty<UnsignedInteger64>("ThinProvisionedInitialReserve", CIMDataType.UINT64_T, settingData.getThinProvisionedInitialReserve()),
                new CIMProperty<UnsignedInteger16>("ThinProvisionedPoolType", CIMDataType.UINT16_T, settingData.getThinProvisionedPoolType())
        };
        
        return props;
    }

    @Override
    public String getClassName() {
        return "SELSARIO_FixedStorageSetting";
    }
}
