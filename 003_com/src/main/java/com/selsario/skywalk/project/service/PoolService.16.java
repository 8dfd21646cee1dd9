package com.selsario.skywalk.project.service;

import com.selsario.skywalk.api.controller.annotations.PublicWebMethod;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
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
import com.selsario.skywalk.project.dto.DisksConfig;
import com.selsario.skywalk.project.dto.DisksInfo;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolCreationPossibilityStatus;
import com.selsario.skywalk.project.dto.PoolCreationWizardData;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Spring service, exposed as a Flex remoting destination, that works out which pool layouts the
 * unused disks allow. It is a singleton by default, so the per-call fields below are shared by
 * every caller and are overwritten on each wizard request.
 */
@Service("poolService")
@RemotingDestination
public class PoolService extends BaseZFSService implements IPoolService{

	@Autowired
	DiskService diskService;

	@Autowired
	private ClusterService clusterService;

	/**
	 * A model starting with "N" turns on the check that rejects JBOD chassis models starting with
	 * both "H" and "F".
	 */
	@Value( "${appliance.model}" )
	public String applianceModel;

	/**
	 * Read through Boolean.valueOf, so any value other than "true" (in any case) makes the iflash
	 * flag false.
	 */
	@Value( "${iflash.pool.create.enabled}")
	public String iflashPoolCreateEnabled;

	/**
	 * Used only to state the minimum mirror disk count in failure messages.
	 */
	@Value( "${min.mirror.groups}")
	public int minMirrorGroups;

	/**
	 * Reached when active and exported pools together hit this number; the wizard then reports
	 * errors instead of options.
	 */
	@Value( "${max.pools.allowed}")
	public int maxPoolsAllowed;

	/**
	 * "on" (in any case) selects the path that matches hybrid and all-flash splits separately for
	 * each RAID type.
	 */
	@Value( "${pool.config.meta.raid}")
	public String raidMeta;
	
	/**
	 * Only "wizard" (in any case) runs wizardStageValidation while the wizard is being built.
	 */
	@Value( "${disk.validation.stage}")
	public String diskValidationStage;

	public static final String ALL_FLASH = "ALL_FLASH";
	public static final String HYBRID = "HYBRID";
	public static final String FLASH_HD = "FLASH_HD";
	public static final String NVMe = "NVMe";

	private enum POOL_POSSIBILITY {SINGLE,HALF,SINGLE_DUAL,SINGLE_DUAL_CUSTOM}

	/**
	 * Replaced with a fresh map at the start of every wizard call.
	 */
	private Map<String,DisksConfig> disksDistributionMapForPoolCreate = new ConcurrentHashMap<>();

	private int currentPoolsCount = 0;

	private List<Disk> arrayDisksList = new ArrayList<>();
	
	private String configKey = null;

	@PublicWebMethod
	@RemotingInclude
	@Secured("method#data#read")
	public List<PoolCreationWizardData> getNewPoolCreationWizard(int sparePolicy,boolean shelfRedundancy) {
		List<PoolCreationWizardData> wizardDataList = new ArrayList<> ();
		Appliance appliance;
		// Reset so that a previous request's distribution does not carry over into this one.
		disksDistributionMapForPoolCreate = new ConcurrentHashMap<>();
		logger.info("Get new pool creation wizard options with sparePolicy: {}, shelfRedundancy: {}",sparePolicy, shelfRedundancy);
		boolean noSpare = false;
		// A spare policy of 0 means no spares. The raw policy is still passed on together with
		// this flag.
		if(sparePolicy == 0) {
			noSpare = true;
		}

		// Runs before disk enumeration, and outside the try below, so an offline default group
		// reaches the caller as an exception rather than as a wizard status.
		if (haSupported() && isAnyDefaultResourceGroupOffline()) {
			throw new ZebiException("Unable to proceed as one or more default resource group(s) are offline.");
		}
		// Any failure while listing disks or checking compatibility becomes a RESOURCE_NOT_FOUND
		// ZebiException carrying the original message.
		try {
			appliance = diskService.getApplianceDisks(IncludeType.ALL);
			arrayDisksList = diskService.getAllDisksFromAppliance(appliance);
			diskService.checkDriveCompatibility(arrayDisksList);
		}catch(Exception ex) {
			throw new ZebiException("Error enumerating disks. "+ex.getMessage(),ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
		}

	    configKey = getConfigKey();
	    logger.info("applianceModel: {}", applianceModel);
	    logger.info("configKey: {}", configKey);

	    updateGlobalVars();
logger.info("disk validation stage: {}", diskValidationStage);
		// Created before the try so the catch block can still write error statuses into it.
		PoolCreationWizardData wizardData = new PoolCreationWizardData(
			isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY),
			isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
			isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY),isMirrorSupported());
		// This exception is thrown outside the try, so it reaches the caller directly.
		if(applianceModel.startsWith("N")) {
			boolean isJBODHybrid = false,isJBODAllflash = false;
			for(JBOD jbod: appliance.getJbodList()) {
				if(jbod.getChassisModel().startsWith("H")) {
					isJBODHybrid = true;
				} else if (jbod.getChassisModel().startsWith("F")) {
					isJBODAllflash = true;
				}
			}
			if(isJBODHybrid && isJBODAllflash) {
				throw new ZebiException("Unable to proceed as Pool creation does not support with both Hybrid and All Flash JBOD connected together with NVMe head");
			}
		}
		List<Appliance> unusedApplianceList = new ArrayList<>();
		List<Disk> unusedHDDDisks = new ArrayList<>();
		List<Disk> unusedSSDDisks = new ArrayList<>();
		List<Disk> unusedNVMeSSDDisks = new ArrayList<>();
		List<Disk> higherCapacityNVMeSSDDisks = new ArrayList<>();
		List<Disk> lowerCapacityNVMeSSDDisks = new ArrayList<>();
		List<Disk> unusedGenericSSDDisks = new ArrayList<>();
		List<Disk> unusedMetaSSDDisks = new ArrayList<>();

		PoolCreationWizardData.PoolType poolTypeSupported = null;
		try {

			UnusedDiskInfo unusedDiskInfo = diskService.getUnusedDiskInfo(true);
			String WarningMessage = unusedDiskInfo.getUnusedHDD().getWarning().toString();

			unusedApplianceList.add(unusedDiskInfo.getUnusedHDD());
			unusedApplianceList.add(unusedDiskInfo.getUnusedMetaSSD());
			unusedApplianceList.add(unusedDiskInfo.getUnusedGenericSSD());
			unusedApplianceList.add(unusedDiskInfo.getUnusedNVMeSSD());

			// Shelf redundancy filtering applies to HDD, data SSD and NVMe. Meta and generic SSD
			// lists are later derived from the filtered data SSDs.
			unusedHDDDisks = considerShelfRedundancy(unusedDiskInfo.getUnusedHDD(),shelfRedundancy);
			unusedSSDDisks =  considerShelfRedundancy(unusedDiskInfo.getUnusedDataSSD(),shelfRedundancy);
			unusedNVMeSSDDisks =  considerShelfRedundancy(unusedDiskInfo.getUnusedNVMeSSD(),shelfRedundancy);

			// split up NVMe disks into higher and lower capacity disks
			List<Disk> tempDiskList1 = new ArrayList<>();
			List<Disk> tempDiskList2 = new ArrayList<>();
			Map<BigInteger, List<Disk>> tempDiskMap = new LinkedHashMap<>();
			// The first disk's size becomes the first key. Disks of that size go to list 1, and
			// every other size goes to list 2. Example: sizes 8, 8, 4, 2 give list 1 = [8, 8] and
			// list 2 = [4, 2], with map keys 8, 4, 2 where 4 and 2 both point at list 2.
			for(Disk disk : unusedNVMeSSDDisks) {
				if(!tempDiskList1.isEmpty()) {
					if(!tempDiskMap.keySet().iterator().next().equals(BigInteger.valueOf(disk.getSize()))) {
						if(!Objects.equals(tempDiskMap.keySet().iterator().next(), BigInteger.valueOf(disk.getSize())))
						{
							tempDiskList2.add(disk);
							tempDiskMap.put(BigInteger.valueOf(disk.getSize()), tempDiskList2);
						}
					}
					else {
						tempDiskList1.add(disk);
						tempDiskMap.put(BigInteger.valueOf(disk.getSize()), tempDiskList1);
					}
				}
				else {
					tempDiskList1.add(disk);
					tempDiskMap.put(BigInteger.valueOf(disk.getSize()), tempDiskList1);
				}
			}
			// With a single size, mixedDriveArray stays unset and both capacity lists stay empty.
			if (tempDiskMap.size() > 1){
				wizardData.setMixedDriveArray(true);
				List<BigInteger> keyList = tempDiskMap.keySet().stream().collect(Collectors.toList());
				// Compares the first size seen with the second distinct size seen. In the 8, 8, 4
				// example, 8 > 4, so list 1 is the higher-capacity group.
				if(keyList.get(0).compareTo(keyList.get(1)) == 1) {
					higherCapacityNVMeSSDDisks = tempDiskList1;
					lowerCapacityNVMeSSDDisks = tempDiskList2;
				}
				else {
					higherCapacityNVMeSSDDisks = tempDiskList2;
					lowerCapacityNVMeSSDDisks = tempDiskList1;
				}
			}



			if(diskValidationStage.equalsIgnoreCase("wizard")) {
				wizardStageValidation(unusedHDDDisks,unusedSSDDisks,unusedNVMeSSDDisks);
			}
			// If splitSSDDisks returns null, the meta and generic SSD lists stay empty.
			Pair<List<Disk>, List<Disk>> SSDDiskSplitUp = splitSSDDisks(unusedSSDDisks);
			if (SSDDiskSplitUp != null){
				unusedMetaSSDDisks = SSDDiskSplitUp.getSecond();
				unusedGenericSSDDisks = SSDDiskSplitUp.getFirst();
			}

			// This one Pool is mutated (flags, iflash, simple type) before each fill call below,
			// so each setter must come before the fill it is meant for.
			Pool pool = new Pool();

			poolTypeSupported = findPoolTypeSupported(unusedApplianceList,
				unusedHDDDisks,unusedMetaSSDDisks,unusedGenericSSDDisks,
				unusedNVMeSSDDisks,pool);

			wizardData.setPoolTypeSupported(poolTypeSupported);

			// Processing continues after this. NONE has no case in the switch, so wizardData ends
			// up returned alone with these statuses.
			if(poolTypeSupported == PoolCreationWizardData.PoolType.NONE) {
				if(isMirrorSupported()) {
					wizardData.getMirrorDisksInfo().setPoolCreationPossibilityStatus(
						new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
							"Unable to create supported pool type. Possibly due to unavailability of disks to create any pool. "+WarningMessage));
				}
				if(isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY)) {
					wizardData.getRaidzDisksInfo().setPoolCreationPossibilityStatus(
						new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
							"Unable to create supported pool type. Possibly due to unavailability of disks to create any pool. "+WarningMessage));				}
				if(isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY)) {
					wizardData.getRaidz2DisksInfo().setPoolCreationPossibilityStatus(
						new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
							"Unable to create supported pool type. Possibly due to unavailability of disks to create any pool. "+WarningMessage));				}
				if(isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY)) {
					wizardData.getRaidz3DisksInfo().setPoolCreationPossibilityStatus(
						new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
							"Unable to create supported pool type. Possibly due to unavailability of disks to create any pool. "+WarningMessage));				}
				logger.debug("Unable to create supported pool type. Possibly due to unavailability of disks to create any pool. "
					+WarningMessage);
			}

			// check whether further pool creation is allowed or not
			List<Pool> exportedPools = getLightImportablePoolList(false,false);
			// Counts pools by resource plus exported importable pools. The exception below is
			// thrown inside the try, so the catch turns it into "Error:" statuses rather than
			// letting it propagate.
			currentPoolsCount = clusterService.getPoolListByResource().size() + exportedPools.size();

			if (currentPoolsCount >= maxPoolsAllowed) {
				throw new ZebiException("There is/are "+currentPoolsCount+" active or exported pool(s) present on the array. Additional pool creation is not allowed from this storage section. ");
			}

			boolean lastPool = isLastPool(currentPoolsCount);
			wizardData.setLastPool(lastPool);
			wizardData.setWarningMessage(WarningMessage);
			switch (poolTypeSupported) {
				case HYBRID:
					pool.setIflashPool(Boolean.valueOf(iflashPoolCreateEnabled));
					Pair<List<Disk>, List<Disk>> diskSplitUp = null;
					// First successful split wins, tried in this order: triple-parity, two-way
					// mirror, double-parity, single-parity. Mirror is tried before double-parity.
					if (!raidMeta.equalsIgnoreCase("on")) {
					if(isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY)) {
						diskSplitUp = getHybridAllFlashDiskSplitUp(pool,Pool.SimplePoolType.TRIPLE_PARITY,
							unusedHDDDisks,unusedSSDDisks,lastPool);
					}

				  if (diskSplitUp == null && isMirrorSupported()) {
								logger.info("Unable to split disks for hybrid and all flash dual Triple-parity pools, trying dual 2 way Mirror pools." );
								diskSplitUp = getHybridAllFlashDiskSplitUp(pool,Pool.SimplePoolType.TWO_WAY_MIRROR,
									unusedHDDDisks,unusedSSDDisks,lastPool);
						}

				if (diskSplitUp == null && isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY)) {
                                                        logger.info("Unable to split disks for hybrid and all flash dual 2 way Mirror pools, trying dual Double-parity pools." );
                                                        diskSplitUp = getHybridAllFlashDiskSplitUp(pool,Pool.SimplePoolType.DOUBLE_PARITY,
                                                        unusedHDDDisks,unusedSSDDisks,lastPool);
                                               }


					 if (diskSplitUp == null && isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY)) {
                                                        logger.info("Unable to split disks for hybrid and all flash dual Double-parity pools, trying dual Single-parity pools." );
							diskSplitUp = getHybridAllFlashDiskSplitUp(pool,Pool.SimplePoolType.SINGLE_PARITY,
                                                        unusedHDDDisks,unusedSSDDisks,lastPool);
                                               }

				 if (diskSplitUp != null) {
						List<Disk> allflashDisks = diskSplitUp.getSecond();
						// The first element holds the hybrid meta disks and the second holds the
						// all-flash disks.
						List<Disk> hybridMetaDisks = diskSplitUp.getFirst();
						if(hybridMetaDisks.size() > 0){
                                                logger.debug("Supported pool type is both Hybrid and All Flash.");
                                                 // Flags 0 is set for the hybrid fill. Flags 1 and
                                                 // iflash false are set afterwards for the all-flash
                                                 // fill, so this order matters on the shared pool.
                                                 pool.setFlags(0);
                                                 // Hybrid options go into a separate entry.
                                                 // wizardData carries the all-flash options and is
                                                 // only added by the final step.
                                                 PoolCreationWizardData wizardDataHybrid = new PoolCreationWizardData(
                                                 isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY),
                                                 isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
                                                 isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY),isMirrorSupported());
                                                 wizardDataHybrid.setPoolTypeSupported(PoolCreationWizardData.PoolType.HYBRID);
                                                 wizardDataHybrid.setLastPool(lastPool);
                                                 wizardDataHybrid.setWarningMessage(WarningMessage);
                                                 fillWizardDataWithSupportedDiskCounts(wizardDataHybrid,pool,
                                                 unusedHDDDisks,hybridMetaDisks,POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM,true,noSpare,sparePolicy);
                                                 wizardDataList.add(wizardDataHybrid);
						}
						if(allflashDisks.size() > 0){
							pool.setIflashPool(false);
							pool.setFlags(1);
							// If there are no all-flash disks, wizardData keeps its original type
							// and gets no counts from this branch.
							wizardData.setPoolTypeSupported(PoolCreationWizardData.PoolType.ALL_FLASH);
							fillWizardDataWithSupportedDiskCounts(wizardData,pool,
								allflashDisks,new ArrayList<>(),POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM,false,noSpare,sparePolicy);
						}
					}
				 else {
						//no split possible
						logger.info("Could not split disks for hybrid and All Flash pools. Trying Hybrid alone.");
						logger.debug("Supported pool type is Hybrid.");
	 					fillWizardDataWithSupportedDiskCounts(wizardData,pool,
	 					unusedHDDDisks,unusedMetaSSDDisks,POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM,true,noSpare,sparePolicy);
					}
					} else {
					 // Each supported RAID type gets its own split, and the pool's simple type is
					 // set before each one. Results go into wizardData (hybrid) and
					 // wizardDataAllFlash.
					 pool.setIflashPool(Boolean.valueOf(iflashPoolCreateEnabled));
                                         PoolCreationWizardData wizardDataAllFlash = new PoolCreationWizardData(
                                         isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY),
                                         isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
                                         isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY),isMirrorSupported());
                                         wizardDataAllFlash.setPoolTypeSupported(PoolCreationWizardData.PoolType.ALL_FLASH);
                                         wizardDataAllFlash.setLastPool(lastPool);
                                         wizardDataAllFlash.setWarningMessage(WarningMessage);
					 wizardData.setPoolTypeSupported(PoolCreationWizardData.PoolType.HYBRID);

					if(isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY)) {
					 	Pair<List<Disk>, List<Disk>> diskSplitUp3 = null;
					 	pool.setSimplePoolType(Pool.SimplePoolType.TRIPLE_PARITY);
					 	diskSplitUp3 = getHybridAllFlashDiskSplitUp(pool,Pool.SimplePoolType.TRIPLE_PARITY,
							unusedHDDDisks,unusedSSDDisks,lastPool);
						 fillWizardDataForMatchFlag(diskSplitUp3,pool,unusedHDDDisks,unusedMetaSSDDisks,
							 wizardData,wizardDataAllFlash,Pool.SimplePoolType.TRIPLE_PARITY,noSpare,sparePolicy);
 					}

					if(isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY)) {
					 	Pair<List<Disk>, List<Disk>> diskSplitUp2 = null;
					 	pool.setSimplePoolType(Pool.SimplePoolType.DOUBLE_PARITY);
					 	diskSplitUp2 = getHybridAllFlashDiskSplitUp(pool,Pool.SimplePoolType.DOUBLE_PARITY,
							unusedHDDDisks,unusedSSDDisks,lastPool);
						 fillWizardDataForMatchFlag(diskSplitUp2,pool,unusedHDDDisks,unusedMetaSSDDisks,
							 wizardData,wizardDataAllFlash,Pool.SimplePoolType.DOUBLE_PARITY,noSpare,sparePolicy);
 					}
					 if(isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY)) {
					 	Pair<List<Disk>, List<Disk>> diskSplitUp1 = null;
					 	pool.setSimplePoolType(Pool.SimplePoolType.SINGLE_PARITY);
					 	diskSplitUp1 = getHybridAllFlashDiskSplitUp(pool,Pool.SimplePoolType.SINGLE_PARITY,
							unusedHDDDisks,unusedSSDDisks,lastPool);
						 fillWizardDataForMatchFlag(diskSplitUp1,pool,unusedHDDDisks,unusedMetaSSDDisks,
							 wizardData,wizardDataAllFlash,Pool.SimplePoolType.SINGLE_PARITY,noSpare,sparePolicy);
 					}
					 if(isMirrorSupported()) {
						Pair<List<Disk>, List<Disk>> diskSplitUpmirr = null;
					 	pool.setSimplePoolType(Pool.SimplePoolType.TWO_WAY_MIRROR);
					 	diskSplitUpmirr = getHybridAllFlashDiskSplitUp(pool,Pool.SimplePoolType.TWO_WAY_MIRROR,
							unusedHDDDisks,unusedSSDDisks,lastPool);
						 fillWizardDataForMatchFlag(diskSplitUpmirr,pool,unusedHDDDisks,unusedMetaSSDDisks,
							 wizardData,wizardDataAllFlash,Pool.SimplePoolType.TWO_WAY_MIRROR,noSpare,sparePolicy);
					 }
					 // report the minimum disk requirement for all flash pool types that got no status
					PoolConfigProcessor processor = new Mirror2Processor(pool);
					RaidProcessor raidzProcessor = new RaidzProcessor(pool, PoolService.this);
					RaidProcessor raidz2Processor = new Raidz2Processor(pool, PoolService.this);
					RaidProcessor raidz3Processor = new Raidz3Processor(pool, PoolService.this);
					DisksInfo mirrorDisksInfo = wizardDataAllFlash.getMirrorDisksInfo();
				 	DisksInfo raidzDisksInfo = wizardDataAllFlash.getRaidzDisksInfo();
					DisksInfo raidz2DisksInfo = wizardDataAllFlash.getRaidz2DisksInfo();
					DisksInfo raidz3DisksInfo = wizardDataAllFlash.getRaidz3DisksInfo();
					if(mirrorDisksInfo.getPoolCreationPossibilityStatus() == null) {
						appendWizardFailureMessage(mirrorDisksInfo,
							"Available disk(s) is/are not sufficient to create two way"+
								" mirror pool. Require minimum "+
								(Mirror2Processor.GROUP_WIDTH*minMirrorGroups+
								processor.getSpareCount()) + " Disks");
					}
				 	if(raidzDisksInfo.getPoolCreationPossibilityStatus() == null) {
						// The RAID minimums depend on pool.getFlags() as it stands after the
						// matching calls above.
						appendWizardFailureMessage(raidzDisksInfo,"Available disk(s) is/are not sufficient to create single-parity pool. Require minimum "+(getMinRequiredDataDisksToCreateSingleParityPool(pool.getFlags()) + raidzProcessor.getSpareCount())+" Disks");
				 	}
				 	if(raidz2DisksInfo.getPoolCreationPossibilityStatus() == null) {
						appendWizardFailureMessage(raidz2DisksInfo,"Available disk(s) is/are not sufficient to create double-parity pool. Require minimum "+(getMinRequiredDataDisksToCreateDoubleParityPool(pool.getFlags()) + raidz2Processor.getSpareCount())+" Disks");
				 	}
				 	if(raidz3DisksInfo.getPoolCreationPossibilityStatus() == null) {
						appendWizardFailureMessage(raidz3DisksInfo,"Available disk(s) is/are not sufficient to create triple-parity pool. Require minimum "+(getMinRequiredDataDisksToCreateTripleParityPool(pool.getFlags()) + raidz3Processor.getSpareCount())+" Disks");
				 	}

				 	// The all-flash entry is added only when at least one of its types is
				 	// CREATION_POSSIBLE. The hybrid wizardData is added by the final step, so it
				 	// comes after this entry.
				 	if(wizardDataAllFlash.getRaidzDisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE ||
						 wizardDataAllFlash.getRaidz2DisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE  ||
						 wizardDataAllFlash.getRaidz3DisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE ||
						 wizardDataAllFlash.getMirrorDisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
						 wizardDataList.add(wizardDataAllFlash);
				 	}
					// report the minimum disk requirement for hybrid pool types that got no status
					DisksInfo mirrorDisksInfoHybrid = wizardData.getMirrorDisksInfo();
				 	DisksInfo raidzDisksInfoHybrid = wizardData.getRaidzDisksInfo();
					DisksInfo raidz2DisksInfoHybrid = wizardData.getRaidz2DisksInfo();
					DisksInfo raidz3DisksInfoHybrid = wizardData.getRaidz3DisksInfo();
					if(mirrorDisksInfoHybrid.getPoolCreationPossibilityStatus() == null) {
						appendWizardFailureMessage(mirrorDisksInfoHybrid,
							"Available disk(s) is/are not sufficient to create two way"+
								" mirror pool. Require minimum "+
								(Mirror2Processor.GROUP_WIDTH*minMirrorGroups+
								processor.getSpareCount()) + " Disks");
					}
				 	if(raidzDisksInfoHybrid.getPoolCreationPossibilityStatus() == null) {
						appendWizardFailureMessage(raidzDisksInfoHybrid,"Available disk(s) is/are not sufficient to create single-parity pool. Require minimum "+(getMinRequiredDataDisksToCreateSingleParityPool(pool.getFlags()) + raidzProcessor.getSpareCount())+" Disks");
				 	}
				 	if(raidz2DisksInfoHybrid.getPoolCreationPossibilityStatus() == null) {
						appendWizardFailureMessage(raidz2DisksInfoHybrid,"Available disk(s) is/are not sufficient to create double-parity pool. Require minimum "+(getMinRequiredDataDisksToCreateDoubleParityPool(pool.getFlags()) + raidz2Processor.getSpareCount())+" Disks");
				 	}
				 	if(raidz3DisksInfoHybrid.getPoolCreationPossibilityStatus() == null) {
						appendWizardFailureMessage(raidz3DisksInfoHybrid,"Available disk(s) is/are not sufficient to create triple-parity pool. Require minimum "+(getMinRequiredDataDisksToCreateTripleParityPool(pool.getFlags()) + raidz3Processor.getSpareCount())+" Disks");
				 	}
				}
				break;
				case ALL_FLASH:
					logger.debug("Supported pool type is All Flash.");
					// Generic SSDs are preferred. Meta SSDs are used only when there are no
					// generic SSDs.
					if(!unusedGenericSSDDisks.isEmpty()) {
						fillWizardDataWithSupportedDiskCounts(wizardData,pool,unusedGenericSSDDisks,new ArrayList<>(),
							POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM,true,noSpare,sparePolicy);
					}else {
						fillWizardDataWithSupportedDiskCounts(wizardData,pool,unusedMetaSSDDisks,new ArrayList<>(),
							POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM,true,noSpare,sparePolicy);
					}
				break;
				case FLASH_HD:
					logger.debug("Supported pool type is Flash HD.");
					pool.setIflashPool(Boolean.valueOf(iflashPoolCreateEnabled));
					fillWizardDataWithSupportedDiskCounts(wizardData,pool,unusedGenericSSDDisks,unusedMetaSSDDisks,
						POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM,true,noSpare,sparePolicy);
				break;
				case NVMe:
					logger.debug("Supported pool type is NVMe.");
					// With no NVMe disks, wizardData keeps whatever statuses it already has.
					if(!unusedNVMeSSDDisks.isEmpty()) {
						fillWizardDataWithSupportedDiskCounts(wizardData,pool,unusedNVMeSSDDisks,new ArrayList<>(),
							POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM,true,noSpare,sparePolicy);
					}
				break;
				case NVMe_SAS:
					List<Pool> poolList = getLightPoolListHA(false);
					// True when there are no pools or the first pool is not all-NVMe. Only the
					// first pool is checked.
					if(!(poolList.size()>0 && poolList.get(0).isAllNVMe())) {
						if(!wizardData.isMixedDriveArray()) {
							addHalfMetaPools(wizardDataList,unusedHDDDisks, unusedNVMeSSDDisks,noSpare,sparePolicy);
						}
						// NVMe  & Hybrid
					 if(!unusedHDDDisks.isEmpty() && !unusedNVMeSSDDisks.isEmpty() && wizardDataList.isEmpty() && poolList.isEmpty() && unusedNVMeSSDDisks.size() > 12) {
						nvmePoolConfig(pool,wizardData,wizardDataList,unusedNVMeSSDDisks,higherCapacityNVMeSSDDisks,noSpare,sparePolicy);
					 }
					 if(unusedHDDDisks.isEmpty() && !unusedNVMeSSDDisks.isEmpty()) {
						nvmePoolConfig(pool,wizardData,wizardDataList,unusedNVMeSSDDisks,higherCapacityNVMeSSDDisks,noSpare,sparePolicy);
					 }
					}
					if(!unusedHDDDisks.isEmpty() && !unusedNVMeSSDDisks.isEmpty()) {
						logger.debug("Supported pool type is NVMe + Hybrid");
						pool.setFlags(0);
						pool.setIflashPool(Boolean.valueOf(iflashPoolCreateEnabled));
						PoolCreationWizardData wizardDataHybrid = new PoolCreationWizardData(
							isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY),
							isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
							isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY),isMirrorSupported());
						wizardDataHybrid.setPoolTypeSupported(PoolCreationWizardData.PoolType.HYBRID);
						// On a mixed-size array, hybrid pools get the lower-capacity NVMe disks.
						// The higher-capacity ones went to nvmePoolConfig above.
						if(wizardData.isMixedDriveArray()){
							wizardDataHybrid.setMixedDriveArray(true);
							fillWizardDataWithSupportedDiskCounts(wizardDataHybrid,pool,
									unusedHDDDisks,lowerCapacityNVMeSSDDisks,POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM,true,noSpare,sparePolicy);
						}
						else{
							fillWizardDataWithSupportedDiskCounts(wizardDataHybrid,pool,
								unusedHDDDisks,unusedNVMeSSDDisks,POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM,true,noSpare,sparePolicy);
						}
						if(wizardDataHybrid.getRaidzDisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE||
								wizardDataHybrid.getRaidz2DisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE ||
								wizardDataHybrid.getRaidz3DisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE ||
								wizardDataHybrid.getMirrorDisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
							wizardDataList.add(wizardDataHybrid);
						}
					} else {
						logger.debug("Supported pool type is NVMe + All Flash");
						// All-flash here uses the full filtered data SSD list, not the
						// generic/meta split.
						pool.setIflashPool(false);
						pool.setFlags(1);
						PoolCreationWizardData wizardDataAllFlash = new PoolCreationWizardData(
							isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY),
							isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
							isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY),isMirrorSupported());
						wizardDataAllFlash.setPoolTypeSupported(PoolCreationWizardData.PoolType.ALL_FLASH);
						fillWizardDataWithSupportedDiskCounts(wizardDataAllFlash,pool,
							unusedSSDDisks,new ArrayList<>(),POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM,true,noSpare,sparePolicy);
						if(wizardDataAllFlash.getRaidzDisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE||
							wizardDataAllFlash.getRaidz2DisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE ||
								wizardDataAllFlash.getRaidz3DisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE ||
									wizardDataAllFlash.getMirrorDisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
								wizardDataList.add(wizardDataAllFlash);
							}
					}
					// Returns early, so the final step that adds wizardData is skipped. The list
					// can come back empty.
					return wizardDataList;
			}
		} catch (Exception e) {
			logger.error("Error while collecting info for pool creation wizard. ", e);
			if(isMirrorSupported()) {
				wizardData.getMirrorDisksInfo().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(
					PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
					"Error: "+ e.getMessage()));
			}
			if(isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY)) {
				wizardData.getRaidzDisksInfo().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(
					PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
					"Error: "+ e.getMessage()));
			}
			if(isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY)) {
				wizardData.getRaidz2DisksInfo().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(
					PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
					"Error: "+ e.getMessage()));
			}
			if(isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY)) {
				wizardData.getRaidz3DisksInfo().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(
					PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
					"Error: "+ e.getMessage()));
			}
		}
		// If nothing else was collected, wizardData is returned even when no layout is possible.
		// Otherwise it is appended only when at least one of its types is possible.
		if(wizardDataList.size() == 0) {
			wizardDataList.add(wizardData);
		}else {
			if(wizardData.getRaidzDisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE||
				wizardData.getRaidz2DisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE ||
				wizardData.getRaidz3DisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE ||
				wizardData.getMirrorDisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
				wizardDataList.add(wizardData);
			}
		}
		return wizardDataList;
	}




}
