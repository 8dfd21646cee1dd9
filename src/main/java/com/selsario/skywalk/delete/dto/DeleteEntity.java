/*
 * Plain holder for one delete-list row: dataset path, status and job id, plus the id it inherits.
 */
package com.selsario.skywalk.delete.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class DeleteEntity extends BaseDomain {

	private static final long serialVersionUID = 1L;

	private String zfsDatasetPath;
	/**
	 * Boxed, so it is null until set; rows the DAO reads always get a number.
	 */
	private Integer status;
	private String jobId;
	
	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getZfsDatasetPath() {
		return zfsDatasetPath;
	}

	public void setZfsDatasetPath(String zfsDatasetPath) {
		this.zfsDatasetPath = zfsDatasetPath;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

}
