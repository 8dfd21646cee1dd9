/*
 * Declares pool operations: light or detailed pool lists, pool config, space and thresholds, and
 * the pool lifecycle from import and export to destroy and delete. It also covers disk changes,
 * expansion and spare setup, NVL partition and NPIV resource handling, and dependency and
 * indicator queries.
 */
package com.selsario.skywalk.project.service;

import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.dto.NpivStatus;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.project.dto.ICWPoolWizard;
import com.selsario.skywalk.project.dto.Indicator;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolConfig;
import com.selsario.skywalk.project.dto.PoolDependencyResult;
import com.selsario.skywalk.project.dto.PoolExpansionUserInput;
import com.selsario.skywalk.project.dto.PoolExpansionWizardData;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;

import java.util.List;
import java.util.Map;

public interface IPoolService {

	/**
	 * Both the light and the full pool list take includeDetails, while getCachedLightDataPoolList
	 * takes a heavyWeight flag instead.
	 */
	public List<Pool> getLightPoolList(boolean includeDetails);

	public List<Pool> getPoolList(boolean includeDetails);

	/**
	 * Get heavy Pool object
	 *
	 * @param pool
	 * @return
	 */
	public Pool getPool(Pool pool);

	/**
    * PoolConfig includes status indicators and creates completely new
    * set of system and disk alias objects when compared to cached objects
    * getPoolList returns.
    *
    * syncAliases is also called in this method.
    *
	 * @param pool
	 * @return
	 */
	public PoolConfig getPoolConfig(Pool pool);

	public Pool getSystemPool();

	public List<String> getSystemPoolDiskAlias(boolean heavyWeight);

	public void destroyPool(Pool pool, boolean force);

	/**
	 * The two-argument deletePool omits the reason string of the three-argument form, and
	 * destroyPool takes the same pool and force arguments.
	 */
	public void deletePool(Pool pool, boolean force);

	public void deletePool(Pool pool, boolean force, String reason);

	public String clearExportedPoolDiskLabels(Pool pool);

	/**
	 * exportPool takes force and waitForCommit flags, while importPool names the pool by string
	 * and takes an options string.
	 */
	public void exportPool(Pool pool, boolean force, boolean waitForCommit);

	public void importPool(String poolName, String options);

	public void savePool(Pool pool);

	public Pool upgradePool(Pool pool);

	public void scanPool(Pool pool, int mode);

	public Pool clearPoolError(Pool pool, String poolDiskName, boolean recursive, boolean partition);

	/**
	 * The disk operations from here to removeDisk name disks by string and return a Pool rather
	 * than void.
	 */
	public Pool onlineDisk(Pool pool, String diskX, boolean expand);

	public Pool offlineDisk(Pool pool, String diskX);

	public Pool replaceDisk(Pool pool, String diskX, String diskY, boolean status);

	public Pool addDisks(Pool pool, boolean isProfile, boolean disableSlog);

	public Pool attachDisk(Pool pool, String device, String diskX, boolean isMirror);

	public Pool detachDisk(Pool pool, String diskX);

	public Pool removeDisk(Pool pool, String diskX);

	public ZfsObjectSpaceInfo getPoolSpaceInfo(Pool pool);

	/**
	 * This lookup has an overload that also takes a create flag.
	 */
	public IscsiTarget getDefaultIscsiTarget(String poolName);

	public IscsiTarget getDefaultIscsiTarget(String poolName, boolean create);

	public Pool configurePoolToExpand(Pool pool);

	/**
	 * configurePoolToAddSpares takes how many disks to pick, and configurePoolsToCreate works on a
	 * whole list of pools.
	 */
	public Pool configurePoolToAddSpares(Pool pool, int numOfDisksToPick);

	public List<Pool> configurePoolsToCreate(List<Pool> pools);

	public String getThresholds(Pool pool, String attribute);

	public double getTotalMetaDiskSpaceForIflashPool(String poolName);

	public int processNVLConfiguration(Pool pool, String partNum, List<String> volume);

	public Map<String, String> getNVLDevicePoolMap();

	/**
	 * Expansion goes by pool name: getPoolExpansionWizard returns wizard data, reviewExpandPool
	 * takes and returns a PoolExpansionUserInput, and expandPool returns a String.
	 */
	public PoolExpansionWizardData getPoolExpansionWizard(String name);

	public String expandPool(String name, PoolExpansionUserInput pe);
	
	public List<Pool> getCachedLightDataPoolList(boolean heavyWeight);
	
	public Pair<Float, Float> getPoolSpaceThresholds(Pool pool);
	
	public List<Project> getLightProjectList(Pool pool);
	
	public void checkAndDisableNFSResource(String poolName);
	
	/**
	 * Receives both the new and the old port lists together with a doConfigure flag.
	 */
	public void configureNPIVResources(String poolName, List<FcHbaPort> newPorts, List<FcHbaPort> oldPorts, boolean doConfigure);

	public void storeNpivPortInfo(String destPool);

	public PoolDependencyResult getPoolDependencyResult(String poolName, boolean rollbackTransaction);
	
	public NpivStatus getNpivStatus(String poolName);

	public PoolExpansionUserInput reviewExpandPool(PoolExpansionUserInput pe);
	
	public List<Indicator> getIndicators(String poolName);
	
	public PoolConfig getPoolConfigExcludeDiskInfo(Pool pool);
	
	public String validateLocal(List<String> devices, String type, String poolType, String poolName);

	public ICWPoolWizard getICWPoolWizard();
}
