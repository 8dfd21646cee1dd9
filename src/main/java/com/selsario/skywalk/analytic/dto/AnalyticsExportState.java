/*
 * Plain bean read field by field by exportAnalyticsStateAsCsv; each field stays zero or null until
 * its setter runs, and the getters return the stored lists themselves.
 */
package com.selsario.skywalk.analytic.dto;

import com.selsario.skywalk.monitoring.dto.query.UserDataAnalyticsEntity;
import com.selsario.skywalk.monitoring.dto.query.enums.SystemAnalyticsType;

import java.io.Serializable;
import java.util.List;

/**
 * What the analytics page exports as CSV: a time range, the user-data entities and the system
 * analytics shown.
 */
public class AnalyticsExportState implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Epoch milliseconds; the export rejects ranges where end is not after start or the span is
	 * under 5000 ms.
	 */
	private long startTimeMillis;
	private long endTimeMillis;
	/**
	 * Null or empty skips the user-data columns.
	 */
	private List<UserDataAnalyticsEntity> entities;
	/**
	 * Iterated without a null check, so it must be set, possibly empty.
	 */
	private List<SystemAnalyticsType> analytics;

	public long getStartTimeMillis() {
		return startTimeMillis;
	}

	public void setStartTimeMillis(long startTimeMillis) {
		this.startTimeMillis = startTimeMillis;
	}

	public long getEndTimeMillis() {
		return endTimeMillis;
	}

	public void setEndTimeMillis(long endTimeMillis) {
		this.endTimeMillis = endTimeMillis;
	}

	public List<UserDataAnalyticsEntity> getEntities() {
		return entities;
	}

	public void setEntities(List<UserDataAnalyticsEntity> entities) {
		this.entities = entities;
	}

	public List<SystemAnalyticsType> getAnalytics() {
		return analytics;
	}

	public void setAnalytics(List<SystemAnalyticsType> analytics) {
		this.analytics = analytics;
	}
}
