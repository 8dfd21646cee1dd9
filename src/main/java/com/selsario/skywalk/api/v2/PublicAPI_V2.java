/*
 * Implements the version 2 public API as a Spring service on top of the version 1 implementation,
 * forwarding most calls to an autowired service's HA-suffixed method. Snapshot cloning goes
 * through the inherited cloneVolumeSnapshotHelper, and VSS snapshot disconnection goes to the
 * Windows access service behind a Secured check. Two protected overrides supply the major and
 * minor version strings.
 */
package com.selsario.skywalk.api.v2;

import com.selsario.skywalk.api.v1.PublicAPI_V1;
import com.selsario.skywalk.extServers.windows.service.IAgentAPI_V2_0;
import com.selsario.skywalk.extServers.windows.service.WindowsAccessService;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.service.ReplicationConfigService;
import com.selsario.skywalk.service.snapshots.dto.ProjectCloneStatus;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.syslogs.EventsQueryFiltersData;
import com.selsario.skywalk.syslogs.SystemLogDisplayService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
public class PublicAPI_V2 extends PublicAPI_V1 implements IPublicAPI_V2 {

    /**
     * Field injection: Spring fills these after construction, so they are null inside a
     * constructor or when the class is built directly without Spring.
     */
    @Autowired
    private PoolService poolService;

    @Autowired
    private SubProjectService subprojectService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private SnapshotService snapshotService;

    @Autowired
    private ReplicationConfigService replicationConfigService;

    @Autowired
    private SystemLogDisplayService systemLogDisplayService;

    @Autowired
    private WindowsAccessService windowsAccessService;

    private final static String ZEBI_API_VERSION_VALUE = "2.0";
    private final static String ZEBI_API_MINOR_VERSION_VALUE = "0";

    /**
     * Protected overrides of base class hooks; together they report version "2.0" with minor
     * version "0".
     */
    @Override
    protected String getZebiAPIMinorVersionValue() {
        return ZEBI_API_MINOR_VERSION_VALUE;
    }

    @Override
    protected String getZebiAPIVersionValue() {
        return ZEBI_API_VERSION_VALUE;
    }

    @Override
    public void cloneVolumeSnapshot(String fullname, String cloneName,
                                    boolean clonePropertiesFromParent,
                                    boolean clonePropertiesFromOriginProject,
                                    boolean includeHAPair) {
        // The trailing null fills the helper's sixth parameter, which this API version does not
        // expose.
        cloneVolumeSnapshotHelper(fullname, cloneName, clonePropertiesFromParent, clonePropertiesFromOriginProject, includeHAPair, null);
    }

    @Override
    public boolean dataSetPathExists(String dataSetPath) {
        // Unlike the neighbouring calls, this goes to the plain projectService method instead of
        // an HA variant.
        return projectService.dataSetPathExists(dataSetPath);
    }

    @Override
    public List<Pool> getLightPoolList(boolean includeOnboardPool) {
        return poolService.getLightPoolListHA(includeOnboardPool);
    }

    @Override
    public List<SubProject> getLightShareAndVolumeList(Project project) {
        return subprojectService.getLightShareAndVolumeListHA(project);
    }

    @Override
    public ProjectCloneStatus getProjectCloneStatus(String dataSetPath) {
        return snapshotService.getProjectCloneStatusHA(dataSetPath);
    }

    @Override
    public boolean isSnapshotCreationInProgress(String dataSetPath) {
        return snapshotService.isSnapshotCreationHAInProgress(dataSetPath);
    }

    @Override
    public boolean isSnapshotCreationInProgress(String dataSetPath, String snapName) {
        return snapshotService.isSnapshotCreationHAInProgress(dataSetPath, snapName);
    }

    @Override
    public ReplicationConfig getReplicationConfig(long id, String jobType) {
        return replicationConfigService.getReplicationConfigHA(id, jobType);
    }

    @Override
    public void deleteSubshareSnapshot(String dataSetPath, String snapName, boolean forceFlag, boolean recursive,
                                       String scheduledJobName) {
        snapshotService.deleteSubshareSnapshotHA(dataSetPath, snapName, true, recursive, scheduledJobName);
    }

    @Override
    public List<SystemEventLogIF> getRecords() {
        // A fresh EventsQueryFiltersData with its default settings is passed, so callers cannot
        // filter and the returned records depend on those defaults.
        return systemLogDisplayService.getRecordsHA(new EventsQueryFiltersData());
    }

    /**
     * When method security is enabled, Spring Security requires the "auth#" authority before the
     * request reaches the Windows access service; this is the only method here with such a check.
     */
    @Secured("auth#")
    @Override
    public IAgentAPI_V2_0.DisconnectSnapshotResponse_V2 vssDisconnectSnapshot(IAgentAPI_V2_0.DisconnectSnapshotRequest_V2 snapshotRequest) {
        return windowsAccessService.disconnectVssSnapshot(snapshotRequest);
    }
}
