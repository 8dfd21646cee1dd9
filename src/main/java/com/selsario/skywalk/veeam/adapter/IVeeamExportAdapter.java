package com.selsario.skywalk.veeam.adapter;

import com.selsario.skywalk.veeam.dto.VeeamFcAdapter;
import com.selsario.skywalk.veeam.dto.VeeamFcExportDetail;
import com.selsario.skywalk.veeam.dto.VeeamIscsiExportDetail;
import com.selsario.skywalk.veeam.dto.VeeamNfsExport;

import java.util.HashSet;
import java.util.List;

/**
 * The create methods return export details; with queryOnly true they make no change, so one call
 * can preview an export and a second call can perform it. getMatchingFcHostGroups returns a set,
 * so each matching host group name appears once.
 */
public interface IVeeamExportAdapter {

	/*	Export an iSCSI volume to an existing iSCSI initiator.
	 If queryOnly is true, then it does not perform the task. Just fetches the task details.
	 */
	public List<VeeamIscsiExportDetail> createMappingForIscsiLun(String volumeName, String initiatorName, boolean queryOnly);

	/* Create zone and export to an FC initiator.
	 * If queryOnly is true, then it does not perform the task. Just fetches the task details.  
	 */
	public List<VeeamFcExportDetail> createMappingForFcLun(String volumeName, VeeamFcAdapter adapters[], short[] targetLuns,
			boolean queryOnly);

	/*	Export an NFS share to the given hosts.
	 * If queryOnly is true, then it does not perform the task. Just fetches the task details.
	 */
	public VeeamNfsExport createMappingForShare(String volumeName, List<String> hostsInsideSubNet, boolean queryOnly);
	
	/**
	 * 	Unexport (delete a view from) an iSCSI volume from a one iSCSI initiator. 
	 * 	Remove initiator from the host group */
	public void deleteMappingFromIscsiLun(String volumeName, String hostInitiatorName);

	/* Remove zone for a particular list of FC initiators. Typically for one server only */
	public void deleteMappingFromFcLun(String volumeName, VeeamFcAdapter adapters[]);
	/**
	 * Overload of the two-argument form with an added deleteRepeats flag; keep both forms
	 * consistent when the contract changes.
	 */
	public void deleteMappingFromFcLun(String volumeName, VeeamFcAdapter adapters[], boolean deleteRepeats);

	/* unexport an NFS share from a particular list of hosts. Typically for one server only
	 *   the host_name & ACL must match 
	 */
	public void deleteMappingFromShare(String volumeName, List<String> hosts);

	/* Remove all views of a volume.
	 * Done for nas & iSCSI & Fiber channel.
	 * Done as a pre-requisite for deletion of volume/subproject. 
	 * */
	public void deleteAllViewsFromVolume(String veeamVolPrefixedname);

	/* existing host group names that match the given FC adapters */
	public HashSet<String> getMatchingFcHostGroups(VeeamFcAdapter adapters[]);
	
	public boolean hasFcHba();

	public boolean hasViewsOrAcls(String volumeName);

	/** Delete Initiators and host groups created by Veeam Restore operations. */
	public List<String> deleteVeeamGeneratedInitiatorsAndHostGroups();
	
}
