package com.selsario.skywalk.project.service;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.ha.dto.QuorumStatus;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.disk.DiskEventData;
import com.selsario.skywalk.notificationSystem.events.disk.DiskEventIF;
import com.selsario.skywalk.notificationSystem.events.disk.DiskEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventTypeIF;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolConfig;
import com.selsario.skywalk.project.dto.VDevType;
import com.selsario.skywalk.project.dto.VDevice;
import com.selsario.solaris.lib.disk.encryption.LibDiskEncryption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jvnet.solaris.libzfs.ImportablePoolConfig;
import org.jvnet.solaris.libzfs.PoolConfigWithStatus;
import org.jvnet.solaris.libzfs.PoolState;
import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.ZPoolConfig;
import org.jvnet.solaris.libzfs.jna.pool_scan_func_t;
import org.jvnet.solaris.libzfs.jna.zpool_prop_t;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("poolService")
@RemotingDestination
public class PoolService extends BaseZFSService implements IPoolService {

	@Autowired
	DiskService diskService;

	@Autowired private ClusterService clusterService;

	@Autowired
	private LibDiskEncryption libDiskEncryption;
	/**
	 * The object to create and send events
	 */
	@Autowired private EventCreatorIF eventCreatorIF;

	@Override
	@AutoForward
	@Secured("object#data#update_property")
	@RemotingInclude
	public Pool upgradePool(Pool pool) {
		ZFSPool zfsPool = null;
		String poolVersion = null;
		String poolName = pool.getPoolName();
		try {
			zfsPool = libzfs_2.getPool(poolName);
			long currentVersion = zfsPool.getLongProperty(zpool_prop_t.ZPOOL_PROP_VERSION);
			long newPoolVersion = zfsPool.getSpaVersion();
			// The upgrade runs only when the on-disk version is below the supported SPA version.
			// Otherwise no upgrade or event happens, and the refreshed pool is returned.
			boolean poolUgradeNeeded = currentVersion < newPoolVersion;
			if(poolUgradeNeeded) {
				// The two system pools skip HA cache removal. A failed removal is only logged, and
				// the upgrade still proceeds.
				if (!(poolName.equals("ZebiSystem") || poolName.equals("ZebiVarPool"))) {
					// Remove the HA cached pool config.
					String command = "rmHAPoolCache " + poolName;
					int exitStatus = commandExecutor.executeCBCommand(command, "ha.sh");
					if (exitStatus == 0) {
						logger.debug("HA cached pool config is removed successfully for pool: {}.", poolName);
					} else {
						logger.error("Failed to remove HA cached pool config for pool: " + poolName + ". Exited with status '" + exitStatus + "'.");
					}
				}
				zfsPool.upgrade();
				poolVersion = String.valueOf(newPoolVersion);
				// Event failures are only logged, so a completed upgrade is not reported as
				// failed.
				try {
					Map<String, String> eventDescriptionParameters =  new HashMap<String, String>();
					eventDescriptionParameters.put("<version>", String.valueOf(poolVersion)); 
					createAndSendPoolEvent(pool, PoolEventTypeIF.POOL_UPGRADED, eventDescriptionParameters);
				}
				catch (Exception e) {
					logger.error("Error in sending pool upgrade event for pool: " + pool.getPoolName());
				}
			}
		} catch (Exception e) {
			// poolVersion is set only after upgrade() returns, so an earlier failure reports the
			// version as null.
			throw new ZebiException("Unable to upgrade pool to version "
					+ poolVersion);
		} finally {
			if (zfsPool != null) zfsPool.dispose();
		}
		// Reads the pool again after the handle has been disposed, so the returned state reflects
		// the upgrade.
		return getPool(pool);
	}

	@Override
	@AutoForward
	@Secured("object#data#read")
	@RemotingInclude
	public void scanPool(Pool pool, int type) {
		ZFSPool zfsPool = null;
		try {
			zfsPool = libzfs_2.getPoolCanFail(pool.getPoolName());
			zfsPool.scan(pool_scan_func_t.fromCode(type));
		} catch (Exception e) {
			// Type 1 is reported as a failure to start scanning; any other type is reported as a
			// failure to stop.
			if (type == 1) {
				throw new ZebiException("Unable to start scanning pool "
						+ pool.getPoolName());
			} else {
				throw new ZebiException("Unable to stop scanning pool "
						+ pool.getPoolName());
			}
		} finally {
			if (zfsPool != null) zfsPool.dispose();
		}
	}

	@Override
	@AutoForward
	@Secured("object#data#update_property")
	@RemotingInclude
	public Pool clearPoolError(Pool pool, String device, boolean force, boolean extremeForce) {
		ZFSPool zfsPool = null;
		try {
			zfsPool = libzfs_2.getPoolCanFail(pool.getPoolName());
			zfsPool.clear(device,force,extremeForce);
		} catch (Exception e) {
			throw new ZebiException("Unable to clear error counts in pool "
					+ pool.getPoolName());
		}
		finally {
			if (zfsPool != null) zfsPool.dispose();
		}
		return getPool(pool);
	}

	@Override
	@AutoForward
	@Secured("object#data#update_property")
	@RemotingInclude
	public Pool onlineDisk(Pool pool, String device, boolean expandable) {
		ZFSPool zfsPool = null;
		try {
			// Each event gets a fresh random identifier.
			String uuid = UUID.randomUUID().toString();
			zfsPool = libzfs_2.getPoolCanFail(pool.getPoolName());
			zfsPool.onlineVdev(device, expandable);

			DiskEventData diskEventData = new DiskEventData(device);

			//set the disk into DiskEventData
			Disk diskObj = diskService.findDiskByAlias(device, true);
			if(null != diskObj){
				diskEventData.setDisk(diskObj);
			}

			Map<String, String> eventDescriptionParameters =  new HashMap<String, String>();
			eventDescriptionParameters.put("<disk_name>", device);

			EventGeneralData eventGeneralData = new EventGeneralData(uuid, device, 
					"Pool-Service", eventDescriptionParameters);

			DiskEventTypeIF diskEventTypeIF = DiskEventTypeIF.DISK_IS_ONLINE;

			// An exception here is caught below and reported as an online failure, even though
			// onlineVdev has already run.
			eventCreatorIF.createAndSendEvent(DiskEventIF.class, diskEventTypeIF, eventGeneralData, diskEventData);
			return getPool(pool);
		} catch (Exception e) {
			throw new ZebiException("Unable to set disk " + device
			+ " online, belongs to pool "
			+ pool.getPoolName());
		} finally {
			if (zfsPool != null) zfsPool.dispose();
			// The disk cache is cleared on every path, whether the operation succeeded or failed.
			refreshDiskCache();
		}
	}

	@Override
	@AutoForward
	@Secured("object#data#update_property")
	@RemotingInclude
	public Pool offlineDisk(Pool pool, String disk) {
		ZFSPool zfsPool = null;
		try {
			String uuid = UUID.randomUUID().toString();
			zfsPool = libzfs_2.getPoolCanFail(pool.getPoolName());
			zfsPool.offlineVdev(disk);

			DiskEventData diskEventData = new DiskEventData(disk);

			//set the disk into DiskEventData
			Disk diskObj = diskService.findDiskByAlias(disk, true);
			if(null != diskObj){
				diskEventData.setDisk(diskObj);
			}

			Map<String, String> eventDescriptionParameters =  new HashMap<String, String>();
			eventDescriptionParameters.put("<disk_name>", disk);

			EventGeneralData eventGeneralData = new EventGeneralData(uuid, disk, 
					"Pool-Service", eventDescriptionParameters);

			DiskEventTypeIF diskEventTypeIF = DiskEventTypeIF.DISK_GONE_OFFLINE;

			eventCreatorIF.createAndSendEvent(DiskEventIF.class, diskEventTypeIF, eventGeneralData, diskEventData);
			return getPool(pool);
		} catch (Exception e) {
			throw new ZebiException("Unable to set disk " + disk
			+ " offline, belongs to pool "
			+ pool.getPoolName());
		} finally {
			if (zfsPool != null)
				zfsPool.dispose();
			refreshDiskCache();
		}
	}

	@Override
	@AutoForward
	@Secured({"object#data#update_property#all"})
	@RemotingInclude
	public Pool replaceDisk(Pool pool, String oldDisk, String newDisk,
			boolean force) {
		String errorMessage = "Disk " + oldDisk + " can't be replaced with " + newDisk + ". ";
		ZFSPool zfsPool = null;
		try {
			String uuid = UUID.randomUUID().toString();
			ArrayList<String> inputDisks = new ArrayList<>();
			inputDisks.add(newDisk);

			// Only the new disk is authorized and has its labels cleared, and both happen before
			// replaceVdev touches the pool.
			enableEncryptionIfSED(pool, errorMessage, inputDisks);
			clearDiskLabels(new HashSet<>(inputDisks));

			zfsPool = libzfs_2.getPoolCanFail(pool.getPoolName());
			zfsPool.replaceVdev(oldDisk, newDisk, force);
			if(diskService.isHAAppliance()) {
				if(haSupported()) {
					List<QuorumStatus> quorumStatusList = clusterService.getQuorumStatusList();
					for (QuorumStatus quorumStatus : quorumStatusList) {
						String quorumAlias = quorumStatus.getAlias();
						// Quorum disks are reset only when the replaced disk is one of them.
						// Aliases are compared case-insensitively, and the reset happens at most
						// once.
						if(oldDisk.equalsIgnoreCase(quorumAlias)) {
							clusterService.resetQuorumDisks();
							break;
						}
					}
				}
			}

			DiskEventData diskEventData = new DiskEventData(newDisk);

			//set the new disk into DiskEventData
			Disk newDiskObj = diskService.findDiskByAlias(newDisk, true);
			// When no disk matches the alias, the event is still sent, just without the Disk
			// object.
			if(null != newDiskObj){
				diskEventData.setNewDisk(newDiskObj);
			}

			//set the old disk into DiskEventData
			Disk oldDiskObj = diskService.findDiskByAlias(oldDisk, true);
			if(null != oldDiskObj){
				diskEventData.setDisk(oldDiskObj);
			}

			Map<String, String> eventDescriptionParameters =  new HashMap<String, String>();
			eventDescriptionParameters.put("<old_disk>", oldDisk);
			eventDescriptionParameters.put("<new_disk>", newDisk);
			eventDescriptionParameters.put("<pool_name>", pool.getPoolName());

			EventGeneralData eventGeneralData = new EventGeneralData(uuid, newDisk, 
					"Pool-Service", eventDescriptionParameters);

			DiskEventTypeIF diskEventTypeIF = DiskEventTypeIF.POOL_DISK_REPLACED;

			eventCreatorIF.createAndSendEvent(DiskEventIF.class, diskEventTypeIF, eventGeneralData, diskEventData);
			sendSEDEvent("Disk '"+oldDisk+"' is replaced with '"+newDisk+"' in pool '"+pool.getPoolName()+"'");
			return getPool(pool);
		} catch (ZFSException ze) {
			throw new ZebiException(ze.getMessage());
		}  catch (ZebiException ze) {
			throw ze;
		} catch (Exception e) {
			throw new ZebiException("Unable to replace disk " + oldDisk
					+ " with " + newDisk + " in pool "
					+ pool.getPoolName());
		} finally {
			if (zfsPool != null) zfsPool.dispose();
			refreshDiskCache();
		}
	}

	/**
	 * Returns the device name of the first child of type "disk". Returns null when vdevice or its
	 * children are null, or when no child is a disk.
	 */
	protected String getStandaloneLogDisk(VDevice vdevice) {
		if (vdevice != null) {
			if (vdevice.getChildren() != null) {
				for (VDevice child : vdevice.getChildren()) {
					if (child.getType() != null && child.getType().equals("disk")) {
						String alias = child.getDevName();
						return alias;
					}
				}
			}
		}
		return null;
	}

	@Override
	@AutoForward
	@Secured({"object#data#update_property#all"})
	@RemotingInclude
	public Pool addDisks(Pool pool, boolean force, boolean poolExpanded) {
		 return addDisks(pool, force, poolExpanded, true);
	}

	/**
	 * Adds the disks of the pool config to the pool. If a standalone log device
	 * exists and a single rw disk is added, every partitioned rw disk is attached
	 * to the existing log device.
	 */
	public Pool addDisks(Pool pool, boolean force, boolean poolExpanded, boolean isRemoteCall) {
		String errorMessage = "Disks cannot be added to pool. ";
		ZFSPool zfsPool = null;
		String config = "";
		try {
			// A null disk list authorizes every disk in the pool config. This runs before the pool
			// is opened, so an authorization failure leaves the pool untouched.
			enableEncryptionIfSED(pool, errorMessage, null);
			zfsPool = libzfs_2.getPoolCanFail(pool.getPoolName());
			PoolConfig poolConfig = pool.getPoolConfig();
			if (poolConfig != null) {
				boolean attachLogDisks = false;
				// Disk labels are cleared only when isRemoteCall is true. The public
				// three-argument overload always passes true.
				if(isRemoteCall) {
					Set<String> diskNames = new HashSet<>(pool.getPoolConfig().getAllPoolDisksNames());
					clearDiskLabels(diskNames);
				}
				// iflash pools are never partitioned or attached to a log device.
				if (!pool.isIflashPool()) {
					boolean needPartition = false;
					// Hybrid all-SSD pools partition when the meta vdev has children. All other
					// pools partition when the rw vdev has children.
					if (pool.isAllssdHybrid()) {
						needPartition = poolConfig.getMeta() != null && poolConfig.getMeta().getChildren() != null;
					}
					else {
						needPartition = poolConfig.getRw() != null && poolConfig.getRw().getChildren() != null;
					}
					if (needPartition) {
						partitionDisks(poolConfig, pool.isAllssdHybrid());
						// Partitioned disks are always added with force set, whatever the caller
						// passed, and the same flag is used by attachVdev and addVdev below.
						force = true;
						if (!pool.isAllssdHybrid()) {
							// now attach them to log device, if it exists
							if (poolConfig.getRw().getChildren().size() == 1) {
								// Builds a LOG-type view of the pool's current configuration so
								// the existing log disk can be found.
								VDevice log = new VDevice(zfsPool.getConfig(null), VDevType.LOG);
								String existingLogDisk = getStandaloneLogDisk(log);
								if (existingLogDisk != null) {
									attachLogDisks = true;
									for (VDevice disk : poolConfig.getRw().getChildren()) {
										// Attaches slice s0 of each partitioned rw disk to the
										// existing log disk, not the whole disk.
										zfsPool.attachVdev(existingLogDisk, disk.getDevName() + "s0", force);
									}
								}
							}
						}
					}
				}
				// The second flag is the negation of attachLogDisks: it is false only when the rw
				// disks were already attached to the standalone log device above, and true in
				// every other case.
				config = poolConfig.getConfigString(false, attachLogDisks? false : true, pool.isAllssdHybrid(), pool.isIflashPool()).trim();
				zfsPool.addVdev(config, force);
			}
			sendSEDEvent("Disks are added in pool '"+pool.getPoolName()+"'");
			if (poolExpanded) {
				createAndSendPoolEvent(pool, PoolEventTypeIF.POOL_EXPANDED);	
			}
			return getPool(pool);
		}
		catch (ZFSException ze) {
			// ZebiExceptions from the encryption checks are rethrown unchanged, so the user sees
			// their message. Other failures are logged and replaced with a generic message.
			throw new ZebiException(ze.getMessage(), ze);
		}
		catch (ZebiException ze) {
 			throw ze;
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ZebiException("Unable to add disks to pool "
					+ pool.getPoolName());
		}
		finally {
			if (zfsPool != null) zfsPool.dispose();
			refreshDiskCache();
		}
	}

	@Override
	@AutoForward
	@Secured({"object#data#update_property#all"})
	@RemotingInclude
	public Pool attachDisk(Pool pool, String oldDisk, String newDisk,
			boolean force) {
		String errorMessage = "Disk " + newDisk + " cannot be attached for " + oldDisk + ". ";
		ZFSPool zfsPool = null;
		try {
			ArrayList<String> inputDisks = new ArrayList<>();
			inputDisks.add(newDisk);

			enableEncryptionIfSED(pool, errorMessage, inputDisks);

			zfsPool = libzfs_2.getPoolCanFail(pool.getPoolName());
			zfsPool.attachVdev(oldDisk, newDisk, force);
			sendSEDEvent("Disk '"+newDisk+"' is attached for '"+oldDisk+ "' in pool '"+pool.getPoolName()+"'");
			return getPool(pool);
		} catch (ZFSException ze) {
			throw new ZebiException(ze.getMessage());
		}  catch (ZebiException ze) {
 			throw ze;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ZebiException("Unable to attach disk " + newDisk
					+ " to pool " + pool.getPoolName());
		} finally {
			if (zfsPool != null) zfsPool.dispose();
			refreshDiskCache();
		}
	}

	private void refreshDiskCache() {
		diskService.clearDiskCache();
	}

	/**
	 * This method enables authorization for pool disks. If any exception occurred during the process for reading keys for SED and
	 * importing keys to the disks, an error message will be thrown.
	 * @param pool - Pool input.
	 * @param errorMessage - Used to pass any error message to the user.
	 * @param inputDisks - Used to get only the newly added disks in the given pool.
	 */
	private void enableEncryptionIfSED(Pool pool, String errorMessage, ArrayList<String> inputDisks) {
		// Throws rather than returns when a key import is needed. Pools that are all NVMe, and a
		// null pool, skip this check.
		isKeyImportRequired(pool, errorMessage);
		// The pool config is dereferenced here, before any null check in the callers.
		ArrayList<String> allPoolDisksNames = pool.getPoolConfig().getAllPoolDisksNames();
		List<String> failedDisks = Collections.emptyList();
		try {
			if (inputDisks == null) {
				failedDisks = diskService.enableAuthorization(allPoolDisksNames);
			} else {
				failedDisks = diskService.enableAuthorization(inputDisks);
			}
		} catch(ZebiException e) {
			// A ZebiException from authorization keeps its own message, prefixed with the
			// operation's error text.
			throw new ZebiException(errorMessage + e.getMessage());
		} catch (Exception e) {
			// Any other failure gives no partial result, so every disk that was to be authorized
			// is reported as failed.
			if (inputDisks == null) {
				failedDisks = allPoolDisksNames;
			} else {
				failedDisks = inputDisks;
			}
			throw new ZebiException(errorMessage + "Enable authorization failed for the following disks and given disks should be removed in order to "
					+ "complete the operation: " + failedDisks + ". Please contact Administrator.");
		}

		// A non-empty list of failed disks aborts the operation before the pool is modified.
		if (!failedDisks.isEmpty()) {
			throw new ZebiException(errorMessage + "Enable authorization failed for the following disks and given disks should be removed in order to "
					+ "complete the operation: " + failedDisks + ". Please contact Administrator.");
		}
	}

	private void isKeyImportRequired(Pool pool, String errorMessage) {
		if (pool != null && !pool.isAllNVMe() && libDiskEncryption.isKeyImportRequired()) {
			ZebiException zebiException = new ZebiException(errorMessage + "Import the key file or secure erase the drives in order to proceed.");
			Map<String, String> extendedData =  new HashMap<String, String>();
			// Marks the exception so that the operation does not continue after it.
			extendedData.put("continueAfterException", "false");
			zebiException.setExtendedData(extendedData);
			throw zebiException;
		}
	}

	@Override
	@AutoForward
	@Secured("object#data#update_property")
	@RemotingInclude
	public Pool detachDisk(Pool pool, String disk) {
		ZFSPool zfsPool = null;
		try {
			zfsPool = libzfs_2.getPoolCanFail(pool.getPoolName());
			zfsPool.detachVdev(disk);
			return getPool(pool);
		} catch (Exception e) {
			throw new ZebiException("Unable to detach disk " + disk
					+ " from pool " + pool.getPoolName());
		} finally {
			if (zfsPool != null) zfsPool.dispose();
			refreshDiskCache();
		}
	}

	@Override
	@AutoForward
	@Secured("object#data#update_property")
	@RemotingInclude
	public Pool removeDisk(Pool pool, String disk) {
		ZFSPool zfsPool = null;
		try {
			zfsPool = libzfs_2.getPoolCanFail(pool.getPoolName());
			zfsPool.removeVdev(disk);
			return getPool(pool);
		} catch (Exception e) {
			throw new ZebiException("Unable to remove disk " + disk
					+ " from pool " + pool.getPoolName());
		} finally {
			if (zfsPool != null) zfsPool.dispose();
			refreshDiskCache();
		}
	}


	@RemotingInclude
	@Secured("method#data#read")
	public List<Pool> getLightImportablePoolList(boolean includeDestroyed, boolean includeExportedButResourceAvailable) {

		// The system pools are never offered for import.
		String poolNameToExclude[] =  {"ZebiSystem", "ZebiVarPool"};

		String poolIdToExclude[] = new String[0];
		// When exported pools with available resources are excluded, pools held by cluster
		// resources are filtered out by GUID. When they are included, no GUID is excluded, and
		// active pools are skipped in the loop below instead.
		if(!includeExportedButResourceAvailable){

			List<Pool> activePools =  clusterService.getPoolListByResource();
			poolIdToExclude = new String[activePools.size()];
			int i = 0;
			for(Pool pool : activePools){
				poolIdToExclude[i] = pool.getGuid();
				i++;
			}
		}
		ImportablePoolConfig importablePoolConfig = libzfs_2.getImportablePoolConfigs(includeDestroyed, poolNameToExclude, poolIdToExclude);
		List<PoolConfigWithStatus> zConfigList = importablePoolConfig.getConfigList();
		Pool pool;
		List<Pool> poolList = new ArrayList<Pool>();
		for(PoolConfigWithStatus configWithStatus: zConfigList){
			ZPoolConfig  zpoolConfig = configWithStatus.getZpoolConfig();
			PoolState poolState = zpoolConfig.getPoolState();
			// Active pools are skipped only when includeExportedButResourceAvailable is true,
			// because no GUID filter was applied in that case.
			if(includeExportedButResourceAvailable && poolState == PoolState.POOL_STATE_ACTIVE){
				continue;
			}
			pool = new Pool();
			pool.setPoolName(zpoolConfig.getName());
			pool.setState(poolState.state);
			pool.setFlags(-1);
			pool.setGuid(zpoolConfig.getPoolId());
			poolList.add(pool);
		}

		importablePoolConfig.dispose();

		return poolList;
	}

	/**
	 *  Returns all pools available for import. This API should be called carefully as it requests and builds detailed PoolConfig.
	 * @param includeDestroyed if true, pools that were destroyed are included
	 * @return List<PoolConfig>
	 */
	@RemotingInclude
	@Secured("method#data#read")
	public List<PoolConfig> getImportablePoolConfigList(boolean includeDestroyed) {

		String poolNameToExclude[] =  {"ZebiSystem", "ZebiVarPool"};

		// Every pool held by a cluster resource is always excluded here by GUID.
		List<Pool> activePools =  clusterService.getPoolListByResource();
		String poolIdToExclude[] = new String[activePools.size()];
		int i = 0;
		for(Pool pool : activePools){
			poolIdToExclude[i] = pool.getGuid();
			i++;
		}

		ImportablePoolConfig importablePoolConfig = libzfs_2.getImportablePoolConfigs(includeDestroyed, poolNameToExclude, poolIdToExclude);
		List<PoolConfigWithStatus> zConfigList = importablePoolConfig.getConfigList();
		List<PoolConfig> poolConfigList = new ArrayList<PoolConfig>();
		// The disk map is built only when at least one importable config exists, avoiding the
		// lookup when the list is empty.
		if(!zConfigList.isEmpty()) {
			HashMap<String, Disk> diskMap = getAllDiskMap();
			for(PoolConfigWithStatus configWithStatus: zConfigList){
				poolConfigList.add(buildPoolConfigFromPoolConfigWithStatus(configWithStatus, diskMap));
			}
		}
		importablePoolConfig.dispose();
		return poolConfigList;
	}

}
