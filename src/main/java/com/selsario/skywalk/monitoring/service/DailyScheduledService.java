/*
 * Runs a once-per-trigger maintenance pass in a background thread. The scheduler calls run(token,
 * poolName), which rejects a token that is still busy and otherwise starts a DailyScheduledWorker.
 * The worker runs a fixed sequence of steps: it prunes stale analytics data, old notifications and
 * processed-event records; rebuilds notification counts; raises events for configuration problems
 * (customer info, iSCSI bindings, DNS, NTP, array management names, NPIV ports, JBOD chassis
 * data); and migrates iSCSI LUNs. Most steps catch and log their own errors, so one failure
 * usually does not stop the rest. The static notifyCount and the active-token set are shared by
 * every instance and thread.
 */
package com.selsario.skywalk.monitoring.service;

import com.selsario.skywalk.common.dao.EventProcessedDetailsRecordsDao;
import com.selsario.skywalk.common.dao.NotificationDeletionPolicyDao;
import com.selsario.skywalk.common.db.ActionOnDuplicateRecord;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.service.IIscsiService;
import com.selsario.skywalk.iscsi.service.ISCSIErrorCode;
import com.selsario.skywalk.iscsi.service.ISCSIGroupErrorCode;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.maintenance.dto.Appliance;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.monitoring.AlertSchedule;
import com.selsario.skywalk.monitoring.collectors.metainfo.AnalyticsMetaInfo;
import com.selsario.skywalk.monitoring.collectors.metainfo.JdbcAnalyticsMetaInfoDao;
import com.selsario.skywalk.monitoring.dao.JdbcSystemEventLogDaoIF;
import com.selsario.skywalk.network.dto.DNS;
import com.selsario.skywalk.network.dto.NTP;
import com.selsario.skywalk.network.service.InetAddressService;
import com.selsario.skywalk.network.service.SystemConfigService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.PoolResourceEventDBHelper;
import com.selsario.skywalk.notificationSystem.events.common.config.NotificationDeletionPolicyDto;
import com.selsario.skywalk.notificationSystem.events.disk.DiskEventIF;
import com.selsario.skywalk.notificationSystem.events.disk.JBODEventData;
import com.selsario.skywalk.notificationSystem.events.disk.JBODEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventDataIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.ServerConnectEventData;
import com.selsario.skywalk.notificationSystem.events.san.iscsi.ISCSIEventData;
import com.selsario.skywalk.notificationSystem.events.san.iscsi.ISCSIEventIF;
import com.selsario.skywalk.notificationSystem.events.san.iscsi.ISCSIEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.san.iscsi.ISCSITargetData;
import com.selsario.skywalk.notificationSystem.events.san.iscsi.ISCSITargetGroupData;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.replication.license.dto.ReplicationLicenseConfig;
import com.selsario.skywalk.replication.license.service.ReplicationSourceLicensingService;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;
import com.selsario.skywalk.service.scheduler.RunnerNotReadyException;
import com.selsario.skywalk.syslogs.EventsQueryFiltersData;
import com.selsario.skywalk.syslogs.SystemLogDisplayService;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.skywalk.zebiInfo.service.CustomerInfoService;
import com.selsario.skywalk.zebiupgrade.service.HAUpgrade;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service and driven through ISchedulerInterface; the collaborators below
 * are injected by Spring, so none of them is null once a run starts.
 */
@Service("dailyScheduledService")
public class DailyScheduledService extends BaseService implements ISchedulerInterface {
    @Logging
    protected Logger logger;

    @Autowired
    private CustomerInfoService customerInfoService;

    @Autowired
    private JdbcSystemEventLogDaoIF sysEventDao;

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private NotificationDeletionPolicyDao notificationDeletionPolicyDao;

    @Autowired
    private ReplicationSourceLicensingService replicationSrcLicensingService;

    @Autowired
    private IscsiService iscsiService;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private EventCreatorIF eventCreatorIF;

    @Autowired
    private SystemLogDisplayService systemLogDisplayService;

    @Autowired
    private SystemConfigService systemConfigService;

    @Autowired
    private SystemInfoService systemInfoService;

    @Autowired
    private PoolResourceService poolResourceService;

    @Autowired
    private InetAddressService inetAddressService;

    @Autowired
    private HAUpgrade haUpgrade;

    @Autowired
    private ServiceManager serviceManager;

    @Autowired
    private PoolService poolService;

    @Autowired
    private FcService fcService;

    @Autowired
    private DiskService diskService;

    @Autowired
    public HAService haService;

    /**
     * Injected from the dns.test.connect.timeout property, which replaces the 15000 initializer;
     * passed as the timeout of the TCP reachability probe in notifyDNSServersUnAvailable.
     */
    @Value("${dns.test.connect.timeout}")
    private int DNS_TIMEOUT = 15000;

    /**
     * Standard DNS port, used only for the TCP probe; the fallback query in
     * isDNSLookupSuccessfulViaUDP does not take this value.
     */
    private int DNS_PORT = 53;

    /**
     * Tokens whose worker has not finished yet. The set is static, so the busy check spans every
     * instance. It is only touched through the three static synchronized helpers below, which all
     * lock on the class.
     */
    private static final HashSet<String> ACTIVE_TOKEN_SET = new HashSet<String>();

    private Thread currentWorkerThread = null;

    /**
     * Day-month-year pattern. The notify methods append it to event ids, so the id changes once
     * per calendar day and later runs on the same day reuse the same id.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("dd MMMM yyyy");

    // Each scheduler run increments the count
    // Validation of NTP servers is done every 30 runs
    private static long notifyCount = 0;

    private static synchronized boolean isTokenActive(String token) {
        return ACTIVE_TOKEN_SET.contains(token);
    }

    private static synchronized void addTokenToActiveSet(String token) {
        ACTIVE_TOKEN_SET.add(token);
    }

    private static synchronized void removeTokenFromActiveSet(String token) {
        ACTIVE_TOKEN_SET.remove(token);
    }

    /**
     * Remotely callable trigger that always uses the token "test". A second call while that worker
     * is still running throws RunnerNotReadyException.
     */
    @RemotingInclude
    public void run() {
        run("test", "testPool");
    }

    /**
     * Returns as soon as the worker thread starts. The token stays in the active set until the
     * worker's finally block removes it, and poolName is not used.
     */
    @Override
    public void run(String token, String poolName) {
        logger.debug("Inside run method of DailyScheduledService");
        // A token that is still active means the previous run with that token has not finished.
        // The caller gets an exception instead of a second concurrent worker.
        if(isTokenActive(token)) {
            throw new RunnerNotReadyException();
        }

        addTokenToActiveSet(token);
        // The token is marked active before the thread starts, so a call that arrives while the
        // thread is starting is already rejected.
        DailyScheduledWorker dsw = new DailyScheduledWorker(token);
        Thread t = new Thread(dsw);
        currentWorkerThread = t;
        t.start();
    }

    /**
     * Runs the maintenance steps on its own thread and releases its token when done; most steps
     * are private methods of the enclosing service.
     */
    private class DailyScheduledWorker implements Runnable {
        private final String token;

        public DailyScheduledWorker(String token) {
            this.token = token;
        }

        @Override
        public void run() {
            // The system role is granted on this new thread before any step runs, because the
            // steps call secured services.
            authenticationService.grantSystemRole();
            // Steps run in this fixed order. The ones without their own try block (iSCSI binding
            // checks, array management checks, configureNPIVResources, notifyJBODInfoMismatch) can
            // throw out to the catch below, which skips every later step for this run only.
            try {
                    logger.trace("starting DailyScheduledWorker");
                    cleanupInactiveAnalyticsEntities();
                    notifyMissingCustomerInformation();
                    cleanUpNotifications();
                    clearEventProcessingDetailsTable();
                    recreateNotificationCountMap();
                    notifyImproperIscsiTargetAndTargetGroups();
                    notifyDNSServersUnAvailable();
                    notifyNtpServersUnAvailable();
                    notifyMissingArrayMgmtHostnameAndAddress();
                    migrateToActiveOnlyIscsiLuns();
                    notifyNpivDisabledPorts();
                    configureNPIVResources();
                    notifyJBODInfoMismatch();
            } catch(Exception e) {
                logger.error("Exception in DailyScheduledWorker", e);
            } finally {
                // Runs on success and failure alike. This keeps the NTP every-30-runs cadence
                // counting and makes the token reusable even after an exception.
                notifyCount++;
                removeTokenFromActiveSet(token);
            }
        }

        @Deprecated
        private void notifyReplicationLicenseExpiry() {
            List<ReplicationLicenseConfig> rlcList = replicationSrcLicensingService.getSourceLicenses();
            for (ReplicationLicenseConfig conf : rlcList) {
                if(ReplicationLicenseConfig.Status.EXPIRED.equals(conf.getStatus())) {
                    continue;
                }
                long expiresIn = checkToNotifyLicense(conf.getLicensedTill());
                long wp = conf.getWarningPeriod();
                if (expiresIn >= 0 && expiresIn <= wp) {
                    String logMessage = "Replication license expires in " + expiresIn + " day(s) for "
                            + conf.getZebiIp() + ", valid till " + df.format(conf.getLicensedTill()) + ".";
                    logger.info(logMessage);
                }
                if (expiresIn == -1) {
                    replicationSrcLicensingService.handleWarningExpired(conf,
                            customerInfoService);
                }
            }
        }

        private long checkToNotifyLicense(Date d) {
            long notify = -999;
            Date current_date = new Date(System.currentTimeMillis());
            if (d.after(current_date)) {
                long diffTime = (d.getTime() - current_date.getTime());
                diffTime = diffTime / (1000 * 60 * 60 * 24);
                notify = diffTime + 1;
            }
            if (d.equals(current_date)) {
                notify = 0;
            }
            if (d.before(current_date)) {
                notify = -1;
            }
            return notify;
        }

        /**
         * Compares enclosure data for the same disk as seen by this controller and by the HA peer.
         * It records at most one mismatch per SES chassis serial and sends one event per recorded
         * serial. Without HA, or when the peer lookup fails, peerDiskMap stays null and nothing is
         * reported.
         */
        public void notifyJBODInfoMismatch(){
            List<Disk> diskList = diskService.getDiskList();
            HashMap<String, Disk> peerDiskMap = null;
            boolean isControllerA = isControllerA();
            // A failed peer query is only logged, leaving peerDiskMap null so the loop below skips
            // every disk.
            if (haSupported()){
                try {
                    peerDiskMap = haService.getAllDiskMap(HAService.PEER_NODE, true, true);
                } catch (Exception e) {
                    logger.warn("Unable to get disk list from the peer node");
                }

            }
            Map<String, Pair<String, String>> localflashMap = new HashMap<>();
            Map<String, Pair<String, String>> peerflashMap = new HashMap<>();
            com.selsario.skywalk.maintenance.dto.Disk peerDisk;
            for (Disk disk : diskList) {
                Appliance  appliance = diskService.getApplianceInfo();
                // Only disks whose chassis model differs from the appliance's own are checked. The
                // peerDisk assignment inside the condition happens before peerDisk is read,
                // because && evaluates left to right and stops at the first false term. A mismatch
                // means the peer has the same device id but a different chassis id or SES chassis
                // model.
                if (disk.getChassisModel().compareToIgnoreCase(appliance.getChassisModel()) !=0 && peerDiskMap != null
                        && ((peerDisk =  peerDiskMap.get(disk.getDeviceId())) != null)
                        && (disk.getChassisId().compareTo(peerDisk.getChassisId()) != 0 ||
                                disk.getSesChassisModel().compareTo(peerDisk.getSesChassisModel()) != 0)){
                        // Many disks share one enclosure, so only the first mismatching disk per
                        // serial is stored and logged. Both maps always get the same keys, which
                        // is why peerData below is never missing for a local key.
                        if ((localflashMap.get(disk.getSesChassisSerial())) == null && peerflashMap.get(disk.getSesChassisSerial()) == null) {
                            localflashMap.put(disk.getSesChassisSerial(), new Pair<String, String>(disk.getChassisId(), disk.getSesChassisModel()));
                            peerflashMap.put(disk.getSesChassisSerial(), new Pair<String, String>(peerDisk.getChassisId(), peerDisk.getSesChassisModel()));
                            logger.warn("Chasis Id and model is different across HA controllers for disk chasis serial {}. Local : {} :{} \n Peer : {} {}",
                                    disk.getSesChassisSerial(), disk.getChassisId(), disk.getSesChassisModel(),
                                    peerDisk.getChassisId(), peerDisk.getSesChassisModel());
                        }
                }
            }
            if (!localflashMap.isEmpty()) {
                String msg;
                for (Map.Entry<String, Pair<String, String>> localEntry : localflashMap.entrySet()) {
                    Pair<String, String> peerData = peerflashMap.get(localEntry.getKey());
                    // The id is derived from the chassis serial. Because of UPDATE_ON_DUPLICATE,
                    // the same enclosure's event is updated on later runs instead of being added
                    // again.
                    String uuid = "JBOD_INFO_MISMATCH_" + localEntry.getKey();
                    // The message always lists Controller-A first. When this node is B, the local
                    // and peer pairs swap places so the labels stay correct.
                    if (isControllerA) {
                        msg = ("Controller-A: [Chasis Id = " + localEntry.getValue().getFirst() + ", Model =  " + localEntry.getValue().getSecond() + "]\n" +
                                "Controller-B:[Chasis Id = " + peerData.getFirst() + ", Model = " + peerData.getSecond() + "]");
                    } else{
                        msg = ("Controller-A: [Chasis Id = " + peerData.getFirst() + ", Model = " + peerData.getSecond() + "]\n" +
                                "Controller-B: [Chasis Id = " + localEntry.getValue().getFirst() + ", Model = " + localEntry.getValue().getSecond() + "]");
                    }
                    JBODEventData jbodEventData = new JBODEventData(msg);
                    Map<String, String> eventDescriptionParameters = new HashMap<>();
                    eventDescriptionParameters.put("<chasis-serial>", localEntry.getKey());
                    eventDescriptionParameters.put("<Message>", msg);
                    EventGeneralData eventGeneralData = new EventGeneralData(uuid, "",
                            getCollectorName(), eventDescriptionParameters);
                    eventGeneralData.setActionOnDuplicateRecord(ActionOnDuplicateRecord.UPDATE_ON_DUPLICATE);
                    JBODEventTypeIF jbodEventTypeIF = JBODEventTypeIF.JBOD_INFO_MISMATCH;
                    eventCreatorIF.createAndSendEvent(DiskEventIF.class, jbodEventTypeIF, eventGeneralData, jbodEventData);
                }
            }

        }

        /**
         * Deletes viewed notifications older than a configured age, up to a configured priority.
         * It sends a completion event only if at least one row was removed, and logs but swallows
         * every error.
         */
        private void cleanUpNotifications() {
            try {
                NotificationDeletionPolicyDto record =
                        notificationDeletionPolicyDao.getRecord();
                // Deletion is opt-in: when the policy record says not to delete, the method
                // returns before touching any data.
                if (!record.getDeleteNotifications()) {
                    return;
                }
                AlertSchedule as = AlertSchedule.fromCode(record.getAlertScheduleConstraint());
                if (as == null) {
                    logger.error("Notification delete schedule is invalid, can't delete notifications records.");
                    return;
                }
                // An unknown or missing priority name falls back to LOW, so only the priorities at
                // or before LOW are selected.
                EventPriorityIF eventPriorityIF = EventPriorityIF.fromName(record.getNotificationPriority());
                if (eventPriorityIF == null) {
                    eventPriorityIF = EventPriorityIF.LOW;
                }
                Calendar cal = Calendar.getInstance();
                // A missing count is treated as 1, meaning one unit of the chosen schedule.
                Integer alertScheduleValue = record.getAlertScheduleValue();
                if (alertScheduleValue == null) {
                    alertScheduleValue = 1;
                }
                // The cutoff moves back from now by value units. For example, WEEK with value 2
                // subtracts 2 * 7 = 14 days, and MONTH with value 3 subtracts three calendar
                // months.
                switch (as) {
                    case DAY:
                        cal.add(Calendar.DATE, -1 * alertScheduleValue);
                        break;
                    case WEEK:
                        cal.add(Calendar.DATE, -7 * alertScheduleValue);
                        break;
                    case MONTH:
                        cal.add(Calendar.MONTH, -1 * alertScheduleValue);
                        break;
                    case YEAR:
                        cal.add(Calendar.YEAR, -1 * alertScheduleValue);
                        break;
                }

                // Selects the chosen priority plus every EventPriorityIF constant declared before
                // it, as names for the filter.
                List<String> allPriorities = getAllLowerPriorities(eventPriorityIF);
                EventsQueryFiltersData filter = createFilter(cal, allPriorities);

                StringBuilder message = new StringBuilder();
                message.append("Acknowledged events ")
                        .append("of priorities ").append(allPriorities.toString())
                        .append(", and dated older than '").append(cal.getTime().toString()).append("' are cleared.");

                // The filter combines viewed = true, end date = the cutoff, and the priority set,
                // and the DAO deletes what matches. A count of zero sends no completion event.
                int dcnt = sysEventDao.deleteAlerts(new EventsQueryFiltersData[]{filter});
                if (dcnt > 0) {
                    Map<String, String> eventDescriptionParameters = new HashMap<>();
                    eventDescriptionParameters.put("<node_name>", systemInfoService.getLocalHostName());
                    IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF(message.toString());
                    IntelliFlashEventTypeIF intelliFlashEventTypeIF = IntelliFlashEventTypeIF.ALERTS_CLEANUP_COMPLETED;
                    EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), "Intelli-Flash",
                            getCollectorName(), eventDescriptionParameters);
                    eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, intelliFlashEventTypeIF,
                            eventGeneralData, intelliFlashEventDataIF);
                }
            } catch (Exception e) {
                logger.error("Error in cleanup Alerts.");
            }
        }

        /**
         * Builds the deletion filter. Only the viewed flag, the end timestamp and the priority
         * names are set, so other criteria stay at their defaults.
         */
        private EventsQueryFiltersData createFilter(Calendar cal, List<String> allPriorities) {
            EventsQueryFiltersData eventsQueryFiltersData = new EventsQueryFiltersData();
            eventsQueryFiltersData.setViewed("true");
            eventsQueryFiltersData.setEndDate(new Timestamp(cal.getTimeInMillis()));
            eventsQueryFiltersData.setEventPriorities(new HashSet<String>(allPriorities));
            return eventsQueryFiltersData;
        }

        /**
         * Drops the per-day record map, then requests counts with a filter that has no criteria
         * set. Errors are logged without the exception and do not stop the worker.
         */
        private void recreateNotificationCountMap() {
            try {
                systemLogDisplayService.clearFilterToPerDayRecordsMap();
                systemLogDisplayService.getCountMap(new EventsQueryFiltersData());
            } catch (Exception e) {
                logger.error("Error in reinitializing Notification Count Map.");
            }
        }

        /**
         * Raises a warning event when customer information is not populated. Because the id
         * carries the day's date and uses UPDATE_ON_DUPLICATE, repeated runs on one day target a
         * single event.
         */
        private void notifyMissingCustomerInformation() {
            try {
                boolean customerInfoNotPopulated = !customerInfoService.custInfoPopulated();
                if (customerInfoNotPopulated) {
                    // An anonymous subclass supplies the identification details, one Warning entry
                    // with its flag set to false, in place of the base class's data.
                    IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF() {
                        @Override
                        public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
                            ArrayList<Triplet<String, String, Boolean>> details = new ArrayList<>();
                            details.add(new Triplet<String, String, Boolean>("Warning", "Customer name and e-mail information is not configured. Please go to \n" +
                                    "Settings -> Administration -> Customer Support to set the required customer information", false));
                            return details;
                        }
                    };
                    IntelliFlashEventTypeIF intelliFlashEventTypeIF = IntelliFlashEventTypeIF.INSUFFICIENT_CUSTOMER_INFO;
                    String jobId = IntelliFlashEventTypeIF.INSUFFICIENT_CUSTOMER_INFO.name() + "_" + df.format(new Date());
                    EventGeneralData eventGeneralData = new EventGeneralData(jobId, "",
                            getCollectorName(), Collections.<String, String>emptyMap());
                    eventGeneralData.setActionOnDuplicateRecord(ActionOnDuplicateRecord.UPDATE_ON_DUPLICATE);
                    eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, intelliFlashEventTypeIF,
                            eventGeneralData, intelliFlashEventDataIF);
                }
            } catch (Exception e) {
                logger.error("Error in finding missing customer information.");
                logger.debug("Error in finding missing customer information.", e);
            }
        }

        /**
         * HA only. For each iSCSI target, it splits the bound portal IPs into floating IPs, which
         * belong to a resource group, and all others. It reports targets bound to non-floating IPs
         * or to more than one group. It then checks iSCSI target groups for members spread over
         * different groups and for pool links to several groups. Each report gets a fresh random
         * id, so every run adds new events.
         */
        private void notifyImproperIscsiTargetAndTargetGroups() {
            if (!haSupported()) return;

            Map<String, List<String>> resourceGroupToLogicalHostNameMap = clusterService.getResourceGroupToLogicalHostNameMap();
            Map<String, Set<String>> targetToResourceGroupMap = new HashMap<>();

            List<IscsiTarget> iscsiTargetList = iscsiService.getIscsiTargetList();
            for (IscsiTarget it : iscsiTargetList) {
                Set<String> nonServiceIpTpgSet = new HashSet<>();
                Set<String> rgSet = new HashSet<>();
                for (String tpg : it.getTpgTagList()) {
                    // Portal tags are matched on the part before the first colon only, which is
                    // compared against each resource group's logical host names.
                    String tpgIp = tpg.split(":")[0];
                    boolean serviceIp = false;
                    // The first resource group listing the IP wins, and the search stops there.
                    for (Map.Entry<String, List<String>> entry : resourceGroupToLogicalHostNameMap.entrySet()) {
                        if (entry.getValue().contains(tpgIp)) {
                            serviceIp = true;
                            rgSet.add(entry.getKey());
                            break;
                        }
                    }
                    if (!serviceIp) {
                        nonServiceIpTpgSet.add(tpgIp);
                    }
                }
                // The target's set of resource groups is kept for the target-group checks further
                // down, which look members up by target name.
                targetToResourceGroupMap.put(it.getTargetName(), rgSet);

                boolean nonServiceIpTpgSetEmpty = nonServiceIpTpgSet.isEmpty();
                // One event per target lists every non-floating IP found, not one event per IP.
                if (!nonServiceIpTpgSetEmpty) {
                    String error_Message = "Network bindings should be only floating ips. Please edit the target and remove the incompatible network bindings " +
                            nonServiceIpTpgSet + ".";
                    ISCSIErrorCode iscsiErrorCode = ISCSIErrorCode.INCOMPATIBLE_TARGET_NETWORK_BINDINGS;
                    sendISCSITargetErrorEvent(it, error_Message, iscsiErrorCode);
                }

                int rgSetSize = rgSet.size();
                // Floating IPs from two or more resource groups on one target count as a conflict
                // even when no non-floating IP is present.
                if (rgSetSize > 1) {
                    String error_Message = "Network bindings should be floating ips from only one resource group. " +
                            "Please edit the target and remove network bindings from one of the resource groups.";
                    ISCSIErrorCode iscsiErrorCode = ISCSIErrorCode.CONFLICTING_TARGET_NETWORK_BINDINGS;
                    sendISCSITargetErrorEvent(it, error_Message, iscsiErrorCode);
                }
            }

            List<TargetGroup> targetGroupList = iscsiService.listTargetGroup();

            for (TargetGroup tg : targetGroupList) {
                String intendedProtocol = tg.getIntendedProtocol();
                // Target groups for other protocols are skipped entirely, including the pool
                // association check.
                if ("iSCSI".equals(intendedProtocol)) {
                    List<String> targetList = iscsiService.listTargetGroupMember(tg.getTargetGroupName());
                    // A target group without members has nothing to compare
                    if (!targetList.isEmpty()) {
                        // Every member is compared with the first member's resource-group set. A
                        // member missing from targetToResourceGroupMap yields null, which never
                        // equals a set and is therefore reported.
                        Set<String> rgSet = targetToResourceGroupMap.get(targetList.get(0));
                        for (int i = 1; i < targetList.size(); i++) {
                            // The first mismatch sends a single event for the group, and break
                            // stops further comparisons.
                            if (!rgSet.equals(targetToResourceGroupMap.get(targetList.get(i)))) {
                                String error_Message = "All the target members of the target group should have the network bindings from the same resource group. " +
                                        "Please edit the target group and remove the target members with network bindings from one of the resource groups.";
                                ISCSIGroupErrorCode iscsiGroupErrorCode = ISCSIGroupErrorCode.CONFLICTING_TARGET_GROUP_NETWORK_BINDINGS;
                                sendISCSITargetGroupErrorEvent(tg, error_Message, iscsiGroupErrorCode);
                                break;
                            }
                        }
                    }
                    // This check is separate from the member check, so a group can get both a
                    // member conflict event and a pool association event in the same run.
                    List<String> rgList = tg.getResourceGroupNameList();
                    int rgListSize = rgList.size();
                    if (rgListSize > 1) {
                        String error_Message = "Target group should be associated to the pool(s) of only one resource group. " +
                                "Please edit the target group and choose the required pool(s) to be associated.";
                        ISCSIGroupErrorCode iscsiGroupErrorCode = ISCSIGroupErrorCode.CONFLICTING_TARGET_GROUP_POOL_ASSOCIATIONS;
                        sendISCSITargetGroupErrorEvent(tg, error_Message, iscsiGroupErrorCode);
                    }
                }
            }
        }

        /**
         * HA only. It checks the array management hostname and address separately, so a run can
         * raise zero, one or two events. The two events use different type names in their per-day
         * ids.
         */
        private void notifyMissingArrayMgmtHostnameAndAddress() {
            if (!haSupported()) return;
            String arrayMgmtHostname = clusterService.getArrayManagementHostName();
            // StringUtil.isEmpty decides what counts as unconfigured; each missing value gets its
            // own event type.
            if (StringUtil.isEmpty(arrayMgmtHostname)) {
                String desc = "Array management hostname has not been configured.";
                String details = "Please configure array hostname in Settings -> Network -> General page.";
                IntelliFlashEventTypeIF intelliFlashEventTypeIF = IntelliFlashEventTypeIF.ARRAY_MANAGEMENT_HOSTNAME_NOT_FOUND;
                String jobId = intelliFlashEventTypeIF.name() + "_" + df.format(new Date());
                EventGeneralData eventGeneralData = new EventGeneralData(jobId, "",
                        getCollectorName(), desc, details, "");
                eventGeneralData.setActionOnDuplicateRecord(ActionOnDuplicateRecord.UPDATE_ON_DUPLICATE);
                IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF();
                eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, intelliFlashEventTypeIF,
                        eventGeneralData, intelliFlashEventDataIF);
            }
            String arrayMgmtAddress = clusterService.getArrayManagementAddress();
            if (StringUtil.isEmpty(arrayMgmtAddress)) {
                String desc = "Array management address is not configured.";
                String details = "Please configure array management ip in Settings -> Network -> General page.";
                IntelliFlashEventTypeIF intelliFlashEventTypeIF = IntelliFlashEventTypeIF.ARRAY_MANAGEMENT_ADDRESS_NOT_FOUND;
                String jobId = intelliFlashEventTypeIF.name() + "_" + df.format(new Date());
                EventGeneralData eventGeneralData = new EventGeneralData(jobId, "",
                        getCollectorName(), desc, details, "");
                eventGeneralData.setActionOnDuplicateRecord(ActionOnDuplicateRecord.UPDATE_ON_DUPLICATE);
                IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF();
                eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, intelliFlashEventTypeIF,
                        eventGeneralData, intelliFlashEventDataIF);
            }
        }

        /**
         * HA is detected only by whether the cluster node id file exists; its contents are not
         * read.
         */
        private boolean haSupported() {
            return new File("/etc/cluster/nodeid").exists();
        }

    }

    /**
     * For every cached pool, it removes analytics metadata whose last update is older than ninety
     * days, along with the matching RRD file. Any exception ends the whole pass, including the
     * remaining pools, and is only logged.
     */
    public void cleanupInactiveAnalyticsEntities() {
        try {
            List<Pool> poolList = poolService.getCachedLightDataPoolList(true);
            // The first product is int arithmetic, 24*60*60*1000 = 86,400,000, which fits in an
            // int. Multiplying by the long literal 90 gives 7,776,000,000 ms. The result is an
            // absolute cutoff time, not a duration.
            long ninetyDaysMillis = System.currentTimeMillis() - (24 * 60 * 60 * 1000 * 90l);
            for (Pool p : poolList) {
                PoolResource poolResource = poolResourceService.getPoolResource(p.getPoolName());
                JdbcAnalyticsMetaInfoDao amiDao = poolResource.getDao(JdbcAnalyticsMetaInfoDao.class);
                List<AnalyticsMetaInfo> oldEntities = amiDao.getOlderThanLastUpdateTime(ninetyDaysMillis);
                oldEntities.forEach((am) -> {
                    // The path is built as /poolName/rrdFileStore/analyticsId/md5hex(entityKey),
                    // matching how each entity's RRD file is named by its hashed key.
                    String rrdFilePath = "/" + am.getPoolName() + "/" + "rrdFileStore" + "/"
                            + am.getAnalyticsId() + "/" + DigestUtils.md5Hex(am.getEntityKey());
                    File rrdFile = new File(rrdFilePath);
                    // The file is deleted only if it exists, and the result of delete is ignored.
                    if (rrdFile.exists()) {
                        rrdFile.delete();
                    }
                    // The metadata row is removed whether or not a file was found or deleted.
                    amiDao.delete(am);
                });
            }
        } catch (Exception e) {
            logger.error("Unable to cleanup inactive analytics files", e);
        }
    }

    /**
     * Enum compareTo compares declaration order, so this returns the names of the given constant
     * and of every constant declared before it. For example, for the third constant it returns the
     * first three names.
     */
    private List<String> getAllLowerPriorities(EventPriorityIF eventPriorityIF) {
        List<String> allPriorities = new ArrayList<>();
        EventPriorityIF[] values = EventPriorityIF.values();
        for (EventPriorityIF value : values) {
            // A result of 0 or more means value is declared at or before eventPriorityIF.
            int result = eventPriorityIF.compareTo(value);
            if (result >= 0) {
                allPriorities.add(value.getPriorityName());
            }
        }
        return allPriorities;
    }

    /**
     * Probes each configured DNS server and raises one event when at least one fails. The event
     * type depends on whether any server answered. No servers configured means an error log and no
     * event, and all errors are logged without rethrowing.
     */
    private void notifyDNSServersUnAvailable() {
        try {
            DNS dns = systemConfigService.getDNS();
            // The list is copied because removeAll below trims it down to the working servers; the
            // copy keeps the DNS object's own list unchanged.
            List<String> dnsServers = new ArrayList<>(dns.getDnsServers());
            if (dnsServers.isEmpty()) {
                logger.error("No DNS Server is configured. Please configure DNS Servers.");
                return;
            }
            boolean reachable = true;
            boolean atLeastOneDnsUp = false;
            List<String> failedDNS = new ArrayList<>();
            List<String> connectErrors = new ArrayList<>();
            for (String dnsServer : dnsServers) {
                // A TCP connect to port 53 comes first. Only when it fails is a DNS query tried,
                // so a server that answers either way counts as reachable.
                boolean isDNSreachableViaTCPFlag = this.inetAddressService.isReachable(dnsServer, DNS_PORT, DNS_TIMEOUT);
                if (!isDNSreachableViaTCPFlag) {
                    reachable = isDNSLookupSuccessfulViaUDP(dnsServer);
                } else {
                    reachable = true;
                }
                if (!reachable) {
                    connectErrors.add(String.format("Failed to reach DNS server %s with TCP and UDP. ", new Object[]{dnsServer}));
                    failedDNS.add(dnsServer);
                }
                // This stays true once any server has answered, which decides between the "some"
                // and "all unreachable" event types below.
                atLeastOneDnsUp = atLeastOneDnsUp || reachable;
                logger.debug("DNS Server: " + dnsServer + " Reachable? " + reachable);
            }
            // Nothing is sent when every server answered.
            if (failedDNS.isEmpty()) return;

            IntelliFlashEventTypeIF eventTypeIF;

            String message = "DNS Server is not reachable.";
            // For example, with servers A, B and C where only B fails, the type is
            // DNS_SERVER_UNREACHABLE; if all three fail, it is ALL_DNS_SERVER_UNREACHABLE.
            if (atLeastOneDnsUp) {
                eventTypeIF = IntelliFlashEventTypeIF.DNS_SERVER_UNREACHABLE;
            } else {
                eventTypeIF = IntelliFlashEventTypeIF.ALL_DNS_SERVER_UNREACHABLE;
            }
            String jobId = eventTypeIF.name() + "_" + df.format(new Date());
            EventGeneralData eventGeneralData = new EventGeneralData(jobId, "dns",
                    getCollectorName(), Collections.<String, String>emptyMap());
            eventGeneralData.setActionOnDuplicateRecord(ActionOnDuplicateRecord.UPDATE_ON_DUPLICATE);
            // After this, dnsServers holds only the reachable servers, which are passed as the
            // working list next to the failed ones and their errors.
            dnsServers.removeAll(failedDNS);
            IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF();
            String arrayMgmtHostname = clusterService.getArrayManagementHostName();
            intelliFlashEventDataIF.setConnectionEventData(
                    new ServerConnectEventData(dnsServers, failedDNS, connectErrors, message, arrayMgmtHostname));
            eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, eventTypeIF, eventGeneralData, intelliFlashEventDataIF);
        } catch (Exception e) {
            logger.error("Can't look up the DNS servers status.");
        }
    }

    /**
     * Checks NTP servers on one run in thirty, and on HA only on Controller-A. It sends one event
     * listing the working and failed servers along with their errors. Every exception is caught
     * and logged at trace level only.
     */
    public void notifyNtpServersUnAvailable() {
        try {

            logger.trace("Started notify NTP servers unavailable validation");

            // notifyCount is raised in the worker's finally block after all steps, so this check
            // passes on runs 0, 30, 60 and so on. The very first run after startup therefore
            // checks.
            if ((notifyCount % 30) != 0) {
                logger.trace("Notify NTP servers validation count not once a week, count:{}",notifyCount);
                return;
            }
            //On HA validation events should be generated on Controller A only.
            if (haSupported() && !isControllerA()) {
                logger.trace("Only do NTP daily validation on one controller");
                return;
            }


            NTP ntp = systemConfigService.getNTP();
            List<String> ntpServers = ntp.getTimeServers();
            if (ntpServers.isEmpty()) {
                logger.error("No NTP Server is configured. Please configure NTP Servers.");
                return;
            }

            List<Triplet<String, Date, ZebiException>> ntpServerTimes = new ArrayList<>();
            List<Triplet<String, Date, ZebiException>> failedNtpServerTimes = new ArrayList<>();
            // The two lists are filled by the call as out-parameters: servers that answered go
            // into ntpServerTimes and failures into failedNtpServerTimes.
            systemConfigService.getNTPServerTimes(ntpServers, ntpServerTimes, failedNtpServerTimes, false, true);
            // When nothing failed, no event is raised.
            if (failedNtpServerTimes.isEmpty()) {
                logger.trace("No failed NTP servers found");
                return;
            }

            // The failed entries are turned into two lists, one of server names and one of errors,
            // with the key string choosing which part of each entry is extracted.
            List<String> failedNtpServers = systemConfigService.convertToNtpList(failedNtpServerTimes, "failedServer");
            List<String> failedErrrors = systemConfigService.convertToNtpList(failedNtpServerTimes, "Error");
            // The list is copied so that removeAll below works on a modifiable list of our own and
            // not on the one held by the NTP object.
            ntpServers = new ArrayList<>(ntpServers);
            logger.trace("Found failed ntp servers:{}",failedNtpServers);
            logger.trace("Found failed ntp servers errors:{}",failedErrrors);

            IntelliFlashEventTypeIF eventTypeIF;
            String message = "NTP Server(s) not reachable.";
            eventTypeIF = IntelliFlashEventTypeIF.NTP_SERVER_UNREACHABLE;

            String jobId = eventTypeIF.name() + "_" + df.format(new Date());
            EventGeneralData eventGeneralData = new EventGeneralData(jobId, "ntpServer",
                    getCollectorName(), Collections.<String, String>emptyMap());
            eventGeneralData.setActionOnDuplicateRecord(ActionOnDuplicateRecord.UPDATE_ON_DUPLICATE);

            //Remove failed servers from working
            try {
                // A failure here is logged and the event is still sent, but in that case the
                // working list may still include failed servers.
                ntpServers.removeAll(failedNtpServers);
            } catch (Exception ex) {
                logger.error("Error removing failed ntp servers",ex);
            }

            IntelliFlashEventDataIF ifaEventDataIF = new IntelliFlashEventDataIF();
            logger.trace("Found working ntp servers:{}",ntpServers);
            String arrayMgmtHostname = systemInfoService.getLocalHostName();
            ifaEventDataIF.setConnectionEventData(
                    new ServerConnectEventData(ntpServers, failedNtpServers, failedErrrors, message, arrayMgmtHostname));
            eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, eventTypeIF, eventGeneralData, ifaEventDataIF);

             logger.trace("Finished notify NTP servers unavailable validation");
        } catch (Exception e) {
            logger.trace("Unexpected error validating NTP time servers are available.",e);
        }
    }

    /**
     * Sends one ISCSI_TARGET_ERROR event for a target. A random UUID is used as the id, so every
     * call creates a separate event.
     */
    private void sendISCSITargetErrorEvent(IscsiTarget it, String errorMessage, ISCSIErrorCode errorCode) {
        TargetGroup targetGroup = it.getTargetGroup();
        // A target without a group is reported with null group name and protocol instead of
        // failing.
        ISCSIEventData iscsiEventData = new ISCSIEventData(
                new ISCSITargetData(it.getTargetName(), it.getTargetAlias(),
                        targetGroup != null ? targetGroup.getTargetGroupName() : null,
                        targetGroup != null ? targetGroup.getIntendedProtocol() : null,
                        it.getChapUserName()));
        iscsiEventData.setError(errorMessage);
        Map<String, String> eventDescriptionParameters = new HashMap<>();
        eventDescriptionParameters.put("<target_name>", it.getTargetName());
        EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), it.getTargetName(),
                getCollectorName(), eventDescriptionParameters);
        eventGeneralData.setErrorCodeIF(errorCode);
        ISCSIEventTypeIF iscsiEventTypeIF = ISCSIEventTypeIF.ISCSI_TARGET_ERROR;
        eventCreatorIF.createAndSendEvent(ISCSIEventIF.class, iscsiEventTypeIF,
                eventGeneralData, iscsiEventData);
    }

    /**
     * Sends one ISCSI_TARGET_GROUP_ERROR event for a target group under a fresh random id, with
     * the group name as both a description parameter and the event's second constructor argument.
     */
    private void sendISCSITargetGroupErrorEvent(TargetGroup tg, String errorMessage, ISCSIGroupErrorCode errorCode) {
        Map<String, String> eventDescriptionParameters = new HashMap<>();
        ISCSIEventData iscsiEventData = new ISCSIEventData(
                new ISCSITargetGroupData(tg.getTargetGroupName(), tg.getIntendedProtocol()));
        iscsiEventData.setError(errorMessage);
        eventDescriptionParameters.put("<target_group_name>", tg.getTargetGroupName());
        EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), tg.getTargetGroupName(),
                getCollectorName(), eventDescriptionParameters);
        eventGeneralData.setErrorCodeIF(errorCode);
        ISCSIEventTypeIF iscsiEventTypeIF = ISCSIEventTypeIF.ISCSI_TARGET_GROUP_ERROR;
        eventCreatorIF.createAndSendEvent(ISCSIEventIF.class, iscsiEventTypeIF,
                eventGeneralData, iscsiEventData);
    }

    /**
     * Deletes processed-event records older than one month. It first uses the DAO obtained with a
     * null pool name, then the DAO of each cluster pool. An exception stops the remaining pools
     * and is logged.
     */
    private void clearEventProcessingDetailsTable() {
        try {
            EventProcessedDetailsRecordsDao daoInstance = PoolResourceEventDBHelper.getEventProcessedDetailsDaoInstance(poolResourceService, null);
            Calendar instance = Calendar.getInstance();
            instance.add(Calendar.MONTH, -1);
            Timestamp timestamp = new Timestamp(instance.getTimeInMillis());
            daoInstance.deleteRecordByTime(timestamp);

            // The cutoff is recomputed for each pool, so later pools use a slightly later "one
            // month ago" than the first DAO.
            List<Pool> pools = clusterService.getClusterPoolList(false, false);
            for (Pool pool : pools) {
                daoInstance = PoolResourceEventDBHelper.getEventProcessedDetailsDaoInstance(poolResourceService, pool.getPoolName());
                instance = Calendar.getInstance();
                instance.add(Calendar.MONTH, -1);
                timestamp = new Timestamp(instance.getTimeInMillis());
                daoInstance.deleteRecordByTime(timestamp);
            }
        } catch (Exception e) {
            logger.error("Error in clearing Event Processed details table.");
            logger.debug("Error in clearing Event Processed details table.", e);
        }
    }

    /**
     * Constant collector name attached to every event this service creates.
     */
    private String getCollectorName() {
        return "daily-scheduled-service";
    }

    /**
     * HA only, and only on Controller-A. It migrates the local node first and then asks the peer
     * through its remote IIscsiService to migrate too.
     */
    private void migrateToActiveOnlyIscsiLuns() {
        try {
            if (haSupported() && isControllerA()) {
                String localZebiVersion = haUpgrade.getZebiVersion();
                String peerZebiVersion = haUpgrade.getPeerZebiVersion();
                // Migration runs only when both controllers report the same version string;
                // otherwise this run does nothing.
                if (localZebiVersion.equals(peerZebiVersion)) {
                    iscsiService.migrateToActiveOnlyLuns();
                    serviceManager.<IIscsiService>getPeerService(IIscsiService.class).migrateToActiveOnlyLuns();
                }
            }
        } catch (Exception e) {
            logger.error("Error in the process of migrating to active only iscsi luns.", e);
        }
    }

    /**
     * Delegates to the FC service; errors are logged so the worker continues with the next step.
     */
    private void notifyNpivDisabledPorts() {
        try {
            fcService.notifyNpivDisabledPorts();
        } catch (Exception e) {
            logger.error("Error while notifying npiv disabled ports.", e);
        }
    }

    /**
     * No try block here, so an exception from the FC service reaches the worker's catch and skips
     * notifyJBODInfoMismatch for this run.
     */
    private void configureNPIVResources() {
            fcService.configureNPIVResources(true);
    }

    /**
     * Fallback check used when the TCP probe fails. It points the JDK's JNDI DNS provider at this
     * server and asks for the SOA attribute of ".". Any answer counts as success, and any
     * NamingException counts as failure.
     */
    private boolean isDNSLookupSuccessfulViaUDP(String dnsIP) {
        try {
            Properties env = new Properties();
            env.put("java.naming.factory.initial",
                    "com.sun.jndi.dns.DnsContextFactory");
            env.put("java.naming.provider.url", "dns://" + dnsIP);
            InitialDirContext idc = new InitialDirContext(env);
            try {
                // The context is closed even when the lookup throws; the NamingException from
                // either call falls through to the catch below.
                idc.getAttributes(".", new String[]{"SOA"});
            } finally {
                idc.close();
            }
            return true;
        } catch (NamingException e) {
            return false;
        }
    }
}
