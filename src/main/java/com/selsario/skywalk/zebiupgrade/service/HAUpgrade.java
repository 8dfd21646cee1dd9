package com.selsario.skywalk.zebiupgrade.service;

import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseJmxService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.ha.service.JmxHelper;
import com.selsario.skywalk.monitoring.dto.SystemEventLog;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.upgrade.UpgradeDownloadEventData;
import com.selsario.skywalk.notificationSystem.events.upgrade.UpgradeEventData;
import com.selsario.skywalk.notificationSystem.events.upgrade.UpgradeEventIF;
import com.selsario.skywalk.notificationSystem.events.upgrade.UpgradeEventTypeIF;
import com.selsario.skywalk.notificationSystem.guiEventCache.GUIEventCacheService;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.service.IPoolService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.system.service.CommonInfoService;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.skywalk.upgrade.DBUpgradeHelper_3_5_0_0;
import com.selsario.skywalk.upgrade.Version;
import com.selsario.skywalk.zebiupgrade.UpgradeFwState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.jmx.access.InvocationFailureException;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * HA Upgrade service
 * UI interacts with this service to perform upgrades in an HA system
 */

@Service("haUpgrade")
@RemotingDestination
public class HAUpgrade extends BaseJmxService {

    @Autowired
    ClusterService clusterService;

    @Autowired
    HAService haService;

    @Autowired
    SystemInfoService systemInfoService;

    @Autowired
    UpgradeService upgradeService;

    @Autowired
    GUIEventCacheService guiEventCacheService;

    @Autowired
    private EventCreatorIF eventCreatorIF;

    @Autowired
    private UpgradeManager upgradeManager;
    
    @Autowired
    private PoolService poolService;
    
    @Autowired
	private ServiceManager serviceManager;
    
    @Autowired
    private CommonInfoService commonInfoService;

    @Autowired
    JmxHelper jmxHelper;

    private static final String COLLECTOR = "ha-upgrade";

    public static final String FULL_UPGRADE_ENABLED = "full_upgrade_enabled";
    
    /**
     *
     * @return IUpgradeService reference to the peer node's upgrade service
     */
    public IUpgradeService getPeerUpgradeService() {
        // Any exception from obtaining the peer proxy is rethrown as ZebiException carrying only
        // its message, so callers never see the original exception type.
        IUpgradeService upgradeService = null;
        try {
            upgradeService = getMachineService(IUpgradeService.class, false);
        } catch (Exception e) {
            throw new ZebiException(e.getMessage());
        }
        return upgradeService;
    }

    /**
     * perform local node or peer node upgrade based on master or slave respectively
     * @param version  version for upgrade
     * @param source source of upgrade file
     * @param local  local/peer
     * @param eventLogIF upgrade event details
     * @return SystemEventLogIF returns upgrade event details
     */

    public SystemEventLogIF upgradeVersion(String version, String source, boolean local, SystemEventLogIF eventLogIF, boolean skipUpgradePrecheckWarnings) {
        SystemEventLogIF logIF = null;
        // Without HA support the local node is always upgraded, whatever the local flag says.
        if (!local && haSupported()) {
            try {
                logIF = getPeerUpgradeService().upgradeVersion(version, source, eventLogIF, skipUpgradePrecheckWarnings);
            } catch (InvocationFailureException ife) {
                /*
                 * Fall back to the older upgradeVersion API when the peer
                 * cannot invoke the one above.
                 */
                String jobId = getPeerUpgradeService().upgradeVersion(version, source);
                // The older API takes neither eventLogIF nor skipUpgradePrecheckWarnings, so the
                // event log is looked up locally by the returned job id.
                logIF = upgradeManager.getUpgradeEventLog(jobId);
            }
        } else {
            logIF = upgradeService.upgradeVersion(version, source, eventLogIF, skipUpgradePrecheckWarnings);
        }
        return logIF;
    }

    /**
     * API called from UI for performing upgradation of zebi
     * based on the master or slave respectively
     * @param version  upgrade version
     * @param source source of upgrade file, URL or file path
     * @param fullUpgrade if this flag is true performs full upgrade , otherwise partial upgradation occurs
     * @param eventLogIF upgrade event log object
     * @return SystemEventLogIF returns upgrade event details
     */
    @Secured("method#upgrade#operate")
    @RemotingInclude
    public SystemEventLogIF upgradeZebi(String version, String source, boolean fullUpgrade, SystemEventLogIF eventLogIF, boolean skipUpgradePrecheckWarnings) {

        // store the fullUpgrade flag in db and make it available to all the controllers.
        commonInfoService.setProperty(FULL_UPGRADE_ENABLED, String.valueOf(fullUpgrade), true);

        // The flag is stored before the target node is chosen, so it stays set even when
        // isLocalNodeToUpgrade rejects the version.
        boolean upgradeFlag = isLocalNodeToUpgrade(version);
        return upgradeVersion(version, source, upgradeFlag, eventLogIF, skipUpgradePrecheckWarnings);
    }
    
    /**
     * From the current and peer node versions, identify whether upgrade has to be run on current 
     * or peer node. If the nodes run different versions, the requested version must match the
     * newer node and the older node is upgraded.
     * 
     * @param version
     * @return true if current node needs upgrade otherwise false
     */
    @Secured("method#upgrade#operate")
    @RemotingInclude
    public boolean isLocalNodeToUpgrade(String version){
        
        // Throws ZebiException when the node versions differ and the requested version is not the
        // newer node's, or when the peer pool list cannot be read.
        if (haSupported()) {
            String localVersion = getZebiVersion();
            String peerVersion = getPeerZebiVersion();
            int value =  compare(localVersion, peerVersion);
            if (value == 0) {
                // if local and peer node version are same then upgrade the local node only
                // when it has fewer pools than the peer node, otherwise upgrade the peer node
                List<Pool> localPoolList = poolService.getLightPoolList(false);
                List<Pool> peerPoolList = new ArrayList<Pool> ();
				try {
					// A failure here aborts the decision rather than treating the peer as having
					// no pools.
					peerPoolList = serviceManager.getPeerService(IPoolService.class).getLightPoolList(false);
				} catch(Exception e) {
					throw new ZebiException("Unable to connect to peer node : "+clusterService.getPeerHostName());
				}
                // Ties go to the peer: with 2 pools on each node the peer is upgraded, with 1
                // local and 3 on the peer the local node is.
                if (localPoolList.size() >= peerPoolList.size()) {
                    return false;
                } else {
                    return true;
                }
            } else if (value < 0) {
                // peer node version is greater than current node, so the current node is upgraded
                if (peerVersion.equals(version)) {
                    return true;
                }
                else {
                    throw new ZebiException("Upgrade version is not valid.");
                }
            } else {
                // current node version is greater than peer node, so the peer node is upgraded
                if (localVersion.equals(version)) {
                    return false;
                }
                else {
                    throw new ZebiException("Upgrade version is not valid.");
                }
            }
        }
        else {
            return true;
        }
    }

    /***
     * it compare two versions and return an integer whether it will return -1, 0, 1 or another number other than these numbers
     * @param s1
     * @param s2
     * @return
     */
    private int compare(String s1, String s2) {
        // Callers rely only on the sign of the result, not on it being exactly -1 or 1.
        Version version1 = new Version(s1);
        Version version2 = new Version(s2);
        return version1.compareTo(version2);
    }

    /**
     * peer node upgradation
     */
    public void upgradePeerZebi() {
        // No HA or reachability check is done before calling the peer.
        getPeerUpgradeService().upgradeZebi();
    }

    /**
     * get the full upgrade enabled property
     */
    @Secured("auth#")
    @RemotingInclude
    public boolean isFullUpgradeEnabled() {
        // A missing property or any value other than "true" (case ignored) reads as false.
        String fullUpgradeEnabledString = commonInfoService.getProperty(FULL_UPGRADE_ENABLED);
        return Boolean.valueOf(fullUpgradeEnabledString);
    }

    /**
     * list of upgrade events
     *
     * @return List<Map<String, SystemEventLogIF>> List holding the peer upgrade events
     */
    @Secured("auth#")
    @RemotingInclude
    public List<Map<String, SystemEventLogIF>> getAllUpgradeEvents() {
        List<Map<String, SystemEventLogIF>> uEvents = new LinkedList<Map<String, SystemEventLogIF>>();
        // The list always holds exactly one map, the peer upgrade event kept by the local upgrade
        // service.
        uEvents.add(upgradeService.getPeerUpgradeEvent());
        return uEvents;
    }

    /**
     * upgrade local and peer node status
     *
     * @return UpgradeStatus
     */
    @Secured("auth#")
    @RemotingInclude
    public UpgradeStatus getUpgradeStatus() {

        boolean upgradeRunning = upgradeService.upgradeStatus();
        
        UpgradeStatus upgradeStatus = new UpgradeStatus();
        upgradeStatus.setUpgradeRunning(upgradeRunning);
        upgradeStatus.setLocalHostName(clusterService.getLocalHostName());
        upgradeStatus.setPeerHostName(clusterService.getPeerHostName());
        upgradeStatus.setLocalControllerName(clusterService.getLocalControllerName());
        upgradeStatus.setPeerControllerName(clusterService.getPeerControllerName());
        return upgradeStatus;
    }

    /**
     * list of versions available for upgrade in peer node
     *
     * @return List<Map<String, String>> peer node upgardable versions
     */
    @Secured("auth#")
    @RemotingInclude
    public List<Map<String, String>> getPeerUpgradableVersionInfo() {
        // Returns null, not an empty list, when HA is unsupported or the peer is unreachable.
        if (haSupported() && isPeerNodeReachable()) {
            return getPeerUpgradeService().getUpgradableVersionInfo();
        }
        return null;
    }
    
    /**
     * list of Tdps versions available for upgrade
     */
    @Secured("auth#")
    @RemotingInclude
    public List<Map<String, String>> getPeerUpgradableTdpsVersionInfo() {
        // Same null result as getPeerUpgradableVersionInfo when the peer cannot be asked.
        if (haSupported() && isPeerNodeReachable()) {
            return getPeerUpgradeService().getTdpsUpgradableVersions();
        }
        return null;
    }
    

    /**
     * Get version from peer node
     *
     * @return The peer zebi version
     */
    @Secured("auth#")
    @RemotingInclude
    public String getPeerZebiVersion() {
        // Stays null without HA; isLocalNodeToUpgrade only calls this when HA is supported.
        String peerZebiVersion = null;
        if (haSupported()) {
            peerZebiVersion = getPeerUpgradeService().getZebiVersion();
        }
        return peerZebiVersion;
    }

    /**
     * local version
     *
     * @return String
     */
    public String getZebiVersion() {
        return upgradeService.getZebiVersion();
    }

    /**
     * check whether peer node is reachable or not
     *
     * @return Boolean if peer node is reachable then return true otherwise false
     */
    public boolean isPeerNodeReachable() {
        // When the HA service reports no peer name, the peer's JMX host address is checked
        // instead.
        String peer = haService.getPeerNodeName(HAService.LOCAL_NODE);
        if (StringUtil.isEmpty(peer)) {
            peer = jmxHelper.getHAJmxHostAddress(HAService.PEER_NODE);
        }
        return clusterService.isNodeReachable(peer);
    }

    /**
     * peer node uptime
     * @return peer node uptime
     */
    public String getPeerUpTime() {
        return haService.getPeerUptime(HAService.PEER_NODE);
    }

    /**
     * This method will synchronize upgrade events between local and peer node.
     */
    @Secured("auth#")
    public void syncUpgradeEvent(SystemEventLogIF systemEventLogIF) {
        // Only ZebiException is caught and logged, so a failed sync does not fail the caller;
        // other runtime exceptions still propagate.
        try {
            if (haSupported() && isPeerNodeReachable()) {
                Version peerVersion = new Version(getPeerUpgradeService().getZebiVersion());
                String VERSION = "3.5.0.0";
                Version localVersion = new Version(VERSION);
                if (peerVersion.compareTo(localVersion) < 0) {
                    Map<String, String> parseTargetEntity =
                            upgradeManager.parseTargetEntity(systemEventLogIF.getTargetEntity());
                    // A missing key yields null here, which is passed on to parseVersion and the
                    // converter.
                    String versionInfo = parseTargetEntity.get("VERSION_INFO");
                    String upgradeFilePath = parseTargetEntity.get("UPGRADE_FILE_PATH");
                    Pair<String, String> oldToNewVersion = upgradeManager.parseVersion(versionInfo);
                    /* Peer nodes older than 3.5.0.0 receive the event converted into
                     * a backward compatible SystemEventLog before syncing.
                     */
                    SystemEventLog systemEventLog = 
                          DBUpgradeHelper_3_5_0_0.convertSystemEventLogIFForBackwardCompatibility(systemEventLogIF, 
                                                          systemInfoService.getLocalHostName(),
                                                          upgradeFilePath,
                                                          oldToNewVersion);
                    getPeerUpgradeService().syncUpgradeEvent(systemEventLog);
                } else {
                    getPeerUpgradeService().syncUpgradeEvent(systemEventLogIF);
                }
            }
        } catch (ZebiException e) {
            logger.error("Unable sync the upgrade events on peer node due to {} ",e);
        }
    }

   /**
    * Performs pre-upgrade checks on peer node.
    * 
    * @param jobId jobId of Upgrade pre-check job.
    * @param upgradePath
    * @param newVersion Zebi software version
    */
    @Secured("method#ha#update")
    public SystemEventLogIF performUpgradePreChecks(String jobId, String upgradePath, String newVersion) {
        // Returns null when HA is unsupported, the peer is unreachable or the peer call fails with
        // ZebiException; the failure is only logged.
        try {
            if (haSupported() && isPeerNodeReachable()) {
                return getPeerUpgradeService().performUpgradePreChecks(jobId, upgradePath, newVersion);
            }

        } catch (ZebiException e) {
            logger.error("Unable to perform upgrade pre-checks on peer node due to {} ", e);
        }
        return null;
    }
    

    /**
     * Returns upgrade history of peer node.
     * 
     * @return List containing peer node upgrade history.
     */
    @Secured("method#ha#update")
    public List<Pair<String, String>> getUpgradeHistory() {
        // Same null-on-failure behaviour as performUpgradePreChecks.
        try {
            if (haSupported() && isPeerNodeReachable()) {
                return getPeerUpgradeService().getUpgradeHistory();
            }
                
        } catch (ZebiException e) {
            logger.error("Unable to get upgrade history from peer node due to {} ", e);
        }
        return null;
    }

    @Secured("auth#")
    @RemotingInclude
    public void startBackgroundUpdateDownloader() {
        boolean haSupported = haSupported();
        if (haSupported) {
            IUpgradeService peerUpgradeService = getPeerUpgradeService();
            if (!isPeerNodeReachable()) {
                String peerHostName = clusterService.getPeerHostName();
                throw new ZebiException("Host '" + peerHostName + "' not reachable. " +
                    "Unable to proceed to start download of updates");
            }

            // Both controllers are checked before either download starts, so neither starts when
            // one was already downloading at check time.
            boolean downloadHappeningOnLocal = upgradeService.updateDownloaderAlreadyRunning();
            boolean downloadHappeningOnPeer = peerUpgradeService.updateDownloaderAlreadyRunning();

            if (downloadHappeningOnLocal || downloadHappeningOnPeer) {
                throw new ZebiException("The download is active on one of the controllers. Try after some time.");
            }

            // The local download is triggered first; if the peer call then throws, the local one
            // has already been started.
            upgradeService.checkUpdatesAndDownloadRightAway();
            peerUpgradeService.checkUpdatesAndDownloadRightAway();
        } else {
            upgradeService.checkUpdatesAndDownloadRightAway();
        }
    }
    
    
    /**
    *
    * Method processes manually uploaded upgrade files.
    *
    */
   @Secured("method#upgrade#update")
   @RemotingInclude
   public void processManualUpgradeDownloads() {
       // Manual uploads are processed on both controllers only when the peer is reachable,
       // otherwise on the local one alone.
       IUpgradeService peerUpgradeService = null;
       List<String> localPkgs = null;
       List<String> peerPkgs = null;
       try {
           // get list of upgrade uploads local to current controller
           localPkgs = upgradeService.getManualUpldPkgs();
           if (haSupported() && isPeerNodeReachable()) {
               peerUpgradeService = getPeerUpgradeService();
               peerPkgs = peerUpgradeService.getManualUpldPkgs();
           }
           // peerPkgs stays null without HA or when the peer is unreachable, which selects the
           // local-only branch.
           if (peerPkgs != null) {
               // This removes entries from localPkgs and peerPkgs in place.
               cleanupInvalidUploads(localPkgs, peerPkgs);
               /*
                * Invoking peer controller processing first. This ordering affects code flow.
                * This enables local controller to clean-up its pool artifacts in case update 
                * check on peer controller fails.
                */
               peerUpgradeService.processManualUpgradeDownloads();
               upgradeService.processManualUpgradeDownloads();
           } else {
                  upgradeService.processManualUpgradeDownloads(); 
           }
       } catch (ZebiException ze) {
           // Only ZebiException raises the failure event; it is rethrown after the event is sent
           // and logged, so callers still see the failure. Other exceptions propagate with no
           // event.
           String details = ze.getMessage();
           String uuid = UUID.randomUUID().toString();
           // map for replacing place holders 
           Map<String, String> eventDescriptionParameters = new HashMap<String, String>(); 
           eventDescriptionParameters.put("<node_name>", systemInfoService.getLocalHostName());
           eventDescriptionParameters.put("<array_os_name>", systemInfoService.getArrayOSName());
           // setting event details, no need for detail as it publishes same message
           EventGeneralData eventGeneralData = new EventGeneralData(uuid, "intelli-flash", COLLECTOR, 
                   eventDescriptionParameters);
           ZebiErrorCode zebiErrorCode = ze.getZebiErrorCode();
           // The event carries an error message only when the exception has both an error code and
           // error details.
           if (zebiErrorCode != null && zebiErrorCode.getErrorDetails() != null) {
               eventGeneralData.setErrorMessage(zebiErrorCode.getErrorDetails().getErrorMessage());
           }
           UpgradeEventData upgradeEventData = new UpgradeEventData(new UpgradeDownloadEventData(null, null,
                                                           details));
           UpgradeEventTypeIF upgradeEventTypeIF = 
                 UpgradeEventTypeIF.MANUALLY_UPLOADED_UPGRADE_FILES_PROCESSING_FAILED;
           eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF, eventGeneralData,
                   upgradeEventData);
           logger.error(details);
           throw ze;
       }
   }

   /********
    * compares upgrade manuals uploads between peers. Identifies and cleansup invalid ones
    * before update check run.
    * @param localPkgs
    * @param peerPkgs
    */
   private void cleanupInvalidUploads(List<String> localPkgs, List<String> peerPkgs) {
       // Packages present on both nodes are kept; each node cleans only its own extras. Example:
       // local [a, b], peer [b, c] gives valid [b], local cleans [a], peer cleans [c]. Both
       // argument lists are modified.
       List<String> validPkgs = new ArrayList<String>(localPkgs);
       // get filenames which are found on peer controller
       validPkgs.retainAll(peerPkgs);
       // process files which exist in one controller than other
       // clean local pool artifacts, only if files are avlb in local
       localPkgs.removeAll(validPkgs);
       upgradeService.cleanupInvalidUploads(localPkgs);
       // clean peer pool artifacts, only if files are avlb in peer
       peerPkgs.removeAll(validPkgs);
       getPeerUpgradeService().cleanupInvalidUploads(peerPkgs);
   }

    @Secured("method#ha#update")
    public int startDiskFirmwareUpgradeOnPeer() {
        // Stays UpgradeFwState.ERROR.code (1000) when HA is unsupported or the peer is
        // unreachable; otherwise the peer's own code is returned directly.
        int returnCode = UpgradeFwState.ERROR.code;

        try {
            if (haSupported() && isPeerNodeReachable()) {
                logger.info("Starting NVMe/SAS firmware upgrade on peer");
                return getPeerUpgradeService().startDiskFirmwareUpgrade();
            }
        } catch (ZebiException e) {
            // Unlike getDiskFirmwareUpgradeStatusOnPeer, the exception is rethrown after logging.
            logger.error("Unable to start firmware upgrade on peer due to error. " + e.getMessage(), e);
            throw e;
        }
        // Reached only on the fallback path, so this always logs 1000.
        logger.info("Start disk firmware update on peer, returned:{}", returnCode);
        return returnCode;
    }

    @Secured("method#ha#update")
    public int getDiskFirmwareUpgradeStatusOnPeer() {
        // Returns 1000 when HA is unsupported, the peer is unreachable or the peer call fails;
        // failures are logged, not thrown.
        int returnCode = UpgradeFwState.ERROR.code;

        try {
            if (haSupported() && isPeerNodeReachable()) {
                logger.trace("Getting NVMe/SAS disk firmware status on peer");
                return getPeerUpgradeService().getDiskFirmwareUpgradeStatus();
            }
        } catch (ZebiException e) {
            logger.error("Unable to get firmware upgrade status on peer due to error. " + e.getMessage());
        }
        logger.info("Getting disk firmware status on peer, returned:{}", returnCode);
        return returnCode;
    }
}
