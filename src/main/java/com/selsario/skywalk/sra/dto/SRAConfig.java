/*
 * Holds a replication config GUID and its test clone project. It also holds the table and column
 * names that the JDBC DAO uses for its SQL, insert parameters and row mapping.
 */
package com.selsario.skywalk.sra.dto;

import java.io.Serializable;

public class SRAConfig implements Serializable {

	/**
	 * A change to any of these names affects every query, insert and mapped column in the DAO.
	 */
	public static final String TABLE = "sra_config";
	public static final String C_REP_CONFIG_GUID = "rep_config_guid";
	public static final String C_TEST_CLONE_PROJECT = "test_clone_project";
	private static final long serialVersionUID = 5729434676281562008L;

	private String replicationConfigGuid;
	private String testCloneProject;

	public String toString() {
		StringBuffer out = new StringBuffer();
		out.append("ConfigGuid='" + this.replicationConfigGuid + "'");
		out.append(" testCloneProject='" + this.testCloneProject);
		return out.toString();
	}

	public String getReplicationConfigGuid() {
		return replicationConfigGuid;
	}
	public void setReplicationConfigGuid(String replicationConfigGuid) {
		this.replicationConfigGuid = replicationConfigGuid;
	}
	public String getTestCloneProject() {
		return testCloneProject;
	}
	public void setTestCloneProject(String testCloneProject) {
		this.testCloneProject = testCloneProject;
	}

}
