package com.selsario.skywalk.api.vmware;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.selsario.skywalk.api.v2.IPublicAPI_V2_2;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.validation.CheckVMwareEntity;
import com.selsario.skywalk.extServers.vmware.dto.VMWareZebiDatastore;
import com.selsario.skywalk.maintenance.dto.Appliance;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.quickWizard.dto.QuickWizardNetworkData;
import com.selsario.skywalk.usageReports.dto.SubProjectUsageStat;

import java.rmi.ConnectException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;

public interface IVCPAPI_V2_0 {

	/**
	 * Enum for exposing vmware entity
	 */
	public static enum VMWareEntityType {
		/**
		 * Enum.valueOf and name() use these spellings exactly, including DATECENTER, so renaming a
		 * constant changes the accepted text.
		 */
		ANY,
		DATECENTER,
		DATASTORE,
		VIRTUALMACHINE,
		ESXIHOST,
		VCENTER
	}
	
	/**
	 * Chosen through the ops field of VAAIPatchSpec and SATPPatchSpec.
	 */
	public static enum PluginOperationType {
		INSTALL, UNINSTALL
	}
	
	/**
	 * Chosen through SelsarioDatasetQuerySpec.type.
	 */
	public static enum SelsarioDatasetType {
		NFS_SHARE, 
		SMB_SHARE, 
		ISCSI_LUN, 
		FC_LUN
	}
	
	/**
	 * Carried in SnapshotInfoObject.quiesceStatus.
	 */
	public static enum SelsarioSnapshotStatus {
		QUIESCE_SUCCEED,
		QUIESCE_NONE,
		QUIESCE_FAILED,
		QUIESCE_PARTIAL
	}		
	
	/**
	 * The subclass argument repeats the annotated class itself. When copying or renaming a spec,
	 * keep it pointing at its own class.
	 */
	@CheckVMwareEntity(subclass = DatastoreQuerySpec.class)
	public static class DatastoreQuerySpec extends QuerySpecBase{
		/**
		 * Vmware Type in which datacenters needs to be find out for specific qeury/key/value combination
		 * */
		public VMWareEntityType type;
		
		/**
		 * vCenter name for UI
		 */
		public String vcenterName;
		
		/**
		 * vCenter instance id incase of any conflict
		 */
		public String vcenterInstanceUuid;
	
	}

	/**
	 * Obtains list of datastore for all hosts in esx cluster currently connected to Zebi
	 * @return Datastore info object and esx host</br> having error while fetching info
	 */
	public List<VMWareZebiDatastore> getCurrentDatastoresOnZebi(DatastoreQuerySpec dqspec);
	
	public static class DSUsageQuerySpec {
		public String subproject;
		
//		IDirectory.Protocol, IFileShare.Protocol
		public String storageType;
	}
	
	public SubProjectUsageStat getUsageValues(DSUsageQuerySpec spec);
	
	@CheckVMwareEntity(subclass = DSAlarmQuerySpec.class)
	public static class DSAlarmQuerySpec {
		/**
		 * Name contains datastorename or Subproject || Dataset full path || Dataset name
		 */
		public String dsName;
		
		/**
		 * MoRefId
		 */
		public String dsMoRefId;
		
		/**
		 * Hosts for which alarm to be retrieved
		 */
		public String[] hosts;
		
		/**
		 * vCenter name for UI
		 */
		public String vcenterName;
		
		/**
		 * vCenter instance id incase of any conflict
		 */
		public String vcenterInstanceUuid;
	}
	
	/**
	 * Returns Object, so callers must know the concrete result type.
	 */
	public Object retrieveAlarmList(DSAlarmQuerySpec spec);
	
	@CheckVMwareEntity(subclass = DSUpdateAlarmSpec.class)
	public static class DSUpdateAlarmSpec {
		/**
		 * Name contains datastorename or Subproject || Dataset full path || Dataset name
		 */
		public String dsName;
		
		/**
		 * MoRefId
		 */
		public String dsMoRefId;
		
		/**
		 * Boxed, so null (not given) stays distinct from false. Check for null before unboxing.
		 */
		public Boolean isEnabled;
		
		/**
		 * Red alarm level
		 */
		public int red;
		
		/**
		 * Yellow alarm Level
		 */
		public int yellow;
		
		/**
		 * Hosts for which alarm to be updated
		 */
		public String[] hosts;
		
		/**
		 * vCenter name for UI
		 */
		public String vcenterName;
		
		/**
		 * vCenter instance id incase of any conflict
		 */
		public String vcenterInstanceUuid;
		
	}
	
	public Object updateUsageAlarm(DSUpdateAlarmSpec spec);
	
	@CheckVMwareEntity(subclass = DSAlarmDeleteSpec.class)
	public static class DSAlarmDeleteSpec {
		
		/**
		 * Name contains datastorename or Subproject || Dataset full path || Dataset name
		 */
		public String dsName;
		
		/**
		 * MoRefId
		 */
		public String dsMoRefId;
		
		public String dsAlarmName;
		
		/**
		 * Hosts for which alarm to be updated
		 */
		public String[] hosts;
		
		/**
		 * vCenter name for UI
		 */
		public String vcenterName;
		
		/**
		 * vCenter instance id incase of any conflict
		 */
		public String vcenterInstanceUuid;
		
	}	
	
	/**
	 * For alarm removal
	 */
	public Object deleteUsageAlarm(DSAlarmDeleteSpec spec);
	
	public Appliance getApplianceDisks();
	
	/**
	 * This is java.rmi.ConnectException from the imports, not java.net.ConnectException. A caller
	 * catching only the java.net type will not catch it.
	 */
	public QuickWizardNetworkData getNetworkData() throws ConnectException;
	
	public List<Pool> getPoolList();
	
	/**
	 * Information related to usage
	 */
	public Object getUsageData();
	
	/**
	 * Obtains vm list associated with datastore in specified hosts</br>
	 * As with single service path, we can obtain the multiple datastore as well as their associated hosts
	 * @param dqspec Contains the datastore query
	 */
	public Object getVMByDatastore(DatastoreQuerySpec dqspec);

	/**
	 * Obtains complete details about IFA - its disk, IP and its neighbours
	 */
	public Object getIFATopologicalData();
	
	/**
	 * Datastore provisioning specification
	 */
	@CheckVMwareEntity(subclass = DatastoreProvisionSpec.class)
	public static class DatastoreProvisionSpec {
		public String name;
		public String type;
		public String sanProtocol;
		public String nasProtocol;
		public String mountpoint;
		public String sharedHosts;
		
		/**
		 * VmKernel Interface Service Ip, to be used in
		 * case of NFS datastore to provide adaptor.
		 */
		public String serviceIp;
		
		/**
		 * Defaults to an empty array rather than null, so a spec built in code can be iterated
		 * without a null check unless the field is overwritten with null.
		 */
		public String[] nfsV4ServiceIPs = new String[0];
		public boolean nfsV4ReadOnly = false;
		public boolean nfsV4Kerberos = false;
		/**
		 * Boxed, so null means no file system version was supplied.
		 */
		public Integer fileSystemVersion;
		/**
		 * Defaults to true; being boxed, it can still be set to null explicitly.
		 */
		public Boolean thinProvisioning = true;
		
		/**
		 * One of the values from below- Export-for-NFS
		 * Data store - for SAN
		 * Data Store + Virtual Machine 
		 */
		public String purpose;
		
		/**
		 * Both thresholds are boxed and null when not supplied.
		 */
		public Integer diskUsageAlertThreshold;
		public Integer diskUsageWarningThreshold;
		
		/**
		 * Detailed block for pool and project
		 */
		public String poolName;
		public String projectName;
		
		/**
		 * vCenter name for UI
		 */
		public String vcenterName;
		
		/**
		 * vCenter instance id incase of any conflict
		 */
		public String vcenterInstanceUuid;
		
		/**
		 * If true NFS propertes such as NFS Share Path Alias, 
		 * NFS Version are inherited from project level. 
		 * Valid only for 'NFS'
		 * Default: true
		 */
		public Boolean inheritNFSPropertiesFromProject = true;
		
		/**
		 * When Datastore is associated with project, Project level SAN ISCSI 
		 * allowInitiatorGroups will inherit from IT/FTS view settings. This field is concerned with it.
		 * If true, ISCSI allowInitiatorGroups is inherited.
		 * Valid only for SAN.
		 * Default : true
		 */
		public Boolean inheritSANITViewFromProject = true;		
		
		/**
		 * size is a bare number; its unit comes from sizeMetric, so the two must be set together.
		 */
		public Double size;
		public String sizeMetric;
	}
	
	public DatastoreInfoObject provisionDatastore(@Valid DatastoreProvisionSpec dsProvisionSpec);
	
	@CheckVMwareEntity(subclass = DatastoreDeleteSpec.class)
	public static class DatastoreDeleteSpec {
		/**
		 * Datastore name to be removed
		 */
		public String targetName;
		
		/**
		 * NFS/SAN
		 */
		public String storageType;
		
		/**
		 * Hosts on which datastore needs to be removed
		 */
		public String[] hosts;
		
		/**
		 * If specified true, selsario dataset also removed along with snapshots
		 */
		public Boolean deleteSelsarioDataset;
		
		/**
		 * Selsario dataset path
		 */
		public String selsarioDatasetPath;
		
		/**
		 * vCenter name for UI
		 */
		public String vcenterName;
		
		/**
		 * vCenter instance id incase of any conflict
		 */
		public String vcenterInstanceUuid;		
	}
	
	/**
	 * Removes datastore from the ESX hosts named.</br>
	 * If @deleteSelsarioDataset set to true, datastore along with</br>
	 * snapshots need to be deleted.</br>
	 * If @deleteSelsarioDataset set to false and snapshots lies on the</br>
	 * dataset, snapshots should be migrated to Clone.</br>
	 * @param dsDeleteSpec Datastore deletion specification
	 */
	public DatastoreInfoObject deleteDatastore(@Valid DatastoreDeleteSpec dsDeleteSpec);
	
	/**
	 * Returns an array, one entry per matching datastore, where provisionDatastore returns a
	 * single object.
	 */
	public DatastoreInfoObject[] queryDatastoreInfoObject(@Valid DatastoreQuerySpec dqspec);
	
	/**
	 * {@link ReconfigureDatastoreSpec} : Reconfigure Datastore Specification 
	 * 1. It contains Target (Dataset) which needs to be extended along with new size.</br>
	 *    if newSize is not specified, minimum dataset reservation is extended for dataset </br>
	 * 2. Host names to be addressed
	 */
	@CheckVMwareEntity(subclass = ReconfigureDatastoreSpec.class)
	public static class ReconfigureDatastoreSpec {

		/**
		 * Datastore new SIZE value to be reflected in specified hosts
		 */
		public Double newSize;

		/**
		 * New SIZE metric for UI
		 */
		public String newSizeMetric;
		
		/**
		 * Full subproject path concate with subprojectname
		 */
		public String subprojectPath; 
		
		/**
		 * Datastore name
		 */
		public String datastoreName; 
		
		/**
		 * Storage Type - NFS/SAN. 
		 */
		public String storageType;
		
		/**
		 * Host name specified for which datastore primary size to be updated
		 */
		public String[] hosts;

		/**
		 * vCenter name for UI
		 */
		public String vcenterName;
		
		/**
		 * vCenter instance id incase of any conflict
		 */
		public String vcenterInstanceUuid;
	}
	
	/**
	 * Reconfigure Datastore size for specified hosts. The reservation of the
	 * dataset configured with the specified datastore must be increased.
	 * @param dsReSpec Reconfigure datastore specification
	 * @return Operation Status
	 */
	public String reconfigureDatastore(@Valid ReconfigureDatastoreSpec dsReSpec);
	
	/**
	 * Snapshot creation spec data from VMPLUGIN
	 */
	@CheckVMwareEntity(subclass = SelsarioDatastoreSnapshotCreationSpec.class)
	public static class SelsarioDatastoreSnapshotCreationSpec {

		/**
		 * Datastore name can be multiple, not single
		 */
		public String name;

		/**
		 * Boxed, so the quiesce flag may be null when the caller does not set it.
		 */
		public Boolean isQuiesced;

		/**
		 * Full selsario dataset path
		 */
		public String target;

		public String uid;
	}
	
	/**
	 * Creates a Snapshot on specified dataset. <br>
	 *	@param snapshotCreationSpec Snapshot creation specification <br>
	 *	@return Snapshot info <br>
	 */
	public SnapshotInfoObject createDatastoreSnapshot(@Valid SelsarioDatastoreSnapshotCreationSpec snapshotCreationSpec);
	
	/**
	 * Datastore rollback specification
	 */	
	@CheckVMwareEntity(subclass = DatastoreRollbackSpec.class)
	public static class DatastoreRollbackSpec {
		
		/**
		 * Snapshot to which rollback is performed.
		 */
		public String snapshot;
		
		/**
		 * Datastore MoId
		 */
		public String datastoreMor;
		
		/**
		 * vCenter name for UI
		 */
		public String vcenterName;
		
		/**
		 * vCenter instance id incase of any conflict
		 */
		public String vcenterInstanceUuid;
	}
	
	/**
	 * Rolls back the datastore to the specified snapshot.
	 */
	public Boolean rollbackToVMwareDatastoreSnapshot(@Valid DatastoreRollbackSpec rollbackSpec);

	/**
	 * For getting the list of mounted client and child clones for the dataset.
	 */
	public static class RollbackAffectQuerySpec {
		public String snapshotName;
		public String datapath;
	}

	public Object getRollbackAffectedEntities(RollbackAffectQuerySpec raql);

	/**
	 * @param datapath dataset path
	 * @return List of Clone which is directly or indirectly dependent on dataset
	 */
	public List<String> getCloneList(String datapath);

	public Object getCloneListForSnapshots(QueryCloneListSpec qss);
	
	/**
	 * Clone creation specification, clones array dataset into new clone
	 */
	@CheckVMwareEntity(subclass = DatastoreCloneSpec.class)
	public static class DatastoreCloneSpec {		

		/**
		 * Target datastore name, that needs to be created for datastore 				
		 * Snapshot associated </br>
		 * Datastore name needs to be same across the esx cluster
		 */
		public String cloneName;				

		/**
		 * Datastore snapshot info, for given datastore groups</br>
		 */
		public SnapshotInfoObject snapshot;

		/**
		 * List of hosts from vmwareCluster associated with datastoreGroup</br>
		 * List is sent by VMPlugin</br>
		 */
		public String[] hosts;

		/**
		 * Datastore MoId expected</br>
		 */
		public String datastoreMor;

		/**
		 * vCenter name for UI
		 */
		public String vcenterName;

		/**
		 * vCenter instance id incase of any conflict
		 */
		public String vcenterInstanceUuid;
		
		/**
		 * Allows Clone to be created and mounted as Read-only datastore.
		 */
		public Boolean isReadOnly;	
		
		/**
		 * Similar to <br>
		 * {@link CreateVolumeRequest.isCloneFromShareSetting} 
		 */
		public Boolean isCloneFromShareSetting;
		
	}

	/**
	 * Input to getCloneListForSnapshots. Several snapshot names are checked against the single
	 * datapath.
	 */
	public static class QueryCloneListSpec {
		public List<String> snapshotNames;
		public String datapath;
	}

	public DatastoreInfoObject cloneDatastoreFromSnapshot(@Valid DatastoreCloneSpec cloneSpec);
		
	@CheckVMwareEntity(subclass = SnapshotDeleteSpec.class)
	public static class SnapshotDeleteSpec {
		/**
		 * Full path of the target datset or logical path of the disk
		 */
		public String[] targets;
		public String selsarioDatasetPath;
		public String uid;
	}
	
	/**
	 * Deletes a Snapshot on specified dataset. <br>
	 * 	@param snapdeleteSpec Snapshot deletion specification <br>
	 */
	public Boolean deleteDatastoreSnapshot(@Valid SnapshotDeleteSpec snapdeleteSpec);
	
	public Boolean querySelsarioDatasetExistance(String datasetPath);
	
	/**
	 * The flag is boxed and may be passed as null.
	 */
	public SelsarioPoolInfoObject[] querySelsarioPool(Boolean option);
	
	public SelsarioProjectInfoObject[] querySelsarioProject(@Valid SelsarioProjectQuerySpec projectQuerySpec);
	
	public SnapshotInfoObject[] queryDatastoreSnapshot(@Valid SnapshotQuerySpec snapshotQuerySpec);
	
	public SelsarioDatasetInfoObject[] querySelsarioDataset(@Valid SelsarioDatasetQuerySpec datasetQuerySpec);
	
	/**
	 * 	ArrayDataset related info. <br>
	 * Base for the datastore, dataset and snapshot info objects
	 */
	public static class InfoObjectBase extends BaseDomain {
		/**
		 * A fixed serialVersionUID keeps the serial form stable across recompiles while the class
		 * is Serializable through BaseDomain.
		 */
		private static final long serialVersionUID = 1L;
		public String name;
		@JsonProperty
		public String id;	

		/** The row id of BaseDomain would hide the field id in JSON. */
		@JsonIgnore
		@Override
		public Long getId() {
			return super.getId();
		}
	}

    /**
     * Information about the provisioned Datastore.
     */
    public static class DatastoreInfoObject extends InfoObjectBase {
		/**
		 * Same fixed serialVersionUID as the base, declared separately because each serializable
		 * class has its own.
		 */
		private static final long serialVersionUID = 1L;
		/**
		 * MorId 
		 */
		public String mor;
		
		/**
		 * Fully qualified datastore path 
		 */
		public String selsarioDatasetPath;

		/**
		 * Datastore mountpoint information.
		 */
		public String mountpoint;

		/**
		 * LuID associated with the information. Is null incase of NFS
		 */
		public String luid;
		
		/**
		 * Protocol: {@link Protocol}.</br> 
		 */
		public String type;
		
		/**
		 * SAN Protocol: {@link IFileShare.Protocol}.</br> 
		 * */
		public String protocol;
		
		/**
		 * Marks whether a vmfs datastore is referenced by more than one host.
		 */
		public boolean sanClustered = false;
		
		// Warnings keyed by ESXi host name
		public Map<String, ZebiException> warnings = null;
		
		/**
		 * Adds a warning for the given ESXi host
		 */
		public static void addWarning(DatastoreInfoObject dsInfo, String esxHostName, ZebiException warning) {
			// The map is created before the input is checked, so after any call warnings is
			// non-null, even if nothing was stored. A null dsInfo throws NullPointerException
			// here.
			if (null == dsInfo.warnings) {
				dsInfo.warnings = new HashMap<String, ZebiException>();
			}
			// Both conditions must hold before storing: a null warning or a blank host name (per
			// StringUtil.isWhite) is silently dropped. A second warning for the same host replaces
			// the first, so each host keeps only its latest warning.
			if (null != warning && !StringUtil.isWhite(esxHostName))
				dsInfo.warnings.put(esxHostName, warning);
		}
		
		/**
		 * Stays COMMAND_NOT_ATTEMPTED until an operation sets it, so an untouched object reports
		 * that the command never ran.
		 */
		public ZebiErrorCode status = ZebiErrorCode.COMMAND_NOT_ATTEMPTED;

    }

    /**
     *  Represents the basic information about original volume/snapshot/clone.
     */
    public static class SelsarioDatasetInfoObject extends InfoObjectBase {
		/**
		 * Dataset path
		 */
		public String path;
		public String parentPool;
		public String parentProject;
	}

	public static class SnapshotInfoObject extends InfoObjectBase {
		public String path;
		public String snapshotCreationTime;
		public String usedSpace;
		public String refSpace;
		public SelsarioSnapshotStatus quiesceStatus;
	}
	
	/**
	 * Shared by DatastoreQuerySpec, SelsarioProjectQuerySpec, SelsarioDatasetQuerySpec and
	 * SnapshotQuerySpec.
	 */
	public static class QuerySpecBase {
		/**
		 * Key/value filter for the query</br>
		 * Can be set to null, which represents no filter applicable
		 * */
		public String queryKey;
		/**
		 * Paired with queryKey; both are left null when no filter applies.
		 */
		public String queryValue;
	}

	/**
	 * Represents the project information
	 * */
	public static class SelsarioProjectInfoObject extends InfoObjectBase {
		/**
		 * Empty body: adds nothing beyond name and id from InfoObjectBase. It exists as a distinct
		 * return type for querySelsarioProject.
		 */
		;
	}
	
	/**
	 * Represents the varios pools present in Zebi
	 * */
	public static class SelsarioPoolInfoObject extends InfoObjectBase {
		/**
		 * Empty body, like SelsarioProjectInfoObject. It is the element type returned by
		 * querySelsarioPool.
		 */
		;
	}
	
	@CheckVMwareEntity(subclass = SelsarioProjectQuerySpec.class)
	public static class SelsarioProjectQuerySpec extends QuerySpecBase {
		public String protocol;
		/**
		 * Old version support specially for powershell
		 */
		public String poolName;
	}
	
	public static class UnmapSpec {
		public String host;
		public String hostVersion;
		public String username;
		public String password;
		public String volumeLabel;
		public String unit;
	}
	
	@CheckVMwareEntity(subclass = SelsarioDatasetQuerySpec.class)
	public static class SelsarioDatasetQuerySpec extends QuerySpecBase {
		public String protocol;
		public String project;
		/**
		 * Old version support specially for powershell
		 */
		public String poolName;
		/**
		 * Type as invidudual elements- {@link SelsarioDatasetType}
		 */
		public SelsarioDatasetType type;
	}
	
	@CheckVMwareEntity(subclass = SnapshotQuerySpec.class)
	public static class SnapshotQuerySpec extends QuerySpecBase {
		public String selsarioDatasetPath;
	}
	
	@CheckVMwareEntity(subclass = SelsarioESXiServerConfigSpec.class)
	public static class SelsarioESXiServerConfigSpec {
		/*If SAN and NFS are one then it should be given to minimum of all options*/
		public Long NFSMaxQueueDepth;
		/**
		 * All four tuning values are boxed, so a spec may leave any of them null.
		 */
		public Long NFSHeartbeatFreq;
		public Long NFSDeleteRPCTimeout;
		public Long FcMaxQueueDepth;
		public String targetVsphereVersion;
		public String username;
		public String password;
		/**
		 * vCenter name for UI
		 */
		public String vcenterName;
		
		/**
		 * vCenter instance id incase of any conflict
		 * Specified only when conflict occurs
		 */
		public String vcenterInstanceUuid;	
		
		/**
		 * esxHost for UI
		 */
		public String target;
}

	public static class VMwareServerQuerySpec {
		/**
		 * Kept alongside vcenters; new callers should fill vcenters instead.
		 */
		@Deprecated
		/**
		 * use {@link VMwareServerQuerySpec.vcenters}
		 */
		public String vcenterName;
		
		/**
		 * Deprecated together with vcenterName; both single-vCenter fields give way to the
		 * vcenters list.
		 */
		@Deprecated
		/**
		 * use {@link VMwareServerQuerySpec.vcenters}
		 */
		public String vcenterInstanceUuid;

		/**
		 * need to be provided
		 */
		public List<VCenterInfo> vcenters;
		
		/**
		 * esxHost for UI
		 */
		public String esxiServerName;	

		public String username;
		public String password;	
		public String version;
		
		/**
		 * Public Key taken plugin
		 */
		public String publicKey;
		public String encryptData;
		
		/**
		 * plugin details - default "vsphere-client-serenity"
		 */
		public String pluginType = "vsphere-client-serenity";
		
		/**
		 * plugin details - default "2.0.0"
		 */
		public String pluginVersion = "2.0.0";
		
	
		/**
		 * Flag to indicate if the connection needs to be established while configuring.
		 */
		
		public boolean connect = true;
		
	}

	/**
	 * Info object for ESXi server
	 */
	public static class ESXiServerInfoObject extends InfoObjectBase {
		/** *
		 * VAAIPlugin Version
		 */
		public String installedVAAIVerison;
		
		/**
		 * Versopn supportability
		 */
		public Boolean selsarioSATPSupportability;
		
		/**
		 * Attribute may contain all the set configuration as
		 * latest vmplugin sends, it can be used later for debugging
		 */
		public Map<String, Object> advancedOptions;

	}

	@CheckVMwareEntity(subclass = VAAIPatchSpec.class)
	public static class VAAIPatchSpec {

		/**
		 * vCenter name for UI
		 */
		public String vcenterName;

		/**
		 * vCenter instance id incase of any conflict
		 * Specified only when conflict occurs
		 */
		public String vcenterInstanceUuid;
		
		/**
		 * Install or uninstall
		 */
		public PluginOperationType ops; 
		
		/**
		 * esxHost for UI
		 */
		public String target;				
		
		public String hostAcceptanceLevel;	
				
		}
	
	@CheckVMwareEntity(subclass = SATPPatchSpec.class)
	public static class SATPPatchSpec {
		
		/**
		 * Install or uninstall
		 */
		public PluginOperationType ops;
			
		/**
		 * vCenter name for UI
		 */
		public String vcenterName;
		
		/**
		 * vCenter instance id incase of any conflict
		 * Specified only when conflict occurs
		 */
		public String vcenterInstanceUuid;
		
		/**
		 * esxHost for UI
		 */
		public String target;
		
		public String username;
		
		public String password;
	}

	/**
	 * Nested map of disk LuIDs keyed in two levels.
	 */
	public static class LuIDInfoObject {
		/**
		 * Disk LuIDs
		 */
		public Map<String, Map<String, String>> luIDs;
	}

	/**
	 * System information of Array
	 */
	public static class SystemInfoObject {
		/**
		 * System information values
		 */
		public Map<String, Object> systemInfo;
	}

	public static class SharePathInfoObject {
		public Map<String, String> sharePathMap;
	}

	public static class VCenterInfo {
		public String vcenterName;
		public String vcenterInstanceUuid;
		
		/**
		 * Declaring this constructor removes Java's implicit default one, so the no-argument
		 * constructor below must be kept for code that creates the object empty and fills the
		 * fields.
		 */
		public VCenterInfo(String vcenterName, String vcenterInstanceUuid) {
			this.vcenterName = vcenterName;
			this.vcenterInstanceUuid = vcenterInstanceUuid;
		}
		
		/**
		 * Explicit no-argument constructor; without it only the two-argument form would exist.
		 */
		public VCenterInfo() {
			super();
		}
	}
	
	public static class VCPProject {
		public String poolName;
		public String projectName;		
		public String guid;
		/**
		 * Primitive, so it reads false unless set.
		 */
		public boolean localDataset;
		public String mountPoint;
		public List<String> intendedProtocolList;
		public String purpose;
	}
	
	public static class VcenterAuthData {
		public String username;
		public String password;
		/**
		 * Boxed, so the timeout can be absent.
		 */
		public Long timeout;
		public String vcenter;
	}
	
	/**
	 * Returns the floating IPs of the array
	 * @return Floating IP list
	 */
	public IPublicAPI_V2_2.FloatingIP_V2_2[] getFloatingIPList();
	
	/**
	 * Returns system os version 
	 */
	public String getSystemOSVersion();
	
	/**
	 * Installs or uninstalls the VAAI plugin on the target esxHost
	 */
	public String patchVAAIFromIFA(@Valid VAAIPatchSpec patchSpec);

	/**
	 * Installs or uninstalls the SATP rules on the target esxHost
	 */
	public String patchSATPRules(@Valid SATPPatchSpec patchSpec);
			
	
	/**
	 * Config esxHost and NFS advanceOption : 
	 * configures esxHost
	 * configres NFS for given value
	 */
	public String configureVMwareServer(@Valid SelsarioESXiServerConfigSpec serverConfig);

	/**
	 * Retrieve information of esxHost. It returned with current configuration values and basic info
	 * @param esxiServerQuerySpec
	 */
	public ESXiServerInfoObject queryVMwareServer(@Valid VMwareServerQuerySpec esxiServerQuerySpec);
	
	 
	/**
	 * Disk to IFACE mapping and its luid is provided
	 */
	public LuIDInfoObject fetchAllDiskLuIDs();
	
	/**
	 * Returns system information of the array
	 */
	public SystemInfoObject fetchSystemInfo();
	
	/**
	 * Fetches all sharePath associated with host 
	 */
	public SharePathInfoObject fetchAllSharepath();
	
	/**
	 * Overload without a version; the two-argument form below takes the vSphere version as well.
	 */
	public List<String> getVmwareExtensionList(String vmwareHostName);
	
	/**
	 * Retrieves version specific extensionList 
	 * @return List of enabled IPs. Format:
	 * 		   NFSV3_ENABLED:Initiator IP;
	 * 		   NFSV4_ENABLED:Initiator IP;
	 *         SMB_ENABLED::;
	 */
	public List<String> getVmwareExtensionList(String vmwareHostName, String vmwareVersion);
	
	/**
	 * Returns nothing; results reach the caller only through side effects or exceptions.
	 */
	public void unmap(UnmapSpec unmapSpec);
	
	public boolean isVCCIConfigured(VMwareServerQuerySpec querySpec);
	
	public boolean shareVCCI(VMwareServerQuerySpec querySpec);
	
	public String getKeyForVCCI(VMwareServerQuerySpec querySpec);
	
	public boolean configureVCCI(VMwareServerQuerySpec esxiServerQuerySpec);
	
	public void uninstallSelsarioLegacyPlugin(VMwareServerQuerySpec esxiServerQuerySpec);
	
	public Map<String,String> getArrayInfo();
	
	public Object getAllVMInformationOnIFA(VMwareServerQuerySpec esxiServerQuerySpec);
	
	/**
	 * Read, set and clear of one registration flag, each keyed by the same VMwareServerQuerySpec.
	 */
	public boolean getArrayRegistered(VMwareServerQuerySpec spec);
	public void setArrayRegistered(VMwareServerQuerySpec spec);
	public void unsetArrayRegistered(VMwareServerQuerySpec spec);
}
