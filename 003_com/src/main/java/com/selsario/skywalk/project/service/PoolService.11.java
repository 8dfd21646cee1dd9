package com.selsario.skywalk.project.service;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.ha.dto.HAStatus;
import com.selsario.skywalk.ha.dto.ResourceGroup;
import com.selsario.skywalk.ha.dto.ResourceGroupStatus;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.dto.UnusedDiskInfo;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolConfig;
import com.selsario.skywalk.project.dto.PoolCreationPossibilityStatus;
import com.selsario.skywalk.project.dto.PoolExpansionDiskConfig;
import com.selsario.skywalk.project.dto.PoolExpansionUserInput;
import com.selsario.skywalk.project.dto.VDevType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.stereotype.Service;

/**
 * Exposed as a remoting destination, so public methods can be called directly by remote clients
 * under this bean name.
 */
@Service("poolService")
@RemotingDestination
public class PoolService extends BaseZFSService implements IPoolService {

	@Autowired
	DiskService diskService;
	
	@Autowired
	private ClusterService clusterService;
	
	public static String OFFLINE = "Offline";

	@Value("${twowaymirror.pool.sectorsize}")
	public String twoWayMirrorPoolSectorsize;

	@Value("${doubleparity.pool.sectorsize}")
	public String doubleParityPoolSectorsize;

	@Value("${singleparity.pool.sectorsize}")
	public String singleParityPoolSectorsize;

	@Value("${tripleparity.pool.sectorsize}")
	public String tripleParityPoolSectorsize;

	@Value("${pool.config.meta.raid}")
	public String raidMeta;

	
	public void configurePoolToExpand(Pool pool, PoolExpansionUserInput data) {

		// Both arguments are required; everything below reads from them without further null
		// checks.
		if (pool == null || data == null) {
			throw new ZebiException("Pool or pool creation input info is empty ");
		}

		PoolConfigProcessor processor = null;
		List<Disk> dataDiskList = new ArrayList<>();
		List<Disk> metaDiskList = new ArrayList<>();
		List<Disk> spareDiskList = new ArrayList<>();
		List<Disk> rwDiskList = new ArrayList<>();
		List<Disk> alldataDiskList = new ArrayList<>();
		List<Disk> allmetaDiskList = new ArrayList<>();
		Boolean forceDataSpare=false;
		Boolean forceMetaSpare=false;

		PoolCreationPossibilityStatus status = new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE, "");
		UnusedDiskInfo unusedDiskInfo = diskService.getUnusedDiskInfo(true);
		PoolConfig poolConfig = pool.getPoolConfig();
		List<Disk> usedSpareDisksList = poolConfig.getDisks(VDevType.SPARE);
		long hddLargerSize=0L;
		long ssdLargerSize=0L;
		long nvmeLargerSize=0L;
		// Track the largest existing spare per type so that new disks larger than any spare can be
		// given their own spare. A type containing "HDD" or "NVMe" counts as that type; every
		// other type counts as SSD.
		if(usedSpareDisksList!=null) {
			//find the largest spare disk size for each disk type
			for (Disk disk : usedSpareDisksList) {
				if (disk.getDiskType().contains("HDD")) {
					if (hddLargerSize < disk.getSize())
						hddLargerSize = disk.getSize();
				} else if(disk.getDiskType().contains("NVMe")) {
						if(nvmeLargerSize < disk.getSize())
							nvmeLargerSize = disk.getSize();
					
				}else {
						if(ssdLargerSize < disk.getSize())
							ssdLargerSize = disk.getSize();

				}
			}
		}
		if (data.getDataDisksConfig() != null) {
			// With no HDD or SSD spare in the pool, no spare is forced for data; the user only
			// gets a warning.
			if (!(hddLargerSize > 0 || ssdLargerSize > 0)) {
				data.getDataDisksConfig().setWarningMessage(" New disk groups are being created using larger disks, No spare disk has been reserved from the selected disks. ");
			} else {
				long inputDataSize = data.getDataDisksConfig().getSizeInBytes();
				if (data.getDataDisksConfig().getType().equalsIgnoreCase("HDD")) {
					{
						// For example, with a largest HDD spare of 4 TB and new 8 TB HDDs, one of
						// the new disks becomes a spare, because the existing spare could not
						// replace it.
						if (hddLargerSize < inputDataSize) {
							forceDataSpare = true;
							logger.info("Expansion is done with Higher size of HDD {} Hence adding forcefully one spare", data.getDataDisksConfig().getSize());
						}
					}
				} else if (data.getDataDisksConfig().getType().equalsIgnoreCase("NVMe")) {
					if (nvmeLargerSize < inputDataSize) {
						forceDataSpare = true;
						logger.info("Expansion is done with Higher size of NVMe {} Hence adding forcefully one spare", data.getDataDisksConfig().getSize());
					}
				} else {
					if (ssdLargerSize < inputDataSize) {
						forceDataSpare = true;
						logger.info("Expansion is done with Higher size of SSD {} Hence adding forcefully one spare", data.getDataDisksConfig().getSize());
					}
				}
			}
		}
		// A meta spare is only considered when more than one meta disk is requested. Its size is
		// compared against the largest SSD spare, whatever the meta disk type.
		if (data.getMetaDisksConfig() != null && data.getMetaDisksConfig().getCount()>1) {
			if(ssdLargerSize >0 ) {
				long inputMetaSize=data.getMetaDisksConfig().getSizeInBytes();
				if(ssdLargerSize < inputMetaSize) {
					forceMetaSpare = true;
					logger.info("Expansion is done with Higher size of SSD {} Hence adding forcefully one spare",data.getMetaDisksConfig().getSize());
				}
			}
			else {
				data.getMetaDisksConfig().setWarningMessage(" New disk groups are being created using larger disks, No spare disk has been reserved from the selected disks. ");
			}

		}
		// Each pool kind draws data and meta candidates from different unused-disk groups. The
		// last branch covers HDD pools, whose meta goes on flash.
		if (pool.isAllssdHybrid()) {
			if(data.getDataDisksConfig()!=null) {
				List<Disk> unusedDataDisks = this.getAllDisksFromAppliance(unusedDiskInfo.getUnusedGenericSSD());
				SortedMap<Long, List<Disk>> UnusedDataDiskList = getAllUnusedDiskList(unusedDataDisks);

				// Only unused disks whose size equals the requested size in bytes exactly become
				// candidates. If no size group matches, the candidate list stays empty.
				Iterator<Long> keySetItr = UnusedDataDiskList.keySet().iterator();

				while(keySetItr.hasNext()){
					long size = keySetItr.next();
					if(size == data.getDataDisksConfig().getSizeInBytes()){
						alldataDiskList = UnusedDataDiskList.get(size);
					}
				}
			}

			if(data.getMetaDisksConfig()!=null) {
				List<Disk> unusedMetaDisks = this.getAllDisksFromAppliance(unusedDiskInfo.getUnusedMetaSSD());
				SortedMap<Long, List<Disk>> UnusedMetaDiskList = getAllUnusedDiskList(unusedMetaDisks);

				Iterator<Long> keySetmetaItr = UnusedMetaDiskList.keySet().iterator();
				while(keySetmetaItr.hasNext()){
					long size = keySetmetaItr.next();
					if(size == data.getMetaDisksConfig().getSizeInBytes()){
						allmetaDiskList = UnusedMetaDiskList.get(size);
					}
				}
			}
		}else if(pool.isAllSSDPool()||pool.isAllNVMe()) {
			if(data.getDataDisksConfig()!=null) {
				List<Disk> unusedDataDisks;
				if(pool.isAllNVMe())
					unusedDataDisks = this.getAllDisksFromAppliance(unusedDiskInfo.getUnusedNVMeSSD());
				else
					unusedDataDisks = this.getAllDisksFromAppliance(unusedDiskInfo.getUnusedDataSSD());
				SortedMap<Long, List<Disk>> UnusedDataDiskList = getAllUnusedDiskList(unusedDataDisks);

				Iterator<Long> keySetItr = UnusedDataDiskList.keySet().iterator();

				while(keySetItr.hasNext()){
					long size = keySetItr.next();
					if(size == data.getDataDisksConfig().getSizeInBytes()){
						alldataDiskList = UnusedDataDiskList.get(size);
					}
				}
			}
		}else {
			if(data.getDataDisksConfig()!=null) {
				List<Disk> unusedDataDisks = this.getAllDisksFromAppliance(unusedDiskInfo.getUnusedHDD());
				SortedMap<Long, List<Disk>> UnusedDataDiskList = getAllUnusedDiskList(unusedDataDisks);

				Iterator<Long> keySetItr = UnusedDataDiskList.keySet().iterator();

				while(keySetItr.hasNext()){
					long size = keySetItr.next();
					if(size == data.getDataDisksConfig().getSizeInBytes()){
						alldataDiskList = UnusedDataDiskList.get(size);
					}
				}
			}


			if(data.getMetaDisksConfig()!=null) {
				List<Disk> unusedSSDDisks = this.getAllDisksFromAppliance(unusedDiskInfo.getUnusedDataSSD());
				List<Disk> unusedNVMeSSDDisks = this.getAllDisksFromAppliance(unusedDiskInfo.getUnusedNVMeSSD());
				List<Disk> unusedMetaDisks;
				// In a pool that is neither all-SSD nor all-NVMe, meta disks come from unused NVMe
				// whenever any exists; data SSDs are used only when there are no unused NVMe
				// disks.
				if(unusedNVMeSSDDisks.size() > 0)
					unusedMetaDisks = unusedNVMeSSDDisks;
				else
					unusedMetaDisks =  unusedSSDDisks;
					SortedMap<Long, List<Disk>> UnusedMetaDiskList = getAllUnusedDiskList(unusedMetaDisks);

				Iterator<Long> keySetmetaItr = UnusedMetaDiskList.keySet().iterator();
				while(keySetmetaItr.hasNext()){
					long size = keySetmetaItr.next();
					if(size == data.getMetaDisksConfig().getSizeInBytes()){
						allmetaDiskList = UnusedMetaDiskList.get(size);
					}
				}
			}
		}
		if (data.getDataDisksConfig() != null) {
			int currentDataCount = data.getDataDisksConfig().getCount();
			if (forceDataSpare) {
				currentDataCount--;
				// The first candidate becomes the spare and the data count drops by one. For
				// example, 7 requested disks give 1 spare and 6 data disks.
				spareDiskList.add(alldataDiskList.remove(0));
				data.getDataDisksConfig().setWarningMessage(" 1 disk will be chosen as hot spare for the disk groups created from new larger disk size. ");
			}
			for (int i = 0; i < currentDataCount; i++) {
				if (alldataDiskList != null && alldataDiskList.size() > 0) {
					dataDiskList.add(alldataDiskList.get(i));
				}
			}
		}
		if (data.getMetaDisksConfig() != null) {
			int currentMetaCount = data.getMetaDisksConfig().getCount();
			// The count check repeats the one made when forceMetaSpare was set, so at least one
			// meta disk always stays for meta use.
			if (forceMetaSpare && currentMetaCount > 1) {
				currentMetaCount--;
				spareDiskList.add(allmetaDiskList.remove(0));
				data.getMetaDisksConfig().setWarningMessage(" 1 disk will be chosen as hot spare for the disk groups created from new larger disk size. ");
			}
			for (int i = 0; i < currentMetaCount; i++) {
				if (allmetaDiskList != null && allmetaDiskList.size() > 0) {
					// Meta disks are removed from the candidate list rather than read by index, so
					// the read/write cache loop below picks from whatever meta left behind and
					// never reuses a meta disk.
					metaDiskList.add(allmetaDiskList.remove(0));
				}
			}
		}
		if(data.getRwCacheDisksConfig()!=null) {
			for (int i = 0; i < data.getRwCacheDisksConfig().getCount(); i++) {
				if (allmetaDiskList != null && allmetaDiskList.size() > 0) {
					// Read/write cache disks share the meta candidate list, indexed from its
					// remaining head.
					rwDiskList.add(allmetaDiskList.get(i));
				}
			}
		}
		//Below data utilised to show message on pool expand UI model
		if(pool.getSimplePoolType()==Pool.SimplePoolType.TWO_WAY_MIRROR) {
			// Sector size comes from a per-layout property and is set on the pool before the
			// processor is built from it.
			pool.setSectorsize(twoWayMirrorPoolSectorsize);

			processor = new Mirror2Processor(pool, dataDiskList, spareDiskList, metaDiskList, rwDiskList);
			if(pool.isIflashPool()) {
				status = sufficientMetaAvailable(pool,metaDiskList,new ArrayList<>(),null,new ArrayList<>(),
						dataDiskList, false, processor, data);
			}
			// Status starts as CREATION_POSSIBLE and changes only for iflash pools. Both branches
			// run the expansion; the other branch only adds a warning.
			if(status.getPoolCreationStatus()==PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
				processor.processForExpansion(raidMeta,this,data);
			}else {
				processor.processForExpansion(raidMeta,this,data);
				//update the warning message to let user know that this meta processor cannot support this expansion.
				if(data.getDataDisksConfig()!=null) {
					data.getDataDisksConfig().setWarningMessage(" Current selected meta is not sufficient for the new expanded data size. ");
				}
			}
		} else if(pool.getSimplePoolType() == 
				Pool.SimplePoolType.DOUBLE_PARITY) {

			pool.setSectorsize(doubleParityPoolSectorsize);

			RaidProcessor raidProcessor = new Raidz2Processor(pool, dataDiskList, spareDiskList, metaDiskList, rwDiskList, this);
			if(data.getDataDisksConfig() !=null){
				PoolExpansionDiskConfig.MatchVdev matchvdev = data.getDataDisksConfig().getMatchVdev();
				// Only MatchVdev.TRUE enables matching; any other value, null included, disables
				// it.
				boolean closure= matchvdev==PoolExpansionDiskConfig.MatchVdev.TRUE?true:false;
				raidProcessor.setExpansionMatchVdev(closure);
			}
			if(pool.isIflashPool()) {
				status = sufficientMetaAvailable(pool,metaDiskList,new ArrayList<>(),null,new ArrayList<>(),
						dataDiskList, false, raidProcessor, data);
			}
			if(status.getPoolCreationStatus()==PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
				raidProcessor.processForExpansion(raidMeta,this,data);
			}else {
				raidProcessor.processForExpansion(raidMeta,this,data);
				//update the warning message to let user know that this meta processor cannot support this expansion.
				if(data.getDataDisksConfig()!=null) {
					data.getDataDisksConfig().setWarningMessage(" Current selected meta is not sufficient for the new expanded data size. ");
				}
			}
			//This string will hold the message like meta configration changed
			if (data.getDataDisksConfig() != null) {
				// This replaces any warning set earlier on the data config, including the spare
				// and meta-sufficiency messages, with the processor's own text.
				data.getDataDisksConfig().setWarningMessage(raidProcessor.getWarningMessage().toString());
			}


		} else if(pool.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY) {
			pool.setSectorsize(tripleParityPoolSectorsize);
			RaidProcessor raidProcessor = new Raidz3Processor(pool, dataDiskList, spareDiskList, metaDiskList, rwDiskList, this);
			if(data.getDataDisksConfig() !=null){
				PoolExpansionDiskConfig.MatchVdev matchvdev = data.getDataDisksConfig().getMatchVdev();
				boolean closure= matchvdev==PoolExpansionDiskConfig.MatchVdev.TRUE?true:false;
				raidProcessor.setExpansionMatchVdev(closure);
			}
			if(pool.isIflashPool()) {
				status = sufficientMetaAvailable(pool,metaDiskList,new ArrayList<>(),null,new ArrayList<>(),
						dataDiskList, false, raidProcessor, data);
			}
			if(status.getPoolCreationStatus()==PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
				raidProcessor.processForExpansion(raidMeta,this,data);
			}else {
				raidProcessor.processForExpansion(raidMeta,this,data);
				if(data.getDataDisksConfig()!=null) {
					data.getDataDisksConfig().setWarningMessage(" Current selected meta is not sufficient for the new expanded data size. ");
				}
			}
			//This string will hold the message like meta configration changed
			if (data.getDataDisksConfig() != null) {
				data.getDataDisksConfig().setWarningMessage(raidProcessor.getWarningMessage().toString());
			}

		} else if( pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY ) {
			pool.setSectorsize(singleParityPoolSectorsize);
			RaidProcessor raidProcessor = new RaidzProcessor(pool, dataDiskList, spareDiskList, metaDiskList, rwDiskList, this);

			if(data.getDataDisksConfig() !=null){
				PoolExpansionDiskConfig.MatchVdev matchvdev = data.getDataDisksConfig().getMatchVdev();
				boolean closure= matchvdev==PoolExpansionDiskConfig.MatchVdev.TRUE?true:false;
				raidProcessor.setExpansionMatchVdev(closure);
			}

			if(pool.isIflashPool()) {
				status = sufficientMetaAvailable(pool,metaDiskList,new ArrayList<>(),null,new ArrayList<>(),
						dataDiskList, false, raidProcessor, data);
			}
			if(status.getPoolCreationStatus()==PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
				raidProcessor.processForExpansion(raidMeta,this,data);
			}else {
				raidProcessor.processForExpansion(raidMeta,this,data);
				if(data.getDataDisksConfig()!=null) {
					data.getDataDisksConfig().setWarningMessage(" Current selected meta is not sufficient for the new expanded data size. ");
				}
			}
			//This string will hold the message like meta configration changed
			if (data.getDataDisksConfig() != null) {
				data.getDataDisksConfig().setWarningMessage(raidProcessor.getWarningMessage().toString());
			}

		}

	}
	
	/**
	 * Returns true when the resource group on the active node of either the local or the peer side
	 * is offline. Both sides are checked so that each offline one is logged.
	 */
	private boolean isAnyDefaultResourceGroupOffline() {
		
		boolean offlineStatus = false;
		
		
		try {
			HAStatus haStatus = clusterService.getHAStatus();
			ResourceGroup localRG = haStatus.getLocalResourceGroup();
			ResourceGroup peerRG = haStatus.getPeerResourceGroup();
			
			//get the RG status
			HashMap<String, ResourceGroupStatus> localRGStatus = localRG.getStatus();
			HashMap<String, ResourceGroupStatus> peerRGStatus = peerRG.getStatus();
			
			// The state string must equal OFFLINE exactly, case included.
			if(localRGStatus.get(localRG.getActiveNode()).getState().equals(OFFLINE)) {
				offlineStatus = true;
				logger.error("Local node default resource group is offline.");
			}
			
			if(peerRGStatus.get(peerRG.getActiveNode()).getState().equals(OFFLINE)) {
				offlineStatus = true;
				logger.error("Peer node default resource group is offline.");
			}
			
		} catch (Exception e) {
			logger.error("Unable to find resource group status. {}", e.getMessage());
			throw new ZebiException("Unable to find resource group status. ", e);
		}
		
		return offlineStatus;
	}
 

	
	/**
	 * This will help calculated possibility of pool creation
	 */
	private enum POOL_POSSIBILITY {SINGLE,HALF,SINGLE_DUAL,SINGLE_DUAL_CUSTOM};
	
}
