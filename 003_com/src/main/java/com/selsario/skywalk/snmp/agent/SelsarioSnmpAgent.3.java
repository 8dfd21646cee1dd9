package com.selsario.skywalk.snmp.agent;
import com.selsario.skywalk.snmp.service.ISNMPService;
import com.selsario.skywalk.snmp.service.SNMPAccessService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.agent.MOGroup;
import org.snmp4j.agent.mo.MOMutableTableModel;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UnsignedInteger32;

/**
 * This holds the scalar objects and the per-area table helpers, and builds or tears down their
 * rows as one group.
 */
public class SelsarioSnmpAgent implements MOGroup {

    private SNMPAccessService snmpAccessService;
    Logger logger = LoggerFactory.getLogger(SelsarioSnmpAgent.class);
    private SnmpDiskTable diskTable;
    private SnmpDatasetTables datasetTable;
    private SnmpNetworkTables networkTable;
    private SnmpSanTables sanTable;
    private SnmpVmTables vmTable;
    private SnmpHAResourceTable haResourceTable;
    /**
     * This stays 0 until the first createTableEntries pass finishes with no exception.
     */
    long lastConfigUpdateTime = 0L;
    private MOScalar<OctetString> arrayHostName;
    private MOScalar<IpAddress> arrayManagementIP;
    private MOScalar<OctetString> arrayHardwareModel;
    private MOScalar<OctetString> arraySoftwareVersion;
    private MOScalar<OctetString> arrayGUID;
    private MOScalar<OctetString> controllerAName;
    private MOScalar<IpAddress> controllerAIPAddr;
    private MOScalar<OctetString> controllerAUptime;
    private MOScalar<OctetString> controllerBName;
    private MOScalar<IpAddress> controllerBIPAddr;
    private MOScalar<OctetString> controllerBUptime;
    private MOScalar<OctetString> snmpAgentVersion;
    private MOScalar<UnsignedInteger32> cpuTotalUsage;
    private MOScalar<UnsignedInteger32> cpuSystemCalls;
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
    private MOScalar<UnsignedInteger32> vmwareNFSDatastoresTotalReadIops;


    /**
     * Builders run in a fixed order and the first exception skips all later ones.
     * lastConfigUpdateTime is then left unchanged, so it only moves on a full pass.
     */
    protected void createTableEntries(boolean syncTables) {
        try {
            // The system role is granted before any builder runs, since every call below follows
            // it.
            snmpAccessService.authService.grantSystemRole();
            diskTable.createDiskEntries();
            datasetTable.createDatasetEntries();
            // This runs after the dataset entries are created, between them and the network
            // tables.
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
            // Syncing happens only after every table builder above has run.
            if (syncTables) {
                syncAllSnmpTables();
            }
            lastConfigUpdateTime = System.currentTimeMillis();

        } catch (Exception ex) {
            logger.error("Failed to create snmp tables : ", ex);
        }
    }

    /**
     * Only the field references are dropped here. Any later read of these fields has to cope with
     * null.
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
     * A null model throws NullPointerException here. Callers catch it, so the remaining clears in
     * that call are skipped.
     */
    public synchronized void clearTableEntries(MOMutableTableModel table) {
        if (!table.isEmpty()) {
            table.clear();
        }
    }

    /**
     * Entries are cleared while the models are still referenced; nulling them first would leave
     * nothing to clear. deleteTableEntries catches its own errors, so the nulling below runs even
     * if a clear fails.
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

    public synchronized void deleteTableEntries(TABLE_TYPE tableType) {
        try {
            // A null tableType makes this switch throw NullPointerException, which the catch below
            // logs.
            switch (tableType) {
                // ALL clears every model that deleteMOTables later sets to null. A second call
                // after that hits a null model on its first clear.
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
                // NIC clears all five network models, not only the NIC table.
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
     * This task coordinates with the peer controller through agent states so that both sides do
     * not build their tables at the same time.
     */
    private class SelsarioSNMPAgentPopulateTableAsync implements Runnable {

        public SelsarioSNMPAgentPopulateTableAsync() {

        }


        @Override
        public void run() {
            try {
                boolean syncTables = true;
                // The role is granted on the executor thread, because this task does not run on
                // the caller's thread.
                snmpAccessService.authService.grantSystemRole();
                logger.info("Creating SNMP Tables : start");
                int peerAgentState = 0;
                int waitTime = 0;
                do {
                    // agent states: 0 not initialized, 10 table creation started, 20 table creation done
                    setAgentState(10);

                    try {
                        peerAgentState = snmpAccessService.serviceManager.getPeerService(ISNMPService.class).getSnmpAgentStatus();
                    } catch (Exception ex) {
                        logger.info("Peer controller's management service seems to be down. {}", ex.getMessage());
                        logger.debug("Get peer SNMP agent status failed :", ex);
                        //enable creation of tables during peer down case
                        peerAgentState = 0;
                        syncTables = true;
                    }
                    logger.debug("peer agent state: {}", peerAgentState);
                    // When both controllers are creating tables, only controller A on its first
                    // wait keeps state 10 and syncTables true and sleeps 2 s. Every other wait
                    // drops this side to 0 so the peer sees it idle, sleeps 5 s, and leaves
                    // syncTables false.
                    if (10 == peerAgentState) {
                        int sleepTime = 5; //Default sleep time 5 seconds
                        syncTables = false;
                        if (isControllerA() && waitTime == 0) {
                            sleepTime = 2;
                            syncTables = true;
                        } else {
                            setAgentState(0);
                        }
                        // sleepTime is in seconds, so it is turned into milliseconds here; 5
                        // becomes 5000 ms.
                        Thread.sleep(sleepTime * 1000);
                        waitTime += sleepTime;
                    }
                    //Waits at most 3000 seconds for the peer to finish its table creation
                }
                while (10 == peerAgentState && waitTime < 3000);
                // syncTables keeps the value from the last wait pass. It is false after waiting
                // for the peer and true if the peer was never at 10 or could not be reached.
                logger.debug("Starting local table creation");
                createTableEntries(syncTables);
                // A failed peer query or sync request is only logged and does not stop this side
                // from reaching state 20.
                try {
                    peerAgentState = snmpAccessService.serviceManager.getPeerService(ISNMPService.class).getSnmpAgentStatus();
                    logger.debug("peer agent state: {}", peerAgentState);
                    //if the peer is past the table creation start state, request it to push its pool DB entries.
                    if (peerAgentState > 10) {
                        snmpAccessService.serviceManager.getPeerService(ISNMPService.class).syncPoolDbEntries();
                    } else {
                        logger.debug("peer agent is either due creation of table or in progress, so do not send the request");
                    }
                } catch (Exception ex) {
                    logger.error("Exception while requesting peer node to sync it's pool table entries", ex);
                }
                // createTableEntries logs and swallows its own failures, so 20 means the attempt
                // finished, not that every table was built.
                setAgentState(20);
                logger.info("SNMP Tables creation done.");
            } catch (Exception ex) {
                logger.error("Exception in SelsarioSNMPAgentPopulateTableAsync ", ex);
            }
        }
    }


    /**
     * This only queues the task and returns. The lock covers the submission, not the table build.
     */
    public synchronized void createTableEntriesAsync() {
        taskExecutor.execute(new SelsarioSNMPAgentPopulateTableAsync());
    }

    /**
     * Order matters: persisted SNMP entries are removed, the in-memory tables are emptied, and
     * only then is the rebuild queued. The tables stay empty until the background task fills them.
     */
    public void createSNMPTableEntries() {
        removeAllSnmpDbEntries();
        datasetTable.removeSnmpDbEntries();
        deleteTableEntries(TABLE_TYPE.ALL);
        //Now trigger the creation of Tables again
        createTableEntriesAsync();

    }
}
