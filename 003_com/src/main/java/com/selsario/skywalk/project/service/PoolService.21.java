package com.selsario.skywalk.project.service;

import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.project.dto.DisksConfig;
import com.selsario.skywalk.project.dto.DisksDistribution;
import com.selsario.skywalk.project.dto.DisksInfo;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Pool.RedundancyType;
import com.selsario.skywalk.project.dto.Pool.RedundancyTypeForExpansion;
import com.selsario.skywalk.project.dto.Pool.SimplePoolType;
import com.selsario.skywalk.project.dto.PoolCreationPossibilityStatus;
import com.selsario.skywalk.project.dto.PoolCreationPossibilityStatus.PoolCreationStatus;
import com.selsario.skywalk.project.dto.PoolCreationWizardData.PoolType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.stereotype.Service;

@Service("poolService")
@RemotingDestination
public class PoolService extends BaseZFSService implements IPoolService {

    @Value("${infiniflash.raid.group.width}")
    public int infiniflashRaidGroupWidth;

    @Value("${max.pools.allowed}")
    public int maxPoolsAllowed;

    @Value("${pool.config.meta.raid}")
    public String raidMeta;

    @Value("${min.ssd.group.width.raidz}")
    public int minimumssdGroupWidthRaidz;

    @Value("${min.ssd.group.width.raidz2}")
    public int minimumssdGroupWidthRaidz2;

    @Value("${min.ssd.group.width.raidz3}")
    public int minimumssdGroupWidthRaidz3;

    @Value("${min.iflash.ssd.count}")
    public int minIflashssdCount;

    @Value("${min.iflash.spare.count}")
    public int minIflashSpareCount;

    @Value("${min.raid.groups.double.allflash}")
    public int minRaidGroupsDoubleAllFlash;

    /**
     * Pending disk configurations keyed by the id given to the client. The map is concurrent
     * because the singleton service is shared across requests.
     */
    private Map<String, DisksConfig> disksDistributionMapForPoolCreate = new ConcurrentHashMap<>();

    private int currentPoolsCount = 0;

    private void setWarningForCustomOption(DisksDistribution disksDistribution, PoolType poolType,
                                           int minDataAndSpare, int noOfDataDisks, int noOfMetaDisks, boolean noSufficientMetaRemaining) {
	    
    	PoolCreationPossibilityStatus poolCreationStatus = disksDistribution.getPoolCreationPossibilityStatus();
    	
    	int dataDisksUsed = disksDistribution.getDataDisksCount() + disksDistribution.getSpareDataDisksCount();
    	int remainingDataDisks = noOfDataDisks - dataDisksUsed;
    	
    	int metaDisksUsed = 0;
    	int remainingMetaDisks = 0;
    	// For all-flash pools the meta counts stay 0, so no meta warning can be produced.
    	if(poolType != PoolType.ALL_FLASH){
    		metaDisksUsed = disksDistribution.getMetaDisksCount() + disksDistribution.getSpareMetaDisksCount();
        	remainingMetaDisks = noOfMetaDisks - metaDisksUsed;
    	}
    	
    	String message = "";
    	
    	// Below the pool limit, leftovers are reported only when they are too few for another
    	// similar pool. At the last allowed pool, any leftover is reported as unused. Past the
    	// limit, the message is left untouched.
    	if (currentPoolsCount + 1 < maxPoolsAllowed) {
    		// Zero remaining disks produce no warning, since nothing is stranded.
    		if(remainingDataDisks < minDataAndSpare && remainingDataDisks > 0){
    			message = message + "Remaining " +remainingDataDisks + " data disk(s) is/are not sufficient for another similar pool. ";
    		}
    		if(poolType != PoolType.ALL_FLASH && remainingMetaDisks > 0 && 
    				(remainingMetaDisks < minIflashssdCount || noSufficientMetaRemaining)) {
    			message = message + "Remaining " +remainingMetaDisks + " iFlash disk(s) is/are not sufficient for another similar pool. ";
    		}
    		
    		poolCreationStatus.setMessage(message);
    	}
    	else if (currentPoolsCount + 1 == maxPoolsAllowed) {
			if(remainingDataDisks > 0){
				message = message + remainingDataDisks + " data disk(s) will remain unused after the pool creation. ";
    		}
    		if(poolType != PoolType.ALL_FLASH && remainingMetaDisks > 0) {
    			message = message + remainingMetaDisks + " iFlash disk(s) will remain unused after the pool creation. ";
    		}
    		
			poolCreationStatus.setMessage(message);
		}
    	
	    
    }


    /**
     * Does nothing when disksInfo is null. If creation is already refused, the new message is
     * joined to the old one with ". ", so "A" and "B" become "A. B". Otherwise the status is
     * replaced.
     */
    private void appendWizardFailureMessage(DisksInfo disksInfo, String msg) {
        if(disksInfo != null){
            String prevErrorMsg = "";
            PoolCreationPossibilityStatus status = disksInfo.getPoolCreationPossibilityStatus();
            if(status != null && status.getPoolCreationStatus() == PoolCreationStatus.CREATION_NOT_POSSIBLE){
                prevErrorMsg = status.getMessage();
                if(!prevErrorMsg.equals(""))
                    prevErrorMsg += ". ";
                status.setPoolCreationStatus(PoolCreationStatus.CREATION_NOT_POSSIBLE);
                status.setMessage(prevErrorMsg+msg);
            } else {
                disksInfo.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(PoolCreationStatus.CREATION_NOT_POSSIBLE, msg));
            }
        }
    }
    
    private List<Disk> fillUnusedDisks(Pool pool, PoolConfigProcessor processor, 
    								   List<Disk> Disks, List<Disk> unusedDisks, 
    								   List<Disk> unusedSpareDisks) {
    			
		List<Disk> tempDataList = new ArrayList<>();
		int tempDataDisksCount = 0;
		
		if(pool.getSimplePoolType() != SimplePoolType.TWO_WAY_MIRROR) {
			
			List<Integer> raidDataCount;
			
			try {
				raidDataCount = processor.getVdevGroups(unusedDisks.size(), false);
				for(int a : raidDataCount) {
					tempDataDisksCount+=a;
				}
				// Only when the vdev groups cannot use every selected disk, the disks after the
				// first unusedDisks.size() entries of Disks are reported as unused. This relies on
				// the selected disks being a prefix of Disks.
				if(unusedDisks.size() > tempDataDisksCount && tempDataDisksCount > 0) {
					//Fill unused data/meta disks such that it won't affect the group formations
					for(int i = unusedDisks.size(); i < Disks.size(); i++) {
						tempDataList.add(Disks.get(i));
					}
				}
			} catch (Exception e) {
				// A failure from the processor yields the list collected so far, so callers see it
				// as no unused disks and never as an error.
				return tempDataList;
			}
			
		}else {
			//Fill unused data/meta disks such that it won't affect the group formations
			tempDataList.addAll(Disks);
			tempDataList.removeAll(unusedDisks);
			tempDataList.removeAll(unusedSpareDisks);
		}
		
		//tempDataList would be empty if no additional possibility exists
		return tempDataList;
    }
    
    /**
     * Default spare policy. The last of the first requiredSpareAndData disks becomes a spare, and
     * the rest are cut into full groups of infiniflashRaidGroupWidth. A remainder shorter than one
     * group is left out. This is the only distribution that can return false, and it sets the
     * failure status itself when it does.
     */
    private boolean defaultDataAndSpareDistribution(DisksDistribution disksDistribution, List<Disk> dataDisks, int requiredSpareAndData,
    		                                        List<Disk> unusedSpareDisks, List<Disk> unusedDataDisks) {
    	// subList throws if requiredSpareAndData exceeds dataDisks.size(); the hybrid path checks
    	// this first. A value of zero leaves nothing to take the spare from.
    	List<Disk> copyOfDataDisks = new ArrayList<>(dataDisks.subList(0, requiredSpareAndData));

        unusedSpareDisks.add(copyOfDataDisks.remove(copyOfDataDisks.size() - 1));     	

        while (copyOfDataDisks.size() >= infiniflashRaidGroupWidth) {

            List<Disk> raidDisks = copyOfDataDisks.subList(0, infiniflashRaidGroupWidth);

            boolean addSpare = false;
            
            // An extra spare is reserved once this group would take the data count past 30 while
            // fewer than two spares are held. With a group width of 12 and 38 disks: one spare
            // leaves 37, groups at 0 and 12 pass, and at 24 the third group would reach 36, so a
            // second spare is taken. The result is 36 data and 2 spares.
            if((unusedDataDisks.size()+infiniflashRaidGroupWidth > 30) && ( unusedSpareDisks.size() < 2)){
            	// If this is the last full group, there is no disk left over for the extra spare,
            	// so the whole distribution is refused.
            	if(copyOfDataDisks.size() == infiniflashRaidGroupWidth){
            		disksDistribution
                    	.setPoolCreationPossibilityStatus(
                        		new PoolCreationPossibilityStatus(
                            		PoolCreationStatus.CREATION_NOT_POSSIBLE,
                            		"Additional spare is unavailable for the available data disks.")
                        	);
                        return false;
            	}
            	addSpare = true; //Allocate an additional spare for this pool
            }
            
            // addAll copies the elements out of the subList view before the clear below removes
            // them from copyOfDataDisks; swapping the two lines would add nothing.
            unusedDataDisks.addAll(raidDisks);
            copyOfDataDisks.subList(0, infiniflashRaidGroupWidth).clear();
            
            //The spare is taken only after the group's disks are removed, so the order here is important
            if(addSpare)
                unusedSpareDisks.add(copyOfDataDisks.remove(copyOfDataDisks.size() - 1));
        }
        
        return true;
    }
    
    /**
     * One spare per chassis. With shared set, a chassis that already has a spare reuses it and
     * keeps all its disks for data. Otherwise the chassis gives up its last disk. The disks left
     * from all chassis are pooled and cut into full groups, and any remainder is dropped.
     */
    private boolean oneDrivePerChassis(List<Disk> dataDisks, int requiredSpareAndData, List<Disk> unusedSpareDisks, List<Disk> unusedDataDisks, boolean shared) {
    	List<Disk> copyOfDataDisks = new ArrayList<>(dataDisks.subList(0, requiredSpareAndData));
    	
    	Map<Integer, List<Disk>> disksMapping = DiskService.arrangeDisksByChassis(copyOfDataDisks);
    	
    	Map<Integer, Disk> sparesMapping = getChassisesSparesMapping();
    	
    	List<Disk> disks = new ArrayList<>();
    	for (Integer chassisIndex : disksMapping.keySet()) {
    		List<Disk> chassisDisks = disksMapping.get(chassisIndex);
    		Disk spare;
    		if (shared) {
    			if (sparesMapping.containsKey(chassisIndex)) {
    				spare = sparesMapping.get(chassisIndex);
    			} else {
    				spare = chassisDisks.remove(chassisDisks.size() - 1);
    			}
    		} else {
    			spare = chassisDisks.remove(chassisDisks.size() - 1);
    		}
    		unusedSpareDisks.add(spare);
    		disks.addAll(chassisDisks);
		}
		
		while (disks.size() >= infiniflashRaidGroupWidth) {
            List<Disk> raidDisks = disks.subList(0, infiniflashRaidGroupWidth);
            unusedDataDisks.addAll(raidDisks);
            disks.subList(0, infiniflashRaidGroupWidth).clear();
        }
    	
    	return true;
    }
    
    /**
     * One spare for the whole pool. With shared set, the first existing spare is reused, so no
     * data disk is consumed for it.
     */
    private boolean oneDrivePerPool(List<Disk> dataDisks, int requiredSpareAndData, List<Disk> unusedSpareDisks, List<Disk> unusedDataDisks, boolean shared) {
    	List<Disk> copyOfDataDisks = new ArrayList<>(dataDisks.subList(0, requiredSpareAndData));
    	
    	if (shared) {
			List<Disk> spares = getAllSpares();
			if (spares.size() > 0) {
				unusedSpareDisks.add(spares.get(0));
			} else {
				unusedSpareDisks.add(copyOfDataDisks.remove(copyOfDataDisks.size() - 1));
			}
    	} else {
    		unusedSpareDisks.add(copyOfDataDisks.remove(copyOfDataDisks.size() - 1));
    	}
    	
    	while (copyOfDataDisks.size() >= infiniflashRaidGroupWidth) {
            List<Disk> raidDisks = copyOfDataDisks.subList(0, infiniflashRaidGroupWidth);
            unusedDataDisks.addAll(raidDisks);
            copyOfDataDisks.subList(0, infiniflashRaidGroupWidth).clear();
        }
		
		return true;
	}
    
    private boolean dataAndSpareDistribution(DisksDistribution disksDistribution, List<Disk> dataDisks, int requiredSpareAndData,
                                             List<Disk> unusedSpareDisks, List<Disk> unusedDataDisks, int sparePolicy) {
    	// Policies 1 and 2 use dedicated spares, 3 and 4 use shared ones. Any other value falls
    	// back to the default layout.
    	switch (sparePolicy) {
			case 1:
				return oneDrivePerChassis(dataDisks, requiredSpareAndData, unusedSpareDisks, unusedDataDisks, false);
			case 2:
				return oneDrivePerPool(dataDisks, requiredSpareAndData, unusedSpareDisks, unusedDataDisks, false);
			case 3:
				return oneDrivePerChassis(dataDisks, requiredSpareAndData, unusedSpareDisks, unusedDataDisks, true);
			case 4: 
				return oneDrivePerPool(dataDisks, requiredSpareAndData, unusedSpareDisks, unusedDataDisks, true);
 			default:
				return defaultDataAndSpareDistribution(disksDistribution, dataDisks, requiredSpareAndData,
		                                             unusedSpareDisks, unusedDataDisks);
		}
    }
    
    /**
     * Returns true when the layout does not match the request. The data count must always match
     * exactly. Dedicated policies need the exact spare count, shared policies need at least that
     * many, and the default policy checks data only.
     */
    private boolean incorrectDistr(int requiredDataDisks, List<Disk> unusedDataDisks, int requiredSpares, List<Disk> unusedSpareDisks,
    							   int sparePolicy) {
    	
    	if (requiredDataDisks != unusedDataDisks.size()) {
			return true;
		}
		
		boolean result = false;
		int spares = unusedSpareDisks.size();
		
		switch (sparePolicy) {
			case 1:
			case 2:
				if (requiredSpares != spares) {
					result = true;
				}
				break;
			case 3:
			case 4:
				if (requiredSpares > spares) {
					result = true;
				}
				break;
			default:
				break;
		}
		
		return result;
    }
    
    private void populateDisksInfo(DisksDistribution disksDistribution,
                                   PoolType poolType, Pool pool,
                                   PoolConfigProcessor processor,
                                   List<Disk> dataDisks, List<Disk> metaDisks,
                                   int requiredSpares, int requiredDataDisks,
                                   boolean strictCheck, int sparePolicy) {

        List<Disk> unusedDataDisks = new ArrayList<>();
        List<Disk> unusedSpareDisks = new ArrayList<>();
        List<Disk> unusedMetaDisks = new ArrayList<>();
        List<Disk> unusedSpareMetaDisks = new ArrayList<>();

        PoolCreationPossibilityStatus status =
            new PoolCreationPossibilityStatus(PoolCreationStatus.CREATION_POSSIBLE, "");

        double usableDataDisksCapacity = 0;
        DisksConfig disksConfig = new DisksConfig();
        int requiredSpareAndData = requiredSpares + requiredDataDisks;

        if (pool.isAllssdHybrid()) {
            if (dataDisks.size() < requiredSpareAndData) {
                status = new PoolCreationPossibilityStatus(PoolCreationStatus.CREATION_NOT_POSSIBLE,
                                                           "Available data disks are not sufficient.");
                disksDistribution.setPoolCreationPossibilityStatus(status);
                return;
            }

            if (!dataAndSpareDistribution(disksDistribution, dataDisks, requiredSpareAndData, 
                                          unusedSpareDisks, unusedDataDisks, sparePolicy)) {
            	
            	return;
            }

            // Minimum data disks for a hybrid all-SSD pool, for example 2 groups of 12 gives 24.
            int minRequiredDataDisks = minRaidGroupsDoubleAllFlash * infiniflashRaidGroupWidth;
            // A strict check also requires the exact requested layout. The lenient path only
            // requires enough disks for the minimum groups.
            if (strictCheck) {
                if (unusedDataDisks.size() < minRequiredDataDisks || incorrectDistr(requiredDataDisks, unusedDataDisks,
                		                                                            requiredSpares, unusedSpareDisks, 
                		                                                            sparePolicy)) {
                    status =
                        new PoolCreationPossibilityStatus(PoolCreationStatus.CREATION_NOT_POSSIBLE,
                                                          "Unable to form disk groups with " + requiredDataDisks + " data disks.");
                    disksDistribution.setPoolCreationPossibilityStatus(status);
                    return;
                }
            } else {
                if (unusedDataDisks.isEmpty() || unusedDataDisks.size() < minRequiredDataDisks) {
                    status =
                        new PoolCreationPossibilityStatus(PoolCreationStatus.CREATION_NOT_POSSIBLE,
                                                          "Unable to create pool with " + requiredDataDisks + " data disks.");
                    disksDistribution.setPoolCreationPossibilityStatus(status);
                    return;
                }
            }

            status =
                sufficientMetaAvailable(pool, metaDisks, unusedMetaDisks, unusedSpareMetaDisks,
                                        new ArrayList(), unusedDataDisks,
                                        true, processor);
            if (status.getPoolCreationStatus() ==
                PoolCreationStatus.CREATION_NOT_POSSIBLE) {
                disksDistribution.setPoolCreationPossibilityStatus(status);
                return;
            }

            disksDistribution.setMetaDisksCount(unusedMetaDisks.size());
            disksConfig.setMetaDisksList(unusedMetaDisks);
            disksDistribution.setMetaDiskUsableCapacity(processor.getUsableIflashCapacity(unusedMetaDisks, getSuitableIflashType(unusedMetaDisks.size(),
                                                                                                                                 raidMeta, pool,
                                                                                                                                 processor), 
                                                                                                                                 this));

            disksDistribution.setSpareMetaDisksCount(unusedSpareMetaDisks.size());
            disksConfig.setSpareMetaDisksList(unusedSpareMetaDisks);
        } else {
        	
			try {
	    		distributeUnusedHDDs(dataDisks, unusedDataDisks, unusedSpareDisks, 
	    			                 new ArrayList<>(), new ArrayList<>(), requiredSpares, 
	    			                 requiredDataDisks, sparePolicy);
	    		
	    		// Computed before the emptiness check below, so it is recorded even when the pool
	    		// is then refused.
	    		List<Disk> tempDataList = fillUnusedDisks(pool, processor, dataDisks, unusedDataDisks, unusedSpareDisks);
				disksConfig.setUnusedDataDisksList(tempDataList);
				disksDistribution.setUnusedDataDisksCount(tempDataList.size());
	            
			} catch (Exception e) {

				// Any failure while distributing HDDs ends here, and its message becomes the
				// status shown to the user.
				status = new PoolCreationPossibilityStatus(PoolCreationStatus.CREATION_NOT_POSSIBLE,e.getMessage());
		        disksDistribution.setPoolCreationPossibilityStatus(status);
				return;
    		}

            if (unusedDataDisks.isEmpty() || (strictCheck && incorrectDistr(requiredDataDisks, unusedDataDisks,
                                  												requiredSpares, unusedSpareDisks, 
                                  												sparePolicy))) {
                status =
                    new PoolCreationPossibilityStatus(PoolCreationStatus.CREATION_NOT_POSSIBLE,
                                                      "Unable to create pool with " + requiredDataDisks + " data disks.");
                disksDistribution.setPoolCreationPossibilityStatus(status);
                return;
            } else if (pool.isAllSSDPool() || pool.isAllNVMe()) {
                /* We are not checking for the meta for allflash pools. */
            } else {
                status =
                    sufficientMetaAvailable(pool, metaDisks, unusedMetaDisks, unusedSpareMetaDisks,
                                            new ArrayList(), unusedDataDisks,
                                            true, processor);
                if (status.getPoolCreationStatus() != PoolCreationStatus.CREATION_POSSIBLE) {
                    disksDistribution.setPoolCreationPossibilityStatus(status);
                    return;
                }
                List<Disk> tempMetaList = fillUnusedDisks(pool, processor, metaDisks, unusedMetaDisks, unusedSpareMetaDisks);
    			disksConfig.setUnusedMetaDisksList(tempMetaList);
            	disksDistribution.setUnusedMetaDisksCount(tempMetaList.size());
            	
                disksDistribution.setMetaDisksCount(unusedMetaDisks.size());
                disksConfig.setMetaDisksList(unusedMetaDisks);

                disksDistribution.setSpareMetaDisksCount(unusedSpareMetaDisks.size());
                disksConfig.setSpareMetaDisksList(unusedSpareMetaDisks);

                disksDistribution.setMetaDiskUsableCapacity(processor.getUsableIflashCapacity(unusedMetaDisks, getSuitableIflashType(unusedMetaDisks.size(), raidMeta, pool, processor), this));
            }
        }
        disksDistribution.setDataDisksCount(unusedDataDisks.size());
        disksConfig.setDataDisksList(unusedDataDisks);

        disksDistribution.setSpareDataDisksCount(unusedSpareDisks.size());
        disksConfig.setSpareDataDisksList(unusedSpareDisks);

		// A capacity failure only leaves the usable capacity at 0; it does not block creation.
		try {
			usableDataDisksCapacity = processor.getUsableDataCapacity(unusedDataDisks);
		} catch (Exception e) {
			logger.debug("Exception Message: " + e.getMessage());
		}
        disksDistribution.setDataDiskUsableCapacity(usableDataDisksCapacity);
        disksDistribution.setPoolCreationPossibilityStatus(status);

        disksConfig.setSimplePoolType(pool.getSimplePoolType());
        disksConfig.setPoolType(poolType);

        // Only a possible configuration is stored. Its random key is handed back so a later create
        // call can fetch this exact disk selection.
        if (disksDistribution.getPoolCreationPossibilityStatus().getPoolCreationStatus() ==
            PoolCreationStatus.CREATION_POSSIBLE) {
            String uniqueId = UUID.randomUUID().toString();

            disksDistributionMapForPoolCreate.put(uniqueId, disksConfig);
            disksDistribution.setDiskConfigUniqueId(uniqueId);
        }
    }

    /**
     * Total iFlash disks needed for a new pool: the group width for the RAID level plus the
     * processor's meta spare count. Names are compared case-insensitively, and both the creation
     * and the expansion names are accepted. An unrecognised level needs 1.
     */
    private int getMinimumIflashSSDcount(String raid, PoolConfigProcessor processor) {
        int minIflashSSDCount = 1;

        if (raid.equalsIgnoreCase(RedundancyType.IFLASH.getIflashValue())) {
            minIflashSSDCount = minIflashssdCount + minIflashSpareCount;
        } else if (raid.equalsIgnoreCase(RedundancyType.IFLASHZ.getIflashValue()) ||
                   raid.equalsIgnoreCase(RedundancyTypeForExpansion.RAIDZ.getIflashValue())) {
            minIflashSSDCount = minimumssdGroupWidthRaidz + processor.getMetaSpareCount();
        } else if (raid.equalsIgnoreCase(RedundancyType.IFLASHZ2.getIflashValue()) ||
                   raid.equalsIgnoreCase(RedundancyTypeForExpansion.RAIDZ2.getIflashValue())) {
            minIflashSSDCount = minimumssdGroupWidthRaidz2 + processor.getMetaSpareCount();
        } else if (raid.equalsIgnoreCase(RedundancyType.IFLASHZ3.getIflashValue()) ||
                   raid.equalsIgnoreCase(RedundancyTypeForExpansion.RAIDZ3.getIflashValue())) {
            minIflashSSDCount = minimumssdGroupWidthRaidz3 + processor.getMetaSpareCount();
        }

        return minIflashSSDCount;
    }

    /**
     * Same group widths as for creation but without spares, since an expansion adds to an existing
     * pool. IFLASH and unknown levels need 0.
     */
    private int getMinimumIflashSSDcountForExpansion(String raid) {
        int minIflashSSDCount = 0;
        if (raid.equalsIgnoreCase(RedundancyType.IFLASH.getIflashValue())) {
            minIflashSSDCount = 0;
        } else if (raid.equalsIgnoreCase(RedundancyType.IFLASHZ.getIflashValue()) ||
                   raid.equalsIgnoreCase(RedundancyTypeForExpansion.RAIDZ.getIflashValue())) {
            minIflashSSDCount = minimumssdGroupWidthRaidz;
        } else if (raid.equalsIgnoreCase(RedundancyType.IFLASHZ2.getIflashValue()) ||
                   raid.equalsIgnoreCase(RedundancyTypeForExpansion.RAIDZ2.getIflashValue())) {
            minIflashSSDCount = minimumssdGroupWidthRaidz2;
        } else if (raid.equalsIgnoreCase(RedundancyType.IFLASHZ3.getIflashValue()) ||
                   raid.equalsIgnoreCase(RedundancyTypeForExpansion.RAIDZ3.getIflashValue())) {
            minIflashSSDCount = minimumssdGroupWidthRaidz3;
        }

        return minIflashSSDCount;
    }

}
