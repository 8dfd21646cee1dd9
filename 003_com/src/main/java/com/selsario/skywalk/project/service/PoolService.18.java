package com.selsario.skywalk.project.service;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.project.dto.DisksInfo;
import com.selsario.skywalk.project.dto.Pool;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.stereotype.Service;

/**
 * Spring registers this as the "poolService" bean and exposes it as a Flex remoting destination.
 */
@Service("poolService")
@RemotingDestination
public class PoolService
    extends BaseZFSService
    implements IPoolService
{

    /**
     * Spring injects these limits from property placeholders, and updateGlobalVars can later
     * replace most of them with values from a custom spring.properties file.
     */
    @Value("${infiniflash.raid.group.width}")
    public int infiniflashRaidGroupWidth;
    
    @Value("${disk.validation.stage}")
    public String diskValidationStage;
    
    @Value("${disk.validation.script}")
    public String diskValidationScript;
    
    @Value("${disk.validation.hdd.speed.test}")
    public String diskValidationHddSpeedTest;
    
    @Value("${disk.validation.ssd.speed.test}")
    public String diskValidationSsdSpeedTest;
    
    @Value("${custom.pool.configurations.enabled}")
    public String customPoolConfigurationsEnabled;
    
    @Value("${max.ssd.group.width.raidz}")
    public int maximumssdGroupWidthRaidz;
    
	@Value("${max.ssd.group.width.raidz2}")
    public int maximumssdGroupWidthRaidz2;
	
	@Value("${max.hdd.group.width.raidz2}")
    public int maximumhddGroupWidthRaidz2;
	
	@Value("${max.ssd.group.width.raidz3}")
    public int maximumssdGroupWidthRaidz3;
	
	@Value("${max.hdd.group.width.raidz3}")
    public int maximumhddGroupWidthRaidz3;
    
    @Value("${min.ssd.group.width.raidz}")
    public int minimumssdGroupWidthRaidz;
    
    @Value("${min.ssd.group.width.raidz2}")
    public int minimumssdGroupWidthRaidz2;
    
	@Value("${min.hdd.group.width.raidz2}")
    public int minimumhddGroupWidthRaidz2;
	
	@Value("${min.ssd.group.width.raidz3}")
    public int minimumssdGroupWidthRaidz3;
	
	@Value("${min.hdd.group.width.raidz3}")
    public int minimumhddGroupWidthRaidz3;

    @Value("${min.raid.groups.double.allflash}")
    public int minRaidGroupsDoubleAllFlash;
    
    @Value("${min.raid.groups.single.nvme}")
    public int minRaidGroupsSingleNVMe;
    
    @Value("${min.raid.groups.double.nvme}")
    public int minRaidGroupsDoubleNVMe;
    
    @Value("${min.raid.groups.triple.nvme}")
    public int minRaidGroupsTripleNVMe;
    
    @Value("${min.nvme.group.width.raidz}")
    public int minimumNvmeGroupWidthRaidz;

    @Value("${min.nvme.group.width.raidz2}")
    public int minimumNvmeGroupWidthRaidz2;
    
    @Value("${min.nvme.group.width.raidz3}")
    public int minimumNvmeGroupWidthRaidz3;
    
    @Value("${max.nvme.group.width.raidz}")
    public int maximumNvmeGroupWidthRaidz;

    @Value("${max.nvme.group.width.raidz2}")
    public int maximumNvmeGroupWidthRaidz2;
    
    @Value("${max.nvme.group.width.raidz3}")
    public int maximumNvmeGroupWidthRaidz3;
    
    
    /**
     * Method to reload the pool configuration values from the custom spring.properties,
     * overriding the injected values. Does nothing if no custom configuration is found.
     */
    private void updateGlobalVars()
    {
        // Without a custom file, the values injected by Spring stay in effect.
        Resource resource = getCustomConfig("spring.properties", false);
        if (resource == null) {
            return;
        }

        try {
            Properties prop = PropertiesLoaderUtils.loadProperties(resource);

            // Only the fields assigned here are overridden; infiniflashRaidGroupWidth and
            // minRaidGroupsDoubleAllFlash always keep their injected values.
            minRaidGroupsSingleNVMe = getProp(prop, "min.raid.groups.single.nvme");
            minRaidGroupsDoubleNVMe = getProp(prop, "min.raid.groups.double.nvme");
            minRaidGroupsTripleNVMe = getProp(prop, "min.raid.groups.triple.nvme");

            // NVMe disks for pool configurations
            minimumNvmeGroupWidthRaidz = getProp(prop, "min.nvme.group.width.raidz");
            minimumNvmeGroupWidthRaidz2 = getProp(prop, "min.nvme.group.width.raidz2");
            minimumNvmeGroupWidthRaidz3 = getProp(prop, "min.nvme.group.width.raidz3");
            maximumNvmeGroupWidthRaidz = getProp(prop, "max.nvme.group.width.raidz");
            maximumNvmeGroupWidthRaidz2 = getProp(prop, "max.nvme.group.width.raidz2");
            maximumNvmeGroupWidthRaidz3 = getProp(prop, "max.nvme.group.width.raidz3");

            minimumssdGroupWidthRaidz = getProp(prop, "min.ssd.group.width.raidz");
            minimumssdGroupWidthRaidz2 = getProp(prop, "min.ssd.group.width.raidz2");
            minimumssdGroupWidthRaidz3 = getProp(prop, "min.ssd.group.width.raidz3");

            maximumssdGroupWidthRaidz = getProp(prop, "max.ssd.group.width.raidz");
            maximumssdGroupWidthRaidz2 = getProp(prop, "max.ssd.group.width.raidz2");
            maximumssdGroupWidthRaidz3 = getProp(prop, "max.ssd.group.width.raidz3");

            maximumhddGroupWidthRaidz2 = getProp(prop, "max.hdd.group.width.raidz2");
            minimumhddGroupWidthRaidz2 = getProp(prop, "min.hdd.group.width.raidz2");

            maximumhddGroupWidthRaidz3 = getProp(prop, "max.hdd.group.width.raidz3");
            minimumhddGroupWidthRaidz3 = getProp(prop, "min.hdd.group.width.raidz3");

            // Properties.getProperty returns null for a missing key, so a custom file without one
            // of these keys sets that field to null.
            diskValidationStage = prop.getProperty("disk.validation.stage");
            diskValidationScript = prop.getProperty("disk.validation.script");
            diskValidationHddSpeedTest = prop.getProperty("disk.validation.hdd.speed.test");
            diskValidationSsdSpeedTest = prop.getProperty("disk.validation.ssd.speed.test");
            customPoolConfigurationsEnabled = prop.getProperty("custom.pool.configurations.enabled");

        }catch(IOException e) {
            // A custom file that exists but cannot be read is treated as fatal, not as a reason to
            // fall back to the injected values.
            throw new ZebiException("Unable to get custom configuration for pool.", e);
        }
    }

    /**
     * Method to check and return the list of disk that were marked as spare. This
     * method will return the marked spare disks irrespective of chassis count
     * And disk type
     * 
     * @return list of disk that were marked as spare
     */
    private List<Disk> getAllSpares()
    {
        List<Disk> result = new ArrayList<>();
        List<Disk> diskList = getArayDisksList();

        for (Disk disk : diskList) {
            // Every disk marked as a spare is collected, whatever its chassis or type.
            if (disk.getUseType().equals(Disk.USETYPE_SPARE)) {
                result.add(disk);
            }
        }

        return result;
    }

    /**
     * Method to prepare a mapping of chassis index and spare disks
     *
     * @return a mapping of chassis index and spare disk
     */
    private HashMap<Integer, Disk> getChassisesSparesMapping()
    {
        List<Disk> diskList = getArayDisksList();
        HashMap<Integer, Disk> result = new HashMap<>();

        for(Disk disk : diskList) {
            int index = disk.getChassisIndex();

            if (disk.getUseType().equals(Disk.USETYPE_SPARE)) {
                // put replaces earlier entries, so a chassis with several spares keeps only the
                // last one in list order. The map size therefore counts chassis, not spares.
                result.put(index, disk);
            }
        }

        return result;
    }

    /**
     * Method to get the number of chassises that were assigned a spare disk
     *
     * @return an integer value representing the number of chassis that were assigned a spare disk
     */
    private int getChassisesSparesNumber()
    {
        HashMap <Integer, Disk> result = getChassisesSparesMapping();
        return result.size();
    }

    /**
     * Method to get the required number of spare disks based on the number of chassis
     *
     * @param disks various data disks
     * @param shared if true, chassis that already have a spare disk are not counted
     * @return an integer value representing number of spare disks required
     */
    private int getRequiredSparesNumber(List<Disk> disks, boolean shared)
    {
        Map<Integer, Disk> sparesMapping = getChassisesSparesMapping();
        Map<Integer, List<Disk>> disksMapping = DiskService.arrangeDisksByChassis(disks);

        int result = 0;

        // One spare is needed per chassis that holds data disks. For example, with data disks in
        // chassis 0, 1 and 2 and a spare already in chassis 1, shared gives 2 and unshared gives
        // 3. An empty list gives 0.
        for (Integer chassisIndex : disksMapping.keySet()) {
            if (shared && sparesMapping.containsKey(chassisIndex)) {
                continue;
            }

            result++;
        }

        return result;
    }

    /**
     * Method will check the state of user selected the no spare option and if so, return 0 irrespective
     * of the incoming value
     * 
     * @param value incoming value for spare
     * @param noSpare state of no-spare option
     * 
     * @return 0 if noSpare is true otherwise same incoming value (input value)
     */
    private int considerNoSpare(int value, boolean noSpare)
    {
        // Choosing no spare forces 0 whatever count was computed.
        if (noSpare) {
            return 0;
        }

        return value;
    }

    /**
     * Computes spare and data disk counts for the given spare policy.
     *
     * @return array of required spares, required minimum spares and required data disks
     */
    private int[] considerSparePolicy(List<Disk> dataDisks, int sparePolicy)
    {
        int[] res = new int[3];

        int requiredSpares = 0;
        int requiredMinSpares = 0;
        int requiredDataDisks = 0;
        int dataDisksSize = dataDisks.size();

        switch(sparePolicy)
        {
        case 0:
            requiredSpares = 0;
            requiredMinSpares = 0;
            break;

        case 1:

            // Policy 1 asks for one spare for every chassis holding data disks, even where a spare
            // already exists.
            requiredSpares = getRequiredSparesNumber(dataDisks, false);
            requiredMinSpares = requiredSpares;
            break;

        case 2:
            requiredSpares = 1;
            requiredMinSpares = 1;
            break;

        case 3:
            // Policy 3 counts only the chassis that hold data disks but have no spare yet.
            requiredSpares = getRequiredSparesNumber(dataDisks, true);
            requiredMinSpares = requiredSpares;
            break;

        case 4:

            // Policy 4 asks for a single spare only when no chassis has one yet; otherwise both
            // counts stay 0.
            if (getChassisesSparesNumber() < 1) {
                requiredSpares = 1;
                requiredMinSpares = 1;
            }
            break;

        default:

            // Any policy outside 0 to 4 keeps 2 spares once there are more than 31 data disks and
            // 1 otherwise, with a minimum of 1; for example, 32 disks give 2 spares and 30 data
            // disks.
            requiredSpares = dataDisksSize > 31 ? 2 : 1;
            requiredMinSpares = 1;
            break;

        }

        // This can go negative when the list is smaller than the spare count, e.g. an empty list
        // under the default policy gives -1.
        requiredDataDisks = dataDisksSize - requiredSpares;

        res[0] = requiredSpares;
        res[1] = requiredMinSpares;
        res[2] = requiredDataDisks;

        return res;
    }

    /**
     * Method to calculate spare and data disk counts for the given parity type
     *
     * @param parity type of parity
     * @param msg message
     * @param pool
     * @param processor
     * @param disksInfo
     * @param dataDisks the list of data disks
     * @param sparePolicy spare policy
     *
     * @return array of required spares, required minimum spares, required data disks and
     *         minimum data disks; all zero if the disks are not sufficient
     */
    private int[] forParity(int parity, String msg, Pool pool, PoolConfigProcessor processor, DisksInfo disksInfo,
            List<Disk> dataDisks, int sparePolicy)
    {
    	
    	int[] result = new int[4];
        int[] res = new int[3];

        int dataDisksSize = dataDisks.size();
        int minDataDisks = 0;
        int requiredSpares = 0;
        int requiredMinSpares = 0;
        int requiredDataDisks = 0;

        // The all-flash hybrid path ignores parity and never compares the data disks against
        // minDataDisks. It reports minDataDisks as the group count times the group width, e.g. 2
        // groups of 8 give 16.
        if (pool.isAllssdHybrid()) {

            minDataDisks = minRaidGroupsDoubleAllFlash * infiniflashRaidGroupWidth;
            
            res = considerSparePolicy(dataDisks, sparePolicy);
			
            result[0] = res[0];
            result[1] = res[1];
            result[2] = res[2];
            result[3] = minDataDisks;
			
			return result;
        }

        // A parity outside 1 to 3 leaves minDataDisks at 0, so the sufficiency check below always
        // passes.
        switch(parity)
        {
        case 1:
            minDataDisks = getMinRequiredDataDisksToCreateSingleParityPool(pool.getFlags());
            break;

        case 2:
            minDataDisks = getMinRequiredDataDisksToCreateDoubleParityPool(pool.getFlags());
            break;

        case 3:
            minDataDisks = getMinRequiredDataDisksToCreateTripleParityPool(pool.getFlags());
            break;
        }

        switch(sparePolicy)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:

            res = considerSparePolicy(dataDisks, sparePolicy);
            requiredSpares = res[0];
            requiredMinSpares = res[1];
            requiredDataDisks = res[2];

            if (requiredDataDisks < minDataDisks) {
                appendWizardFailureMessage(disksInfo, "Available " +
                        dataDisksSize + " disk(s) is/are not sufficient to create " + msg + " pool");
                logger.debug("Available " + dataDisksSize +
                        " disk(s) is/are not sufficient to create " + msg + " pool");
                // On failure the result is still all zeros, so callers can tell failure by a zero
                // data disk count.
                return result;
            }

            break;

        default:

            // Policies outside 0 to 4 let the processor split the disks, and any exception it
            // throws is reported as too few disks. This path never checks against minDataDisks.
            try {

                Pair<Integer, Integer> dataAndSpareMapping = processor.getDataAndSpareCount(dataDisksSize);
                requiredDataDisks = dataAndSpareMapping.getFirst();
                requiredSpares = dataAndSpareMapping.getSecond();
                requiredMinSpares = requiredSpares;
            }catch(Exception e) {
                appendWizardFailureMessage(disksInfo, "Available " + dataDisksSize +
                        " disk(s) is/are not sufficient to create " + msg + " pool");
                logger.debug("Available " + dataDisksSize + " disk(s) is/are not sufficient to create " + msg + " pool");
                return result;
            }

            break;
        }

        result[0] = requiredSpares;
        result[1] = requiredMinSpares;
        result[2] = requiredDataDisks;
        result[3] = minDataDisks;
        return result;
    }

    private int toEven(int n)
    {
        int result = n;

        // Odd values move down by one, e.g. 7 becomes 6 and -3 becomes -4, because Java's
        // remainder keeps the sign.
        if (result % 2 != 0) {
            result--;
        }

        return result;
    }

}
