/*
 * Serves snapshot operations for ZFS-backed projects, shares and volumes. It lists snapshots as
 * Snapshot objects with sizes, schedule labels and a purpose bitmask; it creates, renames, deletes
 * and rolls back snapshots, clones them into new shares, volumes or projects, promotes clones, and
 * stores snapshot schedules in a per-pool DAO. Remote calls check replication, migration and sync
 * replication state on the caller's thread, then either act at once or hand a
 * ManualSnapshotWorker, DeleteSnapshotWorker or SnapshotActionWorker to a two-thread pool, which
 * reports progress through snapshot events under a job id. Shared state is one LibZFS handle and
 * three concurrent maps: per-dataset manual snapshot reservations, project clone status, and open
 * changed-file sessions. initDeleteWorker must run before any queued call because it creates the
 * executors and starts the session cleanup thread, and shutDownDestroyer stops both and closes
 * open session streams.
 */
package com.selsario.skywalk.service.snapshots.service;

import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.event.ServiceEventType;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.AutoForward.ForwardType;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.SizeUtil;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.common.validation.NameFormat;
import com.selsario.skywalk.extServers.vmware.dto.VMWareZebiDatastore;
import com.selsario.skywalk.extServers.windows.service.IAgentAPI_V2_0;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapShotCloneEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotReplicaTarget;
import com.selsario.skywalk.project.dto.DatasetDependencyResult;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.DatasetSnapshotCount;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.ItViewWizardData;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.UserACL;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.event.SnapshotSchedulerEvent;
import com.selsario.skywalk.project.service.InitiatorTargetViewHelper;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.PoolStoppableChecker;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.replication.service.MigrationService;
import com.selsario.skywalk.replication.service.ReplicationException;
import com.selsario.skywalk.replication.service.ReplicationService;
import com.selsario.skywalk.replication.service.ReplicationSnapshotHelper;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.security.service.UserAccountService;
import com.selsario.skywalk.service.scheduler.SchedulerUtils;
import com.selsario.skywalk.service.scheduler.SnapshotSchedulerService;
import com.selsario.skywalk.service.scheduler.dao.ScheduleProfileDao;
import com.selsario.skywalk.service.scheduler.dto.Schedule;
import com.selsario.skywalk.service.smb.service.SMBService;
import com.selsario.skywalk.service.snapshots.dao.JdbcSnapshotScheduleDao;
import com.selsario.skywalk.service.snapshots.dto.CloneOption;
import com.selsario.skywalk.service.snapshots.dto.FileChangeObject;
import com.selsario.skywalk.service.snapshots.dto.ProjectCloneStatus;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.dto.SnapshotFileChangeGUIResponse;
import com.selsario.skywalk.service.snapshots.dto.SnapshotFileChangeResponse;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.service.snapshots.dto.VolumeCloneOptions;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.share.dto.SubShare;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.service.SyncReplicationService;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import javax.annotation.PreDestroy;
import org.apache.commons.lang.StringUtils;
import org.jvnet.solaris.libzfs.ErrorCode;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSProperty;
import org.jvnet.solaris.libzfs.ZFSSend;
import org.jvnet.solaris.libzfs.ZFSSnapshot;
import org.jvnet.solaris.libzfs.ZFSType;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.jvnet.solaris.libzfs.jna.zprop_source_t;
import org.jvnet.solaris.nvlist.jna.nvlist_t;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Snapshot service: snapshot listing for projects and shares, manual snapshot
 * creation, snapshot rule overrides, snapshot schedule saving and target
 * snapshot retention handling. It also keeps schedules per dataset, creates,
 * renames and quiesces snapshots, clones replica snapshots and volume snapshots,
 * and promotes clones.
 * <p>
 * Spring service, exposed as a remoting destination. Most methods open objects
 * through the shared libzfs handle and dispose each opened object themselves.
 * Every cloning failure path sends a SNAPSHOT_CLONING_FAILED event before
 * throwing.
 */
@Service("snapshotService")
@RemotingDestination
public class SnapshotService extends BaseZFSService implements ISnapshotService {
	/**
	 * The inner worker classes write to this same logger through SnapshotService.this, so
	 * background failures land in the same log as request failures.
	 */
	@Logging
	private Logger logger;

	/**
	 * One libzfs handle per service instance, used only to open the project snapshot and list its
	 * snapshots.
	 *
	 * One LibZFS handle for this bean, used by every call.
	 *
	 * One instance is shared by the service and its worker class.
	 */
	private final LibZFS libzfs = new LibZFS();

	/**
	 * Runs the cloneDataset command of the misc.pl script. Each call is followed at once by
	 * getExitStatus, which gives the status of the command just run: 0 means done, and the clone
	 * code treats 100 as a clone still running.
	 */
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

	/**
	 * Source of the named schedule templates that getAllSnapshotProfiles expands into quiesce-off
	 * and quiesce-on schedule lists.
	 */
	@Autowired
	private ScheduleProfileDao scheduleProfileDao;

	@Autowired
	private SnapshotSchedulerService snapSchedulerService;

	@Autowired
	private AuthenticationService authService;

	@Autowired
	private PoolService poolService;

	/**
	 * Receives every snapshot event. A direct call here lets a send failure propagate, while
	 * sendSnapshotEvent wraps the call and only logs such a failure.
	 */
	@Autowired
	private EventCreatorIF eventCreatorIF;
	
	@Autowired
	private ReplicationService replicationService;
	
	@Autowired
    private MigrationService migrationService;
    
	@Autowired
	SMBService smbService;
	
	/**
	 * Used only after a clone promotion in promoteCloneFromLatestSnapshot, to rename the
	 * replication snapshots under the promoted clone.
	 */
	@Autowired
	public ReplicationSnapshotHelper snapshotHelper;
	
	/**
	 * Consulted through the project's guid: an inactive config means a standby array where
	 * snapshots and clones are refused, and an active one routes snapshot creation and deletion
	 * through this service instead of libzfs directly.
	 */
	@Autowired
	private SyncReplicationService syncRepService;
	
	@Autowired
	private UserAccountService userAccountService;
	
	/**
	 * Quiesce status values. constructSnapshot fills in QUIESCE_SUCCEED for a snapshot named
	 * "VSS-..." that carries no recorded status.
	 */
	public static final String QUIESCE_SUCCEED = "yes";
	public static final String QUIESCE_FAILED = "failed";
	public static final String QUIESCE_NONE = "no";
	public static final String QUIESCE_PARTIAL = "partial";

	/**
	 * Matches the infix that generateVssCloneSnapshotPath places between the dataset path and the
	 * shadow id.
	 */
	public static final String VSS_CLONE_KEYWORD = "-VssClone-";
	/**
	 * Path separator for splitting. A path that splits into four parts, such as
	 * "pool/Local/proj/share", is handled by the listing methods as a share or volume rather than
	 * a project.
	 */
	public static final String BACK_SLASH = "/";
	/**
	 * Prefixes of the schedule rule strings. populateSnapshotPurpose matches them with startsWith,
	 * so changing this text changes which snapshots get a purpose and therefore which are hidden.
	 */
	public static final String SNAPSCHEDULE_PREFIX_UNMANAGED = "Unmanaged Snapshot: \"";
	public static final String SNAPSCHEDULE_PREFIX_REPLICA = "Replication Snapshot";
	public static final String SNAPSCHEDULE_PREFIX_S3 = "Cloud Backup Snapshot";
	
	/**
	 * Bit flags for Snapshot.snapshotPurpose. populateSnapshotPurpose gives each snapshot at most
	 * one of them, or 0.
	 */
	public static final int SNAP_PURPOSE_REPLICA = 1;
	public static final int SNAP_PURPOSE_NDMP = 2;
	public static final int SNAP_PURPOSE_COPY = 4;
	public static final int SNAP_PURPOSE_S3 = 8;
	public static final int SNAP_PURPOSE_MIGRATION = 16;
	/**
	 * 1 | 2 | 4 | 16 = 23. S3 (8) is left out, so cloud backup snapshots are never hidden by
	 * isSnapshotHidden whatever mask the caller passes.
	 */
	public static final int SNAP_PURPOSE_HIDDEN = SNAP_PURPOSE_REPLICA | SNAP_PURPOSE_NDMP | SNAP_PURPOSE_COPY | SNAP_PURPOSE_MIGRATION;
    /**
     * Bytes per read of the changed-files stream, 16 KiB. readInputStreamAndParse makes
     * bufferSizeForChangeFiles / BUFFER_SIZE reads per page, which is 4 with the 64 KiB default.
     */
    public static final int BUFFER_SIZE = 16 * 1024;

	// Key:
	/**
	 * Keyed trackers shared across request threads, hence the concurrent maps.
	 *
	 * Holds at most one in-progress snapshot name per dataset. A later put for the same dataset
	 * replaces it. ConcurrentHashMap rejects null keys, so the lookups below throw on a null
	 * dataset name.
	 *
	 * Keyed by ZFS dataset name. Workers remove their entry from their own thread, so the map must
	 * be concurrent.
	 */
	private final ConcurrentHashMap<String, String> manualSnapWorkerProgressTracker = new ConcurrentHashMap<String, String>();
	// DatasetName(DatasetPath)
	// Value:
	// SnapshotName
	private final ConcurrentHashMap<String, ProjectCloneStatus> projectClonePrgressTracker = new ConcurrentHashMap<String, ProjectCloneStatus>();
	/**
	 * Open changed-file sessions keyed "startSnapPath_endSnapPath". Each value holds the zfs send
	 * stream, so a later call with the same pair resumes where the previous page stopped. Entries
	 * leave at end of stream, on an error, on reset, or when the cleanup worker finds them
	 * expired.
	 */
	private final ConcurrentHashMap<String, FileChangeObject> activeMap = new ConcurrentHashMap<String, FileChangeObject>();

	/**
	 * Two threads named from "SD" that run manual snapshot, delete, rollback and clone workers;
	 * further tasks wait in the pool's queue while both are busy.
	 */
	private ExecutorService snapshotHelperExecutor;
	/**
	 * Holds only the changed-file session cleanup worker, which keeps looping until shutdownNow
	 * interrupts it.
	 */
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
	
	/**
	 * Name of the user property that setSnapshotRuleOverrideOps writes and getSnapshotRuleOverride
	 * reads; those methods spell the same string out literally.
	 */
	public static final String SNAP_OVERRIDE_PROP = "com.selsario.zebi:snap_override";
	/**
	 * Same text as the collector name passed literally to each EventGeneralData built in this
	 * class for non-scheduler events.
	 */
	public static final String COLLECTOR = "snapshot-service";
	/**
	 * Same text as the result string the clone script and the property savers return on success,
	 * which the code compares literally.
	 */
	public static final String SUCCESS = "success";

	/**
	 * Runs once the bean is wired and builds both executors. Every method that calls
	 * snapshotHelperExecutor.execute depends on this, since the field is null before it runs.
	 */
	@PostInitialize
	public void initDeleteWorker() {
		snapshotHelperExecutor = Executors.newFixedThreadPool(2, new SelsarioThreadFactory("SD"));
		singleThreadExec = Executors.newSingleThreadExecutor(new SelsarioThreadFactory("fileChangeCleanupThread"));
		// The worker's field initializer captures the Authentication of the thread running this
		// method at construction, and run installs it on the cleanup thread.
		singleThreadExec.execute(new cleanUpSessionForFileChangedWorker());
	}

	@PreDestroy
	public void shutDownDestroyer() {
		// shutdownNow interrupts running helper tasks and the cleanup worker, which then exits.
		// Open file change streams are closed here.
		snapshotHelperExecutor.shutdownNow();
		// shutdownNow discards tasks that never started, so queued deletes, clones and rollbacks
		// are dropped here rather than run.
		snapshotHelperExecutor = null;
		singleThreadExec.shutdownNow();
		singleThreadExec = null;
		// Each session stream is closed on its own so one IOException is logged without stopping
		// the rest; the map is cleared afterwards.
		for (FileChangeObject ob : activeMap.values()) {
			try {
				ob.getIs().close();
			} catch (IOException e) {
				logger.error("Unable to close input stream.", e);
			}
		}
		activeMap.clear();
	}

	/**
	 * Parses a date in the "dd MMM yyyy HH:mm" listing format, the one getDateTimeString produces
	 * without seconds, and renders it with toFormat. A string that does not parse is returned
	 * unchanged.
	 */
	public String convertDate(String date, DateFormat toFormat) {
		try {
			// Parsing uses the JVM default time zone; the output uses whatever zone toFormat
			// carries.
			return toFormat.format(new SimpleDateFormat("dd MMM yyyy HH:mm").parse(date));
		} catch (ParseException e) {
			logger.error("Unable to convert date format to {}.", toFormat, e);
			return date;
		}
	}

	/**
	 * Builds the label of a Manual- snapshot from its type letter: "Manual-P-" gives Project,
	 * "Manual-V-" LUN and "Manual-S-" Share; any other letter gets no type word.
	 */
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
		// substring(9) drops the nine-character prefix such as "Manual-S-", so "Manual-S-nightly"
		// becomes Manual Share Snapshot: "nightly".
		desc += snapName.substring(9) + "\"";
		return desc;
	}

	/**
	 * Sets the rule string that the snapshot list shows and that populateSnapshotPurpose later
	 * reads. The name prefix picks the case, and only Auto- names consult the schedules;
	 * scheduleActive starts true and only a deleted matching schedule clears it.
	 */
	private void populateScheduleName(Snapshot s, String snapshotName, List<SnapshotSchedule> schedules) {
		s.setScheduleActive(true);
		if (snapshotName.startsWith("Manual-")) {
			s.setScheduleRuleString(getManualSnapshotDescription(snapshotName));
		} else if (snapshotName.startsWith("from-replica-") || snapshotName.startsWith("replica-")) {
			s.setScheduleRuleString(SNAPSCHEDULE_PREFIX_REPLICA);
		} else if (snapshotName.startsWith("s3-upload-")) {
			s.setScheduleRuleString(SNAPSCHEDULE_PREFIX_S3);
		} else if (snapshotName.startsWith("Smis-")) {
			// substring(5) drops "Smis-" and quotes the rest.
			s.setScheduleRuleString("SMI-S Snapshot: \"" + snapshotName.substring(5) + "\"");
		} else if (snapshotName.startsWith("Auto-")) {
			if (schedules != null) {
				for (SnapshotSchedule schedule : schedules) {
					// A snapshot belongs to a schedule when its name starts with "Auto-" + the
					// schedule's full suffix + "-". For suffix "hourly", "Auto-hourly-1700000000"
					// matches while "Auto-hourly2-1" does not. The first match in list order wins.
					String suffix = "Auto-" + schedule.getFullSnapshotSuffix() + "-";
					if (snapshotName.startsWith(suffix)) {
						s.setScheduleRuleString(SchedulerUtils.getRuleDisplayString(schedule));
						// A deleted schedule still names its old snapshots but marks them
						// inactive.
						if (schedule.isDeleted()) {
							s.setScheduleActive(false);
						}
						break;
					}
				}
			}
			// With no schedule list, or no matching schedule, the label is the generic Auto text
			// built from the name after "Auto-".
			if (s.getScheduleRuleString() == null) {
				s.setScheduleRuleString("Auto Snapshot: \"" + snapshotName.substring(5) + "\"");
			}
		}

		// Any name that no prefix matched, such as a snapshot taken outside this service, is
		// labelled unmanaged with its full name in quotes.
		if (s.getScheduleRuleString() == null) {
			s.setScheduleRuleString(SNAPSCHEDULE_PREFIX_UNMANAGED + snapshotName + "\"");
		}
	}

	/**
	 * Derives the purpose from the rule string set by populateScheduleName, so constructSnapshot
	 * must call this afterwards. A blank rule or name yields 0, and 0 is never hidden.
	 */
	private int populateSnapshotPurpose(Snapshot snapshot, ZFSSnapshot zfsSnapshot) {
		int purpose = 0;
		String scheduleRule = snapshot.getScheduleRuleString();
		String snapshotName = snapshot.getSnapshotName();
		if(StringUtil.isWhite(scheduleRule) || StringUtil.isWhite(snapshotName)) {
			return 0;
		}
		if(scheduleRule.startsWith(SNAPSCHEDULE_PREFIX_REPLICA)) {
			if(snapshotName.startsWith("replica-")) {
				purpose = SNAP_PURPOSE_REPLICA;
			}
		} else if(scheduleRule.startsWith(SNAPSCHEDULE_PREFIX_UNMANAGED)) {
			// NDMP is checked first, so an NDMP snapshot gets the NDMP purpose whatever its name.
			if(zfsSnapshot.isNdmpSnapshot()) {
				purpose = SNAP_PURPOSE_NDMP;
			} else if(snapshotName.startsWith("copy-temp-")) {
				purpose = SNAP_PURPOSE_COPY;
			} else if(snapshotName.startsWith("prime-snap")
					|| snapshotName.startsWith("preprime_snap")
					|| snapshotName.startsWith("syncrep-snap-")){
				// "prime-snap", "preprime_snap" and "syncrep-snap-" names all count as migration
				// snapshots, but only under the unmanaged label.
				purpose = SNAP_PURPOSE_MIGRATION;
			}
		} else if(scheduleRule.startsWith(SNAPSCHEDULE_PREFIX_S3)) {
			// Every cloud backup label maps to S3 regardless of the name after it.
			purpose = SNAP_PURPOSE_S3;
		}
		return purpose;
	}
	/**
	 * Hidden when the purpose has any hidden bit, unless callerNotHidden shares a bit with it.
	 * Purpose REPLICA (1) with mask 0 is hidden and with mask 1 is shown; purposes S3 (8) and 0
	 * are always shown.
	 */
	private boolean isSnapshotHidden(Snapshot snapshot, int callerNotHidden) {
		if((snapshot.getSnapshotPurpose() & (SNAP_PURPOSE_HIDDEN)) > 0) {
			if((snapshot.getSnapshotPurpose() & callerNotHidden ) > 0) {
				return false;
			}
			return true;
		}
		return false;
	}
	/**
	 * Shorthand that formats the creation time without seconds.
	 */
	public Snapshot constructSnapshot(ZFSSnapshot zfsSnapshot, List<SnapshotSchedule> schedules, List<ZFSSnapshot> descendants) {
		return constructSnapshot(zfsSnapshot, schedules, descendants, false);
	}

	/**
	 * Turns one libzfs snapshot into a Snapshot. When descendants are given, the used and
	 * referenced sizes add up the same-named snapshots of child datasets, so a share or project
	 * row shows their total.
	 */
	public Snapshot constructSnapshot(ZFSSnapshot zfsSnapshot, List<SnapshotSchedule> schedules, List<ZFSSnapshot> descendants, boolean includeSeconds) {
		Snapshot s = new Snapshot();

		// Names have the form dataset@snapshot: part 0 is the dataset path and part 1 the snapshot
		// name.
		String path = zfsSnapshot.getName().split("@")[0];
		s.setPath(path);
		String snapshotName = zfsSnapshot.getName().split("@")[1];
		s.setSnapshotName(snapshotName);
		// Creation time comes back as epoch seconds in text; it is parsed further down and
		// formatted in the JVM default zone.
		String creationTimeInEpoch = zfsSnapshot.getZfsProperty(zfs_prop_t.ZFS_PROP_CREATION);
		String quiesceStatus = zfsSnapshot.getUserProperty("com.selsario.zebi:quiesce_status");
		String quiesceDetail = zfsSnapshot.getUserProperty("com.selsario.zebi:quiesce_detail");
		String quiesceClientMachine = zfsSnapshot.getUserProperty("com.selsario.zebi:quiesce_clientmachine");
		// A blank client machine becomes "" so the Snapshot never carries null for it.
		if(StringUtil.isWhite(quiesceClientMachine)) {
			quiesceClientMachine = "";
		}
		// A "VSS-" snapshot with no recorded quiesce status is reported as quiesced, with an empty
		// detail.
		if (quiesceStatus == null && snapshotName.startsWith("VSS-")) {
			quiesceStatus = QUIESCE_SUCCEED;
			quiesceDetail = "";
		}
		s.setQuiesceStatus(quiesceStatus);
		s.setQuiesceDetail(quiesceDetail);
		s.setQuiesceClientMachine(quiesceClientMachine);
		Double usedSize = parseZfsSize(zfsSnapshot.getZfsProperty(zfs_prop_t.ZFS_PROP_USED));
		Double refSize = parseZfsSize(zfsSnapshot.getZfsProperty(zfs_prop_t.ZFS_PROP_REFERENCED));

		// Referenced space excludes the referenced metadata bytes: 10,485,760 referenced with
		// 1,048,576 metadata gives 9,437,184. Each child snapshot is reduced the same way in the
		// loop below.
		refSize -= parseZfsSize(zfsSnapshot.getZfsProperty(zfs_prop_t.ZFS_PROP_REF_META_BYTES));
		// Each child's used space comes from getUsedSpace, while the parent's is the raw used
		// property; a null child list adds nothing.
		if (descendants != null) {
			for (ZFSSnapshot child : descendants) {
				usedSize += getUsedSpace(child);
				refSize += parseZfsSize(child.getZfsProperty(zfs_prop_t.ZFS_PROP_REFERENCED));
				refSize -= parseZfsSize(child.getZfsProperty(zfs_prop_t.ZFS_PROP_REF_META_BYTES));
			}
		}

		// The summed doubles are formatted here, with zero or negative totals shown as "0 MiB".
		populateSizes(s, usedSize, refSize);
		String luName = zfsSnapshot.getUserProperty("com.selsario.zebi:iscsi:volume");

		s.setLuName(luName);
		populateScheduleName(s, snapshotName, schedules);
		// A missing or non-numeric flags property leaves the flags at 0 and is logged only at
		// trace level.
		String snapshotFlagString = zfsSnapshot.getUserProperty("com.selsario.zebi:snapshot_flags");
		int snapshotFlags = 0;
		try {
			snapshotFlags = Integer.parseInt(snapshotFlagString);
		} catch(Exception e) {
			logger.trace("Unable to parse snapshot flags {}", snapshotFlagString);
		}
		s.setSnapshotFlags(snapshotFlags);
		// A missing creation property makes parseLong throw, and the whole listing call fails with
		// it.
		long timeInEpoch = Long.parseLong(creationTimeInEpoch);

		String dateString = getDateTimeString(timeInEpoch, includeSeconds);

		s.setSnapshotCreationTime(dateString);
		// Must stay after populateScheduleName, which sets the rule string the purpose is derived
		// from.
		s.setSnapshotPurpose(populateSnapshotPurpose(s, zfsSnapshot));
		return s;
	}

	public Snapshot getSnapshotWithDescendantSpace(String path, String snapshotName) {
		return getSnapshotWithDescendantSpace(path, snapshotName, false);
	}

	/**
	 * Opens the dataset and, for each file system from filesystems(true), the snapshot of the same
	 * name; a child without it is skipped through the ZFSException. Every object opened here is
	 * disposed before the result is returned.
	 */
	public Snapshot getSnapshotWithDescendantSpace(String path, String snapshotName, boolean includeSeconds) {
		ZFSObject dataset = libzfs.open(path);
		List<ZFSSnapshot> descendantSnaps = new ArrayList<ZFSSnapshot>();
		for (ZFSObject descendant : dataset.filesystems(true)) {
			try {
				// libzfs.open throws ZFSException when the child has no snapshot of this name,
				// which the empty catch turns into a skip.
				descendantSnaps.add((ZFSSnapshot) libzfs.open(descendant.getName() + "@" + snapshotName));
			} catch (ZFSException e) {
				// descendant has no snapshot of this name
			}
			descendant.dispose();
		}
		// The top snapshot is built with no schedules, so an Auto- name here gets the generic Auto
		// label.
		ZFSObject zfsObject = libzfs.open(path + "@" + snapshotName);
		Snapshot snap = constructSnapshot((ZFSSnapshot) zfsObject, null, descendantSnaps, includeSeconds);
		zfsObject.dispose();
		for (ZFSSnapshot descendantSnap : descendantSnaps) {
			descendantSnap.dispose();
		}
		dataset.dispose();
		return snap;
	}

	public ArrayList<Snapshot> getSnapshotListWithDescendantSpace(String path, List<SnapshotSchedule> schedules) {
		return getSnapshotListWithDescendantSpace(path, schedules, false);
	}

	/**
	 * Fetches every snapshot under path in one descendants call, then groups them: snapshots on
	 * path itself become rows, the rest are grouped by snapshot name and summed into the row of
	 * the same name. Child snapshots whose name has no top-level match do not appear.
	 */
	public ArrayList<Snapshot> getSnapshotListWithDescendantSpace(String path, List<SnapshotSchedule> schedules, boolean includeSeconds) {
		ZFSObject dataset = libzfs.open(path);
		List<ZFSSnapshot> topLevelSnaps = new ArrayList<ZFSSnapshot>();
		ArrayList<Snapshot> snapshots = new ArrayList<Snapshot>();
		Map<String, List<ZFSSnapshot>> descendantMap = new HashMap<String, List<ZFSSnapshot>>();

		PoolResource poolResource = poolResourceService.getPoolResourceByDataset(path);
		// The PoolStoppableChecker is built from the pool resource that owns this path and handed
		// to the descendants walk.
		List<ZFSSnapshot> allSnapshots = dataset.descendants(ZFSSnapshot.class, new PoolStoppableChecker(poolResource));
		for (ZFSSnapshot snapshot : allSnapshots) {
			String[] nameParts = snapshot.getName().split("@");
			// An exact dataset match means the snapshot is on path itself, not on a child.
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
		// Rows follow the reverse of ZFSSnapshot's own compareTo order.
		topLevelSnaps.sort((a, b) -> b.compareTo(a));
		for (ZFSSnapshot topLevelSnap : topLevelSnaps) {
			String name = topLevelSnap.getName().split("@")[1];
			snapshots.add(constructSnapshot(topLevelSnap, schedules, descendantMap.get(name), includeSeconds));
		}
		// Disposal waits until every row is built, because the grouped child snapshots are read
		// inside constructSnapshot.
		for (ZFSSnapshot snapshot : allSnapshots) {
			snapshot.dispose();
		}
		dataset.dispose();
		return snapshots;
	}

	/**
	 * Shorthand that formats the creation time without seconds.
	 */
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
	public Snapshot getSnapshotForPath(String path, String snapshotName) {
		return getSnapshotForPath(path, snapshotName, false);
	}

	/**
	 * Finds one snapshot by dataset path and name, or returns null when it is missing or not a
	 * snapshot. A four-part path like "pool/Local/proj/share" goes through the descendant sum;
	 * other paths read only the single snapshot.
	 */
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
	public Snapshot getSnapshotForPath(String path, String snapshotName, boolean includeSeconds) {
		logger.debug("Got path {} and snapshot name {} for finding snapshot", path, snapshotName);
		boolean isSubProject = (path.split(BACK_SLASH).length == 4);
		try {
			if (isSubProject) {
				return getSnapshotWithDescendantSpace(path, snapshotName, includeSeconds);
			} else {
				ZFSObject zfsObject = libzfs.open(path + "@" + snapshotName);
				if (null != zfsObject && zfsObject instanceof ZFSSnapshot) {
					try {
						return constructSnapshot((ZFSSnapshot) zfsObject, null, null, includeSeconds);
					} finally {
						zfsObject.dispose();
					}
				} else {
					logger.debug("'{}' is not a snapshot.", path + "@" + snapshotName);
					if (null != zfsObject) {
						zfsObject.dispose();
					}
				}
			}
		} catch (ZFSException e) {
			// A missing snapshot ends here with null, including one missing on the descendant-sum
			// path.
			logger.debug("Unable to open '{}'.", path + "@" + snapshotName, e);
		}
		return null;
	}

	/**
	 * Listing without schedules, so Auto- names get the generic label.
	 */
	@Override
	@RemotingInclude
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
	public ArrayList<Snapshot> getSnapshotListForPath(String path) {
		return getSnapshotListForPath(path, null);
	}

	/**
	 * Listing with creation times formatted without seconds.
	 */
	@Override
	@RemotingInclude
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
	public ArrayList<Snapshot> getSnapshotListForPath(String path, List<SnapshotSchedule> schedules) {
		return getSnapshotListForPath(path, schedules, false);
	}
	
	/**
	 * Four-part share or volume paths include child dataset space; projects and other paths list
	 * only their own snapshots, matching Auto- names against the given schedules.
	 */
	@Override
	@RemotingInclude
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
	public ArrayList<Snapshot> getSnapshotListForPath(String path, List<SnapshotSchedule> schedules, boolean includeSeconds) {
		logger.debug("Got this path for finding snapshots: {}", path);
		boolean isSubProject = (path.split(BACK_SLASH).length == 4);
		if (isSubProject) {
			return getSnapshotListWithDescendantSpace(path, schedules, includeSeconds);
		} else {
			ZFSObject zfsObject = libzfs.open(path);
			PoolResource poolResource = poolResourceService.getPoolResourceByDataset(path);
			logger.trace("Get snapshot list for path {} starts", path);
			// The checker is built from the pool resource of this path and handed to the snapshot
			// walk.
			List<ZFSSnapshot> zs = zfsObject.snapshotList(new PoolStoppableChecker(poolResource));
			logger.trace("Get snapshot list for path {} ends", path);
			Iterator<ZFSSnapshot> iter = zs.iterator();
			ArrayList<Snapshot> list = new ArrayList<Snapshot>();
			while (iter.hasNext()) {
				ZFSSnapshot snapshot = iter.next();
				Snapshot s = constructSnapshot(snapshot, schedules, null, includeSeconds);
				// add(0, ...) reverses the order snapshotList returns. Each libzfs snapshot is
				// disposed as soon as it has been converted.
				list.add(0, s);
				snapshot.dispose();
			}
			zfsObject.dispose();
			return list;
		}
	}

	/**
	 * Filtered listing with creation times formatted without seconds.
	 */
	@Override
	@RemotingInclude
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
	public ArrayList<Snapshot> getSnapshotListForPathFiltered(String path, int notHiddenIncluded) {
		return getSnapshotListForPathFiltered(path, notHiddenIncluded, false);
	}

	/**
	 * The full listing with hidden-purpose snapshots removed; notHiddenIncluded is a SNAP_PURPOSE
	 * mask whose bits stay visible.
	 */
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

	/**
	 * Mask 0 hides replica, NDMP, copy and migration snapshots.
	 */
	@Override
	@RemotingInclude
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
	public ArrayList<Snapshot> getSnapshotListForPathWithoutReplica(String path) {
		return getSnapshotListForPathFiltered(path, 0);
	}
	/**
	 * The container is the second path segment: Local paths drop hidden purposes, Replica paths
	 * keep everything, and any other container gives an empty list.
	 */
	@Override
	@RemotingInclude
	@AutoForward(paramType=ForwardType.DATA_PATH,paramIndex=0)
	public ArrayList<Snapshot> getSnapshotListForPathAll(String path){
		String []paths = path.split("/");
		String containerName = paths[1];
		ArrayList<Snapshot> snapShotList = new ArrayList<Snapshot>();
		   if(containerName.equals("Local")){
			   snapShotList = getSnapshotListForPathFiltered(path, 0);
		   }
		   else if(containerName.equals("Replica")){
			   snapShotList = getSnapshotListForPath(path);
		   }   	
		 return snapShotList;
	}
	
	/**
	 * Lists the project's snapshots with its schedules so Auto- names get their rule text. A
	 * schedule lookup failure, including a missing DAO, is logged and the listing goes on with
	 * null schedules.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public ArrayList<Snapshot> getSnapshotListForProject(Project project) {
		String path = project.getZfsDataSetName();
		List<SnapshotSchedule> schedules = null;

		/*
		 * Get schedules for project and shares
		 */
		try {
			JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(project.getPoolName());
			schedules = jdbcSnapshotScheduleDao.getAllSchedulesForProject(path);
		} catch (Exception e) {
			logger.error("Error fetching snapshot schedules for project: ", e);
		}

		// A project path splits into three parts, so only the project's own snapshots are listed,
		// without child space.
		return getSnapshotListForPath(path, schedules);
		 
	}
	/**
	 * The project listing with hidden purposes removed, as mask 0 does in
	 * getSnapshotListForPathFiltered.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public ArrayList<Snapshot> getSnapshotListForProjectWithOutReplica(Project project) {
		ArrayList<Snapshot> list = getSnapshotListForProject( project);
		ArrayList<Snapshot> snapShotList = new ArrayList<Snapshot>();
		for(Snapshot snapshot : list){
			if(isSnapshotHidden(snapshot,0))
                continue;
			 snapShotList.add(snapshot);
		 }
		 return snapShotList;
	}
	/**
	 * Lists a share's snapshots and matches Auto- names against the share's schedules and its
	 * project's schedules; the project path is rebuilt as pool/container/project.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public ArrayList<Snapshot> getSnapshotListForShares(SubProject share) {
		String path = share.getZfsDataSetName();

		// The DAO is looked up outside the try, so a missing pool resource fails the call instead
		// of being logged.
		JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(share.getPoolName());
		List<SnapshotSchedule> schedules = null;

		try {
			schedules = jdbcSnapshotScheduleDao.getAllSchedulesForShare(path);
			/*
			 * Get schedules for project too
			 */
			String projectPath = share.getPoolName() + "/" + share.getContainerName() + "/" + share.getProjectName();
			// If the share lookup succeeds but the project lookup throws, the share's own
			// schedules are still used.
			schedules.addAll(jdbcSnapshotScheduleDao.getAllSchedulesForProject(projectPath));
		} catch (Exception e) {
          logger.error("Error fetching snapshot schedules for share: ",e);
		}

		return getSnapshotListForPath(path, schedules);
	}
	/**
	 * The share listing with hidden purposes removed by mask 0.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public ArrayList<Snapshot> getSnapshotListForSharesWithOutReplica(SubProject share) {
		ArrayList<Snapshot> list = getSnapshotListForShares(share);
		ArrayList<Snapshot> snapShotList = new ArrayList<Snapshot>();
		for(Snapshot snapshot : list){
			if(isSnapshotHidden(snapshot,0))
				continue;
			 snapShotList.add(snapshot);
		 }
		return snapShotList;
		
	}
	

	/**
	 * A missing property counts as 0 bytes.
	 */
	private Double parseZfsSize(String zfsSize) {
		if (zfsSize == null) {
			return 0D;
		}
		return SizeUtil.decimalIntegerToDouble(zfsSize);
	}

	/**
	 * Zero or negative sizes, as after subtracting metadata from a tiny reference, show as "0
	 * MiB"; others go through formatSize.
	 */
	private void populateSizes(Snapshot s, Double usedSize, Double refSize) {

		if (usedSize <= 0) {
			s.setUsedSpace("0 MiB");
		} else {
			s.setUsedSpace(formatSize(usedSize));
		}
		if (refSize <= 0) {
			s.setRefSpace("0 MiB");
		} else {
			s.setRefSpace(formatSize(refSize));
		}
	}

	/**
	 * Epoch seconds times 1000 gives milliseconds, formatted in the JVM default zone. A new
	 * SimpleDateFormat is made per call because that class is not thread-safe.
	 */
	private String getDateTimeString(long timeInEpoch, boolean includeSeconds) {
		Date creationDate = new Date();
		creationDate.setTime(timeInEpoch * 1000);
		return (includeSeconds ? new SimpleDateFormat("dd MMM yyyy HH:mm:ss").format(creationDate)
				: new SimpleDateFormat("dd MMM yyyy HH:mm").format(creationDate));
	}

	/**
	 * Checks migration state, names the snapshot "Manual-S-<name>" for a Share or
	 * "Manual-V-<name>" for anything else, refuses an existing name, reserves the dataset and
	 * queues the worker. Returns the snapshot path at once; the snapshot only exists after the
	 * worker has run.
	 */
	private String createManualSnapshot(SubProject subProject, boolean quiesce) {

		String zfsDatasetName = subProject.getZfsDataSetName();
		String errorMessage = "Unable to create manual snapshot";
		migrationService.checkMigrationStatusForDataset(zfsDatasetName, errorMessage, false);

		String snapshotSuffix = "Manual-";
		if (subProject instanceof Share) {
			snapshotSuffix += "S-";
		} else {
			snapshotSuffix += "V-";
		}
		snapshotSuffix += subProject.getManualSnapshotName();
		logger.debug("Got this path for finding snapshots: {}", zfsDatasetName);
		String snapshotPath = zfsDatasetName + "@" + snapshotSuffix;
		// The existence check comes before the reservation, so a name that already exists is
		// refused without touching the tracker.
		if (libzfs.exists(snapshotPath)) {
			throw new ZebiException(snapshotSuffix + " already exists.", ZebiErrorCode.EZEBI_RESOURCE_EXIST);
		}

		// Check if any snapshot is already in progress, otherwise track this one for the dataset.
		if (manualSnapWorkerProgressTracker.putIfAbsent(zfsDatasetName, snapshotSuffix) != null) {
			// putIfAbsent checks and reserves in one step, so only one of two racing requests for
			// the same dataset gets past. The worker frees the entry in its finally block.
			throw new com.selsario.skywalk.common.exception.ZebiException("An earlier snapshot for "+ subProject.getName()+" is already in progress. Please try again later.", //$NON-NLS-1$ //$NON-NLS-2$
					ZebiErrorCode.EZEBI_REQUEST_EXIST);
		}

		snapshotHelperExecutor.execute(new ManualSnapshotWorker(zfsDatasetName, snapshotSuffix, false, quiesce));

		return snapshotPath;
	}

	/**
	 * Refuses creation when the project has a sync replication config that is not active. The
	 * option must be exactly "On" to quiesce; any other value, null included, takes a plain
	 * snapshot.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#create")
	public String createManualSnapshot(SubProject subProject, String quiesceOption) {
		DatasetPath datasetPath = new DatasetPath(subProject.getZfsDataSetName());
		Project proj=projectService.getProject(datasetPath.getProjectPath());
		SyncReplicationConfig config = syncRepService.loadSyncReplicationConfigByGuid(datasetPath.getPoolName(), proj.getGuid());
		if (config != null && !config.isActive()) {
			throw new ZebiException("Snapshot creation is not allowed on standby array.");
		}
		String snapshotPath = "";
		if ("On".equals(quiesceOption)) {
			snapshotPath = createManualSnapshot(subProject, true);
		} else {
			snapshotPath = createManualSnapshot(subProject, false);
		}
		return snapshotPath;
	}

	/**
	 * Project variant: names the snapshot "Manual-P-<name>", reserves the project dataset the same
	 * way and queues the worker; nothing is returned, so callers follow progress through events.
	 */
	private void createManualSnapshotForProject(Project project, boolean quiesce) {

		String zfsDatasetName = project.getZfsDataSetName();
		String snapshotSuffix = "Manual-P-" + project.getManualSnapshotName();

		logger.debug("Trying to obtain snapshot for this project: {} ", zfsDatasetName);
		String snapshotPath = zfsDatasetName + "@" + snapshotSuffix;
		if (libzfs.exists(snapshotPath)) {
			throw new ZebiException(snapshotSuffix + " already exists", ZebiErrorCode.EZEBI_RESOURCE_EXIST);
		}

		// Check if any snapshot is already in progress, otherwise track this one for the dataset.
		if (manualSnapWorkerProgressTracker.putIfAbsent(zfsDatasetName, snapshotSuffix) != null) {
			throw new ZebiException("An earlier snapshot for "+ project.getProjectName()+" is already in progress. Please try again later.", //$NON-NLS-1$ //$NON-NLS-2$
					ZebiErrorCode.EZEBI_REQUEST_EXIST);
		}
		snapshotHelperExecutor.execute(new ManualSnapshotWorker(zfsDatasetName, snapshotSuffix, true, quiesce));
	}

	/**
	 * Same standby check as the share and volume variant, using the project's own guid.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#create")
	public void createManualSnapshotForProject(Project project, String quiesceOption) {

		DatasetPath datasetPath = new DatasetPath(project.getZfsDataSetName());
		
		SyncReplicationConfig config = syncRepService.loadSyncReplicationConfigByGuid(datasetPath.getPoolName(), project.getGuid());
		if (config != null && !config.isActive()) {
			throw new ZebiException("Snapshot creation is not allowed on standby array");
		}

		if ("On".equals(quiesceOption)) {
			createManualSnapshotForProject(project, true);
		} else {
			createManualSnapshotForProject(project, false);
		}
	}

	/**
	 * Stores "true" or "false" in the snap_override user property. Turning it off also deletes
	 * every schedule row stored for this dataset path. The dataset is disposed even when a step
	 * throws.
	 */
	public void setSnapshotRuleOverrideOps(SubProject subProject, boolean override) {

		String zfsDatasetName = subProject.getZfsDataSetName();
		ZFSObject zfsObject = null;

		try {
			zfsObject = libzfs.open(zfsDatasetName);
			zfsObject.setProperty("com.selsario.zebi:snap_override", "" + override);
			// When the override is turned off, remove the schedules
			// stored for this dataset.
			if (!override) {
				JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(subProject.getPoolName());
				jdbcSnapshotScheduleDao.deleteByPath(subProject.getZfsDataSetName());
			}
		} finally {
			if (zfsObject != null) {
				zfsObject.dispose();
			}
		}
	}
	/**
	 * The user check runs before the property is written.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#create")
	public void setSnapshotRuleOverride(SubProject subProject, boolean override) {
		String username = authService.getLoggedInUserName();
		userAccountService.isUserWithoutRootPrivilege(username);

		setSnapshotRuleOverrideOps(subProject, override);
	}

	/**
	 * Adds a two-factor code check, validated before any change.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#create")
	public void setSnapshotRuleOverride(SubProject subProject, boolean override, String verificationCode) {
		String username = authService.getLoggedInUserName();
		userAccountService.isUserWithoutRootPrivilege(username);
		authService.validate2FAVerificationCode(username, verificationCode, false);

		setSnapshotRuleOverrideOps(subProject, override);
	}
	/**
	 * Only the exact text "true" counts; a missing or other value reads as false.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public boolean getSnapshotRuleOverride(SubProject subProject) {

		String zfsDatasetName = subProject.getZfsDataSetName();
		ZFSObject zfsObject = null;
		boolean override = false;
		try {
			zfsObject = libzfs.open(zfsDatasetName);
			String snapOverride = zfsObject.getUserProperty("com.selsario.zebi:snap_override");
			if (snapOverride != null && "true".equals(snapOverride)) {
				override = true;
			}
		} finally {
			if (zfsObject != null) {
				zfsObject.dispose();
			}
		}
		return override;
	}


	/*****************************************
	 * Snapshot scheduling starts
	 *****************************************/
	@Override
	@AutoForward(paramType = ForwardType.DATA_PATH, paramIndex = 1)
	public boolean doesSnapshotSuffixExist(String snapshotSuffix, String path) {
		// Checks that the dataset exists first, so an unknown path gives a not-found error rather
		// than false.
		DatasetPath dataset = new DatasetPath(path);
		if (!projectService.checkIfDatasetExists(dataset.getDatasetPath())) {
			throw new ZebiException("Dataset does not exist.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
		}
		JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(dataset.getPoolName());
		return jdbcSnapshotScheduleDao.doesSnapshotSuffixExist(snapshotSuffix, path);

	}
	/**
	 * For a non-local dataset only retention is written: every schedule is flagged local retention
	 * and saved through updateRetention, and no event fires. Local datasets go through the full
	 * save followed by a CHANGED event.
	 */
	public void saveSnapshotSchedulesOfSubProjectOps(SnapshotSchedule[] schedules, SubProject subProject) {
		String datasetName = subProject.getZfsDataSetName();
		String poolName = subProject.getPoolName();
		if (!subProject.isLocalDataset()) {
			JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(poolName);

			for (SnapshotSchedule schedule : schedules) {
				schedule.setLocalRetention(true);
				jdbcSnapshotScheduleDao.updateRetention(schedule);
			}
		}else {
			saveSnapshotSchedulesCommon(schedules, subProject.getPoolName(), datasetName);
			fireEvent(new SnapshotSchedulerEvent(subProject, ServiceEventType.CHANGED));
		}
	}
	@Override
	@RemotingInclude
	@AutoForward(paramIndex = 1)
	@Secured("object#data#create")
	public void saveSnapshotSchedulesOfSubProject(SnapshotSchedule[] schedules, SubProject subProject) {
		String username = authService.getLoggedInUserName();
		userAccountService.isUserWithoutRootPrivilege(username);

		saveSnapshotSchedulesOfSubProjectOps(schedules, subProject);
	}

	@Override
	@RemotingInclude
	@AutoForward(paramIndex = 1)
	@Secured("object#data#create")
	public void saveSnapshotSchedulesOfSubProject(SnapshotSchedule[] schedules, SubProject subProject, String verificationCode) {
		String username = authService.getLoggedInUserName();
		userAccountService.isUserWithoutRootPrivilege(username);
		authService.validate2FAVerificationCode(username, verificationCode, false);

		saveSnapshotSchedulesOfSubProjectOps(schedules, subProject);
	}
	/**
	 * Marks every schedule as a project schedule before branching, so both the retention-only and
	 * the full save carry the flag.
	 */
	public void saveSnapshotSchedulesOfProjectOps(SnapshotSchedule[] schedules, Project project) {

		for (SnapshotSchedule schedule : schedules) {
			schedule.setProjectSnapshot(true);
		}
		String datasetName = project.getZfsDataSetName();
		String poolName = project.getPoolName();

		if (!project.isLocalDataset()) {
			JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(poolName);

			for(SnapshotSchedule schedule:schedules) {
				schedule.setLocalRetention(true);
				jdbcSnapshotScheduleDao.updateRetention(schedule);
			}
		} else {
			saveSnapshotSchedulesCommon(schedules, poolName, datasetName);
			fireEvent(new SnapshotSchedulerEvent(project, ServiceEventType.CHANGED));
		}
	}
	@Override
	@RemotingInclude
	@AutoForward(paramIndex = 1)
	@Secured("object#data#create")
	public void saveSnapshotSchedulesOfProject(SnapshotSchedule[] schedules, Project project) {
		String username = authService.getLoggedInUserName();
		userAccountService.isUserWithoutRootPrivilege(username);

		saveSnapshotSchedulesOfProjectOps(schedules, project);
	}

	@Override
	@RemotingInclude
	@AutoForward(paramIndex = 1)
	@Secured("object#data#create")
	public void saveSnapshotSchedulesOfProject(SnapshotSchedule[] schedules, Project project, String verificationCode) {
		String username = authService.getLoggedInUserName();
		userAccountService.isUserWithoutRootPrivilege(username);
		authService.validate2FAVerificationCode(username, verificationCode, false);
		saveSnapshotSchedulesOfProjectOps(schedules, project);
	}


	/**
	 * Only the first schedule's flag is read; the save paths give all schedules of a path the same
	 * flag. A null or empty list means not overridden.
	 */
	public boolean isTargetSnapshotRetentionOverridden(List<SnapshotSchedule> snapSchedules) {
		boolean override = false;
		if (null != snapSchedules && snapSchedules.size() > 0) {
			if (snapSchedules.get(0).isLocalRetention()) {
				override = true;
			}
		}

		return override;
	}

	/**
	 * Reads the schedules of the path from its pool's DAO and applies the first-schedule rule of
	 * isTargetSnapshotRetentionOverridden.
	 */
	@Override
	@RemotingInclude
	@AutoForward(paramType = ForwardType.DATA_PATH)
	@Secured("auth#")
	public boolean isTargetSnapshotRetentionOverriddenOnProject(String datasetName) {
		// If no retention rule exists for the project, it will return false.
		DatasetPath path = new DatasetPath(datasetName);
		JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(path.getPoolName());
		List<SnapshotSchedule> existingSchedules = jdbcSnapshotScheduleDao.getSchedulesForPath(datasetName);
		return isTargetSnapshotRetentionOverridden(existingSchedules);
	}

	/**
	 * Same first-schedule rule as the project variant, written out inline.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("method#replication#operate")
	public boolean isTargetSnapshotRetentionOverriddenOnSubproject(SubProject subproj) {
		boolean override = false;

		// If no retention rule exists for the subproject, it will return false.
		JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(subproj.getPoolName());

		List<SnapshotSchedule> existingSchedules = jdbcSnapshotScheduleDao.getSchedulesForPath(subproj.getZfsDataSetName());
		if (existingSchedules.size() > 0) {
			boolean localRetention = existingSchedules.get(0).isLocalRetention();
			if (localRetention) {
				override = true;
			}
		}

		return override;
	}

	/**
	 * Switches the dataset's stored schedules between local retention (overrideRetention) and
	 * inherited retention (inheritRetention).
	 */
	private void overrideTargetSnapshotRetentionOps(String datasetName, boolean override) {
		DatasetPath path = new DatasetPath(datasetName);
		JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(path.getPoolName());

		if (override) {
			jdbcSnapshotScheduleDao.overrideRetention(datasetName);
		} else {
			jdbcSnapshotScheduleDao.inheritRetention(datasetName);
		}
	}

	@Override
	@RemotingInclude
	@AutoForward(paramType = ForwardType.DATA_PATH)
	@Secured("auth#")
	public void overrideTargetSnapshotRetention(String datasetName, boolean override) {

		String username = authService.getLoggedInUserName();
		userAccountService.isUserWithoutRootPrivilege(username);
		
		overrideTargetSnapshotRetentionOps(datasetName, override);
	}

	@Override
	@RemotingInclude
	@AutoForward(paramType = ForwardType.DATA_PATH)
	@Secured("auth#")
	public void overrideTargetSnapshotRetention(String datasetName, boolean override, String verificationCode) {
		String username = authService.getLoggedInUserName();
		userAccountService.isUserWithoutRootPrivilege(username);
		authService.validate2FAVerificationCode(username, verificationCode, false);
		overrideTargetSnapshotRetentionOps(datasetName, override);
	}

    /**
     * Actions SnapshotActionWorker can run; CLONE is only acted on for projects.
     */
    enum SnapshotActionType {
        CLONE,
        ROLLBACK
    }

    /**
     * Replaces the stored schedules of path with the given array: new ones (no id or id 0) are
     * inserted, known ids are updated in full or retention only, and stored schedules whose id is
     * missing from the array are deleted.
     */
    private void saveSnapshotSchedulesCommon(SnapshotSchedule[] schedules, String poolName, String path) {
        JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(poolName);
        List<Long> updatedIds = new ArrayList<>();
        Calendar today = Calendar.getInstance();
        // Local midnight today, compared with each converted start date below.
        today = SchedulerUtils.getStartOfDay(today);
        List<SnapshotSchedule> existingSchedules = jdbcSnapshotScheduleDao.getSchedulesForPath(path);
        boolean isLocalRetention = false;
        // Every insert and update takes the path's current local retention flag, read from the
        // first stored schedule.
        if(existingSchedules.size() > 0 && existingSchedules.get(0).isLocalRetention())
            isLocalRetention = true;

        for(SnapshotSchedule schedule: schedules) {
            schedule.setDatasetPath(path);
            // The snapshot suffix is derived before saving, so stored schedules always carry the
            // suffix that Auto- snapshot names are matched against.
            SchedulerUtils.populateSnapshotSuffix(schedule);
            // Ids are collected before the start date check, so a schedule without a start date is
            // kept by the delete pass even though it is not written.
            if(schedule.getId() != null && schedule.getId() != 0) {
                updatedIds.add(schedule.getId());
            }
            // Days of week only apply to weekly schedules and are blanked for every other interval
            // type.
            if(!"Week".equals(schedule.getIntervalType())) {
                schedule.setDaysOfWeek("");
            }

            //convert start date time to LocalTimeZone Calendar Instance Object
            if (schedule.getStartDate() != null) {
                // The start date arrives in UTC; it is cut to the start of that UTC day and
                // converted to a local calendar, the form stored and compared here.
                Calendar startDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                startDate.setTime(schedule.getStartDate());
                startDate = SchedulerUtils.getStartOfDay(startDate);
                Calendar localStartDate = SchedulerUtils.convertUTCtoLocalCalendar(startDate);
                schedule.setStartDate(new Timestamp(localStartDate.getTimeInMillis()));
                if (schedule.getId() != null && schedule.getId() != 0) {
                    // The labelled break ends the search once the matching stored schedule is
                    // handled; an id with no stored match writes nothing.
                    existing : for (SnapshotSchedule existing: existingSchedules) {
                        if (schedule.getId().equals(existing.getId())) {
                            // Unchanged timing fields mean at most retention changed, so only
                            // retention is written, and only when it differs.
                            if (isUpdateExistingSch(schedule, existing)) {
                                logger.info("Update existing schedule of \"{}\" to retention= {} if existing retention={} differs. Local retention={}", schedule.getDatasetPath(), schedule.getRetentionPeriod(), existing.getRetentionPeriod(), isLocalRetention);
                                updateIfRetentionDiffers(jdbcSnapshotScheduleDao, isLocalRetention, schedule, existing);
                            } else {
                                // A changed schedule is written only when its start date is today
                                // or later; one starting in the past leaves the stored row as it
                                // was, and the row is not deleted either.
                                if (!localStartDate.before(today)) {
                                    schedule.setLocalRetention(isLocalRetention);
                                    jdbcSnapshotScheduleDao.update(schedule);
                                }
                            }
                            break existing;
                        }
                    }
                } else {
                    // New schedules are inserted only when they have a start date.
                    schedule.setLocalRetention(isLocalRetention);
                    jdbcSnapshotScheduleDao.insert(schedule);
                }
            }
        }

        //check if schedule is deleted
        for(SnapshotSchedule existing : existingSchedules) {
            // Deletion compares ids with List.contains, which uses equals on the boxed Long
            // values.
            if(!updatedIds.contains(existing.getId())) {
                jdbcSnapshotScheduleDao.delete(existing.getId());
            }
        }
    }

    /**
     * Writes only the retention of schedule, with the path's local retention flag, when its period
     * differs from the stored one.
     */
    private void updateIfRetentionDiffers(JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao, boolean isLocalRetention, SnapshotSchedule schedule, SnapshotSchedule existing) {
        if (schedule.getRetentionPeriod() != existing.getRetentionPeriod()) {
            schedule.setLocalRetention(isLocalRetention);
            jdbcSnapshotScheduleDao.updateRetention(schedule);
        }
    }

    /**
     * True when every timing field matches the stored schedule, i.e. the edit touched at most
     * retention. Interval type, quiesce and start date must be non-null on schedule.
     */
    private boolean isUpdateExistingSch(SnapshotSchedule schedule, SnapshotSchedule existing) {
        return Objects.equals(schedule.getDay(), existing.getDay()) && schedule.getDayOfMonth() == existing.getDayOfMonth()
                && Objects.equals(schedule.getDaysOfWeek(), existing.getDaysOfWeek()) && schedule.getEndTime() == existing.getEndTime()
                && schedule.getHh() == existing.getHh() && schedule.getMm() == existing.getMm()
                && schedule.getMinutes() == existing.getMinutes() &&  schedule.getOffsetMinutes() == existing.getOffsetMinutes()
                && schedule.getIntervalType().equals(existing.getIntervalType()) && schedule.getRepeatInterval() == existing.getRepeatInterval()
                && schedule.getQuiesce().equals(existing.getQuiesce()) && schedule.getStartDate().equals(existing.getStartDate());
    }

    /**
     * Inserts one schedule for a share or volume with the path's current local retention flag,
     * fires ADDED and returns the id the insert assigned. The start date is stored as given, with
     * no time zone conversion.
     */
    @Override
    @RemotingInclude
    @AutoForward(paramIndex=1)
    @Secured("object#data#create")
    public long saveSnapshotScheduleOfSubProject(SnapshotSchedule sch, SubProject subProject) {
        if(!"Week".equals(sch.getIntervalType())) {
            sch.setDaysOfWeek("");
        }

        JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(subProject.getPoolName());
        String path = "";
        if(subProject != null) {
            path = subProject.getZfsDataSetName();
            sch.setDatasetPath(path);
            List<SnapshotSchedule> existingSchedules = jdbcSnapshotScheduleDao.getSchedulesForPath(path);
            boolean isLocalRetention = false;
            if(existingSchedules.size() > 0 && existingSchedules.get(0).isLocalRetention())
                isLocalRetention = true;
            sch.setLocalRetention(isLocalRetention);
        }
        // insert returns the stored schedule, and the returned id comes from it.
        sch = jdbcSnapshotScheduleDao.insert(sch);
        logger.debug("Inserted snapshot schedule and got this id {}",sch.getId());
        fireEvent(new SnapshotSchedulerEvent(subProject, ServiceEventType.ADDED));
        return sch.getId();
    }

    /**
     * Project variant of the single insert; the schedule is also flagged as a project schedule.
     */
    @Override
    @RemotingInclude
    @AutoForward(paramIndex=1)
    @Secured("object#data#create")
    public long saveSnapshotScheduleOfProject(SnapshotSchedule sch, Project project) {
        if (!"Week".equals(sch.getIntervalType())) {
            sch.setDaysOfWeek("");
        }

        JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(project.getPoolName());
        sch.setProjectSnapshot(true);
        if (project != null) {
            String path = project.getZfsDataSetName();
            sch.setDatasetPath(path);
            List<SnapshotSchedule> existingSchedules = jdbcSnapshotScheduleDao.getSchedulesForPath(path);
            boolean isLocalRetention = false;
            if (existingSchedules.size() > 0 && existingSchedules.get(0).isLocalRetention()) {
                isLocalRetention = true;
            }
            sch.setLocalRetention(isLocalRetention);
        }

        sch = jdbcSnapshotScheduleDao.insert(sch);
        logger.debug("Inserted snapshot schedule and got this id {}",sch.getId());
        fireEvent(new SnapshotSchedulerEvent(project, ServiceEventType.ADDED));
        return sch.getId();
    }

    /**
     * Each pool keeps its own schedule store, reached through its PoolResource.
     */
    private JdbcSnapshotScheduleDao getJdbcSnapshotScheduleDaoInstance(
            String poolName) {
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        return poolResource.getDao(JdbcSnapshotScheduleDao.class);
    }

    /**
     * Refuses while sync replication is configured or replication is running, then queues the
     * rollback. The job id is "<dataset>_snapshot_rollback", so every rollback of the same project
     * reports under the same id.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured("object#data#create")
    public String rollbackToProjectSnapshot(Project project, String snapshotName) {    	
    	if(syncRepService.isSyncReplicationConfigured(project.getZfsDataSetName())) {
    		throw new ZebiException("Rollback can not be done for project: " + project.getProjectName() + ", snapshot: " + snapshotName + ". Reason: Sync Replication is currently running on this dataset. Please delete the sync replication to perform rollback.");
    	}

        if (replicationService.checkIfReplicationIsActiveOnDataset(project.getZfsDataSetName())) {
            throw new ZebiException("Rollback can not be done for project: " + project.getProjectName() + ", snapshot: " + snapshotName + ". Reason: Replication is currently running on this dataset. Please abort the replication or wait until it finishes and then try again.");
        }

        String jobID = project.getZfsDataSetName() + "_snapshot_rollback";
        snapshotHelperExecutor.execute(new SnapshotActionWorker(project, snapshotName, SnapshotActionType.ROLLBACK, jobID));
        return jobID;
    }

    /**
     * Same checks, but the worker's rollback runs on the caller's thread, without grantSystemRole;
     * ZFS rollback errors are caught inside it and reported as a failed event.
     */
    @Override
    @AutoForward
    @Secured("object#data#create")
    public void synchronousRollbackToProjectSnapshot(Project project, String snapshotName) {
        if(syncRepService.isSyncReplicationConfigured(project.getZfsDataSetName())) {
            throw new ZebiException("Rollback can not be done for project: " + project.getProjectName() + ", snapshot: " + snapshotName + ". Reason: Sync Replication is currently running on this dataset. Please delete the sync replication to perform rollback.");
        }
        if (replicationService.checkIfReplicationIsActiveOnDataset(project.getZfsDataSetName())) {
            throw new ZebiException("Rollback can not be done for project: " + project.getProjectName() + ", snapshot: " + snapshotName + ". Reason: Replication is currently running on this dataset. Please abort the replication or wait until it finishes and then try again.");
        }
        String jobID = project.getZfsDataSetName() + "_snapshot_rollback";
        new SnapshotActionWorker(project, snapshotName, SnapshotActionType.ROLLBACK, jobID).rollbackToProjectSnapshot(project, snapshotName);
    }

    /**
     * Uses the share's manual snapshot name as the target and returns "success" because the
     * rollback itself is only queued.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured("object#data#create")
    public String rollbackToShareSnapshot(SubProject share) {
        rollbackToSubProjectSnapshot(share, share.getManualSnapshotName());
        return "success";
    }

    /**
     * Asynchronous share or volume rollback; it also refuses while migration is active on the
     * dataset or its dependants for this snapshot.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured("object#data#create")
    public String rollbackToSubProjectSnapshot(SubProject subProject, String snapshotName) {  
    	if(syncRepService.isSyncReplicationConfigured(subProject.getZfsDataSetName())) {
    		throw new ZebiException("Rollback can not be done for " + ProjectServiceHelper.getObjectType(subProject.getZfsDataSetName()) + ": " + subProject.getName() + ", snapshot: " + snapshotName + ". Reason: Sync Replication is currently running on this dataset. Please delete the sync replication to perform rollback.");
    	}
        if (replicationService.checkIfReplicationIsActiveOnDataset(subProject.getZfsDataSetName())) {
            throw new ZebiException("Rollback can not be done for " + ProjectServiceHelper.getObjectType(subProject.getZfsDataSetName()) + ": "
                    + subProject.getName() + ", snapshot: " + snapshotName + ". Reason: Replication is currently "
                    + "running on this dataset. Please abort the replication or wait until it finishes and then try again.");
        }
        migrationService.checkIfMigrationIsActiveOnDatasetAndDependants(subProject.getZfsDataSetName(), snapshotName,
            true);

        String jobID = subProject.getZfsDataSetName() + "_snapshot_rollback";
        snapshotHelperExecutor.execute(new SnapshotActionWorker(subProject, snapshotName, SnapshotActionType.ROLLBACK, jobID));
        return jobID;
    }

    /**
     * Synchronous variant; besides the replication and migration checks it refuses a snapshot
     * flagged with an internal VSS clone.
     */
    @Override
    @AutoForward
    @Secured("object#data#create")
    public void synchronousRollbackToSubProjectSnapshot(SubProject subProject, String snapshotName) {
        if (syncRepService.isSyncReplicationConfigured(subProject.getZfsDataSetName())) {
            throw new ZebiException("Rollback can not be done for " + ProjectServiceHelper.getObjectType(subProject.getZfsDataSetName()) + ": " + subProject.getName() + ", snapshot: " + snapshotName + ". Reason: Sync Replication is currently running on this dataset. Please delete the sync replication to perform rollback.");
        }
        if (replicationService.checkIfReplicationIsActiveOnDataset(subProject.getZfsDataSetName())) {
            throw new ZebiException("Rollback can not be done for " + ProjectServiceHelper.getObjectType(subProject.getZfsDataSetName()) + ": " + subProject.getName() + ", snapshot: " + snapshotName + ". Reason: Replication is currently running on this dataset. Please abort the replication or wait until it finishes and then try again.");
        }
        migrationService.checkIfMigrationIsActiveOnDatasetAndDependants(subProject.getZfsDataSetName(), snapshotName,
            true);

        checkForVssDependentClone(subProject.getZfsDataSetName(), snapshotName, "rollback");

        String jobID = subProject.getZfsDataSetName() + "_snapshot_rollback";
        new SnapshotActionWorker(subProject, snapshotName, SnapshotActionType.ROLLBACK, jobID).rollbackToSubProjectSnapshot(subProject, snapshotName);
    }

    /**
     * Rolls a datastore's dataset back to its manual snapshot on the caller's thread, sending
     * started, in-progress, then completed or failed events that share one random event id.
     */
    @RemotingInclude
    public void rollbackToDatastoreSnapshot(VMWareZebiDatastore vz) {
        String uuid = UUID.randomUUID().toString();
        String manualSnapshotName = vz.getManualSnapshotName();
        String zfsDatasetPath = vz.getZfsDatasetPath();
        String path = zfsDatasetPath + "@" + manualSnapshotName;
        String snapshotTitle = manualSnapshotName + " {" + zfsDatasetPath + "}";
        // The snapshot is opened before any event, so a missing snapshot throws without a started
        // event.
        ZFSObject zfsObj = libzfs.open(path);
        DatasetPath datasetPath = new DatasetPath(path);
        String poolName = datasetPath.getPoolName();
        String containerName = datasetPath.getContainerName();
        String projectName = datasetPath.getProjectName();
        String datasetName = datasetPath.getDatasetName();
        String type = vz.getType();
        Map<String, String> eventDescriptionParameters = new HashMap<>();
        eventDescriptionParameters.put("<data_type>", type);
        eventDescriptionParameters.put("<snapshot_name>", snapshotTitle);
        eventDescriptionParameters.put("<datastore>", vz.getName());

        SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_ROLLBACK_STARTED;
        EventGeneralData eventGeneralData = new EventGeneralData(uuid, zfsDatasetPath, "snapshot-service",
                eventDescriptionParameters);
        SnapshotEventData snapshotEventData = new SnapshotEventData(poolName,
                containerName, projectName, type, datasetName, manualSnapshotName, null, null);
        eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,
                snapshotEventData);

        snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_ROLLBACK_IN_PROGRESS;
        eventGeneralData = new EventGeneralData(uuid, zfsDatasetPath, "snapshot-service",
                eventDescriptionParameters);
        eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,
                snapshotEventData);
        try {
            zfsObj.rollback(true);
        } catch (Exception e) {
            logger.error("Error while rollback " + path + ". Reason: " + e.getMessage(), e);
            snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_ROLLBACK_FAILED;
            eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,
                    snapshotEventData);
            // The failed event goes out before the throw; the finally block disposes the snapshot
            // on both paths.
            throw new ZebiException("Error while rollback " + path + ". Reason: " + e.getMessage(), e);
        } finally {
            zfsObj.dispose();
        }

        snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_ROLLBACK_COMPLETED;
        eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,
                snapshotEventData);
    }

    /**
     * Clones through the misc.pl script. Exit 0 with "success" is done; exit 100 or no output is
     * logged as a slow clone and returns normally; anything else throws with the script's message.
     */
    private void cloneDataset(String snapshotPath, String cloneName, boolean readonly) {
        String resultMessage = commandExecutor.executeCBCommandString("cloneDataset " + snapshotPath + " " +
                cloneName + " " + readonly, "misc.pl");
        int returnCode = commandExecutor.getExitStatus();
        if (returnCode != 0 || !"success".equals(resultMessage)) {
            if (returnCode == 100 || resultMessage == null) {
                logger.warn("Cloning {} to {} is taking longer than expected.", snapshotPath, cloneName);
            } else {
                logger.error("Fail to clone {} to {}. Result:{}", new Object[]{snapshotPath, cloneName, resultMessage});
                throw new ZebiException("Failed to clone from " + snapshotPath + " to " + cloneName + ". Result message: " + resultMessage);
            }
        }
    }

    /**
     * "success" and any message starting "Clone is in progress" are non-errors; anything else,
     * such as script error text, is an error.
     */
    private boolean isMessageError(String message) {
        return !("success".equals(message) || message.startsWith("Clone is in progress"));
    }

    /**
     * Turns the replica project object into the new local project: renames it, sets mountpoint and
     * readonly "on" or "off", drops reservation and sync, and clears the guid unless keepGuid.
     * General properties must save with a non-error message before CIFS and NFS properties are
     * written.
     */
    private void applyProjectPropertiesToClone(Project replicaProject, String targetProjectName, String targetProjectMountPoint,
                                               boolean readonly, boolean keepGuid) {
        replicaProject.setEdit(true);
        replicaProject.setLocalDataset(true);
        replicaProject.setProjectName(targetProjectName);
        replicaProject.setReadonly(readonly ? "on" : "off");
        replicaProject.setMountPoint(targetProjectMountPoint);
        if(!keepGuid) {
            replicaProject.setGuid(null);
        }
        
        replicaProject.setReservationEnabled(false);
        replicaProject.setSync(null);
        
        String message = projectService.saveGeneralPropertiesOfProject(replicaProject, false);
        if (isMessageError(message)) {
            throw new ZebiException(message);
        }

        projectService.saveCIFSPropertiesOfProject(replicaProject);
        projectService.saveNFSPropertiesOfProject(replicaProject);

        //Migrate the project checksum to "fletcher4" if checksum is "fletcher2"
        migrateFletcher2ToFletcher4(replicaProject.getZfsDataSetName(), true);
    }

    /**
     * Switches the checksum from fletcher2 to fletcher4. A project is switched whenever its value
     * is fletcher2; a share or volume only when the value is set on itself, since an inherited
     * value follows its parent.
     */
    private void migrateFletcher2ToFletcher4(final String zfsDataSetName, final boolean project) {
        ZFSObject zfsObject = libzfs.open(zfsDataSetName);
        ZFSProperty checksum = zfsObject.getZfsPropertyObj(zfs_prop_t.ZFS_PROP_CHECKSUM);
        if(!project && checksum.getSource() != zprop_source_t.ZPROP_SRC_INHERITED &&
                "fletcher2".equals(checksum.getValue())) {
            zfsObject.setProperty("checksum", "fletcher4");
        }
        if(project && "fletcher2".equals(checksum.getValue())) {
            zfsObject.setProperty("checksum", "fletcher4");
        }
        zfsObject.dispose();
    }

  /**
   * Clones every share and volume of a replica project at one snapshot into pool/Local/<target>
   * and applies local settings to each. A failure once cloning has started destroys what was
   * cloned and sends a failed event before throwing.
   */
  @RemotingInclude
  @AutoForward
  @Secured("object#data#create")
  @Override
  public void cloneReplicaProjectSnapshot(Project replicaProject, CloneOption option) {
    // With keep-LU-guid, no LU name in the replica project may already be used by a volume in a
    // local project on any pool.
    if (option.isKeepLuGuid()) {
      validateExistingGuids(replicaProject);
    }

    String targetProjectName = option.getTargetProjectName();
    String targetProjectMountPoint = option.getTargetProjectMountPoint();
    String snapshotPath = replicaProject.getZfsDataSetName() + "@" + option.getSnapshotName();
    String snapshotTitle = option.getSnapshotName() + " {" + replicaProject.getZfsDataSetName() + "}";
    // The clone always lands in the Local container of the replica's own pool.
    String projectCloneName = replicaProject.getPoolName() + "/" + "Local" + "/" +
        targetProjectName;

    Map<String, String> eventDescriptionParameters = new HashMap<>();
    eventDescriptionParameters.put("<snapshot_name>", snapshotTitle);
    eventDescriptionParameters.put("<clone_name>", projectCloneName);

    SnapshotReplicaTarget snapshotReplicaTarget = new SnapshotReplicaTarget(option);

    SnapShotCloneEventData snapShotCloneEventData = new SnapShotCloneEventData(
        snapshotTitle,
        projectCloneName,
        null);

    List<IEventSpecificDataIF> supportingSnapshotData = new ArrayList<>();
    supportingSnapshotData.add(snapshotReplicaTarget);
    supportingSnapshotData.add(snapShotCloneEventData);

    SnapshotEventData snapshotEventData = new SnapshotEventData(replicaProject);
    snapshotEventData.setEventSpecificDataIFList(supportingSnapshotData);

    StringBuilder datasetNames = new StringBuilder();

    // The target name is refused if it exists in either container, Local or Replica.
    if (projectService.checkIfDatasetExists(projectCloneName)
        || projectService
   .checkIfDatasetExists(replicaProject.getPoolName()
            + "/" + "Replica" + "/" + targetProjectName)) {

      String errorMessage = "Reason: Target Project '" + targetProjectName +
          "' already exists.";

      SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONING_FAILED;
      sendSnapshotEvent(projectCloneName, snapshotEventTypeIF, eventDescriptionParameters,
          snapshotEventData, errorMessage, true);
      throw new ZebiException("Error while cloning '" + snapshotPath +
          "'. " + errorMessage, ZebiErrorCode.EZEBI_RESOURCE_EXIST);
    }

    List<String> clonedList = new ArrayList<>();

    // The project is read again, and this object, not replicaProject, is renamed and saved as the
    // clone.
    Project project = projectService.findProject(replicaProject.getPoolName(), replicaProject
        .getProjectName(), false);

    List<SubProject> subProjectListAll = subProjectService.getShareAndVolumeList(project);

    // Only shares and volumes that have the chosen snapshot are cloned; the rest are skipped and
    // counted in the trace log.
    List<SubProject> subProjectList = new ArrayList<>(subProjectListAll.size());
    // check all subprojects to see ones that have the snapshot to be cloned
    for (SubProject subProject : subProjectListAll) {
      String datasetPath = subProject.getZfsDataSetName() + "@" + option.getSnapshotName();
      if (projectService.checkIfDatasetExists(datasetPath)) {
        subProjectList.add(subProject);
      }
    }

    logger.trace("Filtered out {} of {} shares/LUNs which do not have the snapshot to be cloned",
        (subProjectListAll.size() - subProjectList.size()), subProjectListAll.size());

    // A share's new mountpoint is target/<share name>; it must not be mounted already nor collide
    // by hash with a current mount, otherwise the clone stops before anything is created.
    Map<String, String> sysMounts = projectService.getCurrentMountpoint();

    for (SubProject subProject : subProjectList) {
      String newMountPoint = targetProjectMountPoint + "/" + subProject.getName();
      if (subProject instanceof Share
          && (sysMounts.containsKey(newMountPoint)
          || projectService
 .validateHashCode(newMountPoint, null, sysMounts
                .keySet()))) {

        String msg = "Failed to clone replica Project '"
            + replicaProject.getProjectName() + "'. New mountpoint ("
            + newMountPoint + ") for share '" + subProject.getName()
            + "' has conflict with existing mountpoints";

        SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONING_FAILED;
        sendSnapshotEvent(projectCloneName, snapshotEventTypeIF, eventDescriptionParameters,
            snapshotEventData, msg, true);

        throw new ZebiException(msg, ZebiErrorCode.EZEBI_RESOURCE_INUSE);
      }
    }

    try {
      // The project dataset is cloned first, because every share and volume clone is placed under
      // it.
      cloneDataset(snapshotPath, projectCloneName, option.isReadonly());
      applyProjectPropertiesToClone(project, targetProjectName, targetProjectMountPoint, option.isReadonly(),
          option.isKeepGuid());
      clonedList.add(projectCloneName);

      // create local project from the replica
      for (SubProject subProject : subProjectList) {
        String originalZfsDatasetName = subProject.getZfsDataSetName();
        // snapshotPath is reused, so a failure message names the snapshot being cloned at that
        // moment.
        snapshotPath = subProject.getZfsDataSetName() + "@" + option.getSnapshotName();

        String cloneName = projectCloneName + "/" + subProject.getName();

        cloneDataset(snapshotPath, cloneName, option.isReadonly());
        // Children go to the front so the cleanup destroys them before the project clone they sit
        // in.
        clonedList.add(0, cloneName); // add in reverse order of clone
        // we set projectName to target project name and clone name
        subProject.setLocalDataset(true);
        // The sub-project object is rewritten to describe its clone before the property savers
        // run.
        subProject.setProjectName(targetProjectName);
        subProject.setCloneName(subProject.getName());

        if (subProject instanceof Share) {
          Share share = (Share) subProject;
          // The SMB3 rule may switch NFS off on the object; affected datasets are collected for
          // the warning thrown after success.
          if ((true == applyShareSMB3Rule(share))) {
            datasetNames.append(share.getZfsDataSetName());
            datasetNames.append(", ");
          }
          applySharePropertiesToClone(subProject, cloneName, option.isKeepGuid());
        } else {
          // Volumes get a new LU through createCloneLU, keeping the LU guid and guid as the
          // options say.
          applyVolumePropertiesToReplicaClone(subProject, option.isKeepLuGuid(), option.isKeepGuid());
        }

        // migrate fletcher2 to 4
        migrateFletcher2ToFletcher4(cloneName, false);

        // create clone of subshare or subsubprojects
        createClonesOfSubShares(originalZfsDatasetName, option.getSnapshotName(), cloneName,
            option.isReadonly(), subProject.getName());
      }
    } catch (RuntimeException e) {
      String msg = "Failed to clone Project '" + project.getProjectName()
          + "' when cloning '" + snapshotPath + "'.";
      logger.error(msg + " Start to destroy partially cloned replica "
          + "project and sub-projects.", e);
      // Destroys in list order: sub-project clones newest first, the project clone last.
      for (String path : clonedList) {
        destroyDataset(path);
      }

      SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONING_FAILED;
      sendSnapshotEvent(projectCloneName, snapshotEventTypeIF, eventDescriptionParameters,
          snapshotEventData, msg, true);

      throw new ZebiException(msg, e);
    }
    SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONE_COMPLETED;
    sendSnapshotEvent(projectCloneName, snapshotEventTypeIF, eventDescriptionParameters,
        snapshotEventData, null, true);

    // The warning is thrown after the completed event, so callers see an exception even though the
    // clone exists; substring drops the trailing ", ".
    if (0 != datasetNames.length()) {
      String message = "Clone operation succeeded, however SMB3 server does not allow NFS co-sharing. NFS sharing was disabled for the following datasets : "
          + datasetNames.substring(0, datasetNames.length() - 2);
      throw new ZebiException(message,
          ZebiErrorCode.EZEBI_SMB3_NFS_SHARE_NOT_ALLOWED);
    }
  }

  /**
   * Collects lower-cased LU names of the replica project's volumes and checks them against local
   * volumes; a project without volumes needs no check.
   */
  private void validateExistingGuids(Project replicaProject) {
    List<SubProject> shareAndVolumeList = subProjectService
        .getShareAndVolumeList(replicaProject);
    HashSet<String> lunGuids = new HashSet<>();
    for (SubProject sp : shareAndVolumeList) {
      if (sp instanceof Volume) {
        lunGuids.add(((Volume) sp).getLuName().toLowerCase());
      }
    }
    if (lunGuids.size() > 0) {
      validateLunGuidsAgainstSystem(lunGuids);
    }
  }

  /**
   * Builds the set of LU names of every volume in a local project on every pool; removeAll shrinks
   * lunGuids when any name is already in use. With three names of which one exists, the size goes
   * from 3 to 2 and the call throws.
   */
  private void validateLunGuidsAgainstSystem(HashSet<String> lunGuids) {
    HashSet<String> superSetOfGuids = new HashSet<>();

    List<Pool> poolList = poolService.getLightPoolList();

    for (Pool p : poolList) {
      List<Project> projectList = projectService.getLightProjectList(p);
      for (Project project : projectList) {
        // Replica projects are skipped, so an LU name used only by another replica does not block
        // the clone.
        if (!project.isLocalDataset()) {
          continue;
        }
        List<SubProject> shareAndVolumeList = subProjectService
            .getShareAndVolumeList(project);

        for (SubProject sp : shareAndVolumeList) {
          if (sp instanceof Volume) {
            superSetOfGuids.add(((Volume) sp).getLuName().toLowerCase());
          }
        }
      }
    }

    int initialSize = lunGuids.size();
    lunGuids.removeAll(superSetOfGuids);
    if (lunGuids.size() != initialSize) {
      throw new ZebiException("Cannot use Keep Lun GUID option, as some/all of the guids already exist.");
    }
  }

  /**
   * Clones one replica share or volume: first its project, from a project snapshot, into
   * pool/Local/<target>, then the share or volume into it. The project snapshot has the same name
   * when it exists; otherwise the last one snapshotList lists is used.
   */
  @RemotingInclude
  @AutoForward
  @Secured("object#data#create")
  @Override
  public void cloneReplicaSubProjectSnapshot(SubProject replicaSubProject, CloneOption option) {
    String targetProjectName = option.getTargetProjectName();
    String targetProjectMountPoint = option.getTargetProjectMountPoint();
    String originalZfsDatasetName = replicaSubProject.getZfsDataSetName();
    String snapshotPath = replicaSubProject.getZfsDataSetName() + "@" + option.getSnapshotName();
    String snapshotTitle = option.getSnapshotName() + " {" + replicaSubProject.getZfsDataSetName() + "}";
    String projectCloneName = replicaSubProject.getPoolName()
        + "/" + "Local" + "/" + targetProjectName;

    //this might change for below
    String subProjectCloneName = projectCloneName + "/" + replicaSubProject.getName();

    Map<String, String> eventDescriptionParameters = new HashMap<>();
    eventDescriptionParameters.put("<snapshot_name>", snapshotTitle);
    eventDescriptionParameters.put("<clone_name>", subProjectCloneName);

    SnapshotReplicaTarget snapshotReplicaTarget = new SnapshotReplicaTarget(option);

    SnapShotCloneEventData snapShotCloneEventData = new SnapShotCloneEventData(
        snapshotTitle,
        projectCloneName,
        null);

    List<IEventSpecificDataIF> supportingSnapshotData = new ArrayList<>();
    supportingSnapshotData.add(snapshotReplicaTarget);
    supportingSnapshotData.add(snapShotCloneEventData);

    SnapshotEventData snapshotEventData = new SnapshotEventData(replicaSubProject);
    snapshotEventData.setEventSpecificDataIFList(supportingSnapshotData);

    StringBuilder datasetNames = new StringBuilder();

    boolean isShare = replicaSubProject instanceof Share;

    // The keep-LU-guid check applies to volumes only and is skipped when the volume has no LU
    // name.
    if (!isShare) {
      if (option.isKeepLuGuid()) {
        HashSet<String> luGuids = new HashSet<>();
        String luName = ((Volume) replicaSubProject).getLuName();
        if (luName != null) {
          luGuids.add(luName.toLowerCase());
          validateLunGuidsAgainstSystem(luGuids);
        }
      }
    }

    // Same clash rule as the whole-project clone: the target name must be free in both containers.
    if (projectService.checkIfDatasetExists(projectCloneName)
        || projectService
   .checkIfDatasetExists(replicaSubProject.getPoolName()
            + "/" + "Replica" + "/" + targetProjectName)) {
      String errorMessage = "Reason: Target Project '" + targetProjectName +
          "' already exists.";

      SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONING_FAILED;
      sendSnapshotEvent(subProjectCloneName, snapshotEventTypeIF, eventDescriptionParameters,
          snapshotEventData, errorMessage, true);

      throw new ZebiException("Error while cloning '" + snapshotPath +
          "'. " + errorMessage, ZebiErrorCode.EZEBI_RESOURCE_EXIST);
    }

    Project project = projectService.findProject(replicaSubProject.getPoolName(), replicaSubProject
        .getProjectName(), false);
    String projectSnapshotPath = project.getZfsDataSetName() + "@" + option.getSnapshotName();

    // Opening serves as the existence test; a ZFSException sends control to the fallback.
    try {
      ZFSObject z = libzfs.open(projectSnapshotPath);
      /* snapshot exists */
      z.dispose();
    } catch (ZFSException e) {
      // if snapshot does not exist, we should take the last snapshot
      ZFSObject z = libzfs.open(project.getZfsDataSetName());
      PoolResource poolResource = poolResourceService.getPoolResourceByDataset(project.getZfsDataSetName());
      List<ZFSSnapshot> zs = z.snapshotList(new PoolStoppableChecker(poolResource));
      try {
        // A project without any snapshot cannot host the clone, so the call fails before anything
        // is created.
        if (zs.isEmpty()) {
          String errorMessage = "Reason: Project '" + project.getProjectName() + "' has no snapshot.";
          sendSnapshotEvent(subProjectCloneName, SnapshotEventTypeIF.SNAPSHOT_CLONING_FAILED,
              eventDescriptionParameters, snapshotEventData, errorMessage, true);
          throw new ZebiException("Error while cloning '" + snapshotPath + "'. " + errorMessage,
              ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        // The last entry's name is a full dataset@snapshot path, used directly as the clone
        // source.
        projectSnapshotPath = zs.get(zs.size() - 1).getName();
      } finally {
        for (ZFSSnapshot snap : zs) {
          snap.dispose();
        }
        z.dispose();
      }
    }

    // For a share, the new mountpoint target/<share name> is checked before any clone is made.
    if (isShare) {
      //check for mount point exists
      String newMountPoint = targetProjectMountPoint + "/" + replicaSubProject.getName();
      if (projectService.checkIfMountpointExists(newMountPoint, null, true)) {

        String errorMessage = "New mountpoint (" + newMountPoint
            + ") for share '" + replicaSubProject.getName()
            + "' has conflict with existing mountpoints.";

        SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONING_FAILED;
        sendSnapshotEvent(subProjectCloneName, snapshotEventTypeIF,
                          eventDescriptionParameters, snapshotEventData, errorMessage, true);

        throw new ZebiException("Failed to clone replica Share '"
                                    + replicaSubProject.getName() + "'.",
                                ZebiErrorCode.EZEBI_RESOURCE_INUSE,
                                errorMessage);
      }
    }

    try {
      cloneDataset(projectSnapshotPath, projectCloneName, option.isReadonly());
      applyProjectPropertiesToClone(project, targetProjectName, targetProjectMountPoint, option.isReadonly(),
                                    option.isKeepGuid());

      subProjectCloneName = projectCloneName + "/" + replicaSubProject.getName();
      cloneDataset(snapshotPath, subProjectCloneName, option.isReadonly());
      // we set projectName to target project name and clone name
      replicaSubProject.setLocalDataset(true);
      // Set only after both clones have succeeded; the cleanup below reads this flag to know
      // whether the sub-project clone exists.
      replicaSubProject.setProjectName(targetProjectName);
      replicaSubProject.setCloneName(replicaSubProject.getName());

      if (isShare) {
        Share share = (Share) replicaSubProject;
        if ((true == applyShareSMB3Rule(share))) {
          datasetNames.append(share.getZfsDataSetName());
          datasetNames.append(", ");
        }
        applySharePropertiesToClone(replicaSubProject, subProjectCloneName, option.isKeepGuid());
      } else {
        applyVolumePropertiesToReplicaClone(replicaSubProject, option.isKeepLuGuid(), option.isKeepGuid());
      }

      // migrate fletcher2 to 4
      migrateFletcher2ToFletcher4(subProjectCloneName, false);

      createClonesOfSubShares(originalZfsDatasetName, option.getSnapshotName(), subProjectCloneName,
                              option.isReadonly(), replicaSubProject.getName());
    } catch (RuntimeException e) {
      String msg = "Failed to clone " + (isShare ? "Share" : "LUN") + "'"
          + snapshotPath + "'.";
      logger.error(msg + " Start to destroy partially cloned replica "
                       + "project and sub-projects.", e);
      // Cleanup errors are only logged, so the caller sees the original failure.
      if (replicaSubProject.isLocalDataset()) {
        try {
          destroyDataset(subProjectCloneName);
        } catch (Exception ex) {
          logger.warn("Clean up clone {} failed: {}", subProjectCloneName, ex.getMessage());
        }
      }
      // The project clone is destroyed as well; if it was never created, the destroy fails and is
      // logged.
      if (null != subProjectCloneName) {
        try {
          destroyDataset(projectCloneName);
        } catch (Exception ex) {
          logger.warn("Clean up clone-project {} failed: {}", projectCloneName, ex.getMessage());
        }
      }

      // The failed event here carries no error text.
      SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONING_FAILED;
      sendSnapshotEvent(subProjectCloneName, snapshotEventTypeIF, eventDescriptionParameters,
                        snapshotEventData, null, true);

      throw new ZebiException(msg, ZebiErrorCode.EZEBI_REQUEST_INTERRUPTED, e);
    }
    SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONE_COMPLETED;
    sendSnapshotEvent(subProjectCloneName, snapshotEventTypeIF, eventDescriptionParameters,
                      snapshotEventData, null, true);

    if (0 != datasetNames.length()) {
      String message = "Clone operation succeeded, however SMB3 server does not allow NFS co-sharing. NFS sharing was disabled for the following datasets : "
          + datasetNames.substring(0, datasetNames.length() - 2);
      throw new ZebiException(message,
                              ZebiErrorCode.EZEBI_SMB3_NFS_SHARE_NOT_ALLOWED);
    }
  }

  /**
   * Entry for the clone wizard: refuses on a standby array, clones locally when the project has no
   * sync replication config, and hands the clone to the sync replication service otherwise.
   */
  @RemotingInclude
  @AutoForward
  @Secured("object#data#create")
  @Override
  public void cloneVolumeSnapshotUsingWizard(SubProject volume, VolumeCloneOptions vc) {
    DatasetPath dp = new DatasetPath(volume.getZfsDataSetName());
    Project proj = projectService.getProject(dp.getProjectPath());
    SyncReplicationConfig config = null;
    // With no project found, no config is looked up and the clone runs as a plain local clone.
    if (proj != null) {
      config = syncRepService.getSyncReplicationConfigByGuid(dp.getPoolName(), proj.getGuid());
    }

    if (config != null && !config.isActive()) {
      throw new ZebiException("Clone creation is not allowed on standby array.");
    }
    if (config == null) {
      cloneVolumeSnapshotUsingWizard(volume, vc, true);
    } else {
      syncRepService.cloneVolumeSyncrepSnapshot(config, volume, vc);
    }
  }

  /**
   * Places the clone beside the source, in the volume's own pool, container and project.
   */
  @AutoForward
  @Secured("auth#")
  @Override
  public void cloneVolumeSnapshotUsingWizard(SubProject volume, VolumeCloneOptions vc, boolean notify) {
    String cloneName = vc.getCloneName();
    String cloneParentPath = volume.getPoolName() + "/" + volume.getContainerName() + "/" + volume.getProjectName();
    String clonePath = cloneParentPath + "/" + cloneName;

    cloneVolumeSnapshotUsingWizard(volume, vc, new DatasetPath(clonePath), notify);
  }

    /**
     * Clones a volume snapshot to cloneDataSetPath, then turns the Volume object into the clone,
     * creates its LU and applies views. Failures before or during the clone command send a failed
     * event and throw.
     */
    public void cloneVolumeSnapshotUsingWizard(SubProject volume, VolumeCloneOptions vc, DatasetPath cloneDataSetPath, boolean notify) {
        String parentZFSDatasetName = volume.getZfsDataSetName();
        String snapshotName = vc.getSnapshotName();
        String snapshotPath = parentZFSDatasetName + "@" + snapshotName;
        String snapshotTitle = snapshotName + " {" + parentZFSDatasetName + "}";
        String cloneName = cloneDataSetPath.getDatasetName();
        String cloneParentPath = volume.getProjectZfsPath();
        String clonePath = cloneDataSetPath.getDatasetPath();
        String cloneTitle = cloneName + " {" + cloneParentPath + "}";
        String errorMsg = "Failed to create clone for snapshot '" + snapshotName + "'";
        // The migration check throws before any event is sent.
        migrationService.checkMigrationStatusForDataset(volume.getZfsDataSetName(), errorMsg, false);
        Map<String, String> eventDescriptionParameters = new HashMap<>();
        eventDescriptionParameters.put("<snapshot_name>", snapshotTitle);
        eventDescriptionParameters.put("<clone_name>", cloneTitle);
        SnapShotCloneEventData snapShotCloneEventData = new SnapShotCloneEventData(snapshotTitle, cloneName, null);
        SnapshotEventData snapshotEventData = new SnapshotEventData(volume);
        snapshotEventData.setSnapShotCloneEventData(snapShotCloneEventData);
        try {
            // A snapshot flagged with an internal VSS clone is swapped for its auto-recovery
            // snapshot; a missing snapshot gives a "does not exists" message and other open errors
            // a generic one.
            snapshotPath=findVssAutoRecoverySnapshot(snapshotPath);
        }catch (ZFSException e){
            String errorMessage;
            if(e.getCode()== ErrorCode.EZFS_NOENT){
                errorMessage = "Dataset "+ snapshotPath +" does not exists";
            }else{
                errorMessage = "Unable to open dataset "+ snapshotPath +" for clone";
            }
            SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONING_FAILED;
            sendSnapshotEvent(clonePath, snapshotEventTypeIF, eventDescriptionParameters, snapshotEventData, errorMessage, notify);
            throw new ZebiException(errorMessage, e);
        }
        if(projectService.checkIfDatasetExists(clonePath)){
            SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONING_FAILED;
            String message = "An entity with the same name already exists.";
            sendSnapshotEvent(clonePath, snapshotEventTypeIF, eventDescriptionParameters, snapshotEventData, message, notify);
            throw new ZebiException(message, ZebiErrorCode.EZEBI_RESOURCE_EXIST);
        }
        // Volume clones are always created writable: "false" is the readonly argument of the
        // script.
        String resultMessage = commandExecutor.executeCBCommandString(
                "cloneDataset " + snapshotPath + " " + clonePath + " false", "misc.pl");
        int returnCode = commandExecutor.getExitStatus();
        if (returnCode == 0 && "success".equals(resultMessage)) {
            Volume iVol = (Volume) volume;
            String parentVolumeProtocol = iVol.getProtocol();
            // The clone's protocol comes from the options, iSCSI when the flag is true and FC
            // otherwise, whatever the source volume used.
            String newCloneProtocol = vc.isIscsiProtocol().booleanValue() ? "iSCSI" : "FC";
            // The same Volume instance now describes the clone; its dataset name is cleared before
            // createCloneLU.
            iVol.setLocalDataset(cloneDataSetPath.isLocalDataset());
            iVol.setProjectName(cloneDataSetPath.getProjectName());
            iVol.setName(cloneName);
            iVol.setZfsDataSetName(null);
            iVol.setProtocol(newCloneProtocol);
            volumeService.createCloneLU(iVol, false);
            List<ITView> viewsToBeApplied = new ArrayList<>();
            boolean overrideViewsEnabled = false;
            // Three mapping sources: the project's default views, the source volume's views, or
            // views built from the wizard data.
            if (vc.isInheritMappingsFromProject()) {
                viewsToBeApplied = fetchProjectViews(iVol, vc.isIscsiProtocol());
            } else if (vc.isInheritMappingsFromVolume()) {
                // The source views are checked against the new protocol and dropped entirely on a
                // mismatch.
                viewsToBeApplied = fetchVolumeViews(parentZFSDatasetName, parentVolumeProtocol, newCloneProtocol, true);
                // let the LU numbers be assigned anew for the clone
                for (ITView view : viewsToBeApplied) {
                    view.setLunNbr((short) -1);
                }
                overrideViewsEnabled = true;
            } else {
                // Without wizard data no views are applied, but the override flag is still set to
                // true.
                ItViewWizardData itvwd = vc.getItvwd();
                if (itvwd != null) {
                    try {
                        // A failure creating the wizard's target or initiator still reports the
                        // clone as completed, then throws; updateCCR runs either way.
                        volumeService.addComponentsRelatedToVolume(itvwd, false);
                    } catch (Exception e) {
                        SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONE_COMPLETED;
                        sendSnapshotEvent(clonePath, snapshotEventTypeIF, eventDescriptionParameters, snapshotEventData, resultMessage, notify);
                        logger.error("Clone creation success. But unable to create target or initiator.", e);
                        throw new ZebiException("Clone creation success. But unable to create target or initiator.");
                    } finally {
                        baseSTMFService.updateCCR();
                    }
                    ITView itView = ProjectServiceHelper.getITViewFromWizard(itvwd);
                    List<ITView> itViewList = new ArrayList<>();
                    itViewList.add(itView);
                    viewsToBeApplied = itViewList;
                }
                overrideViewsEnabled = true;
            }
            // The override flag is true unless the views come from the project defaults.
            setOverrideDefViewsProperty(iVol, overrideViewsEnabled);
            applyViewsToNewlyCreatedVolumeClone(viewsToBeApplied, iVol);
            SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONE_COMPLETED;
            sendSnapshotEvent(clonePath, snapshotEventTypeIF, eventDescriptionParameters, snapshotEventData, null, notify);
            return;
        }
        // Exit 100 or no output means the script is still cloning; that case too sends a failed
        // event and throws, with the in-progress text.
        if (returnCode != 100 && resultMessage != null) {
            resultMessage = "Unknown error cloning volume.";
        } else {
            resultMessage = "Clone is in progress, listing will be updated once done.";
        }
        SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONING_FAILED;
        sendSnapshotEvent(clonePath, snapshotEventTypeIF, eventDescriptionParameters, snapshotEventData, resultMessage, notify);
        throw new ZebiException(resultMessage);
    }

    /**
     * Expects createCloneLU to have filled in the dataset name cleared earlier, since that name is
     * opened here.
     */
    private void setOverrideDefViewsProperty(Volume iVol, boolean overrideViewsEnabled) {
        ZFSObject zVol = libzfs.open(iVol.getZfsDataSetName());
        zVol.setProperty("com.selsario.zebi:override_def_views", "" + overrideViewsEnabled);
        zVol.dispose();
    }

    /**
     * Each view is added on its own; a failure is logged and the next view is still tried.
     */
    private void applyViewsToNewlyCreatedVolumeClone(List<ITView> viewsToBeApplied, Volume iVol) {
        for (ITView itView : viewsToBeApplied) {
            try {
                volumeService.addViewToVolume(itView, iVol);
            } catch (Exception e) {
                logger.error("Error while cloning views for the volume", e);
            }
        }
    }

    // a blank or "Unknown" existing protocol never counts as a mismatch
    private boolean isCurrentProtocolMismatch(String existingProtocol, String newProtocol) {
        // Existing "FC" with new "iSCSI" is a mismatch; existing "iSCSI" with new "iSCSI", or an
        // existing "" or "Unknown", is not.
        if (!StringUtil.isWhite(existingProtocol) && !StringUtil.equals(existingProtocol, "Unknown")
                && !StringUtil.equals(existingProtocol, newProtocol)) {
            return true;
        }
        return false;
    }

    /**
     * Reads the source volume's views from its stmfviews user properties. With validate, either
     * the volume's protocol or the views' detected protocol disagreeing with newProtocol empties
     * the list, so the clone gets no views.
     */
    private List<ITView> fetchVolumeViews(String volumePath, String volumeProtocol, String newProtocol, boolean validate) {
        List<ITView> viewsToBeApplied = InitiatorTargetViewHelper.listViewsFromZFSProperty(volumePath, baseSTMFService,
                "com.selsario.zebi:stmfviews:");
        if (validate) {
            String viewProtocol = baseSTMFService.detectIntentProtocol(viewsToBeApplied);
            boolean viewMismatch = isCurrentProtocolMismatch(viewProtocol, newProtocol);
            boolean volumeMismatch = isCurrentProtocolMismatch(volumeProtocol, newProtocol);
            if (volumeMismatch || viewMismatch) {
                logger.warn("Protocol mismatch getn volume views. vol:{} volMismatch:{} viewMismatch:{} volProto:{} viewProto:{} newProto:{}",
                        new Object[]{volumePath, Boolean.valueOf(volumeMismatch), Boolean.valueOf(viewMismatch),
                        volumeProtocol, viewProtocol, newProtocol});
                viewsToBeApplied = new ArrayList<>();
            }
        }
        return viewsToBeApplied;
    }

    /**
     * Returns the project's default iSCSI or FC views; a null flag is taken from the volume, where
     * only the exact text "iSCSI" means iSCSI.
     */
    public List<ITView> fetchProjectViews(Volume iVol, Boolean iscsiProtocol) {
        if (iscsiProtocol == null) {
            iscsiProtocol = "iSCSI".equals(iVol.getProtocol());
        }
        Project p = projectService.findProject(iVol.getPoolName(), iVol.getProjectName());
        if (iscsiProtocol) {
            return p.getDefaultIscsiViews();
        }
        return p.getDefaultFcViews();
    }

    /**
     * Refuses while sync replication is configured, then queues a clone of every share and volume
     * at the project's manual snapshot; the job id is "<project dataset>_snapshot_clone".
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured("object#data#create")
    public String cloneProjectSnapshot(Project project, boolean cloneFromProjectSettings) {
        if (syncRepService.isSyncReplicationConfigured(project.getZfsDataSetName())) {
            throw new ZebiException("Clone can not be done for project: " + project.getProjectName()
                    + ". Reason: Sync Replication is currently running on this dataset. Please delete the sync replication to perform clone on project.");
        }
        String jobID = project.getZfsDataSetName() + "_snapshot_clone";
        snapshotHelperExecutor.execute(new SnapshotActionWorker(project, cloneFromProjectSettings,
                SnapshotActionType.CLONE, jobID));
        return jobID;
    }

    /**
     * Mirrors the "<sub-project>-<clone>" names the project clone worker builds and returns true
     * at the first one that already exists.
     */
    @Override
    @AutoForward
    public boolean checkIfExistingDatasetNamesClashWithNewClones(Project project, List<SubProject> shareVolumes, String cloneName) {
        for (SubProject subProj : shareVolumes) {
            if (libzfs.exists(project.getPoolName() + "/" + project.getContainerName() + "/" + project.getProjectName()
                    + "/" + subProj.getName() + "-" + cloneName)) {
                return true;
            }
        }
        return false;
    }

    //convert a vss snapshot path to a unique snapshot that can be used for clones
    //E.g. tank/v@VSS-212345 -> tank/v-VssClone-212345@VSS-212345
    //returns "" for anything that is not a vss snapshot path
    public String generateVssCloneSnapshotPath(String initialVssSnapshotPath)
    {
        if (!StringUtil.isWhite(initialVssSnapshotPath)) {
            int i = initialVssSnapshotPath.indexOf("@");
            // The "@" must be neither first nor last, so "tank/v@" and "@VSS-1" both give "".
            if (i > 0 && i < initialVssSnapshotPath.length() - 1) {
                String snapshotName = initialVssSnapshotPath.substring(i + 1);
                if (snapshotName.startsWith("VSS-")) {
                    // substring(4) drops "VSS-", leaving the part placed after the -VssClone-
                    // infix.
                    String guid = snapshotName.substring(4);
                    String datasetPath = initialVssSnapshotPath.substring(0, i);
                    return datasetPath + "-VssClone-" + guid + "@" + snapshotName;
                }
            }
        }
        return "";
    }

    /**
     * Clones with notification and keeps network ACLs.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured("object#data#create#all")
    public String cloneShareSnapshot(SubProject subproject) {
        return cloneShareSnapshot(subproject, true, false);
    }

    public String cloneShareSnapshot(SubProject subproject, boolean notify) {
        return cloneShareSnapshot(subproject, notify, false);
    }

    /**
     * Builds the clone path in the share's own pool, container and project from its clone name.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured("object#data#create#all")
    public String cloneShareSnapshot(SubProject subproject, boolean notify, boolean noNetworkAcls) {
        String cloneName = subproject.getCloneName();
        String cloneParentPath = subproject.getPoolName() + "/" + subproject.getContainerName() + "/" + subproject.getProjectName();
        String clonePath = cloneParentPath + "/" + cloneName;
        return cloneShareSnapshot(subproject, new DatasetPath(clonePath), notify, noNetworkAcls);
    }

    /**
     * Clones a share or volume at its manual snapshot. Returns "success", the in-progress text,
     * the script's message or an error text; a failed clone command gives a text, not an
     * exception, so callers must check it.
     */
    public String cloneShareSnapshot(SubProject subproject, DatasetPath cloneDataSetPath, boolean notify, boolean noNetworkAcls) {
        String originalZfsDatasetName = subproject.getZfsDataSetName();
        String snapshotPath = subproject.getZfsDataSetName() + "@" + subproject.getManualSnapshotName();
        String clonePath = cloneDataSetPath.getDatasetPath();
        String cloneName = cloneDataSetPath.getDatasetName();
        String cloneTitle = cloneName + " {" + subproject.getProjectZfsPath() + "}";
        String snapshotTitle = subproject.getManualSnapshotName() + " {" + subproject.getZfsDataSetName() + "}";
        Map<String, String> eventDescriptionParameters = new HashMap<>();
        eventDescriptionParameters.put("<snapshot_name>", snapshotTitle);
        eventDescriptionParameters.put("<clone_name>", cloneTitle);
        SnapShotCloneEventData snapShotCloneEventData = new SnapShotCloneEventData(snapshotTitle, cloneName, null);
        SnapshotEventData snapshotEventData = new SnapshotEventData(subproject);
        snapshotEventData.setSnapShotCloneEventData(snapShotCloneEventData);
        try {
            // Same auto-recovery swap and error mapping as the volume wizard.
            snapshotPath=findVssAutoRecoverySnapshot(snapshotPath);
        }catch (ZFSException e){
            String message;
            if(e.getCode()== ErrorCode.EZFS_NOENT){
                message = "Dataset "+ snapshotPath +" does not exists";
            }else{
                message = "Unable to open dataset "+ snapshotPath +" for clone";
            }
            SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONING_FAILED;
            sendSnapshotEvent(clonePath, snapshotEventTypeIF, eventDescriptionParameters, snapshotEventData, message, notify);
            throw new ZebiException(message, e);
        }
        if(projectService.checkIfDatasetExists(clonePath)){
            String message = "An entity with the same name already exists.";
            SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONING_FAILED;
            sendSnapshotEvent(clonePath, snapshotEventTypeIF, eventDescriptionParameters, snapshotEventData, message, notify);
            throw new ZebiException(message);
        }
        // Only shares can copy share settings, and only volumes can copy volume settings.
        boolean inheritAllShareSettings = false;
        if (subproject instanceof Share) {
            inheritAllShareSettings = subproject.isCloneFromShareSettings();
        }
        boolean applyVolumeProperties = false;
        if (subproject instanceof Volume) {
            applyVolumeProperties = subproject.isCloneFromVolumeSettings();
        }
        String message = "success";
        try {
            // " no_network_acls" is an extra script argument appended only when asked for.
            String noAclString = noNetworkAcls ? " no_network_acls" : "";
            String resultMessage = commandExecutor.executeCBCommandString(
                    "cloneDataset " + snapshotPath + " " + clonePath + " " + subproject.isReadonlyClone() + noAclString, "misc.pl");
            int returnCode = commandExecutor.getExitStatus();
            // Set before the exit status is checked, so the object describes the clone even while
            // cloning is still running.
            subproject.setLocalDataset(cloneDataSetPath.isLocalDataset());
            subproject.setProjectName(cloneDataSetPath.getProjectName());
            if(returnCode == 0) {
                ZFSObject zfsObject = libzfs.open(clonePath);
                // A fresh guid user property so the clone does not keep the source's guid.
                zfsObject.setProperty("com.selsario.zebi:guid", UUID.randomUUID().toString());
                zfsObject.dispose();
            }
            if (returnCode == 0 && inheritAllShareSettings) {
                // A readonly clone forces readonly "on" as a local override before the share
                // settings are saved.
                if (subproject.isReadonlyClone()) {
                    subproject.setOverrideReadonly(true);
                    subproject.setReadonly("on");
                }
                applySharePropertiesToClone(subproject, clonePath);
            }

            if (returnCode == 0 && applyVolumeProperties) {
             applyVolumePropertiesToClone(subproject);
            }

            if (returnCode == 0 && subproject instanceof Share) {
                ZFSObject zfsObject = libzfs.open(clonePath);
                Share s = (Share) subproject;

                // An Autohome clone gets its clone name, its mountpoint and a single Everyone Deny
                // ACL saved before sub-shares are cloned.
                if ("Autohome".equals(s.getPurpose())) {
                    s.setName(s.getCloneName());
                    s.setZfsDataSetName(null);
                    String mountpoint = ((ZFSFileSystem) zfsObject).getMountPoint().toString();
                    s.setMountPoint(mountpoint);
                    UserACL userAcl = new UserACL();
                    userAcl.setAclType("Everyone");
                    userAcl.setAclMode("Deny");
                    userAcl.setAclInheritanceFlag("None");
                    userAcl.setAclVal(2032127);

                    ArrayList<UserACL> aclList = new ArrayList<UserACL>();
                    aclList.add(userAcl);
                    s.setAclList(aclList);
                    subProjectService.saveUserAclsOfShare(s);
                }
                zfsObject.dispose();

                // Sub-shares are cloned for every share whose clone exited 0; s.getCloneName()
                // names the top of their new hierarchy.
                createClonesOfSubShares(originalZfsDatasetName, subproject.getManualSnapshotName(), clonePath, subproject.isReadonlyClone(), s.getCloneName());
            }
            // Exit 100 or no output means still cloning; any other failure returns the script's
            // own text as the message.
            if (returnCode != 0 || !"success".equals(resultMessage)) {
                if (returnCode == 100 || resultMessage == null) {
                    resultMessage = "Clone is in progress, listing will be updated once done.";
                }
                message = resultMessage;
            }
        } catch(Exception e) {
            // Exceptions, including those from the settings savers, become a failed event and a
            // returned error text.
            String errorMessage = e.getMessage();
            message = "Error while cloning: " + snapshotPath + ". Reason: " + errorMessage;
            SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONING_FAILED;
            sendSnapshotEvent(clonePath, snapshotEventTypeIF, eventDescriptionParameters, snapshotEventData, errorMessage, notify);
            logger.error(message, e);
            return message;
        }
        // The completed event goes out whenever no exception occurred, also when message holds
        // in-progress or script text.
        SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONE_COMPLETED;
        sendSnapshotEvent(clonePath, snapshotEventTypeIF, eventDescriptionParameters, snapshotEventData, null, notify);
        return message;

    }

    /**
     * Recursively clones all the sub-shares of in the given parent dataset path
     * @param parentZfsDatasetName
     * @param snapshotName
     * @param cloneZfsDatasetName
     */
    private void createClonesOfSubShares(String parentZfsDatasetName, String snapshotName, String cloneZfsDatasetName, boolean readOnly, String cloneName) {
        // For each file system from filesystems(true), clones its same-named snapshot to the same
        // relative path under the clone and saves share settings for it. Each child stands alone:
        // a failure is logged and the rest go on.
        ZFSObject parentZfsObject = libzfs.open(parentZfsDatasetName);
        DatasetPath datasetPath = new DatasetPath(cloneZfsDatasetName);
        String targetProjectName = datasetPath.getProjectName();
        List<ZFSObject> filesystems = parentZfsObject.filesystems(true);
        String childZfsDatasetName = null;
        for (ZFSObject childFilesystem : filesystems) {
            try {
                childZfsDatasetName = childFilesystem.getName();
                // The relative name is the child path after "parent/": parent "p/s" and child
                // "p/s/a/b" give "a/b".
                String relativeDatasetName = childZfsDatasetName.substring(parentZfsDatasetName.length() + 1, childZfsDatasetName.length());
                String justNameOfChildDataset = childZfsDatasetName.substring(childZfsDatasetName.lastIndexOf("/") + 1, childZfsDatasetName.length());
                String childSnapshotPath = childZfsDatasetName + "@" + snapshotName;
                String childClonePath = cloneZfsDatasetName + "/" + relativeDatasetName;

                commandExecutor.executeCBCommandString("cloneDataset " + childSnapshotPath + " " + childClonePath + " " + readOnly, "misc.pl");
                int returnCode = this.commandExecutor.getExitStatus();
                
                // Any non-zero exit, 100 included, skips the settings step for that child.
                if (returnCode != 0) {
                    logger.error("Unable to clone sub-share {} of share {}", childZfsDatasetName, parentZfsDatasetName);
                } else {
                    SubShare ss = subProjectService.getSubShareByZfsPath(childZfsDatasetName);
                    
                    String parentHierarchy = ss.getParentHierarchy();
                    // The first hierarchy segment is replaced by cloneName: "s/a" becomes
                    // "<cloneName>/a", and a bare "s" becomes cloneName.
                    if (parentHierarchy.contains("/")) {
                        parentHierarchy = parentHierarchy.substring(parentHierarchy.indexOf("/") + 1, parentHierarchy.length());
                        parentHierarchy = cloneName + "/" + parentHierarchy;
                    } else {
                        parentHierarchy = cloneName;
                    }
                    
                    ss.setLocalDataset(true);
                    ss.setProjectName(targetProjectName);
                    ss.setParentHierarchy(parentHierarchy);
                    ss.setCloneName(justNameOfChildDataset);
                    applySharePropertiesToClone(ss, childClonePath);
                }
            } catch (Exception e) {
                logger.error("Exception when trying to clone sub-share {} of share {}", childZfsDatasetName, parentZfsDatasetName);
            } finally {
                childFilesystem.dispose();
            }
        }
        parentZfsObject.dispose();
    }
    
    /**
     * Clears the dataset name and creates the clone's LU, keeping the LU guid and guid as
     * requested.
     */
    private void applyVolumePropertiesToReplicaClone(SubProject vol ,boolean keepLuGuid,boolean keepGuid) {
        Volume iVol = (Volume) vol;
        vol.setZfsDataSetName(null);
        volumeService.createCloneLU(iVol, keepLuGuid, keepGuid);
    
}

    /**
     * The source views must be read before the dataset name is cleared, because they come from the
     * source volume's properties.
     */
    private void applyVolumePropertiesToClone(SubProject vol) {
        Volume iVol = (Volume)vol;
        
        List<ITView> parentVolumeViews = InitiatorTargetViewHelper.listViewsFromZFSProperty(iVol.getZfsDataSetName(),
                baseSTMFService, "com.selsario.zebi:stmfviews:");
        
        iVol.setName(iVol.getCloneName());
        iVol.setZfsDataSetName(null);
        volumeService.createCloneLU(iVol, false);
        for (ITView itView : parentVolumeViews) {
            try {
                itView.setLunNbr((short) -1);
                volumeService.addViewToVolume(itView, iVol);
            } catch (Exception e) {
                logger.error("Error while cloning views for the volume", e);
            }
        }
    }

    /**
     * Always gives the clone a new guid.
     */
    private void applySharePropertiesToClone(SubProject s, String clonePath) {
        applySharePropertiesToClone(s, clonePath, false);
    }
    
    /**
     * Turns the share object into the clone and saves its settings. NFS and SMB sharing are
     * switched off on the dataset first, then the object's general, NFS and CIFS settings are
     * saved.
     */
    private void applySharePropertiesToClone(SubProject s, String clonePath, boolean keepGuid) {
        logger.debug("Applying share properties to clone...");
        
        Share share = (Share)s;
        share.setName(s.getCloneName());
        share.setZfsDataSetName(null);

        ZFSObject zfsObject = libzfs.open(clonePath);
        // The clone's actual mountpoint is read from ZFS and stored with the override flag off.
        String mountpoint = ((ZFSFileSystem)zfsObject).getMountPoint().toString();
        zfsObject.setProperty("sharenfs", "off");
        zfsObject.setProperty("sharesmb", "off");
        zfsObject.dispose();
        share.setMountPoint(mountpoint);
        share.setOverrideMountPoint(false);
        share.setEdit(true);
        if (!keepGuid) {
            String uuid = UUID.randomUUID().toString();
            share.setGuid(uuid);
        }
        share.setCifsDisplayName(null);
        
        SubProjectService subProjectService = this.subProjectService;
        // An Autohome purpose becomes "custom" on the clone.
        if ("Autohome".equals(s.getPurpose())) {
            s.setPurpose("custom");
        }
        s.setReservationEnabled(false);
        // A message other than "success" aborts before NFS and CIFS settings are saved.
        String message = this.subProjectService.saveGeneralShareProperties(share, false);
        if (!"success".equals(message)) {
            throw new ZebiException(message);
        }
        this.subProjectService.saveNFSPropertiesOfShare(share, true);
        this.subProjectService.saveCIFSPropertiesOfShare(share, true);
     
    }

    /**
     * Refuses when a listed snapshot is used by an active migration, then queues one delete job
     * for the whole list and returns its id; a null list queues nothing and returns null.
     */
    private String deleteShareSnapshotsOps(Snapshot[] deleteSnapshotList,SubProject share){
       if(null != deleteSnapshotList){
            for(Snapshot snapshot: deleteSnapshotList){
                if(migrationService.isSnapshotUsedForMigration(snapshot.getFullPath(), true)){
                    migrationService.checkIfMigrationIsActiveOnDatasetAndDependants(share.getZfsDataSetName(), snapshot.getSnapshotName(), false);
                }
            }
                     
            String jobID = share.getZfsDataSetName() + "_snapshot_delete";
            snapshotHelperExecutor.execute(new DeleteSnapshotWorker(share, Arrays.asList(deleteSnapshotList), jobID));
            return jobID;
        }
        return null;
    }
    
    @Override 
    @RemotingInclude
    @AutoForward(paramIndex = 1)
    @Secured("object#data#delete")
    public String deleteShareSnapshots(Snapshot[] deleteSnapshotList, SubProject share) {
        String username = authService.getLoggedInUserName();
        userAccountService.isUserWithoutRootPrivilege(username);
        return deleteShareSnapshotsOps(deleteSnapshotList, share);
    }
    
    @Override 
    @RemotingInclude
    @AutoForward(paramIndex = 1)
    @Secured("object#data#delete")    
    public String deleteShareSnapshots(Snapshot[] deleteSnapshotList, SubProject share, String verificationCode) {
        String username = authService.getLoggedInUserName();
        userAccountService.isUserWithoutRootPrivilege(username);
        authService.validate2FAVerificationCode(username, verificationCode, false);
        return deleteShareSnapshotsOps(deleteSnapshotList, share);
    }
    
    /**
     * With promote, the newest listed snapshot that has clones gives up its first clone for
     * promotion before the delete is queued, so that clone no longer depends on the snapshot. A
     * promotion failure throws and nothing is deleted.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured("object#data#delete")
    public String deleteShareSnapshotsAndPromote(Snapshot[] deleteSnapshotList, SubProject share, boolean promote) {
        if (promote) {
            long latestTimeStamp = 0L;
            ZFSObject cloneToPromote = null;
            String latestSnapshotName = null;
            for (Snapshot snapshot: deleteSnapshotList) {
                
                ZFSSnapshot snapshotObj = (ZFSSnapshot)libzfs.open(share.getZfsDataSetName() + "@" + snapshot.getSnapshotName());
                
                String creationTimeInEpoch = snapshotObj.getZfsProperty(zfs_prop_t.ZFS_PROP_CREATION);
                
                long timeInEpoch = Long.parseLong(creationTimeInEpoch);
                
                // Only snapshots with at least one clone compete; on equal times the earlier one
                // in the list is kept.
                if (timeInEpoch > latestTimeStamp && snapshotObj.clones().size() > 0) {
                    latestTimeStamp = timeInEpoch;
                    cloneToPromote = snapshotObj.clones().get(0);
                    latestSnapshotName = snapshotObj.getName(); // used for the error message.
                }
                
                snapshotObj.dispose();
            }
            if (cloneToPromote != null) {
                String promotedCloneName = cloneToPromote.getName();
                try {
                    cloneToPromote.promote();
                } catch (Exception e) {
                    logger.error("Failed to promote clone: " + promotedCloneName + " for: " + latestSnapshotName + ". ", e);
                    throw new ZebiException("Failed to promote clone: " + promotedCloneName + " for: " + latestSnapshotName + ". ");
                } finally {
                    cloneToPromote.dispose();
                }
            }
        }
        // Goes through the checked delete entry, so the user check runs after any promotion.
        return deleteShareSnapshots(deleteSnapshotList, share);
    }
    
    /**
     * Queues one delete job for the listed project snapshots; a null list queues nothing.
     */
    private String deleteProjectSnapshotsOps(Snapshot[] deleteSnapshotList,Project project){
        if(null != deleteSnapshotList){            
            String jobID = project.getZfsDataSetName() + "_snapshot_delete";
            snapshotHelperExecutor.execute(new DeleteSnapshotWorker(project, Arrays.asList(deleteSnapshotList), jobID));
            return jobID;
        }
        return null;
        
    }
    
    @Override
    @RemotingInclude
    @AutoForward(paramIndex = 1)    
    @Secured("object#data#delete")
    public String deleteProjectSnapshots(Snapshot[] deleteSnapshotList, Project project) {
        String username = authService.getLoggedInUserName();
        userAccountService.isUserWithoutRootPrivilege(username);
        return deleteProjectSnapshotsOps(deleteSnapshotList, project);
    }
    
    @Override
    @RemotingInclude
    @AutoForward(paramIndex = 1)    
    @Secured("object#data#delete")
    public String deleteProjectSnapshots(Snapshot[] deleteSnapshotList, Project project, String verificationCode) {
        String username = authService.getLoggedInUserName();
        userAccountService.isUserWithoutRootPrivilege(username);
        authService.validate2FAVerificationCode(username, verificationCode, false);
        return deleteProjectSnapshotsOps(deleteSnapshotList, project);
    }
    
    /**
     * Delete the manual snapshot configured, in the form of
     * <dataset>@<snapshotname>, and the snapshot of the same name on its sub-shares.
     * @param share The share whose manual snapshot is deleted.
     */
    @Secured("object#data#delete")
    private void deleteShareSnapshot(SubProject share, boolean notify, String jobID) {
        String path = share.getZfsDataSetName() + "@" + share.getManualSnapshotName();
        deleteSnapshotByName(path, true, notify, jobID);
        deleteSubshareSnapshot(share.getZfsDataSetName(), share.getManualSnapshotName(), notify, true, jobID);
    }
    
    /**
     * Delete the snapshot with the given name on every sub-share of the given
     * dataset where it exists.
     * @param parentZfsDatasetName
     * @param snapshotName 
     */
    public void deleteSubshareSnapshot(String parentZfsDatasetName, String snapshotName, boolean notify, boolean recursive, String jobID) {
        // Deletes the named snapshot on each file system from filesystems(true) of the parent
        // where it exists.
        ZFSObject shareZfsObject = libzfs.open(parentZfsDatasetName);
        List<ZFSObject> filesystems = shareZfsObject.filesystems(true);
        for (ZFSObject filesystem: filesystems) {
            String snapshotPathForSubshare = filesystem.getName() + "@" + snapshotName;
            // Only the name is needed, so the object is disposed before the delete.
            filesystem.dispose();
            // check if snapshot exists.
            if (libzfs.exists(snapshotPathForSubshare)) {
                deleteSnapshotByName(snapshotPathForSubshare, recursive, notify, jobID);
            }
        }
        shareZfsObject.dispose();
    }
    
    /**
     * Routed by data path through AutoForward, then runs the same local delete.
     */
    @Override
    @AutoForward(paramType=AutoForward.ForwardType.DATA_PATH)
    public void deleteSubshareSnapshotHA(String parentZfsDatasetName, String snapshotName, boolean notify, boolean recursive, String jobID){
      deleteSubshareSnapshot( parentZfsDatasetName, snapshotName, notify, recursive, jobID);        
    }
    /**
     * Delete the manual snapshot configured, in the form of
     * <dataset>@<snapshotName>, and the snapshot of the same name on its shares and volumes.
     * @param project A project instance.
     */
    @Secured("object#data#delete")
    private void deleteProjectSnapshot(Project project, boolean notify, String jobID) {
        // Deletes the project snapshot, then the same-named snapshot on every share and volume
        // below it, those without events.
        String path = project.getZfsDataSetName() + "@" + project.getManualSnapshotName();
        deleteSnapshotByName(path, true, notify, jobID);
      
        String snapshotName = project.getManualSnapshotName();
        // Names are relative and recursive, e.g. "fs1" or "fs1/sub".
        Map<String, List<String>> subProjectsMap = getAllDatasetsHavingProjectSnapshot(project, snapshotName);
        List<String> subProjects = subProjectsMap.get("shares");       
        // addAll joins the volume names onto the share list held in the returned map.
        subProjects.addAll(subProjectsMap.get("volumes"));
        for (String subProjectName: subProjects) {
            path = project.getZfsDataSetName() + "/" + subProjectName + "@" + snapshotName;
            deleteSnapshotByName(path, true, false, jobID);
        }
        
    }
    /**
     * Deletes one snapshot and verifies it is gone. Migration and replication state decide whether
     * it may go, and a sync replication config decides whether libzfs or the sync replication
     * service destroys it.
     */
    @Override
    @AutoForward(paramType=AutoForward.ForwardType.DATA_PATH)
    @Secured("path#data#delete")    
    public void deleteSnapshotByName(String path, boolean recursive, boolean notify, String jobID) {
        
        if (!libzfs.exists(path)) {
            // if its a VSS snapshot, it is possible that the VSS snapshot 
            // is re-named after a vss clone mounting.
            if (path.indexOf("@VSS-") <= 1) {
                // A path where "@VSS-" starts at index 1 or earlier, or is absent, is treated as a
                // plain missing snapshot.
                throw new ZebiException("Invalid snapshot path " + path, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            }
            // The renamed snapshot is the one whose quiesce detail records this original path.
            String renamedSnapshotPath = searchRenamedSnapshot(path);
            if (StringUtil.isEmpty(renamedSnapshotPath) || (!libzfs.exists(renamedSnapshotPath))) {
                throw new ZebiException("Invalid snapshot path " + path, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            }
            path = renamedSnapshotPath; 
        }
        // Get the actual path (except the '@<snapshotName>' part)
        String zfsPath = path.substring(0, path.indexOf("@"));
        // Get the dataset's type
        String type = ProjectServiceHelper.getObjectType(zfsPath);
        // Open the ZFSObject to cache the existing state.
        ZFSObject zfsObject;
        try {
            zfsObject = libzfs.open(path);
        } catch (ZFSException e) {
            // EZFS_NOENT gives a "does not exists" message; any other open error a generic one.
            if (e.getCode() == ErrorCode.EZFS_NOENT) {
                throw new ZebiException("Dataset " + path + " does not exists", e);
            }
            throw new ZebiException("Unable to open dataset " + path + " for deletion", e);
        }
        
        // We need these pieces of information to create the event data.
        DatasetPath datasetPath = new DatasetPath(path);
        String poolName = datasetPath.getPoolName();
        String containerName = datasetPath.getContainerName();
        String projectName = datasetPath.getProjectName();
        String datasetName = datasetPath.getDatasetName();
        String snapshotName = datasetPath.getSnapshotName();
        
        if (migrationService.isSnapshotUsedForMigration(path, true)) {
            migrationService.checkIfMigrationIsActiveOnDatasetAndDependants(zfsPath, snapshotName, false);            
        }

        // Lets calculate jobID
        if (jobID == null) {
            // Without a job id each call gets its own event id.
            jobID = UUID.randomUUID().toString();
        }

        // Construct the event general data.
        Map<String, String> eventDescriptionParameters = new HashMap<>();
        
        eventDescriptionParameters.put("<snapshot_name>", snapshotName + " {" + zfsPath + "}");
        
        EventGeneralData eventGeneralData = new EventGeneralData(jobID, zfsPath, "snapshot-service",
                eventDescriptionParameters);

        // Now create the event data for this snapshot
        SnapshotEventData snapshotEventData = new SnapshotEventData(poolName, containerName, projectName, type, datasetName,
                snapshotName, null, null);
        
        // A snapshot in use by replication is refused; the object is disposed first.
        if (replicationService.isReplicationInProgressForSnapshot(poolName, path)) {
           logger.error("Snapshot:{} is being currently used by replication service, not removable.", path); 
           if (zfsObject != null) {
                zfsObject.dispose();
                zfsObject = null;
            }
           throw new ZebiException("Unable to delete. Snapshot" + path + " is currently in use by the replication." , ZebiErrorCode.EZEBI_RESOURCE_INUSE);
        }
        
        try {
            // With a sync replication config, deletion goes through that service instead of
            // libzfs.
            Project proj = projectService.getProject(datasetPath.getProjectPath());
            SyncReplicationConfig config = null;
            if (proj != null) { 
                
                    config = syncRepService.getSyncReplicationConfigByGuid(poolName, proj.getGuid());
                    
            }
            if(config == null) {
                zfsObject.destroy(recursive);
                zfsObject.dispose();
                zfsObject = null;
            }
            else {
                syncRepService.deleteSnapshot(config, recursive, path);
            } 
        } catch (Exception e) {
            String errorMessage = "Reason: " + e.getMessage();
            // notify of the failure if required
            if (notify) {
                // The failed event is sent only with notify; the exception is thrown either way.
                SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_DELETE_FAILED;
                eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,
                        snapshotEventData);
            }
            logger.error("Unable to delete snapshot " + path + " " + errorMessage, e);
            throw new ZebiException("Unable to delete snapshot " + path, e);
        } finally {
			if (zfsObject != null) {
				zfsObject.dispose();
				zfsObject = null;
			}
		}

        // Reopening proves the result: EZFS_NOENT means deleted and sends the success event; any
        // other error sends a failed event and throws.
        try {
            // Lets validate if the snapshot is indeed destroyed
            zfsObject = libzfs.open(path);
        } catch (ZFSException e) {
            if (e.getCode() != ErrorCode.EZFS_NOENT) {
                // There are some snapshots which cannot be deleted.
                // e.g. the clone mounted snapshots.
                if (notify) {
                    String errorMessage = " Snapshot " + path + " failed to be destroyed, There may be clones depending on this snapshot.";
                    eventGeneralData.setErrorMessage(errorMessage);
                    
                    SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_DELETE_FAILED;
                    eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,
                            snapshotEventData);
                }
                logger.debug("Unable to destroy snapshot : {}. There may be clones depending on this snapshot.", path);
                throw new ZebiException("Unable to delete dataset " + path, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND, e);
            }
            // notify when deleted successfully
            if (notify) {
                SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_DELETED_SUCCESSFULLY;
                eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,
                        snapshotEventData);
            }
            logger.debug("Destroyed snapshot : {}", path);
            
        } finally {
			if (zfsObject != null) {
				zfsObject.dispose();
				zfsObject = null;
			}
		}
    }

    /**
     * Deletes a schedule only if an active one has that id, then fires a DELETED scheduler event;
     * an unknown or inactive id is an invalid argument.
     */
    @Override
    @RemotingInclude
    @AutoForward(paramType=AutoForward.ForwardType.DATA_OBJECT)
    @Secured("object#data#delete")
    public void deleteShareSnapshotSchedule(SnapshotSchedule sch) {
        String poolName = ProjectServiceHelper.getPoolNameFromDatasetName(sch.getDatasetPath());
        JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(poolName);
        if (null != jdbcSnapshotScheduleDao.findActiveScheduleByIdVal(sch.getId())) {
            jdbcSnapshotScheduleDao.delete(sch.getId());
            notifyScheduleRemoved(sch);
        } else {
            throw new ZebiException("Specified schedule id does not exist.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

	/**
	 * Removes all schedules of the path after checking the dataset exists, then notifies with a
	 * schedule object built only from the path and its project flag.
	 */
	@Override
	@AutoForward(paramType=AutoForward.ForwardType.DATA_PATH)
	public void deleteSnapshotSchedules(String path) {
		DatasetPath dataset = new DatasetPath(path);
		if(!projectService.checkIfDatasetExists(dataset.getDatasetPath()))
		{
			throw new ZebiException("Dataset does not exist.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
		}
		JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(dataset.getPoolName());
		jdbcSnapshotScheduleDao.deleteByPath(path, false);
		SnapshotSchedule sch = new SnapshotSchedule();
		sch.setDatasetPath(path);
		sch.setProjectSnapshot(dataset.isProjectSnapshot());
		notifyScheduleRemoved(sch);
	}

	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public List<SnapshotSchedule> fetchSnapshotSchedulesForShare(SubProject share) {
		String path = share.getZfsDataSetName();
		JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(share.getPoolName());
		List<SnapshotSchedule> list = jdbcSnapshotScheduleDao.getSchedulesForShare(path);
		for(SnapshotSchedule sch:list){
			String ruleDisplayString = SchedulerUtils.getRuleDisplayString(sch);
			sch.setRuleDisplay(ruleDisplayString);
			if(sch.getStartDate() != null)
			{
				// start date is stored in local time; hand it out as UTC
				Calendar localStartDate = Calendar.getInstance();
				localStartDate.setTimeInMillis(sch.getStartDate().getTime());
				Calendar utcStartDate = SchedulerUtils.convertLocaltoUTCCalendar(localStartDate);
				sch.setStartDate(new Timestamp(utcStartDate.getTimeInMillis()));
			}
		}
		return list;
	}

	/**
	 * Project variant, reading getSchedulesForProject.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public List<SnapshotSchedule> fetchSnapshotSchedulesForProject(Project project) {
		String path = project.getZfsDataSetName();
		logger.debug("fetching the following schedules for path: {}", path);
		JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(project.getPoolName());
		List<SnapshotSchedule> list = jdbcSnapshotScheduleDao.getSchedulesForProject(path);
		for(SnapshotSchedule sch:list){
			String ruleDisplayString = SchedulerUtils.getRuleDisplayString(sch);
			sch.setRuleDisplay(ruleDisplayString);
			if(sch.getStartDate() != null)
			{
				// start date is stored in local time; hand it out as UTC
				Calendar localStartDate = Calendar.getInstance();
				localStartDate.setTimeInMillis(sch.getStartDate().getTime());
				Calendar utcStartDate = SchedulerUtils.convertLocaltoUTCCalendar(localStartDate);
				sch.setStartDate(new Timestamp(utcStartDate.getTimeInMillis()));
			}
		}
		return list;
	}

	/**
	 * Creates snapshotName on path, directly or through the sync replication service, with
	 * optional in-progress, success and failure events. Errors are rethrown after the failure
	 * event.
	 */
	@Override
	@Secured("path#data#create")
	@AutoForward(paramType=AutoForward.ForwardType.DATA_PATH)
	public void createSnapshotByPath(String path, String snapshotName, boolean isManual, String quiesceStatus, boolean notify, String failVMList) {
		// Opened outside the try, so a missing dataset throws before any event.
		ZFSObject zfsObject = libzfs.open(path);
		DatasetPath datasetPath = new DatasetPath(path);
		String projectName = datasetPath.getProjectName();
		String poolName = datasetPath.getPoolName();
		String containerName = datasetPath.getContainerName();
		String datasetName = datasetPath.getDatasetName();
		String datasetType = ProjectServiceHelper.getObjectType(zfsObject);
		String version = "";
		String luName = subProjectService.getZfsLuName(zfsObject, path, version);
		String snapshotTitle = snapshotName + " {" + datasetPath + "}";
		Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
		eventDescriptionParameters.put("<snapshot_name>", snapshotTitle);
		// One id ties the in-progress, success and failure events together.
		String uuid = UUID.randomUUID().toString();
		if(notify)
		{
			// Event send failures are only logged and never block the snapshot.
			try{
				EventGeneralData eventGeneralData = new EventGeneralData(uuid, snapshotTitle, "snapshot-service-scheduler", eventDescriptionParameters);
				SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CREATION_IN_PROGRESS;
				SnapshotEventData snapshotEventData = new SnapshotEventData(poolName, containerName, projectName, datasetType, datasetName, snapshotName, quiesceStatus, Boolean.valueOf(isManual));
				eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData, snapshotEventData);
			}catch(Exception e){
				logger.error("Unable to create snapshot creation notification for {} '{}'.", datasetType, path);
			}
		}
		try{
			String repState = "DISABLE";
			String action = String.format("Create snapshot (path) is not allowed on '%s'", path);
			luName = subProjectService.getZfsLuName(zfsObject, path, version);
			// The returned state decides: "DISABLE" takes a direct snapshot and "SOURCE" goes
			// through the sync replication config; any other state takes no snapshot here.
			repState = syncRepService.checkSyncReplicationStateValidDataset(path, action, luName, datasetType);
			if("DISABLE".equals(repState))
			{
				ZFSSnapshot zfsSnapshot = zfsObject.createSnapshot(snapshotName);
				zfsSnapshot.dispose();
			}
			else if("SOURCE".equals(repState))
			{
				// dataset is a sync replication source: snapshot through the replication config
				Project proj = projectService.getProject(datasetPath.getProjectPath());
				SyncReplicationConfig config = null;
				if(proj != null)
				{
					config = syncRepService.getSyncReplicationConfigByGuid(poolName, proj.getGuid());
				}
				// A SOURCE dataset without project or config is an error; the detail says which
				// one was missing.
				if(null == config)
				{
					throw new ZebiException("Failed to find replication configuration for replicated snapshot", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND, String.format("Missing %s", null == proj ? "project" : "syncrep config"));
				}
				syncRepService.takeSyncrepSnapshots(config, path, snapshotName, false);
			}
			if(notify)
			{
				try{
					EventGeneralData eventGeneralData = new EventGeneralData(uuid, snapshotTitle, "snapshot-service-scheduler", eventDescriptionParameters);
					SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CREATED_SUCCESSFULLY;
					SnapshotEventData snapshotEventData = new SnapshotEventData(poolName, containerName, projectName, datasetType, datasetName, snapshotName, quiesceStatus, Boolean.valueOf(isManual));
					// The list of VMs whose quiesce failed travels on the success event when
					// given.
					if(!StringUtil.isWhite(failVMList))
					{
						snapshotEventData.setQuiesceFailedVMList(failVMList);
					}
					eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData, snapshotEventData);
				}catch(Exception e){
					logger.error("Unable to create snapshot creation notification for {} '{}'.", datasetType, path);
				}
			}
		}catch(Exception e){
			if(notify)
			{
				try{
					String errorMessage = e.getMessage();
					EventGeneralData eventGeneralData = new EventGeneralData(uuid, snapshotTitle, "snapshot-service-scheduler", eventDescriptionParameters, errorMessage);
					SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CREATION_FAILED;
					SnapshotEventData snapshotEventData = new SnapshotEventData(poolName, containerName, projectName, datasetType, datasetName, snapshotName, quiesceStatus, Boolean.valueOf(isManual));
					eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData, snapshotEventData);
				}catch(Exception e1){
					logger.error("Unable to create snapshot creation notification for {} '{}'.", datasetType, path);
				}
			}
			throw e;
		}finally{
			zfsObject.dispose();
		}
	}

	/**
	 * Takes a snapshot with a private LibZFS handle and no events, checks or reservation; the
	 * snapshot, dataset and handle are disposed on every path.
	 */
	@Override
	@Secured("path#data#create")
	@AutoForward(paramType=AutoForward.ForwardType.DATA_PATH,paramIndex=0)
	public void createFastSnapshotByPath(String path, String snapshotName) {
		LibZFS mylibzfs = new LibZFS();
		try{
			ZFSObject zfsObject = mylibzfs.open(path);
			try{
				ZFSSnapshot snapshot = zfsObject.createSnapshot(snapshotName);
				snapshot.dispose();
			}finally{
				zfsObject.dispose();
			}
		}finally{
			mylibzfs.dispose();
		}
	}

	/**
	 * Records the quiesce outcome with an empty client machine and no final snapshot.
	 */
	@Override
	@Secured({"path#data#create","path#data#update_property"})
	@AutoForward(paramType=AutoForward.ForwardType.DATA_PATH,paramIndex=0)
	public void setQuiesceResult(String snapshotPath, String quiesceStatus, String quiesceDetail)
	{
		doSetQuiesceResult(snapshotPath, quiesceStatus, quiesceDetail,"","");
	}
	
	@Override
	@Secured({"path#data#create","path#data#update_property"})
	@AutoForward(paramType=AutoForward.ForwardType.DATA_PATH,paramIndex=0)
	public void setQuiesceResultEx(String snapshotPath, String quiesceStatus, String quiesceDetail, String quiesceClientMachine, String zfsSnapshotFinalName)
	{
		doSetQuiesceResult(snapshotPath, quiesceStatus, quiesceDetail, quiesceClientMachine, zfsSnapshotFinalName);
	}
    
    /**
     * Writes status, detail and client machine to the snapshot. A final snapshot name is resolved
     * under the project path and stored only if it exists. Errors are logged, not thrown.
     */
    public void doSetQuiesceResult(String snapshotPath, String quiesceStatus, String quiesceDetail, String quiesceClientMachine, String zfsSnapshotFinalName)
    {
        ZFSObject zfsObject = null;
        try{
            zfsObject = libzfs.open(snapshotPath);
            zfsObject.setProperty("com.selsario.zebi:quiesce_status",quiesceStatus);
            zfsObject.setProperty("com.selsario.zebi:quiesce_detail",quiesceDetail);
            zfsObject.setProperty("com.selsario.zebi:quiesce_clientmachine",quiesceClientMachine);
            if (!StringUtil.isWhite(zfsSnapshotFinalName)){
                DatasetPath dsFinalSnap = new DatasetPath(snapshotPath);
                // Snapshot "pool/Local/p1/fs1@s" with final name "c1@s" gives
                // "pool/Local/p1/c1@s".
                String finalAutoRecovSnapPath = dsFinalSnap.getProjectPath() + "/" + zfsSnapshotFinalName;
                if (libzfs.exists(finalAutoRecovSnapPath)){
                    zfsObject.setProperty("com.selsario.zebi:quiesce_finalsnapshot",finalAutoRecovSnapPath);
                }
            }
        }catch(Exception e){
            logger.error("Unable to set quiesce result for snapshot " + snapshotPath, e);
        }finally{
            if(zfsObject != null){zfsObject.dispose();}
        }
    }

	
	/**
	 * Renames a snapshot; oldSnapshotName is opened directly, so it must be a full path. Errors
	 * are logged and rethrown unchanged.
	 */
	@Override
    @Secured({"path#data#create","path#data#update_property"})
	@AutoForward(paramType=AutoForward.ForwardType.DATA_PATH,paramIndex=0)
	public void renameSnapshot(String oldSnapshotName, String newSnapshotName) {
		ZFSObject zfsObject = libzfs.open(oldSnapshotName);
		try{
			// rename snapshot
			zfsObject.rename(newSnapshotName, false);
		}catch(Throwable th){
			logger.error("Failed to rename snapshot from {} to {}, error:{}", oldSnapshotName, newSnapshotName, th.toString());
			throw th;
		}finally{
			zfsObject.dispose();
		}
	}
	
    /**
     * Promotes the clone at clonePath; the object is disposed even when promote throws.
     */
    @Secured({"path#data#create"})
    public void promoteClone(String clonePath) {
        ZFSObject zfsObject = libzfs.open(clonePath);
        try{
            // promote
            zfsObject.promote();
        }finally{
            zfsObject.dispose();
        }
    }

	
	/**
	 * Scans every snapshot of the dataset for one whose quiesce detail equals vssSnapshotPath; the
	 * last match wins, and "" means no match or no "@".
	 */
	public String searchRenamedSnapshot(String vssSnapshotPath)
	{
		String snapshotFound = "";
		if(!StringUtil.isEmpty(vssSnapshotPath))
		{
			int i = vssSnapshotPath.indexOf("@");
			if(i>0)
			{
				final String zfsDatasetPath = vssSnapshotPath.substring(0, i);
				PoolResource poolResource = poolResourceService.getPoolResourceByDataset(zfsDatasetPath);
				ZFSObject dataset = libzfs.open(zfsDatasetPath);
				List<ZFSSnapshot> snapshots = dataset.snapshotList(new PoolStoppableChecker(poolResource));
				for(ZFSSnapshot snapshot:snapshots){
					String quiesceDetail = snapshot.getUserProperty("com.selsario.zebi:quiesce_detail");
					if(vssSnapshotPath.equals(quiesceDetail))
					{
						snapshotFound = snapshot.getName();
					}
					snapshot.dispose();
				}
				dataset.dispose();
			}
		}
		return snapshotFound;

	}
	
	/**
	 * Promotes the newest clone of the newest snapshot that has clones, renames the replication
	 * snapshots under it and returns its name, or null when no snapshot has clones.
	 */
	@Override
	@RemotingInclude
    @Secured({"path#data#create"})
	public String promoteCloneFromLatestSnapshot(String zfsDatasetPath) {
		ZFSObject dataset = libzfs.open(zfsDatasetPath);
    	PoolResource poolResource = poolResourceService.getPoolResourceByDataset(zfsDatasetPath);
		final List<ZFSSnapshot> snapshots = dataset.snapshotList(new PoolStoppableChecker(poolResource));
		long latestTimeStamp = 0;
		ZFSSnapshot latestSnapshot = null;
		for(ZFSSnapshot snapshot:snapshots){
			String creationTimeInEpoch = snapshot.getZfsProperty(zfs_prop_t.ZFS_PROP_CREATION);
			long timeInEpoch = Long.parseLong(creationTimeInEpoch);
			// Strictly greater creation time, so among snapshots created in the same second the
			// first one found is kept.
			if(timeInEpoch > latestTimeStamp&&hasClones(snapshot))
			{
				latestTimeStamp = timeInEpoch;
				latestSnapshot = snapshot;
			}
		}
		
		final List<ZFSObject> clones ; 
		String promotedCloneName = null;
		// Reset so the clone search picks by creation time on its own, independent of the snapshot
		// search.
		latestTimeStamp = 0;
		ZFSObject latestClone = null;
		if(latestSnapshot!=null)
		{
			clones = latestSnapshot.clones(true);
			for(ZFSObject clone:clones){
				String creationTimeInEpoch = clone.getZfsProperty(zfs_prop_t.ZFS_PROP_CREATION);
				long timeInEpoch = Long.parseLong(creationTimeInEpoch);
				if(timeInEpoch > latestTimeStamp)
				{
					latestClone = clone;
					latestTimeStamp = timeInEpoch;
				}
			}
			
			promotedCloneName = latestClone.getName();
			try {
				latestClone.promote();
				// The rename runs only after a successful promote; a failure in either throws the
				// same promote error.
				snapshotHelper.renameReplicationSnapshots(promotedCloneName,true);

			} catch (Exception e) {
				logger.error("Failed to promote clone: "+promotedCloneName+" for: "+zfsDatasetPath+". ", e);
				throw new ZebiException("Failed to promote clone: "+promotedCloneName+" for: "+zfsDatasetPath+". ");
			}finally{
				for (ZFSObject clone : clones) {
					clone.dispose();
				}
				for(ZFSSnapshot snapshot:snapshots){
					snapshot.dispose();
				}
				dataset.dispose();
			}
		} else {
			for(ZFSSnapshot snapshot:snapshots){
				snapshot.dispose();
			}
			dataset.dispose();
		}
		return promotedCloneName;
	}

	/**
	 * Lists clones of every snapshot created strictly after the datastore's manual snapshot;
	 * clones of the manual snapshot itself are not included.
	 */
	@RemotingInclude
    @Secured("method#data#read")
	public List<String> getAllClonesFromLaterSnapshots(VMWareZebiDatastore vz) {
		List<String> cloneList = new ArrayList<String>();
		ZFSObject dataset = libzfs.open(vz.getZfsDatasetPath());
    	PoolResource poolResource = poolResourceService.getPoolResourceByDataset(vz.getZfsDatasetPath());
		final List<ZFSSnapshot> snapshots = dataset.snapshotList(new PoolStoppableChecker(poolResource));
		ZFSSnapshot manualSnapshot = (ZFSSnapshot) libzfs.open(vz.getZfsDatasetPath()+"@"+vz.getManualSnapshotName());
		long latestTimeStamp = Long.parseLong(manualSnapshot.getZfsProperty(zfs_prop_t.ZFS_PROP_CREATION));

		manualSnapshot.dispose();
		for(ZFSSnapshot snapshot:snapshots){
			String creationTimeInEpoch = snapshot.getZfsProperty(zfs_prop_t.ZFS_PROP_CREATION);
			long timeInEpoch = Long.parseLong(creationTimeInEpoch);
			if(timeInEpoch > latestTimeStamp)
			{
				for(ZFSObject clone:snapshot.clones())
				{
					String clonePath = clone.getName();
					cloneList.add(clonePath);
					clone.dispose();
				}
			}
			snapshot.dispose();
		}
		dataset.dispose();
		
		return cloneList;
	}

	/**
	 * Promotes the first clone of the newest later snapshot that has clones; returns its name, or
	 * null when none has.
	 */
	@Override
	@Secured("auth#")
	public String promoteCloneFromLaterSnapshot(VMWareZebiDatastore vz) {
		ZFSObject dataset = libzfs.open(vz.getZfsDatasetPath());
    	PoolResource poolResource = poolResourceService.getPoolResourceByDataset(vz.getZfsDatasetPath());
		final List<ZFSSnapshot> snapshots = dataset.snapshotList(new PoolStoppableChecker(poolResource));
		ZFSSnapshot manualSnapshot = (ZFSSnapshot) libzfs.open(vz.getZfsDatasetPath()+"@"+vz.getManualSnapshotName());
		long latestTimeStamp = Long.parseLong(manualSnapshot.getZfsProperty(zfs_prop_t.ZFS_PROP_CREATION));
		manualSnapshot.dispose();
		ZFSSnapshot latestSnapshot = null;
		for(ZFSSnapshot snapshot:snapshots){
			String creationTimeInEpoch = snapshot.getZfsProperty(zfs_prop_t.ZFS_PROP_CREATION);
			long timeInEpoch = Long.parseLong(creationTimeInEpoch);
			if(timeInEpoch > latestTimeStamp&&hasClones(snapshot))
			{
				latestTimeStamp = timeInEpoch;
				latestSnapshot = snapshot;
			}
		}
		
		String promotedCloneName = null;
		if(latestSnapshot!=null)
		{
			final List<ZFSObject> clones = latestSnapshot.clones(true);
			// Takes the first clone in list order, not the newest one.
			promotedCloneName = clones.get(0).getName();
			try {
				clones.get(0).promote();
			} catch (Exception e) {
				logger.error("Failed to promote clone: "+promotedCloneName+" for: "+vz.getZfsDatasetPath()+". ", e);
				throw new ZebiException("Failed to promote clone: "+promotedCloneName+" for: "+vz.getZfsDatasetPath()+". ");
			}finally{
				for (ZFSObject clone : clones) {
					clone.dispose();
				}
				for(ZFSSnapshot snapshot:snapshots){
					snapshot.dispose();
				}
				dataset.dispose();
			}
		} else {
			for(ZFSSnapshot snapshot:snapshots){
				snapshot.dispose();
			}
			dataset.dispose();
		}
		return promotedCloneName;
	}

	/**
	 * Opens and disposes the clones only to count them.
	 */
	private boolean hasClones(ZFSSnapshot snapshot) {
		List<ZFSObject> clones = snapshot.clones(true);
		for (ZFSObject clone : clones) {
			clone.dispose();
		}
		return clones.size() > 0;
	}

	/**
	 * Expands each template twice: under its name with quiesce "Off" and under name + "+Quiesce"
	 * with quiesce "On", both starting at UTC midnight today. Profile "Daily" yields keys "Daily"
	 * and "Daily+Quiesce".
	 */
	@RemotingInclude
	@Secured("method#data#read")
	public Map<String, List<SnapshotSchedule>> getAllSnapshotProfiles() {
		Map<String, List<Schedule>> apm = scheduleProfileDao.getAllProfilesMap();
		Map<String, List<SnapshotSchedule>> result = new HashMap<String, List<SnapshotSchedule>>();
		Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		for (Entry<String, List<Schedule>> entry : apm.entrySet()) {
			List<SnapshotSchedule> ssList = new ArrayList<SnapshotSchedule>();
			for (Schedule schedule : entry.getValue()) {
				SnapshotSchedule ss = new SnapshotSchedule();
				ss.setIntervalType(schedule.getIntervalType());
				ss.setRepeatInterval(schedule.getRepeatInterval());
				ss.setHh(schedule.getHh());
				ss.setMm(schedule.getMm());
				ss.setDay(schedule.getDay());
				ss.setDayOfMonth(schedule.getDayOfMonth());
				ss.setDaysOfWeek(schedule.getDaysOfWeek());
				ss.setEndTime(schedule.getEndTime());
				ss.setMaxNumberOfSnapshots(schedule.getMaxNumberOfSnapshots());
				ss.setRetentionPeriod(schedule.getRetentionPeriod());
				ss.setQuiesce("Off");
				ss.setStartDate(new Timestamp(today.getTimeInMillis()));
				ssList.add(ss);
			}

			List<SnapshotSchedule> ssQuiesceList = new ArrayList<SnapshotSchedule>();
			for (Schedule schedule : entry.getValue()) {
				SnapshotSchedule ss = new SnapshotSchedule();
				ss.setIntervalType(schedule.getIntervalType());
				ss.setRepeatInterval(schedule.getRepeatInterval());
				ss.setHh(schedule.getHh());
				ss.setMm(schedule.getMm());
				ss.setDay(schedule.getDay());
				ss.setDayOfMonth(schedule.getDayOfMonth());
				ss.setDaysOfWeek(schedule.getDaysOfWeek());
				ss.setEndTime(schedule.getEndTime());
				ss.setMaxNumberOfSnapshots(schedule.getMaxNumberOfSnapshots());
				ss.setRetentionPeriod(schedule.getRetentionPeriod());
				ss.setQuiesce("On");
				ss.setStartDate(new Timestamp(today.getTimeInMillis()));
				ssQuiesceList.add(ss);
			}

			result.put(entry.getKey(), ssList);
			result.put(entry.getKey() + "+Quiesce", ssQuiesceList);
		}
		return result;
	}

	/**
	 * Rule text plus retention with the unit its interval type implies and a quiesce note. A Day
	 * rule with retention 2 ends " Keep for 2 Week(s)."; an unknown type gets no unit.
	 */
	private String getFullDisplayString(SnapshotSchedule ss) {
		String displayString = SchedulerUtils.getRuleDisplayString(ss);
		displayString += " Keep for " + ss.getRetentionPeriod();

		switch (ss.getIntervalType()) {
		case "Minute":
			displayString += " Day(s).";
			break;
		case "Hour":
			displayString += " Day(s).";
			break;
		case "Day":
			displayString += " Week(s).";
			break;
		case "Week":
			displayString += " Month(s).";
			break;
		case "Month":
			displayString += " Year(s).";
			break;
		}

		if ("On".equals(ss.getQuiesce()))
			displayString += " Quiesce.";

		return displayString;
	}

	/**
	 * Labels for every template key, the "+Quiesce" variants included.
	 */
	@RemotingInclude
	@Secured("method#data#read")
	public Map<String, List<String>> getAllSnapshotTemplateRules() {
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		Map<String, List<SnapshotSchedule>> profiles = getAllSnapshotProfiles();

		for (Entry<String, List<SnapshotSchedule>> entry : profiles.entrySet()) {
			List<String> labels = new ArrayList<String>();
			for (SnapshotSchedule ss : entry.getValue()) {
				labels.add(getFullDisplayString(ss));
			}
			result.put(entry.getKey(), labels);
		}

		return result;
	}

	/**
	 * The project's rules as full display strings, or the single entry "No snapshots." when it has
	 * none.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public List<String> getProjectSnapshotRulesDisplayList(Project project) {
		List<SnapshotSchedule> snapSchedules = fetchSnapshotSchedulesForProject(project);
		List<String> ruleDisplayList = new ArrayList<String>();
		if (snapSchedules.size() < 1) {
			ruleDisplayList.add("No snapshots.");
		} else {
			for (SnapshotSchedule ss : snapSchedules) {
				ruleDisplayList.add(getFullDisplayString(ss));
			}
		}
		return ruleDisplayList;
	}

	/**
	 * An unknown or null name gives an empty list.
	 */
	public List<SnapshotSchedule> getSnapshotSchedulesFromTemplateRuleName(String ruleName) {
		Map<String, List<SnapshotSchedule>> profiles = getAllSnapshotProfiles();
		if (!profiles.containsKey(ruleName))
			return new ArrayList<SnapshotSchedule>();
		return profiles.get(ruleName);
	}

	/**
	 * Applies the project's template group once: a non-null schedule list, even an empty one,
	 * counts as having rules, and a null, "None" or "Custom" group does nothing.
	 */
	public void createDefaultSnapshotRules(Project project) {
		if (project.getSnapshotScheduleList() != null) // Already rules exists
														// for this object
			return;

		String groupName = project.getSnapshotTemplateGroupName();
		// The lookup runs before the group name check but is only used for a real template.
		List<SnapshotSchedule> scheduleList = getSnapshotSchedulesFromTemplateRuleName(groupName);

		if (groupName == null || "None".equals(groupName) || "Custom".equals(groupName)) {
			// Do nothing, if group is custom or none
			return;
		} else {
			saveSnapshotSchedulesOfProjectOps(scheduleList.toArray(new SnapshotSchedule[scheduleList.size()]), project);
		}

	}

	/**
	 * Same rule for shares and volumes, saved through the sub-project path.
	 */
	public void createDefaultSnapshotRules(SubProject subProject) {
		if (subProject.getSnapshotScheduleList() != null) // Already rules
															// exists for this
															// object
			return;

		String groupName = subProject.getSnapshotTemplateGroupName();
		List<SnapshotSchedule> scheduleList = getSnapshotSchedulesFromTemplateRuleName(groupName);

		if (groupName == null || "None".equals(groupName) || "Custom".equals(groupName)) {
			// Do nothing, if group is custom or none
			return;
		} else {
			saveSnapshotSchedulesOfSubProjectOps(
					scheduleList.toArray(new SnapshotSchedule[scheduleList.size()]), subProject);
		}

	}

	/**
	 * Lists the file systems and volumes under the project that have snapshotName, split into
	 * "shares" and "volumes". Names are relative to the project, e.g. "fs1/sub", unless absolute
	 * paths are asked for; other dataset types are skipped.
	 */
	public Map<String, List<String>> getAllDatasetsHavingProjectSnapshot(Project project, String snapshotName,
			boolean recurseFileSystems, final boolean subProjectAbsolutePathRequired) {
		Map<String, List<String>> resMap = new HashMap<>();
		List<String> shareList = new ArrayList<>();
		List<String> volumeList = new ArrayList<>();
		ZFSObject zfsProject = libzfs.open(project.getZfsDataSetName());
		List<ZFSObject> zfsSubProjectList = zfsProject.filesystems(recurseFileSystems);
		for (ZFSObject zfsSubProject : zfsSubProjectList) {
			String subProjectSnapshot = zfsSubProject.getName() + "@" + snapshotName;
			if (libzfs.exists(subProjectSnapshot)) {
				String baseName = project.getPoolName() + "/" + project.getContainerName() + "/"
						+ project.getProjectName();

				String subProjectName;

				if (subProjectAbsolutePathRequired) {
					subProjectName = zfsSubProject.getName();
				} else {

					// Relative names assume the project's dataset path equals
					// pool/container/project.
					subProjectName = zfsSubProject.getName().substring(baseName.length() + 1,
							zfsSubProject.getName().length());
				}

				if (zfsSubProject.getType() == ZFSType.FILESYSTEM)
					shareList.add(subProjectName);
				else if (zfsSubProject.getType() == ZFSType.VOLUME)
					volumeList.add(subProjectName);

			}
			zfsSubProject.dispose();
		}
		resMap.put("shares", shareList);
		resMap.put("volumes", volumeList);
		zfsProject.dispose();
		return resMap;
	}

	/**
	 * Recursive with relative names, the form the delete and rollback paths expect.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public Map<String, List<String>> getAllDatasetsHavingProjectSnapshot(Project project, String snapshotName) {
		return getAllDatasetsHavingProjectSnapshot(project, snapshotName, true, false);
	}

	/**
	 * Estimates what a project rollback removes: snapshots after the target on the project and on
	 * each share and volume that has it, plus clones of those later snapshots and their sizes.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public DatasetDependencyResult getAllDataSetsUnderEffectOnRollbackToProjectSnapshot(Project project,
			String snapshotName) {
		DatasetDependencyResult dependencyResult = new DatasetDependencyResult();
		Map<String, Integer> shareToDeletableSnapshotCountMap = new HashMap<>();
		Map<String, Integer> volumeToDeletableSnapshotCountMap = new HashMap<>();
		List<DatasetSnapshotCount> deletableShareToSnapshotCountList = new ArrayList<>();
		List<DatasetSnapshotCount> deletableVolumeToSnapshotCountList = new ArrayList<>();

		long totalSize = 0l;
		String projectPath = project.getZfsDataSetName();
		String projectSnapshotPath = projectPath + "@" + snapshotName;
		// Later snapshots are those that snapshots() lists after the target.
		List<String> snapshots = getSnapshotsAfter(projectSnapshotPath);

		// project snapshot count
		dependencyResult.setProjectSnapshotCount(snapshots.size());

		// The size total starts with the target snapshot's own size.
		totalSize += projectService.getSize(projectSnapshotPath);

		Map<String, List<String>> datasetMap = getAllDatasetsHavingProjectSnapshot(project, snapshotName);
		for (String shareName : datasetMap.get("shares")) {
			String sharePath = projectPath + "/" + shareName;
			List<String> snapshotList = getSnapshotsAfter(sharePath + "@" + snapshotName);
			// retainAll keeps only later snapshots that are clone origins, which works because
			// both lists hold full dataset@snapshot names.
			if (!snapshotList.isEmpty()) {
				// snapshots to be deleted count for share
				shareToDeletableSnapshotCountMap.put(sharePath, snapshotList.size());

				// deletable share and its snapshot count
				snapshotList.retainAll(getSubProjectSnapshotsHavingClones(sharePath));
				for (String snap : snapshotList) {
					Map<String, Object> tempMap = projectService.getDependents(snap);
					deletableShareToSnapshotCountList.addAll((List<DatasetSnapshotCount>) tempMap.get("shares"));
					totalSize += (long) tempMap.get("TotalSize");
				}
			}
		}

		for (String volumeName : datasetMap.get("volumes")) {
			String volumePath = projectPath + "/" + volumeName;
			List<String> snapshotList = getSnapshotsAfter(volumePath + "@" + snapshotName);
			if (!snapshotList.isEmpty()) {
				// snapshots to be deleted count for volume
				volumeToDeletableSnapshotCountMap.put(volumePath, snapshotList.size());
				// deletable volume and its snapshot count
				snapshotList.retainAll(getSubProjectSnapshotsHavingClones(volumePath));
				for (String snap : snapshotList) {
					Map<String, Object> tempMap = projectService.getDependents(snap);
					deletableVolumeToSnapshotCountList.addAll((List<DatasetSnapshotCount>) tempMap.get("volumes"));
					totalSize += (long) tempMap.get("TotalSize");
				}
			}
		}

		dependencyResult.setTotalSize(totalSize);
		dependencyResult.setSnapshotCountForShares(convertToDatasetSnapshotCountList(shareToDeletableSnapshotCountMap, false));
		dependencyResult.setSnapshotCountForVolumes(convertToDatasetSnapshotCountList(volumeToDeletableSnapshotCountMap, false));
		dependencyResult.setClonedShares(deletableShareToSnapshotCountList);
		dependencyResult.setClonedVolumes(deletableVolumeToSnapshotCountList);

		return dependencyResult;
	}

	/**
	 * For a project delete, counts per share and volume how many selected snapshots they hold,
	 * collects clones hanging off those snapshots, and moves cloned datasets out of the deletable
	 * counts. Sizes add each project snapshot and each dependent total.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public DatasetDependencyResult getAllDependentsForProjectSnapshot(Project project, Snapshot[] deleteSnapshotList) {
		DatasetDependencyResult dependencyResult = new DatasetDependencyResult();
		Map<String, Integer> snapshotCountForShares = new HashMap<>(); // eg: /pool1/p1/share/fs10@snap10
																		// : 2->
																		// 2
																		// shares
																		// on
																		// fs10
																		// is
																		// cloned
																		// on
																		// snap10
		Map<String, Integer> snapshotCountForVolumes = new HashMap<>();
		Map<String, Integer> clonedShares = new HashMap<>(); // eg: /pool1/p2/share/fs10 : 3 --> 3
																// shares out
																// of fs10 is
																// cloned. Based
																// on selected
																// snapshot size
		Map<String, Integer> clonedVolumes = new HashMap<>();
		long totalSize = 0l;

		dependencyResult.setProjectSnapshotCount(deleteSnapshotList.length);
		for (Snapshot snap : deleteSnapshotList) {
			String snapshotName = snap.getSnapshotName();
			// Each selected project snapshot adds its own size.
			totalSize += projectService.getSize(snap.getPath()+"@"+snap.getSnapshotName());

			// shares and volumes having snapshots for the project of a snapshot
			// artifact.
			Map<String, List<String>> datasetMap = getAllDatasetsHavingProjectSnapshot(project, snapshotName, true,
					true);
			// Absolute paths here, so the keys line up with the dependents maps.
			for (String sharePath : datasetMap.get("shares")) {
				if (snapshotCountForShares.containsKey(sharePath)) {
					snapshotCountForShares.put(sharePath, snapshotCountForShares.get(sharePath) + 1);
				} else {
					snapshotCountForShares.put(sharePath, 1);
				}

				String shareSnapshotPath = sharePath + "@" + snapshotName;
				Map<String, Object> tempMap = projectService.getRawDependents(shareSnapshotPath);
				totalSize += (long) tempMap.get("TotalSize");
				// putAll overwrites, so a dataset seen under several snapshots keeps the last
				// count reported.
				clonedShares.putAll((Map<String, Integer>) tempMap.get("shares"));
			}
			for (String volumePath : datasetMap.get("volumes")) {
				if (snapshotCountForVolumes.containsKey(volumePath)) {
					snapshotCountForVolumes.put(volumePath, snapshotCountForVolumes.get(volumePath) + 1);
				} else {
					snapshotCountForVolumes.put(volumePath, 1);
				}

				String volumeSnapshotPath = volumePath + "@" + snapshotName;
				Map<String, Object> tempMap = projectService.getRawDependents(volumeSnapshotPath);
				totalSize += (long) tempMap.get("TotalSize");
				clonedVolumes.putAll((Map<String, Integer>) tempMap.get("volumes"));
			}
		}

		// remove non deletable shares from snapshotCountForShares list
		for (String sharePath : clonedShares.keySet()) {
			// A dataset with clones is reported only among the cloned ones, not as deletable.
			snapshotCountForShares.remove(sharePath);
		}
		// remove non deletable volumes from snapshotCountForVolumes list
		for (String volPath : clonedVolumes.keySet()) {
			snapshotCountForVolumes.remove(volPath);
		}

		dependencyResult.setSnapshotCountForShares(convertToDatasetSnapshotCountList(snapshotCountForShares, false));
		dependencyResult.setSnapshotCountForVolumes(convertToDatasetSnapshotCountList(snapshotCountForVolumes, false));
		// Cloned lists carry extra info: last access or creation time and used size.
		dependencyResult.setClonedShares(convertToDatasetSnapshotCountList(clonedShares, true));
		dependencyResult.setClonedVolumes(convertToDatasetSnapshotCountList(clonedVolumes, true));
		dependencyResult.setTotalSize(totalSize);
		return dependencyResult;
	}

	/**
	 * True as soon as any snapshot follows the target on the project or on a share or volume that
	 * holds it.
	 */
	@Override
	@AutoForward
	@Secured("object#data#read")
	public boolean projectContainsDependentsAfterSnapshot(Project project, String snapshotName) {
		String snapshotPath = project.getZfsDataSetName() + "@" + snapshotName;
		List<String> snapshots = getSnapshotsAfter(snapshotPath);
		if (snapshots.size() > 0)
			return true;

		else {
			Map<String, List<String>> datasetMap = getAllDatasetsHavingProjectSnapshot(project, snapshotName);
			for (String shareName : datasetMap.get("shares")) {
				String sharePath = project.getZfsDataSetName() + "/" + shareName;
				List<String> snapshotList = getSnapshotsAfter(sharePath + "@" + snapshotName);
				if (!snapshotList.isEmpty()) {
					return true;
				}
			}
			for (String volumeName : datasetMap.get("volumes")) {
				String volumePath = project.getZfsDataSetName() + "/" + volumeName;
				List<String> snapshotList = getSnapshotsAfter(volumePath + "@" + snapshotName);
				if (!snapshotList.isEmpty()) {
					return true;
				}
			}
		}

		return false;

	}

	/**
	 * True when any snapshot follows the target on this dataset.
	 */
	@Override
	@AutoForward
	@Secured("object#data#read")
	public boolean subprojectContainsDependentsAfterSnapshot(SubProject subProject, String snapshotName) {

		String snapshotPath = subProject.getZfsDataSetName() + "@" + snapshotName;
		List<String> snapshotList = getSnapshotsAfter(snapshotPath);
		if (!snapshotList.isEmpty())
			return true;

		return false;
	}

	/**
	 * Counts every snapshot of the sub-project, keeps those with clones and gathers their
	 * dependents; no total size is set.
	 */
	@Override
	@AutoForward
	@Secured("object#data#read")
	public DatasetDependencyResult getAllDataSetsUnderEffectOnDeleteSubProject(SubProject subProject) {
		DatasetDependencyResult dependencyResult = new DatasetDependencyResult();
		Map<String, Integer> subProjectToDeletableSnapshotCountMap = new HashMap<>();
		List<DatasetSnapshotCount> deletableSubProjectToSnapshotCountList = new ArrayList<>();

		ZFSObject fs = libzfs.open(subProject.getZfsDataSetName());

		List<String> snapshotList = new ArrayList<>();

		for (ZFSSnapshot zfsSnapshot : fs.snapshots()) {
			snapshotList.add(zfsSnapshot.getName());
			zfsSnapshot.dispose();
		}
		fs.dispose();

		if (!snapshotList.isEmpty()) {
			// snapshots to be deleted count for the sub project
			subProjectToDeletableSnapshotCountMap.put(subProject.getZfsDataSetName(), snapshotList.size());

			Set<String> snapsHavingClones = getSubProjectSnapshotsHavingClones(subProject.getZfsDataSetName());
			snapshotList.retainAll(snapsHavingClones);
			// deletable subprojects and its snapshot count
			for (String snap : snapshotList) {
				Map<String, Object> tempMap = projectService.getDependents(snap);
				deletableSubProjectToSnapshotCountList.addAll((List<DatasetSnapshotCount>) tempMap.get("shares"));
				deletableSubProjectToSnapshotCountList.addAll((List<DatasetSnapshotCount>) tempMap.get("volumes"));
			}
			// Only a Share or Volume fills the result; any other type returns it empty.
			if (subProject instanceof Share) {
				dependencyResult.setSnapshotCountForShares(convertToDatasetSnapshotCountList(subProjectToDeletableSnapshotCountMap, false));
				dependencyResult.setClonedShares(deletableSubProjectToSnapshotCountList);
			} 
			else if (subProject instanceof Volume) {
				dependencyResult.setSnapshotCountForVolumes(convertToDatasetSnapshotCountList(subProjectToDeletableSnapshotCountMap, false));
				dependencyResult.setClonedVolumes(deletableSubProjectToSnapshotCountList);			
			}
		}
		return dependencyResult;
	}

	/**
	 * Like the delete estimate but limited to snapshots after the target, with sizes summed from
	 * the target and each dependent total.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public DatasetDependencyResult getAllDataSetsUnderEffectOnRollbackToSubProjectSnapshot(SubProject subProject,
			String snapshotName) {
		DatasetDependencyResult dependencyResult = new DatasetDependencyResult();
		Map<String, Integer> subProjectToDeletableSnapshotCountMap = new HashMap<>();
		List<DatasetSnapshotCount> deletableSubProjectToSnapshotCountList = new ArrayList<>();

		long totalSize = 0l;
		String snapshotPath = subProject.getZfsDataSetName() + "@" + snapshotName;
		List<String> snapshotList = getSnapshotsAfter(snapshotPath);

		totalSize += projectService.getSize(snapshotPath);

		if (!snapshotList.isEmpty()) {
			// snapshots to be deleted count for the sub project
			subProjectToDeletableSnapshotCountMap.put(subProject.getZfsDataSetName(), snapshotList.size());

			Set<String> snapsHavingClones = getSubProjectSnapshotsHavingClones(subProject.getZfsDataSetName());
			snapshotList.retainAll(snapsHavingClones);
			// deletable subprojects and its snapshot count
			for (String snap : snapshotList) {
				Map<String, Object> tempMap = projectService.getDependents(snap);
				deletableSubProjectToSnapshotCountList.addAll((List<DatasetSnapshotCount>) tempMap.get("shares"));
				deletableSubProjectToSnapshotCountList.addAll((List<DatasetSnapshotCount>) tempMap.get("volumes"));
				totalSize += (long) tempMap.get("TotalSize");
			}
			if (subProject instanceof Share) {
				dependencyResult.setSnapshotCountForShares(convertToDatasetSnapshotCountList(subProjectToDeletableSnapshotCountMap, false));
				dependencyResult.setClonedShares(deletableSubProjectToSnapshotCountList);
			} 
			else if (subProject instanceof Volume) {
				dependencyResult.setSnapshotCountForVolumes(convertToDatasetSnapshotCountList(subProjectToDeletableSnapshotCountMap, false));
				dependencyResult.setClonedVolumes(deletableSubProjectToSnapshotCountList);			
			}
		}
		dependencyResult.setTotalSize(totalSize);

		return dependencyResult;

	}

    /**
     * Gathers the dependent clones of each selected snapshot and returns them under "Dependents"
     * with their summed "TotalSize".
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured("object#data#read")
    public Map<String, Object> getAllDependentsForSubProjectSnapshot(SubProject subProject, Snapshot[] deleteSnapshotList) {
        Map<String, Object> finaldependentsMap = new HashMap<>();
        List<DatasetSnapshotCount> dependentsList = new ArrayList<>();
        long totalSize = 0l;
        for (Snapshot snapshot : deleteSnapshotList) {
            Map<String, Object> dependentsMap = projectService.getDependents(subProject.getZfsDataSetName() + "@" + snapshot.getSnapshotName());
            dependentsList.addAll((List<DatasetSnapshotCount>) dependentsMap.get("shares"));
            dependentsList.addAll((List<DatasetSnapshotCount>) dependentsMap.get("volumes"));
            totalSize += (Long) dependentsMap.get("TotalSize");
        }
        finaldependentsMap.put("TotalSize", totalSize);
        finaldependentsMap.put("Dependents", dependentsList);
        return finaldependentsMap;
    }

    /**
     * Finds clones of one sub-project snapshot in its own container and the opposite one, Local or
     * Replica, including clones of clones; only datasets of the same type count.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public List<String> getAllClonesForSubProjectSnapshot(String subProjectSnapshotPath) {
        List<String> cloneList = new ArrayList<String>();
        DatasetPath datasetPath = new DatasetPath(subProjectSnapshotPath);
        String projectPath = datasetPath.getPoolName() + "/" + datasetPath.getContainerName() + "/" + datasetPath.getProjectName();
        ZFSObject zfsSubProject = libzfs.open(projectPath + "/" + datasetPath.getDatasetName());
        String subProjectType = zfsSubProject.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
        zfsSubProject.dispose();
        ZFSObject poolZfsObject = libzfs.open(datasetPath.getPoolName() + "/" + datasetPath.getContainerName());
        if (poolZfsObject != null) {
            getAllContainerSpecificClonesForSubProjectSnapshot(cloneList, poolZfsObject, subProjectSnapshotPath, subProjectType);
            poolZfsObject.dispose();
        } else {
            logger.error("Failed to open {}", datasetPath.getPoolName() + "/" + datasetPath.getContainerName());
        }
        // Any container other than "Replica" pairs with "Replica".
        String oppContainer = "Replica";
        if ("Replica".equals(datasetPath.getContainerName())) {
            oppContainer = "Local";
        }
        ZFSObject oppContanerPoolZfsObject = libzfs.open(datasetPath.getPoolName() + "/" + oppContainer);
        if (oppContanerPoolZfsObject != null) {
            getAllContainerSpecificClonesForSubProjectSnapshot(cloneList, oppContanerPoolZfsObject, subProjectSnapshotPath, subProjectType);
            oppContanerPoolZfsObject.dispose();
        } else {
            logger.error("Failed to open {}", datasetPath.getPoolName() + "/" + oppContainer);
        }
        return cloneList;
    }

    /**
     * Returns the snapshot paths of this sub-project that are the origin of some same-type dataset
     * in either container.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public Set<String> getSubProjectSnapshotsHavingClones(String subProjectPath) {
        DatasetPath datasetPath = new DatasetPath(subProjectPath);
        ZFSObject zfsSubProject = libzfs.open(subProjectPath);
        String subProjectType = zfsSubProject.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
        zfsSubProject.dispose();
        Set<String> snaps = new HashSet<String>();
        ZFSObject zfsObject = libzfs.open(datasetPath.getPoolName() + "/" + datasetPath.getContainerName());
        if (zfsObject != null) {
            getContainerSpecificSubProjectSnapshotsHavingClones(snaps, zfsObject, subProjectPath, subProjectType);
            zfsObject.dispose();
        } else {
            logger.error("Failed to open {}", datasetPath.getPoolName() + "/" + datasetPath.getContainerName());
        }
        String oppContainer = "Replica";
        if ("Replica".equals(datasetPath.getContainerName())) {
            oppContainer = "Local";
        }
        ZFSObject oppContainerZfsObject = libzfs.open(datasetPath.getPoolName() + "/" + oppContainer);
        if (oppContainerZfsObject != null) {
            getContainerSpecificSubProjectSnapshotsHavingClones(snaps, oppContainerZfsObject, subProjectPath, subProjectType);
            oppContainerZfsObject.dispose();
        } else {
            logger.error("Failed to open {}", datasetPath.getPoolName() + "/" + oppContainer);
        }

        return snaps;
    }

    /**
     * Returns the full names of snapshots listed after snapshotPath by snapshots(), the target
     * excluded; a missing target gives an empty list.
     */
    private List<String> getSnapshotsAfter(String snapshotPath) {
        String path = snapshotPath.split("@")[0];
        ZFSObject fs = libzfs.open(path);
        List<String> snapshotList = new ArrayList<String>();
        boolean found = false;
        for (ZFSSnapshot zfsSnapshot : fs.snapshots()) {
            if (found) {
                snapshotList.add(zfsSnapshot.getName());
            } else if (snapshotPath.equals(zfsSnapshot.getName()))
                found = true;
            zfsSnapshot.dispose();
        }
        fs.dispose();
        return snapshotList;
    }

    /**
     * Counts the collection while disposing each snapshot, so the items cannot be used afterwards.
     */
    public int getZfsSnapshotCollectionSize(Collection<ZFSSnapshot> collection) {
        int size = 0;
        // The loop header advances, counts and disposes; the body is empty.
        for (Iterator<ZFSSnapshot> it = collection.iterator(); it.hasNext(); size++, it.next().dispose())
            ;
        return size;
    }

    /**
     * Scans each project under the container and its datasets from filesystems(); a same-type
     * dataset whose origin dataset is subProjectPath adds that origin.
     */
    private void getContainerSpecificSubProjectSnapshotsHavingClones(Set<String> snaps, ZFSObject zfsObject, String subProjectPath, String subProjectType) {
        List<ZFSFileSystem> list = zfsObject.children(ZFSFileSystem.class);
        for (ZFSObject zfsProject : list) {
            for (ZFSObject z : zfsProject.filesystems()) {
                if (subProjectType.equals(z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE))) {
                    String origin = z.getZfsProperty(zfs_prop_t.ZFS_PROP_ORIGIN);
                    if (origin != null && origin.split("@")[0].equals(subProjectPath)) {
                        snaps.add(origin);
                    }
                }
                z.dispose();
            }
        }
    }

    // Follows each dataset's origin chain so that clones of clones are collected too
    private void getAllContainerSpecificClonesForSubProjectSnapshot(List<String> cloneList, ZFSObject poolZfsObject, String subProjectSnapshotPath, String subProjectType) {
        List<ZFSFileSystem> projectList = poolZfsObject.children(ZFSFileSystem.class);
        for (ZFSObject zfsProject : projectList) {
            for (ZFSObject z : zfsProject.filesystems(true)) {
                if (subProjectType.equals(z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE))) {
                    String subProjectPath = z.getName();
                    String origin = z.getZfsProperty(zfs_prop_t.ZFS_PROP_ORIGIN);
                    // Walks up the origin chain: an origin equal to the target is a direct clone,
                    // an origin dataset already listed makes this a clone of a clone, and
                    // otherwise the origin dataset is opened and its own origin read. A null
                    // origin ends the walk.
                    while (origin != null) {
                        if (subProjectSnapshotPath.equals(origin)) {
                            cloneList.add(subProjectPath);
                            break;
                        }
                        String originSubProject = origin.split("@")[0];
                        if (cloneList.contains(originSubProject)) {
                            cloneList.add(subProjectPath);
                            break;
                        }
                        ZFSObject zfsOriginSubProject = libzfs.open(originSubProject);
                        origin = zfsOriginSubProject.getZfsProperty(zfs_prop_t.ZFS_PROP_ORIGIN);
                        zfsOriginSubProject.dispose();
                    }
                }
                z.dispose();
            }
        }
    }

    /**
     * Builds one DatasetSnapshotCount per map entry, sorted by dataset name. With extra info, file
     * systems report their mountpoint's last access time and used space and volumes report used
     * space with no date; without it every entry gets the current time and size 0.
     */
    public List<DatasetSnapshotCount> convertToDatasetSnapshotCountList(Map<String, Integer> datasetToSnapshotCountMap, boolean extraInfoRequired) {
        List<DatasetSnapshotCount> datasetSnapshotCountList = new ArrayList<DatasetSnapshotCount>();
        Long date = System.currentTimeMillis();
        long usedSize = 0;
        for (Map.Entry<String, Integer> entrySet : datasetToSnapshotCountMap.entrySet()) {
            String datasetPath = entrySet.getKey();
            if (extraInfoRequired) {
                ZFSObject zfsObj = libzfs.open(datasetPath);
                if (zfsObj != null) {
                    String type = zfsObj.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
                    if (type != null && "filesystem".equals(type)) {
                        try {
                            Path file = Paths.get(zfsObj.getZfsProperty(zfs_prop_t.ZFS_PROP_MOUNTPOINT));
                            BasicFileAttributes attrs = null;

                            attrs = Files.readAttributes(file, BasicFileAttributes.class);

                            date = attrs.lastAccessTime().toMillis();
                        } catch (Exception e) {
                            // Default set to Share creation Time in case of
                            // exception
                            date = Long.parseLong(zfsObj.getZfsProperty(zfs_prop_t.ZFS_PROP_CREATION)) * TimeUnit.SECONDS.toMillis(1l);
                            // On failure the date falls back to the creation time, seconds times
                            // 1000.
                            logger.error("Last modified/accessed time could not be got for share: " + datasetPath);
                        }
                        usedSize = (long) getUsedSpace(zfsObj);
                    } else if (type != null && "volume".equals(type)) {
                        date = null;
                        usedSize = (long) getUsedSpace(zfsObj);
                    }
                    zfsObj.dispose();
                } else {
                    logger.error("Failed to open {}, Setting Date and Used Size to default values", datasetPath);
                }
            }
            datasetSnapshotCountList.add(new DatasetSnapshotCount(datasetPath, entrySet.getValue(), usedSize, date));
        }
        Collections.sort(datasetSnapshotCountList, new Comparator<DatasetSnapshotCount>() {

            @Override
            public int compare(DatasetSnapshotCount d1, DatasetSnapshotCount d2) {
                return d1.getDatasetName().compareTo(d2.getDatasetName());
            }
        });
        return datasetSnapshotCountList;
    }

    /**
     * True while a manual snapshot reservation exists for the dataset, from the request until the
     * worker finishes.
     */
    public boolean isSnapshotCreationInProgress(String zfsDatasetName) {
        if (manualSnapWorkerProgressTracker.containsKey(zfsDatasetName)) {
            return true;
        }
        return false;
    }

    /**
     * Same check, reachable by data path for forwarding.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public boolean isSnapshotCreationHAInProgress(String zfsDatasetName) {
        if (manualSnapWorkerProgressTracker.containsKey(zfsDatasetName)) {
            return true;
        }
        return false;
    }

    /**
     * Case-insensitive match of the reserved snapshot name; an absent entry compares as null and
     * gives false unless snapshotName is null too.
     */
    public boolean isSnapshotCreationInProgress(String zfsDatasetName, String snapshotName) {
        if (StringUtils.equalsIgnoreCase(manualSnapWorkerProgressTracker.get(zfsDatasetName), snapshotName)) {
            return true;
        }
        return false;
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public boolean isSnapshotCreationHAInProgress(String zfsDatasetName, String snapshotName) {
        if (StringUtils.equalsIgnoreCase(manualSnapWorkerProgressTracker.get(zfsDatasetName), snapshotName)) {
            return true;
        }
        return false;
    }

    /**
     * Keyed "<project dataset>/<clone name>", as the project clone worker stores it; null until
     * that worker has counted its sub-projects.
     */
    public ProjectCloneStatus getProjectCloneStatus(String datasetName) {
        return projectClonePrgressTracker.get(datasetName);
    }

    /**
     * Same lookup, reachable by data path for forwarding.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public ProjectCloneStatus getProjectCloneStatusHA(String datasetName) {
        return projectClonePrgressTracker.get(datasetName);
    }

    // Appends a line separator once the last line of the message runs past 80
    // characters
    private String formatNotificationIntoLines(String message) {
        if (message == null) {
            return message;
        }
        String newLine = System.getProperty("line.separator");
        String formatedMessage = message;
        // A 90-character message with no separator gets one appended; an 80-character one comes
        // back unchanged.
        if (message.length() > 80) {
            int index = message.lastIndexOf(newLine);
            if (index == -1) {
                formatedMessage = message + newLine;
            } else { // there is a newLine in the message, but length is still >
                     // 80
                if (message.substring(index + 1).length() > 80) {
                    formatedMessage = message + newLine;
                }
            }
        } else {
            formatedMessage = message;
        }
        return formatedMessage;
    }

    /**
     * Deletes a list of snapshots on one project or sub-project in the background, skipping
     * replica- snapshots, and reports a start event, per-snapshot progress and a final success or
     * failure event under one job id.
     */
    private class DeleteSnapshotWorker implements Runnable {

        /**
         * Exactly one of subProject and project is set, depending on the constructor used.
         */
        private SubProject subProject = null;
        private Project project = null;
        private final List<Snapshot> snapshots;
        private final String jobID;

        public DeleteSnapshotWorker(SubProject sp, List<Snapshot> snapshots, String jobID) {
            this.subProject = sp;
            this.snapshots = snapshots;
            this.jobID = jobID;
        }

        public DeleteSnapshotWorker(Project p, List<Snapshot> snapshots, String jobID) {
            this.project = p;
            this.snapshots = snapshots;
            this.jobID = jobID;
        }

        @Override
        public void run() {
            // totalSnaps drops for each skipped or deleted snapshot, so what remains at the end is
            // the number that failed.
            int totalSnaps = snapshots.size();
            try {
                // The worker thread does not have the caller's security context; grantSystemRole
                // lets the secured delete methods run.
                authService.grantSystemRole();

                String poolName = subProject != null ? subProject.getPoolName() : project.getPoolName();
                String containerName = subProject != null ? subProject.getContainerName() : project.getContainerName();
                String projectName = subProject != null ? subProject.getProjectName() : project.getProjectName();
                String type = subProject != null ? subProject.getType() : "Project";
                String dataSetName = subProject != null ? subProject.getName() : project.getProjectName();
                String dataSetTargetEntity = subProject != null ? subProject.getZfsDataSetName() : project.getZfsDataSetName();
                String errorMessage = "";
                String snapShotName = "";
                String errorDetails = "";
                int replicaSnaps = 0;
                int totalSnapCount = totalSnaps;

                Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
                String snapshotName = null;
                // The event title names the single snapshot, or says "Multiple ... Snapshots" for
                // several.
                if (project != null) {
                    if (snapshots.size() == 1) {
                        snapshotName = snapshots.get(0).getSnapshotName();
                    } else {
                        snapshotName = "Multiple Project's Snapshots";
                    }
                } else if (subProject != null) {
                    if (snapshots.size() == 1) {
                        snapshotName = snapshots.get(0).getSnapshotName();
                    } else {
                        snapshotName = "Multiple " + type + " Snapshots";
                    }
                } else {
                    snapshotName = "Multiple";
                }
                boolean firstTime = true;
                // Comma-separated list of all requested names for the event data.
                StringBuilder sb = new StringBuilder();
                for (Snapshot snapshot : snapshots) {
                    if (!firstTime) {
                        sb.append(", ");
                    } else {
                        firstTime = false;
                    }
                    sb.append(snapshot.getSnapshotName());
                }
                eventDescriptionParameters.put("<snapshot_name>", snapshotName + " {" + dataSetTargetEntity + "}");
                SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_DELETE_STARTED;
                EventGeneralData eventGeneralData = new EventGeneralData(jobID, dataSetTargetEntity, "snapshot-service", eventDescriptionParameters);
                SnapshotEventData snapshotEventData = new SnapshotEventData(poolName, containerName, projectName, type, dataSetName, sb.toString(), null, null);
                eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData, snapshotEventData);
                for (Snapshot ss : snapshots) {
                    boolean success = true;
                    snapShotName = ss.getSnapshotName();
                    try {
                        // replica- snapshots are never deleted here; they are only counted as
                        // skipped.
                        if (snapShotName.startsWith("replica-")) {
                            replicaSnaps++;
                            totalSnaps--;
                            continue;
                        }
                        if (subProject != null) {
                            // The name goes onto the shared object because deleteShareSnapshot
                            // reads the manual snapshot name from it.
                            subProject.setManualSnapshotName(snapShotName);
                            deleteShareSnapshot(subProject, false, jobID); // even
                                                                           // if
                                                                           // exception
                                                                           // happens
                                                                           // here
                                                                           // for
                                                                           // any
                                                                           // separate
                                                                           // snapshot
                                                                           // the
                                                                           // rest
                                                                           // will
                                                                           // continue
                                                                           // to
                                                                           // delete
                        } else {
                            project.setManualSnapshotName(snapShotName);
                            deleteProjectSnapshot(project, false, jobID); // even
                                                                          // if
                                                                          // exception
                                                                          // happens
                                                                          // here
                                                                          // for
                                                                          // any
                                                                          // separate
                                                                          // snapshot
                                                                          // the
                                                                          // rest
                                                                          // will
                                                                          // continue
                                                                          // to
                                                                          // delete
                        }
                    } catch (Exception e) {
                        // Failed names are joined with ", " and wrapped by
                        // formatNotificationIntoLines once the text runs past 80 characters.
                        if (errorMessage.length() > 0) {
                            errorMessage = formatNotificationIntoLines(errorMessage + ", ") + snapShotName; // Appending
                                                                                                            // failed
                                                                                                            // snapshot's
                                                                                                            // name
                                                                                                            // and
                                                                                                            // saving
                                                                                                            // it
                        } else {
                            errorMessage = snapShotName; // First failed
                                                         // snapshot's name
                        }
                        success = false;
                    }
                    // Only successful deletes send a progress event with the remaining count.
                    if (success) {
                        totalSnaps--;
                        String progressMessage = totalSnaps + " Snapshots yet to be deleted";
                        eventDescriptionParameters.put("<progress_message>", progressMessage);
                        snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_DELETE_IN_PROGRESS;
                        eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData, snapshotEventData);
                    }
                }
                // Five snapshots with two replica- and one failure: 5 minus 2 skipped minus 2
                // deleted leaves 1, giving "Unable to delete 1 snapshot(s) ... Skipped deleting 2
                // replica snapshot(s)."
                if (totalSnaps == 0) {

                    if (replicaSnaps == 0) {
                        errorDetails = "";
                    } else if (replicaSnaps == totalSnapCount) {
                        // If every requested snapshot was a replica, the success event says none
                        // of them could be deleted.
                        errorDetails = "Can't delete replica snapshot(s) for " + type + " " + dataSetName;
                    } else {
                        errorDetails = "Skipped deleting " + replicaSnaps + " replica snapshot(s)";
                    }
                } else {
                    errorDetails = "Unable to delete " + totalSnaps + " snapshot(s). Error while deleting: " + errorMessage;
                    if (replicaSnaps > 0) {
                        errorDetails += ". Skipped deleting " + replicaSnaps + " replica snapshot(s).";
                    }
                    logger.error(errorDetails);
                }
                logger.debug(errorDetails);
                eventGeneralData.setErrorMessage(errorDetails);
                snapshotEventTypeIF = totalSnaps == 0 ? SnapshotEventTypeIF.SNAPSHOT_DELETED_SUCCESSFULLY : SnapshotEventTypeIF.SNAPSHOT_DELETE_FAILED;
                eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData, snapshotEventData);
            } catch (Exception e) {
                // Errors outside the per-snapshot loop are only logged; no final event is sent for
                // them.
                logger.error("Error in Run method of Delete snapshot worker", e);
            }
        }
    }

	/**
	 * Takes one manual snapshot in the background and always frees the dataset's reservation at
	 * the end. Quiesced requests go through the scheduler's quiesce grouping over the dataset's
	 * descendants; plain ones snapshot directly or through sync replication and send their own
	 * event.
	 */
	class ManualSnapshotWorker implements Runnable {

		private final String zfsDatasetName;
		private final String snapshotName;
		/**
		 * True when zfsDatasetName is a project dataset.
		 */
		private final boolean project;
		private final boolean quiesce;

		public ManualSnapshotWorker(String zfsDatasetName, String snapshotName, boolean project, boolean quiesce) {
			this.zfsDatasetName = zfsDatasetName;
			this.snapshotName = snapshotName;
			this.project = project;
			this.quiesce = quiesce;
		}

		@Override
		public void run() {
			String datasetType = null;
			try {
				SnapshotService.this.authService.grantSystemRole();
				// Only a project passes its own path to the scheduler; shares and volumes pass
				// null.
				String projectPath = project ? zfsDatasetName : null;
				if (quiesce) {
					// One id ties the project's in-progress and final events together.
					String jobID = UUID.randomUUID().toString();
					// in case of multiple array, dataset names can be duplicated. Hence adding dataset path in title along with dataset name
					String snapshotTitle = snapshotName + " {" + zfsDatasetName + "}";
					if (project) {
						SnapshotService.this.snapSchedulerService.sendProjectSnapshotsCreatedEvent(jobID, projectPath, zfsDatasetName , snapshotTitle, 
								null, SnapshotEventTypeIF.SNAPSHOT_CREATION_IN_PROGRESS, true);
					}
					//List to hold all projects and sub-projects where snapshots need to be taken.
					List<String> subProjectList = new ArrayList<>();
					ZFSObject zfsObject = null;
					try {
						zfsObject = SnapshotService.this.libzfs.open(zfsDatasetName);
						datasetType = ProjectServiceHelper.getObjectType(zfsObject);
						// Descendants only; for a share or volume the dataset itself is added
						// below, for a project it is not.
						List<ZFSObject> list = zfsObject.filesystems(true);
						for (ZFSObject z : list ) {
							subProjectList.add(z.getName());
							z.dispose();
						}
					} finally {
						if (zfsObject != null) {
							zfsObject.dispose();
						}
					}
					if (!project) {
						subProjectList.add(zfsDatasetName);
					}
					List<Triplet<String, String, String>> snapshotWithQuiesceGrouping = 
							SnapshotService.this.snapSchedulerService.createSnapshotWithQuiesceGrouping(projectPath, subProjectList, snapshotName, true, !project);
					if (project) {
						Map<String, String> snapshotToQuiesceStatus = createSnapshotToQuiesceStatus(snapshotWithQuiesceGrouping);
						// An empty or null result means no snapshot was taken and is reported as a
						// failure.
						if ((snapshotToQuiesceStatus != null) && !snapshotToQuiesceStatus.isEmpty()) {
							SnapshotService.this.snapSchedulerService.sendProjectSnapshotsCreatedEvent(jobID, projectPath, zfsDatasetName, snapshotTitle, snapshotToQuiesceStatus, 
									SnapshotEventTypeIF.SNAPSHOT_CREATED_SUCCESSFULLY, true);
						} else {
							SnapshotService.this.snapSchedulerService.sendProjectSnapshotsCreatedEvent(jobID, projectPath, zfsDatasetName, snapshotTitle, snapshotToQuiesceStatus, 
									SnapshotEventTypeIF.SNAPSHOT_CREATION_FAILED, true);
						}
					}
				} else {
					ZFSObject zfsObject = null;
					DatasetPath datasetPath = new DatasetPath(zfsDatasetName);
					String projectName = datasetPath.getProjectName();
					String poolName = datasetPath.getPoolName();
					String containerName = datasetPath.getContainerName();
					String datasetName = datasetPath.getDatasetName();
					Project proj = SnapshotService.this.projectService.getProject(datasetPath.getProjectPath());
					SyncReplicationConfig config = null;
					if (proj != null) {
						// look up the sync replication config of the owning project, if any
						config = SnapshotService.this.syncRepService.getSyncReplicationConfigByGuid(poolName, proj.getGuid());
					} 
					// A standby array is refused through the catch, which sends the failure event.
					if ((config != null) && (!config.isActive())) {
						// dataset is managed by sync replication, snapshot is not allowed on the standby system
						throw new ZebiException("Snapshot creation is not allowed on standby array.");
					}
					try {
						if (config == null) {
							// non syncrep case open dataset and create snapshot
							zfsObject = SnapshotService.this.libzfs.open(zfsDatasetName);
							ZFSSnapshot snapshot = zfsObject.createSnapshot(snapshotName, true);
							snapshot.dispose();
						} else {
							// syncrep case create snapshot using syncrep config specific method
							SnapshotService.this.syncRepService.takeSyncrepSnapshots(config, zfsDatasetName, snapshotName, true);
						}
						datasetType = ProjectServiceHelper.getObjectType(zfsObject);
						String snapshotTitle = snapshotName + " {" + zfsDatasetName + "}";
						Map<String, String> eventDescriptionParameters = new HashMap<>();
						eventDescriptionParameters.put("<snapshot_name>", snapshotTitle);
						EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), snapshotTitle, 
								"snapshot-service-scheduler", eventDescriptionParameters);
						SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CREATED_SUCCESSFULLY;
						SnapshotEventData snapshotEventData = new SnapshotEventData(poolName, containerName, projectName, datasetType,
								datasetName, snapshotName, "no", true);
						SnapshotService.this.eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData, snapshotEventData);
					} finally {
						if (zfsObject != null) {
							zfsObject.dispose();
						}
					}
				}
			} catch(Exception e) {
				// The failure event rebuilds names from the dataset path; the quiesce status is
				// "no" for plain snapshots and null for quiesced ones.
				DatasetPath datasetPath = new DatasetPath(zfsDatasetName);
				String projectName = datasetPath.getProjectName();
				String poolName = datasetPath.getPoolName();
				String containerName = datasetPath.getContainerName();
				String datasetName = datasetPath.getDatasetName();
				String snapshotTitle = snapshotName + " {" + zfsDatasetName + "}";
				Map<String, String> eventDescriptionParameters = new HashMap<>();
				eventDescriptionParameters.put("<snapshot_name>", snapshotTitle);
				String quiesceStatus = null;
				if (!quiesce) {
					quiesceStatus = "no";
				}
				EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), snapshotTitle, 
						"snapshot-service-scheduler", eventDescriptionParameters);
				SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CREATION_FAILED;
				SnapshotEventData snapshotEventData = new SnapshotEventData(poolName, containerName, projectName, datasetType,
						datasetName, snapshotName, quiesceStatus, true);
				NotificationEventIF event = SnapshotService.this.eventCreatorIF.createAndSendEvent
						(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData, snapshotEventData);
				String eventDescription = event.getEventDescription();
				SnapshotService.this.logger.error(eventDescription, e);
			} finally {
				// Runs on every path, so a failed snapshot never blocks the next request for the
				// dataset.
				SnapshotService.this.manualSnapWorkerProgressTracker.remove(zfsDatasetName);
			}
		}

		/**
		 * Helper method to create snapshot Names along with quiesce status mapping
		 */
		private Map<String, String> createSnapshotToQuiesceStatus(List<Triplet<String, String, String>> snapshotWithQuiesceGrouping) {
			// Insertion order is kept, so the event lists snapshots in the order the scheduler
			// returned them, each mapped to its quiesce status.
			Map<String, String> snapshotToQuiesceStatusMap = new LinkedHashMap<>();
			for (Triplet<String, String, String> nameToPathToQuiesce : snapshotWithQuiesceGrouping) {
				// construct snapshot name and path. In case of multiple array setup,
				// same dataset name may exist. Hence using full dataset path of this array
				String snapshotTitle = nameToPathToQuiesce.getFirst() + " {" + nameToPathToQuiesce.getSecond() + "}";

				snapshotToQuiesceStatusMap.put(snapshotTitle, nameToPathToQuiesce.getThird());
			}
			return snapshotToQuiesceStatusMap;
		}
	}
	/**
	 * Runs a rollback or clone in the background. Its rollback methods are also called directly by
	 * the synchronous rollback entries.
	 */
	class SnapshotActionWorker implements Runnable
	{
		private SubProject subProject = null;
		private Project project = null;
		private String snapshotName;
		private final SnapshotActionType action;
		boolean cloneFromProjectSettings;
		private final String jobID;

		public SnapshotActionWorker(SubProject subProject, String snapshotName, SnapshotActionType type, String jobID) {
			this.subProject = subProject;
			this.snapshotName = snapshotName;
			this.action = type;
			this.jobID = jobID;
		}
		public SnapshotActionWorker(Project project, boolean cloneFromProjectSettings, SnapshotActionType type, String jobID) {
			this.project = project;
			this.cloneFromProjectSettings = cloneFromProjectSettings;
			this.action = type;
			this.jobID = jobID;
		}
		public SnapshotActionWorker(Project project, String snapshotName, SnapshotActionType type, String jobID) {
			this.project = project;
			this.snapshotName = snapshotName;
			this.action = type;
			this.jobID = jobID;
		}

		@Override
		public void run() {
			try {
				SnapshotService.this.authService.grantSystemRole();
				// A sub-project only supports ROLLBACK; CLONE on a sub-project does nothing.
				if(subProject != null)
				{
					if(SnapshotActionType.ROLLBACK.equals(action))
					{
						rollbackToSubProjectSnapshot(subProject, snapshotName);
					}
				} else if(project != null) {
					if(SnapshotActionType.CLONE.equals(action)) {
						cloneProjectSnapshot(project, cloneFromProjectSettings, jobID);
					} else if(SnapshotActionType.ROLLBACK.equals(action)) {
						rollbackToProjectSnapshot(project, snapshotName);
					}
				}
			} catch (Exception e) {
				// Errors are only logged; no event is sent for them here.
				SnapshotService.this.logger.error("Error in Run method of Snapshot action worker", e);
			}
		}
		/**
		 * Rolls a share or volume back, sending started, in-progress and completed or failed
		 * events under the job id. A dataset with sub-shares uses the unmount, rollback, remount
		 * sequence.
		 */
		void rollbackToSubProjectSnapshot(SubProject subProject, String snapshotName) {
			String path = subProject.getZfsDataSetName() + "@" + snapshotName;
			String snapshotTitle = snapshotName + " {" + subProject.getZfsDataSetName() + "}";
			Map<String, String> eventDescriptionParameters = new HashMap<>();
			String subProjectType = subProject.getType();
			String subProjectName = subProject.getName();
			String errorMsg = "Error while rollback ";
			// The migration check and the open below throw out of the method without a failed
			// event.
			SnapshotService.this.migrationService.checkMigrationStatusForDataset(subProject.getZfsDataSetName(), errorMsg, false);

			eventDescriptionParameters.put("<data_type>", subProjectType);
			eventDescriptionParameters.put("<snapshot_name>", snapshotTitle);
			eventDescriptionParameters.put("<datastore>", subProjectName);
			SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_ROLLBACK_STARTED;
			EventGeneralData eventGeneralData = new EventGeneralData(this.jobID, subProject.getZfsDataSetName(), 
					"snapshot-service", eventDescriptionParameters);
			SnapshotEventData snapshotEventData = new SnapshotEventData(subProject.getPoolName(), subProject.getContainerName(),
					subProject.getProjectName(), subProject.getType(), subProjectName, snapshotName, null, null);
			SnapshotService.this.eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData, snapshotEventData);

			boolean success = true;
			ZFSObject zfsSubProjectSnapshot = SnapshotService.this.libzfs.open(path);
			String progressMessage = "Rollback in progress for Sub Project: " + subProjectName + " Snapshot: " + snapshotName;
			eventDescriptionParameters.put("<progress_message>", progressMessage);
			snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_ROLLBACK_IN_PROGRESS;
			SnapshotService.this.eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData, snapshotEventData);
			try {
				if (subsharesExist(subProject.getZfsDataSetName())) {
					performRecursiveUmountAndRollback(subProject.getZfsDataSetName(), snapshotName);
				} else {
					// Without sub-shares a single rollback of the snapshot is enough.
					zfsSubProjectSnapshot.rollback(true);	
				}
			} catch (Exception e) {
				String errorMessage = "Rollback failed for " + subProjectType + ": " + subProjectName 
						+ " snapshot: " + snapshotName + ".";
				eventDescriptionParameters.put("<error_message>", errorMessage);
				String message = "Error while rollback " + subProject.getZfsDataSetName() + ". Reason: " + e.getMessage();
				SnapshotService.this.logger.error(message, e);
				success = false;
				eventGeneralData.setErrorMessage(errorMessage);
			}
			zfsSubProjectSnapshot.dispose();
			// The error text set in the catch travels on the failed event.
			snapshotEventTypeIF = success ? SnapshotEventTypeIF.SNAPSHOT_ROLLBACK_COMPLETED : SnapshotEventTypeIF.SNAPSHOT_ROLLBACK_FAILED;
			SnapshotService.this.eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData, snapshotEventData);
		}

		/**
		 * Rolls back a share that contains sub-shares, one dataset at a time:
		 * 1. Unmount the dataset and all its descendants, capturing the nfs and smb share properties of shared datasets.
		 * 2. Roll back the parent and each descendant that has the snapshot (non recursive rollback).
		 * 3. Mount and share each dataset again and restore its nfs and smb share properties.
		 */
		private void performRecursiveUmountAndRollback(String parentZfsDatasetName, String snapshotName) {
			// Carries each shared dataset's locally set sharenfs and sharesmb values from unmount
			// to remount.
			HashMap<String,HashMap<String,String>> sharingMap = new HashMap<>();
			try {
				performUnmountOfDatasets(parentZfsDatasetName, sharingMap);
			} catch(Exception e){
				// A failed unmount puts back whatever had been unmounted and aborts before any
				// rollback.
				remountDatasets(parentZfsDatasetName, sharingMap); //unmount failed, trying to put back datasets 
				throw new ZebiException("Unmount of one of the shares failed. Unable to rollback to snapshot.");
			}
			
			ZFSObject parentObject = SnapshotService.this.libzfs.open(parentZfsDatasetName);
			try {
				ZFSFileSystem zfsFileSystem = (ZFSFileSystem)parentObject;
				//Rollback on parent snapshot
				String snapshotPath = parentZfsDatasetName + "@" + snapshotName;
				// The parent and each child are rolled back only where the snapshot exists.
				if(SnapshotService.this.libzfs.exists(snapshotPath)) {
					ZFSObject snapshotObject = SnapshotService.this.libzfs.open(snapshotPath);
					snapshotObject.rollback(true);	
					snapshotObject.dispose();
				}
				
				//Rollback on child snapshot
				List<ZFSObject> childFilesystems = zfsFileSystem.filesystems(true);
				for (ZFSObject childFilesystem : childFilesystems) {
					String childSnapshotPath = childFilesystem.getName() + "@" + snapshotName;
					if(SnapshotService.this.libzfs.exists(childSnapshotPath)) {
						ZFSObject snapshotObject = SnapshotService.this.libzfs.open(childSnapshotPath);
						snapshotObject.rollback(true);
						snapshotObject.dispose();
					}
					childFilesystem.dispose();
				}
				parentObject.dispose();
			} catch (Exception e) {
				throw new ZebiException("Error during recursive rollback of share containing sub-shares", e);
			} finally { 
				try {
					// Remount always runs, after success or failure; its errors are logged and do
					// not hide the rollback result.
					remountDatasets(parentZfsDatasetName, sharingMap) ;
				}catch (Exception e) {
					SnapshotService.this.logger.error("Unable to remount datasets", e);
				}
			}
		}
		
		/**
		 * For each dataset that is not mounted, mounts and shares it and restores its saved
		 * sharing values, then recurses into its child file systems.
		 */
		private void remountDatasets(String parentZfsDatasetName, HashMap<String, HashMap<String, String>> sharingMap) {
			ZFSObject zfsObject = SnapshotService.this.libzfs.open(parentZfsDatasetName);
			ZFSFileSystem zfsFileSystem = (ZFSFileSystem)zfsObject;
			if (!zfsFileSystem.isMounted()) {
				zfsFileSystem.mount();
				if (!zfsFileSystem.isShared()) {
					zfsFileSystem.share();
					// A null saved value means the property was inherited, so it is inherited
					// again; a dataset that was not shared has no entry and keeps its properties.
					HashMap<String, String> sharePropsMap = sharingMap.get(parentZfsDatasetName);
					if(sharePropsMap != null){
						String sharenfs = sharePropsMap.get("sharenfs");
						if(sharenfs != null){
							zfsFileSystem.setProperty("sharenfs", sharenfs);
						}else{
							zfsFileSystem.inheritProperty("sharenfs", false);
						}
						String sharesmb = sharePropsMap.get("sharesmb");
						if(sharesmb != null){
							zfsFileSystem.setProperty("sharesmb", sharesmb);
						}else{
							zfsFileSystem.inheritProperty("sharesmb", false);
						}
					}
				}
			}
			List<ZFSObject> childFilesystems = zfsFileSystem.filesystems();
			for (ZFSObject childFilesystem : childFilesystems) {
				remountDatasets(childFilesystem.getName(), sharingMap);
				childFilesystem.dispose();
			}
			zfsObject.dispose();
		}
		
		//Retrieve each dataset properties and unmount the dataset
		private void performUnmountOfDatasets(String parentZfsDatasetName, HashMap<String,HashMap<String,String>> sharingMap){
			// Records sharing properties and unmounts the children before the dataset itself, so a
			// parent is unmounted only after everything mounted below it.
			ZFSObject zfsObject = SnapshotService.this.libzfs.open(parentZfsDatasetName);
			ZFSFileSystem zfsFileSystem = (ZFSFileSystem)zfsObject;
			if (zfsFileSystem.isShared()) {
				ZFSProperty shareNFSPropertyObj = zfsFileSystem.getZfsPropertyObj(zfs_prop_t.ZFS_PROP_SHARENFS);
				String sharenfs = null;
				// Only values set on the dataset itself are kept; inherited ones are stored as
				// null.
				if ((shareNFSPropertyObj.getSource() != zprop_source_t.ZPROP_SRC_INHERITED)) {
					sharenfs = zfsFileSystem.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARENFS);
				}
				ZFSProperty shareSMBPropertyObj = zfsFileSystem.getZfsPropertyObj(zfs_prop_t.ZFS_PROP_SHARESMB);
				String sharesmb = null;
				if ((shareSMBPropertyObj.getSource() != zprop_source_t.ZPROP_SRC_INHERITED)) {
					sharesmb  = zfsFileSystem.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARESMB);
				}
				HashMap<String,String> sharingProps = new HashMap<>();
				sharingProps.put("sharenfs", sharenfs);
				sharingProps.put("sharesmb", sharesmb);
				sharingMap.put(parentZfsDatasetName, sharingProps);
			}
			
			List<ZFSObject> childFilesystems = zfsFileSystem.filesystems();
			for (ZFSObject childFilesystem : childFilesystems) {
				performUnmountOfDatasets(childFilesystem.getName(), sharingMap);
				childFilesystem.dispose();
			}
			
			if (zfsFileSystem.isMounted()) {
				// Unshared before the forced unmount.
				zfsFileSystem.unshare();
				// force unmount flag
				zfsFileSystem.unmount(1024);
			}	
			zfsObject.dispose();
		}
		
		/**
		 * True when the dataset has any descendant file system.
		 */
		private boolean subsharesExist(String parentZfsDatasetName) {
			ZFSObject zfsObject = SnapshotService.this.libzfs.open(parentZfsDatasetName);
			List<ZFSObject> filesystems = zfsObject.filesystems(true);
	        boolean subSharesExist = filesystems.size() > 0;
	        for (ZFSObject filesystem : filesystems) {
				filesystem.dispose();
			}
	        zfsObject.dispose();
	        return subSharesExist;
		}

		/**
		 * Rolls back each descendant file system that has this worker's snapshotName field; a
		 * failure is logged per child and the rest continue.
		 */
		private void rollbackSubshareSnapshots(String parentZfsDatasetName) {
			org.jvnet.solaris.libzfs.ZFSObject zfsObject = libzfs.open(parentZfsDatasetName);
			List<ZFSObject> filesystems = zfsObject.filesystems(true);
			String subshareSnapPath = null;
			for (org.jvnet.solaris.libzfs.ZFSObject filesystem : filesystems) {
				try {
					subshareSnapPath = filesystem.getName() + "@" + this.snapshotName;
					if (libzfs.exists(subshareSnapPath)) {
						org.jvnet.solaris.libzfs.ZFSObject zfsSubShareSnapshot = libzfs.open(subshareSnapPath);
						zfsSubShareSnapshot.rollback(true);
						zfsSubShareSnapshot.dispose();
					}
				} catch (Exception e) {
					logger.error("Unable to rollback subshare snapshot for: {} parent-share: {}", subshareSnapPath,
							parentZfsDatasetName);
				} finally {
					filesystem.dispose();
				}
			}
			zfsObject.dispose();
		}

		/**
		 * Clones every share and volume that has the project's manual snapshot beside the source,
		 * in the same project, named "<sub-project>-<clone name>". Shares go first, then volumes;
		 * status goes to projectClonePrgressTracker and progress to events.
		 */
		void cloneProjectSnapshot(Project project, boolean cloneFromProjectSettings, String jobID) {
			String poolName = project.getPoolName();
			String snapshotName = project.getManualSnapshotName();
			String cloneName = project.getCloneName();
			String containerName = project.getContainerName();
			String projectName = project.getProjectName();
			String errorMessage = null;
			boolean success = true;

			String cloneStatusTrackerKey = project.getZfsDataSetName() + "/" + cloneName;
			String snapshotNameTitle = snapshotName + " {" + project.getZfsDataSetName() + "}";
			String cloneNameTitle = cloneName + " {" + project.getZfsDataSetName() + "}";

			Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
			eventDescriptionParameters.put("<snapshot_name>", snapshotNameTitle);
			eventDescriptionParameters.put("<clone_name>", cloneNameTitle);

			SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONE_STARTED;
			EventGeneralData eventGeneralData = new EventGeneralData(jobID, cloneNameTitle, "snapshot-service",
					eventDescriptionParameters);
			SnapShotCloneEventData snapShotCloneEventData = new SnapShotCloneEventData(snapshotNameTitle, cloneName,
					null);
			SnapshotEventData snapshotEventData = new SnapshotEventData(poolName, containerName, projectName, null,
					null, null, null, null);
			snapshotEventData.setSnapShotCloneEventData(snapShotCloneEventData);

			List<String> childClones = new ArrayList<String>();

			eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,
					snapshotEventData);
			try {
				List<SubProject> subProjects = subProjectService.getShareAndVolumeList(project);
				List<SubProject> clonableShares = new ArrayList<SubProject>();
				List<SubProject> clonableVolumes = new ArrayList<SubProject>();

				for (SubProject subProject : subProjects) {
					String subProjectSnapshotPath = subProject.getZfsDataSetName() + "@" + snapshotName;
					// Only sub-projects that have the snapshot are cloned.
					if (libzfs.exists(subProjectSnapshotPath)) {
						if (subProject instanceof Share) {
							clonableShares.add(subProject);
						}
						if (subProject instanceof Volume) {
							clonableVolumes.add(subProject);
						}
					}
				}

				List<String> failedSubProjects = new ArrayList<String>();
				int remainingShares = clonableShares.size();
				int remainingVolumes = clonableVolumes.size();

				// The status is published before cloning starts, so getProjectCloneStatus can
				// report the total while the clones run.
				ProjectCloneStatus cloneStatus = new ProjectCloneStatus();
				cloneStatus.setTotalSubProjects(remainingShares + remainingVolumes);
				projectClonePrgressTracker.put(cloneStatusTrackerKey, cloneStatus);

				for (SubProject subProject : clonableShares) {

					// With 2 shares and 1 volume left the text is "2 share(s) and 1 volume(s) yet
					// to be cloned."; the counts drop only on success.
					String progressMessage = remainingShares + " share(s)"
							+ (remainingVolumes > 0 ? " and " + remainingVolumes + " volume(s)" : "")
							+ " yet to be cloned.";

					eventDescriptionParameters.put("<progress_message>", progressMessage);

					snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONE_PROGRESS;
					eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,
							snapshotEventData);
					String finalCloneName = subProject.getName() + "-" + cloneName;
					subProject.setCloneName(finalCloneName);
					subProject.setManualSnapshotName(snapshotName);
					// Share clones copy share settings unless the project's settings were chosen.
					subProject.setCloneFromShareSettings(!cloneFromProjectSettings);

					try {
						// cloneShareSnapshot returns text, and isMessageError decides success, so
						// "Clone is in progress" counts as success here.
						String result = cloneShareSnapshot(subProject, false);
						if (isMessageError(result)) {
							failedSubProjects.add(subProject.getName());
						} else {
							remainingShares--;
							childClones.add(finalCloneName);
						}
					} catch (Exception e) {
						failedSubProjects.add(subProject.getName());
					}
				}

				for (SubProject subProject : clonableVolumes) {
					String progressMessage = (remainingShares > 0 ? remainingShares + " share(s) and " : "")
							+ remainingVolumes + " volume(s) yet to be cloned.";

					eventDescriptionParameters.put("<progress_message>", progressMessage);
					snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONE_PROGRESS;
					eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,
							snapshotEventData);
					String finalCloneName = subProject.getName() + "-" + cloneName;
					VolumeCloneOptions vc = new VolumeCloneOptions();
					vc.setCloneName(finalCloneName);
					vc.setSnapshotName(snapshotName);
					// Volumes take their mappings from either the project or the source volume.
					vc.setInheritMappingsFromProject(cloneFromProjectSettings);
					vc.setInheritMappingsFromVolume(!cloneFromProjectSettings);
					// The clone keeps the source volume's protocol.
					vc.setIscsiProtocol("iSCSI".equals(((Volume) subProject).getProtocol()));

					try {
						// notify false suppresses per-volume events; only this worker's events go
						// out.
						cloneVolumeSnapshotUsingWizard(subProject, vc, false);
						childClones.add(finalCloneName);
						remainingVolumes--;
					} catch (Exception e) {
						failedSubProjects.add(subProject.getName());
					}
				}

				// All sub-projects failing gives FAILURE, some gives PARTIAL, none gives SUCCESS;
				// a project with no cloneable sub-project ends as SUCCESS.
				if (failedSubProjects.size() > 0) {
					errorMessage = "Clone failed for SubProjects: " + failedSubProjects;
					logger.error(errorMessage);
					success = false;
					projectClonePrgressTracker.get(cloneStatusTrackerKey).setFailedSubProjects(failedSubProjects.size());
					if (failedSubProjects.size() == clonableShares.size() + clonableVolumes.size()) {
						projectClonePrgressTracker.get(cloneStatusTrackerKey)
								.setProjectCloneState(ProjectCloneStatus.State.FAILURE);
					} else {
						projectClonePrgressTracker.get(cloneStatusTrackerKey)
								.setProjectCloneState(ProjectCloneStatus.State.PARTIAL);
					}
				} else {
					projectClonePrgressTracker.get(cloneStatusTrackerKey)
							.setProjectCloneState(ProjectCloneStatus.State.SUCCESS);
				}
			} finally {
				// Runs even after an exception, so a final event follows the started one; it
				// targets the project dataset.
				snapShotCloneEventData.setChildCloneNameList(childClones);
				snapshotEventTypeIF = success ? SnapshotEventTypeIF.SNAPSHOT_CLONE_COMPLETED
						: SnapshotEventTypeIF.SNAPSHOT_CLONING_FAILED;
				eventGeneralData = new EventGeneralData(jobID, project.getZfsDataSetName(), "snapshot-service",
						eventDescriptionParameters, errorMessage);
				eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,
						snapshotEventData);
			}
		}

		/**
		 * Rolls the project dataset back first and only then each direct share and volume that has
		 * the snapshot. A project failure skips the sub-projects; sub-project failures give a
		 * partial-rollback failure event.
		 */
		void rollbackToProjectSnapshot(Project project, String snapshotName) {
			String projectPath = project.getZfsDataSetName();
			String projectSnapshotPath = projectPath + "@" + snapshotName;
			String projectSnapshotTitle = snapshotName + " {" + projectPath + "}";
			DatasetPath datasetPath = new DatasetPath(projectPath);
			String poolName = datasetPath.getPoolName();
			String containerName = datasetPath.getContainerName();
			String projectName = datasetPath.getProjectName();
			String datasetName = datasetPath.getDatasetName();
			String errorMessage = null;

			boolean projectRollbackCompleted = false;
			boolean success = true;

			Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
			eventDescriptionParameters.put("<data_type>", "Project");
			eventDescriptionParameters.put("<snapshot_name>", projectSnapshotTitle);
			eventDescriptionParameters.put("<datastore>", projectName);
			SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_ROLLBACK_STARTED;
			EventGeneralData eventGeneralData = new EventGeneralData(jobID, projectPath, "snapshot-service",
					eventDescriptionParameters);
			SnapshotEventData snapshotEventData = new SnapshotEventData(poolName, containerName, projectName, "Project",
					datasetName, snapshotName, null, null);

			eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,
					snapshotEventData);

			ZFSObject zfsProjectSnapshot = null;
			try {
				zfsProjectSnapshot = libzfs.open(projectSnapshotPath);
				zfsProjectSnapshot.rollback(true);
				projectRollbackCompleted = true;
			} catch (Exception e) {
				errorMessage = "Error while rollback " + projectSnapshotPath + ". Reason: " + e.getMessage();
				logger.error(errorMessage, e);
				success = false;
			}
			if (zfsProjectSnapshot != null) {
				zfsProjectSnapshot.dispose();
			}
			try {
				if (projectRollbackCompleted) {
					// Not recursive: direct children only, named relative to the project.
					Map<String, List<String>> subProjects = getAllDatasetsHavingProjectSnapshot(project, snapshotName,
							false, false);
					List<String> subProjectList = subProjects.get("shares");
					subProjectList.addAll(subProjects.get("volumes"));
					int remainingSubProjects = subProjectList.size();
					List<String> failedSubProjects = new ArrayList<String>();
					boolean result = true;
					for (String subProjectName : subProjectList) {
						// Progress events stop after the first sub-project failure, and the
						// remaining count stops dropping.
						if (result) {
							String progressMessage = remainingSubProjects + " Sub-Projects yet to be rolled back.";

							eventDescriptionParameters.put("<progress_message>", progressMessage);
							snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_ROLLBACK_IN_PROGRESS;
							eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF,
									eventGeneralData, snapshotEventData);
						}

						String subProjectSnapshotPath = projectPath + "/" + subProjectName + "@" + snapshotName;
						String subProjectDataset = projectPath + "/" + subProjectName;
						ZFSObject zfsSubProjectSnapshot = null;
						try {
							// A sub-project with sub-shares goes through the unmount, rollback,
							// remount sequence.
							if (subsharesExist(subProjectDataset)) {
								performRecursiveUmountAndRollback(subProjectDataset, snapshotName);
							} else {
								zfsSubProjectSnapshot = libzfs.open(subProjectSnapshotPath);
								zfsSubProjectSnapshot.rollback(true);
							}
						} catch (Exception e) {
							errorMessage = "Error while rollback " + subProjectSnapshotPath + ". Reason: "
									+ e.getMessage();
							logger.error(errorMessage, e);
							failedSubProjects.add(subProjectName);
							result = false;
						}
						if (zfsSubProjectSnapshot != null) {
							zfsSubProjectSnapshot.dispose();
						}
						if (result) {
							remainingSubProjects--;
						}
					}
					if (failedSubProjects.size() > 0) {
						errorMessage = "Partial rollback for project, rollback failed for subProjects: "
								+ failedSubProjects;
						logger.error(errorMessage);
						success = false;
						eventGeneralData.setErrorMessage(errorMessage);
					}
				}
			} finally {
				snapshotEventTypeIF = success ? SnapshotEventTypeIF.SNAPSHOT_ROLLBACK_COMPLETED
						: SnapshotEventTypeIF.SNAPSHOT_ROLLBACK_FAILED;
				eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,
						snapshotEventData);
			}
		}
	}

	/**
	 * Looks the project up from the schedule path and fires DELETED for it, or for a sub-project
	 * object that carries only the project and pool names.
	 */
	public void notifyScheduleRemoved(SnapshotSchedule sch) {
		String path = sch.getDatasetPath();
		DatasetPath datasetPath = new DatasetPath(path);
		Project project = this.projectService.findProject(datasetPath.getPoolName(), datasetPath.getProjectName());
		if (sch.isProjectSnapshot()) {
			fireEvent(new SnapshotSchedulerEvent(project, ServiceEventType.DELETED));
		} else {
			SubProject subproject = new SubProject();
			subproject.setProjectName(project.getProjectName());
			subproject.setPoolName(project.getPoolName());
			fireEvent(new SnapshotSchedulerEvent(subproject, ServiceEventType.DELETED));
		}

	}

	/**
	 * Wraps any object in an ADDED scheduler event.
	 */
	public void notifyScheduleAdded(Object obj) {
		fireEvent(new SnapshotSchedulerEvent(obj, ServiceEventType.ADDED));

	}


	/**
	 * Sends the event with a random id when notify is true; any send error is logged, so event
	 * trouble never stops a clone.
	 */
	private void sendSnapshotEvent(String targetEntity, SnapshotEventTypeIF snapshotEventTypeIF,
			Map<String, String> eventDescriptionParameters, SnapshotEventData snapshotEventData, String errorMessage,
			boolean notify) {
		try {
			if (!notify) {
				return;
			}

			EventGeneralData eventGeneralData = null;
			if (errorMessage == null) {
				eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), targetEntity, "snapshot-service",
						eventDescriptionParameters);
			} else {
				eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), targetEntity, "snapshot-service",
						eventDescriptionParameters, errorMessage);
			}

			eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,
					snapshotEventData);
		} catch (Exception e) {
			logger.error("Unable to send Snapshot event. Please enable debug to see details.");
			logger.debug("Unable to send Snapshot event", e);
		}
	}

	/**
	 * The shadow id is the text after the last "@": "pool/fs@abc" gives "abc". Blank input or
	 * input without "@" throws after logging.
	 */
	public String parseShadowIdFromSnapshotDevice(String snapshotDevice) {
		String vssShadowId = "";
		try {
			if (StringUtil.isWhite(snapshotDevice)) {
				throw new ZebiException("Invalid empty snapshot device parameter passed");
			}

			int snapIdx = snapshotDevice.lastIndexOf("@");
			if (snapIdx < 0) {
				throw new ZebiException("Invalid VSS snapshot deivce for snapshot: " + snapshotDevice);
			}

			vssShadowId = snapshotDevice.substring(snapIdx + 1);
		} catch (Throwable th) {
			logger.error("Unexpected error parsing snapshot device[{}] for smb snapshot disconnect", snapshotDevice);
			throw th;
		}

		logger.debug("found vssId:{} in {}", vssShadowId, snapshotDevice);
		return vssShadowId;
	}

	/**
	 * True when bit 0 of the snapshot's flags is set; a blank path or a read error gives false.
	 */
	public boolean hasInternalVssSnapshot(String zfsSnapshotPath) {
		boolean hasInternalVssSnapshotClone = false;
		ZFSObject zfsObjectSnapshot = null;
		try {
			if (!StringUtil.isWhite(zfsSnapshotPath)) {
				zfsObjectSnapshot = libzfs.open(zfsSnapshotPath);
				long flags = zfsObjectSnapshot.getUserPropertyLong("com.selsario.zebi:snapshot_flags");
				// bit 0 of the snapshot flags marks an internal VSS snapshot clone
				if (flags > -1L && (flags & 1L) == 1L) {
					hasInternalVssSnapshotClone = true;
				}
			}
		} catch (Exception ex) {
			logger.error("Error getting snapshot flags for " + zfsSnapshotPath + ". " + ex.getMessage(), ex);
			return hasInternalVssSnapshotClone;
		} finally {
			if (null != zfsObjectSnapshot) {
				zfsObjectSnapshot.dispose();
			}
		}
		return hasInternalVssSnapshotClone;
	}

	/**
	 * Blank inputs skip the check; otherwise a flagged snapshot is refused for the named operation
	 * with an invalid-argument error.
	 */
	private void checkForVssDependentClone(String zfsDatasetPath, String zfsSnapshotName, String operation) {
		if (StringUtil.isWhite(zfsDatasetPath) || StringUtil.isWhite(zfsSnapshotName)) {
			return;
		}

		DatasetPath zfsSnapshotPath = new DatasetPath(zfsDatasetPath);
		zfsSnapshotPath.setSnapshotName(zfsSnapshotName);

		if (hasInternalVssSnapshot(zfsSnapshotPath.toString())) {
			String msg = String.format(
					"Requested operation [%s] is not supported for this snapshot that has dependent VSS clones. Please use a different operation (e.g. clone) or a different snapshot.",
					operation);
			String details = String.format(
					"The operation [%s] can't be done on the snapshot [%s] due to dependencies.", operation,
					zfsSnapshotPath.toString());
			throw new ZebiException(msg, ZebiErrorCode.EZEBI_INVALID_ARGUMENT, details);
		}
	}

  /** Easy access util method for VSS Driver
   */
  public String findVssAutoRecoverySnapshot(String snapshotPath) {

    // Returns the path to clone from, unchanged unless the snapshot is flagged. A flagged snapshot
    // prefers its recorded final snapshot, then a clone path derived from its quiesce detail, each
    // only if it exists.
    String autoRecoverySnapshotPath = snapshotPath;
    ZFSObject zfsSnapshot = null;

    try {

      zfsSnapshot = this.libzfs.open(snapshotPath);

      long flags = zfsSnapshot.getUserPropertyLong("com.selsario.zebi:snapshot_flags");
      if (flags > -1L && ((flags & 1L) > 0L)) {
        String autoRecoverySnapshotPathTry = "";

        try {
          //Do a play-safe check on the final snapshot property
          autoRecoverySnapshotPathTry = zfsSnapshot.getUserProperty("com.selsario.zebi:quiesce_finalsnapshot");
          // A final snapshot that no longer exists is ignored and the next candidate is tried.
          if (!StringUtil.isWhite(autoRecoverySnapshotPathTry) &&
            this.libzfs.exists(autoRecoverySnapshotPathTry))
          {
            autoRecoverySnapshotPath = autoRecoverySnapshotPathTry;
          }
        } catch (Exception ex) {
          this.logger.error("Unexpected Error querying final vss auto-recovery snapshot property, for snapshot: {}",
            snapshotPath, ex);
        }


        //If the final snapshot exists, we should not have this issue,
        //otherwise, lets try to see if the auto-generated name for snapshot exists
        if (autoRecoverySnapshotPath.equals(snapshotPath)) {

          // The quiesce detail holds the snapshot path before its rename, which
          // generateVssCloneSnapshotPath turns into the -VssClone- form.
          String snapshotPathBeforeRename =
            zfsSnapshot.getUserProperty("com.selsario.zebi:quiesce_detail");
          if (!StringUtil.isWhite(snapshotPathBeforeRename)) {
            autoRecoverySnapshotPathTry = this.generateVssCloneSnapshotPath(snapshotPathBeforeRename);

            if (!StringUtil.isWhite(autoRecoverySnapshotPathTry) &&
              this.libzfs.exists(autoRecoverySnapshotPathTry))
            {
              autoRecoverySnapshotPath = autoRecoverySnapshotPathTry;
            }
          }
        }
      }
    } catch (Exception ex) {
      this.logger.error("Unexpected error getting auto-recovery snapshot, for {}",
        snapshotPath, ex);
      // Open errors are rethrown so callers can map EZFS_NOENT to a not-found message.
      throw ex;
    } finally {
      if (null != zfsSnapshot) {
        zfsSnapshot.dispose();
      }
    }

    return autoRecoverySnapshotPath;
  }

  /** Easy access util method for VSS Driver
   * Clones are automated and track local quiesce operations
   */
  @Override
  @AutoForward(paramType= AutoForward.ForwardType.DATA_PATH, paramIndex=0)
  public boolean isInternalVssClone(String zfsPath) {
    // True only for a clone, one with a non-blank origin, whose clone_type property is 1; any
    // error gives false.
    boolean isInternalTransitoryClone = false;
    ZFSObject zfsObjectClone = null;

    try {
      zfsObjectClone = this.libzfs.open(zfsPath);

      String origin = zfsObjectClone.getZfsProperty(zfs_prop_t.ZFS_PROP_ORIGIN);
      if (!StringUtil.isWhite(origin)) {
        long cloneType = zfsObjectClone.getUserPropertyLong("com.selsario.zebi:clone_type");
        if (1L == cloneType) {
          isInternalTransitoryClone = true;
        }
      }

    } catch (Throwable th) {
      this.logger.debug("Unable to get properties of path to snapshot, zfs path:{}", zfsPath);
    } finally {
      if (null != zfsObjectClone) {
        zfsObjectClone.dispose();
      }
    }

    return isInternalTransitoryClone;
  }

  /** Easy access util method for VSS Driver to disconnect snapshots
   *  Dismounting occurs outside the context of this operation
   */
  @Override
  @AutoForward(paramType= AutoForward.ForwardType.DATA_PATH)
  public void disconnectVssSnapshots(String zfsDatasetPath,
    Map<String, IAgentAPI_V2_0.DisconnectSnapshot> disconnectSnapMap,
    IAgentAPI_V2_0.DisconnectSnapshotResponse_V2 response) {

    // Updates each result in place: missing data becomes a failure, results not marked
    // COMMAND_NOT_ATTEMPTED are left alone, and the rest end with a success or failure exception.
    for (IAgentAPI_V2_0.DisconnectSnapshotResult_V2 result : response.disconnectResults) {
      // Starts as success; later steps may replace it.
      ZebiException statusEx = new ZebiException("Successful snapshot disconnect", ZebiErrorCode.COMMAND_SUCCEED);

      IAgentAPI_V2_0.DisconnectSnapshot disconnectData = disconnectSnapMap.get(result.resultId.name);
      if (null == disconnectData) {
        this.logger.error("Unexpected missing disconnect snapshot data on:{}", result.resultId.name);
        result.exception = new ZebiException(
          "Failed to find and disconnect snapshot, id: " + result.resultId.name,
          ZebiErrorCode.COMMAND_FAILED);
        continue;
      }

      if (ZebiErrorCode.COMMAND_NOT_ATTEMPTED != result.exception.getZebiErrorCode()) {
        continue;
      }

      try {
        String propName = "";
        String propValue = "";

        //release the dataset
        ZFSObject zfsShareDataset = null;
        try {
          // The share dataset property named after the shadow id is set to the empty string.
          propName = "com.selsario.zebi:smb3-rvss:" + disconnectData.vssShadowId;
          this.logger.debug("setting disconnect snapshot snapshot, propname[{}] = {}",
            propName, propValue);

          zfsShareDataset = this.libzfs.open(disconnectData.zfsDatasetPath);
          zfsShareDataset.setProperty(propName, propValue);

        } catch (Exception exPD) {
          throw new ZebiException("Failed to set disconnect property." + exPD.toString());

        } finally {
          if (zfsShareDataset != null) {
            zfsShareDataset.dispose();
          }
        }

        try {
          // For an auto-recovered clone, a "VSS-<id>" snapshot is taken on the clone without
          // events and recorded on the original snapshot as its final snapshot.
          if (disconnectData.autoRecovered) {
            String snapshotName = "VSS-" + disconnectData.vssShadowId;

            DatasetPath finalVssSnapshotPath = new DatasetPath(disconnectData.zfsClonePath);
            finalVssSnapshotPath.setSnapshotName(snapshotName);
            // The new snapshot is recorded as manual with quiesce status "yes".
            this.createSnapshotByPath(disconnectData.zfsClonePath, snapshotName, true, "yes",
              false, null);

            ZFSObject zfsSnapshot = null;
            try {
              zfsSnapshot = this.libzfs.open(disconnectData.zfsSnapshotPath);

              long flags = zfsSnapshot.getUserPropertyLong("com.selsario.zebi:snapshot_flags");
              if (flags > -1L && ((flags & 1L) > 0L)) {

                zfsSnapshot.setProperty("com.selsario.zebi:quiesce_finalsnapshot", finalVssSnapshotPath.toString());
                // The leaf of the final path goes back to the caller in the result.
                result.zfsSnapshotFinalName = finalVssSnapshotPath.getDatasetPathLeaf();
              }

            } catch (Exception exPAR) {
              this.logger.error("Failed to set auto-recovery final snapshot path property on snapshot: " + disconnectData.zfsSnapshotPath, exPAR);
              throw exPAR;
            } finally {
              if (zfsSnapshot != null) {
                zfsSnapshot.dispose();
              }
            }
          }

        } catch(Exception exAR) {
          this.logger.error("Unable to snapshot or set auto-recovery property for snapshot", exAR);
          // An auto-recovery failure marks the result failed, but the SMB reset below still runs.
          statusEx = new ZebiException(String.format("Failed to capture auto-recovered snapshot clone state. %s", exAR.toString()));
        }

        //Turn off SMB sharing on the clone and clear its network ACLs
        try {
          // SMB sharing off and an empty network ACL list on the clone share; a failure here is
          // logged and leaves the result status as it was.
          SubProject subProject = subProjectService.getSubProject(disconnectData.zfsClonePath);
          if (!(subProject instanceof Share)) {
            throw new ZebiException("Failed to find share for disconnect");
          }

          Share share = (Share) subProject;
          share.setSharesmb("off");
          share.setOverrideSharesmb(true);

          share.setSmbNetworkACLList(new ArrayList<>());
          if (!subProjectService.saveCIFSPropertiesOfShare(share, true)) {
            throw new ZebiException("Failed to save cifs-smb3 properties of share");
          }

        } catch (Exception exS) {
          this.logger.error("Failed to reset sharing export on {}", disconnectData.zfsClonePath);
          this.logger.error("Failed to reset sharing export. {}", exS);
        }

      }catch (Exception ex) {
        this.logger.error("Unable to disconnect-dismount snapshot", ex);
        statusEx = new ZebiException(String.format("Failed to disconnect snapshot. %s", ex.toString()));
      }

      // Every processed result gets its final status here.
      result.exception = statusEx;
    }
  }

  /**
   * Current time in the listing format, in the JVM default zone.
   */
  @RemotingInclude
  public String getSystemTimestamp() {
    Date date = new Date();
    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm");
    return sdf.format(date);
  }

  /**
   * Returns a new instance each call, so callers never share one.
   */
  public static SimpleDateFormat getSnapshotSimpleDateFormat()
  {
    return new SimpleDateFormat("dd MMM yyyy HH:mm");
  }

  /**
   * With NFS and SMB both enabled and SMB3 on, switches NFS off on the object only; the caller's
   * later settings save writes it. True tells the caller to list the dataset in its warning.
   */
  public boolean applyShareSMB3Rule(Share share) {

    boolean ruleApplied = false;

    if (share.isNFSEnabled()  && share.isSMBEnabled() && smbService.isSMB3Enabled()) {
        /**its a nfs and smb share, check for SMB3 and flip to SMB*/
        share.setSharenfs("off");
        ruleApplied = true;
    }

    return ruleApplied;
  }

  /*
   * This method is used to get the changed files and folders between two snapshot specified in the request along with session information.
   *
   * @param startSnapPath - It is the full zfs path of the source snapshot.
   *
   * @param endSnapPath - It is the full path of the destination snapshot.
   *
   */
  @Override
  @RemotingInclude
  @Secured("auth#")
  @AutoForward(paramType= AutoForward.ForwardType.DATA_PATH, paramIndex=0)
  public SnapshotFileChangeGUIResponse getListOfChangedFilesBetweenSnapshots(
    String startSnapPath, String endSnapPath) {
    // Returns one page of changed files between two snapshots of one dataset. The first call for a
    // pair starts a zfs send stream of changes and keeps it in activeMap; later calls read on from
    // it until a page reports "complete".
    final String method =
      "getListOfChangedFilesBetweenSnapshots -> ";
    this.logger.info(method + "Executing API...");
    SnapshotFileChangeGUIResponse resp = new SnapshotFileChangeGUIResponse();
    String zfsDatasetPath = "";
    String startSnapName = "";
    String endSnapName = "";
    NameFormat.validateSnapshotPath(startSnapPath);
    NameFormat.validateSnapshotPath(endSnapPath);
    // The limit is checked only when a page is requested, and resumed sessions count towards it
    // too.
    if (activeMap.size() > maxSessionsLimit) {
      throw new ZebiException(
        "Maximum number of session limit reached. Please cleanup session and try again.");
    }

    if (!StringUtil.isEmpty(startSnapPath)) {
      String snap = startSnapPath;
      int i = snap.indexOf("@");
      if (i > 0) {
        // The dataset comes from the start path only; the end path contributes only its snapshot
        // name.
        zfsDatasetPath = snap.substring(0, i);
        startSnapName = snap.substring(i + 1);
      }
    }
    if (!StringUtil.isEmpty(endSnapPath)) {
      String snap = endSnapPath;
      int i = snap.indexOf("@");
      if (i > 0) {
        endSnapName = snap.substring(i + 1);
      }
    }

    if (null != libzfs) {
      String msg = "Missing changed file snapshot[%s]: %s";
      // Both snapshots must exist; the start one is checked first.
      if (!this.libzfs.exists(startSnapPath)) {

        throw new ZebiException(String.format(msg,"start-from", startSnapName),
          ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
      } else if (!this.libzfs.exists(endSnapPath)) {

        throw new ZebiException(String.format(msg,"end-to", endSnapName),
          ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
      }
    }

    ZFSSend send = new ZFSSend();
    InputStream is = null;
    // The key keeps the pair's order, so swapping start and end opens a separate session.
    String key = startSnapPath + "_" + endSnapPath;
    try {

        FileChangeObject obj = new FileChangeObject();
        if (!activeMap.containsKey(key)) {
          /**
           * Creating ZFS Send Stream to read the changed files data
           */
          is = send.createSendStreamForChangedFiles(
            zfsDatasetPath, startSnapName, endSnapName,
            true);
          obj.setIs(is);
          // The timestamp is set only when the session starts, so it expires a fixed time after
          // starting however often it is read.
          obj.setTimeStamp(System.currentTimeMillis());
          obj.setZfsSend(send);
          /**
           * adding the session object to the map which will access by session
           * key .
           */
          activeMap.put(key, obj);
          logger.info(method + "Input stream is ready...");

        } else {
          /**Getting the last inputstream on the map where the last read was
           * stopped.
           */
          is = activeMap.get(key).getIs();
        }

      resp = readInputStreamAndParse(key, is);

    } catch (Exception ex) {
      // Any failure closes and drops the session, so the next call starts again from the
      // beginning.
      try{
        if (is != null) {
          is.close();
        }
      }catch(IOException e)
      {
        logger.error("Error happened while closing the inputstream",e);
      }
      activeMap.remove(key);
      if (ex instanceof ZFSException) {
        logger.error(method + "Unable to create ZFS send stream for changed files.",ex);
        throw new ZebiException("Unable to create ZFS send stream for changed files.", ex);
      }
      if (ex instanceof IOException) {
        logger.error(method + "Error in IO process while fetching changed files.",ex);
        throw new ZebiException("Error in IO process while fetching changed files.", ex);
      }
      logger.error("Unable to fetch changed files between given snapshots.",ex);
      throw new ZebiException("Unable to fetch changed files between given snapshots.", ex);
    }
    return resp;
  }

  /**
   *
   * @param key
   * @param is
   * @return SnapshotFileChangeGUIResponse
   * @throws IOException
   *           Reading input stream from given Buffer size and transferring to
   *           parser to create List of FileFolder objects.
   */
  private SnapshotFileChangeGUIResponse readInputStreamAndParse(String key,
                                                                InputStream is)
    throws IOException

  {
    // Reads one page: up to bufferSizeForChangeFiles / BUFFER_SIZE reads, each parsed as a packed
    // nvlist. End of stream marks the session "complete" and removes it; otherwise it stays
    // "alive" for the next call.
    final String method =
      "readInputStreamAndParse -> ";
    this.logger.info(method + "Executing API...");
    BufferedInputStream bufferedInputStream = new BufferedInputStream(is, BUFFER_SIZE);
    SnapshotFileChangeGUIResponse obj = new SnapshotFileChangeGUIResponse();
    // LinkedHashMap keeps stream order and merges records with the same object key, the later one
    // winning.
    Map<String,SnapshotFileChangeResponse> map = new LinkedHashMap<String,SnapshotFileChangeResponse>();
    // Stays "" only if no read happens, which is when the configured size is below BUFFER_SIZE.
    String sessionStatus="";
    int i = 0;

    // With the 64 KiB default and 16 KiB reads this allows at most 4 reads per page.
    while (i < (bufferSizeForChangeFiles/BUFFER_SIZE)) {
        byte[] buffer = null;
        try {
          buffer = new byte[BUFFER_SIZE];
        } catch (OutOfMemoryError me) {
          logger.error( "Not enough memory for creating buffer at size {} KB." ,16);
          throw new ZebiException(
            "Not enough memory for creating buffer at size "
              + 16 + " KB.",me);
        }
        logger.info(method + "Created buffer at size {} KB." ,buffer.length / 1024);
        int size = 0;
        try {
          // read returns -1 at end of stream and otherwise the number of bytes read.
          size = bufferedInputStream.read(buffer);
          logger.info(method +"read buffer size : "+size);
        } catch (IOException e) {
          logger.error(method +"Fail reading from ZFS Send process for changed files.",e);
          throw new ZebiException(ReplicationException.ReplicationErrorCode.ZFS_SEND_ERROR.name(),
            e);
        }

        // A read of 0 bytes still counts as alive and is handed to the parser.
        if (size >= 0) {
          sessionStatus = "alive";
          parsingStreamDataToObject(map,buffer);
          i++;

        } else {
          logger.info(method + "end of zfs input stream.");
          sessionStatus = "complete";
          try{
            is.close();
            bufferedInputStream.close();
          }catch(IOException e)
          {
            logger.error("Error happened while closing the inputstream",e);
          }
          activeMap.remove(key);
          break;
        }

      }
    logger.info("total object parsed :"+map.size());
    List<SnapshotFileChangeResponse> list = map.values().stream().distinct().collect(Collectors.toCollection(ArrayList::new));
    obj.setObjectCount(map.size());
    obj.setResultSet(list);
    obj.setSessionStatus(sessionStatus);
    return obj;
  }

  /***
   *
   * @param map
   * @param bytesArray
   * @return map of changed files and folders, keyed by file system object key
   */
  private Map<String,SnapshotFileChangeResponse> parsingStreamDataToObject(Map<String,SnapshotFileChangeResponse> map,
                                                                           byte[] bytesArray) {
    // Unpacks one nvlist and adds its "record-1" through "record-N" entries, N taken from
    // "num_records"; absent records are skipped, and any error, such as a missing count, becomes
    // an exception.
    logger.info("parsingStreamDataToObject...");
    try {
      nvlist_t nvlist = nvlist_t.unpack(bytesArray);
      /**
       *iterating through nvl list to read  the changed files data.
       */
      Integer num_recs = nvlist.getInteger("num_records");
      logger.info("records : "+num_recs);
      for (int i = 1; i <= num_recs; i++) {
        nvlist_t nvlItem =
          nvlist.getNVList("record-" + i);
        if (nvlItem != null) {
          SnapshotFileChangeResponse sb = new SnapshotFileChangeResponse();
          sb.setFullpath(nvlItem.getString("fullpath"));
          sb.setName(nvlItem.getString("name"));
          sb.setStatus(nvlItem.getString("status"));
          sb.setType(nvlItem.getString("type"));
          // Keyed by makeFilesystemObjectKey, so a repeated object overwrites its earlier entry.
          map.put(sb.makeFilesystemObjectKey(),sb);
        logger.trace(sb.toString());
        }
      }
      return map;
    } catch (Exception e) {
      logger.error("Error happened while parsing stream data to object.",e);
      throw new ZebiException(
        "Error happened while parsing stream data to object.", e);
    }
  }

  /**
   * Expires changed-file sessions: every interval it closes and drops sessions older than
   * sessionExpiryThreshold.
   */
  public class cleanUpSessionForFileChangedWorker implements Runnable {
    /**
     * Captured when the worker object is built, on the thread that builds it, and installed on the
     * cleanup thread in run.
     */
    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    @Override
    public void run() {
      logger.info("Starting cleanup session for file changed worker thread.");
      SecurityContextHolder.getContext().setAuthentication(this.auth);
      // Loops until the thread is interrupted. Any other exception is logged and the sweep
      // continues.
      while (!Thread.currentThread().isInterrupted()) {
        logger.debug("Dataflow thread is running.");
        try {

          // ConcurrentHashMap iterators tolerate the removals made here and by request threads
          // during the sweep.
          Iterator<Map.Entry<String, FileChangeObject>> iterator =
            activeMap.entrySet().iterator();
          while (iterator.hasNext()) {
            Map.Entry<String, FileChangeObject> entry = iterator.next();
            if (null != entry && entry.getValue() != null) {
              FileChangeObject ob = entry.getValue();
              // Age counts from session creation; with the defaults a session goes after 15
              // minutes and is checked every 5.
              if ((System.currentTimeMillis() - ob.getTimeStamp()) > sessionExpiryThreshold) {
                logger.info(
                  "Session is expired. Removing entry from cache for key {}" ,
                  entry.getKey());
                try{
                  // The entry is removed only when closing succeeds, so a stream that fails to
                  // close stays and is tried again next round.
                  ob.getIs().close();
                  activeMap.remove(entry.getKey());
                }catch(IOException e)
                {
                  logger.error("Unable to close input stream.",e);
                }
              }
            }
          }
          try {
            // Interval minutes times 60,000 ms; 5 gives 300,000 ms.
            Thread.sleep(cleanUpSessionThreadTimeInterval * 60 * 1000);
          } catch (InterruptedException e) {
            logger.info("Stopping cleanup session for file changed worker thread.");
            // Restoring the interrupt flag and returning ends the worker, which is how shutdownNow
            // stops it.
            Thread.currentThread().interrupt();
            return;
          }

        } catch (Exception e) {
          // Other errors skip the sleep, so the sweep runs again at once.
          logger.error("Error happened in cleanup file change worker.",e);
        }
      }
    }
  }

  /**
   * Closes and forgets the session for this pair, so the next page request restarts from the first
   * record; an unknown pair is ignored.
   */
  @Override
  @RemotingInclude
  @Secured("auth#")
  @AutoForward(paramType= AutoForward.ForwardType.DATA_PATH, paramIndex=0)
  public void resetPaginationFileChangeAPI(String startSnapPath, String endSnapPath) {
    logger.info("resetPaginationFileChangeAPI...");
    NameFormat.validateSnapshotPath(startSnapPath);
    NameFormat.validateSnapshotPath(endSnapPath);
    try {
      String key = startSnapPath + "_" + endSnapPath;

        if(activeMap.get(key)!=null) {
          activeMap.get(key).getIs().close();
          activeMap.remove(key);
          logger.info("pagination resetted for file changed between start snapshot : {} and end snapshot : {}" ,startSnapPath,endSnapPath);
        }
    } catch (Exception e) {
            logger.error("Error happened while resetting pagination in File change.",e);
            throw new ZebiException("Error happened while resetting pagination in File change.",e);
    }
  }

  /**
   * Logs the keys of the file change sessions held in the cache.
   */

  @RemotingInclude
  @Secured("auth#")
  public void readFileChangeCacheAPI() {
    Iterator<Map.Entry<String, FileChangeObject>> iterator =
      activeMap.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, FileChangeObject> entry = iterator.next();
      // Only keys are logged; the sessions themselves are not changed.
      if (null != entry && entry.getValue() != null) {
        logger.info("key : " +entry.getKey());
      }
    }
  }
	/*****************************************
	 * Snapshot scheduling ends
	 *****************************************/

}
