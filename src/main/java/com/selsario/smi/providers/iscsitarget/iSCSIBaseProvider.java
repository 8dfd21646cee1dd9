/*
 * Shared base of the iSCSI providers. initialize fetches the cluster and iSCSI services.
 * getInstrumentationData delegates the filling to each subclass's fillData and then closes the
 * iterator. generateInstance picks the key set from the identity the data carries: InstanceID, set
 * through newArrayData or a subclass's own format, or otherwise the four system keys. Subclasses
 * add properties by overriding getProperties and extending the list that super returns.
 */
package com.selsario.smi.providers.iscsitarget;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Common part of the iSCSI element providers. An element with an InstanceID is keyed by it alone;
 * any other is keyed by its system and name (SystemCreationClassName, SystemName,
 * CreationClassName, Name).
 */
public abstract class iSCSIBaseProvider extends BaseProvider<iSCSIElementData> {

    /**
     * Protected so that subclass fillData methods can read them; both are null until initialize
     * has run.
     */
    protected ClusterService clusterService;
    protected IscsiService iscsiService;

    @Override
    public void initialize(ProviderHandle pHandle) throws WBEMException {
        super.initialize(pHandle);
        try {
            this.clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
            this.iscsiService = (IscsiService) SpringApplicationContext.getBean("iscsiService");
        } catch (Throwable t) {
            // A lookup failure is logged and rethrown as a CIM other-failure exception that names
            // the concrete subclass.
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", t);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), t,
                    "EnumerateInstances", "initialize");
        }
    }

    /**
     * Adds this provider's elements to the iterator.
     */
    protected abstract void fillData(CloseableAddableIterator<iSCSIElementData> pIter, String[] pPropertyList)
            throws Exception;

    /**
     * The properties besides the keys; by default ElementName and Description when set.
     */
    protected List<CIMProperty<?>> getProperties(iSCSIElementData data) {
        // A new list is made on each call so that overrides can append to it; a null ElementName
        // or Description is left out rather than added as a null value.
        List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
        if (null != data.getElementName()) {
            props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, data.getElementName()));
        }
        if (null != data.getDescription()) {
            props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T, data.getDescription()));
        }
        return props;
    }

    /**
     * An element with an InstanceID "&lt;schema&gt;:&lt;class&gt;_&lt;array management name&gt;", one per array.
     */
    protected iSCSIElementData newArrayData(String[] pPropertyList) {
        // With schema S, class SELSARIO_iSCSICapabilities and management name arr1, the InstanceID
        // becomes "S:SELSARIO_iSCSICapabilities_arr1". The ElementName gets the same text.
        iSCSIElementData data = new iSCSIElementData(pPropertyList);
        data.setInstanceID(String.format("%s:%s_%s", getClassSchema(), getClassName(),
                StorageArrayLibrary.getManagementName(clusterService)));
        data.setElementName(data.getInstanceID());
        return data;
    }

    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, iSCSIElementData data) throws WBEMException {
        try {
            CIMProperty<?>[] keys;
            // A non-null InstanceID takes precedence, and any system fields that are also set are
            // then ignored.
            if (null != data.getInstanceID()) {
                keys = new CIMProperty[] {
                        new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, data.getInstanceID(), true) };
            } else {
                // Otherwise all four system keys are used, including any that are null.
                keys = new CIMProperty[] {
                        new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, data.getSystemCreationClassName(), true),
                        new CIMProperty<String>("SystemName", CIMDataType.STRING_T, data.getSystemName(), true),
                        new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, data.getCreationClassName(), true),
                        new CIMProperty<String>("Name", CIMDataType.STRING_T, data.getName(), true) };
            }
            List<CIMProperty<?>> props = getProperties(data);
            // Each key is inserted at index 0, from last to first, so the keys land in front of
            // the other properties in their original order: keys [A,B] and properties [E] give
            // [A,B,E].
            for (int i = keys.length - 1; i >= 0; i--) {
                props.add(0, keys[i]);
            }
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(),
                    mClassName, keys);
            return new CIMInstance(op, props.toArray(new CIMProperty<?>[props.size()]));
        } catch (Throwable t) {
            // Any error while building the instance becomes CIM_ERR_FAILED with the original
            // message.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.getMessage());
        }
    }

    @Override
    protected void getInstrumentationData(CloseableAddableIterator<iSCSIElementData> pIter, String[] pPropertyList)
            throws WBEMException {
        try {
            // Any exception from fillData, checked or not, is logged and rethrown below, and
            // elements already added stay in the iterator.
            fillData(pIter, pPropertyList);
        } catch (Throwable t) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format(
                    "Unexpected error trying to enumerate instances of %s in method getInstrumentationData",
                    getClassName()), t);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), t,
                    "EnumerateInstances", "GetInstrumentationData");
        } finally {
            // done() runs in finally, so the iterator is closed after success and after failure,
            // and fillData implementations leave the closing to this method.
            pIter.done();
        }
    }
}
