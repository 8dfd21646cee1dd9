/*
 * Polls SMB3 per-VM statistics, which the native library enumerates itself, so no path list is
 * needed. Each try asks for the record count, allocates a fresh native array of that size, fills
 * it with zb_smb3_vmstat_get_data and keys successful records by the entity each VMSmbStatData
 * reports. Consecutive samples are paired into NasData entries in dataMap, and the first sample
 * only sets the baseline.
 */
package com.selsario.solaris.lib.nasstat.util;

import com.selsario.solaris.common.StringUtil;
import com.selsario.solaris.lib.nasstat.NasData;
import com.selsario.solaris.lib.nasstat.NasStatType;
import com.selsario.solaris.lib.nasstat.VMSmbStatData;
import com.selsario.solaris.lib.nasstat.jna.libzbnfsstats;
import com.selsario.solaris.lib.nasstat.jna.smb3_vmstats_data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VMSmbStat extends BaseNasStat {
	private smb3_vmstats_data[] vmsmb_data ;
	
	private Map<String,VMSmbStatData> oldData = null;
	private Map<String,VMSmbStatData> newData = null;

	public VMSmbStat(){
		super(NasStatType.NAS_STATS_PROTO_VMSMB,DEFAULT_REFRESH);
	}
	
	public VMSmbStat(int interval) {
		super(NasStatType.NAS_STATS_PROTO_VMSMB, interval);
	}

	/**
	 * The record set comes from the native count, so the given paths are ignored.
	 */
	@Override
	public void setPathInfo(List<String> pathList) {
	}

	@Override
	public Map<String, NasData> getStatData() {
		return dataMap;
	}

	@Override
	public void updateStat(int tryCount) {
		int i = 0;
		// Each pass takes one sample and loops again at once only when there is no baseline yet:
		// tryCount 2 on a fresh instance gives a baseline and a result in one call, while the
		// default tryCount 1 returns with dataMap unchanged.
		while(i < tryCount){
			int count = libzbnfsstats.LIBZBNFSSTATS.zb_smb3_vmstat_get_count();
			// The count is read fresh on each try, and the same count goes to get_data, so it
			// matches the array length.
			allocateMemory(count);
			// A count of zero or below clears dataMap and ends the call without sampling.
			if(vmsmb_data==null) {
				logger.debug("vmsmb_data is null for type " + primaryType);
				dataMap = new HashMap<String, NasData>();
				break;
			}
			int result =  libzbnfsstats.LIBZBNFSSTATS.zb_smb3_vmstat_get_data(vmsmb_data,count);
			// Unlike the path-based stats, a backend error here also clears dataMap.
			if(result!=0){
				logger.info("Got error from backend for type " + primaryType);
				dataMap = new HashMap<String, NasData>();
				return;
			}
			oldData = newData;
			newData = getNewDataFromMemory();
			logger.debug(primaryType + " newData size " + newData.size());

			if(oldData == null || newData == null){
				i++;
				continue;
			}

			Set<String> keySet = newData.keySet();
			Map<String, NasData> tempDataMap = new HashMap<String, NasData>();
			// Entities new in this sample get a null oldStat, and entities missing from it are
			// dropped.
			for (String entity : keySet) {
				VMSmbStatData newStat = newData.get(entity);
				VMSmbStatData oldStat = oldData.get(entity);
				NasData nasData = new NasData(oldStat, newStat);
				nasData.process();
				tempDataMap.put(entity, nasData);
			}
			dataMap = tempDataMap;
			break;
		}
	}
	
	/**
	 * Reallocates on every call so that the array matches the latest count.
	 */
	private synchronized void allocateMemory(int pathCount){
			if(pathCount>0)
			{
				logger.debug("path count for type " + primaryType + " is "+ pathCount);
				smb3_vmstats_data vmsmb_data_ref = new smb3_vmstats_data();
				vmsmb_data = (smb3_vmstats_data[])vmsmb_data_ref.toArray(pathCount);
			}else{
				vmsmb_data = null;
				logger.debug("vmsmb_data is set to null as pathcount is zero.");
			}
			logger.debug("After allocate memory for type " + primaryType);
	}

	private Map<String,VMSmbStatData> getNewDataFromMemory() {
		Map<String,VMSmbStatData> newData = new HashMap<String, VMSmbStatData>();
		int dataLength = vmsmb_data.length;
		for (int i = 0;i < dataLength;i++){
			// Records with a nonzero svd_error are logged with their pool, host and VM path and
			// skipped; if two records share an entity, the later one is kept.
			if(vmsmb_data[i].svd_error == 0){
				VMSmbStatData vmSmbData = new VMSmbStatData(vmsmb_data[i]);
				newData.put(vmSmbData.getEntity(), vmSmbData);
			}else{
				logger.debug("Error status received as "+vmsmb_data[i].svd_error + ". " +
						"Details: poolName=" + StringUtil.nullTermStr(vmsmb_data[i].svd_pool_name)
						+ ", hypervName="  + StringUtil.nullTermStr(vmsmb_data[i].svd_hyperv_name)
						+ ", vmPath="  + StringUtil.nullTermStr(vmsmb_data[i].svd_vm_path));
			}
		}
		return newData;
	}
	
}
