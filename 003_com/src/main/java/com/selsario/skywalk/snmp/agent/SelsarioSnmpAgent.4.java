package com.selsario.skywalk.snmp.agent;

import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.snmp.service.SNMPAccessService;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.agent.MOGroup;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UnsignedInteger32;

/*
 * Re-renders SNMP table entries when a pool, project, volume, share, or SAN
 * object changes, and exposes the managed scalar objects.
 */
public class SelsarioSnmpAgent implements MOGroup
{

    /**
     * Pool, project, sub-project, iSCSI and SNMP index lookups are all made through this service's
     * fields.
     */
    private SNMPAccessService snmpAccessService;
    

    Logger logger = LoggerFactory.getLogger(SelsarioSnmpAgent.class);
    
    /**
     * These tables are dereferenced without null checks in renderSNMPTable. They must be set
     * before the first event arrives.
     */
    private SnmpDiskTable diskTable;
    private SnmpDatasetTables datasetTable;
    private SnmpNetworkTables networkTable;
    private SnmpSanTables sanTable;
    private SnmpHAResourceTable haResourceTable;
    /**
     * Shut down and cleared only in cleanUp.
     */
    private ExecutorService taskExecutor;
    
    /**
     * ALL and NONE have no case in renderSNMPTable and leave every table unchanged.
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
    }
    
    /**
     * How NONE is treated depends on the table: some branches ignore it, while for DISK and HA_RES
     * it falls into the catch-all branch, recreating disk entries or removing the HA resource.
     */
    public enum RECONFIG_TYPE {
        ADD,
        DELETE,
        MODIFY,
        NONE
    }

    /****************************************************************************************************************************************
     * System Parameters
     ***************************************************************************************************************************************/
    private MOScalar<OctetString> arrayHostName;
    private MOScalar<IpAddress> arrayManagementIP;
    private MOScalar<OctetString> arrayHardwareModel;
    private MOScalar<OctetString> arraySoftwareVersion;
    private MOScalar<OctetString> arrayGUID;

    /****************************************************************************************************************************************
     *  HA Controller Parameters
     ****************************************************************************************************************************************/
    private MOScalar<OctetString> controllerAName;
    private MOScalar<IpAddress> controllerAIPAddr;
    private MOScalar<OctetString> controllerAUptime;
    private MOScalar<OctetString> controllerBName;
    private MOScalar<IpAddress> controllerBIPAddr;
    private MOScalar<OctetString> controllerBUptime;

    private MOScalar<OctetString> snmpAgentVersion;

    /****************************************************************************************************************************************
     *  CPU Parameters
     ****************************************************************************************************************************************/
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

    
    /**
     * Dispatches one change event to the table that holds the affected object. The method is
     * synchronized, so events are applied one at a time and never interleave with cleanUp. ALL and
     * NONE have no case and only reach the default log line.
     */
    public synchronized void renderSNMPTable(TABLE_TYPE tableType, RECONFIG_TYPE reconfigType, String target) throws Exception {
        try {
            // slf4j takes more than two arguments as an Object array in this form.
            logger.debug("render SNMP Table: tableType: {}, configType: {}, target: {}", new Object[]{ tableType, reconfigType, target });
            
            switch(tableType) {
                case DISK:
                    logger.debug("reconfiguring disk table entries");
                    // Only MODIFY updates rows in place. ADD, DELETE and NONE all fall to
                    // createDiskEntries.
                    if (RECONFIG_TYPE.MODIFY == reconfigType) {
                        this.diskTable.updateDiskEntries();                        
                    } else {
                        this.diskTable.createDiskEntries();                        
                    }
                    break;
                case POOL:
                    logger.debug("reconfiguring pool table entries");
                    if (RECONFIG_TYPE.ADD == reconfigType) {
                        Pool pool = new Pool();
                        pool.setPoolName(target);
                        // The pool is fetched by name so its GUID, not its name, selects the table
                        // index.
                        pool = snmpAccessService.poolService.getPool(pool);
                        int index = this.datasetTable.findPoolIndexByGuid(pool.getGuid());
                        // -1 means the dataset table holds no index for this pool's GUID. The add
                        // is refused rather than rendered under an invalid index.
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
                        // DELETE passes the pool name straight to the table without looking the
                        // pool up first, so it does not depend on the pool still existing.
                        this.datasetTable.removePoolEntry(target);
                    }                    
                    // These refreshes run after every pool event, including NONE and any other
                    // reconfig type that matched no branch above. They run only if the branch
                    // above did not throw.
                    this.diskTable.updateDiskEntries();
                    this.sanTable.updateAllIscsiTargetEntries();
                    this.haResourceTable.updateHaResourceEntries();                    
                    break;
                case PROJECT:
                    logger.debug("reconfiguring project table entries");                    
                    if (RECONFIG_TYPE.ADD == reconfigType) {
                        Project project = snmpAccessService.projectService.getProject(target);

                        Pool pool = new Pool();
                        pool.setPoolName(project.getPoolName());
                        pool = snmpAccessService.poolService.getPool(pool);

                        String index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("PROJECT", project.getZfsDataSetName());
                        this.datasetTable.addProjectEntry(project, index);                        
                        
                        // The project row is added before the pool index is checked. If the pool
                        // index is missing, the exception leaves the project row in place, but the
                        // project map entry below is never added.
                        int oid = this.datasetTable.findPoolIndexByGuid(pool.getGuid());
                        if (oid == -1) {
                            throw new ZebiException("Index not found for pool");                        
                        }
                        this.datasetTable.updatePoolEntry(pool, String.valueOf(oid));  
                        // VOL and SHARE events resolve their parent project through
                        // getProjectFromProjectMap. Without this entry, a later LUN or share add
                        // under this project has no project to render against.
                        addProjectMapEntry(project);
                    } else if (RECONFIG_TYPE.MODIFY == reconfigType) {
                        Project project = getProjectFromProjectMap(target);
                        // The SNMP map index is looked up with target itself, while ADD uses
                        // project.getZfsDataSetName(). Both reach the same row only when target is
                        // that dataset name.
                        String index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("PROJECT", target);
                        this.datasetTable.updateProjectEntry(project, index);
                    } else if (RECONFIG_TYPE.DELETE == reconfigType) {
                        // Rows below the project are removed along with it before the map entry
                        // goes. Later VOL or SHARE events for this path then find no project in
                        // the map.
                        this.datasetTable.removeProjectAndUnderlyingEntries(target);
                        removeProjectMapEntry(target);
                    }                    
                    // iSCSI target rows are refreshed after every project event, including NONE.
                    this.sanTable.updateAllIscsiTargetEntries();                    
                    break;
                case VOL:
                    logger.debug("reconfiguring lun table entries");
                    if (RECONFIG_TYPE.ADD == reconfigType) {
                        String index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("LUN", target);
                        // target must name a volume: the cast throws ClassCastException if
                        // getSubProject returns another kind of sub-project.
                        Volume volume = (Volume)snmpAccessService.subProjectService.getSubProject(target);
                        Project project = getProjectFromProjectMap(volume.getProjectZfsPath());
                        this.datasetTable.addLunEntry(project, volume, index);
                        // The parent project row is re-rendered after a LUN add or delete, but not
                        // after a LUN modify.
                        index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("PROJECT", project.getZfsDataSetName());
                        this.datasetTable.updateProjectEntry(project, index);                                                
                    } else if (RECONFIG_TYPE.MODIFY == reconfigType) {                        
                        String index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("LUN", target);
                        // MODIFY rewrites the LUN row only. The parent project row is left as it
                        // was.
                        Volume volume = (Volume)snmpAccessService.subProjectService.getSubProject(target);
                        Project project = getProjectFromProjectMap(volume.getProjectZfsPath());
                        this.datasetTable.updateLunEntry(project, volume, index);
                    } else if (RECONFIG_TYPE.DELETE == reconfigType) {                        
                        this.datasetTable.removeLunEntry(target);                        
                        // Everything before the last "/" is taken as the parent project path, so
                        // "pool1/projA/vol1" yields "pool1/projA". A target with no "/" makes
                        // lastIndexOf return -1, and substring(0, -1) throws
                        // StringIndexOutOfBoundsException. The LUN row is removed before this
                        // line, so it stays removed even when the parent lookup then fails.
                        String projectPath = target.substring(0, target.lastIndexOf("/"));
                        Project project = getProjectFromProjectMap(projectPath);
                        String index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("PROJECT", project.getZfsDataSetName());
                        this.datasetTable.updateProjectEntry(project, index);
                    }                    
                    break;
                case SHARE:
                    logger.debug("reconfiguring share table entries");
                    if (RECONFIG_TYPE.ADD == reconfigType) {
                        String index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("SHARE", target);
                        // target must name a share; any other sub-project type makes this cast
                        // throw ClassCastException.
                        Share share = (Share)snmpAccessService.subProjectService.getSubProject(target);
                        Project project = getProjectFromProjectMap(share.getProjectZfsPath());
                        this.datasetTable.addShareEntry(project, share, index);
                        // The parent project row is refreshed on share add and delete only,
                        // mirroring the LUN case.
                        index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("PROJECT", project.getZfsDataSetName());
                        this.datasetTable.updateProjectEntry(project, index);
                    } else if (RECONFIG_TYPE.MODIFY == reconfigType) {
                        String index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("SHARE", target);
                        Share share = (Share)snmpAccessService.subProjectService.getSubProject(target);
                        Project project = getProjectFromProjectMap(share.getProjectZfsPath());
                        this.datasetTable.updateShareEntry(project, share, index);
                    } else if (RECONFIG_TYPE.DELETE == reconfigType) {
                        this.datasetTable.removeShareEntry(target);
                        // Same parent derivation as for LUNs: "pool1/projA/share1" gives
                        // "pool1/projA". A target without "/" throws
                        // StringIndexOutOfBoundsException after the share row is already gone.
                        String projectPath = target.substring(0, target.lastIndexOf("/"));
                        Project project = getProjectFromProjectMap(projectPath);
                        String index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("PROJECT", project.getZfsDataSetName());
                        this.datasetTable.updateProjectEntry(project, index);
                    } 
                    break;
                case ISCSI_TARGET:
                    logger.debug("reconfiguring iscsi target table entries");
                    if (RECONFIG_TYPE.ADD == reconfigType) {
                        IscsiTarget iscsiTarget = snmpAccessService.iscsiService.getIscsiTarget(target);
                        // A target name the service cannot find is reported as
                        // EZEBI_RESOURCE_NOT_FOUND before any index lookup is made.
                        if (null == iscsiTarget) {
                            throw new ZebiException("iSCSI Target not found.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
                        }
                        int index = this.sanTable.findIscsiTargetIndexByTargetName(iscsiTarget.getTargetName());
                        // The row is added only under an index already known to the SAN table. -1
                        // means no index was found and is rejected.
                        if (-1 != index) {
                            this.sanTable.addIscsiTargetEntry(iscsiTarget, String.valueOf(index));
                        } else {
                            throw new ZebiException("Index not found for iscsi target");                            
                        }
                    } else if (RECONFIG_TYPE.MODIFY == reconfigType) {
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
                        // -1 from the index lookup means the initiator has no known index, so the
                        // add is rejected instead of rendered.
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
                    // Only ADD is handled here. MODIFY, DELETE and NONE leave the FC initiator
                    // table unchanged.
                    if (RECONFIG_TYPE.ADD == reconfigType) {
                        FcRemoteHbaPort hbaPort = this.sanTable.findFcRemoteHbaPort(target);
                        // A null port means the SAN table cannot resolve target to a remote HBA
                        // port.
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
                    // The reconfig type is ignored; every FC target event goes to
                    // updateFcTargetEntry for target.
                    this.sanTable.updateFcTargetEntry(target);                    
                    break;
                case NIC:
                    logger.debug("reconfiguring nic table entries");
                    this.networkTable.updateNicEntries();                    
                    break;
                case VMWARE:
                    logger.debug("recreating vmware table entries");
                    break;
                case HYPERV:
                    logger.debug("recreating hyperv vm table entries");
                    break;                    
                case HA_RES:
                    logger.debug("reconfiguring ha resources entries");
                    // Any type other than MODIFY or ADD, including NONE, removes the HA resource
                    // entry named by target.
                    if (RECONFIG_TYPE.MODIFY == reconfigType) { 
                        this.haResourceTable.updateHaResourceEntries();
                    } else if(RECONFIG_TYPE.ADD == reconfigType) {
                        this.haResourceTable.addHaResourceEntry(target);
                    } else {
                        this.haResourceTable.removeHaResourceEntry(target);
                    }
                    break;
                // Group changes affect many initiators at once, so every iSCSI and FC initiator
                // row is refreshed. reconfigType and target are not used.
                case HOST_GROUP:
                    logger.debug("reconfiguring initiator group entries");
                    sanTable.updateAllIscsiInitiatorEntries();
                    sanTable.updateAllFcInitiatorEntries();                    
                    break;
                case TARGET_GROUP:
                    // All iSCSI and FC target rows are refreshed for any target group event,
                    // whatever reconfigType and target hold.
                    logger.debug("reconfiguring target group entries");
                    sanTable.updateAllIscsiTargetEntries();
                    sanTable.updateAllFcTargetEntries();                    
                    break;    
                case NET_LINK_AGGR:
                    logger.debug("reconfiguring nic table entries");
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
                    // Every interface group event rebuilds the group rows, whatever the reconfig
                    // type.
                    this.networkTable.refreshInterfaceGroupEntries();
                    break;
                // ALL, NONE and any case without a branch only log here; no table is touched and
                // no exception is raised.
                default:
                    logger.debug("Unknown table type : {}", tableType);
                    break;
            }
        } catch (Exception ex) {
            logger.error("Failed to reconfigure. Table Type:{} Reconfig type: {}. Target: {}", new Object[]{tableType, reconfigType, target});
            throw ex;
        }            
    }
    
    /**
     * Scalars are removed before tables. The executor is shut down and then set to null, so a
     * second call skips it. shutdown lets already submitted tasks finish and does not wait for
     * them.
     */
    public synchronized void cleanUp() {
        deleteMOScalars();
        deleteMOTables();
        // The executor may never have been set, so the null check keeps cleanUp callable in that
        // state.
        if (null != taskExecutor) {
            taskExecutor.shutdown();
            taskExecutor = null;
        }
    }

    
    /**
     * @return the arrayHostName
     */
    public MOScalar<OctetString> getArrayHostName() {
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
}
