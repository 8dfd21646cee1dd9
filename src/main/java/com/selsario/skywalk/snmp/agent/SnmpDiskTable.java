/*
 * Publishes storage disks as rows of an SNMP table built with SNMP4J, indexed by chassis index and
 * bay index, with read-only alias, size, state, type and pool-name columns. The constructor builds
 * the table structure. createDiskEntries rebuilds every row, and updateDiskEntries reconciles the
 * existing rows against the disk service. Both first refresh gDiskStatusMap and gDiskPoolMap by
 * walking each HA pool's vdev tree, and the row-building code reads those maps. Each alias's
 * assigned index is persisted through diskMapDao and then synced with ccrService, so setDiskMapDao
 * must be called before creating or updating entries.
 */
package com.selsario.skywalk.snmp.agent;

import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolConfig;
import com.selsario.skywalk.project.dto.VDevice;
import com.selsario.skywalk.snmp.dao.JdbcSnmpDiskMapDao;
import com.selsario.skywalk.snmp.dto.SnmpObjectIndexMap;
import com.selsario.skywalk.snmp.service.SNMPAccessService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jvnet.solaris.libzfs.jna.vdev_state_t;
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
import org.snmp4j.smi.Variable;

public class SnmpDiskTable 
{
	Logger logger = LoggerFactory.getLogger(SnmpDiskTable.class);
	
	private SNMPAccessService snmpAccessService ;
	private MOFactory moFactory ;
	private JdbcSnmpDiskMapDao diskMapDao;
    
    /**
     * Maps a vdev device name to its state string, rebuilt on every refresh; lookups use the disk
     * alias, so a disk only gets a state when its alias equals the vdev device name.
     */
    private Map<String, String> gDiskStatusMap = new HashMap<>();
	/**
	 * Maps a vdev device name to the name of the pool it was found in, filled alongside
	 * gDiskStatusMap.
	 */
	private Map<String, String> gDiskPoolMap = new HashMap<>();
    
	private MOTableSubIndex diskEntryIndexes[] ;
	private MOTableIndex diskEntryIndex ;
	private MOTable<DiskEntryRow, MOColumn, MOMutableTableModel<DiskEntryRow>> diskEntry;

	public MOTable<DiskEntryRow, MOColumn, MOMutableTableModel<DiskEntryRow>> getDiskEntry() {
		return diskEntry;
	}

	public void setDiskEntry(MOTable<DiskEntryRow, MOColumn, MOMutableTableModel<DiskEntryRow>> diskEntry) {
		this.diskEntry = diskEntry;
	}
	
	 // Column sub-identifier definitions for diskEntry:
   public static final int colDiskAlias = 3;
   public static final int colDiskSize = 4;
   public static final int colDiskState = 5;
   public static final int colDiskType = 6;
   public static final int colDiskPoolName = 7;

	
    // OID definitions
    public static final OID oidDiskEntry = 
        new OID(new int[] {1,3,6,1,4,1,43906,1,3,2,1 });
    /**
     * Sub-identifiers 1 and 2 under the entry are the two index parts, which is why data columns
     * start at 3.
     */
    public static final OID oidDiskChassisIdx =
        new OID(new int[] {1,3,6,1,4,1,43906,1,3,2,1,1 });
    public static final OID oidDiskIndex = 
        new OID(new int[] {1,3,6,1,4,1,43906,1,3,2,1,2 });
    
	public static final String tcModuleSNMPv2Tc = "SNMPv2-TC";
	public static final String tcDefDisplayString = "DisplayString";
	
    /**
     * Positions in a row's value array and in the column array, not column sub-identifiers:
     * position 0 (alias) is column 3, position 4 (pool name) is column 7.
     */
    public static final int idxDiskAlias = 0;
    public static final int idxDiskSize = 1;
    public static final int idxDiskState = 2;
    public static final int idxDiskType = 3;
    public static final int idxDiskPoolName = 4;


	protected MOMutableTableModel<DiskEntryRow> diskEntryModel ;
	
	/**
	 * A failure while building the table is only logged, so diskEntry and diskEntryModel can stay
	 * null after construction.
	 */
	public SnmpDiskTable(SNMPAccessService snmpAccessService,
			MOFactory moFactory) {
		super();
		try{
			this.snmpAccessService = snmpAccessService;
			this.moFactory = moFactory;
			createDiskTable();
		}catch(Exception ex){
			logger.error("SelsarioSnmpDiskTable ctor error : ",ex);
		}
	}

	public synchronized JdbcSnmpDiskMapDao getDiskMapDao() {
		return diskMapDao;
	}

	public synchronized void setDiskMapDao(JdbcSnmpDiskMapDao diskMapDao) {
		this.diskMapDao = diskMapDao;
	}

	/**
	 * Typed view over a row's value array: each accessor casts the value at one idx position, so
	 * rows must be built with values in idx order and of the matching SNMP types.
	 */
	public class DiskEntryRow extends DefaultMOMutableRow2PC {
		    
		    public DiskEntryRow(OID index, Variable[] values) {
					super(index, values);
				}

				// get/set methods for column diskAlias
				public OctetString getDiskAlias() {
					return (OctetString) super.getValue(idxDiskAlias);
				}

				public void setDiskAlias(OctetString newValue) {
				    super.setValue(idxDiskAlias, newValue);
				}
				
				// get/set methods for column diskSize
				public Counter64 getDiskSize() {
					return (Counter64) super.getValue(idxDiskSize);
				}

				public void setDiskSize(Counter64 newValue) {
				    super.setValue(idxDiskSize, newValue);
				}
				
				// get/set methods for column diskState
				public OctetString getDiskState() {
					return (OctetString) super.getValue(idxDiskState);
				}

				public void setDiskState(OctetString newValue) {
				    super.setValue(idxDiskState, newValue);
				}
				
				// get/set methods for column diskType
				public OctetString getDiskType() {
					return (OctetString) super.getValue(idxDiskType);
				}

				public void setDiskType(OctetString newValue) {
				    super.setValue(idxDiskType, newValue);
				}
				
				// get/set methods for column diskPoolName
				public OctetString getDiskPoolName() {
					return (OctetString) super.getValue(idxDiskPoolName);
				}

				public void setDiskPoolName(OctetString newValue) {
				    super.setValue(idxDiskPoolName, newValue);
				}
				
				/**
				 * Each known position goes through its typed getter, so a value of the wrong type
				 * at that position fails with ClassCastException rather than being returned.
				 */
				@Override
				public Variable getValue(int column) {
			        switch (column) {
			        case idxDiskAlias:
					return getDiskAlias();
				case idxDiskSize:
					return getDiskSize();
				case idxDiskState:
					return getDiskState();
				case idxDiskType:
					return getDiskType();
				case idxDiskPoolName:
					return getDiskPoolName();

					default:
			            return super.getValue(column);
			        }
				}

				/**
				 * Listed positions are cast before storing; positions not listed, including the
				 * state position, are stored directly by the superclass.
				 */
				@Override
				public void setValue(int column, Variable value) {
			        switch (column) {
			        case idxDiskAlias:
			            setDiskAlias((OctetString) value);
			            break;
			        case idxDiskSize:
			            setDiskSize((Counter64) value);
			            break;
			        case idxDiskType:
			            setDiskType((OctetString) value);
			            break;
			        case idxDiskPoolName:
			            setDiskPoolName((OctetString) value);
			            break;
			        default:
			            super.setValue(column, value);
			        }
			    }


	}
	
	/**
	 * Set on the model so that any rows it creates itself are DiskEntryRow instances; freeRow has
	 * nothing to release.
	 */
	class DiskEntryRowFactory implements MOTableRowFactory<DiskEntryRow> {

	    @Override
	    public synchronized DiskEntryRow createRow(OID index, Variable[] values)
	        throws UnsupportedOperationException
	    {
	        return new DiskEntryRow(index, values);
	        
	    }

			@Override
			public synchronized void freeRow(DiskEntryRow row) {
				
			}
	    
	}
	public MOTable<DiskEntryRow, MOColumn, MOMutableTableModel<DiskEntryRow>> getDiskEntries(){
		return this.diskEntry;
	}

	private void createDiskTable()	{

	    // Index definition for diskEntry:
	    diskEntryIndexes = new MOTableSubIndex[] {
	        moFactory.createSubIndex(oidDiskChassisIdx, SMIConstants.SYNTAX_INTEGER, 1, 1),
	        moFactory.createSubIndex(oidDiskIndex, SMIConstants.SYNTAX_INTEGER, 1, 1)
	    };
	    // Each sub-index is a single integer of fixed length 1, so a row index OID is exactly two
	    // sub-identifiers, e.g. 1.7 for chassis 1, bay 7.
	    diskEntryIndex = moFactory.createIndex(diskEntryIndexes,
	          false, new MOTableIndexValidator() {
	        public boolean isValidIndex(OID index) {
	            // every index is accepted
	            return true;
	        }
	    });

	    // Columns for diskEntry:
	    MOColumn diskEntryColumns[] = new MOColumn[5];
	    diskEntryColumns[idxDiskAlias] = moFactory.createColumn(colDiskAlias,
	        SMIConstants.SYNTAX_OCTET_STRING,
	        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),tcModuleSNMPv2Tc, tcDefDisplayString);
	    diskEntryColumns[idxDiskSize] = moFactory.createColumn(colDiskSize,
	        SMIConstants.SYNTAX_COUNTER64,
	        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
	    diskEntryColumns[idxDiskState] = moFactory.createColumn(colDiskState,
	    	        SMIConstants.SYNTAX_OCTET_STRING,
	    	        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),tcModuleSNMPv2Tc, tcDefDisplayString);
	    diskEntryColumns[idxDiskType] = moFactory.createColumn(colDiskType,
	    	        SMIConstants.SYNTAX_OCTET_STRING,
	    	        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),tcModuleSNMPv2Tc, tcDefDisplayString);
	    diskEntryColumns[idxDiskPoolName] = moFactory.createColumn(colDiskPoolName,
	    	        SMIConstants.SYNTAX_OCTET_STRING,
	    	        moFactory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY),tcModuleSNMPv2Tc, tcDefDisplayString);

	    // Table model for diskEntry:
	    diskEntryModel = (MOMutableTableModel)moFactory.createTableModel(oidDiskEntry, diskEntryIndex, diskEntryColumns);
	    diskEntryModel.setRowFactory(new DiskEntryRowFactory());

	    // Table:
	    diskEntry = moFactory.createTable(oidDiskEntry, diskEntryIndex, diskEntryColumns,
	                        diskEntryModel);
	    
	}	
	
	// Walks the vdev tree and records state and pool of every disk leaf
	private void fillDeviceStatus(VDevice vdev, String poolName){
		
		// Only nodes of type "disk" are recorded, but the recursion still visits every child, so
		// disks nested under mirror or raidz vdevs are reached; a device name seen twice keeps its
		// last pool and state.
		if(vdev.getType().equalsIgnoreCase("disk")){
			gDiskStatusMap.put(vdev.getDevName(),
					vdev_state_t.fromCode(vdev.getState()).getState());
			gDiskPoolMap.put(vdev.getDevName(), poolName);
		}
		List<VDevice> children = vdev.getChildren();
		if(children != null){
			for(VDevice child: children){
				fillDeviceStatus(child, poolName);
			}
		}
	}
	
	private synchronized void updateDiskDeviceStatus(){
		// Clearing first means disks no longer in any HA pool lose their state and pool, and later
		// show empty strings.
		gDiskStatusMap.clear();
		gDiskPoolMap.clear();
		List<Pool> poolList = snmpAccessService.poolService.getHAPoolList();
		for(Pool pool: poolList){
			PoolConfig pConfig = pool.getPoolConfig();
			List<VDevice> children = pConfig.getChildren();
			if (children != null){
	            for(VDevice vdev: children){
	            	fillDeviceStatus(vdev, pool.getPoolName());
	            }
			}
            
		}
	}
	
	/**
	 * Reconciles the current rows with the disk service instead of rebuilding them, so rows keep
	 * their indexes. Any exception, including the IllegalStateException that Collectors.toMap
	 * throws when two disks share an alias, is logged and stops the update.
	 */
	public synchronized void updateDiskEntries() {
	    logger.debug("updateDiskEntries: entry");
	  try{
		List<Disk> diskList = snmpAccessService.diskService.getDiskList();
		HashMap<String, Disk> systemDiskMap =
				(HashMap<String, Disk>) diskList.stream().collect(
					Collectors.toMap(Disk::getAlias, Function.identity()));			
		List<SnmpObjectIndexMap> objList = diskMapDao.loadAll();
		HashMap<String, SnmpObjectIndexMap> snmpDiskObjMap =
				(HashMap<String, SnmpObjectIndexMap>) objList.stream().
				collect(Collectors.toMap(SnmpObjectIndexMap::getObjectName,
								Function.identity()));				
		updateDiskDeviceStatus();
	   // Rows are removed through the iterator so the model can be changed during the walk.
	   Iterator<DiskEntryRow> diskItr = diskEntryModel.iterator();

	   while(diskItr.hasNext())
	   {
		   DiskEntryRow diskRow = diskItr.next();
		   String diskAlias = diskRow.getDiskAlias().toString();
			// The disk service no longer reports this alias: the row is dropped, and any persisted
			// index mapping is deleted and synced.
			if(null == systemDiskMap.get(diskAlias)){
				logger.debug("deleting disk oid: {}",  diskRow.getIndex().toString());
				diskItr.remove();
				SnmpObjectIndexMap diskObj = snmpDiskObjMap.get(diskAlias);
				if(null != diskObj){
					diskMapDao.deleteByIndex("DISK", diskObj.getObjectIndex());
					snmpAccessService.ccrService.sync("snmp_disk_map");
				}
			}else{
				 // For a disk that is still present, only pool and state are refreshed; alias,
				 // size and type keep their values from when the row was added.
				 String diskStatus = gDiskStatusMap.get(diskAlias);
				 String poolName = gDiskPoolMap.get(diskAlias);
				 diskRow.setDiskPoolName(new OctetString(poolName == null ? "" : poolName));
				 diskRow.setDiskState(new OctetString(diskStatus == null ? "" : diskStatus));
				 // Removing matched aliases leaves systemDiskMap holding only disks that have no
				 // row yet.
				 systemDiskMap.remove(diskAlias);
			}
	   }
	   
	   for(Disk disk: systemDiskMap.values()){
		   SnmpObjectIndexMap diskObj = snmpDiskObjMap.get(disk.getAlias());
		   // A new disk reuses its persisted index if one exists; the empty string makes
		   // addDiskEntry derive and store a fresh one.
		   addDiskEntry(disk, null == diskObj ? "" : diskObj.getObjectIndex());
	   }	   
	  }catch(Exception ex){
		  logger.error("update disk entry threw an expetion", ex);
	  }
	    logger.debug("updateDiskEntries: exit");
	}

	/**
	 * Builds a row's values in idx order and adds it to the model under the given index, or under
	 * a new chassis.bay index when oid is blank. Returns the index used, or "" for a null disk.
	 */
	private synchronized String addDiskEntry(Disk disk, String oid)	{
		if(null == disk){
			logger.error("could not add Disk: null value detected");
			return "";
		}
		String index = oid;

		String diskStatus = "";
		String poolName = "";
		// State is looked up only when the disk reports a pool, so a disk with no pool gets empty
		// state and pool columns even if a vdev entry matched its alias.
		if(disk.getPool() != null){
			poolName = disk.getPool().getPoolName();
			diskStatus = gDiskStatusMap.get(disk.getAlias());
		}
		OctetString diskHealth = new 
				OctetString(diskStatus == null ? "" : diskStatus);
		OctetString diskPoolName = new OctetString(poolName);

		OctetString diskType = new
				OctetString( disk.getDiskType().isEmpty() ? "" : disk.getDiskType());

		Counter64 diskSize = new Counter64(disk.getSize());
		Variable rowValues[] = 
				new Variable[] {
				new OctetString(disk.getAlias().isEmpty() ? "" : disk.getAlias()),
				diskSize, diskHealth, diskType, diskPoolName};
		// Example: chassis index 2 and bay index 5 give "2.5", which becomes OID 2.5 under the
		// entry; this new mapping is inserted for the alias and synced, while a supplied index is
		// reused without writing anything.
		if(StringUtil.isWhite(oid)){
			// index in the model is specified as TableIndex.(chassis_index).(disk_index)
			StringBuilder sb = new StringBuilder();
			int bayIndex = disk.getBayIndex();
			sb = sb.append(disk.getChassisIndex()).append(".").append(bayIndex);
			index = sb.toString();
			diskEntryModel.addRow(new DiskEntryRow(new OID(index), rowValues));
			SnmpObjectIndexMap map = new SnmpObjectIndexMap("DISK", disk.getAlias(), index);
			diskMapDao.insert(map);
			snmpAccessService.ccrService.sync("snmp_disk_map");
		}else{
			diskEntryModel.addRow(new DiskEntryRow(new OID(index), rowValues));
		}
		logger.debug("disk entry: {} : {}", disk.getAlias(), index);
		return index;
	}
	
	/**
	 * Full rebuild: status maps are refreshed, then all rows are cleared and re-added. Persisted
	 * mappings decide each disk's index, so indexes stay stable across rebuilds. The alias map is
	 * built outside the try block, so a duplicate alias propagates to the caller before the model
	 * is cleared.
	 */
	public synchronized void createDiskEntries(){
	    logger.debug("createDiskEntries: entry");	
		List<Disk> diskList = snmpAccessService.diskService.getDiskList();
		HashMap<String, Disk> diskMap =
				(HashMap<String, Disk>) diskList.stream().collect(
					Collectors.toMap(Disk::getAlias, Function.identity()));			

		updateDiskDeviceStatus();
		diskEntryModel.clear();
		try{
			List<SnmpObjectIndexMap> objList = diskMapDao.loadAll();
			for(SnmpObjectIndexMap objMap : objList){
				Disk disk = diskMap.get(objMap.getObjectName());
				if(null == disk){
					// A stored mapping whose alias no longer matches a disk is deleted, so its
					// index is no longer kept for that alias.
					diskMapDao.deleteByIndex("DISK", objMap.getObjectIndex());
				}else{
					addDiskEntry(disk, objMap.getObjectIndex());
					// Removed so the loop below adds only disks without a stored mapping, each
					// under a newly derived index.
					diskMap.remove(objMap.getObjectName());
				}
			}
			for(Disk disk: diskMap.values()){
				addDiskEntry(disk, "");
			}
		}catch(Exception ex){
			logger.error("Failed to create disk entry", ex);
		}		
	    logger.debug("createDiskEntries: exit");
	}
}
