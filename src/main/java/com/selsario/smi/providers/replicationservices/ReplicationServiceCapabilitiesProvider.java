package com.selsario.smi.providers.replicationservices;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.library.StorageVolumeLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Selsario SMI Mass Provider for ReplicationServiceCapabilities.
 * <p>
 * This implementation does not support any of the replication methods defined in the SNIA provider, it is
 * actually just providing info on what replication capabilities are available.
 */
public class ReplicationServiceCapabilitiesProvider extends BaseProvider<ReplicationServiceCapabilitiesData> {
    private ClusterService clusterService;

    @Override
    public void initialize(ProviderHandle handle) throws WBEMException {
        // Base initialization runs first; if it throws, the exception propagates and the bean
        // lookup never happens.
        super.initialize(handle);
        try {
            // If this lookup throws, the error is only logged and initialize still completes,
            // leaving clusterService null for every later enumeration.
            clusterService = (ClusterService)SpringApplicationContext.getBean("clusterService");
        }
        catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Initialize(): Unable to initialize instrumentation", th);
        }
    }
    /**
     * Assembles the CIM instance for the supplied ReplicationServiceCapabilitiesData instance
     */
    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, ReplicationServiceCapabilitiesData capsData)
            throws WBEMException {
        String classname = pOP.getObjectName();

        try {
            CIMProperty<?>[] keys = getKeys(capsData);

            // Scheme, host, port and namespace come from the request path, but the class name
            // comes from mClassName rather than from pOP.
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), mClassName,
                    keys);

            CIMProperty<?>[] props = getProperties(capsData, classname, keys);
            return new CIMInstance(op, props);
        }
        catch (Throwable th) {
            // Every failure, including a WBEMException, is rewrapped as CIM_ERR_FAILED carrying
            // only the message text, so callers see neither the original code nor its type.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }

    /**
     * Retrieves the ReplicationServiceCapabilities data and adds it to the iterator used by the BaseProvider to
     * return instances.
     */
    @Override
    protected void getInstrumentationData(CloseableAddableIterator<ReplicationServiceCapabilitiesData> pIter, String[] pPropertyList)
            throws WBEMException {
        try {
            ReplicationServiceCapabilitiesData capsData = new ReplicationServiceCapabilitiesData(pPropertyList);
            
            // For example, with a class suffix "X" and a management name "array01", ElementName is
            // "X_array01" and InstanceID is the class schema, a colon, then "X_array01".
            String elementName = String.format("%s_%s", getClassSuffix(), StorageArrayLibrary.getManagementName(clusterService)); 
            String instanceID = String.format("%s:%s", getClassSchema(), elementName);
            capsData.setInstanceID(instanceID);
            capsData.setElementName(elementName);
            
            // Clone types are always reported, and the snapshot types are added only when this
            // flag is set, giving four entries instead of two.
            if (StorageVolumeLibrary.isIncludeSnapshotCapabilities()) {
                capsData.setSupportedReplicationTypes(new int[] {
                        SMIConst.SupportedReplicationTypes.SynchronousSnapshotLocal.getValue(), 
                        SMIConst.SupportedReplicationTypes.AsynchronousSnapshotLocal.getValue(), 
                        SMIConst.SupportedReplicationTypes.SynchronousCloneLocal.getValue(), 
                        SMIConst.SupportedReplicationTypes.AsynchronousCloneLocal.getValue() });                
            }
            else {
                capsData.setSupportedReplicationTypes(new int[] {
                        SMIConst.SupportedReplicationTypes.SynchronousCloneLocal.getValue(), 
                        SMIConst.SupportedReplicationTypes.AsynchronousCloneLocal.getValue() });                
            }

            capsData.setSupportedStorageObjects(
                    new int[] {
                            SMIConst.SupportedStorageObjects.StorageVolume.getValue(),
                            SMIConst.SupportedStorageObjects.LogicalDisk.getValue() });
            // The same single action is reported for both the asynchronous and synchronous lists.
            capsData.setSupportedAsynchronousActions(new int[] { SMIConst.SupportedReplicationActions.CreateElementReplica.getValue() });
            capsData.setSupportedSynchronousActions(new int[] { SMIConst.SupportedReplicationActions.CreateElementReplica.getValue() });

            // Enumeration always yields exactly one instance, built from the cluster's management
            // name.
            pIter.add(capsData);
        }
        catch (Throwable th) {
            String msg = String.format("Fatal error enumerating %s data.", getClassName());
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, th);
            // The path uses a fixed class name that matches getClassName.
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_ReplicationServiceCapabilities"), th,
                    "EnumerateInstances", "GetInstrumentationData");
        }
        finally {
            // Runs on success and on failure, so the iterator is always marked finished, including
            // when the catch block rethrows.
            pIter.done();
        }
    }

    /**
     * Returns the key properties of the instance.
     */
    private CIMProperty<?>[] getKeys(ReplicationServiceCapabilitiesData capsData) {
        // InstanceID is the only key; the final true marks it as a key property, and getProperties
        // relies on it sitting at index 0.
        CIMProperty<?>[] keys = new CIMProperty<?>[] {
                new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, capsData.getInstanceID(), true),
        };

        return keys;
    }

    /**
     * Returns the key and non-key properties for the given instance data.
     */
    private CIMProperty<?>[] getProperties(ReplicationServiceCapabilitiesData capsData, String pClassname, CIMProperty<?>[] keys) {
        // The key property object is reused, so the instance carries the same InstanceID value as
        // its object path.
        CIMProperty<?>[] props = new CIMProperty<?>[] {
                keys[0], /** InstanceID **/
                new CIMProperty<String>("ElementName", CIMDataType.STRING_T, capsData.getElementName()),
                new CIMProperty<Object>("SupportedReplicationTypes", CIMDataType.UINT16_ARRAY_T, capsData.getSupportedReplicationTypes()),
                new CIMProperty<Object>("SupportedStorageObjects", CIMDataType.UINT16_ARRAY_T, capsData.getSupportedStorageObjects()),
                new CIMProperty<Object>("SupportedAsynchronousActions", CIMDataType.UINT16_ARRAY_T, capsData.getSupportedAsynchronousActions()),
                new CIMProperty<Object>("SupportedSynchronousActions", CIMDataType.UINT16_ARRAY_T, capsData.getSupportedSynchronousActions()),
        };

        return props;
    }


    /**
     * Return the features supported by the ReplicationService
     *
     * @param opReplicationCapProvider - ReplicationServiceCapabilitiesProvider
     * @param methodName               - method name
     * @param inArgs                   - input arguments for the invocation
     * @param outArgs                  - in/out arguments for the invocation
     * @return Object
     */
    private Object getSupportedFeatures(CIMObjectPath opReplicationCapProvider, String methodName, CIMArgument<?>[] inArgs,
                                        CIMArgument<?>[] outArgs) throws WBEMException {
        UnsignedInteger16[] features = {};

        // Assumes the caller passes an outArgs array with at least one slot. An empty array
        // reports no features while still returning CompletedOK.
        outArgs[0] = new CIMArgument<Object>("Features", CIMDataType.UINT16_ARRAY_T, features);

        return new UnsignedInteger32(SMIConst.MethodStatus.CompletedOK.getValue());
    }

    /**
     * The GetSupportedGroupFeatures method can be used to determine the replication GroupFeatures that
     * are supported by this Provider. This operation is only defined for the case where Group is the ElementType
     * in the StorageReplicationCapabilities (that is, one or more elements associated with this
     * ReplicationServiceCapabilities indicate that Group is a supported ElementType.
     *
     * @param opReplicationCapProvider - ReplicationServiceCapabilitiesProvider
     * @param methodName               - method name
     * @param inArgs                   - input arguments for the invocation
     * @param outArgs                  - in/out arguments for the invocation
     * @return Object
     */

    private Object getSupportedGroupFeatures(CIMObjectPath opReplicationCapProvider, String methodName,
                                CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) {
        UnsignedInteger16[] groupFeatures = {};

        outArgs[0] = new CIMArgument<Object>("GroupFeatures", CIMDataType.UINT16_ARRAY_T, groupFeatures);

        return new UnsignedInteger32(SMIConst.MethodStatus.CompletedOK.getValue());
    }

    /**
     * The GetSupportedGroupOperations method can be used to determine the replication GroupOperations that
     * are supported by this Provider. This operation is only defined for the case where Group is the ElementType
     * in the StorageReplicationCapabilities (that is, one or more elements associated with this
     * ReplicationServiceCapabilities indicate that Group is a supported ElementType.
     *
     * @param opReplicationCapProvider - ReplicationServiceCapabilitiesProvider
     * @param methodName               - method name
     * @param inArgs                   - input arguments for the invocation
     * @param outArgs                  - in/out arguments for the invocation
     * @return Object
     */

    private Object getSupportedGroupOperations(CIMObjectPath opReplicationCapProvider, String methodName,
                                CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) {
        UnsignedInteger16[] supportedGroupOperations = {};
        Boolean[] updatesSynchronizedPath = {};
        Boolean[] requiresForce = {};
        UnsignedInteger16[] serviceControlling = {};

        // Needs at least four outArgs slots. The four arrays are parallel and all empty, so no
        // group operations are reported.
        outArgs[0] = new CIMArgument<Object>("SupportedGroupOperations", CIMDataType.UINT16_ARRAY_T, supportedGroupOperations);
        outArgs[1] = new CIMArgument<Object>("UpdatesSynchronizedPath", CIMDataType.BOOLEAN_ARRAY_T, updatesSynchronizedPath);
        outArgs[2] = new CIMArgument<Object>("RequiresForce", CIMDataType.BOOLEAN_ARRAY_T, requiresForce);
        outArgs[3] = new CIMArgument<Object>("ServiceControlling", CIMDataType.UINT16_ARRAY_T, serviceControlling);

        return new UnsignedInteger32(SMIConst.MethodStatus.CompletedOK.getValue());
    }


    /**
     * The GetSupportedOperations method can be used to determine the replication Operations that are supported by this
     * Provider. This operation is only defined for the case where Element is the ElementType in the
     * StorageReplicationCapabilities (that is, one or more elements associated with this
     * ReplicationServiceCapabilities indicate that Element is a supported ElementType).
     *
     * @param opReplicationCapProvider - ReplicationServiceCapabilitiesProvider
     * @param methodName               - method name
     * @param inArgs                   - input arguments for the invocation
     * @param outArgs                  - in/out arguments for the invocation
     * @return Object
     */

    private Object getSupportedOperations(CIMObjectPath opReplicationCapProvider, String methodName, CIMArgument<?>[] inArgs,
                                          CIMArgument<?>[] outArgs) {
        UnsignedInteger16[] supportedOperations = {};
        Boolean[] updatesSynchronizedPath = {};
        Boolean[] requiresForce = {};
        UnsignedInteger16[] serviceControlling = {};

        // Same four-slot layout as the group variant, and likewise reports no operations.
        outArgs[0] = new CIMArgument<Object>("SupportedOperations", CIMDataType.UINT16_ARRAY_T, supportedOperations);
        outArgs[1] = new CIMArgument<Object>("UpdatesSynchronizedPath", CIMDataType.BOOLEAN_ARRAY_T, updatesSynchronizedPath);
        outArgs[2] = new CIMArgument<Object>("RequiresForce", CIMDataType.BOOLEAN_ARRAY_T, requiresForce);
        outArgs[3] = new CIMArgument<Object>("ServiceControlling", CIMDataType.UINT16_ARRAY_T, serviceControlling);

        return new UnsignedInteger32(SMIConst.MethodStatus.CompletedOK.getValue());
    }

    /**
     * The GetSupportedReplicationSettingDataDateTime method can be used to determine the form of replication
     * GetSupportedReplicationSettingDataDateTime that is supported by this Provider.
     *
     * @param opReplicationCapProvider - ReplicationServiceCapabilitiesProvider
     * @param methodName               - method name
     * @param inArgs                   - input arguments for the invocation
     * @param outArgs                  - in/out arguments for the invocation
     * @return Object
     */

    private Object getSupportedReplicationSettingDataDatetime(CIMObjectPath opReplicationCapProvider, String methodName, CIMArgument<?>[] inArgs,
                                           CIMArgument<?>[] outArgs) {
        // A single indicator entry paired with an empty SupportedValues array; both slots are
        // always filled.
        UnsignedInteger16[] supportedValuesIndicator = { new UnsignedInteger16(2) };
        CIMDateTime[] supportedValues = {};

        outArgs[0] = new CIMArgument<Object>("SupportedValuesIndicator", CIMDataType.UINT16_ARRAY_T, supportedValuesIndicator);
        outArgs[1] = new CIMArgument<Object>("SupportedValues", CIMDataType.DATETIME_ARRAY_T, supportedValues);
        return new UnsignedInteger32(SMIConst.MethodStatus.CompletedOK.getValue());
    }

    /**
     * Routes a specific method call to implementing code.
     */
    @Override
    public Object invokeMethod(CIMObjectPath opReplicationCapProvider, String methodName, CIMArgument<?>[] inArgs,
                               CIMArgument<?>[] outArgs) throws WBEMException {
        // Names are matched exactly and case-sensitively; any name not listed falls through to the
        // base class.
        try {
            // GetSupportedFeatures()
            if ("GetSupportedFeatures".equals(methodName)) {
                return getSupportedFeatures(opReplicationCapProvider, methodName, inArgs, outArgs);
            }

            // GetSupportedGroupFeatures()
            if ("GetSupportedGroupFeatures".equals(methodName)) {
                return getSupportedGroupFeatures(opReplicationCapProvider, methodName, inArgs, outArgs);
            }

            // GetSupportedGroupOperations()
            if ("GetSupportedGroupOperations".equals(methodName)) {
                return getSupportedGroupOperations(opReplicationCapProvider, methodName, inArgs, outArgs);
            }

            // getSupportedOperations()
            if ("GetSupportedOperations".equals(methodName)) {
                return getSupportedOperations(opReplicationCapProvider, methodName, inArgs, outArgs);
            }

            // getSupportedReplicationSettingDataDatetime()
            if ("GetSupportedReplicationSettingDataDateTime".equals(methodName)) {
                return getSupportedReplicationSettingDataDatetime(opReplicationCapProvider, methodName, inArgs, outArgs);
            }
            
            return super.invokeMethod(opReplicationCapProvider, methodName, inArgs, outArgs);
        }
        catch (Throwable th) {
            String msg = String.format("Unexpected error processing replication method: %s", methodName);
            WBEMException wbemEx;
            // An existing WBEMException is passed through unchanged so its error code survives;
            // any other throwable is wrapped as an other-failure error naming the method.
            if (th instanceof WBEMException) {
                wbemEx = (WBEMException)th;
            }
            else {
                wbemEx = GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_ReplicationServiceCapabilities"), th, msg,
                        methodName);
            }

            // Traced here because the exception is rethrown and not logged anywhere else in this
            // method.
            traceWbemException("invoke method ReplicationServiceCapabilities failed", wbemEx);

            throw wbemEx;

        }
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_ReplicationServiceCapabilities";
    }
}
