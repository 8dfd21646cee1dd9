/*
 * Collects per-path NAS statistics from the native library and turns each pair of consecutive
 * samples into NasData entries. setPathInfo stores the paths and flags a change; each updateStat
 * rebuilds the native array only when that flag is set, calls zb_nas_stats for the protocol, reads
 * successful records into newData and pairs them with the previous sample by path. Path state is
 * guarded by the instance lock, while the native call and pairing run on the caller's thread
 * without it.
 */
package com.selsario.solaris.lib.nasstat.util;

import com.sun.jna.Native;
import com.selsario.solaris.common.StringUtil;
import com.selsario.solaris.lib.nasstat.NasData;
import com.selsario.solaris.lib.nasstat.NasDataType;
import com.selsario.solaris.lib.nasstat.NasStatData;
import com.selsario.solaris.lib.nasstat.NasStatType;
import com.selsario.solaris.lib.nasstat.jna.libzbnfsstats;
import com.selsario.solaris.lib.nasstat.jna.nas_stats_data;
import com.selsario.solaris.lib.nasstat.jna.nas_stats_list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class NasStat extends BaseNasStat {
	
	private final List<String> nasPathList = new ArrayList<String>();
	/**
	 * One list header is reused for every call: nsl_count is set when the paths change and
	 * nsl_type before each call.
	 */
	private final nas_stats_list nas_stat_list_ref = new nas_stats_list();
	
	private Map<String,NasStatData> oldData = null;
	/**
	 * Previous and latest successful samples keyed by path; oldData stays null until the second
	 * sample.
	 */
	private Map<String,NasStatData> newData = null;
	
	private boolean pathListChanged;
	/**
	 * Set by setPathInfo so that the next VMNFS query first sends a FILE_ENABLE request.
	 */
	private boolean vmNfsFileEnable;
	
	private nas_stats_data[] nas_data;
	private final long magic = 0x4E415353544154L;
	
	public NasStat(NasStatType nasStatType, int interval) {
		super(nasStatType, interval);
	}

	@Override
	public synchronized void setPathInfo(List<String> pathInfo) {
		nasPathList.clear();
		nasPathList.addAll(pathInfo);
		pathListChanged = true;
		vmNfsFileEnable = true;
	}

	@Override
	public void updateStat(int tryCount) {
		allocateMemory();
		if(nas_data!=null){
			int result = calNasLib();
			// On a backend error the samples and dataMap keep their previous values.
			if(result!=0){
				logger.info("Got error from backend");
				return ;
			}
			oldData = newData;
			newData = getNewDataFromMemory();
			logger.debug(primaryType + " newData size " + newData.size());

			// The first sample only becomes the baseline, so dataMap stays unchanged until a
			// second successful call.
			if(oldData == null){
				logger.debug("old data is null for type " + primaryType);
				return;
			}

			Set<String> keySet = newData.keySet();
			Map<String, NasData> tempDataMap = new HashMap<String, NasData>();
			// Only paths in the new sample are reported: oldStat is null for a path missing from
			// the previous sample, and paths that failed this time drop out of dataMap.
			for (String string : keySet) {
				NasStatData newStat = newData.get(string);
				NasStatData oldStat = oldData.get(string);

				NasData nasData = new NasData(oldStat, newStat);
				nasData.process();
				tempDataMap.put(string, nasData);
			}
			// The result is built in a separate map and swapped in with one assignment.
			dataMap = tempDataMap;
		}else{
			logger.debug("nas_data is null for type " + primaryType);
			// With no paths, the stats are cleared and no native call is made.
			dataMap = new HashMap<String, NasData>();
		}
	}

	private synchronized void allocateMemory(){
		if(pathListChanged){
			int pathCount = nasPathList.size();
			if(pathCount>0)
			{
				logger.debug("path count for type " + primaryType + " is "+ pathCount);
				nas_stat_list_ref.nsl_count = pathCount;
				nas_stats_data nas_data_ref = new nas_stats_data();
				// toArray places pathCount structures in one contiguous native block, which is
				// passed as the array argument.
				nas_data = (nas_stats_data[])nas_data_ref.toArray(pathCount);
				for (int i = 0;i < pathCount;i++){
					// Native.toByteArray appends a NUL terminator; a path whose bytes plus the
					// terminator exceed the 1024-byte nsd_file makes arraycopy throw
					// IndexOutOfBoundsException.
					byte[] pathBytes = Native.toByteArray(nasPathList.get(i));
					System.arraycopy(pathBytes, 0, nas_data[i].nsd_file,0,pathBytes.length);
				}
			}else{
				nas_data = null;
				logger.debug("nas_data is set to null as pathcount is zero.");
			}
			logger.debug("After allocate memory for type " + primaryType);
			// Cleared even when pathCount is zero, so an empty list is not processed again on each
			// poll.
			pathListChanged = false;
		}
	}

	private int calNasLib(){
		int result;
		switch (primaryType) {
		// SMB and NFS request share-level stats, and only the SMB branch sets nsl_magic.
		case NAS_STATS_PROTO_SMB:
			nas_stat_list_ref.nsl_type = NasDataType.NAS_STATS_TYPE_SHARE.getIndex();
			nas_stat_list_ref.nsl_magic = magic;
			result =  libzbnfsstats.LIBZBNFSSTATS.zb_nas_stats(NasStatType.NAS_STATS_PROTO_SMB.getIndex(),nas_stat_list_ref, nas_data);
			break;
		case NAS_STATS_PROTO_NFS:
			nas_stat_list_ref.nsl_type = NasDataType.NAS_STATS_TYPE_SHARE.getIndex();
			result =  libzbnfsstats.LIBZBNFSSTATS.zb_nas_stats(NasStatType.NAS_STATS_PROTO_NFS.getIndex(),nas_stat_list_ref, nas_data);
			break;
		case NAS_STATS_PROTO_VMNFS:
			// VMNFS uses the NFS protocol index with file-level types; after each setPathInfo, one
			// FILE_ENABLE call, whose result is ignored, comes before the FILE query.
			if(vmNfsFileEnable){
				nas_stat_list_ref.nsl_type = NasDataType.NAS_STATS_TYPE_FILE_ENABLE.getIndex();
				libzbnfsstats.LIBZBNFSSTATS.zb_nas_stats(NasStatType.NAS_STATS_PROTO_NFS.getIndex(),nas_stat_list_ref, nas_data);
				vmNfsFileEnable = false;
			}
			nas_stat_list_ref.nsl_type = NasDataType.NAS_STATS_TYPE_FILE.getIndex();
			result =  libzbnfsstats.LIBZBNFSSTATS.zb_nas_stats(NasStatType.NAS_STATS_PROTO_NFS.getIndex(),nas_stat_list_ref, nas_data);
			break;
		// Types without a case, such as VMSMB, return -1, and updateStat treats that as a backend
		// error.
		default:
			result = -1;
			logger.error("{} Type not supported....", primaryType);
			break;
		}
		logger.debug(primaryType + " cal native lib started and result is " + result);
		return result;
	}

	private Map<String,NasStatData> getNewDataFromMemory(){
		Map<String,NasStatData> newData = new HashMap<String,NasStatData>();
		int dataLength = nas_data.length;
		for (int i = 0;i < dataLength;i++){
			// Records with a nonzero nsd_error are logged and left out; if two records carry the
			// same path, the later one replaces the earlier.
			if(nas_data[i].nsd_error == 0){
				String key = StringUtil.nullTermStr(nas_data[i].nsd_file);
				NasStatData nasData = new NasStatData(nas_data[i]);
				newData.put(key,nasData);
			}else{
				logger.debug("Error status recived as "+nas_data[i].nsd_error + " for " + StringUtil.nullTermStr(nas_data[i].nsd_file));
			}
		}
		return newData;
	}
}
