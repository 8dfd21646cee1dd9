/*
 * Runs a background loop that periodically reads the space usage of each pool and turns it into
 * notification events for pools, projects, shares, user and group quotas, and volumes.
 * startService submits one task to a single-thread executor. Each pass of that task sleeps, grants
 * the system role and, on the first pass only, warms the pool caches. It then calls
 * collectPoolStats. For every pool, collectPoolStats builds a PoolUsageStat, records its GB
 * figures in a map, and runs the data, metadata, metadata-ratio and dataset checks in a fixed
 * order. Each check either sends a warning, critical or quota-finished event with its threshold
 * and current usage, or deletes the processed-event records kept for that target under all related
 * event codes.
 */
package com.selsario.skywalk.monitoring.collectors.spaceUsage;

import com.selsario.skywalk.analytic.DashboardUtil;
import com.selsario.skywalk.analytic.service.ServiceStateMaintainer;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.dao.EventProcessedDetailsRecordsDao;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.SizeUtil;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.nas.audit.service.AuditConfigService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.EventThresholdData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;
import com.selsario.skywalk.notificationSystem.events.common.PoolResourceEventDBHelper;
import com.selsario.skywalk.notificationSystem.events.common.config.NotificationConfigurationService;
import com.selsario.skywalk.notificationSystem.events.datasets.project.ProjectEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.project.ProjectEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.project.ProjectEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.datasets.share.ShareEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.share.ShareEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.share.ShareEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.datasets.volume.VolumeEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.volume.VolumeEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.volume.VolumeEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventDataIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventTypeIF;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SpaceUsageThreshold;
import com.selsario.skywalk.project.dto.SpaceUsageThresholdStatus;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.share.dto.UserGroupQuota;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.skywalk.usageReports.UsageReportUtil;
import com.selsario.skywalk.usageReports.dto.PoolUsageStat;
import com.selsario.skywalk.usageReports.dto.ProjectUsageStat;
import com.selsario.skywalk.usageReports.dto.SubProjectUsageStat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.PoolState;
import org.jvnet.solaris.libzfs.VdevConfigType;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.ZPoolSpaceInfo;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.jvnet.solaris.libzfs.util.DiskIOStatData;
import org.jvnet.solaris.libzfs.util.PoolIOStatData;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Collects space usage data of the pools.
 * Also checks for threshold alerts.
 */
@Service
public class SpaceUsageCollector extends BaseZFSService {

	@Autowired
	private PoolService poolService;
	@Autowired
	private ProjectService projectService;
	@Autowired
	private SubProjectService subProjectService;
	@Autowired
	private AuthenticationService authService;
	@Autowired
	private PoolResourceService poolResourceService;
	/**
	 * Source of per-pool IO statistics; used only by the metadata fallback path when reading
	 * metadata space through LibZFS fails.
	 */
	@Autowired
	private ServiceStateMaintainer ssm;
	/**
	 * Builds both the events that are sent and the dummy events. Dummy events are used only for
	 * their codes, which key threshold lookups and record deletion.
	 */
	@Autowired
	private EventCreatorIF eventCreatorIF;
	/**
	 * Returns the per-pool warning and critical thresholds for an event code; sendPoolEvent parses
	 * them with Double.valueOf.
	 */
	@Autowired
	private NotificationConfigurationService notificationConfigurationService;
	/**
	 * Used only to attach the local controller name to pool events for the ZebiSystem pool.
	 */
	@Autowired
	private SystemInfoService systemInfoService;
	/**
	 * Supplies the audit datasets of the local node, which processShareUsageAlert checks like
	 * shares.
	 */
	@Autowired
	private AuditConfigService auditConfigService;

	/**
	 * Minutes slept at the start of every pass. The loop reads this field on each iteration, so a
	 * new value takes effect at the next sleep.
	 */
	@Value("${space.usage.collector.frequency}")
	public int SPACEUSAGE_COLLECTOR_FREQUENCY = 10;
	
	/**
	 * When false, processDefaultMetaDiskAlert returns at once, so no META or META-RATIO event is
	 * sent and none of their records is purged.
	 */
	@Value("${meta.disk.space.usage.alert.enabled}")
	private boolean metaDiskUsageAlertEnabled = true;
	
	
	/**
	 * Set to false at the end of every loop iteration, whether that iteration succeeded or not.
	 * Cache warm-up is therefore tried at most once, and is skipped altogether if the first sleep
	 * is interrupted.
	 */
	private boolean firstRun = true;

	/*
	 *	This value stands for the threshold ratio between meta and data disk space
	 */
	public final static double metaToDataThresholdLimit = 0.01220703125;

	/**
	 * Names both the thread factory and the collector thread.
	 */
	public static final String ID = "zebi-spaceusage-monitor";
	public final static String DS_TOTAL = "Total-Space";
	public final static String DS_ORIGINAL = "Original";
	public final static String DS_POST_COMPRESSION = "Post-Compression";
	public final static String DS_POST_DEDUP = "Post-Dedup";
	public final static String DS_ALLOC_SIZE = "Allocated";
	public final static String DS_UNUSED_RESERVATION = "Unused-Reserved";
	public final static String DS_TOTAL_USED = "Total-Used";
	public final static String DS_SAVING_TOTAL = "Total-Saving";
	public final static String DS_AVAILABLE = "Available";

	/**
	 * The nine series suffixes that collectPoolUsageData appends to each pool name, in the order
	 * it writes them.
	 */
	protected final static String[] DS_NAMES = { DS_TOTAL, DS_ORIGINAL,
			DS_POST_COMPRESSION, DS_POST_DEDUP, DS_ALLOC_SIZE,
			DS_UNUSED_RESERVATION, DS_TOTAL_USED, DS_SAVING_TOTAL, 
			DS_AVAILABLE };

	/**
	 * Pool usage at or above this percentage selects the quota-finished event. Dataset events with
	 * a QUOTA_FINISHED status report it, cast to int, as their threshold.
	 */
	public static final double QUOTA_FINISHED_THRESHOLD = 98;

	/**
	 * Created in startService and cleared in stopService; its single thread runs the one
	 * long-lived collector task.
	 */
	private ExecutorService spaceUsageCollectorExecutor;

	/**
	 * Loop condition of the collector task. stopService clears it before interrupting the thread,
	 * so the loop exits after the interrupted pass instead of sleeping again.
	 */
	private boolean enabled = true;


	/**
	 * Invoked through the PostInitialize hook. Each pass of the task begins with a sleep, so the
	 * first collection happens one full interval after startup.
	 */
	@PostInitialize
	public void startService() {
		spaceUsageCollectorExecutor = Executors.newSingleThreadExecutor(new SelsarioThreadFactory(ID));
		spaceUsageCollectorExecutor.execute(new SpaceUsageCollectorTask());
	}

	/**
	 * Order matters: the flag is cleared before shutdownNow interrupts the thread. An interrupt
	 * caught while sleeping then ends the loop. Any other exception caused by the interrupt is
	 * logged only by its toString, because enabled is already false.
	 */
	@PreDestroy
	public void stopService() {
		enabled = false;
		spaceUsageCollectorExecutor.shutdownNow();
		spaceUsageCollectorExecutor = null;
	}

	/**
	 * Runs until enabled is false. Each iteration catches every exception, so one failed pass does
	 * not end the loop.
	 */
	class SpaceUsageCollectorTask implements Runnable {
		@Override
		public void run() {
			Thread.currentThread().setName(ID);
			while (enabled == true) {
				try {
					logger.debug("SpaceUsageCollector: Starting run of SpaceUsageCollector");
					logger.debug("SpaceUsageCollector: sleeping for {} minutes", SPACEUSAGE_COLLECTOR_FREQUENCY);
					// Sleeping comes before the work, so an interrupt during the sleep skips the
					// whole pass.
					TimeUnit.MINUTES.sleep(SPACEUSAGE_COLLECTOR_FREQUENCY);

					// Granted on every pass, on this thread, before any service call that follows.
					authService.grantSystemRole();

					/** warm up the caching services
					 * by an initial call
					 */
					if (firstRun == true) {
						// Only the side effect of this call is wanted; the fetched pool resources
						// are discarded.
						callPoolDaos();
					}
					
					// The returned map is used only for this debug log.
					HashMap<String, Double> poolLevelData = collectPoolStats();
					logger.debug("Pool stats: {}", poolLevelData);
				} catch (InterruptedException ine) {
					logger.info("SpaceUsageCollector: Stopping space usage collector..");
				} catch (Exception e) {
					// While running, the full exception is logged. After stopService, only its
					// toString is logged.
					if ( enabled == true) {
						logger.error("SpaceUsageCollector: Exception {}", e);
					} else {
						logger.error("SpaceUsageCollector: Exception {}", e.toString());
					}
				}
				firstRun = false;
			}
		}
	}

	/**
	 * Calls the pool service and fetches the pool resource of every pool
	 * so that the cached pool information is populated.
	 */
	private void callPoolDaos() {
		// Uses the light pool list and discards each fetched pool resource; only the caching side
		// effect matters.
		List<Pool> poolList = poolService.getLightPoolList(true); 
		for ( Pool p: poolList) {
			poolResourceService.getPoolResource(p.getPoolName());
		}
	}
	
	/**
	 * Each pool is handled in its own try, so an exception in one pool is logged and the remaining
	 * pools are still processed. Per pool, the order is: data alert, metadata alerts, the
	 * ZebiVarPool alert (only while on ZebiSystem), then project, share and volume alerts. The
	 * returned map gathers entries from all pools under "pool/Series" keys.
	 */
	private HashMap<String, Double> collectPoolStats()  throws Exception {

		List<Pool> poolList = poolService.getPoolList();
		HashMap<String, Double> poolLevelData = new HashMap<>();
		for (Pool p : poolList) {
			try {
				String poolName = p.getPoolName();;
				// A null space info would fail at the debug log below; the per-pool catch then
				// skips every check for that pool.
				ZfsObjectSpaceInfo spaceInfo = p.getSpaceInfo();
				logger.debug("For pool: " + poolName + " got these metrics: Available:" + spaceInfo.getAvailableSpace() +
						" ResSpace:" + spaceInfo.getAllReservedSpace() + " Alloc-space:" + spaceInfo.getAllocatedSpace());
				PoolUsageStat ps = new PoolUsageStat();
				ps.setPoolName(p.getPoolName());
				ps.setStatDate( null );
				UsageReportUtil.populatePoolUsageInfo(ps, spaceInfo);
				collectPoolUsageData(poolName, ps, poolLevelData);

				// A percentage string of used over total pool bytes; figureOutAlertsIfAny parses
				// it back into a double.
				final String usedSizePercent = UsageReportUtil.findPercent(
						ps.getTotalUsedSizeBytes(), ps.getTotalPoolSizeBytes());

				// Has its own catch, so a failure in the data alert still lets the metadata and
				// dataset checks run.
				try {
					// check for any alerts and deal accordingly
					figureOutAlertsIfAny(usedSizePercent, poolName, ps);
				} catch (Exception e) {
					logger.error("Unable to process alert notification for space usage", e);
				}
				processDefaultMetaDiskAlert(p, ps);
				// check for ZebiVarPool space usage alert
				if("ZebiSystem".equals(poolName)) {
					// ZebiVarPool is checked only during the ZebiSystem pool's pass, using
					// ZebiSystem's PoolUsageStat as the event data.
					processDefaultAlertForZebiVarPool(ps);
				}
				// The three dataset checks each fetch the project list and the share-and-volume
				// lists again for this pool.
				processProjectUsageAlert(p);
				processShareUsageAlert(p);
				processVolumeUsageAlert(p);
				
			} catch (Exception e) {
				logger.error("Error encountered when trying get pool stats for {}", p,  e);
			}
		}
		return poolLevelData;
	}


	/**
	 * Skips both ZebiVarPool and ZebiSystem. The share and volume checks skip only ZebiVarPool, so
	 * datasets on ZebiSystem are still checked there. Projects without a quota are skipped here,
	 * and sendProjectEvent repeats that check.
	 */
	private void processProjectUsageAlert(Pool pool) {
		String poolName = pool.getPoolName();
		if (poolName.equals("ZebiVarPool")|| poolName.equals("ZebiSystem")) {
			return;
		}

		List<Project> projectList = projectService.getProjectList(pool);
		for (Project project : projectList) {
			if (project.isQuotaEnabled() == false) {
				continue;
			}

			String absoluteProjectName = project.getZfsDataSetName();

			sendProjectEvent(absoluteProjectName, project);
		}
	}
	
	/**
	 * The event type comes from the status already held in the project's SpaceUsageThreshold, not
	 * from the percentage computed here. That percentage is attached only as threshold data. The
	 * reported threshold is the configured value when the threshold is configured, otherwise the
	 * inherited one. Any other status deletes all three project records for the dataset name and
	 * sends nothing.
	 */
	private void sendProjectEvent(final String absoluteProjectName, final Project project) {

		if (project.isQuotaEnabled() == true) {
			List<SubProject> shareAndVolumeList = subProjectService.getShareAndVolumeList(project, true, true);
			ProjectUsageStat projectUsageStat = new ProjectUsageStat();
			// Fills the usage stat from the project's space info and its shares and volumes. The
			// stat supplies both the percentage and the event data.
			UsageReportUtil.setProjectUsageValues(projectUsageStat, projectService.getProjectSpaceInfo(project), project, null, shareAndVolumeList);

			try {
				ProjectEventTypeIF projectEventTypeIF;
				Integer configuredThreshold;
				
				//find used percentage
				Double projectQuota = projectUsageStat.getQuota();
				Double usedSize = projectUsageStat.getUsedSize();
				String usedPercentageString = UsageReportUtil.findPercent(usedSize, projectQuota);
				
				// Identify the event and config threshold
				SpaceUsageThreshold usageThreshold = project.getSpaceUsageThreshold();

				if ( usageThreshold.getSpaceUsageThresholdStatus().equals(SpaceUsageThresholdStatus.WARNING)) {

					projectEventTypeIF = ProjectEventTypeIF.PROJECT_THRESHOLD_EXCEED_WARNING;
					configuredThreshold = usageThreshold.isConfigured() ? 
							usageThreshold.getConfiguredWarningThreshold() :
								usageThreshold.getInheritedWarningThreshold();
				
				} else if ( usageThreshold.getSpaceUsageThresholdStatus().equals(SpaceUsageThresholdStatus.CRITICAL)) {

					projectEventTypeIF = ProjectEventTypeIF.PROJECT_THRESHOLD_EXCEED_CRITICAL_WARNING;
					configuredThreshold = usageThreshold.isConfigured() ? 
							usageThreshold.getConfiguredCriticalThreshold() :
								usageThreshold.getInheritedCriticalThreshold();

				} else if ( usageThreshold.getSpaceUsageThresholdStatus().equals(SpaceUsageThresholdStatus.QUOTA_FINISHED)) {

					projectEventTypeIF = ProjectEventTypeIF.PROJECT_QUOTA_FINISHED;
					// Quota-finished always reports 98 as its threshold.
					configuredThreshold = (int) QUOTA_FINISHED_THRESHOLD;
		
				} else {	
					// purge the entry from the events table
					projectEventTypeIF = ProjectEventTypeIF.PROJECT_QUOTA_FINISHED;
					// The dummy event is created only to get the event code used as the delete
					// key; the target is the project's dataset name.
					NotificationEventIF dummyEvent = eventCreatorIF.createDummyEvent(ProjectEventIF.class,
							projectEventTypeIF);
					deleteRecord(project.getPoolName(), dummyEvent.getCode(), absoluteProjectName);

					projectEventTypeIF = ProjectEventTypeIF.PROJECT_THRESHOLD_EXCEED_WARNING;
					dummyEvent = eventCreatorIF.createDummyEvent(ProjectEventIF.class,
							projectEventTypeIF);
					deleteRecord(project.getPoolName(), dummyEvent.getCode(), absoluteProjectName);

					projectEventTypeIF = ProjectEventTypeIF.PROJECT_THRESHOLD_EXCEED_CRITICAL_WARNING;
					dummyEvent = eventCreatorIF.createDummyEvent(ProjectEventIF.class,
							projectEventTypeIF);
					deleteRecord(project.getPoolName(), dummyEvent.getCode(), absoluteProjectName);
					return;
				}
				
				/**
				 * collect data for email notification only now
				 */ 
				ProjectEventData projectEventData = new ProjectEventData(project, projectUsageStat);
				
				// Create the notification
				Map<String, String> eventDescriptionParameters = new HashMap<>();
				// The title is "name [dataset]"; for example, project p1 on dataset tank/p1 gives
				// "p1 [tank/p1]". A null dataset name leaves just the project name.
				String zfsDataSetName = project.getZfsDataSetName();
				String projectTitle = project.getProjectName() + (zfsDataSetName == null ? "" : " [" + zfsDataSetName + "]");

				eventDescriptionParameters.put("<project_name>", projectTitle);
				eventDescriptionParameters.put("<threshold>", String.valueOf(configuredThreshold));

				// The second argument is the same dataset name that the purge branch passes as the
				// delete target.
				EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(),zfsDataSetName,"space-usage-collector",
						eventDescriptionParameters);
				NotificationEventIF newEvent = eventCreatorIF.createNewEvent(ProjectEventIF.class, projectEventTypeIF, eventGeneralData,
						projectEventData);
				newEvent.setEventThresholdData(new EventThresholdData(projectEventData.getPoolName(), usedPercentageString));
				newEvent.sendEvent();
				
			} catch (Exception e) {
				// Any failure here drops the event for this project only. The exception itself is
				// not logged.
				logger.error("couldn't send notification for the Project Exceeding Quota threshold");
			}
		}

	}

	/**
	 * For each share, user and group quotas are checked before the share's own quota flag, so they
	 * are checked even when the share quota is disabled. The audit datasets are fetched on every
	 * pool's pass. They are filtered to the current pool, so each one is handled only during its
	 * own pool's pass. Failures there are logged at trace level only.
	 */
	private void processShareUsageAlert(Pool pool) {
		String poolName = pool.getPoolName();
		if (poolName.equals("ZebiVarPool")) {
			return;
		}

		List<Project> projectList = projectService.getProjectList(pool);
		for(Project project : projectList){
			List<SubProject> shareAndVolumeList = subProjectService.getShareAndVolumeList(project, true, true); 
			for(SubProject subProject : shareAndVolumeList){
				if(subProject instanceof Share){
					Share share = (Share)subProject;
					// first check the user and group quotas of the share
					sendUserGroupQuotaAlert(share);
					if (share.isQuotaEnabled() == false) {
						continue;
					}
					String absoluteShareName = share.getZfsDataSetName();
					sendShareEvent(absoluteShareName, share, share.isLocalDataset());
				}
			}
		}

		// Process audit datasets which are shares kept separate for now
		try {
			// Fetched for the local node only.
			final List<? extends Share> auditDatasets =
					auditConfigService.getAuditDatasets(HAService.LOCAL_NODE);

			for (Share auditLogShare : auditDatasets) {
				logger.trace("Processing share usage alert, found audit dataset:{} quotaEnabled:{} pool:{}",
						auditLogShare.getZfsDataSetName(), auditLogShare.isQuotaEnabled(), poolName);
				// Skips audit datasets that have no quota or that belong to another pool.
				if (auditLogShare.isQuotaEnabled() == false ||
						! poolName.equals(auditLogShare.getPoolName())) {
					continue;
				}
				String absoluteShareName = auditLogShare.getZfsDataSetName();
				sendShareEvent(absoluteShareName, auditLogShare, auditLogShare.isLocalDataset());
			}

		} catch (Exception ex) {
			logger.trace("Failed to process audit log shares for space usage thresholds", ex);
		}
	}

	/**
	 * No quota filter applies here. Every volume goes to sendVolumeAlertEmail, where the stored
	 * threshold status alone decides between sending and purging.
	 */
	private void processVolumeUsageAlert(Pool pool) {
		String poolName = pool.getPoolName();
		if (poolName.equals("ZebiVarPool")) {
			return;
		}

		List<Project> projectList = projectService.getProjectList(pool);
		for (Project project : projectList) {

			List<SubProject> shareAndVolumeList = subProjectService.getShareAndVolumeList(
					project, true, true);
			for (SubProject subProject : shareAndVolumeList) {
				if (subProject instanceof Volume) {
					Volume volume = (Volume)subProject;
					String absoluteVolumeName = volume.getZfsDataSetName();
					sendVolumeAlertEmail(absoluteVolumeName, volume);
				}
			}
		}
	}

	/**
	 * Unlike the share and project checks, this method computes the status itself from live usage.
	 * Each quota entry has its own try, and its records are keyed as "dataset-name". An empty
	 * quota list does nothing, including no purge.
	 */
	private void sendUserGroupQuotaAlert(Share share) {
		List<UserGroupQuota> quotaPropList = subProjectService.getUserAndGroupQuotaList(share.getZfsDataSetName());

		// test to see if any of the group or user quotas have reached configured thresholds?
		if (quotaPropList.size() > 0) {

			SpaceUsageThreshold spaceUsageThreshold = share.getSpaceUsageThreshold();

			for (UserGroupQuota quotaProp :quotaPropList) {

				try {
					// Converts the quota value and its metric into bytes, so it matches the
					// byte-valued used size.
					Double quota = SubProjectService.convertToBytes(quotaProp.getQuota(), quotaProp.getQuotaMetric());
					Double usedSize = quotaProp.getUsedSize();
					// Returns a Double percentage, which is later sent as-is in the threshold
					// data, for example "96.0".
					Double usedPercentage = DashboardUtil.findPercent(usedSize, quota);

					SpaceUsageThresholdStatus thresholdStatus = SpaceUsageThresholdStatus.NORMAL;

					if (spaceUsageThreshold.isConfigured()) {
						// intValue truncates the percentage, so 79.9 counts as 79 when compared
						// with the thresholds.
						thresholdStatus = subProjectService.determineSpaceUsageThresholdStatus(usedPercentage.intValue(),
								spaceUsageThreshold.getConfiguredWarningThreshold(),
								spaceUsageThreshold.getConfiguredCriticalThreshold());
					} else {
						thresholdStatus = subProjectService.determineSpaceUsageThresholdStatus(usedPercentage.intValue(),
								spaceUsageThreshold.getInheritedWarningThreshold(),
								spaceUsageThreshold.getInheritedCriticalThreshold());
					}
					IEventTypeIF eventTypeIF;
					Integer configuredThreshold;

					if (thresholdStatus.equals(SpaceUsageThresholdStatus.WARNING)) {
						eventTypeIF = ShareEventTypeIF.SHARE_USERGROUPQUOTA_EXCEED_THRESHOLD_WARNING;
						configuredThreshold = spaceUsageThreshold.isConfigured() ? spaceUsageThreshold.getConfiguredWarningThreshold() : 
							spaceUsageThreshold.getInheritedWarningThreshold();

					} else if (thresholdStatus.equals(SpaceUsageThresholdStatus.CRITICAL)) {
						eventTypeIF = ShareEventTypeIF.SHARE_USERGROUPQUOTA_EXCEED_THRESHOLD_CRITICAL_WARNING;
						configuredThreshold = spaceUsageThreshold.isConfigured() ? spaceUsageThreshold.getConfiguredCriticalThreshold() : 
							spaceUsageThreshold.getInheritedCriticalThreshold();

					} else if (thresholdStatus.equals(SpaceUsageThresholdStatus.QUOTA_FINISHED)) {
						eventTypeIF = ShareEventTypeIF.SHARE_USERGROUPQUOTA_FINISHED;
						configuredThreshold = (int) QUOTA_FINISHED_THRESHOLD;
						
					} else {
						// purge the entry from the events table
						eventTypeIF  = ShareEventTypeIF.SHARE_USERGROUPQUOTA_FINISHED;
						// Below the thresholds, all three user-group event records for this share
						// and quota name are removed.
						NotificationEventIF dummyEvent = eventCreatorIF.createDummyEvent(ShareEventIF.class,
								eventTypeIF);
						deleteRecord(share.getPoolName(), dummyEvent.getCode(), share.getZfsDataSetName()+"-"+quotaProp.getName());
						
						eventTypeIF = ShareEventTypeIF.SHARE_USERGROUPQUOTA_EXCEED_THRESHOLD_WARNING;
						dummyEvent = eventCreatorIF.createDummyEvent(ShareEventIF.class,
								eventTypeIF);
						deleteRecord(share.getPoolName(), dummyEvent.getCode(), share.getZfsDataSetName()+"-"+quotaProp.getName());
						
						eventTypeIF = ShareEventTypeIF.SHARE_USERGROUPQUOTA_EXCEED_THRESHOLD_CRITICAL_WARNING;
						dummyEvent = eventCreatorIF.createDummyEvent(ShareEventIF.class,
								eventTypeIF);
						deleteRecord(share.getPoolName(), dummyEvent.getCode(), share.getZfsDataSetName()+"-"+quotaProp.getName());
						
						// Moves on to the next quota entry without sending anything for this one.
						continue;
					}

					// collect data for email notification only now
					ShareEventData shareEventData = new ShareEventData(share.getPoolName(),
							share.getProjectName(), share.getContainerName(), share.getName());

					// Create the notification
					Map<String, String> eventDescriptionParameters = new HashMap<>();
					// The quota type's enum name, upper-cased, fills the "<type>" placeholder.
					eventDescriptionParameters.put("<type>", quotaProp.getQuotaType().name().toUpperCase());
					eventDescriptionParameters.put("<user_group>",  quotaProp.getName());
					eventDescriptionParameters.put("<share_name>", share.getName());
					eventDescriptionParameters.put("<threshold>", String.valueOf(configuredThreshold));

					// The target "dataset-quotaName" matches the key used by the purge branch
					// above.
					EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(),
							share.getZfsDataSetName()+"-"+quotaProp.getName(), "space-usage-collector",
							eventDescriptionParameters);
					NotificationEventIF newEvent = eventCreatorIF.createNewEvent(ShareEventIF.class, eventTypeIF, eventGeneralData,
							shareEventData);
					newEvent.setEventThresholdData(new EventThresholdData(shareEventData.getPoolName(), String.valueOf(usedPercentage)));
					newEvent.sendEvent();
				} catch (Exception e) {
					logger.error("couldn't send notification for the Share  Exceeding user group Quota threshold");
				}
			}
		}
	}
	/**
	 * The status comes from the share's stored SpaceUsageThreshold. shareLocal only chooses the
	 * "Local" or "Replica" scope label. Audit datasets come through here as well.
	 */
	private void sendShareEvent(final String absoluteShareName, final Share share, boolean shareLocal) {
		if (share.isQuotaEnabled() == true) {
			try {
				// use same method for getting share usage data in usage reports
				SubProjectUsageStat subProjectUsageStat = new SubProjectUsageStat();
				// Uses the same share usage figures that usage reports use. These fill the event
				// data and supply the current percentage.
				UsageReportUtil.setSubProjectUsageValues(subProjectUsageStat,
						subProjectService.getShareSpaceInfo(share), share, null, null);
				// Identify the scope of share
				String shareScope;
				if (shareLocal == true) {
					shareScope = "Local";
				} else {
					shareScope = "Replica";
				}
				// Figure out the name of the share
				String shareName = subProjectUsageStat.getSubProjectName();

				IEventTypeIF eventTypeIF;
				Integer configuredThreshold;
				// Identify the event and config threshold
				SpaceUsageThreshold usageThreshold = share.getSpaceUsageThreshold();
				if ( usageThreshold.getSpaceUsageThresholdStatus().equals(SpaceUsageThresholdStatus.WARNING)) {

					eventTypeIF = ShareEventTypeIF.SHARE_EXCEED_THRESHOLD_WARNING;
					configuredThreshold = usageThreshold.isConfigured() ? 
							usageThreshold.getConfiguredWarningThreshold() :
								usageThreshold.getInheritedWarningThreshold();

				} else if ( usageThreshold.getSpaceUsageThresholdStatus().equals(SpaceUsageThresholdStatus.CRITICAL)) {

					eventTypeIF = ShareEventTypeIF.SHARE_EXCEED_THRESHOLD_CRITICAL_WARNING;
					configuredThreshold = usageThreshold.isConfigured() ? 
							usageThreshold.getConfiguredCriticalThreshold() :
								usageThreshold.getInheritedCriticalThreshold();

				} else if ( usageThreshold.getSpaceUsageThresholdStatus().equals(SpaceUsageThresholdStatus.QUOTA_FINISHED)) {

					eventTypeIF = ShareEventTypeIF.SHARE_QUOTA_FINISHED;
					configuredThreshold = (int) QUOTA_FINISHED_THRESHOLD;
				} else {
					// purge the entry from the events table
					eventTypeIF = ShareEventTypeIF.SHARE_QUOTA_FINISHED;
					NotificationEventIF dummyEvent = eventCreatorIF.createDummyEvent(ShareEventIF.class,
							eventTypeIF);
					deleteRecord(share.getPoolName(), dummyEvent.getCode(), absoluteShareName);

					eventTypeIF = ShareEventTypeIF.SHARE_EXCEED_THRESHOLD_WARNING;
					dummyEvent = eventCreatorIF.createDummyEvent(ShareEventIF.class,
							eventTypeIF);
					deleteRecord(share.getPoolName(), dummyEvent.getCode(), absoluteShareName);

					eventTypeIF = ShareEventTypeIF.SHARE_EXCEED_THRESHOLD_CRITICAL_WARNING;
					dummyEvent = eventCreatorIF.createDummyEvent(ShareEventIF.class,
							eventTypeIF);
					deleteRecord(share.getPoolName(), dummyEvent.getCode(), absoluteShareName);
					return;
				}

				// Trace logging sits in its own try with an empty catch, so a failure while
				// reading event type details for the log never blocks the event.
				try {
					logger.trace("sendShareEvent, status:{} crit:{} warn:{} path:{}",
							usageThreshold.getSpaceUsageThresholdStatus(),
							usageThreshold.getConfiguredCriticalThreshold(),
							usageThreshold.getConfiguredWarningThreshold(),
							share.getZfsDataSetName());
					logger.trace("Send share event, evt:{} evtname:{}",
							eventTypeIF.toString(),
							eventTypeIF.getEventTypeData().getErrorCodeIF().getName());
				} catch (Exception ex) { }
				// The reservation is sent as its value and metric joined by a space.
				ShareEventData shareEventData = new ShareEventData(subProjectUsageStat.getPoolName(),
						subProjectUsageStat.getProjectName(), shareName, subProjectUsageStat.getTotalSizeString(),
						subProjectUsageStat.getQuotaString(),subProjectUsageStat.getUsedSizeString(),
						subProjectUsageStat.getUsedSizePercentage(),
						share.getReservation() + " " + share.getReservationMetric(),
						subProjectUsageStat.getSnapshotSpaceString(),subProjectUsageStat.getFreeSizePercentage(),
						subProjectUsageStat.getCompressionSavingString(),
						shareScope);

				// Create the notification
				Map<String, String> eventDescriptionParameters = new HashMap<>();
				String zfsDataSetName = share.getZfsDataSetName();
				// For example, share s1 on dataset tank/p1/s1 gives "s1 [tank/p1/s1]".
				String shareTitle = shareName + (zfsDataSetName == null ? "" : " [" + zfsDataSetName + "]");

				eventDescriptionParameters.put("<share_name>", shareTitle);
				eventDescriptionParameters.put("<threshold>", String.valueOf(configuredThreshold));

				EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(),
						absoluteShareName, "space-usage-collector",
						eventDescriptionParameters);
				NotificationEventIF newEvent = eventCreatorIF.createNewEvent(ShareEventIF.class, eventTypeIF, eventGeneralData,
						shareEventData);
				// getCurrentUsage substitutes "0" when the used percentage is missing.
				newEvent.setEventThresholdData(new EventThresholdData(shareEventData.getPoolName(), getCurrentUsage(shareEventData)));
				newEvent.sendEvent();
			} catch(Exception e) {
				logger.error("couldn't send notification for the Share Exceeding Quota threshold", e);
			}
		}
	}

	/**
	 * Returns the used percentage string. When the event data or its percentage is null, it
	 * returns "0".
	 */
	public String getCurrentUsage(ShareEventData shareEventData) {
		if (shareEventData != null && shareEventData.getUsedSizePercentage() != null) {
			return shareEventData.getUsedSizePercentage();
		}
		return String.valueOf(0);
	}

	/**
	 * Unlike projects and shares, there is no quota check; the volume's stored status alone
	 * decides.
	 */
	private void sendVolumeAlertEmail(String absoluteVolumeName, Volume volume) {
		try {
			VolumeEventTypeIF volumeEventTypeIF;
			Integer configuredThreshold;

			// Identify the event and config threshold
			SpaceUsageThreshold usageThreshold = volume.getSpaceUsageThreshold();
			if (usageThreshold.getSpaceUsageThresholdStatus().equals(SpaceUsageThresholdStatus.WARNING)) {

				volumeEventTypeIF = VolumeEventTypeIF.VOLUME_EXCEED_THRESHOLD_WARNING;
				configuredThreshold = usageThreshold.isConfigured() ? 
						usageThreshold.getConfiguredWarningThreshold() :
							usageThreshold.getInheritedWarningThreshold();

			} else if (usageThreshold.getSpaceUsageThresholdStatus().equals(SpaceUsageThresholdStatus.CRITICAL)) {

				volumeEventTypeIF = VolumeEventTypeIF.VOLUME_EXCEED_THRESHOLD_CRITICAL_WARNING;
				configuredThreshold = usageThreshold.isConfigured() ? 
						usageThreshold.getConfiguredCriticalThreshold() :
							usageThreshold.getInheritedCriticalThreshold();

			} else if (usageThreshold.getSpaceUsageThresholdStatus().equals(SpaceUsageThresholdStatus.QUOTA_FINISHED)) {

				volumeEventTypeIF = VolumeEventTypeIF.VOLUME_QUOTA_FINISHED;
				configuredThreshold = (int) QUOTA_FINISHED_THRESHOLD;
			} else {
				volumeEventTypeIF = VolumeEventTypeIF.VOLUME_QUOTA_FINISHED;
				NotificationEventIF dummyEvent = eventCreatorIF.createDummyEvent(VolumeEventIF.class,
						volumeEventTypeIF);
				// Uses the volume's own pool, whose per-pool DAO holds the record.
				deleteRecord(volume.getPoolName(), dummyEvent.getCode(), absoluteVolumeName);

				volumeEventTypeIF = VolumeEventTypeIF.VOLUME_EXCEED_THRESHOLD_WARNING;
				dummyEvent = eventCreatorIF.createDummyEvent(VolumeEventIF.class,
						volumeEventTypeIF);
				deleteRecord(volume.getPoolName(), dummyEvent.getCode(), absoluteVolumeName);

				volumeEventTypeIF = VolumeEventTypeIF.VOLUME_EXCEED_THRESHOLD_CRITICAL_WARNING;
				dummyEvent = eventCreatorIF.createDummyEvent(VolumeEventIF.class,
						volumeEventTypeIF);
				deleteRecord(volume.getPoolName(), dummyEvent.getCode(), absoluteVolumeName);

				return;
			}

			String zfsDataSetName = volume.getZfsDataSetName();

			// Create the notification
			// collect data for email notification only now
			VolumeEventData volumeEventData = new VolumeEventData(volume);
			Map<String, String> eventDescriptionParameters = new HashMap<>();
			// Built the same way as the project and share titles: name, then the dataset in
			// brackets if it is present.
			String volumeTitle = volume.getName() + (zfsDataSetName == null ? "" : " [" + zfsDataSetName + "]");

			eventDescriptionParameters.put("<volume_name>", volumeTitle);
			// Double.toString widens the Integer threshold, so 80 becomes "80.0", while project
			// and share events send "80".
			eventDescriptionParameters.put("<threshold>", Double.toString(configuredThreshold));

			EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(),
					absoluteVolumeName, "space-usage-collector",
					eventDescriptionParameters);
			NotificationEventIF newEvent = eventCreatorIF.createNewEvent(VolumeEventIF.class, volumeEventTypeIF, eventGeneralData,
					volumeEventData);
			newEvent.setEventThresholdData(new EventThresholdData(volumeEventData.getPoolName(), 
					String.valueOf(volumeEventData.getUsedSizePercentage())));
			newEvent.sendEvent();
		} catch (Exception e) {
			// The exception is not logged, and only this volume's event is lost.
			logger.error("couldn't send notification for the LUN Exceeding Quota threshold");
		}
	}
	/**
	 * The record store is per pool, so poolName must be the pool holding the record. Rows are
	 * matched on both the event code and the target string.
	 */
	private void deleteRecord(String poolName, String eventCode, String eventTarget) {
		EventProcessedDetailsRecordsDao daoInstance = PoolResourceEventDBHelper.getEventProcessedDetailsDaoInstance(poolResourceService, poolName);
		daoInstance.deleteRecordByEventCodeAndTarget(eventCode, eventTarget);
	}

	/**
	 * Converts the volume size to bytes and rounds used/size×100 to two decimals; for example, 512
	 * bytes used of 1024 gives 50.0.
	 */
	private double getUsedPercentage(Long usedSize, Double volSize, String volSizeUnit) {
		Double volSizeInBytes = VolumeService.convertToBytes(volSize, volSizeUnit);
		return formatDouble(usedSize / volSizeInBytes * 100.0);
	}

	/*
	 * To round off double value to only two decimal values.
	 * Example: 33.2345 -> 33.23
	 */
	public static Double formatDouble(Double valueToFormat) {
		// Math.round rounds halves upward; for example, 12.3456 becomes 1234.56, which rounds to
		// 1235 and gives 12.35. A null argument throws on unboxing.
		long rounded = Math.round(valueToFormat * 100);
		return rounded / 100d;
	}
	
	/**
	 * isAllFlash is queried before the flag is checked. The check is skipped for disabled alerts,
	 * all-flash pools, all-NVMe pools and the ZebiSystem pool.
	 */
	private void processDefaultMetaDiskAlert(Pool p,PoolUsageStat ps){
		
		
		final boolean allFlash = poolService.isAllFlash(p);
		if(metaDiskUsageAlertEnabled == false || allFlash == true || p.isAllNVMe() == true){  
			return;
		}
		
		if("ZebiSystem".equals(p.getPoolName())){
			return; // Do not process anything for system pool
		}
		
		//Getting the meta space info.
		try {   
			String poolName = p.getPoolName();
			// Any exception from the LibZFS path, including a failed percentage parse, switches to
			// the IO-stat fallback for this pass.
			processMetadataMetricsUsingZpoolList(poolName, ps);

		} catch(Exception e) {
			logger.error("Error processing meta data metrics using zpool list. So falling back to io stat way.",e);
			// Runs inside the catch, so an exception here escapes to collectPoolStats, and the
			// project, share and volume checks for this pool are skipped.
			processMetadataMetricsUsingPoolIOStatData(p.getPoolName(), ps);     //FallBack
		}
	}
	
	/**
	 * Opens a LibZFS handle, looks up the named pool, and disposes each listed pool as it is
	 * visited. The handle itself is disposed in the finally block. A total metadata size of zero
	 * returns early: no metadata fields are set, and no META alert is sent or purged.
	 */
	private void processMetadataMetricsUsingZpoolList(String poolName, PoolUsageStat ps) throws Exception {
		
		LibZFS libzfs = null;
		try {
		libzfs = new LibZFS();
		List<ZFSPool> zfsPoolList = libzfs.pools();
		for(ZFSPool zpool : zfsPoolList) {
			if(poolName.equals(zpool.getName())) {
				ZPoolSpaceInfo zpoolSpaceInfo = zpool.getZPoolSpaceInfo();
				long totalMetaSize = zpoolSpaceInfo.getTotalMeta();
				if(totalMetaSize == 0) {
					zpool.dispose();
					return;
				}
				long allocatedMetaSize = zpoolSpaceInfo.getAllocatedMeta();
				// Free metadata is derived rather than read; for example, a total of 100 with 30
				// allocated gives 70.
				long freeMetaSize = totalMetaSize - allocatedMetaSize;
				ps.setUsedMetaSpaceBytes(allocatedMetaSize);
				ps.setTotalMetaSpaceBytes(totalMetaSize);
				ps.setFreeMetaSpaceBytes(freeMetaSize);
				ps.setUsedMetaSpaceString(formatSize(allocatedMetaSize));
				ps.setTotalMetaSpaceString(formatSize(totalMetaSize));
				ps.setFreeMetaSpaceString(formatSize(freeMetaSize));
				String usedPercentage = UsageReportUtil.findPercent(new Double(allocatedMetaSize),new Double(totalMetaSize));
				// Both alerts receive the same percentage. The META-RATIO check ignores it and
				// instead reads free metadata bytes from ps, so the setters above must run first.
				processDefaultUsageAlert(usedPercentage, poolName,"META", ps);	//Alert for META Disk ALloc space usage
				processDefaultUsageAlert(usedPercentage, poolName,"META-RATIO", ps);	//Alert for META-RATIO
				zpool.dispose();
			}else{
				zpool.dispose();
			}
		} 
		} finally {
			if(libzfs != null) {
				libzfs.dispose();
			}
		}
	}
	
	/**
	 * Delegates size-string parsing to LibZFS.toSize.
	 */
	private static long convertSizeStringToBytes(String sizeString) {
		return LibZFS.toSize(sizeString);
	}

	/**
	 * Sums used and free space over the META vdevs of the matching pool. For example, disks with
	 * 10 used/90 free and 20 used/80 free give a total of 200, 30 used, 170 free and 15%. If the
	 * stat list is empty, the pool is absent, or it has no META disks, nothing is set and no alert
	 * is sent.
	 */
	private void processMetadataMetricsUsingPoolIOStatData(String poolName, PoolUsageStat ps) {
		List<PoolIOStatData> poolStatData = ssm.getPoolStat().getStatData();
		if ( poolStatData.size() > 0) {
			for (PoolIOStatData pData : poolStatData) {
				// Spaces in the stat names are turned into underscores before comparing with the
				// pool name.
				String pool = pData.getName().replaceAll(" ", "_");
				if (!poolName.equals(pool)) {
					continue;
				}
				List<DiskIOStatData> diskIOStatData = pData.getDiskStatData();
				Long totalMetaSpace = null;
				Long usedMetaSpace = null;
				for (DiskIOStatData d : diskIOStatData) {
					if (VdevConfigType.META.equals(d.getVdevType())) {
						// A null total marks the first META disk, which starts the sums.
						if(totalMetaSpace == null) {
							totalMetaSpace = d.getUsed() + d.getFree();
							usedMetaSpace = d.getUsed();

						} else {
							totalMetaSpace = totalMetaSpace + (d.getUsed() + d.getFree());
							usedMetaSpace = usedMetaSpace + d.getUsed();
						}
					}
				}
				if(totalMetaSpace != null) {
					//Calculating the free allocation space
					Long freeMetaSpace = totalMetaSpace - usedMetaSpace;
					ps.setUsedMetaSpaceBytes(usedMetaSpace);
					ps.setTotalMetaSpaceBytes(totalMetaSpace);
					ps.setFreeMetaSpaceBytes(freeMetaSpace);
					ps.setUsedMetaSpaceString(formatSize(usedMetaSpace));
					ps.setTotalMetaSpaceString(formatSize(totalMetaSpace));
					ps.setFreeMetaSpaceString(formatSize(freeMetaSpace));
					String usedPercentage = UsageReportUtil.findPercent(new Double(usedMetaSpace),new Double(totalMetaSpace));
					processDefaultUsageAlert(usedPercentage, poolName,"META", ps);	//Alert for META Disk ALloc space usage
					processDefaultUsageAlert(usedPercentage, poolName,"META-RATIO", ps);	//Alert for META-RATIO
				}
				// Stops at the first stat entry matching the pool.
				break;
			}
		}
	}
	
	/**
	 * Missing or unavailable ZebiVarPool returns without an alert. Used space comes from
	 * getUsedSpace, and available space from the ZFS available property. The DATA alert is sent
	 * under the ZebiVarPool name but carries the ZebiSystem stat passed in. Every exception is
	 * swallowed. The finally block disposes the object, then the pool, then the library.
	 */
	private void processDefaultAlertForZebiVarPool(PoolUsageStat ps) {
		
		LibZFS libzfs = null;
		ZFSPool zfsPool = null;
		ZFSObject zfsObject = null;
		try {
			libzfs = new LibZFS();
			zfsPool = libzfs.getPool("ZebiVarPool");
			if ( zfsPool == null || zfsPool.getState().equals(PoolState.POOL_STATE_UNAVAIL.state)) {
			    return;
			} 
			zfsObject = libzfs.open("ZebiVarPool");
			double usedSpace = getUsedSpace(zfsObject);
			double availSpace = 0;
    		// A missing available property counts as zero, so the total equals the used space.
    		String sAvailSpace = zfsObject.getZfsProperty(zfs_prop_t.ZFS_PROP_AVAILABLE);
    		if (sAvailSpace != null) {
    			availSpace = SizeUtil.decimalIntegerToDouble(sAvailSpace);
    		}
    		double totalSize = usedSpace + availSpace;
    		
    		String usedPercentage = UsageReportUtil.findPercent(usedSpace, totalSize);
    		processDefaultUsageAlert(usedPercentage, "ZebiVarPool", "DATA", ps);	
		} catch (Exception e) {
			return;  //Silent Failure. ZebiVarPool may be DOWN...
		}finally{
			if(zfsObject != null){
				zfsObject.dispose();
			}
			if(zfsPool != null){
				zfsPool.dispose();
			}
			if(libzfs != null) {
				libzfs.dispose();
			}
		}
	}

	/**
	 * A percentage string that cannot be parsed throws here, before sendPoolEvent, whose own catch
	 * would otherwise absorb errors. The caller then decides: the LibZFS path falls back, and the
	 * ZebiVarPool path stays silent.
	 */
	private void processDefaultUsageAlert(String usedSizePercentage, String poolName, String type, PoolUsageStat ps) {

		double usedPercent = Double.parseDouble(usedSizePercentage);
		sendPoolEvent(poolName, usedPercent, type, ps);

	}

	/**
	 * Writes nine GB-valued entries keyed "pool/Series" into a map shared across all pools; for
	 * example, pool tank gives "tank/Available". The debug line logs the whole map accumulated so
	 * far.
	 */
	private void collectPoolUsageData(String poolName, PoolUsageStat ps,
			HashMap<String, Double> data) {
		data.put(poolName + "/" + DS_TOTAL, BtoGB(ps.getTotalPoolSizeBytes()));
		data.put(poolName + "/" + DS_ORIGINAL,
				BtoGB(ps.getOriginalDataAndSnapSizeBytes()));
		data.put(poolName + "/" + DS_POST_COMPRESSION,
				BtoGB(ps.getAfterCompressionSizeBytes()));
		data.put(poolName + "/" + DS_POST_DEDUP,
				BtoGB(ps.getAfterDedupSizeBytes()));
		data.put(poolName + "/" + DS_ALLOC_SIZE,
				BtoGB(ps.getAllocatedSizeBytes()));
		data.put(poolName + "/" + DS_UNUSED_RESERVATION,
				BtoGB(ps.getUnusedReservationSizeBytes()));
		data.put(poolName + "/" + DS_TOTAL_USED,
				BtoGB(ps.getTotalUsedSizeBytes()));
		data.put(poolName + "/" + DS_SAVING_TOTAL,
				BtoGB(ps.getTotalSavedSizeBytes()));
		data.put(poolName + "/" + DS_AVAILABLE,
				BtoGB(ps.getAvailableSizeBytes()));

		logger.debug("Space usage data for pool: {}", data);
	}

	/**
	 * Method to check whether the usedSize crossed any predefined threshold. If
	 * so sends out alert notifications
	 * 
	 * @param usedSizePercentage
	 * @param poolName
	 * @throws Exception
	 */
	private void figureOutAlertsIfAny(String usedSizePercentage,
			String poolName, PoolUsageStat ps) throws Exception {
		
		double currentUsage;
		
		// A parse failure is thrown to collectPoolStats's inner catch, which logs it and goes on
		// to the metadata checks.
		currentUsage = Double.valueOf(usedSizePercentage);
		sendPoolEvent(poolName, currentUsage, "DATA", ps);
	}

	/**
	 * META and every other type except META-RATIO look up the pool's warning and critical
	 * thresholds by event code. Usage in [warning, critical) sends a warning, usage in [critical,
	 * 98) sends a critical event, and 98 or more sends quota-finished. With thresholds 80/90,
	 * usage of 85, 92 and 99 give those three events, while 50 purges all three records.
	 * META-RATIO compares free metadata over available data bytes with the fixed limit.
	 */
	private void sendPoolEvent(String poolName, double currentUsage, String type, PoolUsageStat ps) {
		try {
			PoolEventTypeIF poolEventTypeIF;
			Double configuredThreshold;

			// Figure out which threshold did it exceed - warning or critical ?
			switch (type) {
			case "META": {
				NotificationEventIF dummyEvent = eventCreatorIF.createDummyEvent(PoolEventIF.class, PoolEventTypeIF.POOL_META_DATA_QUOTA_EXCEED_THRESHOLD_WARNING);
				Double warningThreshold = Double.valueOf(notificationConfigurationService.getConfiguredThreshold(dummyEvent.getCode(), poolName));
				dummyEvent = eventCreatorIF.createDummyEvent(PoolEventIF.class, PoolEventTypeIF.POOL_META_DATA_QUOTA_EXCEED_THRESHOLD_CRITICAL_WARNING);
				Double criticalThreshold = Double.valueOf(notificationConfigurationService.getConfiguredThreshold(dummyEvent.getCode(), poolName));
				if (currentUsage >= warningThreshold && currentUsage < criticalThreshold) {
					poolEventTypeIF = PoolEventTypeIF.POOL_META_DATA_QUOTA_EXCEED_THRESHOLD_WARNING;
					configuredThreshold = warningThreshold;
				} else if (currentUsage >= criticalThreshold && currentUsage < QUOTA_FINISHED_THRESHOLD) {
					poolEventTypeIF = PoolEventTypeIF.POOL_META_DATA_QUOTA_EXCEED_THRESHOLD_CRITICAL_WARNING;
					configuredThreshold = criticalThreshold;
				} else if (currentUsage >= QUOTA_FINISHED_THRESHOLD) {
					poolEventTypeIF = PoolEventTypeIF.POOL_META_DATA_QUOTA_FINISHED;
					configuredThreshold = QUOTA_FINISHED_THRESHOLD;
				} else {
					// purge the entry from the events table
					PoolEventTypeIF poolEventTypeIF1 = PoolEventTypeIF.POOL_META_DATA_QUOTA_EXCEED_THRESHOLD_WARNING;
					dummyEvent = eventCreatorIF.createDummyEvent(PoolEventIF.class,poolEventTypeIF1);
					deleteRecord(poolName, dummyEvent.getCode(), poolName);

					poolEventTypeIF1 = PoolEventTypeIF.POOL_META_DATA_QUOTA_EXCEED_THRESHOLD_CRITICAL_WARNING;
					dummyEvent = eventCreatorIF.createDummyEvent(PoolEventIF.class,poolEventTypeIF1);
					deleteRecord(poolName, dummyEvent.getCode(), poolName);

					poolEventTypeIF1 = PoolEventTypeIF.POOL_META_DATA_QUOTA_FINISHED;
					dummyEvent = eventCreatorIF.createDummyEvent(PoolEventIF.class,poolEventTypeIF1);
					deleteRecord(poolName, dummyEvent.getCode(), poolName);
					return;
				}
				break;
			}
			case "META-RATIO": {
				// Logic for determining free space available for META to DATA

				poolEventTypeIF = PoolEventTypeIF.POOL_AVAILABLE_META_TO_DATA_RATIO_BELOW_THRESHOLD_WARNING;
				// With zero available data bytes, positive free metadata gives Infinity and
				// purges; zero over zero gives NaN, which fails the comparison and sends the
				// warning.
				double availableDataSpace = ps.getAvailableSizeBytes();
				double availableMetaSpace = ps.getFreeMetaSpaceBytes();
				double metaToDataRatio = availableMetaSpace / availableDataSpace;

				// At or above the limit, only the ratio-warning record is purged, since this check
				// has no critical or finished event.
				if ( metaToDataThresholdLimit <= metaToDataRatio ) {
					NotificationEventIF dummyEvent = eventCreatorIF.createDummyEvent(PoolEventIF.class, poolEventTypeIF);
					deleteRecord(poolName, dummyEvent.getCode(), poolName);
					return;
				} else {
					configuredThreshold = metaToDataThresholdLimit;
				} 
				break;
			}
			// Reached for "DATA" and for any other type that is neither META nor META-RATIO.
			default: {
				NotificationEventIF dummyEvent = eventCreatorIF.createDummyEvent(PoolEventIF.class, PoolEventTypeIF.POOL_QUOTA_EXCEED_THRESHOLD_WARNING);
				Double warningThreshold = Double.valueOf(notificationConfigurationService.getConfiguredThreshold(dummyEvent.getCode(), poolName));
				dummyEvent = eventCreatorIF.createDummyEvent(PoolEventIF.class, PoolEventTypeIF.POOL_QUOTA_EXCEED_THRESHOLD_CRITICAL_WARNING);
				Double criticalThreshold = Double.valueOf(notificationConfigurationService.getConfiguredThreshold(dummyEvent.getCode(), poolName));
				if (currentUsage >= warningThreshold && currentUsage < criticalThreshold) {
					poolEventTypeIF = PoolEventTypeIF.POOL_QUOTA_EXCEED_THRESHOLD_WARNING;
					configuredThreshold = warningThreshold;
				} else if (currentUsage >= criticalThreshold && currentUsage < QUOTA_FINISHED_THRESHOLD) {
					poolEventTypeIF = PoolEventTypeIF.POOL_QUOTA_EXCEED_THRESHOLD_CRITICAL_WARNING;
					configuredThreshold = criticalThreshold;
				} else if (currentUsage >= QUOTA_FINISHED_THRESHOLD) {
					poolEventTypeIF = PoolEventTypeIF.POOL_QUOTA_FINISHED;
					configuredThreshold = QUOTA_FINISHED_THRESHOLD;
				} else {
					// purge the entry from the events table
					poolEventTypeIF = PoolEventTypeIF.POOL_QUOTA_EXCEED_THRESHOLD_WARNING;
					dummyEvent = eventCreatorIF.createDummyEvent(PoolEventIF.class,	poolEventTypeIF);
					deleteRecord(poolName, dummyEvent.getCode(), poolName);

					poolEventTypeIF = PoolEventTypeIF.POOL_QUOTA_EXCEED_THRESHOLD_CRITICAL_WARNING;
					dummyEvent = eventCreatorIF.createDummyEvent(PoolEventIF.class,	poolEventTypeIF);
					deleteRecord(poolName, dummyEvent.getCode(), poolName);

					poolEventTypeIF = PoolEventTypeIF.POOL_QUOTA_FINISHED;
					dummyEvent = eventCreatorIF.createDummyEvent(PoolEventIF.class,	poolEventTypeIF);
					deleteRecord(poolName, dummyEvent.getCode(), poolName);
					return;
				}
			}
			}

			// Event data is built from the stat passed in, which for ZebiVarPool alerts belongs to
			// ZebiSystem.
			PoolEventDataIF poolEventDataIF = new PoolEventDataIF(ps);

			// Alerts for ZebiSystem carry the local controller name.
			if("ZebiSystem".equals(poolName)) {
		        // Only ZebiSystem events carry the controller name.
		        String controllerName = systemInfoService.getLocalControllerName();
		        poolEventDataIF.setControllerName(controllerName);
			}

			// Create the notification
			Map<String, String> eventDescriptionParameters = new HashMap<>();
			eventDescriptionParameters.put("<pool_name>", poolName);
			eventDescriptionParameters.put("<threshold>", String.valueOf(configuredThreshold));

			// The target is the pool name, the same key used by the purge branches.
			EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), poolName,"space-usage-collector",
					eventDescriptionParameters);
			NotificationEventIF newEvent = eventCreatorIF.createNewEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData,
					poolEventDataIF);
			// For META-RATIO, currentUsage is still the metadata used percentage, not the ratio
			// that triggered the event.
			newEvent.setEventThresholdData(new EventThresholdData(poolName, String.valueOf(currentUsage)));
			newEvent.sendEvent();
		} catch (Exception e) {
			logger.error("Unable to send alert notification for pool space usage", e);
		}
	}

	/**
	 * GB comes from BaseZFSService; every map value in collectPoolUsageData passes through here.
	 */
	private double BtoGB(double valInBytes) {
		return valInBytes / GB;
	}

	public boolean isMetaDiskUsageAlertEnabled() {
		return metaDiskUsageAlertEnabled;
	}

	/**
	 * The flag is read on every metadata check, so a change applies from the next pool processed.
	 */
	public void setMetaDiskUsageAlertEnabled(boolean metaDiskUsageAlertEnabled) {
		this.metaDiskUsageAlertEnabled = metaDiskUsageAlertEnabled;
	}

}
