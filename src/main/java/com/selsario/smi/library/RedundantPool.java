package com.selsario.smi.library;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolConfig;
import com.selsario.skywalk.project.dto.VDevice;
import com.selsario.skywalk.project.service.PoolService;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * RedundantPool stores information about the redundant aspects of
 * a pool including disks per group, number of spares etc.
 *
 */
public class RedundantPool {

    private int mDisksPerGroup = 2;
    private int mGroupCount = 1;
    private int mSpareDiskCount = 0;
    private long mBlocksPerDisk = 0;
    private long mBlockSize = 512;
    private Pool mPool = new Pool() ;
    public static String REDUNDANCY_TYPE_UNKNOWN = "unknown";

    /**
     * RedundantPool - acts like a default constructor
     */
    public RedundantPool() {
        this.setPool(new Pool());
        this.initializeRedundancyType("mirror2");
    }

    /**
     * RedundantPool - construct red pool object for given pool
     * @param poolIn
     */
    public RedundantPool(Pool poolIn) {
        this.setPool(poolIn);
        String redundancyType = "mirror2";
        // A null pool keeps the mirror2 default. A pool with an empty type passes that empty type
        // through, so it reads back as "unknown".
        if (null != poolIn) {
            redundancyType = poolIn.getRedundancyType();
        }
        this.initializeRedundancyType(redundancyType);
    }

    /**
     * RedundantPool - construct red pool object for given pool
     * @param poolIn pool
     * @param initializeRaidDetails - get raid FS details
     */
    public RedundantPool(Pool poolIn, boolean initializeRaidDetails) {
        this(poolIn);
        // RAID details are read only when the config is complete, so this constructor does not
        // throw on an incomplete pool.
        if (this.isPoolConfigValid()) {
            this.initializeRaidDetails();
        }
    }

    /**
     * getBlocksPerDisk - returns number of blocks per disk in pool
     * @return the number of blocks per disk in pool
     */
    public long getBlocksPerDisk() {
        return mBlocksPerDisk;
    }

    /**
     * getBlockSize - returns the block size for disks in pool
     * @return block size for disks in pool
     */
    public long getBlockSize() {
        return mBlockSize;
    }

    /**
     * getDisksPerGroup - returns disk count per disk group
     * @return number of disks per disk group
     */
    public int getDisksPerGroup() {
        return mDisksPerGroup;
    }

    /**
     * getGroupCount - returns the group count in pool
     * @return group count in pool
     */
    public int getGroupCount() {
        return mGroupCount;
    }

    /**
     * getSpareDiskCount - returns spare disk count in given pool
     * @return spare disk count in pool
     */
    public int getSpareDiskCount() {
        return mSpareDiskCount;
    }

    /**
     * getPool - pool accessor
     * @return - pool object
     */
    public Pool getPool() {
        return mPool;
    }

    /**
     * setBlocksPerDisk - sets the number of blocks per disk in pool
     * @param blocksPerDisk - blocks in pool
     */
    public void setBlocksPerDisk(long blocksPerDisk) {
        this.mBlocksPerDisk = blocksPerDisk;
    }

    /**
     * setBlockSize - sets the block size for disks in the given pool
     * @param blockSize - size of blocks per disk
     */
    public void setBlockSize(long blockSize) {
        this.mBlockSize = blockSize;
    }

    /**
     * setDisksPerGroup - sets the numder of disks per disk group
     * @param disksPerGroup - number of disks per disk group
     */
    public void setDisksPerGroup(int disksPerGroup) {
        this.mDisksPerGroup = disksPerGroup;
    }

    /**
     * setGroupCount - sets group count in pool
     * @param groupCount - number of disks groups in pool
     */
    public void setGroupCount(int groupCount) {
        this.mGroupCount = groupCount;
    }

    /**
     * setSpareDiskCount - sets the number of spare disks in pool
     * @param spareDiskCount the number of spare disks in pool
     */
    public void setSpareDiskCount(int spareDiskCount) {
        this.mSpareDiskCount = spareDiskCount;
    }

    /**
     * setPool - updates cached pool
     * @param pool - pool object
     */
    public void setPool(Pool pool) {
        this.mPool = pool;
    }

    /**
     * initializeRedundancyType - sets redundancy type for pool
     * @param redundancyType - redundancy type of pool
     */
    public void initializeRedundancyType(String redundancyType) {

        // Default to 2 disks per disk group
        this.setDisksPerGroup(2);

        // Interpret disks per group for supported stripe types
        if (!StringUtils.isEmpty(redundancyType)) {
            // mirror3 also maps to 2 disks per group here; its copy count is handled separately by
            // getRedundancyCopyCount.
            if ((redundancyType.equals("mirror2")) || (redundancyType.equals("mirror3"))) {
                // Keep initialized value 2 per disk group
                this.setDisksPerGroup(2);
            } else if (redundancyType.startsWith("raidz3")) { // Must be checked before parent raidz type
                this.setDisksPerGroup(4);
            } else if (redundancyType.startsWith("raidz2")) {
                this.setDisksPerGroup(3);
            } else if (redundancyType.startsWith("raidz")) {
                this.setDisksPerGroup(2);
            }
        }

        // Placeholder defaults until real values are read from the pool config
        this.setBlocksPerDisk(3907029168L);    // 2TB disk with 512 byte blocks
        this.setBlockSize(512);

        // Static vals
        this.setGroupCount(2);

        this.setSpareDiskCount(1);

        // With a null pool, only the numeric fields are reset and no type is stored.
        if (null != this.mPool) {
            this.mPool.setRedundancyType(redundancyType);
        }
    }

    /**
     * getRedundancyType - returns the redundancy type
     * @return the redundancy type
     */
    public String getRedundancyType() {

        // Both an invalid pool and an empty stored type report REDUNDANCY_TYPE_UNKNOWN instead of
        // null.
        if (!StoragePoolLibrary.isValidPool(this.mPool)) {
            return REDUNDANCY_TYPE_UNKNOWN;
        }
        if (StringUtils.isEmpty(this.mPool.getRedundancyType())) {
            return REDUNDANCY_TYPE_UNKNOWN;
        }
        return this.mPool.getRedundancyType();
    }

    /**
     * isValidRedundancyType - checks whether the redundancy type is empty or unknown
     * @param redundancyType - red type
     * @return false for an empty or unknown type, true otherwise
     */
    public static boolean isValidRedundancyType(String redundancyType) {

        if (StringUtils.isEmpty(redundancyType)) {
            return false;
        }

        // The comparison ignores case, so "UNKNOWN" is also rejected.
        if (REDUNDANCY_TYPE_UNKNOWN.equalsIgnoreCase(redundancyType)) {
            return false;
        }
        return true;
    }

    /**
     * isValidRedundancyType - returns true for valid type
     * @return true for a valid pool with a known redundancy type
     */
    public boolean isValidRedundancyType() {

        if (!StoragePoolLibrary.isValidPool(this.mPool)) {
            return false;
        }

        if (!isValidRedundancyType(this.getRedundancyType())) {
            return false;
        }
        return true;
    }

    /**
     * isPoolConfigValid - returns true for valid config
     * @return true for a complete pool config with a valid redundancy type
     */
    public boolean isPoolConfigValid() {

        if (null == this.getPool()) {
            return false;
        }
        Pool pool = this.getPool();
        if (null == pool.getPoolConfig()) {
            return false;
        }
        PoolConfig poolConfig = pool.getPoolConfig();
        // Data, cache, log and meta vdevs must all be present; a missing spare vdev does not make
        // the config invalid.
        if (StringUtils.isEmpty(poolConfig.getDevName())) {
            return false;
        }
        if (null == poolConfig.getData()) {
            return false;
        }
        if (null == poolConfig.getCache()) {
            return false;
        }
        if (null == poolConfig.getLog()) {
            return false;
        }
        if (null == poolConfig.getMeta()) {
            return false;
        }
        // Must have at least some children
        List<VDevice> children = poolConfig.getChildren();
        if ((null == children) || (0==children.size())) {
            return false;
        }

        if (!isValidRedundancyType()) {
            return false;
        }
        return true;
    }

    /**
     * allocateRedundantPool - loads pool and validates configuration
     * @param poolIn - input pool
     * @param poolService - pool service
     * @param logger - logging service
     * @return the validated redundant pool object
     */
    public static RedundantPool allocateRedundantPool(Pool poolIn, PoolService poolService, Logger logger) {
        RedundantPool redundantPoolGeneric = new RedundantPool(poolIn);
        long startTime = System.currentTimeMillis();

        // Fail if poolIn or redundantPoolGeneric not properly initialized
        if ((null == redundantPoolGeneric) || (null == redundantPoolGeneric.getPool())) {
            throw new ZebiException("Invalid pool passed to gather redundancy statistics with.");
        }

        /** Force initialization of pool config details */
        Pool pool = redundantPoolGeneric.getPool();
        if (null != logger) {
            logger.debug(String.format("initialPoolConfig (TDBG) valid:%b pool:%s",
                    redundantPoolGeneric.isPoolConfigValid(),
                    redundantPoolGeneric.getPool().getPoolName()));
        }
        // Reset so the logged duration covers only the config check and fetch.
        startTime = System.currentTimeMillis();
        PoolConfig poolConfig = pool.getPoolConfig();
        boolean intialConfigValid = redundantPoolGeneric.isPoolConfigValid();
        // An incomplete config is reloaded from poolService, so poolService must be non-null on
        // this path. The properties call runs on the same Pool object the wrapper holds.
        if (!intialConfigValid) {
            poolConfig = poolService.getPoolConfig(pool);
            redundantPoolGeneric.getPool().setPoolConfig(poolConfig);
            poolService.getPoolObjectProperties(pool);
        }
        if (null != logger) {
            logger.debug(String.format("getPoolConfig (TDBG), duration:%d pool:%s raid:%s configUpdated:%b",
                    (System.currentTimeMillis() - startTime),
                    pool.getPoolName(), pool.getRedundancyType(),
                    (!intialConfigValid)));
        }

        // Interpret RAID details
        redundantPoolGeneric.initializeRaidDetails();

        return redundantPoolGeneric;
    }

    /**
     * initializeRaidDetails - sets redundancy type details
     */
    private void initializeRaidDetails() {

        Pool pool = this.getPool();
        PoolConfig poolConfig = pool.getPoolConfig();
        if (!StoragePoolLibrary.isValidPool(pool)) {
            throw new ZebiException("Unable to get pool redundancy(raid) details. Invalid Pool");
        }
        if (!this.isValidRedundancyType()) {
            throw new ZebiException("Unable to get pool redundancy(raid) details. Invalid redundancy type");
        }
        if (null == pool.getPoolConfig()) {
            throw new ZebiException("Unable to get pool redundancy(raid) details. Invalid pool config");
        }
        if (null == pool.getPoolConfig().getChildren()) {
            throw new ZebiException("Unable to get pool redundancy(raid) details. No child pool config items.");
        }

        if (null != poolConfig.getData()) {
            VDevice data = poolConfig.getData();
            int groupCount = 0;
            int disksPerGroup = 1;

            if (null != data.getChildren()) {
                List<VDevice> childContainers = data.getChildren();
                // Only vdevs named mirror* or raidz* count as groups. disksPerGroup comes from the
                // last such group, and the block size and count come from the last disk that has
                // Disk data. Both overwrite the placeholder values.
                for (VDevice vdev : childContainers) {
                    // Look for mirror containers or raidz containers
                    if ((vdev.getDevName().startsWith("mirror")) ||
                        (vdev.getDevName().startsWith("raidz"))) {
                        groupCount++;
                        if (null != vdev.getChildren()) {
                            List<VDevice> disks = vdev.getChildren();
                            disksPerGroup = disks.size();
                            for (VDevice vdevDisk : disks) {
                                Disk disk = vdevDisk.getDisk();
                                if (null != disk) {
                                    this.setBlockSize(disk.getBlockSize());
                                    this.setBlocksPerDisk(disk.getBlockCount());
                                }
                            }
                        }
                    }
                }
            }

            // Update value for caller
            this.setGroupCount(groupCount);
            this.setDisksPerGroup(disksPerGroup);
        }

        // Count the spare disks
        if (null != poolConfig.getSpare()) {
            VDevice spare = poolConfig.getSpare();
            if (null != spare.getChildren()) {
              this.setSpareDiskCount(spare.getChildren().size());
            }
        }
    }

    /**
     * getCachedRedundantPool - get cached raid pool config
     * @param pool                  -pool objet
     * @param poolService           - pool service
     * @param redundantPoolCache    - cache for raid configurations for get
     * @return                      - red pool objectfrom cache
     */
    public static RedundantPool getCachedRedundantPool(Pool pool, PoolService poolService, HashMap<String, RedundantPool> redundantPoolCache) {
        return getCachedRedundantPool(pool, poolService, redundantPoolCache, null);
    }
    /**
     * getCachedRedundantPool - get cached raid pool config
     * @param pool                  -pool objet
     * @param poolService           - pool service
     * @param redundantPoolCache    - cache for raid configurations for get
     * @param logger                - log reference
     * @return                      - red pool objectfrom cache
     */
    public static RedundantPool getCachedRedundantPool(Pool pool, PoolService poolService, HashMap<String, RedundantPool> redundantPoolCache, Logger logger) {
        RedundantPool redundantPool = new RedundantPool(pool);
        String trace = "";
        long startTime = System.currentTimeMillis();

        if (null == redundantPoolCache) {
            throw new ZebiException("null raid pool cache passed to getCachedRedundantPool");
        }

        // Skip the cache unless the initial config is valid
        if (!redundantPool.isPoolConfigValid()) {

            // Use an unknown redundancy type for an invalid pool
            Pool locPool = pool;
            // An invalid pool is swapped for an unnamed pool of unknown type, so getRedundancyType
            // reports "unknown" and the raid helpers fall back to their empty or unknown defaults.
            if (!StoragePoolLibrary.isValidPool(pool)) {
               locPool = new Pool();
               locPool.setPoolName("");
               locPool.setRedundancyType(REDUNDANCY_TYPE_UNKNOWN);
               redundantPool.setPool(locPool);
            }

            if (null != logger) {
                trace = String.format("getCachedRedundantPool, (TDBG) badPool:%s raid:%s",
                        locPool.getPoolName(), redundantPool.getRedundancyType());
                logger.debug(trace);
            }
        } else {
            if (null != logger) {
                trace = String.format("getCachedRedundantPool, (TDBG) goodPool:%s raid:%s",
                    pool.getPoolName(), redundantPool.getRedundancyType());
                logger.debug(trace);
            }

            String poolId = "";
            if (null != pool) {
                poolId = pool.getPoolName();
            }

            // Java monitors are reentrant, so when the String overload calls this method while
            // already holding this lock, the nested block does not block the thread. Building and
            // inserting under one lock means concurrent callers for the same pool wait for one
            // allocation rather than building two.
            synchronized (redundantPoolCache) {
                if (redundantPoolCache.containsKey(poolId)) {
                    // A cached entry wins over the object built at the top of this method, even if
                    // the pool passed in now differs from the cached one.
                    redundantPool = redundantPoolCache.get(poolId);
                } else {
                    redundantPool = RedundantPool.allocateRedundantPool(pool, poolService, logger);
                    redundantPoolCache.put(poolId, redundantPool); // Cache result
                }
            }
       }

        if (null != logger) {
            trace = String.format("getCachedRedundantPool(TDBG): time:%d",
                    (System.currentTimeMillis() - startTime));
            logger.debug(trace);
        }
        return redundantPool;
    }

    /**
     * getCachedRedundantPool - returns cached RedundantPool objects
     * @param poolId              - name of pool
     * @param poolService         - pool service
     * @param redundantPoolCache  - redundant pool objects
     * @param logger              - logger
     * @return
     */
    public static RedundantPool getCachedRedundantPool(String poolId, PoolService poolService, HashMap<String, RedundantPool> redundantPoolCache, Logger logger) {

        RedundantPool redundantPoolGeneric = null;

        if (null == redundantPoolCache) {
            throw new ZebiException("null redundant raid pool cache passed to getCachedRedundantPool");
        }

        if (StringUtils.isEmpty(poolId)) {
            throw new ZebiException("empty pool name passed to getCachedRedundantPool");
        }

        // Use cached value if it exists for pool
        synchronized (redundantPoolCache) {
            if (redundantPoolCache.containsKey(poolId)) {
                redundantPoolGeneric = redundantPoolCache.get(poolId);
            } else {
                // Long path get of pool
                Pool pool = StoragePoolLibrary.findPool(poolService, poolId);

                // Looks up the pool by name and passes it to the Pool overload, which checks the
                // config and fills the cache.
                redundantPoolGeneric = getCachedRedundantPool(pool, poolService, redundantPoolCache, logger);
            }
        }
        return redundantPoolGeneric;
    }

    /** redundancy operations -->  */

    /**
     * getRedundancyCopyCount - get redundant copies of pool based on raid type
     * @param redundancyType - red type
     * @return the count of redundancy pool
     */
    public static int getRedundancyCopyCount(String redundancyType) {

        int copyCount = 1;

        // Unrecognised types, including "unknown" and jbod, count as a single copy, the same as
        // raidz.
        if (StringUtils.isEmpty(redundancyType)) {
            copyCount = 1;
        } else if (redundancyType.equals("mirror2")) {
            copyCount = 2;
        } else if (redundancyType.equals("mirror3")) {
            copyCount = 3;
        } else if (redundancyType.startsWith("raidz")) {
            copyCount = 1;
        }
        return copyCount;
    }

    /**
     * getRedundancyCopyCount - returns the redundancy copy count of the pool
     * @return the copy count of the pool
     */
    public int getRedundancyCopyCount() {
        return getRedundancyCopyCount(this.getRedundancyType());
    }

    /**
     * getRaidFaultTolerance - returns fault tolerance for a redundancy type
     * @param redundancyType - type redundancy for space
     * @param spareDiskCount - spere disk count
     * @return
     */
    public static int getRaidFaultTolerance(String redundancyType, int spareDiskCount) {

        int faultTolerance = 0;

        if (StringUtils.isEmpty(redundancyType)) {
            faultTolerance = 0;
        } else if (redundancyType.equals("mirror2")) {
            faultTolerance = 1;
        } else if (redundancyType.equals("mirror3")) {
            faultTolerance = 2;
        } else if (redundancyType.equals("raidz-r")) {
            faultTolerance = 1;
        } else if (redundancyType.equals("raidz-d")) {
            faultTolerance = 1;
        } else if ((redundancyType.equals("raidz")) ||
                   (redundancyType.equals("raidz-n"))) {
            faultTolerance = 1;
        } else if (redundancyType.equals("raidz2") ||
                   redundancyType.equals("raidz2-r")) {
            faultTolerance = 2;
        } else if (redundancyType.equals("raidz2-d")) {
            faultTolerance = 2;
        } else if (redundancyType.equals("raidz3-r")) {
            faultTolerance = 3;
        } else if (redundancyType.equals("raidz3") ||
                   redundancyType.equals("raidz3-w") ||
                   redundancyType.equals("raidz3-d")) {
            faultTolerance = 3;
        } else if (redundancyType.equals("jbod")) {
            // jbod yields 0 whatever the spare count. For example, raidz2 with 1 spare gives 3,
            // and mirror2 with no spares gives 1.
            faultTolerance = -1 * spareDiskCount; // Cancels the spare count added below
        }
        return faultTolerance + spareDiskCount; // Spares add to the number of disks that may fail
    }

    /**
     * getRaidFaultTolerance - returns fault level of the pool
     * @return fault level
     */
    public int getRaidFaultTolerance() {
        return getRaidFaultTolerance(this.getRedundancyType(), this.getSpareDiskCount());
    }

    /**
     * getRaidParityLayout - returns parity layout
     * @param redundancyType - red type
     * @return parity layout
     */
    public static SMIConst.ParityRotation getRaidParityLayout(String redundancyType) {

        SMIConst.ParityRotation layout = SMIConst.ParityRotation.Unknown;

        if (StringUtils.isEmpty(redundancyType)) {
            layout = SMIConst.ParityRotation.Unknown;
        } else if (redundancyType.equals("mirror2")) {
            layout = SMIConst.ParityRotation.Unknown;
        } else if (redundancyType.equals("mirror3")) {
            layout = SMIConst.ParityRotation.Unknown;
        } else if (redundancyType.startsWith("raidz")) {
            layout = SMIConst.ParityRotation.RotatedParity;
        }

        return layout;
    }

    /**
     * getNoSinglePointOfFailure - returns whether the type has no single point of failure
     * @param redundancyType - type of redun
     * @return true for mirror and raidz types
     */
    public static boolean getNoSinglePointOfFailure(String redundancyType) {

        // Always true for mirror and RaidZ vdevs
        Boolean noSinglePointOfFailure = false;

        if (StringUtils.isEmpty(redundancyType)) {
            noSinglePointOfFailure = false;
        } else if (redundancyType.startsWith("mirror")) {
            noSinglePointOfFailure = true;
        } else if (redundancyType.startsWith("raidz")) {
            noSinglePointOfFailure = true;
        }

        return noSinglePointOfFailure;
    }

    /**
     * getConsumeableBlocks - returns disk blocks available for pool
     * @param redundancyType            - type of redundancy
     * @param disksPerRedundancyGroup   - disks per red group
     * @param totalBlocksPerDisk        - total blocks per disk
     * @return disk block count
     */
    public static long getConsumeableBlocks(String redundancyType, int disksPerRedundancyGroup, long totalBlocksPerDisk) {

        double consumableRatio = 1.0;

        // Checked before the type, so zero disks is rejected even for mirror or empty types, which
        // ignore the disk count.
        if (0 == disksPerRedundancyGroup) {
            throw new ZebiException("Invalid zero disks disksPerRedundancyGroup to calculate consumable blocks");
        }

        // Mirror layouts
        if (StringUtils.isEmpty(redundancyType)) {
            consumableRatio = 1.0;
        } else if (redundancyType.equals("mirror2")) {
            consumableRatio = 0.5;
        } else if (redundancyType.equals("mirror3")) {
            // A fixed 0.33 rather than an exact third, so 1000 blocks give 330.
            consumableRatio = 0.33;

            // Triple raidz type
        } else if (redundancyType.startsWith("raidz3")) {
            if (disksPerRedundancyGroup <= 3) {
                throw new ZebiException("Invalid disks per raid group for triple parity");
            }
            // Three parity disks per group. For example, 6 disks give 3/6, and 3907029168 blocks
            // give 1953514584.
            consumableRatio = ((double)(disksPerRedundancyGroup - 3)) / ((double)disksPerRedundancyGroup);

            // Double raidz type
        } else if (redundancyType.startsWith("raidz2")) {
            if (disksPerRedundancyGroup <= 2) {
                throw new ZebiException("Invalid disks per raid group for double parity");
            }
            // For example, raidz2 with 6 disks gives 4/6, and 3907029168 blocks give 2604686112.
            consumableRatio = ((double)(disksPerRedundancyGroup - 2)) / ((double)disksPerRedundancyGroup);

            // Single raidz type
        } else if (redundancyType.startsWith("raidz")) {
            if (disksPerRedundancyGroup <= 1) {
                throw new ZebiException("Invalid disks per raid group for single parity");
            }
            // For example, raidz with 4 disks gives 3/4 of the blocks.
            consumableRatio = (disksPerRedundancyGroup - 1.0) / ((double)disksPerRedundancyGroup);
        }

        double consumableBlocks = (double)totalBlocksPerDisk * consumableRatio;
        // Rounded to the nearest whole block.
        return Math.round(consumableBlocks);
    }
}
