/*
 * Exposes one CIM service instance for the whole array and handles its extrinsic methods.
 * Enumeration asks StorageArrayLibrary for the array's scoping system and fills the four keys, and
 * generateInstance turns that data into an instance whose properties are just those keys.
 * invokeMethod routes by method name. Creating a hardware ID registers an iSCSI initiator in a
 * named host group and answers with the matching path from the StorageHardwareID provider.
 * Deleting one pulls the initiator name out of the given InstanceID and removes that initiator,
 * and the two collection methods report not supported. initialize must run first, since the
 * handlers use the services it fetches.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.providers.common.BaseData;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.ProviderRegistry;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMArgument;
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
 * Masking/mapping service provider
 */
public class StorageHardwareIDManagementServiceProvider extends BaseProvider<StorageHardwareIDManagementServiceData> {

    // Server side API related init.
    private ClusterService clusterService;
    /**
     * Both services stay null until initialize succeeds; clusterService feeds the scoping system
     * name, and this one creates, lists and deletes initiators.
     */
    private IscsiService iSCSIService;

    @Override
    public void initialize(ProviderHandle handle) throws WBEMException {
        super.initialize(handle);

        // Initialize references to server-side APIs we will use.
        try {
            // Beans are fetched by name from the Spring context; any failure, a failed cast
            // included, is logged and rethrown as a CIM failure tagged with this class path.
            clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
            iSCSIService = (IscsiService) SpringApplicationContext.getBean("iscsiService");


        } catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unable to initialize instrumentation, class:%s", getClassName()), th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_StorageHardwareIDManagementService"), th, "EnumerateInstances", "initialize");
        }
    }

    /**
     * Generate a CIM instance.
     *
     * @param pOP     object path.
     * @param svcData instance data.
     * @return CIM representation of the Data.
     * @throws javax.wbem.WBEMException WBEM Exception
     */
    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, StorageHardwareIDManagementServiceData svcData) throws WBEMException {

        String classname = pOP.getObjectName();

        // Build key value pairs.
        try {
            // Keys are built first because both the object path and the property list are made
            // from the same array.
            CIMProperty<?>[] keys = getKeys(svcData);

            // Build object path.
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(),
                    pOP.getHost(),
                    pOP.getPort(),
                    pOP.getNamespace(),
                    mClassName,
                    keys);

            // Build properties.
            CIMProperty<?>[] props = getProperties(svcData, classname, keys);

            // Build instance.
            return new CIMInstance(op, props);
        } catch (Throwable th) {
            // Any error, unchecked ones too, becomes CIM_ERR_FAILED carrying only the message of
            // its cause.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }

    @Override
    protected void getInstrumentationData(CloseableAddableIterator<StorageHardwareIDManagementServiceData> pIter,
                                          String[] pPropertyList) throws WBEMException {

        try {
            String scopingSystemName;
            String scopingSystemClass;

            try {

                // EntireArray scope means one service stands for the whole array, so this
                // enumeration adds at most one item.
                scopingSystemName = StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray);
                scopingSystemClass = StorageArrayLibrary.getScopingSystemClass(SMIConst.SystemScope.EntireArray);

                // A fresh data object is made per enumeration with the caller's property list, and
                // all four keys are set before it is added.
                StorageHardwareIDManagementServiceData svcData = new StorageHardwareIDManagementServiceData(pPropertyList);
                svcData.SetSystemCreationClassName(scopingSystemClass);
                svcData.SetSystemName(scopingSystemName);
                svcData.SetCreationClassName(getClassName());
                // Example: with schema S, suffix X and scoping name A, Name becomes "S:X_A".
                svcData.SetName(String.format("%s:%s_%s",getClassSchema(), getClassSuffix(), scopingSystemName));
                pIter.add(svcData);

            } catch (ZebiException ex) {
                // A ZebiException is only logged, so enumeration ends with no instance rather than
                // an error; any other failure is rethrown below.
                String msg = String.format("Unexpected error enumerating %s instances. msg:%s", getClassName(), ex.getMessage());
                log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, ex);
            }
        } catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unable to talk to instrumentation, %s:getInstrumentationData", getClassName()), th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_StorageHardwareIDManagementService"), th, "EnumerateInstances", "GetInstrumentationData");
        } finally {
            // done runs in finally, so the iterator is closed whether the instance was added,
            // skipped or an error was thrown.
            pIter.done();
        }
    }

    /**
     * Get CIM keys.
     *
     * @param svcData service details.
     * @return CIM properties.
     */
    private CIMProperty<?>[] getKeys(StorageHardwareIDManagementServiceData svcData) {

        // Instruct OOTX to generate keys in right order.
        CIMProperty<?>[] keys = {new CIMProperty("SystemCreationClassName", CIMDataType.STRING_T, svcData.getSystemCreationClassName(), true),
                new CIMProperty("SystemName", CIMDataType.STRING_T, svcData.getSystemName(), true),
                new CIMProperty("CreationClassName", CIMDataType.STRING_T, svcData.getCreationClassName(), true),
                new CIMProperty("Name", CIMDataType.STRING_T, svcData.getName(), true)};
        // Order matters: getProperties copies these by index 0 to 3, so adding or reordering keys
        // must be mirrored there.
        return keys;
    }

    /**
     * Get CIM properties.
     *
     * @param svcData service details.
     * @param keys    key values.
     * @return CIM properties.
     */
    private CIMProperty<?>[] getProperties(StorageHardwareIDManagementServiceData svcData, String pClassname, CIMProperty<?>[] keys) {

        // Set properties.
        CIMProperty<?>[] props = {
                // copy key from above.
                keys[0],
                keys[1],
                keys[2],
                keys[3],
        };
        // The instance carries no properties beyond its four keys.
        return props;

    }

    @Override
    protected String getClassName() {
        // Also used as the CreationClassName key of the enumerated instance.
        return "SELSARIO_StorageHardwareIDManagementService";
    }

    /**
     * Execute the invoke method.
     *
     * @param target     object
     * @param methodName method name
     * @param inArgs     input params
     * @param outArgs    output params
     * @return return code int
     */
    @Override
    public Object invokeMethod(CIMObjectPath target, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) throws WBEMException {

        // Every input starts as null (HardwareIDs as an empty array), so an argument the client
        // leaves out reaches its handler that way.
        String inElementName = null;
        String inStorageID = null;
        UnsignedInteger16 inIDType = null;
        String inOtherIDType = null;
        CIMObjectPath inSetting = null;
        CIMInstance inHardwareID = null;
        String[] inHardwareIDs = new String[0];

        CIMInstance inCollection = null;
        CIMObjectPath inHardwareIDDelete = null;

        if ("CreateStorageHardwareID".equals(methodName)) {
            // Arguments are matched by exact, case-sensitive name; unknown names are ignored and a
            // repeated name keeps its last value. A value of the wrong type throws
            // ClassCastException at the cast.
            for (CIMArgument<?> inArg : inArgs) {
                if ("ElementName".equals(inArg.getName())) {
                    inElementName = (String) inArg.getValue();
                } else if ("StorageID".equals(inArg.getName())) {
                    inStorageID = (String) inArg.getValue();
                } else if ("IDType".equals(inArg.getName())) {
                    inIDType = (UnsignedInteger16) inArg.getValue();
                } else if ("OtherIDType".equals(inArg.getName())) {
                    inOtherIDType = (String) inArg.getValue();
                } else if ("Setting".equals(inArg.getName())) {
                    inSetting = (CIMObjectPath) inArg.getValue();
                } else if ("HardwareID".equals(inArg.getName())) {
                    inHardwareID = (CIMInstance) inArg.getValue();
                }
            }

            return CreateStorageHardwareID(outArgs, target, inElementName, inStorageID, inIDType, inOtherIDType, inSetting, inHardwareID);
        } else if ("DeleteStorageHardwareID".equals(methodName)) {
            for (CIMArgument<?> inArg : inArgs) {
                if ("HardwareID".equals(inArg.getName())) {
                    inHardwareIDDelete = (CIMObjectPath) inArg.getValue();
                }
            }

            return DeleteStorageHardwareID(outArgs, target, inHardwareIDDelete);
        } else if ("CreateHardwareIDCollection".equals(methodName)) {
            for (CIMArgument<?> inArg : inArgs) {
                if ("ElementName".equals(inArg.getName())) {
                    inElementName = (String) inArg.getValue();
                } else if ("HardwareIDs".equals(inArg.getName())) {
                    inHardwareIDs = (String[]) inArg.getValue();
                } else if ("Collection".equals(inArg.getName())) {
                    inCollection = (CIMInstance) inArg.getValue();
                }
            }

            return CreateHardwareIDCollection(outArgs, target, inElementName, inHardwareIDs, inCollection);
        } else if ("AddHardwareIDsToCollection".equals(methodName)) {
            for (CIMArgument<?> inArg : inArgs) {
                if ("HardwareIDs".equals(inArg.getName())) {
                    inHardwareIDs = (String[]) inArg.getValue();
                } else if ("Collection".equals(inArg.getName())) {
                    inCollection = (CIMInstance) inArg.getValue();
                }
            }

            return AddHardwareIDsToCollection(outArgs, target, inHardwareIDs, inCollection);
        }

        // Method names not handled here fall through to the base provider.
        return super.invokeMethod(target, methodName, inArgs, outArgs);
    }

    // Handle Invoke method CreateStorageHardwareID
    protected int CreateStorageHardwareID(CIMArgument<?>[] outArgs, CIMObjectPath target,
                                          String inElementName,
                                          String inStorageID,
                                          UnsignedInteger16 inIDType,
                                          String inOtherIDType,
                                          CIMObjectPath inSetting,
                                          CIMInstance inHardwareID
    ) throws WBEMException {
        // The initiator should be an iSCSI name in iqn or eui form.
        if (!(new UnsignedInteger16(SMIConst.StorageIDType.iSCSIName.getValue()).equals(inIDType)
                && (inStorageID.matches("(iqn\\.\\d\\d\\d\\d-\\d\\d\\..*)|(eui\\.[0-9 a-f A-F]{16})"))))
        {
            // Rejected unless IDType is iSCSIName and the whole StorageID matches: either iqn.
            // then four digits, a hyphen, two digits, a dot and any text, or eui. then exactly
            // sixteen characters from a bracket class that takes hex digits of either case. With
            // IDType iSCSIName, a null StorageID throws NullPointerException.
            throw GenericOperationErrors.getInvalidValueForInputParameterException(new CIMObjectPath("SELSARIO_StorageHardwareIDManagementService"),
                    "INVALID PARAM",
                    "InvokeMethod",
                    "CreateStorageHardwareID",
                    "CreateStorageHardwareID");
        }
        IscsiInitiator iscsiInitiator = new IscsiInitiator();
        iscsiInitiator.setInitiatorName(inStorageID);

        HostGroup hostGroup = new HostGroup();
        // ElementName becomes the name of the host group the initiator is placed in; it is not
        // checked here.
        hostGroup.setHostGroupName(inElementName);
        iscsiInitiator.setHostGroup(hostGroup);

        // The result of creation is not used; the new initiator is found again by exact name in
        // the full list below.
        iSCSIService.createInitiatorNoSync(iscsiInitiator);

        List<IscsiInitiator> iscsiInitiatorList = iSCSIService.getIscsiInitiatorList();

        for (IscsiInitiator initiator : iscsiInitiatorList) {
            if (initiator.getInitiatorName().equals(inStorageID)) {
                @SuppressWarnings("unchecked")
                Class<? extends BaseProvider<? extends BaseData>> providerClass = (Class<? extends BaseProvider<? extends BaseData>>) StorageHardwareIDProvider.class;
                // The StorageHardwareID provider is fetched from the registry so that the returned
                // path is built by that provider's own InstanceID encoding and instance lookup.
                StorageHardwareIDProvider storageHardwareIDProvider = (StorageHardwareIDProvider) ProviderRegistry.getProvider(providerClass);
                String scopingName = StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray);

                ArrayList<CIMProperty<?>> properties = new ArrayList<CIMProperty<?>>();
                properties.add(new CIMProperty("InstanceID", CIMDataType.STRING_T, storageHardwareIDProvider.getStorageHardwareInstanceID(scopingName, initiator), true));

                // The lookup path takes the caller's scheme, host, port and namespace, with
                // InstanceID as its only key; the property list passed is null.
                CIMInstance storageHardWareIDInst = storageHardwareIDProvider.getInstance(
                        new CIMObjectPath(target.getScheme(),
                                target.getHost(),
                                target.getPort(),
                                target.getNamespace(), "SELSARIO_StorageHardwareID",
                                properties.toArray(new CIMProperty[properties.size()])), null);
                if (storageHardWareIDInst != null) {
                    // outArgs must have at least one slot; the HardwareID reference goes into the
                    // first.
                    outArgs[0] = new CIMArgument("HardwareID", new CIMDataType("SELSARIO_StorageHardwareID"), storageHardWareIDInst.getObjectPath());

                    return SMIConst.MethodStatus.CompletedOK.getValue();
                }
            }
        }

        // Reached when no listed initiator has the name, or every matching lookup returned null;
        // the initiator created above is not removed before the failure is thrown.
        log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Could not find initiator : %s after creation", inStorageID), null);
        throw WBEMOperationErrors.getOtherFailureException(target,
                String.format("Could not find initiator : %s after creation", inStorageID),
                WBEMOperation.INVOKEMETHOD,
                "CreateStorageHardwareID");
    }

    // Handle the delete storage Hardware ID invoke method
    private int DeleteStorageHardwareID(CIMArgument<?>[] outArgs, CIMObjectPath target, CIMObjectPath inHardwareIDDelete) throws WBEMException {

        if (null == inHardwareIDDelete) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Delete storage hardware id passed an invalid id", null);
            // A missing HardwareID argument is reported as instance-not-found, with a null path in
            // the exception.
            throw WBEMOperationErrors.getInstanceNotFoundException(inHardwareIDDelete,
                    WBEMOperation.INVOKEMETHOD,
                    "invalid inHardwareIDDelete");
        }

        List<IscsiInitiator> iscsiInitiatorList = iSCSIService.getIscsiInitiatorList();
        String value = (String) inHardwareIDDelete.getKey("InstanceID").getValue();
        // find, not matches, is used, so the iSCSI name may sit anywhere in the InstanceID.
        // Example: for "grp_iqn.1234-56.host" the optional prefix takes "grp_" and group 1 is
        // "iqn.1234-56.host". The iqn branch runs to the end or to a double quote, so any text
        // after the name stays in group 1.
        Pattern pattern = Pattern.compile("[A-Za-z0-9\\-\\.\\|\\_]*(iqn\\.\\d\\d\\d\\d-\\d\\d\\.[^\"]*)|(eui\\.[0-9 a-f A-F]{16})");
        Matcher matcher = pattern.matcher(value);

        if (matcher.find()) {
            // group 1 holds an iqn name, group 2 an eui name
            String inStorageID = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);

            for (IscsiInitiator initiator : iscsiInitiatorList) {
                // Names are compared exactly; only the first matching initiator is deleted, and
                // the method returns at once.
                if (initiator.getInitiatorName().equals(inStorageID)) {
                    iSCSIService.deleteIscsiInitiator(initiator);
                    return SMIConst.MethodStatus.CompletedOK.getValue();
                }
            }
        }

        // Reached when no iSCSI name is found in the InstanceID or no initiator has it; the whole
        // InstanceID value becomes the message.
        log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Passed in target : %s does not exist", value), null);
        throw WBEMOperationErrors.getInstanceNotFoundException(inHardwareIDDelete,
                WBEMOperation.INVOKEMETHOD,
                value);
    }


    // Handles the create hardware id collection method
    private int CreateHardwareIDCollection(CIMArgument<?>[] outArgs, CIMObjectPath target, String inElementName, String[] inHardwareIDs, CIMInstance inCollection) throws WBEMException {
        // Always reports NotSupported, without reading the arguments or writing outArgs.
        return SMIConst.MethodStatus.NotSupported.getValue();
    }

    // Handles the addhardware id collection method
    private int AddHardwareIDsToCollection(CIMArgument<?>[] outArgs, CIMObjectPath target, String[] inHardwareIDs, CIMInstance inCollection) {
        // Returns NotSupported for any input, the same as the collection create handler.
        return SMIConst.MethodStatus.NotSupported.getValue();
    }
}
