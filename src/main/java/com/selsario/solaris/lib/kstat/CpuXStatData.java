/*
 * Turns two extended CPU kstat snapshots into per-second rates and whole-number percentages of
 * user, system and idle time. System combines the kernel, iowait and swap counters. Without
 * matching previous data the old values count as zero.
 */
package com.selsario.solaris.lib.kstat;

import com.selsario.solaris.lib.kstat.jna.zbks_cpu_xstat_t;
import com.selsario.solaris.lib.kstat.jna.zbks_data;

public class CpuXStatData extends HeaderData implements KstatData {
	public static final int	SIZE = 176;
	
	private final zbks_cpu_xstat_t nData;
	
	private long idle;
	private long user;
	private long system;
	private long intr;
	private long syscl;
	private long idleP;
	private long userP;
	private long systemP;
	
	protected CpuXStatData(zbks_cpu_xstat_t d) {
		super(d.header);
		nData = d;
	}
	
	public static CpuXStatData wrap(zbks_data ksd) {
		if (ksd instanceof zbks_cpu_xstat_t) {
			return new CpuXStatData((zbks_cpu_xstat_t) ksd);
		}
		return null;
	}
	
	@Override
	public void process(zbks_data previous) {
		// A wrong structure size throws DATA_NOT_AVAILABLE before any field changes.
		if (nData.size() != SIZE) {
			throw new KstatException(KstatException.KstatErr.DATA_NOT_AVAILABLE);
		}
		zbks_cpu_xstat_t old = null;
		long oStime = 0L;
		long oIdle = 0L;
		long oUser = 0L;
		long oSys = 0L;
		long oIntr = 0L;
		long oSyscl = 0L;
		if (previous != null && previous instanceof zbks_cpu_xstat_t) {
			old = (zbks_cpu_xstat_t) previous;
			oStime 		= old.header.stime;
			oIdle 		= old.idle;
			oUser 		= old.user;
			oSys 		= old.kernel + old.iowait + old.swap;
			oIntr 		= old.intr;
			oSyscl 		= old.syscl;
		}
		
		// Whole seconds between snapshots, taken from the nanosecond stime; a gap under one second
		// counts as 1 so the division stays defined.
		long difftime = (nData.header.stime - oStime) / BlocksizeStatData.NANOSEC;
		// Avoid 0 or negative diff.
		if (difftime <= 0L) {
			difftime = 1L;
		}
		
		idle 	= (nData.idle - oIdle) / difftime;
		user 	= (nData.user - oUser) / difftime;
		system  = ((nData.kernel + nData.iowait + nData.swap) - oSys) / difftime;
		intr 	= (nData.intr - oIntr) / difftime;
		syscl 	= (nData.syscl - oSyscl) / difftime;		
	
		// Percentages come from the per-second rates, not the raw deltas, and idle takes the
		// remainder so the three add up to 100. Example: rates idle 600, user 300, system 100 give
		// scale 10, userP 30, systemP 10, idleP 60. If scale is not positive, the earlier
		// percentages stay.
		double scale = (idle + user + system) / 100.0;
		// Avoid div by 0
		if (scale <= 0) {
			return;
		}
		
		userP = Math.round(user / scale);
		systemP = Math.round(system / scale);
		idleP = 100L - (userP + systemP);
	}
	
	/**
	 * This is a rate per second; the percentage comes from getIdlePercent.
	 */
	public long getIdle() {
		return idle;
	}
	public long getIdlePercent() {
		return idleP;
	}
	public long getUser() {
		return user;
	}
	public long getUserPercent() {
		return userP;
	}
	public long getSystem() {
		return system;
	}
	public long getSystemPercent() {
		return systemP;
	}
	public long getIntr() {
		return intr;
	}
	public long getSyscl() {
		return syscl;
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
		sb.append("CPU XSTAT DATA: ")
		.append("idle %=").append(idleP).append(", ")
		.append("user %=").append(userP).append(", ")
		.append("system %=").append(systemP).append(", ")
		.append("intr=").append(intr).append(", ")
		.append("syscl=").append(syscl)
		.append("\n\n");
		return super.toString() + sb.toString();
	}
}
