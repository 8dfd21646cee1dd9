/*
 * Samples I/O pattern statistics on an interval and writes nine series: read and write MB/s,
 * per-operation read and write latency, random and sequential I/O, sample count, and read and
 * write operation counts. Unlike the CPU and memory collectors, the series names carry a fixed
 * IOP/ prefix rather than a controller name, so the same key means the same metric on both
 * controllers. The two merge methods rely on this to combine two controllers' values. Across whole
 * ranges they work slot by slot, and for the latest readings they work per key. Latencies are
 * weighted by each side's operation count, and every other series is summed.
 */
package com.selsario.skywalk.monitoring.collectors.system;

import com.selsario.skywalk.analytic.service.ServiceStateMaintainer;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.skywalk.monitoring.dto.results.GenericAnalyticsResult;
import com.selsario.solaris.lib.kstat.IOPatternData;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class IOPatternMonitorCollector extends SystemAnalyticsCollector
		implements Runnable {
	public static final String ID = "zebi-iopattern-monitor";
	/**
	 * Because DS_READ_LATENCY and the other names are compile-time constants built from this
	 * prefix, they can serve as switch case labels in the merge methods.
	 */
	private static final String ENTITY_PREFIX = "IOP/";

	public static final String DS_COUNT = ENTITY_PREFIX + "Count";
	public static final String DS_RAN = ENTITY_PREFIX + "Random";
	public static final String DS_SEQ = ENTITY_PREFIX + "Seq";
	public static final String DS_WRITE_MBPS = ENTITY_PREFIX + "Write_MBps";
	public static final String DS_READ_MBPS = ENTITY_PREFIX + "Read_MBps";
	public static final String DS_WRITE_OPS = ENTITY_PREFIX + "Write_Ops";
	public static final String DS_READ_OPS = ENTITY_PREFIX + "Read_Ops";
	public static final String DS_WRITE_LATENCY = ENTITY_PREFIX + "Write_Latency";
	public static final String DS_READ_LATENCY = ENTITY_PREFIX + "Read_Latency";
	
	@Autowired
	private ServiceStateMaintainer ssm;

	@Override
	public void run() {

		while (enabled) {
			try {
				Thread.sleep(getDataCollectionIntervalSeconds() * 1000);
				Thread.currentThread().setName(getId());
				List<IOPatternData> iopStatDataList = ssm.getIOPStat().getStatData();
				// Only the first record is used; an empty list skips this pass without writing
				// anything.
				if (iopStatDataList.size() > 0) {
					HashMap<AnalyticsKey, Double> data = new HashMap<AnalyticsKey, Double>();

					IOPatternData iopData = iopStatDataList.get(0);
					logger.debug(iopData.forDebug());

					// Byte rates go through the inherited conversion helper; latencies are first
					// averaged per operation, then passed to latencyToMsec.
					double rMBps=convertBytesToMegaBytesPerSecond(new Double(iopData.getRbs()));
					double wMBps=convertBytesToMegaBytesPerSecond(new Double(iopData.getWbs()));
					double rl=latencyToMsec(calulateReadLatency(iopData));
					double wl=latencyToMsec(calulateWriteLatency(iopData));
					double sio=iopData.getSequential_io();
					double rio=iopData.getRandom_io();
					double read_io=iopData.getRead_io();
					double write_io=iopData.getWrite_io();
										
					logger.debug("IOPattern Data written to RRD: rmpbs=" + rMBps + ", wmps=" +
							wMBps + ", rl=" + rl + ", wl=" + wl + ", rio=" + rio + ", sio=" + sio +
									", read_io=" + read_io + ", write_io=" + write_io);	
					
					data.put(new AnalyticsKey(DS_READ_MBPS), rMBps);		
					data.put(new AnalyticsKey(DS_WRITE_MBPS), wMBps);
					data.put(new AnalyticsKey(DS_READ_LATENCY), rl);
					data.put(new AnalyticsKey(DS_WRITE_LATENCY), wl);
					data.put(new AnalyticsKey(DS_RAN), rio);
					data.put(new AnalyticsKey(DS_SEQ), sio);
					data.put(new AnalyticsKey(DS_COUNT), new Double(iopData.getCount()));
					
					data.put(new AnalyticsKey(DS_READ_OPS), read_io);
					data.put(new AnalyticsKey(DS_WRITE_OPS), write_io);

					clearAndUpdateLastKnownValues(data);
					writeData(data, System.currentTimeMillis());
				}
			} catch (InterruptedException e) {
				logger.trace("IOPatternCollector: InterruptedException {}", e);
			} catch (Exception e) {
				logger.error("IOPatternCollector: Exception {}", e);
			}
		}
		ssm.stopIopStatRefresh();

	}



	/**
	 * Average write latency is the cumulative write latency divided by the number of writes, so
	 * 500 over 20 writes gives 25; with zero writes it returns 0 instead of dividing by zero.
	 */
	private Double calulateWriteLatency(IOPatternData iopData) {
		Double cumulative_wl=new Double(iopData.getWrite_latency());
		Double write_ios=new Double(iopData.getWrite_io());
		double result;
		if (write_ios != 0)
			 result = cumulative_wl/write_ios;
		else
			 result= 0;
		
		return result;
	}

	/**
	 * Same per-operation averaging as for writes, using the read latency and read count.
	 */
	private Double calulateReadLatency(IOPatternData iopData) {
		Double cumulative_rl=new Double(iopData.getRead_latency());
		Double read_ios=new Double(iopData.getRead_io());
		double result;
		if (read_ios != 0)
			 result = cumulative_rl/read_ios;
		else
			 result = 0;
		
		return result;
	}

	@Override
	public String getId() {
		return ID;
	}

	/**
	 * If exactly one result is null, the other is returned unchanged; if both are null, an empty
	 * result with no timestamps is returned. Otherwise the keys of arA drive the merge, and arA
	 * itself is given the merged data and returned, keeping its own timestamps.
	 */
	@Override
	public GenericAnalyticsResult mergeRangeDataFromBothControllers(GenericAnalyticsResult arA, GenericAnalyticsResult arB) {
		//Handle the null cases
		if (arA == null && arB != null) {
			return arB;
		} else if (arA != null && arB == null) {
			return arA;
		} else if (arA == null && arB == null) {
			GenericAnalyticsResult gar = new GenericAnalyticsResult();
			gar.setData(new HashMap<String, double[]>());
			gar.setTimestamps(new long[0]);
			return gar;
		}
		
		HashMap<String, double[]> mergedData = new HashMap<String, double[]>();
		Set<String> keySet = arA.getData().keySet();
		for (String key : keySet) {
			switch (key) {
			case DS_READ_LATENCY: {
				double[] readIOPSA = arA.getData().get(DS_READ_OPS);
				double[] readLatencyA = arA.getData().get(DS_READ_LATENCY);
				
				double[] readIOPSB = arB.getData().get(DS_READ_OPS);
				double[] readLatencyB = arB.getData().get(DS_READ_LATENCY);
				
				// The merged length follows B's latency array, and A's arrays are read at the same
				// indexes, so both results must cover the same time slots.
				double[] readLatencyM = new double[readLatencyB.length];
				for (int i=0; i<readLatencyM.length; i++) {
					if (readIOPSA[i] + readIOPSB[i] > 0) {
						// Each slot's latency is weighted by that slot's read operations: 2 ms at
						// 100 ops and 4 ms at 300 ops give (200 + 1200) / 400 = 3.5 ms. Slots with
						// no operations on either side get 0.
						double resultLatency = (readLatencyA[i] * readIOPSA[i] + readLatencyB[i] * readIOPSB[i]) / (readIOPSA[i] + readIOPSB[i]);
						readLatencyM[i] = resultLatency;
					} else {
						readLatencyM[i] = 0;
					}
				}

				mergedData.put(key, readLatencyM);
				break;
			}
			case DS_WRITE_LATENCY: {
				double[] writeIOPSA = arA.getData().get(DS_WRITE_OPS);
				double[] writeLatencyA = arA.getData().get(DS_WRITE_LATENCY);
				
				double[] writeIOPSB = arB.getData().get(DS_WRITE_OPS);
				double[] writeLatencyB = arB.getData().get(DS_WRITE_LATENCY);
				
				double[] writeLatencyM = new double[writeLatencyB.length];

				for (int i=0; i<writeLatencyM.length; i++) {
					if (writeIOPSA[i] + writeIOPSB[i] > 0) {
						// Write latency uses the same per-slot weighting by write operations.
						double resultLatency = (writeLatencyA[i] * writeIOPSA[i] + writeLatencyB[i] * writeIOPSB[i]) / (writeIOPSA[i] + writeIOPSB[i]);
						writeLatencyM[i] = resultLatency;
					} else {
						writeLatencyM[i] = 0;
					}
				}

				mergedData.put(key, writeLatencyM);
				break;
			}
			default: {
				double[] dataA = arA.getData().get(key);
				double[] dataB = arB.getData().get(key);
				double[] dataM = new double[dataA.length];
				
				for (int i=0; i<dataA.length; i++) {
					// Every other series, including operation counts, MB/s and sample counts, is
					// added slot by slot, so 10 and 15 read ops give 25.
					dataM[i] = dataA[i] + dataB[i];
				}			
				mergedData.put(key, dataM);
				break;
			}
			}
		}

		// arA is modified in place, so the caller's first argument now holds the merged arrays.
		arA.setData(mergedData);

		return arA;
	}

	@Override
	public HashMap<AnalyticsKey, Double> mergeLatestValuesOfBothControllers(HashMap<AnalyticsKey, Double> peerAValues, HashMap<AnalyticsKey, Double> peerBValues) {
		HashMap<AnalyticsKey, Double> mergedValues = new HashMap<AnalyticsKey, Double>();

		if (peerAValues != null) {
			//load peerA Values
			mergedValues.putAll(peerAValues);
		}
		
		if (peerBValues != null) {
			//load peerB Values
			peerBValues.keySet().forEach(k -> {
				String key = k.getKey();
								
				switch (key) {
				case ENTITY_PREFIX + "Read_Latency": {
					//create an up to date latency value weighted by a controllers IOPs
					double averageLatency = getAverageLatency(peerAValues, peerBValues, DS_READ_LATENCY, DS_READ_OPS);
					mergedValues.put(new AnalyticsKey(DS_READ_LATENCY), averageLatency);
					break;
				}
				case ENTITY_PREFIX + "Write_Latency": {
					//create an up to date latency value weighted by a controllers IOPs
					double averageLatency = getAverageLatency(peerAValues, peerBValues, DS_WRITE_LATENCY, DS_WRITE_OPS);
					mergedValues.put(new AnalyticsKey(DS_WRITE_LATENCY), averageLatency);
					break;
				}
				default: {
					Double val = peerBValues.get(new AnalyticsKey(key));
					Double existingVal = mergedValues.get(new AnalyticsKey(key));
					
					if (val == null) {
						val = 0D;
					}
					
					if (existingVal == null) {
						existingVal = 0D;
					}
					mergedValues.put(new AnalyticsKey(key), val + existingVal);
					break;
				}
				}
			});
		}

		return mergedValues;
	}

	/**
	 * Get the average latency weighted by each controller's IOPS.
	 */
	private double getAverageLatency(HashMap<AnalyticsKey, Double> peerAValues, HashMap<AnalyticsKey, Double> peerBValues, String latencyKey, String iopsKey) {
		// A missing map or a missing latency or IOPS value counts as 0.
		double peerALatency = valueOrZero(peerAValues, latencyKey);
		double peerAIOPS =  valueOrZero(peerAValues, iopsKey);

		double peerBLatency = valueOrZero(peerBValues, latencyKey);
		double peerBIOPS =  valueOrZero(peerBValues, iopsKey);
		
		// Any total below one operation, not just zero, returns 0; for example 0.4 + 0.5 ops gives
		// 0.
		if (peerAIOPS + peerBIOPS < 1) {
			//avoid divide by zero
			return 0D;
		} 
		
		// For example, 3 ms at 200 IOPS and 6 ms at 100 IOPS give (600 + 600) / 300 = 4 ms.
		return (peerALatency * peerAIOPS + peerBIOPS * peerBLatency) / (peerAIOPS + peerBIOPS);
	}

	private double valueOrZero(HashMap<AnalyticsKey, Double> values, String key) {
		// A null map and a missing entry both give 0.
		Double value = values == null ? null : values.get(new AnalyticsKey(key));
		return value == null ? 0D : value;
	}
}
