package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.api.v2.IPublicAPI_V2_1;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.validation.NameFormat;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.replication.dao.JdbcCopyTaskDao;
import com.selsario.skywalk.replication.dto.CopyTask;
import com.selsario.skywalk.replication.dto.ReplicationConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Implements ICopyUIService
 */
@Service("copyUIService")
public class CopyUIService implements ICopyUIService {

	@Autowired
	private CopyService copyService;

	@Autowired
	private ProjectService projectService;

	@Autowired
	private ClusterService clusterService;

	@Autowired
	private PoolService poolService;

	@Autowired
	private PoolResourceService poolResourceService;

	@Logging protected Logger logger;

	/**
	 * Starts a copy of a given dataset to a specified destination identified by the pool name.
	 * poolName and name are contained within the CopySource_V2_1 object.
	 * If the destination is not a pool on the local system, then the copy will be started
	 * as a remote copy.
	 *
	 * @param poolName the name of the pool that will be doing the replication, and identifies the
	 *                 this with respect to the source system.
	 * @param source the copy source (pool, project, optional subproject and snapshot)
	 * @param destination the copy destination (host, pool, project and subproject naming)
	 * @return the copy task guid
	 */
	@Override
	@RemotingInclude
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	@Secured({"path#data#create", "method#replication#operate"})
	public String copyDataset(String poolName, IPublicAPI_V2_1.CopySource_V2_1 source, IPublicAPI_V2_1.CopyDestination_V2_1 destination) {
		// A missing project is reported as an invalid argument. A missing dataset is reported as
		// resource-not-found.
		Project project = projectService.findProject(source.poolName, source.projectName, true);
		if (project == null) {
			logger.error("Failed to find Project '{}' in Pool {}", source.projectName, source.poolName);
			throw new ZebiException("Unable to find project " + source.projectName + " in "
					+ source.poolName, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
		}

		// The dataset name is set to null when no subproject is given, so the path names the whole
		// project.
		DatasetPath sourceDatasetPath = new DatasetPath();
		sourceDatasetPath.setPoolName(source.poolName);
		sourceDatasetPath.setContainerName("Local");
		sourceDatasetPath.setProjectName(source.projectName);
		sourceDatasetPath.setDatasetName(StringUtil.isEmpty(source.subProjectName) ? null :source.subProjectName);
		String sourcePath = sourceDatasetPath.getDatasetPath();
		if (!projectService.checkIfDatasetExists(sourcePath, true)) {
			throw new ZebiException("Source '" + sourcePath+ "' does not exist", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
		}

		ReplicationConfig config = new ReplicationConfig();
		config.setRemoteHost(destination.hostName);
		// An empty included list marks a whole-project copy, and validateCopyParams relies on
		// that.
		List<String> includedDataSet = new ArrayList<>();
		if(!StringUtil.isEmpty(source.subProjectName)){
			includedDataSet.add(source.subProjectName);
		}
		config.setLastSnapshotName(source.snapshot);
		config.setIncludedDataSetList(includedDataSet);
		config.setProjectGuid(project.getGuid());
		config.setPoolName(source.poolName);
		config.setProjectName(source.projectName);
		config.setRemotePoolName(destination.poolName);
		config.setRemoteProjectName(destination.projectName);
		//Source
		config.setBaseDataSetName(project.getZfsDataSetName());

		//Destination
		config.setRemoteBaseDataSetName(destination.poolName + "/" + "Replica" + "/" + destination.projectName);

		// The active source is this cluster's management GUID. A new random config GUID is made on
		// every call, so repeated calls never share a config.
		config.setActiveSourceGuid(clusterService.getManagementGuid());
		config.setConfigGuid(UUID.randomUUID().toString());
		// Scope, channel and compression are fixed here and cannot be chosen by the caller.
		config.setScopeOption(ReplicationConfig.ScopeOption.COPY);
		config.setChannelOption(ReplicationConfig.ChannelOption.SECURE);
		config.setCompressionOption(ReplicationConfig.CompressionOption.PLAN);
		config.setCopySubProjectNamePrefix(destination.subProjectNamePrefix);
		config.setCopysubProjectNameSuffixStart(destination.subProjectNameNumberStart);
		config.setCopysubProjectNameSuffixEnd(destination.subProjectNameNumberEnd);
		config.setCopysubProjectNameExpansionString(destination.subProjectNameWildcard);
		
		// Validation runs before any pool lookup or copy start, so bad naming parameters throw
		// without starting anything.
		validateCopyParams(config);

		// The copy is local only when no remote host is given and the destination pool name
		// matches a pool on this system. An empty host with an unknown pool still goes down the
		// remote path.
		boolean localPool = false;

		if (StringUtil.isEmpty(config.getRemoteHost())) {
			List<Pool> listAll = poolService.getLightPoolList(false);
			for (Pool pool : listAll) {
				if (pool.getPoolName().equals(config.getRemotePoolName())) {
					localPool = true;
					break;
				}
			}
		
		}
		
		if (localPool) {
			copyService.startLocalCopyDataset(config.getPoolName(), config, false);
		} else {
			copyService.startRemoteCopyDataset(config.getPoolName(), config, false);
		}
		
		// The task GUID is looked up from the config after the copy has been started.
		return copyService.getCopyTaskGUID(config);
	}

	/**
	 * Gets the CopyTask object corresponding to the specified copy task guid.  The guid can
	 * be obtained from returned from the originating command used to start the copy operation,
	 * or in some cases from the copy task list.
	 *
	 * @param poolName the name of the pool that will be doing the replication, and identifies the
	 *                 this with respect to the source system.
	 * @param taskGuid copy task guid
	 * @return CopyTask object
	 */
	@Override
	@RemotingInclude
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	@Secured({"path#data#read", "method#replication#read"})
	public CopyTask getCopyStatus(String poolName, String taskGuid) {
		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		JdbcCopyTaskDao poolDao = poolResource.getDao(JdbcCopyTaskDao.class);

		return poolDao.findByTaskGUID(taskGuid);
	}

	/**
	 * Abort the copy operation specified by the copy task guid.  This guid can be obtained
	 * in a number of manners ranging from the copy command used to initiate the copy, obtainable
	 * from the returned object from that command, or in some cases from a copy task list.
	 *
	 * @param poolName the name of the pool that will be doing the replication, and identifies the
	 *                 this with respect to the source system.
	 * @param taskGuid copy operation task guid
	 * @return true if successfully aborted copy operation, false otherwise.
	 * @throws Exception
	 */
	@Override
	@RemotingInclude
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	@Secured({"path#data#update", "method#replication#operate"})
	public boolean abortCopy(String poolName, String taskGuid) throws Exception {
		return copyService.abortCopy(poolName, taskGuid);
	}

	@Override
	public String getPoolNameFromCopyTaskGuid(String taskGuid) {
		return copyService.getPoolNameFromCopyTaskGuid(taskGuid);
	}

	/**
	 * Gets task GUIDs for all active and/or previous run copy operations in the specified pool.
	 *
	 * @param poolName the name of the pool that will be doing the replication, and identifies the
	 *                 this with respect to the source system.
	 * @param runningOnly true if only running copy tasks are to be included, false if all copy
	 *                   tasks are to be included in the list
	 *
	 * @return a list of copy task GUIDs
	 */
	@Override
	@RemotingInclude
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	@Secured({"path#data#read", "method#replication#read"})
	public List<String> getCopyOperationsInPool(String poolName, boolean runningOnly) {
		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		JdbcCopyTaskDao poolDao = poolResource.getDao(JdbcCopyTaskDao.class);

		return poolDao.getAllCopyOperations(runningOnly, true);
	}

	/**
	 * Gets the active and/or previous run copy operations for the specified source and/or
	 * destination dataset.
	 *
	 * @param poolName the name of the pool that will be doing the replication, and identifies the
	 *                 this with respect to the source system.
	 * @param projectName the project of the source/destination dataset
	 * @param subProjectName the subproject of the source/destination dataset
     * @param runningOnly true if only running copy tasks are to be included, false if all copy
     *                    tasks are to be included in the list
	 * @param isSource flag to denote if the dataset is used as source, or
	 *                 as destination to filter copyTask
	 * @return a list of copy task GUIDs
	 */
	@Override
	@RemotingInclude
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	@Secured({"path#data#read", "method#replication#read"})
	public List<String> getCopyOperationsByDataset(String poolName, String projectName, String subProjectName,
			boolean runningOnly, boolean isSource) {
		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		JdbcCopyTaskDao poolDao = poolResource.getDao(JdbcCopyTaskDao.class);
		
		return poolDao.getAllCopyOperationsByDataset(poolName, projectName,subProjectName, runningOnly, isSource);
	}
	

	/**
	 * List source datasets of copy operations in a project
	 *
	 * @param poolName the name of the pool that will be doing the replication, and identifies the
	 *                 this with respect to the source system.
	 * @param projectName source project name
     * @param runningOnly true if only running copy tasks are to be included, false if all copy
     *                    tasks are to be included in the list
	 * @return a list of distinct source dataset names
	 */
	@Override
	@RemotingInclude
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	@Secured({"path#data#read", "method#replication#read"})
	public List<String> getCopySourceDatasets(String poolName, String projectName, boolean runningOnly) {
		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		JdbcCopyTaskDao poolDao = poolResource.getDao(JdbcCopyTaskDao.class);

		Map<String, String> copySourceDatasets = poolDao.getCopySourceDatasets(poolName, projectName, runningOnly);
		// When only running tasks are wanted, the database result is narrowed further to the tasks
		// copyService still reports as copying. removeIf on keySet() removes those entries from
		// the map itself.
		if (runningOnly) {
			copySourceDatasets.keySet().removeIf(copyTaskGuid -> !copyService.isSourceCopying(copyTaskGuid));
		}
		// Several tasks can share one source dataset, so the names are de-duplicated.
		return copySourceDatasets.values().stream().distinct().collect(Collectors.toList());
	}

	/**
	 * Builds the destination subproject names from the prefix, suffix range and
	 * expansion string of the given config.
	 *
	 * @param config the copy configuration
	 * @return a list of destination subproject names
	 */
	@Override
	@RemotingInclude
	@Secured({"object#data#read", "method#replication#read"})
	public List<String> getCopyDestinationDatasetNames(ReplicationConfig config) {
		// A CopyTask is built only to reuse its name expansion. updateAndGetTotal is called before
		// the names are read, and its return value is ignored.
		CopyTask copyTask = new CopyTask();
		copyTask.setSubProjectNamePrefix(config.getCopySubProjectNamePrefix());
		copyTask.setSubProjectNameSuffixStart(config.getCopysubProjectNameSuffixStart());
		copyTask.setSubProjectNameSuffixEnd(config.getCopysubProjectNameSuffixEnd());
		copyTask.setSubProjectNameExpansionString(config.getCopysubProjectNameExpansionString());
		copyTask.updateAndGetTotal();

		return copyTask.getSubProjectNames();
	}

	/***
	 * Get the list of all copy operations running in all the pools.
	 * 
	 * @return a list of taskGuids
	 */
	@Override
	@RemotingInclude
	@Secured({"method#replication#read"})
	public String[] listAllCopyOperations(boolean runningOnly, boolean isSource) {
		// Task GUIDs from every pool in the HA pool list are merged into one array. The isSource
		// argument does not affect the result.
		final List<Pool> poolList = poolService.getLightPoolListHA(false);
		final List<String> allCopyOperations = new ArrayList<>();
		for (Pool pool : poolList) {
			allCopyOperations.addAll(copyService.getCopyOperationsInPool(pool.getPoolName(), runningOnly));
		}
		return allCopyOperations.toArray(new String[0]);
	}

	@Override
	@Secured({"method#replication#operate"})
	public void validateCopyParams(ReplicationConfig config) throws ZebiException {
		// This branch is a project copy. Destination subproject naming must be empty, and both
		// suffix bounds must be 0.
		if (config.getIncludedDataSetList().isEmpty()) { // copy Project
			if (!StringUtil.isEmpty(config.findFirstCopyDataSetName())) {
				throw new ZebiException("destination subprojectName must be empty if no source subproject is provided: " +
						(StringUtil.isEmpty(config.getCopySubProjectNamePrefix()) ? 
								config.getCopysubProjectNameExpansionString() : config.getCopySubProjectNamePrefix()), 
								ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
			}
			
			if (config.getCopysubProjectNameSuffixStart() != 0 || config.getCopysubProjectNameSuffixEnd() != 0) {
				throw new ZebiException(String.format("Cannot input non-zero value for suffix(Start: %s, End: %d) for project copy: ", 
						config.getCopysubProjectNameSuffixStart(), config.getCopysubProjectNameSuffixEnd()), 
						ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
			}
		} else {//non project copy
			if (StringUtil.isEmpty(config.findFirstCopyDataSetName())) {
				throw new ZebiException("destination subprojectName cannot be empty if source subproject is provided", 
						ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
			}
			// A subproject copy needs non-negative suffix bounds with end >= start. Start 1 and
			// end 3 passes, start 3 and end 3 passes, start 3 and end 1 throws.
			if (config.getCopysubProjectNameSuffixStart() < 0
					|| config.getCopysubProjectNameSuffixEnd() < 0
					|| config.getCopysubProjectNameSuffixEnd() < config
							.getCopysubProjectNameSuffixStart()) {
				throw new ZebiException(String.format("Invalid value for suffix(Start: %s, End: %d) for copy: ",
						config.getCopysubProjectNameSuffixStart(), config.getCopysubProjectNameSuffixEnd()),
						ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
			}
			// Expanded names are checked with NameFormat only when an expansion string is set.
			if (!StringUtil.isEmpty(config.getCopysubProjectNameExpansionString())) {
				List<String> copyDestinationDatasetNames = getCopyDestinationDatasetNames(config);
				for (String copyDestinationDatasetName : copyDestinationDatasetNames) {
					NameFormat.validateSubprojectName(copyDestinationDatasetName, "Share");
				}
			}
		}
	}

	/**
	 * This overload matches any dataset type.
	 */
	@Override
	@RemotingInclude
	@Secured({"method#replication#operate"})
	public boolean checkTargetExist(ReplicationConfig config) {
		return copyService.checkTargetExist(config, ProjectService.DatasetType.ANY);
	}
	
	@Override
	@RemotingInclude
	@Secured({"method#replication#operate"})
	public boolean checkTargetExist(ReplicationConfig config, ProjectService.DatasetType type) {
		return copyService.checkTargetExist(config, type);
	}
}
