/*
 * Holds the cumulative read and write byte, operation and latency counters shared by NAS snapshot
 * types. Subclass constructors fill them, and NasData subtracts two snapshots' values.
 */
package com.selsario.solaris.lib.nasstat;

public class BaseNasStatData {
	protected long rdbytes;
	protected long wrbytes;
	protected long rdops;
	protected long wrops;
	protected long rdlat;
	protected long wrlat;

	public long getRdbytes() {
		return rdbytes;
	}

	public long getWrbytes() {
		return wrbytes;
	}

	public long getRdops() {
		return rdops;
	}

	public long getWrops() {
		return wrops;
	}

	public long getRdlat() {
		return rdlat;
	}

	public long getWrlat() {
		return wrlat;
	}

}
