/*
 * Reads the CPU_XSTAT kstat through the inherited KstatDataStat polling and exposes its per-CPU
 * records, a combined record built by summing them, and a one-line CPU description. getStatData
 * and getCummAvgStatData both read dataMap, which the inherited updateStat fills, so they see an
 * empty list until a poll succeeds. readCpuInfoData builds a private CpuInfo reader over CPU_INFO,
 * polls it once, and sets brandName, cpuCount and vcpuCount. Those three getters keep their
 * defaults (null, 0, 0) until it is called.
 */
package com.selsario.solaris.lib.kstat.util;

import com.selsario.solaris.lib.kstat.CpuInfoData;
import com.selsario.solaris.lib.kstat.CpuXStatData;
import com.selsario.solaris.lib.kstat.KstatData;
import com.selsario.solaris.lib.kstat.KstatType;
import com.selsario.solaris.lib.kstat.jna.zbks_cpu_xstat_t;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Gather CPU statistics
 */
public class CpuXStat extends KstatDataStat {

    /**
     * Uses a poll interval of 1, as set by KstatDataStat's one-argument constructor.
     */
    public CpuXStat() {
        super(new KstatType[] { KstatType.CPU_XSTAT });
    }

    public CpuXStat(int pollInterval) {
        super(new KstatType[] { KstatType.CPU_XSTAT }, pollInterval);
    }

    /**
     * Number of CPU_INFO records counted by the last readCpuInfoData call; zero before it runs.
     */
    private int vcpuCount;
    /**
     * Number of distinct chip ids among those records, so several virtual CPUs on one chip count
     * once.
     */
    private int cpuCount;
    /**
     * Brand of the last CPU_INFO record read, trimmed and with runs of spaces collapsed to one;
     * null if never read or if that record had none.
     */
    private String brandName;

    public String getBrandName() {
        return brandName;
    }

    public int getCpuCount() {
        return cpuCount;
    }

    public int getVCpuCount() {
        return vcpuCount;
    }

    @Override
    public List<CpuXStatData> getStatData() {
        return getStatData(primaryType);
    }

    @Override
    protected List<CpuXStatData> getStatData(KstatType type) {
        // Returns an empty list, not null, when the type has no data, as before the first poll or
        // after a read that failed on every try. The cast relies on KstatDataFactory producing
        // CpuXStatData for this type.
        List<CpuXStatData> retData = new ArrayList<CpuXStatData>();
        List<KstatData> ksdL = dataMap.get(type);
        if (ksdL == null) {
            return retData;
        }
        for (KstatData ksd : ksdL) {
            retData.add((CpuXStatData) ksd);
        }
        return retData;
    }
    
    public CpuXStatData getCummAvgStatData(List<CpuXStatData> statData)
    {
    	// Sums idle, user, system, intr and syscl over every entry, while ctime and stime keep
    	// only the last entry's values. For example, two CPUs with idle 90 and 60 give idle 150.
    	// An empty list leaves every counter and ctime at 0.
    	int idle = 0, user = 0, system = 0, intr = 0, syscl = 0;
    	long stime = 0, ctime = 0;
    	for (CpuXStatData csd : statData) {
    		idle += csd.getIdle();
    		user += csd.getUser();
    		system += csd.getSystem();
    		intr += csd.getIntr();
    		syscl += csd.getSyscl();
    		stime = csd.getStime();
    		ctime = csd.getCtime();
    	}
    	
    	/*
    	 * Fake a CPU XSTAT data using summed CPU XSTAT data
    	 */
        zbks_cpu_xstat_t zbks = new zbks_cpu_xstat_t();
        zbks.header.ctime = ctime;
        // The header stime is the constant KstatData.NANOSEC, not the stime collected in the loop.
        zbks.header.stime = KstatData.NANOSEC;
        zbks.idle = idle;
        zbks.user = user;
        zbks.kernel = system;
        // The summed entries supply no iowait or swap values here, so both are zeroed.
        zbks.iowait = 0L;
        zbks.swap = 0L;
        zbks.intr = intr;
        zbks.syscl = syscl;

        CpuXStatData retData = CpuXStatData.wrap(zbks);
        // A null previous record makes process work from this record alone, as updateStat does on
        // a first read with no old data.
        retData.process(null);
    	return retData;
    }
    
    public CpuXStatData getCummAvgStatData() {
        List<CpuXStatData> cpuStatData = getStatData(primaryType);
    	return getCummAvgStatData(cpuStatData);
    }
    
    public String readCpuInfoData()
    {
    	CpuInfo cpuInfo = new CpuInfo();
    	// Reset so each call counts afresh; brandName is overwritten by every record and uniqueIds
    	// is rebuilt.
    	vcpuCount = 0;
    	cpuInfo.updateStat();
    	/*
    	 * CPU Info is needed for number of CPU cores/CPUs
    	 */
    	HashSet<Long> uniqueIds = new HashSet<Long>();
    	for (CpuInfoData data : cpuInfo.getStatData()) {
    		vcpuCount ++;
    		brandName = data.getBrandName();
    		if (brandName != null)
    			brandName = brandName.trim().replaceAll(" +", " ");
    		// The HashSet drops repeated chip ids: eight records on two chips give cpuCount 2 and
    		// vcpuCount 8.
    		uniqueIds.add(data.getChipId());
    	}
    	cpuCount = uniqueIds.size(); 
    	// With those counts the result reads "2 X <brand> (8 virtual CPUs)"; the brand prints as
    	// "null" when the last record had none.
    	return cpuCount + " X " + brandName + " (" + vcpuCount + " virtual CPUs)";
    }
    
    /*
     * To gather CPU brand name, CPU_INFO data is needed
     */
    private class CpuInfo extends KstatDataStat {

        /**
         * Reads only CPU_INFO, with the default poll interval; readCpuInfoData creates one per
         * call.
         */
        public CpuInfo() {
            super(new KstatType[] { KstatType.CPU_INFO });
        }

        public CpuInfo(int pollInterval) {
            super(new KstatType[] { KstatType.CPU_INFO }, pollInterval);
        }

    	@Override
        protected List<CpuInfoData> getStatData() {
            return getStatData(primaryType);
        }

        @Override
        protected List<CpuInfoData> getStatData(KstatType type) {
            // Empty list when CPU_INFO has no data; each entry is cast to CpuInfoData.
            List<CpuInfoData> retData = new ArrayList<CpuInfoData>();
            List<KstatData> ksdList = dataMap.get(type);
            if (ksdList == null) {
                return retData;
            }
            for (KstatData ksd : ksdList) {
                retData.add((CpuInfoData) ksd);
            }
            return retData;
        }
    }
}
