/*
 * Samples CPU statistics on a fixed interval and records total used, user and system percentages
 * plus interrupt and system-call figures for this controller. setupDsNames must run before run,
 * because run builds its map keys from the names it sets. Each pass of run sleeps, asks ssm for
 * the per-CPU records, has the same source combine them into one record, then passes a five-entry
 * map to the inherited helpers. When enabled turns false the loop exits and CPU stat refresh is
 * stopped.
 */
package com.selsario.skywalk.monitoring.collectors.system;

import com.selsario.skywalk.analytic.service.ServiceStateMaintainer;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.solaris.lib.kstat.CpuXStatData;

import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Zebi Service driven CPU Monitor collector that writes data into RRD4j DB.
 */
public class CPUMonitorCollector extends SystemAnalyticsCollector implements Runnable{	
	public static final String ID="zebi-cpu-monitor";
	/**
	 * These names stay null until setupDsNames runs; a key built before then would carry a null
	 * name.
	 */
	public static String DS_SYSTEM=null;
	public static String DS_TOTAL=null;
	public static String DS_USER=null;
	public static String DS_INTR=null;
	public static String DS_SYSCL=null;
	
	public static String TOTAL_USED = "Total_Used";
	public static String SYS_CALLS = "System_Calls";
	public static String INTERRUPTS = "Interrupts";
	
	@Autowired
	private ServiceStateMaintainer ssm;
	
	@Override
	protected void setupDsNames() {
		// Each name is the controller name, a slash and a label, so a controller named ctl0 gets
		// ctl0/Total_Used.
		DS_SYSTEM = CONTROLLER_NAME + "/" + "System";	
		DS_TOTAL = CONTROLLER_NAME + "/" + TOTAL_USED;
		DS_USER = CONTROLLER_NAME + "/" + "User";		
		DS_INTR = CONTROLLER_NAME + "/" + INTERRUPTS;
		DS_SYSCL = CONTROLLER_NAME + "/" + SYS_CALLS;
	}
	
	@Override
	public void run() {
		while (enabled) {
			try {
				// Sleeping first means the first sample comes one full interval after start; the
				// interval is given in seconds, so it is multiplied by 1000 for milliseconds.
				Thread.sleep(getDataCollectionIntervalSeconds() * 1000);
				Thread.currentThread().setName(getId());
				List<CpuXStatData> cpuStatDataList = ssm.getCpuStat().getStatData();
				CpuXStatData aggregateCpuStat = ssm.getCpuStat().getCummAvgStatData(cpuStatDataList);
				
				// Total used        =  100 - idle          
				// System            =  only system          
				// SysCalls          =  syscl
				
				double total= 100 - aggregateCpuStat.getIdlePercent();
				double user = aggregateCpuStat.getUserPercent();
		    	double system = aggregateCpuStat.getSystemPercent();
		    	double sysCalls = aggregateCpuStat.getSyscl();
		    	double interrupts = aggregateCpuStat.getIntr();
				    	
				
				HashMap<AnalyticsKey, Double> lastData = new HashMap<AnalyticsKey, Double>();
				lastData.put(new AnalyticsKey(DS_TOTAL), total);
				lastData.put(new AnalyticsKey(DS_USER), user);
				lastData.put(new AnalyticsKey(DS_SYSTEM), system);
				lastData.put(new AnalyticsKey(DS_INTR), interrupts);
				lastData.put(new AnalyticsKey(DS_SYSCL), sysCalls);

				// The same map updates the last-known values and is then written with the current
				// wall-clock time in milliseconds.
				clearAndUpdateLastKnownValues(lastData);
				writeData(lastData, System.currentTimeMillis());
				
			} catch (InterruptedException e) {
				// An interrupt only cuts the current sleep short; the loop checks enabled again
				// and keeps sampling while it is true.
				logger.trace("CPUMonitorCollector: InterruptedException {}", e);
			} catch (Exception e) {
				logger.error("CPUMonitorCollector: Exception {}", e);
			}
		}
		// Reached only after enabled becomes false.
		ssm.stopCpuStatRefresh();
	}

	/**
	 * Gets the ID.
	 */
	@Override
	public String getId() {
		return ID;
	}
}
