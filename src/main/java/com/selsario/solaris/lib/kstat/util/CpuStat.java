/*
 * Deprecated view of CPU_STAT entries as CpuStatData. getStatData(type) also records the list size
 * in cpuCount, so getCpuCount reflects the most recent fetch. getCummAvgStatData sums the per-CPU
 * counters into a hand-built zbks_cpu_stat_t and wraps it.
 */
package com.selsario.solaris.lib.kstat.util;

import com.selsario.solaris.lib.kstat.CpuStatData;
import com.selsario.solaris.lib.kstat.KstatData;
import com.selsario.solaris.lib.kstat.KstatType;
import com.selsario.solaris.lib.kstat.jna.zbks_cpu_stat_t;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class CpuStat extends KstatDataStat {

	public CpuStat() {
		super(new KstatType[] { KstatType.CPU_STAT });
	}

	public CpuStat(int interval) {
		super(new KstatType[] { KstatType.CPU_STAT }, interval);
	}

	private int cpuCount;

	public int getCpuCount() {
		return cpuCount;
	}

	@Override
	public List<CpuStatData> getStatData() {
		return getStatData(primaryType);
	}

	@Override
	public List<CpuStatData> getStatData(KstatType type) {
		List<CpuStatData> retData = new ArrayList<CpuStatData>();
		List<KstatData> ksdL = dataMap.get(type);
		if (ksdL == null) {
			return retData;
		}
		for (KstatData ksd : ksdL) {
			retData.add((CpuStatData) ksd);
		}
		cpuCount = retData.size();
		return retData;
	}

	/**
	 * Sums each counter across the list. For example, two CPUs with idle 10 and 30 give idle 40.
	 * stime and ctime come from the last element. An empty list gives all zeros. The result is
	 * then wrapped and process(null) is called on it.
	 */
	public CpuStatData getCummAvgStatData(List<CpuStatData> statData) {
		int idle = 0;
		int user = 0;
		int kernel = 0;
		int iowait = 0;
		int swap = 0;
		long stime = 0;
		long ctime = 0;
		for (CpuStatData csd : statData) {
			idle += csd.getIdle();
			user += csd.getUser();
			kernel += csd.getKernel();
			iowait += csd.getIowait();
			swap += csd.getSwap();
			stime = csd.getStime();
			ctime = csd.getCtime();
		}
		zbks_cpu_stat_t zbks = new zbks_cpu_stat_t();
		zbks.header.ctime = ctime;
		zbks.header.stime = stime;
		zbks.idle = idle;
		zbks.user = user;
		zbks.kernel = kernel;
		zbks.wait = iowait;
		zbks.swap = swap;
		CpuStatData retData = CpuStatData.wrap(zbks);
		retData.process(null);
		return retData;
	}

	public CpuStatData getCummAvgStatData() {
		// Reading through getStatData also refreshes cpuCount.
		List<CpuStatData> cpuStatData = getStatData(primaryType);
		return getCummAvgStatData(cpuStatData);
	}
}
