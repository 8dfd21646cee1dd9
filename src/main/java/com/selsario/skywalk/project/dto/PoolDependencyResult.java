/*
 * Holds three counts tied to one pool (its projects, replication hosts and disks) as a BaseDomain
 * subclass with plain accessors and no logic.
 */
package com.selsario.skywalk.project.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

/**
 *
 * This class is used to store the dependent data about the poolName
 *
 */
public class PoolDependencyResult extends BaseDomain {

    private static final long serialVersionUID = 1L;

    /**
     * Each count is an int defaulting to zero, so a count never set reads as none of that kind.
     */
    private int numProjects;
    private int numReplicationHosts;
    private int numDisks;

    public int getNumProjects() {
        return numProjects;
    }

    public void setNumProjects(int numProjects) {
        this.numProjects = numProjects;
    }

    public int getNumReplicationHosts() {
        return numReplicationHosts;
    }

    public void setNumReplicationHosts(int numReplicationHosts) {
        this.numReplicationHosts = numReplicationHosts;
    }

    public int getNumDisks() {
        return numDisks;
    }

    public void setNumDisks(int numDisks) {
        this.numDisks = numDisks;
    }

}
