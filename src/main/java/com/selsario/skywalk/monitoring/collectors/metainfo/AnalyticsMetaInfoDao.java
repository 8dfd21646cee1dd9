/*
 * Data access for analytics metadata rows: lookup by key or by time and filters, a map keyed by
 * entity key, and refreshing last-update times for single rows or id lists.
 */
package com.selsario.skywalk.monitoring.collectors.metainfo;

import com.selsario.skywalk.common.dao.BaseDao;

import java.util.List;
import java.util.Map;

public interface AnalyticsMetaInfoDao extends BaseDao<AnalyticsMetaInfo> {
    void updateAccessTime(String poolName, String analyticsId, String entityKey, String extraInfo);

    AnalyticsMetaInfo getByKey(String analyticsId, String poolName, String entityKey, String extraInfo);

    List<AnalyticsMetaInfo> getByParams(String analyticsId, long timeInMillis, String classifier);

    List<AnalyticsMetaInfo> getOlderThanLastUpdateTime(long timeInMillis);

    Map<String, AnalyticsMetaInfo> getKeyMapByAnalyticsId(String analyticsId);

    void updateAccessTimeByIds(String analyticsId, String inCSV);

}
