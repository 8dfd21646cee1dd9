package com.selsario.skywalk.project.service;

import com.selsario.skywalk.api.controller.annotations.PublicWebMethod;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.maintenance.dto.Appliance;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.dto.IncludeType;
import com.selsario.skywalk.maintenance.dto.JBOD;
import com.selsario.skywalk.maintenance.dto.UnusedDiskInfo;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.project.dto.ICWPoolWizard;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolCreationPossibilityStatus;
import com.selsario.skywalk.project.dto.PoolCreationWizardData;
import com.selsario.skywalk.project.dto.PoolTemplate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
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

    @Autowired
    private ClusterService clusterService;

    @Value("${appliance.model}")
    public String applianceModel;

    @Value("${iflash.pool.create.enabled}")
    public String iflashPoolCreateEnabled;

    public static final String ALL_FLASH = "ALL_FLASH";
    public static final String HYBRID = "HYBRID";
    public static final String FLASH_HD = "FLASH_HD";
    public static final String NVMe = "NVMe";
    private int currentPoolsCount = 0;
    private List<Disk> arrayDisksList = new ArrayList<Disk>();

    private String configKey = null;

    private enum POOL_POSSIBILITY {
        SINGLE,
        HALF,
        SINGLE_DUAL,
        SINGLE_DUAL_CUSTOM,
    };

    @PublicWebMethod
    @RemotingInclude
    @Secured({"method#data#read"})
    @Override
    @SuppressWarnings({ "PMD.ExcessiveMethodLength" })
    public ICWPoolWizard getICWPoolWizard() {
        // These values are passed unchanged to every fill call in this method.
        boolean noSpare = false;
        int sparePolicy = 5;
        ICWPoolWizard wizard = new ICWPoolWizard();
        final List<Pool> exportedPools = this.getLightImportablePoolList(false, false);
        // Exported pools that could be imported count too. Any existing pool stops the wizard
        // before disks are read.
        currentPoolsCount = clusterService.getPoolListByResource().size() + exportedPools.size();
        // If there is a pool present already return
        if (currentPoolsCount > 0) {
            wizard.setPoolCreationPossibilityStatus(
                    new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
                            "There is/are " + currentPoolsCount
                            + " active or exported pool(s) present on the array. Additional pool creation is not allowed from this storage section. Please proceed to the next configuration section."));
            return wizard;
        }
        if (haSupported() && isAnyDefaultResourceGroupOffline()) {
            wizard.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
                    "Unable to proceed as one or more default resource group(s) are offline."));
            return wizard;
        }

        // These are fields on a shared service bean, so they keep the values from the latest call.
        arrayDisksList = diskService.getArrayDisks();
        configKey = getConfigKey();
        logger.info("applianceModel: {}", applianceModel);
        logger.info("configKey: {}", configKey);
        updateGlobalVars();
        final Appliance appliance = diskService.getApplianceDisks(IncludeType.ALL);
        // an NVMe head cannot mix hybrid and all flash JBODs
        if (applianceModel.startsWith("N")) {
            boolean isJBODHybrid = false;
            boolean isJBODAllflash = false;
            for (final JBOD jbod : appliance.getJbodList()) {
                if (jbod.getChassisModel().startsWith("H")) {
                    isJBODHybrid = true;
                } else if (jbod.getChassisModel().startsWith("F")) {
                    isJBODAllflash = true;
                }
            }
            if (isJBODHybrid && isJBODAllflash) {
                wizard.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
                        "Unable to proceed as Pool creation does not support with both Hybrid and All Flash JBOD connected together with NVMe head"));
                return wizard;
            }
        }
        PoolCreationWizardData wizardData = new PoolCreationWizardData(isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY), isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
                isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY), isMirrorSupported());
        List<Appliance> unusedApplianceList = new ArrayList<Appliance>();
        List<Disk> unusedHDDDisks = new ArrayList<Disk>();
        List<Disk> unusedSSDDisks = new ArrayList<Disk>();
        List<Disk> unusedMetaSSDDisks = new ArrayList<Disk>();
        List<Disk> unusedGenericSSDDisks = new ArrayList<Disk>();
        List<Disk> unusedNVMeSSDDisks = new ArrayList<Disk>();
        try {
            UnusedDiskInfo unusedDiskInfo = diskService.getUnusedDiskInfo(true);
            // The warning comes from the unused HDD group only and is attached to every wizard
            // data built below. Any exception in this block, from these lookups or from the split,
            // ends in the catch below.
            String warningMessage = unusedDiskInfo.getUnusedHDD().getWarning().toString();
            unusedApplianceList.add(unusedDiskInfo.getUnusedHDD());
            unusedApplianceList.add(unusedDiskInfo.getUnusedMetaSSD());
            unusedApplianceList.add(unusedDiskInfo.getUnusedGenericSSD());
            unusedApplianceList.add(unusedDiskInfo.getUnusedNVMeSSD());
            unusedHDDDisks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedHDD());
            unusedSSDDisks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedDataSSD());
            unusedNVMeSSDDisks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedNVMeSSD());
            // split SSD disk's into generic and meta ssd's based on the size of the disks

            final Pair<List<Disk>, List<Disk>> SSDDiskSplitUp = splitSSDDisks(unusedSSDDisks);
            if (SSDDiskSplitUp != null) {
                // The smaller-size list becomes the meta SSDs and the largest-size list the
                // generic SSDs. When all data SSDs share one size, all of them count as meta and
                // the generic list stays empty.
                unusedMetaSSDDisks = SSDDiskSplitUp.getSecond();
                unusedGenericSSDDisks = SSDDiskSplitUp.getFirst();
            }



            // This one Pool object is passed to every fill call below. setFlags and setIflashPool
            // change it between calls, so each setter must stay ahead of the fill it is meant for.
            Pool pool = new Pool();
            PoolCreationWizardData.PoolType poolTypeSupported = findPoolTypeSupported(unusedApplianceList, unusedHDDDisks, unusedMetaSSDDisks, unusedGenericSSDDisks, unusedNVMeSSDDisks, pool);
            wizardData.setPoolTypeSupported(poolTypeSupported);
            wizardData.setWarningMessage(warningMessage);
            // NONE returns here with the HDD warning appended, before any template is built.
            if (poolTypeSupported == PoolCreationWizardData.PoolType.NONE) {
                final String warning = unusedDiskInfo.getUnusedHDD().getWarning().toString();
                wizard.setPoolCreationPossibilityStatus(
                        new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
                                "Unable to create supported pool type. Possibly due to unavailability of disks to create any pool. " + warning));

                logger.debug("Unable to create supported pool type. Possibly due to unavailability of disks to create any pool. " + warning);
                return wizard;
            }

            // we have the Pool type now check whether we can possibly create pool of that type or not
            final List<PoolTemplate> poolTemplates = new ArrayList<PoolTemplate>();
            switch (poolTypeSupported) {

                case NVMe:
                    logger.debug("Supported pool type is NVMe.");

                    // With no NVMe disks the fill is skipped, and the templates are built from
                    // wizardData as constructed.
                    if (!unusedNVMeSSDDisks.isEmpty()) {
                        fillWizardDataWithSupportedDiskCounts(wizardData, pool, unusedNVMeSSDDisks, new ArrayList<Disk>(), POOL_POSSIBILITY.SINGLE_DUAL, false, noSpare, sparePolicy);
                    }
                    final boolean includeMirror = true;
                    populateSinglePoolTemplate(poolTemplates, wizardData, PoolTemplate.PoolTemplateType.ONE_NVMe, includeMirror);
                    populateDualPoolTemplate(poolTemplates, wizardData, null, PoolTemplate.PoolTemplateType.TWO_NVMe, includeMirror);
                    break;
               
                case NVMe_SAS:
                    // Flags 3 apply to the NVMe fill only. They are replaced by 0 for the hybrid
                    // branch or 1 for the all flash branch before that second fill runs.
                    pool.setFlags(3);
                    PoolCreationWizardData wizardDataNVMe = new PoolCreationWizardData(isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY), isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
                        isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY), isMirrorSupported());
                    wizardDataNVMe.setPoolTypeSupported(PoolCreationWizardData.PoolType.NVMe);
                    wizardDataNVMe.setWarningMessage(warningMessage);
                    fillWizardDataWithSupportedDiskCounts(wizardDataNVMe, pool, unusedNVMeSSDDisks, new ArrayList<Disk>(), POOL_POSSIBILITY.SINGLE, false, noSpare, sparePolicy);
                    // A hybrid second pool needs both unused HDDs and meta SSDs. Otherwise the
                    // second pool is all flash.
                    if (!unusedHDDDisks.isEmpty() && !unusedMetaSSDDisks.isEmpty()) {
                        logger.debug("Supported pool type is NVMe + Hybrid");
                        pool.setFlags(0);
                        pool.setIflashPool(Boolean.valueOf(iflashPoolCreateEnabled));
                        PoolCreationWizardData wizardDataHybrid = new PoolCreationWizardData(isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY), isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
                            isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY), isMirrorSupported());
                        wizardDataHybrid.setPoolTypeSupported(PoolCreationWizardData.PoolType.HYBRID);
                        wizardDataHybrid.setWarningMessage(warningMessage);
                        fillWizardDataWithSupportedDiskCounts(wizardDataHybrid, pool, unusedHDDDisks, unusedMetaSSDDisks, POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM, false, noSpare, sparePolicy);
                        populateDualPoolTemplate(poolTemplates, wizardDataNVMe, wizardDataHybrid, PoolTemplate.PoolTemplateType.ONE_NVMe_ONE_HYBRID, true);
                        
                    } else {
                        logger.debug("Supported pool type is NVMe + ALL_FLASH");
                        pool.setIflashPool(false);
                        pool.setFlags(1);
                        PoolCreationWizardData wizardDataAllFlash = new PoolCreationWizardData(isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY), isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
                            isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY), isMirrorSupported());
                        wizardDataAllFlash.setPoolTypeSupported(PoolCreationWizardData.PoolType.ALL_FLASH);
                        wizardDataAllFlash.setWarningMessage(warningMessage);
                        // Uses every unused data SSD, whatever its size, not the generic/meta
                        // split.
                        fillWizardDataWithSupportedDiskCounts(wizardDataAllFlash, pool, unusedSSDDisks, new ArrayList<Disk>(), POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM, false, noSpare,
                                sparePolicy);
                        populateDualPoolTemplate(poolTemplates, wizardDataNVMe, wizardDataAllFlash, PoolTemplate.PoolTemplateType.ONE_NVMe_ONE_ALLFLASH, true);
                    }
                    break;
                case ALL_FLASH:
                    logger.debug("Supported pool type is All Flash.");
                    // Generic SSDs are preferred. When they are empty, every data SSD has the same
                    // size and all of them sit in the meta list.
                    if (!unusedGenericSSDDisks.isEmpty()) {
                        fillWizardDataWithSupportedDiskCounts(wizardData, pool, unusedGenericSSDDisks, new ArrayList<Disk>(), POOL_POSSIBILITY.SINGLE_DUAL, false, noSpare, sparePolicy);
                    } else {
                        fillWizardDataWithSupportedDiskCounts(wizardData, pool, unusedMetaSSDDisks, new ArrayList<Disk>(), POOL_POSSIBILITY.SINGLE_DUAL, false, noSpare, sparePolicy);
                    }
                    populateSinglePoolTemplate(poolTemplates, wizardData, PoolTemplate.PoolTemplateType.ONE_ALLFLASH, true);
                    populateDualPoolTemplate(poolTemplates, wizardData, null, PoolTemplate.PoolTemplateType.TWO_ALLFLASH, true);
                    break;
                case FLASH_HD:
                    logger.debug("Supported pool type is Flash HD.");
                    pool.setIflashPool(Boolean.valueOf(iflashPoolCreateEnabled));
                    // The same false value goes to the fill call and to both template calls.
                    final boolean includeHybrid = false;                
                    fillWizardDataWithSupportedDiskCounts(wizardData, pool, unusedGenericSSDDisks, unusedMetaSSDDisks, POOL_POSSIBILITY.SINGLE_DUAL, includeHybrid, noSpare, sparePolicy);
                    populateSinglePoolTemplate(poolTemplates, wizardData, PoolTemplate.PoolTemplateType.ONE_HDFLASH, includeHybrid);
                    populateDualPoolTemplate(poolTemplates, wizardData, null, PoolTemplate.PoolTemplateType.TWO_HDFLASH, includeHybrid);
                    break;
                case HYBRID:
                    pool.setIflashPool(Boolean.valueOf(iflashPoolCreateEnabled));
                    logger.debug("Supported pool type is Hybrid.");                 
                    fillWizardDataWithSupportedDiskCounts(wizardData, pool, unusedHDDDisks, unusedMetaSSDDisks, POOL_POSSIBILITY.SINGLE_DUAL, false, noSpare, sparePolicy);
                    populateSinglePoolTemplate(poolTemplates, wizardData, PoolTemplate.PoolTemplateType.ONE_HYBRID, true);
                    populateDualPoolTemplate(poolTemplates, wizardData, null, PoolTemplate.PoolTemplateType.TWO_HYBRID, true);
                    // splitting disks for Hybrid+ALL_FLASH configuration
                    Pair<List<Disk>, List<Disk>> diskSplitUp = null;
                    // Splits are tried in order: triple parity, two way mirror, double parity,
                    // single parity. A later layout is tried only when every earlier attempt gave
                    // null and that layout is supported. The first non-null split is kept.
                    if (isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY)) {
                        diskSplitUp = getHybridAllFlashDiskSplitUp(pool, Pool.SimplePoolType.TRIPLE_PARITY, unusedHDDDisks, unusedSSDDisks, noSpare);
                    }
                    if ((diskSplitUp == null) && isMirrorSupported()) {
                        logger.info("Unable to split disks for hybrid and all flash dual Triple-parity pools, trying dual 2 way Mirror pools.");
                        diskSplitUp = getHybridAllFlashDiskSplitUp(pool, Pool.SimplePoolType.TWO_WAY_MIRROR, unusedHDDDisks, unusedSSDDisks, noSpare);
                    }
                    if ((diskSplitUp == null) && isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY)) {
                        logger.info("Unable to split disks for hybrid and all flash dual 2 way Mirror pools, trying dual Double-parity pools.");
                        diskSplitUp = getHybridAllFlashDiskSplitUp(pool, Pool.SimplePoolType.DOUBLE_PARITY, unusedHDDDisks, unusedSSDDisks, noSpare);
                    }
                    if ((diskSplitUp == null) && isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY)) {
                        logger.info("Unable to split disks for hybrid and all flash dual Double-parity pools, trying dual Single-parity pools.");
                        diskSplitUp = getHybridAllFlashDiskSplitUp(pool, Pool.SimplePoolType.SINGLE_PARITY, unusedHDDDisks, unusedSSDDisks, noSpare);
                    }
                    if (diskSplitUp != null) {
                        // In the split, the second list holds the SSDs for the all flash pool and
                        // the first holds the meta disks for the hybrid pool.
                        final List<Disk> allflashSSDDisks = diskSplitUp.getSecond();
                        final List<Disk> hybridMetaDisks = diskSplitUp.getFirst();
                        // The combined template is added only when both halves have disks.
                        // Otherwise only the hybrid single and dual templates built above are
                        // returned.
                        if (hybridMetaDisks.size() > 0 && allflashSSDDisks.size() > 0) {
                            logger.debug("Supported pool type is both Hybrid and All Flash.");
                            // Flags 0 and the iflash setting from the start of this case apply to
                            // the hybrid fill. iflash false and flags 1 are set afterwards, for
                            // the all flash fill only.
                            pool.setFlags(0);
                            PoolCreationWizardData wizardDataHybrid = new PoolCreationWizardData(isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY), isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
                                    isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY), isMirrorSupported());
                            wizardDataHybrid.setPoolTypeSupported(PoolCreationWizardData.PoolType.HYBRID);
                            wizardDataHybrid.setWarningMessage(warningMessage);
                            fillWizardDataWithSupportedDiskCounts(wizardDataHybrid, pool, unusedHDDDisks, hybridMetaDisks, POOL_POSSIBILITY.SINGLE, false, noSpare, sparePolicy);
                            pool.setIflashPool(false);
                            pool.setFlags(1);
                            PoolCreationWizardData wizardDataAllFlash = new PoolCreationWizardData(isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY), isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
                                    isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY), isMirrorSupported());
                            wizardDataAllFlash.setPoolTypeSupported(PoolCreationWizardData.PoolType.ALL_FLASH);
                            wizardDataAllFlash.setWarningMessage(warningMessage);
                            fillWizardDataWithSupportedDiskCounts(wizardDataAllFlash, pool, allflashSSDDisks, new ArrayList<Disk>(), POOL_POSSIBILITY.SINGLE, false, noSpare, sparePolicy);
                            populateDualPoolTemplate(poolTemplates, wizardDataAllFlash, wizardDataHybrid, PoolTemplate.PoolTemplateType.ONE_HYBRID_ONE_ALLFLASH, true);
                        }
                    }
                    break;
                default:
                    break;
            }
            // Templates are set only when no exception was thrown.
            wizard.setPoolTemplates(poolTemplates);

        } catch (Exception e) {
            // No return here. The template check below still runs and decides the final status.
            logger.error("Error while collecting info for the pool creation wizard. "+e.getMessage());
            wizard.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE, "Error: "+e.getMessage()));
        }
        // A null or empty template list always ends in CREATION_NOT_POSSIBLE with this generic
        // message, replacing any status set earlier in this method.
        if (wizard.getPoolTemplates() == null
                || (wizard.getPoolTemplates() != null && wizard.getPoolTemplates().size() == 0)) {
            logger.debug("Unable to work out a best possible supported pool configuration with available disks. Please proceed to pool management for more options.");
            wizard.setPoolCreationPossibilityStatus(
                    new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
                            "Unable to work out a best possible supported pool configuration with the available disks. Please proceed to pool management for more options."));
        } else {
            wizard.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE, ""));
        }
        return wizard;
    }

    /**
     * Splits SSDs by size into a pair whose first list holds the disks of the largest size and
     * whose second holds the rest. With one distinct size, every disk goes to the second list and
     * the first stays empty. With no disks, both lists are empty. Example: sizes 400, 800, 800
     * give first = two 800 disks, second = one 400 disk.
     */
    private Pair<List<Disk>, List<Disk>> splitSSDDisks(final List<Disk> unusedssddisks) {
        final TreeSet<Long> uniqueMetaSSDDisksSize = new TreeSet<Long>();
        List<Disk> highCapacitySSDList = new ArrayList<Disk>();
        List<Disk> lowCapacitySSDList = new ArrayList<Disk>();
        Pair<List<Disk>, List<Disk>> splitUp = null;
        for (final Disk disk : unusedssddisks) {
            uniqueMetaSSDDisksSize.add(disk.getSize());
        }
        // More than two distinct sizes throws. getICWPoolWizard catches it and reports it as an
        // error status.
        if (uniqueMetaSSDDisksSize.size() > 2) {
            throw new ZebiException("Unable to create the pool with three types of SSD's");
        }
        if (uniqueMetaSSDDisksSize.size() == 1) {
            lowCapacitySSDList = unusedssddisks;
        } else if (uniqueMetaSSDDisksSize.size() != 0) {
            final Long HighestMetaSSDDiskSize = uniqueMetaSSDDisksSize.last();
            for (final Disk disk : unusedssddisks) {
                // One side is a primitive long, so this compares values, not Long object identity.
                if (disk.getSize() == HighestMetaSSDDiskSize.longValue()) {
                    highCapacitySSDList.add(disk);
                } else {
                    lowCapacitySSDList.add(disk);
                }
            }
        }
        if (null != highCapacitySSDList && null != lowCapacitySSDList) {
            splitUp = new Pair<List<Disk>, List<Disk>>(highCapacitySSDList, lowCapacitySSDList);
        }
        return splitUp;
    }

    /**
     * With shelfRedundancy set, disks are interleaved across chassis so that neighbouring disks in
     * the list come from different chassis. Otherwise they keep the order getAllDisksFromAppliance
     * returns.
     */
    private List<Disk> considerShelfRedundancy(final Appliance appliance, final boolean shelfRedundancy) {
        final List<Disk> result = getAllDisksFromAppliance(appliance);

        if (shelfRedundancy) {
            return reorderForChassis(result);
        }
        return result;
    }

    /**
     * Round-robin over chassis in the map's key order, taking one disk from each per pass.
     * Example: chassis 0 holding A, B, C and chassis 1 holding D give A, D, B, C. An empty input
     * gives an empty result after one pass.
     */
    private List<Disk> reorderForChassis(final List<Disk> disks) {
        final List<Disk> result = new ArrayList<Disk>();
        final Map<Integer, List<Disk>> mapping = DiskService.arrangeDisksByChassis(disks);

        // rearrange so that we pick one from each chassis
        boolean notDone = true;
        while (notDone) {
            notDone = false;
            for (final Integer chassisIndex : mapping.keySet()) {
                final List<Disk> chassisDisks = mapping.get(chassisIndex);
                if (chassisDisks.size() != 0) {
                    // Removes from the lists inside the map returned by arrangeDisksByChassis.
                    final Disk d = chassisDisks.remove(0);
                    result.add(d);
                    // Another pass is needed only while some chassis still has disks after its
                    // removal.
                    if (chassisDisks.size() != 0) {
                        notDone = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * True when any of the single, double or triple parity or mirror layouts reports
     * CREATION_POSSIBLE.
     */
    private boolean anyPossible(PoolCreationWizardData w) {
        PoolCreationPossibilityStatus.PoolCreationStatus possible = PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE;
        if (w.getRaidzDisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == possible) {
            return true;
        }
        if (w.getRaidz2DisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == possible) {
            return true;
        }
        if (w.getRaidz3DisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == possible) {
            return true;
        }
        if (w.getMirrorDisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == possible) {
            return true;
        }
        return false;
    }
}
