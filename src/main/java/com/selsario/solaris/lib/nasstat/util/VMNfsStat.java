/*
 * Polls per-file NFS statistics through the shared path-based logic, which queries in file mode,
 * and returns the latest map.
 */
package com.selsario.solaris.lib.nasstat.util;

import com.selsario.solaris.lib.nasstat.NasData;
import com.selsario.solaris.lib.nasstat.NasStatType;

import java.util.Map;

public class VMNfsStat extends NasStat {
	public VMNfsStat(int interval) {
		super(NasStatType.NAS_STATS_PROTO_VMNFS, interval);
	}
	@Override
	public Map<String, NasData> getStatData() {
		return dataMap;
	}
}
