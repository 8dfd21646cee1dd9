/*
 * Abstract base for the data a pool expansion wizard works with. Jackson picks one of four
 * concrete subclasses from the JSON poolType property. It keeps the data disk count and size, the
 * pool's current data size, lists of data and metadata disk configs, and a warning message. All of
 * these are plain mutable fields shared by every subclass.
 */
package com.selsario.skywalk.project.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.List;

/**
 * Jackson uses the logical names below as the value of the poolType property. When reading,
 * ALL_FLASH, HYBRID, FLASH_HD and HYBRID_LEGACY each select their listed class. Under Jackson's
 * default settings, a missing or unlisted name fails deserialization, because this abstract class
 * cannot be built itself.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME, 
        include = JsonTypeInfo.As.PROPERTY, 
        property = "poolType")
@JsonSubTypes({ 
    @JsonSubTypes.Type(value = AllFlashPoolExpansionWizardData.class, name = "ALL_FLASH"), 
    @JsonSubTypes.Type(value = HybridPoolExpansionWizardData.class, name = "HYBRID"),
    @JsonSubTypes.Type(value = HDFlashPoolExpansionWizardData.class, name = "FLASH_HD"),
    @JsonSubTypes.Type(value = HybridLegacyPoolExpansionWizardData.class, name = "HYBRID_LEGACY")
    })
public abstract class PoolExpansionWizardData<T extends DataDisksDistribution> implements Serializable {

	private static final long serialVersionUID = 1L;
	
	// Shares its name with the JSON type property that selects the subclass.
	private String poolType;
	
	private int totalDataDisksCount;

	private double dataDiskSize;
	
	private double poolCurrentDataSize;
	
	// Both config lists start null rather than empty. Their setters keep the caller's list
	// reference as given, with no copy.
	private List<PoolExpansionDiskConfig> dataDiskConfigList;

	private List<PoolExpansionDiskConfig> metaDiskConfigList;

	private String warningMessage;
	
	public String getWarningMessage() {
		return warningMessage;
	}

	public void setWarningMessage(String warningMessage) {
		this.warningMessage = warningMessage;
	}

	public List<PoolExpansionDiskConfig> getDataDiskConfigList() {
		return dataDiskConfigList;
	}

	public void setDataDiskConfigList(List<PoolExpansionDiskConfig> dataDiskConfigList) {
		this.dataDiskConfigList = dataDiskConfigList;
	}

	public List<PoolExpansionDiskConfig> getMetaDiskConfigList() {
		return metaDiskConfigList;
	}

	public void setMetaDiskConfigList(List<PoolExpansionDiskConfig> metaDiskConfigList) {
		this.metaDiskConfigList = metaDiskConfigList;
	}

	public String getPoolType() {
		return poolType;
	}

	public void setPoolType(String poolType) {
		this.poolType = poolType;
	}

	public int getTotalDataDisksCount() {
		return totalDataDisksCount;
	}

	public void setTotalDataDisksCount(int totalDataDisksCount) {
		this.totalDataDisksCount = totalDataDisksCount;
	}

	public double getDataDiskSize() {
		return dataDiskSize;
	}

	public void setDataDiskSize(double dataDiskSize) {
		this.dataDiskSize = dataDiskSize;
	}

	public double getPoolCurrentDataSize() {
		return poolCurrentDataSize;
	}

	public void setPoolCurrentDataSize(double poolCurrentDataSize) {
		this.poolCurrentDataSize = poolCurrentDataSize;
	}
}
