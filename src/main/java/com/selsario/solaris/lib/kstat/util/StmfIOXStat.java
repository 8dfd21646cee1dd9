/*
 * Reads STMF I/O kernel stats and turns each snapshot into per-entry rate data by pairing every
 * record with the record of the same name from the previous snapshot. updateStat retries the
 * library read, keys the fresh records by header name, lets each one process against its
 * predecessor, and publishes the list into dataMap under the primary type. getStatData then casts
 * those records to StmfXStatData, so updateStat must run before it returns anything.
 */
package com.selsario.solaris.lib.kstat.util;

import com.selsario.solaris.lib.kstat.KstatData;
import com.selsario.solaris.lib.kstat.KstatDataFactory;
import com.selsario.solaris.lib.kstat.KstatException;
import com.selsario.solaris.lib.kstat.KstatType;
import com.selsario.solaris.lib.kstat.StmfXStatData;
import com.selsario.solaris.lib.kstat.jna.zbks_data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StmfIOXStat extends KstatDataStat {

	/***
	 * Responsible for building a mapping between a KstatData (IOStat) data and
	 * objects of {@link StmfXStatData} type. StmfIOXStat object also provides
	 * methods for retrieving stat data of type {@link KstatType#STMF_IO_STAT} using
	 * getStatData()/getStatData(type) APIs.
	 */
	private Map<String, KstatData> nDataMap = new HashMap<String, KstatData>();

	public StmfIOXStat() {
		super(new KstatType[] { KstatType.STMF_IO_STAT });
	}

	public StmfIOXStat(int interval) {
		super(new KstatType[] { KstatType.STMF_IO_STAT }, interval);
	}

	@Override
	public List<StmfXStatData> getStatData() {
		return getStatData(primaryType);
	}




	@Override
	protected List<StmfXStatData> getStatData(KstatType type) {
		List<StmfXStatData> retData = new ArrayList<StmfXStatData>();

		List<KstatData> ksdL = dataMap.get(type);

		// updateStat stores null here when every read attempt failed, and callers then get an
		// empty list rather than null.
		if (ksdL == null) {
			logger.debug("refresh thread slower than stat thread");
			return retData;

		}

		for (KstatData ksd : ksdL) {
			logger.debug("{}", ksd);
			retData.add((StmfXStatData) ksd);
		}
		logger.debug("StmfXStatData size {}", retData.size());

		return retData;
	}

	@Override
	public void updateStat(int tryCount) {
		Map<String, KstatData> oldData = nDataMap;
		zbks_data[] newData = null;

		// With a tryCount of zero or less no read is attempted and newData stays null. A
		// KstatException is only logged, and the next attempt follows.
		for (int i = 0; i < tryCount; i++) {
			try {
				newData = library.readData(primaryType);
			} catch (KstatException ke) {
				logger.warn("kernel stats read failed. {}", ke.getMessage());
			}
			if (newData != null) {
				break;
			}
		}

		if (newData == null) {
			dataMap.put(primaryType, null);
			logger.debug("Got newData as null from backend.");
			return;
		}

		nDataMap = new HashMap<String, KstatData>();

		int length = newData.length;
		logger.debug("newData size: {}", length);
		zbks_data zbksd;
		KstatData ksd;
		for (int j = 0; j < length; j++) {
			zbksd = newData[j];
			ksd = KstatDataFactory.getKstatData(primaryType, zbksd);
			// Records that share a header name collapse to the last one read.
			nDataMap.put(ksd.getHeaderName(), ksd);
		}

		List<KstatData> ksData = new ArrayList<KstatData>();

		Set<String> keySet = nDataMap.keySet();

		// The published list follows HashMap iteration order, not the order of the backend array.
		for (String string : keySet) {
			KstatData newKsd = nDataMap.get(string);
			KstatData oldKsd = null;

			if (oldData != null) {
				oldKsd = oldData.get(string);
			}

			// A name absent from the previous snapshot is processed with null, as its first
			// sample.
			newKsd.process(oldKsd == null ? null : oldKsd.getZbksData());

			ksData.add(newKsd);
		}

		dataMap.put(primaryType, ksData);

	}

}
