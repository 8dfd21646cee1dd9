/*
 * Tracks the outcome of cloning a project as a state from the nested enum plus counts of total and
 * failed sub-projects. A new instance starts INPROGRESS with zero failures. The class never
 * derives the state from the counts, so callers must keep them consistent.
 */
package com.selsario.skywalk.service.snapshots.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class ProjectCloneStatus extends BaseDomain {

    private static final long serialVersionUID = 1L;

    public static enum State {
        INPROGRESS, SUCCESS, PARTIAL, FAILURE;
    }

    private int failedSubProjects = 0;
    /**
     * Defaults to 0 until set, the same as the failure count.
     */
    private int totalSubProjects;
    private State projectCloneState = State.INPROGRESS;

    public int getFailedSubProjects() {
        return failedSubProjects;
    }

    public void setFailedSubProjects(int failedSubProjects) {
        this.failedSubProjects = failedSubProjects;
    }

    public State getProjectCloneState() {
        return projectCloneState;
    }

    public void setProjectCloneState(State projectCloneState) {
        this.projectCloneState = projectCloneState;
    }

    public int getTotalSubProjects() {
        return totalSubProjects;
    }

    public void setTotalSubProjects(int totalSubProjects) {
        this.totalSubProjects = totalSubProjects;
    }

}
