/*
 * Base for monitored VMware objects: it supplies the entity name, the analytic id it reports
 * under, and six datasource names derived from the entity name. update writes readings and a
 * timestamp into the shared metrics object and returns a serialized deep copy. That copy is a
 * snapshot that later updates do not change.
 */
package com.selsario.skywalk.extServers.vmware.dto;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.monitoring.collectors.DataCollector;

import java.util.ArrayList;
import java.util.List;

public class VMWareEntity extends BaseDomain {
	private static final long serialVersionUID = 1L;
	private String vijavaMor;

	/**
	 * Public and reused by every update call, each of which overwrites all of its fields.
	 */
	public VMWareMetricsBase metrics = new VMWareMetricsBase();
	
	public String getEntityName() {
		return "VMWareEntity";
	}

	public String getAnalyticId() {
		return "zebi-nfs-monitor";
	}

	/**
	 * Names follow the order Read/Write MBps, Ops, then Latency, for example
	 * "VMWareEntity/Read_MBps". A subclass that overrides getEntityName changes the prefix, and a
	 * null name gives "null/Read_MBps".
	 */
	public String[] getFormulateDatasourceNames() {
		List<String> datasourceNameList = new ArrayList<String>();
		String entityName = getEntityName();
		datasourceNameList.add(entityName + "/" + "Read_MBps");
		datasourceNameList.add(entityName + "/" + "Write_MBps");
		datasourceNameList.add(entityName + "/" + "Read_Ops");
		datasourceNameList.add(entityName + "/" + "Write_Ops");
		datasourceNameList.add(entityName + "/" + "Read_Latency");
		datasourceNameList.add(entityName + "/" + "Write_Latency");
		return datasourceNameList.toArray(new String[0]);
	}
	

	public VMWareMetricsBase update(long timestamp, double readMBps, double writeMBps,
			double readOps, double writeOps, double readLatency,
			double writeLatency) {
		
		// Each reading passes through DataCollector.roundDecimal before it is stored; the
		// timestamp is stored as given.
		metrics.setReadMBps(DataCollector.roundDecimal(readMBps));
		metrics.setWriteMBps(DataCollector.roundDecimal(writeMBps));
		metrics.setReadOps(DataCollector.roundDecimal(readOps));
		metrics.setWriteOps(DataCollector.roundDecimal(writeOps));
		metrics.setReadLatency(DataCollector.roundDecimal(readLatency));
		metrics.setWriteLatency(DataCollector.roundDecimal(writeLatency));
		metrics.setTimeInMillis(timestamp);
		return metrics.clone();
	}
	
	public String getVijavaMor() {
		return vijavaMor;
	}
	public void setVijavaMor(String vijavaMor) {
		this.vijavaMor = vijavaMor;
	}
}
