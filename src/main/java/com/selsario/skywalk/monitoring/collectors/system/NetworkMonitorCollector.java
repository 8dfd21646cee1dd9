package com.selsario.skywalk.monitoring.collectors.system;

import com.selsario.skywalk.analytic.service.ServiceStateMaintainer;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.skywalk.network.dao.NetworkCommandExecutorBridge;
import com.selsario.skywalk.network.dto.IpmpGroup;
import com.selsario.solaris.lib.kstat.NicStatData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class NetworkMonitorCollector extends SystemAnalyticsCollector implements Runnable {
	public static final String ID = "zebi-network-monitor";
	public static final String INTERFACE_PREFIX = "I";
	public static final String INTERFACE_GROUP_PREFIX = "IG";
	/**
	 * Set by setupDsNames rather than at class load because the keys embed CONTROLLER_NAME; being
	 * static, the value from the latest call is shared by every instance.
	 */
	public static String DS_TOTAL_TRANSMIT = null;
	public static String DS_TOTAL_RECEIVE = null;
	private static final String CAPACITY = "Capacity";
	/**
	 * Starts at 120 so the very first pass loads the IPMP group names; after that a refresh
	 * happens on passes 1, 121, 241 and so on.
	 */
	private int datasourceRefreshCounter = 120;
	/**
	 * A NIC whose normalized name is in this set gets the IG key segment; the set stays empty
	 * until the first pass replaces it.
	 */
	private Set<String> ipmpGroupNames = new HashSet<String>();

	@Autowired
	private ServiceStateMaintainer ssm;

	@Autowired
	private NetworkCommandExecutorBridge networkCommandExecutorBridge;

	@Override
	protected void setupDsNames() {
		DS_TOTAL_TRANSMIT = CONTROLLER_NAME + "/" + "Total" + "/" + "Transmit_Mbps";
		DS_TOTAL_RECEIVE = CONTROLLER_NAME + "/" + "Total" + "/" + "Receive_Mbps";
	}

	@Override
	public void run() {
		while (enabled) {
			try {
				// Sleeping before collecting means the first sample is taken one full interval
				// after the thread starts.
				Thread.sleep(getDataCollectionIntervalSeconds() * 1000);
				Thread.currentThread().setName(getId());
				authService.grantSystemRole();
				List<NicStatData> nicStatDataList = ssm.getNicStat().getStatData();
				List<NicStatData> filteredNicStatDataList = new ArrayList<NicStatData>();

				// refresh the IPMP group names every 120 iterations
				if (datasourceRefreshCounter == 120) {
					datasourceRefreshCounter = 0;
					ipmpGroupNames = getIpmpGroupNames();
				}
				datasourceRefreshCounter++;

				// Filter out private HA interfaces
				for (int i = 0; i < nicStatDataList.size(); i++) {
					NicStatData nicStatData = nicStatDataList.get(i);
					String name = nicStatData.getName();
					if (name != null) {
						name = name.replaceAll(" ", "_");
					} else {
						name = "nic" + i;
					}
					if (!NetworkCommandExecutorBridge.isPrivateHAInterface(name)) {
						filteredNicStatDataList.add(nicStatData);
					}
				}
				HashMap<AnalyticsKey, Double> data = new HashMap<AnalyticsKey, Double>();

				for (int i = 0; i < filteredNicStatDataList.size(); i++) {
					NicStatData nicStatData = filteredNicStatDataList.get(i);
					String name = nicStatData.getName();
					if (name != null) {
						name = name.replaceAll(" ", "_");
					} else {
						name = "nic" + i;
					}
					// Example: a NIC named "net 0" becomes CONTROLLER_NAME/I/net_0/Receive_Mbps,
					// while a name found in ipmpGroupNames, say ipmp0, becomes
					// CONTROLLER_NAME/IG/ipmp0/Receive_Mbps.
					if (ipmpGroupNames.contains(name)) {
						// this key represents the nic is an IPMP group
						name = CONTROLLER_NAME + "/" + INTERFACE_GROUP_PREFIX + "/" + name;
					} else {
						name = CONTROLLER_NAME + "/" + INTERFACE_PREFIX + "/" + name;
					}
					data.put(new AnalyticsKey(name + "/" + "Receive_Mbps"), convertBitsToMegaBitsPerSecond(nicStatData.getWbits()));
					data.put(new AnalyticsKey(name + "/" + "Transmit_Mbps"), convertBitsToMegaBitsPerSecond(nicStatData.getRbits()));
				}

				// Totals are computed from the filtered list only, so HA interfaces are left out
				// of the controller-wide figures as well.
				NicStatData aggregateNicStat = ssm.getNicStat().getCummUtilStatData(filteredNicStatDataList);
				double totalReceiveMbps = convertBitsToMegaBitsPerSecond(aggregateNicStat.getWbits());
				data.put(new AnalyticsKey(DS_TOTAL_RECEIVE), totalReceiveMbps);
				data.put(new AnalyticsKey(DS_TOTAL_TRANSMIT), convertBitsToMegaBitsPerSecond(aggregateNicStat.getRbits()));
				logger.debug("Writing this Network monitoring data to RRD: {}", totalReceiveMbps);
				//Add capacity only for intelliflash dash board apis
				HashMap<AnalyticsKey, Double> dataToDashBoard = new HashMap<AnalyticsKey, Double>();
				// Capacity is put only into this copy, so the writeData call below never receives
				// it.
				dataToDashBoard.putAll(data);
				dataToDashBoard.put(new AnalyticsKey(CAPACITY), new Double(aggregateNicStat.getIfspeed()));

				clearAndUpdateLastKnownValues(dataToDashBoard);

				writeData(data, System.currentTimeMillis());
			} catch (InterruptedException ie) {
				logger.trace("NetworkMonitorCollector: InterruptedException {}", ie);
			} catch (Exception e) {
				logger.error("NetworkMonitorCollector: Exception {}", e);
			}

		}
		ssm.stopNicStatRefresh();
	}

	@Override
	public String getId() {
		return ID;
	}

	/**
	 * Returns the key set of the map supplied by the bridge; each refresh replaces the whole set
	 * rather than merging into it.
	 */
	private Set<String> getIpmpGroupNames() {
		HashMap<String, IpmpGroup> ipmpGroupMap = networkCommandExecutorBridge.getIpmpGroupMap();
		return ipmpGroupMap.keySet();
	}
	
	@Override
	public Set<String> getIgnoreDatasources() {
		HashSet<String> ignoredSet = new HashSet<String>();
		ignoredSet.add(CAPACITY);

		return ignoredSet;
	}
}
