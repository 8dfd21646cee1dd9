/*
 * Samples synchronous-replication write stats from per-LUN/target/initiator STMF I/O data on a
 * fixed interval and stores them as per-pool, per-project and per-volume time series. Each pass
 * converts the raw rates and latencies and drops rows that cannot be mapped or are unusable. It
 * folds each remaining row into accumulators for every level of the volume's hierarchy, then
 * expands those into six datasources per entity before writing. Every twelfth pass it reloads the
 * iSCSI and FC LU-to-volume mapping and the ITL keys that the lookups and storeIntoITLKeyMap rely
 * on.
 */
package com.selsario.skywalk.monitoring.collectors.userdata;

import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.skywalk.monitoring.common.SyncrepMonitoredValues;
import com.selsario.solaris.lib.kstat.StmfXStatData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SyncrepMonitorCollector extends ISCSIMonitorCollector {

	public static final String ID = "zebi-syncrep-monitor";

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public void run() {
		// The system role is granted once, before the loop, because the service calls inside it
		// run under this thread's identity.
		authService.grantSystemRole();
		while (enabled) {
			try {
				// Wake up periodically at dataCollectionInterval seconds
				Thread.sleep(getDataCollectionIntervalSeconds() * 1000);
				// Name the thread after this collector to separate the logs
				Thread.currentThread().setName(getId());
				List<StmfXStatData> stmfIoStat = ssm.getStmfIoStat().getStatData();
				HashMap<AnalyticsKey, SyncrepMonitoredValues> monitoredData = new HashMap<AnalyticsKey, SyncrepMonitoredValues>();
				// The counter is incremented once per pass, so the mapping is reloaded once every
				// 12 passes; with a 5-second interval, for example, that is about once a minute.
				if (datasourceRefreshCounter == 12) {
					datasourceRefreshCounter = 0;
					lunIdToVolumeMapping = this.getLUIdToVolumeNameMapping();
					this.getITLKeys();
				}
				datasourceRefreshCounter++;
				if (stmfIoStat.size() > 0) {
					for (StmfXStatData stmfXStatData : stmfIoStat) {
						// The LUN id is lowercased before it is looked up in the pool and volume
						// mappings.
						String lunId = stmfXStatData.getLunid().toLowerCase();
						// The T_ and I_ prefixes mark the target and initiator parts of the
						// volume/target/initiator ITL key built below.
						String targetId = "T_" + stmfXStatData.getTargetName();
						String initiatorId = "I_" + stmfXStatData.getInitiatorName();
						double wbs = new Double(stmfXStatData.getWbs());
						double rwbs = new Double(stmfXStatData.getRwbs());

						double write_latency = new Double(stmfXStatData.getWrite_latency());
						double rsync_write_latency = new Double(stmfXStatData.getRsyncWriteLatency());
						double write_iops = new Double(stmfXStatData.getWriteIops());
						double rsync_write_iops = new Double(stmfXStatData.getRsyncWriteIops());
						double write_ios = new Double(stmfXStatData.getWriteIos());
						double rsync_write_ios = new Double(stmfXStatData.getRsyncWriteIos());

						// Rates and latencies are converted before filtering, so the zero and
						// negative checks apply to the stored units.
						wbs = convertBitsToMegaBytesPerSecond(wbs);
						rwbs = convertBitsToMegaBytesPerSecond(rwbs);
						write_latency = latencyToMsec(write_latency);
						rsync_write_latency = latencyToMsec(rsync_write_latency);
						String poolName = findPoolNameFromLUNId(lunId);
						String volumeName = this.lunIdToVolumeMapping.get(lunId);
						// Rows for unmapped LUNs, pools in switch-over, or pools whose analytics
						// just shut down are dropped before any key is touched.
						if (poolName == null || volumeName == null
								|| isPoolInSwitchProgressSet(poolName) == true) {
							continue;
						} else if (hasPoolAnalyticsShutdownRecently(poolName) == true) {
							continue;
						}
						AnalyticsKey[] entityNames = findEntityNames(volumeName);
						if (entityNames == null) {
							continue;
						}

						// The ITL timestamp is recorded before the value checks, so an idle
						// connection still marks its key as current.
						this.storeIntoITLKeyMap(volumeName + "/" + targetId + "/" + initiatorId,
								System.currentTimeMillis());

						List<Double> valList = Arrays.asList(wbs, rwbs, write_latency, rsync_write_latency, write_iops,
								rsync_write_iops, write_ios, rsync_write_ios);
						// A row whose values are all zero is skipped; one with any negative value
						// is also skipped, for example wbs 2.0 with a latency of -1.0.
						boolean positiveVals = this.areAnyValuesGreaterThanZero(valList);
						if (!positiveVals) {
							continue;			
						}
						
						boolean negativeVals = this.areAnyValuesNegative(valList);
						if (negativeVals) {			
							continue;
						}
						// The same row is added to the pool, project and volume accumulators, so a
						// pool's totals cover all of its volumes.
						for (AnalyticsKey monitoredEntity : entityNames) {
							this.collectSyncrepValues(monitoredEntity, wbs, rwbs, write_iops, rsync_write_iops, write_ios,
									rsync_write_ios, write_latency, rsync_write_latency, monitoredData);
						}
					}
				}
				// A pass with no usable rows produces an empty map, which is still passed to
				// updateLastKnownValues.
				HashMap<AnalyticsKey, Double> dataForStoring = this.formulateFinalSyncrepDataForStoring(monitoredData);
				// Write the data to the in-memory cache for storing later.
				if (dataForStoring.size() > 0) {
					logger.debug("Got this data from iscsi stmf iostat: poolDataMap {} {}", dataForStoring, this.getId());
					writeData(dataForStoring, System.currentTimeMillis());
					updateLastKnownValues(dataForStoring);
				} else {
					updateLastKnownValues(dataForStoring);
				}
			} catch (InterruptedException e) {
				logger.trace("InterruptedException {}", e);
			} catch (Exception e) {
				logger.error("IOException writing data to RRD file {} {}", this.getId(), e);
			}
		}
		// STMF I/O stat refreshing is stopped only after the loop has ended.
		ssm.stopStmfIoStatRefresh();
	}

	@Override
	protected HashMap<String, String> getLUIdToVolumeNameMapping() {
		HashMap<String, String> luIdToVolumeNameMapping = new HashMap<>();
		// iSCSI entries are added first, so an LU id present under both protocols maps to its FC
		// volume.
		luIdToVolumeNameMapping.putAll(this.getLUIdToVolumeNameMapping("iSCSI"));
		luIdToVolumeNameMapping.putAll(this.getLUIdToVolumeNameMapping("FC"));
		return luIdToVolumeNameMapping;
	}

	private AnalyticsKey[] findEntityNames(String volumeName) {
		return resolveEntityNamesFromDatasetName(volumeName);
	}

	private void collectSyncrepValues(AnalyticsKey monitoredEntity, double wbs, double rwbs, double write_iops,
			double rsync_write_iops, double write_ios, double rsync_write_ios, double write_latency,
			double rsync_write_latency, HashMap<AnalyticsKey, SyncrepMonitoredValues> monitoredData) {

		// An accumulator is created for an entity the first time the entity appears in this pass.
		SyncrepMonitoredValues mv = monitoredData.get(monitoredEntity);
		if (mv == null) {
			mv = new SyncrepMonitoredValues(monitoredEntity);
			monitoredData.put(monitoredEntity, mv);
		}
		mv.add(wbs, rwbs, write_iops, rsync_write_iops, write_ios, rsync_write_ios, write_latency,
				rsync_write_latency);
	}

	private HashMap<AnalyticsKey, Double> formulateFinalSyncrepDataForStoring(
			HashMap<AnalyticsKey, SyncrepMonitoredValues> monitoredData) {
		HashMap<AnalyticsKey, Double> dataMap = new HashMap<AnalyticsKey, Double>();
		for (AnalyticsKey key : monitoredData.keySet()) {
			SyncrepMonitoredValues mv = monitoredData.get(key);
			// Each entity expands into six keys that share its classifier; for example,
			// "tank/proj" gives "tank/proj/Rsync_Write_MBps".
			String writeMBytesPerSecondKey = key.getKey() + "/" + "Write_MBps";
			String rsyncWriteMBytesPerSecondKey = key.getKey() + "/" + "Rsync_Write_MBps";
			String writeOpsKey = key.getKey() + "/" + "Write_Ops";
			String rsyncWriteOpsKey = key.getKey() + "/" + "Rsync_Write_Ops";
			String writeLatencyKey = key.getKey() + "/" + "Write_Latency";
			String rsyncWriteLatencyKey = key.getKey() + "/" + "Rsync_Write_Latency";
			dataMap.put(new AnalyticsKey(writeMBytesPerSecondKey, key.getClassifier()), mv.getWriteMbytesPS());
			dataMap.put(new AnalyticsKey(rsyncWriteMBytesPerSecondKey, key.getClassifier()), mv.getRsyncWriteMbytesPS());
			dataMap.put(new AnalyticsKey(writeOpsKey, key.getClassifier()), mv.getWriteIOPS());
			dataMap.put(new AnalyticsKey(rsyncWriteOpsKey, key.getClassifier()), mv.getRsyncWriteIOPS());
			dataMap.put(new AnalyticsKey(writeLatencyKey, key.getClassifier()), mv.getAverageWriteLatency());
			dataMap.put(new AnalyticsKey(rsyncWriteLatencyKey, key.getClassifier()),
					mv.getAverageRsyncWriteLatency());
		}
		return dataMap;
	}

}
