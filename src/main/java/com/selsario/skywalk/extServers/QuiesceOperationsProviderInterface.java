package com.selsario.skywalk.extServers;

import com.selsario.skywalk.common.exception.ZebiException;

import java.util.HashMap;
import java.util.List;

import org.jvnet.solaris.libzfs.LibZFS;

/**
 *	Interface that containing quiescing methods for snapshots on external services 
 */
public interface QuiesceOperationsProviderInterface {

	/**
	 * QuiesceHelper asks providers in a fixed order and stops at the first one returning true, so
	 * only one provider gets a dataset.
	 */
	public boolean isOwnerOfShare(String mountpoint, String zfsPath);

	/**
	 * luId is the value of the volume's iSCSI user property; the helper never calls this for
	 * volumes without that property.
	 */
	public boolean isOwnerOfVolume(String luId);
	

	/**
	 * method for quiescing shares
	 * 
	 * @param snapshotName
	 * @param subprojectDatasetList
	 * @param libzfs
	 * @return quiesce results per dataset path
	 */
	public HashMap<String, List<ZebiException>> quiesceAndTakeSnapshotOfSubprojects(
			String snapshotName, 
			List<String> subprojectDatasetList,
			LibZFS libzfs);
	
	
	// for systems that need to snap their storage and map these to zfs snaps
	public void postZFSSnapshotCleanup(
			String snapshotName, 
			List<String> subprojectDatasetList,
			LibZFS libzfs);
	
	
}
