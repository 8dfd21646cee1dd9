/*
 * Bundles system-level queries and graph-oriented user-data queries so they travel as one object.
 * Both lists start null, and each setter stores the list it is given.
 */
package com.selsario.skywalk.monitoring.dto.query;

import com.selsario.skywalk.monitoring.dto.query.graphing.UserDataAnalyticsQueryForGraph;

import java.util.ArrayList;

public class AnalyticsQuerySet {

    /**
     * Null until setSystemQueries is called.
     */
    private ArrayList<SystemAnalyticsQuery> systemQueries;
    private ArrayList<UserDataAnalyticsQueryForGraph> userDataQueries;

    public ArrayList<SystemAnalyticsQuery> getSystemQueries() {
        return systemQueries;
    }

    public void setSystemQueries(ArrayList<SystemAnalyticsQuery> systemQueries) {
        this.systemQueries = systemQueries;
    }

    public ArrayList<UserDataAnalyticsQueryForGraph> getUserDataQueries() {
        return userDataQueries;
    }

    public void setUserDataQueries(ArrayList<UserDataAnalyticsQueryForGraph> userDataQueries) {
        this.userDataQueries = userDataQueries;
    }
    
    
}
