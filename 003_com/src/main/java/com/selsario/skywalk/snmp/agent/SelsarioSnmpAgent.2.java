package com.selsario.skywalk.snmp.agent;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.snmp.service.SNMPAccessService;
import com.selsario.skywalk.upgrade.Version;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.agent.MOGroup;
import org.snmp4j.agent.NotificationOriginator;
import org.snmp4j.agent.mo.DefaultMOFactory;
import org.snmp4j.agent.mo.MOFactory;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UnsignedInteger32;

public class SelsarioSnmpAgent implements MOGroup {
    /**
     * Static and shared by all instances; createMOScalars copies its string form into the
     * snmpAgentVersion scalar once, so changing this value changes what managers read.
     */
    public static final Version version = new Version("2.0.0.1");

    /*************************** General Private Members *******************************/
    private SNMPAccessService snmpAccessService;
    /**
     * Outer instance for every scalar created in createMOScalars; it must be non-null before that
     * method runs.
     */
    private SelsarioSnmpAgentScalars scalars;
    private SelsarioSnmpAgentNotifications notifications;
    private NotificationOriginator notificationOriginator;
    private OctetString context;
    /**
     * One logger per agent instance, not static, so it is created with each new agent.
     */
    Logger logger = LoggerFactory.getLogger(SelsarioSnmpAgent.class);

    /************************************* SNMP Tables ***********************************/
    private SnmpDiskTable diskTable;

    private boolean isControllerA = false;

    private ExecutorService taskExecutor;

    /******************************** OID Definitions ************************************/

    private final MOFactory moFactory = DefaultMOFactory.getInstance();
    /**
     * All OIDs sit under the private enterprises arc 1.3.6.1.4.1, and the trailing 0 is the scalar
     * instance suffix. Managers address values by these exact arcs, so an existing arc must not be
     * renumbered or reused for a different object.
     */
    public static final OID oidArrayHostName = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 1, 1, 0});
    public static final OID oidArrayManagementIP = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 1, 2, 0});
    public static final OID oidArrayHardwareModel = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 1, 3, 0});
    public static final OID oidArraySoftwareVersion = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 1, 4, 0});
    public static final OID oidArrayGUID = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 1, 5, 0});
    public static final OID oidControllerAName = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 1, 6, 0});
    public static final OID oidControllerAIPAddr = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 1, 7, 0});
    public static final OID oidControllerAUptime = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 1, 8, 0});
    public static final OID oidControllerBName = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 1, 9, 0});
    public static final OID oidControllerBIPAddr = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 1, 10, 0});
    public static final OID oidControllerBUptime = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 1, 11, 0});
    public static final OID oidSnmpAgentVersion = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 1, 12, 0});
    /**
     * Second branch (...1.2.x); leaves 1 to 17 here and 1 to 12 under ...1.1.x are taken by the
     * constants above.
     */
    public static final OID oidCpuTotalUsage = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 2, 1, 0});
    public static final OID oidCpuSystemCalls = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 2, 2, 0});
    public static final OID oidCpuInterrupts = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 2, 3, 0});
    public static final OID oidCacheTotalWriteMbps = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 2, 4, 0});
    public static final OID oidCacheTotalReadMbps = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 2, 5, 0});
    public static final OID oidCacheTotalWriteIops = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 2, 6, 0});
    public static final OID oidCacheTotalReadIops = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 2, 7, 0});
    public static final OID oidCacheRAMReads = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 2, 8, 0});
    public static final OID oidCacheSSDReads = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 2, 9, 0});
    public static final OID oidDiskTotalWriteMbps = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 2, 10, 0});
    public static final OID oidDiskTotalReadMbps = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 2, 11, 0});
    public static final OID oidDiskTotalWriteIops = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 2, 12, 0});
    public static final OID oidDiskTotalReadIops = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 2, 13, 0});
    public static final OID oidDiskDataWriteMbps = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 2, 14, 0});
    public static final OID oidDiskDataReadMbps = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 2, 15, 0});
    public static final OID oidDiskDataWriteIops = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 2, 16, 0});
    public static final OID oidDiskDataReadIops = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 2, 17, 0});

    private MOScalar<UnsignedInteger32> hypervSMBVMsAvgReadLatency;
    private MOScalar<UnsignedInteger32> networkTotalTransmitMbps;
    private MOScalar<UnsignedInteger32> diskCount;
    private MOScalar<UnsignedInteger32> poolCount;

    // Notification scalars
    private MOScalar<OctetString> notificationDescription;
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
     * Any exception here is logged and swallowed, so construction never throws. Steps after the
     * failing one are skipped and their fields keep their defaults (null, or false for
     * isControllerA). The order matters: scalars must exist before createMOScalars, because every
     * scalar is an inner instance built with scalars.new. notifications must exist before the
     * setters forward to it.
     */
    public SelsarioSnmpAgent(SNMPAccessService snmpAccessService) {
        try {
            this.snmpAccessService = snmpAccessService;
            // Read once at construction. If this call throws, isControllerA stays false and
            // nothing after it in the constructor runs.
            isControllerA = snmpAccessService.systemInfoService.isControllerA();
            scalars = new SelsarioSnmpAgentScalars(snmpAccessService);
            notifications = new SelsarioSnmpAgentNotifications();
            // Empty context until setContext replaces it; notifications keeps its own copy only
            // once setContext is called.
            context = new OctetString();
            setAgentState(0);
            // Cached pool: idle threads are reused and new ones are created on demand with no
            // upper bound, so the number of concurrently submitted tasks sets the thread count.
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
        this.notificationOriginator = notificationOriginator;
        this.notifications.setNotificationOriginator(notificationOriginator);
    }

    /**
     * Same pairing as setNotificationOriginator: this field and the copy held by notifications are
     * updated together.
     */
    public void setContext(OctetString context) {
        this.context = context;
        this.notifications.setContext(context);
    }

    /**
     * Table entries are rebuilt through createTableEntriesAsync; createMOTables is not called
     * again here.
     */
    public void recreateMOs() {
        createTableEntriesAsync();
    }

    /**
     * Every scalar gets the same access value, 9, so all share one access mode; a new scalar
     * should pass the same value unless it needs different access.
     */
    protected void createMOScalars() {
        arrayHostName = scalars.new ArrayHostName(oidArrayHostName, moFactory.createAccess(9));
        arrayManagementIP = scalars.new ArrayManagementIP(oidArrayManagementIP, moFactory.createAccess(9));
        arrayHardwareModel = scalars.new ArrayHardwareModel(oidArrayHardwareModel, moFactory.createAccess(9));
        arraySoftwareVersion = scalars.new ArraySoftwareVersion(oidArraySoftwareVersion, moFactory.createAccess(9));
        arrayGUID = scalars.new ArrayGUID(oidArrayGUID, moFactory.createAccess(9));

        controllerAName = scalars.new ControllerAName(oidControllerAName, moFactory.createAccess(9));
        controllerAIPAddr = scalars.new ControllerAIPAddr(oidControllerAIPAddr, moFactory.createAccess(9));
        controllerAUptime = scalars.new ControllerAUptime(oidControllerAUptime, moFactory.createAccess(9));
        controllerBName = scalars.new ControllerBName(oidControllerBName, moFactory.createAccess(9));
        controllerBIPAddr = scalars.new ControllerBIPAddr(oidControllerBIPAddr, moFactory.createAccess(9));
        controllerBUptime = scalars.new ControllerBUptime(oidControllerBUptime, moFactory.createAccess(9));
        snmpAgentVersion = scalars.new SnmpAgentVersion(oidSnmpAgentVersion, moFactory.createAccess(9));
        // Set once from the static version; the other scalars in this method get no value here.
        snmpAgentVersion.setValue(new OctetString(version.toString()));

        cpuTotalUsage = scalars.new CpuTotalUsage(oidCpuTotalUsage, moFactory.createAccess(9));
        cpuSystemCalls = scalars.new CpuSystemCalls(oidCpuSystemCalls, moFactory.createAccess(9));
        cpuInterrupts = scalars.new CpuInterrupts(oidCpuInterrupts, moFactory.createAccess(9));
        cacheTotalWriteMbps = scalars.new CacheTotalWriteMbps(oidCacheTotalWriteMbps, moFactory.createAccess(9));
        cacheTotalReadMbps = scalars.new CacheTotalReadMbps(oidCacheTotalReadMbps, moFactory.createAccess(9));
        cacheTotalWriteIops = scalars.new CacheTotalWriteIops(oidCacheTotalWriteIops, moFactory.createAccess(9));
        cacheTotalReadIops = scalars.new CacheTotalReadIops(oidCacheTotalReadIops, moFactory.createAccess(9));
        cacheRAMReads = scalars.new CacheRAMReads(oidCacheRAMReads, moFactory.createAccess(9));
        cacheSSDReads = scalars.new CacheSSDReads(oidCacheSSDReads, moFactory.createAccess(9));

        diskTotalWriteMbps = scalars.new DiskTotalWriteMbps(oidDiskTotalWriteMbps, moFactory.createAccess(9));
        diskTotalReadMbps = scalars.new DiskTotalReadMbps(oidDiskTotalReadMbps, moFactory.createAccess(9));
        diskTotalWriteIops = scalars.new DiskTotalWriteIops(oidDiskTotalWriteIops, moFactory.createAccess(9));
        diskTotalReadIops = scalars.new DiskTotalReadIops(oidDiskTotalReadIops, moFactory.createAccess(9));
        diskDataWriteMbps = scalars.new DiskDataWriteMbps(oidDiskDataWriteMbps, moFactory.createAccess(9));
        diskDataReadMbps = scalars.new DiskDataReadMbps(oidDiskDataReadMbps, moFactory.createAccess(9));
        diskDataWriteIops = scalars.new DiskDataWriteIops(oidDiskDataWriteIops, moFactory.createAccess(9));
        diskDataReadIops = scalars.new DiskDataReadIops(oidDiskDataReadIops, moFactory.createAccess(9));
        diskAvgWriteLatency = scalars.new DiskAvgWriteLatency(oidDiskAvgWriteLatency, moFactory.createAccess(9));
        diskAvgReadLatency = scalars.new DiskAvgReadLatency(oidDiskAvgReadLatency, moFactory.createAccess(9));
        diskIOCount = scalars.new DiskIOCount(oidDiskIOCount, moFactory.createAccess(9));
        diskRandomIOCount = scalars.new DiskRandomIOCount(oidDiskRandomIOCount, moFactory.createAccess(9));
        diskSequentialIOCount = scalars.new DiskSequentialIOCount(oidDiskSequentialIOCount, moFactory.createAccess(9));

        poolTotalWriteMbps = scalars.new PoolTotalWriteMbps(oidPoolTotalWriteMbps, moFactory.createAccess(9));
        poolTotalReadMbps = scalars.new PoolTotalReadMbps(oidPoolTotalReadMbps, moFactory.createAccess(9));
        poolTotalWriteIops = scalars.new PoolTotalWriteIops(oidPoolTotalWriteIops, moFactory.createAccess(9));
        poolTotalReadIops = scalars.new PoolTotalReadIops(oidPoolTotalReadIops, moFactory.createAccess(9));
        poolAvgWriteLatency = scalars.new PoolAvgWriteLatency(oidPoolAvgWriteLatency, moFactory.createAccess(9));
        poolAvgReadLatency = scalars.new PoolAvgReadLatency(oidPoolAvgReadLatency, moFactory.createAccess(9));

        cifsTotalWriteMBps = scalars.new CifsTotalWriteMBps(oidCifsTotalWriteMBps, moFactory.createAccess(9));
        cifsTotalReadMBps = scalars.new CifsTotalReadMBps(oidCifsTotalReadMBps, moFactory.createAccess(9));
        cifsTotalWriteIops = scalars.new CifsTotalWriteIops(oidCifsTotalWriteIops, moFactory.createAccess(9));
        cifsTotalReadIops = scalars.new CifsTotalReadIops(oidCifsTotalReadIops, moFactory.createAccess(9));
        cifsAvgWriteLatency = scalars.new CifsAvgWriteLatency(oidCifsAvgWriteLatency, moFactory.createAccess(9));
        cifsAvgReadLatency = scalars.new CifsAvgReadLatency(oidCifsAvgReadLatency, moFactory.createAccess(9));

        nfsTotalWriteMBps = scalars.new NfsTotalWriteMBps(oidNfsTotalWriteMBps, moFactory.createAccess(9));
        nfsTotalReadMBps = scalars.new NfsTotalReadMBps(oidNfsTotalReadMBps, moFactory.createAccess(9));
        nfsTotalWriteIops = scalars.new NfsTotalWriteIops(oidNfsTotalWriteIops, moFactory.createAccess(9));
        nfsTotalReadIops = scalars.new NfsTotalReadIops(oidNfsTotalReadIops, moFactory.createAccess(9));
        nfsAvgWriteLatency = scalars.new NfsAvgWriteLatency(oidNfsAvgWriteLatency, moFactory.createAccess(9));
        nfsAvgReadLatency = scalars.new NfsAvgReadLatency(oidNfsAvgReadLatency, moFactory.createAccess(9));

        iscsiTotalWriteMBps = scalars.new IscsiTotalWriteMBps(oidIscsiTotalWriteMBps, moFactory.createAccess(9));
        iscsiTotalReadMBps = scalars.new IscsiTotalReadMBps(oidIscsiTotalReadMBps, moFactory.createAccess(9));
        iscsiWriteIops = scalars.new IscsiWriteIops(oidIscsiWriteIops, moFactory.createAccess(9));
        iscsiTotalReadIops = scalars.new IscsiTotalReadIops(oidIscsiTotalReadIops, moFactory.createAccess(9));
        iscsiAvgWriteLatency = scalars.new IscsiAvgWriteLatency(oidIscsiAvgWriteLatency, moFactory.createAccess(9));
        iscsiAvgReadLatency = scalars.new IscsiAvgReadLatency(oidIscsiAvgReadLatency, moFactory.createAccess(9));

        fcTotalWriteMBps = scalars.new FcTotalWriteMBps(oidFcTotalWriteMBps, moFactory.createAccess(9));
        fcTotalReadMBps = scalars.new FcTotalReadMBps(oidFcTotalReadMBps, moFactory.createAccess(9));
        fcTotalWriteIops = scalars.new FcTotalWriteIops(oidFcTotalWriteIops, moFactory.createAccess(9));
        fcTotalReadIops = scalars.new FcTotalReadIops(oidFcTotalReadIops, moFactory.createAccess(9));
        fcAvgWriteLatency = scalars.new FcAvgWriteLatency(oidFcAvgWriteLatency, moFactory.createAccess(9));
        fcAvgReadLatency = scalars.new FcAvgReadLatency(oidFcAvgReadLatency, moFactory.createAccess(9));

        vmwareNFSDatastoresTotalWriteMBps = scalars.new VmwareNFSDatastoresTotalWriteMBps(oidVmwareNFSDatastoresTotalWriteMBps, moFactory.createAccess(9));
        vmwareNFSDatastoresTotalReadMBps = scalars.new VmwareNFSDatastoresTotalReadMBps(oidVmwareNFSDatastoresTotalReadMBps, moFactory.createAccess(9));
        vmwareNFSDatastoresTotalWriteIops = scalars.new VmwareNFSDatastoresTotalWriteIops(oidVmwareNFSDatastoresTotalWriteIops, moFactory.createAccess(9));
        vmwareNFSDatastoresTotalReadIops = scalars.new VmwareNFSDatastoresTotalReadIops(oidVmwareNFSDatastoresTotalReadIops, moFactory.createAccess(9));
        vmwareNFSDatastoresAvgWriteLatency = scalars.new VmwareNFSDatastoresAvgWriteLatency(oidVmwareNFSDatastoresAvgWriteLatency, moFactory.createAccess(9));
        vmwareNFSDatastoresAvgReadLatency = scalars.new VmwareNFSDatastoresAvgReadLatency(oidVmwareNFSDatastoresAvgReadLatency, moFactory.createAccess(9));

        hypervSMBVMsTotalWriteMBps = scalars.new HypervSMBVMsTotalWriteMBps(oidHypervSMBVMsTotalWriteMBps, moFactory.createAccess(9));
        hypervSMBVMsTotalReadMBps = scalars.new HypervSMBVMsTotalReadMBps(oidHypervSMBVMsTotalReadMBps, moFactory.createAccess(9));
        hypervSMBVMsTotalWriteIops = scalars.new HypervSMBVMsTotalWriteIops(oidHypervSMBVMsTotalWriteIops, moFactory.createAccess(9));
        hypervSMBVMsTotalReadIops = scalars.new HypervSMBVMsTotalReadIops(oidHypervSMBVMsTotalReadIops, moFactory.createAccess(9));
        hypervSMBVMsAvgWriteLatency = scalars.new HypervSMBVMsAvgWriteLatency(oidHypervSMBVMsAvgWriteLatency, moFactory.createAccess(9));
        hypervSMBVMsAvgReadLatency = scalars.new HypervSMBVMsAvgReadLatency(oidHypervSMBVMsAvgReadLatency, moFactory.createAccess(9));

        networkTotalReceiveMbps = scalars.new NetworkTotalReceiveMbps(oidNetworkTotalReceiveMbps, moFactory.createAccess(9));
        networkTotalTransmitMbps = scalars.new NetworkTotalTransmitMbps(oidNetworkTotalTransmitMbps, moFactory.createAccess(9));

        diskCount = scalars.new DiskCount(oidDiskCount, moFactory.createAccess(9));
        poolCount = scalars.new PoolCount(oidPoolCount, moFactory.createAccess(9));

        // Notifications Scalars

        notificationDescription = moFactory.createScalar(oidNotificationDescription, moFactory.createAccess(9), null, "SNMPv2-TC", "DisplayString");
        notificationTime = moFactory.createScalar(oidNotificationTime, moFactory.createAccess(9), null, "SNMPv2-TC", "DisplayString");
        notificationSeverity = moFactory.createScalar(oidNotificationSeverity, moFactory.createAccess(9), null, "SNMPv2-TC", "DisplayString");
        notificationComponentName = moFactory.createScalar(oidNotificationComponentName, moFactory.createAccess(9), null, "SNMPv2-TC", "DisplayString");
        notificationTargetEntityName = moFactory.createScalar(oidNotificationTargetEntityName, moFactory.createAccess(9), null, "SNMPv2-TC", "DisplayString");
        notificationEventCode = moFactory.createScalar(oidNotificationEventCode, moFactory.createAccess(9), null, "SNMPv2-TC", "DisplayString");
        notificationSensorAction = moFactory.createScalar(oidNotificationSensorAction, moFactory.createAccess(9), null, "SNMPv2-TC", "DisplayString");
        notificationSensorNumber = moFactory.createScalar(oidNotificationSensorNumber, moFactory.createAccess(9), null, "SNMPv2-TC", "DisplayString");
        notificationSensorSuspect = moFactory.createScalar(oidNotificationSensorSuspect, moFactory.createAccess(9), null, "SNMPv2-TC", "DisplayString");
        notificationReadingTriggerValue = moFactory.createScalar(oidNotificationReadingTriggerValue, moFactory.createAccess(9), null, "SNMPv2-TC", "DisplayString");
        notificationThresholdTriggerValue = moFactory.createScalar(oidNotificationThresholdTriggerValue, moFactory.createAccess(9), null, "SNMPv2-TC", "DisplayString");
        notificationReadingUnit = moFactory.createScalar(oidNotificationReadingUnit, moFactory.createAccess(9), null, "SNMPv2-TC", "DisplayString");
    }

    // Create SNMP tables
    protected synchronized void createMOTables() {
        try {
            logger.debug("Creating SNMP tables");
            diskTable = new SnmpDiskTable(snmpAccessService, moFactory);
            datasetTable = new SnmpDatasetTables(snmpAccessService, moFactory);
            networkTable = new SnmpNetworkTables(snmpAccessService, moFactory);
            sanTable = new SnmpSanTables(snmpAccessService, moFactory);
            vmTable = new SnmpVmTables(snmpAccessService, moFactory);
            haResourceTable = new SnmpHAResourceTable(snmpAccessService, moFactory);

            // Reached only when all six tables were constructed without an exception.
            lastConfigUpdateTime = System.currentTimeMillis();
        } catch (Exception ex) {
            logger.error("Failed to create snmp tables : ", ex);
        }
    }

// Utility functions for project map

    private void createProjectMap() {
        synchronized (gProjectMap) {
            logger.debug("create project map");
            gProjectMap.clear();
            // Only the HA pool list is walked; projects in pools not returned here never enter the
            // map.
            List<Pool> poolList = snmpAccessService.poolService.getHAPoolList();
            for (Pool pool : poolList) {
                gProjectMap.putAll(snmpAccessService.projectService.getProjectMap(pool));
            }
        }
    }

    /**
     * On a miss, the whole map is rebuilt once and the lookup is retried; null is returned if the
     * name is still absent. Each lookup of an unknown name therefore costs a full rebuild. Calling
     * createProjectMap while holding the lock is safe because Java monitors are reentrant.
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
     * No effect if the name is absent. The key must match the form used when the entry was added.
     */
    private void removeProjectMapEntry(String projectName) {
        logger.debug("remove project from map");
        synchronized (gProjectMap) {
            gProjectMap.remove(projectName);
        }
    }

    /**
     * The key is getZfsDataSetName(), so lookups and removals must pass that same string. An
     * existing entry with the same key is replaced.
     */
    private void addProjectMapEntry(Project project) {
        logger.debug("add project entry");
        synchronized (gProjectMap) {
            gProjectMap.put(project.getZfsDataSetName(), project);
        }
    }


}
