/*
 * Serves the CIM class SELSARIO_StorageCapabilities. Enumeration copies the default capability
 * records from DefaultStorageCapabilities into the caller's iterator, and generateInstance turns
 * each record into a CIMInstance keyed by InstanceID. Association requests rebuild one capability
 * record from a redundancy type and an object path taken from the search keys. The CreateSetting
 * method fetches the capability instance named by the call's path and reads it back into a
 * StorageCapabilitiesData. It then derives a Default or Goal GeneratedStorageSettingData from that
 * record and hands it to the registered GeneratedStorageSettingProvider, returning the new
 * setting's path.
 */
package com.selsario.smi.providers.blockservices;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.smi.library.DefaultStorageCapabilities;
import com.selsario.smi.library.DefaultStorageSetting;
import com.selsario.smi.providers.common.BaseData;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.ProviderRegistry;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;
import com.ws.wbem.query.fql.FQLParser;

import java.util.Map;
import java.util.UUID;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import org.apache.commons.lang.StringUtils;

/**
 * This is the CIM provider for SELSARIO_StorageCapabilities. It lists the default capabilities,
 * answers associations by redundancy type, and implements CreateSetting to produce a generated
 * storage setting.
 */
public class StorageCapabilitiesProvider extends BaseProvider<StorageCapabilitiesData> {

    /**
     * Both services are looked up from the Spring context in initialize and stay null until that
     * has run.
     */
    private ClusterService clusterService;
    private PoolService poolService;

    /**
     * super.initialize runs before the bean lookups. Any Throwable from a lookup is logged and
     * rethrown as an other-failure WBEMException against this class. That includes a
     * ClassCastException when a bean has another type.
     */
    @Override
    public void initialize(ProviderHandle handle) throws WBEMException {

        super.initialize(handle);
        try
        {
            clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
            poolService = (PoolService) SpringApplicationContext.getBean("poolService");
        }
        catch (Throwable e)
        {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unable to initialize instrumentation, class:%s", getClassName()), e);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), e,
                    "EnumerateInstances", "initialize");
        }
    }

    /**
     * Builds the path from the caller's scheme, host, port and namespace, but the class name in it
     * comes from mClassName rather than from pOP.
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath pOP, StorageCapabilitiesData capsData) throws WBEMException
    {
        String classname = pOP.getObjectName();

        try
        {
            // The keys are built first because getProperties reuses keys[0] as the first property,
            // so the path and the instance carry the same InstanceID property.
            CIMProperty<?> keys[] = getKeys(capsData);
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(),
                    mClassName, keys);

            CIMProperty<?> props[] = getProperties(capsData, classname, keys);
            return new CIMInstance(op, props);
        }
        catch (Throwable th)
        {
            // Any failure while building becomes CIM_ERR_FAILED carrying only the cause's message.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }

    /**
     * Reverses getProperties: it reads the same 17 property names back into the data object and
     * casts each one to the type getProperties wrote. A property of another type throws
     * ClassCastException, so adding or retyping a property means changing both methods.
     */
    private void fillCapabilitiesDataFromInstance(StorageCapabilitiesData cap, CIMInstance capIns) {
        cap.setInstanceID((String)capIns.getPropertyValue("InstanceID"));
        cap.setElementName((String)capIns.getPropertyValue("ElementName"));
        // ElementType is the only value unwrapped to a primitive here, so the instance must carry
        // it or intValue throws.
        cap.setElementType(((UnsignedInteger16)capIns.getPropertyValue("ElementType")).intValue());
        cap.setNoSinglePointOfFailure((Boolean)capIns.getPropertyValue("NoSinglePointOfFailure"));
        cap.setNoSinglePointOfFailureDefault((Boolean)capIns.getPropertyValue("NoSinglePointOfFailureDefault"));
        cap.setDataRedundancyMin(((UnsignedInteger16)capIns.getPropertyValue("DataRedundancyMin")));
        cap.setDataRedundancyMax((UnsignedInteger16)(capIns.getPropertyValue("DataRedundancyMax")));
        cap.setDataRedundancyDefault((UnsignedInteger16)(capIns.getPropertyValue("DataRedundancyDefault")));
        cap.setPackageRedundancyMin((UnsignedInteger16)(capIns.getPropertyValue("PackageRedundancyMin")));
        cap.setPackageRedundancyMax((UnsignedInteger16)(capIns.getPropertyValue("PackageRedundancyMax")));
        cap.setPackageRedundancyDefault((UnsignedInteger16)(capIns.getPropertyValue("PackageRedundancyDefault")));
        cap.setExtentStripeLengthDefault((UnsignedInteger16)(capIns.getPropertyValue("ExtentStripeLengthDefault")));
        cap.setParityLayoutDefault((UnsignedInteger16)(capIns.getPropertyValue("ParityLayoutDefault")));
        cap.setUserDataStripeDepthDefault((UnsignedInteger64)(capIns.getPropertyValue("UserDataStripeDepthDefault")));
        cap.setDeltaReservationMin((UnsignedInteger16)capIns.getPropertyValue("DeltaReservationMin"));
        cap.setDeltaReservationMax((UnsignedInteger16)capIns.getPropertyValue("DeltaReservationMax"));
        cap.setDeltaReservationDefault((UnsignedInteger16)capIns.getPropertyValue("DeltaReservationDefault"));

    }

    /**
     * Turns a capability instance into a generated setting of the requested type. The caller
     * supplies genSetting, and this method fills it in place.
     */
    private void fillDefaultGoalStorageSetting(GeneratedStorageSettingData genSetting, SMIConst.SettingType settingType, CIMInstance capInst) {
        StorageCapabilitiesData capsData = new StorageCapabilitiesData(null);
        fillCapabilitiesDataFromInstance(capsData, capInst);

        // The base object name depends on the type, and a random UUID is appended next. For
        // example, a Goal setting gets GOAL_SETTING_OBJECT followed by an underscore and a fresh
        // UUID, so repeated calls never reuse an object name.
        String settingObjectName = SMIConst.SettingType.Default == settingType ? DefaultStorageSetting.DEFAULT_SETTING_OBJECT : DefaultStorageSetting.GOAL_SETTING_OBJECT;

        // Make the object unique using a UUID:
        settingObjectName += "_" + UUID.randomUUID().toString();

        // Find the default setting using the capabilities object:
        String capsInstanceID = (String)capInst.getPropertyValue("InstanceID");
        // The redundancy type is parsed out of the capability's InstanceID, so that ID must follow
        // the format DefaultStorageCapabilities encodes.
        String redundancyType = DefaultStorageCapabilities.parseRedundancyFromCapabilitesID(capsInstanceID);
        DefaultStorageSetting dsetting = DefaultStorageSetting.findExactSettingByRedundancy(redundancyType);
        // An unknown redundancy type stops the whole CreateSetting call. invokeMethod turns this
        // ZebiException into an other-failure error.
        if (null == dsetting) {
            throw new ZebiException(String.format("Failed to return a default setting for the redundancy type:%s", redundancyType));
        }
        // The setting ID packs the class name, redundancy type, setting type and unique object
        // name together. It becomes the InstanceID key of the path built in invokeMethod.
        String settingID = DefaultStorageSetting.encodeSettingID("SELSARIO_GeneratedStorageSetting", redundancyType, settingType, settingObjectName);
        String settingElementName = DefaultStorageSetting.encodeSettingElementName(dsetting.getSmiRedundancyType());



        // JBOD redundancy is stored as a pool; all other redundancy types as a volume.
        SMIConst.StorageConfigurationStorageElementTypes elementType = SMIConst.StorageConfigurationStorageElementTypes.ThinlyProvisionedStorageVolume;
        // The comparison ignores case, so "JBOD" and "jbod" both switch the element type to a
        // thinly provisioned pool.
        if (redundancyType.equalsIgnoreCase("jbod")) {
            elementType = SMIConst.StorageConfigurationStorageElementTypes.ThinlyProvisionedAllocatedStoragePool;
        }

        // Default pins min, max and goal to the capability's default values. Goal keeps the
        // capability's min and max for data redundancy, package redundancy and delta reservation,
        // and uses the default only as the goal. Stripe length, parity layout, stripe depth,
        // description and pool type are filled the same way in both cases. For example,
        // DataRedundancyMin 1, Max 3 and Default 2 give 2/2/2 for Default but 1/3/2 for Goal.
        switch (settingType) {
        case Default:
            genSetting.setInstanceID(settingID);
            genSetting.setElementName(settingElementName);
            genSetting.setNoSinglePointOfFailure(capsData.getNoSinglePointOfFailureDefault());
            genSetting.setDataRedundancyMin(capsData.getDataRedundancyDefault());
            genSetting.setDataRedundancyMax(capsData.getDataRedundancyDefault());
            genSetting.setDataRedundancyGoal(capsData.getDataRedundancyDefault());
            genSetting.setPackageRedundancyMin(capsData.getPackageRedundancyDefault());
            genSetting.setPackageRedundancyMax(capsData.getPackageRedundancyDefault());
            genSetting.setPackageRedundancyGoal(capsData.getPackageRedundancyDefault());
            genSetting.setExtentStripeLengthMin(capsData.getExtentStripeLengthDefault());
            genSetting.setExtentStripeLengthMax(capsData.getExtentStripeLengthDefault());
            genSetting.setExtentStripeLength(capsData.getExtentStripeLengthDefault());
            genSetting.setParityLayout(capsData.getParityLayoutDefault());
            genSetting.setUserDataStripeDepthMin(capsData.getUserDataStripeDepthDefault());
            genSetting.setUserDataStripeDepthMax(capsData.getUserDataStripeDepthDefault());
            genSetting.setUserDataStripeDepth(capsData.getUserDataStripeDepthDefault());
            genSetting.setDeltaReservationMin(capsData.getDeltaReservationDefault());
            genSetting.setDeltaReservationMax(capsData.getDeltaReservationDefault());
            genSetting.setDeltaReservationGoal(capsData.getDeltaReservationDefault());
            genSetting.setDescription(dsetting.getDescription());
            genSetting.setThinProvisionedPoolType(elementType.getValue());
            // The initial reserve is stored as the string "0" in both branches.
            genSetting.setThinProvisionedInitialReserve("0");
            break;
        case Goal:
            genSetting.setInstanceID(settingID);
            genSetting.setElementName(settingElementName);
            genSetting.setNoSinglePointOfFailure(capsData.getNoSinglePointOfFailureDefault());
            genSetting.setDataRedundancyMin(capsData.getDataRedundancyMin());
            genSetting.setDataRedundancyMax(capsData.getDataRedundancyMax());
            genSetting.setDataRedundancyGoal(capsData.getDataRedundancyDefault());
            genSetting.setPackageRedundancyMin(capsData.getPackageRedundancyMin());
            genSetting.setPackageRedundancyMax(capsData.getPackageRedundancyMax());
            genSetting.setPackageRedundancyGoal(capsData.getPackageRedundancyDefault());
            genSetting.setExtentStripeLengthMin(capsData.getExtentStripeLengthDefault());
            genSetting.setExtentStripeLengthMax(capsData.getExtentStripeLengthDefault());
            genSetting.setExtentStripeLength(capsData.getExtentStripeLengthDefault());
            genSetting.setParityLayout(capsData.getParityLayoutDefault());
            genSetting.setUserDataStripeDepthMin(capsData.getUserDataStripeDepthDefault());
            genSetting.setUserDataStripeDepthMax(capsData.getUserDataStripeDepthDefault());
            genSetting.setUserDataStripeDepth(capsData.getUserDataStripeDepthDefault());
            genSetting.setDeltaReservationMin(capsData.getDeltaReservationMin());
            genSetting.setDeltaReservationMax(capsData.getDeltaReservationMax());
            genSetting.setDeltaReservationGoal(capsData.getDeltaReservationDefault());
            genSetting.setDescription(dsetting.getDescription());
            genSetting.setThinProvisionedPoolType(elementType.getValue());
            genSetting.setThinProvisionedInitialReserve("0");
            break;
        // invokeMethod rejects Unknown before calling here, so this branch guards other callers
        // and any further enum values.
        default:
            throw new ZebiException("Unexpected setting type passed to fillDefaultGoalStorageSetting");
        }
        // The enum's ordinal is what gets stored, so reordering ChangeableType changes the value
        // written.
        genSetting.setChangeableType(SMIConst.ChangeableType.ChangeableTransient.ordinal());
        genSetting.setSettingType(settingType);
        // The creation time is in milliseconds since the epoch, taken when the setting is filled.
        genSetting.setCreationTime(System.currentTimeMillis());

    }

    /**
     * The default capabilities are gathered into a local iterator and then copied one by one into
     * pIter. Any failure is logged and rethrown as an other-failure error.
     */
    @Override
    protected void getInstrumentationData(CloseableAddableIterator<StorageCapabilitiesData> pIter, String[] pPL)
            throws WBEMException {
        try
        {
            // Collect the default capabilities locally, then copy them to the caller's iterator:
            CloseableAddableIterator<StorageCapabilitiesData> localCapsIter = new CloseableAddableIterator<>();
            DefaultStorageCapabilities.getDefaultStorageCapabilities(this, localCapsIter, pPL);

            while (localCapsIter.hasNext()) {
                pIter.add(localCapsIter.next());
            }
        }
        catch (Throwable th)
        {
            String msg = String.format("Fatal error enumerating %s data.", getClassName());
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_StorageCapabilities"),
                    th, "EnumerateInstances", "GetInstrumentationData");
        }
        finally
        {
            // done is called in finally, so the caller's iterator is closed whether or not
            // enumeration succeeded.
            pIter.done();
        }
    }

    /**
     * Package-private accessor that returns the instance held by ProviderRegistry rather than
     * constructing a provider. CreateSetting uses it to cache the new setting.
     */
    GeneratedStorageSettingProvider getSettingProvider() {
        Class<? extends BaseProvider<? extends BaseData>> settingClass = GeneratedStorageSettingProvider.class;
        return (GeneratedStorageSettingProvider) ProviderRegistry.getProvider(settingClass);
    }

    /**
     * Fetches the registered instance of this class from ProviderRegistry, so the capability
     * lookup in CreateSetting runs on that instance and not necessarily on this one.
     */
    private StorageCapabilitiesProvider getCapabilitiesProvider() {
        Class<? extends BaseProvider<? extends BaseData>> capsProviderClass = StorageCapabilitiesProvider.class;
        StorageCapabilitiesProvider capsProvider = (StorageCapabilitiesProvider) ProviderRegistry.getProvider(capsProviderClass);
        return (capsProvider);
    }

    /**
     * Handles CreateSetting itself and answers the six stripe, parity and goal-settings methods
     * with NotSupported. Every other method name goes to the base class. The status comes back as
     * an UnsignedInteger32 holding the MethodStatus value.
     */
    @Override
    public Object invokeMethod(CIMObjectPath opStorageCfgServiceCap, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) throws WBEMException {
        // The status starts as Failed. Each branch below either replaces it, returns directly or
        // throws.
        SMIConst.MethodStatus ret = SMIConst.MethodStatus.Failed;

        try
        {
            // Check for valid parameters
            if ("CreateSetting".equals(methodName)) {

                SMIConst.SettingType settingType = SMIConst.SettingType.Unknown;
                GeneratedStorageSettingData genSetting = new GeneratedStorageSettingData(null);
                CIMInstance stnInstance = null;

                // Pluck off the setting type from the inArgs
                for (CIMArgument<?> inArg : inArgs) {
                    if ("SettingType".equals(inArg.getName())) {
                        // The value must be an UnsignedInteger16. Any other type throws
                        // ClassCastException, which is reported as an other failure.
                        switch(((UnsignedInteger16)inArg.getValue()).intValue()) {
                        case 2: // 2 == default
                            settingType = SMIConst.SettingType.Default;
                            break;
                        case 3: // 3 == goal
                            settingType = SMIConst.SettingType.Goal;
                            break;
                        default:
                            throw new ZebiException("Invalid parameter, unknown setting type passed");
                        }
                    }
                }


                // Unknown remaining here means no SettingType argument was supplied at all.
                if (SMIConst.SettingType.Unknown == settingType) {
                    throw new ZebiException("Invalid parameter, setting type not found");
                }

                // Make sure we got some object path from our input parameter
                if (opStorageCfgServiceCap.getObjectName().isEmpty()) {
                    throw new ZebiException("Invalid empty storage config service capabilities path");
                }

                // Find the base instance
                CIMInstance capInst = getCapabilitiesProvider().getInstance(opStorageCfgServiceCap, null);

                // Fill the setting input object with fields parsed from base instance
                fillDefaultGoalStorageSetting(genSetting, settingType, capInst);

                // Generate the new setting using out input parameter to set the setting struct
                // and the new output parameter to set new setting obj path
                CIMObjectPath opathNewSetting = null;

                // Build the new setting's object path with its InstanceID key:
                String settingClassName = "SELSARIO_GeneratedStorageSetting";
                String objPath = String.format("%s://%s:%s/%s:%s.InstanceID=\"%s\"",
                        opStorageCfgServiceCap.getScheme(),
                        opStorageCfgServiceCap.getHost(),
                        opStorageCfgServiceCap.getPort(),
                        opStorageCfgServiceCap.getNamespace(),
                        settingClassName,
                        genSetting.getInstanceID());
                opathNewSetting = new CIMObjectPath(objPath);
                // The parsed path must name a class. If it doesn't, the call fails before anything
                // is cached.
                if (opathNewSetting.getObjectName().isEmpty()) {
                    throw new ZebiException("Invalid empty new setting object path");
                }
                // The setting provider builds the instance, and the path returned in NewSetting is
                // read from it.
                stnInstance = getSettingProvider().generateCachedInstance(opathNewSetting, genSetting);

                // Now fill the out args
                CIMDataType cdt = new CIMDataType(settingClassName);
                // The caller must pass an outArgs array with at least one slot. NewSetting is
                // returned as a reference typed by the generated setting class.
                outArgs[0] = new CIMArgument("NewSetting", cdt, stnInstance.getObjectPath());
                ret = SMIConst.MethodStatus.CompletedOK;
            }
            else if ("GetSupportedStripeLengths".equals(methodName) ||
                    "GetSupportedStripeLengthRange".equals(methodName) ||
                    "GetSupportedParityLayouts".equals(methodName) ||
                    "GetSupportedStripeDepths".equals(methodName) ||
                    "GetSupportedStripeDepthRange".equals(methodName) ||
                    "CreateGoalSettings".equals(methodName)) {
                // These methods return the NotSupported status instead of an error, so clients get
                // a normal return value.
                ret = SMIConst.MethodStatus.NotSupported;
            }
            else {
                // For other names the base class's return value and exceptions pass through
                // unchanged, apart from logging below.
                return super.invokeMethod(opStorageCfgServiceCap, methodName, inArgs, outArgs);
            }
        }
        catch (WBEMException wbex)
        {
            // WBEMExceptions are logged and rethrown as they are, so CIM error codes raised by the
            // lookup or the setting provider reach the client intact.
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Fatal wbem exception on storageCapabilitiesMethod %s", methodName), wbex);
            throw wbex;
        }
        catch (Throwable th)
        {
            // the exception is unknown
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Fatal exception on storageCapabilitiesMethod %s", methodName), th);
            // Everything else, including the ZebiException validation errors above, becomes an
            // other-failure error naming this class and method.
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th,
                    "InvokeMethod", methodName);
        }
        // Reached only by CreateSetting success and by the NotSupported branch.
        return new UnsignedInteger32(ret.getValue());
    }

    /**
     * Needs two search keys: "CIMObjectPath", holding the template path, and "redundancyType",
     * holding a non-empty string. A missing key only logs a warning with a stack trace and yields
     * no results. An unknown redundancy type throws ZebiException straight out of this method.
     */
    @Override
    public void getAssociationData(CloseableAddableIterator<CIMInstance> iter, Map<String, Object> searchKeys,
            String[] pPL, FQLParser pFQLPredicate) throws WBEMException {
        try {
            if ((null == searchKeys || searchKeys.isEmpty())) {
                log(GenericBaseProvider.SMI_LOG_LEVEL.warn, getClassName() + " no search keys passed into assocation function", new Exception());
            } else {
                DefaultStorageSetting defaultSetting = null;
                // The map key is the literal simple class name "CIMObjectPath".
                String objPathKey = CIMObjectPath.class.getSimpleName();
                CIMObjectPath objPathLocal = null;
                if (!StringUtil.isWhite(objPathKey)) {
                    objPathLocal = (CIMObjectPath)searchKeys.get(objPathKey);
                }
                // A final copy of the path is made after the conditional lookup.
                final CIMObjectPath objPath = objPathLocal;


                String redundancyType = (String)searchKeys.get("redundancyType");
                if (StringUtils.isEmpty(redundancyType) || null == objPath) {
                    log(GenericBaseProvider.SMI_LOG_LEVEL.warn, getClassName() + " search keys missing required property: " + searchKeys, new Exception());
                } else {
                    defaultSetting = DefaultStorageSetting.findExactSettingByRedundancy(redundancyType);
                    if (null == defaultSetting) {
                        throw new ZebiException(String.format("Failed to find a default setting for the redundancy type:%s", redundancyType));
                    } else {
                        // Create a capability for this setting:
                        StorageCapabilitiesData capsData = DefaultStorageCapabilities.createDefaultStorageCapabilitesData(defaultSetting, pPL, getClassName());

                        // The search path supplies scheme, host, port and namespace for the new
                        // instance's path.
                        CIMInstance inst = generateInstance(objPath, capsData);
                        // A null predicate means no filtering, and each instance that passes is
                        // trimmed to the requested property list.
                        if (null == pFQLPredicate || pFQLPredicate.evaluate(inst)) {
                            iter.add(inst.filterProperties(pPL));
                        }
                    }
                }
            }
        } finally {
            // done runs in finally, so the iterator is closed even when no keys were given or a
            // lookup threw.
            iter.done();
        }
    }

    /**
     * InstanceID is the only key, and the final constructor argument marks it as a key property.
     */
    private CIMProperty<?>[] getKeys(StorageCapabilitiesData capsData) {
        // Key fields:
        CIMProperty<?> keys[] = new CIMProperty[] {
                new CIMProperty("InstanceID", CIMDataType.STRING_T, capsData.getInstanceID(), true),

        };
        return keys;
    }

    /**
     * The order of this array is the order of the properties on the instance.
     * fillCapabilitiesDataFromInstance expects exactly these names and types.
     */
    private CIMProperty<?>[] getProperties(StorageCapabilitiesData capsData, String pClassname, CIMProperty<?>[] keys) {
        // All fields that need to go into the instance are here:
        CIMProperty<?> props[] = null;
        props = new CIMProperty[] {
                keys[0], // Instance ID
                new CIMProperty("ElementName", CIMDataType.STRING_T, capsData.getElementName()),
                new CIMProperty("ElementType", CIMDataType.UINT16_T, capsData.getElementType()),
                new CIMProperty("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, capsData.getNoSinglePointOfFailure()),
                new CIMProperty("NoSinglePointOfFailureDefault", CIMDataType.BOOLEAN_T, capsData.getNoSinglePointOfFailureDefault()),
                new CIMProperty("DataRedundancyMin", CIMDataType.UINT16_T, capsData.getDataRedundancyMin()),
                new CIMProperty("DataRedundancyMax", CIMDataType.UINT16_T, capsData.getDataRedundancyMax()),
                new CIMProperty("DataRedundancyDefault", CIMDataType.UINT16_T, capsData.getDataRedundancyDefault()),
                new CIMProperty("PackageRedundancyMin", CIMDataType.UINT16_T, capsData.getPackageRedundancyMin()),
                new CIMProperty("PackageRedundancyMax", CIMDataType.UINT16_T, capsData.getPackageRedundancyMax()),
                new CIMProperty("PackageRedundancyDefault", CIMDataType.UINT16_T, capsData.getPackageRedundancyDefault()),
                new CIMProperty("ExtentStripeLengthDefault", CIMDataType.UINT16_T, capsData.getExtentStripeLengthDefault()),
                new CIMProperty("ParityLayoutDefault", CIMDataType.UINT16_T, capsData.getParityLayoutDefault()),
                new CIMProperty("UserDataStripeDepthDefault", CIMDataType.UINT64_T, capsData.getUserDataStripeDepthDefault()),
                new CIMProperty("DeltaReservationMin", CIMDataType.UINT16_T, capsData.getDeltaReservationMin()),
                new CIMProperty("DeltaReservationMax", CIMDataType.UINT16_T, capsData.getDeltaReservationMax()),
                new CIMProperty("DeltaReservationDefault", CIMDataType.UINT16_T, capsData.getDeltaReservationDefault()) };

        return props;
    }


    /**
     * The same literal appears in the enumeration error path. generateInstance uses mClassName,
     * and CreateSetting reads properties from instances of this class.
     */
    @Override
    public String getClassName() {
        return "SELSARIO_StorageCapabilities";
    }
}
