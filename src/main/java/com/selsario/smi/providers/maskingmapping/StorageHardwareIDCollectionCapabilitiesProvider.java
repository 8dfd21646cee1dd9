/*
 * Builds the two capabilities instances for storage hardware ID collections, one iSCSI and one FC,
 * and converts them into CIM instances. getInstrumentationData fills both data objects inside a
 * single try, adds them to the iterator in order and marks the iterator done in its finally block.
 * generateInstance keys each instance by InstanceID and attaches the element name, edit flag,
 * maximum length and name mask. initialize resolves the iSCSI and cluster service beans, and
 * parseInstanceIDType reads the ID type back from the suffix of an instance ID.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.iscsi.service.IscsiService;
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
 * A StorageHardwareIDCollectionCapabilitiesProvider reports the capabilities of the iSCSI and FC StorageHardwareID collections.
 *
 */
public class StorageHardwareIDCollectionCapabilitiesProvider extends BaseProvider<StorageHardwareIDCollectionCapabilitiesData> {

    private IscsiService iSCSIService;
    private ClusterService clusterService;

    /**
     * Base setup runs first; a failed bean lookup or cast is logged and rethrown as a CIM
     * other-failure exception against this class's path.
     */
    public void initialize(ProviderHandle handle) throws WBEMException {
        super.initialize(handle);

        try {
            iSCSIService = (IscsiService) SpringApplicationContext.getBean("iscsiService");
            clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
        }catch(Throwable th){
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unable to initialize instrumentation, class:%s", getClassName()), th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_StorageHardwareIDCollectionCapabilities"),th,"EnumerateInstances","initialize");
        }
    }

    /**
     * The object path uses the request's location with this provider's class name and the
     * InstanceID key; any failure is rethrown as CIM_ERR_FAILED with only its message.
     */
    protected CIMInstance generateInstance(CIMObjectPath pOP, StorageHardwareIDCollectionCapabilitiesData storage) throws WBEMException {

        String classname = pOP.getObjectName();

        try {
            CIMProperty<?>[] keys = getKeys(storage);
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), mClassName, keys);
            CIMProperty<?>[] props = getProperties(storage, classname, keys);
            return new CIMInstance(op, props);
        }catch(Throwable e){
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.getMessage());
        }
    }

    /**
     * One try covers both entries. A ZebiException is only logged and the method returns normally
     * with whatever entries were already added, while any other Throwable is logged and rethrown;
     * in every case the iterator is marked done.
     */
    protected void getInstrumentationData(CloseableAddableIterator<StorageHardwareIDCollectionCapabilitiesData> pIter, String[] pPropertyList) throws WBEMException {
        try {
            String regExp = "";
            String instanceId = "";
            String elementName = "";
            String elementNameTag = "StorageHardware Enabled Capabilities";
            UnsignedInteger16 idMaxLen = SMIConst.StorageHardwareIDMaxElementLength;
            StorageHardwareIDCollectionCapabilitiesData capIdCollection = new StorageHardwareIDCollectionCapabilitiesData(pPropertyList);

            // Gives "<type>_StorageHardware Enabled Capabilities", so the iSCSI and FC entries get
            // different element names.
            elementName = encodeElementName(SMIConst.StorageIDType.iSCSIName, elementNameTag);
            // Yields "<schema>:<suffix>_<type>"; the tag is not used.
            instanceId = encodeInstanceId(SMIConst.StorageIDType.iSCSIName, elementNameTag);
            capIdCollection.setInstanceID(instanceId);
            capIdCollection.setElementName(elementName);
            capIdCollection.setElementNameEditSupported(true);
            capIdCollection.setMaxElementNameLen(SMIConst.StorageHardwareIDMaxElementLength);
            //iqn name, or eui: 16 hexadecimal digits
            regExp = "(iqn\\.\\d\\d\\d\\d-\\d\\d\\..*)|(eui\\.[0-9a-fA-F]{16})";
            // Accepts "iqn." plus four digits, "-", two digits, "." and anything (e.g.
            // "iqn.1234-56.host"), or "eui." plus exactly 16 hex digits.
            capIdCollection.setElementNameMask(regExp);

            pIter.add(capIdCollection);

            // A fresh data object is used for the FC entry.
            capIdCollection = new StorageHardwareIDCollectionCapabilitiesData(pPropertyList);

            elementName = encodeElementName(SMIConst.StorageIDType.PortWWN, elementNameTag);
            instanceId = encodeInstanceId(SMIConst.StorageIDType.PortWWN, elementNameTag);
            capIdCollection.setInstanceID(instanceId);
            capIdCollection.setElementName(elementName);
            // FC names are reported as not editable and use the FC length constant.
            capIdCollection.setElementNameEditSupported(false);
            idMaxLen = SMIConst.StorageHardwareIDMaxElementLengthFc;
            capIdCollection.setMaxElementNameLen(idMaxLen);
            //FC
            regExp = "([0-9a-fA-F]{16})";
            // Exactly 16 hex digits with no prefix, e.g. "0123456789abcdef".
            capIdCollection.setElementNameMask(regExp);

            pIter.add(capIdCollection);
        }catch(ZebiException ex){
            // The error is logged and not rethrown, so the caller receives a shorter enumeration
            // instead of an error.
            String msg=String.format("Unexpected error enumerating %s instances. msg:%s",getClassName(),ex.getMessage());
            log(GenericBaseProvider.SMI_LOG_LEVEL.error,msg,ex);
        }catch(Throwable th){
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unable to talk to instrumentation, %s:getInstrumentationData", getClassName()), th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_StorageHardwareIDCollectionCapabilities"),th, "EnumerateInstances","GetInstrumentationData");
        }finally{
            // Runs on the success, logged and rethrown paths alike.
            pIter.done();
        }
    }

    /**
     * The single key is InstanceID as a string, flagged as a key by the trailing true.
     */
    private CIMProperty<?>[] getKeys(StorageHardwareIDCollectionCapabilitiesData storage){

        CIMProperty<?>[] keys = { new CIMProperty("InstanceID", CIMDataType.STRING_T, storage.getInstanceID(), true)};

        return keys;
    }

    /**
     * The key is placed first, followed by the four capability values with their CIM types.
     */
    private CIMProperty<?>[] getProperties(StorageHardwareIDCollectionCapabilitiesData storage, String pClassname, CIMProperty<?>[] keys) {

        CIMProperty<?>[] props = {
                keys[0],
                new CIMProperty("ElementName", CIMDataType.STRING_T, storage.getElementName()),
                new CIMProperty("ElementNameEditSupported", CIMDataType.BOOLEAN_T, storage.getElementNameEditSupported()),
                new CIMProperty("MaxElementNameLen", CIMDataType.UINT16_T, storage.getMaxElementNameLen()),
                new CIMProperty("ElementNameMask", CIMDataType.STRING_T, storage.getElementNameMask()),
        };

        return props;
    }

    @Override
    protected String getClassName() {
        // Also used in log messages, and matches the class name used in the failure object paths.
        return "SELSARIO_StorageHardwareIDCollectionCapabilities";
    }


    /**
     * Joins the type and the tag with an underscore, e.g. "<type>_StorageHardware Enabled
     * Capabilities".
     */
    private String encodeElementName (SMIConst.StorageIDType idType, String elementNameTag)
    {
        return String.format("%s_%s", idType.toString(), elementNameTag);
    }


    private String encodeInstanceId (SMIConst.StorageIDType idType, String elementNameTag)
    {
        // The schema and suffix are joined by a colon, and the type follows an underscore;
        // parseInstanceIDType relies on that last underscore.
        return String.format("%s:%s_%s", getClassSchema(), getClassSuffix(), idType.toString());
    }


    /**
     * Starts from the iSCSI value, so an ID that does not split into exactly two pieces on
     * underscores, or whose second piece matches neither type, reads as iSCSI. Expects a non-null
     * ID, because split is called without an empty check.
     */
    public static UnsignedInteger16 parseInstanceIDType (String instanceId)
    {
        UnsignedInteger16 idTypeNum = new UnsignedInteger16(SMIConst.StorageIDType.iSCSIName.getValue());
        String []components = instanceId.split("_");
        if (null != components && 2 == components.length) {
            if (SMIConst.StorageIDType.iSCSIName.toString().equals(components[1]))
                idTypeNum = new UnsignedInteger16(SMIConst.StorageIDType.iSCSIName.getValue());
            if (SMIConst.StorageIDType.PortWWN.toString().equals(components[1]))
                idTypeNum = new UnsignedInteger16(SMIConst.StorageIDType.PortWWN.ordinal());
        }
        return idTypeNum;
    }

}
