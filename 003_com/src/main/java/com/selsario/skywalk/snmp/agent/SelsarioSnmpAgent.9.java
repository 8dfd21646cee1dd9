package com.selsario.skywalk.snmp.agent;

import com.selsario.skywalk.notificationSystem.events.acl.ACLEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.project.ProjectEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.share.ShareEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.volume.VolumeEventIF;
import com.selsario.skywalk.notificationSystem.events.disk.DiskEventIF;
import com.selsario.skywalk.notificationSystem.events.ipmi.IPMIEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.network.NetworkEventIF;
import com.selsario.skywalk.notificationSystem.events.nvdimm.NVDIMMEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventIF;
import com.selsario.skywalk.notificationSystem.events.san.fc.FCEventCategoryIF;
import com.selsario.skywalk.notificationSystem.events.san.fc.FCEventIF;
import com.selsario.skywalk.notificationSystem.events.san.fc.FCFMEventIF;
import com.selsario.skywalk.notificationSystem.events.san.host_group.HostGroupEventIF;
import com.selsario.skywalk.notificationSystem.events.san.iscsi.ISCSIEventIF;
import com.selsario.skywalk.notificationSystem.events.san.target_group.TargetGroupEventIF;
import com.selsario.skywalk.notificationSystem.events.vm.VMEventTypeIF;
import com.selsario.skywalk.snmp.dao.JdbcSnmpDiskMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpFcInitiatorMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpFcTargetMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpHaResourceMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpInterfaceGroupMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpIscsiInitiatorMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpIscsiTargetMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpLinkAggregateMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpMappedInterfacesMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpNICMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpNfsVmMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpPhysicalInterfacesMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpPoolMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpSmbVmMapDao;
import com.selsario.skywalk.snmp.service.ISNMPService;
import com.selsario.skywalk.snmp.service.SNMPAccessService;
import com.selsario.skywalk.upgrade.Version;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.agent.MOGroup;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

/**
 * MOGroup that turns notification events into SNMP traps and, on HA systems, asks the peer node to
 * re-render the matching SNMP table.
 */
public class SelsarioSnmpAgent implements MOGroup

{
	public static final Version version = new Version("2.0.0.1");
	
	//dependent modules
	private SNMPAccessService         snmpAccessService;
	private SelsarioSnmpAgentNotifications      notifications;

	Logger                            logger = LoggerFactory.getLogger(SelsarioSnmpAgent.class);

	//sub tables
	private SnmpDiskTable             diskTable;
	private SnmpDatasetTables         datasetTable;
	private SnmpNetworkTables         networkTable;
	private SnmpSanTables             sanTable;
	private SnmpVmTables              vmTable;
	private SnmpHAResourceTable       haResourceTable;

	/**
	 * Stays false until setControllerA is called.
	 */
	private boolean                   isControllerA = false;
	/**
	 * Day, month, two-digit year, 24-hour hour, minute and second, each two digits and joined by
	 * colons, which gives 17 characters.
	 */
	private DateFormat                dateFormat    = new SimpleDateFormat("dd:MM:yy:HH:mm:ss");

	public static enum TABLE_TYPE 
	{
		ALL,
		DISK,
		POOL,
		PROJECT,
		VOL,
		SHARE,
		ISCSI_INITIATOR,
		ISCSI_TARGET,
		FC_INITIATOR,
		FC_TARGET,
		NIC,
		NET_LINK_AGGR,
		NET_IF_GRP,
		VMWARE,
		HYPERV,
		HA_RES, 
		HOST_GROUP,
		TARGET_GROUP,
		NONE
	};

	public static enum RECONFIG_TYPE 
	{
		ADD,
		DELETE,
		MODIFY,
		NONE
	};

	/**
	 * Read and written only through the synchronized accessors below.
	 */
	private int                       agentState = 0;
	
	private RECONFIG_TYPE processACLEvent(IEventIF notificationEvent, VariableBinding[] vbs) {

		ACLEventTypeIF eventType = (ACLEventTypeIF) notificationEvent.getEventType();

		switch (eventType) 
		{
		case ACL_MIGRATION_STARTED:
			notifications.aclMigrationStarted(vbs);
			break;
		case ACL_MIGRATION_COMPLETED:
			notifications.aclMigrationCompleted(vbs);
			break;
		default:
			logger.error("default : {} : {}", 
					     notificationEvent.getEventCategory().getEventCategoryName(),
					     notificationEvent.getEventDescription());
		}

		// Always NONE, so ACL events never cause a peer table re-render.
		return RECONFIG_TYPE.NONE;
	}

	private RECONFIG_TYPE processVMwareEvent(IEventIF notificationEvent, VariableBinding[] vbs) 
	{
		VMEventTypeIF eventType = (VMEventTypeIF)notificationEvent.getEventType();
		switch (eventType) 
		{
		case VM_WARE_NFS_DATASTORE_CREATED_SUCCESSFULLY:
			notifications.vmwareNFSDatastoreCreated(vbs);
			break;

		case VM_WARE_NFS_DATASTORE_DELETED_SUCCESSFULLY:
			notifications.vmwareNFSDatastoreDeleted(vbs);
			break;
						
		default :
			logger.error("default : {} : {}", 
					     notificationEvent.getEventCategory().getEventCategoryName(), 
					     notificationEvent.getEventDescription());

		}

		// Always MODIFY, even for unmatched event types, so every VMware event with HA support
		// re-renders the VMWARE table on the peer.
		return RECONFIG_TYPE.MODIFY;
	}
	
	private RECONFIG_TYPE processNVDIMMEvent(IEventIF event, VariableBinding[] vbs) 
	{
		NVDIMMEventTypeIF eventType = (NVDIMMEventTypeIF)event.getEventType();
		switch (eventType) 
		{
		case NVDIMM_FAIL_HARD_ERROR:
			notifications.nvdimmFailDeviceError(vbs);
			break;

		case NVDIMM_FAIL_SOFT_ERROR:
			notifications.nvdimmFailSoftError(vbs);
			break;

		case NVDIMM_FAIL_CANNOT_ARM:
			notifications.nvdimmFailInitializationError(vbs);
			break;

		case NVDIMM_UNKNOWN:
			notifications.nvdimmFailUnknownError(vbs);
			break;
		default :
			logger.error("default : " + event.getEventCategory().getEventCategoryName() + " : " + event.getEventDescription());

		}

		// Always NONE; NVDIMM events only send traps.
		return RECONFIG_TYPE.NONE;
	}
	
	public void sendSnmpTrapNotification(IEventIF notificationEvent)
	{
		RECONFIG_TYPE reconfigType = RECONFIG_TYPE.NONE;
		TABLE_TYPE tableType = TABLE_TYPE.NONE;
		try
		{
			logger.info("EVENT RECEIVED: {} : {}", 
					       notificationEvent.getEventCategory().getEventCategoryName(), 
					       notificationEvent.getEventDescription());
			VariableBinding vbs[];

			// Binding count depends on the source: 6 for non-IPMI events, 11 for IPMI threshold,
			// temperature, voltage, current and fan events, and 8 for other IPMI events.
			if(notificationEvent.getEventOriginator()!=EventOriginatorIF.IPMI){

				vbs = new VariableBinding[6];
				fillNotificationInformation(vbs,notificationEvent);

			}else{

				if(notificationEvent.getEventType()==IPMIEventTypeIF.IPMI_THRESHOLD
						|| notificationEvent.getEventType()==IPMIEventTypeIF.IPMI_TEMPERATURE
						|| notificationEvent.getEventType()==IPMIEventTypeIF.IPMI_VOLTAGE 
						|| notificationEvent.getEventType()==IPMIEventTypeIF.IPMI_CURRENT
						|| notificationEvent.getEventType()==IPMIEventTypeIF.IPMI_FAN){

					vbs = new VariableBinding[11];

				}else

					vbs = new VariableBinding[8];

				fillIPMINotificationInformation(vbs,notificationEvent);
			}


			// Originators that set neither type (snapshot, folder, replication and others) only
			// send traps and never trigger a peer re-render.
			switch (notificationEvent.getEventOriginator()) 
			{

			case DISK:
				tableType = TABLE_TYPE.DISK;
				reconfigType = processDiskEvent((DiskEventIF)notificationEvent, vbs);
				break;

			case POOL:
				tableType = TABLE_TYPE.POOL;
				reconfigType = processPoolEvent((PoolEventIF)notificationEvent, vbs);
				break;

			case PROJECT:
				tableType = TABLE_TYPE.PROJECT;
				reconfigType = processProjectEvent((ProjectEventIF)notificationEvent, vbs);
				break;

			case VOLUME:
				tableType = TABLE_TYPE.VOL;
				reconfigType = processVolumeEvent((VolumeEventIF)notificationEvent, vbs);
				break;

			case SHARE:
				tableType = TABLE_TYPE.SHARE;
				reconfigType = processShareEvent((ShareEventIF)notificationEvent, vbs);
				break;

			case HA:
				tableType = TABLE_TYPE.HA_RES;
				reconfigType = processHAEvent(notificationEvent, vbs);
				break;

			// Reconfig type is computed before the table type, and both come from the same event
			// cast.
			case NETWORK:
				reconfigType = processNetworkEvent((NetworkEventIF)notificationEvent, vbs);
				tableType = getNetworkTableType((NetworkEventIF)notificationEvent);
				break;

			case SNAPSHOT:
				processSnapshotEvent(notificationEvent, vbs);
				break;
				
			case FOLDER:
				processFolderEvent(notificationEvent, vbs);
				break;
				
			case REPLICATION:
				processReplicationEvent(notificationEvent, vbs);
				break;
				
			case UPGRADE:
				processUpgradeEvent(notificationEvent, vbs);
				break;
			
			case FAULT_MANAGEMENT:
				tableType = TABLE_TYPE.DISK;
				reconfigType = processFMEvent(notificationEvent, vbs);
				break;
				
			case FC:
				// Port status events are handled as FCFMEventIF and break early, so they never
				// reach the FCEventIF cast below.
				if (FCEventCategoryIF.FC_PORT_STATUS == notificationEvent.getEventCategory()) {
					reconfigType = processFCFMEvent((FCFMEventIF)notificationEvent, vbs);
					tableType = TABLE_TYPE.FC_TARGET;
					break;
				}

				reconfigType = processFCEvent((FCEventIF)notificationEvent, vbs);
				tableType = getFCEventTableType((FCEventIF)notificationEvent);
				break;
				
			case ISCSI:
				reconfigType = processISCSIEvent((ISCSIEventIF)notificationEvent, vbs);
				tableType = getISCSIEventTableType((ISCSIEventIF)notificationEvent);
				break;
				
			case TARGET_GROUP:
				tableType = TABLE_TYPE.TARGET_GROUP;
				reconfigType = processTargetGroupEvent((TargetGroupEventIF)notificationEvent, vbs);
				break;
				
			case HOST_GROUP:
				tableType = TABLE_TYPE.HOST_GROUP;
				reconfigType = processHostGroupEvent((HostGroupEventIF)notificationEvent, vbs);
				break;
				
			case AUTO_SUPPORT:
				processAutoSupportEvent(notificationEvent, vbs);
				break;
			
			case INTELLI_FLASH:
				processIntelliFlashEvent(notificationEvent, vbs);
				break;

			case PEER:
				// Peer events can set a reconfig type while the table type stays NONE.
				reconfigType = processPeerEvent(notificationEvent, vbs);
				break;

			case SMB:
				processSMBEvent(notificationEvent, vbs);
				break;

			case IPMI:
				processIPMIEvent(notificationEvent, vbs);
				break;
				
			case SERVICE:
				processServiceEvent(notificationEvent, vbs);
				break;
			
			case ACL:
				// The return value is dropped; it is always NONE, so no peer re-render follows.
				processACLEvent(notificationEvent,vbs);
				break;
				
			case VM_WARE:
				tableType = TABLE_TYPE.VMWARE;
				reconfigType = processVMwareEvent(notificationEvent,vbs);
				break;				
			
			case NVDIMM:
				processNVDIMMEvent(notificationEvent,vbs);
				break;
			default:
				logger.error("Default handling needed for : {} : {} ", 
						       notificationEvent.getEventCategory().getEventCategoryName(), 
						       notificationEvent.getEventDescription());
			}

			// Kept in its own try so a peer failure is only logged; the local traps have already
			// been sent by this point.
			try 
			{
				// Peer re-render runs only when a handler reported a change and HA is supported;
				// the table type travels with it, so a change in a type left at NONE is sent as
				// NONE.
				if((reconfigType!=RECONFIG_TYPE.NONE) && snmpAccessService.serviceManager.haSupported()) 
				{
					snmpAccessService.serviceManager.getPeerService(ISNMPService.class).renderSNMPTable(tableType, reconfigType, notificationEvent.getEventTarget());
				}
			}
			catch(Exception ex)
			{
				logger.error("Failed to render tables on peer node", ex);
			}
		}
		catch(Exception ex)
		{
			// Every failure, including a bad cast in the dispatch below, ends here and is only
			// logged; callers never see an exception.
			logger.error("Failed while processing snmp notification : ", ex);
		}

	}
	
	/**
	 * Builds the six standard trap bindings by hand with fixed text and an empty event code.
	 */
	public void sendTestTraps()
	{
		VariableBinding vbs[] = new VariableBinding[6];

		Date timeOfEvent = new Date(System.currentTimeMillis());
		OctetString time = new OctetString(dateFormat.format(timeOfEvent) == null ? "" : dateFormat.format(timeOfEvent));//time
		OctetString description = new OctetString("Test trap sent by Selsario SNMP Agent ("+version.toString()+")");//description
		OctetString severity =new OctetString("INFO");//severity
		OctetString component = new OctetString("Selsario SNMP Agent ("+version.toString()+")");//component
		OctetString target = new OctetString("SNMP Service");//target
		OctetString code = new OctetString("");//code
		// Binding order is description, time, severity, component, target, code;
		// sendSNMPServiceStopNotitifcation uses the same order.
		vbs[0]=new VariableBinding(new OID(SelsarioSnmpAgentNotifications.oidTrapVarNotificationDescription), description);
		vbs[1]= new VariableBinding(new OID(SelsarioSnmpAgentNotifications.oidTrapVarNotificationTime),time);
		vbs[2] = new VariableBinding(new OID(SelsarioSnmpAgentNotifications.oidTrapVarNotificationSeverity),severity);
		vbs[3] = new VariableBinding(new OID(SelsarioSnmpAgentNotifications.oidTrapVarNotificationComponentName),component);
		vbs[4] = new VariableBinding(new OID(SelsarioSnmpAgentNotifications.oidTrapVarNotificationTargetEntityName),target);
		vbs[5] = new VariableBinding(new OID(SelsarioSnmpAgentNotifications.oidTrapVarNotificationEventCode),code);
		notifications.testNotification(vbs);
	}
	
	public void sendSNMPServiceStopNotitifcation(){

		VariableBinding vbs[] = new VariableBinding[6];


		Date timeOfEvent = new Date(System.currentTimeMillis());
		OctetString time = new OctetString(dateFormat.format(timeOfEvent) == null ? "" : dateFormat.format(timeOfEvent));//time
		OctetString description = new OctetString("SNMP Service stopped successfully");//description
		OctetString severity =new OctetString("INFO");//severity
		OctetString component = new OctetString("SNMP Service");//component
		OctetString target = new OctetString("SNMP Service");//target
		// Fixed event code for this notification; unlike the test trap it is not empty.
		OctetString code = new OctetString("SVC6001S60003");//code

		vbs[0]=new VariableBinding(new OID(SelsarioSnmpAgentNotifications.oidTrapVarNotificationDescription), description);
		vbs[1]= new VariableBinding(new OID(SelsarioSnmpAgentNotifications.oidTrapVarNotificationTime),time);
		vbs[2] = new VariableBinding(new OID(SelsarioSnmpAgentNotifications.oidTrapVarNotificationSeverity),severity);
		vbs[3] = new VariableBinding(new OID(SelsarioSnmpAgentNotifications.oidTrapVarNotificationComponentName),component);
		vbs[4] = new VariableBinding(new OID(SelsarioSnmpAgentNotifications.oidTrapVarNotificationTargetEntityName),target);
		vbs[5] = new VariableBinding(new OID(SelsarioSnmpAgentNotifications.oidTrapVarNotificationEventCode),code);


		notifications.snmpServiceStopped(vbs);


	}
	/**
	 * Clears the DB maps and dataset DB entries before the agent tables, then rebuilds
	 * asynchronously, so the method returns before the tables are filled again.
	 */
	public void recreateAllEntries()
	{
		//first wipe all agent and db maps clean
		removeAllSnmpDbEntries();
		datasetTable.removeSnmpDbEntries();
		deleteTableEntries(TABLE_TYPE.ALL);
		//run async job to recreate table entries
		createTableEntriesAsync();
	}

	/**
	 * Unlike recreateAllEntries, this keeps the DB map entries and clears only the agent tables
	 * before the async rebuild.
	 */
	public void resyncAllEntries()
	{
		deleteTableEntries(TABLE_TYPE.ALL);
		//run async job to recreate table entries
		createTableEntriesAsync();
	}

	/**
	 * Deletion failures are only logged; pool entries and the project map are still rebuilt
	 * afterwards.
	 */
	public void syncPoolEntries()
	{
		logger.debug("syncPoolEntries: entry");
		try{
			deleteTableEntries(TABLE_TYPE.POOL);
			deleteTableEntries(TABLE_TYPE.PROJECT);
			deleteTableEntries(TABLE_TYPE.VOL);
			deleteTableEntries(TABLE_TYPE.SHARE);
		}catch(Exception ex){
			logger.error("Error while deleting pool dataset objects", ex);
		}

		// Pool entries must exist before the project map is built from them.
		datasetTable.createPoolEntries();

		// Create project map from updated pool 
		createProjectMap();
		logger.debug("syncPoolEntries: exit");
	}

	/**
	 * All sub-tables must already be set, since each DAO is handed straight to its table.
	 */
	public void setSnmpObjectMapDao(JdbcSnmpDiskMapDao diskMapDao,
			JdbcSnmpPoolMapDao poolMapDao,
			JdbcSnmpNICMapDao nicMapDao, 
			JdbcSnmpIscsiInitiatorMapDao iscsiInitiatorMapDao,
			JdbcSnmpIscsiTargetMapDao iscsiTargetMapDao,
			JdbcSnmpFcInitiatorMapDao fcInitiatorMapDao,
			JdbcSnmpFcTargetMapDao fcTargetMapDao,
			JdbcSnmpNfsVmMapDao nfsVmMapDao,
			JdbcSnmpHaResourceMapDao haResourceMapDao,
			JdbcSnmpInterfaceGroupMapDao interfaceGroupMapDao,
			JdbcSnmpLinkAggregateMapDao linkAggregateMapDao,
			JdbcSnmpMappedInterfacesMapDao mappedInterfacesMapDao,
			JdbcSnmpPhysicalInterfacesMapDao physicalInterfacesMapDao,
			JdbcSnmpSmbVmMapDao smbVmMapDao
			)
	{
		
		diskTable.setDiskMapDao(diskMapDao);
		datasetTable.setPoolMapDao(poolMapDao);
		networkTable.setNicMapDao(nicMapDao);
		
		// Network table entries
		networkTable.setLinkAggrMapDao(linkAggregateMapDao);
		networkTable.setMappedinterfacesMapDao(mappedInterfacesMapDao);
		networkTable.setInterfaceGroupMapDao(interfaceGroupMapDao);
		networkTable.setPhysicalInterfacesMapDao(physicalInterfacesMapDao);
		
		// san table entries
		sanTable.setIscsiInitiatorMapDao(iscsiInitiatorMapDao);
		sanTable.setIscsiTargetMapDao(iscsiTargetMapDao);
		sanTable.setFcInitiatorMapDao(fcInitiatorMapDao);
		sanTable.setFcTargetMapDao(fcTargetMapDao);
		
		// VM table entries
		vmTable.setNfsVmMapDao(nfsVmMapDao);
		vmTable.setSmbVmMapDao(smbVmMapDao);
		
		haResourceTable.setHaResourceMapDao(haResourceMapDao);
	}

	/**
	 * Each DAO is locked on its own monitor, one at a time, so another thread can see some maps
	 * wiped and others not yet.
	 */
	public void removeAllSnmpDbEntries()
	{
		//remove all snmp db map entries
		synchronized(diskTable.getDiskMapDao()) 
		{    
			diskTable.getDiskMapDao().deleteAll();
		}

		synchronized(datasetTable.getPoolMapDao()) 
		{
			datasetTable.getPoolMapDao().deleteAll();
		}


		synchronized(networkTable.getNicMapDao()) 
		{
			networkTable.getNicMapDao().deleteAll();
		}
		
		synchronized(networkTable.getLinkAggrMapDao()) 
		{
			networkTable.getLinkAggrMapDao().deleteAll();
		}
		
		synchronized(networkTable.getMappedinterfacesMapDao()) 
		{
			networkTable.getMappedinterfacesMapDao().deleteAll();
		}
		
		synchronized(networkTable.getInterfaceGroupMapDao()) 
		{
			networkTable.getInterfaceGroupMapDao().deleteAll();
		}
		
		synchronized(networkTable.getPhysicalInterfacesMapDao()) 
		{
			networkTable.getPhysicalInterfacesMapDao().deleteAll();
		}

		synchronized(sanTable.getIscsiInitiatorMapDao()) 
		{
			sanTable.getIscsiInitiatorMapDao().deleteAll();
		}

		synchronized(sanTable.getIscsiTargetMapDao()) 
		{
			sanTable.getIscsiTargetMapDao().deleteAll();
		}

		synchronized(sanTable.getFcInitiatorMapDao()) 
		{
			sanTable.getFcInitiatorMapDao().deleteAll();

		}

		synchronized(sanTable.getFcTargetMapDao()) 
		{
			sanTable.getFcTargetMapDao().deleteAll();
		}

		synchronized(haResourceTable.getHaResourceMapDao()) 
		{
			haResourceTable.getHaResourceMapDao().deleteAll();
		}

	}

	/**
	 * Asks the CCR service to sync each SNMP map table by name, one call per table.
	 */
	private void syncAllSnmpTables()
	{
		logger.debug("synching all snmp tables");
		snmpAccessService.ccrService.sync("snmp_disk_map");
		snmpAccessService.ccrService.sync("snmp_pool_map");
		snmpAccessService.ccrService.sync("snmp_nic_map");
		
		// Network snmp tables
		snmpAccessService.ccrService.sync("snmp_link_aggregate_map");
		snmpAccessService.ccrService.sync("snmp_interface_group_map");
		snmpAccessService.ccrService.sync("snmp_mapped_interfaces_map");
		snmpAccessService.ccrService.sync("snmp_physical_interfaces_map");
		
		// SAN snmp tables
		snmpAccessService.ccrService.sync("snmp_iscsi_target_map");
		snmpAccessService.ccrService.sync("snmp_iscsi_initiator_map");
		snmpAccessService.ccrService.sync("snmp_fc_target_map");
		snmpAccessService.ccrService.sync("snmp_fc_initiator_map");
		
		// VM snmp tables
		snmpAccessService.ccrService.sync("snmp_nfs_vm_map");
		snmpAccessService.ccrService.sync("snmp_smb_vm_map");
		
		snmpAccessService.ccrService.sync("snmp_ha_resource_map");
	}

	public boolean isControllerA() {
		return isControllerA;
	}

	public void setControllerA(boolean isControllerA) {
		this.isControllerA = isControllerA;
	}

	public synchronized int getAgentState() {
		return agentState;
	}

	/**
	 * Private and synchronized, so state changes come only from inside this class and pair with
	 * getAgentState.
	 */
	private synchronized void setAgentState(int newAgentState) {
		this.agentState = newAgentState;
	}
	
}
