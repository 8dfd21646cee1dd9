/*
 * Turns ZFS space figures into usage-report records for pools, projects and subprojects. For
 * pools, each size is formatted by BaseZFSService.formatSize and stored four ways: raw bytes,
 * number, unit and the rejoined "number unit" string. Project and subproject records get names,
 * path and timestamp first, then share setAllCommonPropertiesOfUsage, which derives used, free,
 * total, savings and percentages. All methods are static and hold no state; each one writes into
 * the stat object the caller passes in.
 */
package com.selsario.skywalk.usageReports;

import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.util.SizeUtil;
import com.selsario.skywalk.monitoring.collectors.DataCollector;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.usageReports.dto.PoolUsageStat;
import com.selsario.skywalk.usageReports.dto.ProjectUsageStat;
import com.selsario.skywalk.usageReports.dto.SubProjectUsageStat;
import com.selsario.skywalk.usageReports.dto.UsageStat;

import java.sql.Timestamp;
import java.util.List;

public class UsageReportUtil {
    /**
     * Labels for the three levels of the report hierarchy: pool, project and subproject.
     */
    public static final String POOL = "Pool";  
    public static final String PROJECT = "Project";
    public static final String SUBPROJECT = "Subproject";         
    
    public static final String ALL_PROJECTS = "All Projects";
    public static final String ALL_SUBPROJECTS = "All Subprojects";
    public static final String ALL_POOLS = "All Pools";
    public static final String SHARE_SUFFIX = "Share-";
    public static final String LUN_SUFFIX = "LUN-";

    public static final String LOCAL_PROJ_SUFFIX = "Local-";
    public static final String REPLICA_PROJ_SUFFIX =  "Replica-";
     
    public static final String DEFAULT_EMAIL = "DEFAULT-EMAIL";
    
    /**
     * Percentages on a 0 to 100 scale.
     */
    public static final int DEFAULT_META_USAGE_THRESHOLD_PERCENT = 70;
    public static final int DEFAULT_DATA_USAGE_THRESHOLD_PERCENT = 80;
    public static final int DEFAULT_SHARE_DATA_USAGE_THRESHOLD_PERCENT = 70;
    public static final int DEFAULT_VOLUME_DATA_USAGE_THRESHOLD_PERCENT = 70;
    public static final String DELIMITER_BACKSLASH = "/";
    public static final String COLON = " : ";
    public static final String USAGE_REPORT_STRING = "Usage Report for ";
    public static final String AS_OF = " as of ";   
    public static final String HYPHEN  = "-";
    public static final String ZEBISYSTEM = "ZebiSystem";
    
    /**
     * Populates the pool usage values.
     */
    public static void populatePoolUsageInfo(PoolUsageStat ps, ZfsObjectSpaceInfo spaceInfo) {
        double totalPoolSize = spaceInfo.getTotalSpace();
        String totalPoolSizeStr = BaseZFSService.formatSize(totalPoolSize);
        // Relies on the formatted size having a number and a unit separated by a space; a string
        // with no space makes index 1 throw ArrayIndexOutOfBoundsException. The same holds for
        // every split below.
        String totalPoolSizeArr[] = totalPoolSizeStr.split(" ");
        ps.setTotalPoolSizeBytes(totalPoolSize);
        ps.setTotalPoolSize(totalPoolSizeArr[0]);
        ps.setTotalPoolSizeMetric(totalPoolSizeArr[1]);
        // Rebuilt from the getters just set, so it equals the two array parts joined by one space.
        ps.setTotalPoolSizeString(ps.getTotalPoolSize() + " " + ps.getTotalPoolSizeMetric());

        // The three helpers read only spaceInfo and write separate fields of ps, so no helper
        // depends on another having run first.
        UsageReportUtil.populateSavingMetrics(ps, spaceInfo);
        
        UsageReportUtil.populateUsageMetrics(ps, spaceInfo);
        
        UsageReportUtil.populateFreeMetrics(ps, spaceInfo);
    }
    
    /**
     * With a null poolSpaceInfo the record carries only the pool name and a null date; every size
     * field keeps its default.
     */
    public static PoolUsageStat createPoolUsageStat(Pool pool, ZfsObjectSpaceInfo poolSpaceInfo) {
        PoolUsageStat ps = new PoolUsageStat();
        ps.setPoolName(pool.getPoolName());
        ps.setStatDate(null);
        if( poolSpaceInfo != null) {
            UsageReportUtil.populatePoolUsageInfo(ps, poolSpaceInfo);
        }
        return ps;
    }
    
    private static void populateFreeMetrics(PoolUsageStat ps, ZfsObjectSpaceInfo spaceInfo) {
        double availableSize = spaceInfo.getAvailableSpace();
        String availableSizeStr = BaseZFSService.formatSize(availableSize);
        String availableSizeArr[] = availableSizeStr.split(" ");
        ps.setAvailableSizeBytes(availableSize);
        ps.setAvailableSize(availableSizeArr[0]);
        ps.setAvailableSizeMetric(availableSizeArr[1]);
        ps.setAvailableSizeString(availableSizeArr[0] + " " + availableSizeArr[1]);
    }

    private static void populateUsageMetrics(PoolUsageStat ps, ZfsObjectSpaceInfo spaceInfo) {
        double allocatedSize = spaceInfo.getAllocatedSpace();
        String allocatedSizeStr = BaseZFSService.formatSize(allocatedSize);
        String allocatedSizeArr[] = allocatedSizeStr.split(" ");
        ps.setAllocatedSizeBytes(allocatedSize);
        ps.setAllocatedSize(allocatedSizeArr[0]);
        ps.setAllocatedSizeMetric(allocatedSizeArr[1]);
        ps.setAllocatedSizeString(allocatedSizeArr[0] + " " + allocatedSizeArr[1]);
        
        // The pool's all-reserved space is reported as the unused-reservation figure.
        double unusedReservationSize = spaceInfo.getAllReservedSpace();
        String unusedReservationSizeStr = BaseZFSService.formatSize(unusedReservationSize);
        String unusedReservationSizeArr[] = unusedReservationSizeStr.split(" ");
        ps.setUnusedReservationSizeBytes(unusedReservationSize);
        ps.setUnusedReservationSize(unusedReservationSizeArr[0]);
        ps.setUnusedReservationSizeMetric(unusedReservationSizeArr[1]);
        ps.setUnusedReservationSizeString(unusedReservationSizeArr[0] + " " + unusedReservationSizeArr[1]);
        
        double snapshotSize = spaceInfo.getAllSnapshotSpace();
        String snapshotSizeStr = BaseZFSService.formatSize(snapshotSize);
        String snapshotSizeArr[] = snapshotSizeStr.split(" ");
        ps.setSnapshotSizeBytes(snapshotSize);
        ps.setSnapshotSize(snapshotSizeArr[0]);
        ps.setSnapshotSizeMetric(snapshotSizeArr[1]);
        ps.setSnapshotSizeString(snapshotSizeArr[0] + " " + snapshotSizeArr[1]);
        
        double totalUsedSize = spaceInfo.getUsedSpace();
        String totalUsedSizeStr = BaseZFSService.formatSize(totalUsedSize);
        String totalUsedSizeArr[] = totalUsedSizeStr.split(" ");
        ps.setTotalUsedSizeBytes(totalUsedSize);
        ps.setTotalUsedSize(totalUsedSizeArr[0]);
        ps.setTotalUsedSizeMetric(totalUsedSizeArr[1]);
        ps.setTotalUsedSizeString(totalUsedSizeArr[0] + " " + totalUsedSizeArr[1]);
    }

    private static void populateSavingMetrics(PoolUsageStat ps, ZfsObjectSpaceInfo spaceInfo) {
        // The pre-compression size is the compressed size plus the compression saving, for example
        // 60 GiB stored plus 40 GiB saved gives 100 GiB.
        double originalDataSize = spaceInfo.getPostCompressionDataSize() + spaceInfo.getCompressionSaving();
        String originalDataSizeStr = BaseZFSService.formatSize(originalDataSize);
        String originalDataSizeArr[] = originalDataSizeStr.split(" ");
        ps.setOriginalDataAndSnapSizeBytes(originalDataSize);
        ps.setOriginalDataAndSnapSize(originalDataSizeArr[0]);
        ps.setOriginalDataAndSnapSizeMetric(originalDataSizeArr[1]);     
        ps.setOriginalDataAndSnapSizeString(originalDataSizeArr[0] + " " + originalDataSizeArr[1]);
        
        double afterCompressionSize = spaceInfo.getPostCompressionDataSize();
        String afterCompressionSizeStr = BaseZFSService.formatSize(afterCompressionSize);
        String afterCompressionSizeArr[] = afterCompressionSizeStr.split(" ");
        ps.setAfterCompressionSizeBytes(afterCompressionSize);
        ps.setAfterCompressionSize(afterCompressionSizeArr[0]);
        ps.setAfterCompressionSizeMetric(afterCompressionSizeArr[1]);
        ps.setAfterCompressionSizeString(afterCompressionSizeArr[0] + " " + afterCompressionSizeArr[1]);
        
        // The size after dedup starts as allocated space but may not exceed the after-compression
        // size. With 70 GiB allocated and 60 GiB after compression, the result is 60 GiB.
        double postDedupSize = spaceInfo.getAllocatedSpace();
        if (postDedupSize > afterCompressionSize) {
            postDedupSize = afterCompressionSize;
        }
        String postDedupSizeStr = BaseZFSService.formatSize(postDedupSize);
        String postDedupSizeArr[] = postDedupSizeStr.split(" ");
        ps.setAfterDedupSizeBytes(postDedupSize);
        ps.setAfterDedupSize(postDedupSizeArr[0]);
        ps.setAfterDedupSizeMetric(postDedupSizeArr[1]);    
        ps.setAfterDedupSizeString(postDedupSizeArr[0] + " " + postDedupSizeArr[1]);

        // With 100 GiB original and 60 GiB after dedup, the saving is (100 - 60) / 100 * 100 = 40,
        // shown as "40%". An original size of zero gives 0.0/0.0 = NaN, which fails the > 0 test
        // and yields "0%", as does any negative result.
        double percentSaved = ((originalDataSize - postDedupSize)/ originalDataSize) * 100;
        if(percentSaved > 0) {
            ps.setPercentSaving(DataCollector.df.format(percentSaved) + "%");
        } else {
            ps.setPercentSaving("0%");
        }
    }
    
    private static void setAllCommonPropertiesOfUsage(UsageStat ps, ZfsObjectSpaceInfo spaceInfo) {
        // Share subprojects and projects use ZFS used and available space directly. Other
        // subprojects count all dataset space as used and cap free space at what remains of the
        // volume size.
        if (ps instanceof SubProjectUsageStat) {
            SubProjectUsageStat spus = (SubProjectUsageStat) ps;
            if (spus.isShare()) {
                ps.setUsedSize(spaceInfo.getUsedSpace());
                ps.setFreeSize(spaceInfo.getAvailableSpace());
            } else {
                ps.setUsedSize(spaceInfo.getAllDatasetSpace());
                // Example: volSize 100, all-dataset space 30 and available 50 give free = min(50,
                // 70) = 50. If available were 200, free would be 70 and the total would equal
                // volSize.
                ps.setFreeSize(Math.min(spaceInfo.getAvailableSpace(),
                        spaceInfo.getVolSize() - spaceInfo.getAllDatasetSpace()));
            }
        } else {
            ps.setUsedSize(spaceInfo.getUsedSpace());
            ps.setFreeSize(spaceInfo.getAvailableSpace());
        }
        // Total is always used plus free, whatever quota value is copied below.
        ps.setTotalSize(ps.getUsedSize() + ps.getFreeSize());
        
        // Only non-null positive savings add to the total. Dedup 5, thin null and compression -1
        // give a saved size of 5.
        double totalSavings = 0;
        Double dedupSaving = spaceInfo.getDedupSaving();
        if (dedupSaving != null && dedupSaving > 0)
            totalSavings += dedupSaving;
        Double thinSaving = spaceInfo.getThinSaving();
        if (thinSaving != null && thinSaving > 0)
            totalSavings += thinSaving;
        Double compressionSaving = spaceInfo.getCompressionSaving();
        if (compressionSaving != null && compressionSaving > 0)
            totalSavings += compressionSaving;
        
        ps.setSavedSize(totalSavings);
        ps.setSnapshotSpace(spaceInfo.getSnapShotSpace());
        ps.setDatasetSpace(spaceInfo.getDatasetSpace());
        ps.setChildrenSpace(spaceInfo.getChildrenSpace());
        ps.setRefreservationSpace(spaceInfo.getRefreservation());
        ps.setQuota(spaceInfo.getQuota());
        
        // The raw saving values are copied as they are, so null or negative values still reach the
        // record even though the total above skipped them.
        ps.setCompressionSaving(spaceInfo.getCompressionSaving());
        ps.setDedupSaving(dedupSaving);
        ps.setThinSaving(thinSaving);
        
        // Both percentages share the same total, so together they sum to about 100 when the total
        // is non-zero.
        String usedPercentage = UsageReportUtil.findPercent(ps.getUsedSize(), ps.getTotalSize());
        String freePercentage = UsageReportUtil.findPercent(ps.getFreeSize(), ps.getTotalSize());
        ps.setUsedSizePercentage(usedPercentage);
        ps.setFreeSizePercentage(freePercentage);
    }
    
    /**
     * Gives the share of size in totalSize as a percentage, formatted with SizeUtil's decimal
     * format. For example, 25 of 200 gives 12.5. A zero total gives 0 instead of dividing.
     */
    public static String findPercent(double size, double totalSize) {
        double sizePercent = 0;
        if(totalSize != 0) {
            sizePercent = (size / totalSize) * 100;
        }
        return SizeUtil.getDecimalFormat().format(sizePercent);
    }

    public static void setProjectUsageValues(ProjectUsageStat ps, ZfsObjectSpaceInfo spaceInfo, Project proj,
            Timestamp ts, List<SubProject> subProjectList) {
        
        boolean replica = !proj.isLocalDataset();
        
        // A project that is not a local dataset is filed under "Replica", for example pool tank
        // and project p1 give "tank/Replica/p1"; local projects use "Local".
        String fullPath = proj.getPoolName() + "/" + (replica ? "Replica" : "Local") + "/" + proj.getProjectName();
        ps.setPoolName(proj.getPoolName());
        ps.setProjectName(proj.getProjectName());
        ps.setFullPath(fullPath);
        
        int numShares = findNumShares(subProjectList);
        
        // Every entry that is not a Share, including a null element, counts as a LUN. A null list
        // throws NullPointerException in findNumShares.
        int numLuns = subProjectList.size() - numShares;
        ps.setNumShares(numShares);
        ps.setNumLuns(numLuns);
        ps.setStatDate(ts);
        
        // Runs after names, counts and date are set; it touches only the size, saving and
        // percentage fields.
        setAllCommonPropertiesOfUsage(ps, spaceInfo);
    }

    /**
     * Counts entries that are Share instances. Null elements fail instanceof and are not counted.
     */
    private static int findNumShares(List<SubProject> subProjectList) {
        int count = 0;
        for (SubProject s : subProjectList) {
            if (s instanceof Share) {
                count++;
            }
        }
        return count;
    }
    
    public static void setSubProjectUsageValues(SubProjectUsageStat ps, ZfsObjectSpaceInfo spaceInfo, SubProject s,
            Timestamp ts, String fullPath) {

        ps.setPoolName(s.getPoolName());
        ps.setProjectName(s.getProjectName());
        ps.setSubProjectName(s.getName());
        // The caller supplies the full path; unlike the project method, it is not built here.
        ps.setFullPath(fullPath);
        // The share flag must be set before setAllCommonPropertiesOfUsage runs, because that
        // method reads it to choose how used and free space are derived.
        if(s instanceof Share) {
            ps.setShare(true);
        } else {
            ps.setShare(false);
        }
        ps.setStatDate(ts);
        setAllCommonPropertiesOfUsage(ps, spaceInfo);
    }

}
