/*
 * Carries the results shown by a pool creation wizard: the supported pool type, disk counts and
 * sizes, flags for last pool and mixed drives, a warning, and one DisksInfo per RAID layout
 * (mirror, raidz, raidz2, raidz3). The constructor takes one flag per layout and marks each
 * disabled layout NOT_SUPPORTED. The other layouts keep whatever status a new DisksInfo starts
 * with. The nested PoolType enum maps names to pool types for callers that receive the type as a
 * string.
 */
package com.selsario.skywalk.project.dto;

/***
 * Class will hold all the data required for pool creation wizard.
 */
public class PoolCreationWizardData {
	
	/***
	 * Represents types of pools that are supported
	 */
    public static enum PoolType {
        ALL_FLASH ("ALL_FLASH"),
        FLASH_HD ("FLASH_HD"),
        HYBRID ("HYBRID"),
        HYBRID_LEGACY ("HYBRID_LEGACY"),
        HYBRID_AND_ALLFLASH ("HYBRID_AND_ALLFLASH"),
        NVMe ("NVMe"),
        NVMe_SAS ("NVMe_SAS"),
        NONE ("NONE");

        /**
         * Holds the same text as the constant's name, so toString returns the name.
         */
        private final String poolTypeString;

        private PoolType(String s) {
            poolTypeString = s;
        }

        public String toString(){
            return this.poolTypeString;
        }
        
        /**
         * Matches the exact, case-sensitive name, and only five types are mapped.
         * HYBRID_AND_ALLFLASH, NVMe_SAS, NONE and any unknown text return null, and a null
         * argument throws NullPointerException from the string switch.
         */
        public static PoolType getPoolType(String nameType){
        	PoolType poolType = null;
        	switch(nameType){
        		case "ALL_FLASH":
        			poolType = ALL_FLASH;
        			break;
        		case "FLASH_HD":
        			poolType = FLASH_HD;
        			break;
        		case "HYBRID":
        			poolType = HYBRID;
        			break;
        		case "HYBRID_LEGACY":
        			poolType = HYBRID_LEGACY;
        			break;
        		case "NVMe":
        			poolType = NVMe;
        			break;
        		default:
        			break;
        	}
        	return poolType;
        }
    }
    
    private PoolType poolTypeSupported;
    private boolean lastPool;
    private boolean mixedDriveArray;
    private int totalDataDisksCount;
    private int totalMetaDisksCount;
    /**
     * Disk sizes are kept as text, not as numbers.
     */
    private String dataDiskSize;
    private String metaDiskSize;
    private String warningMessage;
    
    public String getWarningMessage() {
		return warningMessage;
	}

	public void setWarningMessage(String warningMessage) {
		this.warningMessage = warningMessage;
	}

	public boolean isLastPool() {
		return lastPool;
	}

	public void setLastPool(boolean lastPool) {
		this.lastPool = lastPool;
	}

	public boolean isMixedDriveArray() {
		return mixedDriveArray;
	}

	public void setMixedDriveArray(boolean mixedDriveArray) {
		this.mixedDriveArray = mixedDriveArray;
	}
	// Disks information per RAID layout
    private DisksInfo mirrorDisksInfo = new DisksInfo();
    private DisksInfo raidzDisksInfo = new DisksInfo();
    private DisksInfo raidz2DisksInfo = new DisksInfo();
    private DisksInfo raidz3DisksInfo = new DisksInfo();
    
    /**
     * There is no no-argument constructor, so the four flags must always be given. They map in
     * order to raidz, raidz2, raidz3 and mirror.
     */
    public PoolCreationWizardData(boolean single_Parity, boolean double_Parity, boolean triple_Parity, boolean two_Way_Mirror){
    
    	// One status object is built and passed to every layout whose flag is false.
    	PoolCreationPossibilityStatus poolCreationPossibilityStatus = new PoolCreationPossibilityStatus();
    	poolCreationPossibilityStatus.setPoolCreationStatus(PoolCreationPossibilityStatus.PoolCreationStatus.NOT_SUPPORTED);
    	
    	// A true flag leaves that layout's DisksInfo untouched.
    	if(!single_Parity){
    		raidzDisksInfo.setPoolCreationPossibilityStatus(poolCreationPossibilityStatus);
    	}
    	if(!double_Parity){
    		raidz2DisksInfo.setPoolCreationPossibilityStatus(poolCreationPossibilityStatus);
    	}
    	if(!triple_Parity){
    		raidz3DisksInfo.setPoolCreationPossibilityStatus(poolCreationPossibilityStatus);
    	}
    	if(!two_Way_Mirror){
    		mirrorDisksInfo.setPoolCreationPossibilityStatus(poolCreationPossibilityStatus);
    	}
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

	public DisksInfo getMirrorDisksInfo() {
		return mirrorDisksInfo;
	}

	/**
	 * Replacing a DisksInfo drops the NOT_SUPPORTED status the constructor may have set, and the
	 * new object's own status applies.
	 */
	public void setMirrorDisksInfo(DisksInfo mirrorDisksInfo) {
		this.mirrorDisksInfo = mirrorDisksInfo;
	}

	public DisksInfo getRaidzDisksInfo() {
		return raidzDisksInfo;
	}

	public void setRaidzDisksInfo(DisksInfo raidzDisksInfo) {
		this.raidzDisksInfo = raidzDisksInfo;
	}

	public PoolType getPoolTypeSupported() {
		return poolTypeSupported;
	}
	
	public void setPoolTypeSupported(PoolType poolTypeSupported) {
		this.poolTypeSupported = poolTypeSupported;
	}

	public DisksInfo getRaidz3DisksInfo() {
		return raidz3DisksInfo;
	}

	public void setRaidz3DisksInfo(DisksInfo raidz3DisksInfo) {
		this.raidz3DisksInfo = raidz3DisksInfo;
	}

	public DisksInfo getRaidz2DisksInfo() {
		return raidz2DisksInfo;
	}

	public void setRaidz2DisksInfo(DisksInfo raidz2DisksInfo) {
		this.raidz2DisksInfo = raidz2DisksInfo;
	}
}
