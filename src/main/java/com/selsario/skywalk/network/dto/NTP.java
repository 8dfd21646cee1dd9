/*
 * Carries clock and time-server settings as plain properties, with no parsing, checks or derived
 * values.
 */
package com.selsario.skywalk.network.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.util.List;

public class NTP extends BaseDomain{
    private static final long serialVersionUID = -6106664516151682806L;
    private String timeZone;
    private String timeDate;
    /**
     * The server list is stored as given, so later changes made by the caller show through.
     */
    private List<String> timeServers;
    /**
     * syncNow and timeZoneOffset are boxed and stay null until set, unlike observesDST, which
     * defaults to false.
     */
    private Boolean syncNow;
    private Integer timeZoneOffset;
    private boolean observesDST;
	
    public NTP() {
    }
   
	
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getTimeZone() {
        return this.timeZone;
    }

    public void setTimeDate(String timeDate) {
        this.timeDate = timeDate;
    }

    public String getTimeDate() {
        return this.timeDate;
    }

    public void setTimeServers(List<String> timeServers) {
        this.timeServers = timeServers;
    }

    public List<String> getTimeServers() {
        return this.timeServers;
    }

    public void setSyncNow(Boolean syncNow) {
        this.syncNow = syncNow;
    }

    public Boolean getSyncNow() {
        return this.syncNow;
    }

    public Integer getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(Integer timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public boolean isObservesDST() {
        return observesDST;
    }

    public void setObservesDST(boolean observesDST) {
        this.observesDST = observesDST;
    }
}
