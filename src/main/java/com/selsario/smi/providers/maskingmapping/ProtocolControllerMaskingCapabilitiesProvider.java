/*
 * Publishes one fixed description of the array's masking and mapping capabilities as a CIM
 * instance. getInstrumentationData builds a single data object, names it from the array-wide
 * scoping system name looked up through the cluster service, fills every capability flag and
 * action list with constants, and adds it to the iterator. generateInstance turns such an object
 * into a CIMInstance keyed on InstanceID. initialize has to run before enumeration so that
 * clusterService is set; if the bean lookup fails, the error is only logged and the field stays
 * null.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * The clusterService field below is set only by initialize and is read only when the instance name
 * is built in getInstrumentationData.
 */
public class ProtocolControllerMaskingCapabilitiesProvider extends BaseProvider<ProtocolControllerMaskingCapabilitiesData> {
    //
    // attributes
    //

    private ClusterService clusterService;


    //
    // methods
    //

    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, ProtocolControllerMaskingCapabilitiesData masking)
            throws WBEMException {

        // get classname from base object path
        String classname = pOP.getObjectName();

        // The new object path keeps the scheme, host, port and namespace of the incoming path, but
        // its class name is mClassName rather than the name taken from pOP.
        try {
            // The key array is built once and reused, so the InstanceID property in the object
            // path and the first entry of the property list are the same object.
            CIMProperty<?>[] keys = getKeys(masking);
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(),
                    pOP.getNamespace(), mClassName, keys);

            // getProperties puts keys[0] first, so the instance always carries its key among its
            // properties.
            CIMProperty<?>[] props = getProperties(masking, classname, keys);
            return new CIMInstance(op, props);
        } catch (Throwable th) {
            // Any failure, runtime errors included, is rethrown as CIM_ERR_FAILED that carries
            // only the original message text.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }

    @Override
    protected void getInstrumentationData(CloseableAddableIterator<ProtocolControllerMaskingCapabilitiesData> pIter,
                                          String[] pPropertyList)
            throws WBEMException {

        try {
            // The requested property list is passed to the data object when it is created.
            ProtocolControllerMaskingCapabilitiesData masking = new ProtocolControllerMaskingCapabilitiesData(pPropertyList);

            // The element name joins the class suffix and the scoping system name with an
            // underscore. For example, suffix "Cap" and system "ARRAY1" give "Cap_ARRAY1". This
            // step reads clusterService, so it depends on initialize having stored the bean.
            String   elementName = String.format("%s_%s", getClassSuffix(),
                    StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray));
            // The instance ID prefixes the element name with the class schema and a colon. For
            // example, schema "SELSARIO" gives "SELSARIO:Cap_ARRAY1".
            String   instanceID = String.format("%s:%s", getClassSchema(), elementName);

            masking.setInstanceID(instanceID);
            masking.setElementName(elementName);
            // Only two hardware ID types are advertised as valid: iSCSI names and port WWNs.
            masking.setValidHardwareIdTypes(new int[] {
                    SMIConst.MaskingCapabilitiesValidHardwareTypes.iSCSIName.getValue(),
                    SMIConst.MaskingCapabilitiesValidHardwareTypes.PortWWN.getValue()});
            // A single view is reported as shared by all ports.
            masking.setPortsPerView(SMIConst.MaskingCapabilitiesPortsPerView.AllPortsShareTheSameView.getValue());
            masking.setClientSelectableDeviceNumbers(true);
            masking.setOneHardwareIDPerView(false);
            masking.setPrivilegeDeniedSupported(true);
            masking.setUniqueUnitNumbersPerPort(true);
            masking.setMaximumMapCount(0);
            masking.setSpcAllowsNoLUs(false);
            masking.setSpcAllowsNoTargets(false);
            masking.setSpcAllowsNoInitiators(false);
            masking.setSpcSupportsDefaultViews(true);
            masking.setProtocolControllerSupportsCollections(false);
            // Seven actions are listed as synchronous, including the create and delete of storage
            // hardware IDs and the delete of a protocol controller.
            masking.setSupportedSynchronousActions(new int[]{
                SMIConst.ProtocolControllerMaskingSupportedActions.CreateStorageHardwareID.getValue(),
                SMIConst.ProtocolControllerMaskingSupportedActions.DeleteStorageHardwareID.getValue(),
                SMIConst.ProtocolControllerMaskingSupportedActions.ExposePaths.getValue(),
                SMIConst.ProtocolControllerMaskingSupportedActions.HidePaths.getValue(),
                SMIConst.ProtocolControllerMaskingSupportedActions.ExposeDefaultViews.getValue(),
                SMIConst.ProtocolControllerMaskingSupportedActions.HideDefaultViews.getValue(),
                SMIConst.ProtocolControllerMaskingSupportedActions.DeleteProtocolController.getValue()});
            // The asynchronous list is the four path and default-view actions. They also appear in
            // the synchronous list above, while the hardware ID and controller actions are
            // synchronous only.
            masking.setSupportedAsynchronousActions(new int[]{
                SMIConst.ProtocolControllerMaskingSupportedActions.ExposePaths.getValue(),
                SMIConst.ProtocolControllerMaskingSupportedActions.HidePaths.getValue(),
                SMIConst.ProtocolControllerMaskingSupportedActions.ExposeDefaultViews.getValue(),
                SMIConst.ProtocolControllerMaskingSupportedActions.HideDefaultViews.getValue()});
            masking.setCreateProtocolControllerSupported(false);
            masking.setExposePathsSupported(true);

            // add instance
            pIter.add(masking);
        } catch (Throwable th) {
            // The error is logged with its cause before being rethrown as a generic failure. The
            // failure's object path uses the same class name that getClassName returns.
            String msg = String.format("Fatal error enumerating %s data.", getClassName());
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_ProtocolControllerMaskingCapabilities"),
                    th, "EnumerateInstances", "GetInstrumentationData");
        } finally {
            // done() runs in finally, so the iterator is closed whether or not the single item was
            // added.
            pIter.done();
        }
    }

    /**
     * InstanceID is the only key property; the final true argument marks it as a key.
     */
    private CIMProperty<?>[] getKeys(ProtocolControllerMaskingCapabilitiesData masking) {
        // the key properties
        CIMProperty<?>[] keys = new CIMProperty<?>[] {
                new CIMProperty<String> (
                        "InstanceID",
                        CIMDataType.STRING_T,
                        masking.getInstanceID(),
                        true) // is key
        };

        return keys;
    }

    /**
     * The properties are built in a fixed order, with the key first, and each value is read
     * straight from the data object's getters.
     */
    private CIMProperty<?>[] getProperties(
            ProtocolControllerMaskingCapabilitiesData masking,
            String pClassname,
            CIMProperty<?>[] keys) {
        CIMProperty<?>[] props = new CIMProperty<?>[] {
                // add key
                keys[0],

                // add attribute properties
                new CIMProperty<String> (
                        "ElementName",
                        CIMDataType.STRING_T,
                        masking.getElementName()),
                new CIMProperty (
                        "ValidHardwareIdTypes",
                        CIMDataType.UINT16_ARRAY_T,
                        masking.getValidHardwareIdTypes()),
                new CIMProperty (
                        "PortsPerView",
                        CIMDataType.UINT16_T,
                        masking.getPortsPerView()),
                new CIMProperty<Boolean> (
                        "ClientSelectableDeviceNumbers",
                        CIMDataType.BOOLEAN_T,
                        masking.getClientSelectableDeviceNumbers()),
                new CIMProperty<Boolean> (
                        "OneHardwareIDPerView",
                        CIMDataType.BOOLEAN_T,
                        masking.getOneHardwareIDPerView()),
                new CIMProperty<Boolean> (
                        "PrivilegeDeniedSupported",
                        CIMDataType.BOOLEAN_T,
                        masking.getPrivilegeDeniedSupported()),
                new CIMProperty<Boolean> (
                        "UniqueUnitNumbersPerPort",
                        CIMDataType.BOOLEAN_T,
                        masking.getUniqueUnitNumbersPerPort()),
                new CIMProperty (
                        "MaximumMapCount",
                        CIMDataType.UINT16_T,
                        masking.getMaximumMapCount()),
                new CIMProperty<Boolean> (
                        "SPCAllowsNoLUs",
                        CIMDataType.BOOLEAN_T,
                        masking.getSpcAllowsNoLUs()),
                new CIMProperty<Boolean> (
                        "SPCAllowsNoTargets",
                        CIMDataType.BOOLEAN_T,
                        masking.getSpcAllowsNoTargets()),
                new CIMProperty<Boolean> (
                        "SPCAllowsNoInitiators",
                        CIMDataType.BOOLEAN_T,
                        masking.getSpcAllowsNoInitiators()),
                new CIMProperty<Boolean> (
                        "SPCSupportsDefaultViews",
                        CIMDataType.BOOLEAN_T,
                        masking.getSpcSupportsDefaultViews()),
                new CIMProperty<Boolean> (
                        "ProtocolControllerSupportsCollections",
                        CIMDataType.BOOLEAN_T,
                        masking.getProtocolControllerSupportsCollections()),
                new CIMProperty (
                        "OtherValidHardwareIDTypes",
                        CIMDataType.STRING_ARRAY_T,
                        masking.getOtherValidHardwareIDTypes()),
                new CIMProperty (
                        "SupportedSynchronousActions",
                        CIMDataType.UINT16_ARRAY_T,
                        masking.getSupportedSynchronousActions()),
                new CIMProperty (
                        "SupportedAsynchronousActions",
                        CIMDataType.UINT16_ARRAY_T,
                        masking.getSupportedAsynchronousActions()),
                new CIMProperty<Boolean> (
                        "CreateProtocolControllerSupported",
                        CIMDataType.BOOLEAN_T,
                        masking.getCreateProtocolControllerSupported()),
                new CIMProperty<Boolean> (
                        "ExposePathsSupported",
                        CIMDataType.BOOLEAN_T,
                        masking.getExposePathsSupported())
        };

        return props;
    }


    //
    // overrides
    //

    @Override
    protected String getClassName() {
        // The same literal class name appears in the failure path built during enumeration and in
        // the log messages.
        return "SELSARIO_ProtocolControllerMaskingCapabilities";
    }

    @Override
    public void initialize(ProviderHandle handle) throws WBEMException {
        // The base initialization runs first, before the cluster service lookup.
        super.initialize(handle);

        // The bean is looked up by the name "clusterService". A failure is logged and swallowed,
        // so initialize still returns normally and clusterService keeps its previous value.
        try {
            // get cluster service bean from spring application context
            this.clusterService = (ClusterService)SpringApplicationContext.getBean("clusterService");
        } catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error,
                    String.format("%s: initialize(): Unable to initialize instrumentation",
                            getClassName()),
                    th);
        }
    }
}
