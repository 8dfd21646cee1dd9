package com.selsario.skywalk.snmp.agent;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.snmp.service.SNMPAccessService;
import com.selsario.skywalk.upgrade.Version;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.agent.MOGroup;
import org.snmp4j.agent.NotificationOriginator;
import org.snmp4j.agent.mo.DefaultMOFactory;
import org.snmp4j.agent.mo.MOFactory;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UnsignedInteger32;

/**
 * Groups the array's scalars, tables and notification objects into one MOGroup, so they can be
 * registered with an agent server under a single context.
 */
public class SelsarioSnmpAgent implements MOGroup
{
    /**
     * Agent version reported through the snmpAgentVersion scalar at 1.1.12.
     */
    public static final Version version = new Version("2.0.0.1");

    private SNMPAccessService snmpAccessService;
    
    private SelsarioSnmpAgentScalars scalars;
    private SelsarioSnmpAgentNotifications notifications;
    private NotificationOriginator notificationOriginator;
    
    /**
     * SNMP context that the managed objects are registered under.
     */
    private OctetString context;

    Logger logger = LoggerFactory.getLogger(SelsarioSnmpAgent.class);
    
    private SnmpDiskTable diskTable;
    private SnmpDatasetTables datasetTable;
    private SnmpNetworkTables networkTable;
    private SnmpSanTables sanTable;
    private SnmpVmTables vmTable;
    private SnmpHAResourceTable haResourceTable;
    
    /**
     * Stays false until set, so by default this instance treats itself as not controller A.
     */
    private boolean isControllerA = false;
    /**
     * Zero until a configuration update time is stored.
     */
    long lastConfigUpdateTime = 0;
    
    private ExecutorService taskExecutor;
    
    /**
     * SimpleDateFormat keeps mutable state, so callers sharing this one instance must not format
     * at the same time. The pattern is day, month, two-digit year, hour (00-23), minute and
     * second, all joined by colons with no spaces.
     */
    private DateFormat dateFormat = new SimpleDateFormat("dd:MM:yy:HH:mm:ss");

    /**
     * Divides by 1,000,000 in double arithmetic, so nothing is truncated: 2,500,000 gives 2.5 and
     * 999 gives 0.000999. A null argument throws NullPointerException when it is unboxed.
     */
    protected Double latencyToMsec(Double latency) {
        return latency / 1000000;
    }

    /**
     * Upper bound on a single wait.
     */
    public static final int MAX_WAIT_TIME = 3000;
    
    /**
     * Agent lifecycle values stored in agentState: 0 means created, 10 means table creation has
     * started, and 20 means it has finished.
     */
    public static final int AGENT_CREATED = 0;
    public static final int AGENT_TABLE_CREATION_IN_PROGRESS = 10;
    public static final int AGENT_TABLE_CREATION_DONE = 20;
    
    /**
     * Kinds of tables the agent can rebuild. ALL selects every kind at once and NONE selects none
     * of them, so neither one names a real table.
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
     */
    public enum RECONFIG_TYPE {ADD, DELETE, MODIFY, NONE};
    
    /**
     * Starts at AGENT_CREATED. The state constants only increase as table creation proceeds: 0,
     * then 10, then 20.
     */
    private int agentState = AGENT_CREATED;
            
    /**
     * Module and name of the textual convention applied to string scalars. DisplayString limits a
     * value to printable ASCII of at most 255 characters.
     */
    private final static String TC_MODULE_SNMPV2_TC = "SNMPv2-TC";
    private final static String TC_DISPLAYSTRING = "DisplayString";
    
    /**
     * Projects keyed by a string. HashMap is not synchronized, so concurrent writers must
     * coordinate among themselves.
     */
    private Map<String, Project> gProjectMap = new HashMap<String, Project>();

    /**
     * Process-wide factory shared with every other user of DefaultMOFactory, so any change to it
     * affects them too.
     */
    private final MOFactory moFactory = DefaultMOFactory.getInstance();
	
	/**
	 * Enterprise root for every OID below. Subtree 1.1 holds array and controller identity, 1.2
	 * holds performance figures, 1.3 and 1.4 hold the disk and pool counts, and 2.1.1 holds the
	 * objects sent with notifications.
	 */
	public static final OID oidSelsarioMib = new OID(
			        new int[] { 1, 3, 6, 1, 4, 1, 43906 });
	
	/**
	 * Each scalar OID ends in .0, the SNMP instance suffix for a scalar. Agent and manager must
	 * agree on these numbers, so an existing arc must never be renumbered or reused.
	 */
	public static final OID oidArrayHostName = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 1, 1, 0 });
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
	public static final OID oidDiskCount = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 3, 1, 0 });
	public static final OID oidPoolCount = new OID(
								new int[] { 1, 3, 6, 1, 4, 1, 43906, 1, 4, 1, 0 });
    
	// Notification MIB
	public final static OID oidNotificationDescription = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 1, 1, 0 });
	/**
	 * These objects under 2.1.1 are sent as variable bindings with a notification. Their last arc
	 * before .0 runs from 1 to 12 with no gaps.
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

    private MOScalar<OctetString> arrayHostName;
    /**
     * Address scalars use IpAddress, so each value must be a four-byte IPv4 address rather than
     * text.
     */
    private MOScalar<IpAddress> arrayManagementIP;
    private MOScalar<OctetString> arrayHardwareModel;
    private MOScalar<OctetString> arraySoftwareVersion;
    private MOScalar<OctetString> arrayGUID;
    private MOScalar<OctetString> controllerAName;
    private MOScalar<IpAddress> controllerAIPAddr;
    /**
     * Uptime is held as an OctetString rather than TimeTicks, so managers receive it as text.
     */
    private MOScalar<OctetString> controllerAUptime;
    private MOScalar<OctetString> controllerBName;
    private MOScalar<IpAddress> controllerBIPAddr;
    private MOScalar<OctetString> controllerBUptime;
    private MOScalar<OctetString> snmpAgentVersion;

    /**
     * UnsignedInteger32 holds 0 to 4294967295. Counters and rates placed in these scalars must fit
     * that range, and negative values cannot be carried.
     */
    private MOScalar<UnsignedInteger32> cpuTotalUsage;
    private MOScalar<UnsignedInteger32> cpuSystemCalls;
    /**
     * One scalar per OID above. The field order follows the arc order of subtree 1.2.
     */
    private MOScalar<UnsignedInteger32> cpuInterrupts;
    private MOScalar<UnsignedInteger32> cacheTotalWriteMbps;
    private MOScalar<UnsignedInteger32> cacheTotalReadMbps;
    private MOScalar<UnsignedInteger32> cacheTotalWriteIops;
    private MOScalar<UnsignedInteger32> cacheTotalReadIops;
    private MOScalar<UnsignedInteger32> cacheRAMReads;
    private MOScalar<UnsignedInteger32> cacheSSDReads;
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
    private MOScalar<UnsignedInteger32> poolTotalWriteMbps;
    private MOScalar<UnsignedInteger32> poolTotalReadMbps;
    private MOScalar<UnsignedInteger32> poolTotalWriteIops;
    private MOScalar<UnsignedInteger32> poolTotalReadIops;
    private MOScalar<UnsignedInteger32> poolAvgWriteLatency;
    private MOScalar<UnsignedInteger32> poolAvgReadLatency;
    private MOScalar<UnsignedInteger32> cifsTotalWriteMBps;
    private MOScalar<UnsignedInteger32> cifsTotalReadMBps;
    private MOScalar<UnsignedInteger32> cifsTotalWriteIops;
    private MOScalar<UnsignedInteger32> cifsTotalReadIops;
    private MOScalar<UnsignedInteger32> cifsAvgWriteLatency;
    private MOScalar<UnsignedInteger32> cifsAvgReadLatency;
    private MOScalar<UnsignedInteger32> nfsTotalWriteMBps;
    private MOScalar<UnsignedInteger32> nfsTotalReadMBps;
    private MOScalar<UnsignedInteger32> nfsTotalWriteIops;
    private MOScalar<UnsignedInteger32> nfsTotalReadIops;
    private MOScalar<UnsignedInteger32> nfsAvgWriteLatency;
    private MOScalar<UnsignedInteger32> nfsAvgReadLatency;
    private MOScalar<UnsignedInteger32> iscsiTotalWriteMBps;
    private MOScalar<UnsignedInteger32> iscsiTotalReadMBps;
    private MOScalar<UnsignedInteger32> iscsiWriteIops;
    private MOScalar<UnsignedInteger32> iscsiTotalReadIops;
    private MOScalar<UnsignedInteger32> iscsiAvgWriteLatency;
    private MOScalar<UnsignedInteger32> iscsiAvgReadLatency;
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

}
