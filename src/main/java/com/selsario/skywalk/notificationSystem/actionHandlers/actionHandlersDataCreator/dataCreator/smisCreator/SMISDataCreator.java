/*
 * Turns one notification event into a bundle of SMIS action handler DTOs that describe which
 * indications to raise for it. createHandlerDto fills a shared SMISActionHandlersDto by calling
 * three builders in a fixed order: service event, then instance, then alert. Each builder checks
 * the event's category and type. When it recognises the pair, it appends its DTO to the shared
 * bundle and returns it; otherwise it returns null. The host group membership path appends a
 * second DTO as well. The builders' return values are not used; only what they append reaches the
 * caller. Any exception thrown by a builder discards the whole bundle.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.smisCreator;

import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.DataCreator;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.SMISActionHandlerDto;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.SMISActionHandlersDto;
import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.ProjectEventCategoryIF;
import com.selsario.skywalk.notificationSystem.events.datasets.project.ProjectEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.datasets.share.ShareEventCategoryIF;
import com.selsario.skywalk.notificationSystem.events.datasets.share.ShareEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.datasets.volume.VolumeEventCategoryIF;
import com.selsario.skywalk.notificationSystem.events.datasets.volume.VolumeEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.volume.VolumeEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.disk.DiskEventCategoryIF;
import com.selsario.skywalk.notificationSystem.events.disk.DiskEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.ha.HAEventCategoryIF;
import com.selsario.skywalk.notificationSystem.events.ha.HAEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.network.NetworkEventCategoryIF;
import com.selsario.skywalk.notificationSystem.events.network.NetworkEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventCategoryIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventDataIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.san.fc.FCEventCategoryIF;
import com.selsario.skywalk.notificationSystem.events.san.fc.FCEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.san.host_group.HostGroupEventCategoryIF;
import com.selsario.skywalk.notificationSystem.events.san.host_group.HostGroupEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.san.iscsi.ISCSIEventCategoryIF;
import com.selsario.skywalk.notificationSystem.events.san.iscsi.ISCSIEventTypeIF;
import com.selsario.smi.library.IndicationLibrary;
import com.selsario.smi.library.SMIConst;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class SMISDataCreator implements DataCreator {
    /**
     * Used for error and debug output. Nothing in this class assigns it, so it must be set before
     * createHandlerDto runs; otherwise the error path itself fails.
     */
    @Logging
    protected Logger logger;


    /**
     * Gets its result by letting the three builders append to one bundle. An event that no builder
     * recognises yields an empty bundle, not null. Example: POOL_CREATED gives two entries in this
     * order: a Process service event on CIM_ComputerSystem, then an InstanceCreation indication on
     * CIM_StoragePool. No alert is added.
     */
    @Override
    public SMISActionHandlersDto createHandlerDto(IEventIF notificationEvent) {
        SMISActionHandlersDto actionHandlers;
        try {
            actionHandlers = new SMISActionHandlersDto();
            // The order of these three calls decides the order of handlers in the bundle. A
            // failure in a later call also drops the handlers the earlier calls already appended,
            // because the whole bundle is replaced with null below.
            createEventActionHandler(actionHandlers, notificationEvent);
            createInstanceActionHandler(actionHandlers, notificationEvent);
            createAlertActionHandler(actionHandlers, notificationEvent);

        } catch (Exception e) {
            logger.error("Error in creating SMIS event Data.", e);
            // Callers get null only when an exception was thrown. A bundle with no handlers means
            // the event simply needs no SMIS indication.
            actionHandlers = null;
        }
        return actionHandlers;
    }

    /**
     * Maps the event to one SMIEventType reconfigure value. Any reconfigure value produces a
     * service event DTO that is appended to actionHandlers. Events that are not
     * NotificationEventIF are skipped.
     */
    private SMISActionHandlerDto createEventActionHandler(SMISActionHandlersDto actionHandlers, IEventIF notificationEvent) {
        // Created before the type check, but it is only appended when a reconfigure type is found.
        SMISActionHandlerDto smisActionHandlerDto = new SMISActionHandlerDto();
        if (!(notificationEvent instanceof NotificationEventIF)) {
            return null;
        }
        NotificationEventIF notifyEvent = (NotificationEventIF) notificationEvent;


        // Each branch below casts getEventType to the enum that matches the category. If the
        // category and type disagree, the cast throws ClassCastException, which createHandlerDto
        // catches and turns into a null bundle.
        IEventCategoryIF eventCategory = notificationEvent.getEventCategory();
        ArrayList<IndicationLibrary.InstanceIndicationClass> instanceIndicationClasses = new ArrayList<IndicationLibrary.InstanceIndicationClass>();
        ArrayList<String> eventTargets = new ArrayList<String>();
        // Stays UNKNOWN unless the final switch reaches a reconfigure case.
        IndicationLibrary.TypeOfIndication typeOfIndication = IndicationLibrary.TypeOfIndication.UNKNOWN;
        String eventTarget = notificationEvent.getEventTarget();
        // Sentinel value: any category or type not listed in the branches below leaves it
        // unchanged, and the final switch then discards the DTO.
        IndicationLibrary.SMIEventType eventType = IndicationLibrary.SMIEventType.EVENT_UNKNOWN_MINIMUM;

        if (eventCategory instanceof PoolEventCategoryIF) {
            // Switching on an enum throws NullPointerException if getEventType returns null, so an
            // event with no type fails the whole bundle.
            PoolEventTypeIF eventIF = (PoolEventTypeIF) notificationEvent.getEventType();

            switch (eventIF) {
                case POOL_CREATED:
                case POOL_DELETED:
                case POOL_EXPANDED:
                case POOL_EXPORTED:
                case POOL_IMPORTED:
                case POOL_UPGRADED:
                    eventType = IndicationLibrary.SMIEventType.EVENT_POOL_RECONFIGURE;
                    break;
            }
        } else if (eventCategory instanceof DiskEventCategoryIF) {
            DiskEventTypeIF eventIF = (DiskEventTypeIF) notificationEvent.getEventType();
            //Reconfigure event when disk resources are updated.
            switch (eventIF) {
                case DISK_IS_ONLINE:
                case DISK_GONE_OFFLINE:
                case SPARE_DISK_REPLACED:
                case ENCRYPTION_KEY_CHANGED:
                case POOL_DISK_REPLACED:
                    eventType = IndicationLibrary.SMIEventType.EVENT_DISK_RECONFIGURE;
                    break;
            }
            //Reconfigure event for ISCSI Initiator, ISCSI Target and Hostgroup
        } else if (eventCategory instanceof ISCSIEventCategoryIF) {
            ISCSIEventTypeIF eventIF = (ISCSIEventTypeIF) notifyEvent.getEventType();
            switch (eventIF) {
                case ISCSI_INITIATOR_CREATE_COMPLETED:
                    eventType = IndicationLibrary.SMIEventType.EVENT_ISCSI_INITIATOR_RECONFIGURE;
                    break;
                case ISCSI_INITIATOR_DELETE_COMPLETED:
                    eventType = IndicationLibrary.SMIEventType.EVENT_ISCSI_INITIATOR_RECONFIGURE;
                    break;
                case ISCSI_INITIATOR_MODIFIED:
                    eventType = IndicationLibrary.SMIEventType.EVENT_ISCSI_INITIATOR_RECONFIGURE;
                    break;
                case ISCSI_TARGET_CREATE_COMPLETED:
                    eventType = IndicationLibrary.SMIEventType.EVENT_ISCSI_TARGET_RECONFIGURE;
                    break;
                case ISCSI_TARGET_DELETE_COMPLETED:
                    eventType = IndicationLibrary.SMIEventType.EVENT_ISCSI_TARGET_RECONFIGURE;
                    break;
                case ISCSI_TARGET_MODIFY_COMPLETED:
                    eventType = IndicationLibrary.SMIEventType.EVENT_ISCSI_TARGET_RECONFIGURE;
                    break;
            }
        } else if (eventCategory instanceof FCEventCategoryIF) {
            FCEventTypeIF eventIF = (FCEventTypeIF) notifyEvent.getEventType();
            switch (eventIF) {
                case FC_INITIATOR_CREATE_COMPLETED:
                    eventType = IndicationLibrary.SMIEventType.EVENT_FC_INITIATOR_RECONFIGURE;
                    break;
            }
        } else if (eventCategory instanceof VolumeEventCategoryIF) {


            VolumeEventTypeIF eventIF = (VolumeEventTypeIF) notifyEvent.getEventType();
            switch (eventIF) {
                case VOLUME_MODIFIED:
                case VOLUME_CREATED_SUCCESSFULLY:
                case VOLUME_DELETE_COMPLETED:
                    eventType = IndicationLibrary.SMIEventType.EVENT_VOLUME_RECONFIGURE;
                    break;
                case VOLUME_VIEW_ADDED:
                case VOLUME_VIEW_DELETED:
                    eventType = IndicationLibrary.SMIEventType.EVENT_VOLUME_VIEW_RECONFIGURE;
                    break;
            }
        } else if (eventCategory instanceof HostGroupEventCategoryIF) {
            HostGroupEventTypeIF eventIF = (HostGroupEventTypeIF) notifyEvent.getEventType();
            // Host group events get their data attached here even when the type is not matched. In
            // that case the DTO is discarded anyway, and the matched path sets the data again
            // below.
            smisActionHandlerDto.setEventData(notifyEvent.getEventSpecificDataIF());
            switch (eventIF) {
                case HOST_GROUP_CREATE_COMPLETED:
                case HOST_GROUP_DELETED:
                case HOST_GROUP_MEMBER_ADDED:
                case HOST_GROUP_MEMBER_REMOVED:
                    eventType = IndicationLibrary.SMIEventType.EVENT_HOSTGROUP_RECONFIGURE;
                    break;
            }
        } else if (eventCategory instanceof HAEventCategoryIF) {
            HAEventTypeIF eventIF = (HAEventTypeIF) notifyEvent.getEventType();
            switch (eventIF) {
                case HA_RESOURCE_GROUP_TAKE_BACK_COMPLETED:
                case HA_RESOURCE_GROUP_TAKE_OVER_COMPLETED:
                case HA_RESOURCE_ADDED:
                case HA_RESOURCE_DELETED:
                    eventType = IndicationLibrary.SMIEventType.EVENT_POOL_RESOURCE_RECONFIGURE;
                    break;
            }
        } else if (eventCategory instanceof NetworkEventCategoryIF) {
            NetworkEventTypeIF eventIF = (NetworkEventTypeIF) notifyEvent.getEventType();
            switch (eventIF) {
                case NETWORK_IPMP_MEMBER_INTERFACE_ADD:
                case NETWORK_IPMP_MEMBER_INTERFACE_REMOVE:
                case NETWORK_IPMP_MEMBER_LINK_AGGR_ADD:
                case NETWORK_IPMP_MEMBER_LINK_AGGR_REMOVE:
                case NETWORK_LINK_AGGREGATE_CREATED:
                case NETWORK_LINK_AGGREGATE_DELETED:
                case NETWORK_LINK_AGGREGATE_MODIFIED:
                case NETWORK_IPMP_GROUP_MODIFIED:
                case NETWORK_IPMP_GROUP_CREATED:
                case NETWORK_IPMP_GROUP_DELETED:
                    eventType = IndicationLibrary.SMIEventType.EVENT_NETWORK_RECONFIGURE;
                    break;
            }

        } else if (eventCategory instanceof ProjectEventCategoryIF) {
            ProjectEventTypeIF eventIF = (ProjectEventTypeIF) notifyEvent.getEventType();
            switch (eventIF) {

                case PROJECT_CREATED_SUCCESSFULLY:
                case PROJECT_DELETED:
                case PROJECT_MODIFIED:
                case PROJECT_VIA_TEMPLATE_CREATED_SUCCESSFULLY:
                case PROJECT_NFS_NETWORK_ACL_MODIFIED:
                case PROJECT_SMB_NETWORK_ACL_MODIFIED:
                    eventType = IndicationLibrary.SMIEventType.EVENT_PROJECT_RECONFIGURE;
                    break;

            }
        } else if (eventCategory instanceof ShareEventCategoryIF) {
            ShareEventTypeIF eventIF = (ShareEventTypeIF) notifyEvent.getEventType();
            switch (eventIF) {
                case SHARE_CREATED_SUCCESSFULLY:
                case SHARE_DELETION_STARTED:
                case SHARE_DELETED:
                case SHARE_MARKED_FOR_DELETION:
                case SHARE_MODIFIED:
                case SHARE_NFS_ACL_MODIFIED:
                case SHARE_SMB_ACL_MODIFIED:
                case SHARE_USER_ACL_MODIFIED:
                    eventType = IndicationLibrary.SMIEventType.EVENT_SHARE_RECONFIGURE;
                    break;
            }
        }
        // Turns every reconfigure kind into the same shape of indication. Only the event type
        // carried on the DTO tells one resource kind from another.
        switch (eventType) {
            case EVENT_DISK_RECONFIGURE:
            case EVENT_POOL_RECONFIGURE:
            case EVENT_HOSTGROUP_RECONFIGURE:
            case EVENT_ISCSI_INITIATOR_RECONFIGURE:
            case EVENT_FC_INITIATOR_RECONFIGURE:
            case EVENT_ISCSI_TARGET_RECONFIGURE:
            case EVENT_FC_TARGET_RECONFIGURE:
            case EVENT_POOL_RESOURCE_RECONFIGURE:
            case EVENT_SHARE_RECONFIGURE:
            case EVENT_VOLUME_RECONFIGURE:
            case EVENT_VOLUME_VIEW_RECONFIGURE:
            case EVENT_PROJECT_RECONFIGURE:
            case EVENT_LDAP_RECONFIGURE:
            case EVENT_NETWORK_RECONFIGURE:
            case EVENT_RESILIENCY_RECONFIGURE:
                // The indication class is always CIM_ComputerSystem, whichever resource changed.
                instanceIndicationClasses.add(IndicationLibrary.InstanceIndicationClass.CIM_ComputerSystem);
                smisActionHandlerDto.setEventType(eventType);
                typeOfIndication = IndicationLibrary.TypeOfIndication.SMI_SERVICE_EVENT;
                // The event's own target is the only entry in the targets list.
                eventTargets.add(eventTarget);
                smisActionHandlerDto.setTypeOfIndication(typeOfIndication);
                smisActionHandlerDto.setInstanceIndicationType(SMIConst.SmiSvcIndicationType.Process);
                smisActionHandlerDto.setInstanceIndicationClasses(instanceIndicationClasses);
                smisActionHandlerDto.setEventTargets(eventTargets);
                // If reading the event-specific data throws, the handler is still appended, just
                // without event data.
                try {
                    smisActionHandlerDto.setEventData(notifyEvent.getEventSpecificDataIF());
                } catch (Exception e) {
                }
                actionHandlers.addActionHandler(smisActionHandlerDto);
                break;
            // Nothing is appended, and the caller receives null.
            default:
                smisActionHandlerDto = null;
                break;
        }
        return smisActionHandlerDto;

    }

    /**
     * Builds an alert indication only for pool and volume quota or threshold events. Unlike the
     * other two builders, it does not check for NotificationEventIF first; it casts inside the
     * matched cases. A matching event of another class therefore throws, and the whole bundle
     * becomes null.
     */
    private SMISActionHandlerDto createAlertActionHandler(SMISActionHandlersDto actionHandlers, IEventIF notificationEvent) {
        SMISActionHandlerDto smisActionHandlerDto = new SMISActionHandlerDto();
        IEventCategoryIF eventCategory = notificationEvent.getEventCategory();
        IndicationLibrary.TypeOfIndication typeOfIndication = IndicationLibrary.TypeOfIndication.UNKNOWN;
        // Stays null unless a quota case matches. It is attached only when the indication type
        // becomes ALERT_INDICATION.
        HashMap<String, String> alertIndicationData = null;

        if (eventCategory instanceof PoolEventCategoryIF) {

            PoolEventTypeIF eventIF = (PoolEventTypeIF) notificationEvent.getEventType();
            switch (eventIF) {
                case POOL_QUOTA_EXCEED_THRESHOLD_WARNING:
                case POOL_QUOTA_EXCEED_THRESHOLD_CRITICAL_WARNING:
                case POOL_QUOTA_FINISHED:
                    typeOfIndication = IndicationLibrary.TypeOfIndication.ALERT_INDICATION;
                    // Assumes pool quota events carry PoolEventDataIF data. Any other data type
                    // throws ClassCastException, which is handled in createHandlerDto.
                    PoolEventDataIF poolEventDataIF = (PoolEventDataIF) ((NotificationEventIF) notificationEvent).getEventSpecificDataIF();
                    smisActionHandlerDto.setEventData(poolEventDataIF);
                    alertIndicationData = new HashMap<String, String>();
                    // The map gets three entries. Example: POOL_QUOTA_FINISHED on a pool named
                    // tank gives the Type key mapped to the Pool constant's value, the Pool
                    // constant's value mapped to tank, and messageID mapped to DRM29.
                    alertIndicationData.put(SMIConst.AlertIndicationDataConstants.Type.getValue(), SMIConst.AlertIndicationDataConstants.Pool.getValue());
                    alertIndicationData.put(SMIConst.AlertIndicationDataConstants.Pool.getValue(), poolEventDataIF.getPoolName());
                    String messageID = "";
                    // Warnings and critical warnings share DRM28, and the finished case gets
                    // DRM29. Together these two branches cover every case that reaches this point.
                    if (eventIF == PoolEventTypeIF.POOL_QUOTA_EXCEED_THRESHOLD_WARNING || eventIF == PoolEventTypeIF.POOL_QUOTA_EXCEED_THRESHOLD_CRITICAL_WARNING) {
                        messageID = "DRM28";
                    } else if (eventIF == PoolEventTypeIF.POOL_QUOTA_FINISHED) {
                        messageID = "DRM29";
                    }
                    alertIndicationData.put("messageID", messageID);
                    break;
            }
        } else if (eventCategory instanceof VolumeEventCategoryIF) {
            VolumeEventTypeIF eventIF = (VolumeEventTypeIF) notificationEvent.getEventType();
            switch (eventIF) {
                case VOLUME_EXCEED_THRESHOLD_WARNING:
                case VOLUME_EXCEED_THRESHOLD_CRITICAL_WARNING:
                case VOLUME_QUOTA_FINISHED:
                    typeOfIndication = IndicationLibrary.TypeOfIndication.ALERT_INDICATION;
                    // Volume data is cast to the concrete VolumeEventData class, not an interface.
                    // Data of any other class makes the cast throw.
                    VolumeEventData volumeEventData = (VolumeEventData) (((NotificationEventIF) notificationEvent).getEventSpecificDataIF());
                    smisActionHandlerDto.setEventData(volumeEventData);
                    alertIndicationData = new HashMap<String, String>();
                    // Same three-entry layout as the pool alert, with the Volume constant's value
                    // as the type and as the key for the volume's name.
                    alertIndicationData.put(SMIConst.AlertIndicationDataConstants.Type.getValue(), SMIConst.AlertIndicationDataConstants.Volume.getValue());
                    alertIndicationData.put(SMIConst.AlertIndicationDataConstants.Volume.getValue(), volumeEventData.getName());

                    String messageID = "";
                    if (eventIF == VolumeEventTypeIF.VOLUME_EXCEED_THRESHOLD_WARNING || eventIF == VolumeEventTypeIF.VOLUME_EXCEED_THRESHOLD_CRITICAL_WARNING) {
                        messageID = "DRM28";
                    } else if (eventIF == VolumeEventTypeIF.VOLUME_QUOTA_FINISHED) {
                        messageID = "DRM29";
                    }
                    alertIndicationData.put("messageID", messageID);
                    break;
            }
        }
        // Comparing from the constant side keeps this check working even though typeOfIndication
        // starts as UNKNOWN.
        if (IndicationLibrary.TypeOfIndication.ALERT_INDICATION.equals(typeOfIndication)) {
            smisActionHandlerDto.setTypeOfIndication(typeOfIndication);
            smisActionHandlerDto.setAlertIndicationData(alertIndicationData);
            actionHandlers.addActionHandler(smisActionHandlerDto);
        } else {
            smisActionHandlerDto = null;
        }
        return smisActionHandlerDto;
    }

    /**
     * Builds CIM instance lifecycle indications: which CIM classes changed, and whether each was
     * created, deleted or modified. Host group membership changes also append a separate
     * modification DTO for the protocol controller, ahead of the main one.
     */
    private SMISActionHandlerDto createInstanceActionHandler(SMISActionHandlersDto actionHandlers, IEventIF notificationEvent) {
        if (!(notificationEvent instanceof NotificationEventIF)) {
            return null;
        }
        NotificationEventIF event = (NotificationEventIF) notificationEvent;


        SMISActionHandlerDto smisActionHandlerDto = new SMISActionHandlerDto();
        IEventCategoryIF eventCategory = event.getEventCategory();
        ArrayList<IndicationLibrary.InstanceIndicationClass> instanceIndicationClasses = new ArrayList<IndicationLibrary.InstanceIndicationClass>();
        // Acts as the gate for the whole method: only INSTANCE_INDICATION leads to the DTO being
        // appended at the end.
        IndicationLibrary.TypeOfIndication typeOfIndication = IndicationLibrary.TypeOfIndication.UNKNOWN;
        if (eventCategory instanceof PoolEventCategoryIF) {
            PoolEventTypeIF eventIF = (PoolEventTypeIF) event.getEventType();
            switch (eventIF) {
                case POOL_CREATED:
                case POOL_DELETED:
                case POOL_EXPANDED:
                case POOL_EXPORTED:
                case POOL_IMPORTED:
                case POOL_UPGRADED:
                    typeOfIndication = IndicationLibrary.TypeOfIndication.INSTANCE_INDICATION;
                    instanceIndicationClasses.add(IndicationLibrary.InstanceIndicationClass.CIM_StoragePool);
                    break;
            }
            // The second switch sets the change kind only after the first switch has matched.
            // Created and imported pools count as creations, deleted and exported pools as
            // deletions, and expanded and upgraded pools as modifications.
            if (typeOfIndication.equals(IndicationLibrary.TypeOfIndication.INSTANCE_INDICATION)) {
                smisActionHandlerDto.setEventData(event.getEventSpecificDataIF());
                switch (eventIF) {
                    case POOL_CREATED:
                    case POOL_IMPORTED:
                        smisActionHandlerDto.setInstanceIndicationType(SMIConst.SmiSvcIndicationType.InstanceCreation);
                        break;
                    case POOL_DELETED:
                    case POOL_EXPORTED:
                        smisActionHandlerDto.setInstanceIndicationType(SMIConst.SmiSvcIndicationType.InstanceDeletion);
                        break;
                    case POOL_EXPANDED:
                    case POOL_UPGRADED:
                        smisActionHandlerDto.setInstanceIndicationType(SMIConst.SmiSvcIndicationType.InstanceModification);
                        break;
                }
            }
        } else if (eventCategory instanceof ISCSIEventCategoryIF) {
            ISCSIEventTypeIF eventIF = (ISCSIEventTypeIF) event.getEventType();
            switch (eventIF) {
                case ISCSI_INITIATOR_CREATE_COMPLETED:
                case ISCSI_INITIATOR_DELETE_COMPLETED:
                case ISCSI_INITIATOR_MODIFIED:
                    typeOfIndication = IndicationLibrary.TypeOfIndication.INSTANCE_INDICATION;
                    // Initiator changes are reported on one class. Target changes are reported on
                    // three: endpoint, controller and availability association.
                    instanceIndicationClasses.add(IndicationLibrary.InstanceIndicationClass.CIM_StorageHardwareID);
                    break;
                case ISCSI_TARGET_CREATE_COMPLETED:
                case ISCSI_TARGET_DELETE_COMPLETED:
                case ISCSI_TARGET_MODIFY_COMPLETED:
                    typeOfIndication = IndicationLibrary.TypeOfIndication.INSTANCE_INDICATION;
                    instanceIndicationClasses.add(IndicationLibrary.InstanceIndicationClass.CIM_SCSIProtocolEndpoint);
                    instanceIndicationClasses.add(IndicationLibrary.InstanceIndicationClass.CIM_SCSIProtocolController);
                    instanceIndicationClasses.add(IndicationLibrary.InstanceIndicationClass.CIM_SAPAvailableForElement);
                    break;
            }
            if (typeOfIndication.equals(IndicationLibrary.TypeOfIndication.INSTANCE_INDICATION)) {
                smisActionHandlerDto.setEventData(event.getEventSpecificDataIF());
                switch (eventIF) {
                    case ISCSI_INITIATOR_CREATE_COMPLETED:
                    case ISCSI_TARGET_CREATE_COMPLETED:

                        smisActionHandlerDto.setInstanceIndicationType(SMIConst.SmiSvcIndicationType.InstanceCreation);
                        break;
                    case ISCSI_INITIATOR_DELETE_COMPLETED:
                    case ISCSI_TARGET_DELETE_COMPLETED:
                        smisActionHandlerDto.setInstanceIndicationType(SMIConst.SmiSvcIndicationType.InstanceDeletion);
                        break;
                    case ISCSI_INITIATOR_MODIFIED:
                    case ISCSI_TARGET_MODIFY_COMPLETED:
                        smisActionHandlerDto.setInstanceIndicationType(SMIConst.SmiSvcIndicationType.InstanceModification);
                        break;
                    default:
                        typeOfIndication = IndicationLibrary.TypeOfIndication.UNKNOWN;
                        break;
                }
            }

        } else if (eventCategory instanceof FCEventCategoryIF) {
            FCEventTypeIF eventIF = (FCEventTypeIF) event.getEventType();
            switch (eventIF) {
                case FC_INITIATOR_CREATE_COMPLETED:
                    typeOfIndication = IndicationLibrary.TypeOfIndication.INSTANCE_INDICATION;
                    instanceIndicationClasses.add(IndicationLibrary.InstanceIndicationClass.CIM_StorageHardwareID);
                    instanceIndicationClasses.add(IndicationLibrary.InstanceIndicationClass.CIM_SCSIProtocolEndpoint);
                    instanceIndicationClasses.add(IndicationLibrary.InstanceIndicationClass.CIM_SAPAvailableForElement);
                    break;
            }
            // Only initiator creation is mapped for FC, so a matched FC event is always
            // InstanceCreation.
            if (typeOfIndication.equals(IndicationLibrary.TypeOfIndication.INSTANCE_INDICATION)) {
                smisActionHandlerDto.setEventData(event.getEventSpecificDataIF());
                switch (eventIF) {
                    case FC_INITIATOR_CREATE_COMPLETED:
                        smisActionHandlerDto.setInstanceIndicationType(SMIConst.SmiSvcIndicationType.InstanceCreation);
                        break;
                    default:
                        typeOfIndication = IndicationLibrary.TypeOfIndication.UNKNOWN;
                        break;
                }
            }
        } else if (eventCategory instanceof VolumeEventCategoryIF) {
            VolumeEventTypeIF eventIF = (VolumeEventTypeIF) event.getEventType();
            // Volume lifecycle events report CIM_StorageVolume. View add and delete report the
            // controller together with its unit association.
            switch (eventIF) {
                case VOLUME_MODIFIED:
                case VOLUME_CREATED_SUCCESSFULLY:
                case VOLUME_DELETE_COMPLETED:
                    typeOfIndication = IndicationLibrary.TypeOfIndication.INSTANCE_INDICATION;
                    instanceIndicationClasses.add(IndicationLibrary.InstanceIndicationClass.CIM_StorageVolume);
                    break;

                case VOLUME_VIEW_ADDED:
                case VOLUME_VIEW_DELETED:
                    typeOfIndication = IndicationLibrary.TypeOfIndication.INSTANCE_INDICATION;
                    instanceIndicationClasses.add(IndicationLibrary.InstanceIndicationClass.CIM_SCSIProtocolController);
                    instanceIndicationClasses.add(IndicationLibrary.InstanceIndicationClass.CIM_ProtocolControllerForUnit);
                    break;
            }
            if (typeOfIndication.equals(IndicationLibrary.TypeOfIndication.INSTANCE_INDICATION)) {
                smisActionHandlerDto.setEventData(event.getEventSpecificDataIF());
                // VOLUME_MODIFIED maps to modification, additions map to creation, and removals
                // map to deletion.
                switch (eventIF) {
                    case VOLUME_MODIFIED:
                        smisActionHandlerDto.setInstanceIndicationType(SMIConst.SmiSvcIndicationType.InstanceModification);
                        break;
                    case VOLUME_CREATED_SUCCESSFULLY:
                    case VOLUME_VIEW_ADDED:
                        smisActionHandlerDto.setInstanceIndicationType(SMIConst.SmiSvcIndicationType.InstanceCreation);
                        break;
                    case VOLUME_DELETE_COMPLETED:
                    case VOLUME_VIEW_DELETED:
                        smisActionHandlerDto.setInstanceIndicationType(SMIConst.SmiSvcIndicationType.InstanceDeletion);
                        break;
                }
            }
        } else if (eventCategory instanceof DiskEventCategoryIF) {
            DiskEventTypeIF eventIF = (DiskEventTypeIF) event.getEventType();
            // DISK_ERROR is the only disk type mapped here. It is reported as a modification of
            // CIM_DiskDrive.
            switch (eventIF) {
                case DISK_ERROR:
                    typeOfIndication = IndicationLibrary.TypeOfIndication.INSTANCE_INDICATION;
                    instanceIndicationClasses.add(IndicationLibrary.InstanceIndicationClass.CIM_DiskDrive);
                    smisActionHandlerDto.setInstanceIndicationType(SMIConst.SmiSvcIndicationType.InstanceModification);
                    smisActionHandlerDto.setEventData(event.getEventSpecificDataIF());
                    break;
            }
        } else if (eventCategory instanceof HostGroupEventCategoryIF) {
            HostGroupEventTypeIF eventIF = (HostGroupEventTypeIF) event.getEventType();
            // Data is attached before the switch, so it is set even for unmatched host group
            // types. Such a DTO is still discarded, because its type stays UNKNOWN.
            smisActionHandlerDto.setEventData(event.getEventSpecificDataIF());
            switch (eventIF) {
                case HOST_GROUP_CREATE_COMPLETED:
                case HOST_GROUP_DELETED:
                    typeOfIndication = IndicationLibrary.TypeOfIndication.INSTANCE_INDICATION;
                    instanceIndicationClasses.add(IndicationLibrary.InstanceIndicationClass.CIM_SCSIProtocolController);
                    // Creating or deleting a host group maps directly to creation or deletion of
                    // its CIM_SCSIProtocolController.
                    if (eventIF.equals(HostGroupEventTypeIF.HOST_GROUP_CREATE_COMPLETED)) {
                        smisActionHandlerDto.setInstanceIndicationType(SMIConst.SmiSvcIndicationType.InstanceCreation);
                    } else {
                        smisActionHandlerDto.setInstanceIndicationType(SMIConst.SmiSvcIndicationType.InstanceDeletion);
                    }
                    break;
                case HOST_GROUP_MEMBER_ADDED:
                case HOST_GROUP_MEMBER_REMOVED:
                    typeOfIndication = IndicationLibrary.TypeOfIndication.INSTANCE_INDICATION;
                    // Adding or removing a member is reported as creation or deletion of a
                    // CIM_AuthorizedSubject.
                    instanceIndicationClasses.add(IndicationLibrary.InstanceIndicationClass.CIM_AuthorizedSubject);
                    if (eventIF.equals(HostGroupEventTypeIF.HOST_GROUP_MEMBER_ADDED)) {
                        smisActionHandlerDto.setInstanceIndicationType(SMIConst.SmiSvcIndicationType.InstanceCreation);
                    } else {
                        smisActionHandlerDto.setInstanceIndicationType(SMIConst.SmiSvcIndicationType.InstanceDeletion);
                    }
                    // Membership changes also modify the host group's protocol controller
                    ArrayList<IndicationLibrary.InstanceIndicationClass> instanceIndicationClassesAlt = new ArrayList<IndicationLibrary.InstanceIndicationClass>();
                    instanceIndicationClassesAlt.add(IndicationLibrary.InstanceIndicationClass.CIM_SCSIProtocolController);
                    // This second DTO is appended at once, before the main DTO at the end, so the
                    // bundle holds it first. It carries no event data or targets. Example:
                    // HOST_GROUP_MEMBER_ADDED yields a Modification on CIM_SCSIProtocolController,
                    // then a Creation on CIM_AuthorizedSubject.
                    SMISActionHandlerDto smisActionHandlerDtoAlt = new SMISActionHandlerDto();
                    smisActionHandlerDtoAlt.setTypeOfIndication(IndicationLibrary.TypeOfIndication.INSTANCE_INDICATION);
                    smisActionHandlerDtoAlt.setInstanceIndicationType(SMIConst.SmiSvcIndicationType.InstanceModification);
                    smisActionHandlerDtoAlt.setInstanceIndicationClasses(instanceIndicationClassesAlt);
                    actionHandlers.addActionHandler(smisActionHandlerDtoAlt);

                    break;
            }
        }
        if (IndicationLibrary.TypeOfIndication.INSTANCE_INDICATION.equals(typeOfIndication)) {
            // Sets the event data again for every matched branch, so each appended instance DTO
            // carries the event's data, whatever the branch set earlier.
            smisActionHandlerDto.setEventData(event.getEventSpecificDataIF());
            smisActionHandlerDto.setTypeOfIndication(typeOfIndication);
            smisActionHandlerDto.setInstanceIndicationClasses(instanceIndicationClasses);
            actionHandlers.addActionHandler(smisActionHandlerDto);
            // String.format runs whatever the log level. If getEventSpecificDataIF returned null,
            // this line throws NullPointerException after the append, and createHandlerDto then
            // returns null for the whole bundle.
            logger.debug(String.format("SMIS Indication Event, EventData is of type: %s", smisActionHandlerDto.getEventData().getClass().getName()));
        } else {
            // Unmatched events append nothing here, and the caller receives null.
            smisActionHandlerDto = null;
        }
        return smisActionHandlerDto;
    }

}
