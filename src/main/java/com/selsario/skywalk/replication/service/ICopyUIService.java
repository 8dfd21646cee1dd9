/*
 * Declares the copy operations exposed to the user interface. CopyUIService implements it by
 * building a ReplicationConfig from the request, validating that config, and then delegating to
 * the copy service or to each pool's copy task DAO.
 */
package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.api.v2.IPublicAPI_V2_1;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.replication.dto.CopyTask;
import com.selsario.skywalk.replication.dto.ReplicationConfig;

import java.util.List;

public interface ICopyUIService {

	/**
	 * Returns the copy task GUID, which getCopyStatus and abortCopy later accept together with a
	 * pool name.
	 */
	String copyDataset(String poolName, IPublicAPI_V2_1.CopySource_V2_1 copysource,
			IPublicAPI_V2_1.CopyDestination_V2_1 copydestination);

	CopyTask getCopyStatus(String poolName, String taskGuid);

	boolean abortCopy(String poolName, String taskGuid) throws Exception;

	String getPoolNameFromCopyTaskGuid(String taskGuid);

	List<String> getCopyOperationsInPool(String poolName, boolean running);

	List<String> getCopyOperationsByDataset(String poolName, String projectName, String subProjectName,
			boolean running, boolean source);

	List<String> getCopySourceDatasets(String poolName, String projectName, boolean running);

	/**
	 * The names are built from the config's prefix, suffix range and expansion string. For a
	 * subproject copy, validateCopyParams checks every one of these names.
	 */
	List<String> getCopyDestinationDatasetNames(ReplicationConfig replicationConfig);

	String[] listAllCopyOperations(boolean runningOnly, boolean isSource);

	/**
	 * Throws ZebiException when the destination subproject name or suffix range does not match
	 * whether a source subproject was given. copyDataset calls it before any copy starts.
	 */
	void validateCopyParams(ReplicationConfig replicationConfig) throws ZebiException;
	
	/**
	 * Behaves like the two-argument form called with DatasetType.ANY.
	 */
	boolean checkTargetExist(ReplicationConfig replicationConfig);
	
	boolean checkTargetExist(ReplicationConfig replicationConfig, ProjectService.DatasetType type);
}
