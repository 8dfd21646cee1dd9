package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.replication.dto.ReplicationConfig;

import java.util.List;

/**
 * Intermediate service responsible for populating/unpopulating configs on the
 * target and call main replication service.
 * 
 */
public interface IReplicationPopulateService {

  /**
   * Populates configurations to permission host
   * 
   * @param replicationConfig
   */
  public void populateConfigurationsToPermissionHost(
      ReplicationConfig replicationConfig);

  /**
   * Create or update config
   * 
   * @param replicationConfig
   */
  public void createUpdateConfig(ReplicationConfig replicationConfig);

  /**
   * Removes configurations from Permission Host
   * 
   * @param replicationConfig
   */
  public void unpopulateConfig(ReplicationConfig replicationConfig);

  /**
   * @param replicationConfig
   * @param remove
   */
  public void enableReplicationSchedule(ReplicationConfig replicationConfig,
      boolean remove);

  /**
   * @param replicationConfig
   * @return
   */
  public ReplicationConfig getReplicationConfigByConfigId(
      ReplicationConfig replicationConfig);

  /**
   * @param pool
   * @return
   */
  public List<ReplicationConfig> getReplicationConfigList(Pool pool);

  /**
   * @param pool
   * @return
   */
  public List<ReplicationConfig> getInboundReplicationConfigList(Pool pool);

  /**
   * @param pool
   * @return
   */
  public List<ReplicationConfig> getOutboundReplicationConfigList(Pool pool);

}
