package com.selsario.skywalk.project.service;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.project.dto.Pool;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.stereotype.Service;

@Service("poolService")
@RemotingDestination
public class PoolService extends BaseZFSService implements IPoolService {
	
	@Value("${min.mirror.groups}")
	public  int minMirrorGroups;
	
	@Value("${min.iflash.spare.count}")
	public  int minIflashSpareCount;

	
	/**
	 * Splits the unused SSDs into a pair of (hybrid metadata SSDs, all-flash data SSDs), or
	 * returns null when no split fits. More than two distinct SSD sizes throws a ZebiException,
	 * which is raised outside the try blocks and so reaches the caller.
	 */
	private Pair<List<Disk>,List<Disk>> getHybridAllFlashDiskSplitUp(Pool pool, Pool.SimplePoolType poolType, List<Disk> unusedHDDDisks, List<Disk> unusedMetaSSDDisks, boolean lastPool) {
		Pair<List<Disk>,List<Disk>> splitUp = null;
		int minDataDisksForHybrid = 0;
		int minDataDisksForAllFlash = 0;
		PoolConfigProcessor processor = null;
		Boolean mismatchInSSDDisks = false;
		long maxSSDDiskSize = 0;
		TreeSet<Long> uniqueMetaSSDDisksSize = new TreeSet<Long>();
		List<Disk> allFlashDisks =  new ArrayList<Disk>();
		List<Disk> hybridMetaDisks =  new ArrayList<Disk>();

		for (Disk disk : unusedMetaSSDDisks) {
			uniqueMetaSSDDisksSize.add(disk.getSize());
		}
		
			if(uniqueMetaSSDDisksSize.size()==1){
				mismatchInSSDDisks = false;
				
			}else if(uniqueMetaSSDDisksSize.size() > 2){
				// multiple disk size exists.
				mismatchInSSDDisks = true;
				throw new ZebiException("Unable to create the pool with three types of SSD's");
			}else{
				// two types of Disk
				mismatchInSSDDisks = true;
				// With two sizes, the larger SSDs become all-flash data disks and the smaller ones
				// become hybrid metadata.
				maxSSDDiskSize = uniqueMetaSSDDisksSize.last();
			}


		// These checks run in order and fall back. If there are too few HDDs for triple parity,
		// the minimums drop to double parity, and then to a two-way mirror.
		if (poolType == Pool.SimplePoolType.TRIPLE_PARITY) {
			processor = new Raidz3Processor(pool, this);
			minDataDisksForHybrid = getMinRequiredDataDisksToCreateTripleParityPool(0) + processor.getSpareCount();
			minDataDisksForAllFlash = getMinRequiredDataDisksToCreateTripleParityPool(1) + processor.getSpareCount();
		}

		if (poolType == Pool.SimplePoolType.DOUBLE_PARITY || unusedHDDDisks.size() < minDataDisksForHybrid) {
			processor = new Raidz2Processor(pool, this);
			minDataDisksForHybrid = getMinRequiredDataDisksToCreateDoubleParityPool(0) + processor.getSpareCount();
			minDataDisksForAllFlash = getMinRequiredDataDisksToCreateDoubleParityPool(1) + processor.getSpareCount();
		}

		if (poolType == Pool.SimplePoolType.TWO_WAY_MIRROR || unusedHDDDisks.size() < minDataDisksForHybrid) {
			processor = new Mirror2Processor(pool);
			minDataDisksForHybrid = (Mirror2Processor.GROUP_WIDTH * minMirrorGroups ) + processor.getSpareCount();
			minDataDisksForAllFlash = (Mirror2Processor.GROUP_WIDTH * minMirrorGroups) + processor.getSpareCount();
		}

		// Single parity sets the hybrid minimum to 0. Below, a non-last pool with same-size SSDs
		// then never gets a split.
		if (poolType == Pool.SimplePoolType.SINGLE_PARITY) {
			processor = new RaidzProcessor(pool, this);
			minDataDisksForHybrid = 0;
			minDataDisksForAllFlash = getMinRequiredDataDisksToCreateSingleParityPool(1) + processor.getSpareCount();
		}

		if(!mismatchInSSDDisks){

			if (!lastPool) {
				if ((unusedMetaSSDDisks.size()) >= getMinimumIflashSSDcount(Pool.RedundancyType.IFLASH.getIflashValue(), null) && minDataDisksForHybrid > 0 && minDataDisksForAllFlash > 0) {
					if ((unusedHDDDisks.size()) >= minDataDisksForHybrid) {
						try {
							int mandatoryMetaDisksCount = getMandatoryMetaDisksCount(unusedHDDDisks, unusedMetaSSDDisks, pool, processor, true);
							int remainingSSDs = (unusedMetaSSDDisks.size() - mandatoryMetaDisksCount);
							if (mandatoryMetaDisksCount > 0 && remainingSSDs >= minDataDisksForAllFlash) {
								// For example, with 12 SSDs, 4 mandatory, an all-flash minimum of
								// 6 and 2 spares, 8 remain and 8 >= 8. Hybrid then takes 6 and
								// all-flash takes 6.
								if(remainingSSDs >= (minIflashSpareCount + minDataDisksForAllFlash)){
									// enough SSDs remain for spares, so increase the hybrid count.
									mandatoryMetaDisksCount = (mandatoryMetaDisksCount + minIflashSpareCount);
								}
								// Hybrid gets the first SSDs in list order. Both parts are copied
								// into new lists.
								hybridMetaDisks = new ArrayList<>(unusedMetaSSDDisks.subList(0, mandatoryMetaDisksCount));
								allFlashDisks = new ArrayList<>(unusedMetaSSDDisks.subList(mandatoryMetaDisksCount, unusedMetaSSDDisks.size()));
								splitUp = new Pair<>(hybridMetaDisks, allFlashDisks);
							}
						} catch (Exception e) {
							logger.error("Unable to split disks to verify Hybrid and All-flash support. {}", e.getMessage());
						}
					}
				}
			} else {
				// Last pool.
				if ((unusedHDDDisks.size()) >= minDataDisksForHybrid) {
					// The last pool gives every SSD to one side, and hybrid wins when there are
					// enough HDDs.
					splitUp = new Pair<>(unusedMetaSSDDisks, new ArrayList<Disk>());
				} else if (unusedMetaSSDDisks.size() >= minDataDisksForAllFlash) {
					splitUp = new Pair<>(new ArrayList<Disk>(), unusedMetaSSDDisks);
				}
			}
		
		}else{
		// Handling mixed disks
			try{
				for (Disk disk : unusedMetaSSDDisks) {
					if(maxSSDDiskSize == disk.getSize()){
						allFlashDisks.add(disk);
					}else{
						hybridMetaDisks.add(disk);
					}
				}
				if (!lastPool) {

					if ((hybridMetaDisks.size()) >= getMinimumIflashSSDcount(Pool.RedundancyType.IFLASH.getIflashValue(), null) && hybridMetaDisks.size() > 0 && allFlashDisks.size() >= minDataDisksForAllFlash && (unusedHDDDisks.size()) >= minDataDisksForHybrid) {
						int mandatoryMetaDisksCount = getMandatoryMetaDisksCount(unusedHDDDisks, hybridMetaDisks, pool, processor, false);
						if (mandatoryMetaDisksCount > 0 && hybridMetaDisks.size() >= mandatoryMetaDisksCount) {
							splitUp = new Pair<List<Disk>, List<Disk>>(hybridMetaDisks, allFlashDisks);
						}
					}else if(allFlashDisks.size() >= minDataDisksForAllFlash){
						splitUp = new Pair<List<Disk>, List<Disk>>(hybridMetaDisks, allFlashDisks);
					}
				}else{
					// Last pool.
					if ((unusedHDDDisks.size()) >= minDataDisksForHybrid && hybridMetaDisks.size() >= getMinimumIflashSSDcount(Pool.RedundancyType.IFLASH.getIflashValue(), null)) {
						if(allFlashDisks.size() >= minDataDisksForAllFlash){
							splitUp = new Pair<List<Disk>, List<Disk>>(hybridMetaDisks, allFlashDisks);	
						}else{
							splitUp = new Pair<List<Disk>, List<Disk>>(hybridMetaDisks, new ArrayList<Disk>());
						}
					}else if(allFlashDisks.size() >= minDataDisksForAllFlash){
						splitUp = new Pair<List<Disk>, List<Disk>>(new ArrayList<Disk>(), allFlashDisks);
					}
				}

			}catch (Exception e) {
				logger.error("Unable to split disks to verify Hybrid and All-flash support. {}", e.getMessage());
			}
		}
		
		// A null return means neither hybrid nor all-flash fits.
		return  splitUp;
	}

}
