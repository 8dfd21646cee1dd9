/*
 * Publishes four read-only SNMP tables through SNMP4J: iSCSI targets, iSCSI initiators, FC targets
 * and FC initiators, each keyed by one integer index. The constructor builds every table's index,
 * columns, model and row factory through the MOFactory, and the DAO setters must be called before
 * any method that adds, removes or reconciles rows. Row indexes are kept in per-table
 * name-to-index map tables: the create methods reuse a stored index per name, allocate one through
 * findNextIndex for new names, delete unmatched mappings and call ccrService.sync on the map
 * table. The update methods reconcile rows with the iSCSI, cluster and FC services. Reading an
 * iSCSI target row, or an FC target row's speed or gauge columns, refreshes throughput, IOPS and
 * latency from live analytics once the last successful refresh is more than 7000 ms old; the add,
 * remove, update, create and refresh methods all lock this one instance.
 */
package com.selsario.skywalk.snmp.agent;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.monitoring.dto.results.MonitoredEntityStats;
import com.selsario.skywalk.project.dto.BaseInitiator;
import com.selsario.skywalk.project.dto.BaseTarget;
import com.selsario.skywalk.snmp.dao.JdbcSnmpFcInitiatorMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpFcTargetMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpIscsiInitiatorMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpIscsiTargetMapDao;
import com.selsario.skywalk.snmp.dto.SnmpObjectMap;
import com.selsario.skywalk.snmp.service.SNMPAccessService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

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
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;

/**
 * The unchecked warnings come from casting the results of MOFactory.createTableModel to the typed
 * MOMutableTableModel fields in the create*Table methods.
 */
@SuppressWarnings("unchecked")
public class SnmpSanTables {

    Logger logger = LoggerFactory.getLogger(SnmpSanTables.class);
    /**
     * Gives access, through its public fields, to every service this class calls: ccrService for
     * map-table sync, iscsiService, fcService, clusterService, haService, authService and
     * zebiAnalyticService.
     */
    private SNMPAccessService snmpAccessService;
    /**
     * Used only while the constructor runs the create*Table methods, to build sub-indexes,
     * indexes, columns, models and tables.
     */
    private MOFactory moFactory;
    private JdbcSnmpIscsiInitiatorMapDao iscsiInitiatorMapDao;
    private JdbcSnmpIscsiTargetMapDao iscsiTargetMapDao;
    private JdbcSnmpFcInitiatorMapDao fcInitiatorMapDao;
    private JdbcSnmpFcTargetMapDao fcTargetMapDao;
    /**
     * A target row read more than this many milliseconds after the last successful refresh
     * triggers a new one. With the last refresh at 10000, a read at 17001 refreshes (gap 7001 >
     * 7000) and a read at 17000 does not.
     */
    public static final int TOLERANCE_FOR_STALE_ANALYTIC_DATA = 7000;//In millisec
    public static final int TOLERANCE_FOR_STALE_SPACE_INFO = 10000;
    public static final String SYSTEM_POOL_A = "ZebiSystem-A";
    public static final String SYSTEM_POOL_B = "ZebiSystem-B";
    /**
     * Time of the last successful iSCSI refresh. Row getValue calls read it without the lock,
     * and the synchronized updateISCSIAnalyticData writes it.
     */
    volatile long lastiSCSIAnalyticUpdatedTime = 0L;
    /**
     * FC counterpart of lastiSCSIAnalyticUpdatedTime: read without the lock by
     * FcTargetEntryRow.getValue and written only when updateFCAnalyticData finishes without an
     * exception. Because it starts at 0, the first qualifying read always refreshes.
     */
    volatile long lastFCAnalyticUpdatedTime = 0L;

    /*
	** zebiIscsiExtension 		 1.3.6.1.4.1.43906.1.6
     */
    public static final OID oidIscsiTargetEntry = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 6, 1, 1, 1, 1});  // .iscsiTargetTable.iscsiTargetEntry 
    /**
     * Column OIDs are the entry OID plus a column number; this index OID is the entry OID plus 1,
     * the single integer sub-index every row is keyed by, which is why data columns start at 2.
     */
    public static final OID oidIscsiTargetIndex = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 6, 1, 1, 1, 1, 1});  // + 1
    /**
     * Column N goes into slot N - 2 of the column array, and the same slot is the row's value
     * position, so each colIscsiTarget constant minus 2 equals the matching idxIscsiTarget
     * constant: name 2 -> 0, read latency 11 -> 9.
     */
    public static final int colIscsiTargetName = 2;
    public static final int colIscsiTargetAlias = 3;
    public static final int colIscsiTargetGroup = 4;
    public static final int colIscsiTargetAuth = 5;
    public static final int colIscsiTargetWriteMBps = 6;
    public static final int colIscsiTargetReadMBps = 7;
    public static final int colIscsiTargetWriteIops = 8;
    public static final int colIscsiTargetReadIops = 9;
    public static final int colIscsiTargetWriteLatency = 10;
    public static final int colIscsiTargetReadLatency = 11;

    /**
     * Built once by createIscsiTargetTable; the same index object is handed to both the model and
     * the table.
     */
    private MOTableSubIndex[] iscsiTargetEntryIndexes;
    private MOTableIndex iscsiTargetEntryIndex;
    /**
     * Table registered for the iSCSI target subtree; it serves iscsiTargetEntryModel, which is
     * where rows are actually added and removed.
     */
    private MOTable<IscsiTargetEntryRow, MOColumn, MOMutableTableModel<IscsiTargetEntryRow>> iscsiTargetEntry;

    public MOTable<IscsiTargetEntryRow, MOColumn, MOMutableTableModel<IscsiTargetEntryRow>> getIscsiTargetEntry() {
        return iscsiTargetEntry;
    }

    /**
     * Replacing the table here does not replace iscsiTargetEntryModel, so the add, remove, update
     * and refresh methods keep writing to the model built by the constructor.
     */
    public void setIscsiTargetEntry(MOTable<IscsiTargetEntryRow, MOColumn, MOMutableTableModel<IscsiTargetEntryRow>> iscsiTargetEntry) {
        this.iscsiTargetEntry = iscsiTargetEntry;
    }

    /**
     * Same layout as the target table: index column 1 and three text columns 2 to 4, held in row
     * slots 0 to 2.
     */
    public static final OID oidIscsiInitiatorEntry = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 6, 1, 2, 1, 1});  // .iscsiInitiatorTable.iscsiInitiatorEntry 
    public static final OID oidIscsiInitiatorIndex = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 6, 1, 2, 1, 1, 1});  // + 1
    public static final int colIscsiInitiatorName = 2;
    public static final int colIscsiInitiatorChapUser = 3;
    public static final int colIscsiInitiatorGroup = 4;
    private MOTableSubIndex[] iscsiInitiatorEntryIndexes;
    private MOTableIndex iscsiInitiatorEntryIndex;
    private MOTable<IscsiInitiatorEntryRow, MOColumn, MOMutableTableModel<IscsiInitiatorEntryRow>> iscsiInitiatorEntry;

    public MOTable<IscsiInitiatorEntryRow, MOColumn, MOMutableTableModel<IscsiInitiatorEntryRow>> getIscsiInitiatorEntry() {
        return iscsiInitiatorEntry;
    }

    public void setIscsiInitiatorEntry(MOTable<IscsiInitiatorEntryRow, MOColumn, MOMutableTableModel<IscsiInitiatorEntryRow>> iscsiInitiatorEntry) {
        this.iscsiInitiatorEntry = iscsiInitiatorEntry;
    }

    /*
	** zebiFcExtension              	1.3.6.1.4.1.43906.1.6.2
     */
    public static final OID oidFcTargetEntry = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 6, 2, 1, 1, 1});   // .fcTargetTable.fcTargetEntry 
    /**
     * FC target table, laid out like the iSCSI target table: index column 1 and ten data columns 2
     * to 11. Status and current speed are text columns here, and the last six are gauges.
     */
    public static final OID oidFcTargetIndex = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 6, 2, 1, 1, 1, 1}); // + 1
    public static final int colFcTargetName = 2;
    public static final int colFcTargetStatus = 3;
    public static final int colFcTargetGroup = 4;
    public static final int colFcTargetCurrentSpeed = 5;
    public static final int colFcTargetWriteMBps = 6;
    public static final int colFcTargetReadMBps = 7;
    public static final int colFcTargetWriteIops = 8;
    public static final int colFcTargetReadIops = 9;
    public static final int colFcTargetWriteLatency = 10;
    public static final int colFcTargetReadLatency = 11;

    private MOTableSubIndex[] fcTargetEntryIndexes;
    private MOTableIndex fcTargetEntryIndex;
    private MOTable<FcTargetEntryRow, MOColumn, MOMutableTableModel<FcTargetEntryRow>> fcTargetEntry;

    public MOTable<FcTargetEntryRow, MOColumn, MOMutableTableModel<FcTargetEntryRow>> getFcTargetEntry() {
        return fcTargetEntry;
    }

    public void setFcTargetEntry(MOTable<FcTargetEntryRow, MOColumn, MOMutableTableModel<FcTargetEntryRow>> fcTargetEntry) {
        this.fcTargetEntry = fcTargetEntry;
    }

    /**
     * FC initiator table: index column 1 and two text columns, name and group, held in slots 0 and
     * 1.
     */
    public static final OID oidFcInitiatorEntry = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 6, 2, 2, 1, 1});   // .fcInitiatorTable.fcInitiatorEntry 
    public static final OID oidFcInitiatorIndex = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 6, 2, 2, 1, 1, 1}); // + 1

    public final static int colFcInitiatorName = 2;
    public final static int colFcInitiatorGroup = 3;

    private MOTableSubIndex[] fcInitiatorEntryIndexes;
    private MOTableIndex fcInitiatorEntryIndex;
    private MOTable<FcInitiatorEntryRow, MOColumn, MOMutableTableModel<FcInitiatorEntryRow>> fcInitiatorEntry;

    /**
     * Mutable model holding the iSCSI target rows; every add, remove, update and analytics refresh
     * of this table goes through it, and IscsiTargetEntryRowFactory is its row factory.
     */
    protected MOMutableTableModel<IscsiTargetEntryRow> iscsiTargetEntryModel;

    /**
     * Positions in a row's Variable array, in the order addIscsiTargetEntry builds it: four text
     * values, then six gauges.
     */
    public static final int idxIscsiTargetName = 0;
    public static final int idxIscsiTargetAlias = 1;
    public static final int idxIscsiTargetGroup = 2;
    public static final int idxIscsiTargetAuth = 3;
    public static final int idxIscsiTargetWriteMBps = 4;
    public static final int idxIscsiTargetReadMBps = 5;
    public static final int idxIscsiTargetWriteIops = 6;
    public static final int idxIscsiTargetReadIops = 7;
    public static final int idxIscsiTargetWriteLatency = 8;
    public static final int idxIscsiTargetReadLatency = 9;

    /**
     * Model for iSCSI initiator rows; slot order is name, CHAP user, group.
     */
    protected MOMutableTableModel<IscsiInitiatorEntryRow> iscsiInitiatorEntryModel;
    public static final int idxIscsiInitiatorName = 0;
    public static final int idxIscsiInitiatorChapUser = 1;
    public static final int idxIscsiInitiatorGroup = 2;

    /**
     * Model for FC target rows: slots 0 to 3 are text (name, status, group, speed) and 4 to 9 are
     * gauges. FcTargetEntryRow.getValue refreshes only for slots above idxFcTargetGroup, that is 3
     * to 9.
     */
    protected MOMutableTableModel<FcTargetEntryRow> fcTargetEntryModel;

    public static final int idxFcTargetName = 0;
    public static final int idxFcTargetStatus = 1;
    public static final int idxFcTargetGroup = 2;
    public static final int idxFcTargetCurrentSpeed = 3;
    public static final int idxFcTargetWriteMBps = 4;
    public static final int idxFcTargetReadMBps = 5;
    public static final int idxFcTargetWriteIops = 6;
    public static final int idxFcTargetReadIops = 7;
    public static final int idxFcTargetWriteLatency = 8;
    public static final int idxFcTargetReadLatency = 9;

    /**
     * Model for FC initiator rows: name in slot 0, group in slot 1.
     */
    protected MOMutableTableModel<FcInitiatorEntryRow> fcInitiatorEntryModel;

    public static final int idxFcInitiatorName = 0;
    public static final int idxFcInitiatorGroup = 1;

    public MOTable<FcInitiatorEntryRow, MOColumn, MOMutableTableModel<FcInitiatorEntryRow>> getFcInitiatorEntry() {
        return fcInitiatorEntry;
    }

    public void setFcInitiatorEntry(MOTable<FcInitiatorEntryRow, MOColumn, MOMutableTableModel<FcInitiatorEntryRow>> fcInitiatorEntry) {
        this.fcInitiatorEntry = fcInitiatorEntry;
    }

    /**
     * Stores the collaborators, then builds the four tables in order. Any exception is logged and
     * swallowed, so if one create*Table throws, the fields of every table not yet built stay null.
     * The map DAOs are not set here; the DAO setters must run before any entry method is used.
     */
    public SnmpSanTables(SNMPAccessService snmpAccessService, MOFactory moFactory) {
        try {
            this.snmpAccessService = snmpAccessService;
            this.moFactory = moFactory;

            createIscsiTargetTable();
            createIscsiInitiatorTable();
            createFcTargetTable();
            createFcInitiatorTable();
        }catch (Exception ex){
            logger.error("SnmpSanTables ctor error : ", ex);
        }
    }

    /**
     * The DAO accessors lock the same instance as the entry methods, so a DAO set through a setter
     * is seen by the next entry method that runs.
     */
    public synchronized JdbcSnmpIscsiInitiatorMapDao getIscsiInitiatorMapDao() {
        return iscsiInitiatorMapDao;
    }

    public synchronized void setIscsiInitiatorMapDao(JdbcSnmpIscsiInitiatorMapDao iscsiInitiatorMapDao) {
        this.iscsiInitiatorMapDao = iscsiInitiatorMapDao;
    }

    public synchronized JdbcSnmpIscsiTargetMapDao getIscsiTargetMapDao() {
        return iscsiTargetMapDao;
    }

    public synchronized void setIscsiTargetMapDao(JdbcSnmpIscsiTargetMapDao iscsiTargetMapDao) {
        this.iscsiTargetMapDao = iscsiTargetMapDao;
    }

    public synchronized JdbcSnmpFcInitiatorMapDao getFcInitiatorMapDao() {
        return fcInitiatorMapDao;
    }

    public synchronized void setFcInitiatorMapDao(JdbcSnmpFcInitiatorMapDao fcInitiatorMapDao) {
        this.fcInitiatorMapDao = fcInitiatorMapDao;
    }

    public synchronized JdbcSnmpFcTargetMapDao getFcTargetMapDao() {
        return fcTargetMapDao;
    }

    public synchronized void setFcTargetMapDao(JdbcSnmpFcTargetMapDao fcTargetMapDao) {
        this.fcTargetMapDao = fcTargetMapDao;
    }
	
	/*
    * iSCSI Target Table
     */

    public class IscsiTargetEntryRow extends DefaultMOMutableRow2PC {

        /**
         * Row of the iSCSI target table, holding ten values in idx order. The typed accessors cast
         * the stored Variable, so a value of the wrong type in a slot throws ClassCastException
         * when it is read or written.
         */
        public IscsiTargetEntryRow(OID index, Variable[] values) {
            super(index, values);
        }

        public OctetString getIscsiTargetName() {
            return (OctetString) super.getValue(idxIscsiTargetName);
        }

        public void setIscsiTargetName(OctetString newValue) {
            super.setValue(idxIscsiTargetName, newValue);
        }

        public OctetString getIscsiTargetAlias() {
            return (OctetString) super.getValue(idxIscsiTargetAlias);
        }

        public void setIscsiTargetAlias(OctetString newValue) {
            super.setValue(idxIscsiTargetAlias, newValue);
        }

        public OctetString getIscsiTargetGroup() {
            return (OctetString) super.getValue(idxIscsiTargetGroup);
        }

        public void setIscsiTargetGroup(OctetString newValue) {
            super.setValue(idxIscsiTargetGroup, newValue);
        }

        public OctetString getIscsiTargetAuth() {
            return (OctetString) super.getValue(idxIscsiTargetAuth);
        }

        public void setIscsiTargetAuth(OctetString newValue) {
            super.setValue(idxIscsiTargetAuth, newValue);
        }

        /**
         * The six gauge slots hold UnsignedInteger32 values; addIscsiTargetEntry seeds them with 0
         * and updateISCSIAnalyticData rewrites them.
         */
        public UnsignedInteger32 getIscsiTargetWriteMBps() {
            return (UnsignedInteger32) super.getValue(idxIscsiTargetWriteMBps);
        }

        public void setIscsiTargetWriteMBps(UnsignedInteger32 newValue) {
            super.setValue(idxIscsiTargetWriteMBps, newValue);
        }

        public UnsignedInteger32 getIscsiTargetReadMBps() {
            return (UnsignedInteger32) super.getValue(idxIscsiTargetReadMBps);
        }

        public void setIscsiTargetReadMBps(UnsignedInteger32 newValue) {
            super.setValue(idxIscsiTargetReadMBps, newValue);
        }

        public UnsignedInteger32 getIscsiTargetWriteIops() {
            return (UnsignedInteger32) super.getValue(idxIscsiTargetWriteIops);
        }

        public void setIscsiTargetWriteIops(UnsignedInteger32 newValue) {
            super.setValue(idxIscsiTargetWriteIops, newValue);
        }

        public UnsignedInteger32 getIscsiTargetReadIops() {
            return (UnsignedInteger32) super.getValue(idxIscsiTargetReadIops);
        }

        public void setIscsiTargetReadIops(UnsignedInteger32 newValue) {
            super.setValue(idxIscsiTargetReadIops, newValue);
        }

        public UnsignedInteger32 getIscsiTargetWriteLatency() {
            return (UnsignedInteger32) super.getValue(idxIscsiTargetWriteLatency);
        }

        public void setIscsiTargetWriteLatency(UnsignedInteger32 newValue) {
            super.setValue(idxIscsiTargetWriteLatency, newValue);
        }

        public UnsignedInteger32 getIscsiTargetReadLatency() {
            return (UnsignedInteger32) super.getValue(idxIscsiTargetReadLatency);
        }

        public void setIscsiTargetReadLatency(UnsignedInteger32 newValue) {
            super.setValue(idxIscsiTargetReadLatency, newValue);
        }

        /**
         * Every read of any column first checks the age of the data. When the last success is
         * older than TOLERANCE_FOR_STALE_ANALYTIC_DATA, it calls the outer synchronized
         * updateISCSIAnalyticData, which rewrites this row and every other row before the value is
         * returned. The timestamp is read without the lock, so two reads close together may both
         * refresh, one after the other.
         */
        @Override
        public Variable getValue(int column) {
            long currentTime = System.currentTimeMillis();
            if ((currentTime - lastiSCSIAnalyticUpdatedTime) > TOLERANCE_FOR_STALE_ANALYTIC_DATA) {
                updateISCSIAnalyticData();
            }
            // Known slots go through the typed getters; any other column number falls through to
            // the base class.
            switch (column) {
                case idxIscsiTargetName:
                    return getIscsiTargetName();
                case idxIscsiTargetAlias:
                    return getIscsiTargetAlias();
                case idxIscsiTargetGroup:
                    return getIscsiTargetGroup();
                case idxIscsiTargetAuth:
                    return getIscsiTargetAuth();
                case idxIscsiTargetWriteMBps:
                    return getIscsiTargetWriteMBps();
                case idxIscsiTargetReadMBps:
                    return getIscsiTargetReadMBps();
                case idxIscsiTargetWriteIops:
                    return getIscsiTargetWriteIops();
                case idxIscsiTargetReadIops:
                    return getIscsiTargetReadIops();
                case idxIscsiTargetWriteLatency:
                    return getIscsiTargetWriteLatency();
                case idxIscsiTargetReadLatency:
                    return getIscsiTargetReadLatency();
                default:
                    return super.getValue(column);
            }
        }

        /**
         * Writes are cast by slot: slots 0 to 3 take OctetString and slots 4 to 9 take
         * UnsignedInteger32. A value of another type throws ClassCastException before the slot
         * changes.
         */
        @Override
        public void setValue(int column, Variable value) {
            switch (column) {
                case idxIscsiTargetName:
                    setIscsiTargetName((OctetString) value);
                    break;
                case idxIscsiTargetAlias:
                    setIscsiTargetAlias((OctetString) value);
                    break;
                case idxIscsiTargetGroup:
                    setIscsiTargetGroup((OctetString) value);
                    break;
                case idxIscsiTargetAuth:
                    setIscsiTargetAuth((OctetString) value);
                    break;
                case idxIscsiTargetWriteMBps:
                    setIscsiTargetWriteMBps((UnsignedInteger32) value);
                    break;
                case idxIscsiTargetReadMBps:
                    setIscsiTargetReadMBps((UnsignedInteger32) value);
                    break;
                case idxIscsiTargetWriteIops:
                    setIscsiTargetWriteIops((UnsignedInteger32) value);
                    break;
                case idxIscsiTargetReadIops:
                    setIscsiTargetReadIops((UnsignedInteger32) value);
                    break;
                case idxIscsiTargetWriteLatency:
                    setIscsiTargetWriteLatency((UnsignedInteger32) value);
                    break;
                case idxIscsiTargetReadLatency:
                    setIscsiTargetReadLatency((UnsignedInteger32) value);
                    break;
                default:
                    super.setValue(column, value);
            }
        }
    }

    /**
     * Lets the model build IscsiTargetEntryRow instances whenever it creates a row from an index
     * and values itself; the add methods in this class construct rows directly instead.
     */
    class IscsiTargetEntryRowFactory implements MOTableRowFactory<IscsiTargetEntryRow> {

        @Override
        public synchronized IscsiTargetEntryRow createRow(OID index,
                Variable[] values) throws UnsupportedOperationException {
            return new IscsiTargetEntryRow(index, values);
        }

        @Override
        public synchronized void freeRow(IscsiTargetEntryRow row) {
            // no resources allocated
        }

    }

    /*
    * iSCSI Initiator Table
     */
    public class IscsiInitiatorEntryRow extends DefaultMOMutableRow2PC {

        /**
         * Row of the iSCSI initiator table with three text slots: name, CHAP user and group.
         * Unlike the target row, reading it never triggers a refresh; its values change only
         * through the add and update methods.
         */
        public IscsiInitiatorEntryRow(OID index, Variable[] values) {
            super(index, values);
        }

        public OctetString getIscsiInitiatorName() {
            return (OctetString) super.getValue(idxIscsiInitiatorName);
        }

        public void setIscsiInitiatorName(OctetString newValue) {
            super.setValue(idxIscsiInitiatorName, newValue);
        }

        public OctetString getIscsiInitiatorChapUser() {
            return (OctetString) super.getValue(idxIscsiInitiatorChapUser);
        }

        public void setIscsiInitiatorChapUser(OctetString newValue) {
            super.setValue(idxIscsiInitiatorChapUser, newValue);
        }

        public OctetString getIscsiInitiatorGroup() {
            return (OctetString) super.getValue(idxIscsiInitiatorGroup);
        }

        public void setIscsiInitiatorGroup(OctetString newValue) {
            super.setValue(idxIscsiInitiatorGroup, newValue);
        }

        /**
         * Known slots go through the typed getters; any other column number is handled by the base
         * class.
         */
        @Override
        public Variable getValue(int column) {
            switch (column) {
                case idxIscsiInitiatorName:
                    return getIscsiInitiatorName();
                case idxIscsiInitiatorChapUser:
                    return getIscsiInitiatorChapUser();
                case idxIscsiInitiatorGroup:
                    return getIscsiInitiatorGroup();
                default:
                    return super.getValue(column);
            }
        }

        /**
         * Every known slot takes an OctetString; a value of another type throws
         * ClassCastException.
         */
        @Override
        public void setValue(int column, Variable value) {
            switch (column) {
                case idxIscsiInitiatorName:
                    setIscsiInitiatorName((OctetString) value);
                    break;
                case idxIscsiInitiatorChapUser:
                    setIscsiInitiatorChapUser((OctetString) value);
                    break;
                case idxIscsiInitiatorGroup:
                    setIscsiInitiatorGroup((OctetString) value);
                    break;
                default:
                    super.setValue(column, value);
            }
        }
    }

    /**
     * Row factory for the initiator model, so any row the model creates itself is an
     * IscsiInitiatorEntryRow.
     */
    class IscsiInitiatorEntryRowFactory implements MOTableRowFactory<IscsiInitiatorEntryRow> {

        @Override
        public synchronized IscsiInitiatorEntryRow createRow(OID index,
                Variable[] values) throws UnsupportedOperationException {
            return new IscsiInitiatorEntryRow(index, values);
        }

        @Override
        public synchronized void freeRow(IscsiInitiatorEntryRow row) {
            // no resources allocated
        }

    }

    /*
    * FC Target Table
     */
    public class FcTargetEntryRow extends DefaultMOMutableRow2PC {

        /**
         * Row of the FC target table: slots 0 to 3 are text (name, status, group, current speed)
         * and slots 4 to 9 are UnsignedInteger32 gauges.
         */
        public FcTargetEntryRow(OID index, Variable[] values) {
            super(index, values);
        }

        public OctetString getFcTargetName() {
            return (OctetString) super.getValue(idxFcTargetName);
        }

        public void setFcTargetName(OctetString newValue) {
            super.setValue(idxFcTargetName, newValue);
        }

        public OctetString getFcTargetStatus() {
            return (OctetString) super.getValue(idxFcTargetStatus);
        }

        public void setFcTargetStatus(OctetString newValue) {
            super.setValue(idxFcTargetStatus, newValue);

        }

        public OctetString getFcTargetGroup() {
            return (OctetString) super.getValue(idxFcTargetGroup);
        }

        public void setFcTargetGroup(OctetString newValue) {
            super.setValue(idxFcTargetGroup, newValue);
        }

        /**
         * Current speed is kept as text, copied from FcHbaPort.getCurrentSpeed by addFcTargetEntry
         * and updateFCAnalyticData.
         */
        public OctetString getFcTargetCurrentSpeed() {
            return (OctetString) super.getValue(idxFcTargetCurrentSpeed);
        }

        public void setFcTargetCurrentSpeed(OctetString newValue) {
            super.setValue(idxFcTargetCurrentSpeed, newValue);
        }

        public UnsignedInteger32 getFcTargetWriteMBps() {
            return (UnsignedInteger32) super.getValue(idxFcTargetWriteMBps);
        }

        public void setFcTargetWriteMBps(UnsignedInteger32 newValue) {
            super.setValue(idxFcTargetWriteMBps, newValue);
        }

        public UnsignedInteger32 getFcTargetReadMBps() {
            return (UnsignedInteger32) super.getValue(idxFcTargetReadMBps);
        }

        public void setFcTargetReadMBps(UnsignedInteger32 newValue) {
            super.setValue(idxFcTargetReadMBps, newValue);
        }

        public UnsignedInteger32 getFcTargetWriteIops() {
            return (UnsignedInteger32) super.getValue(idxFcTargetWriteIops);
        }

        public void setFcTargetWriteIops(UnsignedInteger32 newValue) {
            super.setValue(idxFcTargetWriteIops, newValue);
        }

        public UnsignedInteger32 getFcTargetReadIops() {
            return (UnsignedInteger32) super.getValue(idxFcTargetReadIops);
        }

        public void setFcTargetReadIops(UnsignedInteger32 newValue) {
            super.setValue(idxFcTargetReadIops, newValue);
        }

        public UnsignedInteger32 getFcTargetWriteLatency() {
            return (UnsignedInteger32) super.getValue(idxFcTargetWriteLatency);
        }

        public void setFcTargetWriteLatency(UnsignedInteger32 newValue) {
            super.setValue(idxFcTargetWriteLatency, newValue);
        }

        public UnsignedInteger32 getFcTargetReadLatency() {
            return (UnsignedInteger32) super.getValue(idxFcTargetReadLatency);
        }

        public void setFcTargetReadLatency(UnsignedInteger32 newValue) {
            super.setValue(idxFcTargetReadLatency, newValue);
        }

        /**
         * Reads of slots 3 to 9 (current speed and the six gauges) refresh FC data once the last
         * success is more than TOLERANCE_FOR_STALE_ANALYTIC_DATA old; reads of name, status and
         * group (slots 0 to 2) never trigger it. Example: column 4 read 8000 ms after the last
         * refresh calls updateFCAnalyticData first, while column 1 read at that moment returns the
         * stored status.
         */
        @Override
        public Variable getValue(int column) {
            long currentTime = System.currentTimeMillis();
            if (column > idxFcTargetGroup && (currentTime - lastFCAnalyticUpdatedTime) > TOLERANCE_FOR_STALE_ANALYTIC_DATA) {
                updateFCAnalyticData();
            }
            switch (column) {
                case idxFcTargetName:
                    return getFcTargetName();
                case idxFcTargetStatus:
                    return getFcTargetStatus();
                case idxFcTargetGroup:
                    return getFcTargetGroup();
                case idxFcTargetCurrentSpeed:
                    return getFcTargetCurrentSpeed();
                case idxFcTargetWriteMBps:
                    return getFcTargetWriteMBps();
                case idxFcTargetReadMBps:
                    return getFcTargetReadMBps();
                case idxFcTargetWriteIops:
                    return getFcTargetWriteIops();
                case idxFcTargetReadIops:
                    return getFcTargetReadIops();
                case idxFcTargetWriteLatency:
                    return getFcTargetWriteLatency();
                case idxFcTargetReadLatency:
                    return getFcTargetReadLatency();
                default:
                    return super.getValue(column);
            }
        }

        /**
         * Slots 0 to 3 take OctetString and slots 4 to 9 take UnsignedInteger32; any other column
         * goes to the base class.
         */
        @Override
        public void setValue(int column, Variable value) {
            switch (column) {
                case idxFcTargetName:
                    setFcTargetName((OctetString) value);
                    break;
                case idxFcTargetStatus:
                    setFcTargetStatus((OctetString) value);
                    break;
                case idxFcTargetGroup:
                    setFcTargetGroup((OctetString) value);
                    break;
                case idxFcTargetCurrentSpeed:
                    setFcTargetCurrentSpeed((OctetString) value);
                    break;
                case idxFcTargetWriteMBps:
                    setFcTargetWriteMBps((UnsignedInteger32) value);
                    break;
                case idxFcTargetReadMBps:
                    setFcTargetReadMBps((UnsignedInteger32) value);
                    break;
                case idxFcTargetWriteIops:
                    setFcTargetWriteIops((UnsignedInteger32) value);
                    break;
                case idxFcTargetReadIops:
                    setFcTargetReadIops((UnsignedInteger32) value);
                    break;
                case idxFcTargetWriteLatency:
                    setFcTargetWriteLatency((UnsignedInteger32) value);
                    break;
                case idxFcTargetReadLatency:
                    setFcTargetReadLatency((UnsignedInteger32) value);
                    break;
                default:
                    super.setValue(column, value);
            }
        }
    }

    /**
     * Row factory for the FC target model, so any row the model creates itself is an
     * FcTargetEntryRow.
     */
    class FcTargetEntryRowFactory implements MOTableRowFactory<FcTargetEntryRow> {

        @Override
        public synchronized FcTargetEntryRow createRow(OID index,
                Variable[] values) throws UnsupportedOperationException {
            return new FcTargetEntryRow(index, values);
        }

        @Override
        public synchronized void freeRow(FcTargetEntryRow row) {
            // no resources allocated
        }

    }

    /*
    * FC Initiator Table
     */
    public class FcInitiatorEntryRow extends DefaultMOMutableRow2PC {

        /**
         * Row of the FC initiator table: initiator name in slot 0 and host group in slot 1. Reads
         * never trigger a refresh.
         */
        public FcInitiatorEntryRow(OID index, Variable[] values) {
            super(index, values);
        }

        public OctetString getFcInitiatorName() {
            return (OctetString) super.getValue(idxFcInitiatorName);
        }

        public void setFcInitiatorName(OctetString newValue) {
            super.setValue(idxFcInitiatorName, newValue);
        }

        public OctetString getFcInitiatorGroup() {
            return (OctetString) super.getValue(idxFcInitiatorGroup);
        }

        public void setFcInitiatorGroup(OctetString newValue) {
            super.setValue(idxFcInitiatorGroup, newValue);
        }

        /**
         * Both known slots go through the typed getters; other columns fall through to the base
         * class.
         */
        @Override
        public Variable getValue(int column) {
            switch (column) {
                case idxFcInitiatorName:
                    return getFcInitiatorName();
                case idxFcInitiatorGroup:
                    return getFcInitiatorGroup();
                default:
                    return super.getValue(column);
            }
        }

        /**
         * Both known slots take an OctetString; other columns are stored by the base class.
         */
        @Override
        public void setValue(int column, Variable value) {
            switch (column) {
                case idxFcInitiatorName:
                    setFcInitiatorName((OctetString) value);
                    break;
                case idxFcInitiatorGroup:
                    setFcInitiatorGroup((OctetString) value);
                    break;
                default:
                    super.setValue(column, value);
            }
        }
    }

    /**
     * Row factory for the FC initiator model, so any row the model creates itself is an
     * FcInitiatorEntryRow.
     */
    class FcInitiatorEntryRowFactory implements MOTableRowFactory<FcInitiatorEntryRow> {

        @Override
        public synchronized FcInitiatorEntryRow createRow(OID index,
                Variable[] values) throws UnsupportedOperationException {
            return new FcInitiatorEntryRow(index, values);
        }

        @Override
        public synchronized void freeRow(FcInitiatorEntryRow row) {
            // no resources allocated
        }
    }

    /*
    * iSCSI target table methods
     */
    public MOTable<IscsiTargetEntryRow, MOColumn, MOMutableTableModel<IscsiTargetEntryRow>> getIscsiTargetEntries() {
        // Returns the same table object as getIscsiTargetEntry.
        return iscsiTargetEntry;
    }

    /**
     * Builds the iSCSI target table: a one-integer index whose validator accepts every OID, ten
     * read-only columns, a mutable model with IscsiTargetEntryRowFactory, and the table that
     * serves the model under oidIscsiTargetEntry. The same index and column array go to both the
     * model and the table.
     */
    private void createIscsiTargetTable() {

        // The sub-index has minimum and maximum length 1, so each row index is one integer
        // sub-identifier, such as 5 for the row that addIscsiTargetEntry builds from the string
        // "5".
        this.iscsiTargetEntryIndexes
                = new MOTableSubIndex[]{
                    moFactory.createSubIndex(SnmpSanTables.oidIscsiTargetIndex, SMIConstants.SYNTAX_INTEGER, 1, 1)
                };

        // The false argument is the implied-length flag. The validator returns true for any OID,
        // so which indexes exist depends only on the rows this class adds.
        this.iscsiTargetEntryIndex
                = moFactory.createIndex(
                        this.iscsiTargetEntryIndexes,
                        false,
                        new MOTableIndexValidator() {
                            public boolean isValidIndex(OID index) {
                                boolean isValidIndex = true;
                                return true;
                            }
                        });

        // Ten slots, one per data column: colIscsiTargetName (2) fills slot 0 and
        // colIscsiTargetReadLatency (11) fills slot 9. A column number added or changed without
        // resizing the array leaves a null slot or throws ArrayIndexOutOfBoundsException.
        MOColumn[] iscsiTargetEntryColumns = new MOColumn[10];
        // The text columns use the SNMPv2-TC DisplayString textual convention.
        iscsiTargetEntryColumns[colIscsiTargetName - 2]
                = moFactory.createColumn(colIscsiTargetName,
                        SMIConstants.SYNTAX_OCTET_STRING,
                        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                        "SNMPv2-TC",
                        "DisplayString");

        iscsiTargetEntryColumns[colIscsiTargetAlias - 2]
                = moFactory.createColumn(colIscsiTargetAlias,
                        SMIConstants.SYNTAX_OCTET_STRING,
                        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                        "SNMPv2-TC",
                        "DisplayString");

        iscsiTargetEntryColumns[colIscsiTargetGroup - 2]
                = moFactory.createColumn(colIscsiTargetGroup,
                        SMIConstants.SYNTAX_OCTET_STRING,
                        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                        "SNMPv2-TC",
                        "DisplayString");

        iscsiTargetEntryColumns[colIscsiTargetAuth - 2]
                = moFactory.createColumn(colIscsiTargetAuth,
                        SMIConstants.SYNTAX_OCTET_STRING,
                        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                        "SNMPv2-TC",
                        "DisplayString");

        // The gauge columns are plain Gauge32 with no textual convention.
        iscsiTargetEntryColumns[colIscsiTargetWriteMBps - 2]
                = moFactory.createColumn(colIscsiTargetWriteMBps,
                        SMIConstants.SYNTAX_GAUGE32,
                        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        iscsiTargetEntryColumns[colIscsiTargetReadMBps - 2]
                = moFactory.createColumn(colIscsiTargetReadMBps,
                        SMIConstants.SYNTAX_GAUGE32,
                        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        iscsiTargetEntryColumns[colIscsiTargetWriteIops - 2]
                = moFactory.createColumn(colIscsiTargetWriteIops,
                        SMIConstants.SYNTAX_GAUGE32,
                        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        iscsiTargetEntryColumns[colIscsiTargetReadIops - 2]
                = moFactory.createColumn(colIscsiTargetReadIops,
                        SMIConstants.SYNTAX_GAUGE32,
                        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        iscsiTargetEntryColumns[colIscsiTargetWriteLatency - 2]
                = moFactory.createColumn(colIscsiTargetWriteLatency,
                        SMIConstants.SYNTAX_GAUGE32,
                        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        iscsiTargetEntryColumns[colIscsiTargetReadLatency - 2]
                = moFactory.createColumn(colIscsiTargetReadLatency,
                        SMIConstants.SYNTAX_GAUGE32,
                        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
		/*
    	 * Create target table model
         */
        this.iscsiTargetEntryModel
                = (MOMutableTableModel<IscsiTargetEntryRow>) moFactory.createTableModel(
                        SnmpSanTables.oidIscsiTargetEntry,
                        this.iscsiTargetEntryIndex,
                        iscsiTargetEntryColumns);

        // The model uses this factory when it creates rows itself; the class's own add methods
        // pass ready-made IscsiTargetEntryRow objects to addRow.
        iscsiTargetEntryModel.setRowFactory(
                new IscsiTargetEntryRowFactory());

        // The table shares the index, columns and model, so rows added to iscsiTargetEntryModel
        // appear under oidIscsiTargetEntry.
        this.iscsiTargetEntry
                = moFactory.createTable(
                        SnmpSanTables.oidIscsiTargetEntry,
                        this.iscsiTargetEntryIndex,
                        iscsiTargetEntryColumns,
                        iscsiTargetEntryModel);
    }

    /**
     * Adds one iSCSI target row. A non-blank oid is used as the row index as given, with no
     * map-table write. A blank one allocates the next index for the target name, stores the
     * mapping and syncs the map table first. Example: oid "" with findNextIndex returning 5 stores
     * (name, 5), syncs, then adds a row at index 5; oid "3" adds the row at 3 directly. A null
     * target is logged and ignored.
     */
    public synchronized void addIscsiTargetEntry(IscsiTarget iscsiTarget, String oid) {

        if (null == iscsiTarget) {
            logger.error("could not add iISCSI Target: null value detected");
            return;
        }

        logger.debug("addIscsiTargetEntry: enter");
        // add entry to persistent database before adding to snmp data model
        String oidIndex = oid;

        // A missing alias, group or auth mechanism becomes an empty string; the target name is
        // used as given.
        String iscsiTargetGroupName = "";
        String iscsiTargetAlias = "";
        String iscsiTargetAuthMechanism = "";

        if (iscsiTarget.getTargetGroup() != null) {
            iscsiTargetGroupName = iscsiTarget.getTargetGroup().getTargetGroupName();
        }
        if (iscsiTarget.getTargetAlias() != null) {
            iscsiTargetAlias = iscsiTarget.getTargetAlias();
        }

        if (iscsiTarget.getAuthMechanism() != null) {
            iscsiTargetAuthMechanism = iscsiTarget.getAuthMechanism();
        }

        // The order must match the idx constants: name, alias, group, auth, then six gauges set to
        // 0 until the first analytics refresh rewrites them.
        Variable[] rowValues = new Variable[]{
            new OctetString(iscsiTarget.getTargetName()),
            new OctetString(iscsiTargetAlias),
            new OctetString(iscsiTargetGroupName),
            new OctetString(iscsiTargetAuthMechanism),
            new UnsignedInteger32(0),
            new UnsignedInteger32(0),
            new UnsignedInteger32(0),
            new UnsignedInteger32(0),
            new UnsignedInteger32(0),
            new UnsignedInteger32(0)
        };

        // If the insert or the sync throws, the failure is logged and no row is added under the
        // newly allocated index.
        if (StringUtil.isWhite(oid)) {

            // The allocated number becomes the decimal string for the row OID, for example 5 ->
            // "5".
            int index = iscsiTargetMapDao.findNextIndex(iscsiTarget.getTargetName());
            oidIndex = Integer.toString(index);

            SnmpObjectMap objMap = new SnmpObjectMap(iscsiTarget.getTargetName(), index);
            try {
                iscsiTargetMapDao.insert(objMap);
                snmpAccessService.ccrService.sync("snmp_iscsi_target_map");
            } catch (Exception ex) {
                logger.error("failed to add entry to db", ex);
                return;
            }
        }

        // The OID constructor parses the decimal index string. The row is added only after any new
        // mapping has been stored and synced.
        iscsiTargetEntryModel.addRow(new IscsiTargetEntryRow(new OID(oidIndex), rowValues));

        logger.debug("addIscsiTargetEntry: exit");
    }

    /**
     * Removes a target row by name; a blank name throws ZebiException. With a stored index, the
     * row at that index is removed if present, then the mapping is deleted and the map table
     * synced. Without one (-1), every row with exactly that name is removed and nothing is written
     * to the map table.
     */
    public synchronized void removeIscsiTargetEntry(String targetName) {

        if (StringUtil.isWhite(targetName)) {
            throw new ZebiException("Empty iscsi target name not allowed");
        }

        int index = iscsiTargetMapDao.findIndexByObjectName(targetName);

        if (-1 != index) {
            // containsRow guards removeRow, so a mapping that has no live row is still deleted.
            if (iscsiTargetEntryModel.containsRow(new OID(String.valueOf(index)))) {
                iscsiTargetEntryModel.removeRow(new OID(String.valueOf(index)));
            }
            iscsiTargetMapDao.deleteByIndex(index);
            snmpAccessService.ccrService.sync("snmp_iscsi_target_map");
        } else {
            // Fallback for names with no stored mapping: rows are matched by exact, case-sensitive
            // name and removed through the iterator.
            Iterator<IscsiTargetEntryRow> itr = iscsiTargetEntryModel.iterator();
            while (itr.hasNext()) {
                IscsiTargetEntryRow iscsiTargetRow = itr.next();
                if (targetName.equals(iscsiTargetRow.getIscsiTargetName().toString())) {
                    itr.remove();
                }
            }
        }

    }

    /**
     * Reconciles target rows with the iSCSI service. Rows whose target the service no longer
     * returns are removed along with their mappings; kept rows get their group refreshed, empty
     * when there is none; service targets still without a row are added with new indexes. Example:
     * the service lists A and B and the rows hold A and C, so C is removed, A's group refreshed
     * and B added. An exception is logged and ends the pass with the changes made so far.
     */
    public synchronized void updateAllIscsiTargetEntries() {

        logger.debug("updateAllIscsiTargetEntries enter");

        try {
            // Names are the map keys, so two service targets with the same name make toMap throw
            // IllegalStateException; the catch below logs it before any row changes.
            HashMap<String, IscsiTarget> iscsiTargetMap= (HashMap<String, IscsiTarget>) snmpAccessService.iscsiService.getIscsiTargetList().stream()
                    .collect(Collectors.toMap(BaseTarget::getTargetName,Function.identity()));

            Iterator<IscsiTargetEntryRow> itr = iscsiTargetEntryModel.iterator();

            while (itr.hasNext()) {
                IscsiTargetEntryRow row = itr.next();
                // Each row is checked with its own getIscsiTarget call by name, not against the
                // map built above.
                IscsiTarget iscsiTarget = snmpAccessService.iscsiService.getIscsiTarget(row.getIscsiTargetName().toString());
                if (null == iscsiTarget) {
                    itr.remove();
                    // The removed row object still holds its name, so the mapping is looked up by
                    // it after removal.
                    int index = iscsiTargetMapDao.findIndexByObjectName(row.getIscsiTargetName().toString());
                    if (-1 != index) {
                        iscsiTargetMapDao.deleteByIndex(index);
                        snmpAccessService.ccrService.sync("snmp_iscsi_target_map");
                    }
                } else {
                    if (null != iscsiTarget.getTargetGroup()) {
                        row.setIscsiTargetGroup(new OctetString(iscsiTarget.getTargetGroup().getTargetGroupName()));
                    } else {
                        row.setIscsiTargetGroup(new OctetString(""));
                    }
                    // Removing matched names leaves in the map only targets that have no row,
                    // which the loop below adds.
                    iscsiTargetMap.remove(iscsiTarget.getTargetName()); 
                }
            }

            // addIscsiTargetEntry locks the same instance, and Java monitors are reentrant, so the
            // nested call goes ahead; the empty oid makes it allocate and store a new index.
            for (IscsiTarget iscsiTarget : iscsiTargetMap.values()) {
                addIscsiTargetEntry(iscsiTarget, "");

            }            
            
        } catch (Exception ex) {
            logger.error("Error while updating iscsi targets",ex);
        }

        logger.debug("updateAllIscsiTargetEntries enter");
    }

    /**
     * Refreshes the group, alias and auth of one target's row; a blank name throws ZebiException.
     * Nothing changes when the name has no stored index, the row is missing or the service returns
     * null. Each null field keeps its old row value, unlike updateAllIscsiTargetEntries, which
     * sets a missing group to an empty string.
     */
    public synchronized void updateIscsiTargetEntry(String targetName) {
        if (StringUtil.isWhite(targetName)) {
            throw new ZebiException("Empty iscsi target name not allowed");
        }

        int index = iscsiTargetMapDao.findIndexByObjectName(targetName);

        if (-1 != index) {
            IscsiTarget iscsiTarget = snmpAccessService.iscsiService.getIscsiTarget(targetName);
            if (iscsiTargetEntryModel.containsRow(new OID(String.valueOf(index)))
                    && null != iscsiTarget) {
                IscsiTargetEntryRow row = iscsiTargetEntryModel.getRow(new OID(String.valueOf(index)));
                if (iscsiTarget.getTargetGroup() != null) {
                    row.setIscsiTargetGroup(new OctetString(iscsiTarget.getTargetGroup().getTargetGroupName()));
                }
                if (iscsiTarget.getTargetAlias() != null) {
                    row.setIscsiTargetAlias(new OctetString(iscsiTarget.getTargetAlias()));
                }
                if (iscsiTarget.getAuthMechanism() != null) {
                    row.setIscsiTargetAuth(new OctetString(iscsiTarget.getAuthMechanism()));
                }
            }
        }
    }

    /**
     * Builds the target rows from the service list and reuses stored indexes by name, so a target
     * keeps the same row OID. A target with a stored mapping is added at that index and its entry
     * is dropped from objMap; one without gets a new index. Mappings left in objMap name targets
     * the service no longer lists and are deleted. Example: stored {A:1, X:4} with the service
     * listing A and B adds A at 1 and B at a new index, and deletes X's mapping.
     */
    public synchronized void createIscsiTargetEntries() {
        try {
            // Two stored mappings with the same object name make toMap throw; the catch logs it
            // and no rows are built.
            HashMap<String, SnmpObjectMap> objMap = (HashMap<String, SnmpObjectMap>) iscsiTargetMapDao.loadAll().stream()
                    .collect(Collectors.toMap(SnmpObjectMap::getObjectName, Function.identity()));

            List<IscsiTarget> iscsiTargetList = snmpAccessService.iscsiService.getIscsiTargetList();

            for (IscsiTarget iscsiTarget : iscsiTargetList) {
                SnmpObjectMap map = objMap.get(iscsiTarget.getTargetName());
                if (null != map) {
                    addIscsiTargetEntry(iscsiTarget, String.valueOf(map.getObjectIndex()));
                    objMap.remove(iscsiTarget.getTargetName());
                } else {
                    addIscsiTargetEntry(iscsiTarget, "");
                }
            }

	    // remove remaining objects which are not present on system
            // anymore
            for (SnmpObjectMap map : objMap.values()) {
                iscsiTargetMapDao.deleteByIndex(map.getObjectIndex());
            }
            
            // The map table is synced once after the deletions, even when nothing was deleted.
            snmpAccessService.ccrService.sync("snmp_iscsi_target_map");
        } catch (Exception ex) {
            logger.error("Failed to create iSCSI target entry", ex);
        }
    }

    /*
    * iSCSI initiator table methods
     */
    public MOTable<IscsiInitiatorEntryRow, MOColumn, MOMutableTableModel<IscsiInitiatorEntryRow>> getIscsiInitiatorEntries() {
        return iscsiInitiatorEntry;
    }

    /**
     * Builds the iSCSI initiator table the same way as the target table, with three read-only
     * DisplayString columns in slots 0 to 2.
     */
    private void createIscsiInitiatorTable() {

        this.iscsiInitiatorEntryIndexes
                = new MOTableSubIndex[]{
                    moFactory.createSubIndex(SnmpSanTables.oidIscsiInitiatorIndex, SMIConstants.SYNTAX_INTEGER, 1, 1)
                };

        this.iscsiInitiatorEntryIndex
                = moFactory.createIndex(
                        this.iscsiInitiatorEntryIndexes,
                        false,
                        new MOTableIndexValidator() {
                            public boolean isValidIndex(OID index) {
                                boolean isValidIndex = true;
                                return true;
                            }
                        });

        // Three slots, for columns 2, 3 and 4.
        MOColumn[] iscsiInitiatorEntryColumns = new MOColumn[3];

        iscsiInitiatorEntryColumns[colIscsiInitiatorName - 2]
                = moFactory.createColumn(colIscsiInitiatorName,
                        SMIConstants.SYNTAX_OCTET_STRING,
                        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                        "SNMPv2-TC",
                        "DisplayString");

        iscsiInitiatorEntryColumns[colIscsiInitiatorChapUser - 2]
                = moFactory.createColumn(colIscsiInitiatorChapUser,
                        SMIConstants.SYNTAX_OCTET_STRING,
                        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                        "SNMPv2-TC",
                        "DisplayString");
        iscsiInitiatorEntryColumns[colIscsiInitiatorGroup - 2]
                = moFactory.createColumn(colIscsiInitiatorGroup,
                        SMIConstants.SYNTAX_OCTET_STRING,
                        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                        "SNMPv2-TC",
                        "DisplayString");

		/*
    	 * Create initiator table model
         */
        this.iscsiInitiatorEntryModel
                = (MOMutableTableModel<IscsiInitiatorEntryRow>) moFactory.createTableModel(
                        SnmpSanTables.oidIscsiInitiatorEntry,
                        this.iscsiInitiatorEntryIndex,
                        iscsiInitiatorEntryColumns);

        iscsiInitiatorEntryModel.setRowFactory(
                new IscsiInitiatorEntryRowFactory());

        this.iscsiInitiatorEntry
                = moFactory.createTable(
                        SnmpSanTables.oidIscsiInitiatorEntry,
                        this.iscsiInitiatorEntryIndex,
                        iscsiInitiatorEntryColumns,
                        iscsiInitiatorEntryModel);
    }

    /**
     * Adds one initiator row by the same oid rules as addIscsiTargetEntry: a non-blank oid is used
     * directly, while a blank one allocates, stores and syncs a new index first, and a failed
     * store aborts the add. A null initiator is logged and ignored.
     */
    public synchronized void addIscsiInitiatorEntry(IscsiInitiator iscsiInitiator, String oid) {

        if (null == iscsiInitiator) {
            logger.error("could not add ISCSI Initator: null value detected");
            return;
        }

        logger.debug("addIscsiInitiatorEntry: enter");
        // add entry to persistent database before adding to snmp data model
        String oidIndex = oid;

        String chapUserName = "";
        String initiatorGroupName = "";

        // A missing CHAP user is shown as "none", not as an empty string.
        chapUserName = (iscsiInitiator.getChapUserName() == null) ? "none" : iscsiInitiator.getChapUserName();

        // The group value is the host group name, or an empty string when there is no host group.
        if (iscsiInitiator.getHostGroup() != null) {
            initiatorGroupName = iscsiInitiator.getHostGroup().getHostGroupName().isEmpty() ? "" : iscsiInitiator.getHostGroup().getHostGroupName();
        } else {
            initiatorGroupName = "";
        }

        // Slot order: name, CHAP user, group.
        Variable[] rowValues = new Variable[]{
            new OctetString(iscsiInitiator.getInitiatorName()),
            new OctetString(chapUserName),
            new OctetString(initiatorGroupName)
        };

        if (StringUtil.isWhite(oid)) {

            int index = iscsiInitiatorMapDao.findNextIndex(iscsiInitiator.getInitiatorName());
            oidIndex = Integer.toString(index);
            logger.debug("next index for iscsi initiator: {}", oidIndex);

            SnmpObjectMap objMap = new SnmpObjectMap(iscsiInitiator.getInitiatorName(), index);
            try {
                iscsiInitiatorMapDao.insert(objMap);
                snmpAccessService.ccrService.sync("snmp_iscsi_initiator_map");
            } catch (Exception ex) {
                logger.error("failed to add entry to db", ex);
                return;
            }
        }

        iscsiInitiatorEntryModel.addRow(new IscsiInitiatorEntryRow(new OID(oidIndex), rowValues));

        logger.debug("addIscsiInitiatorEntry: exit");
    }

    /**
     * Same removal rules as removeIscsiTargetEntry: a blank name throws; a stored index removes
     * that row and its mapping, then syncs; otherwise rows with exactly that name are removed with
     * no map-table write.
     */
    public synchronized void removeIscsiInitiatorEntry(String initiatorName) {

        if (StringUtil.isWhite(initiatorName)) {
            throw new ZebiException("Empty iscsi initiator name not allowed");
        }

        int index = iscsiInitiatorMapDao.findIndexByObjectName(initiatorName);

        if (-1 != index) {
            if (iscsiInitiatorEntryModel.containsRow(new OID(String.valueOf(index)))) {
                iscsiInitiatorEntryModel.removeRow(new OID(String.valueOf(index)));
            }
            iscsiInitiatorMapDao.deleteByIndex(index);
            snmpAccessService.ccrService.sync("snmp_iscsi_initiator_map");
        } else {
            Iterator<IscsiInitiatorEntryRow> itr = iscsiInitiatorEntryModel.iterator();
            while (itr.hasNext()) {
                IscsiInitiatorEntryRow iscsiInitiatorRow = itr.next();
                if (initiatorName.equals(iscsiInitiatorRow.getIscsiInitiatorName().toString())) {
                    itr.remove();
                }
            }
        }

    }

    /**
     * Refreshes the CHAP user and group of one initiator row. Unlike the target version, a name
     * with no stored index throws ZebiException, while a missing row or a null from the service
     * changes nothing and raises nothing.
     */
    public synchronized void updateIscsiInitiatorEntry(String initiatorName) {

        if (StringUtil.isWhite(initiatorName)) {
            throw new ZebiException("Empty iscsi initiator name not allowed");
        }
        logger.debug("updateAllIscsiInitiatorEntry enter");

        int index = iscsiInitiatorMapDao.findIndexByObjectName(initiatorName);
        if (-1 != index) {
            IscsiInitiator iscsiInitiator = snmpAccessService.iscsiService.getIscsiInitiator(initiatorName);
            if (iscsiInitiatorEntryModel.containsRow(new OID(String.valueOf(index))) && null != iscsiInitiator) {
                IscsiInitiatorEntryRow row = iscsiInitiatorEntryModel.getRow(new OID(String.valueOf(index)));
                String chapUserName = "";
                String initiatorGroupName = "";
                // Same defaults as addIscsiInitiatorEntry: "none" when there is no CHAP user, and
                // an empty group when there is no host group.
                chapUserName = (iscsiInitiator.getChapUserName() == null) ? "none" : iscsiInitiator.getChapUserName();
                row.setIscsiInitiatorChapUser(new OctetString(chapUserName));
                if (iscsiInitiator.getHostGroup() != null) {
                    initiatorGroupName = iscsiInitiator.getHostGroup().getHostGroupName().isEmpty() ? "" : iscsiInitiator.getHostGroup().getHostGroupName();
                } else {
                    initiatorGroupName = "";
                }
                row.setIscsiInitiatorGroup(new OctetString(initiatorGroupName));
            }
        } else {
            throw new ZebiException("Index not found for iscsi initiator");
        }
    }

    /**
     * Walks every initiator row. Rows whose initiator the service no longer returns are removed
     * along with their mapping, followed by a sync; the others get their CHAP user and group
     * refreshed. Initiators the service lists that have no row are not added here. An exception is
     * logged and stops the walk part way.
     */
    public synchronized void updateAllIscsiInitiatorEntries() {
        logger.debug("updateAllIscsiInitiatorEntries enter");
        try {
            Iterator<IscsiInitiatorEntryRow> itr = iscsiInitiatorEntryModel.iterator();
            while (itr.hasNext()) {
                IscsiInitiatorEntryRow row = itr.next();
                String chapUserName = "";
                String initiatorGroupName = "";
                IscsiInitiator iscsiInitiator = snmpAccessService.iscsiService.getIscsiInitiator(row.getIscsiInitiatorName().toString());

                if (null == iscsiInitiator) {
                    itr.remove();
                    // The removed row still holds its name, so its mapping is found through it.
                    int index = iscsiInitiatorMapDao.findIndexByObjectName(row.getIscsiInitiatorName().toString());
                    if (-1 != index) {
                        iscsiInitiatorMapDao.deleteByIndex(index);
                        snmpAccessService.ccrService.sync("snmp_iscsi_initiator_map");
                    }
                    // A removed row gets no field refresh.
                    continue;
                }
                chapUserName = (iscsiInitiator.getChapUserName() == null) ? "none" : iscsiInitiator.getChapUserName();
                row.setIscsiInitiatorChapUser(new OctetString(chapUserName));
                if (iscsiInitiator.getHostGroup() != null) {
                    initiatorGroupName = iscsiInitiator.getHostGroup().getHostGroupName().isEmpty() ? "" : iscsiInitiator.getHostGroup().getHostGroupName();
                } else {
                    initiatorGroupName = "";
                }

                row.setIscsiInitiatorGroup(new OctetString(initiatorGroupName));

            }
        } catch (Exception ex) {
            logger.error("Error while updating iscsi initiator entries.", ex);
        }
        logger.debug("updateAllIscsiInitiatorEntries exit");
    }

    /**
     * Builds initiator rows from the service list by the same reuse-or-allocate rule as
     * createIscsiTargetEntries, deletes mappings left unmatched, and syncs the map table once at
     * the end.
     */
    public synchronized void createIscsiInitiatorEntries() {
        try {

            HashMap<String, SnmpObjectMap> objMap = (HashMap<String, SnmpObjectMap>) iscsiInitiatorMapDao.loadAll().stream()
                    .collect(Collectors.toMap(SnmpObjectMap::getObjectName, Function.identity()));

            List<IscsiInitiator> iscsiInitiatorList = snmpAccessService.iscsiService.getIscsiInitiatorList();

            for (IscsiInitiator iscsiInitiator : iscsiInitiatorList) {
                SnmpObjectMap map = objMap.get(iscsiInitiator.getInitiatorName());
                if (null != map) {
                    addIscsiInitiatorEntry(iscsiInitiator, String.valueOf(map.getObjectIndex()));
                    objMap.remove(iscsiInitiator.getInitiatorName());
                } else {
                    addIscsiInitiatorEntry(iscsiInitiator, "");
                }
            }

            // remove remaining objects which are not present on system
            // anymore
            for (SnmpObjectMap map : objMap.values()) {
                iscsiInitiatorMapDao.deleteByIndex(map.getObjectIndex());
            }
            snmpAccessService.ccrService.sync("snmp_iscsi_initiator_map");
        } catch (Exception ex) {
            logger.error("Failed to create iSCSI initiator entry", ex);
        }
    }

    /*
    * FC target table methods
     */
    public MOTable<FcTargetEntryRow, MOColumn, MOMutableTableModel<FcTargetEntryRow>> getFcTargetEntries() {
        return fcTargetEntry;
    }

    /**
     * Builds the FC target table: one integer index accepting any OID, four DisplayString columns
     * and six Gauge32 columns, all read-only, with FcTargetEntryRowFactory on the model.
     */
    private void createFcTargetTable() {

        // Create Fc Target table
        this.fcTargetEntryIndexes
                = new MOTableSubIndex[]{
                    moFactory.createSubIndex(SnmpSanTables.oidFcTargetIndex, SMIConstants.SYNTAX_INTEGER, 1, 1)
                };

        this.fcTargetEntryIndex
                = moFactory.createIndex(
                        this.fcTargetEntryIndexes,
                        false,
                        new MOTableIndexValidator() {
                            public boolean isValidIndex(OID index) {
                                boolean isValidIndex = true;
                                return true;
                            }
                        });

        // Ten slots: columns 2 to 11 go into slots 0 to 9.
        MOColumn[] fcTargetEntryColumns = new MOColumn[10];

        fcTargetEntryColumns[colFcTargetName - 2]
                = moFactory.createColumn(colFcTargetName,
                        SMIConstants.SYNTAX_OCTET_STRING,
                        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                        "SNMPv2-TC",
                        "DisplayString");

        fcTargetEntryColumns[colFcTargetStatus - 2]
                = moFactory.createColumn(colFcTargetStatus,
                        SMIConstants.SYNTAX_OCTET_STRING,
                        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                        "SNMPv2-TC",
                        "DisplayString");

        fcTargetEntryColumns[colFcTargetGroup - 2]
                = moFactory.createColumn(colFcTargetGroup,
                        SMIConstants.SYNTAX_OCTET_STRING,
                        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                        "SNMPv2-TC",
                        "DisplayString");
        fcTargetEntryColumns[colFcTargetCurrentSpeed - 2]
                = moFactory.createColumn(colFcTargetCurrentSpeed,
                        SMIConstants.SYNTAX_OCTET_STRING,
                        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                        "SNMPv2-TC",
                        "DisplayString");

        fcTargetEntryColumns[colFcTargetWriteMBps - 2]
                = moFactory.createColumn(colFcTargetWriteMBps,
                        SMIConstants.SYNTAX_GAUGE32,
                        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        fcTargetEntryColumns[colFcTargetReadMBps - 2]
                = moFactory.createColumn(colFcTargetReadMBps,
                        SMIConstants.SYNTAX_GAUGE32,
                        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        fcTargetEntryColumns[colFcTargetWriteIops - 2]
                = moFactory.createColumn(colFcTargetWriteIops,
                        SMIConstants.SYNTAX_GAUGE32,
                        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        fcTargetEntryColumns[colFcTargetReadIops - 2]
                = moFactory.createColumn(colFcTargetReadIops,
                        SMIConstants.SYNTAX_GAUGE32,
                        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        fcTargetEntryColumns[colFcTargetWriteLatency - 2]
                = moFactory.createColumn(colFcTargetWriteLatency,
                        SMIConstants.SYNTAX_GAUGE32,
                        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        fcTargetEntryColumns[colFcTargetReadLatency - 2]
                = moFactory.createColumn(colFcTargetReadLatency,
                        SMIConstants.SYNTAX_GAUGE32,
                        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
		/*
    	 * Create Target table model
         */
        this.fcTargetEntryModel
                = (MOMutableTableModel<FcTargetEntryRow>) moFactory.createTableModel(
                        SnmpSanTables.oidFcTargetEntry,
                        this.fcTargetEntryIndex,
                        fcTargetEntryColumns);

        fcTargetEntryModel.setRowFactory(
                new FcTargetEntryRowFactory());

        this.fcTargetEntry
                = moFactory.createTable(
                        SnmpSanTables.oidFcTargetEntry,
                        this.fcTargetEntryIndex,
                        fcTargetEntryColumns,
                        fcTargetEntryModel);
    }

    /**
     * Only createFcTargetEntries calls this. Same oid rules as the iSCSI add methods. The row
     * starts with the port's state and current speed as text and six zero gauges. A null port is
     * logged and ignored.
     */
    private synchronized void addFcTargetEntry(FcHbaPort fcHbaPort, String oid) {

        if (null == fcHbaPort) {
            logger.error("could not add FC Target null value detected");
            return;
        }

        // add entry to persistent database before adding to snmp data model
        logger.debug("addFcTargetEntry: enter");
        String oidIndex = oid;

        String targetGroupName = "";

        if (fcHbaPort.getTargetGroup() != null) {
            targetGroupName = fcHbaPort.getTargetGroup().getTargetGroupName();
        }

        // The slot order matches the idxFcTarget constants: name, state, group, speed, then six
        // gauges.
        Variable[] rowValues = new Variable[]{
            new OctetString(fcHbaPort.getTargetName()),
            new OctetString(fcHbaPort.getState()),
            new OctetString(targetGroupName),
            new OctetString(fcHbaPort.getCurrentSpeed()),
            new UnsignedInteger32(0),
            new UnsignedInteger32(0),
            new UnsignedInteger32(0),
            new UnsignedInteger32(0),
            new UnsignedInteger32(0),
            new UnsignedInteger32(0)
        };

        if (StringUtil.isWhite(oid)) {

            int index = fcTargetMapDao.findNextIndex(fcHbaPort.getTargetName());
            oidIndex = Integer.toString(index);

            logger.debug("next index for fc target: {}", oidIndex);

            SnmpObjectMap objMap = new SnmpObjectMap(fcHbaPort.getTargetName(), index);
            try {
                fcTargetMapDao.insert(objMap);
                snmpAccessService.ccrService.sync("snmp_fc_target_map");
            } catch (Exception ex) {
                logger.error("failed to add entry to db", ex);
                return;
            }
        }

        fcTargetEntryModel.addRow(new FcTargetEntryRow(new OID(oidIndex), rowValues));

        logger.debug("addFcTargetEntry: exit");
    }

    public synchronized void updateAllFcTargetEntries() {
        logger.debug("updateAllFcTargetEntries enter");
        try {
            // Rows are reconciled with this cluster-wide list. Duplicate target names in it make
            // toMap throw, which is logged and leaves every row unchanged.
            List<FcHbaPort> hbaPortList = snmpAccessService.clusterService.getClusterFcHbaPortList();
            // creates map with key as hbaportname and values as hbaport
            HashMap<String, FcHbaPort> hbaPortMap = (HashMap<String, FcHbaPort>) hbaPortList.stream()
                    .collect(Collectors.toMap(BaseTarget::getTargetName, Function.identity()));

            Iterator<FcTargetEntryRow> itr = fcTargetEntryModel.iterator();
            while (itr.hasNext()) {
                FcTargetEntryRow row = itr.next();
                // The lookup uses the row's exact name, so a port listed under a different letter
                // case counts as missing and its row is removed. Listed ports with no row are not
                // added here, and status and speed are not touched.
                FcHbaPort hbaPort = hbaPortMap.get(row.getFcTargetName().toString());
                if (null == hbaPort) {
                    itr.remove();
                    int index = fcTargetMapDao.findIndexByObjectName(row.getFcTargetName().toString());
                    if (-1 != index) {
                        fcTargetMapDao.deleteByIndex(index);
                        snmpAccessService.ccrService.sync("snmp_fc_target_map");
                    }
                    continue;
                }
                if (hbaPort.getTargetGroup() != null) {
                    row.setFcTargetGroup(new OctetString(hbaPort.getTargetGroup().getTargetGroupName()));
                } else {
                    row.setFcTargetGroup(new OctetString(""));
                }
            }
        } catch (Exception ex) {
            logger.error("Error while updating FC target entries.", ex);
        }

        logger.debug("updateAllFcTargetEntries exit");
    }

    /**
     * Refreshes the status and group of one FC target row; a blank name throws ZebiException. The
     * first listed port whose name matches case-insensitively is used, and the map lookup uses
     * that port's own spelling of the name. The loop stops after that port whether or not a row
     * was updated, and a null target group leaves the row's group as it was.
     */
    public synchronized void updateFcTargetEntry(String fcHbaPortTargetName) {
        if (StringUtil.isWhite(fcHbaPortTargetName)) {
            throw new ZebiException("FC target name should not be empty or null");
        }

        List<FcHbaPort> hbaPortList = snmpAccessService.clusterService.getClusterFcHbaPortList();

        for (FcHbaPort fcHbaPort : hbaPortList) {

            if (!fcHbaPortTargetName.equalsIgnoreCase(fcHbaPort.getTargetName())) {
                continue;
            }

            // -1 means the port has no stored index, and then no row changes.
            int index = fcTargetMapDao.findIndexByObjectName(fcHbaPort.getTargetName());

            if (-1 != index) {
                if (fcTargetEntryModel.containsRow(new OID(String.valueOf(index)))) {
                    FcTargetEntryRow row = fcTargetEntryModel.getRow(new OID(String.valueOf(index)));
                    row.setFcTargetStatus(new OctetString(fcHbaPort.getState()));
                    if (null != fcHbaPort.getTargetGroup()) {
                        row.setFcTargetGroup(new OctetString(fcHbaPort.getTargetGroup().getTargetGroupName()));
                    }
                }
            }
            break;
        }
    }

    /**
     * Lists local ports and, when haSupported() returns true, appends the list from the second
     * getFcHbaPortList call. If that second call throws the exception, it is logged and rows are
     * built from the first list alone. Stored mappings left unmatched are then kept rather than
     * deleted below.
     */
    public synchronized void createFcTargetEntries() {
        try {
            // The list from the (true, true) call starts hbaPortList; the (false, true) list is
            // appended to this same list below.
            List<FcHbaPort> hbaPortList = snmpAccessService.haService.getFcHbaPortList(true, true);

            HashMap<String, SnmpObjectMap> objMap = (HashMap<String, SnmpObjectMap>) fcTargetMapDao.loadAll().stream()
                    .collect(Collectors.toMap(SnmpObjectMap::getObjectName, Function.identity()));

            boolean peerPortsListed = true;
            if (snmpAccessService.clusterService.haSupported()) {
                try {
                    hbaPortList.addAll(snmpAccessService.haService.getFcHbaPortList(false, true));
                } catch (ZebiException ex) {
                    logger.error("Could not reach peer node while trying to get FCTargetPort", ex);
                    peerPortsListed = false;
                }
            }

            // A name that appears twice finds no mapping the second time, because the first match
            // removed it, and so is passed with an empty oid.
            for (FcHbaPort fcHbaPort : hbaPortList) {
                SnmpObjectMap map = objMap.get(fcHbaPort.getTargetName());
                if (null != map) {
                    addFcTargetEntry(fcHbaPort, String.valueOf(map.getObjectIndex()));
                    objMap.remove(fcHbaPort.getTargetName());
                } else {
                    addFcTargetEntry(fcHbaPort, "");
                }
            }

	    // remove remaining objects which are not present on system
            // anymore
            if (peerPortsListed) {
                // Without HA support peerPortsListed stays true, so mappings left unmatched are
                // deleted here as in the other create methods.
                for (SnmpObjectMap map : objMap.values()) {
                    fcTargetMapDao.deleteByIndex(map.getObjectIndex());
                }
            }
            // The map table is synced even when nothing was deleted or added.
            snmpAccessService.ccrService.sync("snmp_fc_target_map");
        } catch (Exception ex) {
            logger.error("Failed to create FC target entry : ", ex);
        }
    }

    /*
    * FC initiator table methods
     */
    public MOTable<FcInitiatorEntryRow, MOColumn, MOMutableTableModel<FcInitiatorEntryRow>> getFcInitiatorEntries() {
        return fcInitiatorEntry;
    }

    /**
     * Builds the FC initiator table with two read-only DisplayString columns, name and group, and
     * FcInitiatorEntryRowFactory on the model.
     */
    private void createFcInitiatorTable() {

        // Create FCInitiator Table
        this.fcInitiatorEntryIndexes
                = new MOTableSubIndex[]{
                    moFactory.createSubIndex(SnmpSanTables.oidFcInitiatorIndex, SMIConstants.SYNTAX_INTEGER, 1, 1)
                };

        this.fcInitiatorEntryIndex
                = moFactory.createIndex(
                        this.fcInitiatorEntryIndexes,
                        false,
                        new MOTableIndexValidator() {
                            public boolean isValidIndex(OID index) {
                                boolean isValidIndex = true;
                                return true;
                            }
                        });

        MOColumn[] fcInitiatorEntryColumns = new MOColumn[2];
        fcInitiatorEntryColumns[colFcInitiatorName - 2]
                = moFactory.createColumn(colFcInitiatorName,
                        SMIConstants.SYNTAX_OCTET_STRING,
                        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                        "SNMPv2-TC",
                        "DisplayString");

        fcInitiatorEntryColumns[colFcInitiatorGroup - 2]
                = moFactory.createColumn(colFcInitiatorGroup,
                        SMIConstants.SYNTAX_OCTET_STRING,
                        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                        "SNMPv2-TC",
                        "DisplayString");

        this.fcInitiatorEntryModel
                = (MOMutableTableModel<FcInitiatorEntryRow>) moFactory.createTableModel(
                        SnmpSanTables.oidFcInitiatorEntry,
                        this.fcInitiatorEntryIndex,
                        fcInitiatorEntryColumns);

        fcInitiatorEntryModel.setRowFactory(
                new FcInitiatorEntryRowFactory());
        this.fcInitiatorEntry
                = moFactory.createTable(
                        SnmpSanTables.oidFcInitiatorEntry,
                        this.fcInitiatorEntryIndex,
                        fcInitiatorEntryColumns,
                        fcInitiatorEntryModel);
    }

    /**
     * Searches the unique remote-port list followed by the full remote-port list and returns the
     * first port whose initiator name matches case-insensitively, or null when none does; a match
     * in the unique list wins. Unlike the other public lookups, this method is not synchronized
     * and reads no map table.
     */
    public FcRemoteHbaPort findFcRemoteHbaPort(String initiatorName) {
        List<FcRemoteHbaPort> fcRemoteHbaPortList = snmpAccessService.fcService.getFcRemotePortUniqueList();
        fcRemoteHbaPortList.addAll(snmpAccessService.fcService.getAllFcRemotePortList());
        for (FcRemoteHbaPort fcRemoteHbaPort : fcRemoteHbaPortList) {
            if (fcRemoteHbaPort.getInitiatorName().equalsIgnoreCase(initiatorName)) {
                return fcRemoteHbaPort;
            }
        }
        return null;
    }

    /**
     * Reconciles FC initiator rows with the unique remote-port list. Rows with no port are removed
     * along with their mapping, followed by a sync; the rest get their host group refreshed, empty
     * when there is none. Ports without a row are not added here, and duplicate initiator names
     * make toMap throw, which is logged.
     */
    public synchronized void updateAllFcInitiatorEntries() {
        logger.debug("updateAllFcInitiatorEntries enter");
        try {
            Map<String, FcRemoteHbaPort> hbaRemPortMap
                    = snmpAccessService.fcService.getFcRemotePortUniqueList().stream()
                    .collect(Collectors.toMap(BaseInitiator::getInitiatorName, Function.identity()));

            Iterator<FcInitiatorEntryRow> itr = fcInitiatorEntryModel.iterator();
            while (itr.hasNext()) {
                FcInitiatorEntryRow row = itr.next();
                // The lookup uses the row's exact name, so a port listed under a different letter
                // case counts as missing and the row is removed.
                FcRemoteHbaPort hbaPort = hbaRemPortMap.get(row.getFcInitiatorName().toString());
                if (null == hbaPort) {
                    itr.remove();
                    int index = fcInitiatorMapDao.findIndexByObjectName(row.getFcInitiatorName().toString());
                    if (-1 != index) {
                        fcInitiatorMapDao.deleteByIndex(index);
                        snmpAccessService.ccrService.sync("snmp_fc_initiator_map");
                    }
                    continue;
                }
                String hostGroupName = "";
                if (hbaPort.getHostGroup() != null) {
                    hostGroupName = hbaPort.getHostGroup().getHostGroupName().isEmpty() ? "" : hbaPort.getHostGroup().getHostGroupName();
                } else {
                    hostGroupName = "";
                }
                row.setFcInitiatorGroup(new OctetString(hostGroupName));
            }
        } catch (Exception ex) {
            logger.error("Error while updating FC inititators.", ex);
        }

        logger.debug("updateAllFcInitiatorEntries exit");
    }

    /**
     * Adds one FC initiator row with its name and host group, empty when there is none. The oid
     * rules match the other add methods: a blank oid stores and syncs a new index before the row
     * is added, and a failed store aborts the add.
     */
    public synchronized void addFcInitiatorEntry(FcRemoteHbaPort hbaPort, String oid) {

        if (null == hbaPort) {
            logger.error("could not add FC Initiator: null value detected");
            return;
        }

        logger.debug("addFcInitiatorEntry: enter");
        String oidIndex = oid;
        String hostGroupName = "";
        if (hbaPort.getHostGroup() != null) {
            hostGroupName = hbaPort.getHostGroup().getHostGroupName().isEmpty() ? "" : hbaPort.getHostGroup().getHostGroupName();
        } else {
            hostGroupName = "";
        }

        Variable[] rowValues = new Variable[]{
            new OctetString(hbaPort.getInitiatorName()),
            new OctetString(hostGroupName)
        };

        if (StringUtil.isWhite(oid)) {

            int index = fcInitiatorMapDao.findNextIndex(hbaPort.getInitiatorName());
            oidIndex = Integer.toString(index);

            logger.debug("next index for fc index: {}", oidIndex);

            SnmpObjectMap objMap = new SnmpObjectMap(hbaPort.getInitiatorName(), index);
            try {
                fcInitiatorMapDao.insert(objMap);
                snmpAccessService.ccrService.sync("snmp_fc_initiator_map");
            } catch (Exception ex) {
                logger.error("failed to add entry to db", ex);
                return;
            }
        }

        fcInitiatorEntryModel.addRow(new FcInitiatorEntryRow(new OID(oidIndex), rowValues));

        logger.debug("addFcInitiatorEntry: exitr");
    }

    /**
     * Builds FC initiator rows from the unique remote-port list only: stored indexes are reused,
     * new names get new indexes, mappings left unmatched are deleted, and the map table is synced
     * once.
     */
    public synchronized void createFcInitiatorEntries() {
        try {
            HashMap<String, SnmpObjectMap> objMap = (HashMap<String, SnmpObjectMap>) fcInitiatorMapDao.loadAll().stream()
                    .collect(Collectors.toMap(SnmpObjectMap::getObjectName, Function.identity()));

            List<FcRemoteHbaPort> hbaRemPortList = snmpAccessService.fcService.getFcRemotePortUniqueList();
            for (FcRemoteHbaPort fcRemHbaPort : hbaRemPortList) {
                SnmpObjectMap map = objMap.get(fcRemHbaPort.getInitiatorName());
                if (null != map) {
                    addFcInitiatorEntry(fcRemHbaPort, String.valueOf(map.getObjectIndex()));
                    objMap.remove(fcRemHbaPort.getInitiatorName());
                } else {
                    addFcInitiatorEntry(fcRemHbaPort, "");
                }
            }

            // remove remaining objects which are not present on system anymore
            for (SnmpObjectMap map : objMap.values()) {
                fcInitiatorMapDao.deleteByIndex(map.getObjectIndex());
            }

            snmpAccessService.ccrService.sync("snmp_fc_initiator_map");

        } catch (Exception ex) {
            logger.error("Failed to create FC initiator entry ", ex);
        }
    }

    /**
     * Returns the stored index for the name; the other methods in this class treat -1 from this
     * DAO call as no mapping.
     */
    public synchronized int findFcInitiatorIndexByInitiatorName(String initiatorName) {
        return fcInitiatorMapDao.findIndexByObjectName(initiatorName);
    }

    /**
     * Same lookup as above, on the iSCSI initiator map table.
     */
    public synchronized int findIscsiInitiatorIndexByInitiatorName(String initiatorName) {
        return iscsiInitiatorMapDao.findIndexByObjectName(initiatorName);
    }

    /**
     * Same lookup, on the iSCSI target map table.
     */
    public synchronized int findIscsiTargetIndexByTargetName(String targetName) {
        return iscsiTargetMapDao.findIndexByObjectName(targetName);
    }

    /**
     * Rewrites alias, group, auth and the six gauges of every iSCSI target row from the service
     * and the analytics map. Like the entry methods, this method is synchronized.
     */
    public synchronized void updateISCSIAnalyticData() {
        // result stays 0 unless the catch runs, and only then does the refresh timestamp move, so
        // a failed refresh is retried on the next row read.
        int result = 0;
        try {

            // The system role is granted before the analytics and iSCSI service calls below.
            snmpAccessService.authService.grantSystemRole();

            HashMap<String, MonitoredEntityStats> dataMap
                    = snmpAccessService.zebiAnalyticService.getSANTargetLiveAnalyticsValues(
                            "zebi-iscsi-monitor");
            logger.debug("SNMP Iscsi Target analytics: {}", dataMap);

            // With an empty map no row is touched, yet no exception occurs, so the timestamp still
            // moves and the gauges keep their old values for another 7000 ms.
            if (dataMap.size() > 0) {

                Iterator<IscsiTargetEntryRow> itr = iscsiTargetEntryModel.iterator();
                while (itr.hasNext()) {
                    IscsiTargetEntryRow iscsiTargetRow = itr.next();
                    // The target list is fetched again for every row, and every target whose name
                    // matches case-insensitively rewrites the row.
                    List<IscsiTarget> iscsiTargetList = snmpAccessService.iscsiService.getIscsiTargetList();
                    if (iscsiTargetList != null) {
                        for (IscsiTarget iscsiTarget : iscsiTargetList) {
                            if (iscsiTarget.getTargetName().equalsIgnoreCase(iscsiTargetRow.getIscsiTargetName().toString())) {
                                if (iscsiTarget.getTargetAlias() != null) {
                                    iscsiTargetRow.setIscsiTargetAlias(new OctetString(iscsiTarget.getTargetAlias()));
                                }
                                if (iscsiTarget.getTargetGroup() != null && iscsiTarget.getTargetGroup().getTargetGroupName() != null) {
                                    iscsiTargetRow.setIscsiTargetGroup(new OctetString(iscsiTarget.getTargetGroup().getTargetGroupName()));
                                }
                                if (iscsiTarget.getAuthMechanism() != null) {
                                    iscsiTargetRow.setIscsiTargetAuth(new OctetString(iscsiTarget.getAuthMechanism()));
                                }
                                // The stats key is "T_" plus the row's name through
                                // OctetString.toString, so a row named tgt1 looks up T_tgt1.
                                String key = "T_" + iscsiTargetRow.getIscsiTargetName();

                                MonitoredEntityStats mes = dataMap.get(key);

                                // A target with no stats gets all six gauges set from
                                // Obj2UInt32(0.0) rather than keeping earlier values.
                                if (mes != null) {
                                    iscsiTargetRow.setIscsiTargetWriteMBps(SelsarioSnmpCommon.Obj2UInt32(mes.getWriteMBytesPS()));
                                    iscsiTargetRow.setIscsiTargetReadMBps(SelsarioSnmpCommon.Obj2UInt32(mes.getReadMBytesPS()));
                                    iscsiTargetRow.setIscsiTargetWriteIops(SelsarioSnmpCommon.Obj2UInt32(mes.getWriteIOPS()));
                                    iscsiTargetRow.setIscsiTargetReadIops(SelsarioSnmpCommon.Obj2UInt32(mes.getReadIOPS()));
                                    iscsiTargetRow.setIscsiTargetWriteLatency(SelsarioSnmpCommon.Obj2UInt32(mes.getWriteLatency()));
                                    iscsiTargetRow.setIscsiTargetReadLatency(SelsarioSnmpCommon.Obj2UInt32(mes.getReadLatency()));
                                } else {
                                    iscsiTargetRow.setIscsiTargetWriteMBps(SelsarioSnmpCommon.Obj2UInt32(0.0));
                                    iscsiTargetRow.setIscsiTargetReadMBps(SelsarioSnmpCommon.Obj2UInt32(0.0));
                                    iscsiTargetRow.setIscsiTargetWriteIops(SelsarioSnmpCommon.Obj2UInt32(0.0));
                                    iscsiTargetRow.setIscsiTargetReadIops(SelsarioSnmpCommon.Obj2UInt32(0.0));
                                    iscsiTargetRow.setIscsiTargetWriteLatency(SelsarioSnmpCommon.Obj2UInt32(0.0));
                                    iscsiTargetRow.setIscsiTargetReadLatency(SelsarioSnmpCommon.Obj2UInt32(0.0));
                                }
                            }
                        }
                    }
                }

            }

        } catch (Exception ex) {
            logger.error("updateISCSIAnalyticData Error: ", ex);
            result = 1;
        }

        if (result == 0) {
            lastiSCSIAnalyticUpdatedTime = System.currentTimeMillis();
        }

    }

    /**
     * Rewrites status, group, speed and the six gauges of every FC target row. Like the iSCSI
     * refresh, it is synchronized.
     */
    public synchronized void updateFCAnalyticData() {
        // Same success flag as the iSCSI refresh: the FC timestamp moves only when no exception
        // was caught.
        int result = 0;
        try {
            // The system role is granted before the analytics and FC service calls.
            snmpAccessService.authService.grantSystemRole();

            HashMap<String, MonitoredEntityStats> dataMap
                    = snmpAccessService.zebiAnalyticService.getSANTargetLiveAnalyticsValues(
                            "zebi-fc-monitor");
            logger.debug("SNMP FC Target analytics: {}", dataMap);

            if (dataMap.size() > 0) {
                // Ports come from fcService.getFcHbaPortList, keyed by exact target name.
                // Duplicate names make toMap throw, which is caught and leaves the timestamp
                // unchanged.
                Map<String, FcHbaPort> fcHbaPortMap
                        = snmpAccessService.fcService.getFcHbaPortList().stream()
                        .collect(Collectors.toMap(BaseTarget::getTargetName, Function.identity()));

                Iterator<FcTargetEntryRow> itr = fcTargetEntryModel.iterator();
                while (itr.hasNext()) {
                    FcTargetEntryRow fcTargetRow = itr.next();

                    FcHbaPort fcTarget = fcHbaPortMap.get(fcTargetRow.getFcTargetName().toString());
                    // A row with no matching port keeps its status, group and speed, but its
                    // gauges are still rewritten below.
                    if (null != fcTarget) {
                        fcTargetRow.setFcTargetStatus(new OctetString(fcTarget.getState()));
                        if (fcTarget.getTargetGroup() != null) {
                            // The group is rewritten only when the port has one; otherwise the row
                            // keeps its old group.
                            fcTargetRow.setFcTargetGroup(new OctetString(fcTarget.getTargetGroup().getTargetGroupName().isEmpty() ? "" : fcTarget.getTargetGroup().getTargetGroupName()));
                        }

                        fcTargetRow.setFcTargetCurrentSpeed(new OctetString(fcTarget.getCurrentSpeed()));
                    }

                    // Gauges are looked up by "T_" plus the row name, and a row with no stats gets
                    // zeros.
                    String key = "T_" + fcTargetRow.getFcTargetName();
                    MonitoredEntityStats mes = dataMap.get(key);

                    if (mes != null) {
                        fcTargetRow.setFcTargetWriteMBps(SelsarioSnmpCommon.Obj2UInt32(mes.getWriteMBytesPS()));
                        fcTargetRow.setFcTargetReadMBps(SelsarioSnmpCommon.Obj2UInt32(mes.getReadMBytesPS()));
                        fcTargetRow.setFcTargetWriteIops(SelsarioSnmpCommon.Obj2UInt32(mes.getWriteIOPS()));
                        fcTargetRow.setFcTargetReadIops(SelsarioSnmpCommon.Obj2UInt32(mes.getReadIOPS()));
                        fcTargetRow.setFcTargetWriteLatency(SelsarioSnmpCommon.Obj2UInt32(mes.getWriteLatency()));
                        fcTargetRow.setFcTargetReadLatency(SelsarioSnmpCommon.Obj2UInt32(mes.getReadLatency()));
                    } else {
                        fcTargetRow.setFcTargetWriteMBps(SelsarioSnmpCommon.Obj2UInt32(0.0));
                        fcTargetRow.setFcTargetReadMBps(SelsarioSnmpCommon.Obj2UInt32(0.0));
                        fcTargetRow.setFcTargetWriteIops(SelsarioSnmpCommon.Obj2UInt32(0.0));
                        fcTargetRow.setFcTargetReadIops(SelsarioSnmpCommon.Obj2UInt32(0.0));
                        fcTargetRow.setFcTargetWriteLatency(SelsarioSnmpCommon.Obj2UInt32(0.0));
                        fcTargetRow.setFcTargetReadLatency(SelsarioSnmpCommon.Obj2UInt32(0.0));
                    }
                }

            }

        } catch (Exception ex) {
            logger.error("updateFCAnalyticData Error: ", ex);
            result = 1;
        }

        if (result == 0) {
            lastFCAnalyticUpdatedTime = System.currentTimeMillis();
        }
    }
}
