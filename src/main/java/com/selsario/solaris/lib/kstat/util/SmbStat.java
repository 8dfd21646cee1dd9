package com.selsario.solaris.lib.kstat.util;

import com.selsario.solaris.lib.kstat.IOStatData;
import com.selsario.solaris.lib.kstat.KstatData;
import com.selsario.solaris.lib.kstat.KstatType;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves SMB_STAT samples as IOStatData.
 */
public class SmbStat extends KstatDataStat {

	/***
	 * Responsible for building a mapping between a KstatData (IOStat) interval
	 * data and objects of IOStatData type. SmbStat object also provides methods
	 * for retrieving stat data of type {@link KstatType#SMB_STAT} using
	 * getStatData()/getStatData(type) APIs.
	 */
	/***
	 * Constructs an SmbStat object using the IOStatData of type
	 * {@link KstatType#SMB_STAT}.
	 */
	public SmbStat() {
		super(new KstatType[] {KstatType.SMB_STAT});
	}

	/***
	 * @param interval
	 *            Data refresh interval
	 * @see SmbStat#SmbStat()
	 */
	public SmbStat(int interval) {
		super(new KstatType[] { KstatType.SMB_STAT }, interval);
	}

	@Override
	public List<IOStatData> getStatData() {
		return getStatData(primaryType);

	}

	@Override
	public List<IOStatData> getStatData(KstatType type) {
		List<IOStatData> retData = new ArrayList<IOStatData>();

		// This is null until a sample exists for the type, and an empty list is returned in that
		// case.
		List<KstatData> ksdL = dataMap.get(type);

		if (ksdL == null) {
			return retData;

		}

		for (KstatData ksd : ksdL) {
			logger.debug("{}", ksd);
			// Every entry of this type must be IOStatData, or the cast throws ClassCastException.
			retData.add((IOStatData) ksd);
		}
		return retData;
	}

}
