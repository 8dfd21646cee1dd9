/*
 * Describes one replication run as event data: local and remote pool and project names, a job key
 * and the run's start time. The values come either straight from the six-argument constructor or
 * from a ReplicationConfig plus a ReplicationStatus. getEventIdentificationData turns every field
 * except the start time into labelled entries.
 */
package com.selsario.skywalk.notificationSystem.events.replication;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReplicationProcessEventData implements IEventSpecificDataIF {
    /**
     * Only the two-argument constructor builds this; the six-argument constructor leaves it null.
     */
    private String compositeKey;

    private String remoteHost;
    private String remotePoolName;
    private String remoteProjectName;
    private String poolName;
    private String projectName;
    private Date startTimestamp;

    public ReplicationProcessEventData(String poolName, String projectName, String remoteHost, String remotePool, String remoteProject, Date startTimestamp) {
        this.remoteHost = remoteHost;
        this.remotePoolName = remotePool;
        this.remoteProjectName = remoteProject;
        this.poolName = poolName;
        this.projectName = projectName;
        this.startTimestamp = startTimestamp;
    }

    /**
     * Either argument may be null. A null config leaves the names and key null, a null status
     * leaves startTimestamp null, and with both null every field stays null.
     */
    public ReplicationProcessEventData(ReplicationStatus repStatus, ReplicationConfig replicationConfig) {

        if (replicationConfig != null) {
            this.poolName = replicationConfig.getPoolName();
            this.projectName = replicationConfig.getProjectName();
            this.remoteHost = replicationConfig.getRemoteHost();
            this.remotePoolName = replicationConfig.getRemotePoolName();
            this.remoteProjectName = replicationConfig.getRemoteProjectName();
            // String concatenation joins the pool name and the config id. For example, pool 'tank'
            // with id 7 gives 'tank_7'. A null pool name yields 'null_7' rather than failing.
            this.compositeKey = this.poolName + "_" + replicationConfig.getId();
        }
        if (repStatus != null) {
            this.startTimestamp = repStatus.getStartTimestamp();
        }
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
     * @return the startTimestamp
     */
    public Date getStartTimestamp() {
        return startTimestamp;
    }

    /**
     * @return the compositeKey
     */
    public String getCompositeKey() {
        return compositeKey;
    }

    /**
     * Six entries in a fixed order, all with true as the third element, starting with the
     * composite key under 'Replication Job Id'. startTimestamp is not included, and null fields
     * are kept as null values.
     */
    @Override public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
        List<Triplet<String, String, Boolean>> list = new ArrayList<Triplet<String, String, Boolean>>();
        list.add(new Triplet("Replication Job Id", this.compositeKey, true));
        list.add(new Triplet("Pool Name", this.poolName, true));
        list.add(new Triplet("Project Name", this.projectName, true));
        list.add(new Triplet("Remote Host", this.remoteHost, true));
        list.add(new Triplet("Remote Pool", this.remotePoolName, true));
        list.add(new Triplet("Remote Project", this.remoteProjectName, true));
        return list;
    }

}
