package com.selsario.skywalk.zebiupgrade.service;

import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.monitoring.dto.SystemEventLog;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;

import java.util.List;
import java.util.Map;

import org.springframework.security.access.annotation.Secured;

/**
 * Operations a node exposes to its HA peer; HAUpgrade calls these on the peer through the proxy
 * from getMachineService.
 */
public interface IUpgradeService {

    /**
     * Triggers Upgrade on peer node given the skywalk version and file path
     * @param version skywalk version in the form x.y.z
     * @param source  source of upgrade - path or URL
     * @param skipUpgradePrecheckWarnings skip warnings if true otherwise fail the upgrade
     * returns SystemEventLogIF (interface for event logger).
     */
    @Secured("method#upgrade#operate")
    SystemEventLogIF upgradeVersion(String version, String source, SystemEventLogIF eventLogIF, boolean skipUpgradePrecheckWarnings);
    
    /**
     * Triggers Upgrade on peer node given the skywalk version and file path.
     * 
     * @param version skywalk version in the form x.y.z
     * @param source  source of upgrade - path or URL
     * 
     * returns Job ID for the triggered upgrade job
     */
    @Secured("method#upgrade#operate")
    String upgradeVersion(String version, String source);

    /*
     * returns true if Install application status is RUNNING otherwise false;
     */
    @Secured("auth#")
    boolean upgradeStatus();

    /**
     * Returns the current ZeBI version installed on the array
     */
    @Secured("auth#")
    String getZebiVersion();

    /**
     * Returns the list of versions available for upgrade from the zebi update center
     */
    @Secured("method#upgrade#read")
    List<Map<String, String>> getUpgradableVersionInfo();

    /**
     * This method will synchronize upgrade events between local and peer node.
     */
    @Secured("method#upgrade#update")
    void syncUpgradeEvent(SystemEventLogIF systemEventLogIF);
    
    
    /**
     * Overload taking the concrete SystemEventLog; HAUpgrade sends this form, after
     * backward-compatible conversion, to peers running a version below 3.5.0.0.
     */
    @Secured("method#upgrade#update")
    void syncUpgradeEvent(SystemEventLog systemEventLog);

    /**
     * Returns the list of packages uploaded on local
     */
    @Secured("method#upgrade#read")
    List<String> getManualUpldPkgs();
    
    /**
     * This method processes manually uploaded upgrade files.
     */
    @Secured("method#upgrade#update")
    void processManualUpgradeDownloads();
    
    /**
     * Checks and downloads upgrades from update center
     */
    @Secured("method#upgrade#update")
    void checkUpdatesAndDownloadRightAway();
    
    /**
     * Returns true if an update downloader is already running for this zebi. 
     * Otherwise false
     */
    @Secured("method#upgrade#read")
    boolean updateDownloaderAlreadyRunning();
    
    /**
     * Perform pre-upgrade checks to verify availability of zpools and filesystems as per standard 
     * mountpoints between current and target versions of arrayOS.
     * 
     * @param jobId - Jobid of the current upgrade
     * @param upgradePath - local filepath of extracted upgrade
     * @param newVersion - target version of arrayOS
     */
    SystemEventLogIF performUpgradePreChecks(String jobId, String upgradePath, String newVersion);
    
    /**
     * Provides a List of upgrade history.
     * 
     * @return List of Key Value pairs.
     */
    List<Pair<String, String>> getUpgradeHistory();
    
    /**
     * Identifies and cleans up invalid uploads
     */
    @Secured("method#upgrade#update")
    void cleanupInvalidUploads(List<String> pkgs);

    /**
     * HAUpgrade.upgradePeerZebi calls this on the peer without checking HA support or reachability
     * first.
     */
    @Secured("method#upgrade#operate")
    void upgradeZebi();

    /**
     * HAUpgrade returns null in place of this list when HA is unsupported or the peer is
     * unreachable.
     */
    @Secured("method#upgrade#operate")
    List<Map<String, String>> getTdpsUpgradableVersions();

    /**
     * Returns an int in the UpgradeFwState code space; HAUpgrade substitutes
     * UpgradeFwState.ERROR.code (1000) when the peer cannot be asked.
     */
    int getDiskFirmwareUpgradeStatus();

    /**
     * Same code space as getDiskFirmwareUpgradeStatus; HAUpgrade rethrows a ZebiException from
     * this call instead of returning 1000.
     */
    int startDiskFirmwareUpgrade();
}
