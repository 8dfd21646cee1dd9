/*
 * Static helpers that fetch the event-processed-details DAO and the notification threshold
 * configuration DAO from a pool's PoolResource, looked up by pool name through
 * PoolResourceService. Each lookup first renames the pool ZebiVarPool to ZebiSystem, so both names
 * reach the same resource. The list helper asks PoolService for the light HA pool list and
 * collects one threshold DAO per pool, in the order returned.
 */
package com.selsario.skywalk.notificationSystem.events.common;

import com.selsario.skywalk.common.dao.EventProcessedDetailsRecordsDao;
import com.selsario.skywalk.common.dao.NotificationThresholdConfigurationDao;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;

import java.util.ArrayList;
import java.util.List;

public class PoolResourceEventDBHelper {

    public static EventProcessedDetailsRecordsDao getEventProcessedDetailsDaoInstance(PoolResourceService poolResourceService, String poolName) {
        // A null name is passed through unchanged, and only the exact string ZebiVarPool is
        // remapped.
        if (poolName!=null && poolName.equals("ZebiVarPool"))
            poolName = "ZebiSystem";
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        return poolResource.getDao(EventProcessedDetailsRecordsDao.class);
    }
    
    public static NotificationThresholdConfigurationDao getNotificationThresholdConfigurationDao(PoolResourceService poolResourceService){
        // The null name skips the remap and goes to getPoolResource as it is.
        return getNotificationThresholdConfigurationDao(poolResourceService, null);
    }
    
    public static NotificationThresholdConfigurationDao getNotificationThresholdConfigurationDao(PoolResourceService poolResourceService, String poolName) {
        if (poolName!=null && poolName.equals("ZebiVarPool"))
            poolName = "ZebiSystem";
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        return poolResource.getDao(NotificationThresholdConfigurationDao.class);
    }
    
    public static List<NotificationThresholdConfigurationDao> getNotificationThresholdConfigurationDaoList(PoolService poolService,
                                                                                                PoolResourceService poolResourceService){
        List<NotificationThresholdConfigurationDao> notificationThresholdConfigurationDaoList = new ArrayList<NotificationThresholdConfigurationDao>();
        // The false flag is passed to getLightPoolListHA as given; the result holds one DAO per
        // returned pool, is empty when no pools are returned, and a ZebiVarPool entry yields the
        // ZebiSystem DAO.
        List<Pool> lightPoolListHA = poolService.getLightPoolListHA(false);
        for(Pool pool : lightPoolListHA){
            String poolName = pool.getPoolName();
            notificationThresholdConfigurationDaoList.add(PoolResourceEventDBHelper.getNotificationThresholdConfigurationDao(poolResourceService, poolName));
        }
        return notificationThresholdConfigurationDaoList;
    }
}
