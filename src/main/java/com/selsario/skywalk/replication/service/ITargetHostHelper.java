package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.replication.dto.ReplicationPartnerHost;
import com.selsario.skywalk.security.dto.MachineAccount;
import com.selsario.skywalk.security.dto.UserAccount;

import java.util.Map;

/**
 * Helper service for location on target side. In some cases, call required to
 * made from source but require target services to be executed
 * 
 */
public interface ITargetHostHelper {

  public String getZebiUUID();

  /**
   * Returns a String-to-String map rather than a UserAccount.
   */
  public Map<String, String> createSourceUserAccount(String decryptUuid);

  /**
   * Same parameter type as createMachineAccount, so choosing update over create is the caller's
   * decision.
   */
  public void updateMachineAccount(MachineAccount hostMachineAccount);

  public void createMachineAccount(MachineAccount machineAccount);

  public UserAccount findUserAccountForMachineId(String machineId);

  public ReplicationPartnerHost getPartnerHostInfo();

  public  void updateSourceInfo(ReplicationPartnerHost replicationPartnerHost);
}
