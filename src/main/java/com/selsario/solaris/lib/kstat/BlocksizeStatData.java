/*
 * Accumulates per-dataset read and write histograms of I/Os per second by block size, from pairs
 * of named kstat snapshots. Each process call adds one dataset's rates into its histograms, so
 * repeated calls for the same name keep summing until clear replaces all three collections.
 */
package com.selsario.solaris.lib.kstat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlocksizeStatData {
	public static final long NANOSEC = 1000000000L;
	protected static final String [] BLOCKSIZES = { "512", "1k", "2k", "4k", "8k", "16k", "32k",
		"64k", "128k", "256k", "512k", "1m" };

	protected static final String [] BLOCKSIZE_RANGES = { "512-1k", "1k-2k", "2k-4k", "4k-8k", "8k-16k", "16k-32k",
						"32k-64k", "64k-128k", "128k-256k", "256k-512k", "512k-1m" };

	protected Map<String, Map<String, Double>> readHistos;
	protected Map<String, Map<String, Double>> writeHistos;
	protected Set<String> datasets;

	protected final Logger logger = LoggerFactory.getLogger(BlocksizeStatData.class);

	public BlocksizeStatData() {
		clear();
	}

	/**
	 * Adds to histo, under each BLOCKSIZES key, the per-second change of the exact-size stat plus
	 * the range stat that follows it. If either snapshot is null or the snaptime did not advance,
	 * the key still gets 0 added to its old value.
	 */
	protected void aggregate(Map<String, Double> histo, NamedKstatInstance oInst, NamedKstatInstance inst) {
		double tDiff = 0.0;
		if (oInst != null && inst != null) {

			tDiff = (inst.getSnaptime() - oInst.getSnaptime()) / ((double)NANOSEC);
		}

		for (int i = 0; i < BLOCKSIZES.length; i++) {
			// Stat names are looked up with a trailing space, as in "4k ", while histogram keys
			// have none.
			String bs = BLOCKSIZES[i] + " ";
			Double perSecond = 0.0;
			if (tDiff > 0.0) {
				NamedKstat oStat = oInst.getStat(bs);
				NamedKstat stat = inst.getStat(bs);
				if (stat != null && oStat != null) {
					long oIos = oStat.getLongValue();
					long ios = stat.getLongValue();
					perSecond = (ios - oIos) / tDiff;
				}

				// The last size, 1m, has no range entry. Example: snaptimes 2e9 ns apart give
				// tDiff 2.0, "4k " rising from 100 to 300 adds 100, "4k-8k " rising from 10 to 50
				// adds 20, so "4k" gains 120.
				if (i < BLOCKSIZE_RANGES.length) {
					String range = BLOCKSIZE_RANGES[i] + " ";
					oStat = oInst.getStat(range);
					stat = inst.getStat(range);
					if (stat != null && oStat != null) {
						long oIos = oStat.getLongValue();
						long ios = stat.getLongValue();
						perSecond += (ios - oIos) / tDiff;
					}
				}
			}

			Double oldPerSec = histo.get(BLOCKSIZES[i]);
			if (oldPerSec != null) {
				perSecond += oldPerSec;
			}
			histo.put(BLOCKSIZES[i], perSecond);
		}
	}

	public void clear() {
		readHistos = new HashMap<String, Map<String, Double>>();
		writeHistos = new HashMap<String, Map<String, Double>>();
		datasets = new HashSet<String>();
	}

	public void process(String dsName, NamedKstatInstance oRiostat, NamedKstatInstance riostat, NamedKstatInstance oWiostat, NamedKstatInstance wiostat) {
		Map<String, Double> readHisto = readHistos.get(dsName);
		if (readHisto == null) {
			readHisto = new HashMap<String, Double>();
			readHistos.put(dsName, readHisto);
		}
		Map<String, Double> writeHisto = writeHistos.get(dsName);
		if (writeHisto == null) {
			writeHisto = new HashMap<String, Double>();
			writeHistos.put(dsName, writeHisto);
		}

		aggregate(readHisto, oRiostat, riostat);
		aggregate(writeHisto, oWiostat, wiostat);
		datasets.add(dsName);
	}

	/**
	 * Returns a fresh list that callers may modify; the order comes from the HashSet and is
	 * unspecified.
	 */
	public List<String> getDatasets() {
		List<String> allDs = new ArrayList<String>();
		if (datasets != null && !datasets.isEmpty()) {
			allDs.addAll(datasets);
		}
		return allDs;
	}

	public Map<String, Double> getReadHistogram(String dsName) {
		return readHistos.get(dsName);
	}
	public Map<String, Double> getWriteHistogram(String dsName) {
		return writeHistos.get(dsName);
	}

}
