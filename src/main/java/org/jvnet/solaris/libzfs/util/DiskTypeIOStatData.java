/*
 * Groups vdev statistics first by physical disk and then by disk class, so that all slices of one
 * disk are counted together. initData builds a DiskIOStatData for each vdev and merges those that
 * share a base disk name into one IOStatAggregator. It then adds each disk aggregator to a class
 * aggregator stored under the Data, Cache, Meta or Iflash key. getDiskTypeMap returns that map,
 * and it is null until initData has run.
 */
package org.jvnet.solaris.libzfs.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jvnet.solaris.libzfs.VdevConfig;
import org.jvnet.solaris.libzfs.VdevConfigType;
import org.jvnet.solaris.libzfs.VdevStat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskTypeIOStatData {

    private final Logger logger = LoggerFactory.getLogger(DiskTypeIOStatData.class);
    
    public static final String DATA = "Data";
    public static final String META = "Meta";
    public static final String CACHE = "Cache";
    public static final String IFLASH = "Iflash";
    
    private Map<String, IOStatAggregator> diskNameMap;
    private Map<String, IOStatAggregator> diskTypeMap;
    
    /**
     * Matches controller/target/disk names with an optional slice suffix; group 1 is the name
     * without the slice.
     */
    private Pattern ctdPattern = Pattern.compile("(c[0-9]+t[0-9a-fA-F]+d[0-9]+)(s[0-9]+)?");

    /**
     * Example: c1t0d0s3 gives c1t0d0, while a name that does not match as a whole, such as a file
     * path, is returned unchanged.
     */
    private String getDiskName(final String devName) {
        Matcher ctdMatcher = ctdPattern.matcher(devName);
        if (ctdMatcher.matches()) {
            return ctdMatcher.group(1);
        }
        return devName;
    }

    /**
     * Each call replaces both maps and discards earlier results; iflash decides whether META-only
     * disks go under Iflash or under Meta.
     */
    protected void initData(List<VdevConfig> diskConfigs, boolean iflash) {
        diskNameMap = new HashMap<String, IOStatAggregator>();
        diskTypeMap = new HashMap<String, IOStatAggregator>();
        for (VdevConfig dev : diskConfigs) {
            String devName = dev.getName();
            String diskName = getDiskName(devName);
            VdevStat vs = dev.getVdevStat();
            VdevConfigType dType = dev.getDevType();
            logger.debug("VDEV Stat: Name={}, Type={}", diskName, dType);
            DiskIOStatData disd = new DiskIOStatData(devName, vs, dType);
            // Vdevs on the same base disk share one aggregator, so its unit count is the number of
            // vdevs on that disk.
            if (diskNameMap.containsKey(diskName)) {
                diskNameMap.get(diskName).addUnit(disd);
            } else {
                IOStatAggregator iosa = new IOStatAggregator();
                iosa.addUnit(disd);
                diskNameMap.put(diskName, iosa);
            }
        }
        for (Map.Entry<String, IOStatAggregator> entry : diskNameMap.entrySet()) {
            IOStatAggregator iosa = entry.getValue();
            // Classes are tried in priority order: a disk with any DATA vdev counts as Data even
            // if it also has cache or log slices, CACHE or LOG go under Cache, and META applies
            // only when neither matched. A disk with none of these types joins no class, and a
            // class key exists only if some disk landed in it.
            if (iosa.getTypes().contains(VdevConfigType.DATA)) {
                if (!diskTypeMap.containsKey(DATA)) {
                    diskTypeMap.put(DATA, new IOStatAggregator());
                }
                // Adding an aggregator counts as one unit, so class averages are per disk, not per
                // vdev.
                diskTypeMap.get(DATA).addUnit(iosa);
            } else if (iosa.getTypes().contains(VdevConfigType.CACHE) || iosa.getTypes().contains(VdevConfigType.LOG) ) {
                if (!diskTypeMap.containsKey(CACHE)) {
                    diskTypeMap.put(CACHE, new IOStatAggregator());
                }
                diskTypeMap.get(CACHE).addUnit(iosa);
            } else if (iosa.getTypes().contains(VdevConfigType.META)) {
                if (iflash) {
                    if (!diskTypeMap.containsKey(IFLASH)) {
                        diskTypeMap.put(IFLASH, new IOStatAggregator());
                    }
                    diskTypeMap.get(IFLASH).addUnit(iosa);
                } else {
                    if (!diskTypeMap.containsKey(META)) {
                        diskTypeMap.put(META, new IOStatAggregator());
                    }
                    diskTypeMap.get(META).addUnit(iosa);
                }
            }
        }
    }

    public Map<String, IOStatAggregator> getDiskTypeMap() {
        return this.diskTypeMap;
    }
}
