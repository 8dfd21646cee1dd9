package com.selsario.skywalk.project.service;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.project.dto.DisksDistribution;
import com.selsario.skywalk.project.dto.DisksInfo;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolCreationPossibilityStatus;
import com.selsario.skywalk.project.dto.PoolCreationWizardData;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.stereotype.Service;

/**
 * Evaluates which disk distributions allow a new pool and records the outcome in the wizard's
 * disks info.
 */
@Service("poolService")
@RemotingDestination
public class PoolService extends BaseZFSService implements IPoolService {

	@Value("${min.mirror.groups}")
	public int minMirrorGroups;

	@Value("${max.pools.allowed}")
	public int maxPoolsAllowed;

	@Value("${custom.pool.configurations.enabled}")
	public String customPoolConfigurationsEnabled;

	@Value("${min.iflash.ssd.count}")
	public int minIflashssdCount;

	@Value("${min.raid.groups.double.hybrid}")
	public int minRaidGroupsDoubleHybrid;

	private int currentPoolsCount = 0;

	/**
	 * SINGLE evaluates all disks and HALF evaluates one half. SINGLE_DUAL evaluates all disks, the
	 * half and the other half. SINGLE_DUAL_CUSTOM evaluates all disks, the half and custom sizes,
	 * but not the other half.
	 */
	private enum POOL_POSSIBILITY {
		SINGLE, HALF, SINGLE_DUAL, SINGLE_DUAL_CUSTOM
	}

	/**
	 * This method decides if a particular pool can be created on selected disks
	 * of user.
	 *
	 * @param wizardData wizard data whose disks info gets filled
	 * @param poolType type of the pool to check
	 * @param pool pool being configured
	 * @param dataDisks available data disks
	 * @param metaDisks available meta disks
	 * @param poolPossibility which distributions to evaluate
	 * @param warningsRequired whether warnings are added to the status message
	 * @param noSpare whether the pool is created without spares
	 * @param sparePolicy spare policy to apply
	 * @return true if at least one distribution allows pool creation
	 */
	private boolean fillDisksInfo(PoolCreationWizardData wizardData, Pool.SimplePoolType poolType, Pool pool, List<Disk> dataDisks, List<Disk> metaDisks,
			POOL_POSSIBILITY poolPossibility, boolean warningsRequired, boolean noSpare, int sparePolicy) {
		boolean statusFlag = false;
		boolean statusOtherHalfFlag = false;
		boolean disksNotAvailable = false;
		boolean defaultSparePolicy = false;
		PoolCreationWizardData.PoolType poolSupported = wizardData.getPoolTypeSupported();
		Pool.SimplePoolType twoWayMirror = Pool.SimplePoolType.TWO_WAY_MIRROR;
		Pool.SimplePoolType tripleParity = Pool.SimplePoolType.TRIPLE_PARITY;
		Pool.SimplePoolType doubleParity = Pool.SimplePoolType.DOUBLE_PARITY;
		Pool.SimplePoolType singleParity = Pool.SimplePoolType.SINGLE_PARITY;
		PoolCreationWizardData.PoolType allFlashType = PoolCreationWizardData.PoolType.ALL_FLASH;
		PoolCreationWizardData.PoolType nvmeType = PoolCreationWizardData.PoolType.NVMe;
		String poolTypeName = "unknown";
		DisksInfo disksInfo = null;
		// Any pool type other than mirror, triple or double parity uses the single-parity disks
		// info.
		if (poolType == twoWayMirror) {
			disksInfo = wizardData.getMirrorDisksInfo();
		} else if (poolType == tripleParity) {
			disksInfo = wizardData.getRaidz3DisksInfo();
		} else if (poolType == doubleParity) {
			disksInfo = wizardData.getRaidz2DisksInfo();
		} else {
			disksInfo = wizardData.getRaidzDisksInfo();
		}
		PoolConfigProcessor processor = null;
		int minDataAndSpare = 0;
		int minDataDisks = 0;
		int requiredMinSpares = 0;
		int requiredDataDisks = 0;
		int requiredSpares = 0;
		int dataDisksSize = dataDisks.size();
		int metaDisksSize = metaDisks.size();
		// A TreeSet keeps only one of any distributions that compare equal under
		// DisksDistribution's ordering.
		Set<DisksDistribution> customDisksDistribution = new TreeSet<DisksDistribution>();
		DisksDistribution diskDistributionForAll = new DisksDistribution();
		DisksDistribution diskDistributionForHalf = new DisksDistribution();
		DisksDistribution diskDistributionForOtherHalf = new DisksDistribution();

		// Stops before any distribution is evaluated, so disksInfo only gets the failure message.
		if (currentPoolsCount >= maxPoolsAllowed) {
			appendWizardFailureMessage(disksInfo,
					"Current pools count : " + currentPoolsCount + ". Maximum " + maxPoolsAllowed + " pools are allowed on an array.");
			logger.debug("Current pools count : " + currentPoolsCount + ". Maximum " + maxPoolsAllowed + " pools are allowed on an array.");
			return false;
		}
		// Hybrid pools need at least minIflashssdCount meta SSDs. ALL_FLASH and NVMe pools skip
		// this check.
		if (poolSupported != allFlashType && poolSupported != nvmeType && metaDisksSize < minIflashssdCount) {
			appendWizardFailureMessage(disksInfo,
					"Available SSD disks are not sufficient to create pool - Require minimum " + minIflashssdCount + " SSDs for iFlash.");
			logger.debug("Available SSD disks are not sufficient to create pool - Require minimum " + minIflashssdCount + " SSDs for iFlash.");
			return false;
		}
		// The layout returned by forParity is spares, minimum spares, required data disks, minimum
		// data disks.
		int[] res = new int[4];
		if (poolType == doubleParity) {
			poolTypeName = "double-parity";
			processor = new Raidz2Processor(pool, this);
			pool.setSimplePoolType(doubleParity);
			res = forParity(2, poolTypeName, pool, processor, disksInfo, dataDisks, sparePolicy);
			requiredSpares = res[0];
			requiredMinSpares = res[1];
			requiredDataDisks = res[2];
			minDataDisks = res[3];
		} else if (poolType == tripleParity) {
			poolTypeName = "Triple-parity";
			processor = new Raidz3Processor(pool, this);
			pool.setSimplePoolType(tripleParity);
			res = forParity(3, poolTypeName, pool, processor, disksInfo, dataDisks, sparePolicy);
			requiredSpares = res[0];
			requiredMinSpares = res[1];
			requiredDataDisks = res[2];
			minDataDisks = res[3];
		} else if (poolType == twoWayMirror) {
			poolTypeName = "2-way mirror";
			minDataDisks = Mirror2Processor.GROUP_WIDTH * minMirrorGroups;
			processor = new Mirror2Processor(pool);
			pool.setSimplePoolType(twoWayMirror);
			int[] r = new int[3];
			// Policies 0 to 4 go through considerSparePolicy. The data count is then made even so
			// the disks pair up into two-way mirrors.
			switch (sparePolicy) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				r = considerSparePolicy(dataDisks, sparePolicy);
				requiredSpares = r[0];
				requiredMinSpares = r[1];
				requiredDataDisks = toEven(r[2]);
				break;
			default:
				requiredMinSpares = 1;
				// With an even count two spares are reserved, with an odd count one, so the data
				// count is always even. For example, 12 disks give 2 spares and 10 data, and 11
				// disks give 1 spare and 10 data.
				requiredSpares = (dataDisksSize % 2) == 0 ? 2 : 1;
				requiredDataDisks = dataDisksSize - requiredSpares;
				break;
			}
		} else if (poolType == singleParity) {
			poolTypeName = "Single-parity";
			processor = new RaidzProcessor(pool, this);
			pool.setSimplePoolType(singleParity);
			res = forParity(1, poolTypeName, pool, processor, disksInfo, dataDisks, sparePolicy);
			requiredSpares = res[0];
			requiredMinSpares = res[1];
			requiredDataDisks = res[2];
			minDataDisks = res[3];
		}

		// Without spares the minimum drops the spare part and no spares are reserved.
		// requiredDataDisks is left as computed.
		if (noSpare) {
			minDataAndSpare = minDataDisks;
			requiredSpares = 0;
		} else {
			minDataAndSpare = minDataDisks + requiredMinSpares;
		}

		if (dataDisksSize < minDataAndSpare) {
			appendWizardFailureMessage(disksInfo, "Available " + dataDisksSize + " data disk(s) is/are not sufficient to create " + poolTypeName
					+ " pool - Require minimum " + minDataAndSpare + " disks for data and spare");
			logger.debug("Available " + dataDisksSize + " data disk(s) is/are not sufficient to create " + poolTypeName
					+ " pool - Require minimum " + minDataAndSpare + " disks for data and spare");
			return false;
		}
		POOL_POSSIBILITY single = POOL_POSSIBILITY.SINGLE;
		POOL_POSSIBILITY half = POOL_POSSIBILITY.HALF;
		POOL_POSSIBILITY singleDual = POOL_POSSIBILITY.SINGLE_DUAL;
		POOL_POSSIBILITY singleDualCustom = POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM;
		PoolCreationPossibilityStatus.PoolCreationStatus creationPossible = PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE;
		PoolCreationPossibilityStatus.PoolCreationStatus creationNotPossible = PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE;
		// The all-disks distribution is stored in disksInfo whether or not creation is possible.
		if (poolPossibility == single || poolPossibility == singleDual || poolPossibility == singleDualCustom) {
			populateDisksInfo(diskDistributionForAll, poolSupported, pool, processor, dataDisks, metaDisks, requiredSpares, requiredDataDisks,
					true, sparePolicy);
			if (diskDistributionForAll.getPoolCreationPossibilityStatus().getPoolCreationStatus() == creationPossible) {
				logger.debug("Pool creation is possible using all disks.");
				statusFlag = true;
			} else {
				logger.info("Pool creation is not possible using all disks.");
			}
			disksInfo.setDisksDistributionForAllDisks(diskDistributionForAll);
		}
		if (poolPossibility == singleDual || poolPossibility == singleDualCustom || poolPossibility == half) {
			// Splitting needs room for two new pools. With a maximum of 2 and one pool present, 2
			// < 2 fails and the half option is refused.
			if ((currentPoolsCount + 1) < maxPoolsAllowed) {
				List<Disk> halfDataDisks = null;
				int requiredSparesForHalf = 1;
				int requiredDataDisksForHalf = 0;
				List<Disk> otherHalfDataDisks = null;
				int requiredSparesForOtherHalf = 1;
				int requiredDataDisksForOtherHalf = 0;
				List<List<Disk>> dataDisksSplit = null;
				List<List<Disk>> metaDisksSplit = null;
				if (poolType == doubleParity) {
					try {
						// The parity processors return two lists. Index 1 is used as the half and
						// index 0 as the other half, and the mirror split below follows the same
						// convention.
						dataDisksSplit = processor.splitDisks(dataDisks, pool.getFlags(), defaultSparePolicy);
						halfDataDisks = dataDisksSplit.get(1);
						otherHalfDataDisks = dataDisksSplit.get(0);
					} catch (Exception e) {
						if (e.getMessage().indexOf("cannot be created") != -1) {
							// Minimum for two double-parity pools: the minimum data group width,
							// times two pools, times the minimum group count, plus the processor's
							// spare count.
							int n = ((Raidz2Processor) processor).MINIMUM_DATA_GROUP_WIDTH * 2 * minRaidGroupsDoubleHybrid
									+ processor.getSpareCount();
							diskDistributionForHalf
									.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(creationNotPossible,
											"Failed to create Double-parity pool with " + dataDisksSize + " disks . Minimum disks required are " + n));
							logger.debug("Failed to split " + dataDisksSize + " disks for double-parity pool - Minimum disks required are 26.");
						} else {
							diskDistributionForHalf.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(creationNotPossible,
									"Failed to create Double-parity pool with " + dataDisksSize + " disks. Unable to check if pool creation is possible with 50% disks."));
							logger.debug("Failed to split " + dataDisksSize
									+ " disks for 2 double-parity pools - Unable to check if pool creation is possible with 50% disks.");
						}
					}
				} else if (poolType == tripleParity) {
					try {
						dataDisksSplit = processor.splitDisks(dataDisks, pool.getFlags(), defaultSparePolicy);
						halfDataDisks = dataDisksSplit.get(1);
						otherHalfDataDisks = dataDisksSplit.get(0);
					} catch (Exception e) {
						int n = dataDisks.size();
						if (e.getMessage().indexOf("cannot be created") != -1) {
							diskDistributionForHalf.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(creationNotPossible,
									"Failed to create Triple-parity pool with " + n + " disks. Minimum disks required are 50."));
							logger.debug("Failed to create Triple-parity pool with " + n + " disks. Minimum disks required are 50.");
						} else {
							diskDistributionForHalf.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(creationNotPossible, "Failed to create Triple-parity pool with " + n
									+ "  disks. Unable to check if pool creation is possible with 50% disks."));
							logger.debug("Failed to split " + n
									+ " disks for 2 Triple-parity pools - Unable to check if pool creation is possible with 50% disks.");
						}
					}
				} else if (poolType == singleParity) {
					try {
						dataDisksSplit = processor.splitDisks(dataDisks, pool.getFlags(), defaultSparePolicy);
						halfDataDisks = dataDisksSplit.get(1);
						otherHalfDataDisks = dataDisksSplit.get(0);
					} catch (Exception e) {
						int n = dataDisks.size();
						if (e.getMessage().indexOf("cannot be created") != -1) {
							diskDistributionForHalf.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(creationNotPossible,
									"Failed to create Single-parity pool with " + n + " disks. Minimum disks required are 26."));
							logger.debug("Failed to split " + n + " disks for Single-parity pool - Minimum disks required are 26.");
						} else {
							diskDistributionForHalf.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(creationNotPossible, "Failed to create Single-parity pool with " + n
									+ " disks. Unable to check if pool creation is possible with 50% disks."));
							logger.debug("Failed to split " + n
									+ " disks for 2 Single-parity pools - Unable to check if pool creation is possible with 50% disks.");
						}
					}
				} else {
					dataDisksSplit = splitDisks(dataDisks);
					List<Disk> dataDisks1 = dataDisksSplit.get(0);
					List<Disk> dataDisks2 = dataDisksSplit.get(1);
					halfDataDisks = dataDisks2;
					otherHalfDataDisks = dataDisks1;
				}

				if (halfDataDisks != null && halfDataDisks.size() > 0) {
					int noOfHalfdataDisks = halfDataDisks.size();
					int noOfOtherHalfdataDisks = otherHalfDataDisks.size();
					int mandatoryMetaDisksCountHalf = 0;
					int mandatoryMetaDisksCountOtherHalf = 0;
					List<Disk> halfMetaDisks = new ArrayList<>();
					List<Disk> otherHalfMetaDisks = new ArrayList<>();
					int noOfMetaDisks = 0;
					int noOfHalfMetaDisks = 0;
					int[] res1 = new int[3];
					// For any mode other than SINGLE_DUAL, the other half keeps its defaults of
					// one spare and zero data disks. It is never evaluated in those modes.
					res1 = considerSparePolicy(halfDataDisks, sparePolicy);
					requiredSparesForHalf = res1[0];
					requiredDataDisksForHalf = res1[2];
					if (poolPossibility == singleDual) {
						int[] res2 = new int[3];
						res2 = considerSparePolicy(otherHalfDataDisks, sparePolicy);
						requiredSparesForOtherHalf = res2[0];
						requiredDataDisksForOtherHalf = res2[2];
					}
					// Mirror halves also need an even data count to pair disks.
					if (poolType == twoWayMirror) {
						requiredDataDisksForHalf = toEven(requiredDataDisksForHalf);
						requiredDataDisksForOtherHalf = toEven(requiredDataDisksForOtherHalf);
					}
					// Meta disks are split only for hybrid pools. If the mandatory count lookup
					// throws, both counts stay 0 and the half is then treated as not possible.
					if (poolSupported != PoolCreationWizardData.PoolType.ALL_FLASH && poolSupported != PoolCreationWizardData.PoolType.NVMe) {
						metaDisksSplit = splitDisks(metaDisks);
						halfMetaDisks = metaDisksSplit.get(1);
						otherHalfMetaDisks = metaDisksSplit.get(0);
						noOfMetaDisks = metaDisks.size();
						noOfHalfMetaDisks = halfMetaDisks.size();
						try {
							mandatoryMetaDisksCountHalf = getMandatoryMetaDisksCount(halfDataDisks, halfMetaDisks, pool, processor, false);
							if (poolPossibility == singleDual) {
								mandatoryMetaDisksCountOtherHalf = getMandatoryMetaDisksCount(otherHalfDataDisks, otherHalfMetaDisks, pool, processor,
										false);
							}
						} catch (Exception e) {
							logger.error("Unable to find mandatory meta disks count. " + e.getMessage());
						}
					}

					// Since && binds tighter than ||, this reads: no data disks left for the half,
					// or the half is below the minimum, or (hybrid and (all meta disks fall short
					// of the half's mandatory count, or that count is zero or less)). A failed
					// mandatory-count lookup leaves the count at 0, so it lands here.
					if ((requiredDataDisksForHalf <= 0 || (noOfHalfdataDisks < minDataAndSpare))
							|| (poolSupported != PoolCreationWizardData.PoolType.ALL_FLASH && poolSupported != PoolCreationWizardData.PoolType.NVMe)
							&& ((noOfMetaDisks < mandatoryMetaDisksCountHalf || (mandatoryMetaDisksCountHalf <= 0)))) {
						String status = "";
						if (noOfHalfdataDisks < minDataAndSpare || requiredDataDisksForHalf <= 0) {
							status = "50% disks are not sufficient to create pool - Require minimum " + minDataAndSpare + " disks for data and spare.";
							logger.debug("50% disks are not sufficient to create pool - Require minimum " + minDataAndSpare + " disks for data and spare.");
						}
						if ((poolSupported != PoolCreationWizardData.PoolType.ALL_FLASH && poolSupported != PoolCreationWizardData.PoolType.NVMe)
								&& ((noOfMetaDisks < mandatoryMetaDisksCountHalf) || (mandatoryMetaDisksCountHalf == 0))) {
							status += " Available iFlash disks are not sufficient - Require minimum " + mandatoryMetaDisksCountHalf + ".";
							logger.debug("Available iFlash disks are not sufficient - Require minimum " + mandatoryMetaDisksCountHalf + ".");
						}
						diskDistributionForHalf.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(creationNotPossible, status));
					} else if ((poolSupported != PoolCreationWizardData.PoolType.ALL_FLASH && poolSupported != PoolCreationWizardData.PoolType.NVMe)
							&& (noOfHalfMetaDisks < mandatoryMetaDisksCountHalf || mandatoryMetaDisksCountHalf <= 0)) {
						// Reached when all meta disks together cover the mandatory count but the
						// half does not. Two pools would each need their own share, so SINGLE_DUAL
						// is refused outright.
						if (poolPossibility == singleDual) {
							diskDistributionForHalf.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(creationNotPossible, "Number of iFlash disks are not sufficient for 2 pools"));
						} else {
							// Half of the meta disks is too few, so take the mandatory count (plus one when available) from all meta disks
							List<Disk> modifiedHalfMetaDisks;
							// For example, with a mandatory count of 3 and 8 meta disks, the first
							// 4 are taken. That leaves 4 for another pool, so no warning is
							// raised.
							if (noOfMetaDisks > mandatoryMetaDisksCountHalf) {
								modifiedHalfMetaDisks = metaDisks.subList(0, mandatoryMetaDisksCountHalf + 1);
							} else {
								modifiedHalfMetaDisks = metaDisks.subList(0, mandatoryMetaDisksCountHalf);
							}
							populateDisksInfo(diskDistributionForHalf, poolSupported, pool, processor, halfDataDisks, modifiedHalfMetaDisks,
									requiredSparesForHalf, requiredDataDisksForHalf, true, sparePolicy);
							int remainingMetaDisksForNextPool = noOfMetaDisks - modifiedHalfMetaDisks.size();
							PoolCreationPossibilityStatus status = diskDistributionForHalf.getPoolCreationPossibilityStatus();
							// The warning only replaces the message when warningsRequired is set.
							// The status stays CREATION_POSSIBLE either way.
							if (status.getPoolCreationStatus() == creationPossible && remainingMetaDisksForNextPool < mandatoryMetaDisksCountHalf) {
								if (warningsRequired) {
									status.setMessage("Remaining " + remainingMetaDisksForNextPool
											+ " meta disk(s) is/are not sufficient for another similar pool - Require minimum "
											+ mandatoryMetaDisksCountHalf + " meta disks");
								}
								logger.debug("Remaining " + remainingMetaDisksForNextPool
										+ " meta disk(s) is/are not sufficient for another similar pool - Require minimum "
										+ mandatoryMetaDisksCountHalf + " meta disks");
							}
						}
					} else {
						populateDisksInfo(diskDistributionForHalf, poolSupported, pool, processor, halfDataDisks, halfMetaDisks, requiredSparesForHalf,
								requiredDataDisksForHalf, false, sparePolicy);
						// The other half is evaluated only for SINGLE_DUAL, and only after the
						// half is possible. Its distribution is stored in disksInfo only when it
						// is possible too.
						if (poolPossibility == singleDual
								&& diskDistributionForHalf.getPoolCreationPossibilityStatus().getPoolCreationStatus() == creationPossible) {
							if (requiredDataDisksForOtherHalf > 0 && (noOfOtherHalfdataDisks >= minDataAndSpare)
									&& (poolSupported == PoolCreationWizardData.PoolType.ALL_FLASH || poolSupported == PoolCreationWizardData.PoolType.NVMe
											|| (mandatoryMetaDisksCountOtherHalf > 0 && otherHalfMetaDisks.size() >= mandatoryMetaDisksCountOtherHalf))) {
								populateDisksInfo(diskDistributionForOtherHalf, poolSupported, pool, processor, otherHalfDataDisks, otherHalfMetaDisks,
										requiredSparesForOtherHalf, requiredDataDisksForOtherHalf, false, sparePolicy);
								if (diskDistributionForOtherHalf.getPoolCreationPossibilityStatus().getPoolCreationStatus() == creationPossible) {
									disksInfo.setDisksDistributionForOtherHalfDisks(diskDistributionForOtherHalf);
									statusOtherHalfFlag = true;
									logger.debug("Pool creation is possible using other half disks.");
								} else {
									logger.debug("Pool creation is not possible using other half disks.");
								}
							}
						}
					}
				} else {
					// A failed split has already stored a specific not-possible message in the
					// catch above. This check keeps that message rather than overwriting it with
					// the generic one.
					if (diskDistributionForHalf.getPoolCreationPossibilityStatus()
							.getPoolCreationStatus() != creationNotPossible) {
						diskDistributionForHalf.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(creationNotPossible,
								"Half of the Available disks are not sufficient to create pool - Require minimum " + minDataAndSpare
										+ " disks for data and spare."));
						logger.info("Half of the available disks are not sufficient to create pool - Require minimum " + minDataAndSpare
								+ " disks for data and spare.");
					}
				}
			} else {
				diskDistributionForHalf.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(creationNotPossible,
						"Maximum " + maxPoolsAllowed + " pools are allowed on an array - Already " + currentPoolsCount
								+ " pool(s) is/are present, cannot use the not selected disks for pool creation."));
				logger.debug("Maximum " + maxPoolsAllowed + " pools are allowed on an array - Already " + currentPoolsCount
						+ " pool(s) is/are present, cannot use the not selected disks for pool creation.");
			}
			// For SINGLE_DUAL a possible half counts only if the other half is also possible.
			// Otherwise statusFlag keeps the all-disks result. For HALF and SINGLE_DUAL_CUSTOM a
			// possible half alone sets it.
			if (diskDistributionForHalf.getPoolCreationPossibilityStatus().getPoolCreationStatus() == creationPossible) {
				logger.debug("Pool creation is possible using half of the available disks." + diskDistributionForHalf.getPoolCreationPossibilityStatus().getMessage());
				if (poolPossibility == singleDual) {
					statusFlag = (statusOtherHalfFlag == true) ? true : statusFlag;
				} else {
					statusFlag = true;
				}
			} else {
				logger.info("Pool creation is not possible using half of the available disks.");
			}
			// The half distribution is stored whatever its outcome, including the pool-limit
			// refusal.
			disksInfo.setDisksDistributionForHalfDisks(diskDistributionForHalf);
		}

		// Boolean.valueOf is true only for "true" in any case. Any other value, or null, leaves
		// custom configurations off.
		if (poolPossibility == singleDualCustom && Boolean.valueOf(customPoolConfigurationsEnabled)) {
			// Tries every prefix of the data disk list, from the minimum size up to all disks. For
			// example, a minimum of 8 with 12 disks gives sizes 8 to 12. Each prefix is paired
			// with the full meta disk list, and sizes that throw are skipped.
			for (int dataAndSpare = minDataAndSpare; dataAndSpare <= dataDisksSize; dataAndSpare++) {
				List<Disk> disks = dataDisks.subList(0, dataAndSpare);
				int requiredSparesCount = 0;
				int requiredDataCount = 0;
				int[] tempRes = new int[3];
				tempRes = considerSparePolicy(disks, sparePolicy);
				requiredSparesCount = tempRes[0];
				requiredDataCount = tempRes[2];
				try {
					populateCustomDisks(customDisksDistribution, wizardData, pool, processor, disks, metaDisks, minDataAndSpare, requiredDataCount,
							requiredSparesCount, warningsRequired, sparePolicy);
				} catch (Exception e) {
					logger.debug("Ignoring the option for pool creation with data:" + requiredDataCount + " spare:" + requiredSparesCount + ". " + e);
				}
			}
			// Any custom size that succeeded is enough to report success.
			if (!customDisksDistribution.isEmpty()) {
				statusFlag = true;
			} else {
				logger.info("Pool creation is not possible using custom number of disks.");
			}
			disksInfo.setCustomDisksDistribution(customDisksDistribution);
		}
		return statusFlag;
	}

}
