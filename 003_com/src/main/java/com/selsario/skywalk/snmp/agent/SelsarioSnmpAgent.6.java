package com.selsario.skywalk.snmp.agent;

import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.notificationSystem.events.common.FMEventData;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.project.ProjectEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.project.ProjectEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.datasets.share.ShareEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.share.ShareEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.ipmi.IPMIEventIF;
import com.selsario.skywalk.notificationSystem.events.ipmi.IPMIEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventTypeIF;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.snmp.service.ISNMPService;
import com.selsario.skywalk.snmp.service.SNMPAccessService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.agent.MOGroup;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

public class SelsarioSnmpAgent  implements MOGroup  
{
	private            SNMPAccessService                    snmpAccessService;
	private            SelsarioSnmpAgentNotifications         notifications;
	Logger             logger                             = LoggerFactory.getLogger(SelsarioSnmpAgent.class);
	private            SnmpDiskTable                        diskTable;
	private            SnmpDatasetTables                    datasetTable;
	private            SnmpSanTables                        sanTable;
	private            SnmpHAResourceTable                  haResourceTable;
	
	/**
	 * The time is formatted as day:month:two-digit year:hour:minute:second in the JVM default time
	 * zone. This one instance is shared by both fill methods.
	 */
	private DateFormat dateFormat                             = new SimpleDateFormat ( "dd:MM:yy:HH:mm:ss" );

	/**
	 * Passed to the peer's renderSNMPTable to say which table a change belongs to.
	 */
	public enum TABLE_TYPE { ALL, DISK, POOL, PROJECT, VOL, SHARE, ISCSI_INITIATOR, ISCSI_TARGET, FC_INITIATOR, FC_TARGET, NIC, NET_LINK_AGGR,
		                     NET_IF_GRP, VMWARE, HYPERV, HA_RES,HOST_GROUP,TARGET_GROUP, NONE, };
	public enum RECONFIG_TYPE { ADD, DELETE, MODIFY, NONE, };

	/**
	 * vbs must have at least 6 slots. A null description, identifier or target is sent as "", and
	 * a null priority as "LOW". Exceptions are only logged, so the caller may go on with unset
	 * slots.
	 */
	private void fillNotificationInformation( VariableBinding[] vbs, IEventIF event ) {
		try {

			Date timeOfEvent = new Date( event.getEventTimestampInMillis() );
			OctetString time        = new OctetString(dateFormat.format(timeOfEvent) == null ? "" :
				dateFormat.format(timeOfEvent));
			OctetString description = new OctetString(event.getEventDescription() == null ? "" :
				event.getEventDescription());
			OctetString severity    = new OctetString(event.getEventPriority() == null ? "LOW" :
				event.getEventPriority().toString());
			OctetString component   = new OctetString(event.getEventIdentifier() == null ? "":
				event.getEventIdentifier());
			OctetString target      = new OctetString(event.getEventTarget() == null ? "" :
				event.getEventTarget());
			OctetString code        = new OctetString(event.getCode());

			vbs[0] = new VariableBinding(new OID(SelsarioSnmpAgentNotifications.oidTrapVarNotificationDescription), description);
			vbs[1] = new VariableBinding(new OID(SelsarioSnmpAgentNotifications.oidTrapVarNotificationTime), time);
			vbs[2] = new VariableBinding(new OID(SelsarioSnmpAgentNotifications.oidTrapVarNotificationSeverity), severity);
			vbs[3] = new VariableBinding(new OID(SelsarioSnmpAgentNotifications.oidTrapVarNotificationComponentName), component);
			vbs[4] = new VariableBinding(new OID(SelsarioSnmpAgentNotifications.oidTrapVarNotificationTargetEntityName), target);
			vbs[5] = new VariableBinding(new OID(SelsarioSnmpAgentNotifications.oidTrapVarNotificationEventCode), code);
		}
		catch ( Exception ex ) {
			logger.error("Exception while filling event notification info : ", ex);
		}
	}

	/**
	 * vbs needs at least 8 slots, or 11 for threshold, temperature, voltage, current and fan
	 * events. Unlike fillNotificationInformation, slot 4 holds the event code and no target is
	 * sent. Exceptions are logged, not rethrown.
	 */
	private void fillIPMINotificationInformation( VariableBinding[] vbs, IEventIF notificationEvent )
	{
		try {
			Date timeOfEvent = new Date( notificationEvent.getEventTimestampInMillis() );
			OctetString time        = new OctetString(dateFormat.format(timeOfEvent) == null ? "" :
				dateFormat.format(timeOfEvent));
			OctetString description = new OctetString(notificationEvent.getEventDescription() == null ? "" :
				notificationEvent.getEventDescription());
			OctetString severity    = new OctetString(notificationEvent.getEventPriority() == null ? "LOW" :
				notificationEvent.getEventPriority().toString());
			OctetString component   = new OctetString(notificationEvent.getEventIdentifier() == null ? "":
				notificationEvent.getEventIdentifier());
			OctetString code        = new OctetString(notificationEvent.getCode());

			// Sensor and threshold values start empty, so their bindings always carry a value even
			// when the event has no FM properties.
			OctetString sensorAction = new OctetString("");
			OctetString sensorNumber = new OctetString("");
			OctetString sensorSuspect = new OctetString("");

			// threshold and unit range specific values
			OctetString triggerValue = new OctetString("");
			OctetString thresholdValue = new OctetString("");
			OctetString readingUnit = new OctetString("");

			// The cast throws ClassCastException for any event that is not an IPMIEventIF. The
			// catch below logs it and leaves vbs unfilled, as it also does when
			// getEventSpecificDataIF returns null.
			IPMIEventIF ipmiEvent = (IPMIEventIF)notificationEvent;
			FMEventData eventData = ipmiEvent.getEventSpecificDataIF();

			Map<String,Map<String, String>> messageProperties =eventData.getFmProperties();

			if ( null != messageProperties ) {
				Map<String, String> eventProperties = messageProperties.get("Event Information");
				if ( null != eventProperties ) {
					if ( null != eventProperties.get("Event Action") ) {
						sensorAction.setValue(eventProperties.get("Event Action"));
					}

					if ( null != eventProperties.get("Sensor Number") ) {
						sensorNumber.setValue(eventProperties.get("Sensor Number"));
					}

					if ( null != eventProperties.get("Sensor Name") ) {
						// A "Sensor Name" property replaces the event identifier as the component
						// value sent in slot 3.
						component.setValue(eventProperties.get("Sensor Name"));
					}

					if ( null != eventProperties.get("Sensor Suspect") ) {
						sensorSuspect.setValue(eventProperties.get("Sensor Suspect"));
					}

					// threshold and unit range specific values

					if ( null != eventProperties.get("Event Reading Trigger") ) {
						triggerValue.setValue(eventProperties.get("Event Reading Trigger"));
					}

					if ( null != eventProperties.get("Event Threshold Trigger") ) {
						thresholdValue.setValue(eventProperties.get("Event Threshold Trigger"));
					}

					if ( null != eventProperties.get("Event Units") ) {
						readingUnit.setValue(eventProperties.get("Event Units"));
					}
				}
			}

			vbs[0] = new VariableBinding(new OID( SelsarioSnmpAgentNotifications.oidTrapVarNotificationDescription), description);
			vbs[1] = new VariableBinding(new OID( SelsarioSnmpAgentNotifications.oidTrapVarNotificationTime), time);
			vbs[2] = new VariableBinding(new OID( SelsarioSnmpAgentNotifications.oidTrapVarNotificationSeverity), severity);
			vbs[3] = new VariableBinding(new OID( SelsarioSnmpAgentNotifications.oidTrapVarNotificationComponentName), component);
			vbs[4] = new VariableBinding(new OID( SelsarioSnmpAgentNotifications.oidTrapVarNotificationEventCode), code);
			vbs[5] = new VariableBinding(new OID( SelsarioSnmpAgentNotifications.oidTrapVarNotificationSensorAction), sensorAction);
			vbs[6] = new VariableBinding(new OID( SelsarioSnmpAgentNotifications.oidTrapVarNotificationSensorNumber), sensorNumber);
			vbs[7] = new VariableBinding(new OID( SelsarioSnmpAgentNotifications.oidTrapVarNotificationSensorSuspect), sensorSuspect);

			// threshold and unit range specific values

			if ( notificationEvent.getEventType() == IPMIEventTypeIF.IPMI_THRESHOLD ||
				 notificationEvent.getEventType() == IPMIEventTypeIF.IPMI_TEMPERATURE ||
				 notificationEvent.getEventType() == IPMIEventTypeIF.IPMI_VOLTAGE ||
				 notificationEvent.getEventType() == IPMIEventTypeIF.IPMI_CURRENT ||
			     notificationEvent.getEventType() == IPMIEventTypeIF.IPMI_FAN  )
			{
				vbs[8] = new VariableBinding(new OID( SelsarioSnmpAgentNotifications.oidTrapVarNotificationReadingTriggerValue), triggerValue);
				vbs[9] = new VariableBinding(new OID( SelsarioSnmpAgentNotifications.oidTrapVarNotificationThresholdTriggerValue), thresholdValue);
				vbs[10] = new VariableBinding(new OID( SelsarioSnmpAgentNotifications.oidTrapVarNotificationReadingUnit), readingUnit);
			}
		}
		catch ( Exception ex ) {
			logger.error("Error while filling IPMI Notiication info : ", ex);
		}
	}

	/**
	 * The notification is sent before any table update, so it goes out even if a later lookup
	 * fails. Returns ADD, DELETE or MODIFY for events that change the tables, and NONE otherwise.
	 */
	private RECONFIG_TYPE processPoolEvent( PoolEventIF notificationEvent, VariableBinding[] vbs ) {
		RECONFIG_TYPE reconfigType = RECONFIG_TYPE.NONE;

		PoolEventTypeIF eventType = (PoolEventTypeIF)notificationEvent.getEventType();

		Pool pool = new Pool();
		int idx = -1;

		switch ( eventType ) {
			case POOL_IMPORTED:
			case POOL_CREATED:
				if ( PoolEventTypeIF.POOL_CREATED == eventType ) {
					notifications.poolCreated( vbs );
				}
				else {
					notifications.poolImported( vbs );
				}
				reconfigType = RECONFIG_TYPE.ADD;

				pool.setPoolName( notificationEvent.getEventTarget() );
				// Replaces the name-only Pool with the full record, whose GUID and stats the table
				// entry needs.
				pool = snmpAccessService.poolService.getPool( pool );

				datasetTable.addPoolEntry( pool, "" );
				// Adding or removing a pool changes the disks, iSCSI targets and HA resources, so
				// all three tables are rebuilt.
				diskTable.updateDiskEntries();
				sanTable.updateAllIscsiTargetEntries();
				haResourceTable.updateHaResourceEntries();
				break;

			case POOL_DELETED:
			case POOL_EXPORTED:
				if ( PoolEventTypeIF.POOL_DELETED == eventType ) {
					notifications.poolDeleted( vbs );
				} else {
					notifications.poolExported( vbs );
				}
				reconfigType = RECONFIG_TYPE.DELETE;

				// Removal is keyed by pool name, since the pool can no longer be looked up once it
				// is deleted or exported.
				datasetTable.removePoolEntry( notificationEvent.getEventTarget() );
				diskTable.updateDiskEntries();
				sanTable.updateAllIscsiTargetEntries();
				haResourceTable.updateHaResourceEntries();
				break;

			case POOL_DELETION_FAILED:
				notifications.poolDeletionFailed( vbs );
				break;

			case POOL_EXPANDED:
			case POOL_DEGRADED:
				if ( PoolEventTypeIF.POOL_EXPANDED == eventType ) {
					notifications.poolExpanded( vbs );
				}
				else {
					notifications.poolDegraded( vbs );
				}
				reconfigType = RECONFIG_TYPE.MODIFY;

				// update pool and disk entries...
				pool.setPoolName( notificationEvent.getEventTarget() );
				pool = snmpAccessService.poolService.getPool( pool );

				// -1 means the pool has no row in the dataset table. The pool row is then skipped,
				// but the disk entries are still refreshed.
				idx = datasetTable.findPoolIndexByGuid( pool.getGuid() );
				if ( -1 != idx ) {
					datasetTable.updatePoolEntry( pool, String.valueOf(idx) );
				}
				diskTable.updateDiskEntries();

				break;

			case POOL_UPGRADED:
				notifications.poolUpgraded( vbs );
				break;

			// Warning and critical levels share one notification. The level travels only in the
			// severity binding.
			case POOL_QUOTA_EXCEED_THRESHOLD_WARNING:
			case POOL_QUOTA_EXCEED_THRESHOLD_CRITICAL_WARNING:
				notifications.poolQuotaExceedThresholdWarning( vbs );
				break;

			case POOL_META_DATA_QUOTA_EXCEED_THRESHOLD_WARNING:
			case POOL_META_DATA_QUOTA_EXCEED_THRESHOLD_CRITICAL_WARNING:
				notifications.poolMetaDataQuotaExceedThresholdWarning( vbs );
				break;

			case POOL_AVAILABLE_META_TO_DATA_RATIO_BELOW_THRESHOLD_WARNING:
				notifications.poolAvailableMetaToDataRatioBelowThresholdWarning( vbs );
				break;

			case POOL_QUOTA_FINISHED:
				notifications.poolQuotaFinished( vbs );
				break;

			default:
				// Unhandled event types are logged, send no notification and return NONE.
				logger.error( "default : " + notificationEvent.getEventCategory().getEventCategoryName() + " : " + notificationEvent.getEventDescription() );
				break;
		}

		return reconfigType;
	}

	/**
	 * Create events return ADD, PROJECT_DELETED returns DELETE and PROJECT_MODIFIED returns
	 * MODIFY. Warning and failure events only notify and return NONE.
	 */
	private RECONFIG_TYPE processProjectEvent( ProjectEventIF notificationEvent, VariableBinding[] vbs ) {
		RECONFIG_TYPE    reconfigType = RECONFIG_TYPE.NONE;

		ProjectEventTypeIF eventType = (ProjectEventTypeIF)notificationEvent.getEventType();
		Project         project      = null;
		Pool            pool         = null;
		String          index        = "";

		switch ( eventType ) {
			case PROJECT_CREATED_SUCCESSFULLY:
			case PROJECT_CREATED_WITH_NON_OPTIMAL_BLOCK_SIZE:
			case PROJECT_VIA_TEMPLATE_CREATED_SUCCESSFULLY:

				if ( ProjectEventTypeIF.PROJECT_CREATED_SUCCESSFULLY == eventType ) {
					notifications.projectCreatedSuccessfully( vbs );
				} else {
					notifications.projectCreatedWithNonOptimalBlockSize( vbs );
				}
				reconfigType = RECONFIG_TYPE.ADD;

				project = snmpAccessService.projectService.getProject( notificationEvent.getEventTarget() );

				// update pool details
				pool = new Pool();
				pool.setPoolName( project.getPoolName() );
				pool = snmpAccessService.poolService.getPool( pool );

				// find pool idx...
				int idx = datasetTable.findPoolIndexByGuid( pool.getGuid() );
				// When the pool is not in the dataset table, no SNMP index is allocated and no
				// project entry is added. The create notification has already gone out, and ADD is
				// still returned.
				if (-1 == idx) {
					logger.debug("error: could not find pool index for: {}", pool.getPoolName());
					break;
				}

				// The new project's index is allocated with the pool index as its parent. It must
				// exist before addProjectEntry, which is keyed by it.
				index = snmpAccessService.snmpPoolDbService.addSNMPEntry(notificationEvent.getEventTarget(), "PROJECT", String.valueOf(idx));
				datasetTable.addProjectEntry( project, index );  // add entry for new project
				datasetTable.updatePoolEntry( pool, String.valueOf(idx) ); // update pool to include this new project..
				// PROJECT_MODIFIED and the share handlers read the project back with
				// getProjectFromProjectMap rather than from the project service, so it has to be
				// recorded here.
				addProjectMapEntry(project);
				sanTable.updateAllIscsiTargetEntries();
				break;

			case PROJECT_DELETION_FAILED:
				notifications.projectDeletionFailed( vbs );
				break;

			case PROJECT_DELETED:
				notifications.projectDeleted( vbs );
				reconfigType = RECONFIG_TYPE.DELETE;

				// The project no longer exists, so its pool is found by parsing the event target
				// path rather than through the project.
				index = datasetTable.removeProjectEntry(notificationEvent.getEventTarget());
				removeProjectMapEntry(notificationEvent.getEventTarget());

				// find pool and update info...
				DatasetPath poolPath = new DatasetPath(notificationEvent.getEventTarget());

				pool = new Pool();
				pool.setPoolName(poolPath.getPoolName());
				pool = snmpAccessService.poolService.getPool( pool );
				// A missing pool row is only logged. The iSCSI targets are still refreshed and
				// DELETE is returned.
				int idx1 = datasetTable.findPoolIndexByGuid( pool.getGuid() );
				if ( -1 == idx1 ) {
					logger.debug("error: could not find pool index for: {}", pool.getPoolName());
				} else {
					datasetTable.updatePoolEntry( pool, String.valueOf(idx1) );
				}

				sanTable.updateAllIscsiTargetEntries();
				break;

			case PROJECT_MODIFIED:
				notifications.projectModified( vbs );
				reconfigType = RECONFIG_TYPE.MODIFY;

				// The project comes from the local map, not a fresh service lookup, so the entry
				// is rebuilt from the values stored there.
				project = getProjectFromProjectMap(notificationEvent.getEventTarget());
				index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("PROJECT", notificationEvent.getEventTarget());
				datasetTable.updateProjectEntry( project, index );
				break;

			case PROJECT_THRESHOLD_EXCEED_WARNING:
			case PROJECT_THRESHOLD_EXCEED_CRITICAL_WARNING:
				notifications.projectThresholdExceedWarning( vbs );
				break;

			case PROJECT_QUOTA_FINISHED:
				notifications.projectQuotaFinished( vbs );
				break;

			default:
				logger.error( "default : " + notificationEvent.getEventCategory().getEventCategoryName() + " : " + notificationEvent.getEventDescription() );
				break;
		}

		return reconfigType;
	}

	/**
	 * Every handled share change updates the parent project row too, since the project entry
	 * reflects its shares.
	 */
	private RECONFIG_TYPE processShareEvent( ShareEventIF notificationEvent, VariableBinding[] vbs ) {
		RECONFIG_TYPE   reconfigType = RECONFIG_TYPE.NONE;

		ShareEventTypeIF eventType = (ShareEventTypeIF)notificationEvent.getEventType();

		Share   share        = null;
		Project project      = null;
		String  projectPath  = "";
		String  index        = "";

		switch ( eventType ) {
			case SHARE_CREATED_SUCCESSFULLY:
			case SHARE_CREATED_WITH_NON_OPTIMAL_BLOCK_SIZE:

				if ( ShareEventTypeIF.SHARE_CREATED_SUCCESSFULLY == eventType ) {
					notifications.shareCreatedSuccessfully( vbs );
				} else {
					notifications.shareCreatedWithNonOptimalBlockSize( vbs );
				}
				reconfigType = RECONFIG_TYPE.ADD;

				// store info about new share (add new entry)
				index = snmpAccessService.snmpPoolDbService.addSNMPEntry(notificationEvent.getEventTarget(), "SHARE", "");
				share = (Share)snmpAccessService.subProjectService.getSubProject(notificationEvent.getEventTarget());
				project = getProjectFromProjectMap(share.getProjectZfsPath());

				datasetTable.addShareEntry(project, share, index);

				// update associated project
				index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("PROJECT", project.getZfsDataSetName());
				datasetTable.updateProjectEntry(project, index);
				break;

			case SHARE_DELETION_FAILED:
				notifications.shareDeletionFailed( vbs );
				break;

			case SHARE_DELETED:
				notifications.shareDeleted( vbs );
				reconfigType = RECONFIG_TYPE.DELETE;

				// Find project and update its info
				datasetTable.removeShareEntry( notificationEvent.getEventTarget() );
				projectPath = notificationEvent.getEventTarget();
				// The project path is the share path with its last segment dropped, e.g.
				// "pool1/projA/share1" gives "pool1/projA". A target with no "/" makes lastIndexOf
				// return -1, and substring then throws.
				projectPath = projectPath.substring( 0, projectPath.lastIndexOf( "/" ) );
				project = getProjectFromProjectMap(projectPath);

				// update associated project
				index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("PROJECT", project.getZfsDataSetName());
				datasetTable.updateProjectEntry(project, index);
				break;

			case SHARE_MODIFIED:
				notifications.shareModified( vbs );
				reconfigType = RECONFIG_TYPE.MODIFY;

				// Update share information,,,
				index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("SHARE", notificationEvent.getEventTarget());
				share = (Share)snmpAccessService.subProjectService.getSubProject(notificationEvent.getEventTarget());
				project = getProjectFromProjectMap(share.getProjectZfsPath());

				datasetTable.updateShareEntry(project, share, index);
				break;

			case SHARE_EXCEED_THRESHOLD_WARNING:
			case SHARE_EXCEED_THRESHOLD_CRITICAL_WARNING:
				notifications.shareExceedThresholdWarning( vbs );
				break;

			case SHARE_QUOTA_FINISHED:
				notifications.shareQuotaFinished( vbs );
				break;

			default:
				logger.error( "default : " + notificationEvent.getEventCategory().getEventCategoryName() + " : " + notificationEvent.getEventDescription() );
				break;
		}

		return reconfigType;
	}

	/**
	 * Only acts when no SHARE index exists for the path, so repeated calls for the same clone add
	 * one entry. On HA systems, the peer is asked to add the same row so both tables stay in step.
	 */
	private void addShareCloneEntry(String datasetPath) {
		logger.debug("addShareCloneEntry enter: {}", datasetPath);

		String index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("SHARE", datasetPath);
		if ( StringUtil.isWhite(index) ) {
			// need to add entry for new share
			index = snmpAccessService.snmpPoolDbService.addSNMPEntry(datasetPath, "SHARE", "");
			Share share = (Share)snmpAccessService.subProjectService.getSubProject(datasetPath);
			Project project = getProjectFromProjectMap(share.getProjectZfsPath());
			datasetTable.addShareEntry(project, share, index);

			// update associated project detail..
			index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("PROJECT", project.getZfsDataSetName());
			datasetTable.updateProjectEntry(project, index);
			logger.debug("Added new share entry : {}", datasetPath);

			if (snmpAccessService.serviceManager.haSupported()) {
				snmpAccessService.serviceManager.getPeerService(ISNMPService.class).
						renderSNMPTable(TABLE_TYPE.SHARE, RECONFIG_TYPE.ADD, datasetPath);
			}
		}
		logger.debug("addShareCloneEntry exit");
	}

	/**
	 * Same flow as addShareCloneEntry, but under the "LUN" map type and TABLE_TYPE.VOL for the
	 * peer.
	 */
	private void addLUNCloneEntry(String datasetPath) {
		logger.debug("addLUNCloneEntry enter: {}", datasetPath);

		String index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("LUN", datasetPath);
		if ( StringUtil.isWhite(index) ) {
			// need to add entry for new volume
			index = snmpAccessService.snmpPoolDbService.addSNMPEntry(datasetPath, "LUN", "");
			Volume volume = (Volume)snmpAccessService.subProjectService.getSubProject(datasetPath);
			Project project = getProjectFromProjectMap(volume.getProjectZfsPath());
			datasetTable.addLunEntry(project, volume, index);

			// update associated project detail..
			index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("PROJECT", project.getZfsDataSetName());
			datasetTable.updateProjectEntry(project, index);
			logger.debug("Added new volume entry : {}", datasetPath);
			//Send Rendersnmp Table to Peer
			if (snmpAccessService.serviceManager.haSupported()) {
				snmpAccessService.serviceManager.getPeerService(ISNMPService.class).
						renderSNMPTable(TABLE_TYPE.VOL, RECONFIG_TYPE.ADD, datasetPath);
			}

		}
		logger.debug("addLUNCloneEntry exit");
	}
}
