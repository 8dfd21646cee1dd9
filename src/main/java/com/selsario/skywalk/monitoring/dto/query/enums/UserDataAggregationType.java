/*
 * Picks the level of user-data aggregation; the entity constructor switches on it to decide how a
 * path is split into filters.
 */
package com.selsario.skywalk.monitoring.dto.query.enums;

public enum UserDataAggregationType
{
    PROTOCOL( "PROTOCOL" ),
    POOL( "POOL" ),
    PROJECT( "PROJECT" ),
    DATASET( "DATASET" ),
    VM( "VM" );
    
    public final String userDataAggregationType;

    private UserDataAggregationType( String userDataAggregationType )
    {
        this.userDataAggregationType = userDataAggregationType;
    }
    
}
