/*
 * Captures the local and remote pool and project names of a replication configuration as event
 * data, and turns them into labelled entries through getEventIdentificationData. Either
 * constructor sets the values once, and no setter exists, so the getters only read them back.
 */
package com.selsario.skywalk.notificationSystem.events.replication;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.replication.dto.ReplicationConfig;

import java.util.ArrayList;
import java.util.List;

public class ReplicationConfigEventData implements IEventSpecificDataIF {

    private String poolName;
    private String projectName;
    private String remoteHost;
    private String remotePoolName;
    private String remoteProjectName;

    public ReplicationConfigEventData(String poolName, String projectName, String remoteHost, String remotePool,
            String remoteProject) {
        this.poolName = poolName;
        this.projectName = projectName;
        this.remoteHost = remoteHost;
        this.remotePoolName = remotePool;
        this.remoteProjectName = remoteProject;
    }

    /**
     * Copies the five names out of a ReplicationConfig. rc must be non-null, because each getter
     * is called on it directly and a null argument throws NullPointerException.
     */
    public ReplicationConfigEventData(ReplicationConfig rc) {
        this.poolName = rc.getPoolName();
        this.projectName = rc.getProjectName();
        this.remoteHost = rc.getRemoteHost();
        this.remotePoolName = rc.getRemotePoolName();
        this.remoteProjectName = rc.getRemoteProjectName();
    }

    /**
     * @return the poolName
     */
    public String getPoolName() {
        return poolName;
    }

    /**
     * @return the projectName
     */
    public String getProjectName() {
        return projectName;
    }

    /**
     * @return the remoteHost
     */
    public String getRemoteHost() {
        return remoteHost;
    }

    /**
     * @return the remotePoolName
     */
    public String getRemotePoolName() {
        return remotePoolName;
    }

    /**
     * @return the remoteProjectName
     */
    public String getRemoteProjectName() {
        return remoteProjectName;
    }

    /**
     * Builds a fresh list on each call with five entries in a fixed order: pool, project, remote
     * host, remote pool, remote project, each with true as the third element. Null fields are
     * passed through as null values, not skipped.
     */
    @Override public List<Triplet<String, String, Boolean>> getEventIdentificationData() {

        List<Triplet<String, String, Boolean>> list = new ArrayList<Triplet<String, String, Boolean>>();
        list.add(new Triplet("Pool Name", this.poolName, true));
        list.add(new Triplet("Project Name", this.projectName, true));
        list.add(new Triplet("Remote Host", this.remoteHost, true));
        list.add(new Triplet("Remote Pool", this.remotePoolName, true));
        list.add(new Triplet("Remote Project", this.remoteProjectName, true));
        return list;
    }
}
