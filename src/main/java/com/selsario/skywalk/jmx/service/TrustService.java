/*
 * Manages machine-level trust between this appliance and peer machines. The two trustMachine
 * methods create or update a MACHINE-type user account whose password is a shared key; the shorter
 * one generates that key first with generateSharedKey. They return the key along with this
 * appliance's identity details. The two addMachine methods store the record for a peer host, then
 * call syncMachineAccountToCCR so that CCR is synced under "machine_account" after each save.
 */
package com.selsario.skywalk.jmx.service;

import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.maintenance.dto.Appliance;
import com.selsario.skywalk.security.dao.MachineAccountDao;
import com.selsario.skywalk.security.dto.MachineAccount;
import com.selsario.skywalk.security.dto.UserAccount;
import com.selsario.skywalk.security.service.UserAccountService;
import com.selsario.skywalk.zebiupgrade.ZebiVersion;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.annotation.Secured;

/**
 * Trust service.
 */
public class TrustService {

  @Autowired
  private UserAccountService userAccountService;

  @Autowired
  protected MachineAccountDao machineAccountDao;
  
  @Autowired
  private HAService haService;

  @Autowired
  private ClusterService clusterService;

  @Autowired
  public CCRService ccrService;

  @Logging
  private Logger logger;
  
  /**
   * Static, so this time and the seed below are shared by every instance; generateSharedKey
   * updates them while holding the instance lock.
   */
  private static Instant lastKeyGeneratedTime = null;
  private static long lastKeyGeneratedSeed = 32;
  
  /**
   * Filled from the property when it is set; the default 604800 seconds is 7 days.
   */
  @Value("${jmx.shared.indication.expiry.seconds}")
  private long jmxSharedKeyExpirySeconds = 604800; // weekly

  /**
   * Looks up an existing record by peer host so a repeat call for the same host overwrites that
   * record instead of starting a new one.
   */
  @Secured("auth#")
  public void addMachine(String machineId,
                         String sharedKey,
                         String targetHost,
                         String targetId) {
    MachineAccount account = machineAccountDao.findByPeer(targetHost);
    // The version and local chassis model are stamped only on a new record; an existing record
    // keeps the values it was first given.
    if (null == account) {
      account = new MachineAccount();
      account.setZebiVersion(ZebiVersion.getZebiVersion());
      Appliance applianceInfo = haService.getApplianceInfo(HAService.LOCAL_NODE);
      account.setModelNumber(applianceInfo.getChassisModel());
    }
    account.setEnabled(true);
    account.setMyHostName(machineId);
    account.setPeerHostName(targetHost);
    account.setPeerHostId(targetId);
    account.setSharedKey(sharedKey);
    machineAccountDao.save(account);
    syncMachineAccountToCCR();
  }


  /**
   * Rejects an empty id before generating a key, then passes the key to the overload, which checks
   * the id again.
   */
  @Secured("auth#")
  public Map<String, String> trustMachine(String machineId, boolean replicationOnly) {
    if (StringUtil.isEmpty(machineId)) {
      throw new IllegalArgumentException("Invalid machine Id='" + machineId
          + "'.");
    }
    String sharedKey = generateSharedKey(machineId); 
    return trustMachine(machineId, sharedKey, replicationOnly);
  }

  @Secured("auth#")
  public Map<String, String> trustMachine(String machineId, String sharedKey, boolean replicationOnly) {
    if (StringUtil.isEmpty(machineId)) {
      throw new IllegalArgumentException("Invalid machine Id='" + machineId
          + "'.");
    }
    // A MACHINE account named by the id is created with the key, or an existing one gets the key
    // as its new password.
    UserAccount account = null;
    try {
      account = userAccountService.findByNameType(machineId, UserAccount.Type.MACHINE);
      if (null == account) {
        logger.debug("No account for '{}'. Creating ...", machineId);
        userAccountService.createMachineAccount(machineId, sharedKey, replicationOnly);
        logger.debug("Machine account is created for '{}'", machineId);
      } else {
        logger.debug("Machine account '{}' already exist, regenerating the sharekey.", machineId);
        // make sure it is dirty
        account.setPropertyDirty(true);
        account.setPassword(sharedKey);
        userAccountService.save(account);
        logger.debug("Machine account is updated for '{}'", machineId);
      }
    } catch (AccessDeniedException ade) {
      String details = "User does not have enough authority to obtain machine level trust.";
      logger.info(details);
      throw new ZebiException("Access denied. "
          + "Please make sure the user has enough authority "
          + "to create machine level trust.",
          ZebiErrorCode.EZEBI_PERMISSION_DENIED,
          details);
    } catch (Exception e) {
      String details =
          "Unexpected exception happened while creating trust for machine from "
              + machineId;
      logger.info(details, e);
      throw new ZebiException("Failure to setup machine level trust. "
          + "Please check with your administrator or contact help.",
          ZebiErrorCode.EZEBI_GENERAL,
          details, e);
    }
    
    // The caller receives the shared key together with this appliance's management GUID, host
    // name, management key, version and chassis model.
    Map<String, String> map = new HashMap<String, String>();
    map.put("shared_key", sharedKey);
    map.put("target_id", clusterService.getManagementGuid(false));
    map.put("zebi_hostname", clusterService.getArrayManagementHostName());
    map.put("zebi_serialkey", clusterService.getManagementKey());
    map.put("zebi_version", ZebiVersion.getZebiVersion());
    Appliance applianceInfo = haService.getApplianceInfo(HAService.LOCAL_NODE);
    map.put("zebi_model", applianceInfo.getChassisModel());
    return map;
  }
  
  public synchronized String generateSharedKey(String machineId) {
    // The first call only records the time. A later call within the expiry window bumps the seed
    // (wrapping from Long.MAX_VALUE to 0) and restarts the window. A call after the window leaves
    // both values unchanged.
    if (null == lastKeyGeneratedTime) {
      lastKeyGeneratedTime = Instant.now();
    } else if (Duration.between(lastKeyGeneratedTime,
        Instant.now()).getSeconds() < jmxSharedKeyExpirySeconds) {
      lastKeyGeneratedSeed =
          Long.MAX_VALUE != lastKeyGeneratedSeed ? lastKeyGeneratedSeed + 1
              : 0;
      lastKeyGeneratedTime = Instant.now();
    }
    // Builds 32 uppercase letters, each drawn from SecureRandom, then rewrites the last three
    // positions so the key always ends with '@', a digit and a lowercase letter.
    int length = 32;
    Random rng = new SecureRandom();
    String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    char[] text = new char[length];
    for (int i = 0; i < length; i++) {
      text[i] = characters.charAt(rng.nextInt(characters.length()));
    }
    // enforce minimal complexity by replacing the last several characters
    text[length - 1] = Character.toLowerCase(text[length - 1]);
    // Takes the char code modulo 10. For example, 'R' is 82, and 82 % 10 = 2, which becomes '2'.
    text[length - 2] = Character.forDigit(text[length - 2] % 10, 10);
    text[length - 3] = '@';

    return new String(text);
  }

  /**
   * Returns null both when no MACHINE account exists and when the lookup throws; the exception is
   * only logged.
   */
  @Secured("auth#")
  public UserAccount findUserAccountForMachineId(String machineId) {
    UserAccount account = null;
    try {
      account = userAccountService.findByNameType(machineId,
          UserAccount.Type.MACHINE);
    } catch (Exception e) {
      logger.info("error finding machine account for {}. ", machineId, e);
    }
    return account;
  }

  /**
   * Copies the stored id onto the incoming account when its peer host is already known, so save is
   * given the existing record's id.
   */
  @Secured("auth#")
  public void addMachine(MachineAccount account) {
    MachineAccount dbMachineAccount = machineAccountDao.findByPeer(account.getPeerHostName());
    if (dbMachineAccount != null) {
      account.setId(dbMachineAccount.getId());
    }
    machineAccountDao.save(account);
    syncMachineAccountToCCR();
  }

  /**
   * Joins the entries with a comma after each one, including the last. For example, ["a","b"]
   * gives "a,b,", while null or an empty list gives "".
   */
  private String composeList(List<String> iplist) {
    StringBuilder sb = new StringBuilder();
    if (null != iplist && iplist.size() > 0) {
      for (String s: iplist) {
        sb.append(s);
        sb.append(",");
      }
    }
    return sb.toString();
  }

  protected void syncMachineAccountToCCR() {
    ccrService.sync("machine_account");
  }
}
