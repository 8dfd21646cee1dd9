/*
 * Holds the entities for one graph under their own property and mirrors them into the inherited,
 * JSON-hidden entities array.
 */
package com.selsario.skywalk.monitoring.dto.query.graphing;

import com.selsario.skywalk.monitoring.dto.query.UserDataAnalyticsEntity;
import com.selsario.skywalk.monitoring.dto.query.UserDataAnalyticsQuery;

public class UserDataAnalyticsQueryForGraph extends UserDataAnalyticsQuery
{
    private UserDataAnalyticsEntity[] bunchedEntities;

    public UserDataAnalyticsEntity[] getBunchedEntities() {
        return bunchedEntities;
    }

    public void setBunchedEntities( UserDataAnalyticsEntity[] bunchedEntities ) {
        this.bunchedEntities = bunchedEntities;
        // Shares the same array reference, so element changes show through both getters.
        super.setEntities( this.bunchedEntities );
    }
    
    
}
