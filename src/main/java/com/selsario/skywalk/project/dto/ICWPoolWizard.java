/*
 * Pairs a pool-creation status with the list of pool templates offered to the wizard. Both fields
 * start null, and the list is stored and returned by reference, so callers share one list object.
 */
package com.selsario.skywalk.project.dto;

import java.util.List;

public class ICWPoolWizard {

    private PoolCreationPossibilityStatus poolCreationPossibilityStatus;
    /**
     * Not copied on set or get, so changes a caller makes to the list show up here.
     */
    private List<PoolTemplate> poolTemplates;

    /**
     * @return the poolCreationPossibilityStatus
     */
    public PoolCreationPossibilityStatus getPoolCreationPossibilityStatus() {
        return poolCreationPossibilityStatus;
    }

    /**
     * @param poolCreationPossibilityStatus the poolCreationPossibilityStatus to set
     */
    public void setPoolCreationPossibilityStatus(PoolCreationPossibilityStatus poolCreationPossibilityStatus) {
        this.poolCreationPossibilityStatus = poolCreationPossibilityStatus;
    }

    /**
     * @return the poolTemplates
     */
    public List<PoolTemplate> getPoolTemplates() {
        return poolTemplates;
    }

    /**
     * @param poolTemplates the poolTemplates to set
     */
    public void setPoolTemplates(List<PoolTemplate> poolTemplates) {
        this.poolTemplates = poolTemplates;
    }
}
