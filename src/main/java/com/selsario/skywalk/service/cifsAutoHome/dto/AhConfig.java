package com.selsario.skywalk.service.cifsAutoHome.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class AhConfig extends BaseDomain {

    /**
     * Changing this value makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = -279655302881944792L;

    /**
     * Every field starts as an empty string rather than null, so the getters return "" until a
     * setter runs.
     */
    private String poolName = "";
    private String projectName = "";
    private String datasetName = "";
    private String path = "";


    /**
     * Leaves all fields at their empty-string defaults.
     */
    public AhConfig() {
    }

    /**
     * @return the poolName
     */
    public String getPoolName() {
        return poolName;
    }

    /**
     * @param poolName the poolName to set
     */
    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @param path the path to set
     */
    public void setPath(String path) {
        this.path = path;
    }

	/**
	 * @param datasetName the datasetName to set
	 */
	public void setDatasetName(String datasetName) {
		this.datasetName = datasetName;
	}

	/**
	 * @return the datasetName
	 */
	public String getDatasetName() {
		return datasetName;
	}

	/**
	 * @param projectName the projectName to set
	 */
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	/**
	 * @return the projectName
	 */
	public String getProjectName() {
		return projectName;
	}
}
