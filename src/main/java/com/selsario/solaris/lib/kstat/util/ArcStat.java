/*
 * Gives the ARC_STAT entries held in the inherited dataMap as a typed list of ArcStatData.
 */
package com.selsario.solaris.lib.kstat.util;

import com.selsario.solaris.lib.kstat.ArcStatData;
import com.selsario.solaris.lib.kstat.KstatData;
import com.selsario.solaris.lib.kstat.KstatType;

import java.util.ArrayList;
import java.util.List;

public class ArcStat extends KstatDataStat {

	public ArcStat() {
		super(new KstatType[] { KstatType.ARC_STAT });
	}

	public ArcStat(int interval) {
		super(new KstatType[] { KstatType.ARC_STAT }, interval);
	}

	@Override
	public List<ArcStatData> getStatData() {
		return getStatData(primaryType);
	}

	@Override
	protected List<ArcStatData> getStatData(KstatType type) {
		List<ArcStatData> retData = new ArrayList<ArcStatData>();
		List<KstatData> ksdL = dataMap.get(type);
		// A type with no entry yields an empty list, not null.
		if (ksdL == null) {
			return retData;
		}
		for (KstatData ksd : ksdL) {
			// Throws ClassCastException if an entry is not an ArcStatData.
			retData.add((ArcStatData) ksd);
		}
		return retData;
	}

}
