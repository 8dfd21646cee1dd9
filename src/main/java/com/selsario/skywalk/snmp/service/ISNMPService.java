/*
 * Declares the SNMP service operations: rendering agent tables for a dataset path, applying
 * settings and customer info, rebuilding and syncing entries, and reporting agent status as an
 * int.
 */
package com.selsario.skywalk.snmp.service;

import com.selsario.skywalk.snmp.agent.SelsarioSnmpAgent;

public interface ISNMPService
{

	public abstract void renderSNMPTable(SelsarioSnmpAgent.TABLE_TYPE tableType, SelsarioSnmpAgent.RECONFIG_TYPE reconfigType, String datasetPath);

	public void setCustomerInfo();
	
	public void updateSNMPService() throws Exception;
	
	public void recreateAllEntries();
	
	public void syncSnmpDbEntries();
	
	public void syncPoolDbEntries();
	
	public int getSnmpAgentStatus();
}
