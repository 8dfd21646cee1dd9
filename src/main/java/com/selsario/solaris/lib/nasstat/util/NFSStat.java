/*
 * Runs the shared path-based polling with the NFS protocol type and returns the latest computed
 * map as is.
 */
package com.selsario.solaris.lib.nasstat.util;

import com.selsario.solaris.lib.nasstat.NasData;
import com.selsario.solaris.lib.nasstat.NasStatType;

import java.util.Map;

public class NFSStat extends NasStat {

	public NFSStat(int interval) {
		super(NasStatType.NAS_STATS_PROTO_NFS, interval);
	}
	@Override
	public Map<String, NasData> getStatData() {
		return dataMap;
	}
}
