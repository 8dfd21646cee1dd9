/*
 * Holds a SystemAnalyticsQuery and a GenericAnalyticsResult in one plain object; both fields start
 * null, are set separately, and nothing checks that they belong together.
 */
package com.selsario.skywalk.monitoring.dto.results;

import com.selsario.skywalk.monitoring.dto.query.SystemAnalyticsQuery;

public class GenericAnalyticsResultPair {
    private SystemAnalyticsQuery query;
    private GenericAnalyticsResult result;

    public SystemAnalyticsQuery getQuery() {
        return query;
    }

    public void setQuery(SystemAnalyticsQuery query) {
        this.query = query;
    }

    public GenericAnalyticsResult getResult() {
        return result;
    }

    public void setResult(GenericAnalyticsResult result) {
        this.result = result;
    }
}
