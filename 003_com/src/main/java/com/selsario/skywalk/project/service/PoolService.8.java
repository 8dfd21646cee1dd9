package com.selsario.skywalk.project.service;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.maintenance.dto.Appliance;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.dto.JBOD;
import com.selsario.skywalk.maintenance.dto.UnusedDiskInfo;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolConfig;
import com.selsario.skywalk.project.dto.SimplePoolCreationData;
import com.selsario.skywalk.project.dto.SimplePoolCreationWizardData;
import com.selsario.skywalk.project.dto.VDevice;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("poolService")
@RemotingDestination
public class PoolService extends BaseZFSService implements IPoolService {

    @Autowired
    DiskService diskService;

    // minimum allowed meta to data ratio
    @Value("${mandatory.min.meta.to.data.ratio}")
    public String mandatoryMinMetaToDataRatio;

    // recommended meta to data ratio range for Two-Way Mirror pools
    @Value("${recommended.min.meta.to.data.ratio.for.mirror.pool}")
    public String recommendedMinMetaToDataRatioForMirrorPool;
    @Value("${recommended.max.meta.to.data.ratio.for.mirror.pool}")
    public String recommendedMaxMetaToDataRatioForMirrorPool;

    // recommended meta to data ratio range for RAIDZ pools
    @Value("${recommended.min.meta.to.data.ratio.for.raidz.pool}")
    public String recommendedMinMetaToDataRatioForRaidzPool;
    @Value("${recommended.max.meta.to.data.ratio.for.raidz.pool}")
    public String recommendedMaxMetaToDataRatioForRaidzPool;

    // recommended meta to data ratio range for RAIDZ-2 pools
    @Value("${recommended.min.meta.to.data.ratio.for.raidz2.pool}")
    public String recommendedMinMetaToDataRatioForRaidz2Pool;
    @Value("${recommended.max.meta.to.data.ratio.for.raidz2.pool}")
    public String recommendedMaxMetaToDataRatioForRaidz2Pool;

    // recommended meta to data ratio range for RAIDZ-3 pools
    @Value("${recommended.min.meta.to.data.ratio.for.raidz3.pool}")
    public String recommendedMinMetaToDataRatioForRaidz3Pool;
    @Value("${recommended.max.meta.to.data.ratio.for.raidz3.pool}")
    public String recommendedMaxMetaToDataRatioForRaidz3Pool;

    @Value("${infiniflash.raid.group.width}")
    public int infiniflashRaidGroupWidth;

    @Value("${pool.config.meta.raid}")
    public String raidMeta;

    @Value("${min.raid.groups.double.allflash}")
    public int minRaidGroupsDoubleAllFlash;

    private void distributeUnusedHDDs(List<Disk> unusedHDDDisks, List<Disk> unusedDataDisks,
            List<Disk> unusedSpareDisks, List<Disk> usedDataDisks, List<Disk> usedSpareDisks,
            int requiredSpares, int requiredDataDisks, int sparePolicy) {
        // The minimum spare size is taken from both the used and the unused data disks, before any
        // distribution.
        long minSpareCapacity = getMinSpareCapacity(usedDataDisks, unusedDataDisks);

        // Policies 3 and 4 match 1 and 2 except that the last argument is true. requiredSpares and
        // usedSpareDisks are used only by the default branch.
        switch (sparePolicy) {
            case 1:
                oneDrivePerChassisDistr(unusedHDDDisks, unusedDataDisks, unusedSpareDisks,
                        requiredDataDisks, minSpareCapacity, false);
                break;
            case 2:
                oneDrivePerPoolDistr(unusedHDDDisks, unusedDataDisks, unusedSpareDisks,
                        requiredDataDisks, minSpareCapacity, false);
                break;
            case 3:
                oneDrivePerChassisDistr(unusedHDDDisks, unusedDataDisks, unusedSpareDisks,
                        requiredDataDisks, minSpareCapacity, true);
                break;
            case 4:
                oneDrivePerPoolDistr(unusedHDDDisks, unusedDataDisks, unusedSpareDisks,
                        requiredDataDisks, minSpareCapacity, true);
                break;
            default:
                defDistributeUnusedHDDs(unusedHDDDisks, unusedDataDisks, unusedSpareDisks,
                        usedSpareDisks, requiredSpares, requiredDataDisks, minSpareCapacity);
        }
    }


    private boolean distributeUnusedSSDs(List<Disk> unusedSSDDisks, List<Disk> unusedMetaDisks,
            List<Disk> unusedRWDisks, List<Disk> unusedDataDisks, Pool pool) {
        // A null processor makes the full overload pick one from the pool type.
        return distributeUnusedSSDs(unusedSSDDisks, unusedMetaDisks, unusedRWDisks, unusedDataDisks, pool, null);
    }

    private int percentageFromRatio(String ratio) {
        Integer meta = Integer.parseInt(ratio.split(":")[0]);
        Integer data = Integer.parseInt(ratio.split(":")[1]);
        // Integer division runs before Math.round, so the percentage is truncated: "1:10" gives 10
        // and "1:3" gives 33. Both sides must parse as integers, and a zero data part throws
        // ArithmeticException.
        int result = Math.round(100 * meta / data);
        return result;
    }

    /**
     * Splits unused SSDs into meta and read/write disks for the pool. Returns true only if meta
     * capacity, counting any existing pool configuration, reaches the mandatory meta-to-data
     * ratio.
     */
    private boolean distributeUnusedSSDs(List<Disk> unusedSSDDisks, List<Disk> unusedMetaDisks,
            List<Disk> unusedRWDisks, List<Disk> unusedDataDisks, Pool pool, PoolConfigProcessor processor) {
        double totalMetaCapacity;
        double totalDataCapacity;

        // With no processor supplied, it is chosen from the simple pool type. Any type other than
        // mirror, double or single parity gets the RAIDZ-3 processor.
        if (processor == null) {
            if (pool.getSimplePoolType() == Pool.SimplePoolType.TWO_WAY_MIRROR) {
                processor = new Mirror2Processor(pool);
            } else if (pool.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY) {
                processor = new Raidz2Processor(pool, this);
            } else if (pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY) {
                processor = new RaidzProcessor(pool, this);
            } else {
                processor = new Raidz3Processor(pool, this);
            }
        }

        int p = percentageFromRatio(mandatoryMinMetaToDataRatio);
        // The processor gets the mandatory ratio as a whole-number percentage before any capacity
        // is computed.
        processor.setMinCachePercentage(p);

        try {
            // Only this first capacity call is guarded. A failure here leaves every output list
            // untouched and returns false.
            totalDataCapacity = processor.getUsableDataCapacity(unusedDataDisks);
        } catch (Exception e) {
            logger.debug("Exception Message: " + e.getMessage());
            return false;
        }

        totalMetaCapacity = 0;

        // Consider data and meta disks already present in pool configuration, if any.
        PoolConfig poolConfig = pool.getPoolConfig();
        if (poolConfig != null) {
            totalDataCapacity += processor.getUsableDataCapacity(poolConfig.getData());
            totalMetaCapacity = processor.getUsableMetaCapacity(poolConfig.getMeta());
        }

        if (pool.isIflashPool()) {
            unusedMetaDisks.addAll(unusedSSDDisks);

            // For a pool that has a guid, the meta RAID type is read from the first meta child of
            // the existing configuration, so poolConfig and its meta children must be present. New
            // pools get a type derived from the SSD count.
            totalMetaCapacity += processor.getUsableMetaCapacity(unusedSSDDisks,
                    pool.getGuid() != null ? ((VDevice) poolConfig.getMeta().getChildren().get(0)).getType()
                            : getSuitableIflashType(unusedSSDDisks.size(), raidMeta, pool, processor),
                    this);

        } else {
            double recommendedMinMetaCapacity = 0;
            double recommendedMaxMetaCapacity = 0;

            Pool.SimplePoolType type = pool.getSimplePoolType();
            // Calculate recommended minimum and maximum meta capacity based on the configured ratios
            if (type == Pool.SimplePoolType.TWO_WAY_MIRROR) {
                recommendedMinMetaCapacity = totalDataCapacity * Float.parseFloat(recommendedMinMetaToDataRatioForMirrorPool.split(":")[0]) / Integer.parseInt(recommendedMinMetaToDataRatioForMirrorPool.split(":")[1]);
                recommendedMaxMetaCapacity = totalDataCapacity * Float.parseFloat(recommendedMaxMetaToDataRatioForMirrorPool.split(":")[0]) / Integer.parseInt(recommendedMaxMetaToDataRatioForMirrorPool.split(":")[1]);
            } else if (type == Pool.SimplePoolType.DOUBLE_PARITY) {
                recommendedMinMetaCapacity = totalDataCapacity * Float.parseFloat(recommendedMinMetaToDataRatioForRaidz2Pool.split(":")[0]) / Integer.parseInt(recommendedMinMetaToDataRatioForRaidz2Pool.split(":")[1]);
                recommendedMaxMetaCapacity = totalDataCapacity * Float.parseFloat(recommendedMaxMetaToDataRatioForRaidz2Pool.split(":")[0]) / Integer.parseInt(recommendedMaxMetaToDataRatioForRaidz2Pool.split(":")[1]);
            } else if (type == Pool.SimplePoolType.TRIPLE_PARITY) {
                recommendedMinMetaCapacity = totalDataCapacity * Float.parseFloat(recommendedMinMetaToDataRatioForRaidz3Pool.split(":")[0]) / Integer.parseInt(recommendedMinMetaToDataRatioForRaidz3Pool.split(":")[1]);
                recommendedMaxMetaCapacity = totalDataCapacity * Float.parseFloat(recommendedMaxMetaToDataRatioForRaidz3Pool.split(":")[0]) / Integer.parseInt(recommendedMaxMetaToDataRatioForRaidz3Pool.split(":")[1]);
            } else if (type == Pool.SimplePoolType.SINGLE_PARITY) {
                recommendedMinMetaCapacity = totalDataCapacity * Float.parseFloat(recommendedMinMetaToDataRatioForRaidzPool.split(":")[0]) / Integer.parseInt(recommendedMinMetaToDataRatioForRaidzPool.split(":")[1]);
                recommendedMaxMetaCapacity = totalDataCapacity * Float.parseFloat(recommendedMaxMetaToDataRatioForRaidzPool.split(":")[0]) / Integer.parseInt(recommendedMaxMetaToDataRatioForRaidzPool.split(":")[1]);
            }

            if (unusedSSDDisks.size() > 1) {
                // Two meta disks for every four SSDs, rounded down, so the count is always even: 9
                // SSDs give 4 meta disks, and 3 SSDs give none.
                int numMetaDisks = (int) Math.floor((float) unusedSSDDisks.size() / 4) * 2;

                // Pick SSDs round-robin across chassis: meta disks first, the rest become read/write disks.
                boolean found;
                Map<Integer, List<Disk>> unusedSSDsMap = DiskService.arrangeDisksByChassis(unusedSSDDisks);
                // Takes one disk from each chassis per pass, so meta disks are spread across
                // chassis before any read/write disk is assigned. The loop ends on the first pass
                // that finds every chassis list empty. It empties the lists built from
                // unusedSSDDisks.
                do {
                    found = false;
                    for (List<Disk> diskList : unusedSSDsMap.values()) {
                        if (!diskList.isEmpty()) {
                            Disk ssd = diskList.remove(0);
                            if (unusedMetaDisks.size() < numMetaDisks) {
                                unusedMetaDisks.add(ssd);
                            } else {
                                unusedRWDisks.add(ssd);
                            }
                            found = true;
                        }
                    }
                } while (found);

                if (!unusedMetaDisks.isEmpty()) {
                    // Meta disks are counted as mirrored pairs, so usable capacity is half the raw
                    // total. Every disk is sized like the first one: 4 disks of 800 give 1600.
                    totalMetaCapacity += unusedMetaDisks.size() * unusedMetaDisks.get(0).getSize() / 2;
                }

                // Each pair moved from read/write to meta adds one disk's size, because a mirrored
                // pair yields one disk of capacity. The loop stops early when fewer than two
                // read/write disks remain, even if the recommended minimum is not reached.
                while (totalMetaCapacity < recommendedMinMetaCapacity) {
                    if (unusedRWDisks.size() >= 2) {
                        unusedMetaDisks.add(unusedRWDisks.remove(0));
                        unusedMetaDisks.add(unusedRWDisks.remove(0));
                        totalMetaCapacity += unusedMetaDisks.get(0).getSize();
                    } else {
                        break;
                    }
                }

                // Give meta disk pairs back to read/write while meta capacity exceeds the recommended maximum
                while (totalMetaCapacity > recommendedMaxMetaCapacity && unusedMetaDisks.size() >= 2
                        && totalMetaCapacity - unusedMetaDisks.get(0).getSize() > recommendedMinMetaCapacity) {
                    totalMetaCapacity -= unusedMetaDisks.get(0).getSize();
                    // Pairs leave from the end of the meta list and go to the front of the
                    // read/write list. A pair is returned only while the remaining capacity stays
                    // strictly above the recommended minimum.
                    unusedRWDisks.add(0, unusedMetaDisks.remove(unusedMetaDisks.size() - 1));
                    unusedRWDisks.add(0, unusedMetaDisks.remove(unusedMetaDisks.size() - 1));
                }

            } else {
                unusedRWDisks.addAll(unusedSSDDisks);
            }
        }

        // This mandatory check covers both the Infiniflash and the non-Infiniflash paths. The disk
        // lists are already filled at this point, even when false is returned.
        double mandatoryMetaCapacity = totalDataCapacity * Float.parseFloat(mandatoryMinMetaToDataRatio.split(":")[0]) / Integer.parseInt(mandatoryMinMetaToDataRatio.split(":")[1]);

        if (totalMetaCapacity < mandatoryMetaCapacity) {
            logger.info("Available NVMe disks are not sufficient to create pool of type:" + pool.getFlags()
                    + " as totalMetaCapacity is less than mandatoryMetaCapacity.");
            return false;
        }
        return true;
    }

    /**
     * Appliance disks come first, then each JBOD's disks in list order. A null appliance gives an
     * empty list.
     */
    public List<Disk> getAllDisksFromAppliance(Appliance appliance) {
        List<Disk> diskList = new ArrayList<>();

        if (appliance != null) {
            diskList.addAll(appliance.getDiskList());

            for (JBOD jbod : appliance.getJbodList()) {
                diskList.addAll(jbod.getDiskList());
            }
        }

        return diskList;
    }

    @RemotingInclude
    @Secured("method#data#read")
    public SimplePoolCreationWizardData getSimplePoolCreationWizardData() {
        SimplePoolCreationWizardData wizardData = new SimplePoolCreationWizardData();

        List<String> hardwareTypes = new ArrayList<>();
        Map<String, Integer> availableHDDs = new HashMap<>();
        Map<String, Integer> availableSSDs = new HashMap<>();

        UnusedDiskInfo unusedDiskInfo = diskService.getUnusedDiskInfo();

        List<Disk> unusedHDDDisks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedHDD());

        List<Disk> unusedMetaSSDDisks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedMetaSSD());
        List<Disk> unusedGenericSSDDisks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedGenericSSD());

        List<Disk> unusedSSDDisks = new ArrayList<>();
        unusedSSDDisks.addAll(unusedMetaSSDDisks);
        unusedSSDDisks.addAll(unusedGenericSSDDisks);

        List<Appliance> unusedApplianceList = new ArrayList<>();
        unusedApplianceList.add(unusedDiskInfo.getUnusedHDD());
        unusedApplianceList.add(unusedDiskInfo.getUnusedMetaSSD());
        unusedApplianceList.add(unusedDiskInfo.getUnusedGenericSSD());

        // Chassis models are collected once each, in first-seen order: the appliance first, then
        // its JBODs.
        for (Appliance appliance : unusedApplianceList) {
            if (!hardwareTypes.contains(appliance.getChassisModel())) {
                hardwareTypes.add(appliance.getChassisModel());
            }

            for (JBOD jbod : appliance.getJbodList()) {
                if (!hardwareTypes.contains(jbod.getChassisModel())) {
                    hardwareTypes.add(jbod.getChassisModel());
                }
            }
        }

        for (Disk disk : unusedHDDDisks) {
            // Disks are counted per formatted size string, so sizes that format alike share one
            // count.
            String formatSize = BaseZFSService.formatSize(disk.getSize());
            Integer numDisks = availableHDDs.get(formatSize);

            if (numDisks == null) {
                availableHDDs.put(formatSize, new Integer(1));
            } else {
                availableHDDs.put(formatSize, new Integer(++numDisks));
            }
        }

        for (Disk disk : unusedSSDDisks) {
            String formatSize = BaseZFSService.formatSize(disk.getSize());
            Integer numDisks = availableSSDs.get(formatSize);

            if (numDisks == null) {
                availableSSDs.put(formatSize, new Integer(1));
            } else {
                availableSSDs.put(formatSize, new Integer(++numDisks));
            }
        }

        wizardData.setHardwareTypes(hardwareTypes);
        wizardData.setAvailableHDDs(availableHDDs);
        wizardData.setAvailableSSDs(availableSSDs);

        List<SimplePoolCreationData> dataList = new ArrayList<>();

        // Special Conditions for Infiniflash
        boolean infiniflash = false;
        for (Disk disk : unusedSSDDisks) {
            // A single unused SSD in an "HD4000" chassis switches the whole wizard to the
            // Infiniflash rules. Every SSD must report a chassis model.
            if (disk.getSesChassisModel().equals("HD4000")) {
                infiniflash = true;
                break;
            }
        }

        // If Infiniflash is available, only double parity is offered.
        // Each pool needs the configured number of raid groups, 1 spare and 2 meta drives.
        if (infiniflash) {

            // The minimum data disk count is the configured number of RAID groups times the
            // Infiniflash group width.
            int minRequiredDataDisks = minRaidGroupsDoubleAllFlash * infiniflashRaidGroupWidth;
            int minRequiredSpareDisks = 1;
            // Worked example: 2 RAID groups of width 10 need 20 data disks plus 1 spare, so 21
            // generic SSDs and 2 meta SSDs. Active/active needs 42 and 4.
            int minRequiredGenericSSDs = minRequiredDataDisks + minRequiredSpareDisks;
            int minRequiredMetaSSDs = 2;

            // condition 1 for unused Infiniflash
            // Total generic ssds are greater than or equal to minimum required generic ssds for single active density
            if (!(unusedGenericSSDDisks.size() < minRequiredGenericSSDs || unusedMetaSSDDisks.size() < minRequiredMetaSSDs)) {
                SimplePoolCreationData data = new SimplePoolCreationData();
                data.setFlags(2);  // It should always be treated as active/passive pool creation. Hence setting flag to 2.

                List<Pool.SimplePoolType> supportedSimplePoolTypes = new ArrayList<>();
                supportedSimplePoolTypes.add(Pool.SimplePoolType.DOUBLE_PARITY);
                data.setSupportedSimplePoolTypes(supportedSimplePoolTypes);

                dataList.add(data);

                wizardData.setActivePassiveSupported(true);
                wizardData.setSimplePoolCreationDataListForActivePassive(dataList);

                int minRequiredGenericSSDsForActiveActive = 2 * minRequiredGenericSSDs;
                int minRequiredMetaSSDsForActiveActive = 2 * minRequiredMetaSSDs;

                // condition 2 for unused Infiniflash
                // Total generic ssds are greater than or equal to twice of minimum required generic ssds for single active density
                if (!(unusedGenericSSDDisks.size() < minRequiredGenericSSDsForActiveActive || unusedMetaSSDDisks.size() < minRequiredMetaSSDsForActiveActive)) {
                    dataList = new ArrayList<>();

                    dataList.add(data);
                    // Both entries are the same object, so a change to one shows in the other.
                    dataList.add(data);

                    wizardData.setActiveActiveSupported(true);
                    wizardData.setSimplePoolCreationDataListForActiveActive(dataList);
                }
            }

            // The Infiniflash path returns here, so isHAAppliance is never consulted for it, and
            // the non-Infiniflash options are never offered.
            return wizardData;
        }

        // All SSD pool for generic ssds, all ssd pool for meta ssds and hybrid pool for meta ssds and HDDs
        boolean allssdGeneric = checkIfPoolCreationPossible(1, unusedGenericSSDDisks.size(), 0);
        boolean allssdMeta = checkIfPoolCreationPossible(1, unusedMetaSSDDisks.size(), 0);
        boolean hybrid = checkIfPoolCreationPossible(0, unusedMetaSSDDisks.size(), unusedHDDDisks.size());

        if (allssdGeneric) {
            populateSimplePoolCreationDataList(1, true, unusedGenericSSDDisks.size(), 0, dataList);
        }

        // Only one of the hybrid and all-SSD meta options is offered. All-SSD meta appears only
        // when neither hybrid nor all-SSD generic is possible.
        if (hybrid) { // If Hybrid meta is possible, then All ssd meta is ignored
            populateSimplePoolCreationDataList(0, false, unusedMetaSSDDisks.size(), unusedHDDDisks.size(), dataList);
        } else if (allssdMeta && !allssdGeneric) { // If All ssd generic is possible, then All ssd for meta is ignored
            populateSimplePoolCreationDataList(1, false, unusedMetaSSDDisks.size(), 0, dataList);
        }

        if (!dataList.isEmpty()) {
            wizardData.setActivePassiveSupported(true);
            wizardData.setSimplePoolCreationDataListForActivePassive(dataList);
        }

        if (diskService.isHAAppliance()) {
            dataList = new ArrayList<>();

            // To check if active/active is possible
            if (allssdGeneric) {
                // Generic SSDs and meta SSDs or HDDs are separate disk sets, so each pool gets a
                // whole set and nothing is split.
                if (hybrid) {
                    populateSimplePoolCreationDataList(1, true, unusedGenericSSDDisks.size(), 0, dataList);
                    populateSimplePoolCreationDataList(0, false, unusedMetaSSDDisks.size(), unusedHDDDisks.size(), dataList);
                } else if (allssdMeta) {
                    populateSimplePoolCreationDataList(1, true, unusedGenericSSDDisks.size(), 0, dataList);
                    populateSimplePoolCreationDataList(1, false, unusedMetaSSDDisks.size(), 0, dataList);
                } else {
                    // Only one disk set qualifies, so it is divided into the first and second
                    // lists from splitDisks, one per pool.
                    List<List<Disk>> ssdList = splitDisks(unusedGenericSSDDisks);
                    populateSimplePoolCreationDataList(1, true, ssdList.get(0).size(), 0, dataList);
                    populateSimplePoolCreationDataList(1, true, ssdList.get(1).size(), 0, dataList);
                }
            } else if (hybrid) {
                List<List<Disk>> hddList = splitDisks(unusedHDDDisks);
                List<List<Disk>> ssdList = splitDisks(unusedMetaSSDDisks);
                populateSimplePoolCreationDataList(0, false, ssdList.get(0).size(), hddList.get(0).size(), dataList);
                populateSimplePoolCreationDataList(0, false, ssdList.get(1).size(), hddList.get(1).size(), dataList);
            } else if (allssdMeta) {
                List<List<Disk>> ssdList = splitDisks(unusedMetaSSDDisks);
                populateSimplePoolCreationDataList(1, false, ssdList.get(0).size(), 0, dataList);
                populateSimplePoolCreationDataList(1, false, ssdList.get(1).size(), 0, dataList);
            }

            // populateSimplePoolCreationDataList adds nothing when no type fits, so two entries
            // mean both pools qualified.
            if (dataList.size() == 2) {
                wizardData.setActiveActiveSupported(true);
                wizardData.setSimplePoolCreationDataListForActiveActive(dataList);
            }
        }
        return wizardData;
    }

    public boolean checkIfPoolCreationPossible(int flag, int numSSDs, int numHDDs) {
        List<Pool.SimplePoolType> types = getPossibleSimplePoolTypes(flag, numSSDs, numHDDs);
        // Possible exactly when at least one simple pool type fits the disk counts.
        if (types.isEmpty()) {
            return false;
        }
        return true;
    }

    private List<Pool.SimplePoolType> getPossibleSimplePoolTypes(int flag, int numSSDs, int numHDDs) {
        List<Pool.SimplePoolType> supportedTypes = new ArrayList<>();

        // if All ssd pool
        if (flag == 1 || flag == 3) {
            // An all-SSD pool needs one more SSD than the mirror group width. Double parity is
            // offered only when mirror already qualifies.
            if (numSSDs >= Mirror2Processor.GROUP_WIDTH + 1) {
                supportedTypes.add(Pool.SimplePoolType.TWO_WAY_MIRROR);

                if (numSSDs >= (getMinRequiredDataDisksToCreateDoubleParityPool(flag) + 1)) {
                    supportedTypes.add(Pool.SimplePoolType.DOUBLE_PARITY);
                }
            }
        } else {
            // A hybrid pool needs at least 2 SSDs and one more HDD than the mirror group width.
            // The double parity check counts HDDs only.
            if (numSSDs >= 2 && numHDDs >= Mirror2Processor.GROUP_WIDTH + 1) {
                supportedTypes.add(Pool.SimplePoolType.TWO_WAY_MIRROR);

                if (numHDDs >= (getMinRequiredDataDisksToCreateDoubleParityPool(flag) + 1)) {
                    supportedTypes.add(Pool.SimplePoolType.DOUBLE_PARITY);
                }
            }
        }

        return supportedTypes;
    }

    private void populateSimplePoolCreationDataList(int flag, boolean allssdGeneric, int numSSDs, int numHDDs,
            List<SimplePoolCreationData> dataList) {
        List<Pool.SimplePoolType> supportedTypes = getPossibleSimplePoolTypes(flag, numSSDs, numHDDs);

        if (supportedTypes.isEmpty() == false) {
            SimplePoolCreationData data = new SimplePoolCreationData();
            // Only flag 1 is kept as 1. Every other flag, including 3, is stored as 0.
            data.setFlags((flag == 1) ? 1 : 0);
            data.setAllssdGeneric(allssdGeneric);
            data.setSupportedSimplePoolTypes(supportedTypes);
            dataList.add(data);
        }
    }
}
