/*
 * Declares the operations the application performs on volumes: creating one from wizard data,
 * saving its settings, deleting it (including delete-and-promote variants), and adding, removing,
 * listing and updating its ITView entries. It also exposes STMF logical-unit status lookups, a
 * copy from one sub-project to another, removal of standby LUNs, and queries for the volume paths
 * mapped to a given host group or target group. Several methods are overloaded so callers can pass
 * replication-related flags or a set of LUN numbers already in use.
 */
package com.selsario.skywalk.project.service;

import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.ItViewWizardData;
import com.selsario.skywalk.project.dto.StmfLunStatus;
import com.selsario.skywalk.project.dto.Volume;

import java.util.List;
import java.util.Set;

import org.springframework.security.access.annotation.Secured;

public interface IVolumeService {

    void addVolumeFromWizard(ItViewWizardData itViewWizardDataDto, Volume lunDto);

    void saveVolume(Volume volumeSubProjectDto);

    String deleteVolume(Volume volumeSubProjectDto);

    String deleteVolumeAndPromote(Volume volumeSubProjectDto, boolean reverseReplication);

    String deleteVolumeAndPromote(Volume volumeSubProjectDto, boolean isClone, String sDeletedSubProjectIds);

    List<ITView> addViewToVolume(ITView newITView, Volume volumeSubProjectDto);

    List<ITView> addViewToVolume(ITView newITView, Volume volumeSubProjectDto, boolean isToSyncrep);

    List<ITView> addViewToVolume(ITView newITView, Volume volumeSubProjectDto, boolean isToSyncrep, short[] usedLunNumbersArray);

    List<ITView> deleteViewFromVolume(ITView itView, Volume volumeSubProjectDto);

    void deleteAllViewsFromVolume(Volume dto);

    void updateViewsForVolume(Volume volumeSubProjectDto);

    List<ITView> listViews(Volume volumeSubProjectDto);

    boolean checkIfVolumeExists(String volumeName);

    void setViewReadOnlyStatus(Volume volumeSubProjectDto, ITView itView, boolean enable);

    StmfLunStatus getLuStmfProps(String poolName, String devId);

    @Secured({"auth#"})
    Set<String> getSessionSet(String projectPaths, boolean allPools);

    void fastcopyVolume(String sourceSubProjectName, String targetSubProjectName,
            String jobSessionIdentifier, boolean isServiceJob);

    void removeStandbyLuns(List<String> lunPathList);

    List<String> getVolumePathsMappedToTargetGroup(String selectedTargetGroupName);

    List<String> getVolumePathsMappedToHostGroup(String selectedHostGroupName);

    void saveVolume(Volume lun, boolean isToReplica, boolean isSyncrepReplica);

    public StmfLunStatus getStmfLunStatusByLunId(String luname, boolean mpx);

    public String saveGeneralPropertiesOfVolume(Volume action);

    void updateInternalAndRemoteViewsForSrcVolumeInSyncrep(Volume lunDto);
}
