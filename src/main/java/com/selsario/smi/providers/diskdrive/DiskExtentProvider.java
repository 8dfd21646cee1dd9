/*
 * Publishes each disk outside the system pool as a SELSARIO_DiskExtent CIM instance.
 * getInstrumentationData passes a task to threadedExecTask, and that task runs
 * getDiskExtentsInternal. It reads the local chassis id and the shared disk and RedundantPool
 * caches, then fills one DiskExtentData per disk through fillDiskExtentData, whose property
 * helpers draw on the disk, its pool and the pool's redundancy. generateInstance later turns one
 * DiskExtentData into a CIMInstance through getKeys and getProperties. initialize must run first,
 * because it looks up the four services the enumeration uses, and the static counter and
 * RedundantPool cache are shared by every provider instance.
 */
package com.selsario.smi.providers.diskdrive;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.maintenance.dto.Appliance;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.smi.library.RedundantPool;
import com.selsario.smi.library.SmisDiskCache;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.library.StoragePoolLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider.SMI_LOG_LEVEL;
import com.selsario.smi.providers.common.SMIConst.Access;
import com.selsario.smi.providers.common.SMIConst.ExtentStatus;
import com.selsario.smi.providers.common.SMIConst.HealthState;
import com.selsario.smi.providers.common.SMIConst.NameFormat;
import com.selsario.smi.providers.common.SMIConst.NameNamespace;
import com.selsario.smi.providers.common.SMIConst.OperationalStatus;
import com.selsario.smi.providers.common.SMIConst.StorageUsage;
import com.selsario.smi.providers.common.SMIConst.SystemScope;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import java.util.ArrayList;
import java.util.HashMap;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import org.apache.commons.lang.StringUtils;

public class DiskExtentProvider extends BaseProvider<DiskExtentData> {
	private DiskService diskService;
	private ClusterService clusterService;
	private PoolService poolService;
	private HAService haService;

	/**
	 * Counts enumeration runs; it is only reported in the debug log at the end of
	 * getDiskExtentsInternal.
	 */
	private static int sEnumerateCount = 0;
	/**
	 * Passed to RedundantPool.getCachedRedundantPool. getDiskCache swaps in an empty map whenever
	 * the disk cache reports a new update time, so entries are rebuilt after each disk cache
	 * refresh that getDiskCache observes.
	 */
	private static HashMap<String, RedundantPool> sRedundantPoolCache = new HashMap<String, RedundantPool>();

	@Override
	public void initialize(ProviderHandle pHdl) throws WBEMException {
		super.initialize(pHdl);

		try {
			// Each service is fetched by bean name from the Spring context and cast; getDiskCache
			// and getDiskExtentsInternal use all four, so they need this to have succeeded.
			diskService = (DiskService) SpringApplicationContext.getBean("diskService");
			clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
			poolService = (PoolService) SpringApplicationContext.getBean("poolService");
			haService = (HAService) SpringApplicationContext.getBean("haService");

		} catch (Throwable th) {
			// Any Throwable, including a missing bean or a bean of the wrong type, fails
			// initialization as an EnumerateInstances failure on SELSARIO_DiskExtent.
			log(SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. initialize ", th);
			throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_DiskExtent"), th,
					"EnumerateInstances", "initialize");

		}

	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath pOP, DiskExtentData data) throws WBEMException {
		String classname = pOP.getObjectName();
		try {

			// Keys are built first because getProperties reuses these same four key properties as
			// its first four entries.
			CIMProperty<?>[] keys = getKeys(data);
			// Scheme, host, port and namespace come from the request path, but the class name
			// comes from mClassName rather than from pOP.
			CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(),
					mClassName, keys);
			CIMProperty<?>[] props = getProperties(data, classname, keys);
			return new CIMInstance(op, props);
		} catch (Throwable th) {
			// Every failure, including a runtime exception while building properties, becomes a
			// WBEMException with code 1 that carries only the cause's message.
			throw new WBEMException(1, th.getMessage());
		}
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_DiskExtent";
	}

	// Builds the extent discriminators from the disk's use type, whether it is
	// remote, and its chassis relative to the local appliance.
	private String[] getSmiExtentDiscriminators(Disk pDisk, String pLocalChassisId) {
		// Order is fixed: SNIA:DiskDrive first, then at most one use-type tag, then Imported, then
		// JbodDisk. For example, a remote spare in another chassis yields DiskDrive, Spare,
		// Imported, JbodDisk.
		ArrayList<String> descriminatorList = new ArrayList<String>();
		String useType = pDisk.getUseType();

		descriminatorList.add("SNIA:DiskDrive");

		// Intermediate is chosen only when the disk has neither a use type nor a pool; a use type
		// matching none of the constants below adds no use-type tag.
		if (StringUtils.isEmpty(useType) && null == pDisk.getPool()) {
			descriminatorList.add("SNIA:Intermediate");
		} else if (0 == useType.compareTo(Disk.USETYPE_DATA)) {
			// The data tag takes its prefix from this class's schema, while the JbodDisk tag below
			// uses the SELSARIO_PhysicalDisk schema.
			descriminatorList.add(String.format("%s:DataDisk", getClassSchema()));
		} else if (0 == useType.compareTo(Disk.USETYPE_SPARE)) {
			descriminatorList.add("SNIA:Spare");
		} else if ((0 == useType.compareTo(Disk.USETYPE_RW)) || (0 == useType.compareTo(Disk.USETYPE_SYSTEM))
				|| (0 == useType.compareTo(Disk.USETYPE_LOG)) || (0 == useType.compareTo(Disk.USETYPE_META))
				|| (0 == useType.compareTo(Disk.USETYPE_CACHE))) {
			descriminatorList.add("SNIA:Reserved");
		}

		if (pDisk.isRemote()) {
			descriminatorList.add("SNIA:Imported");
		}

		// A disk with an empty chassis id counts as local; otherwise a case-insensitive mismatch
		// with the local appliance's chassis marks it as a JBOD disk, and pLocalChassisId must be
		// non-null.
		if (!StringUtils.isEmpty(pDisk.getChassisId()) && !pLocalChassisId.equalsIgnoreCase(pDisk.getChassisId())) {
			String tag = String.format("%s:JbodDisk", getClassSchema("SELSARIO_PhysicalDisk"));
			descriminatorList.add(tag);
		}

		String[] descriminatorArray = new String[descriminatorList.size()];
		return descriminatorList.toArray(descriminatorArray);
	}

	private ExtentStatus[] getExtentStatus(Disk pDisk, RedundantPool pRedundantPool) {
		// Several tags can accumulate: the use-type tags, exactly one of Imported or Exported, and
		// ProtectionDisabled when the disk is not redundancy based. A local data disk gives
		// InBandAccessGranted and Exported; a local spare gives SpareInUse, Exported and
		// ProtectionDisabled.
		ArrayList<ExtentStatus> statusList = new ArrayList<ExtentStatus>();
		String useType = pDisk.getUseType();

		if (0 == useType.compareTo(Disk.USETYPE_DATA)) {
			statusList.add(ExtentStatus.InBandAccessGranted);
		}
		if (0 == useType.compareTo(Disk.USETYPE_SPARE)) {
			statusList.add(ExtentStatus.SpareInUse);
		}
		if ((0 == useType.compareTo(Disk.USETYPE_RW)) || (0 == useType.compareTo(Disk.USETYPE_SYSTEM))
				|| (0 == useType.compareTo(Disk.USETYPE_LOG)) || (0 == useType.compareTo(Disk.USETYPE_META))
				|| (0 == useType.compareTo(Disk.USETYPE_CACHE))) {
			statusList.add(ExtentStatus.Other);
		}
		if (pDisk.isRemote()) {
			statusList.add(ExtentStatus.Imported);
		} else {
			statusList.add(ExtentStatus.Exported);
		}

		// Redundancy is computed again here; fillDiskExtentData also computes it separately for
		// IsBasedOnUnderlyingRedundancy, and both use the same inputs.
		if (false == getSmiIsBasedOnUnderlyingRedundancy(pDisk, pRedundantPool)) {
			statusList.add(ExtentStatus.ProtectionDisabled);
		}

		ExtentStatus[] statusArray = new ExtentStatus[statusList.size()];
		return statusList.toArray(statusArray);
	}

	private UnsignedInteger16[] getSmiExtentStatus(Disk pDisk, RedundantPool redundantPool) {
		ExtentStatus[] statusEnums = getExtentStatus(pDisk, redundantPool);
		UnsignedInteger16[] statusInts = new UnsignedInteger16[statusEnums.length];

		for (int i = 0; i < statusEnums.length; i++) {
			// The reported CIM value is the enum ordinal, so reordering the ExtentStatus constants
			// changes every published value.
			statusInts[i] = new UnsignedInteger16(statusEnums[i].ordinal());
		}

		return statusInts;
	}

	private OperationalStatus[] getOperationalStatus(Disk pDisk) {
		// Operational status is OK for every disk, whatever its state.
		return new OperationalStatus[] { OperationalStatus.OK };
	}

	private UnsignedInteger16[] getSmiOperationalStatus(Disk pDisk) {
		OperationalStatus[] statusEnums = getOperationalStatus(pDisk);
		UnsignedInteger16[] opStatusInts = new UnsignedInteger16[statusEnums.length];

		for (int i = 0; i < statusEnums.length; i++) {
			opStatusInts[i] = new UnsignedInteger16(statusEnums[i].ordinal());
		}

		return opStatusInts;
	}

	private int getSmiHealthState(Disk pDisk) {
		Pool pool = pDisk.getPool();
		HealthState health = HealthState.Unknown;

		// Health comes from the disk's own pool, not the redundant pool. ONLINE maps to OK,
		// DEGRADED to MinorFailure, FAULTED to MajorFailure and OFFLINE to CriticalFailure; an
		// invalid pool or any other health string leaves Unknown.
		if (StoragePoolLibrary.isValidPool(pool)) {
			if (pool.getHealth().equalsIgnoreCase("ONLINE")) {
				health = HealthState.OK;
			} else if (pool.getHealth().equalsIgnoreCase("DEGRADED")) {
				health = HealthState.MinorFailure;
			} else if (pool.getHealth().equalsIgnoreCase("FAULTED")) {
				health = HealthState.MajorFailure;
			} else if (pool.getHealth().equalsIgnoreCase("OFFLINE")) {
				health = HealthState.CriticalFailure;
			}
		}

		// The ordinal is returned as a plain int, unlike the other helpers, which wrap theirs in
		// UnsignedInteger16.
		return health.ordinal();
	}

	private NameFormat getDiskNameFormat(Disk pDisk) {
		// Name format, and namespace below, are Other for every disk.
		return NameFormat.Other;
	}

	private UnsignedInteger16 getSmiNameFormat(Disk pDisk) {
		return new UnsignedInteger16(getDiskNameFormat(pDisk).ordinal());
	}

	private NameNamespace getDiskNameSpace(Disk pDisk) {
		return NameNamespace.Other;
	}

	private UnsignedInteger16 getSmiNameSpace(Disk pDisk) {
		return new UnsignedInteger16(getDiskNameSpace(pDisk).ordinal());
	}

	/*
	 * The copyCount specifies how many copies of each block in the Extent are
	 * maintained by the underlying redundancy, taken from the redundancy type
	 * of the pool.
	 */
	private UnsignedInteger16 getSmiDataRedundancy(Disk pDisk, RedundantPool pRedundantPool) {
		// One copy is reported when neither the disk nor the redundant pool supplies a pool.
		int copyCount = 1; // Ignore disk->pool is null...
		Pool pool = pDisk.getPool();

		// fillDiskExtentData dereferences its RedundantPool before calling this, so in that path
		// the redundant pool's pool always replaces the disk's own.
		if (null != pRedundantPool) {
			// Use the redundancy of the pool instead of just the disk
			pool = pRedundantPool.getPool();
		}

		if (null != pool) {
			String redundancyType = pool.getRedundancyType();
			copyCount = RedundantPool.getRedundancyCopyCount(redundancyType);
		}

		return new UnsignedInteger16(copyCount);
	}

	/*
	 * Indicates if the data of this Extent can be reconstructed: system, meta
	 * and data disks always are, spares never are, and any other disk is when
	 * its pool has a fault tolerance above zero.
	 */
	private boolean getSmiIsBasedOnUnderlyingRedundancy(Disk pDisk, RedundantPool pRedundantPool) {
		boolean redundancyBased = false;
		String useType = pDisk.getUseType();

		// The use type decides first, and the fault tolerance is consulted only for types other
		// than system, meta, data and spare. A cache disk in a pool that tolerates one failure is
		// redundancy based; with tolerance 0 it is not. A non-null use type is required.
		if ((0 == useType.compareTo(Disk.USETYPE_SYSTEM)) || (0 == useType.compareTo(Disk.USETYPE_META))
				|| (0 == useType.compareTo(Disk.USETYPE_DATA))) {
			redundancyBased = true;

		} else if (0 == useType.compareTo(Disk.USETYPE_SPARE)) {
			redundancyBased = false;

		} else if (getSmiPackageRedundancyFaultTolerance(pDisk, pRedundantPool).intValue() > 0) {
			redundancyBased = true;
		}

		return redundancyBased;
	}

	/*
	 * The FaultTolerance provided by this Extent, in terms of the number of
	 * disk drives that can fail while the system remains functional. Derived
	 * from the pool's redundancy type and its spare disk count; 0 when unknown.
	 */
	private UnsignedInteger16 getSmiPackageRedundancyFaultTolerance(Disk pDisk, RedundantPool pRedundantPool) {
		int faultTolerance = 0;
		int spareDiskCount = 0;
		// The disk's own pool only gates the lookup: when it exists, both the pool and the spare
		// count come from pRedundantPool, which must then be non-null.
		Pool pool = pDisk.getPool();

		if (null != pool) {
			pool = pRedundantPool.getPool();
			spareDiskCount = pRedundantPool.getSpareDiskCount();
		}

		// When the disk has no pool, or the redundant pool holds none, tolerance stays 0.
		if (null != pool) {
			String redundancyType = pool.getRedundancyType();
			faultTolerance = RedundantPool.getRaidFaultTolerance(redundancyType, spareDiskCount);
		}

		return new UnsignedInteger16(faultTolerance);
	}

	/*
	 * The Access property indicates the item primarily serves as a data input
	 * source (ReadOnly), data output sink (WriteOnly), or both (Read/Write).
	 */
	private UnsignedInteger16 getSmiAccess(Disk pDisk) {
		// Start from read-write, narrow by disk type, then let a read-only pool override. A write
		// SSD in a pool whose readonly is "on" ends up Readable; a null disk type skips the type
		// checks.
		Access diskAccess = Access.ReadWriteable;
		String diskType = pDisk.getDiskType();
		
		if (diskType != null) {
			if (0 == diskType.compareTo(Disk.TYPE_READ_SSD)) {
				diskAccess = Access.Readable;
			}

			if (0 == diskType.compareTo(Disk.TYPE_WRITE_SSD)) {
				diskAccess = Access.Writeable;
			}
		}

		Pool pool = pDisk.getPool();
		// The default of "off" only matters when the disk has no pool; a null readonly value from
		// the pool is tolerated by the isEmpty check.
		String readOnly = "off";

		if (null != pool) {
			readOnly = pool.getReadonly();

			if (!StringUtils.isEmpty(readOnly)) {
				if (0 == readOnly.compareToIgnoreCase("on")) {
					diskAccess = Access.Readable;
				}
			}
		}

		return new UnsignedInteger16(diskAccess.ordinal());
	}

	private UnsignedInteger64 getSmiExtentStripeLength(Disk pDisk) {
		// Stripe length is null for every disk, so the ExtentStripeLength property carries a null
		// value.
		return null;
	}

	private UnsignedInteger16 getSmiUsage(Disk pDisk) {
		// Data maps to pool contributor and spare to sparing. Other non-empty use types with a
		// pool map to ReservedForServer for rw, system, log, meta and cache, and to Other
		// otherwise. An empty use type or a missing pool maps to Unrestricted. The use type must
		// be non-null, because compareTo runs first.
		StorageUsage usage = StorageUsage.InUseUnrestrictedPoolContributor;
		String useType = pDisk.getUseType();

		if (0 == useType.compareTo(Disk.USETYPE_DATA)) {
			usage = StorageUsage.InUseUnrestrictedPoolContributor;
		} else if (0 == useType.compareTo(Disk.USETYPE_SPARE)) {
			usage = StorageUsage.ReservedForSparing;
		} else if (!StringUtils.isEmpty(useType) && (null != pDisk.getPool())) {
			if ((0 == useType.compareTo(Disk.USETYPE_RW)) || (0 == useType.compareTo(Disk.USETYPE_SYSTEM))
					|| (0 == useType.compareTo(Disk.USETYPE_LOG)) || (0 == useType.compareTo(Disk.USETYPE_META))
					|| (0 == useType.compareTo(Disk.USETYPE_CACHE))) {
				usage = StorageUsage.ReservedForServer;
			} else {
				usage = StorageUsage.Other;
			}
		} else {
			usage = StorageUsage.Unrestricted;
		}

		return new UnsignedInteger16(usage.ordinal());
	}

	/*
	 * Consumable blocks: each block is of size BlockSize and fault-tolerance is
	 * considered when the pool and its redundancy type are valid; otherwise it
	 * is the disk's block count.
	 */
	private String getSmiConsumableBlocks(Disk pDisk, RedundantPool pRedundantPool) {
		// The raw disk block count is kept unless both the pool and its redundancy type are valid.
		long consumableBlocks = pDisk.getBlockCount(); // Ignore disk->pool is null
		
		if (null != pRedundantPool) {
			Pool pool = pRedundantPool.getPool();

			if (StoragePoolLibrary.isValidPool(pool) && pRedundantPool.isValidRedundancyType()) {
				// The usable count is derived from the redundancy type, the disks per group and
				// this disk's block count, and is returned as a decimal string.
				consumableBlocks = RedundantPool.getConsumeableBlocks(pRedundantPool.getRedundancyType(),
						pRedundantPool.getDisksPerGroup(), pDisk.getBlockCount());
			}
		}

		return Long.toString(consumableBlocks);
	}

	/**
	 * Produces "(pool):path". For example, pool "tank" and path "p" give "(tank):p", and an empty
	 * or null pool gives "(PrimordialPool):p".
	 */
	public static String encodeElementName(String pPoolName, String pPath) {
		String poolNameTag = pPoolName;

		if (StringUtils.isEmpty(pPoolName)) {
			poolNameTag = "(PrimordialPool)";
		} else {
			poolNameTag = "(" + pPoolName + ")";
		}

		return String.format("%s:%s", poolNameTag, pPath);
	}

	public String getPoolName(DiskExtentData pExtentData) {
		return parseElementsPoolName(pExtentData.getElementName());
	}

	/**
	 * Reverses encodeElementName's pool part: it takes the text before the first colon and drops
	 * its first and last characters when it is at least two long. "(tank):p" yields "tank",
	 * "(PrimordialPool):p" yields "PrimordialPool", and a string with no colon yields "".
	 */
	public static String parseElementsPoolName(String pExtentName) {
		String poolName = "";
		if (!StringUtils.isEmpty(pExtentName)) {
			int pos = pExtentName.indexOf(":");
			if (-1 != pos) {
				poolName = pExtentName.substring(0, pos);
			}

			// Remove parenthesis:
			if (poolName.length() >= 2) {
				poolName = poolName.substring(1, poolName.length() - 1);
			}
		}

		return poolName;
	}

	/**
	 * The device id is "<class suffix>:<alias>", based on the alias so it stays stable while pool
	 * and element names change.
	 */
	public String encodeDeviceId(String pDiskAlias) {
		return String.format("%s:%s", getClassSuffix(), pDiskAlias);
	}

	/**
	 * Only an id that splits into exactly two colon-separated parts yields an alias: "X:d1" gives
	 * "d1", while "X:a:b", "X" or a null id give "".
	 */
	public static String getDeviceIdsDiskAlias(String pDeviceId) {
		String diskAlias = "";

		if (!StringUtils.isEmpty(pDeviceId)) {
			String[] deviceIdItems = pDeviceId.split(":");
			if ((null != deviceIdItems) && (2 == deviceIdItems.length)) {
				diskAlias = deviceIdItems[1];
			}
		}

		return diskAlias;
	}

	private HashMap<String, Disk> getDiskCache() {
		// The update time is read before getCache, so a refresh done inside getCache shows up as a
		// changed timestamp afterwards.
		long lastUpdate = SmisDiskCache.getLastCacheUpdate();
		HashMap<String, Disk> diskMapOut = SmisDiskCache.getCache(clusterService, poolService, diskService, getLogger());

		// If the cache has changed, reset the supporting RedundantPool
		// cache.
		if (SmisDiskCache.getLastCacheUpdate() != lastUpdate) {
			// The map is replaced rather than cleared, so a caller still holding the old map keeps
			// its entries.
			sRedundantPoolCache = new HashMap<String, RedundantPool>();
		}

		return diskMapOut;
	}

	private HashMap<String, RedundantPool> getRedundantPoolCache() {
		return sRedundantPoolCache;
	}

	private void fillDiskExtentData(DiskExtentData pExtentData, Disk pDisk,
			HashMap<String, RedundantPool> pRedundantPoolCache, String pScopingClass, String pScopingName,
			String pChassidId) {
		long startTime = System.currentTimeMillis();

		// getDiskExtentsInternal already skips system-pool disks; this guard throws ZebiException
		// for any other caller, and that loop catches and logs it.
		if (StoragePoolLibrary.isDiskInSystemPool(pDisk)) {
			throw new ZebiException(String.format("skip disk (system) %s", pDisk.getAlias()));
		}

		// The returned RedundantPool is dereferenced right away, and every property helper below
		// relies on it being non-null.
		RedundantPool redundantPool = RedundantPool.getCachedRedundantPool(pDisk.getPool(), poolService,
				pRedundantPoolCache, getLogger());

		Pool pool = redundantPool.getPool();
		String poolName = "";

		// An invalid pool leaves the name empty, which makes the extent primordial and its element
		// name "(PrimordialPool):path".
		if (StoragePoolLibrary.isValidPool(pool)) {
			poolName = pool.getPoolName();
		}

		pExtentData.setAccess(getSmiAccess(pDisk));

		pExtentData.setBlockSize(Integer.toString(pDisk.getBlockSize()));

		pExtentData.setCreationClassName(getClassName());

		pExtentData.setConsumableBlocks(getSmiConsumableBlocks(pDisk, redundantPool));

		pExtentData.setDataRedundancy(getSmiDataRedundancy(pDisk, redundantPool));

		// Instance names cannot change or its a brand new instance..so make it
		// the disk alias not
		// the disk extent name. Disk extent names and the pool names may change.
		String deviceId = encodeDeviceId(pDisk.getAlias());
		pExtentData.setDeviceID(deviceId);

		String elementName = encodeElementName(poolName, pDisk.getPath());
		pExtentData.setElementName(elementName);

		pExtentData.setExtentDiscriminator(getSmiExtentDiscriminators(pDisk, pChassidId));

		pExtentData.setExtentStatus(getSmiExtentStatus(pDisk, redundantPool));

		pExtentData.setExtentStripeLength(getSmiExtentStripeLength(pDisk));

		pExtentData.setHealthState(getSmiHealthState(pDisk));

		boolean redundancyBased = getSmiIsBasedOnUnderlyingRedundancy(pDisk, redundantPool);
		pExtentData.setIsBasedOnUnderlyingRedundancy(redundancyBased);

		// Name concatenates alias, vendor, product and chassis id through
		// StoragePoolLibrary.appendName, in that order.
		StringBuilder name = new StringBuilder("");
		StoragePoolLibrary.appendName(name, pDisk.getAlias());
		StoragePoolLibrary.appendName(name, pDisk.getVendor());
		StoragePoolLibrary.appendName(name, pDisk.getProduct());
		StoragePoolLibrary.appendName(name, pDisk.getChassisId());
		pExtentData.setName(name.toString());

		pExtentData.setNameFormat(getSmiNameFormat(pDisk));

		pExtentData.setNameNamespace(getSmiNameSpace(pDisk));

		pExtentData.setNumberOfBlocks(Long.toString(pDisk.getBlockCount()));

		pExtentData.setOperationalStatus(getSmiOperationalStatus(pDisk));

		UnsignedInteger16 tolerance = getSmiPackageRedundancyFaultTolerance(pDisk, redundantPool);
		pExtentData.setPackageRedundancy(tolerance);

		// An extent is primordial exactly when no valid pool name was found.
		pExtentData.setPrimordial(StringUtils.isEmpty(poolName));

		pExtentData.setSystemCreationClassName(pScopingClass);

		pExtentData.setSystemName(pScopingName);

		pExtentData.setUsage(getSmiUsage(pDisk));

		log(SMI_LOG_LEVEL.debug, String.format("getInstrumentation(E)(TDBG) pool:%s disk:%s extentTime:%d", poolName,
				pDisk.getAlias(), System.currentTimeMillis() - startTime), null);
	}

	private void getDiskExtentsInternal(CloseableAddableIterator<DiskExtentData> pIter, String[] pPropertyList) {
		String scopingClass = null;
		String scopingName = null;

		try {
			long totalStart = System.currentTimeMillis();
			// The local appliance's chassis id is what getSmiExtentDiscriminators compares against
			// to tag disks in other chassis.
			Appliance haLocalAppliance = haService.getApplianceInfo(HAService.LOCAL_NODE);
			String chassisId = haLocalAppliance.getChassisId();
			HashMap<String, Disk> diskMap = getDiskCache();
			// Fetched after getDiskCache so that a reset triggered by a cache refresh hands back
			// the fresh map.
			HashMap<String, RedundantPool> redundantPoolCache = getRedundantPoolCache();

			// Every extent of one run is scoped to the entire array, so all of them share the same
			// system class and name.
			scopingClass = StorageArrayLibrary.getScopingSystemClass(SystemScope.EntireArray);
			scopingName = StorageArrayLibrary.getScopingSystemName(clusterService, SystemScope.EntireArray);

			for (Disk disk : diskMap.values()) {

				// Only ZebiException is caught per disk; any other throwable ends the loop and
				// reaches the outer catch, and extents already added stay in the iterator.
				try {
					// Disk is either in a pool or the PrimordialPool.
					if (StoragePoolLibrary.isDiskInSystemPool(disk)) {
						log(SMI_LOG_LEVEL.debug, String.format("skip disk (system) %s", disk.getAlias()), null);
						continue;
					}

					DiskExtentData extentData = new DiskExtentData(pPropertyList);

					fillDiskExtentData(extentData, disk, redundantPoolCache, scopingClass, scopingName, chassisId);

					pIter.add(extentData);

				} catch (ZebiException ex) {
					String msg = String.format("Unexpected error enumerating %s data. msg:%s", getClassName(),
							ex.getMessage());
					log(SMI_LOG_LEVEL.error, msg, ex);
				}
			}

			// Post-increment: the logged count is the number of runs before this one.
			log(SMI_LOG_LEVEL.debug,
					String.format("diskExtent.getInstrumentationData (TDBG) totalTime:%d enumCnt:%d",
							System.currentTimeMillis() - totalStart, sEnumerateCount++),
					null);

		} catch (Throwable th) {
			log(SMI_LOG_LEVEL.error, "Unable to talk to instrumentation in " + getClassName() + " .", th);
			// The failure is set on the iterator instead of thrown, because this code runs in a
			// task and no caller is waiting on its stack.
			pIter.setException(GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th,
					"EnumerateInstances", "GetInstrumentationData"));

		} finally {
			// done is called on success and on failure, so the consumer of the iterator always
			// learns the enumeration has ended.
			pIter.done();
		}
	}

	@Override
	public void getInstrumentationData(final CloseableAddableIterator<DiskExtentData> pIter, final String[] pPropertyList)
			throws WBEMException {

		try {
			// The enumeration runs in a task started by threadedExecTask, and results reach the
			// caller only through pIter. This catch covers a failure to start the task, while
			// errors inside it are handled by getDiskExtentsInternal.
			Runnable r = new Runnable() {
				public void run() {
					DiskExtentProvider.this.getDiskExtentsInternal(pIter, pPropertyList);
				}
			};
			threadedExecTask(r);
		} catch (Throwable th) {
			log(SMI_LOG_LEVEL.error, "Unable to talk to instrumentation, getInstrumentationData", th);
			throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th,
					"EnumerateInstances", "GetInstrumentationData");

		}
	}

	// Idea of keys:
	// - Space (system_creation_class, system_name)
	// -- fully qualify this element (creation_class_name, system 'device' id)
	private CIMProperty<?>[] getKeys(DiskExtentData pDiskExtent) {
		// The order matters, because getProperties copies these keys by index 0 through 3.
		CIMProperty<?>[] keys = new CIMProperty[] {
				new CIMProperty<String>("SystemName", CIMDataType.STRING_T, pDiskExtent.getSystemName(), true),
				new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, pDiskExtent.getCreationClassName(),
						true),
				new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T,
						pDiskExtent.getSystemCreationClassName(), true),
				new CIMProperty<String>("DeviceID", CIMDataType.STRING_T, pDiskExtent.getDeviceID(), true) };

		return keys;
	}

	private CIMProperty<?>[] getProperties(DiskExtentData pDiskExtent, String pClassname, CIMProperty<?>[] pKeys) {

		// pKeys needs at least four entries, in getKeys order. BlockSize, NumberOfBlocks and
		// ConsumableBlocks receive whatever DiskExtentData holds, and fillDiskExtentData sets
		// those three as decimal strings.
		CIMProperty<?>[] props = new CIMProperty[] { pKeys[0], pKeys[1], pKeys[2], pKeys[3],
				new CIMProperty<UnsignedInteger64>("BlockSize", CIMDataType.UINT64_T, pDiskExtent.getBlockSize()),
				new CIMProperty<UnsignedInteger64>("NumberOfBlocks", CIMDataType.UINT64_T, pDiskExtent.getNumberOfBlocks()),
				new CIMProperty<UnsignedInteger64>("ConsumableBlocks", CIMDataType.UINT64_T, pDiskExtent.getConsumableBlocks()),
				new CIMProperty<Boolean>("Primordial", CIMDataType.BOOLEAN_T, pDiskExtent.getPrimordial()),

				new CIMProperty<UnsignedInteger16[]>("ExtentStatus", CIMDataType.UINT16_ARRAY_T,
						pDiskExtent.getExtentStatus()),
				new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T,
						pDiskExtent.getOperationalStatus()),
				new CIMProperty<String[]>("ExtentDiscriminator", CIMDataType.STRING_ARRAY_T,
						pDiskExtent.getExtentDiscriminator()),

				new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T,
						pDiskExtent.getHealthState()),

				new CIMProperty<UnsignedInteger16>("Access", CIMDataType.UINT16_T, pDiskExtent.getAccess()),
				new CIMProperty<UnsignedInteger16>("DataRedundancy", CIMDataType.UINT16_T,
						pDiskExtent.getDataRedundancy()),

				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, pDiskExtent.getElementName()),

				new CIMProperty<UnsignedInteger64>("ExtentStripeLength", CIMDataType.UINT64_T,
						pDiskExtent.getExtentStripeLength()),

				new CIMProperty<Boolean>("IsBasedOnUnderlyingRedundancy", CIMDataType.BOOLEAN_T,
						pDiskExtent.getIsBasedOnUnderlyingRedundancy()),

				new CIMProperty<String>("Name", CIMDataType.STRING_T, pDiskExtent.getName()),

				new CIMProperty<UnsignedInteger16>("NameFormat", CIMDataType.UINT16_T, pDiskExtent.getNameFormat()),

				new CIMProperty<UnsignedInteger16>("NameNamespace", CIMDataType.UINT16_T,
						pDiskExtent.getNameNamespace()),

				new CIMProperty<UnsignedInteger16>("PackageRedundancy", CIMDataType.UINT16_T,
						pDiskExtent.getPackageRedundancy()),

				new CIMProperty<UnsignedInteger16>("Usage", CIMDataType.UINT16_T, pDiskExtent.getUsage()) };

		return props;
	}
}
