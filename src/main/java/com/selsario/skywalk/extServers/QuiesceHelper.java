package com.selsario.skywalk.extServers;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.extServers.vmware.VMWareAccessService;
import com.selsario.skywalk.extServers.windows.service.WindowsAccessService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSVolume;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Routes snapshot quiescing and cleanup to the external provider that owns each dataset, calling
 * each provider once with all of its datasets.
 */
@Service
public class QuiesceHelper {
	
	@Logging
	protected Logger logger;

	@Autowired
	private VMWareAccessService vmwareAccessService;
	@Autowired
	private WindowsAccessService windowsAccessService;
	
	private QuiesceOperationsProviderInterface[] extServices = null;
	

	/**
	 * extServices stays null until this runs. The array order decides which provider claims a
	 * dataset first, with windowsAccessService asked before vmwareAccessService.
	 */
	@PostInitialize
	public void startService() {
		extServices = new QuiesceOperationsProviderInterface[] {
				windowsAccessService,
				vmwareAccessService
				};
	}

	/**
	 * Maps each dataset owned by a quiesce provider to that provider.
	 * 
	 * @param subprojectDatasetList
	 * @param libzfs
	 * @return map of dataset path to owning provider
	 */
	public HashMap<String, QuiesceOperationsProviderInterface> filterSubprojectsWithQuiesceAssociation(
			List<String> subprojectDatasetList, 
			LibZFS libzfs) {

		HashMap<String, QuiesceOperationsProviderInterface> subprojectsBelongingToQuiesceProvider = new HashMap<String, QuiesceOperationsProviderInterface>();


		// Datasets that no provider owns are left out of the map. An empty input list gives an
		// empty map.
		for (String zfsPath : subprojectDatasetList) {	

			ZFSObject zfsObject = libzfs.open(zfsPath);
			try {
			if (zfsObject instanceof ZFSFileSystem) {
				ZFSFileSystem zfsFS = (ZFSFileSystem)zfsObject;

				// shares are matched by mountpoint
				String mountpoint = zfsFS.getMountPoint().getAbsolutePath();

				// The first provider claiming the share wins, and break keeps later providers from
				// overriding it.
				for (QuiesceOperationsProviderInterface extService : extServices) {
					boolean owner = extService.isOwnerOfShare(mountpoint, zfsPath);
					if (owner) {
						subprojectsBelongingToQuiesceProvider.put(zfsPath, extService);
						break;
					}
				}
			} else if (zfsObject instanceof ZFSVolume) {
				// Check if LUN is used by VMWare e.g.
				String luId = zfsObject.getUserProperty("com.selsario.zebi:iscsi:volume");
				// Volumes without this user property are never mapped to a provider.
				if (luId != null) {

					for (QuiesceOperationsProviderInterface extService : extServices) {
						boolean owner = extService.isOwnerOfVolume(luId);
						if (owner) {
							subprojectsBelongingToQuiesceProvider.put(zfsPath, extService);
							break;
						}
					} 

				} 
			}
			} finally {
			// Disposed for every dataset, whether it is owned or not.
			zfsObject.dispose();
			}
		}

		return subprojectsBelongingToQuiesceProvider;
	}


	
	/**
	 * This is bulk solution for quiescing groups of shares provided by same provider.
	 * As such, provider GUI needs to choose target shares so that providers operate only on their own shares.
	 * 
	 * @param snapshotName
	 * @param quiesceMap
	 * @param libzfs
	 * @return merged quiesce results per dataset path
	 */
	public HashMap<String, List<ZebiException>> quiesceAndTakeSnapshotOfSubprojects(
			String snapshotName, 
			HashMap<String, QuiesceOperationsProviderInterface> quiesceMap,
			LibZFS libzfs) {

		// create map of providers and their lists of shares to include in snapshot
		HashMap<QuiesceOperationsProviderInterface, List<String>> quiesceProviderMap = new HashMap<QuiesceOperationsProviderInterface, List<String>>();
		
		// Inverts path-to-provider into provider-to-paths, so each provider is called once. For
		// example, {a:P, b:P, c:Q} becomes {P:[a,b], Q:[c]}.
		for (String zfsPath : quiesceMap.keySet()) {

			QuiesceOperationsProviderInterface qp = quiesceMap.get(zfsPath);
			if (quiesceProviderMap.get(qp) == null) {
				quiesceProviderMap.put(qp, new ArrayList<String>());
			}
			quiesceProviderMap.get(qp).add(zfsPath);
		}

		// iterate through providers and their shares, perform the quiescing/snapshot actions
		HashMap<String, List<ZebiException>> quiesceResultsOut = new HashMap<String, List<ZebiException>>();

		// Each provider's results are merged into one map. If two providers report the same path,
		// their lists are concatenated. An empty quiesceMap returns an empty map.
		for (QuiesceOperationsProviderInterface qp : quiesceProviderMap.keySet()) {
			HashMap<String, List<ZebiException>> providerQuiesceResults =
					qp.quiesceAndTakeSnapshotOfSubprojects(snapshotName, quiesceProviderMap.get(qp), libzfs);
			// merge results
			mergeQuiesceResults(quiesceResultsOut, providerQuiesceResults);			
		}

		return quiesceResultsOut;
	}
	
	
	

	// cleanup helper for services that map snapshot within their storage systems
	public void postZebiSnapCleanup(
			String snapshotName, 
			HashMap<String, QuiesceOperationsProviderInterface> quiesceMap,
			LibZFS libzfs) {

		// create map of providers and their lists of shares to include in snapshot
		HashMap<QuiesceOperationsProviderInterface, List<String>> quiesceProviderMap = new HashMap<QuiesceOperationsProviderInterface, List<String>>();

		// This uses the same grouping as the snapshot step, so cleanup also runs once per
		// provider.
		for (String zfsPath : quiesceMap.keySet()) {

			QuiesceOperationsProviderInterface qp = quiesceMap.get(zfsPath);
			if (quiesceProviderMap.get(qp) == null) {
				quiesceProviderMap.put(qp, new ArrayList<String>());
			}
			quiesceProviderMap.get(qp).add(zfsPath);
		}

		for (QuiesceOperationsProviderInterface qp : quiesceProviderMap.keySet()) {
			qp.postZFSSnapshotCleanup(snapshotName, quiesceProviderMap.get(qp), libzfs);
		}
	}
	
	
	
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Status objects for subprojects and facilities on how to treat them
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public static void addQuiesceResult(Map<String, List<ZebiException>> quiesceResultsOut, String datasetPathIn, 
			ZebiException resultIn) {
		// Blank paths and null results are rejected with ZebiException before anything is added.
		if (StringUtil.isWhite(datasetPathIn)) {
			throw new ZebiException("Invalid zfs dataset path paassed to add QuiesceResult");
		}
		if (null == resultIn) {
			throw new ZebiException("Invalid zfs result passed to add QuiesceResult" + datasetPathIn);
		}
		
		// A non-empty existing list is appended to in place. A missing or empty list is replaced
		// by a new one.
		List<ZebiException> quiesceResultList = quiesceResultsOut.get(datasetPathIn);
		if (null == quiesceResultList || quiesceResultList.isEmpty()) {
			quiesceResultList = new ArrayList<ZebiException> ();
		}
		quiesceResultList.add(resultIn);
		quiesceResultsOut.put(datasetPathIn, quiesceResultList);
	}
	
		
	/**
	 * Both maps must be non-null, otherwise ZebiException is thrown even when there is nothing to
	 * add.
	 */
	public static void mergeQuiesceResults(Map<String, List<ZebiException>> quiesceResultsOut, 
			Map<String, List<ZebiException>> quiesceResultsToAddIn) {
		if ((null != quiesceResultsToAddIn) && (null != quiesceResultsOut)) {
			for (Map.Entry<String, List<ZebiException>> quiesceEntry : quiesceResultsToAddIn.entrySet()) {
				String datasetPath = quiesceEntry.getKey();
				for (ZebiException result : quiesceEntry.getValue()) {
					addQuiesceResult(quiesceResultsOut, datasetPath, result);
				}
			}
		} else {
			throw new ZebiException("Invalid quiesce results collection or collection to add");
		}
	}
	

	
	// returns null or list of results
	public static List<ZebiException> getQuiesceResultList(Map<String, List<ZebiException>> quiesceResultsIn, String zfsDatasetPath) {
		// Returns null for a null map and for a path that is not present; callers must check for
		// both.
		if (null == quiesceResultsIn) {
			return null;
		}
		return quiesceResultsIn.get(zfsDatasetPath);
	}
	
	
	/**
	 * A blank name is ignored, leaving any earlier value in place.
	 */
	public static void setFinalSnapshotName(ZebiException quiesceResult, String zfsSnapshotFinalName) {
		if (StringUtil.isWhite(zfsSnapshotFinalName)) {
			return;
		}
		quiesceResult.getExtendedData().put(ZebiException.EX_CAUSE_FINALSNAPHSOT, zfsSnapshotFinalName);
	}
	
	// @ret - get final zfs snapshot name from quiesce result
	public static String getFinalSnapshotName(ZebiException quiesceResult) {
		// A missing or blank value gives "" rather than null.
		String snapshotFinalName = quiesceResult.getExtendedData().get(ZebiException.EX_CAUSE_FINALSNAPHSOT);
		if (StringUtil.isWhite(snapshotFinalName)) {
			return "";
		}
		return snapshotFinalName;
	}
	
	
	public static void setQuiesceClientMachine(ZebiException quiesceResult, String ownerMachineIn) {
		if (StringUtil.isWhite(ownerMachineIn)) {
			return;
		}
		quiesceResult.getExtendedData().put(ZebiException.EX_CAUSE_OWNERMACHINE, ownerMachineIn);
	}
	
	// @ret - usually something like name of host quiesced, or ""
	public static String getQuiesceClientMachine(ZebiException quiesceResult) {
		// As with the snapshot name, a missing or blank value gives "".
		String clientOwnerMachine = quiesceResult.getExtendedData().get(ZebiException.EX_CAUSE_OWNERMACHINE);
		if (StringUtil.isWhite(clientOwnerMachine)) {
			return "";
		}
		return clientOwnerMachine;
	}
	
	
	/**
	 * True when the result has any extended data entry at all, not only the two keys set above.
	 */
	public static boolean hasQuiesceData(ZebiException quiesceResult) {
		if ((null != quiesceResult 
				&& null != quiesceResult.getExtendedData() && !quiesceResult.getExtendedData().isEmpty())) {
			return true;
		}
		return false;
	}
	

}
