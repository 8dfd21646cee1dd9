package com.selsario.solaris.lib.kstat.util;

import com.selsario.solaris.lib.kstat.IOStatData;
import com.selsario.solaris.lib.kstat.KstatData;
import com.selsario.solaris.lib.kstat.KstatType;
import com.selsario.solaris.lib.kstat.StmfStatData;

import java.util.ArrayList;
import java.util.List;

/***
 * Responsible for building a mapping between a KstatData (IOStat) data and
 * objects of {@link StmfStatData} type. StmfIOStat object also provides methods
 * for retrieving LU stat data of type {@link KstatType#STMF_IO_STAT} using
 * getStatData()/getStatData(type) APIs.
 */
public class StmfIOStat extends KstatDataStat {

	/**
	 * The alias is matched case-insensitively against each LU's protocol string. ALL matches every
	 * LU.
	 */
	private enum Protocol {
		ALL("ALL"), iSCSI("iSCSI"), FC("Fibre Channel"), FCOE("FCOE");

		private String alias;

		private Protocol(String name) {
			alias = name;
		}

		@Override
		public String toString() {
			return alias;
		}
	};

	/**
	 * The per-LU protocol info from STMF_STAT is paired by list position with the STMF_IO_STAT
	 * entries.
	 */
	private StmfStat stmfStat;
	private List<StmfStatData> stmfStatList;

	/***
	 * Constructs an StmfIOStat object using the {@link StmfStatData} of type
	 * {@link KstatType#STMF_IO_STAT} and {@link StmfStat} object.
	 */
	public StmfIOStat() {
		super(new KstatType[] { KstatType.STMF_IO_STAT });
		readStmfStatList();
	}

	/***
	 * @param interval
	 *            Data refresh interval
	 * @see StmfIOStat#StmfIOStat()
	 */
	public StmfIOStat(int interval) {
		super(new KstatType[] { KstatType.STMF_IO_STAT }, interval);
		readStmfStatList();
	}

	/**
	 * A fresh STMF_STAT snapshot is taken at construction and again whenever the entry counts stop
	 * matching.
	 */
	private void readStmfStatList() {
		stmfStat = new StmfStat();
		stmfStat.updateStat();
		stmfStatList = stmfStat.getStatData();
	}

	@Override
	public List<StmfStatData> getStatData() {
		return getStatData(primaryType);
	}


	@Override
	public List<StmfStatData> getStatData(KstatType type) {
		return getFilteredList(type, Protocol.ALL);
	}

	/***
	 * 
	 * 
	 * @return for all luns, stats for lun having protocol "iSCSI"
	 */
	public List<StmfStatData> getIscsiStatData() {
		return getFilteredList(primaryType, Protocol.iSCSI);
	}

	/***
	 * 
	 * 
	 * @return for all luns, stats for lun having protocol "Fibre Channel"
	 */
	public List<StmfStatData> getFcStatData() {
		return getFilteredList(primaryType, Protocol.FC);
	}

	/***
	 * 
	 * 
	 * @return for all luns, stats for lun having protocol "FCOE"
	 */
	public List<StmfStatData> getFcoeStatData() {
		return getFilteredList(primaryType, Protocol.FCOE);
	}

	private List<StmfStatData> getFilteredList(KstatType t, Protocol p) {
		List<StmfStatData> retData = new ArrayList<StmfStatData>();
		List<KstatData> data = dataMap.get(t);
		// Pairing by position needs equal counts. On a mismatch or missing data, the LU list is
		// re-read and this call returns an empty list.
		if (data == null || data.size() != stmfStatList.size()) {
			readStmfStatList();
			return retData;
		}

		for (int i = 0; i < data.size(); i++) {
			StmfStatData ssd = stmfStatList.get(i);
			if (p == Protocol.ALL || p.toString().equalsIgnoreCase(ssd.getStmfProto())) {
				// The IO stats are attached to the shared StmfStatData object, so each call
				// overwrites what the previous call set.
				ssd.SetIOStatData((IOStatData) data.get(i));
				logger.debug("{}", ssd);
				retData.add(ssd);
			}
		}
		return retData;
	}

	/**
	 * This reads STMF_STAT only to supply LU details for the outer class.
	 */
	private class StmfStat extends KstatDataStat {

		public StmfStat() {
			super(new KstatType[] { KstatType.STMF_STAT });
		}

		public StmfStat(int interval) {
			super(new KstatType[] { KstatType.STMF_STAT }, interval);

		}

		@Override
		protected List<StmfStatData> getStatData() {
			return getStatData(primaryType);
		}

		@Override
		protected List<StmfStatData> getStatData(KstatType type) {
			List<StmfStatData> retData = new ArrayList<StmfStatData>();

			List<KstatData> ksdL = dataMap.get(type);

			if (ksdL == null) {
				return retData;

			}

			for (KstatData ksd : ksdL) {
				retData.add((StmfStatData) ksd);
			}
			return retData;
		}
	}

}
