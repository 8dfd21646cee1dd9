/*
 * Reports each host group that has a name and a known intended protocol as a
 * SELSARIO_SCSIProtocolController instance, and builds key-only instances for host group and
 * volume events. Enumeration is wrapped in a Runnable and handed to threadedExecTask. That task
 * lists the host groups from the STMF service, turns each into a data object through
 * fillSPCDataObject and adds it to the iterator. generateInstance later turns each data object
 * into a CIM instance whose keys come from getKeys. Both Spring services are looked up in
 * initialize and have to be present before enumeration or indication building uses them.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.notificationSystem.events.datasets.volume.VolumeEventData;
import com.selsario.skywalk.notificationSystem.events.san.host_group.HostGroupEventData;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.library.ViewLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Exposes each host group as a SELSARIO_SCSIProtocolController instance, and maps host group and
 * volume events to those instances for indications.
 */
public class SCSIProtocolControllerProvider extends BaseProvider<SCSIProtocolControllerData>{
    /**
     * Looked up in initialize; used only to resolve the scoping system name for the entire array.
     */
    private ClusterService clusterService;
    /**
     * Looked up in initialize; supplies the host group list and is passed to the view parser for
     * volume events.
     */
    private BaseStmfService baseSTMFService;

    /**
     * Both beans are fetched inside one try block, so if either lookup fails, initialization
     * fails. The error is logged and rethrown as a WBEM failure tagged with this class name.
     */
    @Override
    public void initialize(ProviderHandle handle) throws WBEMException {
        super.initialize(handle);

        try {
            clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
            baseSTMFService = (BaseStmfService) SpringApplicationContext.getBean("baseSTMFService");
        } catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error,
                String.format("Unable to initialize instrumentation, class:%s", getClassName()), th);

            throw GenericOperationErrors.getOtherFailureException(
                new CIMObjectPath(getClassName()), th,
                "EnumerateInstances", "initialize");
        }
    }

    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, SCSIProtocolControllerData scsi) throws WBEMException {
        // Read but not used to build the path; the path below uses mClassName.
        String classname = pOP.getObjectName();

        try {
            CIMProperty<?>[] keys = getKeys(scsi);
            // The new path keeps the request's scheme, host, port and namespace and adds the four
            // key properties.
            CIMObjectPath op = new CIMObjectPath(
                    pOP.getScheme(),
                    pOP.getHost(),
                    pOP.getPort(),
                    pOP.getNamespace(),
                    mClassName,
                    keys);

            // The keys array is passed in so that the instance properties reuse the same key
            // objects as the path.
            CIMProperty<?>[] props = getProperties(scsi, classname, keys);
            return new CIMInstance(op, props);
        } catch (Throwable th) {
            // Any failure, including a runtime exception, becomes CIM_ERR_FAILED carrying only the
            // message text.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }

    @Override
    protected void getInstrumentationData(
            final CloseableAddableIterator<SCSIProtocolControllerData> pIter,
            final String[] pPropertyList) throws WBEMException {

        Runnable r = new Runnable() {
            public void run() {
                getAllViews(pIter, pPropertyList);
            }
        };

        // The iterator is filled from the Runnable rather than inside this method, so errors reach
        // the caller through pIter.setException and not as a thrown exception.
        threadedExecTask(r);
    }

    private void getAllViews(CloseableAddableIterator<SCSIProtocolControllerData> pIter, String[] pPropertyList) {
        try {
            // Every host group is fetched in one call; an empty list leaves the iterator empty but
            // still marked done.
            List<HostGroup> hostGroups = baseSTMFService.listHostGroup();
            populateSPCData(pIter, pPropertyList, hostGroups);
        } catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
            pIter.setException(GenericOperationErrors.getOtherFailureException(new CIMObjectPath(
                    getClassName()), th, "EnumerateInstances", "GetInstrumentationData"));
        } finally {
            // Marks the iterator finished on success and on failure, so a consumer waiting on it
            // is not left blocked.
            pIter.done();
        }
    }

    /**
     * Host groups are added in list order. A ZebiException stops the loop: it is logged and stored
     * on the iterator, and any host groups already added stay in it.
     */
    void populateSPCData(
        CloseableAddableIterator<SCSIProtocolControllerData> pIter,
        final String[] pPropertyList,
        final List<HostGroup> hostGroups)  {

        try {
            for (HostGroup hostGroup: hostGroups) {
                // Unnamed host groups are skipped before the protocol check, because the name
                // becomes the device ID.
                if (null == hostGroup.getHostGroupName()){
                    continue;
                }
                // Skip host groups whose intended protocol is unknown.
                if (hostGroup.getIntendedProtocol().equals("Unknown")) {
                    continue;
                }

                pIter.add(fillSPCDataObject(pPropertyList, hostGroup));
            }
        } catch (ZebiException ex) {
            String msg = String.format("Unexpected error enumerating data in populateSPCData(). msg:%s", ex.getMessage());
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, ex);
            pIter.setException(GenericOperationErrors.getOtherFailureException(new CIMObjectPath(
                    getClassName()), ex, "EnumerateInstances", "populateSPCData"));
        } finally {
            pIter.done();
        }
    }

    /**
     * Every controller is scoped to the whole array, so the system key values are identical for
     * all host groups and only DeviceID tells them apart.
     */
    SCSIProtocolControllerData fillSPCDataObject(final String[] pPropertyList, HostGroup hostGroup) {
        SCSIProtocolControllerData spc = new SCSIProtocolControllerData(pPropertyList);

        spc.setSystemCreationClassName(
                StorageArrayLibrary.getScopingSystemClass(SMIConst.SystemScope.EntireArray));
        spc.setCreationClassName(getClassName());

        spc.setSystemName(StorageArrayLibrary.getScopingSystemName(
            clusterService,
            SMIConst.SystemScope.EntireArray));

        // The host group name serves as device ID, element name and name.
        String id = hostGroup.getHostGroupName();

        spc.setDeviceID(id);
        spc.setElementName(id);
        spc.setName(id);

        return spc;
    }

    /**
     * The fourth constructor argument, true, flags each property as a key. getProperties reads
     * this array by index, so its length and order must stay as listed.
     */
    private CIMProperty<?>[] getKeys(SCSIProtocolControllerData scsi) {

        // Key properties, in order:
        // SystemCreationClassName
        // SystemName
        // CreationClassName
        // DeviceID

        CIMProperty<?>[] keys = new CIMProperty<?>[] {
                new CIMProperty<>("SystemCreationClassName", CIMDataType.STRING_T,
                                      scsi.getSystemCreationClassName(), true),
                new CIMProperty<>("SystemName", CIMDataType.STRING_T, scsi.getSystemName(), true),
                new CIMProperty<>("CreationClassName", CIMDataType.STRING_T,
                                      scsi.getCreationClassName(), true),
                new CIMProperty<>("DeviceID", CIMDataType.STRING_T, scsi.getDeviceID(), true)
            };

        return keys;
    }

    /**
     * Expects the four-element array from getKeys. ElementName and Name are passed false and so
     * are plain, non-key properties. For host group hg1, all three of DeviceID, ElementName and
     * Name carry hg1.
     */
    private CIMProperty<?>[] getProperties(SCSIProtocolControllerData scsi,
        String pClassname, CIMProperty<?>[] keys) {

        // Keys first, then the remaining properties.
        CIMProperty<?>[] props = new CIMProperty<?>[] {
                keys[0], keys[1], keys[2], keys[3],
                new CIMProperty<>("ElementName", CIMDataType.STRING_T, scsi.getElementName(), false),
                new CIMProperty<>("Name", CIMDataType.STRING_T, scsi.getName(), false)
        };

        return props;
    }

    @Override
    protected String getClassName() {
        // Also used as CreationClassName and in the paths attached to errors.
        return "SELSARIO_SCSIProtocolController";
    }

    @Override
    public String[] getSupportedIndicationQueries() {

        // Six queries: creation, deletion and modification, each for CIM_SCSIProtocolController
        // and for its parent class CIM_ProtocolController.
        return new String[] {
            "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_SCSIProtocolController",
            "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_ProtocolController",

            "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_SCSIProtocolController",
            "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_ProtocolController",

            "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_SCSIProtocolController",
            "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_ProtocolController"

        };
    }

    @Override
    public CIMInstance[] constructIndicationInstances(CIMObjectPath objectPath, Object eventData) {

        // Host group and volume events are mapped to the SCSI protocol controller of the host group.
        if (eventData instanceof HostGroupEventData || eventData instanceof VolumeEventData) {
            // There is no requested property list for an indication, so null is passed.
            SCSIProtocolControllerData spc = new SCSIProtocolControllerData(null);

            spc.setSystemCreationClassName(StorageArrayLibrary.getScopingSystemClass(SMIConst.SystemScope.EntireArray));
            spc.setCreationClassName(getClassName());
            spc.setSystemName(
                StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray));
            if (eventData instanceof HostGroupEventData) {
                spc.setDeviceID( ((HostGroupEventData) eventData).getHostGroupName());
            } else {
                // Parse out the device ID of this view.
                String[] strings = ViewLibrary.parseExistingSPCDeviceID(
                    ((VolumeEventData) eventData).getViewString(),
                    baseSTMFService);
                // If the view cannot be parsed, the event falls back to the base class handling,
                // just like any other event type.
                if (strings == null) {
                    return super.constructIndicationInstances(objectPath, eventData);
                }
                spc.setDeviceID(strings[0]);
            }

            CIMProperty<?>[] keys = getKeys(spc);
            CIMObjectPath op = new CIMObjectPath(objectPath.getScheme(),
                objectPath.getHost(), objectPath.getPort(), objectPath.getNamespace(), getClassName(),
                keys);

            // The instance carries only the four key properties; ElementName and Name are left
            // out.
            return new CIMInstance[]{new CIMInstance(op, keys)};
        }
        return super.constructIndicationInstances(objectPath, eventData);
    }
}
