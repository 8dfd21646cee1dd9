/*
 * Holds the single entity a top-N query works on, under its own property.
 */
package com.selsario.skywalk.monitoring.dto.query.topN;

import com.selsario.skywalk.monitoring.dto.query.UserDataAnalyticsEntity;
import com.selsario.skywalk.monitoring.dto.query.UserDataAnalyticsQuery;

import java.util.ArrayList;
import java.util.List;

public class UserDataAnalyticsQueryForTopN extends UserDataAnalyticsQuery
{
    private UserDataAnalyticsEntity analyticsEntity;

    public UserDataAnalyticsEntity getAnalyticsEntity() {
        return analyticsEntity;
    }

    public void setAnalyticsEntity( UserDataAnalyticsEntity analyticsEntity ) {
        this.analyticsEntity = analyticsEntity;
        // Builds a fresh one-element array on each call, so the inherited entities always hold
        // exactly this entity; a null argument gives an array containing one null.
        List<UserDataAnalyticsEntity> list = new ArrayList<UserDataAnalyticsEntity>();
        list.add( analyticsEntity );
        super.setEntities( list.toArray(new UserDataAnalyticsEntity[0]) );
    }
    
    
}
