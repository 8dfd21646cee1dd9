/*
 * Publishes high-availability resources as a read-only SNMP table and keeps its rows in line with
 * the cluster's resource groups and with a stored name-to-index map. The constructor builds the
 * table definition. Rows are then added by createHaResourceEntries at startup, refreshed by
 * updateHaResourceEntries, and changed one resource at a time by addHaResourceEntry and
 * removeHaResourceEntry. Each row's index comes from the map DAO: a resource that is already
 * mapped reuses its index; otherwise the DAO hands out the next one, the pair is stored, and
 * "snmp_ha_resource_map" is synced through ccrService. setHaResourceMapDao must be called before
 * any of these row methods, because none of them check the DAO for null.
 */
package com.selsario.skywalk.snmp.agent;

import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.dto.HAStatus;
import com.selsario.skywalk.ha.dto.Resource;
import com.selsario.skywalk.ha.dto.ResourceGroup;
import com.selsario.skywalk.snmp.dao.JdbcSnmpHaResourceMapDao;
import com.selsario.skywalk.snmp.dto.SnmpObjectMap;
import com.selsario.skywalk.snmp.service.SNMPAccessService;

import java.util.HashMap;
import java.util.Iterator;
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
import org.snmp4j.smi.Variable;

public class SnmpHAResourceTable {

	Logger logger = LoggerFactory.getLogger(SnmpHAResourceTable.class);

    private SNMPAccessService snmpAccessService;
    private MOFactory moFactory;
    /**
     * The constructor does not set this, so it stays null until setHaResourceMapDao is called, and
     * every row method reads it directly.
     */
    private JdbcSnmpHaResourceMapDao haResourceMapDao;

    /**
     * Exceptions from building the table are logged and not rethrown, so a failed build still
     * returns an instance whose table fields may be unset.
     */
    public SnmpHAResourceTable(SNMPAccessService snmpAccessService, MOFactory moFactory) {

        try {
            this.snmpAccessService = snmpAccessService;
            this.moFactory = moFactory;
            createHaResourceTable();
        } catch (Exception ex) {
            logger.error("SelsarioSnmpHAResourceTable ctor error : ", ex);
        }
    }
    public synchronized JdbcSnmpHaResourceMapDao getHaResourceMapDao() {
        return haResourceMapDao;
    }

    public synchronized void setHaResourceMapDao(JdbcSnmpHaResourceMapDao haResourceMapDao) {
        this.haResourceMapDao = haResourceMapDao;
    }
    

    /**
     * The index OID is the entry OID with 1 appended, so sub-identifier 1 is the index column and
     * the data columns below start at 2.
     */
    public static final OID oidHaResourceEntry = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 9, 1, 1});
    public static final OID oidHaResourceIndex = new OID(new int[]{1, 3, 6, 1, 4, 1, 43906, 1, 9, 1, 1, 1});
    /**
     * Column sub-identifiers within the entry; each one equals the matching idx constant plus 2,
     * e.g. colHaResourceStatus 4 pairs with idxHaResourceStatus 2.
     */
    public static final int colHaResourceName = 2;
    public static final int colHaResourceDescription = 3;
    public static final int colHaResourceStatus = 4;
    public static final int colHaResourceGroup = 5;
    public static final int colHaResourceActiveNode = 6;

    private MOTableSubIndex[] haResourceEntryIndexes;
    private MOTableIndex haResourceEntryIndex;
    private MOTable<HaResourceEntryRow, MOColumn, MOMutableTableModel<HaResourceEntryRow>> haResourceEntry;

    public MOTable<HaResourceEntryRow, MOColumn, MOMutableTableModel<HaResourceEntryRow>> getHaResourceEntry() {
        return haResourceEntry;
    }

    public void setHaResourceEntry(MOTable<HaResourceEntryRow, MOColumn, MOMutableTableModel<HaResourceEntryRow>> haResourceEntry) {
        this.haResourceEntry = haResourceEntry;
    }

    /**
     * Row type whose values array holds the five columns in idx order; each typed accessor reads
     * or writes one slot through the parent's storage.
     */
    public class HaResourceEntryRow extends DefaultMOMutableRow2PC {

        public HaResourceEntryRow(OID index, Variable[] values) {
            super(index, values);
        }

        public OctetString getHaResourceName() {
            return (OctetString) super.getValue(idxHaResourceName);
        }

        public void setHaResourceName(OctetString newValue) {
            super.setValue(idxHaResourceName, newValue);
        }

        public OctetString getHaResourceDescription() {
            return (OctetString) super.getValue(idxHaResourceDescription);
        }

        public void setHaResourceDescription(OctetString newValue) {
            super.setValue(idxHaResourceDescription, newValue);
        }
        
        public OctetString getHaResourceStatus() {
            return (OctetString) super.getValue(idxHaResourceStatus);
        }

        public void setHaResourceStatus(OctetString newValue) {
            super.setValue(idxHaResourceStatus, newValue);
        }
        
        public OctetString getHaResourceGroup() {
            return (OctetString) super.getValue(idxHaResourceGroup);
        }

        public void setHaResourceGroup(OctetString newValue) {
            super.setValue(idxHaResourceGroup, newValue);
        }        
        
        public OctetString getHaResourceActiveNode() {
            return (OctetString) super.getValue(idxHaResourceActiveNode);
        }

        public void setHaResourceActiveNode(OctetString newValue) {
            super.setValue(idxHaResourceActiveNode, newValue);
        }
        
        /**
         * Sends the five known positions through the typed getters, which cast to OctetString; any
         * other position falls through to the parent lookup.
         */
        public Variable getValue(int column) {
            switch (column) {
                case idxHaResourceName:
                    return getHaResourceName();
                case idxHaResourceDescription:
                    return getHaResourceDescription();
                case idxHaResourceStatus:
                    return getHaResourceStatus();
                case idxHaResourceGroup:
                    return getHaResourceGroup();
                case idxHaResourceActiveNode:
                    return getHaResourceActiveNode();
                default:
                    return super.getValue(column);
            }
        }

        /**
         * Casts the value to OctetString for the five known positions, so a value of another SMI
         * type in one of them throws ClassCastException; other positions go to the parent setter.
         */
        public void setValue(int column, Variable value) {
            switch (column) {
                case idxHaResourceName:
                    setHaResourceName((OctetString) value);
                    break;
                case idxHaResourceDescription:
                    setHaResourceDescription((OctetString) value);
                    break;
                case idxHaResourceStatus:
                    setHaResourceStatus((OctetString) value);
                    break;
                case idxHaResourceGroup:
                    setHaResourceGroup((OctetString) value);
                    break;
                case idxHaResourceActiveNode:
                    setHaResourceActiveNode((OctetString) value);
                    break;
                default:
                    super.setValue(column, value);
            }
        }        
    }

    /**
     * Set on the model so that rows the model builds are HaResourceEntryRow instances and not
     * generic rows.
     */
    class HaResourceEntryRowFactory implements MOTableRowFactory<HaResourceEntryRow> {

        public synchronized HaResourceEntryRow createRow(OID index, Variable[] values) throws UnsupportedOperationException {
            return new HaResourceEntryRow(index, values);
        }

        /**
         * Rows hold nothing that needs releasing, so freeing one does no work.
         */
        public synchronized void freeRow(HaResourceEntryRow row) {
        }

    }

    /**
     * Positions 0 to 4 in the column array and in each row's values array; rowValues in
     * addHaResourceEntry is built in this same order.
     */
    public static final int idxHaResourceName = 0;
    public static final int idxHaResourceDescription = 1;
    public static final int idxHaResourceStatus = 2;
    public static final int idxHaResourceGroup = 3;
    public static final int idxHaResourceActiveNode = 4;
    

    protected MOMutableTableModel<HaResourceEntryRow> haResourceEntryModel;

    /**
     * Returns the same table as getHaResourceEntry.
     */
    public MOTable<HaResourceEntryRow, MOColumn, MOMutableTableModel<HaResourceEntryRow>> getHaResourceEntries() {
        return haResourceEntry;
    }

    /**
     * Builds the index, columns, model and table. The model is kept in haResourceEntryModel for
     * row edits and is also passed to the table, so rows added to the model are what SNMP requests
     * see.
     */
    private void createHaResourceTable() {
        // Index definition
        haResourceEntryIndexes = new MOTableSubIndex[]{
            moFactory.createSubIndex(oidHaResourceIndex, SMIConstants.SYNTAX_INTEGER, 1, 1)
        };
        // One INTEGER sub-index with minimum and maximum length 1, so each row index is a single
        // sub-identifier such as 7. The validator accepts any OID, which leaves the choice of
        // index to the map DAO.
        haResourceEntryIndex = moFactory.createIndex(haResourceEntryIndexes, false, new MOTableIndexValidator() {

            public boolean isValidIndex(OID index) {
                return true;
            }
        });
        
        // Columns
        MOColumn[] haResourceEntryColumns = new MOColumn[5];
        
        // All five columns are read-only DisplayString octet strings, so SNMP managers cannot set
        // them and their values change only through this class.
        haResourceEntryColumns[idxHaResourceName] = moFactory.createColumn(
                colHaResourceName,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),"SNMPv2-TC","DisplayString");

        haResourceEntryColumns[idxHaResourceDescription] = moFactory.createColumn(
                colHaResourceDescription,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),"SNMPv2-TC","DisplayString");

        haResourceEntryColumns[idxHaResourceStatus] = moFactory.createColumn(
                colHaResourceStatus,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),"SNMPv2-TC","DisplayString");

        haResourceEntryColumns[idxHaResourceGroup] = moFactory.createColumn(
                colHaResourceGroup,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),"SNMPv2-TC","DisplayString");

        haResourceEntryColumns[idxHaResourceActiveNode] = moFactory.createColumn(
                colHaResourceActiveNode,
                SMIConstants.SYNTAX_OCTET_STRING,
                moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),"SNMPv2-TC","DisplayString");
        

        // The factory result is cast to the mutable model type because addRow, removeRow and
        // iterator removal are used on it later.
        haResourceEntryModel = (MOMutableTableModel<HaResourceEntryRow>) moFactory.createTableModel(
                oidHaResourceEntry, haResourceEntryIndex, haResourceEntryColumns);
        haResourceEntryModel.setRowFactory(new HaResourceEntryRowFactory());
        haResourceEntry = moFactory.createTable(
                oidHaResourceEntry, haResourceEntryIndex, haResourceEntryColumns, haResourceEntryModel);
    }    

    /**
     * Adds one row for a resource of the given group. An oid accepted by StringUtil.isWhite means
     * there is no stored mapping, so a new index is allocated and persisted first.
     */
    private synchronized void addHaResourceEntry(Resource resource, ResourceGroup resourceGrp, String oid) {
        if (null == resource || null == resourceGrp) {
            logger.error("could not add HA resource: null value detected");
            return;
        }
        logger.debug("addHaResourceEntry: enter");
        String oidIndex = oid;
        String statusStr = "";
        String resourceGrpLabel = resourceGrp.getGroupLabel();
        String activeNode = resourceGrp.getActiveNode();
        // Status is taken from the resource's entry for the group's active node, the same node
        // shown in the last column.
        statusStr = resource.getStatus().get(resourceGrp.getActiveNode()).getState();
        Variable[] rowValues = new Variable[]{
            new OctetString(resource.getResourceName()),
            new OctetString(resource.getDescription().isEmpty()? "": resource.getDescription()),
            new OctetString(statusStr.isEmpty()? "": statusStr),
            new OctetString(resourceGrpLabel.isEmpty() ? "" : resourceGrpLabel),
            new OctetString(activeNode.isEmpty() ? "" : activeNode)
        };
        // Example: for a new resource the DAO might return 12; the pair (name, 12) is inserted,
        // the shared table is synced, and the row below gets OID 12.
        if (StringUtil.isWhite(oid)) {
            int index = this.haResourceMapDao.findNextIndex(resource.getResourceName());
            oidIndex = Integer.toString(index);
            logger.debug("next index for HA resource: {}", oidIndex);
            SnmpObjectMap objMap = new SnmpObjectMap(resource.getResourceName(), index);
            // A failed insert or sync is only logged. The row is still added under the allocated
            // index, so the table can hold a row that the stored map lacks.
            try {
                this.haResourceMapDao.insert(objMap);
                snmpAccessService.ccrService.sync("snmp_ha_resource_map");
            }
            catch (Exception ex) {
                logger.error("failed to add entry to db: ", ex);
            }
        }
        
        // The row is built here directly, with the OID parsed from the index string, e.g. "12"
        // becomes the one-element OID 12.
        haResourceEntryModel.addRow(new HaResourceEntryRow(new OID(oidIndex), rowValues));

        logger.debug("addHaResourceEntry: exit");
    }   
    
    /**
     * Looks for the name first in the local resource group, then in the peer group, and adds a row
     * for the first match; a name found in neither group adds nothing.
     */
    public synchronized void addHaResourceEntry(String resourceName) {
        logger.debug("addHaResourceEntry with resource name: enter {}");
        try {
            if (StringUtil.isWhite(resourceName)) {
                logger.error("Empty resource name not allowed");
                return;
            }
            boolean bFound = false;
            HAStatus haStatus = this.snmpAccessService.clusterService.getHAMode();
            ResourceGroup resourceGrp = haStatus.getLocalResourceGroup();
            for (Resource resource : resourceGrp.getResourceList()) {
                if (!resourceName.equals(resource.getResourceName())) {
                    continue;
                }
                // -1 means the DAO has no mapping for the name, so an empty oid is passed and the
                // private overload allocates one.
                int idx = this.haResourceMapDao.findIndexByObjectName(resourceName);
                if (-1 == idx) {
                    this.addHaResourceEntry(resource, resourceGrp, "");
                }
                else  {
                    this.addHaResourceEntry(resource, resourceGrp, String.valueOf(idx));
                }
                bFound = true;
                break;
            }
            if (bFound) {
                return;
            }
            // Reached only when the local group had no match; the peer group is searched with the
            // same index rules.
            resourceGrp = haStatus.getPeerResourceGroup();
            for (Resource resource : resourceGrp.getResourceList()) {
                if (resourceName.equals(resource.getResourceName())) {
                    int idx = this.haResourceMapDao.findIndexByObjectName(resourceName);
                    if (-1 == idx) {
                        this.addHaResourceEntry(resource, resourceGrp, "");
                    }
                    else  {
                        this.addHaResourceEntry(resource, resourceGrp, String.valueOf(idx));
                    }
                    bFound = true;
                    break;
                }
            }
        }
        catch (Exception ex) {
            logger.error("Error while adding HA Reqource entry", ex);
        }
        logger.debug("addHaResourceEntry with resource name: exit");
    }

    /**
     * With a stored mapping, removes the row at that index, then deletes and syncs the mapping.
     * Without one, it removes the first row whose name column equals the name.
     */
    public synchronized void removeHaResourceEntry(String resourceName) {
        logger.debug("removeHaResourceEntry: enter");
        try {
            if (StringUtil.isWhite(resourceName)) {
                logger.error("Empty resource name not allowed");
                return;
            }
            int index = this.haResourceMapDao.findIndexByObjectName(resourceName);
            if (-1 == index) {
                // Removal goes through the iterator so the scan can drop the matching row while it
                // walks the model.
                for (Iterator<HaResourceEntryRow> itr = haResourceEntryModel.iterator(); itr.hasNext();) {
                    HaResourceEntryRow haRow = itr.next();
                    if (resourceName.equals(haRow.getHaResourceName().toString())) {
                        itr.remove();
                        break;
                    }
                }
            }
            else {
                // Example: a mapping with index 3 removes the row at OID 3 if there is one. The
                // mapping is deleted and synced either way, so a mapping with no row is also
                // cleared.
                if (haResourceEntryModel.containsRow(new OID(String.valueOf(index)))) {
                    haResourceEntryModel.removeRow(new OID(String.valueOf(index)));
                }
                this.haResourceMapDao.deleteByIndex(index);
                this.snmpAccessService.ccrService.sync("snmp_ha_resource_map");
            }
        }
        catch (Exception ex) {
            logger.error("Error while updating HA Resrouce table", ex);
        }
        logger.debug("removeHaResourceEntry: exit");
    }
    
    /**
     * Reconciles the table with the current HA state. Unmapped resources get a new index and row,
     * mapped resources without a row get one, existing rows get their active node and status
     * refreshed, and mappings for resources no longer reported are removed.
     */
    public synchronized void updateHaResourceEntries() {
        logger.debug("updateHaResourceEntries: enter");
        try {
            // Snapshot of all stored mappings keyed by object name. If two mappings share a name,
            // Collectors.toMap throws IllegalStateException; the catch below logs it and the pass
            // ends before any change.
            HashMap<String, SnmpObjectMap> objMap = (HashMap<String, SnmpObjectMap>)
                    this.haResourceMapDao.loadAll().stream()
                    .collect(Collectors.toMap(SnmpObjectMap::getObjectName, Function.identity()));
            HAStatus haStatus = this.snmpAccessService.clusterService.getHAMode();
            for (ResourceGroup resourceGrp : haStatus.getResourceGroupList()) {
                for (Resource resource : resourceGrp.getResourceList()) {
                    // The index is looked up in the DAO for each resource, while the snapshot is
                    // used only to find mappings that no resource claims.
                    int idx = this.haResourceMapDao.findIndexByObjectName(resource.getResourceName());
                    if (-1 == idx) {
                        this.addHaResourceEntry(resource, resourceGrp, "");
                    }
                    else {
                        // Only the active node and status columns are rewritten for an existing
                        // row; name, description and group keep the values set when the row was
                        // added.
                        HaResourceEntryRow haRow = haResourceEntryModel.getRow(new OID(String.valueOf(idx)));
                        if (null == haRow) {
                            this.addHaResourceEntry(resource, resourceGrp, String.valueOf(idx));
                        }
                        else {
                            String statusStr = resource.getStatus().get(resourceGrp.getActiveNode()).getState();
                            haRow.setHaResourceActiveNode(new OctetString(resourceGrp.getActiveNode()));
                            haRow.setHaResourceStatus(new OctetString(statusStr.isEmpty()? "": statusStr));
                        }
                    }
                    // Any entry still in the snapshot after all groups have been walked belongs to
                    // no reported resource.
                    objMap.remove(resource.getResourceName());
                }
            }
            // Each leftover goes through removeHaResourceEntry, which deletes its row and its
            // mapping and syncs once per entry.
            for (SnmpObjectMap map :  objMap.values()) {
                this.removeHaResourceEntry(map.getObjectName());
            }
        }
        catch (Exception ex) {
            logger.error("Error while updating HA Resrouce table", ex);
        }
        logger.debug("updateHaResourceEntries: exit");
    }
    
    /**
     * Builds the first set of rows, and only when clusterService.haSupported() is true. Unlike
     * updateHaResourceEntries, it adds a row for every reported resource without checking whether
     * the model already holds one.
     */
    public synchronized void createHaResourceEntries() {
        if (snmpAccessService.clusterService.haSupported()) {
            try {
                HashMap<String, SnmpObjectMap> objMap = (HashMap<String, SnmpObjectMap>)
                        this.haResourceMapDao.loadAll().stream()
                            .collect(Collectors.toMap(SnmpObjectMap::getObjectName, Function.identity()));
                HAStatus haStatus = this.snmpAccessService.clusterService.getHAMode();
                for (ResourceGroup resourceGrp : haStatus.getResourceGroupList()) {
                    for (Resource resource : resourceGrp.getResourceList()) {
                        // Example: with stored mappings {a:1, b:2} and resources a and c, a gets a
                        // row at index 1, c gets a newly allocated index, and b's mapping is left
                        // over.
                        SnmpObjectMap map = objMap.get(resource.getResourceName());
                        if (null != map) {
                            this.addHaResourceEntry(resource, resourceGrp, String.valueOf(map.getObjectIndex()));
                            objMap.remove(resource.getResourceName());
                        }
                        else {
                            this.addHaResourceEntry(resource, resourceGrp, "");
                        }
                    }
                }
                // Leftover mappings are deleted from the DAO only, because this pass created no
                // rows for them.
                for (SnmpObjectMap map : objMap.values()) {
                    this.haResourceMapDao.deleteByIndex(map.getObjectIndex());
                }
                // One sync after the deletions covers them; each new allocation above was already
                // synced on its own.
                this.snmpAccessService.ccrService.sync("snmp_ha_resource_map");
            }
            catch (Exception ex) {
                logger.error("Failed to create ha resource entry", ex);
            }
        }
    }
}
