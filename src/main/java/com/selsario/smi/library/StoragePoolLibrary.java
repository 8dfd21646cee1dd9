/*
 * Builds CIM storage-pool data from the cluster's HA pool list. Each non-system pool becomes one
 * concrete pool, and together they form a single primordial pool; the pool named "ZebiSystem"
 * (case ignored) is always left out. A concrete pool's total space is its remaining space plus
 * what its sub-projects consume, both asked of SMISZebiService. The primordial pool sums available
 * and available-plus-used space over all non-system pools. The lookups by name, GUID or redundancy
 * type all scan the same list, and the space trace helpers log only while enableSpaceTrace is
 * true.
 */
package com.selsario.smi.library;

import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.smi.providers.blockservices.ConcreteStoragePoolData;
import com.selsario.smi.providers.blockservices.PrimordialStoragePoolData;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.service.SMISZebiService;
import com.ws.wbem.CloseableAddableIterator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoragePoolLibrary {

    /**
     * While false, traceSpaceTotals, traceSpace and traceTimeSpent return without logging.
     */
    private static boolean enableSpaceTrace = false;
   

    private static final String CONCRETE_POOL_CLASS = "SELSARIO_ConcreteStoragePool";
    private static final String PRIMORDIAL_POOL_CLASS = "SELSARIO_PrimordialStoragePool";
    private static final Logger LOGGER = LoggerFactory.getLogger(StoragePoolLibrary.class);

    /**
     * Builds "<schema>:<suffix>_<poolName>", e.g. "SELSARIO:ConcreteStoragePool_p1" for the class
     * SELSARIO_ConcreteStoragePool and pool p1.
     */
    public static String encodeInstanceID(String className, String poolName) {
        return String.format("%s:%s_%s", GenericBaseProvider.getClassSchema(className),
                GenericBaseProvider.getClassSuffix(className), poolName);
    }

    /**
     * Reads back the pool name of an InstanceID built by encodeInstanceID for the same class; null
     * when the InstanceID is not of that form.
     */
    public static String getPoolNameFromInstanceID(String className, String instanceID) {
        // The prefix is the InstanceID with an empty pool name. The comparison ignores case, so an
        // InstanceID whose prefix differs only in case still yields the text after the prefix.
        String prefix = encodeInstanceID(className, "");
        if (null == instanceID || !instanceID.regionMatches(true, 0, prefix, 0, prefix.length())) {
            return null;
        }
        return instanceID.substring(prefix.length());
    }

    /**
     * The concrete (non-primordial) pool data of a pool: its name, state and space, where the total
     * is the remaining space plus what the sub-projects of the pool consume.
     */
    public static ConcreteStoragePoolData createConcretePool(Pool pool, GenericBaseProvider provider,
            SMISZebiService smisZebiService) {
        // A null provider, as the find methods pass, falls back to this class's logger.
        Logger logger = null == provider ? LOGGER : provider.getLogger();
        ConcreteStoragePoolData poolData = new ConcreteStoragePoolData(null);
        poolData.setInstanceID(encodeInstanceID(CONCRETE_POOL_CLASS, pool.getPoolName()));
        poolData.setElementName(pool.getPoolName());
        poolData.setName(pool.getPoolName());
        poolData.setPoolID(pool.getPoolName());
        poolData.setPrimordial(false);
        poolData.setRedundancyType(pool.getRedundancyType());
        poolData.setHealthState(StorageArrayLibrary.getIntegerHealthState(pool.getHealth()));
        poolData.setOperationalStatus(new int[] {StorageArrayLibrary.getIntegerOperationalState(pool.getState())});
        poolData.setUsage(new UnsignedInteger16(SMIConst.StorageUsage.Unrestricted.ordinal()));
        BigDecimal remainingSpace = smisZebiService.getPoolRemainingManagedSpace(pool);
        // E.g. remaining 400 and consumed 600 give a total of 1000. If the consumed-space call
        // fails, consumed is 0 and the total equals the remaining space.
        BigDecimal totalSpace = getPoolTotalManagedSpace(pool, smisZebiService, remainingSpace, logger);
        // toBigInteger drops any fractional byte before the values become strings.
        poolData.setRemainingManagedSpace(remainingSpace.toBigInteger().toString());
        poolData.setTotalManagedSpace(totalSpace.toBigInteger().toString());
        // The space limit equals the total managed space.
        poolData.setSpaceLimit(new UnsignedInteger64(totalSpace.toBigInteger()));
        poolData.setSpaceLimitDetermination(new UnsignedInteger16(
                SMIConst.StoragePoolSpaceLimitDetermination.Allocated.getValue()));
        return poolData;
    }

    /**
     * The one primordial pool: the space of all non-system pools together.
     */
    public static PrimordialStoragePoolData createPrimordialPool(PoolService poolService, GenericBaseProvider provider,
            SMISZebiService smisZebiService) {
        BigDecimal totalSpace = new BigDecimal(0);
        BigDecimal remainingSpace = new BigDecimal(0);
        // System pools are skipped, and so is any pool missing either its available or its used
        // space.
        for (Pool pool : getSmiPoolList(poolService)) {
            if (!isSystemPool(pool)) {
                ZfsObjectSpaceInfo spaceInfo = poolService.getPoolSpaceInfo(pool);
                if (null != spaceInfo.getAvailableSpace() && null != spaceInfo.getUsedSpace()) {
                    remainingSpace = remainingSpace.add(BigDecimal.valueOf(spaceInfo.getAvailableSpace()));
                    // E.g. a pool with 300 available and 700 used adds 1000 to the total and 300
                    // to the remaining space.
                    totalSpace = totalSpace.add(BigDecimal.valueOf(spaceInfo.getAvailableSpace() + spaceInfo.getUsedSpace()));
                }
            }
        }
        PrimordialStoragePoolData poolData = new PrimordialStoragePoolData(null);
        poolData.setInstanceID(encodeInstanceID(PRIMORDIAL_POOL_CLASS, SMIConst.PrimordialPoolName));
        poolData.setElementName(SMIConst.PrimordialPoolName);
        poolData.setPoolID(SMIConst.PrimordialPoolID);
        poolData.setPrimordial(true);
        poolData.setTotalManagedSpace(new UnsignedInteger64(totalSpace.toBigInteger()));
        poolData.setRemainingManagedSpace(new UnsignedInteger64(remainingSpace.toBigInteger()));
        poolData.setSpaceLimit(new UnsignedInteger64(totalSpace.toBigInteger()));
        poolData.setSpaceLimitDetermination(new UnsignedInteger16(
                SMIConst.StoragePoolSpaceLimitDetermination.Allocated.getValue()));
        return poolData;
    }

    /**
     * The concrete pool of that name; null when there is none or it is the system pool.
     */
    public static ConcreteStoragePoolData findStoragePoolByName(String poolName, PoolService poolService,
            SMISZebiService smisZebiService) {
        // A null name returns null without reading the pool list.
        Pool pool = null == poolName ? null : findPool(poolService, poolName);
        return (null == pool || isSystemPool(pool)) ? null : createConcretePool(pool, null, smisZebiService);
    }

    /**
     * The concrete pool whose GUID (as StorageVolumeLibrary.getPoolIDForVolume gives it) or name is
     * poolID; null when there is none.
     */
    public static ConcreteStoragePoolData findNonPrimordialStoragePool(String poolID, PoolService poolService,
            SMISZebiService smisZebiService) {
        for (Pool pool : getSmiPoolList(poolService)) {
            // poolID must not be null. GUID and name are both compared ignoring case, and the
            // first matching pool in list order wins.
            if (!isSystemPool(pool) && (poolID.equalsIgnoreCase(pool.getGuid()) || poolID.equalsIgnoreCase(pool.getPoolName()))) {
                return createConcretePool(pool, null, smisZebiService);
            }
        }
        return null;
    }

    /**
     * The concrete pools whose redundancy type is the given one (case ignored).
     */
    public static ArrayList<ConcreteStoragePoolData> findPoolsByRedundancyType(String redundancyType,
            PoolService poolService, SMISZebiService smisZebiService) {
        ArrayList<ConcreteStoragePoolData> pools = new ArrayList<ConcreteStoragePoolData>();
        for (Pool pool : getSmiPoolList(poolService)) {
            // redundancyType must not be null, since equalsIgnoreCase is called on it; a pool with
            // a null type never matches.
            if (!isSystemPool(pool) && redundancyType.equalsIgnoreCase(pool.getRedundancyType())) {
                pools.add(createConcretePool(pool, null, smisZebiService));
            }
        }
        return pools;
    }

    /**
     * Adds every concrete pool to the iterator and marks it done. A pool that fails is logged and
     * left out.
     */
    public static void getAllNonPrimordialPools(CloseableAddableIterator<ConcreteStoragePoolData> poolIter,
            PoolService poolService, SMISZebiService smisZebiService) {
        try {
            // The outer try/finally marks the iterator done even when the pool list itself cannot
            // be read, which the per-pool catch does not cover.
            for (Pool pool : getSmiPoolList(poolService)) {
                try {
                    if (!isSystemPool(pool)) {
                        poolIter.add(createConcretePool(pool, null, smisZebiService));
                    }
                } catch (Exception e) {
                    LOGGER.error("Unable to read pool " + pool.getPoolName(), e);
                }
            }
        } finally {
            poolIter.done();
        }
    }

    /**
     * As getAllNonPrimordialPools, on a thread of the provider; the caller reads the iterator
     * while it is filled.
     */
    public static void getAllNonPrimordialPoolsThreaded(final CloseableAddableIterator<ConcreteStoragePoolData> poolIter,
            final PoolService poolService, GenericBaseProvider provider, final SMISZebiService smisZebiService)
            throws WBEMException {
        // The provider runs the fill through threadedExecTask; the same iterator is handed in, so
        // the caller keeps its reference to read results.
        provider.threadedExecTask(new Runnable() {
            public void run() {
                getAllNonPrimordialPools(poolIter, poolService, smisZebiService);
            }
        });
    }

    public static List<Pool> getSmiPoolList(PoolService poolService) {
        // Every lookup and listing in this class goes through this HA pool list.
        return poolService.getHAPoolList();
    }
    
    public static Pool findPool(PoolService poolService, String poolName) {
        List<Pool> pools = getSmiPoolList(poolService);
        return findPool(pools, poolName);
    }
    
    public static Pool findPool(List<Pool> pools, String poolName) {
        Pool pool = null;
        for (Pool p : pools) {
            // First pool whose name matches ignoring case; null when none does.
            if (p.getPoolName().equalsIgnoreCase(poolName)) {
                pool = p;
                break;
            }
        }
        return pool;
    }

    public static BigDecimal getPoolConsumedSpace(Pool pool, SMISZebiService smisZebiService, Logger logger) {
        BigDecimal consumedSpace = new BigDecimal(0);
        try {
            // Any Throwable from the service is logged and reported as 0 consumed space.
            consumedSpace = smisZebiService.getPoolConsumedSpaceBySubProject(pool);
        } catch (Throwable th) {
            if (null != logger) {
                logger.error(String.format("Unable to talk to instrumentation in method getPoolConsumedSpace, space:%s",
                              consumedSpace.toPlainString()), th);
            }
        }
        return consumedSpace;
    }

    // 
    // Returns the given available space plus the bytes consumed by sub-projects of the pool.
    //
    public static BigDecimal getPoolTotalManagedSpace(Pool pool, SMISZebiService smisZebiService, BigDecimal availableSpace, Logger logger) {
        BigDecimal consumedSpace = getPoolConsumedSpace(pool, smisZebiService,logger);

        return availableSpace.add(consumedSpace);
    }

    public static BigDecimal getPoolRemainingManagedSpace(Pool pool) {
        // Reads the pool's own available space, converting it through double.
        return BigDecimal.valueOf(pool.getSpaceInfo().getAvailableSpace().doubleValue());
    }

    public static boolean isSystemPool(Pool pool) {
        if (null != pool) {
            String poolName = pool.getPoolName();
            // A null or empty name is never the system pool.
            if ((! StringUtils.isEmpty(poolName)) && (0 == poolName.compareToIgnoreCase("ZebiSystem"))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDiskInSystemPool(Disk disk) {
        // A disk without a pool is not in the system pool.
        if ((null != disk) && (null != disk.getPool()) ) {
            return isSystemPool(disk.getPool());
        }
        return false;
    }

    /**
     * Appends to the given builder and returns its text. A null builder gives "", an empty value
     * leaves the text unchanged, and otherwise a single space separates the new value, e.g. "a"
     * then "b" gives "a b".
     */
    public static String appendName(StringBuilder name, String valueToAdd) {
        if (null == name) {
            return  "";
        }

        if (StringUtils.isEmpty(valueToAdd)) {
            return name.toString();
        }

        if (0 == name.length()) {
            name.append(valueToAdd);
        } else {
            name.append(" ");
            name.append(valueToAdd);
        }
        return name.toString();
    }

    public static boolean isValidPool(Pool pool) {
        return (null != pool) && (! StringUtils.isEmpty(pool.getPoolName()));
    }


    /**
     * Compares disk aliases ignoring case and skips disks without an alias; a null list or an
     * empty name gives false.
     */
    public static boolean isInDiskList(List<Disk> disksToSearch, String diskToFind) {
        if ((null == disksToSearch) || (StringUtils.isEmpty(diskToFind))) {
            return false;
        }

        for (Disk d : disksToSearch) {
            if (StringUtils.isEmpty(d.getAlias())) {
                continue;
            }

            if (diskToFind.equalsIgnoreCase(d.getAlias())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Logs one info line with total, remaining and consumed space, only with a logger and tracing
     * enabled.
     */
    public static void traceSpaceTotals(String caller, BigDecimal consumedSpace, BigDecimal remainingSpace, BigDecimal totalSpace, Logger logger) {
        if (null == logger) {
            return;
        }

        if (! enableSpaceTrace) {
            return;
        }

        logger.info(String.format("TDBG-S total:[%s] remain:[%s] consumed:[%s]--------%s", totalSpace.toPlainString(),  remainingSpace.toPlainString(), consumedSpace.toPlainString(), caller));
    }
    public static void traceSpace(String name, ZfsObjectSpaceInfo dbgSpace, boolean isPool,  Logger logger) {
        if ((null == logger) || (null == dbgSpace)) {
            return;
        }

        if (! enableSpaceTrace) {
            return;
        }

        // A pool's block of lines is framed by separator lines before and after.
        if (isPool) {
            logger.info("---------------------------------------------------pool");
        }

        logger.info(String.format("TDBG-S name:%s", name));
        logger.info(String.format("  TDBG-S  AllDatasetSpace:   %20.1f %15d", dbgSpace.getAllDatasetSpace(),  dbgSpace.getAllDatasetSpace().longValue()));
        logger.info(String.format("  TDBG-S  AllReservedSpace:  %20.1f %15d", dbgSpace.getAllReservedSpace(), dbgSpace.getAllReservedSpace().longValue()));
        logger.info(String.format("  TDBG-S  AllSnapshotSpace:  %20.1f %15d", dbgSpace.getAllSnapshotSpace(),  dbgSpace.getAllSnapshotSpace().longValue()));
        logger.info(String.format("  TDBG-S  UsedSpace:         %20.1f %15d", dbgSpace.getUsedSpace(),  dbgSpace.getUsedSpace().longValue()));
        logger.info(String.format("  TDBG-S  AllocatedSpace:    %20.1f %15d", dbgSpace.getAllocatedSpace(), dbgSpace.getAllocatedSpace().longValue()));
        logger.info(String.format("  TDBG-S  AvailableSpace:    %20.1f %15d", dbgSpace.getAvailableSpace(), dbgSpace.getAvailableSpace().longValue()));
        logger.info(String.format("  TDBG-S  DatasetSpace:      %20.1f %15d", dbgSpace.getDatasetSpace(), dbgSpace.getDatasetSpace().longValue()));
        logger.info(String.format("  TDBG-S  snapShotSpace:     %20.1f %15d", dbgSpace.getSnapShotSpace() , dbgSpace.getSnapShotSpace().longValue()));
        logger.info(String.format("  TDBG-S  childrenSpace:     %20.1f %15d", dbgSpace.getChildrenSpace(), dbgSpace.getChildrenSpace().longValue()));
        logger.info(String.format("  TDBG-S  refreservation:    %20.1f %15d", dbgSpace.getRefreservation(), dbgSpace.getRefreservation().longValue()));
        logger.info(String.format("  TDBG-S  refreservationSpce:%20.1f %15d", dbgSpace.getRefreservationSpace(), dbgSpace.getRefreservationSpace().longValue()));
        logger.info(String.format("  TDBG-S  quota:             %20.1f %15d", dbgSpace.getQuota(), dbgSpace.getQuota().longValue()));
        logger.info(String.format("  TDBG-S  postCmpSize:       %20.1f %15d", dbgSpace.getPostCompressionDataSize(), dbgSpace.getPostCompressionDataSize().longValue()));
        logger.info(String.format("  TDBG-S  cmpSaving          %20.1f %15d", dbgSpace.getCompressionSaving(), dbgSpace.getCompressionSaving().longValue()));
        logger.info(String.format("  TDBG-S  dedupSaving        %20.1f %15d", dbgSpace.getDedupSaving(), dbgSpace.getDedupSaving().longValue()));
        logger.info(String.format("  TDBG-S  thinSaving         %20.1f %15d", dbgSpace.getThinSaving(), dbgSpace.getThinSaving().longValue()));

        if (isPool) {
            logger.info("---------------------------------------------------pool");
        }

    }
    /**
     * Logs at debug the milliseconds since startTime, e.g. "TDBG-load timeSpent:1000" for a start
     * one second earlier; the trace flag is checked before the logger.
     */
    public static void traceTimeSpent(String caller, long startTime,  Logger logger) {
        if (! enableSpaceTrace) {
            return;
        }
        if (null != logger) {
            String trace = String.format("TDBG-%s timeSpent:%d", caller,  System.currentTimeMillis() - startTime);
            logger.debug(trace);
        }

    }
}
