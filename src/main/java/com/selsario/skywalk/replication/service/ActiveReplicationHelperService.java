/*
 * Creates, looks up and deletes replication active-source records. Each public method first
 * resolves the named pool's PoolResource through PoolResourceService, then asks that resource for
 * a JdbcReplicationActiveSourceDao, so every read and write goes to that pool's own DAO.
 */
package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.replication.dao.JdbcReplicationActiveSourceDao;
import com.selsario.skywalk.replication.dto.ReplicationActiveSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("activeReplicationHelperService")
public class ActiveReplicationHelperService extends BaseService {
    
    @Autowired
    private PoolResourceService poolResourceService;

    /**
     * The DAO is fetched again on every call and never cached in a field, so each operation uses
     * whatever DAO the pool resource returns at that moment.
     */
    private JdbcReplicationActiveSourceDao getJdbcReplicationActiveSourceDaoInstance(String poolName) {
		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		return poolResource.getDao(JdbcReplicationActiveSourceDao.class);
	}

   /**
    * The pool is taken from the config itself; the other methods take the pool name as a separate
    * argument.
    */
   public void createActiveReplicationSource(ReplicationActiveSource config) {
        getJdbcReplicationActiveSourceDaoInstance(config.getPoolName()).insert(config);
   }

   public ReplicationActiveSource getActiveReplicationSourceByActiveUuid(String poolName, String activeSourceGuid){
       return getJdbcReplicationActiveSourceDaoInstance(poolName).findByActiveSourceByActiveGuid(activeSourceGuid);
   }

   public ReplicationActiveSource getActiveReplicationSourceByProject(String poolName, String projectName) {
       return getJdbcReplicationActiveSourceDaoInstance(poolName).findByActiveSourceByProject(projectName);
   }

   public void deleteActiveReplicationSourceByUuid(String poolname, String activeSourceUuid) {
	   getJdbcReplicationActiveSourceDaoInstance(poolname).deleteByActiveSourceByGuid(activeSourceUuid);
   }

   public void deleteActiveReplicationSource(String poolname, String projectName){
	   // The pool name is used twice: once to choose the DAO and once as an argument to the delete
	   // itself.
	   getJdbcReplicationActiveSourceDaoInstance(poolname).deleteActiveSource(poolname, projectName);
   }
}
