package com.selsario.skywalk.project.service;

import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.project.dto.ItViewWizardData;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SpaceUsageThreshold;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.UserACL;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.share.dto.Folder;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.share.dto.UserGroupQuota;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jvnet.solaris.libzfs.ZFSObject;

/**
 * Sub-Project or Share Service Interface provides functionality to query, edit, create, and
 * delete Share details.
 */
public interface ISubProjectService
{
    /**
     * Get list of Shares plus list of folders in each share for the specified project.
     * @param project Project for which to retrieve list of Shares.
     * @return List of Shares for the specified project.
     */
    public List<SubProject> getShareAndVolumeList(Project project);

    /**
     * Get list of Shares for each project including the list of folders in each share.
     * @param project Project for which to retrieve list of Shares.
     * @return List of Shares for the specified Project in a HashMap grouped by key:projectname,
     * value:List[subprojects].
     */
    public Map<String, List<SubProject>> getShareAndVolumeListMap(Project project);

    /**
     * Get list of Volumes for the specified Pool.
     * @param pool Pool for which to retrieve the list of Volumes.
     * @return List of Volumes for the specified Pool.
     */
    public List<SubProject> getVolumeList(Pool pool);

    /**
     * Get list of Volumes for the specified Project.
     * @param project Project for which to retrieve the list of Volumes.
     * @return List of Volumes for the specified Project.
     */
    public List<Volume> getVolumeList(Project project);

    /**
     * Get Share space information for the specified Share.
     * @param share Share for which ZFS space information needs to be retrieved.
     * @return Share ZFS space usage information.
     */
    public ZfsObjectSpaceInfo getShareSpaceInfo(Share share);

    /**
     * Get LUN space information for the specified LUN.
     * @param lun LUN for which ZFS space information needs to be retrieved.
     * @return LUN ZFS space usage information.
     */
    public ZfsObjectSpaceInfo getLunSpaceInfo(Volume lun);

    /**
     * Get the list of sub Shares and folders for the specified Share.
     * @param share Share for which sub-Shares and folders need to be retrieved.
     * @return List of sub Shares and folders for the specified Share.
     */
    public List<SubProject> getSubSharesAndFolders(Share share);

    /**
     * Get list of Shares and Volumes for the specified Pool and Project.
     * @param pool Pool for which to retrieve Share and Volume list.
     * @param project Project for which to retrieve Share and Volume list.
     * @return List of Shares and Volumes for the specified Pool and Project.
     */
    public List<SubProject> getShareAndVolumeList(Pool pool, Project project);

    /**
     * Create autohome ACLs of the specified Share like % everyone@ ---x.
     * @param share Share for which autohome need to be created.
     */
    public void saveAutohomeAclsOfShare(Share share);

    /**
     * Get autohome information of the specified Share.
     * @param share Share for which to retrieve the autohome information.
     * @return Share with autohome information depending on whether autohome is enabled or not.
     */
    public Share getAutohomeInfo(Share share);

    /**
     * Create autohome for specified Share.
     * @param share Share for which autohome need to be created.
     * @return Keyword if autohome share already exists.
     */
    public String createAutohomeShare(Share share);

    /**
     * Enable autohome property of the specified Share.
     * @param share Share with autohome property which need to be enabled.
     */
    public void enableAutohome(Share share);

    /**
     * Disable autohome property of the specified Share.
     * @param share Share with autohome property which need to be disabled.
     */
    public void disableAutohome(Share share);

    //Save Share general properties
    /**
     * Save share general properties (share name and description.
     * @param share Share with properties which need to be saved.
     * @return OK if successful, failure message if not.
     */
    public String saveGeneralPropertiesOfShare(Share share);

    /**
     * Save share general properties (share name, mount point, sparse, and description.
     * @param share Share with properties to be saved.
     * @param create True if the operation is to create a share, false if to save a share.
     * @return OK if successful, failure message if not.
     */
    public String saveGeneralPropertiesOfShare(Share share, boolean create);

    //Save Share NFS properties
    public boolean saveNFSPropertiesOfShare(Share share);
    /**
     * Overload of saveNFSPropertiesOfShare(Share) that takes a refresh flag. Callers that need the
     * updated share back use saveNFSPropertiesOfShareWithRefresh, which returns a SubProject
     * instead of a boolean.
     */
    public boolean saveNFSPropertiesOfShare(Share share, boolean refresh);

    /**
     * Returns the concrete ArrayList type, so implementations must build an ArrayList rather than
     * any List.
     */
    public ArrayList<UserACL> getAclListForShares(Share share);

    public boolean findIfACLMigrationIsInProgress(Share share);

    /**
     * Returns a String together with the resulting ACL list in one Pair, so a caller gets both
     * from a single call.
     */
    public Pair<String, ArrayList<UserACL>> saveUserAclsOfShare(Share share);

    /**
     * Returns a SubProject rather than a boolean, so the caller receives the share state after the
     * save.
     */
    public SubProject saveCIFSPropertiesOfShareWithRefresh(Share share);

    public SubProject saveNFSPropertiesOfShareWithRefresh(Share share);

    //Save Share CIFS properties
    public boolean saveCIFSPropertiesOfShare(Share share);
    /**
     * Overload of saveCIFSPropertiesOfShare(Share) that takes a refresh flag. It mirrors the NFS
     * pair above.
     */
    public boolean saveCIFSPropertiesOfShare(Share share, boolean refresh);


    /**
     * Delete the specified Share
     * @param share Share to be deleted.
     * @return keyword if the operation is successful.
     */
    public String deleteShare(Share share);

    /**
     * Dependants come back as a String-keyed map of untyped values, so callers must cast each
     * value to the type they expect.
     */
    public Map<String, Object> getAllDependants(SubProject subProject);

    public Map<String, Object> getAllDependantsForSubProject(SubProject subProject);

    /**
     * Folders are deleted through this service as well as shares. The String result follows the
     * same convention as deleteShare.
     */
    public String deleteFolder(Folder folder);

    public String getDisplayNameForCIFSShare(SubProject subProject, Project project);

    /**
     * Takes no argument, so the check is not scoped to any project or pool.
     */
    public boolean checkIfSubProjectExists();

    /**
     * Looks a sub-project up by name alone. The variant returning indicators is
     * getSubProjectWithIndicators.
     */
    public SubProject getSubProject(String subProjectName);

    public List<SubProject> getLightShareAndVolumeListHA(Project project);

    /**
     * The three flags select standby mode and whether shares, volumes or both are included in the
     * light listing.
     */
    public List<SubProject> getLightShareAndVolumeListHA(Project project, boolean isStandby,
            boolean getShares, boolean getVolumes);

    //API to get list of shares given the pool name. This is to differentiate shares from volumes.
    public List<SubProject> getShareList(Pool pool);

    /**
     * Overload of getShareAndVolumeList with flags for standby and system-project listing.
     */
    public List<SubProject> getShareAndVolumeList(Project project, boolean standby,
            boolean systemProject);

    public void saveReplicaPropertiesOfShare(Share shareSubProject);

    /**
     * The boolean selects linked-clone creation. The String result reports the outcome.
     */
    public String createSubProject(SubProject shareSubProject, boolean linkedClone);

    /**
     * countFrom and countTo give a numeric range, so several sub-projects are created from one
     * template in a single call.
     */
    public String createSubProjectWithCount(SubProject shareSubProject, int countFrom, int countTo);

    /**
     * Same range form as the overload above, plus the IT-view wizard data to apply to what is
     * created.
     */
    public String createSubProjectWithCount(SubProject shareSubProject, int countFrom, int countTo, ItViewWizardData itViewWizardDataDto);

    /**
     * Reads one ZFS property by name from the named sub-project and returns it as its raw String
     * value.
     */
    public String getZfsProperty(String sourceSubProjectName, String property);

    /**
     * Nested maps keyed by String at two levels, ending in SubProject values.
     */
    public Map<String, Map<String, SubProject>> getShareAndVolumeMap(Project project);

    /**
     * isVolume tells the implementation whether the share argument stands for a volume.
     */
    public String deleteShareAndPromote(Share share, boolean isVolume);

    /**
     * sDeletedSubProjectIds is a single String rather than a collection.
     */
    public String deleteShareAndPromote(Share share, boolean isVolume, String sDeletedSubProjectIds);

    /**
     * subProject is typed Object, so any DTO may be passed. operation is a String name.
     */
    public void checkIfOperationIsSupportedByProtocol(Object subProject, String operation);

    public void populateCloneListOnAllParentSubProjects(List<SubProject> subProjectList);

    /**
     * entity is untyped, and oldVal is the previous property value as a String. Both pair with the
     * ZFSObject and propType being evaluated.
     */
    public SpaceUsageThreshold calculateSpaceUsageThreshold(Object entity, ZFSObject zfsObject, String propType,
            String oldVal);

    /**
     * idName identifies the user or group whose quota is set from the DTO.
     */
    public void setUserGroupQuota(String idName, UserGroupQuota userGroupQuotaDto);

    public List<UserGroupQuota> getUserAndGroupQuotaList(String shareSubProjectName);

    /**
     * Counterpart of setUserGroupQuota. It takes a name and the quota DTO to remove.
     */
    public void removeUserGroupQuota(String name, UserGroupQuota userGroupQuotaDto);

    public Map<String, List<SubProject>> getShareAndVolumeListMapWithIndicators(Project project);

    public SubProject getSubProjectWithIndicators(String subProjectName);

    /**
     * Both names are full dataset names passed as Strings.
     */
    public void renameDataset(String oldName, String newName);
}
