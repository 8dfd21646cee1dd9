package com.selsario.skywalk.project.service;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.maintenance.dto.Appliance;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.project.dto.DisksInfo;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolCreationPossibilityStatus;
import com.selsario.skywalk.project.dto.PoolCreationWizardData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.stereotype.Service;

/**
 * Registered as the Spring bean "poolService" and exposed to Flex clients as a remoting
 * destination.
 */
@RemotingDestination
@Service("poolService")
public class PoolService extends BaseZFSService implements IPoolService {

  @Autowired
  DiskService diskService;
  
  /**
   * The appliance model names the folder searched first, below the configKey folder, in
   * getCustomConfig.
   */
  @Value("${appliance.model}")
  public String applianceModel;
  
  @Value("${min.raid.groups.single.nvme}")
  public int minRaidGroupsSingleNVMe;

  @Value("${min.nvme.group.width.raidz}")
  public int minimumNvmeGroupWidthRaidz;

  @Value("${min.nvme.group.width.raidz2}")
  public int minimumNvmeGroupWidthRaidz2;

  @Value("${min.nvme.group.width.raidz3}")
  public int minimumNvmeGroupWidthRaidz3;
  
  private List<Disk> arrayDisksList = new ArrayList<Disk>();
  
  private String configKey = null;

  private static enum POOL_POSSIBILITY {
    SINGLE,
    HALF,
    SINGLE_DUAL,
    SINGLE_DUAL_CUSTOM
  }
  
  
  /**
   * Fills the wizard data for a hybrid pool and, when the disks could be split up,
   * also for an All-Flash pool.
   */
  private void fillWizardDataForMatchFlag(Pair<List<Disk>, List<Disk>> diskSplitUp
          , Pool pool, List<Disk> unusedHDDDisks, List<Disk> unusedMetaSSDDisks
          , PoolCreationWizardData wizardData, PoolCreationWizardData wizardDataAllFlash, 
          Pool.SimplePoolType simplepooltype, boolean nospare, int sparePolicy) {
    
    // If the disk split-up exists, create possibilities for both Hybrid and All Flash pools.
    // Otherwise only show the Hybrid pool possibility.
    List<Disk> allflashDisks;
    // The same pool object is reused for both fills, so iflashPool and flags are set again before
    // each call.
    List<Disk> hybridMetaDisks;
    if (diskSplitUp != null) {
      allflashDisks = diskSplitUp.getSecond();
      hybridMetaDisks = diskSplitUp.getFirst();
      if (hybridMetaDisks.size() > 0) {
        logger.debug("Supported pool type is both Hybrid and All Flash.");
        // Firstly, fill the info for Hybrid pool data; hdds are the data disks.
        pool.setIflashPool(true);
        pool.setFlags(0);
        // The hybrid fill uses the unused HDD and meta SSD lists. The first list of the split only
        // decides whether this fill happens.
        this.fillWizardDataWithSpecifiedSupportedDiskCounts(wizardData, pool
                , unusedHDDDisks, unusedMetaSSDDisks, POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM, true,simplepooltype,nospare, sparePolicy);
      }
      if (allflashDisks.size() > 0) {
        // All-Flash pool: the flash disks are the data disks and there are no meta disks.
        pool.setIflashPool(false);
        pool.setFlags(1);
        // The pool type must be ALL_FLASH before the fill, because single parity is offered only
        // to ALL_FLASH wizard data.
        wizardDataAllFlash.setPoolTypeSupported(PoolCreationWizardData.PoolType.ALL_FLASH);
        this.fillWizardDataWithSpecifiedSupportedDiskCounts(wizardDataAllFlash, pool
                , allflashDisks, new ArrayList<Disk>(), POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM, false,simplepooltype,nospare,sparePolicy);
        // Only iflashPool is restored here. The flags stay 1 after the All-Flash fill.
        pool.setIflashPool(true); // reset for further processing based on this information.
      }
    }
    else {
      logger.info("Could not split disks for hybrid and All Flash pools. Trying Hybrid alone.");
      logger.debug("Supported pool type is Hybrid.");
      // hdds are the data disks in a Hybrid pool.
      pool.setIflashPool(true);
      pool.setFlags(0);
      this.fillWizardDataWithSpecifiedSupportedDiskCounts(wizardData, pool, unusedHDDDisks
              , unusedMetaSSDDisks, POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM, true,simplepooltype,nospare, sparePolicy);
    }
  }

  /**
   * Works out which pool type the unused disks support and sets the matching pool flags.
   */
  private PoolCreationWizardData.PoolType findPoolTypeSupported(List<Appliance> unusedApplianceList, List<Disk> unusedHDDDisks, List<Disk> unusedMetaSSDDisks, 
            List<Disk> unusedGenericSSDDisks, List<Disk> unusedNVMeSSDDisks, Pool pool) {
    PoolCreationWizardData.PoolType poolTypeSupported = PoolCreationWizardData.PoolType.NONE;
    // NVMe counts as supported when the NVMe disks fill at least one minimum group width. The
    // single-parity width counts only while minRaidGroupsSingleNVMe is positive. The double and
    // triple widths count on their own.
    if ((minRaidGroupsSingleNVMe > 0 && unusedNVMeSSDDisks.size() >= minimumNvmeGroupWidthRaidz) || unusedNVMeSSDDisks.size() >= minimumNvmeGroupWidthRaidz2 || unusedNVMeSSDDisks.size() >= minimumNvmeGroupWidthRaidz3) {
      if(!unusedHDDDisks.isEmpty() && !unusedGenericSSDDisks.isEmpty() && !unusedMetaSSDDisks.isEmpty()){
        poolTypeSupported = PoolCreationWizardData.PoolType.HYBRID;
        // Set pool flags
        pool.setFlags(0);
        logger.info("poolTypeSupported ::"+poolTypeSupported);
        return poolTypeSupported;
      } 
      else if(!unusedGenericSSDDisks.isEmpty() || !unusedMetaSSDDisks.isEmpty() || !unusedHDDDisks.isEmpty()) {
          // NVMe_SAS returns without touching the pool flags, so the pool keeps whatever flags it
          // already had.
          poolTypeSupported = PoolCreationWizardData.PoolType.NVMe_SAS;
          logger.info("poolTypeSupported :" + poolTypeSupported);
          return poolTypeSupported;
      } else {
        // If HDD & GenericSSD & MetaSSD are empty, we should have the NVMe pool type
        poolTypeSupported = PoolCreationWizardData.PoolType.NVMe;
        logger.info("poolTypeSupported ::"+poolTypeSupported);
        // Set pool flags
        pool.setFlags(3); 
      }
    }
      // Any single disk whose chassis model is HD4000 makes the whole set FLASH_HD. The break
      // leaves only the inner loop, but later appliances cannot reset the result.
      for (Appliance unusedAppliance : unusedApplianceList) {
        List<Disk> unusedList = getAllDisksFromAppliance(unusedAppliance);
        for (Disk disk : unusedList) {
          if (disk.getSesChassisModel().equals("HD4000")) {
            poolTypeSupported = PoolCreationWizardData.PoolType.FLASH_HD;
            break;
          }
        }
      }
    
      if (poolTypeSupported == PoolCreationWizardData.PoolType.FLASH_HD) {
        // Set pool flags
        pool.setFlags(2);
      } else {
        // When neither branch matches, for example HDDs with no meta SSDs, the result stays NONE
        // and the flags are left unchanged. Resulting flags: 0 hybrid, 1 all flash, 2 FLASH_HD, 3
        // NVMe.
        if (unusedHDDDisks.size() == 0 && (!unusedMetaSSDDisks.isEmpty() || !unusedGenericSSDDisks.isEmpty())) {
          poolTypeSupported = PoolCreationWizardData.PoolType.ALL_FLASH;
          // Set pool flags
          pool.setFlags(1);
        } else if ((!unusedHDDDisks.isEmpty() && !unusedMetaSSDDisks.isEmpty())) {
          poolTypeSupported = PoolCreationWizardData.PoolType.HYBRID;
          // Set pool flags
          pool.setFlags(0);
        }
      }
    logger.info("poolTypeSupported :" + poolTypeSupported);
    return poolTypeSupported;
  }
  /**
   * Every disk is compared with the first disk's size as passed in. Both lists are checked before
   * throwing, so one ZebiException message can report both kinds of mismatch. This returns false
   * or throws; it never returns true. Empty lists pass.
   */
  private boolean getmismatchInDisks(PoolCreationWizardData wizardData ,List<Disk> dataDisks, List<Disk> metaDisks, long dataDiskSize, long metaDiskSize) {
    // Data Disk Check
    StringBuilder sb = new StringBuilder();
    boolean mismatchInDisks = false;
    for (Disk disk : dataDisks) {
      if (dataDiskSize != disk.getSize()) {
        mismatchInDisks = true;
        logger.debug("Mismatch in data disk sizes is detected. Disks with different sizes are not supported for pool creation. ");
        sb.append("Mismatch in data disk sizes is detected. Disks with different sizes are not supported for pool creation. ");
        break;
      }
    }
    // Meta Disk Check
    for (Disk disk : metaDisks) {
      if (metaDiskSize != disk.getSize()) {
        mismatchInDisks = true;
        logger.debug("Mismatch in iFlash disks is detected. Disks with different sizes are not supported for pool creation.");
        sb.append("Mismatch in iFlash disks is detected. Disks with different sizes are not supported for pool creation.");
        break;
      }
    }
      if (mismatchInDisks) {
          throw (new ZebiException(sb.toString()));
        }
        return mismatchInDisks;
    }
  
  /**
   * Evaluates only the RAID layout named by simplepooltype, and only if the platform supports it.
   * The three other layouts keep their seeded "not possible" message.
   */
  private void fillWizardDataWithSpecifiedSupportedDiskCounts(PoolCreationWizardData wizardData, Pool pool, List<Disk> dataDisks, List<Disk> metaDisks, POOL_POSSIBILITY poolPossibility, boolean warningsRequired, Pool.SimplePoolType simplepooltype, boolean nospare, int sparePolicy) {

    boolean mirrorStatus = false;
    boolean raidzStatus = false;
    boolean raidz2Status = false;
    boolean raidz3Status = false;
    boolean mismatchInDisks = false;
    
    DisksInfo mirrorDisksInfo = wizardData.getMirrorDisksInfo();
    DisksInfo raidzDisksInfo = wizardData.getRaidzDisksInfo();
    DisksInfo raidz2DisksInfo = wizardData.getRaidz2DisksInfo();
    DisksInfo raidz3DisksInfo = wizardData.getRaidz3DisksInfo();

    // A failure message is seeded only where no status has been set yet. A CREATION_POSSIBLE
    // status from an earlier call is therefore kept.
    if (mirrorDisksInfo.getPoolCreationPossibilityStatus() == null) {
      this.appendWizardFailureMessage(mirrorDisksInfo, "Two Way Mirror pool creation is not possible");
    }
    if (raidzDisksInfo.getPoolCreationPossibilityStatus() == null) {
      this.appendWizardFailureMessage(raidzDisksInfo, "Single-Parity pool creation is not possible");
    }
    if (raidz2DisksInfo.getPoolCreationPossibilityStatus() == null) {
      this.appendWizardFailureMessage(raidz2DisksInfo, "Double-Parity pool creation is not possible");
    }
    
    if (raidz3DisksInfo.getPoolCreationPossibilityStatus() == null) {
      this.appendWizardFailureMessage(raidz3DisksInfo, "Triple-Parity pool creation is not possible");
    }

    // Both sizes come from the first disk of each list, and an empty list gives 0. Every other
    // disk must match that size.
    long dataDiskSize = !dataDisks.isEmpty() ? dataDisks.get(0).getSize() : 0L;
    long metaDiskSize = !metaDisks.isEmpty() ? metaDisks.get(0).getSize() : 0L;
    String dataDiskSizeString = formatSize(dataDiskSize);
    String metaDiskSizeString = formatSize(metaDiskSize);

    // Data Disk size mismatch check 
    mismatchInDisks = this.getmismatchInDisks(wizardData, dataDisks, metaDisks, dataDiskSize, metaDiskSize);
    if(mismatchInDisks)
        return;
      
      wizardData.setDataDiskSize(dataDiskSizeString);
      wizardData.setMetaDiskSize(metaDiskSizeString);
      wizardData.setTotalDataDisksCount(dataDisks.size());
      wizardData.setTotalMetaDisksCount(metaDisks.size());
      
  if(simplepooltype==Pool.SimplePoolType.TWO_WAY_MIRROR && this.isMirrorSupported()){
    logger.debug("Getting pool wizard info for 2-way mirror type pool.");
    mirrorStatus = fillDisksInfo(wizardData, Pool.SimplePoolType.TWO_WAY_MIRROR, pool, dataDisks, metaDisks, poolPossibility, warningsRequired,nospare, sparePolicy);
    if(mirrorStatus) {
      logger.debug("Pool creation possibility is available for 2-way mirror type pool.");
      wizardData.getMirrorDisksInfo().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE,""));
    }
  }
  
  
// Create Raidz recommendation only if particular pool type is supported.
  if (simplepooltype == Pool.SimplePoolType.SINGLE_PARITY && this.isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY)) {
                // Single parity is evaluated only for ALL_FLASH wizard data. Any other pool type
                // gets the "not supported for hybrid" message instead.
                if (wizardData.getPoolTypeSupported().equals(PoolCreationWizardData.PoolType.ALL_FLASH)) {
                          logger.debug("Getting pool wizard info for Single-parity type pool.");
                          raidzStatus = fillDisksInfo(wizardData, Pool.SimplePoolType.SINGLE_PARITY, pool, dataDisks, metaDisks, poolPossibility, warningsRequired,nospare, sparePolicy);
                          if (raidzStatus) {
                                    logger.debug("Pool creation possibility is available for Single-parity type pool.");
                                    wizardData.getRaidzDisksInfo().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE,""));
                          }
                }
                else {
                          this.appendWizardFailureMessage(raidzDisksInfo, "Single-Parity pool creation is not supported for hybrid type of pool.");
                }
          
}

  //Create Raidz RAID2 recommendation only if particular pool type is supported.
  if(simplepooltype==Pool.SimplePoolType.DOUBLE_PARITY && this.isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY)){
    logger.debug("Getting pool wizard info for double-parity type pool.");
    raidz2Status = fillDisksInfo(wizardData, Pool.SimplePoolType.DOUBLE_PARITY, pool, dataDisks, metaDisks, poolPossibility, warningsRequired,nospare, sparePolicy);
    if(raidz2Status) {
      logger.debug("Pool creation possibility is available for double-parity type pool.");
      wizardData.getRaidz2DisksInfo().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE,""));
    }
    
}
  
  if(simplepooltype==Pool.SimplePoolType.TRIPLE_PARITY && this.isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY)){
    logger.debug("Getting pool wizard info for Triple-parity type pool.");
    raidz3Status=fillDisksInfo(wizardData, Pool.SimplePoolType.TRIPLE_PARITY, pool, dataDisks, metaDisks, poolPossibility, warningsRequired,nospare, sparePolicy);
    if(raidz3Status) {
      logger.debug("Pool creation possibility is available for Triple-parity type pool.");
      wizardData.getRaidz3DisksInfo().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE,""));
    }
  }
    }
  
  
  /**
   * Unlike the simple-pool variant, this evaluates every supported layout in turn and does not
   * check for a status that was already set.
   */
  private void fillWizardDataWithSupportedDiskCounts(PoolCreationWizardData wizardData, Pool pool, List<Disk> dataDisks, List<Disk> metaDisks, POOL_POSSIBILITY poolPossibility, boolean warningsRequired, boolean nospare, int sparePolicy) {
    
    boolean mirrorStatus = false;
    boolean raidzStatus = false;
    boolean raidz2Status = false;
    boolean raidz3Status = false;
    boolean mismatchInDisks = false;
    
    DisksInfo mirrorDisksInfo = wizardData.getMirrorDisksInfo();
    DisksInfo raidzDisksInfo = wizardData.getRaidzDisksInfo();
    DisksInfo raidz2DisksInfo = wizardData.getRaidz2DisksInfo();
    DisksInfo raidz3DisksInfo = wizardData.getRaidz3DisksInfo();

    // Each supported layout starts with an empty failure message. The message is replaced only
    // when fillDisksInfo succeeds.
    if (this.isMirrorSupported()) {
      this.appendWizardFailureMessage(mirrorDisksInfo, "");
    }
    if (this.isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY)) {
      this.appendWizardFailureMessage(raidzDisksInfo, "");
    }
    if (this.isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY)) {
    this.appendWizardFailureMessage(raidz2DisksInfo, "");
    }
    if (this.isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY)) {
      this.appendWizardFailureMessage(raidz3DisksInfo, "");
    }

    long dataDiskSize1 = !dataDisks.isEmpty() ? dataDisks.get(0).getSize() : 0;
    String formattedSize1 = formatSize(dataDiskSize1);
    long metaDiskSize1 = !metaDisks.isEmpty() ? metaDisks.get(0).getSize() : 0;
    String formattedSize2 = formatSize(metaDiskSize1);
     
    // Data Disk Check
    mismatchInDisks = this.getmismatchInDisks(wizardData, dataDisks, metaDisks, dataDiskSize1, metaDiskSize1);
    if (mismatchInDisks) {
      // return if disksize differs
      return;
    }
    
    wizardData.setDataDiskSize(formattedSize1);
    wizardData.setMetaDiskSize(formattedSize2);
    wizardData.setTotalDataDisksCount(dataDisks.size());
    wizardData.setTotalMetaDisksCount(metaDisks.size());
    
    // FLASH_HD pools are never offered a two-way mirror.
    if (wizardData.getPoolTypeSupported() != PoolCreationWizardData.PoolType.FLASH_HD) {
     //Create Mirror recommendation only if particular pool type is supported.
      if (this.isMirrorSupported()) {
        logger.debug("Getting pool wizard info for 2-way mirror type pool.");
        mirrorStatus = fillDisksInfo(wizardData, Pool.SimplePoolType.TWO_WAY_MIRROR, pool, dataDisks, metaDisks, poolPossibility, warningsRequired,nospare, sparePolicy);
        if(mirrorStatus) {
          logger.debug("Pool creation possibility is available for 2-way mirror type pool.");
          wizardData.getMirrorDisksInfo().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE,""));
        }
      }
    }
    
    // Single parity is offered only for ALL_FLASH and NVMe. Every other pool type gets the hybrid
    // message.
    if (wizardData.getPoolTypeSupported().equals(PoolCreationWizardData.PoolType.ALL_FLASH) || wizardData.getPoolTypeSupported().equals(PoolCreationWizardData.PoolType.NVMe)) {
      if (this.isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY)) {
        logger.debug("Getting pool wizard info for Single-parity type pool.");
        raidzStatus = fillDisksInfo(wizardData, Pool.SimplePoolType.SINGLE_PARITY, pool, dataDisks, metaDisks, poolPossibility, warningsRequired,nospare, sparePolicy);
        if(raidzStatus) {
          logger.debug("Pool creation possibility is available for Single-parity type pool.");
          wizardData.getRaidzDisksInfo().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE,""));
        }
      }
    } else {
      if (this.isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY)) {
        this.appendWizardFailureMessage(raidzDisksInfo, "Single-Parity pool creation is not supported for hybrid type of pool.");
      }
    }
   
    
   // Create Raidz RAID2 recommendation only if particular pool type is supported.
    if (this.isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY)){
    logger.debug("Getting pool wizard info for double-parity type pool.");
    raidz2Status = fillDisksInfo(wizardData, Pool.SimplePoolType.DOUBLE_PARITY, pool, dataDisks, metaDisks, poolPossibility, warningsRequired,nospare, sparePolicy);
    if(raidz2Status) {
      logger.debug("Pool creation possibility is available for double-parity type pool.");
      wizardData.getRaidz2DisksInfo().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE,""));
    }
    
  }
    
    if (this.isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY)){
          logger.debug("Getting pool wizard info for Triple-parity type pool.");
          raidz3Status=fillDisksInfo(wizardData, Pool.SimplePoolType.TRIPLE_PARITY, pool, dataDisks, metaDisks, poolPossibility, warningsRequired,nospare,sparePolicy);
          if(raidz3Status) {
            logger.debug("Pool creation possibility is available for Triple-parity type pool.");
            wizardData.getRaidz3DisksInfo().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE,""));
          }
        }
    
  }

  
  /**
   * A non-empty arrayDisksList is returned as it is. While it is empty, every call asks
   * diskService again.
   */
  private List<Disk> getArayDisksList() {
    if(arrayDisksList.size() > 0) {
      return arrayDisksList;
    }
    return diskService.getArrayDisks();
  }
  
  /**
   * Counts disks by their type string, for example three HDDs and two NVMe disks give {HDD=3,
   * NVMe=2}. Types that do not occur have no entry.
   */
  private HashMap<String, Integer> getTotals() {
    HashMap<String, Integer> result = new HashMap<String, Integer>();
    List<Disk> diskList = this.getArayDisksList();
    int n;
    for(Disk disk: diskList) {
      String type = disk.getDiskType();
      if(result.containsKey(type)) 
      {
        n = result.get(type);
        ++n;
        result.put(type, n);
      } else {
        result.put(type, 1);
      }
    }
    for(String type: result.keySet()) {
      n = result.get(type);
      logger.info("Found {} {} drives.", n, type);
    }
    return result;
  }
         
  // Builds a key of the form "<count>.<type>" for HDD, generic SSD and NVMe drives, joined by dots.
  private String getConfigKey() {
    List<String> result = new ArrayList<String>();
    String [] types = {Disk.TYPE_HDD, Disk.TYPE_GENERIC_SSD, Disk.TYPE_NVMe};
    HashMap<String, Integer> totals = this.getTotals();
    int n;
    for(String type: types)
    {
      if(totals.containsKey(type)) {
        n = totals.get(type);
        result.add(Integer.toString(n));
      }
      else {
        result.add("0");
      }
      result.add(type);
    }
    return String.join(".", result);
  }
  
  // Looks up a config resource, most specific path first; returns null if none exists.
  public Resource getCustomConfig(String configName, boolean useDefault) {
    // String concatenation turns a null configKey into the text "null" in this path segment.
    String path1 = "/main-config/" + applianceModel + "/" + this.configKey + "/" + configName;
    String path2 = "/main-config/" + applianceModel + "/" + configName;
    String defaultPath = "/main-config/" + configName;
    Resource result = null;
    result = new ClassPathResource(path1);
    if(result.exists()) {
      return result;
    }
    result = new ClassPathResource(path2);
    if(result.exists()) {
      return result;
    }
    if(useDefault) {
      result = new ClassPathResource(defaultPath);
      if(result.exists()){
        return result;
      }
    }
    return null;
  }
  
  /**
   * Integer.parseInt throws NumberFormatException when the key is missing, because getProperty
   * then returns null. It also throws when the value is not a decimal integer.
   */
  private Integer getProp(Properties config, String key) {
    return Integer.parseInt(config.getProperty(key));
  }
  
}
