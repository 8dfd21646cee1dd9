package com.selsario.skywalk.project.service;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.dao.ResourceDao;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.dto.UnusedDiskInfo;
import com.selsario.skywalk.monitoring.dto.query.enums.ProtocolType;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.disk.DiskEncryptionData;
import com.selsario.skywalk.notificationSystem.events.disk.DiskEventData;
import com.selsario.skywalk.notificationSystem.events.disk.DiskEventIF;
import com.selsario.skywalk.notificationSystem.events.disk.DiskEventTypeIF;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.VDevType;
import com.selsario.skywalk.project.dto.VDevice;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.solaris.lib.disk.encryption.LibDiskEncryption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("poolService")
@RemotingDestination
public class PoolService extends BaseZFSService implements IPoolService {
    @Autowired
    SystemInfoService systemInfoService;

    @Autowired
	IscsiService iscsiService;
	
	@Autowired
	FcService fcService;
	
	@Autowired
	private BaseStmfService baseSTMFService;
	
    @Autowired
	private ResourceDao resourceDao;

    @Autowired
    private ServiceManager serviceManager;
    
    @Autowired
    private LibDiskEncryption libDiskEncryption;
    
    @Autowired
    private EventCreatorIF eventCreatorIF;
    
    @Autowired
    private ProjectService projectService;
    @Value("${iflash.pool.create.enabled}")
    public String iflashPoolCreateEnabled;
    
    @Value("${min.mirror.groups}")
	public int minMirrorGroups;

	@Value("${max.pools.allowed}")
	public int maxPoolsAllowed;
	@Value("${min.ssd.group.width.raidz}")
	public int minimumssdGroupWidthRaidz;
	@Value("${min.ssd.group.width.raidz2}")
	public int minimumssdGroupWidthRaidz2;
	@Value("${min.hdd.group.width.raidz2}")
	public int minimumhddGroupWidthRaidz2;
	@Value("${min.ssd.group.width.raidz3}")
	public int minimumssdGroupWidthRaidz3;
	@Value("${min.hdd.group.width.raidz3}")
	public int minimumhddGroupWidthRaidz3;
	@Value("${min.raid.groups.single.allflash}")
	public int minRaidGroupsSingleAllFlash;
	@Value("${min.raid.groups.double.allflash}")
	public int minRaidGroupsDoubleAllFlash;
	@Value("${min.raid.groups.triple.allflash}")
	public int minRaidGroupsTripleAllFlash;
	@Value("${min.raid.groups.single.hybrid}")
	public int minRaidGroupsSingleHybrid;
	@Value("${min.raid.groups.double.hybrid}")
	public int minRaidGroupsDoubleHybrid;
	@Value("${min.raid.groups.triple.hybrid}")
	public int minRaidGroupsTripleHybrid;

	@Value("${min.raid.groups.single.nvme}")
	public int minRaidGroupsSingleNVMe;

	@Value("${min.raid.groups.double.nvme}")
	public int minRaidGroupsDoubleNVMe;

	@Value("${min.raid.groups.triple.nvme}")
	public int minRaidGroupsTripleNVMe;

	@Value("${min.nvme.group.width.raidz}")
	public int minimumNvmeGroupWidthRaidz;

	@Value("${min.nvme.group.width.raidz2}")
	public int minimumNvmeGroupWidthRaidz2;

	@Value("${min.nvme.group.width.raidz3}")
	public int minimumNvmeGroupWidthRaidz3;

	private static Object nvlLockObject = new Object();
	
    /**
     * Creates diskEncryptionData event and delegates it to the event creator
     * to generate the event of type "DiskEventTypeIF.MIXED_ENCRYPTED_DRIVES".
     * Note: Does NOT send event if all or no disks are encrypted.
     * 
     * @param   operation   The type of operation performed on pool.
     */
    public void sendSEDEvent(String operation) {
        Map<String, Boolean> disksEncryptionStatus = libDiskEncryption.getDisksEncryptionStatus();
        HashSet<Boolean> booleans = new HashSet<Boolean>(disksEncryptionStatus.values());
        
        // A set of the status values has size 0 or 1 when every disk reports the same status or no
        // disk is reported. So the event goes out only when encrypted and non-encrypted disks are
        // both present.
        boolean areAllDrivesEncrypted = booleans.size() <= 1;
        if (!areAllDrivesEncrypted) {
            Map<String, String> eventDescriptionParameters = new HashMap<>();
            eventDescriptionParameters.put("<array_os_name>", systemInfoService.getArrayOSName());
            DiskEventTypeIF diskEventTypeIF = DiskEventTypeIF.MIXED_ENCRYPTED_DRIVES;
            
            EventGeneralData eventGeneralData =
                new EventGeneralData(UUID.randomUUID().toString(), "", "Pool-Service", eventDescriptionParameters);
            
            final String warning = operation + ", may have a mix of SEDs and non-SEDs.";
            
            List<IEventSpecificDataIF> otherData = new ArrayList<IEventSpecificDataIF>();
            otherData.add(new DiskEncryptionData(disksEncryptionStatus));
            
            // This anonymous subclass puts the Warning triplet ahead of the base identification
            // data. The warning string is final so this inner class can capture it.
            DiskEventData diskEventData = new DiskEventData(null, otherData) {
                
                @Override
                public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
                    List<Triplet<String, String, Boolean>> eventIdentificationData =
                        new ArrayList<Triplet<String, String, Boolean>>();
                    
                    eventIdentificationData.add(new Triplet<String, String, Boolean>("Warning", warning, true));
                    
                    List<Triplet<String, String, Boolean>> otherData = super.getEventIdentificationData();
                    eventIdentificationData.addAll(otherData);
                    
                    return eventIdentificationData;
                }
            };
            
            eventCreatorIF.createAndSendEvent(DiskEventIF.class, diskEventTypeIF, eventGeneralData, diskEventData);
        }
    }
	
	/**
	 * Checks warning from unusedDiskInfo object and throws {@link ZebiException}
	 * if a warning exists.
	 *  
	 * @param unusedDiskInfo unused disk information
	 * 
	 * @throws ZebiException whenever warning exists
	 */
	private void checkUnusedDiskInfoWarning(UnusedDiskInfo unusedDiskInfo) {
		StringBuilder unusedDiskInfoWarning = unusedDiskInfo.getUnusedHDD().getWarning();
		// Any non-blank warning text on the unused HDD info aborts the operation with that text as
		// the message.
		if (!StringUtil.isWhite(unusedDiskInfoWarning.toString())) {
			throw new ZebiException(unusedDiskInfoWarning.toString());
		}
	}
	@RemotingInclude
	@Secured("auth#")
	public boolean isIflashPoolCreateEnabled() {
		// Only "true", in any case, enables this; null or any other text gives false.
		return Boolean.valueOf(iflashPoolCreateEnabled);
	}
	/**
	 * This method determines whether, given the number of pools that already exist, this next pool that's being created will be the last 
	 * pool that can exist for this array.
	 * 
	 * @param currentPoolsCount the number of pools that currently exist in this array
	 * @return true if this next pool creation would create the last possible pool in this array; false othewise
	 */
	private boolean isLastPool(int currentPoolsCount) {
		// Example: with maxPoolsAllowed 4, a count of 3 returns true and a count of 2 returns
		// false.
		return currentPoolsCount >= this.maxPoolsAllowed - 1;
	}
	/**
	 * This method determines whether the specified raid is supported, based upon the configured minimum
	 * raid group counts for all-flash and hybrid pools.
	 * 
	 * @param simplePoolType Raid Single / Double / Triple
	 * @return true if the pool type is supported; false otherwise
	 */
	private boolean isRaidSupported(Pool.SimplePoolType simplePoolType) {
		boolean isRaidSupported = false;
		if (simplePoolType == Pool.SimplePoolType.SINGLE_PARITY){
			// Each parity level counts as supported only when both the all-flash and the hybrid
			// minimums are positive. NVMe minimums are not considered, and any other pool type
			// returns false.
			isRaidSupported = this.minRaidGroupsSingleAllFlash>0 && this.minRaidGroupsSingleHybrid>0;
		}
		if (simplePoolType == Pool.SimplePoolType.DOUBLE_PARITY){
			isRaidSupported = this.minRaidGroupsDoubleAllFlash>0 && this.minRaidGroupsDoubleHybrid>0;
		}
		if (simplePoolType == Pool.SimplePoolType.TRIPLE_PARITY){
			isRaidSupported = this.minRaidGroupsTripleAllFlash>0 && this.minRaidGroupsTripleHybrid>0;
		}
		return isRaidSupported;
	}

	/**
	 * This method determines whether mirror is supported, based upon the configured minimum number of mirror groups.
	 */
	private boolean isMirrorSupported() {
		// A minimum of zero or less disables mirror pools.
		return this.minMirrorGroups>0;
	}

	public List<String> getPoolDataAndSpareConfig(int numDisks, boolean create, boolean activeActive, boolean allFlash, Pool.SimplePoolType simplePoolType) {
		// Expansion configs cannot be computed for Active-Active pools; creation configs can.
		if (!create && activeActive) {
			throw new ZebiException("Cannot get pool configuration to expand Active-Active pools.");
		}
		// Only double and triple parity are accepted, so a processor is always assigned below.
		if(simplePoolType != Pool.SimplePoolType.DOUBLE_PARITY && simplePoolType != Pool.SimplePoolType.TRIPLE_PARITY) {
			throw new ZebiException("Cannot get pool configuration other then Double And Triple parity.");
		}

		List<String> configList = new ArrayList<String>();
		RaidProcessor processor = null;
		Pool pool = new Pool();
		// Flag 1 marks all-flash and 0 marks hybrid, matching the flag values used by the
		// minimum-disk helpers.
		pool.setFlags(allFlash?1:0);
		if (!create) {
			// A dummy guid stands for an existing pool when expanding
			pool.setGuid("123");
		}
		if (simplePoolType == Pool.SimplePoolType.DOUBLE_PARITY) {
			processor = new Raidz2Processor(pool, this);
		} else if (simplePoolType == Pool.SimplePoolType.TRIPLE_PARITY) {
			processor = new Raidz3Processor(pool, this);
		}
		// The Disk objects are blank; this list only carries the disk count into the processor.
		List<Disk> diskList = new ArrayList<Disk>();
		for (int i=0; i< numDisks; i++) {
			diskList.add(new Disk());
		}
		List<List<Disk>> list = new ArrayList<List<Disk>>();
		// For Active-Active, the disks are split by the processor and one config string is
		// produced per resulting group. Otherwise a single string covers all disks.
		if (activeActive) {
			list.addAll(processor.splitDisks(diskList, 1,true));
		} else {
			list.add(diskList);
		}

		for (List<Disk> l : list) {
			Pair<Integer, Integer> dataAndSpare = processor.getDataAndSpareCount(l.size());
			List<Integer> dataVdevs = processor.getRaidGroups(dataAndSpare.getFirst(),false);
			StringBuilder config = new StringBuilder();
			for(int vdev : dataVdevs) {
				if (config.length() == 0) {
					config.append(vdev);
				} else {
					config.append(",").append(vdev);
				}
			}
			// Config format is the data group widths, comma-separated, then "#" and the spare
			// count. For example, groups of 6 and 6 with 1 spare give "6,6#1".
			config.append("#").append(dataAndSpare.getSecond());
			configList.add(config.toString());
		}
		
		return configList;
	}
	/**
	 * This method uses the configured raid group minimums to determine the minimum number of data disks needed to create a single parity pool
	 * of the specified storage media type.
	 * 
	 * @param flag 1 for all-flash (SSD), 3 for NVMe; denotes the type of storage to be used for this pool creation
	 * 
	 * @return the minimum number of data disks needed to create a single parity pool for the specified storage media type; 0 for any
	 * other storage media type
	 */
	private int getMinRequiredDataDisksToCreateSingleParityPool(int flag) {
		int minCount=0;
		// There is no hybrid branch, so flag 0 yields 0 for single parity. Example: 2 groups of
		// minimum width 5 require 10 data disks.
		if (flag == 1) {
			minCount = minRaidGroupsSingleAllFlash * minimumssdGroupWidthRaidz;
		} else if (flag == 3) {
			minCount = minRaidGroupsSingleNVMe * minimumNvmeGroupWidthRaidz;
		}
		return minCount;
	}
	/**
	 * This method uses the configured raid group minimums to determine the minimum number of data disks needed to create a double parity pool
	 * of the specified storage media type.
	 * 
	 * @param flag 1 for all-flash (SSD), 0 for hybrid (HDD), 3 for NVMe; denotes the type of storage to be used for this pool creation
	 * 
	 * @return the minimum number of data disks needed to create a double parity pool for the specified storage media type; 0 for any
	 * other storage media type
	 */
	private int getMinRequiredDataDisksToCreateDoubleParityPool(int flag) {
		int minCount = 0;
		if (flag == 1) {
			// Example: 3 groups of minimum width 6 require 18 data disks.
			minCount = minRaidGroupsDoubleAllFlash * minimumssdGroupWidthRaidz2;
		} else if (flag == 0) {
			minCount = minRaidGroupsDoubleHybrid * minimumhddGroupWidthRaidz2;
		} else if (flag == 3) {
			minCount = minRaidGroupsDoubleNVMe * minimumNvmeGroupWidthRaidz2;
		}
		return minCount;
	}
	
	/**
	 * This method uses the configured raid group minimums to determine the minimum number of data disks needed to create a triple parity pool
	 * of the specified storage media type.
	 * 
	 * @param flag 1 for all-flash (SSD), 0 for hybrid (HDD), 3 for NVMe; denotes the type of storage to be used for this pool creation
	 * 
	 * @return the minimum number of data disks needed to create a triple parity pool for the specified storage media type; 0 for any
	 * other storage media type
	 */
	private int getMinRequiredDataDisksToCreateTripleParityPool(int flag) {
		int minCount = 0;
		if (flag == 1) {
			minCount = minRaidGroupsTripleAllFlash * minimumssdGroupWidthRaidz3;
		} else if (flag == 0) {
			minCount = minRaidGroupsTripleHybrid * minimumhddGroupWidthRaidz3;
		} else if (flag == 3) {
			minCount = minRaidGroupsTripleNVMe * minimumNvmeGroupWidthRaidz3;
		}
		return minCount;
	}
	public boolean areAllFlashPools() {
		List<Pool> poolList = getHAPoolList();
		for (Pool p: poolList) {
			String poolName = p.getPoolName();
			// The system pools are ignored. With no other pools this returns true.
			if (!poolName.equals("ZebiVarPool") && !poolName.equals("ZebiSystem") ) {
				boolean allFlash = isAllFlash(p);
				if (!allFlash) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * This method determines whether the specified pool is all flash: all of its drives are SSDs and it is not an all-SSD
	 * hybrid pool. Received pool object must be complete including all disk drives so that their storage types can be checked. 
	 * 
	 * @param p A pool object that must be complete including all its disk drives
	 * 		
	 * @return true if the pool is all flash/SSD; false otherwise
	 */
	public boolean isAllFlash(Pool p) {
		return p.isAllSSDPool() && !p.isAllssdHybrid();
	}

	public Pool findPoolByName(String poolName) {
		Pool pool = null;
		if (! StringUtils.isEmpty(poolName)) {
			for (Pool poolItr : getHAPoolList()) {
				// The system pool is never matched. The name match ignores case and the first
				// match wins; null is returned for an empty name or no match.
				if (poolItr.getPoolName().equals("ZebiSystem")) {
					continue;
				} if (poolName.equalsIgnoreCase(poolItr.getPoolName())) {
					pool =poolItr;
					break;
				}
			}
		}
		return pool;
	}

	/**
	 * This method will return the list of the storage pool names to which 
	 * each NVL device belongs by parsing each pool's configuration
	 *
	 * @return Map of the NVL device ID and the name of the pool to which it belongs
	 */
	@Override
	public Map<String,String> getNVLDevicePoolMap() {
		Map<String,String> nvlDevices = new HashMap<String,String>();

		// Get list of pools without the system pool
		for (Pool pool: getLightPoolList(false)) {
			// Open pool
			ZFSPool zfsPool = libzfs.getPool(pool.getPoolName());
			try {
				// parse config fetching list of NVL Devices
				VDevice nvl = new VDevice(zfsPool.getConfig(null),VDevType.NVL);
				if (null != nvl.getChildren()) {
					// process list of attached NVL devices
					for (VDevice vdev : nvl.getChildren()) {
						// If a device name appears in two pools, the pool processed later wins.
						nvlDevices.put(vdev.getDevName(),pool.getPoolName());
						logger.debug("NVL Devices: {} : {}", pool.getPoolName(), vdev.getDevName());
					}
				}
			} catch (Exception ex) {
				logger.error("Error getting NVL devices from pool {} : {}",pool.getPoolName(), ex.getMessage());
			} finally {
				zfsPool.dispose();
			}
		}

		return nvlDevices;
	}

	@Secured("auth#")
	public Map<String,String> getNVLDevicePoolMapHA() {
		Map<String,String> nvlDevices = getNVLDevicePoolMap();
		if (haSupported()) {
			// Get list of NVL Devices from peer node
			try {
				Map<String,String> peerNVLDevices =
					serviceManager.getPeerService(IPoolService.class).getNVLDevicePoolMap();
				// On a key collision, peer entries overwrite local ones. Peer failures are logged
				// and then rethrown rather than returning the local map alone.
				nvlDevices.putAll(peerNVLDevices);
			} catch (Exception e) {
				logger.error("Unable to get NVL device list from peer node: "+e.getMessage(),e);
				throw e;
			}
		}

		return nvlDevices;
	}

	/**
	 * This method will process a detach call and remove each of the given
	 * NVL devices from the pool.
	 *
	 * @param pool the pool to detach the NVL devices from
	 * @param nvlDevices the NVL devices to detach
	 *
	 * @return status code (0 = success, otherwise failed.)
	 */
	public int detachNVLDevices(Pool pool, List<String> nvlDevices) {
		int result = 0;

		// An empty list returns 0 without taking the lock. Failures from removeDisk propagate, and
		// the result is otherwise always 0.
		if (0==nvlDevices.size()) {
			logger.info("No NVL devices to detach");
			/* Do nothing if the list is empty */
			return 0;
		}

		// The lock is static, so attach and detach calls are serialized across all instances of
		// this service, not just this one.
		synchronized (nvlLockObject) {
			for (String nvlDevice : nvlDevices) {
				logger.debug("detachNVLDevices: {} : {}",pool.getPoolName(), nvlDevice);
				removeDisk(pool,nvlDevice);
			}
		}
 
		return result;
	}

	/**
	 * This method will process an attach call and add all of the given
	 * NVL devices to the pool.
	 *
	 * @param poolName name of the pool to attach the NVL devices to
	 * @param nvlDevices the NVL devices to attach
	 *
	 * @return status code (0 = success, otherwise failed.)
	 */
	public int attachNVLDevices(String poolName, List<String> nvlDevices) {
		int result = 0;
		ZFSPool zfsPool = null;

		try {
			zfsPool = libzfs.getPoolCanFail(poolName);
			
			// This exception is caught below and replaced by a message-only ZebiException, so the
			// resource-not-found code does not reach the caller.
			if(null == zfsPool)
				throw new ZebiException("Unable to add NVL devices to pool "+
					poolName, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);		

			synchronized (nvlLockObject) {
				// Builds a vdev spec of the form "nvl <dev> <dev> ...". For example, devices d1
				// and d2 give "nvl d1 d2".
				StringBuilder nvlDeviceStr = new StringBuilder();
				nvlDeviceStr.append("nvl");
				for (String nvl : nvlDevices) {
					// format into a string to pass
					nvlDeviceStr.append(" ").append(nvl);
				}
				logger.debug("attachNVLDevices: {} : {}",poolName,nvlDeviceStr.toString());
				zfsPool.addVdev(nvlDeviceStr.toString(), true);
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ZebiException("Unable to add NVL devices to pool "+poolName);
		} finally {
			if (zfsPool != null)
				zfsPool.dispose();
			// The disk cache is refreshed in finally, so it runs after a failed attach as well as
			// a successful one.
			refreshDiskCache();
		}

		return result;
	}

	/**
	 * This method will process an attach and delete call depending on the
	 * operation.
	 *
	 * @param pool the pool to change
	 * @param nvlOperation operation to perform ("attach" or "detach")
	 * @param nvlDevices the NVL devices to process
	 *
	 * @return status code (0 = success, otherwise failed.)
	 */
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_OBJECT, paramIndex = 0)
	public int processNVLConfiguration(Pool pool, String nvlOperation, List<String> nvlDevices) {
		int result = 0;

		logger.info("processNVLConfiguration: {} : {}",pool.getPoolName(),nvlOperation);

		try {
			// Only ZebiException is caught here, so a null operation or any other exception
			// propagates. An unknown operation is logged and returns 0.
			switch(nvlOperation) {
				case "detach":
					result = detachNVLDevices(pool,nvlDevices);
					break;
				case "attach":
					result = attachNVLDevices(pool.getPoolName(),nvlDevices);
					break;
				default:
					logger.error("unknown NVL Operation: {}",nvlOperation);
					break;
			}
		} catch (ZebiException ze) {
			logger.error("Failed at processNVLConfiguration: ({}) : {}",ze.getCode(),ze.getMessage());
			// Any ZebiException from attach or detach is reported to the caller as -1.
			result = -1;
		}

		return result;
	}
	
	public Set<ProtocolType> getProtocolsInUseForPools() {
		List<Pool> poolList = getCachedPoolList();
		Set<ProtocolType> uniqueProtocolSet = new HashSet<>();
		for(Pool p : poolList) {
			if(p.getPoolName().equals("ZebiSystem"))
				continue;
			uniqueProtocolSet.addAll(getProtocolsInUseForSpecificPool(p.getPoolName()));
			// Only four protocol types (NFS, SMB, iSCSI, FC) are ever added, so reaching four
			// means nothing more can be found.
			if(uniqueProtocolSet.size() == 4)
				break;
		}
		return uniqueProtocolSet;
	}
	
	public Set<ProtocolType> getProtocolsInUseForSpecificPool(String poolName) {
		Pool pool = new Pool();
		pool.setPoolName(poolName); 
		List<Project> projectList = projectService.getLightProjectList(pool);
		Set<ProtocolType> uniqueProtocols = new HashSet<ProtocolType>();
		for(Project project : projectList) {
			// Replica projects do not count toward protocols in use.
			if(project.getContainerName().equals("Replica"))
				continue;
			try {
				ZFSObject zfsObject = libzfs.open(project.getZfsDataSetName());
				List<ZFSObject> list = zfsObject.filesystems(false);
				for(ZFSObject z : list) {
					// once all protocols are found the remaining objects are only disposed
					if(uniqueProtocols.size() != 4) {
						String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
						if(type != null && "filesystem".equals(type)) {
							if(!"off".equals(z.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARENFS))) {
								uniqueProtocols.add(ProtocolType.NFS);
							}
							// An Autohome share counts as SMB even when sharesmb is off.
							if(!"off".equals(z.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARESMB)) || 
									"Autohome".equals(z.getUserProperty("com.selsario.zebi:purpose"))) {
								uniqueProtocols.add(ProtocolType.SMB);
							}
						}else if(type != null && "volume".equals(type)) {
							String lunProtocol = z.getUserProperty("com.selsario.zebi:protocol");
							if("iSCSI".equals(lunProtocol)) {
								uniqueProtocols.add(ProtocolType.ISCSI);
							}
							else if("FC".equals(lunProtocol)) {
								uniqueProtocols.add(ProtocolType.FC);
							}
						}
					}
					// Every child object is disposed, including those skipped after all protocols
					// are found.
					z.dispose();
					z = null;
				}
				zfsObject.dispose();
				zfsObject = null;
				if (uniqueProtocols.size() == 4) {
					break;
				}
			} catch (Exception e) {
				// A project that cannot be opened is logged and skipped; the others are still
				// scanned.
				logger.error(
						"Unable to open the root file system of Project " + project.getProjectName(),
						e);
				
			}
		}
		return uniqueProtocols;
	}

	@Override
	public List<Pool> getCachedLightDataPoolList(boolean local) {
		List<Pool> dataPoolList = new ArrayList<Pool>();
		if (local) {
			// The local list always excludes ZebiSystem. For a remote request the peer's own local
			// list is returned. Without HA, or when the peer call fails, the result is an empty
			// list.
			List<Pool> localCachedPoolList = getCachedPoolList();
			for(Pool pool : localCachedPoolList) {
				if(!pool.getPoolName().equals("ZebiSystem")) {
					dataPoolList.add(pool);
				}
			}
		} else if (haSupported()) {
			try {
				List<Pool> peerCachedPoolList = serviceManager.getPeerService(IPoolService.class)
																.getCachedLightDataPoolList(true);
				return peerCachedPoolList;
			} catch (Exception e) {
				logger.error("Unable to retrieve pool list from peer node. Reason: {}", e.getMessage());
				return dataPoolList;
			}
		}
		return dataPoolList;
	}
		
	
	/**
	 * Checks the pool's first META vdev: returns its type prefix if it is a RAIDZ, IFLASHZ or MIRROR
	 * device, the IFLASH value for any other META vdev, and a blank string if there is none.
	 * 
	 * @param pool
	 * @return string
	 */
	public static String isPoolRaidzMeta(Pool pool) {
		String raidzMeta = "";
		if (pool.getPoolConfig() != null) {
			VDevice metaVdev = pool.getPoolConfig().getMeta();
			if(metaVdev != null && metaVdev.getChildren() != null && metaVdev.getChildren().get(0) != null) {
				// The IFLASH value is the default once a first META child exists.
				raidzMeta = Pool.RedundancyType.IFLASH.getIflashValue();
				VDevice dev = metaVdev.getChildren().get(0);
				if(dev.getDevName().startsWith(Pool.RedundancyTypeForExpansion.RAIDZ.getIflashValue())
					|| dev.getDevName().startsWith(Pool.RedundancyType.IFLASHZ.getIflashValue())
					|| dev.getDevName().startsWith("mirror")) {
					
					// The default is replaced by the name up to the first "-" (for example
					// "mirror-0" gives "mirror"). A name with no "-", or one starting with "-",
					// keeps the default.
					int index = dev.getDevName().indexOf("-");
					if(index>0)
						raidzMeta = dev.getDevName().substring(0, index);
				}
			}
		}
		return raidzMeta;
	}
	
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public void checkAndDisableNFSResource(String poolName) {
		resourceDao.checkAndDisableNFSResource(poolName);
	}

    private void configureDefaultTargets(final String poolName) {
    	iscsiService.configureDefaultIscsiTargets(poolName);
		// NPIV resources are rebuilt before they are configured for the pool.
		if (fcService.isNpivSupported()) {
			this.rebuildNpivResources(poolName);
			fcService.configureNPIVResources(Arrays.asList(poolName), true);
		}
    }

	public void unconfigureDefaultTargets(String poolName) {
    	iscsiService.unconfigureDefaultIscsiTargets(poolName);
    	fcService.unconfigureNPIVResources(poolName);
    	// The CCR is updated only after both the iSCSI and the NPIV targets have been removed.
    	baseSTMFService.updateCCR();
    }
	
}
