/*
 * Exposes the initiators the array knows about as CIM hardware-ID instances keyed only by
 * InstanceID. It also answers host-group membership checks and builds indication instances for
 * them. initialize looks up the iSCSI, cluster, STMF and FC services once, and every later method
 * depends on those fields being set. getInstrumentationData fills one data object per iSCSI
 * initiator and then one per unique FC remote port, adding each to the iterator. generateInstance
 * turns a data object into a CIMInstance through getKeys and getProperties.
 * getStorageHardwareInstanceID and constructIndicationInstances build InstanceID with the same
 * format.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.notificationSystem.events.san.fc.FCEventData;
import com.selsario.skywalk.notificationSystem.events.san.host_group.HostGroupEventData;
import com.selsario.skywalk.notificationSystem.events.san.iscsi.ISCSIEventData;
import com.selsario.skywalk.project.dto.BaseInitiator;
import com.selsario.smi.library.StorageArrayLibrary;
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
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Publishes one SELSARIO_StorageHardwareID instance for each iSCSI initiator and for each entry in
 * the FC remote port list. Each instance is keyed only by InstanceID.
 */
public class StorageHardwareIDProvider extends BaseProvider<StorageHardwareIDData> {

    // Service Objects
    private IscsiService iSCSIService;
    /**
     * These service fields are assigned only in initialize and stay null until it has run.
     */
    private ClusterService clusterService;
    private BaseStmfService baseStmfService;
    private FcService fcService;

    /**
     * The base initialize runs first, then each service is resolved by bean name. Any Throwable,
     * such as a missing bean or a failed cast, is logged and rethrown, so initialization ends with
     * an error rather than returning normally.
     */
    @Override
    public void initialize(ProviderHandle handle) throws WBEMException {
        super.initialize(handle);

        try {
            iSCSIService =
                (IscsiService) SpringApplicationContext.getBean("iscsiService");
            clusterService =
                (ClusterService) SpringApplicationContext.getBean("clusterService");
            baseStmfService =
                (BaseStmfService) SpringApplicationContext.getBean("baseSTMFService");
            fcService =
                (FcService) SpringApplicationContext.getBean("fcService");
        } catch (Throwable th) {
            // capture any other exceptions and smash into
            // 'kernal other' error
            log(GenericBaseProvider.SMI_LOG_LEVEL.error,
                String.format("Unable to initialize instrumentation, class:%s", getClassName()),
                th);
            // The failure is reported against an object path naming this class, tagged with
            // EnumerateInstances and initialize as the operation and step.
            throw GenericOperationErrors.getOtherFailureException(new
                CIMObjectPath("SELSARIO_StorageHardwareID"), th,
                "EnumerateInstances", "initialize");
        }
    }

    /**
     * generateInstance
     *
     * @param pOP
     * @param storage
     *
     * @return CIMInstance
     *
     * @throws WBEMException
     */
    @Override
    protected CIMInstance generateInstance(final CIMObjectPath pOP,
                                           final StorageHardwareIDData storage)
        throws WBEMException {
        // our summary says what the class name is, it is important
        // to keep these getting populated otherwise the WBEM client
        // will have issues determining what you are returning
        String classname = pOP.getObjectName();

        // pOP supplies scheme, host, port and namespace, but the class name in the new path comes
        // from mClassName. pOP's object name is only handed on to getProperties.
        try {
            // get our keys
            CIMProperty<?>[] keys = getKeys(storage);

            // build our object path
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(),
                                                 pOP.getHost(),
                                                 pOP.getPort(),
                                                 pOP.getNamespace(),
                                                 mClassName,
                                                 keys);

            // build properties
            CIMProperty<?>[] props = getProperties(storage, classname, keys);
            return new CIMInstance(op, props);
        } catch (Throwable th) {
            // Any Throwable while building keys, path or properties is reported as CIM_ERR_FAILED
            // carrying only its message; the original exception is not attached.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }

    /**
     * create instance
     *
     * @param ci
     *
     * @throws WBEMException
     */
    @Override
    public CIMObjectPath createInstance(CIMInstance ci) throws WBEMException {
        return super.createInstance(ci);
    }

    /**
     * get instrumentation data
     *
     * @param pIter
     * @param pPropertyList
     *
     * @throws WBEMException
     */
    @Override
    protected void getInstrumentationData(final CloseableAddableIterator<StorageHardwareIDData> pIter,
                                          final String[] pPropertyList) throws WBEMException {
        // A ZebiException for one initiator only drops that initiator: it is logged and the loop
        // moves to the next one. Any other Throwable, including a failure to fetch either list,
        // aborts enumeration with a CIM other-failure error. iSCSI entries already added stay in
        // the iterator when that happens.
        try {
            List<IscsiInitiator> iscsiInitiatorList = iSCSIService.getIscsiInitiatorList();
            //Entire Skywalk;.
            String scopingName = StorageArrayLibrary.getScopingSystemName(clusterService,
                                                                          SMIConst.SystemScope.EntireArray);
            // loop through
            for (IscsiInitiator iscsiInitiator : iscsiInitiatorList) {
                // loop through..
                try {
                    // The scoping name is computed once at entire-array scope and reused for every
                    // initiator of both kinds.
                    StorageHardwareIDData storage = new StorageHardwareIDData(pPropertyList);
                    storage.setInstanceID(getStorageHardwareInstanceID(scopingName, iscsiInitiator));
                    // StorageID is the initiator name exactly as reported, and IDType marks it as
                    // an iSCSI name.
                    storage.setStorageID(iscsiInitiator.getInitiatorName());
                    storage.setIdType(new UnsignedInteger16(SMIConst.StorageIDType.iSCSIName.getValue()));
                    pIter.add(storage);
                } catch (ZebiException ex) {
                    // log and continue with the next initiator
                    String msg = String.format("Unexpected error enumerating %s "
                                               + "instances. msg:%s",
                                               getClassName(),
                                               ex.getMessage());
                    log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, ex);
                }
            }

            // FC entries are appended only after all iSCSI entries have been added, and they come
            // from the unique remote-port list.
            List<FcRemoteHbaPort> fcInitiatorList = fcService.getFcRemotePortUniqueList();
            for (FcRemoteHbaPort fcInitiator : fcInitiatorList) {
                // loop through..
                try {
                    StorageHardwareIDData storage = new StorageHardwareIDData(pPropertyList);
                    // InstanceID is built from the initiator name, while StorageID below is built
                    // from the port WWN, so the two values can differ for the same port.
                    storage.setInstanceID(getStorageHardwareInstanceID(scopingName, fcInitiator));
                    // WWNs are upper-cased so StorageID has one case whatever the FC service
                    // returns; iSCSI names above are passed through unchanged.
                    storage.setStorageID(fcInitiator.getPortWWN().toUpperCase());
                    storage.setIdType(new UnsignedInteger16(SMIConst.StorageIDType.PortWWN.getValue()));
                    pIter.add(storage);
                } catch (ZebiException ex) {
                    // log and continue with the next initiator
                    String msg = String.format("Unexpected error enumerating %s "
                                               + "instances. msg:%s",
                                               getClassName(),
                                               ex.getMessage());
                    // The finally block below calls done() on success and on failure alike.
                    log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, ex);
                }
            }
        } catch (Throwable th) {
            // capture any other exceptions and smash into
            // 'kernal other' error
            log(GenericBaseProvider.SMI_LOG_LEVEL.error,
                String.format("Unable to talk to instrumentation, %s:getInstrumentationData",
                              getClassName()),
                th);
            throw GenericOperationErrors.getOtherFailureException(new
                CIMObjectPath("SELSARIO_StorageHardwareID"), th,
                "EnumerateInstances", "GetInstrumentationData");
        } finally {
            // release our iterator
            pIter.done();
        }
    }

    /**
     * Formats InstanceID as schema, ':', suffix, '_', initiator name. For example, schema A,
     * suffix B and initiator name host1 give "A:B_host1". constructIndicationInstances repeats
     * this format inline, so a change here must be made there too.
     */
    public String getStorageHardwareInstanceID(String scopingName, BaseInitiator initiator) {
        return String.format("%s:%s_%s", getClassSchema(), getClassSuffix(),
            initiator.getInitiatorName());
    }

    /**
     * InstanceID is the only key, marked as a key by the trailing true. getProperties reuses this
     * same array element as its first property.
     */
    private CIMProperty<?>[] getKeys(StorageHardwareIDData storage) {
        CIMProperty<?>[] keys = {
                                    new CIMProperty<String>("InstanceID",
                                                            CIMDataType.STRING_T,
                                                            storage.getInstanceID(),
                                                            true)
                                };

        return keys;
    }

    /**
     * build properties
     *
     * @param storage
     * @param pClassname
     *
     * @return CIMProperty<?>[]
     */
    private CIMProperty<?>[] getProperties(StorageHardwareIDData storage,
                                           String pClassname,
                                           CIMProperty<?>[] keys) {
        // keys must hold at least one element, because keys[0] is placed first so the key also
        // appears among the properties. The order is then StorageID, then IDType.
        CIMProperty<?>[] props = {
                                     keys[0], new CIMProperty<String>("StorageID",
                                                                      CIMDataType.STRING_T,
                                                                      storage.getStorageID()),
                                     new CIMProperty<UnsignedInteger16>("IDType",
                                                                        CIMDataType.UINT16_T,
                                                                        storage.getIdType()),
                                 };
        return props;
    }

    /**
     * This name is also used in log messages and as the class of indication object paths.
     */
    @Override
    protected String getClassName() {
        return "SELSARIO_StorageHardwareID";
    }

    /**
     * Used to compare storage ID to a HostGroup.  Since storage ID is processed as part of Host
     * Masking it is part of a new module.
     * 
     * @param groupNameIn
     * @param storageID
     * @return true if the storage ID is a member of the host group
     */
    public boolean isStorageIdInGroup(String groupNameIn, String storageID) {
        // Compares storageID case-insensitively with each member of the group and stops at the
        // first match. For example, "IQN.HOST1" matches the member "iqn.host1". If fetching the
        // member list fails, the error is logged and the method returns false, so a caller sees
        // the same result as for a non-member.
        boolean found = false;

        // A null storageID with a non-empty member list raises a NullPointerException, which the
        // outer catch logs; the method then returns false.
        try {
            // Get List of Hosts in the HostGroup
            List<String> iscsiInitiatorList = baseStmfService.listHostGroupMember(groupNameIn);

            for (String iscsiInitiator : iscsiInitiatorList) {
                try {
                    if (storageID.equalsIgnoreCase(iscsiInitiator)) {
                        found = true;
                        break;
                    }
                } catch (ZebiException ex) {
                    // log and continue with the next member
                    String msg = String.format("Unexpected error enumerating %s "
                                               + "instances. msg:%s",
                                               getClassName(),
                                               ex.getMessage());
                    log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, ex);
                }
            }

        } catch (Throwable th) {
            // capture any other exceptions and smash into
            // 'kernal other' error
            log(GenericBaseProvider.SMI_LOG_LEVEL.error,
                String.format("Unable to talk to instrumentation, %s:getInstrumentationData",
                              getClassName()),
                th);
        }

        return found;
    }

    /**
     * Only creation and deletion indications are declared for this class; no modification query is
     * listed.
     */
    @Override
    public String[] getSupportedIndicationQueries() {
        return new String[] {
                                "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA "
                                + "CIM_StorageHardwareID",
                                "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA "
                                + "CIM_StorageHardwareID"
                            };
    }

    /**
     * The identifying name is chosen by event type. iSCSI and FC events use the initiator name,
     * and host-group events use the host name. Each is formatted as in
     * getStorageHardwareInstanceID. Any other event type is passed to the base class.
     */
    @Override
    public CIMInstance[] constructIndicationInstances(CIMObjectPath objectPath,
                                                      Object eventData) {
        StorageHardwareIDData storage = null;
        if (eventData instanceof ISCSIEventData) {
            storage = new StorageHardwareIDData(null);
            storage.setInstanceID(String.format("%s:%s_%s", getClassSchema(),
                                                getClassSuffix(),
                                                ((ISCSIEventData) eventData).getInitiatorData()
                                                        .getInitiatorName()));
        } else if (eventData instanceof FCEventData) {
            storage = new StorageHardwareIDData(null);
            storage.setInstanceID(String.format("%s:%s_%s", getClassSchema(),
                                                getClassSuffix(),
                                                ((FCEventData) eventData).getInitiatorData()
                                                        .getInitiatorName()));
        } else if (eventData instanceof HostGroupEventData) {
            storage = new StorageHardwareIDData(null);
            storage.setInstanceID(String.format("%s:%s_%s", getClassSchema(), getClassSuffix(),
                                                ((HostGroupEventData) eventData).getHostName()));
        }
        // storage stays null only when the event type matched none of the three branches above.
        if (storage != null) {
            CIMProperty<?>[] keys = getKeys(storage);

            // build our object path
            CIMObjectPath op = new CIMObjectPath(
                                                    objectPath.getScheme(),
                                                    objectPath.getHost(),
                                                    objectPath.getPort(),
                                                    objectPath.getNamespace(),
                                                    getClassName(),
                                                    keys);
            // The keys array doubles as the property list, so the indication's instance carries
            // InstanceID only, with no StorageID or IDType.
            return new CIMInstance[] {
                                         new CIMInstance(op, keys)
                                     };
        } else {
            return super.constructIndicationInstances(objectPath, eventData);
        }
    }
}
