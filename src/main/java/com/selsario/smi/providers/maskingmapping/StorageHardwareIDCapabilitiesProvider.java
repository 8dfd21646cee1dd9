/*
 * Builds the two capabilities instances for storage hardware IDs, one for iSCSI names and one for
 * FC port WWNs, and turns each into a CIM instance. getInstrumentationData fills each data object
 * with a generated instance ID, a fixed element name, an edit flag, a maximum name length and a
 * regular expression mask, then adds it to the iterator. generateInstance builds an object path
 * keyed only by InstanceID and attaches the remaining four properties. initialize looks up the
 * service beans from the Spring context, and parseInstanceIDType maps an instance ID back to a
 * numeric ID type.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.fc.service.FcService;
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

import org.apache.commons.lang.StringUtils;

/**
 * A StorageHardwareIDCapabilitiesProvider reports the capabilities of the iSCSI and FC StorageHardwareID types.
 *
 */
public class StorageHardwareIDCapabilitiesProvider extends BaseProvider<StorageHardwareIDCapabilitiesData> {

    /**
     * Service beans resolved once in initialize.
     */
    private IscsiService iSCSIService;
    private ClusterService clusterService;
    private FcService fcService;

    /**
     * Runs the base setup first, then resolves each service by bean name; any Throwable, including
     * a failed cast, is logged and rethrown as a CIM other-failure exception against this class's
     * path.
     */
    public void initialize(ProviderHandle handle) throws WBEMException {
        super.initialize(handle);

        try {
            iSCSIService = (IscsiService) SpringApplicationContext.getBean("iscsiService");
            clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
            fcService = (FcService) SpringApplicationContext.getBean("fcService");
        } catch  (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unable to initialize instrumentation, class:%s", getClassName()), th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_StorageHardwareIDCapabilities"), th, "EnumerateInstances", "initialize");
        }
    }

    /**
     * The path keeps the request's scheme, host, port and namespace but uses this provider's class
     * name, and the same key array is reused as the first property so the key and the instance
     * agree; any failure becomes CIM_ERR_FAILED carrying only the message.
     */
    protected CIMInstance generateInstance(CIMObjectPath pOP, StorageHardwareIDCapabilitiesData storage) throws WBEMException {

        String classname = pOP.getObjectName();

        try {
            CIMProperty<?>[] keys = getKeys(storage);
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), mClassName, keys);
            CIMProperty<?>[] props = getProperties(storage, classname, keys);
            return new CIMInstance(op, props);
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }

    /**
     * Emits two entries, iSCSI first and then FC. Each entry has its own try, so a ZebiException
     * in one is logged and the other is still added, while any other Throwable aborts with an
     * other-failure exception; the finally block marks the iterator done whether or not an entry
     * was added.
     */
    protected void getInstrumentationData(CloseableAddableIterator<StorageHardwareIDCapabilitiesData> pIter, String[] propertyList) throws WBEMException {

        try {
            String regExp = "";
            String elementName = "";
            String instanceID = "";
            String elementNameTag = "StorageHardware Enabled Capabilities";
            UnsignedInteger16 idMaxLen = SMIConst.StorageHardwareIDMaxElementLength;
            StorageHardwareIDCapabilitiesData idCaps = new StorageHardwareIDCapabilitiesData(propertyList);

            //collect iscsi information
            try {
                // A fresh data object is created for each entry.
                idCaps = new StorageHardwareIDCapabilitiesData(propertyList);

                // Yields the schema, a colon, the suffix, an underscore and the type, as in
                // "<schema>:<suffix>_<type>", which parseInstanceIDType later splits.
                instanceID = encodeInstanceID(SMIConst.StorageIDType.iSCSIName, elementNameTag);
                idCaps.setInstanceID(instanceID);
                elementName = encodeElementName(SMIConst.StorageIDType.iSCSIName, elementNameTag);
                idCaps.setElementName(elementName);
                // iSCSI names are reported as editable; the FC entry below reports false.
                idCaps.setElementNameEditSupported(true);
                idMaxLen = SMIConst.StorageHardwareIDMaxElementLength;
                idCaps.setMaxElementNameLen(idMaxLen);
                //iqn name, or eui: 16 hexadecimal digits
                regExp = "(iqn\\.\\d\\d\\d\\d-\\d\\d\\..*)|(eui\\.[0-9a-fA-F]{16})";
                // Accepts "iqn." followed by four digits, "-", two digits, "." and anything (e.g.
                // "iqn.1234-56.host"), or "eui." followed by exactly 16 hex digits (e.g.
                // "eui.0123456789ABCDEF").
                idCaps.setElementNameMask(regExp);

                pIter.add(idCaps);
            } catch (ZebiException ex) {
                String msg=String.format("Unexpected error enumerating %s instances. msg:%s",getClassName(),ex.getMessage());
                log(GenericBaseProvider.SMI_LOG_LEVEL.error,msg,ex);
            }

            //collect fc information
            try {
                idCaps = new StorageHardwareIDCapabilitiesData(propertyList);

                instanceID = encodeInstanceID(SMIConst.StorageIDType.PortWWN, elementNameTag);
                idCaps.setInstanceID(instanceID);
                elementName = encodeElementName(SMIConst.StorageIDType.PortWWN, elementNameTag);
                idCaps.setElementName(elementName);
                idCaps.setElementNameEditSupported(false);
                // FC uses its own maximum length constant instead of the iSCSI one.
                idMaxLen = SMIConst.StorageHardwareIDMaxElementLengthFc;
                idCaps.setMaxElementNameLen(idMaxLen);
                //port WWN: 16 hexadecimal digits
                regExp = "([0-9a-fA-F]{16})";
                // Exactly 16 hex digits with no prefix, e.g. "0123456789abcdef".
                idCaps.setElementNameMask(regExp);

                pIter.add(idCaps);
            } catch (ZebiException ex) {
                String msg=String.format("Unexpected error enumerating %s instances. msg:%s",getClassName(),ex.getMessage());
                log(GenericBaseProvider.SMI_LOG_LEVEL.error,msg,ex);
            }
        } catch (Throwable th) {
            // Reached for anything other than a ZebiException inside either entry block.
            log(GenericBaseProvider.SMI_LOG_LEVEL.error,
                    String.format("Unable to talk to instrumentation, %s:getInstrumentationData", getClassName()), th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_StorageHardwareIDCapabilities"), th, "EnumerateInstances", "GetInstrumentationData");
        } finally {
            pIter.done();
        }
    }

    /**
     * The single key is InstanceID as a string; the trailing true marks it as a key property.
     */
    private CIMProperty<?>[] getKeys(StorageHardwareIDCapabilitiesData storage) {

        CIMProperty<?>[] keys = {new CIMProperty("InstanceID", CIMDataType.STRING_T,
                storage.getInstanceID(), true)};

        return keys;
    }

    /**
     * The key comes first, followed by the four capability values with their CIM types, passed as
     * stored with no checks.
     */
    private CIMProperty<?>[] getProperties(StorageHardwareIDCapabilitiesData storage, String pClassname, CIMProperty<?>[] keys) {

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
        return "SELSARIO_StorageHardwareIDCapabilities";
    }


    /**
     * Ignores the ID type and returns the tag unchanged, so both entries carry the element name
     * "StorageHardware Enabled Capabilities".
     */
    private String encodeElementName (SMIConst.StorageIDType idType, String elementNameTag)
    {
        return elementNameTag;
    }

    /**
     * The tag is not part of the result; only the schema, the suffix and the type's string form
     * are.
     */
    private String encodeInstanceID (SMIConst.StorageIDType idType, String elementNameTag)
    {
        return String.format("%s:%s_%s", getClassSchema(), getClassSuffix(), idType.toString());
    }

    /**
     * Returns 0 for null or empty input. Otherwise it splits on every underscore and recognizes
     * only exactly two pieces whose second equals a type's string form; "<schema>:<suffix>_<type>"
     * gives that type's value, while an extra underscore anywhere or an unknown type leaves 0.
     */
    public static UnsignedInteger16 parseInstanceIDType (String instanceID)
    {
        UnsignedInteger16 idType = new UnsignedInteger16(0);
        if (StringUtils.isEmpty(instanceID))
            return idType;

        String idItems[] = instanceID.split("_");
        if (null != idItems && 2 == idItems.length) {
            if (idItems[1].equals(SMIConst.StorageIDType.PortWWN.toString()))
                idType = new UnsignedInteger16(SMIConst.StorageIDType.PortWWN.getValue());
            if (idItems[1].equals(SMIConst.StorageIDType.iSCSIName.toString()))
                idType = new UnsignedInteger16(SMIConst.StorageIDType.iSCSIName.getValue());
        }
        return idType;
    }
}
