/*
 * Publishes storage pools, projects, LUNs and shares as four read-only SNMP tables built with
 * SNMP4J managed-object factories, and keeps their rows in step with the storage services. The
 * constructor creates the empty tables. createDatasetEntries, through createPoolEntries, then
 * fills them, reusing row indexes kept in the pool map DAO and in the per-pool index store of
 * snmpPoolDbService. The add, update and remove methods keep rows current as objects change. Child
 * rows are indexed under their parent, pool then project then LUN or share, so a prefix match on a
 * row OID finds a pool's or project's children. Rows refresh lazily: reading a size or performance
 * column reruns the matching update method when its last successful run is too old, and that run
 * walks every row of the table, mapping each row back to its storage object through the
 * index-to-path maps.
 */
package com.selsario.skywalk.snmp.agent;

import com.selsario.skywalk.analytic.dto.SpaceUsageWidgetData;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.monitoring.dto.query.SystemAnalyticsQuery;
import com.selsario.skywalk.monitoring.dto.query.enums.DatasetType;
import com.selsario.skywalk.monitoring.dto.query.enums.ProtocolType;
import com.selsario.skywalk.monitoring.dto.query.enums.SystemAnalyticsType;
import com.selsario.skywalk.monitoring.dto.query.enums.TimeRangeType;
import com.selsario.skywalk.monitoring.dto.results.GenericAnalyticsResult;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResult;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.snmp.dao.JdbcSnmpPoolMapDao;
import com.selsario.skywalk.snmp.dto.SnmpObjectIndexMap;
import com.selsario.skywalk.snmp.dto.SnmpObjectMap;
import com.selsario.skywalk.snmp.service.SNMPAccessService;
import com.selsario.skywalk.usageReports.UsageReportUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.agent.mo.DefaultMOMutableRow2PC;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOColumn;
import org.snmp4j.agent.mo.MOFactory;
import org.snmp4j.agent.mo.MOMutableTableModel;
import org.snmp4j.agent.mo.MOTable;
import org.snmp4j.agent.mo.MOTableIndex;
import org.snmp4j.agent.mo.MOTableIndexValidator;
import org.snmp4j.agent.mo.MOTableRowFactory;
import org.snmp4j.agent.mo.MOTableSubIndex;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;

/**
 * Only some methods lock this instance: the pool-map DAO accessors, findPoolIndexByGuid,
 * addPoolEntry, removePoolEntry and createPoolEntries. The refresh methods started from row reads,
 * and the project, LUN and share add, update and remove methods, run without a lock on this
 * object.
 */
public class SnmpDatasetTables {

    Logger logger = LoggerFactory.getLogger(SnmpDatasetTables.class);

    /**
     * Gateway to every storage, auth, analytics and DB service used here. Its fields (poolService,
     * projectService, subProjectService, snmpPoolDbService, ccrService, authService,
     * dashboardService and others) are used directly. It is set only in the constructor, before
     * any table is built.
     */
    private SNMPAccessService snmpAccessService;
    /**
     * Factory for sub-indexes, columns, table models and tables; only the four create*Table
     * methods use it, all during construction.
     */
    private MOFactory moFactory;
    /**
     * Stores the pool GUID for each row index. The constructor does not set it, so setPoolMapDao
     * must run before createPoolEntries, before addPoolEntry with a blank oid, and before
     * removePoolEntry or findPoolIndexByGuid.
     */
    private JdbcSnmpPoolMapDao poolMapDao;

    public synchronized JdbcSnmpPoolMapDao getPoolMapDao() {
        return poolMapDao;
    }

    public synchronized void setPoolMapDao(JdbcSnmpPoolMapDao poolMapDao) {
        this.poolMapDao = poolMapDao;
    }

    /**
     * Maps a pool name to its GUID. addPoolEntry writes it with pool.getPoolName(), never with the
     * suffixed row name. removePoolEntry reads it to turn a name into a stored index and removes
     * the entry afterwards.
     */
    private Map<String, String> gPoolMap = new HashMap<String, String>();
    /**
     * Project lookup that createPoolEntries fills from each pool's project map. It is cleared at
     * the start of every rebuild, so it only holds projects of the pools seen in the last rebuild.
     */
    private Map<String, Project> gProjectMap = new HashMap<String, Project>();
    /**
     * Maps a project row index, in the dotted text OID.toString() produces (for example "3.7"), to
     * the project's ZFS dataset path. updateProjectsSpaceInfo resolves each row to its project
     * through this map, so addProjectEntry must record every row it adds.
     */
    private Map<String, String> projectMap = new HashMap<String, String>();
    /**
     * Same kind of mapping for LUN rows, whose three-part index looks like "3.7.2". Both LUN
     * refresh methods read it for every row.
     */
    private Map<String, String> lunMap = new HashMap<String, String>();
    /**
     * Same kind of mapping for share rows. Both share refresh methods read it for every row.
     */
    private Map<String, String> shareMap = new HashMap<String, String>();

    /**
     * Epoch milliseconds of the last successful refresh of each table's analytics or space data.
     * The row getValue methods compare these with the current time. The starting value 0 makes the
     * first read of a refreshing column always refresh. A failed refresh leaves the value
     * unchanged, so the next read tries again.
     */
    long lastPoolAnalyticUpdatedTime = 0;
    long lastLUNAnalyticUpdatedTime = 0;
    long lastShareAnalyticUpdatedTime = 0;
    long lastPoolSpaceInfoUpdatedTime = 0;
    long lastProjectSpaceInfoUpdatedTime = 0;
    long lastLUNSpaceInfoUpdatedTime = 0;
    long lastShareSpaceInfoUpdatedTime = 0;

    /**
     * Mutable model behind the pool table. Rows are added, looked up, iterated and removed through
     * it, while poolEntry is the table object that wraps it.
     */
    protected MOMutableTableModel<PoolEntryRow> poolEntryModel;

    /**
     * Zero-based positions of the pool columns inside a row's value array. They must match the
     * order of rowValues in addPoolEntry and the poolEntryColumns slots filled in createPoolTable;
     * a mismatch makes the typed getters cast the wrong slot.
     */
    public static final int idxPoolName = 0;
    public static final int idxPoolState = 1;
    public static final int idxPoolHealth = 2;
    public static final int idxPoolOwnerController = 3;
    public static final int idxPoolProjectCount = 4;

    /**
     * Space columns, positions 5 to 12. Reading any of them refreshes the pool space info once it
     * is stale.
     */
    public static final int idxPoolSize = 5;
    public static final int idxPoolUsedSize = 6;
    public static final int idxPoolFreeSize = 7;
    public static final int idxPoolDataSize = 8;
    public static final int idxPoolPostDedupDataSize = 9;
    public static final int idxPoolPostCompressionDataSize = 10;
    public static final int idxPoolUnusedReservedSize = 11;
    public static final int idxPoolTotalSaving = 12;

    /**
     * Performance columns, positions 13 to 36, in four groups of six (write and read MB/s, IOPS,
     * latency) for data, iflash, cache and meta. Reading any of them refreshes pool analytics once
     * they are stale.
     */
    public static final int idxPoolDataWriteMbps = 13;
    public static final int idxPoolDataReadMbps = 14;
    public static final int idxPoolDataWriteIops = 15;
    public static final int idxPoolDataReadIops = 16;
    public static final int idxPoolDataWriteLatency = 17;
    public static final int idxPoolDataReadLatency = 18;
    public static final int idxPoolIFlashWriteMbps = 19;
    public static final int idxPoolIFlashReadMbps = 20;
    public static final int idxPoolIFlashWriteIops = 21;
    public static final int idxPoolIFlashReadIops = 22;
    public static final int idxPoolIFlashWriteLatency = 23;
    public static final int idxPoolIFlashReadLatency = 24;
    public static final int idxPoolCacheWriteMbps = 25;
    public static final int idxPoolCacheReadMbps = 26;
    public static final int idxPoolCacheWriteIops = 27;
    public static final int idxPoolCacheReadIops = 28;
    public static final int idxPoolCacheWriteLatency = 29;
    public static final int idxPoolCacheReadLatency = 30;
    public static final int idxPoolMetaWriteMbps = 31;
    public static final int idxPoolMetaReadMbps = 32;
    public static final int idxPoolMetaWriteIops = 33;
    public static final int idxPoolMetaReadIops = 34;
    public static final int idxPoolMetaWriteLatency = 35;
    public static final int idxPoolMetaReadLatency = 36;

    /**
     * OID of the pool table entry. Its index object is sub-identifier 1 below it (oidPoolIndex),
     * which is why the column sub-identifiers start at 2.
     */
    public static final OID oidPoolEntry = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 4, 2, 1});
    public static final OID oidPoolIndex = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 4, 2, 1, 1});

    /**
     * Column sub-identifiers under oidPoolEntry, each equal to the matching idx constant plus 2.
     * For example colPoolSize 7 pairs with idxPoolSize 5, so that cell is entry.7.<poolIndex>.
     */
    public static final int colPoolName = 2;
    public static final int colPoolState = 3;
    public static final int colPoolHealth = 4;
    public static final int colPoolOwnerController = 5;
    public static final int colPoolProjectCount = 6;
    public static final int colPoolSize = 7;
    public static final int colPoolUsedSize = 8;
    public static final int colPoolFreeSize = 9;
    public static final int colPoolDataSize = 10;
    public static final int colPoolPostDedupDataSize = 11;
    public static final int colPoolPostCompressionDataSize = 12;
    public static final int colPoolUnusedReservedSize = 13;
    public static final int colPoolTotalSaving = 14;
    public static final int colPoolDataWriteMbps = 15;
    public static final int colPoolDataReadMbps = 16;
    public static final int colPoolDataWriteIops = 17;
    public static final int colPoolDataReadIops = 18;
    public static final int colPoolDataWriteLatency = 19;
    public static final int colPoolDataReadLatency = 20;
    public static final int colPoolIFlashWriteMbps = 21;
    public static final int colPoolIFlashReadMbps = 22;
    public static final int colPoolIFlashWriteIops = 23;
    public static final int colPoolIFlashReadIops = 24;
    public static final int colPoolIFlashWriteLatency = 25;
    public static final int colPoolIFlashReadLatency = 26;
    public static final int colPoolCacheWriteMbps = 27;
    public static final int colPoolCacheReadMbps = 28;
    public static final int colPoolCacheWriteIops = 29;
    public static final int colPoolCacheReadIops = 30;
    public static final int colPoolCacheWriteLatency = 31;
    public static final int colPoolCacheReadLatency = 32;
    public static final int colPoolMetaWriteMbps = 33;
    public static final int colPoolMetaReadMbps = 34;
    public static final int colPoolMetaWriteIops = 35;
    public static final int colPoolMetaReadIops = 36;
    public static final int colPoolMetaWriteLatency = 37;
    public static final int colPoolMetaReadLatency = 38;

    /**
     * Built in createPoolTable from one integer sub-index, so each pool row is addressed by a
     * single number such as 3.
     */
    private MOTableSubIndex[] poolEntryIndexes;
    private MOTableIndex poolEntryIndex;
    /**
     * Table wrapping poolEntryModel; getPoolEntry and getPoolEntries return this same reference.
     */
    private MOTable<PoolEntryRow, MOColumn, MOMutableTableModel<PoolEntryRow>> poolEntry;

    public MOTable<PoolEntryRow, MOColumn, MOMutableTableModel<PoolEntryRow>> getPoolEntry() {
        return poolEntry;
    }

    /**
     * Replaces only the table reference. poolEntryModel, which every add, update and remove method
     * here edits, stays the model created in createPoolTable.
     */
    public void setPoolEntry(MOTable<PoolEntryRow, MOColumn, MOMutableTableModel<PoolEntryRow>> sPoolEntry) {
        this.poolEntry = sPoolEntry;
    }

    /**
     * OID of the project table entry. Its index object sits one sub-identifier below
     * (oidProjectIndex), and columns again start at 2.
     */
    public static final OID oidProjectEntry = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 4, 3, 1, 1});
    /**
     * Model behind the project table. Project rows are keyed by a two-part index, pool index then
     * project index.
     */
    protected MOMutableTableModel<ProjectEntryRow> projectEntryModel;

    /**
     * Zero-based value positions for project rows, in the order of addProjectEntry's rowValues.
     * Positions 4 to 10 are the space columns that trigger updateProjectsSpaceInfo when read.
     */
    public static final int idxProjectName = 0;
    public static final int idxProjectPoolName = 1;
    public static final int idxProjectDedupEnabled = 2;
    public static final int idxProjectCompressionEnabled = 3;
    public static final int idxProjectQuotaSize = 4;
    public static final int idxProjectDataSize = 5;
    public static final int idxProjectFreeSize = 6;
    public static final int idxProjectSnapshotSize = 7;
    public static final int idxProjectPostCompressionDataSize = 8;
    public static final int idxProjectUnusedReservedSize = 9;
    public static final int idxProjectTotalSaving = 10;
    public static final int idxProjectLunCount = 11;
    public static final int idxProjectShareCount = 12;

    public static final OID oidProjectIndex = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 4, 3, 1, 1, 1});

    /**
     * Column sub-identifiers, again the idx constant plus 2: colProjectQuotaSize 6 pairs with
     * idxProjectQuotaSize 4.
     */
    public static final int colProjectName = 2;
    public static final int colProjectPoolName = 3;
    public static final int colProjectDedupEnabled = 4;
    public static final int colProjectCompressionEnabled = 5;
    public static final int colProjectQuotaSize = 6;
    public static final int colProjectDataSize = 7;
    public static final int colProjectFreeSize = 8;
    public static final int colProjectSnapshotSize = 9;
    public static final int colProjectPostCompressionDataSize = 10;
    public static final int colProjectUnusedReservedSize = 11;
    public static final int colProjectTotalSaving = 12;
    public static final int colProjectLunCount = 13;
    public static final int colProjectShareCount = 14;

    /**
     * Two sub-indexes, pool then project, so a project row index such as 3.7 begins with its
     * pool's one-part index 3.
     */
    private MOTableSubIndex[] projectEntryIndexes;
    private MOTableIndex projectEntryIndex;
    private MOTable<ProjectEntryRow, MOColumn, MOMutableTableModel<ProjectEntryRow>> projectEntry;

    public MOTable<ProjectEntryRow, MOColumn, MOMutableTableModel<ProjectEntryRow>> getProjectEntry() {
        return projectEntry;
    }

    /**
     * As with setPoolEntry, only the table reference changes; the project model used everywhere
     * else stays the same.
     */
    public void setProjectEntry(MOTable<ProjectEntryRow, MOColumn, MOMutableTableModel<ProjectEntryRow>> sProjectEntry) {
        this.projectEntry = sProjectEntry;
    }

    /**
     * OID of the LUN table entry, with the index object oidLunIndex one level below and columns
     * starting at 2.
     */
    public static final OID oidLunEntry = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 4, 3, 2, 3, 1});
    /**
     * Model behind the LUN table. Rows are keyed pool.project.lun, so a LUN index begins with its
     * project's index.
     */
    protected MOMutableTableModel<LunEntryRow> lunEntryModel;

    /**
     * Zero-based value positions for LUN rows, in the order of addLunEntry's rowValues. Positions
     * 8 to 12 trigger the space refresh and 16 to 21 the analytics refresh.
     */
    public static final int idxLunName = 0;
    public static final int idxLunProjectName = 1;
    public static final int idxLunPoolName = 2;
    public static final int idxLunGUID = 3;
    public static final int idxLunBlockSize = 4;
    public static final int idxLunDedupEnabled = 5;
    public static final int idxLunCompressionEnabled = 6;
    public static final int idxLunSize = 7;
    public static final int idxLunDataSize = 8;
    public static final int idxLunSnapshotSize = 9;
    public static final int idxLunFreeSize = 10;
    public static final int idxLunReservedSize = 11;
    public static final int idxLunCompressedRatio = 12;
    public static final int idxLunProtocol = 13;
    public static final int idxLunTargetGroup = 14;
    public static final int idxLunInitiatorGroup = 15;
    public static final int idxLunWriteMBps = 16;
    public static final int idxLunReadMBps = 17;
    public static final int idxLunWriteIops = 18;
    public static final int idxLunReadIops = 19;
    public static final int idxLunWriteLatency = 20;
    public static final int idxLunReadLatency = 21;

    public static final OID oidLunIndex = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 4, 3, 2, 3, 1, 1});

    public static final String tcDefTruthValue = "TruthValue";

    /**
     * Column sub-identifiers, the idx constant plus 2 (colLunSize 9 for idxLunSize 7).
     * colLunIntiatorGroup pairs with idxLunInitiatorGroup in createLunTable.
     */
    public static final int colLunName = 2;
    public static final int colLunProjectName = 3;
    public static final int colLunPoolName = 4;
    public static final int colLunGUID = 5;
    public static final int colLunBlockSize = 6;
    public static final int colLunDedupEnabled = 7;
    public static final int colLunCompressionEnabled = 8;
    public static final int colLunSize = 9;
    public static final int colLunDataSize = 10;
    public static final int colLunSnapshotSize = 11;
    public static final int colLunFreeSize = 12;
    public static final int colLunReservedSize = 13;
    public static final int colLunCompressedRatio = 14;
    public static final int colLunProtocol = 15;
    public static final int colLunTargetGroup = 16;
    public static final int colLunIntiatorGroup = 17;
    public static final int colLunWriteMBps = 18;
    public static final int colLunReadMBps = 19;
    public static final int colLunWriteIops = 20;
    public static final int colLunReadIops = 21;
    public static final int colLunWriteLatency = 22;
    public static final int colLunReadLatency = 23;

    /**
     * Three sub-indexes, pool, project and LUN, giving row indexes such as 3.7.2.
     */
    private MOTableSubIndex[] lunEntryIndexes;
    private MOTableIndex lunEntryIndex;
    private MOTable<LunEntryRow, MOColumn, MOMutableTableModel<LunEntryRow>> lunEntry;

    public MOTable<LunEntryRow, MOColumn, MOMutableTableModel<LunEntryRow>> getLunEntry() {
        return lunEntry;
    }

    /**
     * Replaces only the table reference; lunEntryModel keeps serving the add, remove and refresh
     * methods.
     */
    public void setLunEntry(MOTable<LunEntryRow, MOColumn, MOMutableTableModel<LunEntryRow>> sLunEntry) {
        this.lunEntry = sLunEntry;
    }

    /**
     * OID of the share table entry. The index object oidShareIndex sits one level below and
     * columns start at 2.
     */
    public static final OID oidShareEntry = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 4, 3, 3, 1, 1});

    /**
     * Model behind the share table, keyed pool.project.share like the LUN table.
     */
    protected MOMutableTableModel<ShareEntryRow> shareEntryModel;

    /**
     * Zero-based value positions for share rows, in the order of addShareEntry's rowValues.
     * Positions 9 to 12 trigger the space refresh and 13 onward the analytics refresh: CIFS
     * columns are 13 to 18 and NFS columns 19 to 24.
     */
    public static final int idxShareName = 0;
    public static final int idxShareMountPoint = 1;
    public static final int idxShareProjectName = 2;
    public static final int idxSharePoolName = 3;
    public static final int idxShareQuota = 4;
    public static final int idxShareNFSEnabled = 5;
    public static final int idxShareCIFSEnabled = 6;
    public static final int idxShareDedupEnabled = 7;
    public static final int idxShareCompressionEnabled = 8;
    public static final int idxShareDataSize = 9;
    public static final int idxShareSnapshotSize = 10;
    public static final int idxShareReservedSize = 11;
    public static final int idxShareCompressedRatio = 12;
    public static final int idxShareCIFSWriteMBps = 13;
    public static final int idxShareCIFSReadMBps = 14;
    public static final int idxShareCIFSWriteIops = 15;
    public static final int idxShareCIFSReadIops = 16;
    public static final int idxShareCIFSWriteLatency = 17;
    public static final int idxShareCIFSReadLatency = 18;
    public static final int idxShareNFSWriteMBps = 19;
    public static final int idxShareNFSReadMBps = 20;
    public static final int idxShareNFSWriteIops = 21;
    public static final int idxShareNFSReadIops = 22;
    public static final int idxShareNFSWriteLatency = 23;
    public static final int idxShareNFSReadLatency = 24;

    public static final OID oidShareIndex = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 4, 3, 3, 1, 1, 1});

    /**
     * Column sub-identifiers, the idx constant plus 2: colShareQuota 6 pairs with idxShareQuota 4.
     */
    public static final int colShareName = 2;
    public static final int colShareMountPoint = 3;
    public static final int colShareProjectName = 4;
    public static final int colSharePoolName = 5;
    public static final int colShareQuota = 6;
    public static final int colShareNFSEnabled = 7;
    public static final int colShareCIFSEnabled = 8;
    public static final int colShareDedupEnabled = 9;
    public static final int colShareCompressionEnabled = 10;

    public static final int colShareDataSize = 11;
    public static final int colShareSnapshotSize = 12;
    public static final int colShareReservedSize = 13;
    public static final int colShareCompressedRatio = 14;
    public static final int colShareCIFSWriteMBps = 15;
    public static final int colShareCIFSReadMBps = 16;
    public static final int colShareCIFSWriteIops = 17;
    public static final int colShareCIFSReadIops = 18;
    public static final int colShareCIFSWriteLatency = 19;
    public static final int colShareCIFSReadLatency = 20;
    public static final int colShareNFSWriteMBps = 21;
    public static final int colShareNFSReadMBps = 22;
    public static final int colShareNFSWriteIops = 23;
    public static final int colShareNFSReadIops = 24;
    public static final int colShareNFSWriteLatency = 25;
    public static final int colShareNFSReadLatency = 26;

    /**
     * Three sub-indexes, pool, project and share, giving row indexes such as 3.7.5.
     */
    private MOTableSubIndex[] shareEntryIndexes;
    private MOTableIndex shareEntryIndex;
    private MOTable<ShareEntryRow, MOColumn, MOMutableTableModel<ShareEntryRow>> shareEntry;

    public MOTable<ShareEntryRow, MOColumn, MOMutableTableModel<ShareEntryRow>> getShareEntry() {
        return shareEntry;
    }

    /**
     * Replaces only the table reference; shareEntryModel keeps serving the add, remove and refresh
     * methods.
     */
    public void setShareEntry(MOTable<ShareEntryRow, MOColumn, MOMutableTableModel<ShareEntryRow>> sShareEntry) {
        this.shareEntry = sShareEntry;
    }

    /**
     * Records which ZFS dataset path a project row index stands for. addProjectEntry calls it so
     * later refreshes can fetch the project again. A second call with the same index overwrites
     * the earlier path.
     */
    public void addProjectMapping(
            String oid,
            String projectZfsPath) {
        projectMap.put(oid, projectZfsPath);
    }

    /**
     * Forgets a project row's path. removeProjectEntry calls it right after removing the row.
     */
    public void removeProjectMapping(
            String oid) {
        projectMap.remove(oid);
    }

    /**
     * Records the LUN dataset path for a row index. Both LUN refresh methods depend on this entry
     * to fetch the volume.
     */
    public void addLunMapping(
            String oid,
            String lunZfsPath) {
        lunMap.put(oid, lunZfsPath);
    }

    /**
     * Called from removeProjectEntry and removeLunEntry when a LUN row is removed by its stored
     * index.
     */
    public void removeLunMapping(
            String oid) {
        lunMap.remove(oid);
    }

    /**
     * Records the share dataset path for a row index. Both share refresh methods depend on this
     * entry to fetch the share.
     */
    public void addShareMapping(
            String oid,
            String shareZfsPath) {
        shareMap.put(oid, shareZfsPath);
    }

    /**
     * Called from removeProjectEntry and removeShareEntry when a share row is removed by its
     * stored index.
     */
    public void removeShareMapping(
            String oid) {
        shareMap.remove(oid);
    }

    /**
     * Builds the four empty tables in order, pool, project, LUN, share. The services are stored
     * first because the create methods read moFactory. Any exception is only logged, so a failure
     * leaves the remaining tables and models null even though the object is still constructed.
     */
    public SnmpDatasetTables(
            SNMPAccessService snmpAccess,
            MOFactory moFact) {

        try {
            snmpAccessService = snmpAccess;
            moFactory = moFact;

            createPoolTable();
            createProjectTable();
            createLunTable();
            createShareTable();

        } catch (Exception ex) {
            logger.error("SelsarioSnmpDatasetTable ctor error : ", ex);
        }
    }
    /**
     * Fills all four tables. Project, LUN and share rows are added from inside createPoolEntries,
     * one pool at a time.
     */
    public void createDatasetEntries(){
        createPoolEntries();
    }

    // ----------------------------------------------------------------------
    // MOTableRow classes. These are normally inner classes of the consuming MO.
    // ----------------------------------------------------------------------
    public class PoolEntryRow extends DefaultMOMutableRow2PC {

        /**
         * Pool row on a two-phase-commit mutable row. It is an inner class so its getValue can
         * read the enclosing object's refresh timestamps and call its pool update methods. The
         * values array must follow the idxPool order, because each typed getter casts the slot at
         * its own position.
         */
        public PoolEntryRow(OID index, Variable[] values) {
            super(index, values);
        }

        /**
         * Getter method for the columnar object: poolName.
         *
         * @return OctetString
         */
        public OctetString getPoolName() {
            // Reads the stored slot through super.getValue, skipping the staleness check in this
            // row's overriding getValue; calling that override here would recurse, since it calls
            // this getter.
            return (OctetString) super.getValue(idxPoolName);
        }

        /**
         * Writes the slot through the base row. The refresh methods write through these typed
         * setters, and writes never start a refresh.
         */
        public void setPoolName(OctetString newValue) {
            super.setValue(idxPoolName, newValue);
        }

        /**
         * Getter method for the columnar object: poolState.
         *
         * @return OctetString
         */
        public OctetString getPoolState() {
            return (OctetString) super.getValue(idxPoolState);
        }

        public void setPoolState(OctetString newValue) {
            super.setValue(idxPoolState, newValue);
        }

        /**
         * Getter method for the columnar object: poolHealth.
         *
         * @return OctetString
         */
        public OctetString getPoolHealth() {
            return (OctetString) super.getValue(idxPoolHealth);
        }

        public void setPoolHealth(OctetString newValue) {
            super.setValue(idxPoolHealth, newValue);
        }

        /**
         * Getter method for the columnar object: poolOwnerController.
         *
         * @return OctetString
         */
        public OctetString getPoolOwnerController() {
            return (OctetString) super.getValue(idxPoolOwnerController);
        }

        public void setPoolOwnerController(OctetString newValue) {
            super.setValue(idxPoolOwnerController, newValue);
        }

        /**
         * Getter method for the columnar object: poolProjectCount.
         *
         * @return UnsignedInteger32
         */
        public UnsignedInteger32 getPoolProjectCount() {
            // The cast assumes the slot holds an UnsignedInteger32; addPoolEntry and
            // updatePoolEntry both store the project count as that type.
            return (UnsignedInteger32) super.getValue(idxPoolProjectCount);
        }

        public void setPoolProjectCount(UnsignedInteger32 newValue) {
            super.setValue(idxPoolProjectCount, newValue);
        }

        /**
         * Getter method for the columnar object: poolSize.
         *
         * @return Counter64
         */
        public Counter64 getPoolSize() {
            // Sizes are Counter64 values built from longs; addPoolEntry and updatePoolSpaceInfo
            // cast the widget's byte counts to long before wrapping them.
            return (Counter64) super.getValue(idxPoolSize);
        }

        public void setPoolSize(Counter64 newValue) {
            super.setValue(idxPoolSize, newValue);
        }

        /**
         * Getter method for the columnar object: poolUsedSize.
         *
         * @return Counter64
         */
        public Counter64 getPoolUsedSize() {
            return (Counter64) super.getValue(idxPoolUsedSize);
        }

        public void setPoolUsedSize(Counter64 newValue) {
            super.setValue(idxPoolUsedSize, newValue);
        }

        /**
         * Getter method for the columnar object: poolFreeSize.
         *
         * @return Counter64
         */
        public Counter64 getPoolFreeSize() {
            return (Counter64) super.getValue(idxPoolFreeSize);
        }

        public void setPoolFreeSize(Counter64 newValue) {
            super.setValue(idxPoolFreeSize, newValue);
        }

        /**
         * Getter method for the columnar object: poolDataSize.
         *
         * @return Counter64
         */
        public Counter64 getPoolDataSize() {
            return (Counter64) super.getValue(idxPoolDataSize);
        }

        public void setPoolDataSize(Counter64 newValue) {
            super.setValue(idxPoolDataSize, newValue);
        }

        /**
         * Getter method for the columnar object: poolPostDedupDataSize.
         *
         * @return Counter64
         */
        public Counter64 getPoolPostDedupDataSize() {
            return (Counter64) super.getValue(idxPoolPostDedupDataSize);
        }

        public void setPoolPostDedupDataSize(Counter64 newValue) {
            super.setValue(idxPoolPostDedupDataSize, newValue);
        }

        /**
         * Getter method for the columnar object: poolPostCompressionDataSize.
         *
         * @return Counter64
         */
        public Counter64 getPoolPostCompressionDataSize() {
            return (Counter64) super.getValue(idxPoolPostCompressionDataSize);
        }

        public void setPoolPostCompressionDataSize(Counter64 newValue) {
            super.setValue(idxPoolPostCompressionDataSize, newValue);
        }

        /**
         * Getter method for the columnar object: poolUnusedReservedSize.
         *
         * @return Counter64
         */
        public Counter64 getPoolUnusedReservedSize() {
            return (Counter64) super.getValue(idxPoolUnusedReservedSize);
        }

        public void setPoolUnusedReservedSize(Counter64 newValue) {
            super.setValue(idxPoolUnusedReservedSize, newValue);
        }

        /**
         * Getter method for the columnar object: poolTotalSaving.
         *
         * @return OctetString
         */
        public OctetString getPoolTotalSaving() {
            // The total saving is stored as display text taken from the widget's percent saving,
            // not as a number. addPoolEntry falls back to "0.0 %" when that text is empty.
            return (OctetString) super.getValue(idxPoolTotalSaving);
        }

        public void setPoolTotalSaving(OctetString newValue) {
            super.setValue(idxPoolTotalSaving, newValue);
        }

        /**
         * Performance slots start at 0 in addPoolEntry and are only filled by
         * updatePoolAnalyticData.
         */
        public UnsignedInteger32 getPoolDataWriteMbps() {
            return (UnsignedInteger32) super.getValue(idxPoolDataWriteMbps);
        }

        public void setPoolDataWriteMbps(UnsignedInteger32 newValue) {
            super.setValue(idxPoolDataWriteMbps, newValue);
        }

        public UnsignedInteger32 getPoolDataReadMbps() {
            return (UnsignedInteger32) super.getValue(idxPoolDataReadMbps);
        }

        public void setPoolDataReadMbps(UnsignedInteger32 newValue) {
            super.setValue(idxPoolDataReadMbps, newValue);
        }

        public UnsignedInteger32 getPoolDataWriteIops() {
            return (UnsignedInteger32) super.getValue(idxPoolDataWriteIops);
        }

        public void setPoolDataWriteIops(UnsignedInteger32 newValue) {
            super.setValue(idxPoolDataWriteIops, newValue);
        }

        public UnsignedInteger32 getPoolDataReadIops() {
            return (UnsignedInteger32) super.getValue(idxPoolDataReadIops);
        }

        public void setPoolDataReadIops(UnsignedInteger32 newValue) {
            super.setValue(idxPoolDataReadIops, newValue);
        }

        public UnsignedInteger32 getPoolDataWriteLatency() {
            return (UnsignedInteger32) super.getValue(idxPoolDataWriteLatency);
        }

        public void setPoolDataWriteLatency(UnsignedInteger32 newValue) {
            super.setValue(idxPoolDataWriteLatency, newValue);
        }

        public UnsignedInteger32 getPoolDataReadLatency() {
            return (UnsignedInteger32) super.getValue(idxPoolDataReadLatency);
        }

        public void setPoolDataReadLatency(UnsignedInteger32 newValue) {
            super.setValue(idxPoolDataReadLatency, newValue);
        }

        public UnsignedInteger32 getPoolIFlashWriteMbps() {
            return (UnsignedInteger32) super.getValue(idxPoolIFlashWriteMbps);
        }

        public void setPoolIFlashWriteMbps(UnsignedInteger32 newValue) {
            super.setValue(idxPoolIFlashWriteMbps, newValue);
        }

        public UnsignedInteger32 getPoolIFlashReadMbps() {
            return (UnsignedInteger32) super.getValue(idxPoolIFlashReadMbps);
        }

        public void setPoolIFlashReadMbps(UnsignedInteger32 newValue) {
            super.setValue(idxPoolIFlashReadMbps, newValue);
        }

        public UnsignedInteger32 getPoolIFlashWriteIops() {
            return (UnsignedInteger32) super.getValue(idxPoolIFlashWriteIops);
        }

        public void setPoolIFlashWriteIops(UnsignedInteger32 newValue) {
            super.setValue(idxPoolIFlashWriteIops, newValue);
        }

        public UnsignedInteger32 getPoolIFlashReadIops() {
            return (UnsignedInteger32) super.getValue(idxPoolIFlashReadIops);
        }

        public void setPoolIFlashReadIops(UnsignedInteger32 newValue) {
            super.setValue(idxPoolIFlashReadIops, newValue);
        }

        public UnsignedInteger32 getPoolIFlashWriteLatency() {
            return (UnsignedInteger32) super.getValue(idxPoolIFlashWriteLatency);
        }

        public void setPoolIFlashWriteLatency(UnsignedInteger32 newValue) {
            super.setValue(idxPoolIFlashWriteLatency, newValue);
        }

        public UnsignedInteger32 getPoolIFlashReadLatency() {
            return (UnsignedInteger32) super.getValue(idxPoolIFlashReadLatency);
        }

        public void setPoolIFlashReadLatency(UnsignedInteger32 newValue) {
            super.setValue(idxPoolIFlashReadLatency, newValue);
        }

        public UnsignedInteger32 getPoolCacheWriteMbps() {
            return (UnsignedInteger32) super.getValue(idxPoolCacheWriteMbps);
        }

        public void setPoolCacheWriteMbps(UnsignedInteger32 newValue) {
            super.setValue(idxPoolCacheWriteMbps, newValue);
        }

        public UnsignedInteger32 getPoolCacheReadMbps() {
            return (UnsignedInteger32) super.getValue(idxPoolCacheReadMbps);
        }

        public void setPoolCacheReadMbps(UnsignedInteger32 newValue) {
            super.setValue(idxPoolCacheReadMbps, newValue);
        }

        public UnsignedInteger32 getPoolCacheWriteIops() {
            return (UnsignedInteger32) super.getValue(idxPoolCacheWriteIops);
        }

        public void setPoolCacheWriteIops(UnsignedInteger32 newValue) {
            super.setValue(idxPoolCacheWriteIops, newValue);
        }

        public UnsignedInteger32 getPoolCacheReadIops() {
            return (UnsignedInteger32) super.getValue(idxPoolCacheReadIops);
        }

        public void setPoolCacheReadIops(UnsignedInteger32 newValue) {
            super.setValue(idxPoolCacheReadIops, newValue);
        }

        public UnsignedInteger32 getPoolCacheWriteLatency() {
            return (UnsignedInteger32) super.getValue(idxPoolCacheWriteLatency);
        }

        public void setPoolCacheWriteLatency(UnsignedInteger32 newValue) {
            super.setValue(idxPoolCacheWriteLatency, newValue);
        }

        public UnsignedInteger32 getPoolCacheReadLatency() {
            return (UnsignedInteger32) super.getValue(idxPoolCacheReadLatency);
        }

        public void setPoolCacheReadLatency(UnsignedInteger32 newValue) {
            super.setValue(idxPoolCacheReadLatency, newValue);
        }

        public UnsignedInteger32 getPoolMetaWriteMbps() {
            return (UnsignedInteger32) super.getValue(idxPoolMetaWriteMbps);
        }

        public void setPoolMetaWriteMbps(UnsignedInteger32 newValue) {
            super.setValue(idxPoolMetaWriteMbps, newValue);
        }

        public UnsignedInteger32 getPoolMetaReadMbps() {
            return (UnsignedInteger32) super.getValue(idxPoolMetaReadMbps);
        }

        public void setPoolMetaReadMbps(UnsignedInteger32 newValue) {
            super.setValue(idxPoolMetaReadMbps, newValue);
        }

        public UnsignedInteger32 getPoolMetaWriteIops() {
            return (UnsignedInteger32) super.getValue(idxPoolMetaWriteIops);
        }

        public void setPoolMetaWriteIops(UnsignedInteger32 newValue) {
            super.setValue(idxPoolMetaWriteIops, newValue);
        }

        public UnsignedInteger32 getPoolMetaReadIops() {
            return (UnsignedInteger32) super.getValue(idxPoolMetaReadIops);
        }

        public void setPoolMetaReadIops(UnsignedInteger32 newValue) {
            super.setValue(idxPoolMetaReadIops, newValue);
        }

        public UnsignedInteger32 getPoolMetaWriteLatency() {
            return (UnsignedInteger32) super.getValue(idxPoolMetaWriteLatency);
        }

        public void setPoolMetaWriteLatency(UnsignedInteger32 newValue) {
            super.setValue(idxPoolMetaWriteLatency, newValue);
        }

        public UnsignedInteger32 getPoolMetaReadLatency() {
            return (UnsignedInteger32) super.getValue(idxPoolMetaReadLatency);
        }

        public void setPoolMetaReadLatency(UnsignedInteger32 newValue) {
            super.setValue(idxPoolMetaReadLatency, newValue);
        }

        /**
         * Answers a read of one column, first refreshing the whole pool table when that column's
         * data is stale. Positions 5 to 12 (size through total saving) use the space-info
         * timestamp and 13 upward use the analytics timestamp. Positions 0 to 4 never start a
         * refresh, although a space refresh also rewrites state, health and owner controller. The
         * refresh runs before the switch, so the value returned is the one just written.
         */
        public Variable getValue(int column) {
            long currentTime = System.currentTimeMillis();

            // refresh stale space info (10 s) and analytics (5 s) before answering
            if ((column > idxPoolProjectCount) && (column < idxPoolTotalSaving + 1)) {
                // The test is strictly greater-than, so a gap exactly equal to the tolerance still
                // serves the cached values. Nothing serializes these refreshes, so reads that
                // arrive together before the timestamp moves may each run one.
                if (currentTime - lastPoolSpaceInfoUpdatedTime > SelsarioSnmpCommon.TOLERANCE_FOR_STALE_SPACE_INFO) {
                    updatePoolSpaceInfo();
                }
            }

            // Every position above 12 is a performance column. The analytics timestamp is separate
            // from the space one, so the two refreshes run on their own schedules.
            if (column > idxPoolTotalSaving) {
                if ((currentTime - lastPoolAnalyticUpdatedTime) > SelsarioSnmpCommon.TOLERANCE_FOR_STALE_ANALYTIC_DATA) {
                    updatePoolAnalyticData();
                }
            }

            // One typed getter per position; a position outside 0 to 36 falls through to the base
            // row.
            switch (column) {
                case idxPoolName:
                    return getPoolName();
                case idxPoolState:
                    return getPoolState();
                case idxPoolHealth:
                    return getPoolHealth();
                case idxPoolOwnerController:
                    return getPoolOwnerController();
                case idxPoolProjectCount:
                    return getPoolProjectCount();
                case idxPoolSize:
                    return getPoolSize();
                case idxPoolUsedSize:
                    return getPoolUsedSize();
                case idxPoolFreeSize:
                    return getPoolFreeSize();
                case idxPoolDataSize:
                    return getPoolDataSize();
                case idxPoolPostDedupDataSize:
                    return getPoolPostDedupDataSize();
                case idxPoolPostCompressionDataSize:
                    return getPoolPostCompressionDataSize();
                case idxPoolUnusedReservedSize:
                    return getPoolUnusedReservedSize();
                case idxPoolTotalSaving:
                    return getPoolTotalSaving();
                case idxPoolDataWriteMbps:
                    return getPoolDataWriteMbps();
                case idxPoolDataReadMbps:
                    return getPoolDataReadMbps();
                case idxPoolDataWriteIops:
                    return getPoolDataWriteIops();
                case idxPoolDataReadIops:
                    return getPoolDataReadIops();
                case idxPoolDataWriteLatency:
                    return getPoolDataWriteLatency();
                case idxPoolDataReadLatency:
                    return getPoolDataReadLatency();
                case idxPoolIFlashWriteMbps:
                    return getPoolIFlashWriteMbps();
                case idxPoolIFlashReadMbps:
                    return getPoolIFlashReadMbps();
                case idxPoolIFlashWriteIops:
                    return getPoolIFlashWriteIops();
                case idxPoolIFlashReadIops:
                    return getPoolIFlashReadIops();
                case idxPoolIFlashWriteLatency:
                    return getPoolIFlashWriteLatency();
                case idxPoolIFlashReadLatency:
                    return getPoolIFlashReadLatency();
                case idxPoolCacheWriteMbps:
                    return getPoolCacheWriteMbps();
                case idxPoolCacheReadMbps:
                    return getPoolCacheReadMbps();
                case idxPoolCacheWriteIops:
                    return getPoolCacheWriteIops();
                case idxPoolCacheReadIops:
                    return getPoolCacheReadIops();
                case idxPoolCacheWriteLatency:
                    return getPoolCacheWriteLatency();
                case idxPoolCacheReadLatency:
                    return getPoolCacheReadLatency();
                case idxPoolMetaWriteMbps:
                    return getPoolMetaWriteMbps();
                case idxPoolMetaReadMbps:
                    return getPoolMetaReadMbps();
                case idxPoolMetaWriteIops:
                    return getPoolMetaWriteIops();
                case idxPoolMetaReadIops:
                    return getPoolMetaReadIops();
                case idxPoolMetaWriteLatency:
                    return getPoolMetaWriteLatency();
                case idxPoolMetaReadLatency:
                    return getPoolMetaReadLatency();
                default:
                    return super.getValue(column);
            }
        }

        /**
         * Routes a write to the typed setter, casting the incoming Variable to that column's type,
         * so a value of another type throws ClassCastException. Unlike getValue, a write never
         * starts a refresh.
         */
        public void setValue(int column, Variable value) {
            switch (column) {
                case idxPoolName:
                    setPoolName((OctetString) value);
                    break;
                case idxPoolState:
                    setPoolState((OctetString) value);
                    break;
                case idxPoolHealth:
                    setPoolHealth((OctetString) value);
                    break;
                case idxPoolOwnerController:
                    setPoolOwnerController((OctetString) value);
                    break;
                case idxPoolProjectCount:
                    setPoolProjectCount((UnsignedInteger32) value);
                    break;
                case idxPoolSize:
                    setPoolSize((Counter64) value);
                    break;
                case idxPoolUsedSize:
                    setPoolUsedSize((Counter64) value);
                    break;
                case idxPoolFreeSize:
                    setPoolFreeSize((Counter64) value);
                    break;
                case idxPoolDataSize:
                    setPoolDataSize((Counter64) value);
                    break;
                case idxPoolPostDedupDataSize:
                    setPoolPostDedupDataSize((Counter64) value);
                    break;
                case idxPoolPostCompressionDataSize:
                    setPoolPostCompressionDataSize((Counter64) value);
                    break;
                case idxPoolUnusedReservedSize:
                    setPoolUnusedReservedSize((Counter64) value);
                    break;
                case idxPoolTotalSaving:
                    setPoolTotalSaving((OctetString) value);
                    break;
                case idxPoolDataWriteMbps:
                    setPoolDataWriteMbps((UnsignedInteger32) value);
                    break;
                case idxPoolDataReadMbps:
                    setPoolDataReadMbps((UnsignedInteger32) value);
                    break;
                case idxPoolDataWriteIops:
                    setPoolDataWriteIops((UnsignedInteger32) value);
                    break;
                case idxPoolDataReadIops:
                    setPoolDataReadIops((UnsignedInteger32) value);
                    break;
                case idxPoolDataWriteLatency:
                    setPoolDataWriteLatency((UnsignedInteger32) value);
                    break;
                case idxPoolDataReadLatency:
                    setPoolDataReadLatency((UnsignedInteger32) value);
                    break;
                case idxPoolIFlashWriteMbps:
                    setPoolIFlashWriteMbps((UnsignedInteger32) value);
                    break;
                case idxPoolIFlashReadMbps:
                    setPoolIFlashReadMbps((UnsignedInteger32) value);
                    break;
                case idxPoolIFlashWriteIops:
                    setPoolIFlashWriteIops((UnsignedInteger32) value);
                    break;
                case idxPoolIFlashReadIops:
                    setPoolIFlashReadIops((UnsignedInteger32) value);
                    break;
                case idxPoolIFlashWriteLatency:
                    setPoolIFlashWriteLatency((UnsignedInteger32) value);
                    break;
                case idxPoolIFlashReadLatency:
                    setPoolIFlashReadLatency((UnsignedInteger32) value);
                    break;
                case idxPoolCacheWriteMbps:
                    setPoolCacheWriteMbps((UnsignedInteger32) value);
                    break;
                case idxPoolCacheReadMbps:
                    setPoolCacheReadMbps((UnsignedInteger32) value);
                    break;
                case idxPoolCacheWriteIops:
                    setPoolCacheWriteIops((UnsignedInteger32) value);
                    break;
                case idxPoolCacheReadIops:
                    setPoolCacheReadIops((UnsignedInteger32) value);
                    break;
                case idxPoolCacheWriteLatency:
                    setPoolCacheWriteLatency((UnsignedInteger32) value);
                    break;
                case idxPoolCacheReadLatency:
                    setPoolCacheReadLatency((UnsignedInteger32) value);
                    break;
                case idxPoolMetaWriteMbps:
                    setPoolMetaWriteMbps((UnsignedInteger32) value);
                    break;
                case idxPoolMetaReadMbps:
                    setPoolMetaReadMbps((UnsignedInteger32) value);
                    break;
                case idxPoolMetaWriteIops:
                    setPoolMetaWriteIops((UnsignedInteger32) value);
                    break;
                case idxPoolMetaReadIops:
                    setPoolMetaReadIops((UnsignedInteger32) value);
                    break;
                case idxPoolMetaWriteLatency:
                    setPoolMetaWriteLatency((UnsignedInteger32) value);
                    break;
                case idxPoolMetaReadLatency:
                    setPoolMetaReadLatency((UnsignedInteger32) value);
                    break;
                default:
                    super.setValue(column, value);
            }
        }
    }

    /**
     * Row factory installed on the pool model so any row the model creates is a PoolEntryRow. Rows
     * added in this class are built directly with new PoolEntryRow instead. Both methods lock the
     * factory instance, not the tables.
     */
    class PoolEntryRowFactory implements MOTableRowFactory<PoolEntryRow> {

        public synchronized PoolEntryRow createRow(
                OID index,
                Variable[] values)
                throws UnsupportedOperationException {
            PoolEntryRow row;

            row = new PoolEntryRow(index, values);
            return row;
        }

        /**
         * Nothing to release; a row holds only its index and value array.
         */
        public synchronized void freeRow(
                PoolEntryRow row) {
        }
    }

    /**
     * Same table as getPoolEntry, under a second name.
     */
    public MOTable<PoolEntryRow, MOColumn, MOMutableTableModel<PoolEntryRow>> getPoolEntries() {
        return (poolEntry);
    }

    public class ProjectEntryRow extends DefaultMOMutableRow2PC {

        /**
         * Project row. As an inner class, its getValue reaches the project space timestamp and
         * updateProjectsSpaceInfo. Values follow the idxProject order: names and flags as text,
         * sizes as Counter64, and the LUN and share counts as UnsignedInteger32.
         */
        public ProjectEntryRow(OID index, Variable[] values) {
            super(index, values);
        }

        /**
         * Getter method for the columnar object: projectName.
         *
         * @return OctetString
         */
        public OctetString getProjectName() {
            // Like every typed getter here, reads the base slot directly so the refresh check in
            // getValue is not re-entered.
            return (OctetString) super.getValue(idxProjectName);
        }

        public void setProjectName(OctetString newValue) {
            super.setValue(idxProjectName, newValue);
        }

        /**
         * Getter method for the columnar object: projectPoolName.
         *
         * @return OctetString
         */
        public OctetString getProjectPoolName() {
            return (OctetString) super.getValue(idxProjectPoolName);
        }

        public void setProjectPoolName(OctetString newValue) {
            super.setValue(idxProjectPoolName, newValue);
        }

        /**
         * Getter method for the columnar object: projectDedupEnabled.
         *
         * @return OctetString
         */
        public OctetString getProjectDedupEnabled() {
            // Dedup and compression flags are stored as the project's own strings in OctetString
            // columns, not as numeric truth values.
            return (OctetString) super.getValue(idxProjectDedupEnabled);
        }

        public void setProjectDedupEnabled(OctetString newValue) {
            super.setValue(idxProjectDedupEnabled, newValue);
        }

        /**
         * Getter method for the columnar object: projectCompressionEnabled.
         *
         * @return OctetString
         */
        public OctetString getProjectCompressionEnabled() {
            return (OctetString) super.getValue(idxProjectCompressionEnabled);
        }

        public void setProjectCompressionEnabled(OctetString newValue) {
            super.setValue(idxProjectCompressionEnabled, newValue);
        }

        /**
         * Getter method for the columnar object: projectQuotaSize.
         *
         * @return Counter64
         */
        public Counter64 getProjectQuotaSize() {
            return (Counter64) super.getValue(idxProjectQuotaSize);
        }

        public void setProjectQuotaSize(Counter64 newValue) {
            super.setValue(idxProjectQuotaSize, newValue);
        }

        /**
         * Getter method for the columnar object: projectDataSize.
         *
         * @return Counter64
         */
        public Counter64 getProjectDataSize() {
            return (Counter64) super.getValue(idxProjectDataSize);
        }

        public void setProjectDataSize(Counter64 newValue) {
            super.setValue(idxProjectDataSize, newValue);
        }

        /**
         * Getter method for the columnar object: projectFreeSize.
         *
         * @return Counter64
         */
        public Counter64 getProjectFreeSize() {
            return (Counter64) super.getValue(idxProjectFreeSize);
        }

        public void setProjectFreeSize(Counter64 newValue) {
            super.setValue(idxProjectFreeSize, newValue);
        }

        /**
         * Getter method for the columnar object: projectSnapshotSize.
         *
         * @return Counter64
         */
        public Counter64 getProjectSnapshotSize() {
            return (Counter64) super.getValue(idxProjectSnapshotSize);
        }

        public void setProjectSnapshotSize(Counter64 newValue) {
            super.setValue(idxProjectSnapshotSize, newValue);
        }

        /**
         * Getter method for the columnar object: projectPostCompressionDataSize.
         *
         * @return Counter64
         */
        public Counter64 getProjectPostCompressionDataSize() {
            return (Counter64) super.getValue(idxProjectPostCompressionDataSize);
        }

        public void setProjectPostCompressionDataSize(Counter64 newValue) {
            super.setValue(idxProjectPostCompressionDataSize, newValue);
        }

        /**
         * Getter method for the columnar object: projectUnusedReservedSize.
         *
         * @return Counter64
         */
        public Counter64 getProjectUnusedReservedSize() {
            return (Counter64) super.getValue(idxProjectUnusedReservedSize);
        }

        public void setProjectUnusedReservedSize(Counter64 newValue) {
            super.setValue(idxProjectUnusedReservedSize, newValue);
        }

        /**
         * Getter method for the columnar object: projectTotalSaving.
         *
         * @return OctetString
         */
        public OctetString getProjectTotalSaving() {
            // Display text built by addProjectEntry and updateProjectsSpaceInfo from the rounded
            // saving percentage, for example "25.0 %".
            return (OctetString) super.getValue(idxProjectTotalSaving);
        }

        public void setProjectTotalSaving(OctetString newValue) {
            super.setValue(idxProjectTotalSaving, newValue);
        }

        /**
         * Counts come from the volumes and shares lists of the sub-project service, and are 0 when
         * that lookup returns nothing.
         */
        public UnsignedInteger32 getProjectLunCount() {
            return (UnsignedInteger32) super.getValue(idxProjectLunCount);
        }

        public void setProjectLunCount(UnsignedInteger32 newValue) {
            super.setValue(idxProjectLunCount, newValue);
        }

        public UnsignedInteger32 getProjectShareCount() {
            return (UnsignedInteger32) super.getValue(idxProjectShareCount);
        }

        public void setProjectShareCount(UnsignedInteger32 newValue) {
            super.setValue(idxProjectShareCount, newValue);
        }

        /**
         * Positions 4 to 10 (quota through total saving) refresh the project space info when it is
         * stale. Names, flags and the LUN and share counts are served as stored, and projects have
         * no analytics columns.
         */
        public Variable getValue(int column) {
            long currentTime = System.currentTimeMillis();

            // refresh stale space info (10 s) before answering
            if ((column > idxProjectCompressionEnabled) && (column < idxProjectTotalSaving + 1)) {
                if (currentTime - lastProjectSpaceInfoUpdatedTime > SelsarioSnmpCommon.TOLERANCE_FOR_STALE_SPACE_INFO) {
                    updateProjectsSpaceInfo();
                }
            }

            switch (column) {
                case idxProjectName:
                    return getProjectName();
                case idxProjectPoolName:
                    return getProjectPoolName();
                case idxProjectDedupEnabled:
                    return getProjectDedupEnabled();
                case idxProjectCompressionEnabled:
                    return getProjectCompressionEnabled();
                case idxProjectQuotaSize:
                    return getProjectQuotaSize();
                case idxProjectDataSize:
                    return getProjectDataSize();
                case idxProjectFreeSize:
                    return getProjectFreeSize();
                case idxProjectSnapshotSize:
                    return getProjectSnapshotSize();
                case idxProjectPostCompressionDataSize:
                    return getProjectPostCompressionDataSize();
                case idxProjectUnusedReservedSize:
                    return getProjectUnusedReservedSize();
                case idxProjectTotalSaving:
                    return getProjectTotalSaving();
                case idxProjectLunCount:
                    return getProjectLunCount();
                case idxProjectShareCount:
                    return getProjectShareCount();
                default:
                    return super.getValue(column);
            }
        }

        /**
         * Typed write by position, casting to the column's type; no refresh happens on writes.
         */
        public void setValue(int column, Variable value) {
            switch (column) {
                case idxProjectName:
                    setProjectName((OctetString) value);
                    break;
                case idxProjectPoolName:
                    setProjectPoolName((OctetString) value);
                    break;
                case idxProjectDedupEnabled:
                    setProjectDedupEnabled((OctetString) value);
                    break;
                case idxProjectCompressionEnabled:
                    setProjectCompressionEnabled((OctetString) value);
                    break;
                case idxProjectQuotaSize:
                    setProjectQuotaSize((Counter64) value);
                    break;
                case idxProjectDataSize:
                    setProjectDataSize((Counter64) value);
                    break;
                case idxProjectFreeSize:
                    setProjectFreeSize((Counter64) value);
                    break;
                case idxProjectSnapshotSize:
                    setProjectSnapshotSize((Counter64) value);
                    break;
                case idxProjectPostCompressionDataSize:
                    setProjectPostCompressionDataSize((Counter64) value);
                    break;
                case idxProjectUnusedReservedSize:
                    setProjectUnusedReservedSize((Counter64) value);
                    break;
                case idxProjectTotalSaving:
                    setProjectTotalSaving((OctetString) value);
                    break;
                case idxProjectLunCount:
                    setProjectLunCount((UnsignedInteger32) value);
                    break;
                case idxProjectShareCount:
                    setProjectShareCount((UnsignedInteger32) value);
                    break;
                default:
                    super.setValue(column, value);
            }
        }
    }

    /**
     * Row factory for the project model; rows added in this class are built directly, and freeRow
     * has nothing to release.
     */
    class ProjectEntryRowFactory implements MOTableRowFactory<ProjectEntryRow> {

        public synchronized ProjectEntryRow createRow(
                OID index,
                Variable[] values)
                throws UnsupportedOperationException {
            ProjectEntryRow row;

            row = new ProjectEntryRow(index, values);
            return row;
        }

        public synchronized void freeRow(
                ProjectEntryRow row) {
        }
    }

    public class LunEntryRow extends DefaultMOMutableRow2PC {

        /**
         * LUN row. Its getValue reaches the enclosing object's LUN timestamps and both LUN refresh
         * methods.
         */
        public LunEntryRow(OID index, Variable[] values) {
            super(index, values);
        }

        /**
         * Getter method for the columnar object: lunName.
         *
         * @return OctetString
         */
        public OctetString getLunName() {
            // Base slot read, bypassing the refresh logic in getValue.
            return (OctetString) super.getValue(idxLunName);
        }

        public void setLunName(OctetString newValue) {
            super.setValue(idxLunName, newValue);
        }

        /**
         * Getter method for the columnar object: lunProjectName.
         *
         * @return OctetString
         */
        public OctetString getLunProjectName() {
            return (OctetString) super.getValue(idxLunProjectName);
        }

        public void setLunProjectName(OctetString newValue) {
            super.setValue(idxLunProjectName, newValue);
        }

        /**
         * Getter method for the columnar object: lunPoolName.
         *
         * @return OctetString
         */
        public OctetString getLunPoolName() {
            return (OctetString) super.getValue(idxLunPoolName);
        }

        public void setLunPoolName(OctetString newValue) {
            super.setValue(idxLunPoolName, newValue);
        }

        /**
         * Getter method for the columnar object: lunGUID.
         *
         * @return OctetString
         */
        public OctetString getLunGUID() {
            return (OctetString) super.getValue(idxLunGUID);
        }

        public void setLunGUID(OctetString newValue) {
            super.setValue(idxLunGUID, newValue);
        }

        /**
         * Getter method for the columnar object: lunBlockSize.
         *
         * @return OctetString
         */
        public OctetString getLunBlockSize() {
            // Block size is kept as the volume's own text, not converted to a number.
            return (OctetString) super.getValue(idxLunBlockSize);
        }

        public void setLunBlockSize(OctetString newValue) {
            super.setValue(idxLunBlockSize, newValue);
        }

        /**
         * Getter method for the columnar object: lunDedupEnabled.
         *
         * @return OctetString
         */
        public OctetString getLunDedupEnabled() {
            return (OctetString) super.getValue(idxLunDedupEnabled);
        }

        public void setLunDedupEnabled(OctetString newValue) {
            super.setValue(idxLunDedupEnabled, newValue);
        }

        /**
         * Getter method for the columnar object: lunCompressionEnabled.
         *
         * @return OctetString
         */
        public OctetString getLunCompressionEnabled() {
            return (OctetString) super.getValue(idxLunCompressionEnabled);
        }

        public void setLunCompressionEnabled(OctetString newValue) {
            super.setValue(idxLunCompressionEnabled, newValue);
        }

        /**
         * Getter method for the columnar object: lunSize.
         *
         * @return Counter64
         */
        public Counter64 getLunSize() {
            return (Counter64) super.getValue(idxLunSize);
        }

        public void setLunSize(Counter64 newValue) {
            super.setValue(idxLunSize, newValue);
        }

        /**
         * Getter method for the columnar object: lunDataSize.
         *
         * @return Counter64
         */
        public Counter64 getLunDataSize() {
            return (Counter64) super.getValue(idxLunDataSize);
        }

        public void setLunDataSize(Counter64 newValue) {
            super.setValue(idxLunDataSize, newValue);
        }

        /**
         * Getter method for the columnar object: lunSnapshotSize.
         *
         * @return Counter64
         */
        public Counter64 getLunSnapshotSize() {
            return (Counter64) super.getValue(idxLunSnapshotSize);
        }

        public void setLunSnapshotSize(Counter64 newValue) {
            super.setValue(idxLunSnapshotSize, newValue);
        }

        /**
         * Getter method for the columnar object: lunFreeSize.
         *
         * @return Counter64
         */
        public Counter64 getLunFreeSize() {
            return (Counter64) super.getValue(idxLunFreeSize);
        }

        public void setLunFreeSize(Counter64 newValue) {
            super.setValue(idxLunFreeSize, newValue);
        }

        /**
         * Getter method for the columnar object: lunReservedSize.
         *
         * @return Counter64
         */
        public Counter64 getLunReservedSize() {
            return (Counter64) super.getValue(idxLunReservedSize);
        }

        public void setLunReservedSize(Counter64 newValue) {
            super.setValue(idxLunReservedSize, newValue);
        }

        /**
         * Getter method for the columnar object: lunCompressedRatio.
         *
         * @return UnsignedInteger32
         */
        public UnsignedInteger32 getLunCompressedRatio() {
            // Holds the rounded compression saving percentage computed in addLunEntry and
            // updateLunsSpaceInfo, for example 25 when a quarter of the original data was saved.
            return (UnsignedInteger32) super.getValue(idxLunCompressedRatio);
        }

        public void setLunCompressedRatio(UnsignedInteger32 newValue) {
            super.setValue(idxLunCompressedRatio, newValue);
        }

        /**
         * Getter method for the columnar object: lunProtocol.
         *
         * @return OctetString
         */
        public OctetString getLunProtocol() {
            return (OctetString) super.getValue(idxLunProtocol);
        }

        public void setLunProtocol(OctetString newValue) {
            super.setValue(idxLunProtocol, newValue);
        }

        /**
         * Getter method for the columnar object: lunTargetGroup.
         *
         * @return OctetString
         */
        public OctetString getLunTargetGroup() {
            // Target and initiator group names are joined with a space after each name, built from
            // the views the LUN uses.
            return (OctetString) super.getValue(idxLunTargetGroup);
        }

        public void setLunTargetGroup(OctetString newValue) {
            super.setValue(idxLunTargetGroup, newValue);
        }

        /**
         * Getter method for the columnar object: lunIntiatorGroup.
         *
         * @return OctetString
         */
        public OctetString getLunIntiatorGroup() {
            return (OctetString) super.getValue(idxLunInitiatorGroup);
        }

        public void setLunIntiatorGroup(OctetString newValue) {
            super.setValue(idxLunInitiatorGroup, newValue);
        }

        /**
         * Performance slots; they stay 0 until updateLunsAnalyticData finds the LUN in its
         * results.
         */
        public UnsignedInteger32 getLunWriteMBps() {
            return (UnsignedInteger32) super.getValue(idxLunWriteMBps);
        }

        public void setLunWriteMBps(UnsignedInteger32 newValue) {
            super.setValue(idxLunWriteMBps, newValue);
        }

        public UnsignedInteger32 getLunReadMBps() {
            return (UnsignedInteger32) super.getValue(idxLunReadMBps);
        }

        public void setLunReadMBps(UnsignedInteger32 newValue) {
            super.setValue(idxLunReadMBps, newValue);
        }

        public UnsignedInteger32 getLunWriteIops() {
            return (UnsignedInteger32) super.getValue(idxLunWriteIops);
        }

        public void setLunWriteIops(UnsignedInteger32 newValue) {
            super.setValue(idxLunWriteIops, newValue);
        }

        public UnsignedInteger32 getLunReadIops() {
            return (UnsignedInteger32) super.getValue(idxLunReadIops);
        }

        public void setLunReadIops(UnsignedInteger32 newValue) {
            super.setValue(idxLunReadIops, newValue);
        }

        public UnsignedInteger32 getLunWriteLatency() {
            return (UnsignedInteger32) super.getValue(idxLunWriteLatency);
        }

        public void setLunWriteLatency(UnsignedInteger32 newValue) {
            super.setValue(idxLunWriteLatency, newValue);
        }

        public UnsignedInteger32 getLunReadLatency() {
            return (UnsignedInteger32) super.getValue(idxLunReadLatency);
        }

        public void setLunReadLatency(UnsignedInteger32 newValue) {
            super.setValue(idxLunReadLatency, newValue);
        }

        /**
         * Positions 8 to 12 (data size through compressed ratio) use the space timestamp and 16 to
         * 21 the analytics timestamp. Position 7, the LUN size, and the text columns 0 to 6 and 13
         * to 15 never start a refresh, although a space refresh also rewrites size, flags,
         * protocol and groups.
         */
        public Variable getValue(int column) {
            long currentTime = System.currentTimeMillis();

            // refresh stale space info (10 s) and analytics (5 s) before answering
            if ((column > idxLunSize) && (column < idxLunCompressedRatio + 1)) {
                if (currentTime - lastLUNSpaceInfoUpdatedTime > SelsarioSnmpCommon.TOLERANCE_FOR_STALE_SPACE_INFO) {
                    updateLunsSpaceInfo();
                }
            }

            // idxLunInitiatorGroup + 1 is 16, the first performance column.
            if (column >= idxLunInitiatorGroup + 1) {
                if ((currentTime - lastLUNAnalyticUpdatedTime) > SelsarioSnmpCommon.TOLERANCE_FOR_STALE_ANALYTIC_DATA) {
                    updateLunsAnalyticData();
                }
            }

            switch (column) {
                case idxLunName:
                    return getLunName();
                case idxLunProjectName:
                    return getLunProjectName();
                case idxLunPoolName:
                    return getLunPoolName();
                case idxLunGUID:
                    return getLunGUID();
                case idxLunBlockSize:
                    return getLunBlockSize();
                case idxLunDedupEnabled:
                    return getLunDedupEnabled();
                case idxLunCompressionEnabled:
                    return getLunCompressionEnabled();
                case idxLunSize:
                    return getLunSize();
                case idxLunDataSize:
                    return getLunDataSize();
                case idxLunSnapshotSize:
                    return getLunSnapshotSize();
                case idxLunFreeSize:
                    return getLunFreeSize();
                case idxLunReservedSize:
                    return getLunReservedSize();
                case idxLunCompressedRatio:
                    return getLunCompressedRatio();
                case idxLunProtocol:
                    return getLunProtocol();
                case idxLunTargetGroup:
                    return getLunTargetGroup();
                case idxLunInitiatorGroup:
                    return getLunIntiatorGroup();
                case idxLunWriteMBps:
                    return getLunWriteMBps();
                case idxLunReadMBps:
                    return getLunReadMBps();
                case idxLunWriteIops:
                    return getLunWriteIops();
                case idxLunReadIops:
                    return getLunReadIops();
                case idxLunWriteLatency:
                    return getLunWriteLatency();
                case idxLunReadLatency:
                    return getLunReadLatency();
                default:
                    return super.getValue(column);
            }
        }

        /**
         * Typed write by position with a cast to the column's type; a mismatched Variable throws
         * ClassCastException.
         */
        public void setValue(int column, Variable value) {
            switch (column) {
                case idxLunName:
                    setLunName((OctetString) value);
                    break;
                case idxLunProjectName:
                    setLunProjectName((OctetString) value);
                    break;
                case idxLunPoolName:
                    setLunPoolName((OctetString) value);
                    break;
                case idxLunGUID:
                    setLunGUID((OctetString) value);
                    break;
                case idxLunBlockSize:
                    setLunBlockSize((OctetString) value);
                    break;
                case idxLunDedupEnabled:
                    setLunDedupEnabled((OctetString) value);
                    break;
                case idxLunCompressionEnabled:
                    setLunCompressionEnabled((OctetString) value);
                    break;
                case idxLunSize:
                    setLunSize((Counter64) value);
                    break;
                case idxLunDataSize:
                    setLunDataSize((Counter64) value);
                    break;
                case idxLunSnapshotSize:
                    setLunSnapshotSize((Counter64) value);
                    break;
                case idxLunFreeSize:
                    setLunFreeSize((Counter64) value);
                    break;
                case idxLunReservedSize:
                    setLunReservedSize((Counter64) value);
                    break;
                case idxLunCompressedRatio:
                    setLunCompressedRatio((UnsignedInteger32) value);
                    break;
                case idxLunProtocol:
                    setLunProtocol((OctetString) value);
                    break;
                case idxLunTargetGroup:
                    setLunTargetGroup((OctetString) value);
                    break;
                case idxLunInitiatorGroup:
                    setLunIntiatorGroup((OctetString) value);
                    break;
                case idxLunWriteMBps:
                    setLunWriteMBps((UnsignedInteger32) value);
                    break;
                case idxLunReadMBps:
                    setLunReadMBps((UnsignedInteger32) value);
                    break;
                case idxLunWriteIops:
                    setLunWriteIops((UnsignedInteger32) value);
                    break;
                case idxLunReadIops:
                    setLunReadIops((UnsignedInteger32) value);
                    break;
                case idxLunWriteLatency:
                    setLunWriteLatency((UnsignedInteger32) value);
                    break;
                case idxLunReadLatency:
                    setLunReadLatency((UnsignedInteger32) value);
                    break;
                default:
                    super.setValue(column, value);
            }
        }
    }

    /**
     * Row factory for the LUN model; rows added here are built directly, and freeRow has nothing
     * to release.
     */
    class LunEntryRowFactory implements MOTableRowFactory<LunEntryRow> {

        public synchronized LunEntryRow createRow(
                OID index,
                Variable[] values)
                throws UnsupportedOperationException {
            LunEntryRow row;

            row = new LunEntryRow(index, values);
            return row;
        }

        public synchronized void freeRow(LunEntryRow row) {
        }
    }

    public class ShareEntryRow extends DefaultMOMutableRow2PC {

        /**
         * Share row. Its getValue reaches the enclosing object's share timestamps and both share
         * refresh methods.
         */
        public ShareEntryRow(OID index, Variable[] values) {
            super(index, values);
        }

        /**
         * Getter method for the columnar object: shareName.
         *
         * @return OctetString
         */
        public OctetString getShareName() {
            return (OctetString) super.getValue(idxShareName);
        }

        public void setShareName(OctetString newValue) {
            super.setValue(idxShareName, newValue);
        }

        /**
         * Getter method for the columnar object: shareMountPoint.
         *
         * @return OctetString
         */
        public OctetString getShareMountPoint() {
            // Mount point: the share's own when it overrides it, otherwise the project's mount
            // point plus "/" plus the share name; it stays empty when neither applies at creation.
            return (OctetString) super.getValue(idxShareMountPoint);
        }

        public void setShareMountPoint(OctetString newValue) {
            super.setValue(idxShareMountPoint, newValue);
        }

        /**
         * Getter method for the columnar object: shareProjectName.
         *
         * @return OctetString
         */
        public OctetString getShareProjectName() {
            return (OctetString) super.getValue(idxShareProjectName);
        }

        public void setShareProjectName(OctetString newValue) {
            super.setValue(idxShareProjectName, newValue);
        }

        /**
         * Getter method for the columnar object: sharePoolName.
         *
         * @return OctetString
         */
        public OctetString getSharePoolName() {
            return (OctetString) super.getValue(idxSharePoolName);
        }

        public void setSharePoolName(OctetString newValue) {
            super.setValue(idxSharePoolName, newValue);
        }

        /**
         * Getter method for the columnar object: shareQuota.
         *
         * @return Counter64
         */
        public Counter64 getShareQuota() {
            // The quota starts as share.getQuota() in addShareEntry and is replaced by the space
            // info's quota on every space refresh.
            return (Counter64) super.getValue(idxShareQuota);
        }

        public void setShareQuota(Counter64 newValue) {
            super.setValue(idxShareQuota, newValue);
        }

        /**
         * Getter method for the columnar object: shareNFSEnabled.
         *
         * @return OctetString
         */
        public OctetString getShareNFSEnabled() {
            // The NFS and CIFS flags are the raw sharenfs and sharesmb strings of the share or,
            // when it does not override them, of its project.
            return (OctetString) super.getValue(idxShareNFSEnabled);
        }

        public void setShareNFSEnabled(OctetString newValue) {
            super.setValue(idxShareNFSEnabled, newValue);
        }

        /**
         * Getter method for the columnar object: shareCIFSEnabled.
         *
         * @return OctetString
         */
        public OctetString getShareCIFSEnabled() {
            return (OctetString) super.getValue(idxShareCIFSEnabled);
        }

        public void setShareCIFSEnabled(OctetString newValue) {
            super.setValue(idxShareCIFSEnabled, newValue);
        }

        /**
         * Getter method for the columnar object: shareDedupEnabled.
         *
         * @return OctetString
         */
        public OctetString getShareDedupEnabled() {
            return (OctetString) super.getValue(idxShareDedupEnabled);
        }

        public void setShareDedupEnabled(OctetString newValue) {
            super.setValue(idxShareDedupEnabled, newValue);
        }

        /**
         * Getter method for the columnar object: shareCompressionEnabled.
         *
         * @return OctetString
         */
        public OctetString getShareCompressionEnabled() {
            return (OctetString) super.getValue(idxShareCompressionEnabled);
        }

        public void setShareCompressionEnabled(OctetString newValue) {
            super.setValue(idxShareCompressionEnabled, newValue);
        }

        /**
         * Getter method for the columnar object: shareDataSize.
         *
         * @return Counter64
         */
        public Counter64 getShareDataSize() {
            return (Counter64) super.getValue(idxShareDataSize);
        }

        public void setShareDataSize(Counter64 newValue) {
            super.setValue(idxShareDataSize, newValue);
        }

        /**
         * Getter method for the columnar object: shareSnapshotSize.
         *
         * @return Counter64
         */
        public Counter64 getShareSnapshotSize() {
            return (Counter64) super.getValue(idxShareSnapshotSize);
        }

        public void setShareSnapshotSize(Counter64 newValue) {
            super.setValue(idxShareSnapshotSize, newValue);
        }

        /**
         * Getter method for the columnar object: shareReservedSize.
         *
         * @return Counter64
         */
        public Counter64 getShareReservedSize() {
            return (Counter64) super.getValue(idxShareReservedSize);
        }

        public void setShareReservedSize(Counter64 newValue) {
            super.setValue(idxShareReservedSize, newValue);
        }

        /**
         * Getter method for the columnar object: shareCompressedRatio.
         *
         * @return UnsignedInteger32
         */
        public UnsignedInteger32 getShareCompressedRatio() {
            // Rounded compression saving percentage, computed the same way as the LUN column of
            // the same kind.
            return (UnsignedInteger32) super.getValue(idxShareCompressedRatio);
        }

        public void setShareCompressedRatio(UnsignedInteger32 newValue) {
            super.setValue(idxShareCompressedRatio, newValue);
        }

        /**
         * CIFS performance slots, filled from the SMB entries of the share analytics.
         */
        public UnsignedInteger32 getShareCIFSWriteMBps() {
            return (UnsignedInteger32) super.getValue(idxShareCIFSWriteMBps);
        }

        public void setShareCIFSWriteMBps(UnsignedInteger32 newValue) {
            super.setValue(idxShareCIFSWriteMBps, newValue);
        }

        public UnsignedInteger32 getShareCIFSReadMBps() {
            return (UnsignedInteger32) super.getValue(idxShareCIFSReadMBps);
        }

        public void setShareCIFSReadMBps(UnsignedInteger32 newValue) {
            super.setValue(idxShareCIFSReadMBps, newValue);
        }

        public UnsignedInteger32 getShareCIFSWriteIops() {
            return (UnsignedInteger32) super.getValue(idxShareCIFSWriteIops);
        }

        public void setShareCIFSWriteIops(UnsignedInteger32 newValue) {
            super.setValue(idxShareCIFSWriteIops, newValue);
        }

        public UnsignedInteger32 getShareCIFSReadIops() {
            return (UnsignedInteger32) super.getValue(idxShareCIFSReadIops);
        }

        public void setShareCIFSReadIops(UnsignedInteger32 newValue) {
            super.setValue(idxShareCIFSReadIops, newValue);
        }

        public UnsignedInteger32 getShareCIFSWriteLatency() {
            return (UnsignedInteger32) super.getValue(idxShareCIFSWriteLatency);
        }

        public void setShareCIFSWriteLatency(UnsignedInteger32 newValue) {
            super.setValue(idxShareCIFSWriteLatency, newValue);
        }

        public UnsignedInteger32 getShareCIFSReadLatency() {
            return (UnsignedInteger32) super.getValue(idxShareCIFSReadLatency);
        }

        public void setShareCIFSReadLatency(UnsignedInteger32 newValue) {
            super.setValue(idxShareCIFSReadLatency, newValue);
        }

        /**
         * NFS performance slots, filled from the NFS entries of the share analytics.
         */
        public UnsignedInteger32 getShareNFSWriteMBps() {
            return (UnsignedInteger32) super.getValue(idxShareNFSWriteMBps);
        }

        public void setShareNFSWriteMBps(UnsignedInteger32 newValue) {
            super.setValue(idxShareNFSWriteMBps, newValue);
        }

        public UnsignedInteger32 getShareNFSReadMBps() {
            return (UnsignedInteger32) super.getValue(idxShareNFSReadMBps);
        }

        public void setShareNFSReadMBps(UnsignedInteger32 newValue) {
            super.setValue(idxShareNFSReadMBps, newValue);
        }

        public UnsignedInteger32 getShareNFSWriteIops() {
            return (UnsignedInteger32) super.getValue(idxShareNFSWriteIops);
        }

        public void setShareNFSWriteIops(UnsignedInteger32 newValue) {
            super.setValue(idxShareNFSWriteIops, newValue);
        }

        public UnsignedInteger32 getShareNFSReadIops() {
            return (UnsignedInteger32) super.getValue(idxShareNFSReadIops);
        }

        public void setShareNFSReadIops(UnsignedInteger32 newValue) {
            super.setValue(idxShareNFSReadIops, newValue);
        }

        public UnsignedInteger32 getShareNFSWriteLatency() {
            return (UnsignedInteger32) super.getValue(idxShareNFSWriteLatency);
        }

        public void setShareNFSWriteLatency(UnsignedInteger32 newValue) {
            super.setValue(idxShareNFSWriteLatency, newValue);
        }

        public UnsignedInteger32 getShareNFSReadLatency() {
            return (UnsignedInteger32) super.getValue(idxShareNFSReadLatency);
        }

        public void setShareNFSReadLatency(UnsignedInteger32 newValue) {
            super.setValue(idxShareNFSReadLatency, newValue);
        }

        /**
         * Positions 9 to 12 (data size through compressed ratio) use the space timestamp, and 13
         * onward the analytics timestamp. Quota, mount point and the flags are rewritten during a
         * space refresh, but reading them does not start one.
         */
        public Variable getValue(int column) {
            long currentTime = System.currentTimeMillis();

            // refresh stale space info (10 s) and analytics (5 s) before answering
            if ((column > idxShareCompressionEnabled) && (column < idxShareCompressedRatio + 1)) {
                if (currentTime - lastShareSpaceInfoUpdatedTime > SelsarioSnmpCommon.TOLERANCE_FOR_STALE_SPACE_INFO) {
                    updateSharesSpaceInfo();
                }
            }

            if ((column >= idxShareCIFSWriteMBps)) {
                if ((currentTime - lastShareAnalyticUpdatedTime) > SelsarioSnmpCommon.TOLERANCE_FOR_STALE_ANALYTIC_DATA) {
                    updateSharesAnalyticData();
                }
            }

            switch (column) {
                case idxShareName:
                    return getShareName();
                case idxShareMountPoint:
                    return getShareMountPoint();
                case idxShareProjectName:
                    return getShareProjectName();
                case idxSharePoolName:
                    return getSharePoolName();
                case idxShareQuota:
                    return getShareQuota();
                case idxShareNFSEnabled:
                    return getShareNFSEnabled();
                case idxShareCIFSEnabled:
                    return getShareCIFSEnabled();
                case idxShareDedupEnabled:
                    return getShareDedupEnabled();
                case idxShareCompressionEnabled:
                    return getShareCompressionEnabled();
                case idxShareDataSize:
                    return getShareDataSize();
                case idxShareSnapshotSize:
                    return getShareSnapshotSize();
                case idxShareReservedSize:
                    return getShareReservedSize();
                case idxShareCompressedRatio:
                    return getShareCompressedRatio();
                case idxShareCIFSWriteMBps:
                    return getShareCIFSWriteMBps();
                case idxShareCIFSReadMBps:
                    return getShareCIFSReadMBps();
                case idxShareCIFSWriteIops:
                    return getShareCIFSWriteIops();
                case idxShareCIFSReadIops:
                    return getShareCIFSReadIops();
                case idxShareCIFSWriteLatency:
                    return getShareCIFSWriteLatency();
                case idxShareCIFSReadLatency:
                    return getShareCIFSReadLatency();
                case idxShareNFSWriteMBps:
                    return getShareNFSWriteMBps();
                case idxShareNFSReadMBps:
                    return getShareNFSReadMBps();
                case idxShareNFSWriteIops:
                    return getShareNFSWriteIops();
                case idxShareNFSReadIops:
                    return getShareNFSReadIops();
                case idxShareNFSWriteLatency:
                    return getShareNFSWriteLatency();
                case idxShareNFSReadLatency:
                    return getShareNFSReadLatency();
                default:
                    return super.getValue(column);
            }
        }

        /**
         * Typed write by position with a cast to the column's type; no refresh is involved.
         */
        public void setValue(int column, Variable value) {
            switch (column) {
                case idxShareName:
                    setShareName((OctetString) value);
                    break;
                case idxShareMountPoint:
                    setShareMountPoint((OctetString) value);
                    break;
                case idxShareProjectName:
                    setShareProjectName((OctetString) value);
                    break;
                case idxSharePoolName:
                    setSharePoolName((OctetString) value);
                    break;
                case idxShareQuota:
                    setShareQuota((Counter64) value);
                    break;
                case idxShareNFSEnabled:
                    setShareNFSEnabled((OctetString) value);
                    break;
                case idxShareCIFSEnabled:
                    setShareCIFSEnabled((OctetString) value);
                    break;
                case idxShareDedupEnabled:
                    setShareDedupEnabled((OctetString) value);
                    break;
                case idxShareCompressionEnabled:
                    setShareCompressionEnabled((OctetString) value);
                    break;
                case idxShareDataSize:
                    setShareDataSize((Counter64) value);
                    break;
                case idxShareSnapshotSize:
                    setShareSnapshotSize((Counter64) value);
                    break;
                case idxShareReservedSize:
                    setShareReservedSize((Counter64) value);
                    break;
                case idxShareCompressedRatio:
                    setShareCompressedRatio((UnsignedInteger32) value);
                    break;
                case idxShareCIFSWriteMBps:
                    setShareCIFSWriteMBps((UnsignedInteger32) value);
                    break;
                case idxShareCIFSReadMBps:
                    setShareCIFSReadMBps((UnsignedInteger32) value);
                    break;
                case idxShareCIFSWriteIops:
                    setShareCIFSWriteIops((UnsignedInteger32) value);
                    break;
                case idxShareCIFSReadIops:
                    setShareCIFSReadIops((UnsignedInteger32) value);
                    break;
                case idxShareCIFSWriteLatency:
                    setShareCIFSWriteLatency((UnsignedInteger32) value);
                    break;
                case idxShareCIFSReadLatency:
                    setShareCIFSReadLatency((UnsignedInteger32) value);
                    break;
                case idxShareNFSWriteMBps:
                    setShareNFSWriteMBps((UnsignedInteger32) value);
                    break;
                case idxShareNFSReadMBps:
                    setShareNFSReadMBps((UnsignedInteger32) value);
                    break;
                case idxShareNFSWriteIops:
                    setShareNFSWriteIops((UnsignedInteger32) value);
                    break;
                case idxShareNFSReadIops:
                    setShareNFSReadIops((UnsignedInteger32) value);
                    break;
                case idxShareNFSWriteLatency:
                    setShareNFSWriteLatency((UnsignedInteger32) value);
                    break;
                case idxShareNFSReadLatency:
                    setShareNFSReadLatency((UnsignedInteger32) value);
                    break;
                default:
                    super.setValue(column, value);
            }
        }
    }

    /**
     * Row factory for the share model; rows added here are built directly, and freeRow has nothing
     * to release.
     */
    class ShareEntryRowFactory implements MOTableRowFactory<ShareEntryRow> {

        public synchronized ShareEntryRow createRow(
                OID index,
                Variable[] values)
                throws UnsupportedOperationException {
            ShareEntryRow row;

            row = new ShareEntryRow(index, values);
            return row;
        }

        public synchronized void freeRow(ShareEntryRow row) {
        }
    }

    /**
     * Builds the pool index, 37 read-only columns, the model and the table. The sub-index uses SMI
     * syntax 2 with a length of 1 to 1, so a pool row index is exactly one integer sub-identifier.
     * Every slot 0 to 36 is set by idx position with the matching col number. Adding a column
     * therefore needs a new idx and col constant, a slot here, a typed accessor pair and a value
     * in addPoolEntry's rowValues.
     */
    private void createPoolTable() {
        // Index definition
        poolEntryIndexes = new MOTableSubIndex[]{
            moFactory.createSubIndex(oidPoolIndex, 2, 1, 1)};

        // The index is not implied-length, and the validator accepts every index it is given.
        poolEntryIndex = moFactory.createIndex(poolEntryIndexes,
                false,
                new MOTableIndexValidator() {
                    public boolean isValidIndex(OID index) {
                        return true;
                    }
                }
        );

        // Columns
        MOColumn[] poolEntryColumns = new MOColumn[37];
        // Text columns carry the SNMPv2-TC DisplayString convention; numeric columns are plain
        // UnsignedInteger32 or Counter64 without one.
        poolEntryColumns[idxPoolName] = moFactory.createColumn(colPoolName,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC",
                "DisplayString");

        poolEntryColumns[idxPoolState] = moFactory.createColumn(colPoolState,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC",
                "DisplayString");

        poolEntryColumns[idxPoolHealth] = moFactory.createColumn(colPoolHealth,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC",
                "DisplayString");

        poolEntryColumns[idxPoolOwnerController] = moFactory.createColumn(colPoolOwnerController,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC",
                "DisplayString");

        poolEntryColumns[idxPoolProjectCount] = moFactory.createColumn(colPoolProjectCount,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolSize] = moFactory.createColumn(colPoolSize,
                SMIConstants.SYNTAX_COUNTER64,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolUsedSize] = moFactory.createColumn(colPoolUsedSize,
                SMIConstants.SYNTAX_COUNTER64,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolFreeSize] = moFactory.createColumn(colPoolFreeSize,
                SMIConstants.SYNTAX_COUNTER64,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolDataSize] = moFactory.createColumn(colPoolDataSize,
                SMIConstants.SYNTAX_COUNTER64,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolPostDedupDataSize] = moFactory.createColumn(colPoolPostDedupDataSize,
                SMIConstants.SYNTAX_COUNTER64,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolPostCompressionDataSize] = moFactory.createColumn(colPoolPostCompressionDataSize,
                SMIConstants.SYNTAX_COUNTER64,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolUnusedReservedSize] = moFactory.createColumn(colPoolUnusedReservedSize,
                SMIConstants.SYNTAX_COUNTER64,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolTotalSaving] = moFactory.createColumn(colPoolTotalSaving,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC",
                "DisplayString");

        // Performance columns 15 to 38 all use UnsignedInteger32 syntax and read-only access.
        poolEntryColumns[idxPoolDataWriteMbps] = moFactory.createColumn(colPoolDataWriteMbps,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolDataReadMbps] = moFactory.createColumn(colPoolDataReadMbps,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolDataWriteIops] = moFactory.createColumn(colPoolDataWriteIops,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolDataReadIops] = moFactory.createColumn(colPoolDataReadIops,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolDataWriteLatency] = moFactory.createColumn(colPoolDataWriteLatency,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolDataReadLatency] = moFactory.createColumn(colPoolDataReadLatency,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolIFlashWriteMbps] = moFactory.createColumn(colPoolIFlashWriteMbps,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolIFlashReadMbps] = moFactory.createColumn(colPoolIFlashReadMbps,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolIFlashWriteIops] = moFactory.createColumn(colPoolIFlashWriteIops,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolIFlashReadIops] = moFactory.createColumn(colPoolIFlashReadIops,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolIFlashWriteLatency] = moFactory.createColumn(colPoolIFlashWriteLatency,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolIFlashReadLatency] = moFactory.createColumn(colPoolIFlashReadLatency,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolCacheWriteMbps] = moFactory.createColumn(colPoolCacheWriteMbps,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolCacheReadMbps] = moFactory.createColumn(colPoolCacheReadMbps,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolCacheWriteIops] = moFactory.createColumn(colPoolCacheWriteIops,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolCacheReadIops] = moFactory.createColumn(colPoolCacheReadIops,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolCacheWriteLatency] = moFactory.createColumn(colPoolCacheWriteLatency,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolCacheReadLatency] = moFactory.createColumn(colPoolCacheReadLatency,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolMetaWriteMbps] = moFactory.createColumn(colPoolMetaWriteMbps,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolMetaReadMbps] = moFactory.createColumn(colPoolMetaReadMbps,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolMetaWriteIops] = moFactory.createColumn(colPoolMetaWriteIops,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolMetaReadIops] = moFactory.createColumn(colPoolMetaReadIops,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolMetaWriteLatency] = moFactory.createColumn(colPoolMetaWriteLatency,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        poolEntryColumns[idxPoolMetaReadLatency] = moFactory.createColumn(colPoolMetaReadLatency,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        // The factory's model is cast to the mutable type because rows are added and removed
        // through it. The row factory is set so any row the model builds is a PoolEntryRow.
        poolEntryModel = (MOMutableTableModel<PoolEntryRow>) moFactory.createTableModel(
                oidPoolEntry, poolEntryIndex, poolEntryColumns);
        poolEntryModel.setRowFactory(new PoolEntryRowFactory());

        // Table and model are given the same OID, index and columns; the class edits the model
        // field, never the table.
        poolEntry = moFactory.createTable(
                oidPoolEntry, poolEntryIndex, poolEntryColumns,
                poolEntryModel);
    }

    /**
     * Stored row index for a pool GUID, taken straight from the DAO. createPoolEntries treats -1
     * as no stored index.
     */
    public synchronized int findPoolIndexByGuid(String guid) {
        return poolMapDao.findIndexByObjectName(guid);
    }

    /**
     * Rewrites the project count and the three status text columns of an existing pool row,
     * leaving sizes and analytics to the refresh methods. A blank oid or null pool returns
     * silently. Any exception is logged and swallowed, so callers never see a failure.
     */
    public void updatePoolEntry(Pool pool,String oid){
        logger.debug("updatePoolEntry: enter");
    try{
        if(StringUtil.isWhite(oid) || null == pool)
            return;
        
        // The oid text is the one-part row index, for example "3". A missing row is logged and
        // skipped, never added.
        PoolEntryRow poolRow = poolEntryModel.getRow(new OID(oid));
        
        if(null == poolRow){
            logger.debug("updatePoolEntry: exit: poolRow not found for oid: {}",oid);
            return;
        }
        
        // The light project list is used only for its size.
        List<Project> projects = snmpAccessService.projectService.getLightProjectList(pool);
        poolRow.setPoolProjectCount(new UnsignedInteger32(projects.size()));
        // State is filled from getHealth and health from getStatus, the same pairing addPoolEntry
        // and updatePoolSpaceInfo use.
        poolRow.setPoolState(new OctetString(pool.getHealth().isEmpty() ? "" : pool.getHealth()));
        poolRow.setPoolHealth(new OctetString(pool.getStatus().isEmpty() ? "" : pool.getStatus()));
        poolRow.setPoolOwnerController(new OctetString(pool.getController().isEmpty() ? "" : pool.getController()));
        
    }catch(Exception ex){
        logger.error("error updating pool table entry : {} : {}",pool.getPoolName(),oid,ex);
    }
    logger.debug("updatePoolEntry: exit");
    }
    /**
     * Adds one pool row and records its index, returning the index as text, or "" for a null pool.
     * With a blank oid a new index comes from the pool map DAO; otherwise the given index is
     * reused, as createPoolEntries does for pools that already have one stored.
     */
    public synchronized String addPoolEntry(Pool pool, String oid) {
        if (null == pool) {
            logger.error("could not add Pool: null value detected");
            return "";
        }
        logger.debug("addPoolEntry: enter");
        String oidIndex = oid;
        String poolName = pool.getPoolName();
        // Space figures are derived by populatePoolUsageInfo into a widget object and read back
        // through its getters when the row values are built.
        ZfsObjectSpaceInfo spaceInfo = snmpAccessService.poolService.getPoolSpaceInfo(pool);
        SpaceUsageWidgetData ps = new SpaceUsageWidgetData();
        ps.setPoolName(pool.getPoolName());
        UsageReportUtil.populatePoolUsageInfo(ps, spaceInfo);

        // The full project list is fetched only to count it.
        List<Project> projects = snmpAccessService.projectService.getProjectList(pool);

        // On HA systems the system pool's row name gets "-" and the controller id appended. With a
        // controller id of a the row name ends in "-a", one of the names the refresh methods skip.
        // gPoolMap still uses the unsuffixed name.
        if (snmpAccessService.clusterService.haSupported()) {
            PoolService poolService = snmpAccessService.poolService;
            if (StringUtils.equalsIgnoreCase(poolName, "ZebiSystem")) {
                poolName += "-" + pool.getControllerId();
            }
        }
        
        // Values must follow the idxPool order exactly. The 24 performance slots start at 0 and
        // are set later by updatePoolAnalyticData.
        Variable[] rowValues = new Variable[]{
            new OctetString(poolName),
            new OctetString(pool.getHealth().isEmpty() ? "" : pool.getHealth()),
            new OctetString(pool.getStatus().isEmpty() ? "" : pool.getStatus()),
            new OctetString(pool.getController().isEmpty() ? "" : pool.getController()),
            new UnsignedInteger32(projects.size()),
            new Counter64((long) ps.getTotalPoolSizeBytes()),
            new Counter64((long) ps.getTotalUsedSizeBytes()),
            new Counter64((long) ps.getAvailableSizeBytes()),
            new Counter64((long) ps.getOriginalDataAndSnapSizeBytes()),
            new Counter64((long) ps.getAfterDedupSizeBytes()),
            new Counter64((long) ps.getAfterCompressionSizeBytes()),
            new Counter64((long) ps.getUnusedReservationSizeBytes()),
            new OctetString(ps.getPercentSaving().isEmpty() ? "0.0 %" : ps.getPercentSaving()),
            new UnsignedInteger32(0),//data write mbps
            new UnsignedInteger32(0),//data read mbps
            new UnsignedInteger32(0),//data write iops
            new UnsignedInteger32(0),//data read iops
            new UnsignedInteger32(0),//data write latency
            new UnsignedInteger32(0),//data read latency
            new UnsignedInteger32(0),//iflash write mbps
            new UnsignedInteger32(0),//iflash read mbps
            new UnsignedInteger32(0),//iflash write iops
            new UnsignedInteger32(0),//iflash read iops
            new UnsignedInteger32(0),//iflash write latency
            new UnsignedInteger32(0),//iflash read latency
            new UnsignedInteger32(0),//cache write mbps
            new UnsignedInteger32(0),//cache read mbps
            new UnsignedInteger32(0),//cache write iops
            new UnsignedInteger32(0),//cache read iops
            new UnsignedInteger32(0),//cache write latency
            new UnsignedInteger32(0),//cache read latency
            new UnsignedInteger32(0),//meta write mbps
            new UnsignedInteger32(0),//meta read mbps
            new UnsignedInteger32(0),//meta write iops
            new UnsignedInteger32(0),//meta read iops
            new UnsignedInteger32(0),//meta write latency
            new UnsignedInteger32(0)//meta read latency
        };
        // The DAO supplies the index to use for this GUID, and the value becomes a one-part row
        // index.
        if (StringUtil.isWhite(oid)) {
            //get next index from DB
            int index = this.poolMapDao.findNextIndex(pool.getGuid());
            oidIndex = Integer.toString(index);
            logger.debug("index for pool: {}", oidIndex);
        }
        
        // Keyed by pool.getPoolName(), not by the possibly suffixed row name built above.
        gPoolMap.put(pool.getPoolName(), pool.getGuid());
        // The row goes into the model before the mapping is stored, so a DB failure below leaves a
        // visible row with no stored index.
        poolEntryModel.addRow(new PoolEntryRow(new OID(oidIndex), rowValues));
        // oidIndex must parse as a plain integer, because the stored map keeps the index as an
        // int.
        SnmpObjectMap objMap = new SnmpObjectMap(pool.getGuid(), Integer.parseInt(oidIndex));
        try {
            // The insert runs even when the index was reused from the stored map, and any failure
            // is only logged. After a successful insert the snmp_pool_map table is passed to
            // ccrService.sync.
            poolMapDao.insert(objMap);
            this.snmpAccessService.ccrService.sync("snmp_pool_map");
        } catch (Exception ex) {
            logger.error("failed to add entry to db: ", ex);
        }
        
        logger.debug("addPoolEntry: exit");
        return oidIndex;
    }

    /**
     * Deletes from the models every project whose index starts with the pool's index, together
     * with the LUN and share rows under each such project. For pool 3 it removes project 3.7 and,
     * under it, LUN 3.7.2 and share 3.7.5. OID startsWith compares whole sub-identifiers, so pool
     * 3 does not match project 31.2. Only in-memory rows go; the path maps and stored index maps
     * are left as they are.
     */
    private void removePoolChildObjects(String poolOid) {
        logger.debug("removePoolChildObjects: enter");
        ProjectEntryRow projectRow = null;
        Iterator<ProjectEntryRow> projectItr = projectEntryModel.iterator();
        while (projectItr.hasNext()) {
            projectRow = projectItr.next();
            if (projectRow.getIndex().startsWith(new OID(poolOid))) {

                OID projectOid = projectRow.getIndex();

                Iterator<LunEntryRow> lunItr = lunEntryModel.iterator();
                while (lunItr.hasNext()) {
                    LunEntryRow lunRow = lunItr.next();
                    if (lunRow.getIndex().startsWith(projectOid)) {
                        logger.debug("deleting LUN oid: {}", lunRow.getIndex().toString());
                        // Removing through the iterator lets the loop carry on over the remaining
                        // LUN rows.
                        lunItr.remove();
                    }
                }

                Iterator<ShareEntryRow> shareItr = shareEntryModel.iterator();
                while (shareItr.hasNext()) {
                    ShareEntryRow shareRow = shareItr.next();
                    if (shareRow.getIndex().startsWith(projectOid)) {
                        logger.debug("deleting Share oid: {}", shareRow.getIndex().toString());
                        shareItr.remove();
                    }
                }

                logger.debug("deleting project oid: {}", projectOid.toString());
                projectItr.remove();
            }
        }
        logger.debug("removePoolChildObjects: exit");
    }

    /**
     * Removes a pool row by name, together with its child rows, and deletes the stored index when
     * one exists. The index is found through gPoolMap and the pool map DAO. When the DAO returns
     * -1, the pool rows are scanned for an exact name match instead. Throws when neither way finds
     * the pool.
     */
    public synchronized void removePoolEntry(String poolName) {
        logger.debug("removePoolEntry: enter");
        PoolEntryRow poolRow = null;
        String poolOid = "";
        int index = this.poolMapDao.findIndexByObjectName(this.gPoolMap.get(poolName));
        if (-1 == index) {
            Iterator<PoolEntryRow> poolItr = poolEntryModel.iterator();

            while (poolItr.hasNext()) {
                poolRow = poolItr.next();
                // The scan compares against the row's own name, which for the system pool on HA
                // includes the controller suffix.
                if (poolName.equals(poolRow.getPoolName().toString())) {
                    poolOid = poolRow.getIndex().toString();
                    break;
                }
            }
        } else {
            poolOid = String.valueOf(index);
        }
        // Child rows are removed first, matched by prefix on poolOid, then the pool row and its
        // name entry.
        if (!StringUtil.isWhite(poolOid)) {
            //remove all the project and other entries associated with pool
            removePoolChildObjects(poolOid);
            poolEntryModel.removeRow(new OID(poolOid));
            this.gPoolMap.remove(poolName);
            // Only an index that came from the DAO is deleted from the DB and synced. A scan-found
            // index had no stored entry, because the DAO lookup returned -1.
            if (-1 != index) {
                poolMapDao.deleteByIndex(Integer.parseInt(poolOid));
                this.snmpAccessService.ccrService.sync("snmp_pool_map");
            }

            logger.debug("removePoolEntry: exit");
            return;
        }

        logger.error("Index not found for pool : {}", poolName);
        throw new ZebiException("Index not found for pool");
    }

    /**
     * Asks the pool DB service to clear the stored object entries of every HA pool. The in-memory
     * tables and the pool map DAO are not touched.
     */
    public void removeSnmpDbEntries() {
        List<Pool> poolList = this.snmpAccessService.poolService.getHAPoolList();
        for (Pool pool : poolList) {
            this.snmpAccessService.snmpPoolDbService.clearSNMPObjectEntries(pool);
        }
    }
    
    /**
     * Rebuilds the tables from the storage services. For each HA pool it reuses the pool's stored
     * index or takes a new one, gets the project, LUN and share index maps under that pool from
     * snmpPoolDbService.createSNMPEntries, and adds each object's row with its stored index.
     * Stored pool indexes with no live pool are deleted at the end and synced. Any exception stops
     * the whole rebuild and is only logged, skipping the orphan cleanup.
     */
    public synchronized void createPoolEntries() {
        try {
            List<Pool> poolList = new ArrayList<Pool>();
            // Local map that hides the projectMap field. It collects each pool's project map so
            // LUN and share entries can find their project by path.
            Map<String, Project> projectMap = new HashMap<String, Project>();
            Project project = null;
            Volume lun = null;
            Share share = null;
            String projectPath = "";
            this.gProjectMap.clear();
            poolList = this.snmpAccessService.poolService.getHAPoolList();
            logger.debug("pool count : {}", poolList.size());
            // Every stored pool index. Entries matched to a live pool are removed from this list
            // below, so whatever remains at the end is an orphan.
            List<SnmpObjectMap> poolObjMap = this.poolMapDao.loadAll();
            List<SnmpObjectIndexMap> objectMap = new ArrayList<SnmpObjectIndexMap>();
            for (Pool pool : poolList) {
                // reuse the index stored for this pool's guid, if any
                int index = 0;
                String poolIndex = "";
                // -1 means the GUID has no stored index; addPoolEntry with "" then asks the DAO
                // for one.
                index = this.poolMapDao.findIndexByObjectName(pool.getGuid());
                if (-1 != index) {
                    poolIndex = addPoolEntry(pool, String.valueOf(index));
                    // This removal only takes effect if SnmpObjectMap treats two maps with the
                    // same GUID and index as equal.
                    poolObjMap.remove(new SnmpObjectMap(pool.getGuid(), index));
                } else {
                    // A new pool's returned index is what createSNMPEntries below uses as the
                    // parent for its objects.
                    poolIndex = addPoolEntry(pool, "");
                }
                // Each returned map carries an object type, a name and a full row index, which is
                // passed to the add methods unchanged.
                objectMap = this.snmpAccessService.snmpPoolDbService.createSNMPEntries(pool, poolIndex);
                projectMap.putAll(this.snmpAccessService.projectService.getProjectMap(pool));
                this.gProjectMap.putAll(this.snmpAccessService.projectService.getProjectMap(pool));
                for (SnmpObjectIndexMap objMap : objectMap) {
                    switch (objMap.getObjectType()) {
                        // For a project, the object name is the key into the collected project
                        // maps.
                        case "PROJECT":
                            project = projectMap.get(objMap.getObjectName());
                            addProjectEntry(project, objMap.getObjectIndex());
                            break;
                        // LUNs and shares are fetched by name and then matched to their project by
                        // the path pool/container/project, for example pool1/c1/proj1, which must
                        // equal the keys getProjectMap returns.
                        case "LUN":
                            lun = (Volume) this.snmpAccessService.subProjectService.getSubProject(objMap.getObjectName());
                            projectPath = lun.getPoolName() + "/" + lun.getContainerName() + "/" + lun.getProjectName();
                            project = projectMap.get(projectPath);
                            addLunEntry(project, lun, objMap.getObjectIndex());
                            break;
                        case "SHARE":
                            share = (Share) this.snmpAccessService.subProjectService.getSubProject(objMap.getObjectName());
                            projectPath = share.getPoolName() + "/" + share.getContainerName() + "/" + share.getProjectName();
                            project = projectMap.get(projectPath);
                            addShareEntry(project, share, objMap.getObjectIndex());
                            break;
                        default:
                            break;
                    }
                }
            }
            // Orphan indexes are deleted one by one, followed by a single sync of the table.
            if (0 != poolObjMap.size()) {
                //remove from DB all orphan entries
                for (SnmpObjectMap objMap : poolObjMap) {
                    this.poolMapDao.deleteByIndex(objMap.getObjectIndex());
                }
                this.snmpAccessService.ccrService.sync("snmp_pool_map");
            }

        } catch (Exception ex) {
            logger.error("Failed to create pool entry : ", ex);
        }
    }

    /**
     * Rewrites state, health, owner controller and all space columns of every pool row except the
     * system pools. The system role is granted first so the service calls below run under it. The
     * timestamp only moves when every row succeeded. An exception on one row stops the loop,
     * leaving later rows unchanged, and the next stale read retries.
     */
    public void updatePoolSpaceInfo() {
        boolean succeeded = true;
        logger.debug("updatePoolSpaceInfo enter");
        try {
            this.snmpAccessService.authService.grantSystemRole();

            PoolEntryRow poolRow = null;
            Iterator<PoolEntryRow> poolItr = poolEntryModel.iterator();
            while (poolItr.hasNext()) {
                poolRow = poolItr.next();
                String poolName = poolRow.getPoolName().toString();
                // Covers the plain system pool name and the two suffixed forms addPoolEntry can
                // build on HA.
                if (poolName.equalsIgnoreCase("ZebiSystem")
                        || poolName.equalsIgnoreCase("ZebiSystem-a")
                        || poolName.equalsIgnoreCase("ZebiSystem-b")) {
                    //DO NOT update system storage pool space info
                    continue;
                }
                // A Pool carrying only the name serves as the lookup key; the returned pool
                // replaces it.
                Pool pool = new Pool();
                pool.setPoolName(poolName);
                pool = this.snmpAccessService.poolService.getPool(pool);
                ZfsObjectSpaceInfo spaceInfo = this.snmpAccessService.poolService.getPoolSpaceInfo(pool);
                SpaceUsageWidgetData ps = new SpaceUsageWidgetData();
                ps.setPoolName(pool.getPoolName());
                UsageReportUtil.populatePoolUsageInfo(ps, spaceInfo);
                poolRow.setPoolState(new OctetString(pool.getHealth().isEmpty() ? "" : pool.getHealth()));
                poolRow.setPoolHealth(new OctetString(pool.getStatus().isEmpty() ? "" : pool.getStatus()));
                poolRow.setPoolOwnerController(new OctetString(pool.getController().isEmpty() ? "" : pool.getController()));
                poolRow.setPoolSize(new Counter64((long) ps.getTotalPoolSizeBytes()));
                poolRow.setPoolUsedSize(new Counter64((long) ps.getTotalUsedSizeBytes()));
                poolRow.setPoolFreeSize(new Counter64((long) ps.getAvailableSizeBytes()));
                poolRow.setPoolDataSize(new Counter64((long) ps.getOriginalDataAndSnapSizeBytes()));
                poolRow.setPoolPostDedupDataSize(new Counter64((long) ps.getAfterDedupSizeBytes()));
                poolRow.setPoolPostCompressionDataSize(new Counter64((long) ps.getAfterCompressionSizeBytes()));
                poolRow.setPoolUnusedReservedSize(new Counter64((long) ps.getUnusedReservationSizeBytes()));
                // Unlike addPoolEntry there is no "0.0 %" fallback here, so an empty widget value
                // is stored as empty text.
                poolRow.setPoolTotalSaving(new OctetString(ps.getPercentSaving()));
            }
        } catch (Exception ex) {
            logger.error("updatePoolSpaceInfo Error : ", ex);
            succeeded = false;
        }

        if (succeeded) {
            lastPoolSpaceInfoUpdatedTime = System.currentTimeMillis();
        }
        logger.debug("updatePoolSpaceInfo exit");
    }

    /**
     * Fills the 24 performance columns of every non-system pool from one system analytics query
     * for the latest pool performance data. The result map is keyed pool/group/metric, for the
     * groups Data, Iflash, Cache and Meta with six metrics each. As with the space refresh, the
     * timestamp only moves after a full successful pass.
     */
    public void updatePoolAnalyticData() {
        boolean succeeded = true;
        logger.debug("updatePoolAnalyticData enter");
        try {
            this.snmpAccessService.authService.grantSystemRole();
            SystemAnalyticsQuery query = new SystemAnalyticsQuery();
            query.setSystemAnalyticsType(SystemAnalyticsType.POOL_PERFORMANCE);
            query.setTimeRangeType(TimeRangeType.LATEST_DATA);

            // Fetched once for all pools, before the loop, so each row reads from the same
            // snapshot.
            GenericAnalyticsResult poolPerformance = this.snmpAccessService.zebiAnalyticService.getSystemAnalytics(query);

            PoolEntryRow poolRow = null;
            Iterator<PoolEntryRow> poolItr = poolEntryModel.iterator();
            while (poolItr.hasNext()) {
                poolRow = poolItr.next();
                String poolName = poolRow.getPoolName().toString();
                if (poolName.equalsIgnoreCase("ZebiSystem")
                        || poolName.equalsIgnoreCase("ZebiSystem-a")
                        || poolName.equalsIgnoreCase("ZebiSystem-b")) {
                    //DO NOT update system storage pool analytics
                    continue;
                }
                Pool pool = new Pool();
                pool.setPoolName(poolName);
                pool = this.snmpAccessService.poolService.getPool(pool);
                // Key prefix for the data group; pool tank gives "tank/Data/", and the metric
                // suffix completes it as "tank/Data/Write_MBps".
                String key = poolName + "/" + "Data" + "/";
                // Each value in the result map is cast to double[] and converted by
                // SelsarioSnmpCommon.UInt32.
                poolRow.setPoolDataWriteMbps(SelsarioSnmpCommon.UInt32(poolPerformance.getData().get(key + "Write_MBps")));
                poolRow.setPoolDataReadMbps(SelsarioSnmpCommon.UInt32(poolPerformance.getData().get(key + "Read_MBps")));
                poolRow.setPoolDataWriteIops(SelsarioSnmpCommon.UInt32(poolPerformance.getData().get(key + "Write_Ops")));
                poolRow.setPoolDataReadIops(SelsarioSnmpCommon.UInt32(poolPerformance.getData().get(key + "Read_Ops")));
                poolRow.setPoolDataReadLatency(SelsarioSnmpCommon.UInt32(poolPerformance.getData().get(key + "Read_Latency")));
                poolRow.setPoolDataWriteLatency(SelsarioSnmpCommon.UInt32(poolPerformance.getData().get(key + "Write_Latency")));

                // Same six metric suffixes, now under the Iflash group.
                key = poolName + "/" + "Iflash" + "/";
                poolRow.setPoolIFlashWriteMbps(SelsarioSnmpCommon.UInt32(poolPerformance.getData().get(key + "Write_MBps")));
                poolRow.setPoolIFlashReadMbps(SelsarioSnmpCommon.UInt32(poolPerformance.getData().get(key + "Read_MBps")));
                poolRow.setPoolIFlashWriteIops(SelsarioSnmpCommon.UInt32(poolPerformance.getData().get(key + "Write_Ops")));
                poolRow.setPoolIFlashReadIops(SelsarioSnmpCommon.UInt32(poolPerformance.getData().get(key + "Read_Ops")));
                poolRow.setPoolIFlashReadLatency(SelsarioSnmpCommon.UInt32(poolPerformance.getData().get(key + "Read_Latency")));
                poolRow.setPoolIFlashWriteLatency(SelsarioSnmpCommon.UInt32(poolPerformance.getData().get(key + "Write_Latency")));

                // Same six suffixes under the Cache group.
                key = poolName + "/" + "Cache" + "/";
                poolRow.setPoolCacheWriteMbps(SelsarioSnmpCommon.UInt32(poolPerformance.getData().get(key + "Write_MBps")));
                poolRow.setPoolCacheReadMbps(SelsarioSnmpCommon.UInt32(poolPerformance.getData().get(key + "Read_MBps")));
                poolRow.setPoolCacheWriteIops(SelsarioSnmpCommon.UInt32(poolPerformance.getData().get(key + "Write_Ops")));
                poolRow.setPoolCacheReadIops(SelsarioSnmpCommon.UInt32(poolPerformance.getData().get(key + "Read_Ops")));
                poolRow.setPoolCacheReadLatency(SelsarioSnmpCommon.UInt32(poolPerformance.getData().get(key + "Read_Latency")));
                poolRow.setPoolCacheWriteLatency(SelsarioSnmpCommon.UInt32(poolPerformance.getData().get(key + "Write_Latency")));

                // Same six suffixes under the Meta group.
                key = poolName + "/" + "Meta" + "/";
                poolRow.setPoolMetaWriteMbps(SelsarioSnmpCommon.UInt32(poolPerformance.getData().get(key + "Write_MBps")));
                poolRow.setPoolMetaReadMbps(SelsarioSnmpCommon.UInt32(poolPerformance.getData().get(key + "Read_MBps")));
                poolRow.setPoolMetaWriteIops(SelsarioSnmpCommon.UInt32(poolPerformance.getData().get(key + "Write_Ops")));
                poolRow.setPoolMetaReadIops(SelsarioSnmpCommon.UInt32(poolPerformance.getData().get(key + "Read_Ops")));
                poolRow.setPoolMetaReadLatency(SelsarioSnmpCommon.UInt32(poolPerformance.getData().get(key + "Read_Latency")));
                poolRow.setPoolMetaWriteLatency(SelsarioSnmpCommon.UInt32(poolPerformance.getData().get(key + "Write_Latency")));
            }
        } catch (Exception ex) {
            logger.error("updatePoolAnalyticData Error: ", ex);
            succeeded = false;
        }

        if (succeeded) {
            lastPoolAnalyticUpdatedTime = System.currentTimeMillis();
        }
        logger.debug("updatePoolAnalyticData exit");
    }

    /**
     * Same table as getProjectEntry, under a second name.
     */
    public MOTable<ProjectEntryRow, MOColumn, MOMutableTableModel<ProjectEntryRow>> getProjectEntries() {
        return (projectEntry);
    }

    /**
     * Builds the project table: two one-integer sub-indexes (pool, then project), 13 read-only
     * columns, the model and the table. Reusing oidPoolIndex as the first sub-index makes a
     * project index start with its pool's index, which removePoolChildObjects relies on.
     */
    private void createProjectTable() {
        // Index definition: pool index followed by project index
        projectEntryIndexes = new MOTableSubIndex[]{
            moFactory.createSubIndex(oidPoolIndex, 2, 1, 1),
            moFactory.createSubIndex(oidProjectIndex, 2, 1, 1)
        };

        // Not implied-length, and every index passes the validator.
        projectEntryIndex = moFactory.createIndex(projectEntryIndexes,
                false,
                new MOTableIndexValidator() {
                    public boolean isValidIndex(OID index) {
                        return true;
                    }
                }
        );

        // Columns 
        MOColumn[] projectEntryColumns = new MOColumn[13];

        // Slots 0 to 12 are all set. A new column needs its idx and col constants, a slot here,
        // accessors and a value in addProjectEntry.
        projectEntryColumns[idxProjectName] = moFactory.createColumn(colProjectName,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC",
                "DisplayString");

        projectEntryColumns[idxProjectPoolName] = moFactory.createColumn(colProjectPoolName,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC",
                "DisplayString");

        projectEntryColumns[idxProjectDedupEnabled] = moFactory.createColumn(colProjectDedupEnabled,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC",
                "DisplayString");

        projectEntryColumns[idxProjectCompressionEnabled] = moFactory.createColumn(colProjectCompressionEnabled,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC",
                "DisplayString");

        projectEntryColumns[idxProjectQuotaSize] = moFactory.createColumn(colProjectQuotaSize,
                SMIConstants.SYNTAX_COUNTER64,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        projectEntryColumns[idxProjectDataSize] = moFactory.createColumn(colProjectDataSize,
                SMIConstants.SYNTAX_COUNTER64,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        projectEntryColumns[idxProjectFreeSize] = moFactory.createColumn(colProjectFreeSize,
                SMIConstants.SYNTAX_COUNTER64,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        projectEntryColumns[idxProjectSnapshotSize] = moFactory.createColumn(colProjectSnapshotSize,
                SMIConstants.SYNTAX_COUNTER64,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        projectEntryColumns[idxProjectPostCompressionDataSize] = moFactory.createColumn(colProjectPostCompressionDataSize,
                SMIConstants.SYNTAX_COUNTER64,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        projectEntryColumns[idxProjectUnusedReservedSize] = moFactory.createColumn(colProjectUnusedReservedSize,
                SMIConstants.SYNTAX_COUNTER64,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        projectEntryColumns[idxProjectTotalSaving] = moFactory.createColumn(colProjectTotalSaving,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC",
                "DisplayString");

        projectEntryColumns[idxProjectLunCount] = moFactory.createColumn(colProjectLunCount,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        projectEntryColumns[idxProjectShareCount] = moFactory.createColumn(colProjectShareCount,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        // Cast to the mutable model so rows can be added and removed; the row factory makes
        // model-built rows ProjectEntryRow.
        projectEntryModel = (MOMutableTableModel<ProjectEntryRow>) moFactory.createTableModel(
                oidProjectEntry, projectEntryIndex, projectEntryColumns);
        projectEntryModel.setRowFactory(new ProjectEntryRowFactory());

        projectEntry = moFactory.createTable(
                oidProjectEntry, projectEntryIndex, projectEntryColumns,
                projectEntryModel);

    }

    /**
     * Refreshes the compression and dedup flags and the LUN and share counts of an existing
     * project row. A blank oid or null project returns at once. A missing row or a failing lookup
     * throws inside the try and is only logged.
     */
    public void updateProjectEntry(Project project, String oid) {
        logger.debug("updateProjectEntry: enter");
        try {
            if (StringUtil.isWhite(oid) || null == project) {
                return;
            }

            ProjectEntryRow projectRow = projectEntryModel.getRow(new OID(oid));
            UnsignedInteger32 projectLunCount = new UnsignedInteger32(0);
            UnsignedInteger32 projectShareCount = new UnsignedInteger32(0);

            projectRow.setProjectCompressionEnabled(new OctetString(project.getCompression()));
            projectRow.setProjectDedupEnabled(new OctetString(project.getDedup()));

            Map<String, List<SubProject>> lunShareList;
            // The map holds "volumes" and "shares" lists; a null map gives counts of 0.
            lunShareList = snmpAccessService.subProjectService.getShareAndVolumeListMap(project);
            if (lunShareList != null) {
                projectLunCount.setValue(lunShareList.get("volumes").size());
            } else {
                projectLunCount.setValue(0);
            }
            projectRow.setProjectLunCount(projectLunCount);

            if (lunShareList != null) {
                projectShareCount.setValue(lunShareList.get("shares").size());
            } else {
                projectShareCount.setValue(0);
            }
            projectRow.setProjectShareCount(projectShareCount);
        } catch (Exception ex) {
            logger.error("error while updating project table entry : {} : {}",project.getProjectName(), oid, ex);
        }
        logger.debug("updateProjectEntry: exit");
    }
    /**
     * Adds a project row and records its dataset path, returning the index text, or "" for a null
     * project. A blank oid gets its index from snmpPoolDbService.getSNMPMapIndex under type
     * PROJECT; otherwise the given index, such as one from createPoolEntries, is used. Failures
     * outside the LUN and share lookup reach the caller.
     */
    public String addProjectEntry(Project project, String oid) {
        if (null == project) {
            logger.error("could not add Project: null value detected");
            return "";
        }
        logger.debug("addProjectEntry: enter");

        String oidIndex = oid;

        double projectSavings = 0;

        ZfsObjectSpaceInfo spaceInfo = snmpAccessService.projectService.getProjectSpaceInfo(project);

        UnsignedInteger32 projectLunCount = new UnsignedInteger32(0);
        UnsignedInteger32 projectShareCount = new UnsignedInteger32(0);

        // Saving as a share of the pre-compression size: a saving of 25 with a post-compression
        // size of 75 gives 25 / 100 * 100 = 25.0.
        projectSavings = (spaceInfo.getCompressionSaving()
                / (spaceInfo.getPostCompressionDataSize() + spaceInfo.getCompressionSaving())) * 100;

        // Rounds half up to a whole percent: 33.3 becomes 33 and 66.7 becomes 67. The value stays
        // a double, so the text later reads "33.0 %".
        projectSavings = Math.floor(projectSavings + 0.5);

        Map<String, List<SubProject>> lunShareList = null;
        try {
            lunShareList = snmpAccessService.subProjectService.getShareAndVolumeListMap(project);
        } catch (Exception ex) {
            // LUNs of a newly created project are added in background, so this lookup may fail
            logger.error("in case of new project creation, luns getting created in background, this may throw an error", ex);
        }
        if (lunShareList != null) {
            projectLunCount.setValue(lunShareList.get("volumes").size());
        } else {
            projectLunCount.setValue(0);
        }

        if (lunShareList != null) {
            projectShareCount.setValue(lunShareList.get("shares").size());
        } else {
            projectShareCount.setValue(0);
        }

        // Values follow the idxProject order. The data size column takes all dataset space and the
        // free size column the available space.
        Variable[] rowValues = new Variable[]{
            new OctetString(project.getProjectName()),
            new OctetString(project.getPoolName()),
            new OctetString(project.getDedup()),
            new OctetString(project.getCompression()),
            new Counter64(spaceInfo.getQuota().longValue()),
            new Counter64(spaceInfo.getAllDatasetSpace().longValue()),
            new Counter64(spaceInfo.getAvailableSpace().longValue()),
            new Counter64(spaceInfo.getAllSnapshotSpace().longValue()),
            new Counter64(spaceInfo.getPostCompressionDataSize().longValue()),
            new Counter64(spaceInfo.getAllReservedSpace().longValue()),
            new OctetString(projectSavings + " %"),
            projectLunCount,
            projectShareCount
        };
        if (StringUtil.isWhite(oid)) {
            //get next index from DB
            oidIndex = this.snmpAccessService.snmpPoolDbService.getSNMPMapIndex(
                    "PROJECT",
                    project.getZfsDataSetName());
            logger.debug("project index: {}", oidIndex);
        }
        // The row and its path mapping use the same index text, for example "3.7".
        projectEntryModel.addRow(new ProjectEntryRow(new OID(oidIndex), rowValues));
        addProjectMapping(oidIndex, project.getZfsDataSetName());
        logger.debug("addProjectEntry: exit");
        return oidIndex;
    }
    
    /**
     * Removes the first project row whose name equals the last path segment, ignoring case,
     * together with the LUN and share rows under its index. For "pool1/c1/proj1" it matches proj1;
     * a path without "/" is compared whole. Path maps and stored index maps are not changed.
     */
    public void removeProjectAndUnderlyingEntries(String projectZfsPath){
        String projectName = projectZfsPath.substring(projectZfsPath.lastIndexOf("/") + 1, projectZfsPath.length());
        Iterator<ProjectEntryRow> projectItr = projectEntryModel.iterator();
        while (projectItr.hasNext()) {
            ProjectEntryRow projectRow = projectItr.next();
            if (projectRow.getProjectName().toString().equalsIgnoreCase(projectName)) {
                OID projectOid = projectRow.getIndex();

                Iterator<LunEntryRow> lunItr = lunEntryModel.iterator();
                while (lunItr.hasNext()) {
                    LunEntryRow lunRow = lunItr.next();
                    if (lunRow.getIndex().startsWith(projectOid)) {
                        lunItr.remove();
                    }
                }

                Iterator<ShareEntryRow> shareItr = shareEntryModel.iterator();
                while (shareItr.hasNext()) {
                    ShareEntryRow shareRow = shareItr.next();
                    if (shareRow.getIndex().startsWith(projectOid)) {
                        shareItr.remove();
                    }
                }

                projectItr.remove();
                
                // Stops after the first match, so at most one project is removed.
                break;
            }
        }        
    }
    
    /**
     * Deletes the project's stored index maps through snmpPoolDbService and removes every returned
     * project, LUN and share row along with its path mapping. Returns the project's index, or ""
     * for a blank path, a null result, or a result with no PROJECT entry.
     */
    public String removeProjectEntry(String datasetPath) {
        String index ="";
        logger.debug("removeProjectEntry: enter");
        if (!StringUtil.isWhite(datasetPath)) {
            List<SnmpObjectIndexMap> objMap = this.snmpAccessService.snmpPoolDbService.removeSNMPEntry(datasetPath,"PROJECT");
            if(null == objMap){
                logger.debug("removeProjectEntry: exit, null objMap");
                return index;
            }
            for(SnmpObjectIndexMap map:objMap){
                switch(map.getObjectType()){
                    case "PROJECT":
                        index = map.getObjectIndex();
                        // Each map index is the full row index, for example "3.7" for the project
                        // and "3.7.2" for a LUN under it.
                        projectEntryModel.removeRow(new OID(map.getObjectIndex()));
                        removeProjectMapping(map.getObjectIndex());
                        break;
                    case "LUN":
                        lunEntryModel.removeRow(new OID(map.getObjectIndex()));
                        removeLunMapping(map.getObjectIndex());
                        break;
                    case "SHARE":
                        shareEntryModel.removeRow(new OID(map.getObjectIndex()));
                        removeShareMapping(map.getObjectIndex());
                        break;
                    default:
                        break;
                }
            }
        }
        
        logger.debug("removeProjectEntry: exit");
        return index;
    }
    /**
     * Refreshes the flags, saving text and all size columns of every project row, resolving each
     * row through projectMap by its index text. The timestamp only moves when the whole pass
     * succeeds. One failing row stops the loop, and the next stale read tries again.
     */
    public void updateProjectsSpaceInfo() {
        boolean succeeded = true;
        Double projectSavings = new Double(0);
        try {
            this.snmpAccessService.authService.grantSystemRole();

            ProjectEntryRow projectRow = null;
            Iterator<ProjectEntryRow> projectItr = projectEntryModel.iterator();
            while (projectItr.hasNext()) {
                projectRow = projectItr.next();

                // The row index text, for example "3.7", is the projectMap key written by
                // addProjectEntry.
                Project project = snmpAccessService.projectService.getProject(projectMap.get(projectRow.getIndex().toString()));

                ZfsObjectSpaceInfo spaceInfo = snmpAccessService.projectService.getProjectSpaceInfo(project);

                projectRow.setProjectCompressionEnabled(new OctetString(project.getCompression()));
                
                // Same formula and rounding as addProjectEntry: 1 saved out of 4 pre-compression
                // gives 25.0 and the text "25.0 %".
                projectSavings = ((spaceInfo.getCompressionSaving()
                      / (spaceInfo.getPostCompressionDataSize() + spaceInfo.getCompressionSaving())) * 100);

                projectSavings = Math.floor(projectSavings + 0.5);

                projectRow.setProjectTotalSaving(new OctetString(projectSavings + " %"));
                                
                projectRow.setProjectDedupEnabled(new OctetString(project.getDedup()));

                projectRow.setProjectQuotaSize(new Counter64(spaceInfo.getQuota().longValue()));
                projectRow.setProjectDataSize(new Counter64(spaceInfo.getAllDatasetSpace().longValue()));
                projectRow.setProjectFreeSize(new Counter64(spaceInfo.getAvailableSpace().longValue()));
                projectRow.setProjectSnapshotSize(new Counter64(spaceInfo.getAllSnapshotSpace().longValue()));
                projectRow.setProjectPostCompressionDataSize(new Counter64(spaceInfo.getPostCompressionDataSize().longValue()));
                projectRow.setProjectUnusedReservedSize(new Counter64(spaceInfo.getAllReservedSpace().longValue()));
            }
        } catch (Exception ex) {
            logger.error("updateProjectAnalyticData Error: ", ex);
            succeeded = false;
        }

        if (succeeded) {
            lastProjectSpaceInfoUpdatedTime = System.currentTimeMillis();
        }
    }

    /**
     * Same table as getLunEntry, under a second name.
     */
    public MOTable<LunEntryRow, MOColumn, MOMutableTableModel<LunEntryRow>> getLunEntries() {
        return (lunEntry);
    }

    /**
     * Builds the LUN table: three one-integer sub-indexes (pool, project and LUN), 22 read-only
     * columns, the model and the table. The first two sub-indexes reuse the pool and project index
     * OIDs, so a LUN index such as 3.7.2 starts with its project's 3.7.
     */
    private void createLunTable() {
        // Index definition: pool index, project index and LUN index
        lunEntryIndexes = new MOTableSubIndex[]{
            moFactory.createSubIndex(oidPoolIndex, 2, 1, 1),
            moFactory.createSubIndex(oidProjectIndex, 2, 1, 1),
            moFactory.createSubIndex(oidLunIndex, 2, 1, 1)
        };

        // Not implied-length, and every index passes the validator.
        lunEntryIndex = moFactory.createIndex(lunEntryIndexes,
                false,
                new MOTableIndexValidator() {
                    public boolean isValidIndex(OID index) {
                        return true;
                    }
                }
        );

        // Columns 
        MOColumn[] lunEntryColumns = new MOColumn[22];

        // Slots 0 to 21 are all set. Text columns use DisplayString, sizes Counter64, and the
        // ratio and performance columns UnsignedInteger32.
        lunEntryColumns[idxLunName] = moFactory.createColumn(colLunName,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC",
                "DisplayString");

        lunEntryColumns[idxLunProjectName] = moFactory.createColumn(colLunProjectName,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC",
                "DisplayString");

        lunEntryColumns[idxLunPoolName] = moFactory.createColumn(colLunPoolName,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC",
                "DisplayString");

        lunEntryColumns[idxLunGUID] = moFactory.createColumn(colLunGUID,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC",
                "DisplayString");

        lunEntryColumns[idxLunBlockSize] = moFactory.createColumn(colLunBlockSize,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC",
                "DisplayString");

        lunEntryColumns[idxLunDedupEnabled] = moFactory.createColumn(colLunDedupEnabled,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC",
                "DisplayString");

        lunEntryColumns[idxLunCompressionEnabled] = moFactory.createColumn(colLunCompressionEnabled,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC",
                "DisplayString");

        lunEntryColumns[idxLunSize] = moFactory.createColumn(colLunSize,
                SMIConstants.SYNTAX_COUNTER64,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        lunEntryColumns[idxLunDataSize] = moFactory.createColumn(colLunDataSize,
                SMIConstants.SYNTAX_COUNTER64,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        lunEntryColumns[idxLunSnapshotSize] = moFactory.createColumn(colLunSnapshotSize,
                SMIConstants.SYNTAX_COUNTER64,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        lunEntryColumns[idxLunFreeSize] = moFactory.createColumn(colLunFreeSize,
                SMIConstants.SYNTAX_COUNTER64,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        lunEntryColumns[idxLunReservedSize] = moFactory.createColumn(colLunReservedSize,
                SMIConstants.SYNTAX_COUNTER64,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        lunEntryColumns[idxLunCompressedRatio] = moFactory.createColumn(colLunCompressedRatio,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        lunEntryColumns[idxLunProtocol] = moFactory.createColumn(colLunProtocol,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC",
                "DisplayString");

        lunEntryColumns[idxLunTargetGroup] = moFactory.createColumn(colLunTargetGroup,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC",
                "DisplayString");

        lunEntryColumns[idxLunInitiatorGroup] = moFactory.createColumn(colLunIntiatorGroup,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC",
                "DisplayString");

        lunEntryColumns[idxLunWriteMBps] = moFactory.createColumn(colLunWriteMBps,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        lunEntryColumns[idxLunReadMBps] = moFactory.createColumn(colLunReadMBps,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        lunEntryColumns[idxLunWriteIops] = moFactory.createColumn(colLunWriteIops,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        lunEntryColumns[idxLunReadIops] = moFactory.createColumn(colLunReadIops,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        lunEntryColumns[idxLunWriteLatency] = moFactory.createColumn(colLunWriteLatency,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        lunEntryColumns[idxLunReadLatency] = moFactory.createColumn(colLunReadLatency,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        // Cast to the mutable model so rows can be added and removed; model-built rows are
        // LunEntryRow.
        lunEntryModel = (MOMutableTableModel<LunEntryRow>) moFactory.createTableModel(
                oidLunEntry, lunEntryIndex, lunEntryColumns);
        lunEntryModel.setRowFactory(new LunEntryRowFactory());

        lunEntry = moFactory.createTable(
                oidLunEntry, lunEntryIndex, lunEntryColumns,
                lunEntryModel);

    }

    /**
     * Rewrites the group, dedup, compression and protocol columns of an existing LUN row from the
     * volume and its project. Returns at once on a blank oid or null argument. Any other failure,
     * a missing row included, is logged and swallowed.
     */
    public void updateLunEntry(Project project, Volume lun, String oid) {
        logger.debug("updateLunEntry: enter");
        try {
            if (StringUtil.isWhite(oid) || null == project || null == lun) {
                return;
            }

            LunEntryRow lunRow = lunEntryModel.getRow(new OID(oid));
            OctetString dedupEnabled = new OctetString();
            OctetString compressionEnabled = new OctetString();
            StringBuilder targetGroup = new StringBuilder();
            StringBuilder initiatorGroup = new StringBuilder();
            List<ITView> itViewList;
            // View source: the LUN's own views when it overrides them, otherwise the project's FC
            // defaults for an FC LUN, otherwise the project's iSCSI defaults.
            if (lun.isOverrideViews()) {
                //group override enabled on volume
                itViewList = lun.getViewList();
            } else if (lun.getProtocol().equals("FC")) {
                itViewList = project.getDefaultFcViews();
            } else {
                itViewList = project.getDefaultIscsiViews();
            }
            // Names are appended with a trailing space: views hg1/tg1 and hg2 with no target give
            // initiators "hg1 hg2 " and targets "tg1 ".
            for (ITView itview : itViewList) {
                if (itview.getHostGroup() != null) {
                    initiatorGroup.append(itview.getHostGroup().getHostGroupName()).append(" ");
                }
                if (itview.getTargetGroup() != null) {
                    targetGroup.append(itview.getTargetGroup().getTargetGroupName()).append(" ");
                }
            }

            lunRow.setLunIntiatorGroup(new OctetString(initiatorGroup.toString()));
            lunRow.setLunTargetGroup(new OctetString(targetGroup.toString()));

            // The volume's own value wins only when its override flag is set; otherwise the
            // project's value is inherited.
            if (lun.isOverrideDedup()) {
                dedupEnabled = new OctetString(lun.getDedup());
            } else {
                dedupEnabled = new OctetString(project.getDedup());
            }
            lunRow.setLunDedupEnabled(dedupEnabled);
            if (lun.isOverrideCompression()) {
                compressionEnabled = new OctetString(lun.getCompression());
            } else {
                compressionEnabled = new OctetString(project.getCompression());
            }
            lunRow.setLunCompressionEnabled(compressionEnabled);
            lunRow.setLunProtocol(new OctetString(lun.getProtocol()));
        } catch (Exception ex) {
            logger.error("error while updating lun table entry : {} : {}", lun.getZfsDataSetName(), oid, ex);
        }
        logger.debug("updateLunEntry: exit");
    }            
    /**
     * Adds a LUN row for a volume under a project and records its dataset path, returning the
     * index text, or "" when either argument is null. An empty oid gets its index from
     * snmpPoolDbService under type LUN. The six performance columns start at 0.
     */
    public String addLunEntry(Project project, Volume lun, String oid) {
        if (null == project || null == lun) {
            return "";
        }

        String oidIndex = oid;

        Double compressionSaving = new Double(0);
        StringBuilder targetGroup = new StringBuilder();
        StringBuilder initiatorGroup = new StringBuilder();

        UnsignedInteger32 lunCompressionSaving = new UnsignedInteger32(0);
        OctetString dedupEnabled = new OctetString();
        OctetString compressionEnabled = new OctetString();

        // Same override-or-inherit rule as updateLunEntry for dedup and compression.
        if (lun.isOverrideDedup()) {
            dedupEnabled = new OctetString(lun.getDedup());
        } else {
            dedupEnabled = new OctetString(project.getDedup());
        }
        if (lun.isOverrideCompression()) {
            compressionEnabled = new OctetString(lun.getCompression());
        } else {
            compressionEnabled = new OctetString(project.getCompression());
        }

        ZfsObjectSpaceInfo spaceInfo = this.snmpAccessService.subProjectService.getLunSpaceInfo(lun);
        // Saving percentage as for projects; 1 saved out of 4 gives 25.0 before rounding.
        compressionSaving = (spaceInfo.getCompressionSaving()
                / (spaceInfo.getPostCompressionDataSize() + spaceInfo.getCompressionSaving())) * 100;

        compressionSaving = Math.floor(compressionSaving + 0.5);
        // intValue truncates the already rounded double, so 25.0 becomes 25.
        lunCompressionSaving.setValue(compressionSaving.intValue());

        // Same choice of views as updateLunEntry, by override flag and protocol.
        List<ITView> itViewList;
        if (lun.isOverrideViews()) {
            //group override enabled on volume
            itViewList = lun.getViewList();
        } else if (lun.getProtocol().equals("FC")) {
            itViewList = project.getDefaultFcViews();
        } else {
            itViewList = project.getDefaultIscsiViews();
        }
        for (ITView itview : itViewList) {
            if (itview.getHostGroup() != null) {
                initiatorGroup.append(itview.getHostGroup().getHostGroupName()).append(" ");
            }
            if (itview.getTargetGroup() != null) {
                targetGroup.append(itview.getTargetGroup().getTargetGroupName()).append(" ");
            }
        }

        // Values follow the idxLun order. The size comes from the configured volume size and unit
        // converted to bytes. The free slot starts as available space, which updateLunsSpaceInfo
        // later replaces with size minus data.
        Variable[] rowValues = new Variable[]{
            new OctetString(lun.getName().isEmpty() ? "" : lun.getName()),
            new OctetString(project.getProjectName().isEmpty() ? "" : project.getProjectName()),
            new OctetString(lun.getPoolName().isEmpty() ? "" : lun.getPoolName()),
            new OctetString(lun.getLuName().isEmpty() ? "" : lun.getLuName()),
            new OctetString(lun.getBlockSize().isEmpty() ? "" : lun.getBlockSize()),
            dedupEnabled,
            compressionEnabled,
            new Counter64(ProjectServiceHelper.getBytesFromVariousScales(lun.getVolSize(),
                            lun.getVolSizeUnit())),
            new Counter64(spaceInfo.getDatasetSpace().longValue()),
            new Counter64(spaceInfo.getSnapShotSpace().longValue()),
            new Counter64(spaceInfo.getAvailableSpace().longValue()),
            new Counter64(spaceInfo.getAllReservedSpace().longValue()),
            lunCompressionSaving,
            new OctetString(lun.getProtocol()),
            new OctetString(targetGroup.toString()),
            new OctetString(initiatorGroup.toString()),
            new UnsignedInteger32(0),
            new UnsignedInteger32(0),
            new UnsignedInteger32(0),
            new UnsignedInteger32(0),
            new UnsignedInteger32(0),
            new UnsignedInteger32(0)
        };
        // A missing index is requested from the DB service under type LUN, keyed by the volume's
        // dataset path.
        if (StringUtil.isEmpty(oid)) {
            //get next index from DB
            oidIndex = this.snmpAccessService.snmpPoolDbService.getSNMPMapIndex(
                    "LUN",
                    lun.getZfsDataSetName());
            logger.debug("LUN index: {} {}", oidIndex);
        }
        // The row and its path mapping share the same index text, for example "3.7.2".
        lunEntryModel.addRow(new LunEntryRow(new OID(oidIndex), rowValues));
        addLunMapping(oidIndex, lun.getZfsDataSetName());
        return oidIndex;
    }
    /**
     * Removes a LUN row by dataset path. The stored index maps are deleted through the DB service.
     * If any come back, the row and path mapping of the first one are removed. If none do, the
     * rows are scanned for the first LUN whose project and name match the path's, ignoring case,
     * and that row alone is removed, leaving its path mapping in place. Failures are logged and
     * swallowed.
     */
    public void removeLunEntry(String  datasetPath) {
        logger.debug("removeLunEntry: enter");
        try {
            if (!StringUtil.isWhite(datasetPath)) {
                List<SnmpObjectIndexMap> objMap = this.snmpAccessService.snmpPoolDbService.removeSNMPEntry(datasetPath, "LUN");
                if(0 == objMap.size()){
                    // no stored mapping: remove the first row matching project and LUN name
                    DatasetPath datapath = new DatasetPath(datasetPath);

                    LunEntryRow lunRow = null;
                    Iterator<LunEntryRow> lunItr = lunEntryModel.iterator();
                    while (lunItr.hasNext()) {
                        lunRow = lunItr.next();
                        if (lunRow.getLunProjectName().toString().equalsIgnoreCase(datapath.getProjectName())
                                && lunRow.getLunName().toString().equalsIgnoreCase(datapath.getDatasetName())) {
                            lunItr.remove();
                            break;
                        }
                    }
                }
                else{
                    lunEntryModel.removeRow(new OID(objMap.get(0).getObjectIndex()));
                    removeLunMapping(objMap.get(0).getObjectIndex());
                }
            }
        } catch (Exception ex) {
            logger.error("failed to delete lun entry:{}", datasetPath, ex);
        }
        logger.debug("removeLunEntry: exit");
    }
    /**
     * Refreshes the group, flag, protocol, size and ratio columns of every LUN row. Each row
     * resolves to its volume through lunMap, and to its project by rebuilding
     * pool/container/project from the volume's dataset path. The timestamp moves only when the
     * full pass succeeds; one failing row stops the pass.
     */
    public void updateLunsSpaceInfo() {
        boolean succeeded = true;
        long lunSize = 0;
        Double compressionSaving = new Double(0);
        OctetString dedupEnabled = new OctetString();
        OctetString compressionEnabled = new OctetString();
        StringBuilder targetGroup = new StringBuilder();
        StringBuilder initiatorGroup = new StringBuilder();
        try {
            this.snmpAccessService.authService.grantSystemRole();

            LunEntryRow lunRow = null;
            Iterator<LunEntryRow> lunItr = lunEntryModel.iterator();

            while (lunItr.hasNext()) {
                lunRow = lunItr.next();

                Volume lun = (Volume) this.snmpAccessService.subProjectService.getSubProject(lunMap.get(lunRow.getIndex().toString()));

                // look up the parent project of the lun
                DatasetPath dataPath = new DatasetPath(lun.getZfsDataSetName());
                StringBuilder projectPath = new StringBuilder();
                projectPath.append(dataPath.getPoolName()).append("/")
                        .append(dataPath.getContainerName()).append("/")
                        .append(dataPath.getProjectName());
                Project project = this.snmpAccessService.projectService.getProject(projectPath.toString());
                // The builders are shared across rows, so they are emptied here; without this each
                // row would carry the names of all rows before it.
                initiatorGroup.setLength(0);
                targetGroup.setLength(0);

                List<ITView> itViewList;
                // Same choice of views as updateLunEntry: the volume's own, the project's FC
                // defaults or its iSCSI defaults.
                if (lun.isOverrideViews()) {
                    //group override enabled on volume
                    itViewList = lun.getViewList();
                } else if (lun.getProtocol().equals("FC")) {
                    itViewList = project.getDefaultFcViews();
                } else {
                    itViewList = project.getDefaultIscsiViews();
                }
                for (ITView itview : itViewList) {
                    if (itview.getHostGroup() != null) {
                        initiatorGroup.append(itview.getHostGroup().getHostGroupName()).append(" ");
                    }
                    if (itview.getTargetGroup() != null) {
                        targetGroup.append(itview.getTargetGroup().getTargetGroupName()).append(" ");
                    }
                }

                lunRow.setLunIntiatorGroup(new OctetString(initiatorGroup.toString()));
                lunRow.setLunTargetGroup(new OctetString(targetGroup.toString()));

                ZfsObjectSpaceInfo spaceInfo = this.snmpAccessService.subProjectService.getLunSpaceInfo(lun);

                if (lun.isOverrideDedup()) {
                    dedupEnabled = new OctetString(lun.getDedup());
                } else {
                    dedupEnabled = new OctetString(project.getDedup());
                }
                lunRow.setLunDedupEnabled(dedupEnabled);

                if (lun.isOverrideCompression()) {
                    compressionEnabled = new OctetString(lun.getCompression());
                } else {
                    compressionEnabled = new OctetString(project.getCompression());
                }

                lunRow.setLunCompressionEnabled(compressionEnabled);

                lunSize = ProjectServiceHelper.getBytesFromVariousScales(lun.getVolSize(),
                        lun.getVolSizeUnit());

                lunRow.setLunSize(new Counter64(lunSize));
                lunRow.setLunDataSize(new Counter64(spaceInfo.getDatasetSpace().longValue()));
                lunRow.setLunSnapshotSize(new Counter64(spaceInfo.getSnapShotSpace().longValue()));
                // Free size is the configured size minus dataset space: 100 GB configured with 30
                // GB written gives 70 GB.
                lunRow.setLunFreeSize(new Counter64(lunSize - spaceInfo.getDatasetSpace().longValue()));
                lunRow.setLunReservedSize(new Counter64(spaceInfo.getAllReservedSpace().longValue()));

                // Same saving percentage and half-up rounding as addLunEntry.
                compressionSaving = (spaceInfo.getCompressionSaving()
                        / (spaceInfo.getPostCompressionDataSize() + spaceInfo.getCompressionSaving())) * 100;

                compressionSaving = Math.floor(compressionSaving + 0.5);
                lunRow.setLunCompressedRatio(new UnsignedInteger32(compressionSaving.intValue()));

                lunRow.setLunProtocol(new OctetString(lun.getProtocol()));
            }
        } catch (Exception ex) {
            logger.error("updateLunAnalyticData Error: ", ex);
            succeeded = false;
        }

        if (succeeded) {
            lastLUNSpaceInfoUpdatedTime = System.currentTimeMillis();
        }
    }

    /**
     * Fills the six performance columns of every iSCSI or FC LUN from the dashboard's top-N LUN
     * results, looked up by pool/project/lun/protocol. A LUN missing from those results gets
     * zeros. A LUN with any other protocol keeps its previous values. The timestamp moves only
     * after a full successful pass.
     */
    public void updateLunsAnalyticData() {
        boolean succeeded = true;
        try {
            this.snmpAccessService.authService.grantSystemRole();
            List<SingleTimestampResult> analyticsList = this.snmpAccessService.dashboardService.findTopNEntities(DatasetType.LUN);
            // Turns the result list into a map keyed by entity path, used for the lookups below.
            HashMap<String, SingleTimestampResult> lunAnalytics = SelsarioSnmpCommon.formulateAnalyticsMap(analyticsList);
            logger.debug("SNMP Lun analytics: {}", lunAnalytics);

            LunEntryRow lunRow = null;
            Iterator<LunEntryRow> lunItr = lunEntryModel.iterator();
            while (lunItr.hasNext()) {
                lunRow = lunItr.next();
                Volume lun = (Volume) this.snmpAccessService.subProjectService.getSubProject(lunMap.get(lunRow.getIndex().toString()));
                // look up the parent project of the lun
                DatasetPath dataPath = new DatasetPath(lun.getZfsDataSetName());
                StringBuilder projectPath = new StringBuilder();
                projectPath.append(dataPath.getPoolName()).append("/")
                        .append(dataPath.getContainerName()).append("/")
                        .append(dataPath.getProjectName());
                Project project = this.snmpAccessService.projectService.getProject(projectPath.toString());
                ProtocolType protocolType = null;
                // Protocol text is matched ignoring case, so "ISCSI" and "iscsi" both select
                // ProtocolType.ISCSI.
                if (lun.getProtocol().equalsIgnoreCase("iscsi")) {
                    protocolType = ProtocolType.ISCSI;
                } else if (lun.getProtocol().equalsIgnoreCase("fc")) {
                    protocolType = ProtocolType.FC;
                }
                if (protocolType != null) {
                    // The key is pool/project/lun followed by "/" and the protocol's string form.
                    // It must match the keys formulateAnalyticsMap builds, or every LUN reads as
                    // absent.
                    String key = lun.getPoolName() + "/" + project.getProjectName() + "/" + lun.getName() + "/" + protocolType;
                    SingleTimestampResult analytic = lunAnalytics.get(key);
                    if (analytic != null) {
                        // Rounding changes the result object itself, before each value is
                        // converted to UnsignedInteger32.
                        analytic.roundDecimals();
                        lunRow.setLunWriteMBps(SelsarioSnmpCommon.Obj2UInt32(analytic.getWriteMBps()));
                        lunRow.setLunReadMBps(SelsarioSnmpCommon.Obj2UInt32(analytic.getReadMBps()));
                        lunRow.setLunWriteIops(SelsarioSnmpCommon.Obj2UInt32(analytic.getWriteOps()));
                        lunRow.setLunReadIops(SelsarioSnmpCommon.Obj2UInt32(analytic.getReadOps()));
                        lunRow.setLunWriteLatency(SelsarioSnmpCommon.Obj2UInt32(analytic.getWriteLatency()));
                        lunRow.setLunReadLatency(SelsarioSnmpCommon.Obj2UInt32(analytic.getReadLatency()));
                    } else {
                        // A LUN missing from the top-N list is written as all zeros, replacing any
                        // earlier figures.
                        lunRow.setLunWriteMBps(SelsarioSnmpCommon.Obj2UInt32(0.0));
                        lunRow.setLunReadMBps(SelsarioSnmpCommon.Obj2UInt32(0.0));
                        lunRow.setLunWriteIops(SelsarioSnmpCommon.Obj2UInt32(0.0));
                        lunRow.setLunReadIops(SelsarioSnmpCommon.Obj2UInt32(0.0));
                        lunRow.setLunWriteLatency(SelsarioSnmpCommon.Obj2UInt32(0.0));
                        lunRow.setLunReadLatency(SelsarioSnmpCommon.Obj2UInt32(0.0));
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("updateLunAnalyticData Error: ", ex);
            succeeded = false;
        }

        if (succeeded) {
            lastLUNAnalyticUpdatedTime = System.currentTimeMillis();
        }
        logger.debug("updateLunAnalyticData exit ");
    }

    /**
     * Same table as getShareEntry, under a second name.
     */
    public MOTable<ShareEntryRow, MOColumn, MOMutableTableModel<ShareEntryRow>> getShareEntries() {
        return (shareEntry);
    }

    /**
     * Builds the share table: three one-integer sub-indexes (pool, project and share), 25
     * read-only columns, the model and the table, so a share index such as 3.7.5 starts with its
     * project's 3.7.
     */
    private void createShareTable() {
        // Index definition: pool index, project index and share index
        shareEntryIndexes = new MOTableSubIndex[]{
            moFactory.createSubIndex(oidPoolIndex, 2, 1, 1),
            moFactory.createSubIndex(oidProjectIndex, 2, 1, 1),
            moFactory.createSubIndex(oidShareIndex, 2, 1, 1)
        };

        // Not implied-length, and every index passes the validator.
        shareEntryIndex = moFactory.createIndex(shareEntryIndexes,
                false,
                new MOTableIndexValidator() {
                    public boolean isValidIndex(OID index) {
                        return true;
                    }
                }
        );

        // Columns 
        MOColumn[] shareEntryColumns = new MOColumn[25];

        // Slots 0 to 24 are all set. A new column needs its idx and col constants, a slot here,
        // accessors and a value in addShareEntry.
        shareEntryColumns[idxShareName] = moFactory.createColumn(colShareName,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC",
                "DisplayString");

        shareEntryColumns[idxShareMountPoint] = moFactory.createColumn(colShareMountPoint,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC",
                "DisplayString");

        shareEntryColumns[idxShareProjectName] = moFactory.createColumn(colShareProjectName,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC",
                "DisplayString");

        shareEntryColumns[idxSharePoolName] = moFactory.createColumn(colSharePoolName,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC",
                "DisplayString");

        shareEntryColumns[idxShareQuota] = moFactory.createColumn(colShareQuota,
                SMIConstants.SYNTAX_COUNTER64,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        shareEntryColumns[idxShareNFSEnabled] = moFactory.createColumn(colShareNFSEnabled,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC",
                "DisplayString");

        shareEntryColumns[idxShareCIFSEnabled] = moFactory.createColumn(colShareCIFSEnabled,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC",
                "DisplayString");

        shareEntryColumns[idxShareDedupEnabled] = moFactory.createColumn(colShareDedupEnabled,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC",
                "DisplayString");

        shareEntryColumns[idxShareCompressionEnabled] = moFactory.createColumn(colShareCompressionEnabled,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC",
                "DisplayString");

        shareEntryColumns[idxShareDataSize] = moFactory.createColumn(colShareDataSize,
                SMIConstants.SYNTAX_COUNTER64,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        shareEntryColumns[idxShareSnapshotSize] = moFactory.createColumn(colShareSnapshotSize,
                SMIConstants.SYNTAX_COUNTER64,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        shareEntryColumns[idxShareReservedSize] = moFactory.createColumn(colShareReservedSize,
                SMIConstants.SYNTAX_COUNTER64,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        shareEntryColumns[idxShareCompressedRatio] = moFactory.createColumn(colShareCompressedRatio,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        shareEntryColumns[idxShareCIFSWriteMBps] = moFactory.createColumn(colShareCIFSWriteMBps,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        shareEntryColumns[idxShareCIFSReadMBps] = moFactory.createColumn(colShareCIFSReadMBps,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        shareEntryColumns[idxShareCIFSWriteIops] = moFactory.createColumn(colShareCIFSWriteIops,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        shareEntryColumns[idxShareCIFSReadIops] = moFactory.createColumn(colShareCIFSReadIops,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        shareEntryColumns[idxShareCIFSWriteLatency] = moFactory.createColumn(colShareCIFSWriteLatency,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        shareEntryColumns[idxShareCIFSReadLatency] = moFactory.createColumn(colShareCIFSReadLatency,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        shareEntryColumns[idxShareNFSWriteMBps] = moFactory.createColumn(colShareNFSWriteMBps,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        shareEntryColumns[idxShareNFSReadMBps] = moFactory.createColumn(colShareNFSReadMBps,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        shareEntryColumns[idxShareNFSWriteIops] = moFactory.createColumn(colShareNFSWriteIops,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        shareEntryColumns[idxShareNFSReadIops] = moFactory.createColumn(colShareNFSReadIops,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        shareEntryColumns[idxShareNFSWriteLatency] = moFactory.createColumn(colShareNFSWriteLatency,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        shareEntryColumns[idxShareNFSReadLatency] = moFactory.createColumn(colShareNFSReadLatency,
                SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        // Cast to the mutable model so rows can be added and removed; model-built rows are
        // ShareEntryRow.
        shareEntryModel = (MOMutableTableModel<ShareEntryRow>) moFactory.createTableModel(
                oidShareEntry, shareEntryIndex, shareEntryColumns);
        shareEntryModel.setRowFactory(new ShareEntryRowFactory());

        shareEntry = moFactory.createTable(
                oidShareEntry, shareEntryIndex, shareEntryColumns,
                shareEntryModel);

    }

    /**
     * Rewrites the mount point, dedup, compression, NFS and CIFS columns of an existing share row
     * from the share and its project. Returns at once on a blank oid or null argument. Other
     * failures, a missing row included, are logged and swallowed.
     */
    public void updateShareEntry(Project project, Share share, String oid) {
        logger.debug("updateShareEntry: enter");
        try {
            if (StringUtil.isWhite(oid) || null == project || null == share) {
                return;
            }
            ShareEntryRow shareRow = shareEntryModel.getRow(new OID(oid));
            // Mount point rule: an overriding share uses its own mount point when set; otherwise
            // the project's mount point plus the share name, so /export/proj1 and docs give
            // /export/proj1/docs. When neither applies the column keeps its old value.
            if (share.isOverrideMountPoint()) {
                if (share.getMountPoint() != null) {
                    shareRow.setShareMountPoint(new OctetString(share.getMountPoint()));
                }
            } else if (project.getMountPoint() != null) {
                shareRow.setShareMountPoint(new OctetString(project.getMountPoint() + "/" + share.getName()));
            }

            if (share.isOverrideDedup()) {
                shareRow.setShareDedupEnabled(new OctetString(share.getDedup()));
            } else {
                shareRow.setShareDedupEnabled(new OctetString(project.getDedup()));
            }
            if (share.isOverrideCompression()) {
                shareRow.setShareCompressionEnabled(new OctetString(share.getCompression()));
            } else {
                shareRow.setShareCompressionEnabled(new OctetString(project.getCompression()));
            }
            // The NFS and CIFS flags follow the same override-or-inherit rule as dedup and
            // compression.
            if (share.isOverrideSharenfs()) {
                shareRow.setShareNFSEnabled(new OctetString(share.getSharenfs()));
            } else {
                shareRow.setShareNFSEnabled(new OctetString(project.getSharenfs()));
            }
            if (share.isOverrideSharesmb()) {
                shareRow.setShareCIFSEnabled(new OctetString(share.getSharesmb()));
            } else {
                shareRow.setShareCIFSEnabled(new OctetString(project.getSharesmb()));
            }
        } catch (Exception ex) {
            logger.error("error while updating share table entry : {} : {}",share.getZfsDataSetName(),oid,ex);
        }
        
        logger.debug("updateShareEntry: exit");
    }
    /**
     * Adds a share row and records its dataset path, returning the index text, or "" when either
     * argument is null. A blank oid takes an index from the DB service under type SHARE. All
     * twelve performance columns start at 0.
     */
    public String addShareEntry(Project project, Share share, String oid) {
        if (null == project || null == share) {
            return "";
        }
        String oidIndex = oid;

        Double compressionSaving = new Double(0);
        OctetString dedupEnabled = new OctetString();
        OctetString compressionEnabled = new OctetString();
        OctetString shareNFSEnabled = new OctetString();
        OctetString shareCIFSEnabled = new OctetString();
        OctetString shareMountPoint = new OctetString();

        ZfsObjectSpaceInfo spaceInfo = this.snmpAccessService.subProjectService.getShareSpaceInfo(share);

        // Same mount point rule as updateShareEntry, except that with neither source the column
        // starts as empty text.
        if (share.isOverrideMountPoint()) {
            if (share.getMountPoint() != null) {
                shareMountPoint.setValue(share.getMountPoint());
            }
        } else if (project.getMountPoint() != null) {
            shareMountPoint.setValue(project.getMountPoint() + "/" + share.getName());
        }

        if (share.isOverrideDedup()) {
            dedupEnabled = new OctetString(share.getDedup());
        } else {
            dedupEnabled = new OctetString(project.getDedup());
        }
        if (share.isOverrideCompression()) {
            compressionEnabled = new OctetString(share.getCompression());
        } else {
            compressionEnabled = new OctetString(project.getCompression());
        }
        if (share.isOverrideSharenfs()) {
            shareNFSEnabled = new OctetString(share.getSharenfs());
        } else {
            shareNFSEnabled = new OctetString(project.getSharenfs());
        }
        if (share.isOverrideSharesmb()) {
            shareCIFSEnabled = new OctetString(share.getSharesmb());
        } else {
            shareCIFSEnabled = new OctetString(project.getSharesmb());
        }

        // Saving percentage rounded half up; 1 saved out of 4 gives 25.
        compressionSaving = (spaceInfo.getCompressionSaving()
                / (spaceInfo.getPostCompressionDataSize() + spaceInfo.getCompressionSaving())) * 100;

        compressionSaving = Math.floor(compressionSaving + 0.5);

        // Values follow the idxShare order. The quota here is share.getQuota() cast to long, which
        // the space refresh later replaces with the space info's quota.
        Variable[] rowValues = new Variable[]{
            new OctetString(share.getName().isEmpty() ? "" : share.getName()),
            shareMountPoint,
            new OctetString(project.getProjectName().isEmpty() ? "" : project.getProjectName()),
            new OctetString(share.getPoolName().isEmpty() ? "" : share.getPoolName()),
            new Counter64((long) share.getQuota()),
            shareNFSEnabled,
            shareCIFSEnabled,
            dedupEnabled,
            compressionEnabled,
            new Counter64(spaceInfo.getDatasetSpace().longValue()),
            new Counter64(spaceInfo.getSnapShotSpace().longValue()),
            new Counter64(spaceInfo.getAllReservedSpace().longValue()),
            new UnsignedInteger32(compressionSaving.intValue()),
            new UnsignedInteger32(0),
            new UnsignedInteger32(0),
            new UnsignedInteger32(0),
            new UnsignedInteger32(0),
            new UnsignedInteger32(0),
            new UnsignedInteger32(0),
            new UnsignedInteger32(0),
            new UnsignedInteger32(0),
            new UnsignedInteger32(0),
            new UnsignedInteger32(0),
            new UnsignedInteger32(0),
            new UnsignedInteger32(0)
        };

        // A blank oid is resolved through the DB service, keyed by the share's dataset path.
        if (StringUtil.isWhite(oid)) {
            //get next index from DB
            oidIndex = this.snmpAccessService.snmpPoolDbService.getSNMPMapIndex(
                    "SHARE",
                    share.getZfsDataSetName());
            logger.debug("Share index: {} {}", oidIndex);
        }
        // The row and its path mapping share the same index text, for example "3.7.5".
        shareEntryModel.addRow(new ShareEntryRow(new OID(oidIndex), rowValues));
        addShareMapping(oidIndex, share.getZfsDataSetName());
        return oidIndex;
    }
    /**
     * Removes a share row by dataset path. The stored index maps are deleted through the DB
     * service, and the first returned entry's row and path mapping are removed. With no entry, the
     * first share whose project and name match the path's, ignoring case, is removed, leaving its
     * path mapping in place. Failures are logged and swallowed.
     */
    public void removeShareEntry(String  datasetPath) {
        logger.debug("removeShareEntry: enter");
        try {
            if (!StringUtil.isWhite(datasetPath)) {
                List<SnmpObjectIndexMap> objMap = this.snmpAccessService.snmpPoolDbService.removeSNMPEntry(datasetPath, "SHARE");
                if(0 == objMap.size()){
                    // no stored mapping: remove the first row matching project and share name
                    DatasetPath datapath = new DatasetPath(datasetPath);
                    ShareEntryRow shareRow = null;
                    Iterator<ShareEntryRow> shareItr = shareEntryModel.iterator();
                    while (shareItr.hasNext()) {
                        shareRow = shareItr.next();
                        if (shareRow.getShareProjectName().toString().equalsIgnoreCase(datapath.getProjectName())
                                && shareRow.getShareName().toString().equalsIgnoreCase(datapath.getDatasetName())) {
                            shareItr.remove();
                            break;
                        }
                    }

                }
                else{
                    shareEntryModel.removeRow(new OID(objMap.get(0).getObjectIndex()));
                    removeShareMapping(objMap.get(0).getObjectIndex());
                }
            }
        } catch (Exception ex) {
            logger.error("failed to delete share entry: {}", datasetPath, ex);
        }
        logger.debug("removeShareEntry: exit");
    }
    /**
     * Refreshes the flags, mount point, quota, sizes and ratio of every share row. Each row
     * resolves to its share through shareMap, and to its project through pool/container/project
     * built from the share's dataset path. Only a full successful pass moves the timestamp.
     */
    public void updateSharesSpaceInfo() {
        boolean succeeded = true;
        Double compressionSaving = new Double(0);
        OctetString dedupEnabled = new OctetString();
        OctetString compressionEnabled = new OctetString();
        OctetString shareNFS = new OctetString();
        OctetString shareCIFS = new OctetString();

        try {
            this.snmpAccessService.authService.grantSystemRole();

            ShareEntryRow shareRow = null;
            Iterator<ShareEntryRow> shareItr = shareEntryModel.iterator();
            while (shareItr.hasNext()) {
                shareRow = shareItr.next();
                Share share = (Share) this.snmpAccessService.subProjectService.getSubProject(shareMap.get(shareRow.getIndex().toString()));

                DatasetPath dataPath = new DatasetPath(share.getZfsDataSetName());
                StringBuilder projectPath = new StringBuilder();
                projectPath.append(dataPath.getPoolName()).append("/")
                        .append(dataPath.getContainerName()).append("/")
                        .append(dataPath.getProjectName());
                Project project = this.snmpAccessService.projectService.getProject(projectPath.toString());
                ZfsObjectSpaceInfo spaceInfo = this.snmpAccessService.subProjectService.getShareSpaceInfo(share);

                // Each flag takes the share's own value when its override is set, otherwise the
                // project's.
                if (share.isOverrideDedup()) {
                    dedupEnabled = new OctetString(share.getDedup());
                } else {
                    dedupEnabled = new OctetString(project.getDedup());
                }
                shareRow.setShareDedupEnabled(dedupEnabled);
                if (share.isOverrideCompression()) {
                    compressionEnabled = new OctetString(share.getCompression());
                } else {
                    compressionEnabled = new OctetString(project.getCompression());
                }
                shareRow.setShareCompressionEnabled(compressionEnabled);
                if (share.isOverrideSharenfs()) {
                    shareNFS = new OctetString(share.getSharenfs());
                } else {
                    shareNFS = new OctetString(project.getSharenfs());
                }
                shareRow.setShareNFSEnabled(shareNFS);
                if (share.isOverrideSharesmb()) {
                    shareCIFS = new OctetString(share.getSharesmb());
                } else {
                    shareCIFS = new OctetString(project.getSharesmb());
                }
                shareRow.setShareCIFSEnabled(shareCIFS);
                // Mount point rule as in updateShareEntry; with neither source the stored value is
                // kept.
                if (share.isOverrideMountPoint()) {
                    if (share.getMountPoint() != null) {
                        shareRow.setShareMountPoint(new OctetString(share.getMountPoint()));
                    }
                } else if (project.getMountPoint() != null) {
                    shareRow.setShareMountPoint(new OctetString(project.getMountPoint() + "/" + share.getName()));
                }

                shareRow.setShareQuota(new Counter64(spaceInfo.getQuota().longValue()));
                shareRow.setShareDataSize(new Counter64(spaceInfo.getDatasetSpace().longValue()));

                shareRow.setShareSnapshotSize(new Counter64(spaceInfo.getSnapShotSpace().longValue()));
                shareRow.setShareReservedSize(new Counter64(spaceInfo.getAllReservedSpace().longValue()));

                // Same saving percentage and half-up rounding as addShareEntry.
                compressionSaving = (spaceInfo.getCompressionSaving()
                        / (spaceInfo.getPostCompressionDataSize() + spaceInfo.getCompressionSaving())) * 100;

                compressionSaving = Math.floor(compressionSaving + 0.5);
                shareRow.setShareCompressedRatio(new UnsignedInteger32(compressionSaving.intValue()));
            }
        } catch (Exception ex) {
            logger.error("updateShareAnalyticData Error: ", ex);
            succeeded = false;
        }

        if (succeeded) {
            lastShareSpaceInfoUpdatedTime = System.currentTimeMillis();
        }
    }

    /**
     * Fills the CIFS columns from the SMB entry and the NFS columns from the NFS entry of the
     * dashboard's top-N share results, keyed pool/project/share/protocol. The two protocols are
     * looked up separately, so a share can show figures for one and zeros for the other. The
     * timestamp moves only after a full successful pass.
     */
    public void updateSharesAnalyticData() {
        boolean succeeded = true;
        try {
            this.snmpAccessService.authService.grantSystemRole();
            List<SingleTimestampResult> analyticsList = this.snmpAccessService.dashboardService.findTopNEntities(DatasetType.SHARE);
            HashMap<String, SingleTimestampResult> shareAnalytics = SelsarioSnmpCommon.formulateAnalyticsMap(analyticsList);
            logger.debug("SNMP Share analytics: {}", shareAnalytics);
            ShareEntryRow shareRow = null;
            Iterator<ShareEntryRow> shareItr = shareEntryModel.iterator();
            while (shareItr.hasNext()) {
                shareRow = shareItr.next();
                Share share = (Share) this.snmpAccessService.subProjectService.getSubProject(shareMap.get(shareRow.getIndex().toString()));

                DatasetPath dataPath = new DatasetPath(share.getZfsDataSetName());
                StringBuilder projectPath = new StringBuilder();
                projectPath.append(dataPath.getPoolName()).append("/")
                        .append(dataPath.getContainerName()).append("/")
                        .append(dataPath.getProjectName());
                Project project = this.snmpAccessService.projectService.getProject(projectPath.toString());
                // SMB results feed the CIFS columns.
                String key = share.getPoolName() + "/" + project.getProjectName() + "/" + share.getName() + "/" + ProtocolType.SMB;
                SingleTimestampResult analytic = shareAnalytics.get(key);
                if (analytic != null) {
                    analytic.roundDecimals();
                    shareRow.setShareCIFSWriteMBps(SelsarioSnmpCommon.Obj2UInt32(analytic.getWriteMBps()));
                    shareRow.setShareCIFSReadMBps(SelsarioSnmpCommon.Obj2UInt32(analytic.getReadMBps()));
                    shareRow.setShareCIFSWriteIops(SelsarioSnmpCommon.Obj2UInt32(analytic.getWriteOps()));
                    shareRow.setShareCIFSReadIops(SelsarioSnmpCommon.Obj2UInt32(analytic.getReadOps()));
                    shareRow.setShareCIFSWriteLatency(SelsarioSnmpCommon.Obj2UInt32(analytic.getWriteLatency()));
                    shareRow.setShareCIFSReadLatency(SelsarioSnmpCommon.Obj2UInt32(analytic.getReadLatency()));
                } else {
                    // A share missing from the SMB results gets all-zero CIFS figures.
                    shareRow.setShareCIFSWriteMBps(SelsarioSnmpCommon.Obj2UInt32(0.0));
                    shareRow.setShareCIFSReadMBps(SelsarioSnmpCommon.Obj2UInt32(0.0));
                    shareRow.setShareCIFSWriteIops(SelsarioSnmpCommon.Obj2UInt32(0.0));
                    shareRow.setShareCIFSReadIops(SelsarioSnmpCommon.Obj2UInt32(0.0));
                    shareRow.setShareCIFSWriteLatency(SelsarioSnmpCommon.Obj2UInt32(0.0));
                    shareRow.setShareCIFSReadLatency(SelsarioSnmpCommon.Obj2UInt32(0.0));
                }
                // Same key with the NFS protocol, for the NFS columns.
                key = share.getPoolName() + "/" + project.getProjectName() + "/" + share.getName() + "/" + ProtocolType.NFS;
                analytic = shareAnalytics.get(key);
                if (analytic != null) {
                    analytic.roundDecimals();
                    shareRow.setShareNFSWriteMBps(SelsarioSnmpCommon.Obj2UInt32(analytic.getWriteMBps()));
                    shareRow.setShareNFSReadMBps(SelsarioSnmpCommon.Obj2UInt32(analytic.getReadMBps()));
                    shareRow.setShareNFSWriteIops(SelsarioSnmpCommon.Obj2UInt32(analytic.getWriteOps()));
                    shareRow.setShareNFSReadIops(SelsarioSnmpCommon.Obj2UInt32(analytic.getReadOps()));
                    shareRow.setShareNFSWriteLatency(SelsarioSnmpCommon.Obj2UInt32(analytic.getWriteLatency()));
                    shareRow.setShareNFSReadLatency(SelsarioSnmpCommon.Obj2UInt32(analytic.getReadLatency()));
                } else {
                    shareRow.setShareNFSWriteMBps(SelsarioSnmpCommon.Obj2UInt32(0.0));
                    shareRow.setShareNFSReadMBps(SelsarioSnmpCommon.Obj2UInt32(0.0));
                    shareRow.setShareNFSWriteIops(SelsarioSnmpCommon.Obj2UInt32(0.0));
                    shareRow.setShareNFSReadIops(SelsarioSnmpCommon.Obj2UInt32(0.0));
                    shareRow.setShareNFSWriteLatency(SelsarioSnmpCommon.Obj2UInt32(0.0));
                    shareRow.setShareNFSReadLatency(SelsarioSnmpCommon.Obj2UInt32(0.0));
                }
            }
        } catch (Exception ex) {
            logger.error("updateShareAnalyticData Error: ", ex);
            succeeded = false;
        }
        // Set only after every share row was processed without an exception.
        if (succeeded) {
            lastShareAnalyticUpdatedTime = System.currentTimeMillis();
        }
    }

}
