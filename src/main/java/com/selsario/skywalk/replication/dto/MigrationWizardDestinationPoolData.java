/*
 * Groups one Pool, its PoolSpaceUsageWidgetStat and a list of Project objects into one
 * serializable object; each setter keeps the reference it is given, and no field is checked or
 * derived.
 */
package com.selsario.skywalk.replication.dto;

import com.selsario.skywalk.analytic.dto.PoolSpaceUsageWidgetStat;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;

import java.io.Serializable;
import java.util.List;

public class MigrationWizardDestinationPoolData extends BaseDomain implements Serializable {
	private static final long serialVersionUID = 1L;
	private Pool pool;
	private PoolSpaceUsageWidgetStat poolSpaceUsageWidgetStat;
	/**
	 * Null until set; the getter returns the same list object, so callers share it.
	 */
	private List<Project> projectList;

	public Pool getPool() {
		return pool;
	}

	public void setPool(Pool pool) {
		this.pool = pool;
	}

	public PoolSpaceUsageWidgetStat getPoolSpaceUsageWidgetStat() {
		return poolSpaceUsageWidgetStat;
	}

	public void setPoolSpaceUsageWidgetStat(PoolSpaceUsageWidgetStat poolSpaceUsageWidgetStat) {
		this.poolSpaceUsageWidgetStat = poolSpaceUsageWidgetStat;
	}

	public List<Project> getProjectList() {
		return projectList;
	}

	public void setProjectList(List<Project> projectList) {
		this.projectList = projectList;
	}
}
