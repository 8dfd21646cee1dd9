/*
 * Holds one storage pool's state and settings as strings, numbers and a nested config, for
 * transfer and JSON output. The libzfs constructor fills most fields from a ZFSPool and its
 * status. The no-arg constructor leaves everything to setters and keeps field defaults such as
 * dedupditto "100" and mchecksum "crc". Several getters derive their answer instead of returning
 * the field: the redundancy type loses a trailing "s1"/"s2", iraid and mcmap fall back to "off",
 * and the SSD, NVMe and legacy-RAID checks are computed from flags, redundancyType and iraid.
 */
package com.selsario.skywalk.project.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.dto.Module;

import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.ZPoolStatus;
import org.jvnet.solaris.libzfs.jna.zpool_prop_t;

public class Pool extends BaseDomain {
    private static final long serialVersionUID = 7611879957068336034L;
    private String poolName;
	private String state;
	private String health; // online, offline, degraded, faulted, removed, unavailable
	private String size;
	private String allocated;
	private String guid;
	private int version;
	private String dedupRatio;
	private String autoreplace;
	private String autoexpand;
	private String failmode;
	/**
	 * The libzfs constructor overwrites both defaults with the pool's own properties, so "100" and
	 * "crc" survive only on instances built with the no-arg constructor.
	 */
	private String dedupditto = "100";
	private String mchecksum = "crc";
	private String sectorsize;
	private String readonly;
	private String listsnapshots;
	private String cachefile;
	private String altroot;
	private String status;
	private String action;
	private boolean upgradeable;
	private int spaVersion;
	private String redundancyType;
	private String description;
	/**
	 * isAllSSDPool reads this as 1 or 2, isAllssdHybrid as 2 and isAllNVMe as 3. The libzfs
	 * constructor sets 0, which makes all three false until setFlags is called.
	 */
	private int flags;
	private String sync;

	/**
	 * The nested config and space figures come only from setters; the libzfs constructor leaves
	 * both null.
	 */
	private ZfsObjectSpaceInfo spaceInfo;

	private PoolConfig poolConfig;

	/**
	 * True for pools built from libzfs; the no-arg constructor leaves it false unless setLocal is
	 * called.
	 */
	private boolean local;

	private String controller;

	private String iraid;

	private String mcmap;

	private boolean legacyRaid;

	private SimplePoolType simplePoolType;

	/**
	 * PoolConfig.getConfigString matches vdev names by prefix against IFLASHZ's value, so
	 * "iflashz", "iflashz2" and "iflashz3" match but plain "iflash" does not.
	 */
	public enum RedundancyType {
		IFLASH("iflash"), //
		IFLASHZ("iflashz"), //
		IFLASHZ2("iflashz2"), //
		IFLASHZ3("iflashz3");

		private String iflashValue;

		private RedundancyType(String iflashValue) {
			this.iflashValue = iflashValue;
		}

		public String getIflashValue() {
			return iflashValue;
		}
	}

	/**
	 * PoolConfig uses RAIDZ's value "raidz" as a prefix, which also matches "raidz2" and "raidz3".
	 */
	public enum RedundancyTypeForExpansion {
		RAIDZ("raidz"), //
		RAIDZ2("raidz2"), //
		RAIDZ3("raidz3");

		private String IflashValue;

		private RedundancyTypeForExpansion(String Iflash) {
			this.IflashValue = Iflash;
		}

		public String getIflashValue() {
			return IflashValue;
		}
	}

	public enum SimplePoolType {
		SINGLE_PARITY, DOUBLE_PARITY, TWO_WAY_MIRROR, TRIPLE_PARITY;
	}

	/**
	 * Capacities, thresholds and projectsCount are never filled by the libzfs constructor and come
	 * only from setters.
	 */
	private String rawCapacity;
	private String usableCapacity;
	private boolean allssdGeneric;
	private boolean allssdHybrid;
	/**
	 * Starts true and changes only through its setter.
	 */
	private boolean sufficientMetaAvailable = true;
	private boolean iflashPool;
	private String iflashCapacity;
	private int projectsCount = 0;

	private float warningThreshold;
	private float criticalThreshold;

	private String ocompress;
	private String zcompress;

	public Pool() {
	}

	/**
	 * this constructor takes ZFSPool based on libzfs
	 */
	public Pool(ZFSPool pool) {
		// The status is fetched once, and the status text, the action text and the upgradeable
		// check below all come from this one result.
		ZPoolStatus pStatus = pool.getStatus();

		this.poolName = pool.getName();
		this.state = pool.getState();
		this.health = pool.getHealth();
		this.dedupRatio = pool.getDedupRatio();
		this.allocated = pool.getUsedSizeH();
		this.size = pool.getSizeH();
		this.guid = pool.getProperty(zpool_prop_t.ZPOOL_PROP_GUID);
		this.version = pool.getIntProperty(zpool_prop_t.ZPOOL_PROP_VERSION);
		this.autoreplace = pool.getProperty(zpool_prop_t.ZPOOL_PROP_AUTOREPLACE);
		this.autoexpand = pool.getProperty(zpool_prop_t.ZPOOL_PROP_AUTOEXPAND);
		this.dedupditto = pool.getProperty(zpool_prop_t.ZPOOL_PROP_DEDUPDITTO);
		this.mchecksum = pool.getProperty(zpool_prop_t.ZPOOL_PROP_MCHECKSUM);
		this.sectorsize = pool.getProperty(zpool_prop_t.ZPOOL_PROP_SECTORSIZE);
		this.failmode = pool.getProperty(zpool_prop_t.ZPOOL_PROP_FAILUREMODE);
		this.readonly = pool.getProperty(zpool_prop_t.ZPOOL_PROP_READONLY);
		this.listsnapshots = pool.getProperty(zpool_prop_t.ZPOOL_PROP_LISTSNAPS);
		this.cachefile = pool.getProperty(zpool_prop_t.ZPOOL_PROP_CACHEFILE);
		this.altroot = pool.getProperty(zpool_prop_t.ZPOOL_PROP_ALTROOT);
		this.status = pStatus.status;
		this.action = pStatus.action;
		// Only ZPOOL_STATUS_VERSION_OLDER marks the pool upgradeable; any other status, healthy
		// ones included, leaves it false.
		this.upgradeable = ZPoolStatus.ZPOOL_STATUS_VERSION_OLDER == pStatus;
		this.spaVersion = pool.getSpaVersion();
		// Neither value is read from libzfs: the redundancy type starts empty and flags at 0, so
		// the derived getters report their defaults until these are set.
		this.redundancyType = "";
		this.flags = 0;
		this.local = true; // represents local pool
		this.iraid = pool.getProperty(zpool_prop_t.ZPOOL_PROP_IRAID);
		this.mcmap = pool.getProperty(zpool_prop_t.ZPOOL_PROP_MCMAP);
		this.ocompress = pool.getProperty(zpool_prop_t.ZPOOL_PROP_OCOMPRESS);
		this.zcompress = pool.getProperty(zpool_prop_t.ZPOOL_PROP_ZCOMPRESS);
		// A pool whose MCOPIES property is above 1 is marked as an iflash pool; for 1 or less the
		// field keeps its default false.
		if (pool.getLongProperty(zpool_prop_t.ZPOOL_PROP_MCOPIES) > 1) {
			this.iflashPool = true;
		}
	}

	@Override
	@JsonIgnore
	public String getSecureId() {
		// The id joins the module prefix, the pool name and two trailing dividers, so its last
		// segment is empty; @JsonIgnore keeps it out of JSON.
		return Module.DATA + Module.DIVIDER + poolName + Module.DIVIDER + Module.DIVIDER;
	}

	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int value) {
		this.flags = value;
	}

	/**
	 * Returns "" for null, which happens after the no-arg constructor when the setter was never
	 * called. It also strips one trailing "s1" or "s2", e.g. "raidz2s1" is returned as "raidz2".
	 */
	public String getRedundancyType() {
		if (redundancyType == null) {
			return "";
		}
		if (redundancyType.endsWith("s1") || redundancyType.endsWith("s2")) {
			return redundancyType.substring(0, redundancyType.length() - 2);
		}
		return redundancyType;
	}

	/**
	 * Normalises on the way in: null becomes "" and a single trailing "s1" or "s2" is cut, so
	 * "mirrors2" is stored as "mirror". Only one suffix is removed, so "xs1s2" is stored as "xs1".
	 */
	public void setRedundancyType(String redundancyType) {
		if (redundancyType == null) {
			redundancyType = "";
		}

		if (redundancyType.endsWith("s1") || redundancyType.endsWith("s2")) {
			redundancyType = redundancyType.substring(0, redundancyType.length() - 2);
		}
		this.redundancyType = redundancyType;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getSize() {
		return size;
	}

	public void setAllocated(String allocated) {
		this.allocated = allocated;
	}

	public String getAllocated() {
		return allocated;
	}

	public void setHealth(String health) {
		this.health = health;
	}

	public String getHealth() {
		return health;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getGuid() {
		return guid;
	}

	public void setAutoreplace(String autoreplace) {
		this.autoreplace = autoreplace;
	}

	public String getAutoreplace() {
		return autoreplace;
	}

	public void setAutoexpand(String autoexpand) {
		this.autoexpand = autoexpand;
	}

	public String getAutoexpand() {
		return autoexpand;
	}

	public void setDedupRatio(String dedupRatio) {
		this.dedupRatio = dedupRatio;
	}

	public String getDedupRatio() {
		return dedupRatio;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getState() {
		return state;
	}

	public boolean isUpgradeable() {
		return upgradeable;
	}

	public void setUpgradeable(boolean upgradeable) {
		this.upgradeable = upgradeable;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setPoolConfig(PoolConfig poolConfig) {
		this.poolConfig = poolConfig;
	}

	public PoolConfig getPoolConfig() {
		return poolConfig;
	}

	public void setDedupditto(String dedupditto) {
		this.dedupditto = dedupditto;
	}

	public String getDedupditto() {
		return dedupditto;
	}

	public String getSectorsize() {
		return this.sectorsize;
	}

	public void setSectorsize(String sectorSize) {
		this.sectorsize = sectorSize;
	}

	public void setSpaVersion(int spaVersion) {
		this.spaVersion = spaVersion;
	}

	public int getSpaVersion() {
		return this.spaVersion;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getVersion() {
		return this.version;
	}

	public void setFailmode(String failmode) {
		this.failmode = failmode;
	}

	public String getFailmode() {
		return this.failmode;
	}

	public void setCachefile(String cachefile) {
		this.cachefile = cachefile;
	}

	public String getCachefile() {
		return this.cachefile;
	}

	public void setAltroot(String altroot) {
		this.altroot = altroot;
	}

	public String getAltroot() {
		return this.altroot;
	}

	public void setReadonly(String readonly) {
		this.readonly = readonly;
	}

	public String getReadonly() {
		return this.readonly;
	}

	public void setListsnapshots(String listsnapshots) {
		this.listsnapshots = listsnapshots;
	}

	public String getListsnapshots() {
		return this.listsnapshots;
	}

	public void setSync(String sync) {
		this.sync = sync;
	}

	public String getSync() {
		return this.sync;
	}

	public void setSpaceInfo(ZfsObjectSpaceInfo spaceInfo) {
		this.spaceInfo = spaceInfo;
	}

	public ZfsObjectSpaceInfo getSpaceInfo() {
		return this.spaceInfo;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public SimplePoolType getSimplePoolType() {
		return simplePoolType;
	}

	public void setSimplePoolType(SimplePoolType simplePoolType) {
		this.simplePoolType = simplePoolType;
	}

	public String getRawCapacity() {
		return rawCapacity;
	}

	public void setRawCapacity(String rawCapacity) {
		this.rawCapacity = rawCapacity;
	}

	public String getUsableCapacity() {
		return usableCapacity;
	}

	public void setUsableCapacity(String usableCapacity) {
		this.usableCapacity = usableCapacity;
	}

	@JsonIgnore
	public boolean isAllSSDPool() {
		// True for flags 1 or 2, so the hybrid value 2 also counts as all-SSD; 0 and 3 give false.
		return flags == 1 || flags == 2;
	}

	public boolean isAllssdGeneric() {
		return allssdGeneric;
	}

	public void setAllssdGeneric(boolean allssdGeneric) {
		this.allssdGeneric = allssdGeneric;
	}

	@JsonIgnore
	public boolean isAllssdHybrid() {
		return flags == 2;
	}

	@JsonIgnore
	public boolean isAllNVMe() {
		return flags == 3;
	}

	public boolean isSufficientMetaAvailable() {
		return sufficientMetaAvailable;
	}

	public void setSufficientMetaAvailable(boolean sufficientMetaAvailable) {
		this.sufficientMetaAvailable = sufficientMetaAvailable;
	}

	public void setController(String controller) {
		this.controller = controller;
	}

	public String getController() {
		return this.controller;
	}

	public boolean isIflashPool() {
		return iflashPool;
	}

	public void setIflashPool(boolean iflashPool) {
		this.iflashPool = iflashPool;
	}

	public String getIflashCapacity() {
		return iflashCapacity;
	}

	public void setIflashCapacity(String iflashCapacity) {
		this.iflashCapacity = iflashCapacity;
	}

	public String getMchecksum() {
		return mchecksum;
	}

	public void setMchecksum(String mchecksum) {
		this.mchecksum = mchecksum;
	}

	public int getProjectsCount() {
		return projectsCount;
	}

	public void setProjectsCount(int projectsCount) {
		this.projectsCount = projectsCount;
	}

	public float getWarningThreshold() {
		return warningThreshold;
	}

	public void setWarningThreshold(float warningThreshold) {
		this.warningThreshold = warningThreshold;
	}

	public float getCriticalThreshold() {
		return criticalThreshold;
	}

	public void setCriticalThreshold(float criticalThreshold) {
		this.criticalThreshold = criticalThreshold;
	}

	/**
	 * A null is replaced by "off" and written back, so this getter changes the object. Later
	 * direct reads of the field, such as the one in isLegacyRaid, then see "off".
	 */
	public String getIraid() {
		if (this.iraid == null) {
			this.iraid = "off";
		}
		return iraid;
	}

	public void setIraid(String iraid) {
		this.iraid = iraid;
	}

	/**
	 * Uses the same lazy "off" default as getIraid, stored into the field on the first read that
	 * finds null.
	 */
	public String getMcmap() {
		if (this.mcmap == null) {
			this.mcmap = "off";
		}
		return mcmap;
	}

	public void setMcmap(String mcmap) {
		this.mcmap = mcmap;
	}

	public String getOcompress() {
		return ocompress;
	}

	public void setOcompress(String ocompress) {
		this.ocompress = ocompress;
	}

	public String getZcompress() {
		return zcompress;
	}

	public void setZcompress(String zcompress) {
		this.zcompress = zcompress;
	}

	public void setLegacyRaid(boolean legacyRaid) {
		this.legacyRaid = legacyRaid;
	}

	/**
	 * True only when redundancyType starts with "raidz" and iraid is not "on" in any letter case.
	 * For "raidz2" it gives true with iraid null or "off", and false with "ON".
	 */
	public boolean isLegacyRaid() {
		// derived from the redundancy type and iraid setting, not from the stored flag
		return (redundancyType != null && redundancyType.startsWith("raidz") && !"on".equalsIgnoreCase(iraid));
	}
}
