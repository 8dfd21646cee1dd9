/*
 * Builds and serves the SNMP view of a storage array. It creates the read-only scalar objects and
 * six table helpers, registers them with an SNMP4J MOServer, and fills table rows on a background
 * thread that first coordinates with the peer controller's agent through agentState. Events enter
 * through sendSnmpTrapNotification, which packs the trap variable bindings, picks a handler by
 * event originator, and lets that handler send the trap and adjust the matching rows. When a
 * handler reports a table change and HA is supported, the table type, change kind and event target
 * go to the peer's renderSNMPTable, so both controllers apply the same change. A project cache
 * with its own lock lets the dataset handlers find a project by dataset path.
 */
package com.selsario.skywalk.snmp.agent;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.notificationSystem.events.acl.ACLEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.FMEventData;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.folder.FolderEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.datasets.project.ProjectEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.project.ProjectEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.datasets.share.ShareEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.share.ShareEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.datasets.volume.VolumeEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.volume.VolumeEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.disk.DiskEventIF;
import com.selsario.skywalk.notificationSystem.events.disk.DiskEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.fm.FMEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.ha.HAEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.ipmi.IPMIEventIF;
import com.selsario.skywalk.notificationSystem.events.ipmi.IPMIEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.network.NetworkEventIF;
import com.selsario.skywalk.notificationSystem.events.network.NetworkEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.nvdimm.NVDIMMEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.peer.PeerEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.replication.ReplicationEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.san.fc.FCEventCategoryIF;
import com.selsario.skywalk.notificationSystem.events.san.fc.FCEventIF;
import com.selsario.skywalk.notificationSystem.events.san.fc.FCEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.san.fc.FCFMEventIF;
import com.selsario.skywalk.notificationSystem.events.san.fc.FCFMEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.san.host_group.HostGroupEventIF;
import com.selsario.skywalk.notificationSystem.events.san.host_group.HostGroupEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.san.iscsi.ISCSIEventIF;
import com.selsario.skywalk.notificationSystem.events.san.iscsi.ISCSIEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.san.target_group.TargetGroupEventIF;
import com.selsario.skywalk.notificationSystem.events.san.target_group.TargetGroupEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.service.ServiceEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.smb.SMBEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.upgrade.UpgradeEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.vm.VMEventTypeIF;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.share.dto.Share;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.MOGroup;
import org.snmp4j.agent.MOServer;
import org.snmp4j.agent.NotificationOriginator;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.DefaultMOFactory;
import org.snmp4j.agent.mo.MOFactory;
import org.snmp4j.agent.mo.MOMutableTableModel;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.VariableBinding;

/**
 * MOGroup that groups the array's scalars, tables and notification objects into one group, so the
 * agent puts up or takes down all of them with a single registerMOs or unregisterMOs call under
 * one context. It holds the scalar objects, which it also exposes, and the per-area table helpers,
 * and builds or tears down their rows as one group.
 * <p>
 * It maps incoming notification events to SNMP notifications and table updates, one handler per
 * event family: traps go out through the notifications object, and the disk, dataset and SAN
 * tables are kept in step with each event. When a pool, project, volume, share, or SAN object
 * changes, its table entries are re-rendered, and on HA systems the peer node is asked to
 * re-render the matching SNMP table. Each process method returns the kind of table change the
 * event caused, with NONE meaning a trap only.
 */
public class SelsarioSnmpAgent implements MOGroup
{
    /**
     * Agent version reported through the snmpAgentVersion scalar at 1.1.12.
     *
     * Static and shared by all instances; createMOScalars copies its string form into the
     * snmpAgentVersion scalar once, so changing this value changes what managers read.
     */
    public static final Version version = new Version("2.0.0.1");

    /*************************** General Private Members *******************************/
    //dependent modules
    private SNMPAccessService snmpAccessService;
    
    /**
     * Factory for the custom scalar classes. createMOScalars creates each scalar as an inner class
     * of this instance (scalars.new ...), so this field has to exist before createMOScalars runs.
     * The constructor ensures that by building it first.
     */
    private SelsarioSnmpAgentScalars scalars;
    /**
     * Sends every trap: each process method hands its variable bindings to one of this object's
     * methods. setNotificationOriginator and setContext pass their values on to it, so traps use
     * whatever originator and context were set last.
     */
    private SelsarioSnmpAgentNotifications notifications;
    /**
     * Kept only as a record. The methods shown here use the value solely to forward it to
     * notifications, which does the sending.
     */
    private NotificationOriginator notificationOriginator;
    
    /**
     * Starts as an empty OctetString in the constructor and is replaced by setContext, which also
     * gives it to notifications. registerMOs and unregisterMOs take their own context argument and
     * never read this field.
     */
    private OctetString context;

    /**
     * An instance field, not static, so each agent holds its own reference. The logger category is
     * the class name either way.
     */
    Logger logger = LoggerFactory.getLogger(SelsarioSnmpAgent.class);
    
    /************************************* SNMP Tables ***********************************/
    //sub tables
    /**
     * These tables are dereferenced without null checks in renderSNMPTable. They must be set
     * before the first event arrives.
     *
     * registerMOs and unregisterMOs call getters on all six table holders, so each field must
     * refer to an object before either method runs.
     */
    private SnmpDiskTable diskTable;
    private SnmpDatasetTables datasetTable;
    private SnmpNetworkTables networkTable;
    private SnmpSanTables sanTable;
    private SnmpVmTables vmTable;
    /**
     * Holds the HA resource rows. Pool add and delete, in both renderSNMPTable and
     * processPoolEvent, refresh these rows along with the disk and iSCSI target rows, and HA
     * events change them directly.
     */
    private SnmpHAResourceTable haResourceTable;
    
    /**
     * Stays false until set, so by default this instance treats itself as not controller A.
     *
     * Stays false until setControllerA is called.
     */
    private boolean isControllerA = false;
    /**
     * Zero until a configuration update time is stored.
     *
     * This stays 0 until the first createTableEntries pass finishes with no exception.
     */
    long lastConfigUpdateTime = 0;
    
    /**
     * Created in the constructor as a cached pool whose threads come from SelsarioThreadFactory
     * with the label SNMP. createTableEntriesAsync submits every population run here, and cleanUp
     * shuts it down and sets the field to null.
     */
    private ExecutorService taskExecutor;
    
    /**
     * SimpleDateFormat keeps mutable state, so callers sharing this one instance must not format
     * at the same time. The pattern is day, month, two-digit year, hour (00-23), minute and
     * second, all joined by colons with no spaces.
     *
     * The time is formatted as day:month:two-digit year:hour:minute:second in the JVM default time
     * zone. This one instance is shared by both fill methods.
     *
     * Day, month, two-digit year, 24-hour hour, minute and second, each two digits and joined by
     * colons, which gives 17 characters.
     */
    private DateFormat dateFormat = new SimpleDateFormat("dd:MM:yy:HH:mm:ss");

    /**
     * Divides by one million, so 2,500,000 becomes 2.5. The Double argument is unboxed for the
     * division, so a null argument raises NullPointerException instead of returning null.
     */
    protected Double latencyToMsec(Double latency) {
        return latency / 1000000;
    }

    /**
     * Upper bound, in seconds, on the time the population task spends waiting for a busy peer. The
     * loop adds each sleep of 2 or 5 seconds to waitTime and stops once waitTime reaches this
     * value, which is about 600 back-off rounds of 5 seconds.
     */
    public static final int MAX_WAIT_TIME = 3000;
    
    /**
     * Agent state values: 0 while idle or backing off, 10 while rows are being built, 20 once a
     * population pass has ended. The population task reads the peer's status and compares it with
     * these values, and it treats anything above 10 as finished, so the numbers must keep this
     * order.
     */
    public static final int AGENT_CREATED = 0;
    public static final int AGENT_TABLE_CREATION_IN_PROGRESS = 10;
    public static final int AGENT_TABLE_CREATION_DONE = 20;
    
    /**
     * Kinds of tables the agent can rebuild. ALL selects every kind at once and NONE selects none
     * of them, so neither one names a real table.
     *
     * ALL and NONE have no case in renderSNMPTable and leave every table unchanged.
     *
     * Passed to the peer's renderSNMPTable to say which table a change belongs to.
     *
     * Names the SNMP table an event touches; NONE means no table.
     */
    public enum TABLE_TYPE {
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
    /**
     * Kinds of configuration change applied to a table. NONE means nothing is to be changed.
     *
     * How NONE is treated depends on the table: some branches ignore it, while for DISK and HA_RES
     * it falls into the catch-all branch, recreating disk entries or removing the HA resource.
     *
     * Kind of table change an event caused; NONE means only a trap was sent.
     */
    public enum RECONFIG_TYPE {ADD, DELETE, MODIFY, NONE};
    
    /**
     * Starts at AGENT_CREATED. The state constants only increase as table creation proceeds: 0,
     * then 10, then 20.
     *
     * Read and written only through the synchronized accessors below.
     */
    private int agentState = AGENT_CREATED;
            
    /**
     * Module and textual-convention names passed to moFactory.createScalar for the notification
     * scalars, so each one is tagged as an SNMPv2-TC DisplayString.
     */
    private final static String TC_MODULE_SNMPV2_TC = "SNMPv2-TC";
    private final static String TC_DISPLAYSTRING = "DisplayString";
    
    /**
     * Cache of projects, looked up by the dataset path strings that events and table requests
     * carry, and shared by every handler. Every access synchronizes on the map object itself, not
     * on the agent, so it does not contend with the agent's synchronized table methods.
     * createProjectMap refills it from the HA pools, addProjectMapEntry adds one project keyed by
     * getZfsDataSetName, and a lookup that misses triggers a full rebuild.
     */
    private Map<String, Project> gProjectMap = new HashMap<String, Project>();

    /******************************** OID Definitions ************************************/
    private final MOFactory moFactory = DefaultMOFactory.getInstance();
	
	/**
	 * Root arc of the enterprise MIB. The scalar and notification OIDs below write out their full
	 * arcs instead of extending this object, so changing this one alone moves none of them.
	 */
	public static final OID oidSelsarioMib = new OID(
			        new int[] { 1, 3, 6, 1, 4, 1, 43906 });
	
	/**
	 * Each scalar OID ends in .0, the SNMP instance suffix for a scalar. Agent and manager must
	 * agree on these numbers, so an existing arc must never be renumbered or reused.
	 *
	 * All OIDs sit under the private enterprises arc 1.3.6.1.4.1, and the trailing 0 is the scalar
	 * instance suffix. Managers address values by these exact arcs, so an existing arc must not be
	 * renumbered or reused for a different object.
	 */
	public static final OID oidArrayHostName = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 1, 1, 0 });
	/**
	 * Array identity and controller scalars occupy .1.1.1 through .1.1.12. Each array literal
	 * stands alone, so a new scalar needs its own full arc written out.
	 */
	public static final OID oidArrayManagementIP = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 1, 2, 0 });
	public static final OID oidArrayHardwareModel = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 1, 3, 0 });
	public static final OID oidArraySoftwareVersion = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 1, 4, 0 });
	public static final OID oidArrayGUID = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 1, 5, 0 });
	public static final OID oidControllerAName = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 1, 6, 0 });
	public static final OID oidControllerAIPAddr = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 1, 7, 0 });
	public static final OID oidControllerAUptime = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 1, 8, 0 });
	public static final OID oidControllerBName = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 1, 9, 0 });
	public static final OID oidControllerBIPAddr = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 1, 10, 0 });
	public static final OID oidControllerBUptime = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 1, 11, 0 });
	public static final OID oidSnmpAgentVersion = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 1, 12, 0 });
	/**
	 * Performance scalars sit under .1.2 and are numbered 1 through 66, grouped by area: CPU,
	 * cache, disk, pool, CIFS, NFS, iSCSI, FC, VMware NFS datastores, Hyper-V SMB VMs and network.
	 */
	public static final OID oidCpuTotalUsage = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 1, 0 });
	public static final OID oidCpuSystemCalls = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 2, 0 });
	public static final OID oidCpuInterrupts = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 3, 0 });
	public static final OID oidCacheTotalWriteMbps = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 4, 0 });
	public static final OID oidCacheTotalReadMbps = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 5, 0 });
	public static final OID oidCacheTotalWriteIops = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 6, 0 });
	public static final OID oidCacheTotalReadIops = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 7, 0 });
	public static final OID oidCacheRAMReads = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 8, 0 });
	public static final OID oidCacheSSDReads = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 9, 0 });
    public static final OID oidDiskTotalWriteMbps = new OID(
    							new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 10, 0 });
    public static final OID oidDiskTotalReadMbps = new OID(
    							new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 11, 0 });
    public static final OID oidDiskTotalWriteIops = new OID(
    							new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 12, 0 });
    public static final OID oidDiskTotalReadIops = new OID(
    							new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 13, 0 });
    public static final OID oidDiskDataWriteMbps = new OID(
    							new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 14, 0 });
    public static final OID oidDiskDataReadMbps = new OID(
    							new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 15, 0 });
    public static final OID oidDiskDataWriteIops = new OID(
    							new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 16, 0 });
    public static final OID oidDiskDataReadIops = new OID(
    							new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 17, 0 });
	public static final OID oidDiskAvgWriteLatency = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 18, 0 });
	public static final OID oidDiskAvgReadLatency = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 19, 0 });
	public static final OID oidDiskIOCount = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 20, 0 });
	public static final OID oidDiskRandomIOCount = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 21, 0 });
	public static final OID oidDiskSequentialIOCount = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 22, 0 });
	public static final OID oidPoolTotalWriteMbps = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 23, 0 });
	public static final OID oidPoolTotalReadMbps = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 24, 0 });
	public static final OID oidPoolTotalWriteIops = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 25, 0 });
	public static final OID oidPoolTotalReadIops = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 26, 0 });
	public static final OID oidPoolAvgWriteLatency = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 27, 0 });
	public static final OID oidPoolAvgReadLatency = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 28, 0 });
	public static final OID oidCifsTotalWriteMBps = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 29, 0 });
	public static final OID oidCifsTotalReadMBps = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 30, 0 });
	public static final OID oidCifsTotalWriteIops = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 31, 0 });
	public static final OID oidCifsTotalReadIops = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 32, 0 });
	public static final OID oidCifsAvgWriteLatency = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 33, 0 });
	public static final OID oidCifsAvgReadLatency = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 34, 0 });
	public static final OID oidNfsTotalWriteMBps = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 35, 0 });
	public static final OID oidNfsTotalReadMBps = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 36, 0 });
	public static final OID oidNfsTotalWriteIops = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 37, 0 });
	public static final OID oidNfsTotalReadIops = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 38, 0 });
	public static final OID oidNfsAvgWriteLatency = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 39, 0 });
	public static final OID oidNfsAvgReadLatency = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 40, 0 });
	public static final OID oidIscsiTotalWriteMBps = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 41, 0 });
	public static final OID oidIscsiTotalReadMBps = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 42, 0 });
	public static final OID oidIscsiWriteIops = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 43, 0 });
	public static final OID oidIscsiTotalReadIops = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 44, 0 });
	public static final OID oidIscsiAvgWriteLatency = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 45, 0 });
	public static final OID oidIscsiAvgReadLatency = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 46, 0 });
	public static final OID oidFcTotalWriteMBps = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 47, 0 });
	public static final OID oidFcTotalReadMBps = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 48, 0 });
	public static final OID oidFcTotalWriteIops = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 49, 0 });
	public static final OID oidFcTotalReadIops = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 50, 0 });
	public static final OID oidFcAvgWriteLatency = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 51, 0 });
	public static final OID oidFcAvgReadLatency = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 52, 0 });
	public static final OID oidVmwareNFSDatastoresTotalWriteMBps = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 53, 0 });
	public static final OID oidVmwareNFSDatastoresTotalReadMBps = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 54, 0 });
	public static final OID oidVmwareNFSDatastoresTotalWriteIops = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 55, 0 });
	public static final OID oidVmwareNFSDatastoresTotalReadIops = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 56, 0 });
	public static final OID oidVmwareNFSDatastoresAvgWriteLatency = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 57, 0 });
	public static final OID oidVmwareNFSDatastoresAvgReadLatency = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 58, 0 });
	public static final OID oidHypervSMBVMsTotalWriteMBps = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 59, 0 });
	public static final OID oidHypervSMBVMsTotalReadMBps = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 60, 0 });
	public static final OID oidHypervSMBVMsTotalWriteIops = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 61, 0 });
	public static final OID oidHypervSMBVMsTotalReadIops = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 62, 0 });
	public static final OID oidHypervSMBVMsAvgWriteLatency = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 63, 0 });
	public static final OID oidHypervSMBVMsAvgReadLatency = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 64, 0 });
	public static final OID oidNetworkTotalReceiveMbps = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 65, 0 });
	public static final OID oidNetworkTotalTransmitMbps = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 2, 66, 0 });
	/**
	 * The counts have branches of their own: disk count under .1.3 and pool count under .1.4, each
	 * with the scalar suffix 0.
	 */
	public static final OID oidDiskCount = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 3, 1, 0 });
	public static final OID oidPoolCount = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 4, 1, 0 });
    
	// Notification MIB
	public final static OID oidNotificationDescription = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 1, 1, 0 });
	/**
	 * Notification objects sit under .2.1.1, one level deeper than the scalar groups, and are
	 * numbered 1 through 12. They back the readable notification scalars. The trap bindings built
	 * in this class use the OIDs held by SelsarioSnmpAgentNotifications instead.
	 */
	public final static OID oidNotificationTime = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 1, 2, 0 });
	public final static OID oidNotificationSeverity = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 1, 3, 0 });
	public final static OID oidNotificationComponentName = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 1, 4, 0 });
	public final static OID oidNotificationTargetEntityName = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 1, 5, 0 });
	public final static OID oidNotificationEventCode = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 1, 6, 0 });
	public final static OID oidNotificationSensorAction = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 1, 7, 0 });
	public final static OID oidNotificationSensorNumber = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 1, 8, 0 });
	public final static OID oidNotificationSensorSuspect = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 1, 9, 0 });
	public final static OID oidNotificationReadingTriggerValue = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 1, 10, 0 });
	public final static OID oidNotificationThresholdTriggerValue = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 1, 11, 0 });
	public final static OID oidNotificationReadingUnit = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 1, 12, 0 });

    /****************************************************************************************************************************************
     * System Parameters
     ***************************************************************************************************************************************/
    private MOScalar<OctetString> arrayHostName;
    /**
     * Address scalars use IpAddress, so each value must be a four-byte IPv4 address rather than
     * text.
     *
     * IpAddress is the SMI four-octet type, so these scalars can hold IPv4 addresses only.
     */
    private MOScalar<IpAddress> arrayManagementIP;
    private MOScalar<OctetString> arrayHardwareModel;
    private MOScalar<OctetString> arraySoftwareVersion;
    private MOScalar<OctetString> arrayGUID;
    /****************************************************************************************************************************************
     *  HA Controller Parameters
     ****************************************************************************************************************************************/
    private MOScalar<OctetString> controllerAName;
    private MOScalar<IpAddress> controllerAIPAddr;
    /**
     * Uptime is held as an OctetString rather than TimeTicks, so managers receive it as text.
     *
     * Uptime is carried as an OctetString, so managers get text rather than a TimeTicks count and
     * cannot do arithmetic on it.
     */
    private MOScalar<OctetString> controllerAUptime;
    private MOScalar<OctetString> controllerBName;
    private MOScalar<IpAddress> controllerBIPAddr;
    private MOScalar<OctetString> controllerBUptime;
    /**
     * The only scalar given a value in this class: createMOScalars sets it from version right
     * after creating it.
     */
    private MOScalar<OctetString> snmpAgentVersion;

    /****************************************************************************************************************************************
     *  CPU Parameters
     ****************************************************************************************************************************************/
    /**
     * UnsignedInteger32 holds 0 to 4294967295. Counters and rates placed in these scalars must fit
     * that range, and negative values cannot be carried.
     *
     * UnsignedInteger32 limits every reading to 0 through 4294967295, and none of these scalars
     * can hold a negative value.
     */
    private MOScalar<UnsignedInteger32> cpuTotalUsage;
    private MOScalar<UnsignedInteger32> cpuSystemCalls;
    private MOScalar<UnsignedInteger32> cpuInterrupts;
    /****************************************************************************************************************************************
     *  Cache Parameters
     ****************************************************************************************************************************************/
    private MOScalar<UnsignedInteger32> cacheTotalWriteMbps;
    private MOScalar<UnsignedInteger32> cacheTotalReadMbps;
    private MOScalar<UnsignedInteger32> cacheTotalWriteIops;
    private MOScalar<UnsignedInteger32> cacheTotalReadIops;
    private MOScalar<UnsignedInteger32> cacheRAMReads;
    private MOScalar<UnsignedInteger32> cacheSSDReads;
    /****************************************************************************************************************************************
     *  Disk Parameters
     ****************************************************************************************************************************************/
    private MOScalar<UnsignedInteger32> diskTotalWriteMbps;
    private MOScalar<UnsignedInteger32> diskTotalReadMbps;
    private MOScalar<UnsignedInteger32> diskTotalWriteIops;
    private MOScalar<UnsignedInteger32> diskTotalReadIops;
    private MOScalar<UnsignedInteger32> diskDataWriteMbps;
    private MOScalar<UnsignedInteger32> diskDataReadMbps;
    private MOScalar<UnsignedInteger32> diskDataWriteIops;
    private MOScalar<UnsignedInteger32> diskDataReadIops;
    private MOScalar<UnsignedInteger32> diskAvgWriteLatency;
    private MOScalar<UnsignedInteger32> diskAvgReadLatency;
    private MOScalar<UnsignedInteger32> diskIOCount;
    private MOScalar<UnsignedInteger32> diskRandomIOCount;
    private MOScalar<UnsignedInteger32> diskSequentialIOCount;
    /****************************************************************************************************************************************
     *  Pool Parameters
     ****************************************************************************************************************************************/
    private MOScalar<UnsignedInteger32> poolTotalWriteMbps;
    private MOScalar<UnsignedInteger32> poolTotalReadMbps;
    private MOScalar<UnsignedInteger32> poolTotalWriteIops;
    private MOScalar<UnsignedInteger32> poolTotalReadIops;
    private MOScalar<UnsignedInteger32> poolAvgWriteLatency;
    private MOScalar<UnsignedInteger32> poolAvgReadLatency;
    /****************************************************************************************************************************************
     *  CIFS Parameters
     ****************************************************************************************************************************************/
    private MOScalar<UnsignedInteger32> cifsTotalWriteMBps;
    private MOScalar<UnsignedInteger32> cifsTotalReadMBps;
    private MOScalar<UnsignedInteger32> cifsTotalWriteIops;
    private MOScalar<UnsignedInteger32> cifsTotalReadIops;
    private MOScalar<UnsignedInteger32> cifsAvgWriteLatency;
    private MOScalar<UnsignedInteger32> cifsAvgReadLatency;
    /****************************************************************************************************************************************
     *  NFS Parameters
     ****************************************************************************************************************************************/
    private MOScalar<UnsignedInteger32> nfsTotalWriteMBps;
    private MOScalar<UnsignedInteger32> nfsTotalReadMBps;
    private MOScalar<UnsignedInteger32> nfsTotalWriteIops;
    private MOScalar<UnsignedInteger32> nfsTotalReadIops;
    private MOScalar<UnsignedInteger32> nfsAvgWriteLatency;
    private MOScalar<UnsignedInteger32> nfsAvgReadLatency;
    /****************************************************************************************************************************************
     *  ISCSI Parameters
     ****************************************************************************************************************************************/
    private MOScalar<UnsignedInteger32> iscsiTotalWriteMBps;
    private MOScalar<UnsignedInteger32> iscsiTotalReadMBps;
    private MOScalar<UnsignedInteger32> iscsiWriteIops;
    private MOScalar<UnsignedInteger32> iscsiTotalReadIops;
    private MOScalar<UnsignedInteger32> iscsiAvgWriteLatency;
    private MOScalar<UnsignedInteger32> iscsiAvgReadLatency;
    /**
     * The FC, VMware NFS, Hyper-V SMB and network scalars follow the same six-per-area pattern.
     * Here networkTotalReceiveMbps, arc 65, is declared among the Hyper-V fields, arcs 59 to 64,
     * so declaration order does not follow OID order.
     */
    private MOScalar<UnsignedInteger32> fcTotalWriteMBps;
    private MOScalar<UnsignedInteger32> fcTotalReadMBps;
    private MOScalar<UnsignedInteger32> fcTotalWriteIops;
    private MOScalar<UnsignedInteger32> fcTotalReadIops;
    private MOScalar<UnsignedInteger32> fcAvgWriteLatency;
    private MOScalar<UnsignedInteger32> fcAvgReadLatency;
    private MOScalar<UnsignedInteger32> vmwareNFSDatastoresTotalWriteMBps;
    private MOScalar<UnsignedInteger32> vmwareNFSDatastoresTotalReadMBps;
    private MOScalar<UnsignedInteger32> vmwareNFSDatastoresTotalWriteIops;
    private MOScalar<UnsignedInteger32> vmwareNFSDatastoresTotalReadIops;
    private MOScalar<UnsignedInteger32> vmwareNFSDatastoresAvgWriteLatency;
    private MOScalar<UnsignedInteger32> vmwareNFSDatastoresAvgReadLatency;
    private MOScalar<UnsignedInteger32> networkTotalReceiveMbps;
    private MOScalar<UnsignedInteger32> hypervSMBVMsTotalWriteMBps;
    private MOScalar<UnsignedInteger32> hypervSMBVMsTotalReadMBps;
    private MOScalar<UnsignedInteger32> hypervSMBVMsTotalWriteIops;
    private MOScalar<UnsignedInteger32> hypervSMBVMsTotalReadIops;
    private MOScalar<UnsignedInteger32> hypervSMBVMsAvgWriteLatency;

    private MOScalar<UnsignedInteger32> hypervSMBVMsAvgReadLatency;
    private MOScalar<UnsignedInteger32> networkTotalTransmitMbps;
    private MOScalar<UnsignedInteger32> diskCount;
    private MOScalar<UnsignedInteger32> poolCount;

    // Notification scalars
    private MOScalar<OctetString> notificationDescription;
    /**
     * Unlike the performance scalars, which come from the scalars helper, these are built by
     * moFactory.createScalar with a null starting value.
     */
    private MOScalar<OctetString> notificationTime;
    private MOScalar<OctetString> notificationSeverity;
    private MOScalar<OctetString> notificationComponentName;
    private MOScalar<OctetString> notificationTargetEntityName;
    private MOScalar<OctetString> notificationEventCode;
    private MOScalar<OctetString> notificationSensorAction;
    private MOScalar<OctetString> notificationSensorNumber;
    private MOScalar<OctetString> notificationSensorSuspect;
    private MOScalar<OctetString> notificationReadingTriggerValue;
    private MOScalar<OctetString> notificationThresholdTriggerValue;
    private MOScalar<OctetString> notificationReadingUnit;

    /**
     * Build order matters. The scalars helper must exist before createMOScalars uses its inner
     * classes, and snmpAccessService must be stored before createMOTables hands it to the table
     * helpers. Any exception is only logged, so a failure partway leaves every later field null.
     * For example, if isControllerA throws, scalars, notifications, the executor and all tables
     * stay unset. Table rows are not filled here; recreateMOs or createTableEntriesAsync does that
     * afterwards.
     */
    public SelsarioSnmpAgent(SNMPAccessService snmpAccessService) {
        try {
            this.snmpAccessService = snmpAccessService;
            // Read once from systemInfoService, and later changed only through setControllerA. The
            // population task uses it to decide which controller keeps its busy state when both
            // agents build tables at the same time.
            isControllerA = snmpAccessService.systemInfoService.isControllerA();
            scalars = new SelsarioSnmpAgentScalars(snmpAccessService);
            notifications = new SelsarioSnmpAgentNotifications();
            context = new OctetString();
            // Sets the same value as the field initializer, going through the synchronized setter.
            setAgentState(AGENT_CREATED);
            // A cached pool creates threads on demand and reuses idle ones. Each population run
            // therefore gets a thread without waiting behind a fixed number of workers.
            taskExecutor = Executors.newCachedThreadPool(new SelsarioThreadFactory("SNMP"));
            createMOScalars();
            createMOTables();
        } catch (Exception ex) {
            logger.error("SelsarioSnmpAgent ctor error : ", ex);
        }
    }

    public Version getAgentVersion() {
        return version;
    }

    // Writer methods

    public void setNotificationOriginator(NotificationOriginator notificationOriginator) {
        // The same originator is stored here and given to notifications. Traps go out through
        // notifications only.
        this.notificationOriginator = notificationOriginator;
        this.notifications.setNotificationOriginator(notificationOriginator);
    }

    public void setContext(OctetString context) {
        // Replaces the empty context made in the constructor and passes the new one to
        // notifications, which uses it for outgoing traps.
        this.context = context;
        this.notifications.setContext(context);
    }

    /**
     * Neither clears existing rows nor rebuilds scalars or table objects. It only schedules a
     * population run on the executor and returns at once.
     */
    public void recreateMOs() {
        createTableEntriesAsync();
    }

    protected void createMOScalars() {
        // Each line uses Java's qualified inner-class creation, so the new scalar is bound to this
        // agent's scalars instance. All of them get read-only access from the shared factory.
        arrayHostName = scalars.new ArrayHostName(oidArrayHostName, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        arrayManagementIP = scalars.new ArrayManagementIP(oidArrayManagementIP, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        arrayHardwareModel = scalars.new ArrayHardwareModel(oidArrayHardwareModel, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        arraySoftwareVersion = scalars.new ArraySoftwareVersion(oidArraySoftwareVersion, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        arrayGUID = scalars.new ArrayGUID(oidArrayGUID, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        controllerAName = scalars.new ControllerAName(oidControllerAName, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        controllerAIPAddr = scalars.new ControllerAIPAddr(oidControllerAIPAddr, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        controllerAUptime = scalars.new ControllerAUptime(oidControllerAUptime, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        controllerBName = scalars.new ControllerBName(oidControllerBName, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        controllerBIPAddr = scalars.new ControllerBIPAddr(oidControllerBIPAddr, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        controllerBUptime = scalars.new ControllerBUptime(oidControllerBUptime, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        snmpAgentVersion = scalars.new SnmpAgentVersion(oidSnmpAgentVersion, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        // The version text is stored once here at creation, and nothing in this class updates it
        // later.
        snmpAgentVersion.setValue(new OctetString(version.toString()));

        cpuTotalUsage = scalars.new CpuTotalUsage(oidCpuTotalUsage, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        cpuSystemCalls = scalars.new CpuSystemCalls(oidCpuSystemCalls, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        cpuInterrupts = scalars.new CpuInterrupts(oidCpuInterrupts, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        cacheTotalWriteMbps = scalars.new CacheTotalWriteMbps(oidCacheTotalWriteMbps, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        cacheTotalReadMbps = scalars.new CacheTotalReadMbps(oidCacheTotalReadMbps, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        cacheTotalWriteIops = scalars.new CacheTotalWriteIops(oidCacheTotalWriteIops, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        cacheTotalReadIops = scalars.new CacheTotalReadIops(oidCacheTotalReadIops, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        cacheRAMReads = scalars.new CacheRAMReads(oidCacheRAMReads, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        cacheSSDReads = scalars.new CacheSSDReads(oidCacheSSDReads, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        diskTotalWriteMbps = scalars.new DiskTotalWriteMbps(oidDiskTotalWriteMbps, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        diskTotalReadMbps = scalars.new DiskTotalReadMbps(oidDiskTotalReadMbps, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        diskTotalWriteIops = scalars.new DiskTotalWriteIops(oidDiskTotalWriteIops, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        diskTotalReadIops = scalars.new DiskTotalReadIops(oidDiskTotalReadIops, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        diskDataWriteMbps = scalars.new DiskDataWriteMbps(oidDiskDataWriteMbps, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        diskDataReadMbps = scalars.new DiskDataReadMbps(oidDiskDataReadMbps, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        diskDataWriteIops = scalars.new DiskDataWriteIops(oidDiskDataWriteIops, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        diskDataReadIops = scalars.new DiskDataReadIops(oidDiskDataReadIops, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        diskAvgWriteLatency = scalars.new DiskAvgWriteLatency(oidDiskAvgWriteLatency, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        diskAvgReadLatency = scalars.new DiskAvgReadLatency(oidDiskAvgReadLatency, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        diskIOCount = scalars.new DiskIOCount(oidDiskIOCount, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        diskRandomIOCount = scalars.new DiskRandomIOCount(oidDiskRandomIOCount, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        diskSequentialIOCount = scalars.new DiskSequentialIOCount(oidDiskSequentialIOCount, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolTotalWriteMbps = scalars.new PoolTotalWriteMbps(oidPoolTotalWriteMbps, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        poolTotalReadMbps = scalars.new PoolTotalReadMbps(oidPoolTotalReadMbps, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        poolTotalWriteIops = scalars.new PoolTotalWriteIops(oidPoolTotalWriteIops, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        poolTotalReadIops = scalars.new PoolTotalReadIops(oidPoolTotalReadIops, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        poolAvgWriteLatency = scalars.new PoolAvgWriteLatency(oidPoolAvgWriteLatency, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        poolAvgReadLatency = scalars.new PoolAvgReadLatency(oidPoolAvgReadLatency, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        cifsTotalWriteMBps = scalars.new CifsTotalWriteMBps(oidCifsTotalWriteMBps, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        cifsTotalReadMBps = scalars.new CifsTotalReadMBps(oidCifsTotalReadMBps, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        cifsTotalWriteIops = scalars.new CifsTotalWriteIops(oidCifsTotalWriteIops, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        cifsTotalReadIops = scalars.new CifsTotalReadIops(oidCifsTotalReadIops, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        cifsAvgWriteLatency = scalars.new CifsAvgWriteLatency(oidCifsAvgWriteLatency, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        cifsAvgReadLatency = scalars.new CifsAvgReadLatency(oidCifsAvgReadLatency, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        nfsTotalWriteMBps = scalars.new NfsTotalWriteMBps(oidNfsTotalWriteMBps, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        nfsTotalReadMBps = scalars.new NfsTotalReadMBps(oidNfsTotalReadMBps, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        nfsTotalWriteIops = scalars.new NfsTotalWriteIops(oidNfsTotalWriteIops, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        nfsTotalReadIops = scalars.new NfsTotalReadIops(oidNfsTotalReadIops, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        nfsAvgWriteLatency = scalars.new NfsAvgWriteLatency(oidNfsAvgWriteLatency, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        nfsAvgReadLatency = scalars.new NfsAvgReadLatency(oidNfsAvgReadLatency, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        iscsiTotalWriteMBps = scalars.new IscsiTotalWriteMBps(oidIscsiTotalWriteMBps, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        iscsiTotalReadMBps = scalars.new IscsiTotalReadMBps(oidIscsiTotalReadMBps, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        iscsiWriteIops = scalars.new IscsiWriteIops(oidIscsiWriteIops, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        iscsiTotalReadIops = scalars.new IscsiTotalReadIops(oidIscsiTotalReadIops, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        iscsiAvgWriteLatency = scalars.new IscsiAvgWriteLatency(oidIscsiAvgWriteLatency, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        iscsiAvgReadLatency = scalars.new IscsiAvgReadLatency(oidIscsiAvgReadLatency, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        fcTotalWriteMBps = scalars.new FcTotalWriteMBps(oidFcTotalWriteMBps, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        fcTotalReadMBps = scalars.new FcTotalReadMBps(oidFcTotalReadMBps, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        fcTotalWriteIops = scalars.new FcTotalWriteIops(oidFcTotalWriteIops, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        fcTotalReadIops = scalars.new FcTotalReadIops(oidFcTotalReadIops, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        fcAvgWriteLatency = scalars.new FcAvgWriteLatency(oidFcAvgWriteLatency, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        fcAvgReadLatency = scalars.new FcAvgReadLatency(oidFcAvgReadLatency, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        vmwareNFSDatastoresTotalWriteMBps = scalars.new VmwareNFSDatastoresTotalWriteMBps(oidVmwareNFSDatastoresTotalWriteMBps, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        vmwareNFSDatastoresTotalReadMBps = scalars.new VmwareNFSDatastoresTotalReadMBps(oidVmwareNFSDatastoresTotalReadMBps, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        vmwareNFSDatastoresTotalWriteIops = scalars.new VmwareNFSDatastoresTotalWriteIops(oidVmwareNFSDatastoresTotalWriteIops, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        vmwareNFSDatastoresTotalReadIops = scalars.new VmwareNFSDatastoresTotalReadIops(oidVmwareNFSDatastoresTotalReadIops, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        vmwareNFSDatastoresAvgWriteLatency = scalars.new VmwareNFSDatastoresAvgWriteLatency(oidVmwareNFSDatastoresAvgWriteLatency, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        vmwareNFSDatastoresAvgReadLatency = scalars.new VmwareNFSDatastoresAvgReadLatency(oidVmwareNFSDatastoresAvgReadLatency, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        hypervSMBVMsTotalWriteMBps = scalars.new HypervSMBVMsTotalWriteMBps(oidHypervSMBVMsTotalWriteMBps, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        hypervSMBVMsTotalReadMBps = scalars.new HypervSMBVMsTotalReadMBps(oidHypervSMBVMsTotalReadMBps, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        hypervSMBVMsTotalWriteIops = scalars.new HypervSMBVMsTotalWriteIops(oidHypervSMBVMsTotalWriteIops, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        hypervSMBVMsTotalReadIops = scalars.new HypervSMBVMsTotalReadIops(oidHypervSMBVMsTotalReadIops, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        hypervSMBVMsAvgWriteLatency = scalars.new HypervSMBVMsAvgWriteLatency(oidHypervSMBVMsAvgWriteLatency, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        hypervSMBVMsAvgReadLatency = scalars.new HypervSMBVMsAvgReadLatency(oidHypervSMBVMsAvgReadLatency, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        networkTotalReceiveMbps = scalars.new NetworkTotalReceiveMbps(oidNetworkTotalReceiveMbps, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        networkTotalTransmitMbps = scalars.new NetworkTotalTransmitMbps(oidNetworkTotalTransmitMbps, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        diskCount = scalars.new DiskCount(oidDiskCount, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        poolCount = scalars.new PoolCount(oidPoolCount, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        // Notifications Scalars

        notificationDescription = moFactory.createScalar(oidNotificationDescription, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY), null, TC_MODULE_SNMPV2_TC, TC_DISPLAYSTRING);
        // Like the line above, each notification scalar starts with a null value, read-only access
        // and the DisplayString convention from SNMPv2-TC.
        notificationTime = moFactory.createScalar(oidNotificationTime, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY), null, TC_MODULE_SNMPV2_TC, TC_DISPLAYSTRING);
        notificationSeverity = moFactory.createScalar(oidNotificationSeverity, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY), null, TC_MODULE_SNMPV2_TC, TC_DISPLAYSTRING);
        notificationComponentName = moFactory.createScalar(oidNotificationComponentName, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY), null, TC_MODULE_SNMPV2_TC, TC_DISPLAYSTRING);
        notificationTargetEntityName = moFactory.createScalar(oidNotificationTargetEntityName, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY), null, TC_MODULE_SNMPV2_TC, TC_DISPLAYSTRING);
        notificationEventCode = moFactory.createScalar(oidNotificationEventCode, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY), null, TC_MODULE_SNMPV2_TC, TC_DISPLAYSTRING);
        notificationSensorAction = moFactory.createScalar(oidNotificationSensorAction, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY), null, TC_MODULE_SNMPV2_TC, TC_DISPLAYSTRING);
        notificationSensorNumber = moFactory.createScalar(oidNotificationSensorNumber, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY), null, TC_MODULE_SNMPV2_TC, TC_DISPLAYSTRING);
        notificationSensorSuspect = moFactory.createScalar(oidNotificationSensorSuspect, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY), null, TC_MODULE_SNMPV2_TC, TC_DISPLAYSTRING);
        notificationReadingTriggerValue = moFactory.createScalar(oidNotificationReadingTriggerValue, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY), null, TC_MODULE_SNMPV2_TC, TC_DISPLAYSTRING);
        notificationThresholdTriggerValue = moFactory.createScalar(oidNotificationThresholdTriggerValue, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY), null, TC_MODULE_SNMPV2_TC, TC_DISPLAYSTRING);
        notificationReadingUnit = moFactory.createScalar(oidNotificationReadingUnit, moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY), null, TC_MODULE_SNMPV2_TC, TC_DISPLAYSTRING);
    }

    // Create SNMP tables
    protected synchronized void createMOTables() {
        // Synchronized on the agent, so building the helpers cannot interleave with other
        // synchronized agent methods such as renderSNMPTable, deleteTableEntries or
        // clearTableEntries.
        try {
            logger.debug("Creating SNMP tables");
            // Every helper gets the same access service and factory. If one constructor throws,
            // the helpers after it stay null and the catch only logs, so a later registerMOs or
            // row build meets a null helper.
            diskTable = new SnmpDiskTable(snmpAccessService, moFactory);
            datasetTable = new SnmpDatasetTables(snmpAccessService, moFactory);
            networkTable = new SnmpNetworkTables(snmpAccessService, moFactory);
            sanTable = new SnmpSanTables(snmpAccessService, moFactory);
            vmTable = new SnmpVmTables(snmpAccessService, moFactory);
            haResourceTable = new SnmpHAResourceTable(snmpAccessService, moFactory);

            // Set here as well, so the time is nonzero once the table objects exist, before any
            // row has been built.
            lastConfigUpdateTime = System.currentTimeMillis();
        } catch (Exception ex) {
            logger.error("Failed to create snmp tables : ", ex);
        }
    }

// Utility functions for project map

    private void createProjectMap() {
        // Clears and then refills while holding the map lock, so a concurrent lookup never sees a
        // half-built map. Projects come only from the pools returned by getHAPoolList. If two
        // pools return the same key, the later pool's project wins, because putAll overwrites.
        synchronized (gProjectMap) {
            logger.debug("create project map");
            gProjectMap.clear();
            List<Pool> poolList = snmpAccessService.poolService.getHAPoolList();
            for (Pool pool : poolList) {
                gProjectMap.putAll(snmpAccessService.projectService.getProjectMap(pool));
            }
        }
    }

    /**
     * Returns the cached project. On a miss it rebuilds the whole map once and tries again, and
     * returns null if the project is still missing. The nested createProjectMap takes the same map
     * lock again, which Java's reentrant monitors allow.
     */
    private Project getProjectFromProjectMap(String projectName) {
        synchronized (gProjectMap) {
            Project project = gProjectMap.get(projectName);
            if (null == project) {
                logger.debug("get project from map fetched null value");
                createProjectMap();
                project = gProjectMap.get(projectName);
            }
            return project;
        }
    }

    /**
     * Changes only the cache. The table rows are removed separately by the caller.
     */
    private void removeProjectMapEntry(String projectName) {
        logger.debug("remove project from map");
        synchronized (gProjectMap) {
            gProjectMap.remove(projectName);
        }
    }

    /**
     * Keys the entry by getZfsDataSetName, so a later lookup with that exact string finds it
     * without a rebuild.
     */
    private void addProjectMapEntry(Project project) {
        logger.debug("add project entry");
        synchronized (gProjectMap) {
            gProjectMap.put(project.getZfsDataSetName(), project);
        }
    }


    /**
     * Runs on the population thread and builds rows in a fixed sequence: disks, datasets, the
     * project cache, network, SAN, VM and HA resources. An exception at any step skips every later
     * step, the map-table sync and the timestamp update, and is only logged.
     */
    protected void createTableEntries(boolean syncTables) {
        try {
            // Granted on the calling thread before any service call below, because this method
            // runs on an executor thread rather than the caller's.
            snmpAccessService.authService.grantSystemRole();
            diskTable.createDiskEntries();
            datasetTable.createDatasetEntries();
            createProjectMap();
            networkTable.createNicEntries();
            networkTable.createLinkAggrEntries();
            networkTable.createInterfaceGroupEntries();
            sanTable.createIscsiTargetEntries();
            sanTable.createIscsiInitiatorEntries();
            sanTable.createFcTargetEntries();
            sanTable.createFcInitiatorEntries();
            vmTable.createVmwareNFSVMEntries();
            vmTable.createHypervSMBVMEntries();
            haResourceTable.createHaResourceEntries();
            // Only when syncTables is true are the fourteen named tables pushed through
            // ccrService. The population task sets the flag to false when it backed off for a busy
            // peer.
            if (syncTables) {
                syncAllSnmpTables();
            }
            // Updated only when every step above succeeded, so a failed pass keeps the previous
            // time.
            lastConfigUpdateTime = System.currentTimeMillis();

        } catch (Exception ex) {
            logger.error("Failed to create snmp tables : ", ex);
        }
    }

    /**
     * Only drops this agent's references to the scalars. It does not unregister them from any
     * MOServer, so call unregisterMOs before this while the references are still set.
     */
    public synchronized void deleteMOScalars() {
        arrayHostName = null;
        arrayManagementIP = null;
        arrayHardwareModel = null;
        arraySoftwareVersion = null;
        arrayGUID = null;
        controllerAName = null;
        controllerAIPAddr = null;
        controllerAUptime = null;
        controllerBName = null;
        controllerBIPAddr = null;
        controllerBUptime = null;
        snmpAgentVersion = null;

        cpuTotalUsage = null;
        cpuSystemCalls = null;
        cpuInterrupts = null;

        cacheTotalWriteMbps = null;
        cacheTotalReadMbps = null;
        cacheTotalWriteIops = null;
        cacheTotalReadIops = null;
        cacheRAMReads = null;
        cacheSSDReads = null;

        diskTotalWriteMbps = null;
        diskTotalReadMbps = null;
        diskTotalWriteIops = null;
        diskTotalReadIops = null;
        diskAvgWriteLatency = null;
        diskAvgReadLatency = null;
        diskIOCount = null;
        diskRandomIOCount = null;
        diskSequentialIOCount = null;

        poolTotalWriteMbps = null;
        poolTotalReadMbps = null;
        poolTotalWriteIops = null;
        poolTotalReadIops = null;
        poolAvgWriteLatency = null;
        poolAvgReadLatency = null;

        cifsTotalWriteMBps = null;
        cifsTotalReadMBps = null;
        cifsTotalWriteIops = null;
        cifsTotalReadIops = null;
        cifsAvgWriteLatency = null;
        cifsAvgReadLatency = null;

        nfsTotalWriteMBps = null;
        nfsTotalReadMBps = null;
        nfsTotalWriteIops = null;
        nfsTotalReadIops = null;
        nfsAvgWriteLatency = null;
        nfsAvgReadLatency = null;

        iscsiTotalWriteMBps = null;
        iscsiTotalReadMBps = null;
        iscsiWriteIops = null;
        iscsiTotalReadIops = null;
        iscsiAvgWriteLatency = null;
        iscsiAvgReadLatency = null;

        fcTotalWriteMBps = null;
        fcTotalReadMBps = null;
        fcTotalWriteIops = null;
        fcTotalReadIops = null;
        fcAvgWriteLatency = null;
        fcAvgReadLatency = null;

        vmwareNFSDatastoresTotalWriteMBps = null;
        vmwareNFSDatastoresTotalReadMBps = null;
        vmwareNFSDatastoresTotalWriteIops = null;
        vmwareNFSDatastoresTotalReadIops = null;
        vmwareNFSDatastoresAvgWriteLatency = null;
        vmwareNFSDatastoresAvgReadLatency = null;

        networkTotalReceiveMbps = null;
        networkTotalTransmitMbps = null;

        diskCount = null;
        poolCount = null;

        notificationDescription = null;
        notificationTime = null;
        notificationSeverity = null;
        notificationComponentName = null;
        notificationTargetEntityName = null;
        notificationEventCode = null;
        notificationSensorAction = null;
        notificationSensorNumber = null;
        notificationSensorSuspect = null;
        notificationReadingTriggerValue = null;
        notificationThresholdTriggerValue = null;
        notificationReadingUnit = null;
    }

    /**
     * Skips the clear when the model is already empty. A null model makes isEmpty throw
     * NullPointerException. deleteTableEntries catches that, so in its ALL case the models after
     * the null one are left as they were.
     */
    public synchronized void clearTableEntries(MOMutableTableModel table) {
        if (!table.isEmpty()) {
            table.clear();
        }
    }

    /**
     * Clears every row first through deleteTableEntries(ALL), then drops the model references. In
     * the reverse order clearTableEntries would receive nulls. The table helper objects themselves
     * stay in place.
     */
    public synchronized void deleteMOTables() {
        try {
            logger.debug("Deleting SNMP tables");
            deleteTableEntries(TABLE_TYPE.ALL);
            diskTable.diskEntryModel = null;
            datasetTable.poolEntryModel = null;
            datasetTable.projectEntryModel = null;
            datasetTable.lunEntryModel = null;
            datasetTable.shareEntryModel = null;
            sanTable.iscsiTargetEntryModel = null;
            sanTable.iscsiInitiatorEntryModel = null;
            sanTable.fcTargetEntryModel = null;
            sanTable.fcInitiatorEntryModel = null;
            vmTable.vmwareNFSEntryModel = null;
            vmTable.hypervSMBVMEntryModel = null;
            networkTable.nicEntryModel = null;
            networkTable.linkAggregateEntryModel = null;
            networkTable.interfaceGroupEntryModel = null;
            networkTable.mappedInterfaceEntryModel = null;
            networkTable.physicalInterfaceEntryModel = null;
            this.haResourceTable.haResourceEntryModel = null;
        } catch (Exception ex) {
            logger.error("Failed to delete tables : ", ex);
        }
    }

    /**
     * Clears the in-memory rows of the chosen table only; the database map rows are left for
     * removeAllSnmpDbEntries. NIC clears all five network models together. NET_LINK_AGGR,
     * NET_IF_GRP, HOST_GROUP, TARGET_GROUP and NONE reach the default branch and only log.
     * Exceptions are logged and never rethrown.
     */
    public synchronized void deleteTableEntries(TABLE_TYPE tableType) {
        try {
            switch (tableType) {
                case ALL:
                    clearTableEntries(diskTable.diskEntryModel);
                    clearTableEntries(datasetTable.poolEntryModel);
                    clearTableEntries(datasetTable.projectEntryModel);
                    clearTableEntries(datasetTable.lunEntryModel);
                    clearTableEntries(datasetTable.shareEntryModel);
                    clearTableEntries(sanTable.iscsiTargetEntryModel);
                    clearTableEntries(sanTable.iscsiInitiatorEntryModel);
                    clearTableEntries(sanTable.fcTargetEntryModel);
                    clearTableEntries(sanTable.fcInitiatorEntryModel);
                    clearTableEntries(vmTable.vmwareNFSEntryModel);
                    clearTableEntries(vmTable.hypervSMBVMEntryModel);
                    clearTableEntries(networkTable.nicEntryModel);
                    clearTableEntries(networkTable.linkAggregateEntryModel);
                    clearTableEntries(networkTable.interfaceGroupEntryModel);
                    clearTableEntries(networkTable.physicalInterfaceEntryModel);
                    clearTableEntries(networkTable.mappedInterfaceEntryModel);
                    clearTableEntries(this.haResourceTable.haResourceEntryModel);
                    break;
                case DISK:
                    clearTableEntries(diskTable.diskEntryModel);
                    break;
                case POOL:
                    clearTableEntries(datasetTable.poolEntryModel);
                    break;
                case PROJECT:
                    clearTableEntries(datasetTable.projectEntryModel);
                    break;
                case VOL:
                    clearTableEntries(datasetTable.lunEntryModel);
                    break;
                case SHARE:
                    clearTableEntries(datasetTable.shareEntryModel);
                    break;
                case ISCSI_TARGET:
                    clearTableEntries(sanTable.iscsiTargetEntryModel);
                    break;
                case ISCSI_INITIATOR:
                    clearTableEntries(sanTable.iscsiInitiatorEntryModel);
                    break;
                case FC_INITIATOR:
                    clearTableEntries(sanTable.fcInitiatorEntryModel);
                    break;
                case FC_TARGET:
                    clearTableEntries(sanTable.fcTargetEntryModel);
                    break;
                case NIC:
                    clearTableEntries(networkTable.nicEntryModel);
                    clearTableEntries(networkTable.linkAggregateEntryModel);
                    clearTableEntries(networkTable.interfaceGroupEntryModel);
                    clearTableEntries(networkTable.physicalInterfaceEntryModel);
                    clearTableEntries(networkTable.mappedInterfaceEntryModel);
                    break;
                case VMWARE:
                    clearTableEntries(vmTable.vmwareNFSEntryModel);
                    break;
                case HYPERV:
                    clearTableEntries(vmTable.hypervSMBVMEntryModel);
                    break;
                case HA_RES:
                    clearTableEntries(this.haResourceTable.haResourceEntryModel);
                    break;
                default:
                    logger.error("Unexpected table type received: {}", tableType.name());
                    break;
            }
        } catch (Exception ex) {
            logger.error("Failed to delete tables : ", ex);
        }
    }

    /**
     * Population task run on taskExecutor. It coordinates with the peer controller's agent: when
     * both start together, one builds and syncs first and the other backs off. Afterwards each
     * node builds locally, and a node that finds its peer finished asks it to push its pool DB
     * entries. agentState is 10 while the task works or waits, 0 during a back-off sleep, and 20
     * at the end.
     */
    private class SelsarioSNMPAgentPopulateTableAsync implements Runnable {

        public SelsarioSNMPAgentPopulateTableAsync() {

        }


        @Override
        public void run() {
            try {
                // Starts true, so a node that never meets a busy peer syncs its map tables after
                // building them.
                boolean syncTables = true;
                snmpAccessService.authService.grantSystemRole();
                logger.info("Creating SNMP Tables : start");
                int peerAgentState = AGENT_CREATED;
                int waitTime = 0;
                // Each pass marks this agent busy and then reads the peer's status. Trace when
                // both start at once and each sees the other at 10: controller A, on its first
                // pass, stays at 10, sleeps 2 s and keeps syncTables true, while B drops to 0,
                // sleeps 5 s and sets syncTables to false. A's second read finds B at 0, so A
                // leaves the loop and builds. B keeps finding A at 10 and backs off 5 s per pass
                // until A reports 20 or waitTime reaches MAX_WAIT_TIME.
                do {
                    // agent states: 0 not initialized, 10 table creation started, 20 table creation done
                    setAgentState(AGENT_TABLE_CREATION_IN_PROGRESS);

                    // A failed remote call is treated as a peer that is not building. The loop
                    // ends and this node builds and syncs on its own.
                    try {
                        peerAgentState = snmpAccessService.serviceManager.getPeerService(ISNMPService.class).getSnmpAgentStatus();
                    } catch (Exception ex) {
                        logger.info("Peer controller's management service seems to be down. {}", ex.getMessage());
                        logger.debug("Get peer SNMP agent status failed :", ex);
                        //enable creation of tables during peer down case
                        peerAgentState = AGENT_CREATED;
                        syncTables = true;
                    }
                    logger.debug("peer agent state: {}", peerAgentState);
                    if (AGENT_TABLE_CREATION_IN_PROGRESS == peerAgentState) {
                        int sleepTime = 5; //Default sleep time 5 seconds
                        syncTables = false;
                        // Only controller A, and only before it has waited at all, keeps its busy
                        // state and the short sleep. Every later pass, and every pass on the other
                        // controller, backs off with syncTables set to false.
                        if (isControllerA() && waitTime == 0) {
                            sleepTime = 2;
                            syncTables = true;
                        } else {
                            // Dropping to 0 during the sleep lets the peer's next status read end
                            // its own loop. The next pass sets 10 again before reading.
                            setAgentState(AGENT_CREATED);
                        }
                        // sleepTime is in seconds, so this sleeps 2000 or 5000 ms. waitTime sums
                        // the same seconds that MAX_WAIT_TIME is measured in.
                        Thread.sleep(sleepTime * 1000);
                        waitTime += sleepTime;
                    }
                    //Waits at most 3000 seconds for the peer to finish its table creation
                }
                while (AGENT_TABLE_CREATION_IN_PROGRESS == peerAgentState && waitTime < MAX_WAIT_TIME);
                logger.debug("Starting local table creation");
                // Runs even when the wait limit was reached with the peer still busy. syncTables
                // is then false, because the back-off branch set it so.
                createTableEntries(syncTables);
                try {
                    // The peer's status is read again after the local build, and a peer at 0 or 10
                    // is not asked to push its entries. A failure of either remote call is only
                    // logged, and the state still moves to 20.
                    peerAgentState = snmpAccessService.serviceManager.getPeerService(ISNMPService.class).getSnmpAgentStatus();
                    logger.debug("peer agent state: {}", peerAgentState);
                    //if the peer is past the table creation start state, request it to push its pool DB entries.
                    if (peerAgentState > AGENT_TABLE_CREATION_IN_PROGRESS) {
                        snmpAccessService.serviceManager.getPeerService(ISNMPService.class).syncPoolDbEntries();
                    } else {
                        logger.debug("peer agent is either due creation of table or in progress, so do not send the request");
                    }
                } catch (Exception ex) {
                    logger.error("Exception while requesting peer node to sync it's pool table entries", ex);
                }
                // Reached even when the build step logged a failure, because createTableEntries
                // swallows its exceptions. The peer then sees this node as finished.
                setAgentState(AGENT_TABLE_CREATION_DONE);
                logger.info("SNMP Tables creation done.");
            } catch (Exception ex) {
                // Any other exception ends the task here, including an interrupt during the sleep.
                // No build runs, and agentState stays at 0 or 10.
                logger.error("Exception in SelsarioSNMPAgentPopulateTableAsync ", ex);
            }
        }
    }


    /**
     * Each call queues a new population task and returns at once. The lock covers only the submit,
     * so the task itself later runs outside this agent's lock.
     */
    public synchronized void createTableEntriesAsync() {
        taskExecutor.execute(new SelsarioSNMPAgentPopulateTableAsync());
    }

    /**
     * Full rebuild. It deletes the database map rows through removeAllSnmpDbEntries and
     * datasetTable.removeSnmpDbEntries, clears the in-memory rows, then schedules population.
     * Between the clear and the end of the task, managers read empty tables. recreateAllEntries
     * performs the same steps.
     */
    public void createSNMPTableEntries() {
        removeAllSnmpDbEntries();
        datasetTable.removeSnmpDbEntries();
        deleteTableEntries(TABLE_TYPE.ALL);
        //Now trigger the creation of Tables again
        createTableEntriesAsync();

    }

    
    /**
     * Applies one table change of the kind that sendSnmpTrapNotification and the clone helpers
     * send to the peer, looking objects up by the target name. The whole method holds the agent
     * lock. A lookup that finds no index throws ZebiException. Every exception is logged with the
     * three inputs and rethrown, so the remote caller sees the failure.
     */
    public synchronized void renderSNMPTable(TABLE_TYPE tableType, RECONFIG_TYPE reconfigType, String target) throws Exception {
        try {
            logger.debug("render SNMP Table: tableType: {}, configType: {}, target: {}", new Object[]{ tableType, reconfigType, target });
            
            switch(tableType) {
                case DISK:
                    logger.debug("reconfiguring disk table entries");
                    // For the disk table only MODIFY updates rows in place. ADD, DELETE and NONE
                    // all rebuild every disk entry.
                    if (RECONFIG_TYPE.MODIFY == reconfigType) {
                        this.diskTable.updateDiskEntries();                        
                    } else {
                        this.diskTable.createDiskEntries();                        
                    }
                    break;
                case POOL:
                    logger.debug("reconfiguring pool table entries");
                    // The pool is looked up by name and its row index by GUID. An unknown GUID
                    // throws before any row changes.
                    if (RECONFIG_TYPE.ADD == reconfigType) {
                        Pool pool = new Pool();
                        pool.setPoolName(target);
                        pool = snmpAccessService.poolService.getPool(pool);
                        int index = this.datasetTable.findPoolIndexByGuid(pool.getGuid());
                        if (-1 == index) {
                            throw new ZebiException("Index not found for pool");                            
                        }
                        this.datasetTable.addPoolEntry(pool, String.valueOf(index));
                    } else if (RECONFIG_TYPE.MODIFY == reconfigType) {
                        int index = -1;
                        Pool pool = new Pool();
                        pool.setPoolName(target);
                        pool = snmpAccessService.poolService.getPool(pool);
                        index = this.datasetTable.findPoolIndexByGuid(pool.getGuid());
                        if (-1 == index) {
                            throw new ZebiException("Index not found for pool");                            
                        }
                        this.datasetTable.updatePoolEntry(pool, String.valueOf(index));
                    } else if (RECONFIG_TYPE.DELETE == reconfigType) {
                        this.datasetTable.removePoolEntry(target);
                    }                    
                    // These three refreshes follow every pool change kind, including NONE. They
                    // are skipped only when an earlier step throws.
                    this.diskTable.updateDiskEntries();
                    this.sanTable.updateAllIscsiTargetEntries();
                    this.haResourceTable.updateHaResourceEntries();                    
                    break;
                case PROJECT:
                    logger.debug("reconfiguring project table entries");                    
                    // The PROJECT index is read, not created; processProjectEvent creates it with
                    // addSNMPEntry on the node that handled the event. The project row is added
                    // before the pool index check, so a missing pool index throws after the
                    // project row exists but before the pool row update and the cache entry.
                    if (RECONFIG_TYPE.ADD == reconfigType) {
                        Project project = snmpAccessService.projectService.getProject(target);

                        Pool pool = new Pool();
                        pool.setPoolName(project.getPoolName());
                        pool = snmpAccessService.poolService.getPool(pool);

                        String index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("PROJECT", project.getZfsDataSetName());
                        this.datasetTable.addProjectEntry(project, index);                        
                        
                        int oid = this.datasetTable.findPoolIndexByGuid(pool.getGuid());
                        if (oid == -1) {
                            throw new ZebiException("Index not found for pool");                        
                        }
                        this.datasetTable.updatePoolEntry(pool, String.valueOf(oid));  
                        addProjectMapEntry(project);
                    } else if (RECONFIG_TYPE.MODIFY == reconfigType) {
                        // MODIFY reads the project from the cache, which rebuilds itself on a
                        // miss, and uses the stored PROJECT index for the target.
                        Project project = getProjectFromProjectMap(target);
                        String index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("PROJECT", target);
                        this.datasetTable.updateProjectEntry(project, index);
                    } else if (RECONFIG_TYPE.DELETE == reconfigType) {
                        // DELETE removes the project row and the rows beneath it, then drops the
                        // cache entry.
                        this.datasetTable.removeProjectAndUnderlyingEntries(target);
                        removeProjectMapEntry(target);
                    }                    
                    // Every project change kind ends by rewriting all iSCSI target rows.
                    this.sanTable.updateAllIscsiTargetEntries();                    
                    break;
                case VOL:
                    logger.debug("reconfiguring lun table entries");
                    if (RECONFIG_TYPE.ADD == reconfigType) {
                        // The LUN index is read, not created. After the LUN row is added, the
                        // parent project row is rewritten using the project's own PROJECT index.
                        String index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("LUN", target);
                        Volume volume = (Volume)snmpAccessService.subProjectService.getSubProject(target);
                        Project project = getProjectFromProjectMap(volume.getProjectZfsPath());
                        this.datasetTable.addLunEntry(project, volume, index);
                        index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("PROJECT", project.getZfsDataSetName());
                        this.datasetTable.updateProjectEntry(project, index);                                                
                    } else if (RECONFIG_TYPE.MODIFY == reconfigType) {                        
                        String index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("LUN", target);
                        Volume volume = (Volume)snmpAccessService.subProjectService.getSubProject(target);
                        Project project = getProjectFromProjectMap(volume.getProjectZfsPath());
                        this.datasetTable.updateLunEntry(project, volume, index);
                    } else if (RECONFIG_TYPE.DELETE == reconfigType) {                        
                        this.datasetTable.removeLunEntry(target);                        
                        // The parent path is the target up to its last slash, so a/b/c gives a/b.
                        // A target with no slash makes lastIndexOf return -1 and substring throw
                        // StringIndexOutOfBoundsException, which the catch logs and rethrows.
                        String projectPath = target.substring(0, target.lastIndexOf("/"));
                        Project project = getProjectFromProjectMap(projectPath);
                        String index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("PROJECT", project.getZfsDataSetName());
                        this.datasetTable.updateProjectEntry(project, index);
                    }                    
                    break;
                case SHARE:
                    logger.debug("reconfiguring share table entries");
                    if (RECONFIG_TYPE.ADD == reconfigType) {
                        // Same steps as VOL, using the SHARE index kind and Share objects.
                        String index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("SHARE", target);
                        Share share = (Share)snmpAccessService.subProjectService.getSubProject(target);
                        Project project = getProjectFromProjectMap(share.getProjectZfsPath());
                        this.datasetTable.addShareEntry(project, share, index);
                        index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("PROJECT", project.getZfsDataSetName());
                        this.datasetTable.updateProjectEntry(project, index);
                    } else if (RECONFIG_TYPE.MODIFY == reconfigType) {
                        String index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("SHARE", target);
                        Share share = (Share)snmpAccessService.subProjectService.getSubProject(target);
                        Project project = getProjectFromProjectMap(share.getProjectZfsPath());
                        this.datasetTable.updateShareEntry(project, share, index);
                    } else if (RECONFIG_TYPE.DELETE == reconfigType) {
                        this.datasetTable.removeShareEntry(target);
                        // Same parent-path rule as for volumes: everything before the last slash.
                        String projectPath = target.substring(0, target.lastIndexOf("/"));
                        Project project = getProjectFromProjectMap(projectPath);
                        String index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("PROJECT", project.getZfsDataSetName());
                        this.datasetTable.updateProjectEntry(project, index);
                    } 
                    break;
                case ISCSI_TARGET:
                    logger.debug("reconfiguring iscsi target table entries");
                    if (RECONFIG_TYPE.ADD == reconfigType) {
                        // A missing target throws with EZEBI_RESOURCE_NOT_FOUND. A target without
                        // a stored index throws a plain ZebiException.
                        IscsiTarget iscsiTarget = snmpAccessService.iscsiService.getIscsiTarget(target);
                        if (null == iscsiTarget) {
                            throw new ZebiException("iSCSI Target not found.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
                        }
                        int index = this.sanTable.findIscsiTargetIndexByTargetName(iscsiTarget.getTargetName());
                        if (-1 != index) {
                            this.sanTable.addIscsiTargetEntry(iscsiTarget, String.valueOf(index));
                        } else {
                            throw new ZebiException("Index not found for iscsi target");                            
                        }
                    } else if (RECONFIG_TYPE.MODIFY == reconfigType) {
                        // MODIFY and DELETE pass the target name straight to the SAN helper
                        // without a lookup here.
                        this.sanTable.updateIscsiTargetEntry(target);                        
                    } else if (RECONFIG_TYPE.DELETE == reconfigType) {
                        this.sanTable.removeIscsiTargetEntry(target);
                    }                    
                    break;
                case ISCSI_INITIATOR:
                    snmpAccessService.iscsiService.getIscsiInitiatorList();
                    logger.debug("reconfiguring iscsi initiator table entries");
                    if (RECONFIG_TYPE.ADD == reconfigType) {
                        IscsiInitiator iscsiInitiator = snmpAccessService.iscsiService.getIscsiInitiator(target);
                        if (null == iscsiInitiator) {
                            throw new ZebiException("iSCSI Initiator not found.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
                        }
                        int index = this.sanTable.findIscsiInitiatorIndexByInitiatorName(iscsiInitiator.getInitiatorName());
                        if (-1 != index) {
                            this.sanTable.addIscsiInitiatorEntry(iscsiInitiator, String.valueOf(index));
                        } else {
                            throw new ZebiException("Index not found for iscsi initiator");
                        }
                    } else if (RECONFIG_TYPE.MODIFY == reconfigType) {
                        this.sanTable.updateIscsiInitiatorEntry(target);
                    } else if (RECONFIG_TYPE.DELETE == reconfigType) {
                        this.sanTable.removeIscsiInitiatorEntry(target);
                    }
                    break;
                case FC_INITIATOR:
                    logger.debug("reconfiguring fc initiator table entries");
                    if (RECONFIG_TYPE.ADD == reconfigType) {
                        // Only ADD is handled for FC initiators; other change kinds leave the
                        // table unchanged. The remote port is found by target name through the SAN
                        // helper, then its index by initiator name.
                        FcRemoteHbaPort hbaPort = this.sanTable.findFcRemoteHbaPort(target);
                        if (null == hbaPort) {
                            throw new ZebiException("FC Initiator not found.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
                        }
                        int index = this.sanTable.findFcInitiatorIndexByInitiatorName(hbaPort.getInitiatorName());
                        if (-1 != index) {
                            this.sanTable.addFcInitiatorEntry(hbaPort, String.valueOf(index));
                        } else {
                            throw new ZebiException("Index not found for fc target");                            
                        }
                    }
                    break;
                case FC_TARGET:
                    logger.debug("reconfiguring fc target table entries");
                    // The FC target row for the target is updated, whatever the change kind.
                    this.sanTable.updateFcTargetEntry(target);                    
                    break;
                case NIC:
                    logger.debug("reconfiguring nic table entries");
                    // Ignores the change kind and target and updates every NIC row.
                    this.networkTable.updateNicEntries();                    
                    break;
                case VMWARE:
                    // VMware and Hyper-V requests only log, and no rows change.
                    logger.debug("recreating vmware table entries");
                    break;
                case HYPERV:
                    logger.debug("recreating hyperv vm table entries");
                    break;                    
                case HA_RES:
                    logger.debug("reconfiguring ha resources entries");
                    if (RECONFIG_TYPE.MODIFY == reconfigType) { 
                        this.haResourceTable.updateHaResourceEntries();
                    } else if(RECONFIG_TYPE.ADD == reconfigType) {
                        this.haResourceTable.addHaResourceEntry(target);
                    } else {
                        this.haResourceTable.removeHaResourceEntry(target);
                    }
                    break;
                case HOST_GROUP:
                    logger.debug("reconfiguring initiator group entries");
                    // All iSCSI and FC initiator rows are rewritten, and the target name is not
                    // used.
                    sanTable.updateAllIscsiInitiatorEntries();
                    sanTable.updateAllFcInitiatorEntries();                    
                    break;
                case TARGET_GROUP:
                    logger.debug("reconfiguring target group entries");
                    // Likewise every iSCSI and FC target row is rewritten for a target group
                    // change.
                    sanTable.updateAllIscsiTargetEntries();
                    sanTable.updateAllFcTargetEntries();                    
                    break;    
                case NET_LINK_AGGR:
                    logger.debug("reconfiguring nic table entries");
                    // ADD and DELETE work on the named aggregate. MODIFY and NONE both update
                    // every aggregate row.
                    if (RECONFIG_TYPE.ADD == reconfigType) {
                        this.networkTable.addLinkAggrEntry(target);
                    } else if (RECONFIG_TYPE.DELETE == reconfigType) {
                        this.networkTable.removeLinkAggrEntry(target);
                    } else {
                        this.networkTable.updateLinkAggrEntries();
                    }
                    break;
                case NET_IF_GRP:
                    logger.debug("reconfiguring nic table entries");                    
                    // Interface-group rows are refreshed as a whole, whatever the change kind.
                    this.networkTable.refreshInterfaceGroupEntries();
                    break;
                default:
                    // ALL and NONE land here and are only logged at debug level.
                    logger.debug("Unknown table type : {}", tableType);
                    break;
            }
        } catch (Exception ex) {
            logger.error("Failed to reconfigure. Table Type:{} Reconfig type: {}. Target: {}", new Object[]{tableType, reconfigType, target});
            // Rethrown after logging. On the calling node, sendSnmpTrapNotification wraps the peer
            // call in its own catch, so the failure is logged there too.
            throw ex;
        }            
    }
    
    /**
     * Teardown order: drop the scalar references, clear and drop the table models, then stop the
     * executor. shutdown lets a running population task finish but accepts no new one, and the
     * field is then set to null. Nothing is unregistered from any MOServer here.
     */
    public synchronized void cleanUp() {
        deleteMOScalars();
        deleteMOTables();
        if (null != taskExecutor) {
            taskExecutor.shutdown();
            taskExecutor = null;
        }
    }

    
    /**
     * @return the arrayHostName
     */
    public MOScalar<OctetString> getArrayHostName() {
        // Each getter returns the field itself, so callers get the same object that registerMOs
        // registers. After deleteMOScalars, the getters for cleared fields return null.
        return arrayHostName;
    }

    /**
     * @return the arrayManagementIP
     */
    public MOScalar<IpAddress> getArrayManagementIP() {
        return arrayManagementIP;
    }

    /**
     * @return the arrayHardwareModel
     */
    public MOScalar<OctetString> getArrayHardwareModel() {
        return arrayHardwareModel;
    }

    /**
     * @return the arraySoftwareVersion
     */
    public MOScalar<OctetString> getArraySoftwareVersion() {
        return arraySoftwareVersion;
    }

    /**
     * @return the arrayGUID
     */
    public MOScalar<OctetString> getArrayGUID() {
        return arrayGUID;
    }
    /**
     * @return the controllerAName
     */
    public MOScalar<OctetString> getHaControllerAName() {
        return controllerAName;
    }

    /**
     * @return the controllerAIPAddr
     */
    public MOScalar<IpAddress> getHaControllerAIPAddr() {
        return controllerAIPAddr;
    }

    /**
     * @return the controllerAUptime
     */
    public MOScalar<OctetString> getHaControllerAUptime() {
        return controllerAUptime;
    }

    /**
     * @return the controllerBName
     */
    public MOScalar<OctetString> getHaControllerBName() {
        return controllerBName;
    }

    /**
     * @return the controllerBIPAddr
     */
    public MOScalar<IpAddress> getHaControllerBIPAddr() {
        return controllerBIPAddr;
    }

    /**
     * @return the controllerBUptime
     */
    public MOScalar<OctetString> getHaControllerBUptime() {
        return controllerBUptime;
    }

    /**
     * @return the snmpAgentVersion
     */
    public MOScalar<OctetString> getSnmpAgentVersion() {
        return snmpAgentVersion;
    }

    /**
     * @return the cpuTotalUsage
     */
    public MOScalar<UnsignedInteger32> getCpuTotalUsage() {
        return cpuTotalUsage;
    }

    /**
     * @return the cpuSystemCalls
     */
    public MOScalar<UnsignedInteger32> getCpuSystemCalls() {
        return cpuSystemCalls;
    }

    /**
     * @return the cpuInterrupts
     */
    public MOScalar<UnsignedInteger32> getCpuInterrupts() {
        return cpuInterrupts;
    }

    /**
     * @return the cacheTotalWriteMbps
     */
    public MOScalar<UnsignedInteger32> getCacheTotalWriteMbps() {
        return cacheTotalWriteMbps;
    }

    /**
     * @return the cacheTotalReadMbps
     */
    public MOScalar<UnsignedInteger32> getCacheTotalReadMbps() {
        return cacheTotalReadMbps;
    }

    /**
     * @return the cacheTotalWriteIops
     */
    public MOScalar<UnsignedInteger32> getCacheTotalWriteIops() {
        return cacheTotalWriteIops;
    }

    /**
     * @return the cacheTotalReadIops
     */
    public MOScalar<UnsignedInteger32> getCacheTotalReadIops() {
        return cacheTotalReadIops;
    }

    /**
     * @return the cacheRAMReads
     */
    public MOScalar<UnsignedInteger32> getCacheRAMReads() {
        return cacheRAMReads;
    }

    /**
     * @return the cacheSSDReads
     */
    public MOScalar<UnsignedInteger32> getCacheSSDReads() {
        return cacheSSDReads;
    }

    /**
     * @return the diskTotalWriteMbps
     */
    public MOScalar<UnsignedInteger32> getDiskTotalWriteMbps() {
        return diskTotalWriteMbps;
    }

    /**
     * @return the diskTotalReadMbps
     */
    public MOScalar<UnsignedInteger32> getDiskTotalReadMbps() {
        return diskTotalReadMbps;
    }

    /**
     * @return the diskTotalWriteIops
     */
    public MOScalar<UnsignedInteger32> getDiskTotalWriteIops() {
        return diskTotalWriteIops;
    }

    /**
     * @return the diskTotalReadIops
     */
    public MOScalar<UnsignedInteger32> getDiskTotalReadIops() {
        return diskTotalReadIops;
    }

    /**
     * @return the diskAvgWriteLatency
     */
    public MOScalar<UnsignedInteger32> getDiskAvgWriteLatency() {
        return diskAvgWriteLatency;
    }

    /**
     * @return the diskAvgReadLatency
     */
    public MOScalar<UnsignedInteger32> getDiskAvgReadLatency() {
        return diskAvgReadLatency;
    }

    /**
     * @return the diskIOCount
     */
    public MOScalar<UnsignedInteger32> getDiskIOCount() {
        return diskIOCount;
    }

    /**
     * @return the diskRandomIOCount
     */
    public MOScalar<UnsignedInteger32> getDiskRandomIOCount() {
        return diskRandomIOCount;
    }

    /**
     * @return the diskSequentialIOCount
     */
    public MOScalar<UnsignedInteger32> getDiskSequentialIOCount() {
        return diskSequentialIOCount;
    }

    /**
     * @return the poolTotalWriteMbps
     */
    public MOScalar<UnsignedInteger32> getPoolTotalWriteMbps() {
        return poolTotalWriteMbps;
    }

    /**
     * @return the poolTotalReadMbps
     */
    public MOScalar<UnsignedInteger32> getPoolTotalReadMbps() {
        return poolTotalReadMbps;
    }

    /**
     * @return the poolTotalWriteIops
     */
    public MOScalar<UnsignedInteger32> getPoolTotalWriteIops() {
        return poolTotalWriteIops;
    }

    /**
     * @return the poolTotalReadIops
     */
    public MOScalar<UnsignedInteger32> getPoolTotalReadIops() {
        return poolTotalReadIops;
    }

    /**
     * @return the poolAvgWriteLatency
     */
    public MOScalar<UnsignedInteger32> getPoolAvgWriteLatency() {
        return poolAvgWriteLatency;
    }

    /**
     * @return the poolAvgReadLatency
     */
    public MOScalar<UnsignedInteger32> getPoolAvgReadLatency() {
        return poolAvgReadLatency;
    }

    /**
     * @return the cifsTotalWriteMBps
     */
    public MOScalar<UnsignedInteger32> getCifsTotalWriteMBps() {
        return cifsTotalWriteMBps;
    }

    /**
     * @return the cifsTotalReadMBps
     */
    public MOScalar<UnsignedInteger32> getCifsTotalReadMBps() {
        return cifsTotalReadMBps;
    }

    /**
     * @return the cifsTotalWriteIops
     */
    public MOScalar<UnsignedInteger32> getCifsTotalWriteIops() {
        return cifsTotalWriteIops;
    }

    /**
     * @return the cifsTotalReadIops
     */
    public MOScalar<UnsignedInteger32> getCifsTotalReadIops() {
        return cifsTotalReadIops;
    }

    /**
     * @return the cifsAvgWriteLatency
     */
    public MOScalar<UnsignedInteger32> getCifsAvgWriteLatency() {
        return cifsAvgWriteLatency;
    }

    /**
     * @return the cifsAvgReadLatency
     */
    public MOScalar<UnsignedInteger32> getCifsAvgReadLatency() {
        return cifsAvgReadLatency;
    }

    /**
     * @return the nfsTotalWriteMBps
     */
    public MOScalar<UnsignedInteger32> getNfsTotalWriteMBps() {
        return nfsTotalWriteMBps;
    }

    /**
     * @return the nfsTotalReadMBps
     */
    public MOScalar<UnsignedInteger32> getNfsTotalReadMBps() {
        return nfsTotalReadMBps;
    }

    /**
     * @return the nfsTotalWriteIops
     */
    public MOScalar<UnsignedInteger32> getNfsTotalWriteIops() {
        return nfsTotalWriteIops;
    }

    /**
     * @return the nfsTotalReadIops
     */
    public MOScalar<UnsignedInteger32> getNfsTotalReadIops() {
        return nfsTotalReadIops;
    }

    /**
     * @return the nfsAvgWriteLatency
     */
    public MOScalar<UnsignedInteger32> getNfsAvgWriteLatency() {
        return nfsAvgWriteLatency;
    }

    /**
     * @return the nfsAvgReadLatency
     */
    public MOScalar<UnsignedInteger32> getNfsAvgReadLatency() {
        return nfsAvgReadLatency;
    }

    /**
     * @return the iscsiTotalWriteMBps
     */
    public MOScalar<UnsignedInteger32> getIscsiTotalWriteMBps() {
        return iscsiTotalWriteMBps;
    }

    /**
     * @return the iscsiTotalReadMBps
     */
    public MOScalar<UnsignedInteger32> getIscsiTotalReadMBps() {
        return iscsiTotalReadMBps;
    }

	public MOScalar<UnsignedInteger32> getIscsiWriteIops() {
		return iscsiWriteIops;
	}

	public MOScalar<UnsignedInteger32> getIscsiTotalReadIops() {
		return iscsiTotalReadIops;
	}

	public MOScalar<UnsignedInteger32> getIscsiAvgWriteLatency() {
		return iscsiAvgWriteLatency;
	}

	public MOScalar<UnsignedInteger32> getIscsiAvgReadLatency() {
		return iscsiAvgReadLatency;
	}


	public MOScalar<UnsignedInteger32> getFcTotalWriteMBps() {
		return fcTotalWriteMBps;
	}

	public MOScalar<UnsignedInteger32> getFcTotalReadMBps() {
		return fcTotalReadMBps;
	}

	public MOScalar<UnsignedInteger32> getFcTotalWriteIops() {
		return fcTotalWriteIops;
	}

	public MOScalar<UnsignedInteger32> getFcTotalReadIops() {
		return fcTotalReadIops;
	}

	public MOScalar<UnsignedInteger32> getFcAvgWriteLatency() {
		return fcAvgWriteLatency;
	}

	public MOScalar<UnsignedInteger32> getFcAvgReadLatency() {
		return fcAvgReadLatency;
	}

	public MOScalar<UnsignedInteger32> getVmwareNFSDatastoresTotalWriteMBps() {
		return vmwareNFSDatastoresTotalWriteMBps;
	}

	public MOScalar<UnsignedInteger32> getVmwareNFSDatastoresTotalReadMBps() {
		return vmwareNFSDatastoresTotalReadMBps;
	}

	public MOScalar<UnsignedInteger32> getVmwareNFSDatastoresTotalWriteIops() {
		return vmwareNFSDatastoresTotalWriteIops;
	}

	public MOScalar<UnsignedInteger32> getVmwareNFSDatastoresTotalReadIops() {
		return vmwareNFSDatastoresTotalReadIops;
	}

	public MOScalar<UnsignedInteger32> getVmwareNFSDatastoresAvgWriteLatency() {
		return vmwareNFSDatastoresAvgWriteLatency;
	}

	public MOScalar<UnsignedInteger32> getVmwareNFSDatastoresAvgReadLatency() {
		return vmwareNFSDatastoresAvgReadLatency;
	}

	public MOScalar<UnsignedInteger32> getHypervSMBVMsTotalWriteMBps() {
		return hypervSMBVMsTotalWriteMBps;
	}

	public MOScalar<UnsignedInteger32> getHypervSMBVMsTotalReadMBps() {
		return hypervSMBVMsTotalReadMBps;
	}

	public MOScalar<UnsignedInteger32> getHypervSMBVMsTotalWriteIops() {
		return hypervSMBVMsTotalWriteIops;
	}

	public MOScalar<UnsignedInteger32> getHypervSMBVMsTotalReadIops() {
		return hypervSMBVMsTotalReadIops;
	}

	public MOScalar<UnsignedInteger32> getHypervSMBVMsAvgWriteLatency() {
		return hypervSMBVMsAvgWriteLatency;
	}

	public MOScalar<UnsignedInteger32> getHypervSMBVMsAvgReadLatency() {
		return hypervSMBVMsAvgReadLatency;
	}

	public MOScalar<UnsignedInteger32> getNetworkTotalReceiveMbps() {
		return networkTotalReceiveMbps;
	}

	public MOScalar<UnsignedInteger32> getNetworkTotalTransmitMbps() {
		return networkTotalTransmitMbps;
	}

	public MOScalar<UnsignedInteger32> getDiskCount() {
		return diskCount;
	}

	public MOScalar<UnsignedInteger32> getPoolCount() {
		return  poolCount;
	}

	public MOScalar<OctetString> getNotificationDescription() {
		return notificationDescription;
	}

	public MOScalar<OctetString> getNotificationTime() {
		return notificationTime;
	}

	public MOScalar<OctetString> getNotificationSeverity() {
		return notificationSeverity;
	}

	public MOScalar<OctetString> getNotificationComponentName() {
		return notificationComponentName;
	}

	public MOScalar<OctetString> getNotificationTargetEntityName() {
		return notificationTargetEntityName;
	}

	public MOScalar<OctetString> getNotificationEventCode() {
		return notificationEventCode;
	}

	public MOScalar<OctetString> getNotificationSensorAction() {
		return notificationSensorAction;
	}

	public MOScalar<OctetString> getNotificationSensorNumber() {
		return notificationSensorNumber;
	}

	public MOScalar<OctetString> getNotificationSensorSuspect() {
		return notificationSensorSuspect;
	}

	public MOScalar<OctetString> getNotificationReadingTriggerValue() {
		return notificationReadingTriggerValue;
	}

	public MOScalar<OctetString> getNotificationThresholdTriggerValue() {
		return notificationThresholdTriggerValue;
	}

	public MOScalar<OctetString> getNotificationReadingUnit() {
		return notificationReadingUnit;
	}

	/**
	 * Registers scalars first, then notification scalars, then the seventeen table entries from
	 * the six helpers, all under the context argument rather than the context field. The first
	 * duplicate throws DuplicateRegistrationException and stops the method, leaving the objects
	 * before it registered. A getter is called on each table helper, so none of the helpers may be
	 * null.
	 */
	public void registerMOs(MOServer server, OctetString context) throws DuplicateRegistrationException {

		server.register(arrayHostName, context);
		server.register(arrayManagementIP,context);
		server.register(arrayHardwareModel,context);
		server.register(arraySoftwareVersion,context);
		server.register(arrayGUID,context);
		server.register(controllerAName,context);
		server.register(controllerAIPAddr,context);
		server.register(controllerAUptime,context);
		server.register(controllerBName,context);
		server.register(controllerBIPAddr,context);
		server.register(controllerBUptime,context);
		server.register(snmpAgentVersion, context);

		server.register(cpuTotalUsage, context);
		server.register(cpuSystemCalls, context);
		server.register(cpuInterrupts, context);

		server.register(cacheTotalWriteMbps, context);
		server.register(cacheTotalReadMbps, context);
		server.register(cacheTotalWriteIops, context);
		server.register(cacheTotalReadIops, context);
		server.register(cacheRAMReads,context);
		server.register(cacheSSDReads, context);

		server.register(diskTotalWriteMbps,context);
		server.register(diskTotalReadMbps,context);
		server.register(diskTotalWriteIops,context);
		server.register(diskTotalReadIops,context);
		server.register(diskDataWriteMbps,context);
		server.register(diskDataReadMbps,context);
		server.register(diskDataWriteIops, context);
		server.register(diskDataReadIops, context);
		server.register(diskAvgWriteLatency, context);
		server.register(diskAvgReadLatency, context);
		server.register(diskIOCount, context);
		server.register(diskRandomIOCount, context);
		server.register(diskSequentialIOCount, context);


		server.register(poolTotalWriteMbps, context);
		server.register(poolTotalReadMbps, context);
		server.register(poolTotalWriteIops, context);
		server.register(poolTotalReadIops, context);
		server.register(poolAvgWriteLatency, context);
		server.register(poolAvgReadLatency, context);

		server.register(cifsTotalWriteMBps, context);
		server.register(cifsTotalReadMBps, context);
		server.register(cifsTotalWriteIops, context);
		server.register(cifsTotalReadIops, context);
		server.register(cifsAvgWriteLatency, context);
		server.register(cifsAvgReadLatency, context);

		server.register(nfsTotalWriteMBps, context);
		server.register(nfsTotalReadMBps, context);
		server.register(nfsTotalWriteIops, context);
		server.register(nfsTotalReadIops, context);
		server.register(nfsAvgWriteLatency, context);
		server.register(nfsAvgReadLatency, context);

		server.register(iscsiTotalWriteMBps, context);
		server.register(iscsiTotalReadMBps, context);
		server.register(iscsiWriteIops, context);
		server.register(iscsiTotalReadIops, context);
		server.register(iscsiAvgWriteLatency, context);
		server.register(iscsiAvgReadLatency, context);

		server.register(fcTotalWriteMBps, context);
		server.register(fcTotalReadMBps, context);
		server.register(fcTotalWriteIops, context);
		server.register(fcTotalReadIops, context);
		server.register(fcAvgWriteLatency, context);
		server.register(fcAvgReadLatency, context);

		server.register(vmwareNFSDatastoresTotalWriteMBps, context);
		server.register(vmwareNFSDatastoresTotalReadMBps, context);
		server.register(vmwareNFSDatastoresTotalWriteIops, context);
		server.register(vmwareNFSDatastoresTotalReadIops, context);
		server.register(vmwareNFSDatastoresAvgWriteLatency, context);
		server.register(vmwareNFSDatastoresAvgReadLatency, context);

		server.register(hypervSMBVMsTotalWriteMBps, context);
		server.register(hypervSMBVMsTotalReadMBps, context);
		server.register(hypervSMBVMsTotalWriteIops, context);
		server.register(hypervSMBVMsTotalReadIops, context);
		server.register(hypervSMBVMsAvgWriteLatency, context);
		server.register(hypervSMBVMsAvgReadLatency, context);

		server.register(networkTotalReceiveMbps, context);
		server.register(networkTotalTransmitMbps, context);

		server.register(diskCount, context);
		server.register(poolCount, context);

		server.register(notificationDescription, context);
		server.register(notificationTime, context);
		server.register(notificationSeverity, context);
		server.register(notificationComponentName, context);
		server.register(notificationTargetEntityName, context);
		server.register(notificationEventCode, context);
		server.register(notificationSensorAction, context);
		server.register(notificationSensorNumber, context);
		server.register(notificationSensorSuspect, context);
		server.register(notificationReadingTriggerValue, context);
		server.register(notificationThresholdTriggerValue, context);
		server.register(notificationReadingUnit, context);

		// The dataset and SAN helpers contribute four entries each, the network helper five, and
		// the disk, HA and VM helpers the rest. The order matches unregisterMOs.
		server.register(diskTable.getDiskEntry(), context);
		server.register(datasetTable.getPoolEntry(), context);
		server.register(datasetTable.getProjectEntry(), context);
		server.register(datasetTable.getLunEntry(), context);
		server.register(datasetTable.getShareEntry(), context);
		server.register(networkTable.getNicEntry(), context);
		server.register(networkTable.getLinkAggregateEntry(), context);
		server.register(networkTable.getInterfaceGroupEntry(), context);
		server.register(networkTable.getMappedInterfaceEntry(), context);
		server.register(networkTable.getPhysicalInterfaceEntry(), context);
		server.register(sanTable.getIscsiTargetEntry(), context);
		server.register(sanTable.getIscsiInitiatorEntry(), context);
		server.register(sanTable.getFcTargetEntry(), context);
		server.register(sanTable.getFcInitiatorEntry(), context);
		server.register(vmTable.getVmwareNFSDatastoreEntry(), context);
		server.register(vmTable.getHypervSMBVMEntry(), context);
		server.register(haResourceTable.getHaResourceEntry(), context);
	}

	/**
	 * Mirrors registerMOs, in the same order and with the same context argument. It reads the same
	 * fields, so run it before deleteMOScalars sets them to null.
	 */
	public void unregisterMOs(MOServer server, OctetString context) {

		server.unregister(arrayHostName, context);
		server.unregister(arrayManagementIP,context);
		server.unregister(arrayHardwareModel,context);
		server.unregister(arraySoftwareVersion,context);
		server.unregister(arrayGUID,context);
		server.unregister(controllerAName,context);
		server.unregister(controllerAIPAddr,context);
		server.unregister(controllerAUptime,context);
		server.unregister(controllerBName,context);
		server.unregister(controllerBIPAddr,context);
		server.unregister(controllerBUptime,context);
		server.unregister(snmpAgentVersion, context);

		server.unregister(cpuTotalUsage, context);
		server.unregister(cpuSystemCalls, context);
		server.unregister(cpuInterrupts, context);

		server.unregister(cacheTotalWriteMbps, context);
		server.unregister(cacheTotalReadMbps, context);
		server.unregister(cacheTotalWriteIops, context);
		server.unregister(cacheTotalReadIops, context);
		server.unregister(cacheRAMReads,context);
		server.unregister(cacheSSDReads, context);

		server.unregister(diskTotalWriteMbps,context);
		server.unregister(diskTotalReadMbps,context);
		server.unregister(diskTotalWriteIops,context);
		server.unregister(diskTotalReadIops,context);
		server.unregister(diskDataWriteMbps,context);
		server.unregister(diskDataReadMbps,context);
		server.unregister(diskDataWriteIops,context);
		server.unregister(diskDataReadIops,context);
		server.unregister(diskAvgWriteLatency,context);
		server.unregister(diskAvgReadLatency,context);
		server.unregister(diskIOCount,context);
		server.unregister(diskRandomIOCount,context);
		server.unregister(diskSequentialIOCount,context);

		server.unregister(poolTotalWriteMbps, context);
		server.unregister(poolTotalReadMbps, context);
		server.unregister(poolTotalWriteIops, context);
		server.unregister(poolTotalReadIops, context);
		server.unregister(poolAvgWriteLatency, context);
		server.unregister(poolAvgReadLatency, context);

		server.unregister(cifsTotalWriteMBps, context);
		server.unregister(cifsTotalReadMBps, context);
		server.unregister(cifsTotalWriteIops, context);
		server.unregister(cifsTotalReadIops, context);
		server.unregister(cifsAvgWriteLatency, context);
		server.unregister(cifsAvgReadLatency, context);

		server.unregister(nfsTotalWriteMBps, context);
		server.unregister(nfsTotalReadMBps, context);
		server.unregister(nfsTotalWriteIops, context);
		server.unregister(nfsTotalReadIops, context);
		server.unregister(nfsAvgWriteLatency, context);
		server.unregister(nfsAvgReadLatency, context);

		server.unregister(iscsiTotalWriteMBps, context);
		server.unregister(iscsiTotalReadMBps, context);
		server.unregister(iscsiWriteIops, context);
		server.unregister(iscsiTotalReadIops, context);
		server.unregister(iscsiAvgWriteLatency, context);
		server.unregister(iscsiAvgReadLatency, context);

		server.unregister(fcTotalWriteMBps, context);
		server.unregister(fcTotalReadMBps, context);
		server.unregister(fcTotalWriteIops, context);
		server.unregister(fcTotalReadIops, context);
		server.unregister(fcAvgWriteLatency, context);
		server.unregister(fcAvgReadLatency, context);

		server.unregister(vmwareNFSDatastoresTotalWriteMBps, context);
		server.unregister(vmwareNFSDatastoresTotalReadMBps, context);
		server.unregister(vmwareNFSDatastoresTotalWriteIops, context);
		server.unregister(vmwareNFSDatastoresTotalReadIops, context);
		server.unregister(vmwareNFSDatastoresAvgWriteLatency, context);
		server.unregister(vmwareNFSDatastoresAvgReadLatency, context);

		server.unregister(hypervSMBVMsTotalWriteMBps, context);
		server.unregister(hypervSMBVMsTotalReadMBps, context);
		server.unregister(hypervSMBVMsTotalWriteIops, context);
		server.unregister(hypervSMBVMsTotalReadIops, context);
		server.unregister(hypervSMBVMsAvgWriteLatency, context);
		server.unregister(hypervSMBVMsAvgReadLatency, context);

		server.unregister(networkTotalReceiveMbps, context);
		server.unregister(networkTotalTransmitMbps, context);

		server.unregister(diskCount, context);
		server.unregister(poolCount, context);

		server.unregister(notificationDescription, context);
		server.unregister(notificationTime, context);
		server.unregister(notificationSeverity, context);
		server.unregister(notificationComponentName, context);
		server.unregister(notificationTargetEntityName, context);
		server.unregister(notificationEventCode, context);
		server.unregister(notificationSensorAction, context);
		server.unregister(notificationSensorNumber, context);
		server.unregister(notificationSensorSuspect, context);
		server.unregister(notificationReadingTriggerValue, context);
		server.unregister(notificationThresholdTriggerValue, context);
		server.unregister(notificationReadingUnit, context);

		server.unregister(diskTable.getDiskEntry(), context);
		server.unregister(datasetTable.getPoolEntry(), context);
		server.unregister(datasetTable.getProjectEntry(), context);
		server.unregister(datasetTable.getLunEntry(), context);
		server.unregister(datasetTable.getShareEntry(), context);
		server.unregister(networkTable.getNicEntry(), context);
		server.unregister(networkTable.getLinkAggregateEntry(), context);
		server.unregister(networkTable.getInterfaceGroupEntry(), context);
		server.unregister(networkTable.getMappedInterfaceEntry(), context);
		server.unregister(networkTable.getPhysicalInterfaceEntry(), context);
		server.unregister(sanTable.getIscsiTargetEntry(), context);
		server.unregister(sanTable.getIscsiInitiatorEntry(), context);
		server.unregister(sanTable.getFcTargetEntry(), context);
		server.unregister(sanTable.getFcInitiatorEntry(), context);
		server.unregister(vmTable.getVmwareNFSDatastoreEntry(), context);
		server.unregister(vmTable.getHypervSMBVMEntry(), context);
		server.unregister(haResourceTable.getHaResourceEntry(), context);
	}

	/**
	 * Both hooks are empty: no textual conventions are added to any factory passed in.
	 */
	protected void addTCsToFactory(MOFactory moFactory) { }

	public void addImportedTCsToFactory(MOFactory moFactory) { }

	/**
	 * Fills six bindings in slot order: description, time, severity, component, target entity and
	 * event code, so vbs needs at least six slots. Null event fields become empty strings, except
	 * severity, which becomes LOW. An exception is logged and the remaining slots stay null, and
	 * the caller still goes on to send the trap with them.
	 */
	private void fillNotificationInformation( VariableBinding[] vbs, IEventIF event ) {
		try {

			// The millisecond timestamp is turned into text through the shared dateFormat field.
			Date timeOfEvent = new Date( event.getEventTimestampInMillis() );
			OctetString time        = new OctetString(dateFormat.format(timeOfEvent) == null ? "" :
				dateFormat.format(timeOfEvent));
			OctetString description = new OctetString(event.getEventDescription() == null ? "" :
				event.getEventDescription());
			// The priority's toString text is sent as the severity; LOW is only the fallback when
			// no priority is set.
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
	 * IPMI variant. Slots 0 to 3 follow the generic layout, but slot 4 holds the event code and
	 * slots 5 to 7 the sensor action, number and suspect, with no target entity binding. Sensor
	 * values come from the Event Information sub-map of the FM properties. Slots 8 to 10 are
	 * filled only for the five threshold-style types.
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

			// Each sensor field starts empty and stays empty unless its key is present. setValue
			// replaces the bytes of the existing OctetString.
			OctetString sensorAction = new OctetString("");
			OctetString sensorNumber = new OctetString("");
			OctetString sensorSuspect = new OctetString("");

			// threshold and unit range specific values
			OctetString triggerValue = new OctetString("");
			OctetString thresholdValue = new OctetString("");
			OctetString readingUnit = new OctetString("");

			// The cast relies on the originator check in sendSnmpTrapNotification. Any other event
			// would throw ClassCastException, which the catch logs, leaving every slot null.
			IPMIEventIF ipmiEvent = (IPMIEventIF)notificationEvent;
			FMEventData eventData = ipmiEvent.getEventSpecificDataIF();

			// A missing properties map or a missing Event Information entry leaves every sensor
			// binding empty instead of failing.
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
						// Overrides the event identifier set above, so the component binding names
						// the sensor when a Sensor Name is given.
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
				// Same five types as the sizing test in sendSnmpTrapNotification, which makes
				// eleven slots for these and eight for the rest. Adding a type to only one of the
				// two lists either leaves slots 8 to 10 null or writes past an eight-slot array;
				// the resulting exception is caught and logged.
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
	 * Sends the pool trap for the event type and, for structural changes, updates the pool rows
	 * and the rows that follow pools. It returns ADD, DELETE or MODIFY for those cases and NONE
	 * for upgrades, warnings, failures and unknown types.
	 */
	private RECONFIG_TYPE processPoolEvent( PoolEventIF notificationEvent, VariableBinding[] vbs ) {
		RECONFIG_TYPE reconfigType = RECONFIG_TYPE.NONE;

		PoolEventTypeIF eventType = (PoolEventTypeIF)notificationEvent.getEventType();

		Pool pool = new Pool();
		int idx = -1;

		switch ( eventType ) {
			case POOL_IMPORTED:
			case POOL_CREATED:
				// Created and imported pools share one path; only the trap differs.
				if ( PoolEventTypeIF.POOL_CREATED == eventType ) {
					notifications.poolCreated( vbs );
				}
				else {
					notifications.poolImported( vbs );
				}
				reconfigType = RECONFIG_TYPE.ADD;

				pool.setPoolName( notificationEvent.getEventTarget() );
				pool = snmpAccessService.poolService.getPool( pool );

				// Passes an empty index string to addPoolEntry. The peer path in renderSNMPTable
				// instead finds the index by GUID first and throws if there is none.
				datasetTable.addPoolEntry( pool, "" );
				// After the pool row changes, disk, iSCSI target and HA resource rows are
				// refreshed. renderSNMPTable refreshes the same three for the peer.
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

				// Removal uses the pool name from the event target and needs no service lookup.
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

				// A pool with no row index is skipped quietly here while disks are still updated;
				// renderSNMPTable throws in the same case.
				idx = datasetTable.findPoolIndexByGuid( pool.getGuid() );
				if ( -1 != idx ) {
					datasetTable.updatePoolEntry( pool, String.valueOf(idx) );
				}
				diskTable.updateDiskEntries();

				break;

			case POOL_UPGRADED:
				notifications.poolUpgraded( vbs );
				break;

			case POOL_QUOTA_EXCEED_THRESHOLD_WARNING:
			case POOL_QUOTA_EXCEED_THRESHOLD_CRITICAL_WARNING:
				// Warning and critical warning share one trap method; the severity binding carries
				// the event's own priority.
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
				// Unknown types are logged at error level and return NONE, so no peer call
				// follows.
				logger.error( "default : " + notificationEvent.getEventCategory().getEventCategoryName() + " : " + notificationEvent.getEventDescription() );
				break;
		}

		return reconfigType;
	}

	/**
	 * Handles project traps and keeps the project rows, the owning pool's row, the project cache
	 * and the iSCSI target rows in step.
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

				// Three create types share one path; only the non-optimal-block-size type sends a
				// different trap.
				if ( ProjectEventTypeIF.PROJECT_CREATED_WITH_NON_OPTIMAL_BLOCK_SIZE == eventType ) {
					notifications.projectCreatedWithNonOptimalBlockSize( vbs );
				} else {
					notifications.projectCreatedSuccessfully( vbs );
				}
				// Set before the lookups. If the pool index is missing and the case breaks early,
				// the method still returns ADD and the peer is still asked to add the project.
				reconfigType = RECONFIG_TYPE.ADD;

				// The project is read from the project service rather than from the cache.
				project = snmpAccessService.projectService.getProject( notificationEvent.getEventTarget() );

				// update pool details
				pool = new Pool();
				pool.setPoolName( project.getPoolName() );
				pool = snmpAccessService.poolService.getPool( pool );

				// find pool idx...
				int idx = datasetTable.findPoolIndexByGuid( pool.getGuid() );
				if (-1 == idx) {
					logger.debug("error: could not find pool index for: {}", pool.getPoolName());
					break;
				}

				// addSNMPEntry stores a PROJECT mapping for the target with the pool index as its
				// third argument. Its return value becomes the project row's index.
				index = snmpAccessService.snmpPoolDbService.addSNMPEntry(notificationEvent.getEventTarget(), "PROJECT", String.valueOf(idx));
				// Project row first, then the pool row is rewritten with the same pool index, then
				// the cache entry is added, then all iSCSI target rows are rewritten.
				datasetTable.addProjectEntry( project, index );  // add entry for new project
				datasetTable.updatePoolEntry( pool, String.valueOf(idx) ); // update pool to include this new project..
				addProjectMapEntry(project);
				sanTable.updateAllIscsiTargetEntries();
				break;

			case PROJECT_DELETION_FAILED:
				notifications.projectDeletionFailed( vbs );
				break;

			case PROJECT_DELETED:
				notifications.projectDeleted( vbs );
				reconfigType = RECONFIG_TYPE.DELETE;

				// The row and the cache entry are removed before the pool lookup, so both removals
				// happen even if that lookup throws.
				index = datasetTable.removeProjectEntry(notificationEvent.getEventTarget());
				removeProjectMapEntry(notificationEvent.getEventTarget());

				// find pool and update info...
				DatasetPath poolPath = new DatasetPath(notificationEvent.getEventTarget());

				// DatasetPath splits the target so the owning pool name can be read. The pool row
				// is rewritten if its index is found; otherwise only a debug line is logged.
				pool = new Pool();
				pool.setPoolName(poolPath.getPoolName());
				pool = snmpAccessService.poolService.getPool( pool );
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

				// MODIFY uses the cache, which rebuilds itself on a miss, and the stored PROJECT
				// index for the target.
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
	 * Handles share traps. Creation and deletion also rewrite the parent project row, and
	 * modification rewrites only the share row.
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
				// The SHARE mapping is then created with an empty third argument before the share
				// is looked up, so it exists even if the lookup after it throws.
				reconfigType = RECONFIG_TYPE.ADD;

				// store info about new share (add new entry)
				index = snmpAccessService.snmpPoolDbService.addSNMPEntry(notificationEvent.getEventTarget(), "SHARE", "");
				share = (Share)snmpAccessService.subProjectService.getSubProject(notificationEvent.getEventTarget());
				// The parent project comes from the cache by the share's project path.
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
				// The parent path is the target up to its last slash, so a/b/c gives a/b. A target
				// with no slash throws StringIndexOutOfBoundsException, which
				// sendSnmpTrapNotification catches.
				projectPath = notificationEvent.getEventTarget();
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
	 * Adds a share row for a clone only when no SHARE index is stored yet, so repeated clone
	 * events for the same path change nothing. On HA systems it calls the peer's renderSNMPTable
	 * itself, because processSnapshotEvent returns NONE and sendSnmpTrapNotification then makes no
	 * peer call.
	 */
	private void addShareCloneEntry(String datasetPath) {
		logger.debug("addShareCloneEntry enter: {}", datasetPath);

		String index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("SHARE", datasetPath);
		// StringUtil.isWhite decides whether an index exists, so a blank stored value counts as
		// none.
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

			// Tells the peer only after the local row and the parent project row are in place.
			if (snmpAccessService.serviceManager.haSupported()) {
				snmpAccessService.serviceManager.getPeerService(ISNMPService.class).
						renderSNMPTable(TABLE_TYPE.SHARE, RECONFIG_TYPE.ADD, datasetPath);
			}
		}
		logger.debug("addShareCloneEntry exit");
	}

	/**
	 * Volume counterpart of addShareCloneEntry, using the LUN index kind and the VOL table type
	 * for the peer.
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

    /**
     * Returns the project's PROJECT index. When none is stored it first creates the project row,
     * or returns an empty string if the owning pool has no row index. A new project also rewrites
     * the pool row, adds the cache entry and rewrites all iSCSI target rows, then tells the peer
     * on HA systems.
     */
    private String addProjectCloneEntry(final String projectPath) {
        logger.debug("updateProjectEntry enter : {}", projectPath);

        String index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("PROJECT", projectPath);
        if (StringUtil.isWhite(index)) {
            //new project, so add its entries
            Project project = snmpAccessService.projectService.getProject(projectPath);

            Pool pool = new Pool();
            pool.setPoolName(project.getPoolName());
            pool = snmpAccessService.poolService.getPool(pool);

            int idx = datasetTable.findPoolIndexByGuid(pool.getGuid());
            if (-1 == idx) {
                logger.debug("error: could not find pool index for: {}", pool.getPoolName());
                // The empty return tells processSnapshotEvent that the project could not be added.
                return "";
            }

            index = snmpAccessService.snmpPoolDbService.addSNMPEntry(projectPath, "PROJECT", String.valueOf(idx));
            datasetTable.addProjectEntry(project, index);
            datasetTable.updatePoolEntry(pool, String.valueOf(idx));
            addProjectMapEntry(project);

            sanTable.updateAllIscsiTargetEntries();

            //notify peer
            if (snmpAccessService.serviceManager.haSupported()) {
                snmpAccessService.serviceManager.getPeerService(ISNMPService.class)
                .renderSNMPTable(TABLE_TYPE.PROJECT, RECONFIG_TYPE.ADD, projectPath);
            }
        } else {
            logger.debug("project exists with index : {}", index);
        }
        logger.debug("updateProjectEntry exit");

        return index;
    }

    /**
     * Sends the snapshot trap. Only a completed clone changes tables, by adding rows for the
     * cloned project, share or volume. It always returns NONE, so peers are updated by the clone
     * helpers' own renderSNMPTable calls.
     */
    private RECONFIG_TYPE processSnapshotEvent(final IEventIF notificationEvent, final VariableBinding[] vbs) {
        SnapshotEventTypeIF eventType = (SnapshotEventTypeIF)notificationEvent.getEventType();

        switch (eventType) {
            case SNAPSHOT_CREATED_SUCCESSFULLY:
                notifications.snapshotCreatedSuccessfully(vbs);
                break;
            case SNAPSHOT_CREATION_FAILED:
                notifications.snapshotCreationFailed(vbs);
                break;
            case SNAPSHOT_DELETED_SUCCESSFULLY:
                notifications.snapshotDeletedSuccessfully(vbs);
                break;
            case SNAPSHOT_DELETE_FAILED:
                notifications.snapshotDeleteFailed(vbs);
                break;
            case SNAPSHOT_CLONING_FAILED:
                notifications.snapshotCloningFailed(vbs);
                break;
            case SNAPSHOT_CLONE_COMPLETED:
                notifications.snapshotCloneCompleted(vbs);
                NotificationEventIF event = (NotificationEventIF)notificationEvent;
                SnapshotEventData eventData = (SnapshotEventData)event.getEventSpecificDataIF();
                String datasetType = eventData.getDatasetType();
                // A project name with no dataset type marks a whole-project clone, and any dataset
                // type marks a share or volume clone. A blank project name with no dataset type
                // changes nothing.
                if (!StringUtil.isWhite(eventData.getProjectName()) && StringUtil.isWhite(datasetType)) {
                    //No dataset type => project level clone, which includes all share and volumes
                    logger.debug("project type encountered: lets add project ONLY");
                    // A failed project add is only logged here, and the shares and volumes are
                    // still tried.
                    String index = addProjectCloneEntry(notificationEvent.getEventTarget());
                    if (StringUtil.isWhite(index)) {
                        logger.debug("failed to add project entry for : {}", notificationEvent.getEventTarget());
                    }
                    // The project is read again from the service to list its shares and volumes.
                    // Each one is added only if it has no stored index yet.
                    Project project = snmpAccessService.projectService.getProject(notificationEvent.getEventTarget());
                    List<SubProject> subProjectList = snmpAccessService.subProjectService.getShareAndVolumeList(project);
                    for(SubProject subProject : subProjectList) {
                        if (subProject instanceof Share) {
                            addShareCloneEntry(subProject.getZfsDataSetName());                             
                        } else if (subProject instanceof Volume) {
                            //volume clone - lets add the volume
                            addLUNCloneEntry(subProject.getZfsDataSetName());                            
                        }
                    }   
                } else if (!StringUtil.isWhite(datasetType)) {                    
                    // Not a project type, must be either a share or a lun clone
                    DatasetPath datasetPath = new DatasetPath(notificationEvent.getEventTarget());
                    //Lets add the project first
                    logger.debug("lets add project first : {}", datasetPath.getProjectPath());
                    // In the single-dataset case the parent project must exist first. A blank
                    // index breaks out, and no share or volume row is added.
                    String index = addProjectCloneEntry(datasetPath.getProjectPath());
                    if (StringUtil.isWhite(index)) {
                        logger.error("failed to add project entry for : {}", datasetPath.getProjectPath());
                        break;
                    }
                    // The dataset type is matched without regard to case against Share or Volume;
                    // any other value is only logged.
                    if (datasetType.equalsIgnoreCase("Share")) {
                        logger.debug("share type encountered, lets add share now : {}", notificationEvent.getEventTarget());
                        addShareCloneEntry(notificationEvent.getEventTarget());
                    } else if (datasetType.equalsIgnoreCase("Volume")) {
                        logger.debug("volume type encountered, lets add volume now : {}", notificationEvent.getEventTarget());                      
                        addLUNCloneEntry(notificationEvent.getEventTarget());                        
                    } else {
                        logger.debug("unknown dataset type encountered: {}", datasetType);
                    }
                }
                break;
            case SNAPSHOT_ROLLBACK_FAILED:
                notifications.snapshotRollbackFailed(vbs);
                break;
            case SNAPSHOT_ROLLBACK_COMPLETED:
                notifications.snapshotRollbackCompleted(vbs);
                break;
            default:
                logger.error("default : "+notificationEvent.getEventCategory().getEventCategoryName()+
                    " : "+notificationEvent.getEventDescription());
                break;
        }
        return RECONFIG_TYPE.NONE;
    }

    /**
     * Handles volume traps. Creation, modification and deletion change LUN rows, and creation and
     * deletion also rewrite the parent project row. Offline and online events are trap only.
     */
    private RECONFIG_TYPE processVolumeEvent(final VolumeEventIF notificationEvent, final VariableBinding[] vbs) {
        RECONFIG_TYPE reconfigType = RECONFIG_TYPE.NONE;
        VolumeEventTypeIF eventType = (VolumeEventTypeIF)notificationEvent.getEventType();
        Volume volume = null;
        Project project = null;
        String projectPath = "";
        String index = "";
        switch (eventType) {
            case VOLUME_CREATED_SUCCESSFULLY:
            case VOLUME_CREATED_WITH_NON_OPTIMAL_BLOCK_SIZE:
                if ( VolumeEventTypeIF.VOLUME_CREATED_SUCCESSFULLY == eventType ) {
                    notifications.volumeCreatedSuccessfully(vbs);
                } else {
                    notifications.volumeCreatedWithNonOptimalBlockSize(vbs);
                }

                reconfigType = RECONFIG_TYPE.ADD;
                // The LUN mapping is created before the volume is read, the same order as the
                // share path.
                index = snmpAccessService.snmpPoolDbService.addSNMPEntry(notificationEvent.getEventTarget(), "LUN", "");
                //find the corresponding volume & project
                volume = (Volume)snmpAccessService.subProjectService.getSubProject(notificationEvent.getEventTarget());
                project = getProjectFromProjectMap(volume.getProjectZfsPath());

                datasetTable.addLunEntry(project, volume, index);
                //update the project entry as well
                index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("PROJECT", project.getZfsDataSetName());
                datasetTable.updateProjectEntry(project, index);
                break;
            case VOLUME_OFFLINE:
                notifications.volumeOffline(vbs);
                reconfigType = RECONFIG_TYPE.NONE;
                break;
            case VOLUME_ONLINE:
                notifications.volumeOnline(vbs);
                reconfigType = RECONFIG_TYPE.NONE;
                break;
            case VOLUME_MODIFIED:
                notifications.volumeModifyCompleted(vbs);
                index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("LUN", notificationEvent.getEventTarget());
                volume = (Volume)snmpAccessService.subProjectService.getSubProject(notificationEvent.getEventTarget());
                project = getProjectFromProjectMap(volume.getProjectZfsPath());

                datasetTable.updateLunEntry(project, volume, index);
                break;
            case VOLUME_DELETE_COMPLETED:
                notifications.volumeDeleteCompleted(vbs);
                reconfigType = RECONFIG_TYPE.DELETE;
                datasetTable.removeLunEntry(notificationEvent.getEventTarget());
                //update the project entry as well
                projectPath = notificationEvent.getEventTarget();
                projectPath = projectPath.substring(0, projectPath.lastIndexOf("/"));
                project = getProjectFromProjectMap(projectPath);
                // Here the cached project is checked for null. A missing project skips the project
                // row update and logs at debug level.
                if (null != project) {
                    datasetTable.updateProjectEntry(project,
                        snmpAccessService.snmpPoolDbService.getSNMPMapIndex("PROJECT", project.getZfsDataSetName()));
                } else {
                    logger.debug("error, could not locate project for lun {} with path {}", notificationEvent.getEventTarget(), projectPath);
                }
                break;
            case VOLUME_DELETE_FAILED:
                notifications.volumeDeleteFailed(vbs);
                break;
            case VOLUME_EXCEED_THRESHOLD_WARNING:
            case VOLUME_EXCEED_THRESHOLD_CRITICAL_WARNING:
                notifications.volumeExceedsThresholdWarning(vbs);
                break;
            case VOLUME_QUOTA_FINISHED:
                notifications.volumeQuotaFinished(vbs);
                break;
            default:
                logger.error("default : "+notificationEvent.getEventCategory().getEventCategoryName()+
                    " : "+notificationEvent.getEventDescription());
                break;
        }
        return reconfigType;
    }


    /**
     * Trap only: folder events never change a table and always return NONE.
     */
    private RECONFIG_TYPE processFolderEvent(final IEventIF notificationEvent, final VariableBinding[] vbs) {
        FolderEventTypeIF eventType = (FolderEventTypeIF)notificationEvent.getEventType();
        switch (eventType) {
            case FOLDER_DELETED:
                notifications.deleteFolderCompleted(vbs);
                break;
            case FOLDER_DELETION_FAILED:
                notifications.deleteFolderFailed(vbs);
                break;
            default:
                logger.error("default : "+notificationEvent.getEventCategory().getEventCategoryName()+
                    " : "+notificationEvent.getEventDescription());
                break;
        }

        return RECONFIG_TYPE.NONE;
    }

    /**
     * Status changes update disk rows in place and return MODIFY. DISK_ERROR rebuilds all disk
     * entries and returns ADD, which the peer's renderSNMPTable also answers with a rebuild. Slow
     * IO sends a trap only.
     */
    private RECONFIG_TYPE processDiskEvent(final DiskEventIF notificationEvent, final VariableBinding[] vbs) {
        RECONFIG_TYPE reconfigType = RECONFIG_TYPE.NONE;
        DiskEventTypeIF eventType = (DiskEventTypeIF)notificationEvent.getEventType();

        switch (eventType) {
            case DISK_IS_ONLINE:
                notifications.diskIsOnline(vbs);
                reconfigType = RECONFIG_TYPE.MODIFY;
                diskTable.updateDiskEntries();
                break;
            case DISK_GONE_OFFLINE:
                notifications.diskGoneOffline(vbs);
                reconfigType = RECONFIG_TYPE.MODIFY;
                diskTable.updateDiskEntries();
                break;
            case SPARE_DISK_REPLACED:
                notifications.spareDiskReplaced(vbs);
                reconfigType = RECONFIG_TYPE.MODIFY;
                diskTable.updateDiskEntries();
                break;
            case DISK_ERROR:
                notifications.diskError(vbs);
                reconfigType = RECONFIG_TYPE.ADD;
                // A full rebuild rather than an in-place update, so rows for disks no longer
                // reported can drop out and new ones appear.
                diskTable.createDiskEntries();
                break;
            case DISK_SLOW_IO:
                notifications.diskSlowIo(vbs);
                break;
            case POOL_DISK_REPLACED:
                notifications.poolDiskReplaced(vbs);
                reconfigType = RECONFIG_TYPE.MODIFY;
                diskTable.updateDiskEntries();
                break;
            default:
                logger.error("default : "+notificationEvent.getEventCategory().getEventCategoryName()+
                    " : "+notificationEvent.getEventDescription());
                break;
        }
        return reconfigType;
    }

    /**
     * Trap only: replication events leave every table unchanged and return NONE.
     */
    private RECONFIG_TYPE processReplicationEvent(final IEventIF notificationEvent, final VariableBinding[] vbs) {
        ReplicationEventTypeIF eventType = (ReplicationEventTypeIF)notificationEvent.getEventType();

        switch (eventType) {
            case REPLICATION_TARGET_DELETED:
                notifications.replicationTargetDeleted(vbs);
                break;
            case REPLICATION_COMPLETE:
                notifications.replicationComplete(vbs);
                break;
            case REPLICATION_ABORTED:
                notifications.replicationAborted(vbs);
                break;
            case REPLICATION_ABANDONED:
                notifications.replicationAbandoned(vbs);
                break;
            case REPLICATION_RESUMED:
                notifications.replicationResumed(vbs);
                break;
            case REPLICATION_STARTED:
                notifications.replicationStarted(vbs);
                break;
            case REPLICATION_FAILED:
                notifications.replicationFailed(vbs);
                break;
            case REPLICATION_SOURCE_REGISTERED:
                notifications.replicationSourceRegistered(vbs);
                break;
            case REPLICATION_PAUSED:
                notifications.replicationPaused(vbs);
                break;
            default:
                logger.error("default : "+notificationEvent.getEventCategory().getEventCategoryName()+
                    " : "+notificationEvent.getEventDescription());
                break;
        }
        return RECONFIG_TYPE.NONE;
    }

    /**
     * Trap only: one trap method per upgrade event type, and NONE for all of them.
     */
    private RECONFIG_TYPE processUpgradeEvent(final IEventIF notificationEvent, final VariableBinding[] vbs) {
        UpgradeEventTypeIF eventType = (UpgradeEventTypeIF)notificationEvent.getEventType();

        switch (eventType) {
            case INTELLI_FLASH_UPGRADE_STARTED:
                notifications.intelliFlashUpgradeStarted(vbs);
                break;
            case INTELLI_FLASH_UPGRADE_COMPLETED:
                notifications.intelliFlashUpgradeCompleted(vbs);
                break;
            case INTELLI_FLASH_UPGRADE_FAILED:
                notifications.intelliFlashUpgradeFailed(vbs);
                break;
            case INTELLI_FLASH_UPGRADE_TIMEOUT:
                notifications.intelliFlashUpgradeTimeout(vbs);
                break;
            case INTELLI_FLASH_UPGRADE_DOWNLOAD_STARTED:
                notifications.intelliFlashUpgradeDownloadStarted(vbs);
                break;
            case INTELLI_FLASH_UPGRADE_DOWNLOAD_COMPLETED:
                notifications.intelliFlashUpgradeDownloadCompleted(vbs);
                break;
            case INTELLI_FLASH_UPGRADE_DOWNLOAD_FAILED:
                notifications.intelliFlashUpgradeDownloadFailed(vbs);
                break;
            case TDPS_UPGRADE_COMPLETED:
                notifications.tdpsUpgradeCompleted(vbs);
                break;
            case TDPS_UPGRADE_FAILED:
                notifications.tdpsUpgradeFailed(vbs);
                break;
            case TDPS_UPGRADE_TIMEOUT:
                notifications.tdpsUpgradeTimeout(vbs);
                break;
            case TDPS_UPGRADE_DOWNLOAD_STARTED:
                notifications.tdpsUpgradeDownloadStarted(vbs);
                break;
            case TDPS_UPGRADE_DOWNLOAD_COMPLETED:
                notifications.tdpsUpgradeDownloadCompleted(vbs);
                break;
            case TDPS_UPGRADE_DOWNLOAD_FAILED:
                notifications.tdpsUpgradeDownloadFailed(vbs);
                break;
            case MANUALLY_UPLOADED_UPGRADE_FILES_PROCESSING_FAILED:
                notifications.intelliFlashUpgradeCantProcessFilesManually(vbs);
                break;
            case WEBDOCS_UPGRADE_DOWNLOAD_STARTED:
                notifications.webdocsUpgradeDownloadStarted(vbs);
                break;
            case WEBDOCS_UPGRADE_DOWNLOAD_COMPLETED:
                notifications.webdocsUpgradeDownloadCompleted(vbs);
                break;
            case WEBDOCS_UPGRADE_DOWNLOAD_FAILED:
                notifications.webdocsUpgradeDownloadFailed(vbs);
                break;   
            case WEBDOCS_UPGRADE_COMPLETED:
                notifications.webdocsUpgradeCompleted(vbs);
                break;   
            case WEBDOCS_UPGRADE_FAILED:
                notifications.webdocsUpgradeFailed(vbs);
                break;   
            default:
                logger.error("default : "+notificationEvent.getEventCategory().getEventCategoryName()+
                    " : "+notificationEvent.getEventDescription());
                break;
        }
        return RECONFIG_TYPE.NONE;
    }

    /**
     * Trap only. The caller tags these events with the DISK table type, but because this returns
     * NONE no peer render follows.
     */
    private RECONFIG_TYPE processFMEvent(final IEventIF notificationEvent, final VariableBinding[] vbs) {
        FMEventTypeIF eventType = (FMEventTypeIF)notificationEvent.getEventType();

        switch (eventType) {
            case MEMORY_FAILURE:
                notifications.memoryFailure(vbs);
                break;
            case SENSOR_FAILURE_EVENT:
                notifications.sensorFailureEvent(vbs);
                break;
            case UNKNOWN_SENSOR_EVENT:
                notifications.unknownSensorEvent(vbs);
                break;
            default:
                logger.error("default : "+notificationEvent.getEventCategory().getEventCategoryName()+
                    " : "+notificationEvent.getEventDescription());
                break;
        }
        return RECONFIG_TYPE.NONE;
    }


    /**
     * Picks the table for the peer call and must agree with processFCEvent, which returns a change
     * kind only for these same two types. Other types get NONE here and NONE there, so no peer
     * call is made.
     */
    private TABLE_TYPE getFCEventTableType(final FCEventIF notificationEvent) {
        TABLE_TYPE tableType = TABLE_TYPE.NONE;
        FCEventTypeIF eventType = (FCEventTypeIF)notificationEvent.getEventType();

        switch (eventType) {
            case FC_INITIATOR_CREATE_COMPLETED:
                tableType = TABLE_TYPE.FC_INITIATOR;
                break;
            case FC_TARGET_RESET_HBA_PORT_COMPLETED:
                tableType = TABLE_TYPE.FC_TARGET;
                break;
            default:
                tableType = TABLE_TYPE.NONE;
                break;
        }

        return tableType;
    }

    private RECONFIG_TYPE processFCEvent(final FCEventIF notificationEvent, final VariableBinding[] vbs) {
        RECONFIG_TYPE reconfigType = RECONFIG_TYPE.NONE;
        FCEventTypeIF eventType = (FCEventTypeIF)notificationEvent.getEventType();

        switch (eventType) {
            case FC_INITIATOR_CREATE_COMPLETED:
                notifications.fcInitiatorCreateCompleted(vbs);
                // Adds the initiator row with an empty index. The peer's renderSNMPTable instead
                // looks the index up by initiator name and throws if it is missing.
                FcRemoteHbaPort hbaPort = sanTable.findFcRemoteHbaPort(notificationEvent.getEventTarget());
                sanTable.addFcInitiatorEntry(hbaPort, "");

                reconfigType = RECONFIG_TYPE.ADD;
                break;
            case FC_TARGET_RESET_HBA_PORT_COMPLETED:
                notifications.fcTargetResetHbaPortCompleted(vbs);
                sanTable.updateFcTargetEntry(notificationEvent.getEventTarget());

                reconfigType = RECONFIG_TYPE.MODIFY;
                break;
            case FC_INITIATOR_CREATE_FAILED:
                notifications.fcInitiatorCreateFailed(vbs);
                break;
            case FC_TARGET_RESET_HBA_PORT_FAILED:
                notifications.fcTargetResetHbaPortFailed(vbs);
                break;
            default:
                logger.error("default : "+notificationEvent.getEventCategory().getEventCategoryName()+
                    " : "+notificationEvent.getEventDescription());
                break;
        }
        return reconfigType;
    }

    /**
     * Port status events: both online and offline update the FC target row named by the event and
     * return MODIFY. The caller pairs them with FC_TARGET.
     */
    private RECONFIG_TYPE processFCFMEvent(final FCFMEventIF notificationEvent, final VariableBinding[] vbs) {
        RECONFIG_TYPE reconfigType = RECONFIG_TYPE.NONE;
        FCFMEventTypeIF eventType = (FCFMEventTypeIF)notificationEvent.getEventType();

        switch (eventType) {
            case FC_PORT_OFFLINE:
                notifications.fcPortOffline(vbs);
                reconfigType = RECONFIG_TYPE.MODIFY;
                sanTable.updateFcTargetEntry(notificationEvent.getEventTarget());
                break;
            case FC_PORT_ONLINE:
                notifications.fcPortOnline(vbs);
                reconfigType = RECONFIG_TYPE.MODIFY;
                sanTable.updateFcTargetEntry(notificationEvent.getEventTarget());
                break;
            default:
                logger.error("default : "+notificationEvent.getEventCategory().getEventCategoryName()+
                    " : "+notificationEvent.getEventDescription());
                break;
        }
        return reconfigType;
    }

    /**
     * Maps the six iSCSI create, delete and modify types to their table. Any other type gets NONE,
     * matching the NONE change kind that processISCSIEvent returns for it.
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

    private RECONFIG_TYPE processISCSIEvent(ISCSIEventIF notificationEvent,
                                            VariableBinding vbs[]) {
        RECONFIG_TYPE reconfigType = RECONFIG_TYPE.NONE;
        ISCSIEventTypeIF eventType = (ISCSIEventTypeIF)notificationEvent.getEventType();
        switch(eventType) {
            // Initiator and target creation both add a row with an empty index, while the peer
            // path looks up and checks the stored index.
            case ISCSI_INITIATOR_CREATE_COMPLETED: {
                notifications.iscsiInitiatorCreateCompleted(vbs);
                IscsiInitiator iscsiInitiator =
                    snmpAccessService.iscsiService.getIscsiInitiator(notificationEvent.getEventTarget());
                sanTable.addIscsiInitiatorEntry(iscsiInitiator, "");
                reconfigType = RECONFIG_TYPE.ADD;
            }
                break;
            case ISCSI_INITIATOR_DELETE_COMPLETED:
                notifications.iscsiInitiatorDeleteCompleted(vbs);
                reconfigType = RECONFIG_TYPE.DELETE;
                sanTable.removeIscsiInitiatorEntry(notificationEvent.getEventTarget());
                break;
            case ISCSI_INITIATOR_MODIFIED:
                notifications.iscsiInitiatorModifyCompleted(vbs);
                reconfigType = RECONFIG_TYPE.MODIFY;
                sanTable.updateIscsiInitiatorEntry(notificationEvent.getEventTarget());
                break;
            case ISCSI_TARGET_CREATE_COMPLETED: {
                notifications.iscsiTargetCreateCompleted(vbs);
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
            default:
                logger.error("default : " +
                             notificationEvent.getEventCategory().getEventCategoryName() + " : " +
                             notificationEvent.getEventDescription());
                break;
        }
        return reconfigType;
    }

    /**
     * The change kind follows the event type, but the refresh after the switch runs for every
     * event, unknown types included.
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
        // Every target group event ends with all iSCSI and FC target rows rewritten.
        sanTable.updateAllIscsiTargetEntries();
        sanTable.updateAllFcTargetEntries();
        return reconfigType;
    }

    /**
     * Counterpart of processTargetGroupEvent for initiators: the change kind follows the event
     * type and the refresh below always runs.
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
        // Every host group event ends with all iSCSI and FC initiator rows rewritten.
        sanTable.updateAllIscsiInitiatorEntries();
        sanTable.updateAllFcInitiatorEntries();
        return reconfigType;
    }

    /**
     * Auto support events send no trap and change nothing.
     */
    private RECONFIG_TYPE processAutoSupportEvent(IEventIF notificationEvent,
                                                  VariableBinding vbs[]) {
        return RECONFIG_TYPE.NONE;
    }

    /**
     * Trap only for system-wide events; always returns NONE.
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
     * Trap only. The caller stores the NONE result, so peer node events never cause a peer render.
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
     * Takeover and takeback send a trap and update the HA resource rows. Resource add and delete
     * change rows and refresh interface groups but send no trap.
     */
    private RECONFIG_TYPE processHAEvent(IEventIF notificationEvent,
                                         VariableBinding vbs[]) {
        HAEventTypeIF eventType = (HAEventTypeIF)notificationEvent.getEventType();
        RECONFIG_TYPE reconfigType = RECONFIG_TYPE.NONE;
        switch (eventType) {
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
            case HA_RESOURCE_ADDED:
                reconfigType = RECONFIG_TYPE.ADD;
                haResourceTable.addHaResourceEntry(notificationEvent.getEventTarget());
                // Interface-group rows are refreshed after a resource is added or removed.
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
     * Trap only, for SMB and NetBIOS socket failures.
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
     * Trap only. fillIPMINotificationInformation has already filled the bindings, with eight or
     * eleven slots according to the type.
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
     * Starts at MODIFY, so every known type except aggregate create and delete reports MODIFY;
     * only unknown types reset it to NONE. getNetworkTableType then picks the matching table for
     * the peer call.
     */
    private RECONFIG_TYPE processNetworkEvent(NetworkEventIF notificationEvent,
                                              VariableBinding vbs[]) {
        NetworkEventTypeIF eventType = (NetworkEventTypeIF)notificationEvent.getEventType();
        RECONFIG_TYPE reconfigType = RECONFIG_TYPE.MODIFY;
        switch(eventType) {
            case NETWORK_LINK_UP:
                notifications.networkInterfaceUp(vbs);
                networkTable.updateNicEntries();
                break;
            case NETWORK_LINK_DOWN:
                notifications.networkInterfaceDown(vbs);
                networkTable.updateNicEntries();
                break;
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
            case NETWORK_LINK_AGGREGATE_CREATED:
                notifications.networkLinkAggregateCreated(vbs);
                // Aggregate rows are added or removed by name; renderSNMPTable does the same for
                // ADD and DELETE on the peer.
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
     * Must list the same event types as processNetworkEvent, so the peer updates the table this
     * side changed. Unknown types keep NIC, but processNetworkEvent returns NONE for them, so no
     * peer call is made.
     */
    private TABLE_TYPE getNetworkTableType(NetworkEventIF notificationEvent) {
        NetworkEventTypeIF eventType = (NetworkEventTypeIF)notificationEvent.getEventType();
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
     * Trap only, for start and stop results of the SNMP and SMI-S services.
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
	
	/**
	 * Trap only; ACL migration events never change a table.
	 */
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

		return RECONFIG_TYPE.NONE;
	}

	/**
	 * Returns MODIFY for every event, unknown types included. On HA systems the peer is therefore
	 * always called with VMWARE, which its renderSNMPTable only logs.
	 */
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

		return RECONFIG_TYPE.MODIFY;
	}
	
	/**
	 * Trap only: one trap method per NVDIMM failure type.
	 */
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

		return RECONFIG_TYPE.NONE;
	}
	
	/**
	 * Entry point for every event. It builds the variable bindings, dispatches by originator to a
	 * handler that sends the trap and updates tables, then mirrors any table change to the peer.
	 * The table type comes from the originator or from a per-event helper, and the change kind
	 * from the handler. Exceptions are caught at two levels, so a peer failure is logged without
	 * hiding that the local work ran.
	 */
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

			// Non-IPMI events use the six-slot layout. IPMI events use eight slots, or eleven for
			// the five threshold-style types that carry reading, threshold and unit values.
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


			// Dispatch is by originator, and each handler casts the event to its own interface. A
			// mismatched event throws ClassCastException, which the outer catch logs, and no peer
			// call is made.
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

			// The handler runs before the table type is chosen; both read the same event type.
			case NETWORK:
				reconfigType = processNetworkEvent((NetworkEventIF)notificationEvent, vbs);
				tableType = getNetworkTableType((NetworkEventIF)notificationEvent);
				break;

			// Snapshot, folder, replication, upgrade and the later trap-only branches ignore the
			// handler's result, leaving NONE, so no peer call follows. Clone rows reach the peer
			// through the clone helpers.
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
			
			// FM events are tagged DISK, but processFMEvent returns NONE, so the tag is never
			// sent.
			case FAULT_MANAGEMENT:
				tableType = TABLE_TYPE.DISK;
				reconfigType = processFMEvent(notificationEvent, vbs);
				break;
				
			case FC:
				// Port-status events are told apart by category and always go to the FC target
				// table. Other FC events get their table from getFCEventTableType.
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

			// The peer handler's NONE is stored, so no peer call follows.
			case PEER:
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

			try 
			{
				// The peer is told only about real changes and only when HA is supported. It
				// receives the table type, the change kind and the event target as the name to
				// look up. A peer failure is logged separately and does not undo local changes.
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
			logger.error("Failed while processing snmp notification : ", ex);
		}

	}
	
	/**
	 * Builds a six-slot trap in the same slot order as fillNotificationInformation, with fixed
	 * texts, the agent version and an empty event code. It sends the trap through testNotification
	 * without touching any table.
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
		vbs[0]=new VariableBinding(new OID(SelsarioSnmpAgentNotifications.oidTrapVarNotificationDescription), description);
		vbs[1]= new VariableBinding(new OID(SelsarioSnmpAgentNotifications.oidTrapVarNotificationTime),time);
		vbs[2] = new VariableBinding(new OID(SelsarioSnmpAgentNotifications.oidTrapVarNotificationSeverity),severity);
		vbs[3] = new VariableBinding(new OID(SelsarioSnmpAgentNotifications.oidTrapVarNotificationComponentName),component);
		vbs[4] = new VariableBinding(new OID(SelsarioSnmpAgentNotifications.oidTrapVarNotificationTargetEntityName),target);
		vbs[5] = new VariableBinding(new OID(SelsarioSnmpAgentNotifications.oidTrapVarNotificationEventCode),code);
		notifications.testNotification(vbs);
	}
	
	/**
	 * Same six-slot layout with fixed service texts and a fixed event code, sent as the
	 * service-stopped trap. It needs no event object.
	 */
	public void sendSNMPServiceStopNotitifcation(){

		VariableBinding vbs[] = new VariableBinding[6];


		Date timeOfEvent = new Date(System.currentTimeMillis());
		OctetString time = new OctetString(dateFormat.format(timeOfEvent) == null ? "" : dateFormat.format(timeOfEvent));//time
		OctetString description = new OctetString("SNMP Service stopped successfully");//description
		OctetString severity =new OctetString("INFO");//severity
		OctetString component = new OctetString("SNMP Service");//component
		OctetString target = new OctetString("SNMP Service");//target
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
	 * Same steps as createSNMPTableEntries: the database map rows and dataset DB entries are
	 * wiped, the in-memory rows are cleared, and a population run is scheduled.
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
	 * Lighter reset: only the in-memory rows are cleared and the database map rows stay, then
	 * population is scheduled.
	 */
	public void resyncAllEntries()
	{
		deleteTableEntries(TABLE_TYPE.ALL);
		//run async job to recreate table entries
		createTableEntriesAsync();
	}

	/**
	 * Rebuilds the four dataset tables. It clears the pool, project, volume and share rows, has
	 * the dataset helper create pool entries, then rebuilds the project cache from the current HA
	 * pools.
	 */
	public void syncPoolEntries()
	{
		logger.debug("syncPoolEntries: entry");
		// deleteTableEntries already catches its own exceptions, so this catch only covers errors
		// outside those calls.
		try{
			deleteTableEntries(TABLE_TYPE.POOL);
			deleteTableEntries(TABLE_TYPE.PROJECT);
			deleteTableEntries(TABLE_TYPE.VOL);
			deleteTableEntries(TABLE_TYPE.SHARE);
		}catch(Exception ex){
			logger.error("Error while deleting pool dataset objects", ex);
		}

		// Runs even if the deletes above failed.
		datasetTable.createPoolEntries();

		// Create project map from updated pool 
		createProjectMap();
		logger.debug("syncPoolEntries: exit");
	}

	/**
	 * Hands each database map DAO to the table helper that uses it. Each line calls a method on a
	 * helper, so the constructor must have built the tables first. It must also run before
	 * removeAllSnmpDbEntries, which locks on these DAOs.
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
	 * Calls deleteAll on each map DAO while holding that DAO's monitor, so it waits for other code
	 * that locks the same DAO object. A null DAO makes the synchronized statement throw
	 * NullPointerException and stops the remaining deletes. createSNMPTableEntries and
	 * recreateAllEntries then stop before clearing rows.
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
	 * Asks ccrService to sync fourteen named tables in a fixed order, one call each. Only
	 * createTableEntries calls it, and only when syncTables is true. A failing call throws out of
	 * createTableEntries' try, skipping the rest and the timestamp update.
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

	/**
	 * Set from systemInfoService in the constructor. In the population task it decides which
	 * controller keeps its busy state on the first pass.
	 */
	public boolean isControllerA() {
		return isControllerA;
	}

	public void setControllerA(boolean isControllerA) {
		this.isControllerA = isControllerA;
	}

	/**
	 * Synchronized on the agent, the same lock that the table methods hold, so a long
	 * renderSNMPTable or deleteTableEntries delays reads of the state.
	 */
	public synchronized int getAgentState() {
		return agentState;
	}

	/**
	 * Private: only the constructor and the population task change the state.
	 */
	private synchronized void setAgentState(int newAgentState) {
		this.agentState = newAgentState;
	}

}
