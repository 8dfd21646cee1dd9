/*
 * Mutable bean holding one graph's display settings: a numeric tab id, a string graph id, on/off
 * flags, a zoom start and end, and a height. When Jackson deserializes it, JSON properties with no
 * matching field are skipped instead of failing.
 */
package com.selsario.skywalk.analytic.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selsario.skywalk.common.dto.BaseDomain;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalyticsGraphState extends BaseDomain {
	private static final long serialVersionUID = 1L;

	private long tabId;
	private String graphId;
	private boolean enabled;
	/**
	 * Kept as two independent longs; nothing here checks that zoomStart is not after zoomEnd.
	 */
	private long zoomStart;
	private long zoomEnd;
	/**
	 * Boxed so an absent height stays null, unlike the primitive fields here, which default to 0
	 * or false.
	 */
	private Integer graphHeight;
	private boolean keyEnabled;


	public String getGraphId() {
		return graphId;
	}

	public void setGraphId(String graphId) {
		this.graphId = graphId;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public long getZoomStart() {
		return zoomStart;
	}

	public void setZoomStart(long zoomStart) {
		this.zoomStart = zoomStart;
	}

	public long getZoomEnd() {
		return zoomEnd;
	}

	public void setZoomEnd(long zoomEnd) {
		this.zoomEnd = zoomEnd;
	}

	public Integer getGraphHeight() {
		return graphHeight;
	}

	public void setGraphHeight(Integer graphHeight) {
		this.graphHeight = graphHeight;
	}

	public boolean isKeyEnabled() {
		return keyEnabled;
	}

	public void setKeyEnabled(boolean keyEnabled) {
		this.keyEnabled = keyEnabled;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public long getTabId() {
		return tabId;
	}

	public void setTabId(long tabId) {
		this.tabId = tabId;
	}

    
}
