package com.selsario.skywalk.monitoring.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.sql.Timestamp;

/**
 * Bean class to hold a time of query of last record from FM.
 *
 */

public class LastFMQueryTime extends BaseDomain {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Null until set. The DAO insert writes it unchanged into last_query_time.
     */
    private Timestamp lastQueryTime;

    public Timestamp getLastQueryTime() {
        return lastQueryTime;
    }

    public void setLastQueryTime(Timestamp lastQueryTime) {
        this.lastQueryTime = lastQueryTime;
    }

}
