/*
 * Declares the per-pool mapping operations between datasets and SNMP index strings: clearing a
 * pool, creating a pool's entries under a pool index, and adding, looking up or removing one
 * dataset's entry.
 */
package com.selsario.skywalk.snmp.service;

import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.snmp.dto.SnmpObjectIndexMap;

import java.util.List;

public interface ISnmpPoolDbService
{
	public void clearSNMPObjectEntries(Pool pool);
	
	public List<SnmpObjectIndexMap> createSNMPEntries(Pool pool, String index);
	
	public String addSNMPEntry(final String datasetPath, final String objectType, final String index);
	
	public String getSNMPMapIndex(String objectType, String datasetPath);
	
	public List<SnmpObjectIndexMap> removeSNMPEntry(String datasetPath, String objectType);
}
