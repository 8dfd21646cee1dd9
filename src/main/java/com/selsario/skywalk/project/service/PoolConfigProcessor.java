/*
 * Builds a pool's vdev layout of data, hot spare, meta and read/write cache vdevs from
 * caller-supplied disk lists, and computes the raw and usable capacities shown for it. process or
 * processForExpansion fills the shared poolConfig one role at a time and attaches it to the pool.
 * populateStorageInfo or populateStorageInfoForExpansion then reads that config back from the pool
 * and sets the capacity strings. Subclasses supply data grouping, spare counts and the
 * redundancy-specific data capacity, while the iFlash meta path asks RaidzProcessor,
 * Raidz2Processor or Raidz3Processor for group widths. getDisks removes each disk it picks from
 * the list it is given, so the meta disk list shrinks as meta vdevs are built.
 */
package com.selsario.skywalk.project.service;

import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolConfig;
import com.selsario.skywalk.project.dto.PoolExpansionDiskConfig;
import com.selsario.skywalk.project.dto.PoolExpansionUserInput;
import com.selsario.skywalk.project.dto.VDevType;
import com.selsario.skywalk.project.dto.VDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Pool Processor with essential interface methods that every pool specific processor holds.
 */
public abstract class PoolConfigProcessor {

    /**
     * The pool being configured. Its flags (all-SSD, all-NVMe, hybrid, iFlash) and its guid choose
     * the branches below, and it receives the finished poolConfig and the formatted capacity
     * strings.
     */
    protected Pool pool;

    // Input disks
    protected List<Disk> metaDiskList;
    /**
     * The lists are stored as given, with no copy made here. Building meta vdevs removes entries
     * from metaDiskList through getDisks, so a caller holding that list sees it shrink.
     */
    protected List<Disk> rwDiskList;
    protected List<Disk> dataDiskList;
    protected List<Disk> spareDiskList;

    // output config that has to be set to pool object
    protected final PoolConfig poolConfig = new PoolConfig();

    /**
     * Warnings accumulate across calls, and nothing in this class clears them.
     * processDataDisksForExpansion copies the whole text gathered so far into the request's data
     * disk config.
     */
    public StringBuilder warningMessage = new StringBuilder(1000);

    /**
     * Returns the live builder rather than a copy, so anything appended by a caller becomes part
     * of this processor's warnings.
     */
    public StringBuilder getWarningMessage() {
        return warningMessage;
    }

    /**
     * Appends without adding a separator, so successive messages run together unless each carries
     * its own.
     */
    public void setWarningMessage(String message) {
        this.warningMessage.append(message);
    }

    // minimum cache space % required for an iFlash pool. this will be by default equal to 33%.
    public static int defaultMinCachePercentage = 33;
    // used during meta configuration adjustments
    protected int minCachePercentage;

    /**
     * Takes effect on later capacity calls. getIflashCapacitySplitUp leaves roughly this
     * percentage of an iFlash group's capacity, after the log share, for cache. For example, 40
     * instead of 33 enlarges the cache share and shrinks the meta share.
     */
    public void setMinCachePercentage(int newMinPercentage) {
        this.minCachePercentage = newMinPercentage;
    }

    public int getMinCachePercentage() {
        return minCachePercentage;
    }

    /**
     * Only this constructor names the pool config after the pool. It starts the minimum cache
     * share at whatever defaultMinCachePercentage holds at construction time, so later changes to
     * that static field do not reach existing processors.
     */
    public PoolConfigProcessor(Pool pool,
            List<Disk> dataDiskList, List<Disk> spareDiskList, List<Disk> metaDiskList,
            List<Disk> rwDiskList) {
        this.pool = pool;
        this.dataDiskList = dataDiskList;
        this.spareDiskList = spareDiskList;
        this.metaDiskList = metaDiskList;
        this.rwDiskList = rwDiskList;
        this.minCachePercentage = defaultMinCachePercentage;

        poolConfig.setDevName(pool.getPoolName());
    }

    /**
     * The disk lists stay null and the config is left unnamed here. process, processForExpansion
     * and the spare and meta builders iterate those lists, so those methods need the other
     * constructor.
     */
    public PoolConfigProcessor(Pool pool) {
        this.pool = pool;
        this.minCachePercentage = defaultMinCachePercentage;
    }

    // Processes with "iflash" as the meta raidz type.
    public void process(PoolService poolservice) {
        // For a pool that already has a guid, processIflashDisks replaces this value with the
        // layout PoolService reports, so the iFlash default only governs new pools.
        process(Pool.RedundancyType.IFLASH.getIflashValue(), poolservice);
    }

    /**
     * Instantiates the pool config
     */
    public void process(String raidzMeta, PoolService poolservice) {
        // Data vdevs come from the subclass's redundancy rules. Spares always become one Hot Spare
        // vdev, even when the spare list is empty.
        processDataDisks();
        processSpareDisks();

        // For allssd and allnvme, no meta for non-hybrid and iflash
        if (!pool.isAllSSDPool() && !pool.isAllNVMe() || pool.isAllssdHybrid()) {
            // && binds tighter than ||, so this branch runs for pools that are neither all-SSD nor
            // all-NVMe, or for all-SSD hybrids. An all-NVMe pool that is not hybrid gets no meta
            // or cache vdev at all, and populateStorageInfo uses the same test so it reads nothing
            // that was not built.
            if (pool.isIflashPool()) {
                processIflashDisks(raidzMeta, poolservice);
            } else {
                // Non-iFlash pools get two-way meta mirrors plus a flat read/write cache vdev.
                processMetaDisks();
                processRwDisks();
            }
        }

        // The config must be attached first, because populateStorageInfo reads it through
        // pool.getPoolConfig rather than through the field.
        pool.setPoolConfig(poolConfig);
        populateStorageInfo();
    }

    /**
     * Rebuilds the data vdevs, then hands the accumulated warning text to the request's data
     * config so the caller can show it beside that config.
     */
    public void processDataDisksForExpansion(PoolExpansionUserInput pooldata) {
        processDataDisks();
        if (pooldata.getDataDisksConfig() != null){
            pooldata.getDataDisksConfig().setWarningMessage(this.getWarningMessage().toString());
        }
    }

    /**
     * Instantiates the pool config
     */
    public void processForExpansion(String raidzMeta, PoolService poolservice, PoolExpansionUserInput pooldata) {

        // When the request carries no data config, no data vdev is built in this call, and
        // populateStorageInfoForExpansion then leaves the pool's usable capacity unchanged.
        if (pooldata.getDataDisksConfig() != null) {
            processDataDisksForExpansion(pooldata);
        }
        processSpareDisks();

        // For allssd, no meta for non-hybrid and iflash
        if (!pool.isAllSSDPool() || pool.isAllssdHybrid()) {
            // Only the all-SSD flag is tested above, unlike process, so an all-NVMe pool that is
            // not flagged all-SSD still reaches this block. An iFlash pool whose request has no
            // meta config takes the mirrored meta and read/write cache path below.
            if (pool.isIflashPool() && pooldata.getMetaDisksConfig() != null) {
                processIflashDisksForExpansion(raidzMeta, poolservice, pooldata);
            } else {
                processMetaDisks();
                processRwDisks();
            }
        }

        // Attached before the capacity pass for the same reason as in process.
        pool.setPoolConfig(poolConfig);
        populateStorageInfoForExpansion(pooldata);
    }

    /**
     * Process Data disks. Sub-classes will have specific processors based on pool redundancy type.
     */
    abstract protected void processDataDisks();

    /**
     * Return vdev groups for the number of data disks.
     * @param numDisks
     * @return
     */
    abstract protected List<Integer> getVdevGroups(int numDisks, boolean isExpansion);

    /**
     * Get the count of data and spare disks.
     * @param totalDisks
     * @return
     */
    abstract public Pair<Integer, Integer> getDataAndSpareCount(int totalDisks);

    /**
     * Retrieves default number of spares for a pool
     * @return
     */
    abstract public int getSpareCount();

    /**
     * Get threshold (total disk count below or equal to) to add additional spare
     * @return
     */
    abstract public int getAdditionalSpareThreshold();

    /**
     * Process Spare disks
     */
    private void processSpareDisks() {
        // One Hot Spare parent with one child per spare disk. spareDiskList is only read, so
        // spares stay in the caller's list.
        VDevice spare = new VDevice();
        spare.setDevName("Hot Spare");
        spare.setDevType(VDevType.SPARE);
        for (Disk disk : spareDiskList) {
            spare.addChild(new VDevice(VDevType.SPARE, disk));
        }
        poolConfig.setSpare(spare);
    }

    /**
     * Process the mirror vdevs for meta disks.
     */
    private void processMetaDisks() {
        // Pairs meta disks into mirrors through getDisks, which spreads each pair across chassis
        // when it can and removes both disks from metaDiskList. For example, five meta disks give
        // two mirrors, and the fifth disk stays in metaDiskList unused.
        VDevice meta = new VDevice();
        meta.setDevName("Meta");
        meta.setDevType(VDevType.META);
        // The count is read once because getDisks shrinks the list. The loop runs numMeta / 2
        // times (integer division), and the size check inside guards each draw against a list that
        // has already run short.
        int numMeta = metaDiskList.size();
        for (int i = 0; i < numMeta - 1; i += 2) {
            if (metaDiskList.size() >= 2) {
                List<Disk> mirroGroup = getDisks(metaDiskList, 2);
                VDevice mirror = new VDevice();
                mirror.setDevName("mirror");
                mirror.setDevType(VDevType.META);
                for (int j = 0; j < mirroGroup.size(); j++) {
                    mirror.addChild(new VDevice(VDevType.META, mirroGroup.get(j)));
                }
                meta.addChild(mirror);
            }
        }
        poolConfig.setMeta(meta);
    }

    /**
     * Process the read/write cache disks.
     */
    private void processRwDisks() {
        // Flat read/write cache vdev with one child per disk and no grouping; rwDiskList is only
        // read.
        VDevice rw = new VDevice();
        rw.setDevName("L2 Read/Write Cache");
        rw.setDevType(VDevType.RW);
        for (Disk disk : rwDiskList) {
            rw.addChild(new VDevice(VDevType.RW, disk));
        }
        poolConfig.setRw(rw);
    }

    /**
     * For VDEV, get the number of disks as specified in {@code numDisks} by following the rule:
     * <li> a disk from each chassis in a round robin fashion starting from the chassis that has the highest number of disks; repeated until {@code numDisks} is satisfied
     *
     * @param diskList
     * @param numDisks
     * @return
     */
    protected List<Disk> getDisks(List<Disk> diskList, int numDisks) {
        // When numDisks is zero, negative or larger than the list, the method returns an empty
        // group and leaves diskList untouched. Callers such as processIflashDisks then get an
        // empty vdev for that width.
        List<Disk> diskGroup = new ArrayList<Disk>();
        // Nothing to do
        if (numDisks <= 0 || numDisks > diskList.size()) {
            return diskGroup;
        }
        // Arrange disks by chassis.
        Map<Integer, List<Disk>> chassisToDisksMap = DiskService.arrangeDisksByChassis(diskList);
        // Order the list by the number of disks in a chassis;
        List<List<Disk>> disksByChassis = new ArrayList<List<Disk>>(chassisToDisksMap.values());
        // Chassis with the most disks come first, so the round robin starts where disks are most
        // plentiful. Each chassis list is drained from its head with remove(0).
        Collections.sort(disksByChassis, new Comparator<List<Disk>>() {
            @Override
            public int compare(List<Disk> list1, List<Disk> list2) {
                // The arguments are swapped, which gives descending order of size.
                return Integer.valueOf(list2.size()).compareTo(list1.size());
            }
        });

        boolean found;
        // Each pass takes at most one disk from each chassis. Example: chassis A holds three
        // disks, chassis B holds one, and numDisks is 3. The first pass takes one from A and one
        // from B; the second pass takes another from A and stops at three.
        do {
            // found stays false only if a whole pass meets nothing but empty chassis lists, which
            // ends the loop even when fewer than numDisks were gathered.
            found = false;
            for (List<Disk> list : disksByChassis) {
                if (list.isEmpty()) {
                    continue;
                }
                Disk disk = list.remove(0);
                diskGroup.add(disk);
                // Remove it from diskList
                for (int i = 0; i < diskList.size(); i++) {
                    // Matching is by alias, and only the first match is removed. If aliases repeat
                    // in diskList, one entry goes per pick.
                    if (diskList.get(i).getAlias().equals(disk.getAlias())) {
                        diskList.remove(i);
                        break;
                    }
                }
                found = true;
                if (diskGroup.size() == numDisks) {
                    break;
                }
            }
        } while (found && diskGroup.size() != numDisks);

        return diskGroup;
    }

    /***************************** Helper Methods start here ***************************************/

    /**
     * The usable capacity of the pool expressed as disks and/or sticks. The implementable must return capacities of the devices following the redundancy type of the pool.
     *
     * @param disks
     * @return double representing usable capacity
     */
    abstract protected double getUsableDataCapacity(List<Disk> disks);

    /**
     * Get the usable capacity of the data vdev using the redundancy type.
     *
     * @param dataVdev
     * @return
     */
    abstract protected double getUsableDataCapacity(VDevice dataVdev);

    /**
     * Retrieves default number of spares for the meta disks of a pool
     *
     * @return
     */
    abstract public int getMetaSpareCount();

    /***************************** Helper functions end here ***************************************/

    /*********************** Raid group processor methods **************************************/

    /**
     * Creates and returns list of raid group lists. Each sub-list represents a raid group.
     *
     * @param disks                 list of disks
     * @param maxChassisPopulationThreshold desired maximum number of disks from a chassis
     * @param isExpansion possibility of pool expansion
     * @return list of raid groups as lists of disks
     */
    abstract protected List<List<Disk>> splitDisks(List<Disk> disks, int maxChassisPopulationThreshold,
            boolean isExpansion);

    /*************************** Helper methods ***************************************/

    public static boolean isPowerOfTwo(double num) {
        // Halves recursively while the value is even and nonzero, and returns true only on
        // reaching exactly 2. So 8 is true via 4 and 2, 12 is false once it reaches 3, 1 and 0 are
        // false, and a fractional value fails the first test.
        if (num % 2 == 0 && num != 0) {
            if (num == 2) {
                return true;
            } else {
                return isPowerOfTwo(num / 2);
            }
        } else {
            return false;
        }
    }

    public static double getNextPowerOfTwo(double num) {
        // Returns the power of two just above num as 2 to the power floor(log2 num) + 1. For
        // example, 5 gives 2 to the power 3, which is 8. getSlabSize calls it only after
        // isPowerOfTwo has said no.
        return Math.pow(2, Math.floor(Math.log(num) / Math.log(2)) + 1);
    }

    public static double getNextMultiple(double num, double multipleOf) {
        double result = num;
        if (multipleOf != 0) {
            // Rounds up to a multiple of the second argument: 10 with 4 gives 12, and an exact
            // multiple stays as it is. A zero divisor returns num unchanged instead of dividing.
            result = (Math.ceil(num / multipleOf)) * multipleOf;
        }
        return result;
    }

    protected static double getUsableCapacity(int totalDisks, long diskSize, String raidz) {

        int parity = 0;
        if (totalDisks == 0) {
            return 0;
        }

        // Parity is picked from the redundancy name, compared without case against either the
        // iFlash or the expansion spelling: 2, 1 (raidz1 is also accepted) or 3. A name that
        // matches none of these keeps parity 0, so every disk counts as data.
        if (raidz.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ2.getIflashValue()) ||
                raidz.equalsIgnoreCase(Pool.RedundancyTypeForExpansion.RAIDZ2.getIflashValue())) {
            parity = 2;
        } else if (raidz.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ.getIflashValue()) ||
                raidz.equalsIgnoreCase(Pool.RedundancyTypeForExpansion.RAIDZ.getIflashValue()) ||
                raidz.equalsIgnoreCase("raidz1")) {
            parity = 1;
        } else if (raidz.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ3.getIflashValue()) ||
                raidz.equalsIgnoreCase(Pool.RedundancyTypeForExpansion.RAIDZ3.getIflashValue())) {
            parity = 3;
        }

        // Example: six disks of 4 TB under double parity give 4 × (6 − 2) = 16 TB. An empty group
        // has already returned 0 above.
        return diskSize * (totalDisks - parity);
    }

    /**
     * Targets 4 GB slabs, enlarges the slab so the group's usable capacity needs at most 2000 of
     * them, then rounds up to a power of two.
     */
    protected static double getSlabSize(int totalDisks, long diskSize, String raidz) {

        double usableCapacity = getUsableCapacity(totalDisks, diskSize, raidz);
        // Target slab size is 4GB first
        double slabSize = 4 * BaseZFSService.GB;
        double totalSlabs = usableCapacity / slabSize;

        // Max slabs cnt is 2000
        if (totalSlabs > 2000) {
            // Example: capacity equal to 4096 slabs of 4 GB is over the limit, so the slab becomes
            // that capacity divided by 2000, about 8.19 GB, before the power-of-two rounding.
            slabSize = usableCapacity / 2000;
        }

        double newSlabSize = slabSize;
        // A size that already is a power of two is kept, and any other size, fractional ones
        // included, moves up to the next power of two.
        if (!isPowerOfTwo(slabSize)) {
            newSlabSize = getNextPowerOfTwo(slabSize);
        }

        return newSlabSize;
    }

    /**
     * This is a prefix test, so a name that starts with the IFLASHZ value counts, including longer
     * names that share that prefix.
     */
    private static boolean isIflashz(String iflash) {
        if (iflash.startsWith(Pool.RedundancyType.IFLASHZ.getIflashValue())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Splits one iFlash group's usable capacity into log, meta and cache. Log is two slabs. Meta
     * is (100 − minCachePercentage) percent of what remains, rounded up to whole slabs, and cache
     * takes the rest. Example with a slab of 1, usable capacity 100 and 33 percent: log is 2, meta
     * is ceil(98 × 0.67) = ceil(65.66) = 66, and cache is 100 − 2 − 66 = 32.
     */
    protected static IflashCapacitySplitUp getIflashCapacitySplitUp(int totalDisks, long diskSize, String raidz,
            int minCachePercentage) {

        IflashCapacitySplitUp splitUp = new IflashCapacitySplitUp();

        double usableIflashCapacity = getUsableCapacity(totalDisks, diskSize, raidz);
        double slabSize = getSlabSize(totalDisks, diskSize, raidz);

        double usableLogCapacity = 2 * slabSize;
        double usableMetaCapacity = getNextMultiple((usableIflashCapacity - usableLogCapacity)
                / 100 * (100 - minCachePercentage), slabSize);
        double usableCacheCapacity = usableIflashCapacity -
                usableLogCapacity - usableMetaCapacity;

        boolean iflash = isIflashz(raidz);

        // Cache is fixed before this step, so only meta and log are halved for names without the
        // IFLASHZ prefix. In the example above they become 33 and 1, while cache stays 32.
        if (!iflash) {
            usableMetaCapacity = usableMetaCapacity / 2;
            usableLogCapacity = usableLogCapacity / 2;
        }

        splitUp.setUsableMetaCapacity(usableMetaCapacity);
        splitUp.setUsableLogCapacity(usableLogCapacity);
        splitUp.setUsableCacheCapacity(usableCacheCapacity);

        return splitUp;
    }

    /**
     * For names starting with the IFLASHZ or expansion RAIDZ value, the total is the
     * parity-adjusted capacity itself. For any other name, it is the sum of the split-up shares,
     * and those shares are always halved there because isIflashz is false. In the split-up example
     * this gives 33 + 1 + 32 = 66 instead of 100.
     */
    private double getIflashTotalUsableCapacity(int totalDisks, long diskSize, String raidz) {

        double totalUsableCapacity = 0;
        int minCachePercentage = getMinCachePercentage();

        if (raidz.startsWith(Pool.RedundancyType.IFLASHZ.getIflashValue()) ||
                raidz.startsWith(Pool.RedundancyTypeForExpansion.RAIDZ.getIflashValue())) {
            totalUsableCapacity = getUsableCapacity(totalDisks, diskSize, raidz);
        } else {
            IflashCapacitySplitUp splitUp = getIflashCapacitySplitUp(totalDisks, diskSize, raidz, minCachePercentage);
            totalUsableCapacity = splitUp.getUsableMetaCapacity() +
                    splitUp.getUsableLogCapacity() +
                    splitUp.getUsableCacheCapacity();
        }
        return totalUsableCapacity;
    }

    /**
     * Judges the meta vdev's shape by its first child. Direct disk children form one group under
     * the plain iFlash name. Children whose names carry the IFLASHZ prefix each count as a group
     * sized by their own child count, and all of them use the first child's name. Any other shape
     * adds nothing. The children list must be non-empty, which getUsableMetaCapacity checks before
     * calling.
     */
    protected static double getUsableMetaCapacityForIflash(VDevice meta, int minCachePercentage) {

        if (meta == null || meta.getChildren() == null) {
            return 0;
        }
        double usableMetaCapacity = 0;
        // Check if list of disks or list of groups
        VDevice deciderChild = meta.getChildren().get(0);
        if ((deciderChild) != null) {
            if (deciderChild.getType() != null && deciderChild.getType().equals("disk")) {
                // All disks
                int totalDisks = meta.getChildren().size();
                // Only the first disk's size is read, so every member of the group is treated as
                // that size.
                long diskSize = deciderChild.getDisk().getSize();
                usableMetaCapacity = getIflashCapacitySplitUp(totalDisks, diskSize, Pool.RedundancyType.IFLASH.getIflashValue(),
                        minCachePercentage).getUsableMetaCapacity();
            } else if (deciderChild.getDevName() != null && deciderChild.getDevName().startsWith(Pool.RedundancyType.IFLASHZ.getIflashValue())) {
                for (VDevice child : meta.getChildren()) {
                    if (child.getChildren() != null && child.getChildren().get(0) != null ) {
                        int totalDisks = child.getChildren().size();
                        long diskSize = child.getChildren().get(0).getDisk().getSize();
                        usableMetaCapacity += getIflashCapacitySplitUp(totalDisks, diskSize, deciderChild.getDevName(),
                                minCachePercentage).getUsableMetaCapacity();
                    }
                }
            }
        }
        return usableMetaCapacity;
    }

    /**
     * Estimates meta capacity from disk lists before any vdev exists. iFlash pools take only the
     * meta share of each raid group, sized by the first disk. Other pools pair disks into mirrors,
     * and each mirror adds its smaller disk.
     */
    protected double getUsableMetaCapacity(List<Disk> metaDisks, String raidzMeta, PoolService poolservice) {
        int minCachePercentage = getMinCachePercentage();
        double usableMetaCapacity = 0;
        if (pool.isIflashPool()) {
            long diskSize = 0;
            if (metaDisks != null && metaDisks.size() > 0 && metaDisks.get(0) != null) {
                diskSize = metaDisks.get(0).getSize();
                if (raidzMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASH.getIflashValue())) {
                    // Under plain iFlash, all meta disks make up one group.
                    usableMetaCapacity = getIflashCapacitySplitUp(metaDisks.size(), diskSize, raidzMeta,
                            minCachePercentage).getUsableMetaCapacity();
                } else {
                    List<Integer> raidGroups = new ArrayList<Integer>();
                    if (raidzMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ.getIflashValue()) ||
                            raidzMeta.equalsIgnoreCase(Pool.RedundancyTypeForExpansion.RAIDZ.getIflashValue())) {
                        // If a processor throws, all meta disks are counted as one raid group.
                        try {
                            raidGroups = (new RaidzProcessor(pool, poolservice).getRaidGroups(metaDisks.size(),true));
                        } catch (Exception e) {
                            raidGroups.add(metaDisks.size());

                        }
                    } else if (raidzMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ2.getIflashValue()) ||
                            raidzMeta.equalsIgnoreCase(Pool.RedundancyTypeForExpansion.RAIDZ2.getIflashValue())) {
                        try {
                            raidGroups = (new Raidz2Processor(pool, poolservice).getRaidGroups(metaDisks.size(),true));
                        } catch (Exception e) {
                            raidGroups.add(metaDisks.size());

                        }
                    } else if (raidzMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ3.getIflashValue()) ||
                            raidzMeta.equalsIgnoreCase(Pool.RedundancyTypeForExpansion.RAIDZ3.getIflashValue())) {
                        try {
                            raidGroups = (new Raidz3Processor(pool, poolservice).getRaidGroups(metaDisks.size(),true));
                        } catch (Exception e) {
                            raidGroups.add(metaDisks.size());

                        }
                    } else {
                        // A name that matches no known layout falls back to a single group
                        // containing every meta disk.
                        raidGroups.add(metaDisks.size());
                    }
                    for (int groupWidth : raidGroups) {
                        usableMetaCapacity += getIflashCapacitySplitUp(groupWidth, diskSize, raidzMeta,
                                minCachePercentage).getUsableMetaCapacity();
                    }
                }
            }
        } else {
            if (metaDisks != null) {
                // The copy keeps the caller's list intact. getDisks removes the two disks it
                // picks, and that removal is what lets the loop end, leaving at most one disk
                // unpaired.
                List<Disk> tempMetaDisks = new ArrayList<Disk>(metaDisks);
                while (tempMetaDisks.size() >= 2) {
                    List<Disk> mirrorGroup = getDisks(tempMetaDisks, 2);
                    // Example: mirroring a 2 TB disk with a 3 TB disk adds 2 TB. Which disks pair
                    // up depends on their chassis.
                    usableMetaCapacity += Math.min(mirrorGroup.get(0).getSize(), mirrorGroup.get(1).getSize());
                }
            }
        }

        // Every usable figure in this class is scaled by 63/64 on return; for example, 64 TB
        // becomes 63 TB.
        return usableMetaCapacity * 63 / 64;
    }

    /**
     * Works from a built meta vdev. For non-iFlash pools each mirror adds its smaller disk, and a
     * mirror holding a single disk counts that disk in full. Children that are not disks, or that
     * have no disk, are ignored.
     */
    protected double getUsableMetaCapacity(VDevice meta) {
        double usableMetaCapacity = 0;

        if (pool.isIflashPool()) {
            // Only the meta share of the iflash split-up is counted; 63/64 is applied once below.
            if (meta != null && meta.getChildren() != null && !meta.getChildren().isEmpty()) {
                usableMetaCapacity = getUsableMetaCapacityForIflash(meta, getMinCachePercentage());
            }
        } else if (meta != null && meta.getChildren() != null) {
            for (VDevice mirror : meta.getChildren()) {
                List<Disk> mirrorGroup = new ArrayList<Disk>();
                for (VDevice child : mirror.getChildren()) {
                    if (child.getType() != null && child.getType().equals("disk") && child.getDisk() != null) {
                        mirrorGroup.add(child.getDisk());
                    }
                }
                if (mirrorGroup.size() == 2) {
                    usableMetaCapacity += Math.min(mirrorGroup.get(0).getSize(), mirrorGroup.get(1).getSize());
                } else if (mirrorGroup.size() == 1) {
                    usableMetaCapacity += mirrorGroup.get(0).getSize();
                }
            }
        }

        return usableMetaCapacity * 63 / 64;
    }

    /**
     * Cache capacity is the plain sum of the disk sizes, with no redundancy deducted, scaled by
     * 63/64. An empty list gives 0.
     */
    protected double getUsableCacheCapacity(List<Disk> cacheDisks) {
        double usableCapacity = 0;

        for (Disk disk : cacheDisks) {
            usableCapacity += disk.getSize();
        }

        return usableCapacity * 63 / 64;
    }

    /**
     * The same sum taken from a built cache vdev. A null vdev or null children give 0, and
     * children that are not disks are skipped.
     */
    protected double getUsableCacheCapacity(VDevice cache) {
        double usableCapacity = 0;

        if (cache != null && cache.getChildren() != null) {
            for (VDevice child : cache.getChildren()) {
                if (child.getType() != null && child.getType().equals("disk") && child.getDisk() != null) {
                    usableCapacity += child.getDisk().getSize();
                }
            }
        }

        return usableCapacity * 63 / 64;
    }

    /**
     * Reads the config back from the pool and fills in the capacity strings. Raw capacity counts
     * data and spare disks, and the pool's usable capacity comes from the data vdev alone. Meta
     * and cache figures are computed only when the same pool-type test used in process passes, so
     * the vdevs read here are the ones that method built.
     */
    public void populateStorageInfo() {
        PoolConfig config = pool.getPoolConfig();

        double rawDataCapacity = 0;

        // raw data capacity
        for (Disk disk : config.getDisks(VDevType.DATA)) {
            rawDataCapacity += disk.getSize();
        }

        // Spares count toward raw capacity as well. For example, eight 4 TB data disks and one 4
        // TB spare give 36 TB raw.
        for (Disk disk : config.getDisks(VDevType.SPARE)) {
            rawDataCapacity += disk.getSize();
        }

        // data capacity
        VDevice data = config.getData();
        // The subclass applies its redundancy rule. The formatted string lands on the data vdev
        // and is copied to the pool at the end.
        double usableDataCapacity = getUsableDataCapacity(data);
        data.setUsableCapacity(BaseZFSService.formatSize(usableDataCapacity));

        // For allssd and allnvme, no meta for non-hybrid and iflash
        if (!pool.isAllSSDPool() && !pool.isAllNVMe() || pool.isAllssdHybrid()) {

            if (pool.isIflashPool()) {
                // iflash capacity
                VDevice meta = config.getMeta();
                // For iFlash pools, the whole iFlash total is stored on the pool, not on the meta
                // vdev.
                double iflashCapacity = getUsableIflashCapacity(meta);
                pool.setIflashCapacity(BaseZFSService.formatSize(iflashCapacity));
            } else {
                // meta capacity
                VDevice meta = config.getMeta();
                double usableMetaCapacity = getUsableMetaCapacity(meta);
                meta.setUsableCapacity(BaseZFSService.formatSize(usableMetaCapacity));

                // cache capacity; set it in either of cache or rw
                VDevice cache = config.getCache();
                // Falls back to the read/write cache vdev when no cache vdev is set. The build
                // methods here set only rw, so rw is the usual source.
                if (cache == null) {
                    cache = config.getRw();
                }
                double usableCacheCapacity = getUsableCacheCapacity(cache);
                cache.setUsableCapacity(BaseZFSService.formatSize(usableCacheCapacity));
            }
        }

        pool.setRawCapacity(BaseZFSService.formatSize(rawDataCapacity));
        // Copies the string already formatted on the data vdev, so the pool and the vdev show
        // identical text.
        pool.setUsableCapacity(data.getUsableCapacity());
    }

    /**
     * Besides the vdev and pool strings, writes numeric capacities back into the request's data,
     * meta and read/write cache configs where those are present. Without a data config, usable
     * data capacity is still computed, but neither the data vdev's string nor the pool's usable
     * capacity is changed.
     */
    public void populateStorageInfoForExpansion(PoolExpansionUserInput Pooldata) {
        PoolConfig config = pool.getPoolConfig();

        double rawDataCapacity = 0;

        // raw data capacity
        for (Disk disk : config.getDisks(VDevType.DATA)) {
            rawDataCapacity += disk.getSize();
        }

        for (Disk disk : config.getDisks(VDevType.SPARE)) {
            rawDataCapacity += disk.getSize();
        }

        // data capacity
        VDevice data = config.getData();
        double usableDataCapacity = getUsableDataCapacity(data);
        if (Pooldata.getDataDisksConfig() != null) {
            data.setUsableCapacity(BaseZFSService.formatSize(usableDataCapacity));
            Pooldata.getDataDisksConfig().setCapacity(usableDataCapacity);
        }
        // For allssd, no meta for non-hybrid and iflash
        if (!pool.isAllSSDPool() || pool.isAllssdHybrid()) {

            // Uses the same all-SSD-only test as processForExpansion, so the two stay aligned.
            if (pool.isIflashPool()) {
                // iflash capacity
                VDevice meta = config.getMeta();
                // Stored on the pool whether or not the request carries a meta config; only the
                // copy into the request depends on that config.
                double iflashCapacity = getUsableIflashCapacity(meta);
                pool.setIflashCapacity(BaseZFSService.formatSize(iflashCapacity));
                if (Pooldata.getMetaDisksConfig() != null) {
                    Pooldata.getMetaDisksConfig().setCapacity(iflashCapacity);
                }
            } else {
                // meta capacity
                VDevice meta = config.getMeta();
                double usableMetaCapacity = getUsableMetaCapacity(meta);
                meta.setUsableCapacity(BaseZFSService.formatSize(usableMetaCapacity));
                if (Pooldata.getMetaDisksConfig() != null) {
                    Pooldata.getMetaDisksConfig().setCapacity(usableMetaCapacity);
                }

                // cache capacity from rw
                VDevice cache = config.getRw();
                double usableCacheCapacity = getUsableCacheCapacity(cache);
                if (Pooldata.getRwCacheDisksConfig() != null) {
                    Pooldata.getRwCacheDisksConfig().setCapacity(usableCacheCapacity);
                }
                if (cache != null) {
                    cache.setUsableCapacity(BaseZFSService.formatSize(usableCacheCapacity));
                }
            }
        }

        pool.setRawCapacity(BaseZFSService.formatSize(rawDataCapacity));
        if (Pooldata.getDataDisksConfig() != null) {
            pool.setUsableCapacity(data.getUsableCapacity());
        }
    }

    /**
     * Builds the iFlash meta vdev. For a pool that already exists, shown by a non-null guid, the
     * layout PoolService reports replaces the requested one. Plain iFlash puts every meta disk
     * directly under the meta vdev. Other layouts ask the matching raid processor for group widths
     * and draw each group with getDisks.
     */
    private void processIflashDisks(String raidzMeta,PoolService poolservice) {
        VDevice meta = new VDevice();
        meta.setDevName(Pool.RedundancyType.IFLASH.getIflashValue());
        meta.setDevType(VDevType.META);

        boolean poolExpansion = (pool.getGuid() != null);
        if (poolExpansion) {
            raidzMeta = PoolService.isPoolRaidzMeta(pool);
        }
        if (raidzMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASH.getIflashValue())) {
            for (Disk disk : metaDiskList) {
                meta.addChild(new VDevice(VDevType.META, disk));
            }
        } else {
            List<Integer> raidGroups = new ArrayList<Integer>();
            if (raidzMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ.getIflashValue()) ||
                    raidzMeta.equalsIgnoreCase(Pool.RedundancyTypeForExpansion.RAIDZ.getIflashValue())) {
                try {
                    // If the raid processor throws, the count is logged, the layout falls back to
                    // plain iFlash naming, and all meta disks form a single group.
                    raidGroups = (new RaidzProcessor(pool, poolservice).getRaidGroups(metaDiskList.size(), true));
                } catch (Exception e) {
                    LoggerFactory.getLogger(getClass()).
                        info("Failed to get raid groups for meta count : {}. Continuing with single raid group.", metaDiskList.size());
                    raidzMeta = Pool.RedundancyType.IFLASH.getIflashValue();
                    raidGroups.add(metaDiskList.size());
                }
            } else if (raidzMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ2.getIflashValue()) ||
                    raidzMeta.equalsIgnoreCase(Pool.RedundancyTypeForExpansion.RAIDZ2.getIflashValue())) {
                try {
                    raidGroups = (new Raidz2Processor(pool, poolservice).getRaidGroups(metaDiskList.size(), true));
                } catch (Exception e) {
                    LoggerFactory.getLogger(getClass()).
                        info("Failed to get raid groups for meta count : {}. Continuing with single raid group.", metaDiskList.size());
                    raidzMeta = Pool.RedundancyType.IFLASH.getIflashValue();
                    raidGroups.add(metaDiskList.size());
                }
            } else if (raidzMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ3.getIflashValue()) ||
                    raidzMeta.equalsIgnoreCase(Pool.RedundancyTypeForExpansion.RAIDZ3.getIflashValue())) {
                try {
                    raidGroups = (new Raidz3Processor(pool, poolservice).getRaidGroups(metaDiskList.size(), true));
                } catch (Exception e) {
                    LoggerFactory.getLogger(getClass()).
                        info("Failed to get raid groups for meta count : {}. Continuing with single raid group.", metaDiskList.size());
                    raidzMeta = Pool.RedundancyType.IFLASH.getIflashValue();
                    raidGroups.add(metaDiskList.size());
                }
            } else {
                raidzMeta = Pool.RedundancyType.IFLASH.getIflashValue();
                raidGroups.add(metaDiskList.size());
            }

            // Each group is drawn from metaDiskList, which shrinks as groups are taken. A width
            // larger than what remains yields an empty group vdev, because getDisks returns
            // nothing in that case.
            for (int groupWidth : raidGroups) {
                List<Disk> raidGroup = getDisks(metaDiskList, groupWidth);
                VDevice raidVdev = new VDevice();
                // Group vdevs carry the layout name, which getUsableIflashCapacity and
                // getUsableMetaCapacityForIflash later read to choose the parity.
                raidVdev.setDevName(raidzMeta);
                raidVdev.setDevType(VDevType.META);
                double minSize = 0;
                for (int i = 0; i < raidGroup.size(); i++) {
                    raidVdev.addChild(new VDevice(VDevType.META, raidGroup.get(i)));
                    if (minSize == 0 || minSize < raidGroup.get(i).getSize()) {
                        minSize = raidGroup.get(i).getSize();
                    }
                }
                meta.addChild(raidVdev);
            }
        }

        poolConfig.setMeta(meta);
    }

    /**
     * Expansion counterpart of processIflashDisks. The raid processor learns whether new groups
     * should match existing vdevs, and its warnings are copied into the request's meta config.
     * Exceptions from the processor are not caught here, so they reach the caller. raidz1 is
     * accepted as single parity.
     */
    private void processIflashDisksForExpansion(String raidzMeta, PoolService poolservice, PoolExpansionUserInput pooldata) {
        VDevice meta = new VDevice();
        meta.setDevName(Pool.RedundancyType.IFLASH.getIflashValue());
        meta.setDevType(VDevType.META);


        boolean poolExpansion = (pool.getGuid() != null);
        if (poolExpansion) {
            raidzMeta = PoolService.isPoolRaidzMeta(pool);
        }
        if (raidzMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASH.getIflashValue())) {
            if (metaDiskList.size() > 0) {
                for (Disk disk : metaDiskList) {
                    meta.addChild(new VDevice(VDevType.META, disk));
                }
            }
        } else {
            List<Integer> raidGroups = new ArrayList<Integer>();
            RaidProcessor raidProcessor = null;
            if (raidzMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ.getIflashValue()) ||
                    raidzMeta.equalsIgnoreCase(Pool.RedundancyTypeForExpansion.RAIDZ.getIflashValue()) ||
                    raidzMeta.equalsIgnoreCase("raidz1")
                    ) {
                raidProcessor = new RaidzProcessor(pool, poolservice);

                if (pooldata.getMetaDisksConfig() != null) {
                    PoolExpansionDiskConfig.MatchVdev matchvdev = pooldata.getMetaDisksConfig().getMatchVdev();
                    // Only MatchVdev.TRUE enables matching; any other value, null included, passes
                    // false.
                    raidProcessor.setExpansionMatchVdev(matchvdev == PoolExpansionDiskConfig.MatchVdev.TRUE);
                }
                raidGroups = raidProcessor.getRaidGroups(metaDiskList.size(), true);

                if (pooldata.getMetaDisksConfig() != null) {
                    pooldata.getMetaDisksConfig().setWarningMessage(raidProcessor.getWarningMessage().toString());
                }
            } else if (raidzMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ2.getIflashValue()) ||
                    raidzMeta.equalsIgnoreCase(Pool.RedundancyTypeForExpansion.RAIDZ2.getIflashValue())) {
                raidProcessor = new Raidz2Processor(pool, poolservice);

                if (pooldata.getMetaDisksConfig() != null) {
                    PoolExpansionDiskConfig.MatchVdev matchvdev = pooldata.getMetaDisksConfig().getMatchVdev();
                    raidProcessor.setExpansionMatchVdev(matchvdev == PoolExpansionDiskConfig.MatchVdev.TRUE);
                }
                raidGroups = raidProcessor.getRaidGroups(metaDiskList.size(), true);

                if (pooldata.getMetaDisksConfig() != null) {
                    pooldata.getMetaDisksConfig().setWarningMessage(raidProcessor.getWarningMessage().toString());
                }
            } else if (raidzMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ3.getIflashValue()) ||
                    raidzMeta.equalsIgnoreCase(Pool.RedundancyTypeForExpansion.RAIDZ3.getIflashValue())) {
                raidProcessor = new Raidz3Processor(pool, poolservice);

                if (pooldata.getMetaDisksConfig() != null) {
                    PoolExpansionDiskConfig.MatchVdev matchvdev = pooldata.getMetaDisksConfig().getMatchVdev();
                    raidProcessor.setExpansionMatchVdev(matchvdev == PoolExpansionDiskConfig.MatchVdev.TRUE);
                }
                raidGroups = raidProcessor.getRaidGroups(metaDiskList.size(), true);

                if (pooldata.getMetaDisksConfig() != null) {
                    pooldata.getMetaDisksConfig().setWarningMessage(raidProcessor.getWarningMessage().toString());
                }
            } else {
                raidzMeta = Pool.RedundancyType.IFLASH.getIflashValue();
                raidGroups.add(metaDiskList.size());
            }

            // Groups are taken from metaDiskList in the order the widths come back, exactly as in
            // processIflashDisks.
            for (int groupWidth : raidGroups) {
                List<Disk> raidGroup = getDisks(metaDiskList, groupWidth);
                VDevice raidVdev = new VDevice();
                raidVdev.setDevName(raidzMeta);
                raidVdev.setDevType(VDevType.META);
                double minSize = 0;
                for (int i = 0; i < raidGroup.size(); i++) {
                    raidVdev.addChild(new VDevice(VDevType.META, raidGroup.get(i)));
                    if (minSize == 0 || minSize < raidGroup.get(i).getSize()) {
                        minSize = raidGroup.get(i).getSize();
                    }
                }
                meta.addChild(raidVdev);
            }
        }

        poolConfig.setMeta(meta);
    }

    /**
     * Returns usable iFlash capacity of the meta disks
     * @param metaDisks
     * @param raidzMeta
     * @param poolservice
     * @return
     */
    protected double getUsableIflashCapacity(List<Disk> metaDisks, String raidzMeta, PoolService poolservice) {
        // Predicts the iFlash total from disk counts before any vdev exists: one group for plain
        // iFlash, otherwise the sum over the group widths returned by the raid processor, with
        // every group sized by the first disk. A null or empty list, or a null first disk, gives
        // 0.
        double usableCapacity = 0;
        long diskSize = 0;
        if (metaDisks != null && metaDisks.size() > 0 && metaDisks.get(0) != null) {
            diskSize = metaDisks.get(0).getSize();
            if (raidzMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASH.getIflashValue())) {
                // All disks
                usableCapacity = getIflashTotalUsableCapacity(metaDisks.size(), diskSize, raidzMeta);
            } else {
                List<Integer> raidGroups = new ArrayList<Integer>();
                if (raidzMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ.getIflashValue()) ||
                        raidzMeta.equalsIgnoreCase(Pool.RedundancyTypeForExpansion.RAIDZ.getIflashValue())) {

                    try {
                        raidGroups = (new RaidzProcessor(pool, poolservice).getRaidGroups(metaDisks.size(), true));
                    } catch (Exception e) {
                        // If the processor throws, every meta disk is treated as one group, the
                        // same fallback used in getUsableMetaCapacity.
                        raidGroups.add(metaDisks.size());
                    }
                } else if (raidzMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ2.getIflashValue()) ||
                        raidzMeta.equalsIgnoreCase(Pool.RedundancyTypeForExpansion.RAIDZ2.getIflashValue())) {
                    try {
                        raidGroups = (new Raidz2Processor(pool, poolservice).getRaidGroups(metaDisks.size(), true));
                    } catch (Exception e) {
                        raidGroups.add(metaDisks.size());
                    }
                } else if (raidzMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ3.getIflashValue()) ||
                        raidzMeta.equalsIgnoreCase(Pool.RedundancyTypeForExpansion.RAIDZ3.getIflashValue())) {
                    try {
                        raidGroups = (new Raidz3Processor(pool, poolservice).getRaidGroups(metaDisks.size(), true));
                    } catch (Exception e) {
                        raidGroups.add(metaDisks.size());
                    }
                } else {
                    raidGroups.add(metaDisks.size());
                }

                for (int groupWidth : raidGroups) {
                    usableCapacity += getIflashTotalUsableCapacity(groupWidth, diskSize, raidzMeta);
                }
            }
        }
        return usableCapacity * 63 / 64;
    }

    /**
     * Computes the iFlash total from a built meta vdev. Direct disk children form one group, named
     * by the meta vdev's own name. Children whose names start with raidz are each computed from
     * their own child count and first disk. An empty or null meta vdev gives 0.
     */
    protected double getUsableIflashCapacity(VDevice meta) {

        double usableCapacity = 0;
        if (meta == null || meta.getChildren() == null || meta.getChildren().size() <= 0) {
            return 0;
        }
        // Check if list of disks or list of groups
        VDevice deciderChild = meta.getChildren().get(0);
        if ((deciderChild) != null) {
            if (deciderChild.getType() != null && deciderChild.getType().equals("disk")) {
                // All disks
                int totalDisks = meta.getChildren().size();
                long diskSize = deciderChild.getDisk().getSize();
                usableCapacity = getIflashTotalUsableCapacity(totalDisks, diskSize, meta.getDevName());
            } else if (deciderChild.getDevName() != null && deciderChild.getDevName().startsWith("raidz")) {
                for (VDevice child : meta.getChildren()) {
                    if (child.getChildren() != null && child.getChildren().get(0) != null) {
                        int totalDisks = child.getChildren().size();
                        long diskSize = child.getChildren().get(0).getDisk().getSize();

                        // Names equal to an expansion RAIDZ value, or starting with raidz1, are
                        // passed on unchanged. Any other name is cut at its last hyphen before the
                        // lookup, so raidz2-0 becomes raidz2. Such names must contain a hyphen for
                        // the substring call to succeed.
                        if (child.getDevName().equalsIgnoreCase(Pool.RedundancyTypeForExpansion.RAIDZ.getIflashValue()) ||
                                child.getDevName().equalsIgnoreCase(Pool.RedundancyTypeForExpansion.RAIDZ2.getIflashValue()) ||
                                child.getDevName().equalsIgnoreCase(Pool.RedundancyTypeForExpansion.RAIDZ3.getIflashValue())) {
                            usableCapacity += getIflashTotalUsableCapacity(totalDisks, diskSize, child.getDevName());
                        } else if (child.getDevName().startsWith("raidz1")) {
                            usableCapacity += getIflashTotalUsableCapacity(totalDisks, diskSize, child.getDevName());
                        } else {
                            usableCapacity += getIflashTotalUsableCapacity(totalDisks, diskSize,
                                    child.getDevName().substring(0, child.getDevName().lastIndexOf('-')));
                        }
                    }
                }
            }
        }
        // The same 63/64 scaling as the other usable figures.
        return usableCapacity * 63 / 64;
    }
}
