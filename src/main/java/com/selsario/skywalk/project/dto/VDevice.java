/*
 * Builds a tree of pool device nodes from a libzfs VdevConfig and its statistics. A constructor
 * picks a group kind, such as data, log, meta, cache, spare, read/write or NVL, and labels the
 * root. init copies the config, vdev stats and scan stats into fields, then addConfigChildren
 * creates one child per qualifying child config by calling init on it, which recurses down the
 * whole subtree. addChild links each child to its parent's kind, name and space, and relabels data
 * children named in the shared spare set. The disk list, disk-name list and storage summary all
 * walk the finished tree.
 */
package com.selsario.skywalk.project.dto;

import static com.selsario.skywalk.project.dto.VDevType.*;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.maintenance.dto.Disk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jvnet.solaris.libzfs.ScanStat;
import org.jvnet.solaris.libzfs.VdevConfig;
import org.jvnet.solaris.libzfs.VdevStat;
import org.jvnet.solaris.libzfs.ZPoolConfig;
import org.jvnet.solaris.libzfs.jna.pool_scan_func_t;

public class VDevice extends BaseDomain {
	private static final long serialVersionUID = -1736809169591721914L;
	/**
	 * Child nodes. This stays null until the first addChild, so a leaf returns null from
	 * getChildren rather than an empty list, unless setChildren supplies one.
	 */
	private List<VDevice> list;
	protected String devName;
	protected String devId;
	protected String type;
	/**
	 * A node keeps this DATA default when the spare-set constructor is called with any other kind.
	 */
	protected VDevType devType = VDevType.DATA;
	protected VDevType parentDevType;
	protected String parentDevName;
	/**
	 * Copied from the parent's space in addChild, and stays 0 on a root node.
	 */
	protected long parentSpace;
	/**
	 * Holds the pool state code for a ZPoolConfig and -1 for any other config read by initConfig.
	 */
	int poolState;
	protected String poolId;
	protected int state;
	protected int aux;
	protected long space;
	protected long dspace;
	protected long readErrors;
	protected long writeErrors;
	protected long checksumErrors;
	protected long selfHealed;
	protected boolean scanRemoving;
	protected long scanProcessed;
	/**
	 * Starts as the no-scan code and keeps it when the config has no scan statistics.
	 */
	protected long scanType = pool_scan_func_t.POOL_SCAN_NONE.getCode();
	protected long scanState;
	protected long scanStartTime;
	protected long scanEndTime;
	protected long scanErrors;
	protected long bytesExamined;
	protected long bytesToExamine;
	protected long bytesProcessed;
	protected long bytesToProcess;
	protected long bytesExaminedPerPass;
	protected long scanStartTimePerPass;
	/**
	 * Set only when scan statistics are present, from the server clock in whole seconds at read
	 * time.
	 */
	protected long currentServerTimeSec;
	protected Disk disk;
	/**
	 * Names of devices that addChild relabels as SPARE; the same set object is passed down the
	 * whole subtree that init builds.
	 */
	private HashSet <String> spareSet;
	private String usableCapacity = "";
	private String storageInfo;

	/**
	 * Only the DATA path reads config and stats into this node, and it then replaces the config
	 * name with the fixed label Data. Every other kind gets only a fixed label and its children,
	 * so its own stats stay at zero. A kind not listed here leaves devName null.
	 */
	public VDevice(VdevConfig config, VDevType devType) { 
		if(devType == DATA) {
			init(config, devType, null);
			type = devType.name();
			devName = "Data";
		} else {
			this.devType = devType;
			type = devType.name();
			if (devType == LOG) {
				devName = "L2 Write Cache";
			} else if (devType == META) {
				devName = "Meta";
			} else if(devType == CACHE) {
				devName = "L2 Read Cache";
			} else if(devType == SPARE) {
				devName = "Hot Spare";
			} else if(devType == RW) {
				devName = "L2 Read/Write Cache";
			} else if(devType == NVL) {
				devName = "NVL";
			}
			// spareSet is never set on this path, so no child of these groups is relabeled as
			// spare.
			addConfigChildren(config, devType);
		}
	}

	/**
	 * Does nothing for kinds other than DATA, which leaves an empty node with the default DATA
	 * kind.
	 */
	public VDevice(VdevConfig config, VDevType devType, HashSet <String> spareSet) {
		if(devType == DATA) {
			init(config, devType, spareSet);
			type = devType.name();
			devName = "Data";
		} 
		
	}

	/**
	 * Leaf for a known disk. getDiskList matches the type string disk to collect this Disk.
	 */
	public VDevice(VDevType devType, Disk disk) {
		this.devName = disk.getAlias();
		this.devType = devType;
		this.disk = disk;
		this.type = "disk";
	}

	public VDevice() {
		
	}
	
	/**
	 * The spare set must be stored before addConfigChildren runs, because addChild reads it while
	 * the children are attached. config must be non-null, since initConfig dereferences it at
	 * once.
	 */
	void init (VdevConfig config, VDevType devType, HashSet <String> spareSet) {
		this.devType = devType;
		this.spareSet = spareSet;
		initConfig(config);
		initVdevStat(config.getVdevStat());
		initScanStat(config.getScanStat());
		addConfigChildren(config, devType);
	}
	
	/**
	 * SPARE and CACHE groups read the named spares and l2cache child arrays, and every other kind
	 * filters the plain children. Null and hole entries are skipped in all three branches.
	 */
	protected void addConfigChildren(VdevConfig config, VDevType devType) {
		if(config != null && config.getChildren() != null) {
			if(devType == SPARE) {
				VdevConfig[] spConfig = config.getChildren("spares");
				if(spConfig != null) {
					for(VdevConfig sVdev: spConfig) {
						if(sVdev!= null && !sVdev.isHole()) {
							VDevice child = new VDevice();
							child.init(sVdev, devType, spareSet);
							addChild(child);
						}
					}
				}
			} else if(devType == CACHE) {
				VdevConfig[] caConfig = config.getChildren("l2cache");
				if(caConfig != null) {
					for(VdevConfig cVdev: caConfig) {
						if(cVdev!= null && !cVdev.isHole()) {
							VDevice child = new VDevice();
							child.init(cVdev, devType, spareSet);
							addChild(child);
						}
					}
				}
			} else {
				for(VdevConfig vdev: config.getChildren()) {
					// Each test reads as (devType == X) == vdev.isX(). A child is kept only when
					// its flag matches whether this tree is of kind X, unless the parent config
					// carries that flag itself. For example, when building a DATA tree, a log
					// child gives false == true and is dropped. When building a LOG tree, a plain
					// child is dropped unless its parent is a log vdev. For META, a parent whose
					// name starts with replacing also admits any child.
					if(vdev != null && !vdev.isHole()//Empty vdeves types
						&& (devType == LOG == vdev.isLog() || config.isLog()) //Check if child has log property
						&& (devType == META == vdev.isMeta() || config.getName().startsWith("replacing") || config.isMeta()) //Check if child has Meta property
						&& (devType == NVL == vdev.isNvl() || config.isNvl())) { //Check if child has NVL property
						// The child's init recurses with the same kind and spare set, so the whole
						// subtree is built before addChild attaches it. As a result, the child's
						// own children take their parent kind before any spare relabel of the
						// child.
						VDevice child = new VDevice();
						child.init(vdev, devType, spareSet);
						addChild(child);
					}
				}
			}
		}		
	}
	
	protected void initConfig(VdevConfig config) {
		this.devName = config.getName();
		this.devId = config.getDevId();
		this.type = config.getType();
		// Only a pool-level config carries pool state and id; nested vdevs get -1 and an empty id.
		if(config instanceof ZPoolConfig) {
			this.poolState = ((ZPoolConfig)config).getPoolState().code;
			this.poolId = ((ZPoolConfig)config).getPoolId();
		} else {
			this.poolState = -1;
			this.poolId = "";
		}
	}
	
	protected void initVdevStat(VdevStat vdevStat) {
		this.state = vdevStat.getVsState().getCode();
		this.aux = vdevStat.getVsAux().getCode();
		this.readErrors = vdevStat.getVsReadErrors();
		this.writeErrors = vdevStat.getVsWriteErrors();
		this.checksumErrors = vdevStat.getVsChecksumErrors();
		this.selfHealed = vdevStat.getVsSelfHealed();
		this.scanRemoving = vdevStat.isVsScanRemoving();
		this.scanProcessed = vdevStat.getVsScanProcessed();
		this.space = vdevStat.getVsSpace();
		this.dspace = vdevStat.getVsDspace();
	}
	
	protected void initScanStat(ScanStat scanStat) {
		// A null scan stat leaves every scan field at its default, including the no-scan type.
		if (scanStat == null) {
			return;
		}
		this.scanType = scanStat.pss_func;
		this.scanState = scanStat.pss_state;
		this.scanStartTime = scanStat.pss_start_time;
		this.scanEndTime = scanStat.pss_end_time;
		this.scanErrors = scanStat.pss_errors;
		this.bytesExamined = scanStat.pss_examined;
		this.bytesToExamine = scanStat.pss_to_examine;
		this.bytesProcessed = scanStat.pss_processed;
		this.bytesToProcess = scanStat.pss_to_process;
		this.bytesExaminedPerPass = scanStat.pss_pass_exam;
		this.scanStartTimePerPass = scanStat.pss_pass_start;
		// Integer division truncates to whole seconds; for example, 5999 ms gives 5.
		this.currentServerTimeSec = System.currentTimeMillis()/1000;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setDevType(VDevType type) {
		this.devType = type;
	}
	
	public void setDisk(Disk disk) {
		this.disk = disk;
	}
	
	//Do not use below setters
	public void setPoolState(int poolState) {
	}
	/**
	 * This setter and its neighbours in the block have empty bodies, so values passed in are
	 * dropped and the fields keep what init read.
	 */
	public void setPoolId(String poolId) {
	}
	public void setState(int state) {
	}
	public void setAux(int aux) {
	}
	public void setReadErrors(long readErrors) {
	}
	public void setWriteErrors(long writeErrors) {
	}
	public void setChecksumErrors(long checksumErrors) {
	}
	public void setSelfHealed(long selfHealed) {
	}
	public void setScanRemoving(boolean scanRemoving) {
	}
	public void setScanProcessed(long scanProcessed) {
	}
	public void setSpace(long space) {
	}
	public void setDspace(long dspace) {
	}
	public void setScanType(long scanType) {
	}
	public void setScanState(long scanState) {
	}
	public void setScanStartTime(long scanStartTime) {
	}
	public void setScanEndTime(long scanEndTime) {
	}
	public void setBytesExamined(long bytesExamined) {
	}
	public void setBytesToExamine(long bytesToExamine) {
	}
	public void setBytesProcessed(long bytesProcessed) {
	}
	public void setBytesToProcess(long bytesToProcess) {
	}
	public void setBytesExaminedPerPass(long bytesExaminedPerPass) {
	}
	public void setScanStartTimePerPass(long scanStartTimePerPass) {
	}
	public void setCurrentServerTimeSec(long currentServerTimeSec) {
	}
	//Do not use above setters

	public List<VDevice> getChildren() {
		return list;
	}

	public void setChildren(List<VDevice> list) {
		this.list = list;
	}

	/**
	 * Creates the list on first use. A DATA child whose name is in this node's spare set becomes
	 * SPARE. The check uses the parent's set, so a null set on the parent turns relabeling off.
	 */
	public void addChild(VDevice child) {
		if(list == null) {
			list = new ArrayList<VDevice>();
		}
		if(child.devType == DATA && spareSet != null && spareSet.contains(child.devName)) {
			child.devType = SPARE;
		}
		setParentProps(child);
		list.add(child);
	}

	public String getType() {
		return type;
	}

	public VDevType getDevType() {
		return devType;
	}

	public Disk getDisk() {
		return disk;
	}

	public int getPoolState() {
		return poolState;
	}

	public String getPoolId() {
		return poolId;
	}

	public VDevType getParentDevType() {
		return parentDevType;
	}

	public void setParentDevType(VDevType parentDevType) {
		this.parentDevType = parentDevType;
	}

	public String getParentDevName() {
		return parentDevName;
	}

	public void setParentDevName(String parentDevName) {
		this.parentDevName = parentDevName;
	}

	public long getParentSpace() {
		return parentSpace;
	}

	public void setParentSpace(long parentSpace) {
		this.parentSpace = parentSpace;
	}

	public void setDevName(String devName) {
		this.devName = devName;
	}

	public String getDevName() {
		return devName;
	}

	public String getDevId() {
		return devId;
	}

	public void setDevId(String devId) {
		this.devId = devId;
	}

	public int getState() {
		return state;
	}

	public int getAux() {
		return aux;
	}

	public long getReadErrors() {
		return readErrors;
	}

	public long getWriteErrors() {
		return writeErrors;
	}

	public long getChecksumErrors() {
		return checksumErrors;
	}

	public long getSelfHealed() {
		return selfHealed;
	}

	public boolean isScanRemoving() {
		return scanRemoving;
	}

	public long getScanProcessed() {
		return scanProcessed;
	}

	public long getSpace() {
		return space;
	}
	
	public long getDSpace() {
		return dspace;
	}

	public long getScanType() {
		return scanType;
	}
	
	public long getScanState() {
		return scanState;
	}
	
	public long getScanStartTime() {
		return scanStartTime;
	}
	
	public long getScanEndTime() {
		return scanEndTime;
	}
	
	public long getScanErrors() {
		return scanErrors;
	}
	
	public long getBytesExamined() {
		return bytesExamined;
	}
	
	public long getBytesToExamine() {
		return bytesToExamine;
	}
	
	public long getBytesProcessed() {
		return bytesProcessed;
	}
	
	public long getBytesToProcess() {
		return bytesToProcess;
	}
	
	public long getBytesExaminedPerPass() {
		return bytesExaminedPerPass;
	}
	
	public long getScanStartTimePerPass() {
		return scanStartTimePerPass;
	}
	
	public long getCurrentServerTimeSec() {
		return currentServerTimeSec;
	}

	public HashSet<String> getSpareSet() {
		return spareSet;
	}

	public void setSpareSet(HashSet<String> spareSet) {
		this.spareSet = spareSet;
	}

	public String getUsableCapacity() {
		return usableCapacity;
	}

	public void setUsableCapacity(String usableCapacity) {
		this.usableCapacity = usableCapacity;
	}

	public String getStorageInfo() {
		// The result is recomputed from the disks in the current tree on each call. Disks are
		// grouped by their size text with spaces removed, and each group is counted. For example,
		// three disks of 1.8 TB and one of 900 GB give 3 x 1.8TB, 1 x 900GB. Group order follows
		// HashMap iteration, and a tree with no disks gives an empty string.
		StringBuilder storageInfo = new StringBuilder();
		Map<String,Integer> diskCountMap = new HashMap <String,Integer> ();
		for(Disk disk: this.getDiskList()) {
			String diskSizeWithMetric = disk.getSizeH().replace(" ", "");
			Integer count=diskCountMap.get(diskSizeWithMetric);
			if(count==null){
				diskCountMap.put(diskSizeWithMetric,new Integer(1));
			} else {
				count++;
				diskCountMap.put(diskSizeWithMetric, new Integer(count));
			}
		}
		for(String capacity:diskCountMap.keySet()) {
			Integer count = diskCountMap.get(capacity);
			if(storageInfo.length() > 0) {
				storageInfo.append(", ").append(count).append(" x ").append(capacity);
			} else {
				storageInfo.append(count).append(" x ").append(capacity);
			}
		}
		return storageInfo.toString();
	}

	public void setStorageInfo(String storageInfo) {
		this.storageInfo = storageInfo;
	}
	
	/**
	 * A child counts only when its type is disk and it holds a Disk. Any other child, including a
	 * disk-typed child without a Disk, is searched through its own children, which yields nothing
	 * for a leaf. Nodes built by init carry no Disk, so they contribute only after setDisk.
	 */
	public List <Disk> getDiskList(){
		List <Disk> diskList = new ArrayList <Disk> ();
		if(list != null) {
			for(VDevice child: list) {
				if(child.getType() != null && child.getType().equals("disk") && child.getDisk() != null) {
					diskList.add(child.getDisk());
				} else {
					diskList.addAll(child.getDiskList());
				}
			}
		}
		return diskList;
	}
	
	/**
	 * Unlike getDiskList, a leaf here is any child with null or empty children, whatever its type,
	 * and its devName is taken.
	 */
	public List <String> getDiskNamesList(){
		List <String> diskList = new ArrayList <String> ();
		if(list != null) {
			for(VDevice child: list) {
				if(child.getChildren() == null || child.getChildren().isEmpty()) {
					diskList.add(child.getDevName());
				} else {
					diskList.addAll(child.getDiskNamesList());
				}
			}
		}
		return diskList;
	}
	
	/**
	 * Copies the parent's kind, name and space at the time of the call, so later changes to the
	 * parent do not reach the child.
	 */
	private void setParentProps(VDevice child) {
		child.setParentDevType(this.getDevType());
		child.setParentDevName(this.getDevName());
		child.setParentSpace(this.getSpace());
	}
}
