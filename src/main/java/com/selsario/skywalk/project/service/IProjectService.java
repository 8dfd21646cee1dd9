/*
 * Declares project operations on pools: light and full project lists, lookup by path or cache id,
 * and saving general, view, NFS, CIFS and replica properties. It also covers deletion with replica
 * promotion, template-based creation, dataset and mountpoint checks, share lookups by mountpoint,
 * NPIV migration and status indicators. Several methods have overloads that add a heavyWeight,
 * forceUpdate, path or beStale argument to the shorter form.
 */
package com.selsario.skywalk.project.service;

import com.selsario.skywalk.api.v1.IPublicAPI_V1_0;
import com.selsario.skywalk.fc.dto.ProjectNpivMigrationStatus;
import com.selsario.skywalk.project.dto.Indicator;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.ProjectTemplate;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.SubProjectWithCount;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;

import java.util.List;
import java.util.Map;

public interface IProjectService {

	public List<Project> getLightProjectList(Pool pool);
	
	public List<Project> getLightProjectListForProtocol(Pool pool, String protocolName);

	public ZfsObjectSpaceInfo getProjectSpaceInfo(Project p);

	public List<Project> getProjectList(Pool pool);

	public Project getProject(String projectPath);

	public String saveGeneralPropertiesOfProject(Project p);

	public String saveGeneralPropertiesOfProject(Project p, boolean heavyWeight);

	public void saveViewPropertiesOfProject(Project p);

	public void saveNFSPropertiesOfProject(Project p);

	public void saveNFSPropertiesOfProject(Project p, boolean heavyWeight);

	public void saveCIFSPropertiesOfProject(Project p);

	public void saveCIFSPropertiesOfProject(Project p, boolean heavyWeight);

	public String deleteProject(Project p);

	/**
	 * Both delete methods return a String, and each has a variant that also takes a path.
	 */
	public String deleteProject(Project p, String path);

	public String deleteReplicaProjectAndPromote(Project p, boolean forceDelete);

	public String deleteReplicaProjectAndPromote(Project p, boolean forceDelete, String path);

	public Map<String, Object> getAllDependants(Project p);

	/**
	 * findProject, checkIfMountpointExists, getCurrentMountpoint and checkIfDatasetExists take a
	 * forceUpdate flag, while the two-argument findProject and dataSetPathExists do not.
	 */
	public Project findProject(String cacheId, String dataset, boolean forceUpdate);

    public Project findProject(String cacheId, String dataset);

    public boolean dataSetPathExists(String dataset);

	public boolean checkIfMountpointExists(String dataset, boolean forceUpdate);

	public Map<String, String> getCurrentMountpoint(boolean forceUpdate);

	public boolean checkIfDatasetExists(String dataset, boolean forceUpdate);

	public void saveReplicaPropertiesOfProject(Project p);

	public String createProjectUsingTemplate(ProjectTemplate pt);

	public String createProjectUsingTemplate(Project p, SubProjectWithCount[] subProjects);

	public String getDatasetType(String dataset);

	/**
	 * This method maps each String key to a list of shares, while getAllMoutpointsToSharesMap maps
	 * each key to a single share.
	 */
	public Map<String, List<IPublicAPI_V1_0.Share_V1_0>> getSharesListByMountpoints(String[] mountpoints);

	public Map<String, IPublicAPI_V1_0.Share_V1_0> getAllMoutpointsToSharesMap();

    public IPublicAPI_V1_0.Share_V1_0 populateShareObjectFromSubProject(Pool pool, SubProject subProject);

	public ProjectNpivMigrationStatus getNpivMigrationStatus(Project destProject);
	
	public void migrateToNpiv(Project destProject);
	
	public Map<String, Project> getProjectMap(Pool pool);
	
	/**
    * Identifies and returns a list local project
    * 
    * @param pool
    */
	public List<Project> getLocalProjectList(Pool pool);

    public boolean isNpivFibreEnabled(String poolName);

    /**
     * Compatibility can be checked from a Project or from a project name, each against the
     * DatasetType nested in ProjectService.
     */
    public boolean isProjectCompatible(Project project, ProjectService.DatasetType datasetType);

    public boolean isProjectCompatible(String projectName, ProjectService.DatasetType datasetType);
    
    public Project getProjectWithIndicators(String prjName);

    public Map<String, List<Indicator>> getStatusIndicatorDetails(Project project);

    public List<Project> getProjectList(Pool pool, boolean beStale);
}
