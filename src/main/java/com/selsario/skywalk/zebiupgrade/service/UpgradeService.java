package com.selsario.skywalk.zebiupgrade.service;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.FileUtil;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.monitoring.dto.SystemEventLog;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.network.dto.HostConfiguration;
import com.selsario.skywalk.network.dto.SystemHost;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.notificationSystem.guiEventCache.GUIEventCacheService;
import com.selsario.skywalk.ssl.SslConstant;
import com.selsario.skywalk.ssl.dto.CertPrincipal;
import com.selsario.skywalk.ssl.dto.SslInfo;
import com.selsario.skywalk.ssl.service.SslService;
import com.selsario.skywalk.system.service.CommonInfoService;
import com.selsario.skywalk.zebiupgrade.UpgradeStates;
import com.selsario.skywalk.zebiupgrade.dto.PostUpgradeWizardData;

import java.io.File;
import java.rmi.ConnectException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/*
 * This class provides the functionalities of this package to outside packages.
 *
 * Current implemented interfaces : 1) IUpgradeService
 */
@Service("upgradeService")
@RemotingDestination
public class UpgradeService implements IUpgradeService {

  @Logging
  private Logger logger;

  @Autowired
  private UpgradeDownloadManager downloadManager;

  @Autowired
  private GUIEventCacheService guiEventCacheService;

  @Autowired
  private UpgradeManager upgradeManager;

  @Autowired
  private CommonInfoService commonInfoService;

  @Autowired
  private SslService sslService;

  @Autowired
  private NetworkService networkService;

  @Autowired
  private HAService haService;

  @Autowired
  private ServiceManager serviceManager;

  @Value("${zebi.upgrade.manual.upload.path}")
  private String manualUploadPath;

  public static final String FWUPGRADE_DISK = "UPGDISK";


  /**
   * Transfers the manually downloaded upgrade package from the manual upload location to the same location 
   * on the peer controller.
   *
   * @param fileName - upgrade package name
   */
  @Secured("auth#")
  @RemotingInclude
  public void transferUpgradePackageToPeer(String fileName) {
    try {
      FileUtil.validateFileName(fileName);
      // Only these two archive suffixes are accepted, and the check runs before the file system is
      // touched, so a wrong name fails even when no such file exists.
      if (!fileName.endsWith("tar.gz") && !fileName.endsWith("tar.bz2")) {
        throw new ZebiException("Upgrade package is expected to be a tar.gz or tar.bz2 file.");
      }
      // The name is appended to the configured path without a separator, so that path is expected
      // to end with one.
      File f = new File(manualUploadPath + fileName);
      if (!f.exists()) {
        throw new ZebiException("Invalid upgrade file specified.");
      }
      // The same absolute path is used as source and destination, so the peer must use the same
      // manual upload location.
      haService.copyFileToPeer(f.getAbsolutePath(), f.getAbsolutePath());
      logger.info("Copied the manually uploaded upgrade files to both controllers. File size: " + f.length() + " bytes.");
    } catch (Exception e) {
      // The ZebiExceptions thrown above land in this catch too and are told apart only by their
      // message text. Rewording either message moves it into the generic branch, which prefixes
      // the transfer-failure text.
      if (e.getMessage() != null && e.getMessage().contains("Invalid upgrade")) {
        logger.error("Invalid upgrade filename supplied from UI.", e);
        throw new ZebiException(e.getMessage());
      } else if (e.getMessage() != null && (e.getMessage().contains("tar.gz") || e.getMessage().contains("tar.bz2 file"))) {
        logger.error("Invalid upgrade file. Does not have extension tar.gz or tar.bz2.", e);
        throw new ZebiException(e.getMessage());
      } else {
        logger.error("Unable to transfer upgrade package to peer.", e);
        String msg = "Unable to transfer upgrade package to peer. Please try uploading again. " + e.getMessage();
        throw new ZebiException(msg);
      }
    }
  }

  /**
   * Returns list of all possible upgrades in the available state.
   *
   * @return the list of upgradable versions
   */
  @Secured("auth#")
  @RemotingInclude
  public List<Map<String, String>> getUpgradeVersions() {
    return downloadManager.getUpgradableVersionsConsideringHA();
  }


  /**
   * Returns the latest upgrade available.
   *
   * @return the near most upgrade available
   */  
  @Secured("auth#")
  @RemotingInclude
  public Map<String, String> getLatestUpgradeVersion() {
    List<Map<String, String>> upgradableVersionsConsideringHA = 
        downloadManager.getUpgradableVersionsConsideringHA();
    // A null or empty list yields an empty map rather than null, so callers always receive a map.
    if (upgradableVersionsConsideringHA != null && !upgradableVersionsConsideringHA.isEmpty()) {
      return upgradableVersionsConsideringHA.get(0);
    } else {
      return Collections.emptyMap();
    }
  }

  /**
   * Returns the status whether the array can upgrade or not.
   *
   * @return the status of the array -- upgrade
   */
  @Secured("auth#")
  @RemotingInclude
  public Map<String, Boolean> getUpgradableStatus() {
    return downloadManager.getUpgradableStatus();
  }

  /**
   * return if the upgrade server can be connected or not.
   *
   * @return the boolean which indicates if the upgrade server is connected
   */
  @Secured("auth#")
  @RemotingInclude
  public boolean isUpgradeServerConnected() {
    return downloadManager.isServerConnected();
  }

  /**
   * return if the HA is supported or not.
   *
   * @return the boolean which indicates if HA for upgrade is supported
   */
  @Secured("auth#")
  @RemotingInclude
  public boolean haSupportAvailable() {
    return upgradeManager.haSupported();
  }

  /**
   * get last query time for upgradeOnline
   */
  @Secured("auth#")
  @RemotingInclude
  public long getLastQueryTimeForUpgradeOnline() {
    return upgradeManager.getLastQueryTimeForUpgradeOnline();
  }

  /** Get selsario data protection service package upgrades
   *
   * @return list of upgradable package versions
   */
  @Secured("auth#")
  @RemotingInclude
  @Override
  public List<Map<String, String>> getTdpsUpgradableVersions() {
    return downloadManager.getTdpsUpgradableVersions();
  }

  /**
   * Upgrades the data protection service package to the specified version
   *
   */
  @Secured("auth#")
  @RemotingInclude
  public void upgradeTdpsVersion(String version) {
    upgradeManager.upgradeTdpsVersion(version);    
  }

  /**
   * Returns the upgrade event the manager reports as currently running.
   */
  @Secured("auth#")
  @RemotingInclude
  public SystemEventLogIF checkForRunningUpgrade() {
    return upgradeManager.checkForRunningUpgrade();
  }

  /**
   * Gets a list of upgrade packages uploaded (manually) in the upgrades path.
   *
   * @return list of upgrade packages
   */
  @Override
  public List<String> getManualUpldPkgs() {
    return this.downloadManager.getManualUpldPkgs();
  }

  /**
   * Invokes download manager to process the manually uploaded zebi upgrade packages.
   *
   */
  @Override
  public void processManualUpgradeDownloads() {
    this.downloadManager.processManualUpgradeDownloads();
  }

  /*
   * Gets the upgradable version info from the db.
   */
  @Override
  public List<Map<String, String>> getUpgradableVersionInfo() {
    return this.downloadManager.getUpgradableVersionInfoFromDB();
  }

  /*
   * Fire off the update downloader right away
   *
   */
  @Override
  public void checkUpdatesAndDownloadRightAway() {
    downloadManager.checkForUpgrades();
  }

  /**
   * Checks if update downloader is already running
   *
   */
  @Override
  public boolean updateDownloaderAlreadyRunning() {
    return downloadManager.updateDownloaderAlreadyRunning();
  }

  /**
   * Starts the upgrade process
   *
   * @param eventLogIF
   *          existing upgrade event to continue, or null
   * @return the SystemEventLogIF representing the upgrade
   */
  @Override
  public SystemEventLogIF upgradeVersion(String version, String source, SystemEventLogIF eventLogIF, boolean skipUpgradePrecheckWarnings) {
    return upgradeManager.upgradeVersion(version, source, eventLogIF, skipUpgradePrecheckWarnings);
  }

  /**
   * To get the upgradeStatus of cluster system
   *
   * @return the boolean which indicates if the upgradeStatus in progress or not
   */
  @Override
  public boolean upgradeStatus() {
    return upgradeManager.upgradeStatus();
  }

  /**
   * To get the Zebi Version of cluster system/single node
   *
   * @return String
   */
  @Override
  public String getZebiVersion() {
    return upgradeManager.getZebiVersion();
  }

  /**
   * saves upgrade status sub-state
   *
   * @param peerSysEventLog the upgrade sysevent log interface for peer
   */
  @Override
  public void syncUpgradeEvent(SystemEventLogIF peerSysEventLog) {
    upgradeManager.syncUpgradeEvent(peerSysEventLog);
  }

  /**
   * Saves upgrade event log on peer
   *
   * @param systemEventLog the peer upgrade event log
   */
  @Secured("auth#")
  @Override
  public void syncUpgradeEvent(SystemEventLog systemEventLog) {
    upgradeManager.syncUpgradeEvent(systemEventLog);
  }

  /**
   * Returns the peer's upgrade events, keyed as the manager supplies them.
   */
  public Map<String, SystemEventLogIF> getPeerUpgradeEvent() {
    return upgradeManager.getPeerUpgradeEvent();
  }


  /**
   * returns the upgrade history to GUI
   *
   * @return the upgrade history
   */
  @Override
  public List<Pair<String, String>> getUpgradeHistory() {
    return upgradeManager.getUpgradeHistory();
  }

  @Secured("auth#")
  @RemotingInclude
  public List<Pair<String, Pair<String, String>>> getUpgradeHistoryHA() {
    return upgradeManager.getUpgradeHistoryHA(); 
  }

  /*
   * returns the status of automatic upgrade download
   */
  @Secured("auth#")
  @RemotingInclude
  public Boolean isUpgradeDownloadEnabled() {
    return downloadManager.isUpgradeDownloadEnabled();

  }

  /*
   * if upgardeDownloadEnabled is true, automatic upgrade download will be
   * enable else disable
   */
  @Secured("auth#")
  @RemotingInclude
  public void setUpgradeDownloadEnabled(Boolean upgardeDownloadEnabled) {
    downloadManager.setUpgradeDownloadEnabled(upgardeDownloadEnabled);
    
  }

  @RemotingInclude
  @Secured("auth#")
  public PostUpgradeWizardData getPostUpgradeWizardData() {   
    // The hostname and management address come from the stored properties, while the domain name
    // comes from the live system host.
    String arrayHostname = commonInfoService.getProperty("array_mgmt_hostname");
    String arrayMgmtIp = commonInfoService.getProperty("array_mgmt_address");
    SystemHost systemHost = networkService.getSystemHost();
    CertPrincipal cp = sslService.getCertPrincipal();

    SslInfo si = sslService.getSslInfo();
    boolean selsarioCA = false;

    // The certificate counts as Selsario-issued only when its issuer CN equals exactly one of these
    // two values. Any other issuer leaves selsarioCA false.
    if (si.getIssuerCN().equals(SslConstant.SELSARIO_CA.value) || 
        si.getIssuerCN().equals(SslConstant.SELSARIO_INTERMEDIATE_CA.value)) {
      selsarioCA = true;
    }

    PostUpgradeWizardData data = new PostUpgradeWizardData();
    data.setArrayHostname(arrayHostname);
    data.setArrayMgmtIp(arrayMgmtIp);
    data.setDomainName(systemHost.getDomainName());
    data.setCertPrincipal(cp);
    data.setSelsarioCA(selsarioCA);

    return data;
  }

  @RemotingInclude
  @Secured("auth#")
  public void savePostUpgradeWizardData(PostUpgradeWizardData data) throws ConnectException {
    HostConfiguration hosts = networkService.getHostConfiguration();
    // The netmask is not part of the wizard data, so the one already configured is kept when the
    // management address is saved.
    String netmask = hosts.getSystemHost().getNetmask();

    networkService.saveArrayManagementInfo(data.getArrayHostname(), data.getArrayMgmtIp(), netmask);
    // A Selsario-issued certificate is regenerated directly into a temporary keystore. Any other
    // issuer gets a certificate request instead, to be signed externally.
    if (data.isSelsarioCA()) {
      sslService.generateTempKeystore(data.getCertPrincipal());
    } else {
      sslService.generateCertificateRequest(data.getCertPrincipal());
    }
  }

  @Override
  public SystemEventLogIF performUpgradePreChecks(
      String jobId,
      String upgradePath, 
      String newVersion) {
    return upgradeManager.upgradePreChecks(jobId, upgradePath, newVersion);
  }

  @RemotingInclude
  @Secured("auth#")
  public SystemEventLogIF executeUpgradePreChecks(
      String jobId,
      String upgradePath, 
      String newVersion) {
    return upgradeManager.executeUpgradePreChecks(jobId, upgradePath, newVersion);
  }

  /**
   * clean up the upgrade downloads based on the given list.
   * @param invalidPkgs list of packages for which upgrades are not available for this Zebi version.
   */
  @Override
  public void cleanupInvalidUploads(List<String> invalidPkgs) {
    downloadManager.cleanupInvalidUploads(invalidPkgs);
  }

  @Override
  public void upgradeZebi() {
    List<Map<String,String>> list = getUpgradeVersions();
    if (list.size() == 0) {
      throw new ZebiException("Upgrade version is not available.");
    }
    // The first entry is taken as the version to install, matching the choice in
    // getLatestUpgradeVersion.
    Map<String, String> map = list.get(0);
    String version = map.get("ZEBI_VERSION");
    String source = map.get("DOWNLOAD_URL");
    // Both the version and its download URL are required. Either one being empty aborts before any
    // upgrade is started.
    if (StringUtil.isEmpty(version) || StringUtil.isEmpty(source)) {
      throw new ZebiException("Upgrade version ("+ version +") is not valid.");
    }
    // Null means no earlier event exists, and false means precheck warnings stop this first
    // attempt.
    SystemEventLogIF upgradeEvent = upgradeVersion(version, source, null, false);
    // prechecks finished with warnings only: run the upgrade again, skipping them
    if (upgradeEvent.getSubState().equals(UpgradeStates.UPGPRECHECK_DONE_WITH_WARNINGS.name())) {
      upgradeVersion(version, source, upgradeEvent, true);
    }
  }

  /**
   * Starts an upgrade under a newly generated job id and returns that id.
   */
  @Override
  public String upgradeVersion(String version, String source) {
    // A fresh random id is generated for every call, so each upgrade started here is tracked under
    // its own job, and the id is returned for later status lookups.
    String jobId = UUID.randomUUID().toString();
    upgradeManager.upgradeVersion(version, source, jobId);
    return jobId;
  }

  @RemotingInclude
  @Secured("auth#")
  public String getFirmwareUpgradeStatus(final String fwupType) {
      // The fwupType value is passed through unchanged, and the HA variant of the manager call is
      // used.
      return this.upgradeManager.getFirmwareUpgradeStatusHA(fwupType);
  }

  @RemotingInclude
  @Secured("auth#")
  public String validateFirmwareUpgrade(final String fwupType){
      return this.upgradeManager.validateFirmwareUpgradeHA(fwupType);
  }

  @RemotingInclude
  @Secured("auth#")
  public String startFirmwareUpgrade(final String fwupType) {
      return this.upgradeManager.startFirmwareUpgradeHA(fwupType);
  }

  @Override
  @Secured("auth#")
  public int startDiskFirmwareUpgrade(){
    // The int status code comes straight from the manager.
    return this.upgradeManager.startDiskFirmwareUpgrade();
  }

  @Override
  @Secured("auth#")
  public int getDiskFirmwareUpgradeStatus(){
    return this.upgradeManager.getDiskFirmwareUpgradeStatus();
  }
}
