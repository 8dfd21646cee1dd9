/*
 * Holds the disk counts for one chassis: total and free HDDs, SSDs and NVMe SSDs, each as a map
 * from a string key to an integer count, plus a list of per-pool allocation entries. It has no
 * logic. Each accessor stores or returns the given reference unchanged, so callers that share a
 * map or list see each other's changes.
 */
package com.selsario.skywalk.maintenance.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.util.List;
import java.util.Map;

public class ChassisDiskAllocationInfo extends BaseDomain
{
    private static final long serialVersionUID = 1L;
    
    /**
     * The maps come in total/free pairs for each disk class. Nothing here checks that a free count
     * stays within its total, or that both maps of a pair use the same keys.
     */
    private Map<String, Integer> totalHDDs;
    private Map<String, Integer> totalSSDs;
    private Map<String, Integer> freeHDDs;
    private Map<String, Integer> freeSSDs;
    private Map<String, Integer> totalNVMeSSDs;
    private Map<String, Integer> freeNVMeSSDs;
    
    /** Pool-wise disk allocation info for this chassis **/
    private List<PoolDiskAllocationInfo> poolDiskAllocInfoList;

    public Map<String, Integer> getTotalHDDs()
    {
        return totalHDDs;
    }

    /**
     * Setters keep the caller's own map rather than a copy, and null is accepted without a check.
     */
    public void setTotalHDDs( Map<String, Integer> totalHDDs )
    {
        this.totalHDDs = totalHDDs;
    }

    public Map<String, Integer> getTotalSSDs()
    {
        return totalSSDs;
    }

    public void setTotalSSDs( Map<String, Integer> totalSSDs )
    {
        this.totalSSDs = totalSSDs;
    }

    public Map<String, Integer> getFreeHDDs()
    {
        return freeHDDs;
    }

    public void setFreeHDDs( Map<String, Integer> freeHDDs )
    {
        this.freeHDDs = freeHDDs;
    }

    public Map<String, Integer> getFreeSSDs()
    {
        return freeSSDs;
    }

    public void setFreeSSDs( Map<String, Integer> freeSSDs )
    {
        this.freeSSDs = freeSSDs;
    }

    public Map<String, Integer> getTotalNVMeSSDs()
    {
        return totalNVMeSSDs;
    }

    public void setTotalNVMeSSDs( Map<String, Integer> totalNVMeSSDs )
    {
        this.totalNVMeSSDs = totalNVMeSSDs;
    }

    public Map<String, Integer> getFreeNVMeSSDs()
    {
        return freeNVMeSSDs;
    }

    public void setFreeNVMeSSDs( Map<String, Integer> freeNVMeSSDs )
    {
        this.freeNVMeSSDs = freeNVMeSSDs;
    }

    /**
     * Returns the stored list itself, or null if it was never set.
     */
    public List<PoolDiskAllocationInfo> getPoolDiskAllocInfoList() {
        return poolDiskAllocInfoList;
    }

    public void setPoolDiskAllocInfoList(List<PoolDiskAllocationInfo> poolDiskAllocInfoList) {
        this.poolDiskAllocInfoList = poolDiskAllocInfoList;
    }
}
