/*
 * Gathers a timestamped diagnostic bundle from a storage appliance and posts it to a remote
 * support server over HTTP, as a scheduled task. A scheduler call to run starts a watchdog thread
 * and submits AnalyticsHistoryUploadHandler to a cached thread pool. The handler checks that
 * uploads are enabled and that this node owns the array resource group, probes the server, pulls
 * per-feature overrides into OMAP and works out the time window to cover. It then builds the local
 * bundle through prepareAndCollectData while haService builds the peer's bundle in parallel,
 * copies the peer zip across, and posts both zips with JSON metadata in one multipart request with
 * retries. Every collector step is gated by featureEnabled, which reads OMAP and
 * currentCollectionType, and ends with handleInterruption so that a cancelled run stops between
 * steps.
 */
package com.selsario.skywalk.intellicare;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsario.downloader.SelsarioDownloader;
import com.selsario.skywalk.analytic.service.ServiceStateMaintainer;
import com.selsario.skywalk.analytic.service.ZebiAnalyticService;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.rrd.dsNameCache.DSNameCacheManager;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.extServers.vmware.VMWareAccessService;
import com.selsario.skywalk.extServers.vmware.dto.VMWareServer;
import com.selsario.skywalk.extServers.windows.dto.WindowsServer;
import com.selsario.skywalk.extServers.windows.service.WindowsDatabaseService;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.extServers.vmware.dto.IC_VMWareServer;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.extServers.windows.dto.IC_WindowsServer;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.fc.dto.IC_FcHbaPort;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.fc.dto.IC_FcRemoteHbaPort;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.iscsi.dto.IC_IscsiInitiator;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.iscsi.dto.IC_IscsiTarget;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.maintenance.dto.IC_Disk;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.maintenance.dto.IC_JBOD;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.maintenance.dto.IC_Satadom;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.monitoring.dto.IC_SystemEventLog;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.network.smtp.dto.IC_SMTPConfig;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.project.dto.IC_Pool;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.project.dto.IC_Project;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.project.dto.IC_Volume;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.replication.dto.IC_ReplicationConfig;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.replication.dto.IC_ReplicationHistory;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.replication.license.dto.IC_ReplicationLicenseConfig;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.san.sanGroups.dto.IC_HostGroup;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.san.sanGroups.dto.IC_TargetGroup;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.service.activeDirectory.dto.IC_ActiveDirectory;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.service.nfs.dto.IC_NFSServer;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.service.scheduler.dto.IC_Schedule;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.service.snapshots.IC_Snapshot;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.service.snapshots.IC_SnapshotSchedule;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.share.dto.IC_Share;
import com.selsario.skywalk.intellicare.dto.org.jvnet.solaris.libzfs.util.IC_PoolIOStatData;
import com.selsario.skywalk.ipmi.dto.IpmiConfiguration;
import com.selsario.skywalk.ipmi.service.IpmiService;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.maintenance.dto.Appliance;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.dto.IncludeType;
import com.selsario.skywalk.maintenance.dto.JBOD;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.monitoring.dto.query.SystemAnalyticsQuery;
import com.selsario.skywalk.monitoring.dto.query.UserDataAnalyticsEntity;
import com.selsario.skywalk.monitoring.dto.query.enums.ProtocolType;
import com.selsario.skywalk.monitoring.dto.query.enums.SystemAnalyticsType;
import com.selsario.skywalk.monitoring.dto.query.enums.TimeRangeType;
import com.selsario.skywalk.monitoring.dto.query.enums.UserDataAggregationType;
import com.selsario.skywalk.monitoring.dto.query.graphing.UserDataAnalyticsQueryForGraph;
import com.selsario.skywalk.monitoring.dto.results.GenericAnalyticsResult;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResult;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResultContainer;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.network.smtp.dto.SMTPConfig;
import com.selsario.skywalk.network.smtp.service.SMTPConfigService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventDataIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.UploadedAnalyticHistoryDataIF;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationHistory;
import com.selsario.skywalk.replication.license.dto.ReplicationLicenseConfig;
import com.selsario.skywalk.replication.license.service.ReplicationSourceLicensingService;
import com.selsario.skywalk.replication.service.ReplicationConfigService;
import com.selsario.skywalk.replication.service.ReplicationHistoryService;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.security.dto.UserAccount;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.security.service.UserAccountService;
import com.selsario.skywalk.service.activeDirectory.dto.ActiveDirectory;
import com.selsario.skywalk.service.activeDirectory.service.ADService;
import com.selsario.skywalk.service.nfs.dto.NFSServer;
import com.selsario.skywalk.service.nfs.service.NFSConfigService;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;
import com.selsario.skywalk.service.scheduler.RunnerNotReadyException;
import com.selsario.skywalk.service.scheduler.TaskScheduler2;
import com.selsario.skywalk.service.scheduler.dto.Schedule;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.ssl.service.SslService;
import com.selsario.skywalk.syslogs.EventsQueryFiltersData;
import com.selsario.skywalk.syslogs.SystemLogDisplayService;
import com.selsario.skywalk.system.service.CommonInfoService;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.skywalk.zebiInfo.CustomerInfo;
import com.selsario.skywalk.zebiInfo.service.CustomerInfoService;
import com.selsario.skywalk.zebiupgrade.ZebiVersion;
import com.selsario.solaris.lib.disk.DiskInfo;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.PreDestroy;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.ZPoolStatus;
import org.jvnet.solaris.libzfs.jna.zpool_prop_t;
import org.jvnet.solaris.libzfs.util.PoolIOStatData;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring singleton that the task scheduler drives through run(token, poolName). The instance
 * fields OMAP, currentCollectionType, analyticsTempStore, taskFuture and monitorThread are
 * overwritten by each run and read by the collector methods further down. The token check in run
 * turns away a second run with the same token while the first still holds it.
 */
@Service("analyticsHistoryDataUploader")
public class AnalyticsHistoryDataUploader extends BaseZFSService implements ISchedulerInterface {
    @Logging
    protected Logger logger;

    /**
     * Pool for the upload handler, the parallel peer-collection call and the manual reachability
     * probe. It is created in startService, replaced by the watchdog when a run is stuck, and
     * recreated by run whenever it is found null, shut down or terminated.
     */
    private ExecutorService cachedThreadExecutor;

    /**
     * Watchdog started by run and interrupted by the handler's finally block; if it wakes up
     * before that interrupt arrives it replaces the executor.
     */
    private Thread monitorThread = null;

    /**
     * Tokens of runs in progress. The set is static and is touched only through the three
     * synchronized static helpers below, which all lock on the class.
     */
    private final static HashSet<String> ACTIVE_TOKEN_SET = new HashSet<String>();

    /**
     * Future of the current handler, kept so interruptCurrentTask can cancel it with interruption.
     */
    private Future<?> taskFuture;

    /**
     * Root folder for this run's work directory and zip files. determineOptimalTempFolder chooses
     * it afresh at the start of each prepareAndCollectData, and uploadDataToIntellicare reads it
     * again to find both zips.
     */
    private String analyticsTempStore;

    /**
     * Base folder used for the temp store when neither a pool nor /tmp is chosen; its analytics
     * folder is also emptied at the start of every collection.
     */
    @Value("${system.share.path}")
    private String systemSharePath = "/ZebiSystem/system";

    /**
     * Source logs read by dumpDiffOfLogsToFiles; each is paired with an output name from the
     * constants below and a type string that selects its timestamp parser.
     */
    private final static String ZEBI_UI_LOG_FILE_PATH = "/var/log/selsario/zebi/zebiui.log";
    private final static String ZEBI_REP_LOG_FILE_PATH = "/var/log/selsario/zebi/zebirep.log";
    private final static String ZEBI_AUDIT_LOG_FILE_PATH = "/var/log/selsario/zebi/audit.log";
    private final static String ZEBI_EXEC_LOG_FILE_PATH = "/var/log/selsario/exec.log";
    private final static String VAR_ADM_MESSAGE_LOG_FILE_PATH = "/var/adm/messages";
    private final static String CBCE_LOG_FILE_PATH = "/var/log/selsario/cbce.log";
    private final static String WATCHER_LOG_FILE_PATH = "/var/log/selsario/watcher.log";
    private final static String CATALINA_OUT_FILE_PATH = "/var/log/selsario/catalina.out";
    /**
     * Folder whose files dumpDiffOfSvcLogFilesToOneFile merges, keeping only files modified after
     * the window start.
     */
    private final static String SVC_LOGS_FOLDER_PATH = "/var/svc/log";

    /**
     * Timestamp layouts for each log family. Patterns without a year parse to a date in 1970,
     * which is why processLogs and processLogsToOneFile move the window start into 1970 before
     * comparing. For example "03-15 10:20:30.456" under this pattern becomes 15 March 1970,
     * 10:20:30.456 local time.
     */
    private final static SimpleDateFormat ZEBI_UI_LOG_TIME_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    private final static SimpleDateFormat ZEBI_REP_LOG_TIME_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    private final static SimpleDateFormat ZEBI_AUDIT_LOG_TIME_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    /**
     * Exec log timestamps carry the year and take the first 20 characters ("yyyy MMM dd HH:mm:ss"
     * is 4+1+3+1+2+1+8), so this log is compared against the real start time.
     */
    private final static SimpleDateFormat ZEBI_EXEC_LOG_TIME_FORMAT = new SimpleDateFormat("yyyy MMM dd HH:mm:ss");
    /**
     * Also carries the year; the pattern is 24 characters wide, matching the substring(0, 24)
     * taken from each catalina line.
     */
    private final static SimpleDateFormat CATALINA_LOG_TIME_FORMAT = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS");
    /**
     * Applied to a month-day-time string that the parsers assemble from a syslog-style line; see
     * the adm-messages branch in processLogs.
     */
    private final static SimpleDateFormat ADM_MESSAGE_TIME_FORMAT = new SimpleDateFormat("MMM-dd-HH:mm:ss");

    /**
     * Cap of 10 MiB, 10,485,760 bytes, used both while copying a log tail and when truncating a
     * collected file that grew past it.
     */
    private final static long MAX_LOG_SIZE_FOR_UPLOAD = 1024 * 1024 * 10;

    /**
     * Entry names inside the bundle; collectAllZebiData also lists them under log-file-names in
     * the metadata.
     */
    private final static String ZEBI_UI_LOG = "zebiui.log";
    private final static String ZEBI_REP_LOG = "zebirep.log";
    private final static String ZEBI_AUDIT_LOG = "audit.log";
    private final static String ZEBI_EXEC_LOG = "exec.log";
    private final static String ADM_MESSAGES = "adm.messages";
    private final static String FMDUMP_INFO_HIGH_VAL = "fmdump-info-high-val";
    private final static String FMDUMP_INFO = "fmdump-info";
    private final static String FMDUMP_ERROR = "fmdump-error";

    /**
     * Platform line separator bytes, used as the record separator in the analytics files and as
     * the per-line byte allowance when processLogs works out how far back from the end of a log to
     * start copying.
     */
    private final static byte[] NEW_LINE_BYTES = System.getProperty("line.separator").getBytes();

    private final static String CBCE_LOG = "cbce.log";

    private final static String WATCHER_LOG = "watcher.log";

    private final static String CATALINA_OUT = "catalina.out";

    private final static String VAR_SVC_FILE = "var_svc.log";

    /**
     * Synchronized on the class, like its two siblings, so each check or update of
     * ACTIVE_TOKEN_SET from scheduler and worker threads runs alone.
     */
    private final static synchronized boolean isTokenActive(String token) {
        return ACTIVE_TOKEN_SET.contains(token);
    }

    private final static synchronized void addTokenToActiveSet(String token) {
        ACTIVE_TOKEN_SET.add(token);
    }

    private final static synchronized void removeTokenFromActiveSet(String token) {
        ACTIVE_TOKEN_SET.remove(token);
    }

    /**
     * Per-feature overrides from the server, keyed by feature name; each value is a small map with
     * keys such as status, value and extra-info. processConfigOverrides or setOverrides empties
     * and refills it, featureEnabled and the override checks read it, and it is handed to the peer
     * call so both controllers see the same settings.
     */
    private final Map<String, Map<String, String>> OMAP = new HashMap<>();

    /**
     * Either "frequent" or "daily". It is set by determineStartTimeAndUploadParams or
     * setOverrides, written into the bundle as data-bundle-type, and passed to featureEnabled so
     * each collection type can include a different set of sections.
     */
    private String currentCollectionType = "frequent";

    /**
     * Appended to a pool mount, the system share or /tmp to form the temp store; cleanup scans
     * every one of those locations for it.
     */
    public static final String ANALYTICS_TEMP_FOLDER_STR = "/analyticsTempStore";

    /**
     * Prefix of temporary machine accounts; a full name looks like ic-agent-A-123456, with A or B
     * from getControllerSuffix.
     */
    private static final String IC_USER_AGENT_PREFIX = "ic-agent-";

    /**
     * Collector ids for per-protocol user-data analytics; copyRRDAnalyticsData dumps each one only
     * when featureEnabled returns true for that same id.
     */
    public static final String[] DATA_ANALYTICS_IDENTIFIERS = { "zebi-nfs-monitor", "zebi-smb-monitor", "zebi-vmnfs-monitor", "zebi-iscsi-monitor", "zebi-fc-monitor", "zebi-vmsmb-monitor" };

    /**
     * Creates the executor used by run and isAutoSupportServerReachable, so neither can submit
     * work before this has run.
     */
    @PostInitialize
    public void startService() {
        logger.debug("Inside the startService method of AnalyticsHistoryDataUploader");
        // A cached pool creates threads on demand and reuses idle ones, so the handler, the peer
        // task and a probe can all run at the same time.
        this.cachedThreadExecutor = Executors.newCachedThreadPool(new SelsarioThreadFactory("AHDU", true, false));
    }

    @Autowired
    private AuthenticationService authService;

    @Autowired
    private NetworkService networkService;

    @Autowired
    private CustomerInfoService customerInfoService;

    @Autowired
    private HAService haService;

    @Autowired
    private SMTPConfigService smtpConfigService;

    @Autowired
    private DiskService diskService;

    @Autowired
    private DSNameCacheManager dsNameCacheManager;

    @Autowired
    private SystemInfoService systemInfoService;

    @Autowired
    private ServiceStateMaintainer ssm;

    @Autowired
    private PoolService poolService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private SubProjectService subProjectService;

    @Autowired
    private SnapshotService snapshotService;

    @Autowired
    private ReplicationConfigService replicationConfigService;

    @Autowired
    private ReplicationHistoryService replicationHistoryService;

    @Autowired
    private ReplicationSourceLicensingService replicationSourceService;

    @Autowired
    private IscsiService iscsiService;

    @Autowired
    private FcService fcService;

    @Autowired
    private SystemLogDisplayService sysLogService;

    @Autowired
    private ADService adService;

    @Autowired
    private NFSConfigService nfsConfigService;

    @Autowired
    private VMWareAccessService vmwareAccessService;

    @Autowired
    private WindowsDatabaseService winDatabaseService;

    @Autowired
    private TaskScheduler2 tsService;

    @Autowired
    private EventCreatorIF eventCreatorIF;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private CommonInfoService commonInfoService;

    @Autowired
    private ZebiAnalyticService zas;

    @Autowired
    private SslService sslService;

    @Autowired
    private IpmiService ipmiService;

    @Autowired
    private UserAccountService userAccountService;

    @Value("${analytics.cache.flush.minutes}")
    private int analyticsCacheFlushMinutes = 10;

    public int getAnalyticsCacheFlushMinutes() {
        return analyticsCacheFlushMinutes;
    }

    public void setAnalyticsCacheFlushMinutes(int analyticsCacheFlushMinutes) {
        this.analyticsCacheFlushMinutes = analyticsCacheFlushMinutes;
    }

    @Value("${autosupportserver}")
    private String autoSupportServerURL;

    @Value("${auto.support.server.test.url}")
    private String autoSupportServerTestURL;

    @Value("${intellicare.config.parameters.url}")
    private String configParamsURL;

    /**
     * Passed as the second timeout argument of every getHttpClientInstance call in this class; the
     * first argument varies by request type.
     */
    @Value("${intellicare.connect.timeout.seconds}")
    private int intellicareConnectTimeoutSeconds = 120;

    /**
     * A count of attempts, not of extra retries: with the default 3, each HTTP loop sends at most
     * three requests and waits only before the second and third.
     */
    @Value("${intellicare.num.retries}")
    private int intellicareNumRetries = 3;

    /**
     * First timeout argument for the client that posts the multipart bundle; no other request uses
     * it.
     */
    @Value("${intellicare.upload.connection.timeout.seconds}")
    private int intellicareUploadConnectionTimeoutSeconds = 1200;

    /**
     * First timeout argument for the reachability probe in isIntellicareReachable.
     */
    @Value("${intellicare.test.connection.timeout.seconds}")
    private int intellicareTestConnectionTimeoutSeconds = 120;

    /**
     * Sleep time of the watchdog in run: 120 minutes is 7,200,000 ms. If the handler has not
     * finished and interrupted the watchdog by then, the executor is shut down and replaced.
     */
    @Value("${intellicare.upload.thread.stuck.timeout.minutes}")
    private int intellicareThreadStuckTimeoutMinutes = 120;

    /**
     * Source that updateSupportLogsScript downloads the support-logs script from, before any
     * support-log helper command runs.
     */
    @Value("${supportlogs.download.location}")
    private String supportLogsDownloadLocation = "https://wget.vendor.example/support/root/usr/sbin/supportlogs.pl";

    /**
     * When true, the host id replaces the chassis id in the config-parameters URL and the node id
     * in the bundle's chassis fields, for both the local and the peer controller.
     */
    @Value("${intellicare.chassis.id.override}")
    private boolean chassisIdOverride = false;

    /**
     * Spring shutdown hook; shutdownNow interrupts a running handler, which then stops at its next
     * handleInterruption check. The null left behind is replaced by run on its next call.
     */
    @PreDestroy
    public void stopService() {
        this.cachedThreadExecutor.shutdownNow();
        this.cachedThreadExecutor = null;
    }

    /**
     * Acts only when the fixed token string "AnalyticsHistoryDataUploader" is active, so it does
     * nothing for runs started with another token. cancel(true) interrupts the worker thread, and
     * the collectors notice that through handleInterruption.
     */
    public void interruptCurrentTask() {
        if (isTokenActive("AnalyticsHistoryDataUploader")) {
            if (this.taskFuture != null) {
                this.taskFuture.cancel(true);
                this.taskFuture = null;
            }
        }
    }

    /**
     * Waits before a retry. With back-off the cast applies to the power before the multiplication,
     * so retryCount 1 gives 2.5 truncated to 2 minutes (120,000 ms) and retryCount 2 gives 6.25
     * truncated to 6 minutes (360,000 ms). Without back-off it waits a flat 5 seconds.
     */
    private void doSomeWaiting(int retryCount, boolean useBackOff) throws InterruptedException {
        try {
            if (useBackOff) {
                final double minutesToWait = Math.pow(2.5, retryCount);
                Thread.sleep((int) minutesToWait * 60 * 1000);
            } else {
                Thread.sleep(5000);
            }
        } catch (InterruptedException ie) {
            // Rethrown unchanged so each caller can turn an interrupted wait into its own abort or
            // false result.
            throw ie;
        }
    }

    /**
     * Accepts the probe only when the body is exactly {"Test":"String"}, with no surrounding
     * whitespace; any read error counts as a failed probe. The stream is closed here whatever the
     * outcome.
     */
    private boolean isValidTestResponse(CloseableHttpResponse httpResponse) {
        InputStream is = null;
        try {
            is = httpResponse.getEntity().getContent();
            final String response = IOUtils.toString(is);
            if (response != null) {
                if ("{\"Test\":\"String\"}".equals(response)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e1) {
                // ignore
            }
        }
    }

    /**
     * Reads the interrupt flag without clearing it and turns it into an unchecked ZebiException,
     * so a cancelled run unwinds to the handler's catch and finally blocks. Almost every collector
     * calls this as its last step.
     */
    private void handleInterruption() {
        if (Thread.currentThread().isInterrupted()) {
            throw new ZebiException("The data collector thread was interrupted. Aboring task.");
        }
    }

    /**
     * Used in catch blocks around Thread.sleep. Sleep clears the interrupt flag when it throws, so
     * handleInterruption alone would no longer see the interruption.
     */
    private void handleInterruptedException(Exception e) {
        if (e instanceof InterruptedException) {
            throw new ZebiException("The data collector thread was interrupted. Aboring task.");
        }
    }

    /**
     * Adds a file part and a metadata part for each controller whose zip exists, plus a type part
     * set to analytics, and throws when neither zip is present. The part names logFileCA,
     * logFileCB, metaDataJsonCA and metaDataJsonCB are what the server receives.
     */
    private MultipartEntityBuilder formHttpPostParts(File finalUploadFileCA, File finalUploadFileCB, String metaDataJsonCA, String metaDataJsonCB) throws Exception {
        final MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        if (finalUploadFileCA.exists() && finalUploadFileCB.exists()) {
            entityBuilder.addPart("logFileCA", new FileBody(finalUploadFileCA));
            entityBuilder.addPart("logFileCB", new FileBody(finalUploadFileCB));
            entityBuilder.addPart("type", new StringBody("analytics", ContentType.TEXT_PLAIN));
            entityBuilder.addPart("metaDataJsonCA", new StringBody(metaDataJsonCA, ContentType.TEXT_PLAIN));
            entityBuilder.addPart("metaDataJsonCB", new StringBody(metaDataJsonCB, ContentType.TEXT_PLAIN));
        } else if (finalUploadFileCA.exists() && !finalUploadFileCB.exists()) {
            entityBuilder.addPart("logFileCA", new FileBody(finalUploadFileCA));
            entityBuilder.addPart("type", new StringBody("analytics", ContentType.TEXT_PLAIN));
            entityBuilder.addPart("metaDataJsonCA", new StringBody(metaDataJsonCA, ContentType.TEXT_PLAIN));
        } else if (!finalUploadFileCA.exists() && finalUploadFileCB.exists()) {
            entityBuilder.addPart("logFileCB", new FileBody(finalUploadFileCB));
            entityBuilder.addPart("type", new StringBody("analytics", ContentType.TEXT_PLAIN));
            entityBuilder.addPart("metaDataJsonCB", new StringBody(metaDataJsonCB, ContentType.TEXT_PLAIN));
        } else {
            // Reached only when neither zip exists; uploadDataToIntellicare checks the same
            // condition before the first attempt.
            throw new ZebiException("Intellicare data bundles from both controllers invalid!");
        }
        return entityBuilder;
    }

    /**
     * Runnable submitted by run. It performs one complete scheduled upload and always releases the
     * temporary account, the watchdog and the token in its finally block.
     */
    private class AnalyticsHistoryUploadHandler implements Runnable {

        private final String token;

        /**
         * Becomes true once the HA ownership check passes; prepareAndCollectData records it and
         * uses it to decide whether RRD analytics are copied.
         */
        private boolean masterController = false;

        public AnalyticsHistoryUploadHandler(String token) {
            this.token = token;
        }

        /**
         * Temporary REST account for the support-log helper scripts. It is deleted in finally
         * unless its name is empty, which marks the placeholder returned when creation failed.
         */
        private UserAccount apiUser = null;

        @Override
        public void run() {
            // Steps run in a fixed order: gating checks, server overrides, optional account and
            // full-support-log trigger, window calculation, parallel collection, upload and
            // bookkeeping. Every early return still passes through finally.
            try {
                // Grants the system role to this pool thread before any service call; the peer
                // task below does the same on its own thread.
                authService.grantSystemRole();
                // is intellicare enabled?
                if (!customerInfoService.getIntelliCareEnabled()) {
                    // Uploads switched off locally end the run quietly; no event is sent.
                    return;
                }

                // On an HA pair only the controller that holds the array resource group continues,
                // and it collects the peer's data through haService later in this method.
                if (haService.haSupported() && !clusterService.arrayResourceGroupOnLocalController()) {
                    // ha support
                    return;
                }
                // if HA support and if the processing node is the master controller
                masterController = true;

                // is intellicare server reachable?
                if (!intellicareServerReachable()) {
                    // A failed probe ends the run quietly; unlike an upload failure, it sends no
                    // failure event.
                    return;
                }

                // Must come before findIfRestAPIUserIsNeeded and every featureEnabled call, since
                // it fills OMAP; it throws, aborting the run, when the server has disabled
                // uploads.
                processConfigOverrides();

                String tempRestAPIUserName = "";
                String tempRestAPIPassword = "";

                final boolean restAPIUserNeeded = findIfRestAPIUserIsNeeded();
                if (restAPIUserNeeded) {
                    apiUser = createAPIUserAccount();
                    tempRestAPIUserName = apiUser.getUsername();
                    tempRestAPIPassword = apiUser.getPassword();
                }

                // Final copies so that the lambda below can capture them; both stay empty strings
                // when no account was needed.
                final String restAPIUserName = tempRestAPIUserName;
                final String restAPIPassword = tempRestAPIPassword;

                checkAndTriggerFullSupportLogsCollection(restAPIUserName, restAPIPassword);

                Calendar cal = Calendar.getInstance();
                long endTimeInMillis = cal.getTimeInMillis();

                // Also sets currentCollectionType, which the peer call below receives, so it has
                // to run before that submit.
                final long startTimeInMillis = determineStartTimeAndUploadParams(endTimeInMillis);

                // -1 means no upload is due: nothing is collected and no stored timestamp changes.
                if (startTimeInMillis == -1) {
                    // upload not due yet
                    return;
                }

                // start dumping data to files
                String outputFileName = System.currentTimeMillis() + "";
                // Both bundles share one millisecond timestamp. The local one is always suffixed
                // CA and the peer's CB, whichever physical controller each is; CONTROLLER_SUFFIX
                // in the metadata records the real letter.
                final String outputFileNameForCA = outputFileName + "-CA";
                final String outputFileNameForCB = outputFileName + "-CB";

                // The peer collection runs on another pool thread while this thread collects
                // locally. Errors there are logged and become a null result, so the upload can
                // still go ahead with the local bundle alone.
                Future<?> resultFromPeer = cachedThreadExecutor.submit(() -> {
                    try {
                        authService.grantSystemRole();
                        return haService.prepareAndCollectIntellicareData(startTimeInMillis, endTimeInMillis, outputFileNameForCB, OMAP, currentCollectionType, false, false, restAPIUserName, restAPIPassword);
                    } catch (Exception e1) {
                        logger.error("Unable to collect analytics data from peer! {}", e1);
                        return null;
                    }
                });
                // Local collection also empties old temp folders and picks analyticsTempStore,
                // which uploadDataToIntellicare then uses to locate both zips.
                final Map<String, Object> postParametersMapCA = prepareAndCollectData(startTimeInMillis, endTimeInMillis, outputFileNameForCA, masterController, restAPIUserName, restAPIPassword);
                // Blocks until the peer task finishes; an interruption of this thread while
                // waiting reaches the outer catch.
                final Object resultObj = resultFromPeer.get();
                Map<String, Object> postParametersMapCB = null;
                if (resultObj != null) {
                    // The peer's map carries its own ANALYTICS_TEMP_STORE, which is where its zip
                    // is copied from.
                    postParametersMapCB = (Map) resultObj;
                }

                uploadDataToIntellicare(postParametersMapCA, postParametersMapCB, outputFileNameForCA, outputFileNameForCB);

                // Reached only after a successful upload, since uploadDataToIntellicare throws on
                // failure; the next run's window then starts at this end time.
                commonInfoService.setProperty("intellicare_last_upload_time", "" + endTimeInMillis, true);
                // The daily mark moves only on daily runs, so determineStartTimeAndUploadParams
                // can tell when 24 hours have passed since the last daily bundle.
                if (currentCollectionType.equals("daily")) {
                    commonInfoService.setProperty("int_last_daily_upload_time", "" + endTimeInMillis, true);
                }
            } catch (Exception e) {
                logger.error("Unable to upload IntelliFlash diagnostic information to Selsario IntelliCare server.", e);
            } finally {
                try {
                    // Removes the temporary account; the empty-name check skips the placeholder
                    // made when account creation failed.
                    if (apiUser != null) {
                        if (!"".equals(apiUser.getUsername())) {
                            userAccountService.deleteAccount(apiUser, false);
                        }
                    }
                } catch (Exception e) {
                    logger.error("Unable to delete API user account with username {}", apiUser.getUsername(), e);
                }
                try {
                    // kill the monitor thread
                    monitorThread.interrupt();
                    // Stops the watchdog so it does not replace the executor after a normal
                    // finish; the empty catch covers a watchdog that has already been cleared.
                    monitorThread = null;
                } catch (Exception e) {
                }
                // Released last, so a new run with this token is refused until all cleanup above
                // has run.
                removeTokenFromActiveSet(token);
            }
        }

        /**
         * Brings the peer zip into the local temp store, posts both bundles and sends a success or
         * failure event. The size reported on success is the sum of whichever zips exist after the
         * upload.
         */
        private void uploadDataToIntellicare(final Map<String, Object> postParametersMapCA, final Map<String, Object> postParametersMapCB, final String outputFileNameForCA, final String outputFileNameForCB)
                throws Exception {
            // A null peer map means the peer collection failed or returned nothing, so there is no
            // peer zip to fetch.
            if (postParametersMapCB != null) {
                final String peerAnalyticsTempStore = (String) postParametersMapCB.get("ANALYTICS_TEMP_STORE");
                copyIntellicareBundleFromPeer(peerAnalyticsTempStore, outputFileNameForCB);
            }
            Long uploadFileSize = 0L;

            // Both names are built from the local temp store; a zip is counted only by whether its
            // file exists, not by whether its metadata map is present.
            final File finalUploadFileCA = new File(analyticsTempStore + "/" + outputFileNameForCA + ".zip");
            final File finalUploadFileCB = new File(analyticsTempStore + "/" + outputFileNameForCB + ".zip");
            // A failed peer copy is only logged, so this is the point where a run with no usable
            // bundle at all is stopped.
            if (!finalUploadFileCA.exists() && !finalUploadFileCB.exists()) {
                throw new ZebiException("Intellicare data bundles from both controllers are null!");
            }

            // apache api to upload file
            try {
                uploadFile(finalUploadFileCA, postParametersMapCA, finalUploadFileCB, postParametersMapCB);
            } catch (Exception e) {
                logger.error("Exception when trying to upload files to Intellicare", e);
                // The failure event carries no size or name, only the time and the exception
                // message.
                sendDataUploadedEvent(false, null, null, new java.util.Date(), e.getMessage());
                // rethrow the exception
                throw e;
            }
            if (finalUploadFileCA.exists()) {
                uploadFileSize += finalUploadFileCA.length();
            }
            if (finalUploadFileCB.exists()) {
                uploadFileSize += finalUploadFileCB.length();
            }
            // The name field lists both base names, for example 123-CA,123-CB, even when only one
            // of the zips existed.
            sendDataUploadedEvent(true, uploadFileSize, outputFileNameForCA + "," + outputFileNameForCB, new java.util.Date(), null);
        }

        /**
         * Copies <peer store>/<name>-CB.zip to the same name under the local store through
         * haService. Failures are logged and swallowed, leaving the local bundle to go up alone.
         */
        private void copyIntellicareBundleFromPeer(String peerAnalyticsTempStore, final String outputFileNameForCB) {
            final String peerSourcePath = peerAnalyticsTempStore + "/" + outputFileNameForCB + ".zip";
            final String destinationFilePath = analyticsTempStore + "/" + outputFileNameForCB + ".zip";
            try {
                haService.copyFileFromPeer(peerSourcePath, destinationFilePath);
            } catch (Exception e) {
                logger.error("Unable to copy Intellicare bundle from peer.", e);
            }
        }

        /**
         * Refreshes OMAP from the server. When the server returns nothing, OMAP stays empty and
         * featureEnabled falls back to the two-argument UploadDefinitions check for every feature.
         */
        private void processConfigOverrides() {
            final Map<String, Map<String, String>> incomingParameters = readIncomingParamsFromIntellicare();

            // Cleared first so that overrides from an earlier run do not linger when the server
            // now sends fewer or none.
            OMAP.clear();
            if (incomingParameters != null) {
                // Copied entry by entry because OMAP is a final field shared with featureEnabled
                // and the peer call.
                incomingParameters.keySet().forEach(key -> OMAP.put(key, incomingParameters.get(key)));
                // Checked only when parameters arrived, so an unreachable config endpoint never
                // blocks an upload.
                if (intellicareUploadDisabledFromIntellicare()) {
                    throw new ZebiException("Intellicare upload disabled from Intellicare side. Please contact Selsario Support team to enable it.");
                }
                reconfigureUploadFrequency();
            }
            // Lets a cancel during the config fetch stop the run before any account is created.
            handleInterruption();
        }

        /**
         * Copies the server's intellicare_upload_frequency value, in minutes, into the local
         * property when it differs. Example: stored 360 and override value 120 makes the property
         * 120, so a frequent upload becomes due every 2 hours. A missing stored value is first
         * seeded with 360.
         */
        private void reconfigureUploadFrequency() {
            if (OMAP.containsKey("intellicare_upload_frequency")) {
                final Map<String, String> definition = OMAP.get("intellicare_upload_frequency");
                if (definition != null) {
                    String strValue = commonInfoService.getProperty("intellicare_upload_frequency");
                    if (strValue == null || "".equals(strValue.trim())) {
                        // 360 minutes is 6 hours, the frequency used when nothing has been stored
                        // yet.
                        strValue = "360";
                        commonInfoService.setProperty("intellicare_upload_frequency", strValue, true);
                    }
                    final Integer uploadFrequency = Integer.parseInt(strValue);
                    final String overrideValStr = definition.get("value");
                    // A non-numeric override value throws NumberFormatException, which aborts the
                    // run through the handler's catch.
                    final Integer overrideUploadFrequency = Integer.parseInt(overrideValStr);
                    if (uploadFrequency.intValue() != overrideUploadFrequency.intValue()) {
                        commonInfoService.setProperty("intellicare_upload_frequency", overrideUploadFrequency + "", true);
                    }
                }
            }
        }

        /**
         * True only for an intellicare_upload entry whose status is exactly disabled; an absent
         * entry or any other status leaves uploads on.
         */
        private boolean intellicareUploadDisabledFromIntellicare() {
            if (OMAP.containsKey("intellicare_upload")) {
                final Map<String, String> definition = OMAP.get("intellicare_upload");
                if (definition != null) {
                    final String status = definition.get("status");
                    if ("disabled".equals(status)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * A REST account is needed when the server asks for a one-off full support-log collection
         * (status oneof) or when light support logs are enabled for this collection type. Any
         * error answers false, so no account is made.
         */
        private boolean findIfRestAPIUserIsNeeded() {
            try {
                if (OMAP.containsKey("full-support-logs")) {
                    final Map<String, String> definition = OMAP.get("full-support-logs");
                    if (definition != null) {
                        final String status = definition.get("status");
                        if ("oneof".equals(status)) {
                            return true;
                        }
                    }
                }
                /* return true if light support logs collection is enabled */
                if (featureEnabled("light-support-logs")) {
                    return true;
                }
                return false;
            } catch (Exception e) {
                logger.error("Exception when trying find out if API user creation is needed. Defaulting to false.", e);
                return false;
            }
        }
    }

    /**
     * Starts a full support-log collection on both controllers when the server's full-support-logs
     * entry has status oneof, taking the case id from extra-info. Errors, including a rejected
     * case id, are logged and swallowed, so the regular upload continues either way.
     */
    private void checkAndTriggerFullSupportLogsCollection(final String restAPIUserName, final String restAPIPassword) {
        try {
            if (OMAP.containsKey("full-support-logs")) {
                final Map<String, String> definition = OMAP.get("full-support-logs");
                if (definition != null) {
                    final String status = definition.get("status");
                    if ("oneof".equals(status)) {
                        final String caseId = definition.get("extra-info");
                        // Checked here as well as in the public method, so the peer is never asked
                        // with an id the local call would refuse.
                        if (!isValidCaseId(caseId)) {
                            throw new ZebiException("Invalid case id for full support logs collection.");
                        }
                        // Local controller first, then the peer through haService, with the same
                        // credentials.
                        triggerFullSupportLogsCollection(caseId, restAPIUserName, restAPIPassword);
                        haService.triggerFullSupportLogsCollection(caseId, false, restAPIUserName, restAPIPassword);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Exception when trying to trigger full support logs collection", e);
        }
        handleInterruption();
    }

    /**
     * A or B from diskService; used in account names and recorded as CONTROLLER_SUFFIX in every
     * bundle.
     */
    private String getControllerSuffix() {
        return diskService.isControllerA() ? "A" : "B";
    }

    /**
     * The name is the prefix, the controller letter and a number from 0 to 999,999, for example
     * ic-agent-B-48213.
     */
    private String generateRandomUserName(Random rand) {
        int randomNumber = rand.nextInt(1000000);
        return IC_USER_AGENT_PREFIX + getControllerSuffix() + "-" + randomNumber;
    }

    /**
     * MD5 hex digest of the name, the current time and two random longs, giving a 32-character
     * lowercase hex string.
     */
    private String generateRandomPassword(Random rand, String username) {
        return DigestUtils.md5Hex(username + System.currentTimeMillis() + rand.nextLong() + rand.nextLong());
    }

    /**
     * Never returns null: on failure it returns an account with empty name and password, which run
     * treats as no account. A machine account matching this controller's prefix is deleted first.
     */
    private UserAccount createAPIUserAccount() {
        UserAccount ac = null;
        try {
            cleanupExistingICAgentUser();
            // SecureRandom supplies both the number in the name and the random material in the
            // password.
            final Random rand = new SecureRandom();
            final String username = generateRandomUserName(rand);
            final String password = generateRandomPassword(rand, username);

            ac = userAccountService.createMachineAccount(username, password, false);
            // The plain password is set on the returned object because run reads it from there to
            // pass to the helper scripts.
            ac.setPassword(password);
        } catch (Exception e) {
            logger.error("Unable to create temporary API user account.", e);
        }
        if (ac == null) {
            ac = new UserAccount();
            ac.setUsername("");
            ac.setPassword("");
        }
        return ac;
    }

    /**
     * Looks up a machine account whose name matches ic-agent-<letter>- and deletes it, if one is
     * found, before a new one is created.
     */
    private void cleanupExistingICAgentUser() {
        final String usernamePattern = IC_USER_AGENT_PREFIX + getControllerSuffix() + "-";
        final UserAccount ua = userAccountService.findByMatchingNameType(usernamePattern, UserAccount.Type.MACHINE);
        if (ua != null) {
            userAccountService.deleteAccount(ua, false);
        }
    }

    /**
     * Allows only letters, digits, dot, underscore and hyphen, at least one of them; the id is
     * placed into a space-separated command line, so this keeps it a single plain word. Null and
     * empty both fail.
     */
    private static boolean isValidCaseId(String caseId) {
        return caseId != null && caseId.matches("[A-Za-z0-9._-]+");
    }

    /**
     * Public entry for the local controller: validates the case id, refreshes the support-logs
     * script, then runs the helper with case id, user name and password as separate words.
     */
    public void triggerFullSupportLogsCollection(String caseId, String restAPIUserName, String restAPIPassword) {
        if (!isValidCaseId(caseId)) {
            throw new ZebiException("Invalid case id for full support logs collection.");
        }
        updateSupportLogsScript();
        // Example: case ABC-123 with user ic-agent-A-42 gives "triggerFullSupportLogsUpload
        // ABC-123 ic-agent-A-42 <password>"; empty credentials leave trailing spaces.
        final String command = "triggerFullSupportLogsUpload " + caseId + " " + restAPIUserName + " " + restAPIPassword;
        commandExecutor.executeCBCommandString(command, "intellicare-helper.pl");
    }

    /**
     * Builds a notification event with the host and OS names as description parameters; a null
     * size is reported as 0.0. Any failure is swallowed, so trouble sending the event never
     * changes the upload result.
     */
    private void sendDataUploadedEvent(boolean success, Long uploadFileSize, String fileName, java.util.Date time, String errorMessage) {
        try {
            Map<String, String> eventDescriptionParameters = new HashMap<>();
            eventDescriptionParameters.put("<node_name>", systemInfoService.getLocalHostName());
            eventDescriptionParameters.put("<array_os_name>", systemInfoService.getArrayOSName());

            UploadedAnalyticHistoryDataIF uploadedAnalyticHistoryDataIF = new UploadedAnalyticHistoryDataIF(time, uploadFileSize != null ? uploadFileSize.doubleValue() : 0.0, fileName, errorMessage);

            ArrayList<IEventSpecificDataIF> eventSpecificData = new ArrayList<>();
            eventSpecificData.add(uploadedAnalyticHistoryDataIF);

            IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF(eventSpecificData);
            IntelliFlashEventTypeIF intelliFlashEventTypeIF = success ? IntelliFlashEventTypeIF.DIAGNOSTIC_DATA_UPLOADED : IntelliFlashEventTypeIF.DIAGNOSTIC_DATA_UPLOADING_FAILED;
            // Each event gets a fresh random UUID as its id.
            EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), "", "History-Data-Uploader", eventDescriptionParameters);
            eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, intelliFlashEventTypeIF, eventGeneralData, intelliFlashEventDataIF);
        } catch (Exception e) {
            // generating the event was a course of operation which didn't really work
        }
    }

    /**
     * Empties the analytics temp folder in every place the store may have been put: /tmp, the
     * system share, ZebiVarPool and each data pool, since determineOptimalTempFolder may choose a
     * different one on each run. The folders themselves are kept.
     */
    private void cleanupAllTempFoldersCreatedInEarlierRuns() {
        String tmpFolderPath = "/tmp" + ANALYTICS_TEMP_FOLDER_STR;
        cleanupPath(tmpFolderPath);
        tmpFolderPath = systemSharePath + ANALYTICS_TEMP_FOLDER_STR;
        cleanupPath(tmpFolderPath);
        tmpFolderPath = "/ZebiVarPool" + ANALYTICS_TEMP_FOLDER_STR;
        cleanupPath(tmpFolderPath);
        final List<Pool> poolList = poolService.getCachedLightDataPoolList(true);
        poolList.forEach(p -> cleanupPath("/" + p.getPoolName() + ANALYTICS_TEMP_FOLDER_STR));
    }

    /**
     * Deletes every entry inside path but not path itself; a path that does not exist is skipped.
     */
    private void cleanupPath(String path) {
        File folderToCleanup = new File(path);
        if (folderToCleanup.exists()) {
            File[] folderContents = folderToCleanup.listFiles();
            if (folderContents.length > 0) {
                for (File tempFolder : folderContents) {
                    recursiveDelete(tempFolder.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Scheduled runs probe with back-off, so with the default three attempts the waits are 2 and
     * then 6 minutes.
     */
    private boolean intellicareServerReachable() {
        return isIntellicareReachable(true);
    }

    /**
     * Returns the window start for this run, or -1 when nothing is due, and sets
     * currentCollectionType. A daily bundle is due once the stored daily mark is more than 24
     * hours old; otherwise a frequent bundle is due once the last upload is older than the upload
     * frequency. Example with frequency 360: end 12:00, daily mark 20:00 the day before, last
     * upload 05:30 is before 06:00, so frequent starting at 05:30; a last upload at 07:00 would
     * return -1.
     */
    private long determineStartTimeAndUploadParams(final long endTimeInMillis) {
        long lastUploadMillis;
        // 24 hours in milliseconds is 86,400,000.
        final long twentyFourHoursBeforeMillis = endTimeInMillis - 24 * 60 * 60 * 1000;
        String lastDailyUploadMillisStr = commonInfoService.getProperty("int_last_daily_upload_time");
        if (lastDailyUploadMillisStr == null || "".equals(lastDailyUploadMillisStr)) {
            // never uploaded. do a once a day upload
            lastUploadMillis = twentyFourHoursBeforeMillis;
            lastDailyUploadMillisStr = lastUploadMillis + "";
            // Stored at once, before any upload, so the next run sees a daily mark even if this
            // one fails; run overwrites it with the end time after a successful daily upload.
            commonInfoService.setProperty("int_last_daily_upload_time", lastDailyUploadMillisStr, true);
            currentCollectionType = "daily";
            logger.debug("Defaulting to once a day upload with 24 hours as span time as it looks like the first time.");
        } else {
            // A stored value that is not a number throws here and aborts the run.
            long lastUploadMillis2 = Long.parseLong(lastDailyUploadMillisStr);
            // Daily mark older than 24 hours: a daily bundle that starts at the last upload if
            // that lies within the last 24 hours, otherwise 24 hours back.
            if (lastUploadMillis2 < twentyFourHoursBeforeMillis) {
                // do the upload as it has been more than 24 hours since the last
                // upload
                String lastUploadTimeStr = commonInfoService.getProperty("intellicare_last_upload_time");
                if (lastUploadTimeStr == null || "".equals(lastUploadTimeStr.trim())) {
                    // frequent uploads not done yet. use 24 hours for span time
                    lastUploadMillis = twentyFourHoursBeforeMillis;
                    logger.debug("Setting once a day upload with span time as 24 hours as no frequent upload has happened.");
                } else {
                    long lastFrequentUpload = Long.parseLong(lastUploadTimeStr);
                    if (lastFrequentUpload < twentyFourHoursBeforeMillis) {
                        lastUploadMillis = twentyFourHoursBeforeMillis;
                        logger.debug("Setting once a day upload with span time as 24 hours as last frequent upload time old");
                    } else {
                        logger.debug("Setting once a day upload with last upload time as {} as last frequent upload time is relevant", new Timestamp(lastFrequentUpload));
                        lastUploadMillis = lastFrequentUpload;
                    }
                }
                currentCollectionType = "daily";
            } else {
                // did frequent uploads happen?
                String lastUploadTimeStr = commonInfoService.getProperty("intellicare_last_upload_time");
                if (lastUploadTimeStr == null || "".equals(lastUploadTimeStr.trim())) {
                    // no time for last time
                    lastUploadMillis = twentyFourHoursBeforeMillis;
                    currentCollectionType = "daily";
                    logger.debug("Setting once a day upload with span time as 24 hours as last frequent is not valid.");
                } else {
                    // Daily mark is recent and a last upload exists, so this becomes a frequent
                    // bundle if enough time has passed.
                    lastUploadMillis = Long.parseLong(lastUploadTimeStr);
                    // although the collection type is frequent, verify that the upload frequency has elapsed
                    // if not, don't do upload
                    final String uploadFrequencyStr = commonInfoService.getProperty("intellicare_upload_frequency");
                    // Parsed as minutes; 360 gives a gap of 21,600,000 ms. A missing or
                    // non-numeric property throws and aborts the run.
                    final Integer uploadFrequencyMinutes = Integer.parseInt(uploadFrequencyStr);
                    final long uploadFrequencyTime = endTimeInMillis - uploadFrequencyMinutes * 60 * 1000;
                    if (lastUploadMillis < uploadFrequencyTime) {
                        logger.debug("Setting frequent upload with last upload time as {}", new Timestamp(lastUploadMillis));
                        currentCollectionType = "frequent";
                    } else {
                        logger.debug("Intellicare upload not due yet.");
                        return -1;
                    }
                }
            }
        }
        return lastUploadMillis;
    }

    /**
     * Runs the collectors into outputDirPath, zips that folder to <temp store>/<name>.zip and
     * deletes the folder, returning the upload metadata map. On an error the folder is left in
     * place until the next run's cleanup.
     */
    private Map<String, Object> collectAllZebiData(long startTimeInMillis, long endTimeInMillis, String outputDirPath, final HashMap<String, Object> dataMap, final String outputFileName, final String restAPIUserName,
            final String restAPIPassword) throws Exception {
        // Receives a copy of the dataMap entries present before the large collections, meaning the
        // controller, time and appliance fields; this smaller map becomes the metadata part of the
        // upload, while the full dataMap goes into the zip.
        Map<String, Object> postParametersMap = new HashMap<String, Object>();
        try {
            collectAllZebiData(outputDirPath, startTimeInMillis, endTimeInMillis, postParametersMap, dataMap, restAPIUserName, restAPIPassword);
            String zipFilePath = analyticsTempStore + "/" + outputFileName + ".zip";
            // The zip sits beside its source folder in the temp store, so deleting the folder
            // afterwards leaves only the zip.
            createZipFile(outputDirPath, zipFilePath);
            // delete all the temp files
            recursiveDelete(outputDirPath);
            return postParametersMap;
        } catch (Exception e) {
            logger.error("Error processing analytics files for uploading to AS server", e);
            // rethrow the exception
            throw e;
        }
    }

    /**
     * Deletes depth first, children before their folder, because File.delete does not remove a
     * non-empty directory.
     */
    private void recursiveDelete(String fileName) {
        File file = new File(fileName);
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] fileList = file.listFiles();
                for (File subFile : fileList) {
                    recursiveDelete(subFile.getAbsolutePath());
                }
            }
            file.delete();
        }
    }

    /**
     * Posts both bundles in one multipart request, making up to intellicareNumRetries attempts,
     * each with a new HttpPost and client. A 200 returns; other statuses retry unless retryNeeded
     * reports that the server rejected the metadata; exceptions retry until the last attempt.
     * Leaving the loop throws with the sizes and the last status.
     */
    private void uploadFile(File finalUploadFileCA, Map<String, Object> postParametersMapCA, final File finalUploadFileCB, final Map<String, Object> postParametersMapCB) throws Exception {
        logger.debug("Intellicare Server upload URL: {}", autoSupportServerURL);

        int retryCount = 0;
        int statusCode = 0;
        // Sizes are taken once before the loop for the log lines and the final error message; a
        // missing zip counts as 0.
        final long fileUploadSizeCA = finalUploadFileCA.exists() ? finalUploadFileCA.length() : 0;
        final long fileUploadSizeCB = finalUploadFileCB.exists() ? finalUploadFileCB.length() : 0;
        while (retryCount < intellicareNumRetries) {
            try {
                // No wait before the first attempt; retryCount is 1 and 2 before the second and
                // third, giving waits of 2 and 6 minutes.
                if (retryCount > 0) {
                    doSomeWaiting(retryCount, true);
                }
            } catch (InterruptedException ie) {
                // interrupted while waiting; give up
                throw new ZebiException("Intellicare thread interrupted");
            }
            retryCount++;
            // Create a method instance.
            HttpPost postMethod = new HttpPost(autoSupportServerURL);
            CloseableHttpResponse httpResponse = null;
            // The metadata JSON and the multipart entity are rebuilt on every attempt, using
            // Jackson for the text parts.
            final ObjectMapper om = new ObjectMapper();
            final String metaDataJsonCA = postParametersMapCA != null ? om.writeValueAsString(postParametersMapCA) : null;
            final String metaDataJsonCB = postParametersMapCA != null ? om.writeValueAsString(postParametersMapCB) : null;
            final MultipartEntityBuilder entityBuilder = formHttpPostParts(finalUploadFileCA, finalUploadFileCB, metaDataJsonCA, metaDataJsonCB);
            postMethod.setEntity(entityBuilder.build());
            // A fresh client for every attempt; it is closed in the finally block below.
            final CloseableHttpClient httpClient = sslService.getHttpClientInstance(intellicareUploadConnectionTimeoutSeconds, intellicareConnectTimeoutSeconds, true, true);
            try {
                // Execute the method.
                httpResponse = httpClient.execute(postMethod);
                statusCode = httpResponse.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK) {
                    if (retryNeeded(httpResponse, statusCode)) {
                        logger.info("Retrying Intellicare data upload, count: {}, due to Http status code {}", retryCount, statusCode);
                    } else {
                        // A metadata rejection ends the loop and leads to the exception after it.
                        break;
                    }
                } else {
                    // Success leaves the method here; a success event is sent by
                    // uploadDataToIntellicare afterwards.
                    logger.info("Uploaded Zebi diagnostic data to Intellicare server. File sizes: CA:" + fileUploadSizeCA + " CB: " + fileUploadSizeCB);
                    return;
                }
            } catch (Exception e) {
                if (retryCount == intellicareNumRetries) {
                    // unrecoverable error
                    logger.error("Error communicating with Intellicare server {}", e);
                    break;
                } else {
                    logger.error("Retry count: {} connecting to Intellicare, Retrying due to {}", retryCount, e.toString());
                }
            } finally {
                // Release the connection.
                try {
                    // Connection, client and response are all closed after every attempt,
                    // successful or not, and errors while closing are ignored.
                    postMethod.releaseConnection();
                    if (httpClient != null) {
                        httpClient.close();
                    }
                    if (httpResponse != null) {
                        httpResponse.close();
                    }
                } catch (Exception e) {
                }
                // Lets a cancel during a long request stop the loop before the next back-off wait.
                handleInterruption();
            }
        }
        // Reached after the last attempt or a metadata rejection; statusCode is 0 if no attempt
        // ever got a response.
        final String message = "Unable to upload analytics data to Selsario intellicare. File sizes: CA:" + fileUploadSizeCA + " CB: " + fileUploadSizeCB + ". HTTP Status: " + statusCode;
        throw new ZebiException(message);
    }

    /**
     * Fills dataMap with every enabled section, then writes it as JSON to <outputDir>/metadata.
     * Order matters in places: header fields are copied into postParametersMap right after
     * flagMultiDayData, dumpReplicationConfig feeds dumpReplicationHistoryData, and dumpDiskData
     * stores the disk lists that collectSMARTOutputForDisks reads.
     */
    private void collectAllZebiData(String outputDirPath, long startTimeInMillis, long endTimeInMillis, Map<String, Object> postParametersMap, HashMap<String, Object> dataMap, final String restAPIUserName,
            final String restAPIPassword) throws Exception {
        // Collection time in milliseconds, distinct from the window end passed in from run.
        dataMap.put("dataGenTime", System.currentTimeMillis());
        // Fixed markers describing the JSON layout, written into every bundle.
        dataMap.put("json-data-version", 1.0);
        dataMap.put("data-bundle-type", currentCollectionType);
        populateZebiProperties(dataMap);
        dataMap.put("startTimeInMillis", startTimeInMillis);
        dataMap.put("endTimeInMillis", endTimeInMillis);
        dataMap.put("log-diff-bug-fixed", true);
        dataMap.put("once-in-day-diff-bug-fixed", true);

        flagMultiDayData(dataMap, startTimeInMillis, endTimeInMillis);

        // A shallow copy: entries added to dataMap after this line do not reach the upload
        // metadata.
        postParametersMap.putAll(dataMap);
        dumpRRDDatasourceNameMappings(dataMap);
        dumpPoolMetaDataUsage(dataMap);
        dumpSnapshotSchedules(dataMap);

        // Replication
        List<ReplicationConfig> replicationConfigs = dumpReplicationConfig(dataMap);
        // Null means replication config was disabled or failed, so the history section is skipped
        // too.
        if (replicationConfigs != null)
            dumpReplicationHistoryData(replicationConfigs, startTimeInMillis, endTimeInMillis, dataMap);

        dumpReplicationTargetAndSourceData(dataMap);

        // Target/iSCSI
        dumpTargetGroupAndHostGroupData(dataMap);

        dumpTargetAndInitiatorData(dataMap);

        dumpTargetAndHostGroupAssociationData(dataMap);

        dumpSystemEventLog(startTimeInMillis, endTimeInMillis, dataMap);

        dumpADAndAHConfig(dataMap);

        dumpNFSConfig(dataMap);

        dumpAppAwareConfigs(dataMap);

        dumpTaskSchedulerTable(dataMap);

        populateUptimeDetails(dataMap);

        dumpDiskData(dataMap);

        collectZpoolProperties(dataMap);

        collectPoolListAndItsConfig(dataMap);

        collectSMARTOutputForDisks(dataMap);

        collectDiskErrorStatsFromIoStat(dataMap);

        collectZpoolStatusOutput(dataMap);

        collectProjectAndSubprojectInfo(dataMap);

        // Needs the window start to pick crash files newer than the previous upload, and the work
        // folder to copy them into.
        collectCluesOnCrashes(dataMap, startTimeInMillis, outputDirPath);

        collectStatusOfAllImportantServices(dataMap);

        collectAllNetworkInterfaceDetails(dataMap);

        collectPSInfo(dataMap);

        collectSWAPInfo(dataMap);

        collectSMTPConfigInfo(dataMap);

        collectSatadomInfo(dataMap);

        collectIPMIInfo(dataMap);

        // Log files
        dumpDiffOfLogsToFiles(startTimeInMillis, outputDirPath, dataMap);

        dumpDiffOfSvcLogFilesToOneFile(startTimeInMillis, outputDirPath, dataMap);

        collectFMDump(startTimeInMillis, endTimeInMillis, outputDirPath, dataMap);

        // Lists every possible log entry name whether or not it was produced, for example when
        // diff-of-log-files is turned off.
        dataMap.put("log-file-names", new String[] { ZEBI_UI_LOG, ZEBI_REP_LOG, ZEBI_AUDIT_LOG, ZEBI_EXEC_LOG, ADM_MESSAGES, FMDUMP_ERROR, FMDUMP_INFO, FMDUMP_INFO_HIGH_VAL, VAR_SVC_FILE, CBCE_LOG, CATALINA_OUT,
                WATCHER_LOG });

        // Selsario specific info
        collectTimeInfo(dataMap);

        collectCPUAndMemoryInfo(dataMap);

        // Last collector step; it may wait about five minutes for the helper script to finish.
        collectLightSupportLogs(outputDirPath, restAPIUserName, restAPIPassword);

        // write the metadata file
        File metaDataFile = new File(outputDirPath + "/metadata");
        // Written after every collector has run, so the metadata includes size flags such as
        // var_svc.log_TOO_BIG.
        FileOutputStream fos = null;
        final ObjectMapper om = new ObjectMapper();
        final String outputJsonString = om.writeValueAsString(dataMap);
        try {
            fos = new FileOutputStream(metaDataFile);
            // String.getBytes encodes with the platform default charset.
            fos.write(outputJsonString.getBytes());
        } finally {
            if (fos != null) {
                fos.flush();
                fos.close();
            }
        }
        handleInterruption();
    }

    /**
     * Merges the recent part of each service log into var_svc.log, each preceded by a banner line
     * with its file name. Only files modified after the window start are read, and the result is
     * truncated to 10 MiB if it grows larger.
     */
    private void dumpDiffOfSvcLogFilesToOneFile(long startTimeInMillis, String outputDirPath, HashMap<String, Object> dataMap) {
        if (!featureEnabled("diff-of-svc-log-files"))
            return;

        // Aborts the whole run through an unchecked exception if the work folder no longer exists.
        validateOutputDir(outputDirPath);
        final File svcFolder = new File(SVC_LOGS_FOLDER_PATH);
        File outputFile = new File(outputDirPath + "/" + VAR_SVC_FILE);
        Writer fw = null;
        BufferedWriter bw = null;
        try {
            fw = new FileWriter(outputFile);
            bw = new BufferedWriter(fw);

            // File.listFiles gives no ordering guarantee, so the merged order follows what the
            // file system returns.
            for (File file : svcFolder.listFiles()) {
                // process only the files modified on system after the specified start time
                if (file.lastModified() <= startTimeInMillis)
                    continue;
                bw.write("###############------ " + file.getName() + " -------##############");
                bw.newLine();
                // Service logs are parsed with the adm-messages layout: a syslog-style month, day
                // and time prefix.
                processLogsToOneFile(startTimeInMillis, file, bw, "adm-messages");
            }
        } catch (Exception e) {
            logger.error("Error processing {}", outputFile, e.getMessage());
        } finally {
            try {
                if (bw != null) {
                    bw.flush();
                    bw.close();
                }
            } catch (IOException e) {
            }
        }
        // Applied after the writer has been closed, so the truncation sees the final size.
        checkIfFileTooBigToUpload(outputDirPath, VAR_SVC_FILE, dataMap);
        handleInterruption();
    }

    /**
     * Forward scan: drops lines until one carries a timestamp at or after the window start, then
     * copies the following lines as they are, including those without a parsable timestamp. While
     * still searching, a line too short for its substring or one that does not parse is skipped
     * silently.
     */
    private void processLogsToOneFile(long startTimeInMillis, File file, BufferedWriter bw, String type) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startTimeInMillis);
        // Moved into 1970 so it compares with the year-less timestamps, which parse into that
        // year.
        cal.set(Calendar.YEAR, 1970);
        startTimeInMillis = cal.getTimeInMillis();

        Reader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(file);
            br = new BufferedReader(fr);
            String line = null;
            boolean firstMatchFound = false;
            while ((line = br.readLine()) != null) {
                try {
                    if (!firstMatchFound) {
                        String date = null;
                        Date dateTime = null;

                        if ("zebiui".equals(type)) {
                            date = line.substring(0, 18);
                            dateTime = ZEBI_UI_LOG_TIME_FORMAT.parse(date);
                        }
                        else if ("zebirep".equals(type)) {
                            date = line.substring(0, 18);
                            dateTime = ZEBI_REP_LOG_TIME_FORMAT.parse(date);
                        }
                        else if ("audit".equals(type)) {
                            date = line.substring(0, 18);
                            dateTime = ZEBI_AUDIT_LOG_TIME_FORMAT.parse(date);
                        }
                        else if ("exec".equals(type)) {
                            date = line.substring(0, 20);
                            dateTime = ZEBI_EXEC_LOG_TIME_FORMAT.parse(date);
                        }
                        else if ("adm-messages".equals(type)) {
                            String month = line.substring(0, 3).trim();
                            String date1 = line.substring(4, 6).trim();
                            String time = line.substring(7, 15).trim();
                            if (date1.length() < 2) {
                                date1 = "0" + date1;
                            }
                            date = month + "-" + date1 + "-" + time;
                            dateTime = ADM_MESSAGE_TIME_FORMAT.parse(date);
                        }
                        else if ("catalina".equals(type)) {
                            date = line.substring(0, 24);
                            dateTime = CATALINA_LOG_TIME_FORMAT.parse(date);
                        }
                        if (dateTime != null) {
                            if (dateTime.getTime() >= startTimeInMillis) {
                                firstMatchFound = true;
                            }
                        }
                    } else {
                        // Once the start has been found, lines are written without parsing.
                        bw.write(line);
                        bw.newLine();
                    }
                }
                catch (Exception e) {

                }
            }

        } catch (Exception e) {
            // Only the message is logged normally; the full stack trace is added when debug
            // logging is on.
            logger.error("Error processing {}", file, e.getMessage());
            if (logger.isDebugEnabled()) {
                logger.error("Error processing {}", file, e);
            }
        } finally {
            try {
                if (fr != null) {
                    fr.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
            }
        }
        handleInterruption();
    }


    /**
     * Asks the helper script for fault-manager dumps covering the window, given in whole seconds
     * and tagged with the end time, then moves the three /tmp outputs into the bundle and caps
     * each at 10 MiB. Outputs the script did not create are simply absent from the bundle.
     */
    private void collectFMDump(long startTimeInMillis, long endTimeInMillis, String outputDirPath, HashMap<String, Object> dataMap) {
        try {
            if (!featureEnabled("fm-dump")) {
                return;
            }
            long diff = endTimeInMillis - startTimeInMillis;
            diff = diff/1000;
            // Example: a 6-hour window is 21,600,000 ms, giving "collect_fmdump_output 21600sec
            // <end millis>".
            String command = "collect_fmdump_output " + diff + "sec" + " " + endTimeInMillis;
            commandExecutor.executeCBCommandString(command, "intellicare-helper.pl");

            validateOutputDir(outputDirPath);
            // fmdump-info-high-val
            File tempFmDumpInfoHighVal = new File("/tmp/" + FMDUMP_INFO_HIGH_VAL + endTimeInMillis);
            // Expected at /tmp/<name><end millis>; the temporary file is deleted once copied.
            if (tempFmDumpInfoHighVal.exists()) {
                copyFileToOutputDir(tempFmDumpInfoHighVal, outputDirPath + "/" + FMDUMP_INFO_HIGH_VAL);
                tempFmDumpInfoHighVal.delete();
            }
            checkIfFileTooBigToUpload(outputDirPath, FMDUMP_INFO_HIGH_VAL, dataMap);

            validateOutputDir(outputDirPath);
            // fmdump-info
            File tempFmDumpInfo = new File("/tmp/" + FMDUMP_INFO + endTimeInMillis);
            if (tempFmDumpInfo.exists()) {
                copyFileToOutputDir(tempFmDumpInfo, outputDirPath + "/" + FMDUMP_INFO);
                tempFmDumpInfo.delete();
            }
            checkIfFileTooBigToUpload(outputDirPath, FMDUMP_INFO, dataMap);

            validateOutputDir(outputDirPath);
            // fmdump-error
            File tempFmDumpError = new File("/tmp/" + FMDUMP_ERROR + endTimeInMillis);
            if (tempFmDumpError.exists()) {
                copyFileToOutputDir(tempFmDumpError, outputDirPath + "/" + FMDUMP_ERROR);
                tempFmDumpError.delete();
            }
            checkIfFileTooBigToUpload(outputDirPath, FMDUMP_ERROR, dataMap);


        } catch (Exception e) {
            logger.error("Error when trying to collect FM dump information for intellicare upload", e);
        }
        handleInterruption();
    }

    /**
     * multi-day-data is true only when the window is strictly longer than 86,400,000 ms; a window
     * of exactly 24 hours counts as single-day.
     */
    private void flagMultiDayData(HashMap<String, Object> dataMap, long startTimeInMillis, long endTimeInMillis) {
        if ((endTimeInMillis - startTimeInMillis) > (1 * 24 * 60 * 60 * 1000)) {
            // more than 1 day
            dataMap.put("multi-day-data", true);
        } else {
            dataMap.put("multi-day-data", false);
        }
        handleInterruption();
    }

    /**
     * Converted through ConversionHelper into IC_SMTPConfig, the form stored in the bundle.
     */
    private void collectSMTPConfigInfo(HashMap<String, Object> dataMap) {
        try {
            if (!featureEnabled("system-smtp-config")) {
                return;
            }
            final SMTPConfig smtpConfig = smtpConfigService.getSMTPConfig();
            IntellicareDataObject<SMTPConfig> icSMTPConfig = new ConversionHelper<SMTPConfig>().cloneObject(smtpConfig, IC_SMTPConfig.class);
            dataMap.put("system-smtp-config", icSMTPConfig);
        } catch (Exception e) {
            logger.error("Unable to collect smtpConfig info for uploading to intellicare", e);
        }
        handleInterruption();
    }


    /**
     * Raw text output of the getSwapInfo helper command, stored as it is.
     */
    private void collectSWAPInfo(HashMap<String, Object> dataMap) {
        try {
            if (!featureEnabled("swap-info")) {
                return;
            }
            final String swapInfo = commandExecutor.executeCBCommandString("getSwapInfo", "intellicare-helper.pl");
            dataMap.put("disk-swap-information", swapInfo);
        } catch (Exception e) {
            logger.error("Unable to get swapinfo for uploading to intellicare", e);
        }
        handleInterruption();
    }

    /**
     * Raw text output of the getProcessInfo helper command, stored as it is.
     */
    private void collectPSInfo(HashMap<String, Object> dataMap) {
        try {
            if (!featureEnabled("ps-info")) {
                return;
            }
            final String processInfo = commandExecutor.executeCBCommandString("getProcessInfo", "intellicare-helper.pl");
            dataMap.put("ps-info", processInfo);
        } catch (Exception e) {
            logger.error("Unable to get system-process-information for uploading to intellicare", e);
        }
        handleInterruption();
    }

    /**
     * Collects five link and IPMP reports from the helper script into one map; if a command
     * throws, the reports before it are kept and the map is still stored. When the feature is off
     * the return skips the put entirely.
     */
    private void collectAllNetworkInterfaceDetails(HashMap<String, Object> dataMap) {
        final HashMap<String, String> networkInterfaceDetails = new HashMap<>();
        try {
            if (!featureEnabled("all-network-interface-info")) {
                return;
            }
            String info = commandExecutor.executeCBCommandString("getDlAdmShowLinkInfo", "intellicare-helper.pl");
            networkInterfaceDetails.put("DlAdm-Show-Link-Info", info);
            info = commandExecutor.executeCBCommandString("getDlAdmLinkInfoStats", "intellicare-helper.pl");
            networkInterfaceDetails.put("DlAdm-Link-Info-Stats", info);
            info = commandExecutor.executeCBCommandString("getDlAdmShowLinkPhysInfo", "intellicare-helper.pl");
            networkInterfaceDetails.put("DlAdm-Show-Link-Phys-Info", info);
            info = commandExecutor.executeCBCommandString("getDlAdmShowLinkAggrInfo", "intellicare-helper.pl");
            networkInterfaceDetails.put("DlAdm-Show-Link-Aggr-Info", info);
            info = commandExecutor.executeCBCommandString("getIpmpGroupInfo", "intellicare-helper.pl");
            networkInterfaceDetails.put("Ipmp-Group-Info", info);
        } catch (Exception e) {
            logger.error("Unable to get network interface info for uploading to intellicare", e);
        }
        dataMap.put("all-network-interface-info", networkInterfaceDetails);
        handleInterruption();
    }

    /**
     * Raw output of the getSvcsInfo helper command, stored under system-process-information.
     */
    private void collectStatusOfAllImportantServices(HashMap<String, Object> dataMap) {
        try {
            if (!featureEnabled("system-process-information")) {
                return;
            }
            final String svcsInfo = commandExecutor.executeCBCommandString("getSvcsInfo", "intellicare-helper.pl");
            dataMap.put("system-process-information", svcsInfo);
        } catch (Exception e) {
            logger.error("Unable to get svcs-information for uploading to intellicare", e);
        }
        handleInterruption();
    }

    /**
     * Gathers crash hints: the helper's crash_info output, Java fatal-error files in /root named
     * hs_err* and modified after the window start (copied into the bundle), and only the names of
     * newer files in /var/cores. The map is stored even if parts fail, but not when crash-clues is
     * off.
     */
    private void collectCluesOnCrashes(HashMap<String, Object> dataMap, long startTimeInMillis, String outputDirPath) {
        final HashMap<String, String> crashClues = new HashMap<>();
        try {
            if (!featureEnabled("crash-clues")) {
                return;
            }
            final String coreAdmStuff = commandExecutor.executeCBCommandString("crash_info", "intellicare-helper.pl");
            crashClues.put("core-adm-stuff", coreAdmStuff);
        } catch (Exception e) {
            logger.error("Unable to get core-adm-stuff for uploading to intellicare", e);
        }

        try {
            File rootDir = new File("/root");
            File[] filesInRoot = rootDir.listFiles();
            for (File f : filesInRoot) {
                if (f.getName().startsWith("hs_err")) {
                    if (f.lastModified() > startTimeInMillis) {
                        copyFileToOutputDir(f, outputDirPath + "/" + f.getName());
                        crashClues.put("java-crash-" + f.getName(), f.getName());
                    }
                }
            }
            File coresDir = new File("/var/cores");
            File[] filesInCoreDirectory = coresDir.listFiles();
            for (File f : filesInCoreDirectory) {
                if (f.lastModified() > startTimeInMillis) {
                    crashClues.put("var-core-file-" + f.getName(), f.getName());
                    // if needed we can copy core file for processing. but we should have space limitation logic
                }
            }
        } catch (Exception e) {
            logger.error("Error encountered in gathering crash information to upload to intellicare", e);
        }
        dataMap.put("process-crash-clues", crashClues);
        handleInterruption();
    }

    /**
     * Streams f to outputFilePath in 64 KiB chunks, replacing any existing file; errors are logged
     * by name only and any partial copy is left behind.
     */
    private void copyFileToOutputDir(File f, String outputFilePath) {
        File outputFile = new File(outputFilePath);
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(f);
            fos = new FileOutputStream(outputFile);

            byte[] buffer = new byte[1024 * 64];
            int length = 0;
            while ((length = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
            }
            fos.flush();
        } catch (Exception e) {
            logger.error("Unable to copy {} without error.", f.getName());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Builds one IC_Project per project in every pool, holding its snapshots plus its shares and
     * volumes; each share or volume first gets its snapshot list and space info attached. Any
     * failure drops the whole section.
     */
    private void collectProjectAndSubprojectInfo(HashMap<String, Object> dataMap) {
        try {
            if (!featureEnabled("all-dataset-info")) {
                return;
            }
            List<Pool> poolList = poolService.getLightPoolList();
            List<IntellicareDataObject<Project>> projectList = new ArrayList<>();
            for (Pool p : poolList) {
                List<Project> pList = projectService.getProjectList(p);
                for (Project project : pList) {
                    List<SubProject> shareAndVolumeList = subProjectService.getShareAndVolumeList(project, true, true);
                    subProjectService.populateCloneListOnAllParentSubProjects(shareAndVolumeList);
                    // ensure snapshot info
                    // populate space info
                    List<IntellicareDataObject<Share>> shareList = new ArrayList<>();
                    List<IntellicareDataObject<Volume>> volumeList = new ArrayList<>();
                    for (SubProject subProject : shareAndVolumeList) {
                        ArrayList<Snapshot> snapshotList = snapshotService.getSnapshotListForShares(subProject);
                        subProject.setSnapshotList(snapshotList);
                        // Every SubProject that is not a Share is handled as a Volume.
                        if (subProject instanceof Share) {
                            ZfsObjectSpaceInfo shareSpaceInfo = subProjectService.getShareSpaceInfo((Share) subProject);
                            subProject.setSpaceInfo(shareSpaceInfo);
                            shareList.add(new ConversionHelper<Share>().cloneObject((Share) subProject, IC_Share.class));
                        }
                        else {
                            ZfsObjectSpaceInfo lunSpaceInfo = subProjectService.getLunSpaceInfo((Volume) subProject);
                            subProject.setSpaceInfo(lunSpaceInfo);
                            volumeList.add(new ConversionHelper<Volume>().cloneObject((Volume) subProject, IC_Volume.class));
                        }
                    }
                    // The project's own snapshots are fetched separately from those of its shares
                    // and volumes.
                    IntellicareDataObject<Project> icProject = new ConversionHelper<Project>().cloneObject(project, IC_Project.class);
                    ArrayList<Snapshot> snapshotListForProject = snapshotService.getSnapshotListForProject(project);
                    List<IntellicareDataObject<Snapshot>> icProjSnapList = new ConversionHelper<Snapshot>().cloneDataList(snapshotListForProject, IC_Snapshot.class);
                    ((IC_Project) icProject).setSnapshotList(icProjSnapList);
                    ((IC_Project) icProject).setShareList(shareList);
                    ((IC_Project) icProject).setVolumeList(volumeList);
                    projectList.add(icProject);
                }
            }
            dataMap.put("all-dataset-information", projectList);
        } catch (Exception e) {
            logger.error("Error encountered in getting all-dataset-information to upload to intellicare", e);
        }
        handleInterruption();
    }

    /**
     * Raw output of the getZpoolStatus helper command, stored as it is.
     */
    private void collectZpoolStatusOutput(HashMap<String, Object> dataMap) {
        try {
            if (!featureEnabled("Zpool-Status-Raw-Output")) {
                return;
            }
            String zpoolStatusRawOutput = commandExecutor.executeCBCommandString("getZpoolStatus", "intellicare-helper.pl");
            dataMap.put("Zpool-Status-Raw-Output", zpoolStatusRawOutput);
        } catch (Exception e) {
            logger.error("Encountered error while trying to get Zpool-Status-Raw-Output to upload to intellicare", e);
        }
        handleInterruption();
    }

    /**
     * Raw output of the getErrorDetailsFromIOStat helper command, stored as it is.
     */
    private void collectDiskErrorStatsFromIoStat(HashMap<String, Object> dataMap) {
        try {
            if (!featureEnabled("IOStat-Disk-Error-Report")) {
                return;
            }
            String errorDetailsFromIOStat = commandExecutor.executeCBCommandString("getErrorDetailsFromIOStat", "intellicare-helper.pl");
            dataMap.put("IOStat-Disk-Error-Report", errorDetailsFromIOStat);
        } catch (Exception e) {
            logger.error("Encountered error while trying to get IOStat-Disk-Error-Report to upload to intellicare", e);
        }
        handleInterruption();
    }

    /**
     * Runs the SMART helper for every known, unknown and JBOD disk path with a 2-second pause
     * after each; 20 disks spend about 40 seconds in sleep alone. It depends on dumpDiskData
     * having stored known-disk-list, unknown-disk-list and JBOD-info. Results are keyed by path,
     * so a path listed twice keeps the later output.
     */
    private void collectSMARTOutputForDisks(HashMap<String, Object> dataMap) {
        final HashMap<String, String> diskSmartMap = new HashMap<>();
        try {
            if (!featureEnabled("smartctl-for-disks")) {
                return;
            }
            List<IntellicareDataObject<Disk>> diskList = (List<IntellicareDataObject<Disk>>) dataMap.get("known-disk-list");
            String path = null;
            for (IntellicareDataObject<Disk> _disk : diskList) {
                IC_Disk disk = (IC_Disk) _disk;
                path = disk.getPath();
                final String smartOutput = commandExecutor.executeCBCommandString("getSmartOutput " + path, "intellicare-helper.pl");
                diskSmartMap.put(path, smartOutput);
                try {
                    Thread.sleep(2 * 1000);
                } catch (InterruptedException e) {
                    // Turns an interrupted pause into a ZebiException, which leaves the disk loops
                    // and is logged by the outer catch.
                    handleInterruptedException(e);
                }
            }
            diskList = (List<IntellicareDataObject<Disk>>) dataMap.get("unknown-disk-list");
            for (IntellicareDataObject<Disk> _disk : diskList) {
                IC_Disk disk = (IC_Disk) _disk;
                path = disk.getPath();
                final String smartOutput = commandExecutor.executeCBCommandString("getSmartOutput " + path, "intellicare-helper.pl");
                diskSmartMap.put(path, smartOutput);
                try {
                    Thread.sleep(2 * 1000);
                } catch (InterruptedException e) {
                    handleInterruptedException(e);
                }
            }
            List<IntellicareDataObject<JBOD>> jbodList = (List<IntellicareDataObject<JBOD>>) dataMap.get("JBOD-info");
            for (IntellicareDataObject<JBOD> _jbod : jbodList) {
                IC_JBOD jbod = (IC_JBOD) _jbod;
                diskList = jbod.getDiskList();
                for (IntellicareDataObject<Disk> _disk : diskList) {
                    IC_Disk disk = (IC_Disk) _disk;
                    path = disk.getPath();
                    final String smartOutput = commandExecutor.executeCBCommandString("getSmartOutput " + path, "intellicare-helper.pl");
                    diskSmartMap.put(path, smartOutput);
                    try {
                        Thread.sleep(2 * 1000);
                    } catch (InterruptedException e) {
                        handleInterruptedException(e);
                    }
                }
            }
        } catch (Exception e) {
            handleInterruptedException(e);
            logger.error("Encountered error while trying to get smart output of disks of zebi to upload to intellicare", e);
        }
        logger.debug("SMART output map: {}", diskSmartMap);
        // Stored even when a lookup failed part way, holding whatever paths were done.
        dataMap.put("disks-raw-smartctl-output", diskSmartMap);
        handleInterruption();
    }

    /**
     * Stores imported pools and importable (exported) pools; if the second lookup fails, the first
     * list has already been stored.
     */
    private void collectPoolListAndItsConfig(HashMap<String, Object> dataMap) {
        try {
            if (!featureEnabled("pool-list-and-config")) {
                return;
            }
            final List<Pool> poolList = poolService.getPoolList();
            List<IntellicareDataObject<Pool>> icPoolList = new ConversionHelper<Pool>().cloneDataList(poolList, IC_Pool.class);
            dataMap.put("pool-list-and-config", icPoolList);
            
            final List<Pool> expPoolList = poolService.getLightImportablePoolList(false, false);
            List<IntellicareDataObject<Pool>> icExpPoolList = new ConversionHelper<Pool>().cloneDataList(expPoolList, IC_Pool.class);
            dataMap.put("exported-pool-list", icExpPoolList);
        } catch (Exception e) {
            logger.error("Encountered error while trying to pool list and config of zebi to upload to intellicare", e);
        }
        handleInterruption();
    }

    /**
     * Stores known and unknown disks from a single appliance query, and JBODs only when the JBOD
     * list is non-null.
     */
    private void dumpDiskData(HashMap<String, Object> dataMap) {
        try {
            if (!featureEnabled("disk-data")) {
                return;
            }
            final Appliance appliance = diskService.getApplianceDisks(IncludeType.ALL);
            final List<Disk> diskList = appliance.getDiskList();
            List<IntellicareDataObject<Disk>> icDiskList = new ConversionHelper<Disk>().cloneDataList(diskList, IC_Disk.class);
            List<Disk> unknownDiskList = appliance.getUnknownDiskList();
            List<IntellicareDataObject<Disk>> icUnknownDiskList = new ConversionHelper<Disk>().cloneDataList(unknownDiskList, IC_Disk.class);
            dataMap.put("known-disk-list", icDiskList);
            dataMap.put("unknown-disk-list", icUnknownDiskList);

            final List<JBOD> jbodList = appliance.getJbodList();
            List<IntellicareDataObject<JBOD>> icJbodList = new ConversionHelper<JBOD>().cloneDataList(jbodList, IC_JBOD.class);
            if (jbodList != null) {
                dataMap.put("JBOD-info", icJbodList);
            }
        } catch (Exception e) {
            logger.error("Encountered error while trying to disk list of zebi to upload to intellicare", e);
        }
        handleInterruption();
    }

    /**
     * Stores N/A when the helper throws, but stores nothing when the feature is off, since the
     * return skips the put.
     */
    private void populateUptimeDetails(HashMap<String, Object> dataMap) {
        String upTime = "N/A";
        try {
            if (!featureEnabled("controller-up-time")) {
                return;
            }
            upTime = commandExecutor.executeCBCommandString("getUptimeDetails", "misc.pl");
        } catch (Exception e) {
        }
        dataMap.put("controller-up-time", upTime);
        handleInterruption();
    }

    /**
     * Writes the recent tail of eight logs into separately named files; cbce, watcher and adm
     * messages share the syslog-style parser. These outputs are capped while copying rather than
     * truncated afterwards.
     */
    private void dumpDiffOfLogsToFiles(long startTimeInMillis, String outputDirPath, HashMap<String, Object> dataMap) {
        if (!featureEnabled("diff-of-log-files"))
            return;
        // special logs
        processLogs(startTimeInMillis, outputDirPath, ZEBI_UI_LOG_FILE_PATH, ZEBI_UI_LOG, "zebiui");

        processLogs(startTimeInMillis, outputDirPath, ZEBI_REP_LOG_FILE_PATH, ZEBI_REP_LOG, "zebirep");

        processLogs(startTimeInMillis, outputDirPath, ZEBI_AUDIT_LOG_FILE_PATH, ZEBI_AUDIT_LOG, "audit");

        processLogs(startTimeInMillis, outputDirPath, ZEBI_EXEC_LOG_FILE_PATH, ZEBI_EXEC_LOG, "exec");

        processLogs(startTimeInMillis, outputDirPath, VAR_ADM_MESSAGE_LOG_FILE_PATH, ADM_MESSAGES, "adm-messages");

        processLogs(startTimeInMillis, outputDirPath, CBCE_LOG_FILE_PATH, CBCE_LOG, "adm-messages");

        processLogs(startTimeInMillis, outputDirPath, WATCHER_LOG_FILE_PATH, WATCHER_LOG, "adm-messages");

        processLogs(startTimeInMillis, outputDirPath, CATALINA_OUT_FILE_PATH, CATALINA_OUT, "catalina");
    }

    /**
     * Flags and truncates a collected file larger than 10 MiB; a missing file has length 0 and is
     * left alone. Example: a 12 MiB var_svc.log sets var_svc.log_TOO_BIG to true and is cut to
     * 10,485,760 bytes.
     */
    private void checkIfFileTooBigToUpload(String outputDirPath, String fileName, HashMap<String, Object> dataMap) {
        File file = new File(outputDirPath + "/" + fileName);
        if (file.length() > MAX_LOG_SIZE_FOR_UPLOAD) {
            dataMap.put(fileName + "_TOO_BIG", true);
            truncateFile(file);
        }
        handleInterruption();
    }

    /**
     * Cuts the file to exactly 10 MiB; FileChannel.truncate leaves a file that is already smaller
     * unchanged, and errors are ignored.
     */
    private void truncateFile(File file) {
        FileOutputStream fos = null;
        FileChannel fc = null;
        try {
            // append mode keeps the existing content so it can be truncated to size
            fos = new FileOutputStream(file, true);
            fc = fos.getChannel();
            fc.truncate(MAX_LOG_SIZE_FOR_UPLOAD);
        } catch (Exception e) {
            // don't care
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (fc != null) {
                    fc.close();
                }
            } catch (Exception e) {
                // don't care
            }
        }
    }

    /**
     * Compares the last separator-length bytes with NEW_LINE_BYTES; a file no longer than one
     * separator counts as not ending with one. The read leaves raf positioned at the end, and
     * processLogs seeks explicitly afterwards.
     */
    private boolean findIfFileEndsWithNewLine(RandomAccessFile raf) throws Exception {
        long fileLength = raf.length();
        if (fileLength > NEW_LINE_BYTES.length) {
            raf.seek(fileLength - NEW_LINE_BYTES.length);
            byte[] nl = new byte[NEW_LINE_BYTES.length];
            raf.read(nl);
            for (int i = 0; i < nl.length; i++) {
                if (nl[i] != NEW_LINE_BYTES[i]) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies the part of a log written since the window start. It reads lines backwards from the
     * end, adding each line's byte length plus a separator to bytesRead, and stops at a line whose
     * timestamp is older than the start; it then seeks that many bytes back from the end and
     * copies forward up to about 10 MiB. Lines without a parsable timestamp are counted and kept.
     */
    private void processLogs(long startTimeInMillis, String outputDirPath, String logFilePath, String outputFileName, String type) {
        validateOutputDir(outputDirPath);
        File outputFile = new File(outputDirPath + "/" + outputFileName);
        Writer fw = null;
        BufferedWriter bw = null;
        ReversedLinesFileReader rfr = null;
        RandomAccessFile raf = null;

        try {
            fw = new FileWriter(outputFile);
            bw = new BufferedWriter(fw);
            File logFile = new File(logFilePath);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(startTimeInMillis);
            // catalina and exec timestamps carry the year; the others are parsed into 1970
            if (!("catalina".equals(type) || "exec".equals(type))) {
                cal.set(Calendar.YEAR, 1970);
                startTimeInMillis = cal.getTimeInMillis();
            }
            // The reverse reader finds the cut point and raf does the forward copy from that byte
            // offset.
            rfr = new ReversedLinesFileReader(logFile);
            raf = new RandomAccessFile(logFile, "r");

            String line = null;
            long bytesRead = 0;
            while ((line = rfr.readLine()) != null) {
                // Example: a log of two recent lines of 20 and 30 bytes with a 1-byte separator
                // and a trailing newline gives 21 + 31 = 52, the whole file length, so the copy
                // starts at offset 0.
                bytesRead += line.getBytes().length + NEW_LINE_BYTES.length;
                try {
                    String date = null;
                    Date dateTime = null;

                    if ("zebiui".equals(type)) {
                        date = line.substring(0, 18);
                        dateTime = ZEBI_UI_LOG_TIME_FORMAT.parse(date);
                    }
                    else if ("zebirep".equals(type)) {
                        date = line.substring(0, 18);
                        dateTime = ZEBI_REP_LOG_TIME_FORMAT.parse(date);
                    }
                    else if ("audit".equals(type)) {
                        date = line.substring(0, 18);
                        dateTime = ZEBI_AUDIT_LOG_TIME_FORMAT.parse(date);
                    }
                    else if ("exec".equals(type)) {
                        date = line.substring(0, 20);
                        dateTime = ZEBI_EXEC_LOG_TIME_FORMAT.parse(date);
                    }
                    else if ("adm-messages".equals(type)) {
                        // Example: "Mar  5 10:20:30 host ..." gives month Mar, day "5" padded to
                        // 05 and time 10:20:30, which are joined as Mar-05-10:20:30 for
                        // ADM_MESSAGE_TIME_FORMAT.
                        String month = line.substring(0, 3).trim();
                        String date1 = line.substring(4, 6).trim();
                        String time = line.substring(7, 15).trim();
                        if (date1.length() < 2) {
                            date1 = "0" + date1;
                        }
                        date = month + "-" + date1 + "-" + time;
                        dateTime = ADM_MESSAGE_TIME_FORMAT.parse(date);
                    }
                    else if ("catalina".equals(type)) {
                        date = line.substring(0, 24);
                        dateTime = CATALINA_LOG_TIME_FORMAT.parse(date);
                    }
                    if (dateTime != null) {
                        long logFileTime = dateTime.getTime();
                        // An older timestamp normally ends the scan; in the December-to-January
                        // case yearFlip keeps it going, because a year-less January line parses to
                        // before a December start in 1970.
                        if (logFileTime < startTimeInMillis) {
                            if (yearFlip(logFileTime, cal)) {
                                continue;
                            }
                            break;
                        }
                    }
                }
                catch (Exception e) {

                }
            }
            // If the file has no trailing separator, its last line was counted with a separator it
            // does not have, so one separator length comes off.
            boolean fileEndsWithNewLine = findIfFileEndsWithNewLine(raf);
            if (!fileEndsWithNewLine) {
                bytesRead = bytesRead - NEW_LINE_BYTES.length;
            }
            // Zero means nothing was read, for example an empty log, and the output file is left
            // empty.
            if (bytesRead > 0) {
                raf.seek(raf.length() - bytesRead);
                long bytesWritten = 0;
                while ((line = raf.readLine()) != null) {
                    // The cap is checked before each line and counts line bytes only, so the last
                    // line written may carry the output a little past 10 MiB.
                    if (bytesWritten < MAX_LOG_SIZE_FOR_UPLOAD) {
                        bw.write(line);
                        bw.newLine();
                        bytesWritten += line.getBytes().length;
                    } else {
                        break;
                    }
                }
                bw.flush();
            }

        } catch (Exception e) {
            logger.error("Error processing logs: ", e.getMessage());
            if (logger.isDebugEnabled()) {
                logger.error("Error processing logs", e);
            }
        } finally {
            try {
                if (rfr != null) {
                    rfr.close();
                }
                if (raf != null) {
                    raf.close();
                }
                if (fw != null) {
                    fw.close();
                }
                if (bw != null) {
                    bw.close();
                }
            } catch (Exception e) {
                // don't care
            }
        }
        handleInterruption();
    }

    /**
     * Converted through ConversionHelper into IC_Schedule items, one per entry of the scheduler's
     * full list.
     */
    private void dumpTaskSchedulerTable(HashMap<String, Object> dataMap) {
        try {
            if (!featureEnabled("scheduled-tasks-data")) {
                return;
            }
            final List<Schedule> allScheduleList = tsService.getAllScheduleList();
            List<IntellicareDataObject<Schedule>> icAllScheduleList = new ConversionHelper<Schedule>().cloneDataList(allScheduleList, IC_Schedule.class);
            dataMap.put("scheduled-tasks-data", icAllScheduleList);
        } catch (Exception e) {
            logger.error("Unable to process task-scheduler data for intellicare", e.getMessage());
        }
        handleInterruption();
    }

    /**
     * VMware and Windows server lists are fetched in separate try blocks, so a failure in the
     * first still lets the second run; when app-aware-config is off, the return leaves the method
     * and both are skipped.
     */
    private void dumpAppAwareConfigs(HashMap<String, Object> dataMap) {
        try {
            if (!featureEnabled("app-aware-config")) {
                return;
            }
            List<VMWareServer> detailedVMServerDefinitions = vmwareAccessService.getDetailedVMServerDefinitions();
            List<IntellicareDataObject<VMWareServer>> icVmwareDefinitions = new ConversionHelper<VMWareServer>().cloneDataList(detailedVMServerDefinitions, IC_VMWareServer.class);
            dataMap.put("vmware-server-definition-data", icVmwareDefinitions);
        } catch (Exception e) {
            logger.error("Unable to process vmware config data for intellicare", e.getMessage());
        }
        try {
            List<WindowsServer> windowsServerList = winDatabaseService.getWindowsServerList();
            List<IntellicareDataObject<WindowsServer>> icWindowsServerDefinitions = new ConversionHelper<WindowsServer>().cloneDataList(windowsServerList, IC_WindowsServer.class);
            dataMap.put("windows-server-definition-data", icWindowsServerDefinitions);
        } catch (Exception e) {
            logger.error("Unable to process windows server config data for intellicare", e.getMessage());
        }
        handleInterruption();
    }

    /**
     * Converted through ConversionHelper into IC_NFSServer and stored as a single object.
     */
    private void dumpNFSConfig(HashMap<String, Object> dataMap) {
        try {
            if (!featureEnabled("nfs-config-data")) {
                return;
            }
            NFSServer nfsConfig = nfsConfigService.getNFSConfig();
            IntellicareDataObject<NFSServer> icnfsConfig = new ConversionHelper<NFSServer>().cloneObject(nfsConfig, IC_NFSServer.class);
            dataMap.put("nfs-config-data", icnfsConfig);
        } catch (Exception e) {
            logger.error("Unable to process nfs config data for intellicare", e.getMessage());
        }
        handleInterruption();
    }

    /**
     * Converted through ConversionHelper into IC_ActiveDirectory and stored as a single object.
     */
    private void dumpADAndAHConfig(HashMap<String, Object> dataMap) {
        try {
            if (!featureEnabled("active-directory-config-data")) {
                return;
            }
            ActiveDirectory currentADConfig = adService.getCurrentActiveDirectoryConfig();
            IntellicareDataObject<ActiveDirectory> adConfig = new ConversionHelper<ActiveDirectory>().cloneObject(currentADConfig, IC_ActiveDirectory.class);
            dataMap.put("active-directory-config-data", adConfig);
        } catch (Exception e) {
            logger.error("Unable to process ad config data for intellicare", e.getMessage());
        }
        handleInterruption();
    }

    /**
     * Queries event-log records for the window, putting the earlier timestamp as the start even if
     * the two arrive swapped.
     */
    private void dumpSystemEventLog(long startTimeInMillis, long endTimeInMillis, HashMap<String, Object> dataMap) {
        final EventsQueryFiltersData eventsQueryFiltersData = new EventsQueryFiltersData();
        Timestamp date1 = new Timestamp(startTimeInMillis);
        Timestamp date2 = new Timestamp(endTimeInMillis);

        if (date1.after(date2)) {
            eventsQueryFiltersData.setEndDate(date1);
            eventsQueryFiltersData.setStartDate(date2);
        } else {
            eventsQueryFiltersData.setEndDate(date2);
            eventsQueryFiltersData.setStartDate(date1);
        }
        try {
            if (!featureEnabled("system-event-log-data")) {
                return;
            }
            List<SystemEventLogIF> rawSystemLogs = sysLogService.getRecords(eventsQueryFiltersData);
            List<IntellicareDataObject<SystemEventLogIF>> icRawSystemLogs = new ConversionHelper<SystemEventLogIF>().cloneDataList(rawSystemLogs, IC_SystemEventLog.class);
            dataMap.put("system-event-log-data", icRawSystemLogs);
        } catch (Exception e) {
            logger.error("Unable to process system event log data for intellicare", e.getMessage());
        }
        handleInterruption();
    }

    /**
     * Maps each host group and each target group name to its member list, one extra iSCSI query
     * per group. The host-group map is stored before the target-group loop, so a failure there
     * keeps the host data.
     */
    private void dumpTargetAndHostGroupAssociationData(HashMap<String, Object> dataMap) {
        try {
            if (!featureEnabled("san-mappings")) {
                return;
            }
            List<HostGroup> hostGroupList = iscsiService.listHostGroup();
            HashMap<String, List<String>> hostGroupMembership = new HashMap<String, List<String>>();
            for (HostGroup hg : hostGroupList) {
                String hostGroupName = hg.getHostGroupName();
                List<String> hostGroupMembers = iscsiService.listHostGroupMember(hostGroupName);
                hostGroupMembership.put(hostGroupName, hostGroupMembers);
            }
            dataMap.put("san-host-group-membership-data", hostGroupMembership);
            List<TargetGroup> targetGroupList = iscsiService.listTargetGroup();
            HashMap<String, List<String>> targetGroupMembership = new HashMap<String, List<String>>();
            for (TargetGroup tg : targetGroupList) {
                String targetGroupName = tg.getTargetGroupName();
                List<String> targetGroupMembers = iscsiService.listTargetGroupMember(targetGroupName);
                targetGroupMembership.put(targetGroupName, targetGroupMembers);
            }
            dataMap.put("san-target-group-membership-data", targetGroupMembership);
        } catch (Exception e) {
            logger.error("Unable to process target and initiator group association data for intellicare", e.getMessage());
        }
        handleInterruption();
    }

    /**
     * Four lists fetched in sequence; an exception stops the rest while keeping those already
     * stored.
     */
    private void dumpTargetAndInitiatorData(HashMap<String, Object> dataMap) {
        try {
            if (!featureEnabled("san-targets-and-initiators")) {
                return;
            }
            final List<IscsiTarget> iscsiTargetList = iscsiService.getIscsiTargetList();
            List<IntellicareDataObject<IscsiTarget>> iciscsiTargetList = new ConversionHelper<IscsiTarget>().cloneDataList(iscsiTargetList, IC_IscsiTarget.class);
            dataMap.put("san-iscsi-target-data", iciscsiTargetList);
            final List<IscsiInitiator> iscsiInitiatorList = iscsiService.getIscsiInitiatorList();
            List<IntellicareDataObject<IscsiInitiator>> iciscsiInitiatorList = new ConversionHelper<IscsiInitiator>().cloneDataList(iscsiInitiatorList, IC_IscsiInitiator.class);
            dataMap.put("san-iscsi-initiator-data", iciscsiInitiatorList);
            final List<FcHbaPort> fcHbaPortList = fcService.getFcHbaPortList();
            List<IntellicareDataObject<FcHbaPort>> icfcHbaPortList = new ConversionHelper<FcHbaPort>().cloneDataList(fcHbaPortList, IC_FcHbaPort.class);
            dataMap.put("san-fc-target-data", icfcHbaPortList);
            final List<FcRemoteHbaPort> allFcRemotePortList = fcService.getAllFcRemotePortList();
            List<IntellicareDataObject<FcRemoteHbaPort>> icfcRemoteHbaPortList = new ConversionHelper<FcRemoteHbaPort>().cloneDataList(allFcRemotePortList, IC_FcRemoteHbaPort.class);
            dataMap.put("san-fc-initiator-data", icfcRemoteHbaPortList);
        } catch (Exception e) {
            logger.error("Unable to process initiator and target data for intellicare", e.getMessage());
        }
        handleInterruption();
    }

    /**
     * Host groups and target groups are stored as separate lists; a failure on target groups keeps
     * the host groups.
     */
    private void dumpTargetGroupAndHostGroupData(HashMap<String, Object> dataMap) {
        try {
            if (!featureEnabled("san-host-and-target-groups")) {
                return;
            }
            final List<HostGroup> hostGroupList = iscsiService.listHostGroup();
            List<IntellicareDataObject<HostGroup>> icHostGroupList = new ConversionHelper<HostGroup>().cloneDataList(hostGroupList, IC_HostGroup.class);
            dataMap.put("san-host-group-data", icHostGroupList);
            final List<TargetGroup> targetGroupList = iscsiService.listTargetGroup();
            List<IntellicareDataObject<TargetGroup>> icTargetGroupList = new ConversionHelper<TargetGroup>().cloneDataList(targetGroupList, IC_TargetGroup.class);
            dataMap.put("san-target-group-data", icTargetGroupList);
        } catch (Exception e) {
            logger.error("Unable to process target group and host group data for intellicare", e.getMessage());
        }
        handleInterruption();
    }

    /**
     * Target hosts are stored as plain names and source licences are converted to
     * IC_ReplicationLicenseConfig.
     */
    private void dumpReplicationTargetAndSourceData(HashMap<String, Object> dataMap) {
        try {
            if (!featureEnabled("replication-target-source")) {
                return;
            }
            List<String> targetHostList = replicationConfigService.getTargetHostList();
            dataMap.put("replication-target-list-data", targetHostList);
            final List<ReplicationLicenseConfig> sourceLicenses = replicationSourceService.getSourceLicenses();
            List<IntellicareDataObject<ReplicationLicenseConfig>> icSourceLicenses = new ConversionHelper<ReplicationLicenseConfig>().cloneDataList(sourceLicenses, IC_ReplicationLicenseConfig.class);
            dataMap.put("replication-source-list-data", icSourceLicenses);
        } catch (Exception e) {
            logger.error("Unable to process replication server data for intellicare", e.getMessage());
        }
        handleInterruption();
    }

    /**
     * Fetches history once for each pool that appears in any replication config, using poolSet to
     * skip repeats, and keys the result by pool name.
     */
    private void dumpReplicationHistoryData(List<ReplicationConfig> replicationConfigs, long startTimeInMillis, long endTimeInMillis, HashMap<String, Object> dataMap) {
        try {
            if (!featureEnabled("replication-history-data-dump")) {
                return;
            }
            HashMap<String, List<IntellicareDataObject<ReplicationHistory>>> poolLevelReplicationHistory = new HashMap<String, List<IntellicareDataObject<ReplicationHistory>>>();
            HashSet<String> poolSet = new HashSet<String>();
            for (ReplicationConfig replicationConfig : replicationConfigs) {
                String poolName = replicationConfig.getPoolName();
                if (poolSet.contains(poolName)) {
                    continue;
                }
                final List<ReplicationHistory> replicationHistoryBetweenGivenTimeStamps = replicationHistoryService.getReplicationHistoryBetweenGivenTimeStamps(poolName, startTimeInMillis, endTimeInMillis);
                List<IntellicareDataObject<ReplicationHistory>> icReplicationHistoryList = new ConversionHelper<ReplicationHistory>().cloneDataList(replicationHistoryBetweenGivenTimeStamps, IC_ReplicationHistory.class);
                poolLevelReplicationHistory.put(poolName, icReplicationHistoryList);
                poolSet.add(poolName);
            }
            dataMap.put("replication-history-data-dump", poolLevelReplicationHistory);
        } catch (Exception e) {
            logger.error("Unable to process vmware config data for intellicare", e.getMessage());
        }
        handleInterruption();
    }

    /**
     * Returns the raw list for dumpReplicationHistoryData, or null when the feature is off or the
     * lookup fails.
     */
    private List<ReplicationConfig> dumpReplicationConfig(HashMap<String, Object> dataMap) {
        try {
            if (!featureEnabled("replication-config-data-dump")) {
                return null;
            }
            final List<ReplicationConfig> replicationConfigList = replicationConfigService.getReplicationConfigList();
            List<IntellicareDataObject<ReplicationConfig>> icReplicationConfigList = new ConversionHelper<ReplicationConfig>().cloneDataList(replicationConfigList, IC_ReplicationConfig.class);
            dataMap.put("replication-config-data-dump", icReplicationConfigList);
            return replicationConfigList;
        } catch (Exception e) {
            logger.error("Unable to process replication config data for intellicare", e.getMessage());
        }
        handleInterruption();
        return null;
    }

    /**
     * Keys schedules by ZFS dataset name, with one entry per project and one per share or volume
     * inside it; light lists are used for the walk.
     */
    private void dumpSnapshotSchedules(HashMap<String, Object> dataMap) {
        try {
            if (!featureEnabled("snapshot-rules-data-dump")) {
                return;
            }
            HashMap<String, List<IntellicareDataObject<SnapshotSchedule>>> snapSchedules = new HashMap<String, List<IntellicareDataObject<SnapshotSchedule>>>();
            List<Pool> poolList = poolService.getLightPoolList();
            for (Pool pool : poolList) {
                List<Project> projectList = projectService.getLightProjectList(pool);
                for (Project project : projectList) {
                    final List<SnapshotSchedule> snapshotSchedulesForProject = snapshotService.fetchSnapshotSchedulesForProject(project);
                    List<IntellicareDataObject<SnapshotSchedule>> resultList = new ConversionHelper<SnapshotSchedule>().cloneDataList(snapshotSchedulesForProject, IC_SnapshotSchedule.class);
                    snapSchedules.put(project.getZfsDataSetName(), resultList);
                    List<SubProject> subprojectList = subProjectService.getLightShareAndVolumeList(project, true, true);
                    for (SubProject subproject : subprojectList) {
                        final List<SnapshotSchedule> snapshotSchedulesForSubproject = snapshotService.fetchSnapshotSchedulesForShare(subproject);
                        resultList = new ConversionHelper<SnapshotSchedule>().cloneDataList(snapshotSchedulesForSubproject, IC_SnapshotSchedule.class);
                        snapSchedules.put(subproject.getZfsDataSetName(), resultList);
                    }
                }
            }
            dataMap.put("snapshot-rules-data-dump", snapSchedules);
        } catch (Exception e) {
            logger.error("Unable to process snapshot schedule data for intellicare", e.getMessage());
        }
        handleInterruption();
    }

    /**
     * Pool I/O statistics taken from the service state maintainer's current snapshot; no window is
     * passed to the lookup.
     */
    private void dumpPoolMetaDataUsage(HashMap<String, Object> dataMap) {
        try {
            if (!featureEnabled("pool-stat-data-dump")) {
                return;
            }
            final List<PoolIOStatData> poolStatData = ssm.getPoolStat().getStatData();
            List<IntellicareDataObject<PoolIOStatData>> resultList = new ConversionHelper<PoolIOStatData>().cloneDataList(poolStatData, IC_PoolIOStatData.class);
            dataMap.put("pool-stat-data-dump", resultList);
        } catch (Exception e) {
            logger.error("Unable to process meta data usage for intellicare", e.getMessage());
        }
        handleInterruption();
    }

    /**
     * Stores the datasource name cache held by DSNameCacheManager; gated by the same analytics
     * feature as copyRRDAnalyticsData.
     */
    private void dumpRRDDatasourceNameMappings(HashMap<String, Object> dataMap) {
        try {
            if (!featureEnabled("analytics")) {
                return;
            }
            dataMap.put("DSNameCache", dsNameCacheManager.getDSNameCache());
        } catch (Exception e) {
            logger.error("Unable to copy the name translations for analytics datasources", e);
        }
        handleInterruption();
    }

    /**
     * Header fields for the metadata file and the upload parts: host, versions, management
     * address, appliance ids and model, peer ids on HA appliances, and customer contact and FRU
     * address fields with N/A for blanks. Any exception stops the remaining steps and sets
     * basic-zebi-information-missing to true.
     */
    private void populateZebiProperties(HashMap<String, Object> dataMap) {
        try {
            final Map<String, String> networkProps = networkService.populateNetworkProperties();
            dataMap.put("hostName", networkProps.get("HostName"));
            dataMap.put("ipAddress", networkProps.get("IPAddress"));

            dataMap.put("zebiVersion", ZebiVersion.getZebiVersion());
            dataMap.put("zebiVersionUpgradeHistory", getVersionUpgradeHistory());

            collectArrayManagementAddress(dataMap);

            final Appliance applianceInfo = haService.getApplianceInfo(HAService.LOCAL_NODE);
            dataMap.put("zebiModel", applianceInfo.getChassisModel());
            dataMap.put("zebiRevision", applianceInfo.getChassisRevision());
            // The chassis id is the node id, or the host id when chassisIdOverride is set; the
            // system id is always the host id, so with the override both fields carry the same
            // value.
            String chassisId;
            if (chassisIdOverride) {
                chassisId = applianceInfo.getHostId();
            }
            else {
                chassisId = applianceInfo.getNodeId();
            }
            dataMap.put("zebiChassisId", chassisId);
            dataMap.put("zebiSystemId", applianceInfo.getHostId());
            final boolean isHAAppliance = diskService.isHAAppliance();
            dataMap.put("isHAAppliance", isHAAppliance);
            // Peer ids follow the same rule as the local ones and are added only on HA appliances.
            if (isHAAppliance) {
                final Appliance peerApplianceInfo = haService.getApplianceInfo(HAService.PEER_NODE);
                String peerChassisId;
                if (chassisIdOverride) {
                    peerChassisId = peerApplianceInfo.getHostId();
                }
                else {
                    peerChassisId = peerApplianceInfo.getNodeId();
                }
                String peerSystemId = peerApplianceInfo.getHostId();
                dataMap.put("peerChassisId", peerChassisId);
                dataMap.put("peerSystemId", peerSystemId);
            }

            // Every customer field below is replaced by N/A when null or empty, so the metadata
            // never carries a blank value for them.
            final CustomerInfo customerInfo = customerInfoService.readCustomerInfo();
            String customerName = customerInfo.getCustomerName();
            String contactEmail = customerInfo.getContactEmail();
            String contactPhone = customerInfo.getContactPhone();
            String customerStreet = customerInfo.getCustomerStreet();
            String customerCity = customerInfo.getCustomerCity();
            String customerState = customerInfo.getCustomerState();
            String customerCountry = customerInfo.getCustomerCountry();
            String customerZipcode = customerInfo.getCustomerZipcode();

            String customerFRUStreet = customerInfo.getCustomerFRUStreet();
            String customerFRUCity = customerInfo.getCustomerFRUCity();
            String customerFRUState = customerInfo.getCustomerFRUState();
            String customerFRUCountry = customerInfo.getCustomerFRUCountry();
            String customerFRUZipcode = customerInfo.getCustomerFRUZipcode();
            boolean customerFRUAssetSync = customerInfo.isCustomerFRUAssetSync();

            if (contactPhone == null || "".equals(contactPhone)) {
                contactPhone = "N/A";
            }
            if (customerName == null || "".equals(customerName)) {
                customerName = "N/A";
            }
            if (contactEmail == null || "".equals(contactEmail)) {
                contactEmail = "N/A";
            }
            if (customerStreet == null || "".equals(customerStreet)) {
                customerStreet = "N/A";
            }
            if (StringUtil.isEmpty(customerCity)) {
                customerCity = "N/A";
            }
            if (StringUtil.isEmpty(customerState)) {
                customerState = "N/A";
            }
            if (StringUtil.isEmpty(customerCountry)) {
                customerCountry = "N/A";
            }
            if (StringUtil.isEmpty(customerZipcode)) {
                customerZipcode = "N/A";
            }
            if (StringUtil.isEmpty(customerFRUStreet)) {
                customerFRUStreet = "N/A";
            }
            if (StringUtil.isEmpty(customerFRUCity)) {
                customerFRUCity = "N/A";
            }
            if (StringUtil.isEmpty(customerFRUState)) {
                customerFRUState = "N/A";
            }
            if (StringUtil.isEmpty(customerFRUCountry)) {
                customerFRUCountry = "N/A";
            }
            if (StringUtil.isEmpty(customerFRUZipcode)) {
                customerFRUZipcode = "N/A";
            }
            dataMap.put("customerName", customerName);
            dataMap.put("contactEmail", contactEmail);
            dataMap.put("contactPhone", contactPhone);
            dataMap.put("customerStreet", customerStreet);
            dataMap.put("customerCity", customerCity);
            dataMap.put("customerState", customerState);
            dataMap.put("customerCountry", customerCountry);
            dataMap.put("customerZipcode", customerZipcode);

            dataMap.put("customerFRUStreet", customerFRUStreet);
            dataMap.put("customerFRUCity", customerFRUCity);
            dataMap.put("customerFRUState", customerFRUState);
            dataMap.put("customerFRUCountry", customerFRUCountry);
            dataMap.put("customerFRUZipcode", customerFRUZipcode);
            dataMap.put("customerFRUAssetSync", customerFRUAssetSync);
            // Set only after every field above was stored; the catch sets it to true instead.
            dataMap.put("basic-zebi-information-missing", false);
        } catch (Exception e) {
            logger.error("Error processing basic zebi information to be uploaded to cloud", e);
            dataMap.put("basic-zebi-information-missing", true);
        }
        handleInterruption();

    }

    /**
     * Runs the misc.pl version helper and returns its output, or null when the call throws, exits
     * non-zero or prints nothing.
     */
    private String getVersionUpgradeHistory() {
        String result = null;
        int returnCode;
        try {
            result = commandExecutor.executeCBCommandString("getIntelliFlashVersion", "misc.pl");
            // The exit status is read right after the command, so it belongs to this call.
            returnCode = commandExecutor.getExitStatus();
        } catch (Exception e) {
            logger.error("Unable to get the Upgrade Info from the {}", systemInfoService.getArrayOSName());
            return null;
        }
        if (returnCode != 0 || result == null || result.length() == 0) {
            logger.error("System error: unable to get {} Version Info.", systemInfoService.getArrayOSName());
            return null;
        }
        return result;
    }

    /**
     * Only satadoms with a known device path are listed, each with SMART output from the helper
     * script.
     */
    private void collectSatadomInfo(HashMap<String, Object> dataMap) {
        try {
            if (!featureEnabled("satadom-info")) {
                return;
            }
            List<DiskInfo> satadoms = diskService.getSatadoms();
            List<IC_Satadom> satadomList = new ArrayList<>();
            for (DiskInfo satadom : satadoms) {
                String path = satadom.getPath();
                if (path != null) {
                    IC_Satadom icSatadom = new IC_Satadom(satadom.getName(), path, satadom.getVendor(), satadom.getProduct(), satadom.getAlias());
                    String smartOutput = commandExecutor.executeCBCommandString("getSMARTForSatadom " + path, "intellicare-helper.pl");
                    icSatadom.setSmartOutput(smartOutput);
                    satadomList.add(icSatadom);
                }
            }
            dataMap.put("satadom-info", satadomList);
        } catch (Exception e) {
            logger.error("Encountered error while trying to fetch Satadom info", e);
        }
        handleInterruption();
    }

    /**
     * True when the window start is in December and the log entry in January. Example: start 28
     * Dec, line "Jan 02 ..." parses to 2 Jan 1970, earlier than 28 Dec 1970 though it is newer, so
     * processLogs must keep scanning. Calendar months are zero-based, so 11 is December and 0 is
     * January.
     */
    private boolean yearFlip(long logFileTime, Calendar startTimeCal) {
        Calendar logFileCal = Calendar.getInstance();
        logFileCal.setTimeInMillis(logFileTime);
        // logEntry Jan and startTimeCal Dec of the earlier year
        return startTimeCal.get(Calendar.MONTH) == 11 && logFileCal.get(Calendar.MONTH) == 0;
    }

    /**
     * Reads every zpool_prop_t value for each imported pool through libzfs into a
     * property-to-value map per pool name, releasing each ZFSPool handle with dispose once read.
     */
    private void collectZpoolProperties(HashMap<String, Object> dataMap) {
        try {
            if (!featureEnabled("zpool-native-props")) {
                return;
            }
            final List<ZFSPool> zfsPoolList = libzfs.pools();
            HashMap<String, Object> poolPropsCollection = new HashMap<>();
            for (ZFSPool p : zfsPoolList) {
                HashMap<String, String> poolProps = new HashMap<>();
                String poolName = p.getName();
                final zpool_prop_t properties[] = zpool_prop_t.values();
                for (zpool_prop_t property : properties) {
                    final String value = p.getProperty(property);
                    poolProps.put(property.toString(), value);
                }
                poolPropsCollection.put(poolName, poolProps);
                p.dispose();
            }
            dataMap.put("zpool-native-props", poolPropsCollection);
        } catch (Exception e) {
            logger.error("Encountered error while trying to fetch native properties of pools", e);
        }
        handleInterruption();
    }

    /**
     * The raw helper output and the configured IPMI address are stored separately; if fetching the
     * address fails, the raw output is already stored.
     */
    private void collectIPMIInfo(HashMap<String, Object> dataMap) {
        try {
            if (!featureEnabled("ipmi-info")) {
                return;
            }
            final String ipmiInfo = commandExecutor.executeCBCommandString("getIPMIInfo", "intellicare-helper.pl");
            dataMap.put("IPMI-Info", ipmiInfo);
            final IpmiConfiguration ipmiConfig = ipmiService.getIpmiConfig();
            dataMap.put("IPMI-IP", ipmiConfig.getIpAddress());
        } catch (Exception e) {
            logger.error("Unable to query impi mc info for Intellicare data upload", e);
        }
        handleInterruption();
    }

    /**
     * Captures the JVM default zone: id, display name, raw offset and DST savings in milliseconds,
     * and whether DST is observed and in effect now.
     */
    private void collectTimeInfo(HashMap<String, Object> dataMap) {
        try {
            if (!featureEnabled("time-info")) {
                return;
            }
            TimeZone tz = TimeZone.getDefault();
            HashMap<String, Object> timeInfo = new HashMap<>();
            Date d = new Date();
            timeInfo.put("current-date", d.toString());
            timeInfo.put("dst-savings", tz.getDSTSavings());
            timeInfo.put("display-name", tz.getDisplayName());
            timeInfo.put("tz-id", tz.getID());
            timeInfo.put("raw-offset", tz.getRawOffset());
            timeInfo.put("in-dst", tz.inDaylightTime(d));
            timeInfo.put("observes-dst", tz.observesDaylightTime());
            dataMap.put("time-info", timeInfo);
        } catch (Exception e) {
            logger.error("Unable to collect time info for Intellicare data upload", e);
        }
        handleInterruption();
    }

    /**
     * N/A defaults go in first, so either value stays N/A if its lookup fails; a failure on the
     * address also skips the host name.
     */
    private void collectArrayManagementAddress(HashMap<String, Object> dataMap) {
        dataMap.put("unifiedIPAddress", "N/A");
        dataMap.put("unifiedHostName", "N/A");
        try {
            dataMap.put("unifiedIPAddress", clusterService.getArrayManagementAddress());
            dataMap.put("unifiedHostName", clusterService.getArrayManagementHostName());
        } catch (Exception e) {
            logger.error("Error collecting unified IP and hostname", e);
        }
        handleInterruption();
    }

    /**
     * Decides whether a non-200 reply deserves another attempt. Only a 500 whose JSON body has a
     * message containing "Invalid metadata json" stops retries; any other status, or a body that
     * cannot be parsed, answers true.
     */
    private boolean retryNeeded(CloseableHttpResponse httpResponse, int statusCode) {
        InputStream is = null;
        try {
            if (statusCode == 500) {
                is = httpResponse.getEntity().getContent();
                final String response = IOUtils.toString(is);

                final ObjectMapper om = new ObjectMapper();
                JsonNode tree = om.readTree(response);
                // A body without a message field throws here and ends up as a retry.
                final String message = tree.get("message").asText();
                if (message.contains("Invalid metadata json")) {
                    logger.info("Intellicare cannot accept the data bundle because: {}", message);
                    return false;
                }
            }
        } catch (Exception e) {
            logger.error("Unable to parse response from Intellicare server", e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e1) {
                // ignore
            }
        }
        handleInterruption();
        // default try it again
        return true;
    }

    /**
     * cpu-info is set to N/A first; when cpu-and-mem-info is off the method returns right after
     * that, so cpu-info stays N/A and memory-info is absent.
     */
    private void collectCPUAndMemoryInfo(HashMap<String, Object> dataMap) {
        dataMap.put("cpu-info", "N/A");
        try {
            if (!featureEnabled("cpu-and-mem-info")) {
                return;
            }
            final String cpuInfo = ssm.getCPUInfo(false);
            dataMap.put("cpu-info", cpuInfo);
        } catch (Exception e) {
            logger.error("Error collecting cpu info for Intellicare upload.", e);
        }
        dataMap.put("memory-info", "N/A");
        try {
            if (!featureEnabled("cpu-and-mem-info")) {
                return;
            }
            final String memoryInfo = ssm.getMemoryInfo(false);
            dataMap.put("memory-info", memoryInfo);
        } catch (Exception e) {
            logger.error("Error collecting memory info for Intellicare upload.", e);
        }
        handleInterruption();
    }

    /**
     * Replaces OMAP and the collection type from outside; prepareAndCollectData and every
     * featureEnabled check then use them. A null overrideMap throws from putAll after OMAP has
     * already been cleared.
     */
    public void setOverrides(final Map<String, Map<String, String>> overrideMap, final String currentCollectionType) {
        OMAP.clear();
        OMAP.putAll(overrideMap);
        this.currentCollectionType = currentCollectionType;
    }

    /**
     * Public entry that builds one zipped bundle for the given window and returns its metadata
     * map; run calls it for the local controller. Cleanup and the temp-store choice happen first,
     * so any zip left from an earlier call is deleted and analyticsTempStore is replaced.
     */
    public Map<String, Object> prepareAndCollectData(final long startTimeInMillis, final long endTimeInMillis, final String outputFileName, final boolean masterController, final String restAPIUserName, final String restAPIPassword)
            throws Exception {
        // cleanup any pending folders from earlier runs
        cleanupAllTempFoldersCreatedInEarlierRuns();
        // create the analytics temp folder
        determineOptimalTempFolder();
        String outputDirPath = analyticsTempStore + "/" + outputFileName;
        File outputDir = new File(outputDirPath);
        // mkdir creates one level only; the temp store itself was created just before.
        outputDir.mkdir();
        final HashMap<String, Object> dataMap = new HashMap<String, Object>();
        // Seeded before anything else, so these three keys are also copied into the upload
        // metadata; the peer's ANALYTICS_TEMP_STORE is how its zip is found.
        dataMap.put("MASTER_CONTROLLER", masterController);
        dataMap.put("CONTROLLER_SUFFIX", getControllerSuffix());
        dataMap.put("ANALYTICS_TEMP_STORE", analyticsTempStore);
        // RRD analytics are written straight into the work folder before the other collectors run.
        copyRRDAnalyticsData(dataMap, outputDir, startTimeInMillis, endTimeInMillis, masterController);
        return collectAllZebiData(startTimeInMillis, endTimeInMillis, outputDirPath, dataMap, outputFileName, restAPIUserName, restAPIPassword);
    }

    /**
     * Guards writes into the work folder: a folder that has disappeared, such as after its pool
     * went away, aborts the run through an unchecked exception.
     */
    private void validateOutputDir(String outputDirPath) {
        File file = new File(outputDirPath);
        if (!file.exists()) {
            throw new ZebiException("Output directory has vanished. Most likely pool switch over.");
        }
    }

    /**
     * Picks the temp store in this order: ZebiVarPool if it has status OK and is mounted, else the
     * first data pool in the light list, else /tmp if it has more than 300 MiB (314,572,800 bytes)
     * usable, else the system share. The folder is then created if missing.
     */
    private void determineOptimalTempFolder() {
        analyticsTempStore = null;
        ZFSPool pool = libzfs.getPool("ZebiVarPool");
        if (pool != null) {
            if (ZPoolStatus.ZPOOL_STATUS_OK.equals(pool.getStatus())) {
                File mp = new File("/ZebiVarPool");
                if (mp.exists()) {
                    analyticsTempStore = "/ZebiVarPool" + ANALYTICS_TEMP_FOLDER_STR;
                }
            }
            // The handle is released whether or not the pool turned out to be usable.
            pool.dispose();
        }
        if (analyticsTempStore == null) {
            final List<Pool> lightPoolList = poolService.getLightPoolList(false);
            if (lightPoolList.size() > 0) {
                Pool p1 = lightPoolList.get(0);
                String poolName = p1.getPoolName();
                analyticsTempStore = "/" + poolName + ANALYTICS_TEMP_FOLDER_STR;
            }
            else {
                // use /tmp only if it has enough usable space
                File tmpFS = new File("/tmp");
                long usableSpace = tmpFS.getUsableSpace();
                if (usableSpace > 300 * 1024 * 1024) {
                    analyticsTempStore = "/tmp" + ANALYTICS_TEMP_FOLDER_STR;
                }
            }
        }
        if (analyticsTempStore == null) {
            analyticsTempStore = systemSharePath + ANALYTICS_TEMP_FOLDER_STR;
        }
        File ahs = new File(analyticsTempStore);
        if (!ahs.exists()) {
            ahs.mkdir();
        }
    }

    /**
     * Writes RRD-based analytics files into outputDir, but only on the master controller and only
     * when analytics is enabled; each per-protocol collector is further gated by its own id.
     */
    public void copyRRDAnalyticsData(HashMap<String, Object> dataMap, File outputDir, long startTimeInMillis, long endTimeInMillis, boolean masterController) {

        if (!featureEnabled("analytics")) {
            return;
        }

        if (!masterController) {
            return;
        }
        fetchAndDumpSysAnalytics(outputDir, startTimeInMillis, endTimeInMillis);
        for (String analyticsId : DATA_ANALYTICS_IDENTIFIERS) {
            if (featureEnabled(analyticsId)) {
                fetchAndDumpDataAnalytics(outputDir, startTimeInMillis, endTimeInMillis, analyticsId);
            }
        }
        fetchAndDumpBlocksizeAnalytics(outputDir, startTimeInMillis, endTimeInMillis);
        fetchAndDumpMisalignedBlockAnalytics(outputDir, startTimeInMillis, endTimeInMillis);
        fetchAndDumpDiskIOStatAnalytics(outputDir, startTimeInMillis, endTimeInMillis);
    }

    /**
     * Starts the light support-log helper into the work folder, then polls for a completion marker
     * every 30 seconds. tries starts at 11 and drops before each check, so there are at most 10
     * sleeps (5 minutes) before the helper is told to cancel. On completion the light-support-logs
     * folder is zipped beside itself and deleted.
     */
    private void collectLightSupportLogs(String outputDirPath, final String restAPIUserName, final String restAPIPassword) {
        try {
            if (!featureEnabled("light-support-logs")) {
                return;
            }
            validateOutputDir(outputDirPath);
            updateSupportLogsScript();
            String command = "triggerLightSupportLogsCollection " + outputDirPath + " " + restAPIUserName + " " + restAPIPassword;
            // Unlike executeCBCommandString, this variant returns the exit status, and only 0
            // starts the polling.
            final int exitStatus = commandExecutor.executeCBCommand(command, "intellicare-helper.pl");
            if (exitStatus == 0) {
                // wait for the collection to complete
                int tries = 11;
                boolean completed = false;
                do {
                    tries--;
                    if (tries <= 0) {
                        // we timed out
                        command = "cancelLightSupportLogsCollection " + outputDirPath;
                        commandExecutor.executeCBCommand(command, "intellicare-helper.pl");
                        break;
                    }
                    Thread.sleep(30 * 1000);
                    File f = new File(outputDirPath + "/light-support-logs-complete");
                    if (f.exists()) {
                        completed = true;
                        break;
                    }
                } while (true);
                if (completed) {
                    final String lightSupportLogsFolder = outputDirPath + "/light-support-logs";
                    // The zip lands inside the work folder, so the outer bundle zip carries it as
                    // light-support-logs.zip.
                    createZipFile(lightSupportLogsFolder, lightSupportLogsFolder + ".zip");
                    recursiveDelete(lightSupportLogsFolder);
                    return;
                }
            }
        } catch (Exception e) {
            logger.error("Error when trying to collect light support logs.", e);
        }
        handleInterruption();
    }

    /**
     * Writes one file per system analytics type for the window; a failing type is logged and the
     * others still run.
     */
    private void fetchAndDumpSysAnalytics(File outputDir, long startTimeInMillis, long endTimeInMillis) {
        final SystemAnalyticsType types[] = { SystemAnalyticsType.CACHE_HITS, SystemAnalyticsType.CPU, SystemAnalyticsType.IO_PATTERN, SystemAnalyticsType.NETWORK, SystemAnalyticsType.POOL_PERFORMANCE };
        for (SystemAnalyticsType st : types) {
            validateOutputDir(outputDir.getAbsolutePath());
            final SystemAnalyticsQuery sq = new SystemAnalyticsQuery();
            sq.setStartTimeInMillis(startTimeInMillis);
            sq.setEndTimeInMillis(endTimeInMillis);
            sq.setTimeRangeType(TimeRangeType.HISTORICAL_DATA);
            sq.setSystemAnalyticsType(st);
            try {
                final GenericAnalyticsResult gar = zas.getSystemAnalytics(sq, false, true);
                writeGenericAnalyticsResultsToFile(gar, startTimeInMillis, endTimeInMillis, st, outputDir);
            } catch (Exception e) {
                logger.error("Unable to fetch {} analytics for sending to Intellicare.", st, e);
            }
        }
    }

    /**
     * Layout: one JSON header line with type, timestamps, entity names and window, a [DATA] line,
     * then the whole data map as one JSON value. The file is named <TYPE>_analytics.
     */
    private void writeGenericAnalyticsResultsToFile(final GenericAnalyticsResult gar, long startTimeInMillis, long endTimeInMillis, SystemAnalyticsType st, File outputDir) throws Exception {
        final File oFile = new File(outputDir + "/" + st.toString() + "_analytics");
        final ObjectMapper om = new ObjectMapper();
        final HashMap<String, Object> header = new HashMap<>();
        header.put("analytics_type", st.toString());
        header.put("timestamp_array", gar.getTimestamps());
        header.put("entity_names", gar.getData().keySet());
        header.put("start_time", startTimeInMillis);
        header.put("end_time", endTimeInMillis);
        try (FileOutputStream fos = new FileOutputStream(oFile)) {
            final String headerStr = om.writeValueAsString(header);
            fos.write(headerStr.getBytes());
            fos.write(NEW_LINE_BYTES);
            fos.write("[DATA]".getBytes());
            fos.write(NEW_LINE_BYTES);
            fos.flush();
            fos.write(om.writeValueAsString(gar.getData()).getBytes());
            fos.flush();
        }
    }

    /**
     * Reuses one query object across the four aggregation levels; recordAnalytics replaces its
     * entity list each time, while the window and range type set here stay.
     */
    private void fetchAndDumpDataAnalytics(File outputDir, long startTimeInMillis, long endTimeInMillis, String analyticsId) {
        final ProtocolType pt = zas.getProtocolType(analyticsId);

        final UserDataAnalyticsQueryForGraph uda = new UserDataAnalyticsQueryForGraph();
        uda.setStartTimeInMillis(startTimeInMillis);
        uda.setEndTimeInMillis(endTimeInMillis);
        uda.setTimeRangeType(TimeRangeType.HISTORICAL_DATA);

        recordAnalytics(uda, pt, startTimeInMillis, endTimeInMillis, outputDir, analyticsId, UserDataAggregationType.POOL);

        recordAnalytics(uda, pt, startTimeInMillis, endTimeInMillis, outputDir, analyticsId, UserDataAggregationType.PROJECT);

        recordAnalytics(uda, pt, startTimeInMillis, endTimeInMillis, outputDir, analyticsId, UserDataAggregationType.DATASET);

        recordAnalytics(uda, pt, startTimeInMillis, endTimeInMillis, outputDir, analyticsId, UserDataAggregationType.VM);
    }

    /**
     * Produces three files, blocksize_analytics_POOL, _PROJECT and _DATASET, from the blocksize
     * collector on both controllers.
     */
    private void fetchAndDumpBlocksizeAnalytics(File outputDir, long startTimeInMillis, long endTimeInMillis) {
        validateOutputDir(outputDir.getAbsolutePath());
        final String outputFilePrefix = outputDir.getAbsolutePath() + "/blocksize_analytics_";
        final String analyticsType = "BLOCKSIZE";
        final String colId = "zebi-blocksize-monitor";
        final String classifiers[] = { UserDataAggregationType.POOL.toString(), UserDataAggregationType.PROJECT.toString(), UserDataAggregationType.DATASET.toString() };
        for (String classifier : classifiers) {
            recordChunkedGenericAnalytics(colId, outputFilePrefix + classifier, startTimeInMillis, endTimeInMillis, classifier, analyticsType, false);
        }
    }

    /**
     * Writes a single file; the classifier is null, which is passed through to the key lookup and
     * into the header.
     */
    private void fetchAndDumpDiskIOStatAnalytics(File outputDir, long startTimeInMillis, long endTimeInMillis) {
        validateOutputDir(outputDir.getAbsolutePath());
        final String outputFile = outputDir.getAbsolutePath() + "/disk_iostat_analytics";
        final String analyticsType = "DISK_IOSTAT";
        final String colId = "zebi-disk-iostat-monitor";
        recordChunkedGenericAnalytics(colId, outputFile, startTimeInMillis, endTimeInMillis, null, analyticsType, false);
    }

    /**
     * Transient analytics written under the MISALIGNED_BLOCK type name, so the file is
     * MISALIGNED_BLOCK_analytics.
     */
    private void fetchAndDumpMisalignedBlockAnalytics(File outputDir, long startTimeInMillis, long endTimeInMillis) {
        try {
            final GenericAnalyticsResult gar = zas.getTransientAnalytics("zebi-misaligned-block-monitor", startTimeInMillis, endTimeInMillis);
            writeGenericAnalyticsResultsToFile(gar, startTimeInMillis, endTimeInMillis, SystemAnalyticsType.MISALIGNED_BLOCK, outputDir);
        } catch (Exception e) {
            logger.error("Could not collect misaligned block analytics for uploading: ", e);
        }
    }

    /**
     * Writes <PROTOCOL>_analytics_<LEVEL> in batches of 30 entities; 65 entities are fetched as
     * 30, 30 and 5. The header, listing all entities, is written after the first successful fetch.
     * If that first fetch fails the loop stops and leaves an empty file, while a later failure
     * only skips its batch. Each result then goes on its own JSON line.
     */
    private void writeAnalyticsDataToFile(String outputDir, final UserDataAnalyticsQueryForGraph uda, long startTimeInMillis, long endTimeInMillis, ProtocolType pt, UserDataAggregationType uadt) {
        try {
            List<UserDataAnalyticsEntity> entityList = Arrays.asList(uda.getBunchedEntities());
            int numEntities = entityList.size();
            int numProcessed = 0;
            boolean firstTime = true;
            final File oFile = new File(outputDir + "/" + pt.toString() + "_analytics_" + uadt.toString());
            final ObjectMapper om = new ObjectMapper();
            try (FileOutputStream fos = new FileOutputStream(oFile)) {
                List<UserDataAnalyticsEntity> batchedEntities = new ArrayList<>();
                while (numProcessed < numEntities) {
                    batchedEntities.clear();
                    int i = 0;
                    for (; i < 30 && numProcessed < numEntities; i++, numProcessed++) {
                        batchedEntities.add(entityList.get(numProcessed));
                    }
                    if (batchedEntities.size() <= 0) {
                        break;
                    }
                    // The shared query object is overwritten with the current batch, so after the
                    // loop it holds only the last batch.
                    uda.setBunchedEntities(batchedEntities.toArray(new UserDataAnalyticsEntity[0]));
                    // fetch the data
                    MultiTimestampResultContainer mtrc = null;
                    try {
                        mtrc = zas.getHistoricalUserDataAnalytics(uda, false, true);
                    } catch (Exception e) {
                        logger.error("Unable to fetch analytics data!", e);
                        if (firstTime) {
                            break;
                        } else {
                            continue;
                        }
                    }
                    if (firstTime) {
                        final HashMap<String, Object> header = new HashMap<>();
                        header.put("analytics_type", pt.toString());
                        header.put("aggregation_type", uadt.toString());
                        header.put("timestamp_array", mtrc.getTimestamps());
                        header.put("start_time", startTimeInMillis);
                        header.put("end_time", endTimeInMillis);

                        header.put("entity_names", entityList);
                        final String headerStr = om.writeValueAsString(header);
                        fos.write(headerStr.getBytes());
                        fos.write(NEW_LINE_BYTES);
                        fos.write("[DATA]".getBytes());
                        fos.write(NEW_LINE_BYTES);
                        fos.flush();
                        firstTime = false;
                    }
                    // write to the file
                    for (MultiTimestampResult mtr : mtrc.getResultList()) {
                        fos.write(om.writeValueAsString(mtr).getBytes());
                        fos.write(NEW_LINE_BYTES);
                    }
                    fos.flush();
                }
            }
        }
        catch (Exception e) {
            logger.error("Error in getting pool level aggregated analytics. So aborting the analytics collection.", e);
        }
    }

    /**
     * Same batching by 30 for generic collectors, first over the local keys and then over the peer
     * keys, each fetched with a matching local flag. The header lists all local and peer keys;
     * each result entry is written as a key line followed by a JSON line mapping series names to
     * values. Failed or null batches are skipped.
     */
    private void writeChunkedGenericAnalytics(String collectorId, String outputFile, AnalyticsKey[] localKeys, AnalyticsKey[] peerKeys, long startTimeInMillis, long endTimeInMillis, String classifier, String analyticsType) {
        try {
            boolean firstTime = true;
            final File oFile = new File(outputFile);
            final ObjectMapper om = new ObjectMapper();
            List<String> allKeys = new ArrayList<>();
            for (AnalyticsKey key : localKeys) {
                allKeys.add(key.getKey());
            }
            for (AnalyticsKey key : peerKeys) {
                allKeys.add(key.getKey());
            }
            try (FileOutputStream fos = new FileOutputStream(oFile)) {
                for (AnalyticsKey[] keys : new AnalyticsKey[][] { localKeys, peerKeys }) {

                    int numEntities = keys.length;
                    int numProcessed = 0;

                    while (numProcessed < numEntities) {
                        // Example: 70 keys give the index ranges 0-30, 30-60 and 60-70.
                        AnalyticsKey[] batchedKeys = (AnalyticsKey[]) Arrays.copyOfRange(keys, numProcessed, Math.min(numEntities, numProcessed + 30));
                        numProcessed += batchedKeys.length;
                        if (batchedKeys.length <= 0) {
                            break;
                        }
                        // fetch the data
                        GenericAnalyticsResult gar = null;
                        Map<AnalyticsKey, Map<String, double[]>> keyMap = null;
                        try {
                            // A reference comparison with the local array tells the fetch which
                            // controller to query.
                            final boolean local = (keys == localKeys);
                            gar = zas.getHistoricalGenericAnalytics(collectorId, batchedKeys, startTimeInMillis, endTimeInMillis, true, local);
                            if (gar != null) {
                                keyMap = zas.splitGenericResultDataByKey(gar, collectorId);
                            }
                        } catch (Exception e) {
                            logger.error("Unable to fetch {} data", collectorId, e);
                            continue;
                        }
                        if (gar == null) {
                            continue;
                        }
                        if (firstTime) {
                            final HashMap<String, Object> header = new HashMap<>();
                            header.put("analytics_type", analyticsType);
                            header.put("aggregation_type", classifier);
                            header.put("timestamp_array", gar.getTimestamps());
                            header.put("start_time", startTimeInMillis);
                            header.put("end_time", endTimeInMillis);

                            header.put("entity_names", allKeys);
                            final String headerStr = om.writeValueAsString(header);
                            fos.write(headerStr.getBytes());
                            fos.write(NEW_LINE_BYTES);
                            fos.write("[DATA]".getBytes());
                            fos.write(NEW_LINE_BYTES);
                            fos.flush();
                            firstTime = false;
                        }
                        // write to the file
                        for (Map.Entry<AnalyticsKey, Map<String, double[]>> entry : keyMap.entrySet()) {
                            fos.write(entry.getKey().getKey().getBytes());
                            fos.write(NEW_LINE_BYTES);
                            fos.write(om.writeValueAsBytes(entry.getValue()));
                            fos.write(NEW_LINE_BYTES);
                        }
                        fos.flush();
                    }
                }
            }
        }
        catch (Exception e) {
            logger.error("Error in getting generic analytics. So aborting the analytics collection.", e);
        }
    }

    /**
     * Active keys are looked up from the window start, once for the local and once for the peer
     * side, then written by writeChunkedGenericAnalytics.
     */
    private void recordChunkedGenericAnalytics(String collectorId, String outputFile, long startTimeInMillis, long endTimeInMillis, String classifier, String analyticsType, boolean sysAnalytics) {
        final List<AnalyticsKey> localKeys = zas.getActiveEntitesBasedOnTime(collectorId, startTimeInMillis, sysAnalytics, true, classifier);
        final List<AnalyticsKey> peerKeys = zas.getActiveEntitesBasedOnTime(collectorId, startTimeInMillis, sysAnalytics, false, classifier);
        writeChunkedGenericAnalytics(collectorId, outputFile, localKeys.toArray(new AnalyticsKey[0]), peerKeys.toArray(new AnalyticsKey[0]), startTimeInMillis, endTimeInMillis, classifier, analyticsType);
    }

    /**
     * Turns active keys into query entities: pool, project and dataset are the first three
     * slash-separated parts of the key, and a VM key is used whole. Example: at DATASET level
     * "p1/projA/share1" filters pool p1, project projA and dataset share1. No file is written when
     * no keys are active.
     */
    private void recordAnalytics(UserDataAnalyticsQueryForGraph uda, ProtocolType pt, long startTimeInMillis, long endTimeInMillis, File outputDir, String analyticsId, UserDataAggregationType udat) {

        validateOutputDir(outputDir.getAbsolutePath());

        final List<AnalyticsKey> allKeys = new ArrayList<>();

        final List<AnalyticsKey> localKeys = zas.getActiveEntitesBasedOnTime(analyticsId, startTimeInMillis, false, true, udat.toString());
        final List<AnalyticsKey> peerKeys = zas.getActiveEntitesBasedOnTime(analyticsId, startTimeInMillis, false, false, udat.toString());
        // Either side may return null, for example when no peer data exists; those are simply left
        // out.
        if (localKeys != null) {
            allKeys.addAll(localKeys);
        }
        if (peerKeys != null) {
            allKeys.addAll(peerKeys);
        }

        List<UserDataAnalyticsEntity> bunchedEntities = new ArrayList<>();

        for (AnalyticsKey ak : allKeys) {
            final UserDataAnalyticsEntity udae = new UserDataAnalyticsEntity();
            String key = ak.getKey();
            String[] components = key.split("/");
            switch (udat) {
            case POOL:
                udae.setPoolFilter(components[0]);
                break;
            case PROJECT:
                udae.setPoolFilter(components[0]);
                udae.setProjectFilter(components[1]);
                break;
            case DATASET:
                udae.setPoolFilter(components[0]);
                udae.setProjectFilter(components[1]);
                udae.setDatasetFilter(components[2]);
                break;
            case VM:
                udae.setVmFilter(key);
                break;
            default:
                // nothing to do
                break;
            }
            udae.setProtocolFilter(pt);
            udae.setUserDataAggregationType(udat);
            bunchedEntities.add(udae);
        }
        if (bunchedEntities.size() > 0) {
            uda.setBunchedEntities(bunchedEntities.toArray(new UserDataAnalyticsEntity[0]));
            writeAnalyticsDataToFile(outputDir.getAbsolutePath(), uda, startTimeInMillis, endTimeInMillis, pt, udat);
        }
    }

    /**
     * Scheduler entry. An active token makes the scheduler receive RunnerNotReadyException;
     * otherwise the token is marked, the watchdog starts, a usable executor is ensured and the
     * handler is submitted. It returns at once while the upload runs on a pool thread.
     */
    @Override
    public void run(final String token, final String poolName) {
        logger.debug("Inside run method of AnalyticsHistoryDataUploader");

        if (isTokenActive(token)) {
            throw new RunnerNotReadyException();
        }

        addTokenToActiveSet(token);

        monitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // With the default of 120 minutes this is 7,200,000 ms.
                final long timeout = intellicareThreadStuckTimeoutMinutes * 60 * 1000;
                try {
                    Thread.sleep(timeout);
                    logger.error("Shutting down and restarting intellicare data uploader thread, as it is stuck.");
                    // shutdownNow interrupts the stuck handler, whose finally block then releases
                    // the token; a fresh pool is made for later runs.
                    cachedThreadExecutor.shutdownNow();
                    cachedThreadExecutor = null;
                    cachedThreadExecutor = Executors.newCachedThreadPool(new SelsarioThreadFactory("AHDU", true, false));
                } catch (InterruptedException e) {
                    logger.debug("Shutting down Intellicare monitor thread.");
                }
            }
        });
        monitorThread.setName("Intellicare-upload-Monitor");
        monitorThread.start();

        // Covers an executor that stopService cleared or that the watchdog shut down.
        if (this.cachedThreadExecutor == null || this.cachedThreadExecutor.isShutdown() || this.cachedThreadExecutor.isTerminated()) {
            this.cachedThreadExecutor = Executors.newCachedThreadPool(new SelsarioThreadFactory("AHDU", true, false));
        }

        this.taskFuture = this.cachedThreadExecutor.submit(new AnalyticsHistoryUploadHandler(token));
    }

    /**
     * Manual probe without back-off: up to intellicareNumRetries attempts 5 seconds apart, capped
     * at 4 minutes in total by get. A timeout or any error answers false.
     */
    public boolean isAutoSupportServerReachable() {
        final Future<Boolean> reachableFuture = this.cachedThreadExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return isIntellicareReachable(false);
            }
        });
        boolean reachable = false;
        try {
            reachable = reachableFuture.get(4, TimeUnit.MINUTES);
            reachableFuture.cancel(true);
        } catch (Exception e) {
        }
        return reachable;
    }

    /**
     * Fetches the per-feature override map from configParamsURL plus the chassis id (the host id
     * when chassisIdOverride is set) and parses it with Jackson into nested maps. Non-200 replies,
     * empty bodies and errors are retried after 5 seconds, and after the last attempt it returns
     * null.
     */
    private Map<String, Map<String, String>> readIncomingParamsFromIntellicare() {
        logger.debug("Config params URL: {}", configParamsURL);
        final Appliance applianceInfo = haService.getApplianceInfo(HAService.LOCAL_NODE);
        String chassisId = applianceInfo.getChassisId();
        if (chassisIdOverride) {
            chassisId = applianceInfo.getHostId();
        }
        int retryCount = 0;
        while (retryCount < intellicareNumRetries) {
            try {
                if (retryCount > 0) {
                    doSomeWaiting(retryCount, false);
                }
            } catch (InterruptedException ie) {
                throw new ZebiException("Intellicare thread interrupted");
            }
            retryCount++;
            // Create a method instance.
            final HttpGet getMethod = new HttpGet(configParamsURL + chassisId);
            final CloseableHttpClient httpClient = sslService.getHttpClientInstance(intellicareConnectTimeoutSeconds, intellicareConnectTimeoutSeconds, true, true);
            CloseableHttpResponse httpResponse = null;
            InputStream is = null;
            try {
                httpResponse = httpClient.execute(getMethod);
                final int statusCode = httpResponse.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK) {
                    continue;
                } else {
                    is = httpResponse.getEntity().getContent();
                    final String response = IOUtils.toString(is);
                    if (response != null && !response.trim().equals("")) {
                        final ObjectMapper om = new ObjectMapper();
                        // Jackson builds plain nested maps here, giving the
                        // feature-name-to-settings shape that OMAP expects.
                        return om.readValue(response, Map.class);
                    }
                    continue;
                }
            } catch (Exception e) {
                if (retryCount == intellicareNumRetries) {
                    logger.error("Error getting config params from Intellicare server {}", e.toString());
                } else {
                    logger.error("Retry count: {} connecting to Intellicare, Retrying due to {}", retryCount, e.toString());
                }
            } finally {
                // Release the connection.
                try {
                    if (is != null) {
                        is.close();
                    }
                    getMethod.releaseConnection();
                    if (httpResponse != null) {
                        httpResponse.close();
                    }
                    if (httpClient != null) {
                        httpClient.close();
                    }
                } catch (Exception e) {
                }
                handleInterruption();
            }
        }
        return null;
    }

    /**
     * Probes autoSupportServerTestURL: a 200 with the exact test body returns true, anything else
     * retries; useBackOff picks growing or flat 5-second waits. An interruption during a wait
     * returns false.
     */
    private boolean isIntellicareReachable(boolean useBackOff) {
        logger.debug("Intellicare Server test URL: {}", autoSupportServerTestURL);

        int retryCount = 0;
        while (retryCount < intellicareNumRetries) {
            try {
                if (retryCount > 0) {
                    doSomeWaiting(retryCount, useBackOff);
                }
            } catch (InterruptedException ie) {
                // interrupted while waiting; give up
                return false;
            }
            retryCount++;
            // Create a method instance.
            HttpGet getMethod = new HttpGet(autoSupportServerTestURL);
            CloseableHttpClient httpClient = sslService.getHttpClientInstance(intellicareTestConnectionTimeoutSeconds, intellicareConnectTimeoutSeconds, true, true);
            CloseableHttpResponse httpResponse = null;
            try {
                // Execute the method.
                httpResponse = httpClient.execute(getMethod);
                final int statusCode = httpResponse.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK) {
                    continue;
                } else {
                    if (!isValidTestResponse(httpResponse)) {
                        continue;
                    }
                    return true;
                }
            } catch (Exception e) {
                if (retryCount == intellicareNumRetries) {
                    logger.error("Error communicating with Intellicare server {}", e);
                } else {
                    logger.error("Retry count: {} connecting to Intellicare, Retrying due to {}", retryCount, e.toString());
                }
            } finally {
                // Release the connection.
                try {
                    getMethod.releaseConnection();
                    if (httpClient != null) {
                        httpClient.close();
                    }
                    if (httpResponse != null) {
                        httpResponse.close();
                    }
                } catch (Exception e) {
                }
                handleInterruption();
            }
        }
        return false;
    }


    /**
     * The three-argument UploadDefinitions check, which also receives OMAP, is used only when the
     * server sent an entry for this feature; otherwise the two-argument check decides from the
     * feature and the collection type.
     */
    private boolean featureEnabled(String feature) {
        if (OMAP.containsKey(feature)) {
            return UploadDefinitions.checkIfFeatureEnabled(feature, currentCollectionType, OMAP);
        }
        return UploadDefinitions.checkIfFeatureEnabled(feature, currentCollectionType);
    }

    /**
     * Refreshes the support-logs script: remove a stale .new file, download into it, delete the
     * old script, rename the new one into place and make it executable for every user. Any failed
     * step is logged and stops the update; a failed download leaves the existing script untouched.
     */
    private void updateSupportLogsScript() {
        final String tmpLocation = "/usr/sbin/supportlogs.pl.new";
        final String permLocation = "/usr/sbin/supportlogs.pl";
        File tmpScript = new File(tmpLocation);
        if (tmpScript.exists()) {
            if (!tmpScript.delete()) {
                logger.error("Could not delete {}" + tmpLocation);
                return;
            }
        }
        try {
            SelsarioDownloader.downloadFile(supportLogsDownloadLocation, tmpLocation);
        } catch (Exception e) {
            logger.info("Could not update supportlogs.pl: " + e.getMessage());
            return;
        }
        try {
            File permScript = new File(permLocation);
            if (permScript.exists()) {
                if (!permScript.delete()) {
                    logger.error("Could not delete {}", permLocation);
                    return;
                }
            }
            if (!tmpScript.renameTo(permScript)) {
                logger.error("Could not rename {} to {}", tmpLocation, permLocation);
                return;
            }
            // ownerOnly false grants execute permission to all users, not only the owner.
            if (!permScript.setExecutable(true, false)) {
                logger.error("Could not make {} executable", permLocation);
                return;
            }
        } catch (Exception e) {
            logger.error("Could not replace supportlogs.pl: ", e);
            return;
        }
    }

    /**
     * Zips every regular file under sourceDirPath with entry names relative to it; folders get no
     * entries of their own. Example: with source /s/123-CA, /s/123-CA/metadata becomes "metadata"
     * and /s/123-CA/light-support-logs.zip keeps that name.
     */
    private void createZipFile(String sourceDirPath, String zipFilePath) throws Exception {
        try (ZipOutputStream zs = new ZipOutputStream(new FileOutputStream(new File(zipFilePath)))) {
            final Path pp = Paths.get(sourceDirPath);
            try (Stream<Path> pathStream = Files.walk(pp)) {
                Iterator<Path> iter = pathStream.filter(path -> !Files.isDirectory(path)).iterator();
                while (iter.hasNext()) {
                    final Path fp = iter.next();
                    final ZipEntry zipEntry = new ZipEntry(pp.relativize(fp).toString());
                    zs.putNextEntry(zipEntry);
                    try (FileInputStream fs = new FileInputStream(fp.toFile())) {
                        IOUtils.copy(fs, zs);
                    }
                    zs.closeEntry();
                }
            }
        } catch (Exception e) {
            logger.error("Error creating intellicare zip file.", e);
            throw e;
        }
    }
}
