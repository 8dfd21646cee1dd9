package com.selsario.skywalk.sra.service;

import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.replication.dto.ReplicationConfig;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.security.access.annotation.Secured;

/**
 * Service layer class definitions for SRA module.
 */
public interface ISRAHelperService {

    /**
     * Return the name of the project that is/will be used for test failover
     * purposes.
     *
     * @param replicationConfig Replication configuration.
     * @return The name of the project that is/will be used for test failover purposes.
     */
    @Secured("auth#")
    String getTestCloneProjectName(final ReplicationConfig replicationConfig);

    /**
     * Store the name of the project that is/will be used for test failover purposes.
     *
     * @param replicationConfig Replication config for which the test failover project will be used for.
     * @param projectName The name of the project that is/will be used for test failover purposes.
     */
    @Secured("auth#")
    void storeTestCloneProjectName(final ReplicationConfig replicationConfig, final String projectName);

    /**
     * Delete the project name that is used for test failover purposes for the given
     * replication configuration.
     *
     * @param replicationConfig Replication config for which the test failover project will be released.
     */
    @Secured("auth#")
    void deleteTestCloneProjectName(final ReplicationConfig replicationConfig);

    /**
     * Roll back the replica project.
     *
     * @param config Replication config to be used to rollback.
     * @param project Project to be rolled back.
     * @param targetSnapshot Snapshot to roll back to.
     * @return Error status.
     */
    @Secured("auth#")
    Map<String, String> rollbackReplicaProject(final ReplicationConfig config,
            final Project project, final String targetSnapshot);

    @Secured("auth#")
    boolean snapshotExitsForAllDatasets(Project project, String snapshotName, List<String> filesystems);

    @Secured("auth#")
    Set<String> listLocalSession(final String projectName);
}
