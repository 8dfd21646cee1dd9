/*
 * Adds an entity array to the inherited query fields. JsonIgnore on both accessors keeps that
 * array out of JSON binding, so subclasses expose it under their own properties.
 */
package com.selsario.skywalk.monitoring.dto.query;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class UserDataAnalyticsQuery extends AnalyticsQuery
{
    private UserDataAnalyticsEntity[] entities;
   

    @JsonIgnore
    public UserDataAnalyticsEntity[] getEntities() {
        return entities;
    }

    @JsonIgnore
    public void setEntities( UserDataAnalyticsEntity[] entities ) {
        this.entities = entities;
    }
}
