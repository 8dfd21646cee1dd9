/*
 * Runs operating-system upgrades for one controller or an HA pair, and also handles package swaps
 * and disk firmware upgrades. Each step is stored as an upgrade event keyed by a job id, and that
 * stored record is the shared state that pre-checks, the state machine and callers keep
 * re-reading: its sub-state and its pipe-joined state history in extra info. A request first runs
 * local and peer pre-checks in parallel. It then queues an UpgradeWorker on a single-thread
 * executor, whose UpgradeStateMachine steps from UPGRADE_STARTED through resource switching, the
 * launcher script, restart or reboot and END to COMPLETED. Since the script can restart the
 * server, init rebuilds a worker from an unfinished record at startup and resumes it. The firmware
 * methods run a status or start script on each node and merge the two return codes into one status
 * string.
 */
package com.selsario.skywalk.zebiupgrade.service;

import com.google.common.io.Files;
import com.selsario.skywalk.analytic.service.DashboardService;
import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.db.ActionOnDuplicateRecord;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.FileUtil;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.delete.service.DeleteService;
import com.selsario.skywalk.extServers.vmware.VMWarePluginRegService;
import com.selsario.skywalk.ha.dto.ClusterMode;
import com.selsario.skywalk.ha.dto.HAStatus;
import com.selsario.skywalk.ha.dto.ResourceGroup;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.healthcheck.service.HealthCheckService;
import com.selsario.skywalk.jmx.service.PeerZebiJmxServerManager;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.monitoring.dao.JdbcSystemEventLogDaoIF;
import com.selsario.skywalk.monitoring.dao.SystemEventLogDaoIF;
import com.selsario.skywalk.monitoring.dto.SystemEventLog;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.upgrade.UpgradeEventCategoryIF;
import com.selsario.skywalk.notificationSystem.events.upgrade.UpgradeEventData;
import com.selsario.skywalk.notificationSystem.events.upgrade.UpgradeEventIF;
import com.selsario.skywalk.notificationSystem.events.upgrade.UpgradeEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.upgrade.UpgradeProcessEventData;
import com.selsario.skywalk.notificationSystem.guiEventCache.GUIEventCacheService;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.system.dao.SystemPropertyDao;
import com.selsario.skywalk.system.service.CommonInfoService;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.skywalk.tdps.service.TDPSService;
import com.selsario.skywalk.upgrade.DBUpgradeHelper_3_5_0_0;
import com.selsario.skywalk.upgrade.Version;
import com.selsario.skywalk.zebiupgrade.UpgradeErrorCode;
import com.selsario.skywalk.zebiupgrade.UpgradeFwState;
import com.selsario.skywalk.zebiupgrade.UpgradeStates;
import com.selsario.skywalk.zebiupgrade.UpgradeStatesHelper;
import com.selsario.skywalk.zebiupgrade.ZebiVersion;
import com.selsario.skywalk.zebiupgrade.dao.UpgradeDownloadTrackingDao;
import com.selsario.skywalk.zebiupgrade.dto.UpgradeDownloadTracking;

import java.io.File;
import java.io.IOException;
import java.rmi.ConnectException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PreDestroy;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.ZPoolStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

/**
 * Spring bean named upgradeManager; DependsOn makes the bean named notificationServiceIF
 * initialize before this one. The collaborators below are injected by field. haUpgrade carries
 * every call that reaches the other controller, and commandExecutor runs the platform scripts
 * whose exit codes drive most decisions here.
 */
@Service("upgradeManager")
@DependsOn("notificationServiceIF")
public class UpgradeManager extends BaseService {
    @Autowired
    private SystemPropertyDao sysPropertyDao;
    @Autowired
    protected PeerZebiJmxServerManager manager;
    @Autowired
    private HAService haService;
    @Autowired
    private JdbcSystemEventLogDaoIF sysDaoIF;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private AuthenticationService authenticationService;
    @Autowired
    private DeleteService deleteService;
    @Autowired
    private PoolResourceService poolResourceService;
    @Autowired 
    private PoolService poolService;    
    @Autowired
    private SystemInfoService systemInfoService;
    @Autowired
    private HAUpgrade haUpgrade;
    @Autowired
    private CommandExecutor commandExecutor;
    @Autowired
    private UpgradeDownloadTrackingDao udtDao;
    @Autowired
    private UpgradeDownloadManager downloadManager;
    @Autowired
    private TDPSService tdpsService;
    @Autowired
    private DashboardService dashboardService;
    @Autowired
    private EventCreatorIF eventCreatorIF;
    @Autowired
    private SystemEventLogDaoIF sysDao;
    @Autowired
    private GUIEventCacheService guiEventCacheService;
    @Autowired
    private DiskService diskService;
    @Autowired
    private CommonInfoService commonInfoService;
    @Autowired
    private VMWarePluginRegService pluginRegService;
    @Autowired
    private HealthCheckService   healthCheckService;
    
    /**
     * Minutes to wait for each node's pre-check future in executeUpgradePreChecks, 10 when the
     * property is absent. The local and peer waits happen one after the other, so the worst case
     * is close to twice this value.
     */
    @Value("${upgrade.pre.check.wait.time:10}")
    private int preCheckWaitTime;

    /**
     * The whole properties file last read by fetchUpgradeConfig, kept even though only the
     * version-prefixed keys are copied into upgradeConfig.
     */
    private Properties properties;

    /**
     * Version-prefixed settings from upgrade.conf, such as the UPGRADE_IN_HA, DISABLE_TOMCAT and
     * UPGRADE_KERNEL keys, read by the state machine. A successful load adds or overwrites entries
     * without clearing old ones; only a failed load empties the map. An empty map makes
     * populateStates return no states.
     */
    private final Map<String, String> upgradeConfig = new HashMap<>();

    public static final String CONFIG_FILE = "upgrade.conf";

    public static final String UPGRADE_LAUNCHER_SCRIPT = "upgradelauncher.sh";

    /**
     * Planned state sequence from populateStates, replaced wholesale through setStates each time a
     * worker is built.
     */
    private final List<UpgradeStates> states = new LinkedList<UpgradeStates>();

    /**
     * Poll interval in milliseconds used by waitForEndState and startNotify.
     */
    private static final int DELAY = 2000;

    private static final int IRRESPONSIVE_TOLERANCE_MINS = 90;
    
    /**
     * 90 * 60 * 1000 = 5,400,000 ms. isTimeout treats a record whose event time is older than this
     * as unresponsive.
     */
    private static final int IRRESPONSIVE_TOLERANCE_MS = IRRESPONSIVE_TOLERANCE_MINS * 60 * 1000;

    /**
     * Created in init with one thread, so queued workers run one at a time in submission order,
     * and a second request waits until the running worker's run method returns.
     */
    private ExecutorService executor;

    /**
     * String.split takes a regular expression, and an unescaped pipe there is an empty alternation
     * that splits between every character, so the escaped form is needed to split on the literal
     * pipe. SEPARATOR is the plain form used when joining.
     */
    private static final String SEPARATOR_REGEX = "\\|";
    private static final String SEPARATOR = "|";
    /**
     * Keys of the map returned by parseTargetEntity.
     */
    public static final String HOST_NAME = "HOST_NAME";
    public static final String VERSION_INFO = "VERSION_INFO";
    public static final String UPGRADE_FILE_PATH = "UPGRADE_FILE_PATH";
    
    /**
     * Runs after the bean is initialized. The no-argument UpgradeWorker reloads any unfinished
     * upgrade record, so an upgrade interrupted by a server restart resumes here. If that record
     * belongs to the peer node, nothing is queued, and that node resumes it itself. With no
     * running upgrade the worker is still queued, and its run returns at once on
     * UPGRADE_NOT_STARTED.
     */
    @PostInitialize
    public void init() {
        executor = Executors.newSingleThreadExecutor(new SelsarioThreadFactory("UM"));
        UpgradeWorker uw = new UpgradeWorker();
        SystemEventLogIF sel = uw.stateMachine.selUpgradeSM;
        if (sel != null && !isLocalNode(sel)) {
            logger.info("Upgrade process is not resumed as the currently running upgrade is for the peer node.");
            return;
        }
        executor.execute(uw);
    }

    /**
     * A record counts as local when its own controller-number check passes. Otherwise the host
     * name in its target entity is compared with the local host name, which covers records whose
     * controller number does not match. The host comparison relies on parseTargetEntity finding at
     * least three pipe-separated parts.
     */
    private boolean isLocalNode(SystemEventLogIF systemEventLog) {
        if (systemEventLog.isLocalNode(getControllerNo())) return true;

        String parsedHostName = parseTargetEntity(systemEventLog.getTargetEntity()).get(HOST_NAME);
        String localHostName = systemInfoService.getLocalHostName();

        return parsedHostName.equals(localHostName);
    }

    /**
     * shutdownNow interrupts the running worker and drops queued ones. The worker's sleep loops
     * catch the interruption and go on polling, so it stops only when its own loop conditions end
     * it.
     */
    @PreDestroy
    public void stop() {
        executor.shutdownNow();
    }

    public boolean haSupportAvailable() {
        return haSupported();
    }
    
    /**
     * Returns the millisecond value stored under LAST_SUCCESSFUL_UPGRADE_AVAIL_CHECK. A missing or
     * non-numeric property gives 0, so callers see the same value for never-checked and
     * unreadable.
     */
    public long getLastQueryTimeForUpgradeOnline() {
        String timeInMillisStr = sysPropertyDao.getSystemProperty("LAST_SUCCESSFUL_UPGRADE_AVAIL_CHECK");
        long timeInMillis = 0;
        if (timeInMillisStr != null) {
            try {
                timeInMillis = Long.parseLong(timeInMillisStr);
            } catch (Exception e) {
            }
        }
        return timeInMillis;
    }

    /**
     * Starts an upgrade and returns the job's current event record. A caller that already holds a
     * record, for example from an earlier pre-check with warnings, passes it so that the same job
     * id continues. With skipUpgradePrecheckWarnings the worker is queued without new pre-checks;
     * UpgradeWorker.run still refuses a job whose history shows pre-checks started but never done.
     * Otherwise the worker is queued only when the combined pre-check sub-state is exactly
     * UPGPRECHECK_DONE.
     */
    public SystemEventLogIF upgradeVersion(String version, String source,
                                           SystemEventLogIF eventLogIF, boolean skipUpgradePrecheckWarnings) {
        logger.info("Fired a request for ZEBI" + version + " Version upgrade.");
        
        // A fresh UUID becomes the job id when no record is supplied, and every later event for
        // this upgrade is written and looked up under that id.
        String jobId = (eventLogIF == null) ? UUID.randomUUID().toString() : eventLogIF.getJobId();
        
        if (skipUpgradePrecheckWarnings) {
            executor.execute(new UpgradeWorker(version, source, jobId));
        } else {
             eventLogIF = executeUpgradePreChecks(jobId, source, version);
             // Exact equality, so UPGPRECHECK_DONE_WITH_WARNINGS or a failure does not start the
             // upgrade; the caller gets the record back to show, and can later resubmit it with
             // the skip flag.
             if (eventLogIF.getSubState().equals(UpgradeStates.UPGPRECHECK_DONE.name())) {
                executor.execute(new UpgradeWorker(version, source, jobId));
            }
        }
        return getUpgradeEventLog(jobId);
    }

    /**
     * Variant that needs a caller-supplied job id and fails loudly: when the pre-check outcome is
     * anything but UPGPRECHECK_DONE, the record's description becomes the ZebiException message,
     * and no worker is queued.
     */
    public void upgradeVersion(String version, String source, String jobId) {
        logger.info("Fired a request for ZEBI" + version + " Version upgrade.");
        
        SystemEventLogIF eventLogIF = executeUpgradePreChecks(jobId, source, version);

        if (eventLogIF.getSubState().equals(UpgradeStates.UPGPRECHECK_DONE.name())) {
            executor.execute(new UpgradeWorker(version, source, jobId));
        } else {
            throw new ZebiException(eventLogIF.getDescription());
        }
    }

    /**
     * Returns null when the local conditions allow an upgrade, otherwise a message for the caller.
     * An unfinished upgrade record blocks a new one. In HA with a reachable peer, the local node
     * booted as a cluster while the peer booted as non-cluster is rejected. A ConnectException
     * while reading HA status also becomes a message instead of an exception.
     */
    private String performLocalOnlyChecks() {

        String error = null;

        if (upgradeStatus()) {
            error = "Upgrade is in progress, Please wait to complete it.";
        } else if (haSupported() && haUpgrade.isPeerNodeReachable()) {
            try {
                HAStatus haStatus = clusterService.getHAStatus();
                String peerHostName = haStatus.getPeerHost();
                if ((haStatus.getLocalMode() == ClusterMode.BOOT_AS_CLUSTER.code) &&
                    (haStatus.getPeerMode() == ClusterMode.BOOT_AS_NONCLUSTER.code)) {
                    error = peerHostName + " in NON-HA mode, To run upgrade make sure " +
                        "nodes are in HA mode for Upgrade.";
                }
            } catch(ConnectException e) {
                error = "Unable to proceed upgrade, due to "+e.getMessage();
            }
        }
        return error;
    }

    /**
     * True while an upgrade record exists that is not completed. checkForRunningUpgrade first
     * handles a record older than 90 minutes by sending a timed-out failure, and the re-read
     * record decides the answer.
     */
    public boolean upgradeStatus() {
        SystemEventLogIF systemEventLogIF = checkForRunningUpgrade();
        return (systemEventLogIF != null && !systemEventLogIF.isCompleted()) ? true : false;
    }

    public String getZebiVersion() {
        return ZebiVersion.getZebiVersion();
    }

    /**
     * Writes the given record into the local event table with insert's flag set to true. Within
     * this class the pre-check paths use it to store records they build, without sending them as
     * events.
     */
    public void syncUpgradeEvent(SystemEventLogIF peerSysEventLog) {
        if (peerSysEventLog != null) {
            JdbcSystemEventLogDaoIF systemEventLogDao = (JdbcSystemEventLogDaoIF)sysDao;
            systemEventLogDao.insert(peerSysEventLog, true);
        }
    }
    
    /**
     * Same as the overload above for records in the older SystemEventLog form, which are first
     * converted to the current table layout by DBUpgradeHelper_3_5_0_0.
     */
    public void syncUpgradeEvent(SystemEventLog peerSysEventLog) {
       if (peerSysEventLog != null) {
            JdbcSystemEventLogDaoIF systemEventLogDao = (JdbcSystemEventLogDaoIF)sysDao;
            SystemEventLogIF eventLogIF = DBUpgradeHelper_3_5_0_0.convertSystemEventLogOldTableToNew(peerSysEventLog);
            systemEventLogDao.insert(eventLogIF, true);
        }
    }

    /**
     * Clears and refills the shared list in place, so the final field keeps the same list object.
     */
    private void setStates(List<UpgradeStates> states) {
        this.states.clear();
        this.states.addAll(states);
    }

    /**
     * Returns null when the key is absent, which lets nextState tell a missing setting from an
     * explicit value.
     */
    private String getConfigValue(String parameter) {
        if(upgradeConfig.get(parameter) != null) {
            return upgradeConfig.get(parameter);
        }
        return null;
    }

    /**
     * Finds the unfinished upgrade record by event category. If its event time is more than
     * IRRESPONSIVE_TOLERANCE_MS in the past, a failure event with UPGRADE_TIMED_OUT is sent
     * through updateErrorStateAndNotify and the record is read again by job id, so callers see the
     * updated state. Returns null when there is no unfinished record.
     */
    public SystemEventLogIF checkForRunningUpgrade() {
        String eventCategoryName = UpgradeEventCategoryIF.INTELLI_FLASH_UPGRADE.getEventCategoryName();
        SystemEventLogIF sysEventLog = sysDaoIF.getEventForEventCategoryAndCompletionType(eventCategoryName, false);
        if (sysEventLog != null) {
            if (isTimeout(sysEventLog)) {
                String message =  systemInfoService.getArrayOSName() + " upgrade failed due to time out of " +
                    Integer.toString(IRRESPONSIVE_TOLERANCE_MINS) + " minutes.";
                updateErrorStateAndNotify(sysEventLog.getJobId(), message, 
                               UpgradeStates.UPGRADE_TIMED_OUT);
                sysEventLog = getUpgradeEventLog(sysEventLog.getJobId());
            }
        }
        return sysEventLog;

    }

    /**
     * Returns the running upgrade record, or the completed one returned by the same DAO lookup,
     * keyed by job id. The map is empty when neither exists, and holds at most one entry.
     */
    public Map<String, SystemEventLogIF> getPeerUpgradeEvent() {
        SystemEventLogIF sel = checkForRunningUpgrade();
        if(sel == null) {
            String eventCategoryName = UpgradeEventCategoryIF.INTELLI_FLASH_UPGRADE.getEventCategoryName();
            sel = sysDaoIF.getEventForEventCategoryAndCompletionType(eventCategoryName, true);
        }
        Map<String, SystemEventLogIF> eventLogMap = new HashMap<>();
        if(sel != null) {
            eventLogMap.put(sel.getJobId(), sel);
        }
        return eventLogMap;
    }

    /**
     * Worked case: with event time T, a check at T + 5,400,001 ms returns true, and one at T +
     * 5,400,000 ms returns false, since the test is strictly greater.
     */
    private boolean isTimeout(SystemEventLogIF sysEvntLog) {
        return (System.currentTimeMillis() - sysEvntLog.getEventTime().getTime()) > IRRESPONSIVE_TOLERANCE_MS;
    }

    /**
     * Every state change below re-reads the record through this lookup rather than keeping a copy,
     * because the launcher script and the peer also write to it.
     */
    public SystemEventLogIF getUpgradeEventLog(String jobId) {
        return sysDaoIF.getByJobIdAndEventType(jobId, UpgradeEventCategoryIF.INTELLI_FLASH_UPGRADE.getEventCategoryName());
    }

    /**
     * Builds the prefix that selects this version's keys in upgrade.conf: a major version of 3.5
     * gives V3_5_, so settings are read as V3_5_UPGRADE_IN_HA and so on.
     */
    private String getVersionPrefix() {
        return "V" + ZebiVersion.getZebiMajorVersion().replace(".", "_") + "_";
    }
    /**
     * Prefixes the message with the failure text, turns maintenance mode off if it is on, and
     * records the given failure state on the job with an INTELLI_FLASH_UPGRADE_FAILED event that
     * is also passed to the peer sync. The job's record must exist, since createUpgradeEvent
     * parses its target entity.
     */
    private void updateErrorStateAndNotify(String jobId, String message, UpgradeStates state ) {
        String errorMessage =
            "Upgrade Process Failed. " + message;
        
        SystemEventLogIF upgradeEventLog = getUpgradeEventLog(jobId);
        
        if(dashboardService.isMaintenanceModeEnabled()) {
            dashboardService.setMaintenanceMode(false);
        }
        sendInitUpgradeEvent(upgradeEventLog, UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_FAILED, 
                       state, errorMessage);
        logger.error("Upgrade Process Failed. " + errorMessage);
    }
    
    /**
     * Convenience overload that always requests the peer sync.
     */
    private UpgradeEventIF sendInitUpgradeEvent(SystemEventLogIF upgradeEventLog,
                                                UpgradeEventTypeIF eventTypeIF, UpgradeStates state,
                                                String errorMessage) {
        return sendInitUpgradeEvent(upgradeEventLog, eventTypeIF, state, errorMessage, true);
    }

    /**
     * Builds an event from the job's existing record through createUpgradeEvent, sends it, and
     * when syncPeer is true hands its log form to haUpgrade.syncUpgradeEvent. Returns the event so
     * callers can keep its log form.
     */
    private UpgradeEventIF sendInitUpgradeEvent(SystemEventLogIF upgradeEventLog,
                                                UpgradeEventTypeIF eventTypeIF, UpgradeStates state,
                                                String errorMessage, boolean syncPeer) {
        UpgradeEventIF upgradeEvent = createUpgradeEvent(upgradeEventLog, eventTypeIF, state, errorMessage);
        upgradeEvent.sendEvent();
        if(syncPeer) {
            haUpgrade.syncUpgradeEvent(upgradeEvent.toSystemEventLog());
        }
        return upgradeEvent;
    }

    /**
     * Splits the version part of a target entity into old and new versions. With a semicolon,
     * "3.5;4.0" gives old 3.5 and new 4.0. Without one, the first two entries of the version
     * history list are taken as new and old. With fewer than two entries, or if the lookup throws,
     * the input becomes the new version and "Old Version" stands in as the old one.
     */
    public Pair<String, String> parseVersion(String versionInfo){
        String oldVersion;
        String newVersion;
        
        boolean containsOldAndNewVersion = versionInfo.contains(";");
        if(containsOldAndNewVersion) {
            String[] versions = versionInfo.split(";");
            oldVersion = versions[0];
            newVersion = versions[1];
        } else {
            try{
                List<String> versionHistoryList = getVersionHistoryList();
                if(versionHistoryList.size() >= 2){
                    newVersion = versionHistoryList.get(0);
                    oldVersion = versionHistoryList.get(1);
                }else{
                    newVersion = versionInfo;
                    oldVersion = "Old Version";
                }
            }catch(Exception ignore){
                newVersion = versionInfo;
                oldVersion = "Old Version";
            }
        }
        return new Pair<>(oldVersion,newVersion);
    }
    
    /**
     * Starts a record from scratch, since no stored record exists yet for the job. The event is
     * created and sent in one call through createAndSendEvent, and its log form is always handed
     * to the peer sync. Used only by initUpgradePreChecks, which supplies a freshly built target
     * entity.
     */
    private UpgradeEventIF sendInitUpgradeEvent(String uuid, String targetEntity, String currentVersion,
                                                String newVersion,
                                                UpgradeEventTypeIF eventTypeIF, UpgradeStates state, String errorMessage) {
        EventGeneralData eventGeneralData = getEventGeneralData(uuid, targetEntity, currentVersion,newVersion,
                                                                errorMessage, state.name());
        eventGeneralData.setSubState(state.name());
        IEventSpecificDataIF upgradeEventData = getEventSpecificData(currentVersion, newVersion, state.name());
        UpgradeEventIF upgradeEvent = (UpgradeEventIF) eventCreatorIF.createAndSendEvent(UpgradeEventIF.class,
                                                                                         eventTypeIF,
                                                                                         eventGeneralData, upgradeEventData);
        haUpgrade.syncUpgradeEvent(upgradeEvent.toSystemEventLog());
        return upgradeEvent;
      }



    /**
     * Creates the event without sending it. The old and new versions come from the record's target
     * entity, and extra info gets the new state appended as history. The sub-state is set to the
     * new state alone. Pre-check paths use the result only through toSystemEventLog and
     * syncUpgradeEvent, while the sendInitUpgradeEvent overloads also send it.
     */
    private UpgradeEventIF createUpgradeEvent(SystemEventLogIF upgradeEventLog,
                                              UpgradeEventTypeIF eventTypeIF, UpgradeStates state,
                                              String errorMessage) {
        Map<String, String> parsedTargetEntity = parseTargetEntity(upgradeEventLog.getTargetEntity());
        String versionInfo = parsedTargetEntity.get(VERSION_INFO);
        Pair<String, String> oldToNewVersion = parseVersion(versionInfo);
        String extraInfo = upgradeEventLog.getExtraInfo();
        if (StringUtil.isEmpty(extraInfo)) {
            extraInfo = state.name();
        } else {
            // Appends the state unless it already ends the history: for
            // "UPGRADE_STARTED|STOP_DELETESERVICE", STOP_DELETESERVICE leaves it unchanged, while
            // UPGRADE_SCRIPT_LAUNCH gives
            // "UPGRADE_STARTED|STOP_DELETESERVICE|UPGRADE_SCRIPT_LAUNCH". Later checks search this
            // history with contains.
            String[] split = extraInfo.split(SEPARATOR_REGEX);
            boolean equals = split[split.length-1].equals(state.name());
            if(!equals) {
                extraInfo = extraInfo.concat(SEPARATOR).concat(state.name());
            }
        }
        EventGeneralData eventGeneralData = getEventGeneralData(upgradeEventLog.getJobId(), upgradeEventLog.getTargetEntity(),
                                                                oldToNewVersion.getFirst(),oldToNewVersion.getSecond(),
                                                                errorMessage, extraInfo);
        eventGeneralData.setSubState(state.name());
        IEventSpecificDataIF upgradeEventData = getEventSpecificData(oldToNewVersion.getFirst(),
                                                                     oldToNewVersion.getSecond(), extraInfo);
        return (UpgradeEventIF)
            eventCreatorIF.createNewEvent(UpgradeEventIF.class, eventTypeIF, eventGeneralData, upgradeEventData);
    }

    /**
     * Local pre-check, run on a pool thread by executeUpgradePreChecks and, through haUpgrade,
     * presumably on the peer. If this node already runs the target version it records
     * UPGPRECHECK_DONE at once. Otherwise it needs upgrade.conf in the upgrade folder, runs the
     * launcher script in check mode, and polls the record until the script reports a result or ten
     * minutes pass. Every outcome is stored with syncUpgradeEvent and returned as the re-read
     * record.
     */
    public SystemEventLogIF upgradePreChecks(String jobId, String upgradePath, String newVersion) {

        String ifVersion = getZebiVersion();
        if(!ifVersion.equals(newVersion)) {
            String conf = upgradePath + "/" + CONFIG_FILE;
            // The launcher needs upgrade.conf in the upgrade folder, so a missing file is recorded
            // as UPGPRECHECK_FAILED without running the script.
            if (!FileUtil.isFile(conf)) {
                String error = "Unable to progress with upgrade pre-check, " +
                                     "Please check if "+ conf +" upgrade configuration file exists.";
                SystemEventLogIF upgradeEventLog = getUpgradeEventLog(jobId);
                UpgradeEventIF upgradeEvent = createUpgradeEvent(upgradeEventLog,
                                                  UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_PRE_CHECK_FAILED, 
                                                  UpgradeStates.UPGPRECHECK_FAILED, error);
                syncUpgradeEvent(upgradeEvent.toSystemEventLog());
                return getUpgradeEventLog(jobId);
            }
            // The -c true flag runs the launcher in check mode; executeUpgrade launches the same
            // script with -c false. The job id is passed so the script can write its progress to
            // the same record polled below.
            String args = "-m upgrade_launch -p " + upgradePath + " -j " + jobId + " -c true ";
            int exitCode = commandExecutor.executeCBCommand(args, UPGRADE_LAUNCHER_SCRIPT);

            String errorMsg = null;
            SystemEventLogIF upgradeEventLog = getUpgradeEventLog(jobId); 
            // A non-zero exit here means the script could not run its checks at all. Check results
            // themselves are read from the record below, not from the exit code.
            if (exitCode != 0) {
                errorMsg = "Upgrade failed pre checking on node "+
                    systemInfoService.getLocalHostName() + " couldn't be performed.";
                UpgradeEventIF upgradeEvent = createUpgradeEvent(upgradeEventLog,
                                                  UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_PRE_CHECK_FAILED, 
                                                  UpgradeStates.UPGPRECHECK_FAILED, errorMsg);
                syncUpgradeEvent(upgradeEvent.toSystemEventLog());
                return getUpgradeEventLog(jobId);
            }

            /*** Status updates for UI****/
            final int timeout = 600 * 1000;
            // The ten-minute limit (600 * 1000 ms) counts from the record's event time, so each
            // event written by the script restarts the window. An interrupted sleep is only
            // logged, and polling goes on.
            SystemEventLogIF systemEventLogIF = getUpgradeEventLog(jobId); 
            while (System.currentTimeMillis() - systemEventLogIF.getEventTime().getTime() <= timeout) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    logger.error("Pre-check for upgrade interrupted.");
                }
                systemEventLogIF = getUpgradeEventLog(jobId);
                // contains matches UPGPRECHECK_DONE_WITH_WARNINGS too, since that name includes
                // UPGPRECHECK_DONE. END without a DONE state means the script finished without
                // passing, and it is turned into a failure below.
                if (systemEventLogIF.getSubState().contains(UpgradeStates.UPGPRECHECK_DONE.name())
                        || systemEventLogIF.getSubState().equals(UpgradeStates.END.name())) {
                    if (systemEventLogIF.getSubState().equals(UpgradeStates.END.name())) {
                        systemEventLogIF.setSubState(UpgradeStates.UPGPRECHECK_FAILED.name());
                        String extraInfo = systemEventLogIF.getExtraInfo();
                        // Replaces the history from the first END onward:
                        // "UPGPRECHECK_STARTED|END" has END at index 20, so it becomes
                        // "UPGPRECHECK_STARTED|UPGPRECHECK_FAILED". The sub-state is set to
                        // UPGPRECHECK_FAILED before the record is stored again.
                        int i = extraInfo.indexOf(UpgradeStates.END.name());
                        systemEventLogIF.setExtraInfo(extraInfo.substring(0,i).
                            concat(UpgradeStates.UPGPRECHECK_FAILED.name()));
                        syncUpgradeEvent(systemEventLogIF);
                    }
                    return systemEventLogIF;
                }
            }
            // Reached only when the script wrote neither result within the window; the timeout is
            // recorded as UPGPRECHECK_TIMEED_OUT.
            String errorMessage = "Upgrade pre-checking timed out on node : " +
                            clusterService.getLocalHostName();
             

            UpgradeEventIF upgradeEvent = createUpgradeEvent(systemEventLogIF,
                                                             UpgradeEventTypeIF.INTELLI_UPGRADE_PRE_CHECK_TIMEOUT,
                                                             UpgradeStates.UPGPRECHECK_TIMEED_OUT, errorMessage);
            syncUpgradeEvent(upgradeEvent.toSystemEventLog());
            return getUpgradeEventLog(jobId);
        } else {
            // The node already runs the requested version, so there is nothing to check and
            // pre-checks are recorded as completed.
            SystemEventLogIF upgradeEventLog = getUpgradeEventLog(jobId);
            UpgradeEventIF upgradeEvent = createUpgradeEvent(upgradeEventLog,
                                              UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_PRE_CHECK_COMPLETED, UpgradeStates.UPGPRECHECK_DONE, null);
            syncUpgradeEvent(upgradeEvent.toSystemEventLog());
        }
        return getUpgradeEventLog(jobId);
    }

    /**
     * Pre-check entry point used by both upgradeVersion methods. It creates the job's record
     * first, so every later step can look it up by job id, and then runs the local-only checks.
     * Next it runs the local and, in HA, the peer pre-check in parallel and merges the two
     * outcomes into one final event. Returns the re-read record; its sub-state is UPGPRECHECK_DONE
     * only when every node that ran passed cleanly.
     */
    public SystemEventLogIF executeUpgradePreChecks(
            final String jobId, final String upgradePath, final String newVersion) {
        // Local-only checks run before the record exists, but their result is applied only after
        // initUpgradePreChecks has created it, because the failure event needs a stored record to
        // parse.
        final String error = performLocalOnlyChecks();

        initUpgradePreChecks(jobId, upgradePath, newVersion);

        if (error != null) {
            SystemEventLogIF upgradeEventLog = getUpgradeEventLog(jobId);
            sendInitUpgradeEvent(upgradeEventLog,
                                             UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_PRE_CHECK_FAILED,
                                             UpgradeStates.UPGPRECHECK_FAILED, error);
            return getUpgradeEventLog(jobId);
        }

        // Zero core threads, at most two, and a SynchronousQueue that holds nothing, so the two
        // submissions below each get their own thread immediately. A third submission would be
        // rejected.
        final ExecutorService executorService = new ThreadPoolExecutor
                (0, 2, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

        SystemEventLogIF localRecord;
        SystemEventLogIF peerRecord = null;

        try {
            boolean haSupported = haSupported();
            Future<SystemEventLogIF> peerJob = null;
            // The peer pre-check is submitted only in HA mode; peerJob stays null otherwise, and
            // the later peer steps are guarded by the same flag.
            if (haSupported) {
                peerJob = executorService.submit(new Callable<SystemEventLogIF>() {
                    @Override
                    public SystemEventLogIF call() throws Exception {
                        authenticationService.grantSystemRole();
                        try {
                            return haUpgrade.performUpgradePreChecks(jobId, upgradePath, newVersion);
                        } finally {
                            authenticationService.removeSystemRole();
                        }
                    }
                });
            }
            // Each callable grants the system role in its own pool thread and removes it in
            // finally, since the role is applied per thread and these threads are discarded at
            // shutdownNow.
            final Future<SystemEventLogIF> localJob = executorService.submit(new Callable<SystemEventLogIF>() {
                    @Override
                    public SystemEventLogIF call() throws Exception {
                        authenticationService.grantSystemRole();
                        try {
                            return upgradePreChecks(jobId, upgradePath, newVersion);
                        } finally {
                            authenticationService.removeSystemRole();
                        }
                    }
            });
            // The health reporter is triggered only when both the local and the peer versions
            // differ from the target, that is, when both nodes will actually be upgraded.
            boolean checkLocal = !newVersion.equals(ZebiVersion.getZebiVersion());
            boolean checkPeer  = !newVersion.equals(haUpgrade.getPeerZebiVersion());
            if (checkLocal && checkPeer) {
                healthCheckService.triggerStatusReporter(jobId, "UPGRADE");
            }
            // A timeout, interruption or exception from the local check is recorded as
            // UPGPRECHECK_TIMEED_OUT, and that stored log stands in as the local result for the
            // merge below.
            try {
                localRecord = localJob.get(preCheckWaitTime, TimeUnit.MINUTES);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                SystemEventLogIF upgradeEventLog = getUpgradeEventLog(jobId);
                String errorMsg = "Upgrade failed as pre check could not be performed on node :"+
                    systemInfoService.getLocalHostName() + ". " + e.getMessage();
                logger.error(errorMsg);
                UpgradeEventIF upgradeEvent = createUpgradeEvent(upgradeEventLog,
                                                                 UpgradeEventTypeIF.INTELLI_UPGRADE_PRE_CHECK_TIMEOUT,
                                                                 UpgradeStates.UPGPRECHECK_TIMEED_OUT, errorMsg);
                SystemEventLogIF systemEventLog = upgradeEvent.toSystemEventLog();
                syncUpgradeEvent(systemEventLog);
                localRecord = systemEventLog;
            }
            // Waited on only after the local result is in hand, with its own full limit. A failed
            // wait is recorded the same way and replaces the peer result.
            if (haSupported) {
                try {
                    peerRecord = peerJob.get(preCheckWaitTime, TimeUnit.MINUTES);
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    SystemEventLogIF upgradeEventLog = getUpgradeEventLog(jobId);
                    String errorMsg = "Upgrade failed as pre check could not be performed on node :"+
                        clusterService.getPeerHostName() + ". " + e.getMessage();
                    logger.error(errorMsg);
                    UpgradeEventIF upgradeEvent = createUpgradeEvent(upgradeEventLog,
                                                                     UpgradeEventTypeIF.INTELLI_UPGRADE_PRE_CHECK_TIMEOUT,
                                                                     UpgradeStates.UPGPRECHECK_TIMEED_OUT, errorMsg);
                    SystemEventLogIF sysEventLog = upgradeEvent.toSystemEventLog();
                    syncUpgradeEvent(sysEventLog);
                    peerRecord = sysEventLog;
                }
            }
            // Merge order: both DONE returns the record as it is; both failed, local failed, or
            // peer failed send a failure naming the nodes; both, local, or peer warnings send a
            // warning event. Failure tests are on extra info history, so an earlier failure
            // outranks later warnings. Outside HA none of this runs, and the record written by
            // upgradePreChecks is returned as it stands.
            if (haSupported) {
                if (peerRecord.getSubState().equals(UpgradeStates.UPGPRECHECK_DONE.toString())
                    && localRecord.getSubState().equals(UpgradeStates.UPGPRECHECK_DONE.toString())) {
                    return getUpgradeEventLog(jobId);
                } else if (peerRecord.getExtraInfo().contains(UpgradeStates.UPGPRECHECK_FAILED.toString())
                    && localRecord.getExtraInfo().contains(UpgradeStates.UPGPRECHECK_FAILED.toString())) {
                    // Both nodes failed: one line per node, peer first, each host name followed by
                    // its trimmed error message.
                    StringBuilder sb = new StringBuilder();
                    sb.append(clusterService.getPeerHostName())
                        .append(" upgrade pre-check failed: ")
                        .append(peerRecord.getErrorMessage().trim())
                        .append("\n")
                        .append(systemInfoService.getLocalHostName())
                        .append(" upgrade pre-check failed: ")
                        .append(localRecord.getErrorMessage().trim());
                    
                    SystemEventLogIF upgradeEventLog = getUpgradeEventLog(jobId);
                    sendInitUpgradeEvent(upgradeEventLog,
                                         UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_PRE_CHECK_FAILED,
                                         UpgradeStates.UPGPRECHECK_FAILED, sb.toString());
                } else if (localRecord.getExtraInfo().contains(UpgradeStates.UPGPRECHECK_FAILED.toString())) {
                    // Only the local history shows a failure, so only the local host and its error
                    // appear in the failure event.
                    StringBuilder sb = new StringBuilder();
                    sb.append(systemInfoService.getLocalHostName())
                        .append(" upgrade pre-check failed: ")
                        .append(localRecord.getErrorMessage().trim());
                    
                    SystemEventLogIF upgradeEventLog = getUpgradeEventLog(jobId);
                    sendInitUpgradeEvent(upgradeEventLog,
                                        UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_PRE_CHECK_FAILED, 
                                        UpgradeStates.UPGPRECHECK_FAILED, sb.toString());
                } else if (peerRecord.getExtraInfo().contains(UpgradeStates.UPGPRECHECK_FAILED.toString())) {
                    // Only the peer history shows a failure, so only the peer host and its error
                    // appear in the failure event.
                    StringBuilder sb = new StringBuilder();
                    sb.append(clusterService.getPeerHostName())
                        .append( " upgrade pre-check failed: ")
                        .append(peerRecord.getErrorMessage().trim());
                    
                    SystemEventLogIF upgradeEventLog = getUpgradeEventLog(jobId);
                    sendInitUpgradeEvent(upgradeEventLog,
                                         UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_PRE_CHECK_FAILED,
                                         UpgradeStates.UPGPRECHECK_FAILED, sb.toString());
                }
                else if (peerRecord.getExtraInfo().contains(UpgradeStates.UPGPRECHECK_DONE_WITH_WARNINGS.toString())
                        && localRecord.getExtraInfo().contains(UpgradeStates.UPGPRECHECK_DONE_WITH_WARNINGS.toString())) {
                    // Both nodes passed with warnings: the sub-state becomes
                    // UPGPRECHECK_DONE_WITH_WARNINGS, which upgradeVersion does not start on
                    // without the skip flag.
                    StringBuilder sb = new StringBuilder();
                    sb.append(clusterService.getPeerHostName())
                        .append(" upgrade pre-check completed with warnings: ")
                        .append(peerRecord.getErrorMessage().trim())
                        .append("\n")
                        .append(systemInfoService.getLocalHostName())
                        .append(" upgrade pre-check completed with warnings: ")
                        .append(localRecord.getErrorMessage().trim());
                    
                    SystemEventLogIF upgradeEventLog = getUpgradeEventLog(jobId);
                    sendInitUpgradeEvent(upgradeEventLog,
                                        UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_PRE_CHECK_COMPLETED_WITH_WARNINGS,
                                        UpgradeStates.UPGPRECHECK_DONE_WITH_WARNINGS, sb.toString());
                }
                else if (localRecord.getExtraInfo().contains(UpgradeStates.UPGPRECHECK_DONE_WITH_WARNINGS.toString())) {
                    // Only the local node reported warnings, so the warning event carries only the
                    // local host and message.
                    StringBuilder sb = new StringBuilder();
                    sb.append(systemInfoService.getLocalHostName())
                        .append(" upgrade pre-check completed with warnings: ")
                        .append(localRecord.getErrorMessage().trim());
                    
                    SystemEventLogIF upgradeEventLog = getUpgradeEventLog(jobId);
                    sendInitUpgradeEvent(upgradeEventLog,
                                        UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_PRE_CHECK_COMPLETED_WITH_WARNINGS,
                                        UpgradeStates.UPGPRECHECK_DONE_WITH_WARNINGS, sb.toString());
                }
                else if (peerRecord.getExtraInfo().contains(UpgradeStates.UPGPRECHECK_DONE_WITH_WARNINGS.toString())) {
                    // Only the peer reported warnings, so the warning event carries only the peer
                    // host and message.
                    StringBuilder sb = new StringBuilder();
                    sb.append(clusterService.getPeerHostName())
                        .append(" upgrade pre-check completed with warnings: ")
                        .append(peerRecord.getErrorMessage().trim());
                    
                    SystemEventLogIF upgradeEventLog = getUpgradeEventLog(jobId);
                    sendInitUpgradeEvent(upgradeEventLog,
                                        UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_PRE_CHECK_COMPLETED_WITH_WARNINGS,
                                        UpgradeStates.UPGPRECHECK_DONE_WITH_WARNINGS, sb.toString());
                }
            }
            return getUpgradeEventLog(jobId);
        } catch(Exception e) {
            // Any other exception, including a missing peer or local record in the merge above,
            // returns whatever record is stored at that moment instead of propagating.
            return getUpgradeEventLog(jobId);
        } finally {
            // Stops both pool threads whatever the outcome, interrupting a pre-check still running
            // after its wait gave up.
            executorService.shutdownNow();
        }
    }

    /**
     * Creates the job's first record with an UPGPRECHECK_STARTED event. Its target entity is
     * "host|current;new|path", which every later lookup parses for versions, path and owning host.
     */
    private void initUpgradePreChecks(String jobId, String upgradePath, String newVersion) {
        logger.info("Initiating upgrade pre check..");
        String targetEntity = createTargetEntity(newVersion, getZebiVersion(), upgradePath);
        sendInitUpgradeEvent(jobId, targetEntity, getZebiVersion(), newVersion,
                             UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_PRE_CHECK_STARTED, UpgradeStates.UPGPRECHECK_STARTED, "");
    }

    /**
     * Inner class that works out the current upgrade state from the stored record and performs the
     * action for that state. It shares upgradeConfig and the outer services with UpgradeManager,
     * and records each step as an event before or after acting. currentState is an in-memory
     * fallback; getCurrentState prefers the record whenever an unfinished one exists.
     */
    private class UpgradeStateMachine {

        private UpgradeStates currentState = UpgradeStates.UPGRADE_NOT_STARTED;
        private String version = null;
        private SystemEventLogIF selUpgradeSM = null;
        private String jobId = null;
        private String upgradePath = null;

        /**
         * Resume constructor, used at startup: takes job id, path and version from the unfinished
         * record, and the state from its sub-state. A completed record or no record gives
         * UPGRADE_NOT_STARTED, which makes UpgradeWorker.run return without acting.
         */
        public UpgradeStateMachine() {
            selUpgradeSM = checkForRunningUpgrade();
            if(selUpgradeSM != null) {
                if(selUpgradeSM.isCompleted()) {
                    selUpgradeSM = null;
                } else {
                    jobId = selUpgradeSM.getJobId();
                    Map<String, String> parsedTargetEntity = parseTargetEntity(selUpgradeSM.getTargetEntity());
                    upgradePath = parsedTargetEntity.get(UPGRADE_FILE_PATH);
                    version = parsedTargetEntity.get(VERSION_INFO);
                    logger.info("Creating state machine from the running upgrade..  job id = '"
                        + selUpgradeSM.getJobId() + "', upgrade file path = '" + upgradePath + "'.");
                }
            }
            if (selUpgradeSM == null) {
                currentState = UpgradeStates.UPGRADE_NOT_STARTED;
            } else {
                String lastState = selUpgradeSM.getSubState();
                currentState = UpgradeStates.getState(lastState);
            }
        }

        /**
         * Constructor for a new upgrade. selUpgradeSM stays null until the first getCurrentState
         * call fills it from the store.
         */
        public UpgradeStateMachine(String version, String sessionId, String path) {
            logger.info("Creating state machine for upgrade..  job id = '"
                    + sessionId + "', upgrade file path = '" + path + "'.");
            this.version = version;
            this.jobId = sessionId;
            this.upgradePath = path;
        }

        /**
         * Re-reads the unfinished record and maps its sub-state to a state, updating currentState.
         * With no unfinished record, the last state set in memory is returned; this is how
         * COMPLETED or a failure state stays visible after the record has been closed.
         */
        public UpgradeStates getCurrentState() {
            selUpgradeSM = checkForRunningUpgrade();

            if (selUpgradeSM == null) {
                return currentState;
            } else {
                selUpgradeSM = getUpgradeEventLog(selUpgradeSM.getJobId());
                String subState = selUpgradeSM.getSubState();
                currentState = UpgradeStates.getState(subState);
            }
            return currentState;
        }

        public void setCurrentState(UpgradeStates newState) {
            currentState = newState;
        }

        /**
         * Plans the state list from upgradeConfig. Worked case: HA with UPGRADE_IN_HA=no,
         * DISABLE_TOMCAT=yes and UPGRADE_KERNEL=no gives UPGRADE_STARTED, SWITCHING_RESOURCES,
         * REBOOT_IN_NON_HA, UPGRADE_SCRIPT_LAUNCH, RESTARTING_TOMCAT, END,
         * SWITCHING_RESOURCES_BACK, COMPLETED. The keys read here must exist in the config, since
         * their values are dereferenced directly.
         */
        public List<UpgradeStates> populateStates() {
            List<UpgradeStates> states = new LinkedList<>();

            if (upgradeConfig.isEmpty())
                return states;

            // When an unfinished upgrade record already exists, for example on resume, no plan is
            // built and an empty list is returned.
            if (checkForRunningUpgrade() == null) {

                states.add(UpgradeStates.UPGRADE_STARTED);
                if(haSupported()) {
                    states.add(UpgradeStates.SWITCHING_RESOURCES);
                    if(upgradeConfig.get(getVersionPrefix() + "UPGRADE_IN_HA").equalsIgnoreCase("no")) {
                        states.add(UpgradeStates.REBOOT_IN_NON_HA);
                    }
                } else {
                    if(upgradeConfig.get(getVersionPrefix() + "DISABLE_REPLICATION").equalsIgnoreCase("yes")) {
                        states.add(UpgradeStates.DISABLE_REPLICATION);
                    }
                    states.add(UpgradeStates.STOP_DELETESERVICE);
                }

                states.add(UpgradeStates.UPGRADE_SCRIPT_LAUNCH);

                if (upgradeConfig.get(getVersionPrefix() + "DISABLE_TOMCAT").equalsIgnoreCase("yes")) {
                    states.add(UpgradeStates.RESTARTING_TOMCAT);
                }

                if (upgradeConfig.get(getVersionPrefix() + "UPGRADE_KERNEL").equalsIgnoreCase("yes")) {
                    states.add(UpgradeStates.REBOOT);
                }

                states.add(UpgradeStates.END);

                if(haSupported()) {
                    states.add(UpgradeStates.SWITCHING_RESOURCES_BACK);
                }

                states.add(UpgradeStates.COMPLETED);

            }

            return states;

        }

        /**
         * Performs the action for the state stored in the record, which moves the record to the
         * next state. It does nothing when the last read record belongs to the peer. Each branch
         * records its own events, and failures are mostly turned into failure events instead of
         * exceptions, so UpgradeWorker judges progress only by comparing states.
         */
        public void nextState() {
            if ((selUpgradeSM != null) && !isLocalNode(selUpgradeSM))
                return;

            UpgradeStates presentState = getCurrentState();
            if (presentState == UpgradeStates.UPGRADE_STARTED) {
                // A failure to stop the delete service is logged and the upgrade goes on.
                try {
                    stopDeleteService(jobId);
                } catch (Exception e) {
                    logger.error("Exception occurred while stopping the delete service", e);
                }
                // Resources are moved to the peer only when all four hold: HA is supported,
                // SWITCH_RESOURCES is missing or anything but "no", the peer node is reachable,
                // and this node currently has active default resource groups. Otherwise the script
                // is launched directly on this node.
                if(haSupported() && ((getConfigValue(getVersionPrefix()+ "SWITCH_RESOURCES") ==  null
                                     || !upgradeConfig.get(getVersionPrefix() + "SWITCH_RESOURCES").equalsIgnoreCase("no"))
                                     && clusterService.isNodeReachable(haService.getPeerNodeName(true)))
                   && shouldSwitchResources()) {
                    // A switch failure ends the upgrade: the failure event is sent and
                    // UPGRADE_FAILED is set, so the worker loop stops.
                    try {
                        switchResources(jobId, false);
                    }catch(Exception e) {
                        logger.error(e.getMessage(), e);
                        updateErrorStateAndNotify(jobId, e.getMessage(),
                                       UpgradeStates.UPGRADE_FAILED) ;
                        setCurrentState(UpgradeStates.UPGRADE_FAILED);
                        return;
                    }
                } else {
                    executeUpgrade(selUpgradeSM.getJobId());
                }
            } else if (presentState == UpgradeStates.SWITCHING_RESOURCES) {
                // A missing UPGRADE_IN_HA counts as upgrading in HA, so the script is launched
                // without the non-HA reboot.
                if (getConfigValue(getVersionPrefix() + "UPGRADE_IN_HA") != null
                        && upgradeConfig.get(getVersionPrefix() + "UPGRADE_IN_HA").equalsIgnoreCase("no")) {
                    rebootInNonHAMode(jobId);
                } else {
                    executeUpgrade(selUpgradeSM.getJobId());
                }
            } else if (presentState == UpgradeStates.REBOOT_IN_NON_HA){
                // After the non-HA reboot the server has restarted, and the resumed worker arrives
                // here to launch the script.
                executeUpgrade(selUpgradeSM.getJobId());
            } else if (presentState == UpgradeStates.REBOOT) {
                //Waiting to get out of reboot state once tomcat up
                waitForEndState(selUpgradeSM.getJobId());
            } else if (presentState == UpgradeStates.END) {
                // At END the unfinished record is read directly from the DAO, so a record already
                // completed skips all the closing steps below.
                selUpgradeSM = sysDaoIF.getEventForEventCategoryAndCompletionType(
                    UpgradeEventCategoryIF.INTELLI_FLASH_UPGRADE.getEventCategoryName(), false);
                if (selUpgradeSM != null && !selUpgradeSM.isCompleted()) {
                    if (selUpgradeSM.isError() == false) {
                        boolean switchback = false;
                        if (haSupported() && haUpgrade.isPeerNodeReachable()) {
                            
                            // Resources are switched back when the history shows they were moved
                            // away; otherwise only when both nodes now report the same version. A
                            // peer that is unreachable, or a non-HA system, never switches back.
                            if (selUpgradeSM.getExtraInfo().contains(UpgradeStates.SWITCHING_RESOURCES.toString())) {
                                switchback = true;
                            }
                            else { //get zebi version from both controllers, if both versions are same switch resouces back.

                                String localZebiVersion = haUpgrade.getZebiVersion();
                                String peerZebiVersion  = haUpgrade.getPeerZebiVersion();
                                if (localZebiVersion.equals(peerZebiVersion)) {
                                    switchback = true;
                                }
                            }    
                        }
                        // A failed switch-back is recorded by handleSwitchBackFailed, but the
                        // delete service is still restarted and the upgrade is still completed.
                        // completeUpgrade then picks up the failure message from the history.
                        if (switchback) {
                            try {
                                switchResources(selUpgradeSM.getJobId(), true);
                            }catch(Exception e){
                                handleSwitchBackFailed(selUpgradeSM.getJobId(), e);
                            }
                        }
                        try {
                            startDeleteService(selUpgradeSM.getJobId());
                        } catch (Exception e) {
                            logger.error("Exception occurred while starting the delete service back ", e);
                        }
                        completeUpgrade(selUpgradeSM.getJobId());
                    } else { //error_state
                        // The script ended with an error flag on the record, so its message is
                        // reported as UPGRADE_FAILED instead of completing.
                        updateErrorStateAndNotify(selUpgradeSM.getJobId(),
                                       selUpgradeSM.getErrorMessage(), UpgradeStates.UPGRADE_FAILED) ;
                    }
                }
            }
        }

        /**
         * Used when the record is in REBOOT after the server came back. It polls every DELAY ms up
         * to 60 times, 60 * 2000 ms = 120 s, for the script to write END. If END never comes, the
         * upgrade is marked failed.
         */
        private void waitForEndState(String sessionId) {
            SystemEventLogIF eventLog = getUpgradeEventLog(sessionId);
            int i = 0;
            while ((!eventLog.getSubState().equals(UpgradeStates.END.name())) && (i < 60)) {
                try {
                    Thread.sleep(DELAY);
                } catch (InterruptedException e) {
                }
                eventLog = getUpgradeEventLog(sessionId);
                i++;
            }
            if(!eventLog.getSubState().endsWith(UpgradeStates.END.name())) {
                String errorMsg =" Reason: State not changed from REBOOT by upgrade scripts with in 2 minutes after tomcat is up.";
                sendInitUpgradeEvent(eventLog, UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_FAILED,
                                               UpgradeStates.UPGRADE_FAILED, errorMsg);
                setCurrentState(UpgradeStates.UPGRADE_FAILED);
                logger.error(UpgradeStates.UPGRADE_FAILED.getMessage() + " Reason: " + errorMsg);
            }
        }

        /**
         * Stops the delete service before recording STOP_DELETESERVICE, so the event follows the
         * action. The event carries over the record's existing error message.
         */
        private void stopDeleteService(String jobId) {
            logger.info("Stopping delete service..");
            deleteService.stopService();
            SystemEventLogIF eventLog = getUpgradeEventLog(jobId);
            sendInitUpgradeEvent(eventLog, UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_IN_PROGRESS,
                           UpgradeStates.STOP_DELETESERVICE, eventLog.getErrorMessage());
            setCurrentState(UpgradeStates.STOP_DELETESERVICE);
        }

        /**
         * Re-initializes the delete progress map and records START_DELETESERVICE, mirroring
         * stopDeleteService at the end of the upgrade.
         */
        private void startDeleteService(String sessionId) {
            logger.info("Starting delete service..");
            deleteService.initDeleteProgressMap();
            SystemEventLogIF eventLog = getUpgradeEventLog(sessionId);
            sendInitUpgradeEvent(eventLog, UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_IN_PROGRESS,
                           UpgradeStates.START_DELETESERVICE, eventLog.getErrorMessage());
            setCurrentState(UpgradeStates.START_DELETESERVICE);

        }

        /**
         * Records UPGRADE_SCRIPT_LAUNCH first, so the state is visible while the script runs. The
         * launcher is run in real mode (-c false) with the upgrade path and job id, and the call
         * returns the script's exit code. Zero hands over to startNotify, which follows the
         * script's progress in the record; non-zero is reported through handleNonZeroExitCode.
         */
        private void executeUpgrade(String sessionId) {
            logger.info("Launching upgrade script..");
            SystemEventLogIF eventLog = getUpgradeEventLog(sessionId);

            UpgradeEventIF upgradeStartEventIF =
                sendInitUpgradeEvent(eventLog, UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_IN_PROGRESS,
                                     UpgradeStates.UPGRADE_SCRIPT_LAUNCH, eventLog.getErrorMessage());

            setCurrentState(UpgradeStates.UPGRADE_SCRIPT_LAUNCH);

            String args = "-m upgrade_launch -p " + upgradePath + " -j " + sessionId + " -c false";

            int exitCode = commandExecutor.executeCBCommand(args, UPGRADE_LAUNCHER_SCRIPT);

            if (exitCode != 0) {
                handleNonZeroExitCode(exitCode, upgradeStartEventIF.toSystemEventLog());
            } else {
                startNotify(sessionId);
            }
        }

        /**
         * Polls the record every DELAY ms while it is not timed out, not at END and not completed.
         * When the script reports RESTARTING_TOMCAT or REBOOT, that state is sent as an
         * in-progress event and polling stops, since the server is about to go down. After the
         * loop, a timeout or a completed record with an error each end the upgrade with a failure
         * event.
         */
        private void startNotify(String sessionId) {

            SystemEventLogIF sysEvntLog = getUpgradeEventLog(sessionId);
            while(!isTimeout(sysEvntLog) &&
                          !sysEvntLog.getSubState().equals(UpgradeStates.END.name()) && !sysEvntLog.isCompleted()) {
                // Stop polling once the state is RESTARTING_TOMCAT or REBOOT.
                sysEvntLog = getUpgradeEventLog(sessionId);
                // The restart checks are made only on records with extra info; the resulting state
                // is then also set in memory, so the worker sees it even after the record changes.
                if(sysEvntLog.getExtraInfo() != null && (sysEvntLog.getSubState().equals(UpgradeStates.RESTARTING_TOMCAT.name()) 
                                       || sysEvntLog.getSubState().equals(UpgradeStates.REBOOT.name()))) {
                    UpgradeStates currentState = getCurrentState();
                    sendInitUpgradeEvent(sysEvntLog, UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_IN_PROGRESS,
                                   currentState, sysEvntLog.getErrorMessage());
                    setCurrentState(currentState);
                    break;
                }
                try {
                    Thread.sleep(DELAY);
                } catch (InterruptedException e) {
                }
            }
            if(isTimeout(sysEvntLog)) {
                String errorMessage = UpgradeStates.UPGRADE_TIMED_OUT.getMessage();
                sendInitUpgradeEvent(sysEvntLog, UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_TIMEOUT, 
                               UpgradeStates.UPGRADE_TIMED_OUT, errorMessage);
                setCurrentState(UpgradeStates.UPGRADE_TIMED_OUT);
            } 
            if(sysEvntLog.isCompleted() && sysEvntLog.isError()) {
                sendInitUpgradeEvent(sysEvntLog, UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_FAILED, 
                               UpgradeStates.UPGRADE_FAILED, sysEvntLog.getErrorMessage());
                setCurrentState(UpgradeStates.UPGRADE_FAILED);
            }
        }

        /**
         * Records REBOOT_IN_NON_HA, waits 5 s, and asks the HA service to reboot the local node
         * with argument 2. After another 5 s a non-zero return is reported as UPGRADE_FAILED. An
         * interruption during either wait skips the rest silently.
         */
        private void rebootInNonHAMode(String sessionId) {
            logger.info("Rebooting in non HA mode..");
            SystemEventLogIF systemEventLogIF = getUpgradeEventLog(sessionId);
            sendInitUpgradeEvent(systemEventLogIF, 
                           UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_IN_PROGRESS,
                           UpgradeStates.REBOOT_IN_NON_HA, systemEventLogIF.getErrorMessage());
            setCurrentState(UpgradeStates.REBOOT_IN_NON_HA);
            try {
                Thread.sleep(5000);
                //wait for some time before rebooting node
                int ret = haService.rebootNode(HAService.LOCAL_NODE, 2);
                Thread.sleep(5000);
                //wait for reboot and check return value
                if (ret != 0) {
                    updateErrorStateAndNotify(systemEventLogIF.getJobId(),
                                   "Failed to reboot in non-ha mode.",
                                   UpgradeStates.UPGRADE_FAILED);
                }
            } catch (InterruptedException ie) {}
        }
        /**
         * Records SWITCHING_RESOURCES or SWITCHING_RESOURCES_BACK and then asks the cluster
         * service to move resource groups. The fetched record's event time is set to now before
         * the event is built. The system role is granted on the calling thread and not removed
         * here. Exceptions other than the retried one propagate to nextState.
         */
        private void switchResources(String sessionId, boolean switchBack) throws Exception {

            logger.info("Switching resources" + (switchBack ? " back" : "") + "..");
            authenticationService.grantSystemRole();
            SystemEventLogIF sysEvntLog = getUpgradeEventLog(sessionId);

            sysEvntLog.setEventTime(new Timestamp(System.currentTimeMillis()));
            
            UpgradeStates nState = (switchBack ?
                                               UpgradeStates.SWITCHING_RESOURCES_BACK :
                                               UpgradeStates.SWITCHING_RESOURCES);
            sendInitUpgradeEvent(sysEvntLog, UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_IN_PROGRESS,
                           nState, sysEvntLog.getErrorMessage());
            setCurrentState(nState);

            // Up to three attempts in all (retryCount 0, 1, 2), 10 s apart, and only for failures
            // whose message contains C667636. Trace: two such failures then a success breaks out;
            // a third such failure has retryCount 2 >= maxRetry and is rethrown.
            int maxRetry = 2;
            int retryCount = 0;
            while (retryCount <= maxRetry) {
                try {
                    clusterService.switchResourceGroup(true, switchBack);
                    break;
                } catch(Exception e) {
                    // Retry the switch when it fails with C667636.
                    if ((e.getMessage().contains("C667636") == false) || (retryCount >= maxRetry))
                        throw e;
                    logger.info("Failed to switch resources" + (switchBack ? " back" : "")+".\n{}", e.getMessage()); 
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e1) { }
                    logger.info("Retrying switch resources" + (switchBack ? " back" : "")+"..");
                    retryCount++;
                }
            }
        }

        /**
         * True when the local node currently holds at least one active default resource group,
         * that is, there is something to move to the peer.
         */
        private boolean shouldSwitchResources() {
            Map<String, ResourceGroup> localResourceGroups = clusterService.getActiveDefaultResourceGroups(clusterService.getLocalNodeName());
            if (!localResourceGroups.isEmpty())
             {
               return true; 
            } else
            return false;
        }
        
        /**
         * A ZebiException whose code is EZEBI_REQUEST_TIMEOUT becomes
         * SWITCH_BACK_RESOURCES_TIMED_OUT; any other exception becomes
         * SWITCH_BACK_RESOURCES_FAILED. The state is sent as a failure event and stored in the
         * history, where completeUpgrade finds it.
         */
        private void handleSwitchBackFailed(String sessionId, Exception e) {
            UpgradeStates state = UpgradeStates.SWITCH_BACK_RESOURCES_FAILED;
            if (e instanceof ZebiException) {
                ZebiException ze = (ZebiException)e;
                if (ze.getCode().equals(ZebiErrorCode.EZEBI_REQUEST_TIMEOUT.toString())) {
                    state = UpgradeStates.SWITCH_BACK_RESOURCES_TIMED_OUT;
                }
            }
            SystemEventLogIF sysEvntLog = getUpgradeEventLog(sessionId);
            String errorMessage = state.getMessage();
            sendInitUpgradeEvent(sysEvntLog, UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_FAILED, 
                           state, errorMessage);
            setCurrentState(state);
            logger.error(state.getMessage(), e);
        }
        
        /**
         * Sends the final COMPLETED event. Its message comes from a switch-back timeout or failure
         * when the history contains one, otherwise from the record's own error message.
         * Maintenance mode is turned off, and COMPLETED is set in memory before sending, so the
         * worker loop sees it even once the record is closed.
         */
        private void completeUpgrade(String sessionId) {
            SystemEventLogIF sysEvntLog = getUpgradeEventLog(sessionId);
            UpgradeEventTypeIF upgradeEventTypeIF = UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_COMPLETED;
            String errorMessage;
            if(sysEvntLog.getExtraInfo().contains(UpgradeStates.SWITCH_BACK_RESOURCES_TIMED_OUT.name())) {
                errorMessage = UpgradeStates.SWITCH_BACK_RESOURCES_TIMED_OUT.getMessage();
            } else if(sysEvntLog.getExtraInfo().contains(UpgradeStates.SWITCH_BACK_RESOURCES_FAILED.toString())) {
                errorMessage = UpgradeStates.SWITCH_BACK_RESOURCES_FAILED.getMessage();
            } else {
                errorMessage =  sysEvntLog.getErrorMessage();
            }

            if(dashboardService.isMaintenanceModeEnabled()) {
                dashboardService.setMaintenanceMode(false);
            }

            setCurrentState(UpgradeStates.COMPLETED);
            sendInitUpgradeEvent(sysEvntLog, upgradeEventTypeIF, UpgradeStates.COMPLETED, errorMessage);
        }

        /**
         * The exit code is translated into an error message through
         * UpgradeErrorCode.fromCommandCode, and UPGRADE_FAILED is recorded on the log returned by
         * the launch event.
         */
        private void handleNonZeroExitCode(int exitCode, SystemEventLogIF systemEventLogIF) {
            String errorMessage = "Non-Zero exit code obtained from cbced upgrade script:" + exitCode + ". " +
                UpgradeErrorCode.fromCommandCode(exitCode).getErrorDetails().getErrorMessage();
            logger.error("Non-Zero exit code obtained from cbced upgrade script: {} {}", exitCode, errorMessage);
            sendInitUpgradeEvent(systemEventLogIF, UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_FAILED, 
                           UpgradeStates.UPGRADE_FAILED, errorMessage);
            setCurrentState(UpgradeStates.UPGRADE_FAILED);
        }
    }

    /**
     * Loads upgrade.conf from the given folder and copies only keys that start with this version's
     * prefix, trimming keys and values. Worked case: with prefix V3_5_, "V3_5_UPGRADE_KERNEL =
     * yes" is kept, while a key for another version is ignored. Any failure clears upgradeConfig
     * and throws a ZebiException, so a bad file never leaves partial settings behind.
     */
    public Map<String, String> fetchUpgradeConfig(String configFilePath) {
        String filePath = configFilePath + "/" + CONFIG_FILE;
        String verPrefix = getVersionPrefix();
        try {
            properties = FileUtil.fetchProperties(filePath);
            for (java.util.Map.Entry<Object, Object> e : properties.entrySet()) {
                String key = (String) e.getKey();
                String value = (String) e.getValue();
                if(key.startsWith(verPrefix)) {
                    upgradeConfig.put(key.trim(), value.trim());
                    logger.info(key.trim() + ",  " + value.trim());
                }
            }
        } catch (Exception e) {
            logger.error("Failed to fetch properties {} of file ", filePath, e);
            upgradeConfig.clear();
            throw new ZebiException("Failed to fetch properties "+ filePath + " of file ");
        }
        return upgradeConfig;
    }

    /**
     * Runnable that drives the state machine to an end state on the executor thread. The
     * new-upgrade constructor runs on the caller's thread, so config, state plan, start event and
     * maintenance mode are all in place before the worker is queued. The no-argument constructor
     * resumes from the stored record.
     */
    private class UpgradeWorker implements Runnable {

        String path = null;
        UpgradeStateMachine stateMachine;
        String sessionId;

        protected UpgradeWorker(String version, String upgradeFolderPath, String jobId) {
            // A path that is not a directory stays null, so the config is read from
            // "null/upgrade.conf", which fails and makes this constructor throw to the caller
            // before anything is queued.
            if (FileUtil.isDirectory(upgradeFolderPath)) {
                this.path = upgradeFolderPath;
            }
            this.sessionId = jobId;

            fetchUpgradeConfig(this.path);
            stateMachine = new UpgradeStateMachine(version, this.sessionId, this.path);
            setStates(stateMachine.populateStates());
            // The job's record must already exist, normally from the pre-checks. Its state is set
            // to STARTED before the UPGRADE_STARTED event is built from it, and maintenance mode
            // is switched on last.
            SystemEventLogIF upgradeEventLog = getUpgradeEventLog(jobId);
            upgradeEventLog.setState(EventStateIF.STARTED.getStateName());
            sendInitUpgradeEvent(upgradeEventLog, UpgradeEventTypeIF.INTELLI_FLASH_UPGRADE_STARTED, 
                           UpgradeStates.UPGRADE_STARTED, "");
            dashboardService.setMaintenanceMode(true);
        }

        /**
         * Resume constructor used by init: the job id and path come from whatever unfinished
         * record the state machine found, and both are null when there is none.
         */
        public UpgradeWorker() {
            stateMachine = new UpgradeStateMachine();
            this.sessionId = stateMachine.jobId;
            this.path = stateMachine.upgradePath;
            setStates(stateMachine.populateStates());
        }

        /**
         * Grants the system role on the executor thread for the whole run. It takes the first
         * step, then loops every 5 s calling nextState and demanding that the state changes each
         * time. It stops on COMPLETED, failure, timeout, restart or reboot, or when the record
         * closes; then it cleans up and may upgrade the peer.
         */
        @Override
        public void run() {
            authenticationService.grantSystemRole();
            // Nothing to resume or start, which is the normal startup case when no upgrade was
            // running.
            if (stateMachine.getCurrentState().equals(UpgradeStates.UPGRADE_NOT_STARTED)) {
                return;
            }

            SystemEventLogIF upgradeEventLog = getUpgradeEventLog(sessionId);
            // Blocks a job whose history shows pre-checks started but never done, including
            // skip-flag requests after a failed check. A history with
            // UPGPRECHECK_DONE_WITH_WARNINGS passes, since that name contains UPGPRECHECK_DONE.
            if(upgradeEventLog.getExtraInfo().contains(UpgradeStates.UPGPRECHECK_STARTED.name()) &&
                   !upgradeEventLog.getExtraInfo().contains(UpgradeStates.UPGPRECHECK_DONE.name())) {
                String error = "Unable to proceed with upgrade as pre checks are not performed.";
                logger.error(error);
                updateErrorStateAndNotify(sessionId, error, UpgradeStates.UPGRADE_FAILED);
                stateMachine.setCurrentState(UpgradeStates.UPGRADE_FAILED);
                return;
            }
            UpgradeStates currentState = stateMachine.getCurrentState();
            UpgradeStates previousState = currentState;
            // The first step is taken only from UPGRADE_STARTED, a fresh start, or from REBOOT, a
            // resume after the kernel reboot. Other resumed states go straight into the loop.
            if ((currentState == UpgradeStates.UPGRADE_STARTED) || (currentState == UpgradeStates.REBOOT))
            stateMachine.nextState();  //may switch resources
            currentState = stateMachine.getCurrentState();
            if (currentState != previousState)
                previousState = currentState;
            // Each pass takes one nextState step and then checks that the state moved. A pass that
            // leaves the state unchanged is treated as stuck, and the upgrade is failed with a
            // message naming that state.
            while((currentState != UpgradeStates.COMPLETED)
                      && (currentState != UpgradeStates.UPGRADE_FAILED)
                      && (currentState != UpgradeStates.UPGRADE_TIMED_OUT)) {
                logger.info("current state of upgrade is: " + currentState);
                currentState = stateMachine.getCurrentState();
                // The script is restarting the server or rebooting, so the worker exits. The
                // upgrade continues after the restart, when init resumes it with a new worker.
                if (currentState == UpgradeStates.RESTARTING_TOMCAT || currentState == UpgradeStates.REBOOT) {
                    logger.info("RESTART state detected, Server rebooting as part of upgrade..");
                    break;
                }
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }
                stateMachine.nextState();
                SystemEventLogIF systemEventLogIF = checkForRunningUpgrade();
                // Once no unfinished record is left, for example after completeUpgrade, the loop
                // ends without the progress check.
                if(systemEventLogIF == null || systemEventLogIF.isCompleted()) {
                    break;//UpgradeCompleted
                }
                currentState = stateMachine.getCurrentState();
                if (previousState != currentState) {
                    previousState = currentState;
                } else {
                    String error = "Unable to proceed with upgrade from the state "+currentState+
                                       ",  due to unexpected error. Please check the logs.";
                    logger.error(error);
                    SystemEventLogIF sysEventLog = checkForRunningUpgrade();
                    if(sysEventLog != null) {
                        updateErrorStateAndNotify(sysEventLog.getJobId(), error, UpgradeStates.UPGRADE_FAILED);
                        stateMachine.setCurrentState(UpgradeStates.UPGRADE_FAILED);
                    }
                    break;
                }
            }
            currentState = stateMachine.getCurrentState();
            // Maintenance mode is left on across a restart or reboot, so it stays on until the
            // resumed worker finishes; any other exit switches it off.
            if((currentState != UpgradeStates.RESTARTING_TOMCAT) 
                   && (currentState != UpgradeStates.REBOOT)) {
                if(dashboardService.isMaintenanceModeEnabled()) {
                    dashboardService.setMaintenanceMode(false);
                }
            }

            // The disk cache is cleared after every run; a failure is only logged.
            try {
                diskService.clearDiskCache();
            } catch(Exception e) {
                logger.error("Error in clearing disk cache");
            }

            // In HA with full upgrade enabled, a successful local upgrade goes on to upgrade the
            // peer when its version still differs. Errors there are logged and do not change this
            // node's outcome.
            if (currentState == UpgradeStates.COMPLETED) {
                logger.info("Upgrade finished.");
                if (haSupported()) {
                    Boolean fullUpgradeEnabled = haUpgrade.isFullUpgradeEnabled();
                    logger.info("full upgrade enabled : " + fullUpgradeEnabled);
                    if (fullUpgradeEnabled) {
                        try {
                            if (!haUpgrade.getZebiVersion().equals(
                                haUpgrade.getPeerZebiVersion())) {
                                haUpgrade.upgradePeerZebi();
                            }
                        } catch (Exception e) {
                            logger.error("Unable to upgrade peer zebi.", e);
                        }
                    }
                }
            }
        }
       /**
        * Delegate kept for code inside the worker; run reads the state machine directly.
        */
       private UpgradeStates getCurrentState() {
            return stateMachine.getCurrentState();
       }
    }
    
    /**
     * Replaces the TDPS package with the completed download for the given version, and throws if
     * none is recorded. The current files are deleted before the unzip, and the deletion's exit
     * code is not checked, so only the unzip exit code decides success. The outcome goes out as a
     * TDPS completed or failed event under a new UUID.
     */
    public void upgradeTdpsVersion(String version){
        String currentTdpsVersion = tdpsService.getTDPSInstallerVersion();
        List<UpgradeDownloadTracking> udtList = udtDao.getCompletedDownload(version, "", "TDPS");
        if (udtList.size() == 0) {
            throw new ZebiException("TDPS upgrade failed. Upgrade version "
                                        + "'" + version + "' not found.");
        } 
        //Remove current TDPS files
        String absolutePath = "/zebi/apps/tdps/*";
        commandExecutor.executeCBCommand("deleteFolderRecursively " + absolutePath,"misc.pl");
        // With several completed downloads for the version, the first row returned by the DAO is
        // used.
        String upgradePath =  udtList.get(0).getUpgradeFolderPath();
        int returnVal =  commandExecutor.executeCBCommand("unzip " + upgradePath + " "
                                                              + "/zebi/apps/tdps/", "misc.pl");
        boolean success = true;
        String msg = "TDPS Version has been upgraded from " + "'" + 
            currentTdpsVersion + "'" +  " to " +  
            "'" + version + "'" + " on node " + systemInfoService.getLocalHostName() + "."; 
        msg = (returnVal == 0) ? msg : ("TDPS Version upgrade from "  +  
                                            "'" + currentTdpsVersion + "'" +  " to " +  
                                            "'" + version + "'" + " failed on node " + 
                                            systemInfoService.getLocalHostName() + ".");
        success = (returnVal == 0) ? success : false;
        logger.info(msg);
        UpgradeEventTypeIF upgradeEventTypeIF = (success) ? 
            UpgradeEventTypeIF.TDPS_UPGRADE_COMPLETED : UpgradeEventTypeIF.TDPS_UPGRADE_FAILED;
        UpgradeEventData upgradeEventData = new UpgradeEventData();
        EventGeneralData eventGeneralData = 
            new EventGeneralData(UUID.randomUUID().toString(),
                                 "TDPS", "tdps-service", msg, msg);
        eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, 
                                          upgradeEventTypeIF, 
                                          eventGeneralData, upgradeEventData);
    }
    
    /**
     * Upgrades only when the download manager reports a non-empty latest upgradable version;
     * otherwise it returns without doing anything.
     */
    public void upgradeTdpsToLatestUpgradableVersion(){
        String latestVersion = downloadManager.getTdpsLatestUpgradableVersion();
        if(!StringUtil.isEmpty(latestVersion)){
            upgradeTdpsVersion(latestVersion);
        }
    }
    
   
    /**
     * Builds the event payload: local host, old and new versions, and the state history turned
     * into a list of messages by UpgradeStatesHelper.
     */
    public IEventSpecificDataIF getEventSpecificData(String oldVersion,
                                                     String newVersion, String extraInfo) {
        String localHostName = systemInfoService.getLocalHostName();
        List<String> stateMessageList = UpgradeStatesHelper.stateToMessageList(extraInfo);
        UpgradeProcessEventData upgradeProcessEventData =
            new UpgradeProcessEventData(localHostName, oldVersion, newVersion, stateMessageList);
        return new UpgradeEventData(upgradeProcessEventData);
    }

    /**
     * Builds the general part of an upgrade event. The description placeholders from_version,
     * to_version, node_name and array_os_name are filled from the arguments and system info, and
     * the source is "upgrade-manager". Extra info carries the state history, which
     * createUpgradeEvent appends to.
     */
    public EventGeneralData getEventGeneralData(String uuid, String targetEntity, String currentVersion,
                                                 String newVersion, String errorMessage, String extraInfo) {
        
        Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
        eventDescriptionParameters.put("<from_version>",
                                       currentVersion);
        eventDescriptionParameters.put("<to_version>",
                                       newVersion);
        eventDescriptionParameters.put("<node_name>",
                                       systemInfoService.getLocalHostName());
        
        eventDescriptionParameters.put("<array_os_name>",
                                       systemInfoService.getArrayOSName());
        EventGeneralData eventGeneralData = null;

        eventGeneralData
            =
            new EventGeneralData(uuid,
                                 targetEntity,
                                 "upgrade-manager",
                                 eventDescriptionParameters,
                                 errorMessage);
        eventGeneralData.setExtraInfo(extraInfo);
        // Update-on-duplicate lets repeated events for one job id rewrite the stored record, which
        // getUpgradeEventLog then reads back as a single row.
        eventGeneralData.setActionOnDuplicateRecord(ActionOnDuplicateRecord.UPDATE_ON_DUPLICATE);
        return eventGeneralData;

    }

    /**
     * Builds the target entity used as the job's key data: "host|old;new|path". Worked case: host
     * n1, 3.5 to 4.0, path /u gives "n1|3.5;4.0|/u". A path or host containing a pipe would add
     * parts that parseTargetEntity ignores or misreads.
     */
    private String createTargetEntity(String newVersion, String oldVersion, String path) {
        StringBuilder sb = new StringBuilder();
        String localHostName = systemInfoService.getLocalHostName();
        sb.append(localHostName).append(SEPARATOR).append(oldVersion).append(";").append(newVersion)
            .append(SEPARATOR).append(path);
        return sb.toString();
    }

    /**
     * Inverse of createTargetEntity. Parts beyond the third are ignored, and fewer than three
     * parts make the array indexing throw.
     */
    public Map<String, String> parseTargetEntity (String targetEntity) {
        // Format: host|oldVersion;newVersion|path, as built by createTargetEntity
        String[] split = targetEntity.split(SEPARATOR_REGEX);
        Map<String, String> targetEntitySplit = new HashMap<String, String>();
        targetEntitySplit.put(HOST_NAME, split[0]);
        targetEntitySplit.put(VERSION_INFO, split[1]);
        targetEntitySplit.put(UPGRADE_FILE_PATH, split[2]);
        return targetEntitySplit;
    }

    /**
     * Returns the merged version history of both controllers, newest version first. Controller A's
     * dates always come first in each pair, or the local dates outside HA. A history that cannot
     * be read is logged and treated as empty, so one unreachable node still yields the other
     * node's rows.
     */
    public List<Pair<String, Pair<String,String>>> getUpgradeHistoryHA() {
        
        List<Pair<String,String>> versionHistory = null;
        try {
            versionHistory  = getUpgradeHistory();
        }catch(Exception e){
            logger.error(e.getMessage());
        }
        List<Pair<String,String>> peerVersionHistory = null;
        if (haSupported()) {
            try {
                peerVersionHistory = haUpgrade.getUpgradeHistory();
            }catch(Exception e){
                logger.error(e.getMessage());
            }
        }
        boolean controllerA = clusterService.isControllerA() || !haSupported();
        if (controllerA){
            return mergeUpgradeHistory(versionHistory, peerVersionHistory);
        } else {
            return mergeUpgradeHistory(peerVersionHistory, versionHistory);
        }

    }

    /**
     * Merges two version-to-date lists into rows of version, date on A and date on B, using ""
     * where a node lacks that version. A repeated version in one list keeps its last date. Worked
     * case: A [(4.0,"100"),(3.5,"50")] and B [(4.0,"120")] give
     * [(4.0,("100","120")),(3.5,("50",""))].
     */
    private List<Pair<String, Pair<String,String>>> mergeUpgradeHistory(List<Pair<String, String>> versionHistoryA,
                                                                        List<Pair<String, String>> versionHistoryB) {
        if (versionHistoryA == null) {
            versionHistoryA = Collections.emptyList();
        }
        if (versionHistoryB == null) {
            versionHistoryB = Collections.emptyList();
        }
        List<Pair<String, Pair<String,String>>> versionToDateADateBList = new ArrayList<Pair<String, Pair<String,String>>>();
        Map<String, Pair<String,String>> versionToDateADateBMap = new HashMap<String, Pair<String,String>>();
        for (Pair<String, String> versionToDatePair : versionHistoryA) {
            if (!versionToDateADateBMap.containsKey(versionToDatePair.getFirst())) {
                versionToDateADateBMap.put(versionToDatePair.getFirst(), 
                                            new Pair<String, String>(versionToDatePair.getSecond(), ""));
            } else {
                Pair<String, String> dateAtoDateB = versionToDateADateBMap.get(versionToDatePair.getFirst());
                dateAtoDateB.setFirst(versionToDatePair.getSecond());
            }
        }
        for (Pair<String, String> versionToDatePair : versionHistoryB) {
            if (!versionToDateADateBMap.containsKey(versionToDatePair.getFirst())) {
                versionToDateADateBMap.put(versionToDatePair.getFirst(),
                                                    new Pair<String, String>("", versionToDatePair.getSecond()));
            } else {
                Pair<String, String> dateAtoDateB = versionToDateADateBMap.get(versionToDatePair.getFirst());
                dateAtoDateB.setSecond(versionToDatePair.getSecond());
            }
        }

        //sort versions
        ArrayList<String> unsortedVersions = new ArrayList<>(versionToDateADateBMap.keySet());
        // Sorted in descending order by swapping the arguments to Version.compareTo, so the newest
        // version comes first, whatever order the map held.
        Collections.sort(unsortedVersions, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                Version version1 = new Version(s1);
                Version version2 = new Version(s2);
                return version2.compareTo(version1);
            }
        });
        for (String unsortedVersion: unsortedVersions) {
            versionToDateADateBList.add(new Pair(unsortedVersion, versionToDateADateBMap.get(unsortedVersion)));
        }
        return  versionToDateADateBList;
    }

    /**
     * Runs getIntelliFlashVersion through misc.pl and parses the upgrade-history part of its
     * output into version and date pairs. The pairs are sorted newest first, and each date is
     * rendered as epoch milliseconds or "". A command failure, a non-zero exit, empty output or
     * any parsing error becomes a ZebiException.
     */
    public List<Pair<String, String>> getUpgradeHistory() {
        List<Pair<Version, Date>> versionHistory = new ArrayList<Pair<Version, Date>>();
        int returnCode = -1;
        String result = null;
        String arrayOSName =  systemInfoService.getArrayOSName();
        try {
           result = commandExecutor.executeCBCommandString("getIntelliFlashVersion", "misc.pl");
           returnCode  =  commandExecutor.getExitStatus(); 
        } catch (Exception e) {
            logger.error("Unable to get the Upgrade Info from {}", arrayOSName);
            throw new ZebiException("Unable to get the Upgrade Info from "  + arrayOSName);
        }
        
        // The exit status is read from commandExecutor after the call, so it reflects the command
        // just run; a null or empty output counts as a failure even with exit 0.
        if (returnCode != 0 || result == null || result.length() == 0){
            throw new ZebiException("System error: unable to get " + arrayOSName + 
                                        " Version Info.");
        }
        try {
            // The output is cut at each ": ". Pieces before the one containing "Zebi Upgrade
            // History" are skipped, and each later piece is one history entry.
            String[] split = result.split(": ");
            boolean historyStarted = false;
            for (String s : split) {
                if (s.contains("Zebi Upgrade History")){
                    historyStarted = true;
                } else if (historyStarted) {
                    Date time = null;
                    String versionHistoryString = s.trim();
                    String[] dateToVersion = versionHistoryString.split(" ");
                    Version version;
                    // A single token is a version with no date. Otherwise the first token is
                    // parsed as the timestamp and the last as the version, so any tokens in
                    // between are ignored.
                    if (dateToVersion.length == 1) {
                        version = new Version(dateToVersion[0]);
                    } else {
                        time = getTime(dateToVersion[0]);
                        version = new Version(dateToVersion[dateToVersion.length - 1]);
                    }
                    versionHistory.add(new Pair(version, time)); 
                }
            }
            Collections.sort(versionHistory, getVersionHistoryComparator());
            List<Pair<String, String>> history = new ArrayList<Pair<String, String>>();
            for (Pair<Version, Date> versionDatePair : versionHistory) {
                String version = versionDatePair.getFirst().toString();
                if (version == null) {
                    continue;
                }
                Date date = versionDatePair.getSecond();
                String dateString;
                // A missing or unparsable date becomes "", matching the empty cells produced by
                // mergeUpgradeHistory.
                if (date == null) {
                    dateString = "";
                }
                else {
                    dateString = date.getTime() + "";
                }
                history.add(new Pair(version, dateString));
            }
            return history;
        }catch(Exception e) {
            logger.error("Unable to process the Upgrade Info from {}", arrayOSName);
            throw new ZebiException("Unable to process the Upgrade Info from "  + arrayOSName);
        }
    }
    
    /**
     * Descending order by Version, the same newest-first order used when merging.
     */
    private Comparator<Pair<Version, Date>> getVersionHistoryComparator() {

        return new Comparator<Pair<Version, Date>>() {
            @Override
            public int compare(Pair<Version, Date> vh1, Pair<Version, Date> vh2) {
                return vh2.getFirst().compareTo(vh1.getFirst());
            }
        };
    }
    
    /**
     * Returns null for an empty string or text that does not match the pattern, logging the
     * mismatch.
     */
    private Date getTime(String time) {
        if (StringUtil.isEmpty(time)) {
            return null;
        }
        Date date = null;
        // Z expects an offset in the +HHmm form. A new formatter per call avoids sharing
        // SimpleDateFormat, which is not thread-safe, between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        try {
            date = sdf.parse(time);
            return date;
        } catch (ParseException e) {
            logger.error("Error in parsing Date. Date Pattern is not matching the format yyyy-MM-dd'T'HH:mm:ssZ");
            return null;
        }
    }

    /**
     * Minor-version list from ZebiVersion. parseVersion treats index 0 as the new version and
     * index 1 as the old one.
     */
    public List<String> getVersionHistoryList() {
        return ZebiVersion.getAllMinorVersions();
    }
  
    /**
     * Replaces the VCP plugin archive with the completed download for the version, and throws if
     * none is recorded. The old file is moved to a _backup name first. Then the new one is copied
     * in, and the backup is deleted on success or moved back on failure. The outcome is sent as a
     * VCP unpack completed or failed event.
     */
    public void upgradeVCPVersion(String version) {

        String currentVcpVersion = pluginRegService.getLatestVcpAvailable().getVersion();
        List<UpgradeDownloadTracking> udtList = udtDao.getCompletedDownload(version, "", "VCP");
        if (udtList.size() == 0) {
            throw new ZebiException("vCenter Plugin upgrade failed. Upgrade version "
                                        + "'" + version + "' not found.");
        }
        String absolutePath = "/zebi/apps/selsario-vCenter/selsario-vcenter-plugin.zip";
        File oldFile = new File(absolutePath);
        File backupFile = new File(absolutePath + "_backup");
        boolean backupSuccess = false;
        boolean success = false;
        // Move old vcp file to ".*_backup" file
        try {
            // A missing old file still counts as a successful backup, so a first install goes on
            // to the copy.
            if (oldFile.exists()) {
                Files.move(oldFile, backupFile);
            }
            backupSuccess = true;
        } catch (IOException ex) {
            logger.error("Error while taking backup of old vCenter Plugin file :- " + ex.getMessage(), ex);
            backupSuccess = false;
        }

        // When the backup move failed, nothing is copied, success stays false, and a failure event
        // is sent with the old file left in place.
        if (backupSuccess) {
            // replace old vcp file by new one
            String upgradePath =  udtList.get(0).getUpgradeFolderPath();
            try {
                Files.copy(new File(upgradePath), oldFile);
                success = true;
            } catch (IOException e) {
                logger.error("Error while upgrading vCenter Plugin file :- " + e.getMessage(),e);
                success = false;
            }
            if (success) {
                if (backupFile.exists()) {
                    backupFile.delete();
                }

            } else {
                // Restores the previous archive from the backup after a failed copy; an error here
                // is only logged, and the event still reports failure.
                try {// revert changes, just move backup file and make it older file that was before upgrade.
                    if (backupFile.exists()) {
                        Files.move(backupFile, oldFile);
                    }
                } catch (IOException e) {
                    logger.error("Error while reverting backup of old vCenter Plugin file :- " + e.getMessage(),e);
                }
            }
        }

        String msg = (success) ?
            "vCenter Plugin Version has been upgraded from " + "'" + currentVcpVersion + "'" +  " to " +
                "'" + version + "'" + " on node " + systemInfoService.getLocalHostName() + "."
            :
            "vCenter Plugin Version upgrade from " + "'" + currentVcpVersion + "'" +  " to " +
                "'" + version + "'" + " failed due to some error on node" + systemInfoService.getLocalHostName() + "." ;
        UpgradeEventTypeIF upgradeEventTypeIF = success ?
            UpgradeEventTypeIF.VCP_PKG_UNPACK_COMPLETED :
            UpgradeEventTypeIF.VCP_PKG_UNPACK_FAILED;
        UpgradeEventData upgradeEventData = new UpgradeEventData();
        EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), "VCP", "upgrade-manager",
                                                                 msg, "");
        eventCreatorIF.createAndSendEvent(UpgradeEventIF.class, upgradeEventTypeIF, eventGeneralData, upgradeEventData);
    }

    /**
     * Same flow as upgradeTdpsVersion for the POWERSHELL download type: delete the installed
     * toolkit files, unzip the first completed download, and report success from the unzip exit
     * code alone.
     */
    public void upgradePowerShellVersion(String version){
        String currentPowerShellVersion = downloadManager.getPowerShellInstallerVersion();
        List<UpgradeDownloadTracking> udtList = udtDao.getCompletedDownload(version, "", "POWERSHELL");
        if (udtList.size() == 0) {
            throw new ZebiException("PowerShell upgrade failed. Upgrade version "
                                        + "'" + version + "' not found.");
        }
        //Remove current PowerShell toolkit files
        String absolutePath = "/zebi/apps/pstk/*";
        commandExecutor.executeCBCommand("deleteFolderRecursively " + absolutePath,"misc.pl");
        String upgradePath =  udtList.get(0).getUpgradeFolderPath();

        int returnVal =  commandExecutor.executeCBCommand("unzip " + upgradePath + " "
                                                              + "/zebi/apps/pstk/", "misc.pl");

        boolean success = true;
        String msg = "Power Shell toolkit Version has been upgraded from " + "'" +
            currentPowerShellVersion + "'" +  " to " +
            "'" + version + "'" + " on node " + systemInfoService.getLocalHostName() + ".";
        msg = (returnVal == 0) ? msg : ("Power Shell toolkit  Version upgrade from "  +
                                            "'" + currentPowerShellVersion + "'" +  " to " +
                                            "'" + version + "'" + " failed on node " +
                                            systemInfoService.getLocalHostName() + ".");
        success = (returnVal == 0) ? success : false;
        logger.info(msg);
        UpgradeEventTypeIF upgradeEventTypeIF = (success) ?
                                                    UpgradeEventTypeIF.POWER_SHELL_PKG_UNPACK_COMPLETED :
                                                    UpgradeEventTypeIF.POWER_SHELL_PKG_UNPACK_FAILED;
        UpgradeEventData upgradeEventData = new UpgradeEventData();
        EventGeneralData eventGeneralData =
            new EventGeneralData(UUID.randomUUID().toString(),
                                 "PowerShell", "pstk-service", msg, msg);
        eventCreatorIF.createAndSendEvent(UpgradeEventIF.class,
                                          upgradeEventTypeIF,
                                          eventGeneralData, upgradeEventData);
        
    }

    /**
     * A return code counts as an error when it is below NOT_NEEDED's code, equal to ERROR_1's
     * code, or above STARTED's code. Callers normalize such codes to ERROR's code before merging.
     */
    private boolean isUpfwError( int returnCode) {
        return (  (UpgradeFwState.NOT_NEEDED.code > returnCode) 
                     ||(UpgradeFwState.ERROR_1.code == returnCode)
                     ||(UpgradeFwState.STARTED.code < returnCode ) );
    }
    /**
     * Earlier merge rule: after error normalization, the lower of the two codes wins. The
     * exception is the pair of NOT_NEEDED with STARTED or NOT_STARTED, where the other side's
     * state is reported. Unlike convertToFirmwareUpgradeStatus, a STARTED node is not reported
     * when the other side's code is lower and not NOT_NEEDED.
     */
    public String convertToFirmwareUpgradeStatusOld( int localReturnCode, int peerReturnCode) {
        logger.debug( "Convert firmware upgrade status(initial), local:{} peer:{}", localReturnCode, peerReturnCode);
        if (isUpfwError(localReturnCode)) localReturnCode = UpgradeFwState.ERROR.code;
        if (isUpfwError(peerReturnCode)) peerReturnCode = UpgradeFwState.ERROR.code;
        int returnCode = Math.min( localReturnCode, peerReturnCode);
        int max = Math.max( localReturnCode, peerReturnCode);
        if (  ( UpgradeFwState.NOT_NEEDED.code == returnCode )
            &&(( UpgradeFwState.STARTED.code == max)
               ||( UpgradeFwState.NOT_STARTED.code == max)) ) {
            returnCode = max;
        }
        UpgradeFwState upgradeStatus = UpgradeFwState.fromCode( returnCode);
        logger.debug( "Convert firmware upgrade status, returnCode:{} upgradeStatus:{}", returnCode, upgradeStatus);
        return upgradeStatus.toString();
    }
    /**
     * Merges the local and peer firmware codes into one state name. After error normalization,
     * STARTED on either node wins. Otherwise the lower code is reported, except that NOT_NEEDED
     * paired with NOT_STARTED reports NOT_STARTED. Worked case: local STARTED and peer ERROR give
     * STARTED; local NOT_NEEDED and peer NOT_STARTED give NOT_STARTED.
     */
    public String convertToFirmwareUpgradeStatus( int localReturnCode, int peerReturnCode) {
        logger.debug( "Convert firmware upgrade status(initial), local:{} peer:{}", localReturnCode, peerReturnCode);
        if (isUpfwError(localReturnCode)) localReturnCode = UpgradeFwState.ERROR.code;
        if (isUpfwError(peerReturnCode)) peerReturnCode = UpgradeFwState.ERROR.code;
        int returnCode = UpgradeFwState.ERROR.code ;
        if ( (UpgradeFwState.STARTED.code == localReturnCode )
            ||(UpgradeFwState.STARTED.code == peerReturnCode )) {
            returnCode = UpgradeFwState.STARTED.code;
        } else {
            int min = Math.min( localReturnCode, peerReturnCode);
            int max = Math.max( localReturnCode, peerReturnCode);
            returnCode = min;
            if (  ( UpgradeFwState.NOT_NEEDED.code == min )
                &&( UpgradeFwState.NOT_STARTED.code == max)) {
                returnCode = max;
            }
        }
        UpgradeFwState upgradeStatus = UpgradeFwState.fromCode( returnCode);
        logger.debug( "Convert firmware upgrade status, returnCode:{} upgradeStatus:{}", returnCode, upgradeStatus);
        return upgradeStatus.toString();
    }

    /**
     * Starts the disk firmware upgrade on both controllers; synchronized, so overlapping calls on
     * this bean run one after the other. Only the UPGDISK type is accepted. A node is started only
     * when its own status is NOT_STARTED. A status or start failure on either node throws, and the
     * local node is started before the peer is looked at.
     */
    public synchronized String startFirmwareUpgradeHA( String fwupType) {
        if ( !"UPGDISK".equals( fwupType)) {
            throw new ZebiException( "Unexpected firmware upgrade type specified: " +fwupType);
        }
        logger.debug( "startFirmwareUpgradeHA, start type:{}", fwupType);
        
        // Check if firmware upgrade is running already at launch
        String initialStatus = getFirmwareUpgradeStatusHA( fwupType);
        // When the merged status is already STARTED, the status is returned without issuing any
        // start.
        if ( UpgradeFwState.STARTED.name().equals( initialStatus)) {
            logger.trace("Start firmware upgrade running already on controller(s), skip new upgrade start, status:{}", initialStatus);
            return initialStatus;
        }
        int localResultCode =  UpgradeFwState.ERROR.code;
        try {
            // getDiskFirmwareUpgradeStatus throws on error codes, so reaching the comparison means
            // the local status is valid.
            localResultCode = getDiskFirmwareUpgradeStatus();
            if (UpgradeFwState.NOT_STARTED.code == localResultCode) {
                localResultCode = startDiskFirmwareUpgrade();
            }
        } catch ( Exception ex) {
            logger.error( "Failed to start disk firmware upgrade on local controller", ex);
            throw new ZebiException( "Failed to start disk firmware upgrade on local controller. "+ex.getMessage(), ex);
        }
        int peerResultCode =  UpgradeFwState.ERROR.code;
        try {
            // The peer status and start go through haUpgrade; the local start has already happened
            // when a peer failure is thrown.
            peerResultCode = haUpgrade.getDiskFirmwareUpgradeStatusOnPeer();
            if (UpgradeFwState.NOT_STARTED.code == peerResultCode) {
                peerResultCode = haUpgrade.startDiskFirmwareUpgradeOnPeer();
            }
        } catch ( Exception ex) {
            logger.error( "Failed to start disk firmware upgrade on peer controller", ex);
            throw new ZebiException( "Failed to start disk firmware upgrade on peer controller. "+ex.getMessage(), ex);
        }
        logger.info( "startFirmwareUpgradeHA, local:{} peer:{}", localResultCode, peerResultCode);
        return convertToFirmwareUpgradeStatus( localResultCode, peerResultCode);
    }
    
    /**
     * Runs drv_fw_upgrade.sh start and maps its exit code: 0 and 2 give STARTED, 1 gives
     * NOT_NEEDED, and 3 or any other code gives ERROR. Only STARTED's or NOT_NEEDED's code is
     * returned; any other outcome throws with a message from processStartFwUpgradeError.
     */
    public int startDiskFirmwareUpgrade() {
        int returnCode = UpgradeFwState.ERROR.code;
        String result = "";
        try {
           result = commandExecutor.executeCBCommandString( "start", "drv_fw_upgrade.sh");
           returnCode  = commandExecutor.getExitStatus(); 
        } catch ( Exception ex) {
            logger.error( "Unable to execute the firmware upgrade start script", ex);
            throw new ZebiException( "Unable to start the firmware upgrade. "+ex.getMessage(), ex);
        }
        
        logger.info( "Start firmware upgrade (drv_fw_upgrade.sh start) returned, returnCode:{} result:{}", returnCode, result);
        if (StringUtil.isWhite( result)){
            logger.warn( "Unexpected empty result from successful firmware upgrade call, drv_fw_upgrade.sh start, result:{}", result);
        }
        UpgradeFwState resultCodeUi = convertStartUpgradeFwToCommonUiStatus( returnCode);
        // Exit codes 0, 1 and 2 map to STARTED or NOT_NEEDED, so processStartFwUpgradeError is
        // reached here only with 3 or an unlisted code.
        if ( ( resultCodeUi.code != UpgradeFwState.STARTED.code) && (resultCodeUi.code != UpgradeFwState.NOT_NEEDED.code) ) {
            if ( StringUtil.isWhite( result)) result = "";
            result = processStartFwUpgradeError( returnCode, result.trim());
            logger.error( "Start firmware upgrade (drv_fw_upgrade.sh start) error, returnCode:{} result:{}", returnCode, result);
            throw new ZebiException( String.format( "Error running process to start the firmware upgrade, error:%d %s", returnCode, result));
        }
        return resultCodeUi.code;
    }
    
    /**
     * Turns a start exit code into a message for the user. For code 3 it adds the name and status
     * of each pool whose ZFS status is not OK. Pool lookup errors are traced and the generic text
     * is kept. A blank result becomes "Unexpected error".
     */
    private String processStartFwUpgradeError( int returnCode, String result) {
        switch ( returnCode) {
        case 0: case 1: 
            break; //known cases, fw_upgrade_not_needed, fw_upgrade_started_already
        case 2: 
            result = "Firmware upgrade(migration) already in progress."; break;
        case 3:  //too many possibilities not conclusive, but help to troublshoot
            try {
                result = "Firmware upgrade requires an online-healthy pool state and low system load. See UI provisioning-pool tab for pool details.";
                StringBuffer sb = new StringBuffer();
                // Each pool is opened through LibZFS; pools that cannot be opened are skipped, and
                // each opened handle is disposed after its status is read.
                List<Pool> pools = poolService.getLightPoolList( false);
                for (Pool pool : pools) {
                    LibZFS mylibzfs = new LibZFS();
                    ZFSPool zfsPool = mylibzfs.getPoolCanFail( pool.getPoolName());
                    if (null != zfsPool) {
                        String status = zfsPool.getStatus().status;
                        if ( !ZPoolStatus.ZPOOL_STATUS_OK.status.equals( status)) {
                            sb.append( String.format( "[%s]-%s ", pool.getPoolName(), status));
                        }
                        zfsPool.dispose();
                    }
                }
                if ( sb.length() > 0) {
                    result += " Invalid Pool(s): "+sb.toString();
                }
            } catch ( Exception ex) {
                logger.trace( "Unexpected error getting pool status, translating platform error", ex);
            }
            break;
        default: logger.warn( "Unexpected platform error for start firmware upgrade:{}", returnCode); 
            break;
        }
        if ( StringUtil.isWhite( result)) {
            result = "Unexpected error";
        }
        return result;
    }
    
    /**
     * Maps the start script's exit code to the common status shared with the status script, which
     * is what convertToFirmwareUpgradeStatus merges. Unlisted codes log a warning and stay ERROR.
     */
    private UpgradeFwState convertStartUpgradeFwToCommonUiStatus( int returnCode) {
        UpgradeFwState statusCommon = UpgradeFwState.ERROR;
        switch ( returnCode ) {
        case 0: statusCommon = UpgradeFwState.STARTED; break;
        case 1: statusCommon = UpgradeFwState.NOT_NEEDED; break;
        case 2: statusCommon = UpgradeFwState.STARTED; break;
        case 3: statusCommon = UpgradeFwState.ERROR; break;
        default:
            logger.warn( "Unexpected platform error, converting to common error. {}-{}", statusCommon.code, statusCommon.state);
            break;
        }
        logger.debug( "Convert start firware upgrade-migration, to common ui public status, startRc:{} commonStatus:{}-{}",
                returnCode, statusCommon.code, statusCommon.state);
        return statusCommon;
    }
    
    /**
     * Reads the firmware status on both controllers for the UPGDISK type. A failure on either node
     * is logged and counted as ERROR instead of throwing, so the merge still returns a state, and
     * STARTED on the other node still wins.
     */
    public String getFirmwareUpgradeStatusHA( String fwupType) {
        if ( !"UPGDISK".equals( fwupType)) {
            throw new ZebiException( "Unexpected firmware upgrade type specified: " +fwupType);
        }
        logger.debug( "getFirmwareUpgradeStatusHA, begin type:{}", fwupType);
        int localResultCode =  UpgradeFwState.ERROR.code;
        try {
            localResultCode = getDiskFirmwareUpgradeStatus();
        } catch ( Exception ex) {
            logger.error( "Failed to get disk firmware upgrade status on local controller", ex);
        }
        int peerResultCode =  UpgradeFwState.ERROR.code;
        try {
            peerResultCode = haUpgrade.getDiskFirmwareUpgradeStatusOnPeer();
        } catch ( Exception ex) {
            logger.error( "Failed to get disk firmware upgrade status on peer", ex);
        }
        logger.info( "getFirmwareUpgradeStatusHA, local:{} peer:{}", localResultCode, peerResultCode);
        return convertToFirmwareUpgradeStatus( localResultCode, peerResultCode);
    }
    
    /**
     * Runs drv_fw_upgrade.sh status and returns its raw exit code when isUpfwError does not flag
     * it. A flagged code or a failed call throws. A blank output is only warned about, since the
     * exit code alone carries the state.
     */
    public int getDiskFirmwareUpgradeStatus() {
        int returnCode = UpgradeFwState.ERROR.code;
        String result = null;
        try {
            result = commandExecutor.executeCBCommandString( "status", "drv_fw_upgrade.sh");
            returnCode  = commandExecutor.getExitStatus();
        } catch ( Exception ex) {
            logger.error( "Unable to get the firmware upgrade status", ex);
            throw new ZebiException( "Unable to get the firmware upgrade status. "+ex.getMessage(), ex);
        }
        logger.info( "Get firmware upgrade status-state, returnCode:{} result:{}", returnCode, result);
        if ( isUpfwError( returnCode)) {
            logger.error( "Get firmware upgrade status (drv_fw_upgrade.sh status) error, returnCode:{} result:{}", returnCode, result);
            throw new ZebiException( String.format( "Error running process to get firmware upgrade status, error:%d result:%s", returnCode, result));
        }
        if ( StringUtil.isWhite( result)) {
            logger.warn( "Unexpected empty result from successful firmware status call, drv_fw_upgrade.sh status, result:{}", result);
        }
        return returnCode;
    }
    
    /**
     * Checks, in order, that the array is in HA mode, the peer is reachable, both nodes booted as
     * a cluster, and both run the same version. The first failed check throws a ZebiException with
     * a message for the user. When all pass, it returns the merged firmware status. Synchronized
     * like startFirmwareUpgradeHA, so these two do not interleave on this bean.
     */
    public synchronized String validateFirmwareUpgradeHA( String fwupType) {
        if ( !"UPGDISK".equals( fwupType)) {
            throw new ZebiException( "Unexpected firmware upgrade type specified: " +fwupType);
        }
        logger.info( "Validating the firmware upgrade for {} ", fwupType);

        //Check if cluster supported and peer can be reached
        try {
            if ( !haSupported()) {
                throw new ZebiException( "Array is not in cluster high availability(HA) mode." +
                                         " Please make sure both nodes are clustered before upgrading device firmware.");
            }
            if (!haUpgrade.isPeerNodeReachable()) {
                throw new ZebiException( "Peer controller can not be reached." +
                                         " Please make sure both nodes are running and accessible before upgading device firmware.");
            }
        } catch(ZebiException zex) {
            // Rethrown unchanged so the specific messages above reach the caller instead of the
            // generic wrapper below.
            throw zex;
        } catch(Exception ex) { 
            throw new ZebiException( "Unable to determine if cluster is supported and peer node is reachable."+
                                         " Make sure both nodes are running in HA mode before firmware upgrade is attempted. "+ ex.getMessage(), ex);
        }
        // Check if both nodes are part of cluster
        String hostName = "";
        // The message tail is set before hostName is tested, and is thrown only when a non-cluster
        // node was found; when both nodes are clustered, hostName stays blank and nothing is
        // thrown. If both nodes are non-cluster, the peer host is named. A failure here builds
        // "Unable to determine ..." from the two parts.
        String clusterNodeStatus = "success";
        try {
            HAStatus haStatus = clusterService.getHAStatus();
            if (haStatus.getLocalMode() != ClusterMode.BOOT_AS_CLUSTER.code) {
                hostName = haStatus.getLocalHost();
            }
            if (haStatus.getPeerMode() != ClusterMode.BOOT_AS_CLUSTER.code) {
                hostName = haStatus.getPeerHost();
            }
            clusterNodeStatus = " node was found in non high availability(HA) mode. To upgrade the firmware both nodes must be clustered.";
        } catch ( Exception ex) {
            hostName = "Unable to";
            clusterNodeStatus = " determine if cluster state is valid for firmware upgrade, due to "+ex.getMessage();
        }
        if ( !StringUtil.isWhite( hostName)) {
            throw new ZebiException(hostName + clusterNodeStatus);
        }
        // Check if both nodes are running the same version
        try {
            // contentEquals compares the exact version strings, so any textual difference, not
            // only a different release, blocks the firmware upgrade.
            String localVersion = getZebiVersion();
            String peerVersion  = haUpgrade.getPeerZebiVersion();
            if (!localVersion.contentEquals( peerVersion )) {
                throw new ZebiException(String.format( "Local storge OS version [%s] does not match peer version [%s]. " +
                                        "Please upgrade all controllers to the same version before upgrading the firmware.",
                                        localVersion, peerVersion));
            }
            logger.info( "Local zebiversion:{} peer zebiversion:{}", localVersion, peerVersion);
        } catch(ZebiException zex) {
            throw zex;
        } catch(Exception ex) {
            throw new ZebiException( "Unable to determine if controller versions match."+
                                         " Make sure both nodes are running in HA mode before firmware upgrade is attempted. "+ ex.getMessage(), ex);
        }
        logger.info( "All tests have passed for firmware upgrade validation: "+fwupType);
        return getFirmwareUpgradeStatusHA( fwupType);
    }
}
