/*
 * Carries the choices a caller supplies when creating a pool: its name, a disk validation flag, an
 * identifier selecting a disk configuration, and whether unused disks should be added. It is a
 * plain mutable holder with no logic.
 */
package com.selsario.skywalk.project.dto;

public class PoolCreationUserInput {
    
    private String poolName; 

    private boolean disksValidation;

    private String diskConfigUniqueId;
    
    /**
     * Both booleans default to false, so an input that never sets them leaves validation off and
     * unused disks out.
     */
    private boolean addUnusedDisks;

    public boolean isAddUnusedDisks() {
        return addUnusedDisks;
    }

    public void setAddUnusedDisks(boolean addUnusedDisks) {
        this.addUnusedDisks = addUnusedDisks;
    }

    public String getPoolName() {
        return poolName;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    public boolean isDisksValidation() {
        return disksValidation;
    }

    public void setDisksValidation(boolean disksValidation) {
        this.disksValidation = disksValidation;
    }

    public String getDiskConfigUniqueId() {
        return diskConfigUniqueId;
    }

    public void setDiskConfigUniqueId(String diskConfigUniqueId) {
        this.diskConfigUniqueId = diskConfigUniqueId;
    }
}
