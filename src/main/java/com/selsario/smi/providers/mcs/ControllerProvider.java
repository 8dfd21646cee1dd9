/*
 * Reports the storage controllers as CIM instances keyed by CreationClassName and Name, where Name
 * is the node's host address. getInstrumentationData tries the local node first. It tries the peer
 * only when isClusteredNode finds HA supported and the peer in cluster or pre-cluster boot mode.
 * fillControllerData sets the key values and ElementName, then adds the status and the host and
 * chassis identity. generateInstance later turns each filled object into a CIMInstance through
 * getKeys and getProperties. The services are looked up once in initialize.
 */
package com.selsario.smi.providers.mcs;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.dto.ClusterMode;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.maintenance.dto.Appliance;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import java.rmi.ConnectException;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import org.apache.commons.lang.StringUtils;

/**
 * Enumerates SELSARIO_Controller. The local node is always attempted. The peer is attempted only
 * when its cluster mode is cluster or pre-cluster.
 */
public class ControllerProvider extends BaseProvider<ControllerData> {

    // Service Objects
    private ClusterService clusterService;
    private HAService haService;
    private SystemInfoService systemInfoService;

    @Override
    public void initialize(ProviderHandle handle) throws WBEMException {
        super.initialize(handle);

        // Any Throwable during bean lookup is logged and rethrown as a CIM other-failure error, so
        // initialization stops instead of returning normally.
        try {
            clusterService =
                (ClusterService) SpringApplicationContext.getBean("clusterService");
            haService =
                (HAService) SpringApplicationContext.getBean("haService");
            systemInfoService =
                (SystemInfoService) SpringApplicationContext.getBean("systemInfoService");
        } catch (Throwable th) {
            // capture any other exceptions and smash into
            // 'kernal other' error
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. "
                                     + "ControllerProvider, initialize ", th);
            throw GenericOperationErrors.getOtherFailureException(
                new CIMObjectPath("SELSARIO_Controller"), th,
                "EnumerateInstances", "initialize");
        }
    }

    @Override
    protected CIMInstance generateInstance(
        final CIMObjectPath pOP,
        final ControllerData ctlData)
        throws WBEMException {

        String classname = pOP.getObjectName();
        // The class name in the path comes from mClassName; pOP contributes only scheme, host,
        // port and namespace. Any failure becomes CIM_ERR_FAILED carrying just its message.
        try {
            // Key Properties
            CIMProperty<?>[] keys = getKeys(ctlData);

            // Object Path
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(),
                                                 pOP.getPort(), pOP.getNamespace(),
                                                 mClassName, keys);
            // Properties
            CIMProperty<?>[] props = getProperties(ctlData, classname, keys);
            return new CIMInstance(op, props);
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_Controller";
    }

    /**
     * Health and operational status are fixed OK values, not read from the node. OperationalStatus
     * takes the enum constant's ordinal, so reordering that enum changes the reported number;
     * HealthState uses the constant's getValue.
     */
    private void getControllerlStatus(final ControllerData ctlData) {
        // Controller Health
        ctlData.setHealthState(SMIConst.HealthState.OK.getValue());

        // Controller OperationalStatus
        ctlData.setOperationalStatus(new int[] {
                                                   SMIConst.OperationalStatus.OK.ordinal()
                                               });
    }

    /**
     * OtherIdentifyingInfo is host name, chassis id and chassis model, in that order.
     * IdentifyingDescription names the same three fields in the same order, so changing one means
     * changing the other. Dedicated is also built from enum ordinals.
     */
    private void setOtherIdentity(final ControllerData ctlData, final boolean local) 
            throws ConnectException {
        String hostName = "";
        if (local) {
            hostName = clusterService.getLocalHostName();
        } else {
            hostName = clusterService.getPeerHostName();
        }
        // Other IdentifyingInfo
        Appliance node = haService.getApplianceInfo(local);
        ctlData.setOtherIdentifyingInfo(new String[] {
                                                        hostName,
                                                        node.getChassisId(),
                                                        node.getChassisModel()
                                                     });
        ctlData.setIdentifyingDescription("host name; chassis id; chassis model");
        // Dedicated
        ctlData.setDedicated(new int[] {
                                           SMIConst.Dedicated.Storage.ordinal(),
                                           SMIConst.Dedicated.BlockServer.ordinal()
                                       });
    }

    /**
     * Returns false without asking the HA service when HA is not supported. Otherwise only
     * BOOT_AS_CLUSTER and BOOT_AS_PRECLUSTER count as clustered. Any Throwable from these calls is
     * logged and yields false, so the caller skips the peer instead of failing.
     */
    private boolean isClusteredNode(boolean localNode) throws ConnectException {
        boolean clustered = false;
        try {
            //First do a quick check to see if HA/Clustering is supported
            //If it is not supported we don't advertise HA/Clustering capabilities.
            if (clusterService.haSupported() == false) {
                return clustered;
            }

            ClusterMode clusterMode = ClusterMode.fromCode(
                haService.getClusterMode(localNode));
            switch (clusterMode) {
                case BOOT_AS_CLUSTER:
                case BOOT_AS_PRECLUSTER:
                    clustered = true;
                    break;
                default:
                    break;
            }
        } catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error,
                String.format("Failed to determine cluster mode for :%b",
                              localNode), th);
        }
        return clustered;
    }

    /**
     * The scope and host address both follow the local flag. A null or empty address throws
     * ZebiException before any field is set; getInstrumentationData logs it and skips that node.
     */
    private void fillControllerData(final ControllerData ctlData,
            final boolean local) throws ConnectException {

        String hostAddress = "";
        String elementName = "";
        SMIConst.SystemScope scope = SMIConst.SystemScope.LocalController;
        if (local) {
            scope = SMIConst.SystemScope.LocalController;
            hostAddress = clusterService.getLocalHostAddress();
        } else {
            scope = SMIConst.SystemScope.PeerController;
            hostAddress = clusterService.getPeerHostAddress();
        }
        if (StringUtils.isEmpty(hostAddress)) {
            throw new ZebiException(
                String.format("Instrumentation found host address is empty."
                              + "class: %s",
                              getClassName()));
        }
        // Key Properties
        ctlData.setCreationClassName(getClassName());
        // Name holds the host address, which is why NameFormat is "IP". With CreationClassName it
        // forms the key, so the local and peer instances are told apart only by their addresses.
        ctlData.setName(hostAddress);
        ctlData.setNameFormat("IP");
        // Properties
        elementName = StorageArrayLibrary.getScopingSystemName(clusterService, scope);
        ctlData.setElementName(elementName);

        // The status and identity are added after the key values are set. setOtherIdentity may
        // throw ConnectException, which is not caught in this method.
        getControllerlStatus(ctlData);
        setOtherIdentity(ctlData, local);
    }


    /**
     * The local and peer nodes sit in separate inner try blocks, so a ZebiException on the local
     * node still lets the peer be tried. Anything other than ZebiException reaches the outer catch
     * and aborts enumeration with a CIM other-failure error, possibly after the local instance was
     * already added. done() runs in finally on every path.
     */
    @Override
    protected void getInstrumentationData(
        final CloseableAddableIterator<ControllerData>
        pIter,
        final String[] pPropertyList)
        throws WBEMException {
        try {
            //Begin Local Node
            try {
                ControllerData ctlDataLocal = new ControllerData(pPropertyList);

                fillControllerData(ctlDataLocal, HAService.LOCAL_NODE);
                pIter.add(ctlDataLocal);
            } catch (ZebiException ex) {
                // failed to instrument this mcsHost.
                log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Failed to instrument mcs node local", ex);
            }

            // First lets figure out if this node is clustered
            // if it is clustered, then lets try to instrument peer.
            try {
                // The peer is filled and added only when it reports a clustered boot mode;
                // otherwise just the local instance is returned.
                if (isClusteredNode(HAService.PEER_NODE)) {
                    ControllerData ctlDataPeer = new ControllerData(pPropertyList);
                    fillControllerData(ctlDataPeer, HAService.PEER_NODE);
                    pIter.add(ctlDataPeer);
                }
            } catch (ZebiException ex) {
                // failed to instrument this mcsHost.
                log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format(
                    "Failed to instrument mcs host '"
                    + clusterService.getPeerHostName()) + "'", ex);
            }
        } catch (Throwable th) {
            // capture any other exceptions and smash into
            // 'kernal other' error
            log(GenericBaseProvider.SMI_LOG_LEVEL.error,
                "Unable to talk to instrumentation", th);
            throw GenericOperationErrors.getOtherFailureException(
                new CIMObjectPath("SELSARIO_Controller"), th,
                "EnumerateInstances", "GetInstrumentationData");
        } finally {
            // release our iterator
            pIter.done();
        }
    }

    /**
     * CreationClassName is taken from mClassName, not from ctlData's own field. Name is the host
     * address set in fillControllerData.
     */
    private CIMProperty<?>[] getKeys(final ControllerData ctlData) {
        CIMProperty<?>[] keys = {
                                    new CIMProperty<String>("CreationClassName",
                                        CIMDataType.STRING_T,
                                        mClassName, true),
                                    new CIMProperty<String>("Name",
                                        CIMDataType.STRING_T,
                                        ctlData.getName(), true)
                                };
        return keys;
    }

    /**
     * build properties
     *
     * @param ctlData
     * @param pClassname
     *
     * @return CIMProperty<?>[]
     */
    private CIMProperty<?>[] getProperties(final ControllerData ctlData,
                                           final String pClassname,
                                           final CIMProperty<?>[] keys) {
        // The two keys come first, followed by the other properties read straight from ctlData, so
        // any field never set is sent as a null value.
        CIMProperty<?>[] props = {
                                     keys[0], keys[1],
                                     new CIMProperty<String>("ElementName",
                                                             CIMDataType.STRING_T,
                                                             ctlData.getElementName()),
                                     new CIMProperty<UnsignedInteger16[]>("OperationalStatus",
                                             CIMDataType.UINT16_ARRAY_T,
                                             ctlData.getOperationalStatus()),
                                     new CIMProperty<String>("NameFormat",
                                                             CIMDataType.STRING_T,
                                                             ctlData.getNameFormat()),
                                     new CIMProperty<UnsignedInteger16>("HealthState",
                                                                        CIMDataType.UINT16_T,
                                                                        ctlData.getHealthState()),
                                     new CIMProperty<String[]>("OtherIdentifyingInfo",
                                                               CIMDataType.STRING_ARRAY_T,
                                                               ctlData.getOtherIdentifyingInfo()),
                                     new CIMProperty<String>("IdentifyingDescriptions",
                                                             CIMDataType.STRING_T,
                                                             ctlData.getIdentifyingDescription()),
                                     new CIMProperty<UnsignedInteger16[]>("Dedicated",
                                             CIMDataType.UINT16_ARRAY_T,
                                             ctlData.getDedicated())
                                 };
        return props;
    }
}
