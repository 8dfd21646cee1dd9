package com.selsario.skywalk.service.snapshots.service;

import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.PoolStoppableChecker;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.replication.service.MigrationService;
import com.selsario.skywalk.replication.service.ReplicationService;
import com.selsario.skywalk.replication.service.ReplicationSnapshotHelper;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.security.service.UserAccountService;
import com.selsario.skywalk.service.scheduler.SchedulerUtils;
import com.selsario.skywalk.service.scheduler.SnapshotSchedulerService;
import com.selsario.skywalk.service.scheduler.dao.ScheduleProfileDao;
import com.selsario.skywalk.service.smb.service.SMBService;
import com.selsario.skywalk.service.snapshots.dto.FileChangeObject;
import com.selsario.skywalk.service.snapshots.dto.ProjectCloneStatus;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.syncreplication.service.SyncReplicationService;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSSnapshot;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.stereotype.Service;

@Service("snapshotService")
@RemotingDestination
public class SnapshotService extends BaseZFSService implements ISnapshotService {
	@Logging
	private Logger logger;

	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm");
	private static final SimpleDateFormat sdfWithSeconds = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
	private final LibZFS libzfs = new LibZFS();

	@Autowired
	private CommandExecutor commandExecutor;

	@Autowired
	private ProjectService projectService;

	@Autowired
	private SubProjectService subProjectService;

	@Autowired
	private VolumeService volumeService;

	@Autowired
	private PoolResourceService poolResourceService;

	@Autowired
	private BaseStmfService baseSTMFService;

	@Autowired
	private ScheduleProfileDao scheduleProfileDao;

	@Autowired
	private SnapshotSchedulerService snapSchedulerService;

	@Autowired
	private AuthenticationService authService;

	@Autowired
	private PoolService poolService;

	@Autowired
	private EventCreatorIF eventCreatorIF;
	
	@Autowired
	private ReplicationService replicationService;
	
	@Autowired
    private MigrationService migrationService;
    
	@Autowired
	SMBService smbService;
	
	@Autowired
	public ReplicationSnapshotHelper snapshotHelper;
	
	@Autowired
	private SyncReplicationService syncRepService;
	
	@Autowired
	private UserAccountService userAccountService;
	
	public static final String QUIESCE_SUCCEED = "yes";
	public static final String QUIESCE_FAILED = "failed";
	public static final String QUIESCE_NONE = "no";
	public static final String QUIESCE_PARTIAL = "partial";

	public static final String VSS_CLONE_KEYWORD = "-VssClone-";
	public static final String BACK_SLASH = "/";
	public static final String SNAPSCHEDULE_PREFIX_UNMANAGED = "Unmanaged Snapshot: \"";
	public static final String SNAPSCHEDULE_PREFIX_REPLICA = "Replication Snapshot";
	public static final String SNAPSCHEDULE_PREFIX_S3 = "Cloud Backup Snapshot";
	
	public static final int SNAP_PURPOSE_REPLICA = 1;
	public static final int SNAP_PURPOSE_NDMP = 2;
	public static final int SNAP_PURPOSE_COPY = 4;
	public static final int SNAP_PURPOSE_S3 = 8;
	public static final int SNAP_PURPOSE_MIGRATION = 16;
	/**
	 * Combines REPLICA, NDMP, COPY and MIGRATION (1|2|4|16 = 23). S3 (8) is left out, so cloud
	 * backup snapshots are never filtered as hidden.
	 */
	public static final int SNAP_PURPOSE_HIDDEN = 7 | 16;
    public static final int BUFFER_SIZE = 16 * 1024;

	/**
	 * Keyed trackers shared across request threads, hence the concurrent maps.
	 */
	private final ConcurrentHashMap<String, String> manualSnapWorkerProgressTracker = new ConcurrentHashMap<String, String>();
	private final ConcurrentHashMap<String, ProjectCloneStatus> projectClonePrgressTracker = new ConcurrentHashMap<String, ProjectCloneStatus>();
	private final ConcurrentHashMap<String, FileChangeObject> activeMap = new ConcurrentHashMap<String, FileChangeObject>();

	private ExecutorService snapshotHelperExecutor;
	private ExecutorService singleThreadExec;
		// the Size of the buffer used to read the change file, default 64k
	@Value("${bufferSize.for.changeFiles}")
	private int bufferSizeForChangeFiles = 64 * 1024;
		// interval of the file change session clean up, in minutes
	@Value("${file.change.thread.time.interval.minutes}")
	public int cleanUpSessionThreadTimeInterval = 5;
		// maximum number of file change sessions
	@Value("${max.num.sessions.limit}")
	private int maxSessionsLimit = 256;
		// time in milliseconds after which a file change session counts as expired
	@Value("${session.expiration.threshold.milliseconds}")
	private int sessionExpiryThreshold = 15 * 60 * 1000;
	
	public static final String SNAP_OVERRIDE_PROP = "com.selsario.zebi:snap_override";
	public static final String COLLECTOR = "snapshot-service";
	public static final String SUCCESS = "success";

	@PostInitialize
	public void initDeleteWorker() {
		// Two worker threads for snapshot helper tasks. The file-change session cleanup worker
		// gets its own single thread, started once here.
		snapshotHelperExecutor = Executors.newFixedThreadPool(2, new SelsarioThreadFactory("SD"));
		singleThreadExec = Executors.newSingleThreadExecutor(new SelsarioThreadFactory("fileChangeCleanupThread"));
		singleThreadExec.execute(new cleanUpSessionForFileChangedWorker());
	}

	@PreDestroy
	public void shutDownDestroyer() {
		// shutdownNow interrupts running helper tasks. shutdown() on the cleanup executor only
		// stops new submissions and does not interrupt the running worker.
		snapshotHelperExecutor.shutdownNow();
		snapshotHelperExecutor = null;
		singleThreadExec.shutdown();
		singleThreadExec = null;
	}

	/**
	 * Expects input in the "dd MMM yyyy HH:mm" form. On a parse failure the input string is
	 * returned unchanged.
	 */
	public String convertDate(String date, DateFormat toFormat) {
		try {
			return toFormat.format(sdf.parse(date));
		} catch (ParseException e) {
			logger.error("Unable to convert date format to {}.", toFormat, e);
			return date;
		}
	}

	private String getManualSnapshotDescription(String snapName) {
		String desc = "Manual ";
		if (snapName.startsWith("Manual-P")) {
			desc += "Project ";
		}
		else if (snapName.startsWith("Manual-V")) {
			desc += "LUN ";
		}
		else if (snapName.startsWith("Manual-S")) {
			desc += "Share ";
		}
		desc += "Snapshot: \"";
		// Drops the first nine characters. For example, "Manual-P-daily" becomes "daily".
		desc += snapName.substring(9) + "\"";
		return desc;
	}

	private void populateScheduleName(Snapshot s, String snapshotName, List<SnapshotSchedule> schedules) {
		s.setScheduleActive(true);
		if (snapshotName.startsWith("Manual-")) {
			s.setScheduleRuleString(getManualSnapshotDescription(snapshotName));
		} else if (snapshotName.startsWith("from-replica-") || snapshotName.startsWith("replica-")) {
			s.setScheduleRuleString(SNAPSCHEDULE_PREFIX_REPLICA);
		} else if (snapshotName.startsWith("s3-upload-")) {
			s.setScheduleRuleString(SNAPSCHEDULE_PREFIX_S3);
		} else if (snapshotName.startsWith("Smis-")) {
			// Drops the "Smis-" prefix (5 characters) for display.
			s.setScheduleRuleString("SMI-S Snapshot: \"" + snapshotName.substring(5) + "\"");
		} else if (snapshotName.startsWith("Auto-")) {
			if (schedules != null) {
				for (SnapshotSchedule schedule : schedules) {
					// The first schedule whose "Auto-<suffix>-" prefixes the name wins. A deleted
					// schedule still supplies the rule text, but it marks the snapshot inactive.
					String suffix = "Auto-" + schedule.getFullSnapshotSuffix() + "-";
					if (snapshotName.startsWith(suffix)) {
						s.setScheduleRuleString(SchedulerUtils.getRuleDisplayString(schedule));
						if (schedule.isDeleted()) {
							s.setScheduleActive(false);
						}
						break;
					}
				}
			}
			// An Auto snapshot that matches no schedule, or arrives with null schedules, falls
			// back to its name without the "Auto-" prefix.
			if (s.getScheduleRuleString() == null) {
				s.setScheduleRuleString("Auto Snapshot: \"" + snapshotName.substring(5) + "\"");
			}
		}

		// Any name with none of the known prefixes is labelled unmanaged. populateSnapshotPurpose
		// relies on this prefix.
		if (s.getScheduleRuleString() == null) {
			s.setScheduleRuleString(SNAPSCHEDULE_PREFIX_UNMANAGED + snapshotName + "\"");
		}
	}

	private int populateSnapshotPurpose(Snapshot snapshot, ZFSSnapshot zfsSnapshot) {
		int purpose = 0;
		String scheduleRule = snapshot.getScheduleRuleString();
		String snapshotName = snapshot.getSnapshotName();
		if(StringUtil.isWhite(scheduleRule) || StringUtil.isWhite(snapshotName)) {
			return 0;
		}
		if(scheduleRule.startsWith(SNAPSCHEDULE_PREFIX_REPLICA)) {
			// "from-replica-" names get the replication rule text but purpose 0, so they are not
			// hidden.
			if(snapshotName.startsWith("replica-")) {
				purpose = SNAP_PURPOSE_REPLICA;
			}
		} else if(scheduleRule.startsWith(SNAPSCHEDULE_PREFIX_UNMANAGED)) {
			// The NDMP check comes before the name checks. An NDMP snapshot with a copy or
			// migration name is still tagged NDMP.
			if(zfsSnapshot.isNdmpSnapshot()) {
				purpose = SNAP_PURPOSE_NDMP;
			} else if(snapshotName.startsWith("copy-temp-")) {
				purpose = SNAP_PURPOSE_COPY;
			} else if(snapshotName.startsWith("prime-snap")
					|| snapshotName.startsWith("preprime_snap")
					|| snapshotName.startsWith("syncrep-snap-")){
				purpose = SNAP_PURPOSE_MIGRATION;
			}
		} else if(scheduleRule.startsWith(SNAPSCHEDULE_PREFIX_S3)) {
			purpose = SNAP_PURPOSE_S3;
		}
		return purpose;
	}
	private boolean isSnapshotHidden(Snapshot snapshot, int callerNotHidden) {
		// A snapshot is hidden if its purpose has any hidden bit, unless the caller's mask names
		// that bit. For example, purpose 2 (NDMP) with mask 0 is hidden, but with mask 2 it is
		// shown.
		if((snapshot.getSnapshotPurpose() & (SNAP_PURPOSE_HIDDEN)) > 0) {
			if((snapshot.getSnapshotPurpose() & callerNotHidden ) > 0) {
				return false;
			}
			return true;
		}
		return false;
	}
	public Snapshot constructSnapshot(ZFSSnapshot zfsSnapshot, List<SnapshotSchedule> schedules, List<ZFSSnapshot> descendants) {
		return constructSnapshot(zfsSnapshot, schedules, descendants, false);
	}

	public Snapshot constructSnapshot(ZFSSnapshot zfsSnapshot, List<SnapshotSchedule> schedules, List<ZFSSnapshot> descendants, boolean includeSeconds) {
		Snapshot s = new Snapshot();

		String path = zfsSnapshot.getName().split("@")[0];
		s.setPath(path);
		String snapshotName = zfsSnapshot.getName().split("@")[1];
		s.setSnapshotName(snapshotName);
		String creationTimeInEpoch = zfsSnapshot.getZfsProperty(zfs_prop_t.ZFS_PROP_CREATION);
		String quiesceStatus = zfsSnapshot.getUserProperty("com.selsario.zebi:quiesce_status");
		String quiesceDetail = zfsSnapshot.getUserProperty("com.selsario.zebi:quiesce_detail");
		String quiesceClientMachine = zfsSnapshot.getUserProperty("com.selsario.zebi:quiesce_clientmachine");
		// A blank client machine is stored as "" instead of null or whitespace.
		if(StringUtil.isWhite(quiesceClientMachine)) {
			quiesceClientMachine = "";
		}
		// VSS snapshots that carry no quiesce status property are reported as successfully
		// quiesced with an empty detail.
		if (quiesceStatus == null && snapshotName.startsWith("VSS-")) {
			quiesceStatus = QUIESCE_SUCCEED;
			quiesceDetail = "";
		}
		s.setQuiesceStatus(quiesceStatus);
		s.setQuiesceDetail(quiesceDetail);
		s.setQuiesceClientMachine(quiesceClientMachine);
		Double usedSize = parseZfsSize(zfsSnapshot.getZfsProperty(zfs_prop_t.ZFS_PROP_USED));
		Double refSize = parseZfsSize(zfsSnapshot.getZfsProperty(zfs_prop_t.ZFS_PROP_REFERENCED));

		// Referenced size excludes metadata bytes. Each descendant's referenced size is reduced
		// the same way before being summed.
		refSize -= parseZfsSize(zfsSnapshot.getZfsProperty(zfs_prop_t.ZFS_PROP_REF_META_BYTES));
		if (descendants != null) {
			for (ZFSSnapshot child : descendants) {
				usedSize += getUsedSpace(child);
				refSize += parseZfsSize(child.getZfsProperty(zfs_prop_t.ZFS_PROP_REFERENCED));
				refSize -= parseZfsSize(child.getZfsProperty(zfs_prop_t.ZFS_PROP_REF_META_BYTES));
			}
		}

		populateSizes(s, usedSize, refSize);
		String luName = zfsSnapshot.getUserProperty("com.selsario.zebi:iscsi:volume");

		s.setLuName(luName);
		populateScheduleName(s, snapshotName, schedules);
		String snapshotFlagString = zfsSnapshot.getUserProperty("com.selsario.zebi:snapshot_flags");
		int snapshotFlags = 0;
		try {
			// A missing or non-integer flags property leaves the flags at 0 and is only traced.
			snapshotFlags = Integer.parseInt(snapshotFlagString);
		} catch(Exception e) {
			logger.trace("Unable to parse snapshot flags {}", snapshotFlagString);
		}
		s.setSnapshotFlags(snapshotFlags);
		// A creation value that is missing or not numeric throws NumberFormatException out of this
		// method.
		long timeInEpoch = Long.parseLong(creationTimeInEpoch);

		String dateString = getDateTimeString(timeInEpoch, includeSeconds);

		s.setSnapshotCreationTime(dateString);
		// This must run after populateScheduleName, because the purpose is derived from the rule
		// string set there. With no rule string it is 0.
		s.setSnapshotPurpose(populateSnapshotPurpose(s, zfsSnapshot));
		return s;
	}

	public Snapshot getSnapshotWithDescendantSpace(String path, String snapshotName) {
		return getSnapshotWithDescendantSpace(path, snapshotName, false);
	}

	public Snapshot getSnapshotWithDescendantSpace(String path, String snapshotName, boolean includeSeconds) {
		ZFSObject dataset = libzfs.open(path);
		List<ZFSSnapshot> descendantSnaps = new ArrayList<ZFSSnapshot>();
		// Descendants without a snapshot of this name are skipped. Each descendant handle is
		// released as soon as it has been tried.
		for (ZFSObject descendant : dataset.filesystems(true)) {
			try {
				descendantSnaps.add((ZFSSnapshot) libzfs.open(descendant.getName() + "@" + snapshotName));
			} catch (ZFSException e) {
				// descendant has no snapshot of this name
			}
			descendant.dispose();
		}
		ZFSObject zfsObject = libzfs.open(path + "@" + snapshotName);
		Snapshot snap = constructSnapshot((ZFSSnapshot) zfsObject, null, descendantSnaps, includeSeconds);
		// Descendant handles are disposed only after constructSnapshot has read their properties.
		for (ZFSSnapshot descendantSnap : descendantSnaps) {
			descendantSnap.dispose();
		}
		dataset.dispose();
		return snap;
	}

	public ArrayList<Snapshot> getSnapshotListWithDescendantSpace(String path, List<SnapshotSchedule> schedules) {
		return getSnapshotListWithDescendantSpace(path, schedules, false);
	}

	public ArrayList<Snapshot> getSnapshotListWithDescendantSpace(String path, List<SnapshotSchedule> schedules, boolean includeSeconds) {
		ZFSObject dataset = libzfs.open(path);
		List<ZFSSnapshot> topLevelSnaps = new ArrayList<ZFSSnapshot>();
		ArrayList<Snapshot> snapshots = new ArrayList<Snapshot>();
		Map<String, List<ZFSSnapshot>> descendantMap = new HashMap<String, List<ZFSSnapshot>>();

		PoolResource poolResource = poolResourceService.getPoolResourceByDataset(path);
		List<ZFSSnapshot> allSnapshots = dataset.descendants(ZFSSnapshot.class, new PoolStoppableChecker(poolResource));
		// Snapshots on the dataset itself become list entries. Descendant snapshots are grouped by
		// snapshot name, so their space adds onto the matching top-level entry.
		for (ZFSSnapshot snapshot : allSnapshots) {
			String[] nameParts = snapshot.getName().split("@");
			if (path.equals(nameParts[0])) {
				topLevelSnaps.add(snapshot);
			} else {
				String snapName = nameParts[1];
				List<ZFSSnapshot> descendants = descendantMap.get(snapName);
				if (descendants == null) {
					descendants = new ArrayList<ZFSSnapshot>();
					descendantMap.put(snapName, descendants);
				}
				descendants.add(snapshot);
			}
		}
		// Sorted in reverse of ZFSSnapshot's natural order.
		topLevelSnaps.sort((a, b) -> b.compareTo(a));
		for (ZFSSnapshot topLevelSnap : topLevelSnaps) {
			String name = topLevelSnap.getName().split("@")[1];
			snapshots.add(constructSnapshot(topLevelSnap, schedules, descendantMap.get(name), includeSeconds));
		}
		// Every handle, top-level and descendant, is disposed only after all entries have been
		// built.
		for (ZFSSnapshot snapshot : allSnapshots) {
			snapshot.dispose();
		}
		dataset.dispose();
		return snapshots;
	}

	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
	public Snapshot getSnapshotForPath(String path, String snapshotName) {
		return getSnapshotForPath(path, snapshotName, false);
	}

	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
	public Snapshot getSnapshotForPath(String path, String snapshotName, boolean includeSeconds) {
		logger.debug("Got path {} and snapshot name {} for finding snapshot", path, snapshotName);
		// A path that splits into exactly four parts on "/" counts as a sub-project. Its snapshot
		// sizes then include same-named snapshots of all descendant datasets.
		boolean isSubProject = (path.split(BACK_SLASH).length == 4);
		try {
			if (isSubProject) {
				return getSnapshotWithDescendantSpace(path, snapshotName, includeSeconds);
			} else {
				ZFSObject zfsObject = libzfs.open(path + "@" + snapshotName);
				// The opened object may not be a snapshot; in that case null is returned after
				// logging.
				if (null != zfsObject && zfsObject instanceof ZFSSnapshot) {
					return constructSnapshot((ZFSSnapshot) zfsObject, null, null, includeSeconds);
				} else {
					logger.debug("'{}' is not a snapshot.", path + "@" + snapshotName);
				}
			}
		} catch (ZFSException e) {
			logger.debug("Unable to open '{}'.", path + "@" + snapshotName, e);
		}
		return null;
	}

	@Override
	@RemotingInclude
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
	public ArrayList<Snapshot> getSnapshotListForPath(String path) {
		return getSnapshotListForPath(path, null);
	}

	@Override
	@RemotingInclude
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
	public ArrayList<Snapshot> getSnapshotListForPath(String path, List<SnapshotSchedule> schedules) {
		return getSnapshotListForPath(path, schedules, false);
	}
	
	@Override
	@RemotingInclude
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
	public ArrayList<Snapshot> getSnapshotListForPath(String path, List<SnapshotSchedule> schedules, boolean includeSeconds) {
		logger.debug("Got this path for finding snapshots: {}", path);
		// Same sub-project rule as the single-snapshot lookup: four path parts means descendant
		// space is added in.
		boolean isSubProject = (path.split(BACK_SLASH).length == 4);
		if (isSubProject) {
			return getSnapshotListWithDescendantSpace(path, schedules, includeSeconds);
		} else {
			ZFSObject zfsObject = libzfs.open(path);
			PoolResource poolResource = poolResourceService.getPoolResourceByDataset(path);
			logger.trace("Get snapshot list for path {} starts", path);
			List<ZFSSnapshot> zs = zfsObject.snapshotList(new PoolStoppableChecker(poolResource));
			logger.trace("Get snapshot list for path {} ends", path);
			Iterator<ZFSSnapshot> iter = zs.iterator();
			ArrayList<Snapshot> list = new ArrayList<Snapshot>();
			while (iter.hasNext()) {
				ZFSSnapshot snapshot = iter.next();
				Snapshot s = constructSnapshot(snapshot, schedules, null, includeSeconds);
				// Inserting at index 0 reverses the order returned by snapshotList.
				list.add(0, s);
				snapshot.dispose();
			}
			zfsObject.dispose();
			return list;
		}
	}

	@Override
	@RemotingInclude
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
	public ArrayList<Snapshot> getSnapshotListForPathFiltered(String path, int notHiddenIncluded) {
		return getSnapshotListForPathFiltered(path, notHiddenIncluded, false);
	}

	@Override
	@RemotingInclude
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
	public ArrayList<Snapshot> getSnapshotListForPathFiltered(String path, int notHiddenIncluded, boolean includeSeconds) {
		ArrayList<Snapshot> list = getSnapshotListForPath(path, null, includeSeconds);
		ArrayList<Snapshot> snapShotList = new ArrayList<Snapshot>();

		for(Snapshot snapshot: list) {
			if(!isSnapshotHidden(snapshot, notHiddenIncluded)) {
				snapShotList.add(snapshot);
			}
		}
		return snapShotList;
	}

	@Override
	@RemotingInclude
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
	public ArrayList<Snapshot> getSnapshotListForPathWithoutReplica(String path) {
		// A mask of 0 drops every replica, NDMP, copy and migration snapshot. The replica filter
		// named here is one case of that.
		return getSnapshotListForPathFiltered(path, 0);
	}

}
