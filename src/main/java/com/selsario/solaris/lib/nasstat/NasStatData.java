/*
 * A NAS counter snapshot made by copying fields from the native nas_stats_data struct at
 * construction. It also keeps the nanosecond snapshot time, which NasData subtracts between two
 * snapshots to get the elapsed seconds.
 */
package com.selsario.solaris.lib.nasstat;

import com.selsario.solaris.lib.nasstat.jna.nas_stats_data;

public class NasStatData extends BaseNasStatData {
	private final long nsd_snaptime;

	public NasStatData(nas_stats_data d) {
		rdbytes = d.rdbytes;
		wrbytes = d.wrbytes;
		rdops = d.rdops;
		wrops = d.wrops;
		rdlat = d.rdlat;
		wrlat = d.wrlat;
		nsd_snaptime = d.nsd_snaptime;
	}

	public long getNsd_snaptime() {
		return nsd_snaptime;
	}

	/**
	 * Lists write bytes before read bytes, the reverse of VMSmbStatData.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("wrbytes=").append(getWrbytes());
		sb.append(", rdbytes=").append(getRdbytes());

		sb.append(", rdops=").append(getRdops());
		sb.append(", wrops=").append(getWrops());
		sb.append(", rdlat=").append(getRdlat());
		sb.append(", wrlat=").append(getWrlat());
		sb.append(", nsd_snaptime=").append(getNsd_snaptime());

		return sb.toString();
	}

}
