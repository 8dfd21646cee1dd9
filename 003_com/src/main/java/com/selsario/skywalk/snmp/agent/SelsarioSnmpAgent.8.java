package com.selsario.skywalk.snmp.agent;

import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.ha.HAEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.ipmi.IPMIEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.network.NetworkEventIF;
import com.selsario.skywalk.notificationSystem.events.network.NetworkEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.peer.PeerEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.san.host_group.HostGroupEventIF;
import com.selsario.skywalk.notificationSystem.events.san.host_group.HostGroupEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.san.iscsi.ISCSIEventIF;
import com.selsario.skywalk.notificationSystem.events.san.iscsi.ISCSIEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.san.target_group.TargetGroupEventIF;
import com.selsario.skywalk.notificationSystem.events.san.target_group.TargetGroupEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.service.ServiceEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.smb.SMBEventTypeIF;
import com.selsario.skywalk.snmp.service.SNMPAccessService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.agent.MOGroup;
import org.snmp4j.smi.VariableBinding;

/**
 * Maps incoming notification events to SNMP notifications and table updates,
 * one handler per event family.
 */
public class SelsarioSnmpAgent implements MOGroup {
    private SNMPAccessService snmpAccessService;
    private SelsarioSnmpAgentNotifications notifications;
    Logger logger = LoggerFactory.getLogger(SelsarioSnmpAgent.class);

    private SnmpNetworkTables networkTable;
    private SnmpSanTables sanTable;
    private SnmpHAResourceTable haResourceTable;

    public enum TABLE_TYPE {
        ALL, DISK, POOL, PROJECT, VOL, SHARE,
        ISCSI_INITIATOR, ISCSI_TARGET,
        FC_INITIATOR, FC_TARGET,
        NIC, NET_LINK_AGGR, NET_IF_GRP,
        VMWARE, HYPERV,
        HA_RES, HOST_GROUP, TARGET_GROUP, NONE
    }

    public enum RECONFIG_TYPE { ADD, DELETE, MODIFY, NONE }

    /**
     * Maps an iSCSI event to the table it changes. Only the six completed create, delete and
     * modify events map to a table; failure, error and unknown events give NONE. The cast throws
     * ClassCastException if the event's type is not an ISCSIEventTypeIF.
     */
    private TABLE_TYPE getISCSIEventTableType(ISCSIEventIF notificationEvent) {
        TABLE_TYPE tableType = TABLE_TYPE.NONE;
        ISCSIEventTypeIF eventType = (ISCSIEventTypeIF)notificationEvent.getEventType();
        switch(eventType) {
            case ISCSI_INITIATOR_CREATE_COMPLETED:
            case ISCSI_INITIATOR_DELETE_COMPLETED:
            case ISCSI_INITIATOR_MODIFIED:
                tableType = TABLE_TYPE.ISCSI_INITIATOR;
                break;
            case ISCSI_TARGET_CREATE_COMPLETED:
            case ISCSI_TARGET_DELETE_COMPLETED:
            case ISCSI_TARGET_MODIFY_COMPLETED:
                tableType = TABLE_TYPE.ISCSI_TARGET;
                break;
            default:
                tableType = TABLE_TYPE.NONE;
                break;
        }
        return tableType;
    }

    /**
     * Sends the notification for the event and, for completed create, delete and modify events,
     * applies the same change to the SAN tables. In every case the notification goes out before
     * the table change, so a table update that throws leaves the notification already sent.
     */
    private RECONFIG_TYPE processISCSIEvent(ISCSIEventIF notificationEvent,
                                            VariableBinding vbs[]) {
        RECONFIG_TYPE reconfigType = RECONFIG_TYPE.NONE;
        ISCSIEventTypeIF eventType = (ISCSIEventTypeIF)notificationEvent.getEventType();
        switch(eventType) {
            case ISCSI_INITIATOR_CREATE_COMPLETED: {
                notifications.iscsiInitiatorCreateCompleted(vbs);
                // The event carries only an identifier. The full initiator is looked up from the
                // iSCSI service, so the row reflects the service state when the event is
                // processed, not when it was raised.
                IscsiInitiator iscsiInitiator =
                    snmpAccessService.iscsiService.getIscsiInitiator(notificationEvent.getEventTarget());
                sanTable.addIscsiInitiatorEntry(iscsiInitiator, "");
                reconfigType = RECONFIG_TYPE.ADD;
            }
                break;
            case ISCSI_INITIATOR_DELETE_COMPLETED:
                notifications.iscsiInitiatorDeleteCompleted(vbs);
                reconfigType = RECONFIG_TYPE.DELETE;
                // Removal is keyed on the event target alone; no service lookup is made.
                sanTable.removeIscsiInitiatorEntry(notificationEvent.getEventTarget());
                break;
            case ISCSI_INITIATOR_MODIFIED:
                notifications.iscsiInitiatorModifyCompleted(vbs);
                reconfigType = RECONFIG_TYPE.MODIFY;
                sanTable.updateIscsiInitiatorEntry(notificationEvent.getEventTarget());
                break;
            case ISCSI_TARGET_CREATE_COMPLETED: {
                notifications.iscsiTargetCreateCompleted(vbs);
                // Same lookup as for initiators: the new target row is built from the iSCSI
                // service's current state for the event target.
                IscsiTarget iscsiTarget =
                    snmpAccessService.iscsiService.getIscsiTarget(notificationEvent.getEventTarget());
                sanTable.addIscsiTargetEntry(iscsiTarget, "");
                reconfigType = RECONFIG_TYPE.ADD;
            }
                break;
            case ISCSI_TARGET_DELETE_COMPLETED:
                notifications.iscsiTargetDeleteCompleted(vbs);
                reconfigType = RECONFIG_TYPE.DELETE;
                sanTable.removeIscsiTargetEntry(notificationEvent.getEventTarget());
                break;
            case ISCSI_TARGET_MODIFY_COMPLETED:
                notifications.iscsiTargetModifyCompleted(vbs);
                reconfigType = RECONFIG_TYPE.MODIFY;
                sanTable.updateIscsiTargetEntry(notificationEvent.getEventTarget());
                break;
            // Failure and error events only send a notification. reconfigType stays NONE because
            // no table row changes.
            case ISCSI_INITIATOR_CREATE_FAILED:
                notifications.iscsiInitiatorCreateFailed(vbs);
                break;
            case ISCSI_TARGET_ERROR:
                notifications.iscsiTargetError(vbs);
                break;
            case ISCSI_TARGET_GROUP_ERROR:
                notifications.iscsiTargetGroupError(vbs);
                break;
            case IMPROPER_ISCSI_TARGET_GROUP:
                notifications.iscsiImproperTargetGroup(vbs);
                break;
            // Unknown types are logged and send no notification, and the method returns NONE.
            default:
                logger.error("default : " +
                             notificationEvent.getEventCategory().getEventCategoryName() + " : " +
                             notificationEvent.getEventDescription());
                break;
        }
        return reconfigType;
    }

    /**
     * Sends the target group notification, then refreshes target rows. ADD and DELETE describe the
     * group change, not a row added to or removed from a target table.
     */
    private RECONFIG_TYPE processTargetGroupEvent(TargetGroupEventIF notificationEvent,
                                                  VariableBinding vbs[]) {
        TargetGroupEventTypeIF eventType =
            (TargetGroupEventTypeIF)notificationEvent.getEventType();
        RECONFIG_TYPE reconfigType = RECONFIG_TYPE.NONE;
        switch (eventType) {
            case TARGET_GROUP_CREATE_COMPLETED:
                notifications.targetGroupCreateCompleted(vbs);
                reconfigType = RECONFIG_TYPE.ADD;
                break;
            case TARGET_GROUP_MEMBER_ADDED:
                notifications.targetGroupMemberAdded(vbs);
                reconfigType = RECONFIG_TYPE.ADD;
                break;
            case TARGET_GROUP_MEMBER_REMOVED:
                notifications.targetGroupMemberRemoved(vbs);
                reconfigType = RECONFIG_TYPE.DELETE;
                break;
            case TARGET_GROUP_DELETE_COMPLETED:
                notifications.targetGroupDeleteCompleted(vbs);
                reconfigType = RECONFIG_TYPE.DELETE;
                break;
            default:
                logger.error("default : " +
                             notificationEvent.getEventCategory().getEventCategoryName() + " : " +
                             notificationEvent.getEventDescription());
                break;
        }
        // This runs after every event, the logged default included, and rewrites every iSCSI and
        // FC target row, not only those in the group named by the event.
        sanTable.updateAllIscsiTargetEntries();
        sanTable.updateAllFcTargetEntries();
        return reconfigType;
    }

    /**
     * Sends the host group notification, then refreshes initiator rows. The returned type
     * describes the group change.
     */
    private RECONFIG_TYPE processHostGroupEvent(HostGroupEventIF notificationEvent,
                                                VariableBinding vbs[]) {
        RECONFIG_TYPE reconfigType = RECONFIG_TYPE.NONE;
        HostGroupEventTypeIF eventType = (HostGroupEventTypeIF)notificationEvent.getEventType();
        switch (eventType) {
            case HOST_GROUP_CREATE_COMPLETED:
                notifications.hostGroupCreateCompleted(vbs);
                reconfigType = RECONFIG_TYPE.ADD;
                break;
            case HOST_GROUP_MEMBER_ADDED:
                notifications.hostGroupMemberAdded(vbs);
                reconfigType = RECONFIG_TYPE.ADD;
                break;
            case HOST_GROUP_MEMBER_REMOVED:
                notifications.hostGroupMemberRemoved(vbs);
                reconfigType = RECONFIG_TYPE.DELETE;
                break;
            case HOST_GROUP_DELETED:
                notifications.hostGroupDeleteCompleted(vbs);
                reconfigType = RECONFIG_TYPE.DELETE;
                break;
            default:
                logger.error("default : " +
                             notificationEvent.getEventCategory().getEventCategoryName() + " : " +
                             notificationEvent.getEventDescription());
                break;
        }
        // This runs after every event, the logged default included, and rewrites every iSCSI and
        // FC initiator row.
        sanTable.updateAllIscsiInitiatorEntries();
        sanTable.updateAllFcInitiatorEntries();
        return reconfigType;
    }

    private RECONFIG_TYPE processAutoSupportEvent(IEventIF notificationEvent,
                                                  VariableBinding vbs[]) {
        return RECONFIG_TYPE.NONE;
    }

    /**
     * IntelliFlash events only send notifications. No table is touched, and the method always
     * returns NONE, even for the logged default.
     */
    private RECONFIG_TYPE processIntelliFlashEvent(IEventIF notificationEvent,
                                                   VariableBinding vbs[]) {
        IntelliFlashEventTypeIF eventType = (IntelliFlashEventTypeIF) notificationEvent.getEventType();
        switch (eventType) {
            case AD_SERVER_TIME_DRIFT:
                notifications.adServerTimeDrift(vbs);
                break;
            case MAINTENANCE_MODE_ENABLED:
                notifications.intelliFlashMaintenanceModeEnabled(vbs);
                break;
            case MAINTENANCE_MODE_DISABLED:
                notifications.intelliFlashMaintenanceModeDisabled(vbs);
                break;
            case DIAGNOSTIC_DATA_UPLOADED:
                notifications.diagnosticDataUploaded(vbs);
                break;
            case DIAGNOSTIC_DATA_UPLOADING_FAILED:
                notifications.diagnosticDataUploadingFailed(vbs);
                break;
            case ALERTS_CLEANUP_COMPLETED:
                notifications.alertsCleanupCompleted(vbs);
                break;
            case DNS_SERVER_UNREACHABLE:
                notifications.dnsServersUnreachable(vbs);
                break;
            case ALL_DNS_SERVER_UNREACHABLE:
                notifications.allDnsServersUnreachable(vbs);
                break;
            case USER_LOGIN_FAILED:
                notifications.userLoginFailed(vbs);
                break;
            case NTP_SERVER_TIME_DRIFT:
                notifications.ntpServerTimeDrift(vbs);
                break;
            case INTELLISHELL_SESSION_STARTED:
                notifications.intellishellSessionStarted(vbs);
                break;
            case INTELLISHELL_SESSION_ENDED:
                notifications.intellishellSessionEnded(vbs);
                break;
            default:
                logger.error("default : {} : {}",
                             notificationEvent.getEventCategory().getEventCategoryName(),
                             notificationEvent.getEventDescription());
                break;
        }
        return RECONFIG_TYPE.NONE;
    }

    /**
     * Peer events only send notifications and always return NONE.
     */
    private RECONFIG_TYPE processPeerEvent(IEventIF notificationEvent,
                                           VariableBinding vbs[]) {
        PeerEventTypeIF eventType = (PeerEventTypeIF) notificationEvent.getEventType();
        switch (eventType) {
            case PEER_NODE_UP:
                notifications.peerNodeUp(vbs);
                break;
            case PEER_NODE_DOWN:
                notifications.peerNodeDown(vbs);
                break;
            case PEER_INTELLI_FLASH_UP:
                notifications.peerNodeSoftwareUp(vbs);
                break;
            case PEER_INTELLI_FLASH_DOWN:
                notifications.peerNodeSoftwareDown(vbs);
                break;
            case PEER_CONTROLLER_TIME_DRIFT:
                notifications.peerNodeTimeDrift(vbs);
                break;
            default:
                logger.error("default : {} : {}",
                             notificationEvent.getEventCategory().getEventCategoryName(),
                             notificationEvent.getEventDescription());
                break;
        }
        return RECONFIG_TYPE.NONE;
    }

    /**
     * HA events change the HA resource table. Takeover and takeback report MODIFY, additions ADD,
     * removals DELETE, and anything else NONE.
     */
    private RECONFIG_TYPE processHAEvent(IEventIF notificationEvent,
                                         VariableBinding vbs[]) {
        HAEventTypeIF eventType = (HAEventTypeIF)notificationEvent.getEventType();
        RECONFIG_TYPE reconfigType = RECONFIG_TYPE.NONE;
        switch (eventType) {
            // Takeback and takeover rewrite every HA resource row rather than a single one.
            case HA_RESOURCE_GROUP_TAKE_BACK_COMPLETED:
                notifications.haResourceGroupTakeBackCompleted(vbs);
                reconfigType = RECONFIG_TYPE.MODIFY;
                haResourceTable.updateHaResourceEntries();
                break;
            case HA_RESOURCE_GROUP_TAKE_OVER_COMPLETED:
                notifications.haResourceGroupTakeOverCompleted(vbs);
                reconfigType = RECONFIG_TYPE.MODIFY;
                haResourceTable.updateHaResourceEntries();
                break;
            // Adding or removing an HA resource sends no notification here. It changes one HA row
            // keyed by the event target and also refreshes every interface group row in the
            // network table.
            case HA_RESOURCE_ADDED:
                reconfigType = RECONFIG_TYPE.ADD;
                haResourceTable.addHaResourceEntry(notificationEvent.getEventTarget());
                networkTable.refreshInterfaceGroupEntries();
                break;
            case HA_RESOURCE_DELETED:
                reconfigType = RECONFIG_TYPE.DELETE;
                haResourceTable.removeHaResourceEntry(notificationEvent.getEventTarget());
                networkTable.refreshInterfaceGroupEntries();
                break;
            default:
                logger.error("default : {} : {}",
                             notificationEvent.getEventCategory().getEventCategoryName(),
                             notificationEvent.getEventDescription());
                break;
        }
        return reconfigType;
    }

    /**
     * SMB events only send notifications and always return NONE.
     */
    private RECONFIG_TYPE processSMBEvent(IEventIF notificationEvent,
                                          VariableBinding vbs[]) {
        SMBEventTypeIF eventType = (SMBEventTypeIF)notificationEvent.getEventType();
        switch (eventType) {
            case SMB_SOCKET_FAILURE:
                notifications.smbSocketFailure(vbs);
                break;
            case NETBIOS_SOCKET_FAILURE:
                notifications.netbiosSocketFailure(vbs);
                break;
            default:
                logger.error("default : {} : {}",
                             notificationEvent.getEventCategory().getEventCategoryName(),
                             notificationEvent.getEventDescription());
                break;
        }
        return RECONFIG_TYPE.NONE;
    }

    /**
     * IPMI events only send notifications and always return NONE.
     */
    private RECONFIG_TYPE processIPMIEvent(IEventIF notificationEvent,
                                           VariableBinding vbs[]) {
        IPMIEventTypeIF eventType = (IPMIEventTypeIF)notificationEvent.getEventType();
        switch (eventType) {
            case IPMI_THRESHOLD:
                notifications.ipmiThreshold(vbs);
                break;
            case IPMI_POWER_SUPPLY:
                notifications.ipmiPowerSupply(vbs);
                break;
            case IPMI_MEMORY:
                notifications.ipmiMemory(vbs);
                break;
            case IPMI_CRITICAL_INTERRUPT:
                notifications.ipmiCriticalInterrupt(vbs);
                break;
            case IPMI_TEMPERATURE:
                notifications.ipmiTemperature(vbs);
                break;
            case IPMI_VOLTAGE:
                notifications.ipmiVoltage(vbs);
                break;
            case IPMI_CURRENT:
                notifications.ipmiCurrent(vbs);
                break;
            case IPMI_FAN:
                notifications.ipmiFan(vbs);
                break;
            default:
                logger.error("default : {} : {}",
                             notificationEvent.getEventCategory().getEventCategoryName(),
                             notificationEvent.getEventDescription());
                break;
        }
        return RECONFIG_TYPE.NONE;
    }

    /**
     * Sends the network notification and refreshes the matching network table rows. Keep these
     * cases aligned with getNetworkTableType, which picks the table from the same event types.
     */
    private RECONFIG_TYPE processNetworkEvent(NetworkEventIF notificationEvent,
                                              VariableBinding vbs[]) {
        NetworkEventTypeIF eventType = (NetworkEventTypeIF)notificationEvent.getEventType();
        // MODIFY is the starting value, so every handled case that does not set ADD or DELETE
        // returns MODIFY. Only the default branch resets it to NONE.
        RECONFIG_TYPE reconfigType = RECONFIG_TYPE.MODIFY;
        switch(eventType) {
            // Link and cluster interconnect state changes rewrite all NIC rows.
            case NETWORK_LINK_UP:
                notifications.networkInterfaceUp(vbs);
                networkTable.updateNicEntries();
                break;
            case NETWORK_LINK_DOWN:
                notifications.networkInterfaceDown(vbs);
                networkTable.updateNicEntries();
                break;
            // Every IPMP event, including group create and delete, fully refreshes the interface
            // group rows; none of them adds or removes a single row, so they all report MODIFY.
            case NETWORK_IPMP_GROUP_UP:
                notifications.networkIpmpGroupUp(vbs);
                networkTable.refreshInterfaceGroupEntries();
                break;
            case NETWORK_IPMP_GROUP_DOWN:
                notifications.networkIpmpGroupDown(vbs);
                networkTable.refreshInterfaceGroupEntries();
                break;
            case NETWORK_IPMP_MEMBER_INTERFACE_ADD:
                notifications.networkIpmpMemberInterfaceAdded(vbs);
                networkTable.refreshInterfaceGroupEntries();
                break;
            case NETWORK_IPMP_MEMBER_INTERFACE_REMOVE:
                notifications.networkIpmpMemberInterfaceRemoved(vbs);
                networkTable.refreshInterfaceGroupEntries();
                break;
            case NETWORK_IPMP_MEMBER_LINK_AGGR_ADD:
                notifications.networkIpmpMemberLinkAggregateAdded(vbs);
                networkTable.refreshInterfaceGroupEntries();
                break;
            case NETWORK_IPMP_MEMBER_LINK_AGGR_REMOVE:
                notifications.networkIpmpMemberLinkAggregateRemoved(vbs);
                networkTable.refreshInterfaceGroupEntries();
                break;
            case NETWORK_IPMP_GROUP_MODIFIED:
                notifications.networkIpmpGroupModified(vbs);
                networkTable.refreshInterfaceGroupEntries();
                break;
            // Link aggregate create and delete change one row keyed by the event target and report
            // ADD or DELETE. Modify rewrites every link aggregate row and keeps MODIFY.
            case NETWORK_LINK_AGGREGATE_CREATED:
                notifications.networkLinkAggregateCreated(vbs);
                networkTable.addLinkAggrEntry(notificationEvent.getEventTarget());
                reconfigType = RECONFIG_TYPE.ADD;
                break;
            case NETWORK_LINK_AGGREGATE_DELETED:
                notifications.networkLinkAggregateDeleted(vbs);
                networkTable.removeLinkAggrEntry(notificationEvent.getEventTarget());
                reconfigType = RECONFIG_TYPE.DELETE;
                break;
            case NETWORK_LINK_AGGREGATE_MODIFIED:
                notifications.networkLinkAggregateModified(vbs);
                networkTable.updateLinkAggrEntries();
                break;
            case CLUSTER_INTERCONNECT_UP:
                notifications.clusterInterconnectUp(vbs);
                networkTable.updateNicEntries();
                break;
            case CLUSTER_INTERCONNECT_DOWN:
                notifications.clusterInterconnectDown(vbs);
                networkTable.updateNicEntries();
                break;
            case NETWORK_IPMP_GROUP_CREATED:
                notifications.networkIpmpGroupCreated(vbs);
                networkTable.refreshInterfaceGroupEntries();
                break;
            case NETWORK_IPMP_GROUP_DELETED:
                notifications.networkIpmpGroupDeleted(vbs);
                networkTable.refreshInterfaceGroupEntries();
                break;
            default:
                logger.error("default : {} : {}",
                             notificationEvent.getEventCategory().getEventCategoryName(),
                             notificationEvent.getEventDescription());
                reconfigType = RECONFIG_TYPE.NONE;
                break;
        }
        return reconfigType;
    }

    /**
     * Maps a network event to the table it changes, following the same grouping as
     * processNetworkEvent.
     */
    private TABLE_TYPE getNetworkTableType(NetworkEventIF notificationEvent) {
        NetworkEventTypeIF eventType = (NetworkEventTypeIF)notificationEvent.getEventType();
        // NIC is also the result for unrecognized event types, after they are logged. This differs
        // from the iSCSI mapping, which returns NONE for unknown events.
        TABLE_TYPE tableType = TABLE_TYPE.NIC;
        switch(eventType) {
            case NETWORK_LINK_UP:
            case NETWORK_LINK_DOWN:
            case CLUSTER_INTERCONNECT_UP:
            case CLUSTER_INTERCONNECT_DOWN:
                tableType = TABLE_TYPE.NIC;
                break;
            case NETWORK_IPMP_GROUP_UP:
            case NETWORK_IPMP_GROUP_DOWN:
            case NETWORK_IPMP_MEMBER_INTERFACE_ADD:
            case NETWORK_IPMP_MEMBER_INTERFACE_REMOVE:
            case NETWORK_IPMP_MEMBER_LINK_AGGR_ADD:
            case NETWORK_IPMP_MEMBER_LINK_AGGR_REMOVE:
            case NETWORK_IPMP_GROUP_MODIFIED:
            case NETWORK_IPMP_GROUP_CREATED:
            case NETWORK_IPMP_GROUP_DELETED:
                tableType = TABLE_TYPE.NET_IF_GRP;
                break;
            case NETWORK_LINK_AGGREGATE_CREATED:
            case NETWORK_LINK_AGGREGATE_DELETED:
            case NETWORK_LINK_AGGREGATE_MODIFIED:
                tableType = TABLE_TYPE.NET_LINK_AGGR;
                break;
            default:
                logger.error("default : {} : {}",
                             notificationEvent.getEventCategory().getEventCategoryName(),
                             notificationEvent.getEventDescription());
                break;
        }
        return tableType;
    }

    /**
     * Service start and stop events for SNMP and SMI-S only send notifications and always return
     * NONE.
     */
    private RECONFIG_TYPE processServiceEvent(IEventIF notificationEvent,
                                              VariableBinding vbs[]) {
        ServiceEventTypeIF eventType = (ServiceEventTypeIF)notificationEvent.getEventType();
        switch (eventType) {
            case SNMP_SERVICE_STARTED:
                notifications.snmpServiceStarted(vbs);
                break;
            case SNMP_SERVICE_START_FAILED:
                notifications.snmpServiceStartFailed(vbs);
                break;
            case SNMP_SERVICE_STOPPED:
                notifications.snmpServiceStopped(vbs);
                break;
            case SNMP_SERVICE_STOP_FAILED:
                notifications.snmpServiceStopFailed(vbs);
                break;
            case SMIS_SERVICE_STARTED:
                notifications.smisServiceStarted(vbs);
                break;
            case SMIS_SERVICE_START_FAILED:
                notifications.smisServiceStartFailed(vbs);
                break;
            case SMIS_SERVICE_STOPPED:
                notifications.smisServiceStopped(vbs);
                break;
            case SMIS_SERVICE_STOP_FAILED:
                notifications.smisServiceStopFailed(vbs);
                break;
            default:
                logger.error("default : {} : {}",
                             notificationEvent.getEventCategory().getEventCategoryName(),
                             notificationEvent.getEventDescription());
                break;
        }
        return RECONFIG_TYPE.NONE;
    }
}
