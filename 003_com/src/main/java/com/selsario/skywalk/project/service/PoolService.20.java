package com.selsario.skywalk.project.service;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.project.dto.DisksConfig;
import com.selsario.skywalk.project.dto.DisksDistribution;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolCreationPossibilityStatus;
import com.selsario.skywalk.project.dto.PoolCreationWizardData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.stereotype.Service;

@Service("poolService")
@RemotingDestination
public class PoolService extends BaseZFSService implements IPoolService {
	
	@Value("${mandatory.min.meta.to.data.ratio}")
	public String mandatoryMinMetaToDataRatio;
	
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
	
	/**
	 * Configs offered to the wizard, keyed by a random UUID that is handed back in the
	 * distribution. The map is concurrent because the singleton service is shared across remote
	 * calls.
	 */
	private Map<String,DisksConfig> disksDistributionMapForPoolCreate = new ConcurrentHashMap<String,DisksConfig>();
	
	private int currentPoolsCount = 0;


	/**
	 * Builds a variant of a stored distribution with a different iFlash disk list. Data counts
	 * come from mandMetaDd, and the disk lists come from the config stored under its id.
	 */
	private void copyDiskDistributionAndUpdateMeta(DisksDistribution dd,
			DisksDistribution mandMetaDd, List<Disk> updatedMetaDisks,PoolConfigProcessor processor,Pool pool){
		DisksConfig disksConfig = new DisksConfig();
		DisksConfig orgDisksConfig = disksDistributionMapForPoolCreate.get(mandMetaDd.getDiskConfigUniqueId());
		if(orgDisksConfig == null){
			logger.error("Stored disk config must have got corrupted. Failed to copy the disk distribution data.");
			return;
		}
		PoolCreationPossibilityStatus status = new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE,"");
		dd.setPoolCreationPossibilityStatus(status);
		dd.setDataDisksCount(mandMetaDd.getDataDisksCount());
		dd.setSpareDataDisksCount(mandMetaDd.getSpareDataDisksCount());
		dd.setDataDiskUsableCapacity(mandMetaDd.getDataDiskUsableCapacity());
		disksConfig.setDataDisksList(orgDisksConfig.getDataDisksList());
		disksConfig.setSpareDataDisksList(orgDisksConfig.getSpareDataDisksList());
		disksConfig.setSimplePoolType(orgDisksConfig.getSimplePoolType());
		disksConfig.setPoolType(orgDisksConfig.getPoolType());
		// Every disk but the last is used as a meta disk, and the spare disks are taken from the
		// end of the list.
		List<Disk> metaDisks = new ArrayList<Disk>(updatedMetaDisks.subList(0,updatedMetaDisks.size()-1));		
		List<Disk> spareMetaDisks = new ArrayList<Disk>();
		String iflashType = getSuitableIflashType(metaDisks.size(),raidMeta,pool,processor);
		PoolConfigProcessor metaprocessor = null;
		if(iflashType.equalsIgnoreCase(Pool.RedundancyType.IFLASH.getIflashValue())){
			// Plain iFlash keeps exactly one meta spare, the last disk.
			spareMetaDisks = new ArrayList<Disk>(updatedMetaDisks.subList(updatedMetaDisks.size()-1,updatedMetaDisks.size()));
		}else {
			if(iflashType.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ.getIflashValue())){
				metaprocessor = new RaidzProcessor(pool,this);
			}else if(iflashType.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ2.getIflashValue())){
				metaprocessor = new Raidz2Processor(pool,this);
			}else if(iflashType.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ3.getIflashValue())){
				metaprocessor = new Raidz3Processor(pool,this);
			}
			// The RAIDZ-style types take as many trailing disks as the matching processor reports
			// as its meta spare count.
			spareMetaDisks = new ArrayList<>(updatedMetaDisks.subList(updatedMetaDisks.size()-metaprocessor.getMetaSpareCount(),updatedMetaDisks.size()));
		}
		dd.setMetaDisksCount(metaDisks.size());
		disksConfig.setMetaDisksList(metaDisks);
		dd.setMetaDiskUsableCapacity(processor.getUsableIflashCapacity(metaDisks,iflashType,this));
		dd.setSpareMetaDisksCount(spareMetaDisks.size());
		disksConfig.setSpareMetaDisksList(spareMetaDisks);
		if(dd.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE){
			// Each variant is stored under its own new id, so the original config for the
			// mandatory count stays as it was.
			String uniqueId = UUID.randomUUID().toString();
			disksDistributionMapForPoolCreate.put(uniqueId,disksConfig);
			dd.setDiskConfigUniqueId(uniqueId);
		}
	}
	
	private void populateCustomDisks(Set<DisksDistribution> customDisksDistribution,PoolCreationWizardData wizardData, 
			Pool pool,PoolConfigProcessor processor,List<Disk> dataDisks,List<Disk> metaDisks, 
			int minDataAndSpare,int requiredDataCount,int requiredSparesCount,boolean warningsRequired,int sparePolicy){
		DisksDistribution dd;
		DisksDistribution disksDistribution = new DisksDistribution();
		List<Disk> tempDataDisks;
		List<Disk> tempMetaDisksForNextPool;
		List<Disk> tempDataDisksForNextPool;
		List<Disk> modifiedMetaDisks = new ArrayList<Disk>();
		boolean noSufficientMetaRemaining = false;
		int mandatoryMetaDisksCount = 0,remainingMetaDisksForNextPool;
		int mandatoryMetaDisksForNextPool ;
		int noOfMetaDisks = 0;
		
		// All-flash and NVMe pools have no separate iFlash disks, so an empty meta list is passed.
		if(wizardData.getPoolTypeSupported() == PoolCreationWizardData.PoolType.ALL_FLASH ||
				wizardData.getPoolTypeSupported() == PoolCreationWizardData.PoolType.NVMe){
			populateDisksInfo(disksDistribution,wizardData.getPoolTypeSupported(), pool, processor, dataDisks, modifiedMetaDisks, 
					requiredSparesCount, requiredDataCount, true,sparePolicy);
			if(disksDistribution.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE){
				if(warningsRequired)
					setWarningForCustomOption(disksDistribution,wizardData.getPoolTypeSupported(),minDataAndSpare,dataDisks.size(),
							noOfMetaDisks,noSufficientMetaRemaining);
				customDisksDistribution.add(disksDistribution);
				logger.debug("Pool creation is possible for custom option with data disks:" + disksDistribution.getDataDisksCount()+
						" spare data disks:" + disksDistribution.getSpareDataDisksCount()+ " ." + 
						disksDistribution.getPoolCreationPossibilityStatus().getMessage());
			}else{
				logger.debug("Pool creation is not possible for custom option with data disks:" + disksDistribution.getDataDisksCount()+
						" spare data disks:" + disksDistribution.getSpareDataDisksCount()+ " ." + 
						disksDistribution.getPoolCreationPossibilityStatus().getMessage());
			}
		}else{
			noOfMetaDisks = metaDisks.size();
			// The first requiredDataCount disks are treated as this pool's data disks.
			tempDataDisks = dataDisks.subList(0, requiredDataCount);
			
			try{
				mandatoryMetaDisksCount = getMandatoryMetaDisksCount(tempDataDisks, metaDisks,pool,processor,true);
			}catch(Exception e){
				logger.debug("Unable to find mandatory meta disks count. "+e.getMessage());
			}
			/* If there are no sufficient disks for data and meta and minimum mandatory data that can be supported then don't attempt pool creation*/
			if(noOfMetaDisks < mandatoryMetaDisksCount || mandatoryMetaDisksCount == 0){
				logger.debug("Pool creation is not possible due to no sufficient iFlash disks for custom option with data disks:" + 
						requiredDataCount +
						" iFlash disks:" + metaDisks.size()+" spare data disks:"
						+requiredSparesCount+" .");
				return;
			}
			List<Disk> mandatoryMetaDisks = metaDisks.subList(0, mandatoryMetaDisksCount);
			populateDisksInfo(disksDistribution,wizardData.getPoolTypeSupported(), pool, processor, dataDisks, mandatoryMetaDisks, 
					requiredSparesCount, requiredDataCount, false,sparePolicy);
			if(disksDistribution.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE){
				modifiedMetaDisks = new ArrayList<Disk>(metaDisks);
				// Walks from every iFlash disk down to the mandatory count, dropping the last disk
				// each pass. With 8 iFlash disks and 5 mandatory, it offers entries for 8, 7, 6
				// and 5 disks.
				for(int metaCount = noOfMetaDisks; metaCount >= mandatoryMetaDisksCount; metaCount--){
					// The mandatory-count entry was already filled by populateDisksInfo, so it is
					// reused rather than copied.
					if(metaCount == mandatoryMetaDisksCount){
						dd = disksDistribution;
					}else{
						dd = new DisksDistribution(); 
						copyDiskDistributionAndUpdateMeta(dd,disksDistribution,modifiedMetaDisks,processor,pool);
					}
					
					if(warningsRequired){
						/* If number of iflash disks remaining are sufficient to create another pool but not by supporting
						 * maximum data available for it then populate warning saying iFlash disks remaining are not sufficient for
						 * maximum data of next pool. */
						if(currentPoolsCount+1 < maxPoolsAllowed){
							remainingMetaDisksForNextPool = noOfMetaDisks - modifiedMetaDisks.size();
							if(remainingMetaDisksForNextPool < minIflashssdCount){
								noSufficientMetaRemaining = true; 
							}else{
								// The next pool is sized by the data and iFlash disks left after
								// this pool.
								tempDataDisksForNextPool = dataDisks.subList(0, dataDisks.size()-requiredDataCount);
								tempMetaDisksForNextPool = metaDisks.subList(0, metaDisks.size()-modifiedMetaDisks.size());
								mandatoryMetaDisksForNextPool = 0;
								try{
									mandatoryMetaDisksForNextPool =  getMandatoryMetaDisksCount(tempDataDisksForNextPool, 
											tempMetaDisksForNextPool, pool, processor, true);
								}catch(Exception e){
									logger.debug("Unable to find mandatory meta disks count for next pool with "+tempDataDisksForNextPool.size()+ 
											" data disks"+e.getMessage());
									noSufficientMetaRemaining = true;
								}
								if(remainingMetaDisksForNextPool < mandatoryMetaDisksForNextPool){
									noSufficientMetaRemaining = true;
								}
							}
						}
					}
					
					// A copy whose stored config could not be found returns early without setting
					// a status, so the null check keeps that entry out of the results.
					if(((dd.getPoolCreationPossibilityStatus() != null) && 
						(dd.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE))){
						if(warningsRequired)
							setWarningForCustomOption(dd,wizardData.getPoolTypeSupported(),minDataAndSpare,dataDisks.size(),
									noOfMetaDisks,noSufficientMetaRemaining);
						customDisksDistribution.add(dd);
						logger.debug("Pool creation is possible for custom option with data disks:" + dd.getDataDisksCount()+
								" iFlash disks:" + dd.getMetaDisksCount()+" spare data disks:"
								+dd.getSpareDataDisksCount()+" spare meta disks:" + dd.getSpareMetaDisksCount()+ " ."+
								dd.getPoolCreationPossibilityStatus().getMessage());
					}else{
						logger.debug("Pool creation is not possible for custom option with data disks:" + requiredDataCount+
								" iFlash disks:" + metaCount+" spare data disks:"
								+requiredSparesCount+" ." +dd.getPoolCreationPossibilityStatus().getMessage());
					}
					modifiedMetaDisks.remove(modifiedMetaDisks.size()-1);
					// The warning flag describes one candidate only, so it is cleared before the
					// next, smaller one.
					noSufficientMetaRemaining = false;
				}
			}else{
				logger.debug("Pool creation is not possible for custom option with data disks:" + disksDistribution.getDataDisksCount()+
						" iFlash disks:" + disksDistribution.getMetaDisksCount()+" spare data disks:"
						+disksDistribution.getSpareDataDisksCount()+" spare meta disks:" + disksDistribution.getSpareMetaDisksCount()+ " ."+
						disksDistribution.getPoolCreationPossibilityStatus().getMessage());
			}
		}
	}
	
	private String getSuitableIflashType(int metaDiskSize,String raidMeta,Pool pool,PoolConfigProcessor processor){
		String raid = Pool.RedundancyType.IFLASH.getIflashValue();
		// Exactly 6 or 12 disks always get RAIDZ or RAIDZ2, whatever the configuration says.
		if(metaDiskSize == 6){
			raid = Pool.RedundancyType.IFLASHZ.getIflashValue();
			return raid;
		}else if(metaDiskSize == 12){
			raid = Pool.RedundancyType.IFLASHZ2.getIflashValue();
			return raid;
		}
		// With meta RAID "on", the meta layout follows the data parity, and a two-way mirror maps
		// to RAIDZ2. The parameter shadows the field, so the field itself never changes here.
		if(raidMeta.equalsIgnoreCase("on")){
			if((pool.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY) || (pool.getRedundancyType().equalsIgnoreCase("raidz2-d"))){
				raidMeta = Pool.RedundancyType.IFLASHZ2.getIflashValue();
			}else if((pool.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY) || (pool.getRedundancyType().equalsIgnoreCase("raidz3-d"))){
				raidMeta = Pool.RedundancyType.IFLASHZ3.getIflashValue();
			}else if((pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY) || (pool.getRedundancyType().equalsIgnoreCase("raidz-d"))){
				raidMeta = Pool.RedundancyType.IFLASHZ.getIflashValue();
			}else if((pool.getSimplePoolType() == Pool.SimplePoolType.TWO_WAY_MIRROR) || (pool.getRedundancyType().equalsIgnoreCase(Mirror2Processor.REDUNDANCY_TYPE))){
				raidMeta = Pool.RedundancyType.IFLASHZ2.getIflashValue();
			}
		}
		// Falls back to narrower layouts when there are too few disks, and to plain iFlash when
		// none fit. Each width counts the processor's meta spares. For example, a RAIDZ2 width of
		// 6 with 1 spare needs 7 disks.
		if(!raidMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASH.getIflashValue())){
			if((raidMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ.getIflashValue())) && (metaDiskSize >= (minimumssdGroupWidthRaidz + processor.getMetaSpareCount()))){
				raid = Pool.RedundancyType.IFLASHZ.getIflashValue();
			}else if(raidMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ2.getIflashValue())){
				if(metaDiskSize >= (minimumssdGroupWidthRaidz2  + processor.getMetaSpareCount())){
					raid = Pool.RedundancyType.IFLASHZ2.getIflashValue();
				}else if(metaDiskSize >= (minimumssdGroupWidthRaidz + processor.getMetaSpareCount())){
					raid = Pool.RedundancyType.IFLASHZ.getIflashValue();
				}
			}else if(raidMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ3.getIflashValue())){
				if(metaDiskSize >= (minimumssdGroupWidthRaidz3 + processor.getMetaSpareCount())){
					raid = Pool.RedundancyType.IFLASHZ3.getIflashValue();
				}else if(metaDiskSize >= (minimumssdGroupWidthRaidz2 + processor.getMetaSpareCount())){
					raid = Pool.RedundancyType.IFLASHZ2.getIflashValue();
				}else if(metaDiskSize >= (minimumssdGroupWidthRaidz + processor.getMetaSpareCount())){
					raid = Pool.RedundancyType.IFLASHZ.getIflashValue();
				}
			}	
		}
		return raid;
	}

	/**
	 * Same choice as getSuitableIflashType, except the thresholds compare against group width
	 * alone, without meta spares.
	 */
	private String getSuitableIflashTypeWhilePoolCreation(int metaDiskSize,String raidMeta,Pool pool,PoolConfigProcessor processor){
		String raid = Pool.RedundancyType.IFLASH.getIflashValue();
		if(metaDiskSize == 6){
			raid = Pool.RedundancyType.IFLASHZ.getIflashValue();
			return raid;
		}else if(metaDiskSize == 12){
			raid = Pool.RedundancyType.IFLASHZ2.getIflashValue();
			return raid;
		}
		if(raidMeta.equalsIgnoreCase("on")){
			if((pool.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY) || (pool.getRedundancyType().equalsIgnoreCase("raidz2-d"))){
				raidMeta = Pool.RedundancyType.IFLASHZ2.getIflashValue();
			}else if((pool.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY) || (pool.getRedundancyType().equalsIgnoreCase("raidz3-d"))){
				raidMeta = Pool.RedundancyType.IFLASHZ3.getIflashValue();
			}else if((pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY) || (pool.getRedundancyType().equalsIgnoreCase("raidz-d"))){
				raidMeta = Pool.RedundancyType.IFLASHZ.getIflashValue();
			}else if((pool.getSimplePoolType() == Pool.SimplePoolType.TWO_WAY_MIRROR) || (pool.getRedundancyType().equalsIgnoreCase(Mirror2Processor.REDUNDANCY_TYPE))){
				raidMeta = Pool.RedundancyType.IFLASHZ2.getIflashValue();
			}
		}
		if(!raidMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASH.getIflashValue())){
			if((raidMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ.getIflashValue())) && (metaDiskSize >= minimumssdGroupWidthRaidz )){
				raid = Pool.RedundancyType.IFLASHZ.getIflashValue();
			}else if(raidMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ2.getIflashValue())){
				if(metaDiskSize >= minimumssdGroupWidthRaidz2 ){
					raid = Pool.RedundancyType.IFLASHZ2.getIflashValue();
				}else if(metaDiskSize >= minimumssdGroupWidthRaidz ){
					raid = Pool.RedundancyType.IFLASHZ.getIflashValue();
				}
			}else if(raidMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ3.getIflashValue())){
				if(metaDiskSize >= minimumssdGroupWidthRaidz3 ){
					raid = Pool.RedundancyType.IFLASHZ3.getIflashValue();
				}else if(metaDiskSize >= minimumssdGroupWidthRaidz2 ){
					raid = Pool.RedundancyType.IFLASHZ2.getIflashValue();
				}else if(metaDiskSize >= minimumssdGroupWidthRaidz){
					raid = Pool.RedundancyType.IFLASHZ.getIflashValue();
				}
			}	
		}
		return raid;
	}
	/**
	 * Returns the fewest meta disks whose usable capacity reaches the configured meta-to-data
	 * ratio of the data capacity. It throws ZebiException when all the given meta disks together
	 * fall short.
	 */
	private int getMandatoryMetaDisksCount(List<Disk> unusedDataDisks,List<Disk> metaDisks,
			Pool pool,PoolConfigProcessor processor,boolean custom) throws ZebiException{
		double totalDataCapacity;
		double mandatoryMetaCapacity,usableCapacity = 0;
		int metaDisksCount = 0,count;
		List<Disk> tempDiskArray;
		List<Disk> tempMetaDisks;
		// Default minimum for custom layouts and existing pools. New pools built outside the
		// custom flow use a minimum that depends on the iFlash type instead.
		count = minIflashssdCount + minIflashSpareCount;
		int p;
		List<Disk> mirrorGroup;
		// With no processor given, one is built from the simple pool type.
		if(processor == null){
			if(pool.getSimplePoolType() == Pool.SimplePoolType.TWO_WAY_MIRROR){
				processor = new Mirror2Processor(pool);
			}else if(pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY){
				processor = new RaidzProcessor(pool,this);
			}else if(pool.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY){
				processor = new Raidz2Processor(pool,this);
			}else if(pool.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY){
				processor = new Raidz3Processor(pool,this);
			}
		}
		if(pool.getGuid() == null && !custom){
			count = getMinimumIflashSSDcount(getSuitableIflashType(metaDisks.size(),raidMeta,pool,processor),processor);
		}
		p = percentageFromRatio(mandatoryMinMetaToDataRatio);
		processor.setMinCachePercentage(p);
		totalDataCapacity = processor.getUsableDataCapacity(unusedDataDisks);
		// The ratio is "meta:data". For example, "1:100" against 50000 of data capacity requires
		// 500 of meta capacity. A malformed ratio throws here.
		mandatoryMetaCapacity = totalDataCapacity * Float.parseFloat(mandatoryMinMetaToDataRatio.split(":")[0])/Integer.parseInt(mandatoryMinMetaToDataRatio.split(":")[1]);
		if(pool.isIflashPool()){
			tempDiskArray = new ArrayList<Disk>();
			for(Disk disk:metaDisks){
			  tempDiskArray.add(disk);
			  metaDisksCount++ ;
			  // Capacity is not tested until the minimum disk count is reached, so the result is
			  // never below that minimum.
			  if(metaDisksCount  < count){
				  continue;
			  }
			  // Existing pools keep their current meta layout, while new pools get the layout
			  // suited to the disk count so far.
			  usableCapacity = processor.getUsableMetaCapacity(tempDiskArray, pool.getGuid() != null ? 
					  isPoolRaidzMeta(pool) :  getSuitableIflashType(metaDisksCount,raidMeta,pool,processor), this);
			  if(usableCapacity >= mandatoryMetaCapacity){
				  break;
			  }
			}
		}else{
			tempMetaDisks = new ArrayList<Disk>(metaDisks);
			// Adds mirror pairs until enough capacity is found or no more than the minimum count
			// of disks remains.
			while(tempMetaDisks.size() > count){
				mirrorGroup = processor.getDisks(tempMetaDisks, 2);
				// A mirror pair provides only the size of its smaller disk.
				usableCapacity += Math.min(mirrorGroup.get(0).getSize(), mirrorGroup.get(1).getSize());  
				 metaDisksCount+=2;	
			   // Usable space is taken as 63/64 of raw, so a raw 64 counts as 63.
			   if((usableCapacity * 63.0)/64.0 >= mandatoryMetaCapacity){
				   break;  
			   }
			}
			usableCapacity = (usableCapacity * 63.0)/64.0;
		}
		// Also reached with an empty meta list whenever any meta capacity is required.
		if(usableCapacity < mandatoryMetaCapacity){
			logger.debug("Not enough meta space available for data space, iFlash:{} data:{}",metaDisks.size(),unusedDataDisks.size());
			throw new ZebiException("Not enough meta space available for data space, iFlash:"+metaDisks.size()+
					" data:"+unusedDataDisks.size()+".");
		}
		if(pool.isIflashPool()){
			if(metaDisksCount < count){
				metaDisksCount = count; 
			}
		}else{
			// A mirrored meta layout needs at least one pair.
			if(metaDisksCount < 2){
				metaDisksCount = 2; 
			}
		}
		return metaDisksCount;
	}
	
	
	
}
