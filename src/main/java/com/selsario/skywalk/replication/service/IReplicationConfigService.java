package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationPartnerHost;
import com.selsario.skywalk.security.dto.MachineAccount;

import java.util.List;

/**
 * getReplicationConfigList is overloaded for no argument, Project and Pool. A bare null literal
 * matches both the Project and Pool forms and fails to compile, so cast it to pick one.
 * getReplicationConfigHA takes a primitive long id, so a null id cannot be passed.
 */
public interface IReplicationConfigService {

  /**
   * Lists all replication configurations on the system
   * 
   * @return
   */
  public List<ReplicationConfig> getReplicationConfigList();

  /**
   * Add a replication configuration between LUN or Project in the current
   * system with a remote LUN or Project or LUN group
   * 
   * @param replicationConfig
   */
  public void addReplicationConfig(ReplicationConfig replicationConfig);

  /**
   * Update replication config.
   * 
   * @param replicationConfig
   */
  public void saveReplicationConfig(ReplicationConfig replicationConfig);

  /**
   * Lists all replications associated with a given project. It can be a LUN or
   * Project
   * 
   * @param project
   * @return
   */
  public List<ReplicationConfig> getReplicationConfigList(Project project);

  /**
   * Lists all replications associated with a given Pool. It can be a LUN or
   * Project
   * 
   * @param pool
   * @return
   */
  public List<ReplicationConfig> getReplicationConfigList(Pool pool);

  /**
   * Return a particular replication configuration
   * 
   * @param configId
   * @return
   */
  public ReplicationConfig getReplicationConfigByConfigId(String configId);

  /**
   * Lists all ReplicationConfig from Inbound/Outbound Table.
   * 
   * @param muuid
   * @param remoteTable
   * @return
   */
  public List<ReplicationConfig> getReplicationConfigListForPeer(String muuid,
      boolean remoteTable);

  /**
   * Lowercase "bound" here versus "InBound" in the Pool overload. They are separate method names,
   * not overloads, so a search for one spelling misses the other.
   */
  public List<ReplicationConfig> getInboundReplicationConfigList();

  /**
   * Same spelling split as the inbound pair: getOutboundReplicationConfigList has no argument,
   * getOutBoundReplicationConfigList takes a Pool.
   */
  public List<ReplicationConfig> getOutboundReplicationConfigList();

  /**
   * 
   * @param pool
   * @return
   */
  public List<ReplicationConfig> getInBoundReplicationConfigList(Pool pool);

  /**
   * 
   * @param pool
   * @return
   */
  public List<ReplicationConfig> getOutBoundReplicationConfigList(Pool pool);
  
  /**
   * @param replicationConfig
   * @param localOnly
   */
  public void removeReplicationConfig(ReplicationConfig replicationConfig,
      boolean localOnly);

  /**
   * @param replicationConfig
   */
  public void deleteReplicaReplicationConfig(ReplicationConfig replicationConfig);

  /**
   * @param mUuid
   * @param peerId
   * @return
   */
  public List<String> listPool(String mUuid, String peerId);

  /**
   * @param mUuid
   * @param peerGuid
   * @return
   */
  public List<String> listProjectByPool(String mUuid, String peerGuid);

  public List<String> getTargetHostList();

  /**
   * @param peerHost
   * @return
   */
  public List<String> getRelatedTargetHostList(String peerHost);

  /**
   * @param muuid
   * @param destinationDatasetPath
   * @param hostname
   */
  public void requestReplicationTrust(String muuid,
      String destinationDatasetPath, String hostname);

  /**
   * @param replicationConfig
   */
  public void grantSourcePermission(ReplicationConfig replicationConfig);

  /**
   * @param project
   */
  public void takeOverSourceRole(Project project);

  /**
   * 
   * @param replicationConfig
   */
  public void bringDownProject(ReplicationConfig replicationConfig);

  /**
   * @param replicationConfig
   */
  public void bringUpProject(ReplicationConfig replicationConfig);

  /**
   * @param replicationConfig
   */
  public void makeTarget(ReplicationConfig replicationConfig);

  /**
   * @param replicationConfig
   */
  public void makeSource(ReplicationConfig replicationConfig);

  /**
   * @param replicationConfig
   */
  public void revokeSourceRole(ReplicationConfig replicationConfig);

  /**
   * @param id
   * @param muuid
   * @return
   */
  public ReplicationConfig getReplicationConfigHA(long id, String muuid);

  /**
   * @param project
   * @param localOnly
   */
  public void promoteToLocal(Project project, boolean localOnly);

  public List<ReplicationPartnerHost> getPartnerHosts();

  /**
   * @param partnerHost
   * @param hostName
   */
  public void changePartnerHostname(ReplicationPartnerHost partnerHost, 
      String hostName);

  /**
   * @param project
   */
  public void relinquishSourceRole(Project project);

  /**
   * @param project
   */
  public void makeUniqueSource(Project project);

  /**
   * @param muuid
   * @param poolName
   * @return
   */
  public List<String> listPoolByGuid(String muuid, String poolName);

  /**
   * @param ip
   * @param machineAccount
   * @param force
   */
  public void updateReplicationConfigsTargetHostForIp(String ip,
      MachineAccount machineAccount, boolean force);

  /**
   * 
   * @param partnerHost
   * @param peerId
   * @param skipDestinationHost
   */
  public void updateReplicationConfigsTargetHostForPeerId(
      ReplicationPartnerHost partnerHost, String peerId, boolean skipDestinationHost);
  
}
