/*
 * Publishes network state over SNMP as five read-only tables under one enterprise subtree: NICs,
 * link aggregates, interface groups, and the mapped and physical interfaces of each group, the
 * last two indexed by a group index plus a per-group number. The constructor builds only the table
 * structures through the MOFactory. The create, update, add and remove methods then fill the row
 * models from configuration read through SNMPAccessService, once the DAOs have been injected
 * through their setters. Each row index is looked up in, or newly allocated and stored through, a
 * DAO keyed by object name, so an object with a stored mapping comes back at the same index on
 * every rebuild, and each mapping write path calls sync with the name of its mapping table. The
 * shared gLinkGroupMap supplies the NIC group column, and NIC receive and transmit rates are
 * refreshed from the network monitor's last known values whenever a row is read after the previous
 * refresh has gone stale.
 */
package com.selsario.skywalk.snmp.agent;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.skywalk.monitoring.collectors.system.NetworkMonitorCollector;
import com.selsario.skywalk.monitoring.service.IRRDDataCollectorInterface;
import com.selsario.skywalk.network.dto.AggregatedLink;
import com.selsario.skywalk.network.dto.ArrayNetworkConfig;
import com.selsario.skywalk.network.dto.BaseLink;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.network.dto.IpmpGroup;
import com.selsario.skywalk.network.dto.NetworkConfiguration;
import com.selsario.skywalk.network.dto.PhysicalLink;
import com.selsario.skywalk.network.dto.VlanLink;
import com.selsario.skywalk.snmp.dao.JdbcSnmpInterfaceGroupMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpLinkAggregateMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpMappedInterfacesMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpNICMapDao;
import com.selsario.skywalk.snmp.dao.JdbcSnmpPhysicalInterfacesMapDao;
import com.selsario.skywalk.snmp.dto.SnmpObjectIndexMap;
import com.selsario.skywalk.snmp.dto.SnmpObjectMap;
import com.selsario.skywalk.snmp.service.SNMPAccessService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

public class SnmpNetworkTables {

    Logger logger = LoggerFactory.getLogger(SnmpNetworkTables.class);

    /**
     * Gives access to the network, auth, cluster, system-info, data-collector and ccr services
     * that the fill methods call; set once by the constructor and never replaced.
     */
    private SNMPAccessService snmpAccessService;
    /**
     * Used only while the constructor builds sub-indexes, columns, models and tables; no fill
     * method calls it afterwards.
     */
    private MOFactory moFactory;
    /**
     * Holds the array-wide configuration most recently read by addLinkAggrEntry(String),
     * createLinkAggrEntries or createInterfaceGroupEntries; each of them overwrites it before
     * reading it, so no method depends on a value left by an earlier call.
     */
    private ArrayNetworkConfig arrayNetworkConfig = null;

    /**
     * The constructor sets none of the five DAOs, so they must be injected through the
     * synchronized setters before any create, update, add or remove method runs, because each of
     * those methods calls at least one of them. Each DAO stores the name-to-index mappings of one
     * table.
     */
    private JdbcSnmpNICMapDao nicMapDao;
    private JdbcSnmpLinkAggregateMapDao linkAggregateMapDao;
    private JdbcSnmpMappedInterfacesMapDao mappedInterfacesMapDao;
    private JdbcSnmpInterfaceGroupMapDao interfaceGroupMapDao;
    private JdbcSnmpPhysicalInterfacesMapDao physicalInterfacesMapDao;

    //Link name to Group name
    private Map<String, String> gLinkGroupMap = new HashMap<>();
    //Network analytic last run time
    long lastNetworkAnalyticUpdatedTime = 0;
    /**
     * NIC OBJECTS
     */
    public static final OID oidNicEntry
            = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 5, 1, 1, 1});
    /**
     * Index column of the NIC entry, sub-identifier 1 under oidNicEntry; each NIC row has a single
     * integer index such as 3.
     */
    public static final OID oidNicIndex
            = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 5, 1, 1, 1, 1});

    // Column TC definitions for nicEntry:
    public static final int colNicName = 2;
    /**
     * The col constants are the sub-identifiers of the data columns under the entry OID and start
     * at 2 because 1 is the index column. The matching idx constants further down are zero-based
     * positions in a row's value array, so in every table here colX equals idxX + 2, e.g.
     * colNicMTU 5 and idxNicMTU 3.
     */
    public static final int colNicState = 3;
    public static final int colNicGroup = 4;
    public static final int colNicMTU = 5;
    public static final int colNicReceiveMbps = 6;
    public static final int colNicTransmitMbps = 7;

    /**
     * @return the nicEntry
     */
    public MOTable<NicEntryRow, MOColumn, MOMutableTableModel<NicEntryRow>> getNicEntry() {
        // Returns the same table object as getNicEntries.
        return nicEntry;
    }

    /**
     * @param nicEntry the nicEntry to set
     */
    public void setNicEntry(MOTable<NicEntryRow, MOColumn, MOMutableTableModel<NicEntryRow>> nicEntry) {
        // Replaces only the published table reference; nicEntryModel, which every NIC fill method
        // writes to, stays the model built by the constructor, so a table passed in here shows
        // those updates only if it uses that same model.
        this.nicEntry = nicEntry;
    }

    /*
	 * LINK AGGREGATE OBJECTS
     */
    public static final OID oidLinkAggregateEntry
            = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 5, 2, 1, 1});
    /**
     * Single integer index column of the link aggregate entry; the five data columns follow as
     * sub-identifiers 2 to 6.
     */
    public static final OID oidLinkAggregateIndex
            = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 5, 2, 1, 1, 1});

    // Column TC definitions for linkAggregateEntry:
    public static final int colLinkAggregateGroupName = 2;
    public static final int colLinkAggregatePorts = 3;
    public static final int colLinkAggregateOutboundPolicy = 4;
    public static final int colLinkAggregateMode = 5;
    public static final int colLinkAggregateMTU = 6;

    /**
     * @param linkAggregateEntry the linkAggregateEntry to set
     */
    public void setLinkAggregateEntry(
            MOTable<LinkAggregateEntryRow, MOColumn, MOMutableTableModel<LinkAggregateEntryRow>> linkAggregateEntry) {
        // As with setNicEntry, linkAggregateEntryModel is left unchanged, so addLinkAggrEntry and
        // updateLinkAggrEntries keep writing to the model built in the constructor.
        this.linkAggregateEntry = linkAggregateEntry;
    }

    /**
     * @param interfaceGroupEntry the interfaceGroupEntry to set
     */
    public void setInterfaceGroupEntry(
            MOTable<InterfaceGroupEntryRow, MOColumn, MOMutableTableModel<InterfaceGroupEntryRow>> interfaceGroupEntry) {
        // interfaceGroupEntryModel is left unchanged, so createInterfaceGroupEntries keeps
        // clearing and filling the model built in the constructor.
        this.interfaceGroupEntry = interfaceGroupEntry;
    }

    /**
     * @param mappedInterfaceEntry the mappedInterfaceEntry to set
     */
    public void setMappedInterfaceEntry(
            MOTable<MappedInterfaceEntryRow, MOColumn, MOMutableTableModel<MappedInterfaceEntryRow>> mappedInterfaceEntry) {
        // mappedInterfaceEntryModel is left unchanged by this setter, so the mapped interface fill
        // methods keep writing to the constructor's model.
        this.mappedInterfaceEntry = mappedInterfaceEntry;
    }

    /**
     * @param physicalInterfaceEntry the physicalInterfaceEntry to set
     */
    public void setPhysicalInterfaceEntry(
            MOTable<PhysicalInterfaceEntryRow, MOColumn, MOMutableTableModel<PhysicalInterfaceEntryRow>> physicalInterfaceEntry) {
        // physicalInterfaceEntryModel is left unchanged by this setter, so the physical interface
        // fill methods keep writing to the constructor's model.
        this.physicalInterfaceEntry = physicalInterfaceEntry;
    }

    /*
	 * INTERFACE GROUP OBJECTS
     */
    public static final OID oidInterfaceGroupEntry
            = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 5, 3, 1, 1});
    /**
     * This group index column also serves as the first of the two sub-indexes of the mapped and
     * physical interface tables, so their rows are indexed as group index then per-group number,
     * e.g. 5.2 for the second interface of group 5.
     */
    public static final OID oidInterfaceGroupIndex
            = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 5, 3, 1, 1, 1});

    // Column TC definitions for InterfaceGroupEntryRow:
    public static final int colInterfaceGroupName = 2;
    public static final int colInterfaceGroupVLAN = 3;
    public static final int colInterfaceGroupState = 4;


    /*
	 * MAPPED INTERFACE OBJECTS
     */
    public static final OID oidMappedInterfaceEntry
            = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 5, 3, 2, 1, 1});
    /**
     * Sits one level below the interface group subtree; its index column is the second sub-index
     * of a mapped interface row.
     */
    public static final OID oidMappedInterfaceIndex
            = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 5, 3, 2, 1, 1, 1});

    // Column TC definitions for MappedInterfaceEntryRow:
    public static final int colMappedInterfaceName = 2;
    public static final int colMappedInterfaceType = 3;
    public static final int colMappedInterfaceGroup = 4;

    /*
	 * PHYSICAL INTERFACE OBJECTS
     */
    public static final OID oidPhysicalInterfaceEntry
            = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 5, 3, 3, 1, 1});
    /**
     * Second sub-index of a physical interface row, whose first sub-index is the interface group
     * index.
     */
    public static final OID oidPhysicalInterfaceIndex
            = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 5, 3, 3, 1, 1, 1});

    // Column TC definitions for PhysicalInterfaceEntryRow:
    public static final int colPhysicalInterfaceAddress = 2;
    public static final int colPhysicalInterfaceNetmask = 3;
    public static final int colPhysicalInterfaceType = 4;
    public static final int colPhysicalInterfaceActiveOn = 5;
    public static final int colPhysicalInterfaceFailoverMode = 6;
    public static final int colPhysicalInterfaceGroup = 7;


    /**
     * Index and table objects of the four non-NIC tables, built once by the create...Table methods
     * during construction and returned by the getters; each table's row model is a separate
     * protected field kept next to that table's code.
     */
    private MOTableSubIndex[] linkAggregateEntryIndexes;
    private MOTableIndex linkAggregateEntryIndex;
    private MOTable<LinkAggregateEntryRow, MOColumn, MOMutableTableModel<LinkAggregateEntryRow>> linkAggregateEntry;

    private MOTableSubIndex[] interfaceGroupEntryIndexes;
    private MOTableIndex interfaceGroupEntryIndex;
    private MOTable<InterfaceGroupEntryRow, MOColumn, MOMutableTableModel<InterfaceGroupEntryRow>> interfaceGroupEntry;

    private MOTableSubIndex[] mappedInterfaceEntryIndexes;
    private MOTableIndex mappedInterfaceEntryIndex;
    private MOTable<MappedInterfaceEntryRow, MOColumn, MOMutableTableModel<MappedInterfaceEntryRow>> mappedInterfaceEntry;

    private MOTableSubIndex[] physicalInterfaceEntryIndexes;
    private MOTableIndex physicalInterfaceEntryIndex;
    private MOTable<PhysicalInterfaceEntryRow, MOColumn, MOMutableTableModel<PhysicalInterfaceEntryRow>> physicalInterfaceEntry;


    /**
     * Creates all network tables
     */
    public SnmpNetworkTables(SNMPAccessService snmpAccessService, MOFactory moFactory) {
        // Each step builds the index, columns, model and table of one table and uses no object
        // built by another step.
        try {
            this.snmpAccessService = snmpAccessService;
            this.moFactory = moFactory;
            // Because no step depends on another's objects, the order only decides which tables
            // are left unbuilt if one step throws.
            createNicTable();
            createLinkAggregateTable();
            createMappedInterfacesTable();
            createInterfaceGroupTable();
            createPhysicalInterfacesTable();
        } catch (Exception ex) {
            // The exception is logged and swallowed, so the constructor returns normally and every
            // table after the failing step stays null.
            logger.error("SnmpNetworkTables ctor error : ", ex);
        }
    }


    /**
     * These accessors lock the same monitor as the synchronized fill methods, so a DAO swapped in
     * here never changes in the middle of a running rebuild.
     */
    public synchronized JdbcSnmpNICMapDao getNicMapDao() {
        return nicMapDao;
    }

    public synchronized void setNicMapDao(JdbcSnmpNICMapDao nicMapDao) {
        this.nicMapDao = nicMapDao;
    }

    public synchronized JdbcSnmpLinkAggregateMapDao getLinkAggrMapDao() {
        return linkAggregateMapDao;
    }

    public synchronized void setLinkAggrMapDao(JdbcSnmpLinkAggregateMapDao linkAggrMapDao) {
        this.linkAggregateMapDao = linkAggrMapDao;
    }

    public synchronized JdbcSnmpMappedInterfacesMapDao getMappedinterfacesMapDao() {
        return mappedInterfacesMapDao;
    }

    public synchronized void setMappedinterfacesMapDao(JdbcSnmpMappedInterfacesMapDao mappedinterfacesMapDao) {
        this.mappedInterfacesMapDao = mappedinterfacesMapDao;
    }

    public synchronized JdbcSnmpInterfaceGroupMapDao getInterfaceGroupMapDao() {
        return interfaceGroupMapDao;
    }

    public synchronized void setInterfaceGroupMapDao(JdbcSnmpInterfaceGroupMapDao interfaceGroupMapDao) {
        this.interfaceGroupMapDao = interfaceGroupMapDao;
    }

    public synchronized JdbcSnmpPhysicalInterfacesMapDao getPhysicalInterfacesMapDao() {
        return physicalInterfacesMapDao;
    }

    public synchronized void setPhysicalInterfacesMapDao(JdbcSnmpPhysicalInterfacesMapDao physicalInterfacesMapDao) {
        this.physicalInterfacesMapDao = physicalInterfacesMapDao;
    }

    /**
     * Second accessor for the NIC table; returns the same object as getNicEntry.
     */
    public MOTable<NicEntryRow, MOColumn, MOMutableTableModel<NicEntryRow>> getNicEntries() {
        return nicEntry;
    }

    /**
     * Row of the NIC table holding six values in idx order: name, state, group, MTU, receive Mbps
     * and transmit Mbps. Only this row type refreshes analytic data when it is read.
     */
    public class NicEntryRow extends DefaultMOMutableRow2PC {

        public NicEntryRow(OID index, Variable[] values) {
            super(index, values);
        }

        public OctetString getNicName() {
            // The typed getters read through super.getValue, which returns the stored value
            // directly; calling the overridden getValue here would loop back into this getter
            // through the switch below.
            return (OctetString) super.getValue(idxNicName);
        }

        public void setNicName(OctetString newValue) {
            super.setValue(idxNicName, newValue);
        }

        public OctetString getNicState() {
            return (OctetString) super.getValue(idxNicState);
        }

        public void setNicState(OctetString newValue) {
            super.setValue(idxNicState, newValue);
        }

        public OctetString getNicGroup() {
            return (OctetString) super.getValue(idxNicGroup);
        }

        public void setNicGroup(OctetString newValue) {
            super.setValue(idxNicGroup, newValue);
        }

        public UnsignedInteger32 getNicMTU() {
            return (UnsignedInteger32) super.getValue(idxNicMTU);
        }

        public void setNicMTU(UnsignedInteger32 newValue) {
            super.setValue(idxNicMTU, newValue);
        }

        public UnsignedInteger32 getNicReceiveMbps() {
            return (UnsignedInteger32) super.getValue(idxNicReceiveMbps);
        }

        public void setNicReceiveMbps(UnsignedInteger32 newValue) {
            super.setValue(idxNicReceiveMbps, newValue);
        }

        public UnsignedInteger32 getNicTransmitMbps() {
            return (UnsignedInteger32) super.getValue(idxNicTransmitMbps);
        }

        public void setNicTransmitMbps(UnsignedInteger32 newValue) {
            super.setValue(idxNicTransmitMbps, newValue);
        }

        /**
         * Called for each column read. Before answering it checks how long ago the last successful
         * analytic refresh ran and, when that exceeds TOLERANCE_FOR_STALE_ANALYTIC_DATA, refreshes
         * the Mbps columns of every NIC row, not only this one.
         */
        public Variable getValue(int column) {
            long currentTime = System.currentTimeMillis();
            // With the timestamp still at its initial 0 the difference is the whole current epoch
            // time in milliseconds, so the first read after start refreshes for any smaller
            // tolerance; after a failed refresh the timestamp does not move, so each following
            // read tries again.
            if ((currentTime - lastNetworkAnalyticUpdatedTime) > SelsarioSnmpCommon.TOLERANCE_FOR_STALE_ANALYTIC_DATA) {
                updateNetworkAnalyticData();
            }
            // Each case returns the same stored value the superclass would; the switch only gives
            // typed access, and columns outside 0 to 5 fall through to the superclass.
            switch (column) {
                case idxNicName:
                    return getNicName();
                case idxNicState:
                    return getNicState();
                case idxNicGroup:
                    return getNicGroup();
                case idxNicMTU:
                    return getNicMTU();
                case idxNicReceiveMbps:
                    return getNicReceiveMbps();
                case idxNicTransmitMbps:
                    return getNicTransmitMbps();
            }
            return super.getValue(column);
        }

        /**
         * Casts the value to the column's type, so a Variable of another type throws
         * ClassCastException; other column numbers go to the superclass unchanged.
         */
        public void setValue(int column, Variable value) {
            switch (column) {
                case idxNicName:
                    setNicName((OctetString) value);
                    break;
                case idxNicState:
                    setNicState((OctetString) value);
                    break;
                case idxNicGroup:
                    setNicGroup((OctetString) value);
                    break;
                case idxNicMTU:
                    setNicMTU((UnsignedInteger32) value);
                    break;
                case idxNicReceiveMbps:
                    setNicReceiveMbps((UnsignedInteger32) value);
                    break;
                case idxNicTransmitMbps:
                    setNicTransmitMbps((UnsignedInteger32) value);
                    break;
                default:
                    super.setValue(column, value);
            }
        }

    }

    /**
     * Lets the model build NicEntryRow objects when it creates rows itself; rows added by
     * addNicEntry are constructed directly instead of through this factory.
     */
    class NicEntryRowFactory implements MOTableRowFactory<NicEntryRow> {

        public synchronized NicEntryRow createRow(OID index, Variable[] values)
                throws UnsupportedOperationException {
            NicEntryRow row = new NicEntryRow(index, values);

            return row;
        }

        /**
         * Rows hold no resources of their own, so freeing one needs no cleanup.
         */
        public synchronized void freeRow(NicEntryRow row) {
        }
    }

    /**
     * Builds the NIC table structure only; it holds no rows until createNicEntries or
     * updateNicEntries fills the model.
     */
    private void createNicTable() {
        // Index definition for NICEntryIndex:
        nicEntryIndexes = new MOTableSubIndex[]{
                moFactory.createSubIndex(oidNicIndex, SMIConstants.SYNTAX_INTEGER, 1, 1)};
        // One integer sub-index of length exactly 1, not implied-length, with a validator that
        // accepts every index, so any index text the fill methods build is taken as a row index.
        nicEntryIndex = moFactory.createIndex(nicEntryIndexes, false,
                new MOTableIndexValidator() {
                    public boolean isValidIndex(OID index) {
                        boolean isValidIndex = true;
                        // validate index here (if needed)
                        return isValidIndex;
                    }
                });
        // Array positions must follow the idx constants, because rows store their values in this
        // order and the typed getters read them by idx.
        MOColumn[] nicEntryColumns = new MOColumn[6];
        // Text columns use the SNMPv2-TC DisplayString convention, and all six columns are created
        // read-only.
        nicEntryColumns[0] = moFactory.createColumn(
                colNicName,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC", "DisplayString");
        nicEntryColumns[1] = moFactory.createColumn(
                colNicState,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC", "DisplayString");
        nicEntryColumns[2] = moFactory.createColumn(
                colNicGroup,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC", "DisplayString");
        // Numeric columns are declared Gauge32 while rows hold UnsignedInteger32 values, which
        // SNMP4J encodes with that same syntax code.
        nicEntryColumns[3] = moFactory.createColumn(
                colNicMTU,
                SMIConstants.SYNTAX_GAUGE32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        nicEntryColumns[4] = moFactory.createColumn(
                colNicReceiveMbps,
                SMIConstants.SYNTAX_GAUGE32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        nicEntryColumns[5] = moFactory.createColumn(
                colNicTransmitMbps,
                SMIConstants.SYNTAX_GAUGE32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        // create model for nicEntry and table itself:
        nicEntryModel = (MOMutableTableModel<NicEntryRow>) moFactory.createTableModel(
                oidNicEntry, nicEntryIndex, nicEntryColumns);
        // The cast above assumes the factory returns a mutable model; the row factory set here is
        // the one the model uses when it creates rows on its own.
        nicEntryModel.setRowFactory(new NicEntryRowFactory());
        // Model and table share the same entry OID, index and columns; the table is the object
        // that gets published, the model is what the fill methods write to.
        nicEntry = moFactory.createTable(
                oidNicEntry, nicEntryIndex, nicEntryColumns, nicEntryModel);
    }

    /**
     * Row of the link aggregate table with five values: group name, ports, outbound policy, mode
     * and MTU. Unlike a NIC row, reading it never triggers a refresh.
     */
    public class LinkAggregateEntryRow extends DefaultMOMutableRow2PC {

        public LinkAggregateEntryRow(OID index, Variable[] values) {
            super(index, values);
        }

        public OctetString getLinkAggregateGroupName() {
            return (OctetString) super.getValue(idxLinkAggregateGroupName);
        }

        public void setLinkAggregateGroupName(OctetString newColValue) {
            super.setValue(idxLinkAggregateGroupName, newColValue);
        }

        public OctetString getLinkAggregatePorts() {
            return (OctetString) super.getValue(idxLinkAggregatePorts);
        }

        public void setLinkAggregatePorts(OctetString newColValue) {
            super.setValue(idxLinkAggregatePorts, newColValue);
        }

        public OctetString getLinkAggregateOutboundPolicy() {
            return (OctetString) super.getValue(idxLinkAggregateOutboundPolicy);
        }

        public void setLinkAggregateOutboundPolicy(OctetString newColValue) {
            super.setValue(idxLinkAggregateOutboundPolicy, newColValue);
        }

        public OctetString getLinkAggregateMode() {
            return (OctetString) super.getValue(idxLinkAggregateMode);
        }

        public void setLinkAggregateMode(OctetString newColValue) {
            super.setValue(idxLinkAggregateMode, newColValue);
        }

        public UnsignedInteger32 getLinkAggregateMTU() {
            return (UnsignedInteger32) super.getValue(idxLinkAggregateMTU);
        }

        public void setLinkAggregateMTU(UnsignedInteger32 newColValue) {
            super.setValue(idxLinkAggregateMTU, newColValue);
        }

        /**
         * Plain typed dispatch over the five columns; any other column goes to the superclass.
         */
        public Variable getValue(int column) {
            switch (column) {
                case idxLinkAggregateGroupName:
                    return getLinkAggregateGroupName();
                case idxLinkAggregatePorts:
                    return getLinkAggregatePorts();
                case idxLinkAggregateOutboundPolicy:
                    return getLinkAggregateOutboundPolicy();
                case idxLinkAggregateMode:
                    return getLinkAggregateMode();
                case idxLinkAggregateMTU:
                    return getLinkAggregateMTU();
            }
            return super.getValue(column);
        }

        /**
         * Casts by column as NicEntryRow.setValue does, so a value of the wrong type throws
         * ClassCastException.
         */
        public void setValue(int column, Variable value) {
            switch (column) {
                case idxLinkAggregateGroupName:
                    setLinkAggregateGroupName((OctetString) value);
                    break;
                case idxLinkAggregatePorts:
                    setLinkAggregatePorts((OctetString) value);
                    break;
                case idxLinkAggregateOutboundPolicy:
                    setLinkAggregateOutboundPolicy((OctetString) value);
                    break;
                case idxLinkAggregateMode:
                    setLinkAggregateMode((OctetString) value);
                    break;
                case idxLinkAggregateMTU:
                    setLinkAggregateMTU((UnsignedInteger32) value);
                    break;
                default:
                    super.setValue(column, value);
            }
        }
    }

    /**
     * Row factory for the link aggregate model; freeRow keeps no state, as for NICs.
     */
    class LinkAggregateEntryRowFactory implements MOTableRowFactory<LinkAggregateEntryRow> {

        public synchronized LinkAggregateEntryRow createRow(OID index, Variable[] values)
                throws UnsupportedOperationException {
            LinkAggregateEntryRow row = new LinkAggregateEntryRow(index, values);

            return row;
        }

        public synchronized void freeRow(LinkAggregateEntryRow row) {
        }
    }

    /**
     * Row of the interface group table: group name, VLAN text and state.
     */
    public class InterfaceGroupEntryRow extends DefaultMOMutableRow2PC {

        public InterfaceGroupEntryRow(OID index, Variable[] values) {
            super(index, values);
        }

        public OctetString getInterfaceGroupName() {
            return (OctetString) super.getValue(idxInterfaceGroupName);
        }

        public void setInterfaceGroupName(OctetString newColValue) {
            super.setValue(idxInterfaceGroupName, newColValue);
        }

        public OctetString getInterfaceGroupVLAN() {
            return (OctetString) super.getValue(idxInterfaceGroupVLAN);
        }

        public void setInterfaceGroupVLAN(OctetString newColValue) {
            super.setValue(idxInterfaceGroupVLAN, newColValue);
        }

        public OctetString getInterfaceGroupState() {
            return (OctetString) super.getValue(idxInterfaceGroupState);
        }

        public void setInterfaceGroupState(OctetString newColValue) {
            super.setValue(idxInterfaceGroupState, newColValue);
        }

        public Variable getValue(int column) {
            switch (column) {
                case idxInterfaceGroupName:
                    return getInterfaceGroupName();
                case idxInterfaceGroupVLAN:
                    return getInterfaceGroupVLAN();
                case idxInterfaceGroupState:
                    return getInterfaceGroupState();
            }
            return super.getValue(column);
        }

        public void setValue(int column, Variable value) {
            switch (column) {
                case idxInterfaceGroupName:
                    setInterfaceGroupName((OctetString) value);
                    break;
                case idxInterfaceGroupVLAN:
                    setInterfaceGroupVLAN((OctetString) value);
                    break;
                case idxInterfaceGroupState:
                    setInterfaceGroupState((OctetString) value);
                    break;
                default:
                    super.setValue(column, value);
            }
        }
    }

    /**
     * Row factory for the interface group model; nothing is released when a row is freed.
     */
    class InterfaceGroupEntryRowFactory implements MOTableRowFactory<InterfaceGroupEntryRow> {

        public synchronized InterfaceGroupEntryRow createRow(OID index, Variable[] values)
                throws UnsupportedOperationException {
            InterfaceGroupEntryRow row = new InterfaceGroupEntryRow(index, values);

            return row;
        }

        public synchronized void freeRow(InterfaceGroupEntryRow row) {
        }
    }

    /**
     * Row of the mapped interface table: link name, link class and owning group name, stored at an
     * index of the form groupIndex.n.
     */
    public class MappedInterfaceEntryRow extends DefaultMOMutableRow2PC {

        public MappedInterfaceEntryRow(OID index, Variable[] values) {
            super(index, values);
        }

        public OctetString getMappedInterfaceName() {
            return (OctetString) super.getValue(idxMappedInterfaceName);
        }

        public void setMappedInterfaceName(OctetString newColValue) {
            super.setValue(idxMappedInterfaceName, newColValue);
        }

        public OctetString getMappedInterfaceType() {
            return (OctetString) super.getValue(idxMappedInterfaceType);
        }

        public void setMappedInterfaceType(OctetString newColValue) {
            super.setValue(idxMappedInterfaceType, newColValue);
        }

        public OctetString getMappedInterfaceGroup() {
            return (OctetString) super.getValue(idxMappedInterfaceGroup);
        }

        public void setMappedInterfaceGroup(OctetString newColValue) {
            super.setValue(idxMappedInterfaceGroup, newColValue);
        }

        public Variable getValue(int column) {
            switch (column) {
                case idxMappedInterfaceName:
                    return getMappedInterfaceName();
                case idxMappedInterfaceType:
                    return getMappedInterfaceType();
                case idxMappedInterfaceGroup:
                    return getMappedInterfaceGroup();
            }
            return super.getValue(column);
        }

        public void setValue(int column, Variable value) {
            switch (column) {
                case idxMappedInterfaceName:
                    setMappedInterfaceName((OctetString) value);
                    break;
                case idxMappedInterfaceType:
                    setMappedInterfaceType((OctetString) value);
                    break;
                case idxMappedInterfaceGroup:
                    setMappedInterfaceGroup((OctetString) value);
                    break;
                default:
                    super.setValue(column, value);
            }
        }
    }

    /**
     * Row factory for the mapped interface model; freeRow does nothing.
     */
    class MappedInterfaceEntryRowFactory implements MOTableRowFactory<MappedInterfaceEntryRow> {

        public synchronized MappedInterfaceEntryRow createRow(OID index, Variable[] values)
                throws UnsupportedOperationException {
            MappedInterfaceEntryRow row = new MappedInterfaceEntryRow(index, values);

            return row;
        }

        public synchronized void freeRow(MappedInterfaceEntryRow row) {
        }
    }

    /**
     * Row of the physical interface table: IP address, netmask, Fixed or Floating type, the node
     * it is active on, failover text and group name, stored at an index of the form groupIndex.n.
     */
    public class PhysicalInterfaceEntryRow extends DefaultMOMutableRow2PC {

        public PhysicalInterfaceEntryRow(OID index, Variable[] values) {
            super(index, values);
        }

        public OctetString getPhysicalInterfaceAddress() {
            return (OctetString) super.getValue(idxPhysicalInterfaceAddress);
        }

        public void setPhysicalInterfaceAddress(OctetString newColValue) {
            super.setValue(idxPhysicalInterfaceAddress, newColValue);
        }

        public OctetString getPhysicalInterfaceNetmask() {
            return (OctetString) super.getValue(idxPhysicalInterfaceNetmask);
        }

        public void setPhysicalInterfaceNetmask(OctetString newColValue) {
            super.setValue(idxPhysicalInterfaceNetmask, newColValue);
        }

        public OctetString getPhysicalInterfaceType() {
            return (OctetString) super.getValue(idxPhysicalInterfaceType);
        }

        public void setPhysicalInterfaceType(OctetString newColValue) {
            super.setValue(idxPhysicalInterfaceType, newColValue);
        }

        public OctetString getPhysicalInterfaceActiveOn() {
            return (OctetString) super.getValue(idxPhysicalInterfaceActiveOn);
        }

        public void setPhysicalInterfaceActiveOn(OctetString newColValue) {
            super.setValue(idxPhysicalInterfaceActiveOn, newColValue);
        }

        public OctetString getPhysicalInterfaceFailoverMode() {
            return (OctetString) super.getValue(idxPhysicalInterfaceFailoverMode);
        }

        public void setPhysicalInterfaceFailoverMode(OctetString newColValue) {
            super.setValue(idxPhysicalInterfaceFailoverMode, newColValue);
        }

        public OctetString getPhysicalInterfaceGroup() {
            return (OctetString) super.getValue(idxPhysicalInterfaceGroup);
        }

        public void setPhysicalInterfaceGroup(OctetString newColValue) {
            super.setValue(idxPhysicalInterfaceGroup, newColValue);
        }

        public Variable getValue(int column) {
            switch (column) {
                case idxPhysicalInterfaceAddress:
                    return getPhysicalInterfaceAddress();
                case idxPhysicalInterfaceNetmask:
                    return getPhysicalInterfaceNetmask();
                case idxPhysicalInterfaceType:
                    return getPhysicalInterfaceType();
                case idxPhysicalInterfaceActiveOn:
                    return getPhysicalInterfaceActiveOn();
                case idxPhysicalInterfaceFailoverMode:
                    return getPhysicalInterfaceFailoverMode();
                case idxPhysicalInterfaceGroup:
                    return getPhysicalInterfaceGroup();
            }
            return super.getValue(column);
        }

        public void setValue(int column, Variable value) {
            switch (column) {
                case idxPhysicalInterfaceAddress:
                    setPhysicalInterfaceAddress((OctetString) value);
                    break;
                case idxPhysicalInterfaceNetmask:
                    setPhysicalInterfaceNetmask((OctetString) value);
                    break;
                case idxPhysicalInterfaceType:
                    setPhysicalInterfaceType((OctetString) value);
                    break;
                case idxPhysicalInterfaceActiveOn:
                    setPhysicalInterfaceActiveOn((OctetString) value);
                    break;
                case idxPhysicalInterfaceFailoverMode:
                    setPhysicalInterfaceFailoverMode((OctetString) value);
                    break;
                case idxPhysicalInterfaceGroup:
                    setPhysicalInterfaceGroup((OctetString) value);
                    break;
                default:
                    super.setValue(column, value);
            }
        }
    }

    /**
     * Row factory for the physical interface model; freeRow does nothing.
     */
    class PhysicalInterfaceEntryRowFactory implements MOTableRowFactory<PhysicalInterfaceEntryRow> {

        public synchronized PhysicalInterfaceEntryRow createRow(OID index, Variable[] values)
                throws UnsupportedOperationException {
            PhysicalInterfaceEntryRow row = new PhysicalInterfaceEntryRow(index, values);

            return row;
        }

        public synchronized void freeRow(PhysicalInterfaceEntryRow row) {
        }
    }

    //////////////////////////////////////////////////////////////////////
    ////////////////////////// NIC CODE STARTS //////////////////////////////
    ////////////////////////////////////////////////////////////////////

    // Column index definitions for nicEntry:
    public static final int idxNicName = 0;
    /**
     * Zero-based positions in a NIC row's value array; addNicEntry builds its array in exactly
     * this order, and the row switches dispatch on these values.
     */
    public static final int idxNicState = 1;
    public static final int idxNicGroup = 2;
    public static final int idxNicMTU = 3;
    public static final int idxNicReceiveMbps = 4;
    public static final int idxNicTransmitMbps = 5;

    /**
     * Built by createNicTable and kept for the table's lifetime.
     */
    private MOTableSubIndex[] nicEntryIndexes;
    private MOTableIndex nicEntryIndex;
    /**
     * Every NIC fill method reads and writes rows through this model, and
     * updateNetworkAnalyticData walks all of its rows.
     */
    protected MOMutableTableModel<NicEntryRow> nicEntryModel;
    private MOTable<NicEntryRow, MOColumn, MOMutableTableModel<NicEntryRow>> nicEntry;

    /**
     * Rebuilds gLinkGroupMap from a fresh simple network configuration and returns that
     * configuration, so callers read links from the same snapshot the map was built from. Every
     * member link of each IPMP and virtual IPMP group is mapped to the group name: an aggregated
     * link maps each of its physical links, a VLAN link maps its parent link, and any other link
     * maps itself. All callers here are synchronized, and the map is cleared first so no entry
     * from an earlier configuration survives.
     */
    private NetworkConfiguration updateLinkGroupMap() {
        // Receives the value put returned for the current key, which is null when the key had no
        // entry yet.
        String previousGroups = "";

        // Reads the simple configuration, not the per-controller array configuration that the link
        // aggregate and interface group methods use.
        NetworkConfiguration networkConfig = snmpAccessService.networkService.getSimpleNetworkConfiguration();

        //Old map entries are not valid anymore
        gLinkGroupMap.clear();

        // The virtual IPMP groups are appended to the list the configuration returned, so both
        // kinds of group are walked by the one loop below.
        List<IpmpGroup> ipmpGroups = networkConfig.getIpmpGroupList();
        //Add VIPMP groups
        ipmpGroups.addAll(networkConfig.getVirtualIpmpGroupList());

        for (IpmpGroup ipmpGroup : ipmpGroups) {
            for (BaseLink link : ipmpGroup.getIpmpLinks()) {
                // An aggregated link is not mapped under its own name; its member physical links
                // are, which is what lets NIC rows, built from physical links, find their group.
                if (link instanceof AggregatedLink) {
                    AggregatedLink aggrLink = (AggregatedLink) link;
                    for (PhysicalLink phyLink : aggrLink.getPhysicalLinks()) {
                        //Latest entry will override.
                        previousGroups = gLinkGroupMap.put(phyLink.getLinkName(), ipmpGroup.getLinkName());
                        // put has already stored only this group's name; when the old value was
                        // non-blank and did not contain this name as a whole word, the old value
                        // plus this name is stored instead. Example: net0 in ipmp0 and then ipmp1
                        // first holds ipmp0, put then returns ipmp0, which lacks ipmp1, so the
                        // entry becomes ipmp0, ipmp1.
                        if ((!StringUtil.isWhite(previousGroups)) && (!previousGroups.matches(".*\\b" + ipmpGroup.getLinkName() + "\\b.*"))) {
                            gLinkGroupMap.put(phyLink.getLinkName(), previousGroups + ", " + ipmpGroup.getLinkName());
                        }
                    }
                } else if (link instanceof VlanLink) {
                    VlanLink vLink = (VlanLink) link;
                    // A VLAN link is mapped under its parent link's name, with the same merge of
                    // group names as for aggregated members.
                    previousGroups = gLinkGroupMap.put(vLink.getVlanParentLink().getLinkName(), ipmpGroup.getLinkName());
                    if ((!StringUtil.isWhite(previousGroups)) && (!previousGroups.matches(".*\\b" + ipmpGroup.getLinkName() + "\\b.*"))) {
                        gLinkGroupMap.put(vLink.getVlanParentLink().getLinkName(), previousGroups + ", " + ipmpGroup.getLinkName());
                    }
                } else {
                    // Any other link, such as a plain physical link, is mapped under its own name
                    // with the same merge.
                    previousGroups = gLinkGroupMap.put(link.getLinkName(), ipmpGroup.getLinkName());
                    if ((!StringUtil.isWhite(previousGroups)) && (!previousGroups.matches(".*\\b" + ipmpGroup.getLinkName() + "\\b.*"))) {
                        gLinkGroupMap.put(link.getLinkName(), previousGroups + ", " + ipmpGroup.getLinkName());
                    }
                }
            }
        }
        // Callers reuse this object so their link lists match the map just built.
        return networkConfig;
    }

    //Update state values.
    public synchronized void updateNicEntries() {
        // Refreshes state, group and MTU of NIC rows already in the model from a fresh snapshot
        // and adds rows for physical links that have none; no row is ever removed here.
        int idx = -1;
        String index = "";
        String groupName = "";

        NetworkConfiguration networkConfig = updateLinkGroupMap();
        List<PhysicalLink> phyLinks = networkConfig.getPhysicalLinkList();

        for (PhysicalLink link : phyLinks) {
            // NIC mappings are keyed by the link's device name, while gLinkGroupMap is keyed by
            // its link name; -1 is treated as no stored mapping.
            idx = nicMapDao.findIndexByObjectName(link.getDeviceName());
            index = Integer.toString(idx);

            // gLinkGroupMap is keyed by link name and is looked up here by link name. A link in no
            // group gets a blank group column.
            if (gLinkGroupMap.containsKey(link.getLinkName())) {
                groupName = gLinkGroupMap.get(link.getLinkName());
            } else {
                groupName = "";
            }

            // With no mapping the index text is -1; when no row exists at the looked-up index, the
            // link is added below with a newly allocated index.
            NicEntryRow row = nicEntryModel.getRow(new OID(index));

            //update link values
            if (null != row) {
                // Only state, group and MTU change here; the name keeps the value it was created
                // with and the Mbps columns are left to updateNetworkAnalyticData.
                row.setNicState(new OctetString(link.getLinkState()));
                row.setNicGroup(new OctetString(groupName));
                row.setNicMTU(new UnsignedInteger32(link.getLinkMTU()));
            } else {
                // An empty oid tells addNicEntry to allocate and store a new index for this
                // device.
                addNicEntry(link, groupName, "");
            }
        }
    }

    //Add NIC Entry
    private synchronized void addNicEntry(PhysicalLink link, String groupName, String oid) {

        // Appends one NIC row. With a blank oid it asks the DAO for a new index for the device
        // name and stores that mapping; with a given oid the index is reused and the database is
        // not touched. A null link is logged and nothing is added.
        if (null == link) {
            logger.error("could not add NIC: null value detected");
            return;
        }

        logger.debug("addNicEntry: enter");
        String oidIndex = oid;

        // Values in idx order; both Mbps columns start at 0 and receive real figures on the next
        // analytic refresh.
        Variable[] rowValues = {
                new OctetString(link.getDeviceName()),
                new OctetString(link.getLinkState()),
                new OctetString(groupName),
                new UnsignedInteger32(link.getLinkMTU()),
                new UnsignedInteger32(0),
                new UnsignedInteger32(0)
        };

        //New entry added
        if (StringUtil.isWhite(oid)) {
            // The new index is allocated per device name and becomes the single sub-index of the
            // row OID.
            int index = nicMapDao.findNextIndex(link.getDeviceName());
            oidIndex = Integer.toString(index);
            logger.debug("index for NIC: {}", oidIndex);

            SnmpObjectMap objMap = new SnmpObjectMap(link.getDeviceName(), index);
            try {
                // A failure to store the mapping is only logged; the row is still added below with
                // the new index.
                nicMapDao.insert(objMap);
                snmpAccessService.ccrService.sync("snmp_nic_map");
            } catch (Exception ex) {
                logger.error("failed to add NIC entry to db", ex);
            }
        }

        // The row is added directly with the chosen index OID rather than through the row factory.
        nicEntryModel.addRow(new NicEntryRow(new OID(oidIndex), rowValues));

        logger.debug("addNicEntry: exit");
    }

    /**
     * Builds NIC rows for every physical link in a fresh snapshot, then deletes stored mappings
     * that no current link claimed. Links with a stored mapping are added at their stored index
     * and the rest get new ones; the model is not cleared first. Any exception ends the pass and
     * is only logged.
     */
    public synchronized void createNicEntries() {
        try {

            // Called before the service and DAO work that follows, as at the start of the other
            // create methods.
            snmpAccessService.authService.grantSystemRole();

            String groupName = "";
            int index = -1;

            // Starts as every stored mapping; each matched link removes its own entry, so whatever
            // is left afterwards belongs to devices that are no longer listed.
            List<SnmpObjectMap> nicObjMap = nicMapDao.loadAll();
            NetworkConfiguration networkConfig = updateLinkGroupMap();
            List<PhysicalLink> phyLinks = networkConfig.getPhysicalLinkList();

            for (PhysicalLink link : phyLinks) {
                index = nicMapDao.findIndexByObjectName(link.getDeviceName());
                if (gLinkGroupMap.containsKey(link.getLinkName())) {
                    groupName = gLinkGroupMap.get(link.getLinkName());
                } else {
                    groupName = "";
                }
                
                if (-1 != index) {
                    // List.remove finds the entry through SnmpObjectMap.equals with this name and
                    // index.
                    nicObjMap.remove(new SnmpObjectMap(link.getDeviceName(), index));
                    addNicEntry(link, groupName, String.valueOf(index));
                } else {
                    addNicEntry(link, groupName, "");
                }
            }

            // Leftover mappings are deleted one by one and sync is called once after the loop, and
            // only when something was deleted.
            if (0 != nicObjMap.size()) {
                for (SnmpObjectMap objMap : nicObjMap) {
                    nicMapDao.deleteByIndex(objMap.getObjectIndex());
                }
                snmpAccessService.ccrService.sync("snmp_nic_map");
            }

        } catch (Exception ex) {
            // Links after the failing one get no row in this pass, and leftover mappings are not
            // deleted.
            logger.error("Failed to create NIC entry", ex);
        }
    }

    /**
     * Update analytic data based on the last known data collected in analytic engine
     */
    public synchronized void updateNetworkAnalyticData() {
        // Set to 1 when any step throws; the timestamp below advances only after a pass that
        // completed without an exception.
        int result = 0;
        try {
            // Takes the collector registered under this name and reads its last known values, one
            // Double per analytics key.
            IRRDDataCollectorInterface collector = snmpAccessService.dataCollectorMgr.getRRDCollectorInstance("zebi-network-monitor");
            HashMap<AnalyticsKey, Double> lastKnownData = collector.getLastKnownValues();

            // Every NIC row in the model is visited, whatever its index.
            Iterator<NicEntryRow> nicRows = nicEntryModel.iterator();
            // Every row in the model is updated, so a read of any one NIC column refreshes all
            // NICs at once.
            while (nicRows.hasNext()) {
                NicEntryRow nicRow = nicRows.next();
                //.../I/m1/Receive_Mbps
                String key = NetworkMonitorCollector.CONTROLLER_NAME + "/" + "I" + "/" + nicRow.getNicName() + "/" + "Receive_Mbps";

                // The key joins the collector's controller name, the letter I, the NIC name text
                // and the metric name, e.g. controller/I/net0/Receive_Mbps for a NIC named net0.
                Double data = lastKnownData.get(new AnalyticsKey(key));
                if (data != null) {
                    // intValue drops the fraction, so 12.9 is published as 12; a missing key
                    // publishes 0 rather than keeping the previous figure.
                    nicRow.setNicReceiveMbps(new UnsignedInteger32(data.intValue()));
                } else {
                    nicRow.setNicReceiveMbps(new UnsignedInteger32(0));
                }

                //.../I/m1/Transmit_Mbps
                key = NetworkMonitorCollector.CONTROLLER_NAME + "/" + "I" + "/" + nicRow.getNicName() + "/" + "Transmit_Mbps";

                // Same lookup with the Transmit_Mbps metric, again truncated to a whole number and
                // 0 when absent.
                data = lastKnownData.get(new AnalyticsKey(key));
                if (data != null) {
                    nicRow.setNicTransmitMbps(new UnsignedInteger32(data.intValue()));
                } else {
                    nicRow.setNicTransmitMbps(new UnsignedInteger32(0));
                }
            }

        } catch (Exception ex) {
            logger.error("updateNetworkAnalyticData Error: ", ex);
            // Marks the pass as failed so the timestamp stays where it was.
            result = 1;
        }
        //update last network analytic data run time
        if (result == 0) {
            // Only a pass with no exception moves the timestamp, so NicEntryRow.getValue keeps
            // retrying after a failure.
            lastNetworkAnalyticUpdatedTime = System.currentTimeMillis();
        }
    }

    //////////////////////////////////////////////////////////////////////
    ////////////////////////// NIC CODE ENDS ////////////////////////
    ////////////////////////////////////////////////////////////////////


    //////////////////////////////////////////////////////////////////////////////////
    ////////////////////////// LINK AGGREGATION CODE STARTS /////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
    // Column index definitions for linkAggregateEntry:
    public static final int idxLinkAggregateGroupName = 0;
    /**
     * Positions in a link aggregate row's value array; addLinkAggrEntry builds its array in this
     * order.
     */
    public static final int idxLinkAggregatePorts = 1;
    public static final int idxLinkAggregateOutboundPolicy = 2;
    public static final int idxLinkAggregateMode = 3;
    public static final int idxLinkAggregateMTU = 4;

    /**
     * Model written by every link aggregate fill method and published through linkAggregateEntry.
     */
    protected MOMutableTableModel<LinkAggregateEntryRow> linkAggregateEntryModel;

    public MOTable<LinkAggregateEntryRow, MOColumn, MOMutableTableModel<LinkAggregateEntryRow>>
    getLinkAggregateEntry() {
        return linkAggregateEntry;
    }

    /**
     * Same layout as createNicTable: one integer sub-index with an accept-all validator, five
     * read-only columns with MTU as Gauge32, and a row factory set on the model.
     */
    private void createLinkAggregateTable() {
        // Index definition for linkAggregateEntryIndexes:
        linkAggregateEntryIndexes = new MOTableSubIndex[]{
                moFactory.createSubIndex(oidLinkAggregateIndex, SMIConstants.SYNTAX_INTEGER, 1, 1)};
        linkAggregateEntryIndex = moFactory.createIndex(linkAggregateEntryIndexes, false,
                new MOTableIndexValidator() {
                    public boolean isValidIndex(OID index) {
                        boolean isValidIndex = true;
                        // validate index here (if needed)
                        return isValidIndex;
                    }
                });
        MOColumn[] linkAggregateEntryColumns = new MOColumn[5];
        linkAggregateEntryColumns[0] = moFactory.createColumn(
                colLinkAggregateGroupName,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC", "DisplayString");
        linkAggregateEntryColumns[1] = moFactory.createColumn(
                colLinkAggregatePorts,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC", "DisplayString");
        linkAggregateEntryColumns[2] = moFactory.createColumn(
                colLinkAggregateOutboundPolicy,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC", "DisplayString");
        linkAggregateEntryColumns[3] = moFactory.createColumn(
                colLinkAggregateMode,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC", "DisplayString");
        linkAggregateEntryColumns[4] = moFactory.createColumn(
                colLinkAggregateMTU,
                SMIConstants.SYNTAX_GAUGE32,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));

        // create model for linkAggregateEntry and table itself:
        linkAggregateEntryModel = (MOMutableTableModel<LinkAggregateEntryRow>)
                moFactory.createTableModel(oidLinkAggregateEntry, linkAggregateEntryIndex,
                        linkAggregateEntryColumns);
        linkAggregateEntryModel.setRowFactory(new LinkAggregateEntryRowFactory());
        linkAggregateEntry = moFactory.createTable(
                oidLinkAggregateEntry, linkAggregateEntryIndex, linkAggregateEntryColumns,
                linkAggregateEntryModel);
    }

    /**
     * Removes one link aggregate row by name. With a stored mapping the row at that index is
     * removed and the mapping deleted and synced; without one, the first row whose group name text
     * equals the name is removed and the database is left alone. A blank name is logged and
     * ignored.
     */
    public synchronized void removeLinkAggrEntry(String linkAggrName) {

        if (StringUtil.isWhite(linkAggrName)) {
            logger.error("Empty link aggregate name not allowed");
            return;
        }
        int index = linkAggregateMapDao.findIndexByObjectName(linkAggrName);

        if (-1 == index) {
            Iterator<LinkAggregateEntryRow> itr = linkAggregateEntryModel.iterator();
            while (itr.hasNext()) {
                LinkAggregateEntryRow linkAggrRow = itr.next();
                // The match is exact and case-sensitive, unlike the case-insensitive lookup in
                // addLinkAggrEntry(String), and only the first matching row is removed.
                if (linkAggrName.equals(linkAggrRow.getLinkAggregateGroupName().toString())) {
                    itr.remove();
                    break;
                }
            }
        } else {
            // containsRow guards the removal, so a mapping whose row is already gone is still
            // deleted below.
            if (linkAggregateEntryModel.containsRow(new OID(String.valueOf(index)))) {
                linkAggregateEntryModel.removeRow(new OID(String.valueOf(index)));
            }

            // The mapping is deleted by index, and sync follows for the link aggregate mapping
            // table.
            linkAggregateMapDao.deleteByIndex(index);
            snmpAccessService.ccrService.sync("snmp_link_aggregate_map");
        }
    }

    //Update state values.
    public synchronized void updateLinkAggrEntries() {
        // Updates existing link aggregate rows in place from a fresh simple snapshot and adds rows
        // for aggregates that have none; rows are never removed here.
        logger.debug("updateLinkAggrEntries: enter");

        int idx = -1;
        String index = "";

        // Called for the snapshot it returns, but it also rebuilds gLinkGroupMap as a side effect.
        NetworkConfiguration networkConfig = updateLinkGroupMap();
        List<AggregatedLink> aggrs = networkConfig.getAggregatedLinkList();

        // A null list means there are no aggregates to process, not an error.
        if (null != aggrs) {
            for (AggregatedLink link : aggrs) {
                idx = linkAggregateMapDao.findIndexByObjectName(link.getLinkName());
                index = Integer.toString(idx);

                LinkAggregateEntryRow row = linkAggregateEntryModel.getRow(new OID(index));
                //update link values
                if (null != row) {
                    // The group name column is not rewritten; a row keeps the name it was created
                    // with.
                    row.setLinkAggregatePorts(new OctetString(link.getLinkOver()));
                    row.setLinkAggregateOutboundPolicy(new OctetString(link.getAggrPolicy()));
                    row.setLinkAggregateMode(new OctetString(link.getAggrLacpActivity()));
                    row.setLinkAggregateMTU(new UnsignedInteger32(link.getLinkMTU()));
                } else {
                    // An empty oid makes addLinkAggrEntry allocate and store a new index for this
                    // aggregate.
                    addLinkAggrEntry(link, "");
                }
            }
        }
        logger.debug("updateLinkAggrEntries: exit");
    }

    //Add Link Aggregate Entry
    private synchronized void addLinkAggrEntry(AggregatedLink link, String oid) {

        // Appends one link aggregate row, reusing a given index or, when oid is blank, allocating
        // one for the link name and storing the mapping, as addNicEntry does for NICs. A null link
        // is logged and nothing is added.
        if (null == link) {
            logger.error("could not add Link Aggr: null value detected");
            return;
        }

        logger.debug("addLinkAggrEntry: enter");
        String oidIndex = oid;

        // Values in idx order: name, the links it runs over, policy, LACP activity and MTU.
        Variable[] rowValues = {
                new OctetString(link.getLinkName()),
                new OctetString(link.getLinkOver()),
                new OctetString(link.getAggrPolicy()),
                new OctetString(link.getAggrLacpActivity()),
                new UnsignedInteger32(link.getLinkMTU())
        };

        //New entry added
        if (StringUtil.isWhite(oid)) {
            // The index is allocated per aggregate link name; a storage failure below is only
            // logged.
            int index = linkAggregateMapDao.findNextIndex(link.getLinkName());
            oidIndex = Integer.toString(index);
            logger.debug("index for Link Aggr: {}", oidIndex);

            SnmpObjectMap objMap = new SnmpObjectMap(link.getLinkName(), index);
            try {
                linkAggregateMapDao.insert(objMap);
                snmpAccessService.ccrService.sync("snmp_link_aggregate_map");
            } catch (Exception ex) {
                logger.error("failed to add Link Aggr entry to db", ex);
            }
        }

        // The row is added at the chosen index whether or not the mapping was stored.
        linkAggregateEntryModel.addRow(new LinkAggregateEntryRow(new OID(oidIndex), rowValues));
        logger.debug("addLinkAggrEntry: exit");
    }

    /**
     * Adds the row for one aggregate named by the caller, looked up in controller A's
     * configuration. A blank name is logged and ignored, an aggregate that is not found adds
     * nothing, and any exception is logged.
     */
    public synchronized void addLinkAggrEntry(String linkAggrName) {

        if (StringUtil.isWhite(linkAggrName)) {
            logger.error("Empty link aggregate name not allowed");
            return;
        }

        try {
            int index = -1;
            index = linkAggregateMapDao.findIndexByObjectName(linkAggrName);
            arrayNetworkConfig = snmpAccessService.networkService.getArrayNetworkConfig();
            // Only controller A's aggregated links are searched; controller B's configuration is
            // not read here.
            List<AggregatedLink> aggrs = arrayNetworkConfig.getNetworkConfigA().getAggregatedLinkList();

            if (null == aggrs) {
                logger.error("Link Aggr entry not added, could not find the link aggr: {}", linkAggrName);
                return;
            }

            for (AggregatedLink link : aggrs) {
                // Names match ignoring case and the loop stops at the first match; the stored
                // index used was looked up with the caller's spelling of the name.
                if (linkAggrName.equalsIgnoreCase(link.getLinkName())) {
                    if (-1 == index) {
                        addLinkAggrEntry(link, "");
                    } else {
                        addLinkAggrEntry(link, String.valueOf(index));
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            logger.error("Failed to create link aggregate entry :", ex);
        }
    }

    /**
     * Builds rows for controller A's aggregates, reusing stored indexes, then deletes stored
     * mappings that no current aggregate claimed; the model is not cleared first and any exception
     * is only logged.
     */
    public synchronized void createLinkAggrEntries() {
        try {

            snmpAccessService.authService.grantSystemRole();

            int index = -1;
            arrayNetworkConfig = snmpAccessService.networkService.getArrayNetworkConfig();
            // A null list skips both the adding of rows and the cleanup of stored mappings.
            List<AggregatedLink> aggrs = arrayNetworkConfig.getNetworkConfigA().getAggregatedLinkList();
            if (null != aggrs) {

                // Starts as every stored mapping; the entries matched below are removed, leaving
                // only stale ones.
                List<SnmpObjectMap> linkAggrObjMap = linkAggregateMapDao.loadAll();

                for (AggregatedLink link : aggrs) {
                    index = linkAggregateMapDao.findIndexByObjectName(link.getLinkName());
                    if (-1 != index) {
                        // The matched mapping leaves the leftover list and the aggregate is added
                        // at its stored index.
                        linkAggrObjMap.remove(new SnmpObjectMap(link.getLinkName(), index));
                        addLinkAggrEntry(link, String.valueOf(index));
                    } else {
                        addLinkAggrEntry(link, "");
                    }
                }

                // Stale mappings are deleted one by one, with a single sync afterwards only when
                // there were any.
                if (0 != linkAggrObjMap.size()) {
                    for (SnmpObjectMap objMap : linkAggrObjMap) {
                        linkAggregateMapDao.deleteByIndex(objMap.getObjectIndex());
                    }
                    snmpAccessService.ccrService.sync("snmp_link_aggregate_map");
                }
            }

        } catch (Exception ex) {
            logger.error("Failed to create link aggregate entry :", ex);
        }
    }

    //////////////////////////////////////////////////////////////////////
    ////////// LINK AGGREGATION CODE ENDS ///////////////////////
    ////////////////////////////////////////////////////////////////////


    //////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////// INTERFACE GROUP CODE STARTS /////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////
    // Column index definitions for interfaceGroupEntry:
    public static final int idxInterfaceGroupName = 0;
    /**
     * Positions in an interface group row's value array: name, VLAN, state.
     */
    public static final int idxInterfaceGroupVLAN = 1;
    public static final int idxInterfaceGroupState = 2;

    /**
     * Cleared and refilled on each createInterfaceGroupEntries pass; each row's index is also the
     * first sub-index of that group's physical and mapped rows.
     */
    protected MOMutableTableModel<InterfaceGroupEntryRow> interfaceGroupEntryModel;

    public MOTable<InterfaceGroupEntryRow, MOColumn, MOMutableTableModel<InterfaceGroupEntryRow>>
    getInterfaceGroupEntry() {
        return interfaceGroupEntry;
    }

    /**
     * Same layout as the other single-index tables, with three read-only DisplayString columns.
     */
    private void createInterfaceGroupTable() {
        // Index definition for interfaceGroupEntryIndexes:
        interfaceGroupEntryIndexes = new MOTableSubIndex[]{
                moFactory.createSubIndex(oidInterfaceGroupIndex, SMIConstants.SYNTAX_INTEGER, 1, 1)};
        interfaceGroupEntryIndex = moFactory.createIndex(interfaceGroupEntryIndexes, false,
                new MOTableIndexValidator() {
                    public boolean isValidIndex(OID index) {
                        boolean isValidIndex = true;
                        // validate index here (if needed)
                        return isValidIndex;
                    }
                });
        MOColumn[] interfaceGroupEntryColumns = new MOColumn[3];
        interfaceGroupEntryColumns[0] = moFactory.createColumn(
                colInterfaceGroupName,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC", "DisplayString");
        interfaceGroupEntryColumns[1] = moFactory.createColumn(
                colInterfaceGroupVLAN,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC", "DisplayString");
        interfaceGroupEntryColumns[2] = moFactory.createColumn(
                colInterfaceGroupState,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC", "DisplayString");

        // create model for interfaceGroupEntry and table itself:
        interfaceGroupEntryModel = (MOMutableTableModel<InterfaceGroupEntryRow>)
                moFactory.createTableModel(oidInterfaceGroupEntry, interfaceGroupEntryIndex,
                        interfaceGroupEntryColumns);
        interfaceGroupEntryModel.setRowFactory(new InterfaceGroupEntryRowFactory());
        interfaceGroupEntry = moFactory.createTable(
                oidInterfaceGroupEntry, interfaceGroupEntryIndex, interfaceGroupEntryColumns,
                interfaceGroupEntryModel);
    }

    /**
     * Removes one group row the way removeLinkAggrEntry does, except that a blank name throws
     * ZebiException instead of being logged. Physical and mapped rows of the group and their
     * mappings are not touched.
     */
    private synchronized void removeInterfaceGroupEntry(String interfaceGrpName) {
        if (StringUtil.isWhite(interfaceGrpName)) {
            throw new ZebiException("Empty interface group name not allowed");
        }

        int index = interfaceGroupMapDao.findIndexByObjectName(interfaceGrpName);

        if (-1 == index) {
            Iterator<InterfaceGroupEntryRow> itr = interfaceGroupEntryModel.iterator();
            while (itr.hasNext()) {
                InterfaceGroupEntryRow interfaceGrpRow = itr.next();
                if (interfaceGrpName.equals(interfaceGrpRow.getInterfaceGroupName().toString())) {
                    itr.remove();
                    break;
                }
            }
        } else {
            if (interfaceGroupEntryModel.containsRow(new OID(String.valueOf(index)))) {
                interfaceGroupEntryModel.removeRow(new OID(String.valueOf(index)));
            }

            interfaceGroupMapDao.deleteByIndex(index);
            snmpAccessService.ccrService.sync("snmp_interface_group_map");
        }
    }

    /**
     * Rebuilds the group, physical and mapped tables and then refreshes NIC rows so their group
     * column follows the new configuration. It is not synchronized itself, so the two calls lock
     * separately and other synchronized work can run between them.
     */
    public void refreshInterfaceGroupEntries() {
        logger.debug("refreshInterfaceGroupEntries: enter");
        createInterfaceGroupEntries();
        updateNicEntries();
        logger.debug("refreshInterfaceGroupEntries: exit");
    }

    //Add Interface Group Entry
    private synchronized String addInterfaceGroupEntry(IpmpGroup ipmpGrp, String oid) {

        // Returns the index text of the group's row, which the caller uses as parent index for the
        // group's physical and mapped rows; a null group returns an empty string.
        if (null == ipmpGrp) {
            logger.error("could not add interface group: null value detected");
            return "";
        }

        logger.debug("addInterfaceGroupEntry: enter");
        String oidIndex = oid;

        //Update existing entry.
        if (!StringUtil.isWhite(oid)) {
            // A given index whose row is already in the model, for example when the same group
            // name appears in both controllers' lists, only updates VLAN and state and keeps the
            // row's name. A given index without a row falls through to adding a new row at that
            // index.
            if (interfaceGroupEntryModel.containsRow(new OID(oid))) {
                InterfaceGroupEntryRow row = interfaceGroupEntryModel.getRow(new OID(oid));
                // A negative VLAN is shown as default: -1 gives default, while 100 gives 100.
                row.setInterfaceGroupVLAN(new OctetString((ipmpGrp.getGroupVlan() < 0) ? "default" : String.valueOf(ipmpGrp.getGroupVlan())));
                row.setInterfaceGroupState(new OctetString(ipmpGrp.getLinkState()));
                logger.debug("addInterfaceGroupEntry: exit");
                return oid;
            }
        }
        //New entry added
        else {
            // A blank oid allocates a new index for the group name and stores the mapping before
            // the row is added.
            int index = interfaceGroupMapDao.findNextIndex(ipmpGrp.getLinkName());
            oidIndex = Integer.toString(index);
            logger.debug("index for interface group: {}", oidIndex);

            SnmpObjectMap objMap = new SnmpObjectMap(ipmpGrp.getLinkName(), index);
            try {
                interfaceGroupMapDao.insert(objMap);
                snmpAccessService.ccrService.sync("snmp_interface_group_map");
            } catch (Exception ex) {
                logger.error("failed to add Link Aggr entry to db", ex);
            }
        }

        // Values in idx order, with the same VLAN rule as the update branch above.
        Variable[] rowValues = {
                new OctetString(ipmpGrp.getLinkName()),
                new OctetString((ipmpGrp.getGroupVlan() < 0) ? "default" : String.valueOf(ipmpGrp.getGroupVlan())),
                new OctetString(ipmpGrp.getLinkState())
        };

        interfaceGroupEntryModel.addRow(new InterfaceGroupEntryRow(new OID(oidIndex), rowValues));
        logger.debug("addInterfaceGroupEntry: exit");

        // The index text returned here becomes parentIndex for the physical and mapped rows of
        // this group.
        return oidIndex;
    }

    /**
     * Rebuilds the interface group, physical interface and mapped interface tables in one pass:
     * the three models are cleared, controller A's groups are added with their physical and mapped
     * rows, then controller B's groups with their physical rows, and finally stored mappings that
     * nothing claimed are cleaned up. Groups keep their stored index, and their sub rows are
     * indexed under it. Any exception ends the pass and is only logged.
     */
    public synchronized void createInterfaceGroupEntries() {

        try {

            snmpAccessService.authService.grantSystemRole();

            int index = -1;
            String groupOid = "";
            String nodeA;
            String nodeB;

            //Get node A and node B names
            if (snmpAccessService.systemInfoService.isControllerA()) {
                // Host names are ordered by controller role, so nodeA holds controller A's host
                // name whichever controller runs this code.
                nodeA = snmpAccessService.clusterService.getLocalHostName();
                nodeB = snmpAccessService.clusterService.getPeerHostName();
            } else {
                nodeB = snmpAccessService.clusterService.getLocalHostName();
                nodeA = snmpAccessService.clusterService.getPeerHostName();
            }

            arrayNetworkConfig = snmpAccessService.networkService.getArrayNetworkConfig();

            // Filled from controller A only; controller B's list replaces it later when B's
            // configuration is present.
            List<IpmpGroup> ipmpGroups = new ArrayList<IpmpGroup>();

            //Add Controller A configs
            if (null != arrayNetworkConfig.getNetworkConfigA()) {
                ipmpGroups.addAll(arrayNetworkConfig.getNetworkConfigA().getIpmpGroupList());
            }

            // Loaded before the models are cleared; each list starts with every stored mapping and
            // loses the entries matched during the rebuild, leaving only stale ones.
            List<SnmpObjectMap> interfaceGrpObjMap = interfaceGroupMapDao.loadAll();
            List<SnmpObjectIndexMap> phyInterfaceObjMap = physicalInterfacesMapDao.loadAll();
            List<SnmpObjectIndexMap> mappedInterfaceObjMap = mappedInterfacesMapDao.loadAll();

            //Clear Old entries
            interfaceGroupEntryModel.clear();
            // All three models are emptied together, so every row below is created anew; the
            // stored indexes, not the old model contents, keep each object at the same position.
            physicalInterfaceEntryModel.clear();
            mappedInterfaceEntryModel.clear();

            //Insert controller A IPMP group details
            if (null != ipmpGroups) {

                for (IpmpGroup ipmpGrp : ipmpGroups) {
                    index = interfaceGroupMapDao.findIndexByObjectName(ipmpGrp.getLinkName());
                    if (-1 != index) {
                        interfaceGrpObjMap.remove(new SnmpObjectMap(ipmpGrp.getLinkName(), index));
                        // A stored index is reused and its entry dropped from the leftover list;
                        // otherwise a new index is allocated and stored.
                        groupOid = addInterfaceGroupEntry(ipmpGrp, String.valueOf(index));
                    } else {
                        groupOid = addInterfaceGroupEntry(ipmpGrp, "");
                    }

                    // Controller A's physical rows show node A as the node they are active on, and
                    // mapped rows are built only in this loop.
                    createPhysicalInterfacesEntries(ipmpGrp, groupOid, nodeA, phyInterfaceObjMap);
                    createMappedInterfacesEntries(ipmpGrp, groupOid, mappedInterfaceObjMap);
                }
            }

            //Add Controller B configs
            if (null != arrayNetworkConfig.getNetworkConfigB()) {
                ipmpGroups = arrayNetworkConfig.getNetworkConfigB().getIpmpGroupList();
            }

            if (null != ipmpGroups) {
                for (IpmpGroup ipmpGrp : ipmpGroups) {
                    index = interfaceGroupMapDao.findIndexByObjectName(ipmpGrp.getLinkName());
                    if (-1 != index) {
                        interfaceGrpObjMap.remove(new SnmpObjectMap(ipmpGrp.getLinkName(), index));
                        groupOid = addInterfaceGroupEntry(ipmpGrp, String.valueOf(index));
                    } else {
                        groupOid = addInterfaceGroupEntry(ipmpGrp, "");
                    }

                    // Physical rows of this pass carry node B; addPhysicalInterfacesEntries skips
                    // any interface whose row already exists, so an interface added earlier keeps
                    // its first row.
                    createPhysicalInterfacesEntries(ipmpGrp, groupOid, nodeB, phyInterfaceObjMap);
                }
            }

            // A leftover physical mapping is deleted, and its row removed when the rebuilt model
            // holds a row at that index. While a controller's configuration could not be read (peer
            // unreachable), its mappings are kept so that its interfaces keep their indexes.
            boolean allConfigsRead = null != arrayNetworkConfig.getNetworkConfigA()
                    && (null != arrayNetworkConfig.getNetworkConfigB() || !snmpAccessService.clusterService.haSupported());
            // allConfigsRead is true when controller A's configuration was read and either B's was
            // read too or HA is not supported; on an HA system with B's configuration missing it
            // is false.
            if (0 != phyInterfaceObjMap.size()) {
                for (SnmpObjectIndexMap objMap : phyInterfaceObjMap) {
                    if (physicalInterfaceEntryModel.containsRow(new OID(objMap.getObjectIndex()))) {
                        physicalInterfaceEntryModel.removeRow(new OID(objMap.getObjectIndex()));
                    }
                    if (allConfigsRead) {
                        physicalInterfacesMapDao.deleteByIndex(objMap.getObjectType(), objMap.getObjectIndex());
                    }
                }
                // sync is called once per non-empty leftover list, even when allConfigsRead kept
                // every mapping from being deleted.
                snmpAccessService.ccrService.sync("snmp_physical_interfaces_map");
            }

            // Mapped leftovers are handled exactly as the physical ones above, with the same
            // allConfigsRead rule.
            if (0 != mappedInterfaceObjMap.size()) {
                for (SnmpObjectIndexMap objMap : mappedInterfaceObjMap) {
                    if (mappedInterfaceEntryModel.containsRow(new OID(objMap.getObjectIndex()))) {
                        mappedInterfaceEntryModel.removeRow(new OID(objMap.getObjectIndex()));
                    }
                    if (allConfigsRead) {
                        mappedInterfacesMapDao.deleteByIndex(objMap.getObjectType(), objMap.getObjectIndex());
                    }
                }
                snmpAccessService.ccrService.sync("snmp_mapped_interfaces_map");
            }

            // Each group mapping that no group claimed is deleted together with all physical and
            // mapped mappings stored under its index.
            if (0 != interfaceGrpObjMap.size()) {
                List<SnmpObjectIndexMap> subObjectMap = new ArrayList<SnmpObjectIndexMap>();
                for (SnmpObjectMap objMap : interfaceGrpObjMap) {
                    //Get all sub tables entries for this objectIndex
                    String objIndex = String.valueOf(objMap.getObjectIndex()) + ".%";

                    // The pattern is the group index followed by a dot and the SQL % wildcard, so
                    // for group 5 it selects 5.1 and 5.12 but not 50.1.
                    subObjectMap = physicalInterfacesMapDao.findAllIndexLike("PHYSICAL_INTERFACES", objIndex);
                    if (0 != subObjectMap.size()) {
                        for (SnmpObjectIndexMap objIndexMap : subObjectMap) {
                            physicalInterfacesMapDao.deleteByIndex(objIndexMap.getObjectType(), objIndexMap.getObjectIndex());
                        }
                        snmpAccessService.ccrService.sync("snmp_physical_interfaces_map");
                    }

                    //Get all sub tables entries for this objectIndex
                    subObjectMap = mappedInterfacesMapDao.findAllIndexLike("MAPPED_INTERFACES", objIndex);
                    if (0 != subObjectMap.size()) {
                        for (SnmpObjectIndexMap objIndexMap : subObjectMap) {
                            mappedInterfacesMapDao.deleteByIndex(objIndexMap.getObjectType(), objIndexMap.getObjectIndex());
                        }
                        snmpAccessService.ccrService.sync("snmp_mapped_interfaces_map");
                    }
                    // The group mapping is deleted after its sub mappings; one sync for the group
                    // mapping table follows the loop.
                    interfaceGroupMapDao.deleteByIndex(objMap.getObjectIndex());
                }
                snmpAccessService.ccrService.sync("snmp_interface_group_map");
            }
        } catch (Exception ex) {
            // A failure anywhere stops the rest of the pass, including the cleanup of leftovers,
            // and is only logged.
            logger.error("Failed to create interface group entry :", ex);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    ////////////////////////// INTERFACE GROUP CODE ENDS ////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////// MAPPED INTERFACE  CODE STARTS /////////////////////
    //////////////////////////////////////////////////////////////////////////////////////

    // Column index definitions for mappedInterfaceEntry:
    public static final int idxMappedInterfaceName = 0;
    /**
     * Positions in a mapped interface row's value array: link name, link class, group name.
     */
    public static final int idxMappedInterfaceType = 1;
    public static final int idxMappedInterfaceGroup = 2;

    /**
     * Cleared and refilled by createInterfaceGroupEntries; rows are added only by
     * addMappedInterfacesEntry.
     */
    protected MOMutableTableModel<MappedInterfaceEntryRow> mappedInterfaceEntryModel;

    public MOTable<MappedInterfaceEntryRow, MOColumn, MOMutableTableModel<MappedInterfaceEntryRow>>
    getMappedInterfaceEntry() {
        return mappedInterfaceEntry;
    }

    /**
     * Two integer sub-indexes, group index then per-group number, so each row index has two parts
     * such as 5.2.
     */
    private void createMappedInterfacesTable() {
        // Index definition for mappedInterfaceEntryIndexes:
        mappedInterfaceEntryIndexes = new MOTableSubIndex[]{
                moFactory.createSubIndex(oidInterfaceGroupIndex, SMIConstants.SYNTAX_INTEGER, 1, 1),
                moFactory.createSubIndex(oidMappedInterfaceIndex, SMIConstants.SYNTAX_INTEGER, 1, 1)};
        mappedInterfaceEntryIndex = moFactory.createIndex(mappedInterfaceEntryIndexes, false,
                new MOTableIndexValidator() {
                    public boolean isValidIndex(OID index) {
                        boolean isValidIndex = true;
                        // validate index here (if needed)
                        return isValidIndex;
                    }
                });
        // Three read-only DisplayString columns in idx order.
        MOColumn[] mappedInterfaceEntryColumns = new MOColumn[3];
        mappedInterfaceEntryColumns[0] = moFactory.createColumn(
                colMappedInterfaceName,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC", "DisplayString");
        mappedInterfaceEntryColumns[1] = moFactory.createColumn(
                colMappedInterfaceType,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC", "DisplayString");
        mappedInterfaceEntryColumns[2] = moFactory.createColumn(
                colMappedInterfaceGroup,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC", "DisplayString");

        // create model for mappedInterfaceEntry and table itself:
        mappedInterfaceEntryModel = (MOMutableTableModel<MappedInterfaceEntryRow>)
                moFactory.createTableModel(oidMappedInterfaceEntry, mappedInterfaceEntryIndex,
                        mappedInterfaceEntryColumns);
        mappedInterfaceEntryModel.setRowFactory(new MappedInterfaceEntryRowFactory());
        mappedInterfaceEntry = moFactory.createTable(
                oidMappedInterfaceEntry, mappedInterfaceEntryIndex, mappedInterfaceEntryColumns,
                mappedInterfaceEntryModel);
    }

    //Add Mapped Interface Entries
    private synchronized void addMappedInterfacesEntry(BaseLink link, String grpName, String parentIndex, String index) {

        // Adds one mapped interface row under a group. A non-blank index is a stored one: if the
        // model already has that row nothing happens, otherwise the row is added there. A blank
        // index allocates the next number under parentIndex and stores the mapping under the link
        // name. A null link is logged and ignored.
        if (null == link) {
            logger.error("could not add mapped interface entry: null value detected");
            return;
        }

        logger.debug("addMappedInterfacesEntries : enter");
        StringBuilder oidIndex = new StringBuilder();

        //Checking if index is already added in the model (ignore if found)
        if (!StringUtil.isWhite(index)) {
            // Returning here means a link reached twice in one rebuild keeps a single row,
            // carrying the group name it was first added with.
            if (mappedInterfaceEntryModel.containsRow(new OID(index))) {
                logger.debug("addMappedInterfacesEntries : exit (no action needed)");
                return;
            }
            oidIndex.append(index);
        } else { //New entry added
            int nextIndex = mappedInterfacesMapDao.findNextIndex("MAPPED_INTERFACES", parentIndex);
            // The new index is parent, dot, number: parent 5 and number 3 give 5.3, which becomes
            // the two sub-index values of the row OID.
            oidIndex = oidIndex.append(parentIndex).append(".").append(Integer.toString(nextIndex));
            logger.debug("index for mapped interface: {}", oidIndex.toString());

            // The mapping is keyed by type MAPPED_INTERFACES and link name, so a later lookup of
            // the same link name finds this stored index.
            SnmpObjectIndexMap objMap = new SnmpObjectIndexMap("MAPPED_INTERFACES", link.getLinkName(), oidIndex.toString());
            try {
                mappedInterfacesMapDao.insert(objMap);
                snmpAccessService.ccrService.sync("snmp_mapped_interfaces_map");
            } catch (Exception ex) {
                logger.error("failed to add physical interface entry to db", ex);
            }
        }

        // Values in idx order: link name, link class and owning group name.
        Variable[] rowValues = {
                new OctetString(link.getLinkName()),
                new OctetString(link.getLinkClass()),
                new OctetString(grpName)
        };
        //Add entry in the model as well.
        mappedInterfaceEntryModel.addRow(new MappedInterfaceEntryRow(new OID(oidIndex.toString()), rowValues));

        logger.debug("addMappedInterfacesEntries : exit");
    }

    /**
     * Adds a mapped row for each link of the group, with parentIndex being the group's row index.
     * An exception stops the remaining links of this group only and is logged.
     */
    private synchronized void createMappedInterfacesEntries(IpmpGroup ipmpGrp, String parentIndex, List<SnmpObjectIndexMap> mappedInterfaceObjMap) {
        try {

            String index = "";
            for (BaseLink link : ipmpGrp.getIpmpLinks()) {
                // A blank result means no stored mapping, and the blank is passed on so that a new
                // index is allocated.
                index = mappedInterfacesMapDao.findIndexByObjectName("MAPPED_INTERFACES", link.getLinkName());
                if (!StringUtil.isWhite(index)) {
                    // Drops the matched mapping from the leftover list owned by
                    // createInterfaceGroupEntries, which deletes what remains in that list.
                    mappedInterfaceObjMap.remove(new SnmpObjectIndexMap("MAPPED_INTERFACES", link.getLinkName(), index));
                }
                addMappedInterfacesEntry(link, ipmpGrp.getLinkName(), parentIndex, index);
            }
        } catch (Exception ex) {
            logger.error("Failed to create mapping interface entry :", ex);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    ////////////////////////// MAPPED INTERFACE CODE ENDS ///////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////


    //////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////// PHYSICAL INTERFACE  CODE STARTS /////////////////////
    //////////////////////////////////////////////////////////////////////////////////////
    // Column index definitions for PhysicalInterfaceEntryRow:
    public static final int idxPhysicalInterfaceAddress = 0;
    /**
     * Positions in a physical interface row's value array: address, netmask, type, active node,
     * failover mode, group.
     */
    public static final int idxPhysicalInterfaceNetmask = 1;
    public static final int idxPhysicalInterfaceType = 2;
    public static final int idxPhysicalInterfaceActiveOn = 3;
    public static final int idxPhysicalInterfaceFailoverMode = 4;
    public static final int idxPhysicalInterfaceGroup = 5;

    /**
     * Cleared and refilled by createInterfaceGroupEntries; rows are added only by
     * addPhysicalInterfacesEntries.
     */
    protected MOMutableTableModel<PhysicalInterfaceEntryRow> physicalInterfaceEntryModel;

    public MOTable<PhysicalInterfaceEntryRow, MOColumn, MOMutableTableModel<PhysicalInterfaceEntryRow>>
    getPhysicalInterfaceEntry() {
        return physicalInterfaceEntry;
    }

    /**
     * Two integer sub-indexes, group index then per-group number, and six read-only DisplayString
     * columns in idx order.
     */
    private void createPhysicalInterfacesTable() {
        // Index definition for physicalInterfaceEntryIndexes:
        physicalInterfaceEntryIndexes = new MOTableSubIndex[]{
                moFactory.createSubIndex(oidInterfaceGroupIndex, SMIConstants.SYNTAX_INTEGER, 1, 1),
                moFactory.createSubIndex(oidPhysicalInterfaceIndex, SMIConstants.SYNTAX_INTEGER, 1, 1)};
        physicalInterfaceEntryIndex = moFactory.createIndex(physicalInterfaceEntryIndexes, false,
                new MOTableIndexValidator() {
                    public boolean isValidIndex(OID index) {
                        boolean isValidIndex = true;
                        // validate index here (if needed)
                        return isValidIndex;
                    }
                });
        MOColumn[] physicalInterfaceEntryColumns = new MOColumn[6];
        physicalInterfaceEntryColumns[0] = moFactory.createColumn(
                colPhysicalInterfaceAddress,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC", "DisplayString");
        physicalInterfaceEntryColumns[1] = moFactory.createColumn(
                colPhysicalInterfaceNetmask,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC", "DisplayString");
        physicalInterfaceEntryColumns[2] = moFactory.createColumn(
                colPhysicalInterfaceType,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC", "DisplayString");
        physicalInterfaceEntryColumns[3] = moFactory.createColumn(
                colPhysicalInterfaceActiveOn,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC", "DisplayString");
        physicalInterfaceEntryColumns[4] = moFactory.createColumn(
                colPhysicalInterfaceFailoverMode,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC", "DisplayString");
        physicalInterfaceEntryColumns[5] = moFactory.createColumn(
                colPhysicalInterfaceGroup,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),
                "SNMPv2-TC", "DisplayString");

        // create model for physicalInterfaceEntry and table itself:
        physicalInterfaceEntryModel = (MOMutableTableModel<PhysicalInterfaceEntryRow>)
                moFactory.createTableModel(oidPhysicalInterfaceEntry, physicalInterfaceEntryIndex,
                        physicalInterfaceEntryColumns);
        physicalInterfaceEntryModel.setRowFactory(new PhysicalInterfaceEntryRowFactory());
        physicalInterfaceEntry = moFactory.createTable(
                oidPhysicalInterfaceEntry, physicalInterfaceEntryIndex, physicalInterfaceEntryColumns,
                physicalInterfaceEntryModel);
    }

    /**
     * Turns the stored failover mode into display text, ignoring case: HARD gives Immediately,
     * LOG_ONLY gives Never, AUTO gives Wait until all IPs fail, any other non-blank mode gives
     * Default, and a blank mode gives an empty string.
     */
    private String getFailoverModeString(String failoverMode) {
        String failoverModeString = "";
        if (!StringUtil.isWhite(failoverMode)) {
            if (failoverMode.equalsIgnoreCase("HARD")) {
                failoverModeString = "Immediately";
            } else if (failoverMode.equalsIgnoreCase("LOG_ONLY")) {
                failoverModeString = "Never";
            } else if (failoverMode.equalsIgnoreCase("AUTO")) {
                failoverModeString = "Wait until all IPs fail";
            } else {
                failoverModeString = "Default";
            }
        }
        return failoverModeString;
    }

    //Add Physical Interfaces Entries
    private synchronized void addPhysicalInterfacesEntries(IPInterface ipInterface, String parentIndex, String nodeName, Boolean isFixed, String grpName, String index) {

        // Adds one physical interface row for an IP interface. Index handling matches
        // addMappedInterfacesEntry, but the stored mapping is keyed by IP address instead of link
        // name. A null interface is logged and ignored.
        if (null == ipInterface) {
            logger.error("could not add physical interface entry: null value detected");
            return;
        }

        logger.debug("addPhysicalInterfacesEntries : enter");
        StringBuilder oidIndex = new StringBuilder();

        //Checking if index is already added in the model (ignore if found)
        if (!StringUtil.isWhite(index)) {
            if (physicalInterfaceEntryModel.containsRow(new OID(index))) {
                logger.debug("addPhysicalInterfacesEntries : exit (no action needed)");
                return;
            }
            oidIndex.append(index);
        } else { //New entry added
            int nextIndex = physicalInterfacesMapDao.findNextIndex("PHYSICAL_INTERFACES", parentIndex);
            // As for mapped interfaces, parent 5 and next number 2 give the index 5.2.
            oidIndex = oidIndex.append(parentIndex).append(".").append(Integer.toString(nextIndex));
            logger.debug("index for physical interface: {}", oidIndex.toString());

            // Keyed by IP address, so an address keeps its stored index whichever group lists it
            // later.
            SnmpObjectIndexMap objMap = new SnmpObjectIndexMap("PHYSICAL_INTERFACES", ipInterface.getIpAddress(), oidIndex.toString());

            try {
                physicalInterfacesMapDao.insert(objMap);
                snmpAccessService.ccrService.sync("snmp_physical_interfaces_map");
            } catch (Exception ex) {
                logger.error("failed to add physical interface entry to db", ex);
            }
        }

        StringBuilder interfaceType = new StringBuilder();
        // Fixed addresses are labelled Fixed; aliases are Floating, followed by Resource Group-A
        // in parentheses when the resource group name equals defaultResourceGroup1, by Resource
        // Group-B for any other non-blank name, and by nothing for a blank one.
        if (isFixed) {
            interfaceType.append("Fixed");
        } else {
            interfaceType.append("Floating");
            if (!StringUtil.isWhite(ipInterface.getResourceGroupName())) {
                if (ipInterface.getResourceGroupName().equals("defaultResourceGroup1")) {
                    interfaceType.append(" (").append("Resource Group-A").append(")");
                } else {
                    interfaceType.append(" (").append("Resource Group-B").append(")");
                }
            }
        }

        // Values in idx order: address, netmask, type text, the node name passed in as the active
        // node, failover text and group name.
        Variable[] rowValues = {
                new OctetString(ipInterface.getIpAddress()),
                new OctetString(ipInterface.getSubnetMask()),
                new OctetString(interfaceType.toString()),
                new OctetString(nodeName),
                new OctetString(getFailoverModeString(ipInterface.getFailoverMode())),
                new OctetString(grpName)
        };

        // The row OID comes from the two-part index text built or reused above.
        physicalInterfaceEntryModel.addRow(new PhysicalInterfaceEntryRow(new OID(oidIndex.toString()), rowValues));

        logger.debug("addPhysicalInterfacesEntries : exit");
    }

    /**
     * Adds the group's fixed address as one row and each non-blank alias as a floating row, all
     * under parentIndex and shown as active on nodeName. Matched mappings leave the caller's
     * leftover list.
     */
    private synchronized void createPhysicalInterfacesEntries(IpmpGroup ipmpGrp, String parentIndex, String nodeName, List<SnmpObjectIndexMap> phyInterfaceObjMap) {
        try {

            String index = "";
            Boolean fixedIP = true;

            //fixed interface rows
            if (null != ipmpGrp.getIpInterface() && !StringUtil.isWhite(ipmpGrp.getIpInterface().getIpAddress())) {
                // The fixed row needs an interface with a non-blank address; otherwise only
                // aliases are added.
                index = physicalInterfacesMapDao.findIndexByObjectName("PHYSICAL_INTERFACES", ipmpGrp.getIpInterface().getIpAddress());
                if (!StringUtil.isWhite(index)) {
                    phyInterfaceObjMap.remove(new SnmpObjectIndexMap("PHYSICAL_INTERFACES", ipmpGrp.getIpInterface().getIpAddress(), index));
                }
                addPhysicalInterfacesEntries(ipmpGrp.getIpInterface(), parentIndex, nodeName, fixedIP, ipmpGrp.getLinkName(), index);
            }

            //floating interface rows
            if (null != ipmpGrp.getIpAliases()) {
                // Every row added from here on is labelled floating.
                fixedIP = false;
                for (IPInterface ipInterface : ipmpGrp.getIpAliases()) {
                    // Aliases with a blank address are skipped and get neither a row nor a
                    // mapping.
                    if (!StringUtil.isWhite(ipInterface.getIpAddress())) {
                        index = physicalInterfacesMapDao.findIndexByObjectName("PHYSICAL_INTERFACES", ipInterface.getIpAddress());
                        if (!StringUtil.isWhite(index)) {
                            phyInterfaceObjMap.remove(new SnmpObjectIndexMap("PHYSICAL_INTERFACES", ipInterface.getIpAddress(), index));
                        }
                        addPhysicalInterfacesEntries(ipInterface, parentIndex, nodeName, fixedIP, ipmpGrp.getLinkName(), index);
                    }
                }
            }
        } catch (Exception ex) {
            // A failure is logged and stops the rest of this group's rows; the caller still goes
            // on to the next group.
            logger.error("Failed to create physical interface entry :", ex);
        }
    }
    /////////////////////////////////////////////////////////////////////////////////
    ////////////////////////// PHYSICAL INTERFACE CODE ENDS /////////////////////////
    /////////////////////////////////////////////////////////////////////////////////
}
