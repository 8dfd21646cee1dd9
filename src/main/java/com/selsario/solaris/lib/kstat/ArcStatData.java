/*
 * Turns two successive ARC kstat snapshots into per-second rates. process must run before the
 * getters, which return zero until then. With no matching previous snapshot the old counters count
 * as zero, so the rates become running totals divided by the snapshot time in seconds.
 */
package com.selsario.solaris.lib.kstat;

import com.selsario.solaris.lib.kstat.jna.zbks_arcstats_t;
import com.selsario.solaris.lib.kstat.jna.zbks_data;

public class ArcStatData extends HeaderData implements KstatData {
	public static final int	SIZE = 120;

	private final zbks_arcstats_t nData;

	private long hits;
	private long misses;
	private long l2Hits;
	private long l2Misses;
	private long ssdMetaHits;

	protected ArcStatData(zbks_arcstats_t d) {
		super(d.header);
		nData = d;
	}

	public static ArcStatData wrap(zbks_data ksd) {
		if (ksd instanceof zbks_arcstats_t) {
			return new ArcStatData((zbks_arcstats_t) ksd);
		}
		return null;
	}

	@Override
	public void process(zbks_data previous) {

		// The JNA structure must be exactly SIZE bytes; any other size means the native layout is
		// not the expected one, so KstatException DATA_NOT_AVAILABLE is thrown before any rate is
		// computed.
		if (nData.size() != SIZE) {
			throw new KstatException(KstatException.KstatErr.DATA_NOT_AVAILABLE);
		}
		zbks_arcstats_t old = null;
		long oStime = 0L;
		long oHits = 0L;
		long oMisses = 0L;
		long oL2Hits = 0L;
		long oL2Misses = 0L;
		long oSsdMeta = 0L;
		if (previous != null && previous instanceof zbks_arcstats_t) {
			old = (zbks_arcstats_t) previous;
			oStime 		= old.header.stime;
			oHits		= old.hits;
			oMisses 	= old.misses;
			oL2Hits 	= old.l2_hits;
			oL2Misses 	= old.l2_misses;
			oSsdMeta 	= old.l2_skip_meta;
		}

		// stime is in nanoseconds, and integer division gives whole seconds, with anything under
		// one second treated as 1. For example, a 2.5e9 ns gap gives 2, and a hits delta of 500
		// then gives 250 per second.
		long difftime = (nData.header.stime - oStime) / BlocksizeStatData.NANOSEC;
		if (difftime <= 0L) {
			difftime = 1L;
		}
		hits = (nData.hits - oHits) / difftime;
		misses = (nData.misses - oMisses) / difftime;
		l2Hits = (nData.l2_hits - oL2Hits) / difftime;
		l2Misses = (nData.l2_misses - oL2Misses) / difftime;
		ssdMetaHits = (nData.l2_skip_meta - oSsdMeta) / difftime;
	}

	public long getHits() {
		return hits;
	}
	public long getMisses() {
		return misses;
	}
	public long getL2Hits() {
		return l2Hits;
	}
	public long getL2Misses() {
		return l2Misses;
	}
	public long getSsdMetaHits() {
		return ssdMetaHits;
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
		sb.append("ARC STAT DATA: ")
		.append("hits=").append(hits).append(", ")
		.append("misses=").append(misses).append(", ")
		.append("l2_hits=").append(l2Hits).append(", ")
		.append("l2_misses=").append(l2Misses).append(", ")
		.append("l2_skip_meta=").append(ssdMetaHits)
		.append("%\n\n");
		return super.toString() + sb.toString();
	}
}
