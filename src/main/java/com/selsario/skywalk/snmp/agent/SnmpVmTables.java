/*
 * Publishes two SNMP tables through SNMP4J: one for VMs on NFS datastores and one for VMs on SMB
 * shares. Each row holds three names and six performance counters. The constructor builds both
 * tables empty. The DAO setters must then run before createVmwareNFSVMEntries or
 * createHypervSMBVMEntries, which read the dashboard's VM dataset, give each VM an integer row
 * index kept in a database map, and add one row per VM. Counters are filled lazily: reading any
 * cell refreshes every row of that table once its last good refresh is older than
 * TOLERANCE_FOR_STALE_ANALYTIC_DATA milliseconds.
 */
package com.selsario.skywalk.snmp.agent;

import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.monitoring.dto.query.UserDataAnalyticsEntity;
import com.selsario.skywalk.monitoring.dto.query.enums.DatasetType;
import com.selsario.skywalk.monitoring.dto.query.enums.ProtocolType;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResult;
import com.selsario.skywalk.snmp.dao.JdbcSnmpNfsVmMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpSmbVmMapDao;
import com.selsario.skywalk.snmp.dto.SnmpObjectMap;
import com.selsario.skywalk.snmp.service.SNMPAccessService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.agent.mo.DefaultMOMutableRow2PC;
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
 * Holds both VM tables side by side. Each table keeps its own sub-index, index, model, table and
 * refresh timestamp. The inner row classes read the outer timestamps and call the outer refresh
 * methods, so rows only work inside an instance of this class.
 */
public class SnmpVmTables {

    Logger logger = LoggerFactory.getLogger(SnmpVmTables.class);
    
    /**
     * Supplies the dashboard queries, the system role grant and the sync call made whenever a
     * stored VM index mapping is added or deleted.
     */
    private SNMPAccessService snmpAccessService;
    private MOFactory moFactory;
    /**
     * Null until setNfsVmMapDao runs. createVmwareNFSVMEntries and addNfsVmEntry dereference it,
     * so it must be set before rows are built; the SMB DAO below follows the same rule for the
     * Hyper-V methods.
     */
    private JdbcSnmpNfsVmMapDao nfsVmMapDao;
    private JdbcSnmpSmbVmMapDao smbVmMapDao;

    /**
     * Compared with differences of System.currentTimeMillis(), so the unit is milliseconds.
     * Example: with the last refresh at 10,000 ms, a read at 16,500 ms (delta 6,500) serves cached
     * counters. A read at 17,001 ms (delta 7,001) refreshes the whole table first.
     */
    public static final int TOLERANCE_FOR_STALE_ANALYTIC_DATA = 7000;
    
    /**
     * Starts at zero, so the first cell read of a VMware row always triggers
     * updateVMWareAnalyticData. It only moves forward when a refresh finishes without an
     * exception; the Hyper-V timestamp below follows the same rule separately.
     */
    long lastVMWareAnalyticUpdatedTime = 0;
    long lastHyperVAnalyticUpdatedTime = 0;

    // Column access value for read-only columns
    private static final int ACCESS_READ_ONLY = 9;

    /**
     * Returns the same table object as getVmwareNFSDatastoreEntries.
     */
    public MOTable<VmwareNFSVMEntryRow, MOColumn, MOMutableTableModel<VmwareNFSVMEntryRow>> getVmwareNFSDatastoreEntry() {
        return vmwareNFSDatastoreEntry;
    }

    /**
     * Replaces only the published table reference. vmwareNFSEntryModel, which addNfsVmEntry and
     * updateVMWareAnalyticData use, stays the model built in the constructor.
     */
    public void setVmwareNFSDatastoreEntry(MOTable<VmwareNFSVMEntryRow, MOColumn, MOMutableTableModel<VmwareNFSVMEntryRow>> vmwareNFSDatastoreEntry) {
        this.vmwareNFSDatastoreEntry = vmwareNFSDatastoreEntry;
    }

    /**
     * Replaces only the published table reference. hypervSMBVMEntryModel, used by
     * addHypervSMBVMEntry and updateHyperVAnalyticData, keeps the model built in the constructor.
     */
    public void setHypervSMBVMEntry(MOTable<HypervSMBVMEntryRow, MOColumn, MOMutableTableModel<HypervSMBVMEntryRow>> hypervSMBVMEntry) {
        this.hypervSMBVMEntry = hypervSMBVMEntry;
    }

    //Vm table OID's
    public static final OID oidVmwareNFSDatastoreEntry
            = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 7, 1, 1});

    /**
     * The index column is sub-identifier 1 under the entry OID, which is why the data columns
     * below are numbered from 2.
     */
    public static final OID oidVmwareNFSDatastoreIndex
            = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 7, 1, 1, 1});

    public static final OID oidHypervSMBVMEntry
            = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 8, 1, 1});

    public static final OID oidHypervSMBVMIndex
            = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 8, 1, 1, 1});

    // VM column object identifiers
    public static final int colVmwareNFSVMName = 2;
    /**
     * Column sub-identifiers run from 2 to 10, and each is the matching idx constant plus 2. For
     * example, idxVmwareNFSVmWriteMBps 3 pairs with colVmwareNFSVmWriteMBps 5. Changing one side
     * without the other puts a MIB column over the wrong row slot.
     */
    public static final int colVmwareNFSVmESXName = 3;
    public static final int colVmwareNFSVmPoolName = 4;
    public static final int colVmwareNFSVmWriteMBps = 5;
    public static final int colVmwareNFSVmReadMBps = 6;
    public static final int colVmwareNFSVmWriteIops = 7;
    public static final int colVmwareNFSVmReadIops = 8;
    public static final int colVmwareNFSVmWriteLatency = 9;
    public static final int colVmwareNFSVmReadLatency = 10;
    /**
     * Filled once by createVmwareNFSDatastoreTable with a single integer sub-index, then wrapped
     * into vmwareNFSDatastoreEntryIndex.
     */
    private MOTableSubIndex[] vmwareNFSDatastoreEntryIndexes;

    private MOTableIndex vmwareNFSDatastoreEntryIndex;

    private MOTable<VmwareNFSVMEntryRow, MOColumn,
            MOMutableTableModel<VmwareNFSVMEntryRow>> vmwareNFSDatastoreEntry;

    // VM column object identifiers
    public static final int colHypervSMBVMName = 2;
    /**
     * Same numbering rule as the VMware columns: each sub-identifier is its idx constant plus 2,
     * from 2 to 10.
     */
    public static final int colHypervSMBHyperVName = 3;
    public static final int colHypervSMBVMPoolName = 4;
    public static final int colHypervSMBVMWriteMBps = 5;
    public static final int colHypervSMBVMReadMBps = 6;
    public static final int colHypervSMBVMWriteIops = 7;
    public static final int colHypervSMBVMReadIops = 8;
    public static final int colHypervSMBVMWriteLatency = 9;
    public static final int colHypervSMBVMReadLatency = 10;

    private MOTableSubIndex[] hypervSMBVMEntryIndexes;

    private MOTableIndex hypervSMBVMEntryIndex;

    private MOTable<HypervSMBVMEntryRow, MOColumn,
            MOMutableTableModel<HypervSMBVMEntryRow>> hypervSMBVMEntry;

    /**
     * Live row store for the VMware table. addNfsVmEntry adds rows to it, and
     * updateVMWareAnalyticData rewrites their counters in place while iterating it.
     */
    protected MOMutableTableModel<VmwareNFSVMEntryRow> vmwareNFSEntryModel;

    /**
     * Positions in each row's value array and in the column array, 0 to 8, with the three names
     * first and the six counters after. The value order built in addNfsVmEntry and the typed
     * getter/setter pairs all depend on these positions.
     */
    public static final int idxVmwareNFSVmName = 0;
    public static final int idxVmwareNFSVmESXName = 1;
    public static final int idxVmwareNFSVmPoolName = 2;
    public static final int idxVmwareNFSVmWriteMBps = 3;
    public static final int idxVmwareNFSVmReadMBps = 4;
    public static final int idxVmwareNFSVmWriteIops = 5;
    public static final int idxVmwareNFSVmReadIops = 6;
    public static final int idxVmwareNFSVmWriteLatency = 7;
    public static final int idxVmwareNFSVmReadLatency = 8;

    protected MOMutableTableModel<HypervSMBVMEntryRow> hypervSMBVMEntryModel;

    public static final int idxHypervSMBVMName = 0;
    public static final int idxHypervSMBHyperVName = 1;
    public static final int idxHypervSMBVMPoolName = 2;
    public static final int idxHypervSMBVMWriteMBps = 3;
    public static final int idxHypervSMBVMReadMBps = 4;
    public static final int idxHypervSMBVMWriteIops = 5;
    public static final int idxHypervSMBVMReadIops = 6;
    public static final int idxHypervSMBVMWriteLatency = 7;
    public static final int idxHypervSMBVMReadLatency = 8;

    /**
     * Builds both empty tables. Any exception is logged and swallowed, so a failed build leaves
     * the later table and model fields null instead of stopping construction.
     */
    public SnmpVmTables(SNMPAccessService snmpAccessService,
            MOFactory moFactory) {
        try {
            this.snmpAccessService = snmpAccessService;
            this.moFactory = moFactory;
            createVmwareNFSDatastoreTable();
            createHypervSMBVMTable();
        } catch(Exception ex) {
            logger.error("SnmpVmTables ctor error : ", ex);
        }
    }

    /**
     * Synchronized on the outer instance, the same lock held by addNfsVmEntry and
     * createVmwareNFSVMEntries, so swapping the DAO waits for a running rebuild to finish.
     */
    public synchronized JdbcSnmpNfsVmMapDao getNfsVmMapDao() {
        return nfsVmMapDao;
    }

    public synchronized void setNfsVmMapDao(JdbcSnmpNfsVmMapDao nfsVmMapDao) {
        this.nfsVmMapDao = nfsVmMapDao;
    }

    public synchronized JdbcSnmpSmbVmMapDao getSmbVmMapDao() {
        return smbVmMapDao;
    }

    public synchronized void setSmbVmMapDao(JdbcSnmpSmbVmMapDao smbVmMapDao) {
        this.smbVmMapDao = smbVmMapDao;
    }

    /**
     * Row whose cell reads refresh the table's counters first. The typed accessors call
     * super.getValue and super.setValue directly, which skips this class's staleness check and
     * switch. Routing them through this.getValue would re-enter the refresh from inside it, and
     * routing the setters through this.setValue would recurse without end.
     */
    public class VmwareNFSVMEntryRow extends DefaultMOMutableRow2PC {

        public VmwareNFSVMEntryRow(OID index, Variable[] values) {
            super(index, values);
        }

        public OctetString getVmwareNFSDatastoreVMName() {
            return (OctetString) super.getValue(idxVmwareNFSVmName);
        }

        public void setVmwareNFSDatastoreVMName(OctetString newValue) {
            super.setValue(idxVmwareNFSVmName, newValue);
        }

        public OctetString getVmwareNFSDatastoreESXName() {
            return (OctetString) super.getValue(idxVmwareNFSVmESXName);
        }

        public void setVmwareNFSDatastoreESXName(OctetString newValue) {
            super.setValue(idxVmwareNFSVmESXName, newValue);
        }

        public OctetString getVmwareNFSDatastorePoolName() {
            return (OctetString) super.getValue(idxVmwareNFSVmPoolName);
        }

        public void setVmwareNFSDatastorePoolName(OctetString newColValue) {
            super.setValue(idxVmwareNFSVmPoolName, newColValue);
        }

        public UnsignedInteger32 getVmwareNFSDatastoreWriteMBps() {
            return (UnsignedInteger32) super.getValue(idxVmwareNFSVmWriteMBps);
        }

        public void setVmwareNFSDatastoreWriteMBps(UnsignedInteger32 newValue) {
            super.setValue(idxVmwareNFSVmWriteMBps, newValue);
        }

        public UnsignedInteger32 getVmwareNFSDatastoreReadMBps() {
            return (UnsignedInteger32) super.getValue(idxVmwareNFSVmReadMBps);
        }

        public void setVmwareNFSDatastoreReadMBps(UnsignedInteger32 newValue) {
            super.setValue(idxVmwareNFSVmReadMBps, newValue);
        }

        public UnsignedInteger32 getVmwareNFSDatastoreWriteIops() {
            return (UnsignedInteger32) super.getValue(idxVmwareNFSVmWriteIops);
        }

        public void setVmwareNFSDatastoreWriteIops(UnsignedInteger32 newValue) {
            super.setValue(idxVmwareNFSVmWriteIops, newValue);
        }

        public UnsignedInteger32 getVmwareNFSDatastoreReadIops() {
            return (UnsignedInteger32) super.getValue(idxVmwareNFSVmReadIops);
        }

        public void setVmwareNFSDatastoreReadIops(UnsignedInteger32 newValue) {
            super.setValue(idxVmwareNFSVmReadIops, newValue);
        }

        public UnsignedInteger32 getVmwareNFSDatastoreWriteLatency() {
            return (UnsignedInteger32) super.getValue(idxVmwareNFSVmWriteLatency);
        }

        public void setVmwareNFSDatastoreWriteLatency(UnsignedInteger32 newValue) {
            super.setValue(idxVmwareNFSVmWriteLatency, newValue);
        }

        public UnsignedInteger32 getVmwareNFSDatastoreReadLatency() {
            return (UnsignedInteger32) super.getValue(idxVmwareNFSVmReadLatency);
        }

        public void setVmwareNFSDatastoreReadLatency(UnsignedInteger32 newValue) {
            super.setValue(idxVmwareNFSVmReadLatency, newValue);
        }

        /**
         * Every read, whatever the column, first checks the shared VMware timestamp. A refresh
         * rewrites all rows of the table, not only this one, before the requested slot is
         * returned. Positions outside 0 to 8 fall through to the base row.
         */
        @Override
        public Variable getValue(int column) {
            long currentTime = System.currentTimeMillis();
            long timeDelta = currentTime - lastVMWareAnalyticUpdatedTime;
            // Strictly greater, so a delta of exactly 7000 ms still serves the cached counters.
            if ( timeDelta > TOLERANCE_FOR_STALE_ANALYTIC_DATA) {
                updateVMWareAnalyticData();
            }

            switch (column) {
                case idxVmwareNFSVmName:
                    return getVmwareNFSDatastoreVMName();
                case idxVmwareNFSVmESXName:
                    return getVmwareNFSDatastoreESXName();
                case idxVmwareNFSVmPoolName:
                    return getVmwareNFSDatastorePoolName();
                case idxVmwareNFSVmWriteMBps:
                    return getVmwareNFSDatastoreWriteMBps();
                case idxVmwareNFSVmReadMBps:
                    return getVmwareNFSDatastoreReadMBps();
                case idxVmwareNFSVmWriteIops:
                    return getVmwareNFSDatastoreWriteIops();
                case idxVmwareNFSVmReadIops:
                    return getVmwareNFSDatastoreReadIops();
                case idxVmwareNFSVmWriteLatency:
                    return getVmwareNFSDatastoreWriteLatency();
                case idxVmwareNFSVmReadLatency:
                    return getVmwareNFSDatastoreReadLatency();
                default:
                    return super.getValue(column);
            }
        }

        /**
         * Dispatches by position to the typed setters after casting the value. A value of the
         * wrong SNMP type for a name or counter slot throws ClassCastException. Any other position
         * goes to the base row.
         */
        @Override
        public void setValue(int column, Variable value) {
            switch (column) {
                case idxVmwareNFSVmName:
                    setVmwareNFSDatastoreVMName((OctetString) value);
                    break;
                case idxVmwareNFSVmESXName:
                    setVmwareNFSDatastoreESXName((OctetString) value);
                    break;
                case idxVmwareNFSVmPoolName:
                    setVmwareNFSDatastorePoolName((OctetString) value);
                    break;
                case idxVmwareNFSVmWriteMBps:
                    setVmwareNFSDatastoreWriteMBps((UnsignedInteger32) value);
                    break;
                case idxVmwareNFSVmReadMBps:
                    setVmwareNFSDatastoreReadMBps((UnsignedInteger32) value);
                    break;
                case idxVmwareNFSVmWriteIops:
                    setVmwareNFSDatastoreWriteIops((UnsignedInteger32) value);
                    break;
                case idxVmwareNFSVmReadIops:
                    setVmwareNFSDatastoreReadIops((UnsignedInteger32) value);
                    break;
                case idxVmwareNFSVmWriteLatency:
                    setVmwareNFSDatastoreWriteLatency((UnsignedInteger32) value);
                    break;
                case idxVmwareNFSVmReadLatency:
                    setVmwareNFSDatastoreReadLatency((UnsignedInteger32) value);
                    break;
                default:
                    super.setValue(column, value);
                    break;
            }
        }

    }

    /**
     * Given to the model so any row the model creates itself is a VmwareNFSVMEntryRow and carries
     * the refresh-on-read behaviour.
     */
    class VmwareNFSDatastoreEntryRowFactory
            implements MOTableRowFactory<VmwareNFSVMEntryRow> {

        @Override
        public synchronized VmwareNFSVMEntryRow createRow(OID index,
                Variable[] values) throws UnsupportedOperationException {
            return new VmwareNFSVMEntryRow(index, values);
        }

        /**
         * Rows hold no extra resources, so freeing one needs no work.
         */
        @Override
        public synchronized void freeRow(VmwareNFSVMEntryRow row) {
        }
    }

    /**
     * Hyper-V counterpart of VmwareNFSVMEntryRow with the same nine-slot layout. Its typed
     * accessors also bypass the overridden getValue and setValue, for the same recursion reason.
     */
    public class HypervSMBVMEntryRow extends DefaultMOMutableRow2PC {

        public HypervSMBVMEntryRow(OID index, Variable[] values) {
            super(index, values);
        }

        public OctetString getHypervSMBVMName() {
            return (OctetString) super.getValue(idxHypervSMBVMName);
        }

        public void setHypervSMBVMName(OctetString newValue) {
            super.setValue(idxHypervSMBVMName, newValue);
        }

        public OctetString getHypervSMBHyperVName() {
            return (OctetString) super.getValue(idxHypervSMBHyperVName);
        }

        public void setHypervSMBHyperVName(OctetString newValue) {
            super.setValue(idxHypervSMBHyperVName, newValue);
        }

        public OctetString getHypervSMBVMPoolName() {
            return (OctetString) super.getValue(idxHypervSMBVMPoolName);
        }

        public void setHypervSMBVMPoolName(OctetString newColValue) {
            super.setValue(idxHypervSMBVMPoolName, newColValue);
        }

        public UnsignedInteger32 getHypervSMBVMWriteMBps() {
            return (UnsignedInteger32) super.getValue(idxHypervSMBVMWriteMBps);
        }

        public void setHypervSMBVMWriteMBps(UnsignedInteger32 newValue) {
            super.setValue(idxHypervSMBVMWriteMBps, newValue);
        }

        public UnsignedInteger32 getHypervSMBVMReadMBps() {
            return (UnsignedInteger32) super.getValue(idxHypervSMBVMReadMBps);
        }

        public void setHypervSMBVMReadMBps(UnsignedInteger32 newValue) {
            super.setValue(idxHypervSMBVMReadMBps, newValue);
        }

        public UnsignedInteger32 getHypervSMBVMWriteIops() {
            return (UnsignedInteger32) super.getValue(idxHypervSMBVMWriteIops);
        }

        public void setHypervSMBVMWriteIops(UnsignedInteger32 newValue) {
            super.setValue(idxHypervSMBVMWriteIops, newValue);
        }

        public UnsignedInteger32 getHypervSMBVMReadIops() {
            return (UnsignedInteger32) super.getValue(idxHypervSMBVMReadIops);
        }

        public void setHypervSMBVMReadIops(UnsignedInteger32 newValue) {
            super.setValue(idxHypervSMBVMReadIops, newValue);
        }

        public UnsignedInteger32 getHypervSMBVMWriteLatency() {
            return (UnsignedInteger32) super.getValue(idxHypervSMBVMWriteLatency);
        }

        public void setHypervSMBVMWriteLatency(UnsignedInteger32 newValue) {
            super.setValue(idxHypervSMBVMWriteLatency, newValue);
        }

        public UnsignedInteger32 getHypervSMBVMReadLatency() {
            return (UnsignedInteger32) super.getValue(idxHypervSMBVMReadLatency);
        }

        public void setHypervSMBVMReadLatency(UnsignedInteger32 newValue) {
            super.setValue(idxHypervSMBVMReadLatency, newValue);
        }

        /**
         * Checks lastHyperVAnalyticUpdatedTime, not the VMware timestamp, so each table refreshes
         * on its own clock.
         */
        @Override
        public Variable getValue(int column) {
            long currentTime = System.currentTimeMillis();
            long timeDelta = currentTime - lastHyperVAnalyticUpdatedTime;
            if ( timeDelta > TOLERANCE_FOR_STALE_ANALYTIC_DATA) {
                updateHyperVAnalyticData();
            }

            switch (column) {
                case idxHypervSMBVMName:
                    return getHypervSMBVMName();
                case idxHypervSMBHyperVName:
                    return getHypervSMBHyperVName();
                case idxHypervSMBVMPoolName:
                    return getHypervSMBVMPoolName();
                case idxHypervSMBVMWriteMBps:
                    return getHypervSMBVMWriteMBps();
                case idxHypervSMBVMReadMBps:
                    return getHypervSMBVMReadMBps();
                case idxHypervSMBVMWriteIops:
                    return getHypervSMBVMWriteIops();
                case idxHypervSMBVMReadIops:
                    return getHypervSMBVMReadIops();
                case idxHypervSMBVMWriteLatency:
                    return getHypervSMBVMWriteLatency();
                case idxHypervSMBVMReadLatency:
                    return getHypervSMBVMReadLatency();
                default:
                    return super.getValue(column);
            }
        }

        /**
         * Casts and dispatches by position like the VMware row; a name slot given a
         * non-OctetString, or a counter slot given a non-UnsignedInteger32, throws
         * ClassCastException.
         */
        @Override
        public void setValue(int column, Variable value) {
            switch (column) {
                case idxHypervSMBVMName:
                    setHypervSMBVMName((OctetString) value);
                    break;
                case idxHypervSMBHyperVName:
                    setHypervSMBHyperVName((OctetString) value);
                    break;
                case idxHypervSMBVMPoolName:
                    setHypervSMBVMPoolName((OctetString) value);
                    break;
                case idxHypervSMBVMWriteMBps:
                    setHypervSMBVMWriteMBps((UnsignedInteger32) value);
                    break;
                case idxHypervSMBVMReadMBps:
                    setHypervSMBVMReadMBps((UnsignedInteger32) value);
                    break;
                case idxHypervSMBVMWriteIops:
                    setHypervSMBVMWriteIops((UnsignedInteger32) value);
                    break;
                case idxHypervSMBVMReadIops:
                    setHypervSMBVMReadIops((UnsignedInteger32) value);
                    break;
                case idxHypervSMBVMWriteLatency:
                    setHypervSMBVMWriteLatency((UnsignedInteger32) value);
                    break;
                case idxHypervSMBVMReadLatency:
                    setHypervSMBVMReadLatency((UnsignedInteger32) value);
                    break;
                default:
                    super.setValue(column, value);
                    break;
            }
        }

    }

    /**
     * Makes rows created by the Hyper-V model HypervSMBVMEntryRow instances, so they refresh on
     * read.
     */
    class HypervSMBVMEntryRowFactory
            implements MOTableRowFactory<HypervSMBVMEntryRow> {

        @Override
        public synchronized HypervSMBVMEntryRow createRow(OID index,
                Variable[] values) throws UnsupportedOperationException {
            return new HypervSMBVMEntryRow(index, values);
        }

        @Override
        public synchronized void freeRow(HypervSMBVMEntryRow row) {
        }

    }

    public MOTable<VmwareNFSVMEntryRow, MOColumn, MOMutableTableModel<VmwareNFSVMEntryRow>> getVmwareNFSDatastoreEntries() {
        return vmwareNFSDatastoreEntry;
    }

    /**
     * Must run before any row is added, since vmwareNFSEntryModel stays null until the model is
     * created here.
     */
    private void createVmwareNFSDatastoreTable() {
        // Index OID definition
        vmwareNFSDatastoreEntryIndexes = new MOTableSubIndex[]{
            moFactory.createSubIndex(oidVmwareNFSDatastoreIndex,
            SMIConstants.SYNTAX_INTEGER, 1, 1)
        };

        vmwareNFSDatastoreEntryIndex = moFactory.createIndex(
                vmwareNFSDatastoreEntryIndexes, false,
                new MOTableIndexValidator() {
                    @Override
                    public boolean isValidIndex(OID index) {
                // Every index is accepted
                return true;
            }
        });

        // Columns
        MOColumn[] vmwareNFSDatastoreEntryColumns = new MOColumn[9];

        // Each column goes into the array slot of its idx constant, so the column order matches
        // the value order of every row. All nine columns are read-only: names are DisplayString
        // text and counters are Unsigned32.
        vmwareNFSDatastoreEntryColumns[idxVmwareNFSVmName]
                = moFactory.createColumn(
                        colVmwareNFSVMName,
                        SMIConstants.SYNTAX_OCTET_STRING,
                        moFactory.createAccess(
                                ACCESS_READ_ONLY),
                        "SNMPv2-TC", "DisplayString");

        vmwareNFSDatastoreEntryColumns[idxVmwareNFSVmESXName]
                = moFactory.createColumn(
                        colVmwareNFSVmESXName,
                        SMIConstants.SYNTAX_OCTET_STRING,
                        moFactory.createAccess(
                                ACCESS_READ_ONLY),
                        "SNMPv2-TC", "DisplayString");

        vmwareNFSDatastoreEntryColumns[idxVmwareNFSVmPoolName]
                = moFactory.createColumn(
                        colVmwareNFSVmPoolName,
                        SMIConstants.SYNTAX_OCTET_STRING,
                        moFactory.createAccess(
                                ACCESS_READ_ONLY),
                        "SNMPv2-TC", "DisplayString");

        // The counter columns pass no textual convention, unlike the three name columns above.
        vmwareNFSDatastoreEntryColumns[idxVmwareNFSVmWriteMBps]
                = moFactory.createColumn(
                        colVmwareNFSVmWriteMBps,
                        SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                        moFactory.createAccess(
                                ACCESS_READ_ONLY));

        vmwareNFSDatastoreEntryColumns[idxVmwareNFSVmReadMBps]
                = moFactory.createColumn(
                        colVmwareNFSVmReadMBps,
                        SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                        moFactory.createAccess(
                                ACCESS_READ_ONLY));

        vmwareNFSDatastoreEntryColumns[idxVmwareNFSVmWriteIops]
                = moFactory.createColumn(
                        colVmwareNFSVmWriteIops,
                        SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                        moFactory.createAccess(
                                ACCESS_READ_ONLY));

        vmwareNFSDatastoreEntryColumns[idxVmwareNFSVmReadIops]
                = moFactory.createColumn(
                        colVmwareNFSVmReadIops,
                        SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                        moFactory.createAccess(
                                ACCESS_READ_ONLY));

        vmwareNFSDatastoreEntryColumns[idxVmwareNFSVmWriteLatency]
                = moFactory.createColumn(
                        colVmwareNFSVmWriteLatency,
                        SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                        moFactory.createAccess(
                                ACCESS_READ_ONLY));

        vmwareNFSDatastoreEntryColumns[idxVmwareNFSVmReadLatency]
                = moFactory.createColumn(
                        colVmwareNFSVmReadLatency,
                        SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                        moFactory.createAccess(
                                ACCESS_READ_ONLY));
        
        // The cast requires the factory's table model to be mutable; addRow and iterator are
        // called on it later.
        this.vmwareNFSEntryModel = (MOMutableTableModel<VmwareNFSVMEntryRow>)
               moFactory.createTableModel(oidVmwareNFSDatastoreEntry,
                                          vmwareNFSDatastoreEntryIndex,
                                          vmwareNFSDatastoreEntryColumns);
        // Set before the table is created, so rows the model builds come from the factory above.
        vmwareNFSEntryModel.setRowFactory(new VmwareNFSDatastoreEntryRowFactory());
        this.vmwareNFSDatastoreEntry = moFactory.createTable(
                oidVmwareNFSDatastoreEntry,
                vmwareNFSDatastoreEntryIndex,
                vmwareNFSDatastoreEntryColumns,
                vmwareNFSEntryModel);
    }

    /**
     * Adds one row from a pool/host/VM path. A blank oid means a new VM: an index is taken from
     * the map DAO, then the mapping is stored and synced. A non-blank oid is used as the row index
     * as given. All six counters start at 0 until the next refresh.
     */
    private synchronized void addNfsVmEntry(String vmPath, String oid) {
        logger.debug("addNfsVmDatastoreEntry: enter");

        // A path that StringUtil.isWhite rejects adds nothing and allocates no index.
        if ( StringUtil.isWhite(vmPath)) {
            logger.error("error: empty vm path not expected");
            return;
        }

        // Paths with fewer than three segments are rejected. For example, "poolA/vm7" splits into
        // two parts and is only logged. Segments after the third are ignored.
        String[] vmDetails = vmPath.split("/");
        if(null == vmDetails || vmDetails.length < 3) {
            logger.error("error: Unexpected vm path : {}", vmPath);
            return;
        }
        String oidIndex = oid;
        // Slots follow the idx order, so the names are taken back to front. For "poolA/esx01/vm7"
        // the VM name is "vm7", the ESX name "esx01" and the pool name "poolA".
        Variable rowValues[] = new Variable[]{ new OctetString(vmDetails[2]),
            new OctetString(vmDetails[1]),
            new OctetString(vmDetails[0]),
            new UnsignedInteger32(0), new UnsignedInteger32(0),
            new UnsignedInteger32(0), new UnsignedInteger32(0),
            new UnsignedInteger32(0), new UnsignedInteger32(0)
        };
        // The full path is the object name passed to findNextIndex and stored in the map, the same
        // string createVmwareNFSVMEntries later passes to findIndexByObjectName.
        if ( StringUtil.isWhite(oid)) {
            String vmID = vmPath;
            int index = nfsVmMapDao.findNextIndex(vmID);
            oidIndex = Integer.toString(index);
            logger.debug("index for nfs vm: {}", oidIndex);

            SnmpObjectMap objMap = new SnmpObjectMap(vmID, index);
            // A failed insert or sync is only logged, and the row is still added with the
            // allocated index. The table and the stored map can therefore differ until the next
            // rebuild.
            try {
                nfsVmMapDao.insert(objMap);
                snmpAccessService.ccrService.sync("snmp_nfs_vm_map");
            } catch(Exception ex) {
                logger.error("failed to add entry to db ", ex);
            }
        }
        // new OID parses the index string as a dotted OID, so index "5" becomes the single
        // sub-identifier 5 that follows the entry OID and column in each cell's instance OID.
        vmwareNFSEntryModel.addRow(new VmwareNFSVMEntryRow(
                    new OID(oidIndex), rowValues));
        logger.debug("addNfsVmDatastoreEntry: exit");
    }

    /**
     * Rebuilds NFS rows from the dashboard's VM dataset and keeps indexes stable across runs. Each
     * known VM reuses its stored index, each new VM gets one, and stored mappings whose VM was not
     * seen are deleted. setNfsVmMapDao must run first. Any exception stops the run at that point
     * and is logged.
     */
    public synchronized void createVmwareNFSVMEntries() {
        try {
            List<SingleTimestampResult> analyticsList = snmpAccessService.dashboardService.findTopNEntities(
                    DatasetType.VM);
            int index = -1;
            // Working copy of every stored mapping. Each VM found below is removed from it, so
            // what is left belongs to VMs the dashboard no longer lists.
            List<SnmpObjectMap> nfsVmObjMap = nfsVmMapDao.loadAll();

            for (SingleTimestampResult result : analyticsList) {
                // Only NFS VM results are used here; the same dataset also holds the SMB VMs,
                // which createHypervSMBVMEntries picks up.
                if (!result.getEntity().getProtocolFilter().equals(ProtocolType.VMNFS)) {
                    continue;
                }
                UserDataAnalyticsEntity entity = result.getEntity();
                // A result of -1 is treated as "no stored mapping for this path".
                index = nfsVmMapDao.findIndexByObjectName(entity.getVmFilter());
                if(-1 != index) {
                    // Removal matches an SnmpObjectMap built from the same path and index, so it
                    // relies on that class's equals.
                    nfsVmObjMap.remove(new SnmpObjectMap(entity.getVmFilter(), index));
                    addNfsVmEntry(entity.getVmFilter(), String.valueOf(index));
                    continue;
                }
                // An empty oid makes addNfsVmEntry allocate and persist a new index for this VM.
                addNfsVmEntry(entity.getVmFilter(), "");
            }

            // Drop stored mappings for VMs no longer reported
            if ( 0 != nfsVmObjMap.size()) {
                for(SnmpObjectMap objMap : nfsVmObjMap) {
                   nfsVmMapDao.deleteByIndex(objMap.getObjectIndex());
                }
                // One sync covers all the deletes, and it is skipped when nothing was removed.
                snmpAccessService.ccrService.sync("snmp_nfs_vm_map");
            }
        } catch(Exception ex) {
            logger.error("Failed to create vm nfs entry ", ex);
        }
    }

    public MOTable<HypervSMBVMEntryRow, MOColumn, MOMutableTableModel<HypervSMBVMEntryRow>> getHypervSMBVMEntry() {
        return hypervSMBVMEntry;
    }

    /**
     * Hyper-V copy of createVmwareNFSDatastoreTable: the same single integer sub-index, accept-all
     * validator, nine read-only columns in idx order, and row factory set before the table is
     * created.
     */
    private void createHypervSMBVMTable() {

        // Index OID definition
        hypervSMBVMEntryIndexes = new MOTableSubIndex[]{
            moFactory.createSubIndex(oidHypervSMBVMIndex,
            SMIConstants.SYNTAX_INTEGER, 1, 1)
        };

        hypervSMBVMEntryIndex = moFactory.createIndex(hypervSMBVMEntryIndexes,
                false, new MOTableIndexValidator() {
                    @Override
                    public boolean isValidIndex(OID index) {
                // Every index is accepted
                return true;
            }
        });

        // Columns
        MOColumn[] hypervSMBVMEntryColumns = new MOColumn[9];

        // As in the VMware table, each column's array slot is its idx constant, so the columns
        // line up with the row value order.
        hypervSMBVMEntryColumns[idxHypervSMBVMName]
                = moFactory.createColumn(
                        colHypervSMBVMName,
                        SMIConstants.SYNTAX_OCTET_STRING,
                        moFactory.createAccess(
                                ACCESS_READ_ONLY),
                        "SNMPv2-TC", "DisplayString");

        hypervSMBVMEntryColumns[idxHypervSMBHyperVName]
                = moFactory.createColumn(
                        colHypervSMBHyperVName,
                        SMIConstants.SYNTAX_OCTET_STRING,
                        moFactory.createAccess(
                                ACCESS_READ_ONLY),
                        "SNMPv2-TC", "DisplayString");

        hypervSMBVMEntryColumns[idxHypervSMBVMPoolName]
                = moFactory.createColumn(
                        colHypervSMBVMPoolName,
                        SMIConstants.SYNTAX_OCTET_STRING,
                        moFactory.createAccess(
                                ACCESS_READ_ONLY),
                        "SNMPv2-TC", "DisplayString");

        hypervSMBVMEntryColumns[idxHypervSMBVMWriteMBps]
                = moFactory.createColumn(
                        colHypervSMBVMWriteMBps,
                        SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                        moFactory.createAccess(
                                ACCESS_READ_ONLY));

        hypervSMBVMEntryColumns[idxHypervSMBVMReadMBps]
                = moFactory.createColumn(
                        colHypervSMBVMReadMBps,
                        SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                        moFactory.createAccess(
                                ACCESS_READ_ONLY));

        hypervSMBVMEntryColumns[idxHypervSMBVMWriteIops]
                = moFactory.createColumn(
                        colHypervSMBVMWriteIops,
                        SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                        moFactory.createAccess(
                                ACCESS_READ_ONLY));

        hypervSMBVMEntryColumns[idxHypervSMBVMReadIops]
                = moFactory.createColumn(
                        colHypervSMBVMReadIops,
                        SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                        moFactory.createAccess(
                                ACCESS_READ_ONLY));

        hypervSMBVMEntryColumns[idxHypervSMBVMWriteLatency]
                = moFactory.createColumn(
                        colHypervSMBVMWriteLatency,
                        SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                        moFactory.createAccess(
                                ACCESS_READ_ONLY));

        hypervSMBVMEntryColumns[idxHypervSMBVMReadLatency]
                = moFactory.createColumn(
                        colHypervSMBVMReadLatency,
                        SMIConstants.SYNTAX_UNSIGNED_INTEGER32,
                        moFactory.createAccess(
                                ACCESS_READ_ONLY));

        // The cast requires a mutable model, since addRow and iterator are used on it.
        this.hypervSMBVMEntryModel = (MOMutableTableModel<HypervSMBVMEntryRow>)
                moFactory.createTableModel(oidHypervSMBVMEntry,
                                           hypervSMBVMEntryIndex,
                                           hypervSMBVMEntryColumns);
        this.hypervSMBVMEntryModel.setRowFactory(new HypervSMBVMEntryRowFactory());

        this.hypervSMBVMEntry = moFactory.createTable(
                oidHypervSMBVMEntry,
                hypervSMBVMEntryIndex,
                hypervSMBVMEntryColumns,
                hypervSMBVMEntryModel);
    }

    /**
     * Hyper-V twin of addNfsVmEntry. Unlike it, building the row and adding it to the model run
     * inside a try, so an unparsable index string or a model error is logged instead of thrown to
     * createHypervSMBVMEntries.
     */
    private synchronized void addHypervSMBVMEntry(String vmKey, String oid) {
        logger.debug("addHypervSMBVMEntry: enter");

        if (StringUtil.isWhite(vmKey)) {
            logger.error("Could not add SMB VM: null value detected");
            return;
        }

        String oidIndex = oid;

        // key is stored in format poolname/hypervname/vmname. Hence resolving
        // them individually. 
        String[] tokens = vmKey.split("/");
        if (tokens.length < 3) {
            logger.error("Could not add SMB VM: Not a valid SMB VM entry key");
            return;
        }

        try {
            // Slots are filled back to front. "poolB/hv02/vm3" gives VM name "vm3", Hyper-V name
            // "hv02" and pool name "poolB".
            Variable rowValues[] = new Variable[]{
                new OctetString(tokens[2]), new OctetString(tokens[1]),
                new OctetString(tokens[0]), new UnsignedInteger32(0),
                new UnsignedInteger32(0), new UnsignedInteger32(0),
                new UnsignedInteger32(0), new UnsignedInteger32(0),
                new UnsignedInteger32(0)};

            if ( StringUtil.isWhite(oid)) {
                // using automatic indexing mechanism
                int index = smbVmMapDao.findNextIndex(vmKey);
                oidIndex = Integer.toString(index);
                logger.debug("index for smb vm: {}", oidIndex);

                SnmpObjectMap objMap = new SnmpObjectMap(vmKey, index);
                // As on the NFS side, a failed insert or sync is only logged and the row below
                // still uses the new index.
                try {
                    smbVmMapDao.insert(objMap);
                    snmpAccessService.ccrService.sync("snmp_smb_vm_map");
                } catch(Exception ex) {
                    logger.error("failed to add entry to db ", ex);
                }
            }
            hypervSMBVMEntryModel.addRow(new HypervSMBVMEntryRow(
                        new OID(oidIndex), rowValues));
        } catch (Exception ex) {
            logger.error("Failed to create vm smb entry :", ex);
        }
        logger.debug("addHypervSMBVMEntry: exit");
    }

    /**
     * Same rebuild as createVmwareNFSVMEntries, for VMSMB results and smbVmMapDao, which must be
     * set first. Known VMs keep their index, new ones get one, and unseen mappings are deleted.
     * Failures log only the exception message.
     */
    public synchronized void createHypervSMBVMEntries() {
        try {
            List<SingleTimestampResult> analyticsList = snmpAccessService.dashboardService.findTopNEntities(
                    DatasetType.VM);
            int index = -1;
            List<SnmpObjectMap> smbVmObjMap = smbVmMapDao.loadAll();
            
            for (SingleTimestampResult result : analyticsList) {
                if (!result.getEntity().getProtocolFilter().equals(ProtocolType.VMSMB)) {
                    continue;
                }
                UserDataAnalyticsEntity entity = result.getEntity();
                index = smbVmMapDao.findIndexByObjectName(entity.getVmFilter());
                if ( -1 != index ) {
                    // Removal relies on SnmpObjectMap equality for the same path and index;
                    // leftovers are the stale mappings deleted below.
                    smbVmObjMap.remove(new SnmpObjectMap(entity.getVmFilter(), index));
                    addHypervSMBVMEntry(entity.getVmFilter(), String.valueOf(index));
                    continue;
                }                
                addHypervSMBVMEntry(entity.getVmFilter(), "");
            }
            // Drop stored mappings for VMs no longer reported
            if (0 != smbVmObjMap.size()) {
                for (SnmpObjectMap objMap : smbVmObjMap) {
                    smbVmMapDao.deleteByIndex(objMap.getObjectIndex());
                }
                // Synced once after all deletes, and only when at least one mapping was removed.
                snmpAccessService.ccrService.sync("snmp_smb_vm_map");
            }
        } catch (Exception ex) {
            logger.error("Failed to create vm smb entry : {}", ex.getMessage());
        }
    }

    // Updates VMWare Analytic Data
    public void updateVMWareAnalyticData() {
        // Set to true only when the try block throws. The timestamp then stays unchanged, so the
        // next cell read retries the refresh instead of waiting another interval.
        boolean ret = false;
        try{
            // The dashboard query below is made after the system role has been granted.
            snmpAccessService.authService.grantSystemRole();
            // Only VMNFS results are requested, so the map built from them holds no SMB VMs.
            ProtocolType[] protocolsToProcess = new ProtocolType[] { ProtocolType.VMNFS };
            // Fetch data
            List<SingleTimestampResult> analyticsList
                    = snmpAccessService.dashboardService.findTopNEntitiesWithProtocolFilter(DatasetType.VM, protocolsToProcess);

             /* Formulate VM analytics map */
            HashMap<String, SingleTimestampResult> analyticsResultMap = SelsarioSnmpCommon.formulateVMAnalyticsMap(analyticsList);

            logger.debug("SNMP VM analytics: {}", analyticsResultMap);

            // Update data if atleast something is present. 
            if (analyticsList.size() > 0) {
                // Iterates the whole model. Rows are read through typed getters and written
                // through typed setters, so no getValue staleness check fires while this refresh
                // runs.
                Iterator<VmwareNFSVMEntryRow> itr = vmwareNFSEntryModel.iterator();
                // For all available entries
                while (itr.hasNext()) {
                    VmwareNFSVMEntryRow vmnfsRow = itr.next();

                    // Key to retrieve relavent entry from analytics data
                    String key = vmnfsRow.getVmwareNFSDatastorePoolName()
                            + "/" + vmnfsRow.getVmwareNFSDatastoreESXName().toString()
                            + "/" + vmnfsRow.getVmwareNFSDatastoreVMName().toString();
                    // The key rebuilds the path in pool/ESX/VM order, the same order addNfsVmEntry
                    // split it from. A row is found only when this string equals a key of the map
                    // built above.
                    SingleTimestampResult entryResult = analyticsResultMap.get(key);

                    if (entryResult != null) {
                        // Decimals are rounded before each counter is converted to Unsigned32 by
                        // Obj2UInt32.
                        entryResult.roundDecimals();
                        vmnfsRow.setVmwareNFSDatastoreWriteMBps(SelsarioSnmpCommon.Obj2UInt32(
                                entryResult.getWriteMBps()));
                        vmnfsRow.setVmwareNFSDatastoreReadMBps(SelsarioSnmpCommon.Obj2UInt32(
                                entryResult.getReadMBps()));
                        vmnfsRow.setVmwareNFSDatastoreWriteIops(SelsarioSnmpCommon.Obj2UInt32(
                                entryResult.getWriteOps()));
                        vmnfsRow.setVmwareNFSDatastoreReadIops(SelsarioSnmpCommon.Obj2UInt32(
                                entryResult.getReadOps()));
                        vmnfsRow.setVmwareNFSDatastoreWriteLatency(SelsarioSnmpCommon.Obj2UInt32(
                                entryResult.getWriteLatency()));
                        vmnfsRow.setVmwareNFSDatastoreReadLatency(SelsarioSnmpCommon.Obj2UInt32(
                                entryResult.getReadLatency()));
                    } else {
                        // A row with no matching result shows zero counters instead of keeping its
                        // previous values.
                        vmnfsRow.setVmwareNFSDatastoreWriteMBps(SelsarioSnmpCommon.Obj2UInt32(0.0));
                        vmnfsRow.setVmwareNFSDatastoreReadMBps(SelsarioSnmpCommon.Obj2UInt32(0.0));
                        vmnfsRow.setVmwareNFSDatastoreWriteIops(SelsarioSnmpCommon.Obj2UInt32(0.0));
                        vmnfsRow.setVmwareNFSDatastoreReadIops(SelsarioSnmpCommon.Obj2UInt32(0.0));
                        vmnfsRow.setVmwareNFSDatastoreWriteLatency(SelsarioSnmpCommon.Obj2UInt32(0.0));
                        vmnfsRow.setVmwareNFSDatastoreReadLatency(SelsarioSnmpCommon.Obj2UInt32(0.0));
                    }
                }
            }
        } catch(Exception ex) {
            logger.error("updateVMWareAnalyticData Error: ", ex);
            ret = true;
        }

        // An empty result list also counts as success here, so rows keep their old counters and
        // the next refresh waits a full interval.
        if ( ret == false ) {
            lastVMWareAnalyticUpdatedTime = System.currentTimeMillis();
        }
    }

    // Updates Hyper-V Analytic Data
    public void updateHyperVAnalyticData() {

        // Same failure flag as the VMware refresh: true only on an exception, which leaves
        // lastHyperVAnalyticUpdatedTime unchanged so the next read retries.
        boolean ret = false;

        try{
            snmpAccessService.authService.grantSystemRole();
            // Only VMSMB results are requested, matching the rows of the Hyper-V table.
            ProtocolType[] protocolsToProcess = new ProtocolType[] { ProtocolType.VMSMB };
            // Fetch data
            List<SingleTimestampResult> analyticsList
                    = snmpAccessService.dashboardService.findTopNEntitiesWithProtocolFilter(DatasetType.VM, protocolsToProcess);

             /* Formulate VM analytics map */
            HashMap<String, SingleTimestampResult> analyticsResultMap = SelsarioSnmpCommon.formulateVMAnalyticsMap(analyticsList);

            logger.debug("SNMP VM analytics: {}", analyticsResultMap);

            // Update data if atleast something is present. 
            if (analyticsList.size() > 0) {
                // Iterates every Hyper-V row through typed accessors, so no staleness check
                // re-enters this method during the loop.
                Iterator<HypervSMBVMEntryRow> itr = hypervSMBVMEntryModel.iterator();
                // For all available entries here
                while (itr.hasNext()) {
                    HypervSMBVMEntryRow vmSmbRow = itr.next();
                    // Key to retrieve relavent entry from analytics data
                    String key = vmSmbRow.getHypervSMBVMPoolName() + "/"
                            + vmSmbRow.getHypervSMBHyperVName().toString() + "/"
                            + vmSmbRow.getHypervSMBVMName().toString();

                    // The key is pool/Hyper-V host/VM, the order addHypervSMBVMEntry split it
                    // from; rows without an equal map key fall to the zeroing branch.
                    SingleTimestampResult entryResult = analyticsResultMap.get(key);

                    if (entryResult != null) {
                        // Rounded before the six counters are converted with Obj2UInt32.
                        entryResult.roundDecimals();
                        vmSmbRow.setHypervSMBVMWriteMBps(SelsarioSnmpCommon.Obj2UInt32(
                                entryResult.getWriteMBps()));
                        vmSmbRow.setHypervSMBVMReadMBps(SelsarioSnmpCommon.Obj2UInt32(
                                entryResult.getReadMBps()));
                        vmSmbRow.setHypervSMBVMWriteIops(SelsarioSnmpCommon.Obj2UInt32(
                                entryResult.getWriteOps()));
                        vmSmbRow.setHypervSMBVMReadIops(SelsarioSnmpCommon.Obj2UInt32(
                                entryResult.getReadOps()));
                        vmSmbRow.setHypervSMBVMWriteLatency(SelsarioSnmpCommon.Obj2UInt32(
                                entryResult.getWriteLatency()));
                        vmSmbRow.setHypervSMBVMReadLatency(SelsarioSnmpCommon.Obj2UInt32(
                                entryResult.getReadLatency()));
                    } else {
                        // No matching result sets all six counters to zero.
                        vmSmbRow.setHypervSMBVMWriteMBps(SelsarioSnmpCommon.Obj2UInt32(0.0));
                        vmSmbRow.setHypervSMBVMReadMBps(SelsarioSnmpCommon.Obj2UInt32(0.0));
                        vmSmbRow.setHypervSMBVMWriteIops(SelsarioSnmpCommon.Obj2UInt32(0.0));
                        vmSmbRow.setHypervSMBVMReadIops(SelsarioSnmpCommon.Obj2UInt32(0.0));
                        vmSmbRow.setHypervSMBVMWriteLatency(SelsarioSnmpCommon.Obj2UInt32(0.0));
                        vmSmbRow.setHypervSMBVMReadLatency(SelsarioSnmpCommon.Obj2UInt32(0.0));
                   }
                }
            }
        } catch(Exception ex) {
            logger.error("updateHyperVAnalyticData Error: ", ex);
            ret = true;
        }

        // Moves the Hyper-V timestamp only after a refresh without an exception, even when the
        // result list was empty.
        if ( ret == false ) {
            lastHyperVAnalyticUpdatedTime = System.currentTimeMillis();
        }
    }
}
