/*
 * Supplies VM-level SMB statistics to the inherited NFS collector logic. It reports its own ID and
 * the CIFS protocol, and maps an entity path to a pool key plus a VM key. Statistics come from the
 * injected ServiceStateMaintainer, and the per-path refresh is left empty.
 */
package com.selsario.skywalk.monitoring.collectors.userdata;

import com.selsario.skywalk.analytic.service.ServiceStateMaintainer;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.skywalk.monitoring.dto.query.enums.UserDataAggregationType;
import com.selsario.solaris.lib.nasstat.util.BaseNasStat;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class VMSMBMonitorCollector extends NFSMonitorCollector {
	public static final String ID = "zebi-vmsmb-monitor";

	@Autowired
	private ServiceStateMaintainer ssm;
	
	@Override
	public String getId() {
	    return ID;
	}
	
	@Override
	protected AnalyticsKey[] findEntityNames(String entity) {
		if(entity == null)
			return null;
		
		String[] components = entity.split("/");
		// Fewer than three slash-separated parts yields null. For "p/a/b" the pool key is "p" and
		// the VM key is the whole string "p/a/b".
		if (components.length < 3) {
			// Invalid format
			return null;
		}
		
		AnalyticsKey[] entityNames = new AnalyticsKey[2];
		entityNames[0] =  new AnalyticsKey(components[0], UserDataAggregationType.POOL.toString());
		entityNames[1] = new AnalyticsKey(entity, UserDataAggregationType.VM.toString());

		return entityNames;
	}

	@Override
	protected String getProtocol() {
		return "CIFS";
	}
	@Override
	protected void refreshPathInfo() {
		
	}
	@Override
	protected BaseNasStat getStat(List<String> pathInfo) {
		// pathInfo is ignored, so every call returns whatever VM SMB stat the service state holds.
		return ssm.getVMSmbStat();
	}

}
