/*
 * Serves generated storage settings held in GeneratedStorageSettingCache as CIM instances, using
 * one string key, InstanceID, and a fixed set of redundancy, striping, delta-reservation and
 * thin-provisioning properties. Enumeration copies the cached settings into the caller's iterator,
 * and generateInstance turns one setting into one instance. Association lookups select cached
 * settings by a redundancy type given in the search keys and build instances against an object
 * path from those same keys. Changed instances and newly generated settings are written back to
 * the cache, so every path reads or updates that one shared store. initialize must run first, and
 * each failure reaches the caller as a WBEMException.
 */
package com.selsario.smi.providers.blockservices;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.smi.library.GeneratedStorageSettingCache;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;
import com.ws.wbem.query.fql.FQLParser;

import java.util.ArrayList;
import java.util.Map;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import org.apache.commons.lang.StringUtils;

public class GeneratedStorageSettingProvider extends
        BaseProvider<GeneratedStorageSettingData> {

    /**
     * Looked up by name from the Spring context in initialize, so it is null until initialize
     * succeeds.
     */
    private ClusterService clusterService;

    @Override
    public void initialize(ProviderHandle handle) throws WBEMException {
        // Base initialization runs before the bean lookup; a missing bean or a failed cast is
        // logged and rethrown as a CIM other-failure exception tagged EnumerateInstances and
        // initialize.
        super.initialize(handle);
        try {
            clusterService = (ClusterService) SpringApplicationContext
                    .getBean("clusterService");
        } catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format(
                    "Unable to initialize instrumentation, class:%s",
                    getClassName()), th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()),
                    th, "EnumerateInstances", "initialize");
        }

    }

    /**
     * Builds the key array once and hands it to getProperties, so the InstanceID in the object
     * path and the InstanceID property are the same object.
     */
    @Override
    protected CIMInstance generateInstance(CIMObjectPath objectPath,
            GeneratedStorageSettingData settingData) throws WBEMException {

        String classname = objectPath.getObjectName();

        try {
            CIMProperty<?>[] keys = getKeys(settingData);

            // The new path keeps the scheme, host, port and namespace of the incoming path but
            // takes its class name from mClassName and its key from the setting.
            CIMObjectPath op = new CIMObjectPath(objectPath.getScheme(),
                    objectPath.getHost(), objectPath.getPort(),
                    objectPath.getNamespace(), mClassName, keys);

            CIMProperty<?>[] props = getProperties(settingData, classname, keys);

            return new CIMInstance(op, props);
        } catch (Throwable th) {

            // Any failure, including a null setting reaching getKeys, becomes CIM_ERR_FAILED
            // carrying only the message, so the cause and stack trace are not passed on.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.getMessage());
        }
    }

    /**
     * Sends the instance, its own object path and propertyList unchanged to the cache; the cache
     * applies the change, and any error comes back as CIM_ERR_FAILED.
     */
    @Override
    public void modifyInstance(CIMInstance ci, String[] propertyList)
            throws WBEMException {

        try {
            GeneratedStorageSettingCache.modifySetting(ci.getObjectPath(), ci,
                    propertyList);
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.getMessage());
        }
    }

    /**
     * Adds the setting to the cache before building its instance, so if generateInstance fails the
     * setting is still cached. A WBEMException from generateInstance is caught here and wrapped
     * again as CIM_ERR_FAILED with the same message.
     */
    public CIMInstance generateCachedInstance(
            CIMObjectPath objectPath,
            GeneratedStorageSettingData genSettingData) throws WBEMException {

        try {
            GeneratedStorageSettingCache.addCachedSetting(genSettingData);
            return generateInstance(objectPath, genSettingData);
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.getMessage());
        }

    }

    /**
     * Needs two search keys: a non-empty String under "redundancyType" and a CIMObjectPath stored
     * under its simple class name. If either is missing, a warning is logged and nothing is added.
     * A value of the wrong type throws ClassCastException, which is reported as CIM_ERR_FAILED.
     */
    @Override
    public void getAssociationData(
            CloseableAddableIterator<CIMInstance> iter,
            Map<String, Object> searchKeys,
            String[] propList,
            FQLParser fqlParser) throws WBEMException {

        try {

            // A fresh Exception is passed only so the log records the caller's stack trace.
            if (null == searchKeys || searchKeys.isEmpty()) {
                log(GenericBaseProvider.SMI_LOG_LEVEL.warn, getClassName()
                        + " no search keys passed into assocation function",
                        new Exception());
            } else {

                String redundancyType = (String) searchKeys
                        .get("redundancyType");
                CIMObjectPath op = (CIMObjectPath) searchKeys
                        .get(CIMObjectPath.class.getSimpleName());

                // StringUtils.isEmpty treats null and "" the same, so both take the warning
                // branch.
                if (!StringUtils.isEmpty(redundancyType) && null != op) {
                    // Build an instance for each cached setting matching the redundancy type
                    ArrayList<GeneratedStorageSettingData> assocSettings = GeneratedStorageSettingCache
                            .findSettingByRedundancy(redundancyType, propList);

                    for (GeneratedStorageSettingData assocSetting : assocSettings) {
                        // Each instance gets the host and namespace of the path from the search
                        // keys, not of the enumeration request.
                        CIMInstance inst = generateInstance(op, assocSetting);

                        // A null parser means no filter. The query is tested against the full
                        // instance, before propList trims it, so a condition can use properties
                        // the caller did not ask to receive.
                        if (null != fqlParser &&
                                !fqlParser.evaluate(inst)) {
                            continue;
                        }
                        // Only instances that pass the query are trimmed to propList and added.
                        iter.add(inst.filterProperties(propList));
                    }
                } else {
                    // Missing some keys return nothing
                    log(GenericBaseProvider.SMI_LOG_LEVEL.warn, getClassName()
                            + " search keys missing required property: " + searchKeys,
                            new Exception());
                }

            }
        } catch (Throwable th) {
            // Errors here are logged and reported to the caller as CIM_ERR_FAILED.
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, getClassName()
                    + " unexpected error getting association data", th);
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.getMessage());
        } finally {
            // done() runs on success, on the empty-key paths and after an error, so the consumer
            // always sees the iterator close.
            iter.done();
        }

    }

    /**
     * Fills the iterator with cached settings, not instances; generateInstance builds the
     * instances from them.
     */
    @Override
    protected void getInstrumentationData(
            CloseableAddableIterator<GeneratedStorageSettingData> iter,
            String[] propertyList) throws WBEMException {
        try {
            ArrayList<GeneratedStorageSettingData> genSettings =
                    GeneratedStorageSettingCache.getSettings(propertyList);

            for (GeneratedStorageSettingData genSettingData : genSettings) {
                try {
                    // A ZebiException from a single add is logged and that setting is skipped, so
                    // the remaining settings are still added.
                    iter.add(genSettingData);
                } catch (ZebiException ex) {
                    String msg = String
                            .format("Unexpected error enumerating %s data. (generated)",
                                    getClassName());
                    log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, ex);
                }
            }
        } catch (Throwable th) {

            // Any other failure, such as the cache lookup throwing, stops the enumeration and is
            // rethrown as a CIM other-failure exception tagged GetInstrumentationData.
            String msg = String.format(
                    "Fatal error enumerating %s data.", getClassName());
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()),
                    th, "EnumerateInstances", "GetInstrumentationData");
        } finally {
            iter.done();
        }
    }

    private CIMProperty<?>[] getKeys(GeneratedStorageSettingData settingData) {

        // The last constructor argument marks InstanceID as a key property; it is the only key, so
        // the setting's InstanceID alone identifies the instance.
        CIMProperty<?>[] keys = {
                new CIMProperty(
                        "InstanceID",
                        CIMDataType.STRING_T,
                        settingData.getInstanceID(), true)
        };

        return keys;
    }

    private CIMProperty<?>[] getProperties(
            GeneratedStorageSettingData settingData, String className,
            CIMProperty<?>[] keys) {

        // Gives 23 properties: the shared InstanceID key first, then 22 values copied from the
        // setting, each with a fixed CIM type. Counts and layout codes are UINT16, stripe depths
        // and the initial reserve are UINT64, and delta reservations are UINT8. A getter's value
        // has to fit the declared type.
        CIMProperty<?>[] props = new CIMProperty<?>[] {
                keys[0],
                new CIMProperty(
                        "ElementName",
                        CIMDataType.STRING_T,
                        settingData.getElementName()),
                new CIMProperty(
                        "NoSinglePointOfFailure",
                        CIMDataType.BOOLEAN_T,
                        settingData.getNoSinglePointOfFailure()),
                new CIMProperty(
                        "DataRedundancyMin",
                        CIMDataType.UINT16_T,
                        settingData.getDataRedundancyMin()),
                new CIMProperty(
                        "DataRedundancyMax",
                        CIMDataType.UINT16_T,
                        settingData.getDataRedundancyMax()),
                new CIMProperty(
                        "DataRedundancyGoal",
                        CIMDataType.UINT16_T,
                        settingData.getDataRedundancyGoal()),
                new CIMProperty(
                        "PackageRedundancyMin",
                        CIMDataType.UINT16_T,
                        settingData.getPackageRedundancyMin()),
                new CIMProperty(
                        "PackageRedundancyMax",
                        CIMDataType.UINT16_T,
                        settingData.getPackageRedundancyMax()),
                new CIMProperty(
                        "PackageRedundancyGoal",
                        CIMDataType.UINT16_T,
                        settingData.getPackageRedundancyGoal()),
                new CIMProperty(
                        "ExtentStripeLength",
                        CIMDataType.UINT16_T,
                        settingData.getExtentStripeLength()),
                new CIMProperty(
                        "ExtentStripeLengthMin",
                        CIMDataType.UINT16_T,
                        settingData.getExtentStripeLengthMin()),
                new CIMProperty(
                        "ExtentStripeLengthMax",
                        CIMDataType.UINT16_T,
                        settingData.getExtentStripeLengthMax()),
                new CIMProperty(
                        "ParityLayout",
                        CIMDataType.UINT16_T,
                        settingData.getParityLayout()),
                new CIMProperty(
                        "UserDataStripeDepth",
                        CIMDataType.UINT64_T,
                        settingData.getUserDataStripeDepth()),
                new CIMProperty(
                        "UserDataStripeDepthMin",
                        CIMDataType.UINT64_T,
                        settingData.getUserDataStripeDepthMin()),
                new CIMProperty(
                        "UserDataStripeDepthMax",
                        CIMDataType.UINT64_T,
                        settingData.getUserDataStripeDepthMax()),
                new CIMProperty(
                        "ChangeableType",
                        CIMDataType.UINT16_T,
                        settingData.getChangeableType()),
                new CIMProperty(
                        "DeltaReservationMin",
                        CIMDataType.UINT8_T,
                        settingData.getDeltaReservationMin()),
                new CIMProperty(
                        "DeltaReservationMax",
                        CIMDataType.UINT8_T,
                        settingData.getDeltaReservationMax()),
                new CIMProperty(
                        "DeltaReservationGoal",
                        CIMDataType.UINT8_T,
                        settingData.getDeltaReservationGoal()),
                new CIMProperty(
                        "Description",
                        CIMDataType.STRING_T,
                        settingData.getDescription()),
                new CIMProperty(
                        "ThinProvisionedInitialReserve",
                        CIMDataType.UINT64_T,
                        settingData.getThinProvisionedInitialReserve()),
                new CIMProperty(
                        "ThinProvisionedPoolType",
                        CIMDataType.UINT16_T,
                        settingData.getThinProvisionedPoolType())
        };

        return props;
    }

    /**
     * This constant names the class in every log message and in the object path of each
     * other-failure exception raised here.
     */
    @Override
    public String getClassName() {
        return "SELSARIO_GeneratedStorageSetting";
    }

}
