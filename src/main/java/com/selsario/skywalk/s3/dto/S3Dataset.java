/*
 * Carries the names and guids that place one dataset (target, array, pool, project and dataset)
 * plus its logical size, and builds a secure id from the pool name. The accessors store values
 * unchecked, and logicalSizeBytes is a boxed Long, so it can be null.
 */
package com.selsario.skywalk.s3.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.dto.Module;

public class S3Dataset extends BaseDomain {

	private String targetName;
	private String arrayName;
	private String poolName;
	private String projectName;
	private String datasetName;
	private String arrayGuid;
	private String projectGuid;
	private String targetGuid;
	private String datasetGuid;
	private Long logicalSizeBytes;
	
	public Long getLogicalSizeBytes() {
		return logicalSizeBytes;
	}

	public void setLogicalSizeBytes(Long logicalSizeBytes) {
		this.logicalSizeBytes = logicalSizeBytes;
	}

	public String getDatasetName() {
		return datasetName;
	}

	public void setDatasetName(String datasetName) {
		this.datasetName = datasetName;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public String getArrayName() {
		return arrayName;
	}

	public void setArrayName(String arrayName) {
		this.arrayName = arrayName;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public String getArrayGuid() {
		return arrayGuid;
	}

	public void setArrayGuid(String arrayGuid) {
		this.arrayGuid = arrayGuid;
	}

	public String getProjectGuid() {
		return projectGuid;
	}

	public void setProjectGuid(String projectGuid) {
		this.projectGuid = projectGuid;
	}

	public String getTargetGuid() {
		return targetGuid;
	}

	public void setTargetGuid(String targetGuid) {
		this.targetGuid = targetGuid;
	}

	public String getDatasetGuid() {
		return datasetGuid;
	}

	public void setDatasetGuid(String datasetGuid) {
		this.datasetGuid = datasetGuid;
	}

	@Override
	@JsonIgnore
	public String getSecureId() {
		return Module.DATA + Module.DIVIDER + poolName + Module.DIVIDER + Module.DIVIDER;
	}
	
	
}
