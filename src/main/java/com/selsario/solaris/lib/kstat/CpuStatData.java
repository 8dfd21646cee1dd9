/*
 * Converts two successive CPU tick snapshots into whole-number percentages of idle, user, kernel,
 * iowait and swap time. Missing or mismatched previous data counts as all zeros, so the
 * percentages then cover all ticks since the counters began.
 */
package com.selsario.solaris.lib.kstat;

import com.selsario.solaris.lib.kstat.jna.zbks_cpu_stat_t;
import com.selsario.solaris.lib.kstat.jna.zbks_data;

@Deprecated
public class CpuStatData extends HeaderData implements KstatData {
	public static final int	SIZE = 120;
	
	private final zbks_cpu_stat_t nData;
	
	private int idle;
	private int user;
	private int kernel;
	private int iowait;
	private int swap;
	
	protected CpuStatData(zbks_cpu_stat_t d) {
		super(d.header);
		nData = d;
	}
	
	public static CpuStatData wrap(zbks_data ksd) {
		if (ksd instanceof zbks_cpu_stat_t) {
			return new CpuStatData((zbks_cpu_stat_t) ksd);
		}
		return null;
	}
	
	@Override
	public void process(zbks_data previous) {
		if (nData.size() != SIZE) {
			throw new KstatException(KstatException.KstatErr.DATA_NOT_AVAILABLE);
		}
		zbks_cpu_stat_t old = null;
		long oIdle = 0L;
		long oUser = 0L;
		long oKernel = 0L;
		long oWait = 0L;
		long oSwap = 0L;		
		if (previous != null && previous instanceof zbks_cpu_stat_t) {
			old = (zbks_cpu_stat_t) previous;
			oIdle 		= old.idle;
			oUser 		= old.user;
			oKernel 	= old.kernel;
			oWait		= old.wait;
			oSwap 		= old.swap;
		}
		
		long id = nData.idle - oIdle;
		long us = nData.user - oUser;
		long ke = nData.kernel - oKernel;
		long io = nData.wait - oWait;
		long sw = nData.swap - oSwap;
		
		// scale is one percent of all elapsed ticks; when no ticks elapsed, the method returns and
		// the earlier percentages are kept.
		double scale = (id + io + ke + sw + us) / 100.0;
		// Avoid div by 0
		if (scale <= 0) {
			return;
		}
		idle = (int) Math.round(id / scale);
		user = (int) Math.round(us / scale);
		iowait = (int) Math.round(io / scale);
		swap = (int) Math.round(sw / scale);
		// Kernel takes the remainder, so the five values sum to 100 and kernel absorbs rounding.
		// Example: deltas idle 151, user 100, kernel 47, wait 1, swap 1 give scale 3, idle 50,
		// user 33, iowait 0, swap 0, kernel 17.
		kernel = 100 - (idle + user + iowait + swap);		
	}
	
	public int getIdle() {
		return idle;
	}
	public int getUser() {
		return user;
	}
	public int getKernel() {
		return kernel;
	}
	public int getIowait() {
		return iowait;
	}
	public int getSwap() {
		return swap;
	}
	
	@Override
	public zbks_data getZbksData() {
		return nData;
	}
	
	@Override
	public String getHeaderName() {
		return getName();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("CPU STAT DATA: ")
		.append("idle=").append(idle).append("%, ")
		.append("user=").append(user).append("%, ")
		.append("kernel=").append(kernel).append("%, ")
		.append("iowait=").append(iowait).append("%, ")
		.append("swap=").append(swap).append("%\n\n");
		return super.toString() + sb.toString();
	}
}
