/*
 * Holds the choices of a pool-creation wizard: the pool type, the data and meta disk counts and
 * sizes, and one DisksDistribution for each layout (mirror, raidz, raidz2, raidz3). The
 * constructor takes one flag per layout and, for each flag that is false, gives the matching
 * distribution a NOT_SUPPORTED creation status. Layouts whose flag is true keep the status a new
 * DisksDistribution starts with. Getters and setters then expose every field without checks.
 */
package com.selsario.skywalk.project.dto;

public class PoolWizardData {
    private PoolCreationWizardData.PoolType poolType;
    private int                     totalDataDisksCount;
    private int                     totalMetaDisksCount;
    /**
     * Disk sizes are kept as text and are not parsed or checked here.
     */
    private String                  dataDiskSize;
    private String                  metaDiskSize;
    /**
     * The four distributions are created when the field is set up, before the constructor body
     * runs, so the constructor can set a status on them without a null check.
     */
    private DisksDistribution       mirror                      = new DisksDistribution(); 
    private DisksDistribution       raidz                       = new DisksDistribution(); 
    private DisksDistribution       raidz2                      = new DisksDistribution(); 
    private DisksDistribution       raidz3                      = new DisksDistribution();

    public PoolWizardData (boolean single_Parity, boolean double_Parity,
                                              boolean triple_Parity, boolean two_Way_Mirror){
	// One status instance is built and handed to every layout that is not supported.
	PoolCreationPossibilityStatus  poolCreationPossibilityStatus = new PoolCreationPossibilityStatus();
        poolCreationPossibilityStatus.setPoolCreationStatus(PoolCreationPossibilityStatus.PoolCreationStatus.NOT_SUPPORTED);
        // Each flag is tested on its own, so any mix can be marked; for example, flags (true,
        // false, true, true) mark only raidz2 as not supported.
        if ( !single_Parity) {
            raidz.setPoolCreationPossibilityStatus(poolCreationPossibilityStatus);
        }
        if ( !double_Parity) {
            raidz2.setPoolCreationPossibilityStatus(poolCreationPossibilityStatus);
        }
        if ( !triple_Parity) {
            raidz3.setPoolCreationPossibilityStatus(poolCreationPossibilityStatus);
        }
        if (!two_Way_Mirror) {
            mirror.setPoolCreationPossibilityStatus(poolCreationPossibilityStatus);
        }
        
    }
    
    public PoolCreationWizardData.PoolType getPoolType() {
	return poolType;
    }

    public void setPoolType(PoolCreationWizardData.PoolType poolType) {
	this.poolType = poolType;
    }

    public int getTotalDataDisksCount() {
	return totalDataDisksCount;
    }

    public void setTotalDataDisksCount(int totalDataDisksCount) {
	this.totalDataDisksCount = totalDataDisksCount;
    }

    public int getTotalMetaDisksCount() {
	return totalMetaDisksCount;
    }

    public void setTotalMetaDisksCount(int totalMetaDisksCount) {
	this.totalMetaDisksCount = totalMetaDisksCount;
    }

    public String getDataDiskSize() {
	return dataDiskSize;
    }

    public void setDataDiskSize(String dataDiskSize) {
	this.dataDiskSize = dataDiskSize;
    }

    public String getMetaDiskSize() {
	return metaDiskSize;
    }

    public void setMetaDiskSize(String metaDiskSize) {
	this.metaDiskSize = metaDiskSize;
    }

    public DisksDistribution getMirror() {
	return mirror;
    }

    /**
     * A setter replaces the whole distribution, so a NOT_SUPPORTED status set by the constructor
     * is lost unless the new object carries one.
     */
    public void setMirror(DisksDistribution mirror) {
	this.mirror = mirror;
    }

    public DisksDistribution getRaidz() {
	return raidz;
    }

    public void setRaidz(DisksDistribution raidz) {
	this.raidz = raidz;
    }

    public DisksDistribution getRaidz3() {
	return raidz3;
    }

    public void setRaidz3(DisksDistribution raidz3) {
	this.raidz3 = raidz3;
    }

    public DisksDistribution getRaidz2() {
	return raidz2;
    }

    public void setRaidz2(DisksDistribution raidz2) {
	this.raidz2 = raidz2;
    }
  
}
