/*
 * Captures a storage pool's properties from a Pool into a detached object, converting its nested
 * space info and configuration into IC_ZfsObjectSpaceInfo and IC_PoolConfig through
 * ConversionHelper. copyContents always records name, state and guid, then copies the rest only
 * when the pool's state string equals the active state from libzfs PoolState; otherwise it writes
 * an explanatory status and stops. Everything else is plain getters and setters, so the only
 * ordering that matters is inside copyContents.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.project.dto;

import com.selsario.skywalk.intellicare.ConversionHelper;
import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolConfig;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;

import org.jvnet.solaris.libzfs.PoolState;

public class IC_Pool implements IntellicareDataObject<Pool> {
	private String poolName;

	/**
	 * Holds the state string exactly as the source Pool reports it; copyContents compares it with
	 * PoolState.POOL_STATE_ACTIVE.state to decide how much else to copy.
	 */
	private String state;
	private String health;
	private String size;
	private String allocated;
	private String guid;
	/**
	 * version, spaVersion and flags are copied as ints straight from the source; on an inactive
	 * pool they keep their previous values, 0 for a new object.
	 */
	private int version;
	private String dedupRatio;
	private String autoreplace;
	private String autoexpand;
	private String failmode;
	private String dedupditto;
	private String readonly;
	private String listsnapshots;
	private String cachefile;
	private String altroot;
	/**
	 * For an inactive pool this holds a fixed explanatory message rather than a value from the
	 * source.
	 */
	private String status;
	private String action;
	private boolean upgradeable;
	private int spaVersion;
	private String redundancyType;
	private String description;
	private int flags;
	private String sync;
	/**
	 * Filled with IC_ objects produced by ConversionHelper, and only for active pools; before
	 * that, or after copying an inactive pool into a fresh object, both stay null.
	 */
	private IntellicareDataObject<ZfsObjectSpaceInfo> spaceInfo;
	private IntellicareDataObject<PoolConfig> poolConfig;
	private boolean local;

	/**
	 * Copies in two stages. Name, state and guid come first so they are present even when the pool
	 * is not active. Then the state is checked, and a null state throws NullPointerException at
	 * equals. For example, if the source state differs from the active constant, status gets the
	 * message and the method returns, leaving health, size, version, flags, spaceInfo, poolConfig
	 * and the other fields as they were before the call: null, 0 or false on a new object, or
	 * older values on a reused one.
	 */
	@Override
	public void copyContents(Pool pool) {
		this.poolName = pool.getPoolName();
		this.state = pool.getState();
		this.guid = pool.getGuid();
		/*
		 * If the pool is not active, then other information will not be copied
		 */
		if(!pool.getState().equals(PoolState.POOL_STATE_ACTIVE.state)) {
			status = "No information available for the pool as it is not active.";
			return;
		}
		
		this.health = pool.getHealth();
		this.size = pool.getSize();
		this.allocated = pool.getAllocated();
		this.version = pool.getVersion();
		this.dedupRatio = pool.getDedupRatio();
		this.autoreplace = pool.getAutoreplace();
		this.autoexpand = pool.getAutoexpand();
		this.failmode = pool.getFailmode();
		this.dedupditto = pool.getDedupditto();
		this.readonly = pool.getReadonly();
		this.listsnapshots = pool.getListsnapshots();
		this.cachefile = pool.getCachefile();
		this.altroot = pool.getAltroot();
		this.status = pool.getStatus();
		this.action = pool.getAction();
		this.upgradeable = pool.isUpgradeable();
		this.spaVersion = pool.getSpaVersion();
		this.redundancyType = pool.getRedundancyType();
		this.description = pool.getDescription();
		this.flags = pool.getFlags();
		this.sync = pool.getSync();
		// Each nested object goes through a new ConversionHelper, which takes the source object
		// and the IC_ class to build; the returned objects replace any stored earlier.
		this.spaceInfo = new ConversionHelper<ZfsObjectSpaceInfo>().cloneObject(pool.getSpaceInfo(),
				IC_ZfsObjectSpaceInfo.class);
		this.poolConfig = new ConversionHelper<PoolConfig>().cloneObject(pool.getPoolConfig(), IC_PoolConfig.class);
		this.local = pool.isLocal();
	}

	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getHealth() {
		return health;
	}

	public void setHealth(String health) {
		this.health = health;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getAllocated() {
		return allocated;
	}

	public void setAllocated(String allocated) {
		this.allocated = allocated;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getDedupRatio() {
		return dedupRatio;
	}

	public void setDedupRatio(String dedupRatio) {
		this.dedupRatio = dedupRatio;
	}

	public String getAutoreplace() {
		return autoreplace;
	}

	public void setAutoreplace(String autoreplace) {
		this.autoreplace = autoreplace;
	}

	public String getAutoexpand() {
		return autoexpand;
	}

	public void setAutoexpand(String autoexpand) {
		this.autoexpand = autoexpand;
	}

	public String getFailmode() {
		return failmode;
	}

	public void setFailmode(String failmode) {
		this.failmode = failmode;
	}

	public String getDedupditto() {
		return dedupditto;
	}

	public void setDedupditto(String dedupditto) {
		this.dedupditto = dedupditto;
	}

	public String getReadonly() {
		return readonly;
	}

	public void setReadonly(String readonly) {
		this.readonly = readonly;
	}

	public String getListsnapshots() {
		return listsnapshots;
	}

	public void setListsnapshots(String listsnapshots) {
		this.listsnapshots = listsnapshots;
	}

	public String getCachefile() {
		return cachefile;
	}

	public void setCachefile(String cachefile) {
		this.cachefile = cachefile;
	}

	public String getAltroot() {
		return altroot;
	}

	public void setAltroot(String altroot) {
		this.altroot = altroot;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public boolean isUpgradeable() {
		return upgradeable;
	}

	public void setUpgradeable(boolean upgradeable) {
		this.upgradeable = upgradeable;
	}

	public int getSpaVersion() {
		return spaVersion;
	}

	public void setSpaVersion(int spaVersion) {
		this.spaVersion = spaVersion;
	}

	public String getRedundancyType() {
		return redundancyType;
	}

	public void setRedundancyType(String redundancyType) {
		this.redundancyType = redundancyType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public String getSync() {
		return sync;
	}

	public void setSync(String sync) {
		this.sync = sync;
	}

	public IntellicareDataObject<ZfsObjectSpaceInfo> getSpaceInfo() {
		return spaceInfo;
	}

	public void setSpaceInfo(IntellicareDataObject<ZfsObjectSpaceInfo> spaceInfo) {
		this.spaceInfo = spaceInfo;
	}

	public IntellicareDataObject<PoolConfig> getPoolConfig() {
		return poolConfig;
	}

	public void setPoolConfig(IntellicareDataObject<PoolConfig> poolConfig) {
		this.poolConfig = poolConfig;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}
}
