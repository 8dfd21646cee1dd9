/*
 * Adapts the platform's ZFS snapshot, project and share services to the snapshot operations a
 * Veeam integration calls: look up, list, create, delete, validate and clone snapshots. Every
 * snapshot handed out is built by convertSnapshot. It resolves the owning volume or share through
 * getSubProjectFromDatasetName, converts the creation time from server-local time to UTC and
 * derives a display name from the snapshot-name prefix. New snapshot names are composed as
 * Veeam-<type>-<job>, and one character pattern is used both to reject and to strip characters.
 * Cloning from a replica first makes sure a local Veeam-Clone- project exists, then clones into it
 * and tags the result with a ZFS user property.
 */
package com.selsario.skywalk.veeam.adapter;

import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.validation.NameFormat;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.NetworkACL;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.IProjectService;
import com.selsario.skywalk.project.service.ISubProjectService;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.replication.service.ReplicationService;
import com.selsario.skywalk.service.scheduler.SchedulerUtils;
import com.selsario.skywalk.service.snapshots.dao.JdbcSnapshotScheduleDao;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.service.snapshots.dto.VolumeCloneOptions;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.veeam.dto.VeeamSnapshot;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bouncycastle.util.encoders.Hex;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service registered under the bean name VeeamSnapshotAdapter. It keeps no per-request
 * state besides the shared LibZFS handle, so every operation works only from its path arguments.
 */
@Service("VeeamSnapshotAdapter")
final public class VeeamSnapshotAdapter implements IVeeamSnapshotAdapter {

    /**
     * Matches one or more characters outside letters, digits, underscore and hyphen.
     * snapshotNameIsValid uses find() to reject a name containing any such run, while
     * sanitizeJobName removes every run, so "my job!" becomes "myjob".
     */
    private static final Pattern pattern = Pattern.compile("[^A-Za-z0-9_\\-]+");

    private final Logger logger = LoggerFactory.getLogger(VeeamSnapshotAdapter.class);

    /**
     * Single LibZFS handle for the adapter, used only by setCloneTypeProperty to open a cloned
     * dataset and set a property on it.
     */
    private final LibZFS libzfs = new LibZFS();

    private final SnapshotService snapshotService;
    private final IProjectService projectService;
    private final ISubProjectService subProjectService;
    private final PoolResourceService poolResourceService;
    private final ReplicationService replicationService;

    @Autowired
    public VeeamSnapshotAdapter(SnapshotService snapshotService,
                                IProjectService projectService,
                                ISubProjectService subProjectService,
                                PoolResourceService poolResourceService,
                                ReplicationService replicationService) {
        this.snapshotService = snapshotService;
        this.projectService = projectService;
        this.subProjectService = subProjectService;
        this.poolResourceService = poolResourceService;
        this.replicationService = replicationService;
    }

    /**
     * Resolves a full dataset@snapshot path to one VeeamSnapshot by listing the dataset's
     * snapshots and matching the name exactly. A snapshot that is missing, or whose conversion
     * fails and yields null, is reported as EZEBI_RESOURCE_NOT_FOUND. A match whose replication is
     * still in progress on the pool is refused with an exception instead of being returned.
     */
    @Override
    public VeeamSnapshot getSnapshot(String snapPath) {

        // Parse the snapshot name from backup job id
        // A snapshot path will look something like:
        // zebi_pool/Local/bbbbb/aaaaa.ZZZZZZZZZZZZZZ@Veeam-auxCopy-jobName

        DatasetPath dp = new DatasetPath(snapPath);

        String datasetPath = dp.getDatasetPath();
        String name = dp.getSnapshotName();

        logger.trace("getSnapshot dataSetPath: {}", datasetPath);
        logger.trace("getSnapshot id: {}", name);

        // Nulls from convertSnapshot are dropped before findFirst, so a snapshot that cannot be
        // converted looks the same as a missing one.
        Optional<VeeamSnapshot> result = snapshotService
                .getSnapshotListForPathFiltered(datasetPath, 0, true)
                .stream()
                .filter(s -> s.getSnapshotName().equals(name))
                .map(this::convertSnapshot)
                .filter(Objects::nonNull)
                .findFirst();

        if (!result.isPresent()) {
            throw new ZebiException(String.format("Cannot find the specified snapshot. id: '%s', snapPath: '%s'.",
                    name,
                    datasetPath),
                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }else{
            VeeamSnapshot vs = result.get();
            // The replication check runs only after the snapshot has been found and converted, and
            // it applies to local and replica datasets alike, unlike listSnapshots.
            if(replicationService.isReplicationInProgressForSnapshot(dp.getPoolName(),vs.getName())){
                logger.info("Snapshot: {} is currently replicating and will not be returned.", snapPath);
                throw new ZebiException("Snapshot: " + snapPath + " could not be retrieved as it is currently replicating.");
            }
        }

        return result.get();
    }


    /**
     * Lists the dataset's snapshots as VeeamSnapshots, filtered by productionSnapshotFilter and
     * dropping any that fail conversion. For a non-local dataset, snapshots currently being
     * replicated on its pool are also skipped. Local datasets skip that replication lookup.
     */
    @Override
    public List<VeeamSnapshot> listSnapshots(String dataSetPath, boolean onlyProduction) {
        DatasetPath dp = new DatasetPath(dataSetPath);
        if (!dp.isLocalDataset()) {
            return snapshotService
                    .getSnapshotListForPathFiltered(dataSetPath, 0, true)
                    .stream()
                    .filter(s -> !isReplicationInProgress(dp.getPoolName(), s))
                    .filter(s -> productionSnapshotFilter(onlyProduction, s))
                    .map(this::convertSnapshot)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } else {
            return snapshotService
                    .getSnapshotListForPathFiltered(dataSetPath, 0, true)
                    .stream()
                    .filter(s -> productionSnapshotFilter(onlyProduction,s))
                    .map(this::convertSnapshot)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
    }

    private boolean isReplicationInProgress(String poolName, Snapshot s) {
        return replicationService.isReplicationInProgressForSnapshot(poolName, s.getSnapshotName());
    }

    /**
     * With onlyProduction set, keeps only names starting with Veeam-Production. Otherwise keeps
     * everything except names starting with Veeam-AUX, so manual, scheduled and unmanaged
     * snapshots are included. Both prefix checks are case-sensitive.
     */
    private boolean productionSnapshotFilter(boolean onlyProduction, Snapshot s) {
        if (onlyProduction) {
            return s.getSnapshotName().startsWith("Veeam-Production");
        } else {
            return !s.getSnapshotName().startsWith("Veeam-AUX");
        }
    }


    /**
     * Rejects a blank job name with EZEBI_INVALID_ARGUMENT. A name longer than 255 characters is
     * cut to its first 254, and then every character the class pattern matches is stripped. The
     * strip happens after the cut, so the result can be shorter still, and it is empty if the name
     * held only stripped characters.
     */
    private String sanitizeJobName(String jobName) {
        String sanitizedJobName = jobName;
        if (StringUtil.isWhite(sanitizedJobName)) {
            //if the job name is no good, we should bail !
            throw new ZebiException("Snapshot name is not valid.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        if (sanitizedJobName.length() > 255) {
            sanitizedJobName = sanitizedJobName.substring(0, 254);
        }
        return pattern.matcher(sanitizedJobName).replaceAll("");
    }

    /**
     * Creates a snapshot named Veeam-<type>-<job> on a volume or share dataset and returns its
     * Veeam view. Only the Manual type is checked by snapshotNameIsValid first, which refuses
     * replica datasets, long or badly formed names and duplicates. Other types go straight to
     * sanitizing, so their raw job name may contain characters that are then stripped.
     * snapshotType must not be null, since equals is called on it.
     */
    @Override
    public VeeamSnapshot createSnapshot(String dataSetPath, String backupJobName, String snapshotType) {
        if(snapshotType.equals("Manual")) {
            String result = snapshotNameIsValid(dataSetPath, backupJobName);
            // Anything other than the literal VALID is a user-facing reason, and it is thrown as
            // the error message.
            if(!result.equals("VALID"))
                throw new ZebiException(result);
        }

        String sanitizedJobName = sanitizeJobName(backupJobName);

        // Throws EZEBI_RESOURCE_NOT_FOUND when the dataset is unknown or has fewer than four path
        // components, before any snapshot is made.
        SubProject subProject = getSubProjectFromDatasetName(dataSetPath);
        if (subProject == null) {
            throw new ZebiException(String.format("%s dataset is not a valid volume dataset.", dataSetPath));
        }
        logger.info("Creating snapshot for: {}, original job name: {}, sanitized job name: {}, snap type: {}",
                dataSetPath,
                backupJobName,
                sanitizedJobName,
                snapshotType);
        // The accessor id is the LU name for a volume and the mount point for a share. Any other
        // subproject type leaves it empty.
        String accessorId = "";

        if (subProject instanceof Volume) {
            accessorId = ((Volume) subProject).getLuName();
        } else if (subProject instanceof Share) {
            accessorId = ((Share) subProject).getMountPoint();
        }

        String snapshotName = getSnapshotName(snapshotType, sanitizedJobName);
        subProject.setManualSnapshotName(snapshotName);


        // Fallback creation time: now, formatted in the pattern parseLocaltimeToUtc reads and
        // converted to UTC. It is used only if reading back the new snapshot fails.
        OffsetDateTime offsetDateTime = OffsetDateTime.now();
        String snapshotTime = offsetDateTime.format(DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss"));
        snapshotTime = parseLocaltimeToUtc(snapshotTime);

        snapshotService.createFastSnapshotByPath(dataSetPath, snapshotName);

        // The display name comes from the composed name; for a Manual job "job1" it is Veeam
        // Manual: 'job1'.
        String snapDispName = createSnapshotDisplayName(subProject, snapshotName);
        // Re-reads the new snapshot to report the creation time the snapshot service records
        // instead of the moment computed above. A failure here only logs a warning, because the
        // snapshot already exists.
        try {
            Snapshot snap = snapshotService.getSnapshotForPath(dataSetPath, snapshotName, true);
            String origDate = snap.getSnapshotCreationTime();
            snapshotTime = parseLocaltimeToUtc(origDate);
        } catch (Exception e) {
            logger.warn("Failed to get newly created snapshot: {} in order to get creation time falling back to OffsetDatetime.now: {}", snapshotName, e.getMessage());
        }
        return new VeeamSnapshot(snapDispName,
                dataSetPath + "@" + snapshotName,
                snapDispName,
                snapshotTime,
                dataSetPath,
                accessorId);
    }


    /**
     * Deletes the snapshot by its full dataset@snapshot path under a fresh random job id, which is
     * written to both log lines so this deletion can be traced. The dataset part is only logged.
     * snapPath must contain '@', otherwise substring throws on the -1 index.
     */
    @Override
    public void deleteSnapshot(String snapPath) {
        String dataSetPath = snapPath.substring(0, snapPath.lastIndexOf("@"));
        logger.info("dataSetPath: {}", dataSetPath);
        String jobID = UUID.randomUUID().toString();
        logger.info("delete snapshot jobId: {}", jobID);
        snapshotService.deleteSnapshotByName(snapPath, false, false, jobID);
        logger.info("Deleted snapshot: {}, jobID: {}", snapPath, jobID);
    }

    /**
     * Clones the snapshot at snapPath into a new volume or share named cloneName and returns that
     * name. The parent subproject is looked up before the name is validated, so an unknown dataset
     * fails first. A volume clone is told whether its protocol is exactly "iSCSI". If the parent
     * is neither a Volume nor a Share, nothing is cloned and the name is still returned.
     */
    @Override
    public String createVolumeSnapshotClone(String snapPath, String cloneName) {
        SubProject subProject = getSubProjectFromDatasetName(snapPath.substring(0, snapPath.lastIndexOf('@')));
        NameFormat.validateSubprojectName(cloneName, "Clone");

        if (subProject instanceof Volume) {
            Volume v = (Volume) subProject;
            cloneVolumeSnapshotHelper(snapPath, cloneName, v, v.getProtocol().equals("iSCSI"));

        } else if (subProject instanceof Share) {
            // Clone the share based from the snapshot
            Share s = (Share) subProject;

            cloneShareHelper(snapPath, cloneName, s);
        }
        return cloneName;
    }

    /**
     * Returns the literal VALID, or a user-facing reason, for a name a Manual snapshot would be
     * created with. Checks run in this order: replica dataset, length over 201, any character
     * outside letters, digits, underscore and hyphen, then an existing snapshot named
     * Veeam-Manual-<name>. For example, "nightly" is compared against Veeam-Manual-nightly.
     */
    @Override
    public String snapshotNameIsValid(String datasetPath, String potentialSnapshotName){
        DatasetPath dp = new DatasetPath(datasetPath);
        if(!dp.isLocalDataset()){
            logger.info("Cannot create snapshot of replicated dataset: {}", datasetPath);
            return "Snapshots of replica datasets are not allowed.";
        }

        if(potentialSnapshotName.length() > 201){
            logger.info("Potential snapshot name: {} is too long", potentialSnapshotName);
            return "Snapshot name: " + potentialSnapshotName + " is not valid.  Snapshot name is too long, the maximum length is 201 characters.";
        }

        Matcher matcher = pattern.matcher(potentialSnapshotName);
        if(matcher.find()){
            logger.info("Potential snapshot name: {} contains invalid characters", potentialSnapshotName);
            return "Snapshot name: " + potentialSnapshotName + " is not valid. Snapshot name can only contain alphanumeric, underscore and hyphen characters.";
        }

        // The dataset's snapshots are listed directly, so replicating snapshots also count, and
        // errors from the listing are passed on.
        String snapshotName = getSnapshotName("Manual", potentialSnapshotName);
        boolean exists = snapshotService
                .getSnapshotListForPathFiltered(datasetPath, 0, true)
                .stream()
                .anyMatch(s -> s.getSnapshotName().equals(snapshotName));
        if(exists){
            return "Snapshot with name: " + potentialSnapshotName + " already exists for the chosen volume.";
        }
        logger.info("Snapshot with name: {} does not exist, and can be created.", potentialSnapshotName);

        return "VALID";
    }

    /**
     * Builds a clone name Veeam-Clone-<type>-[uuid-]<dataset>-<snapshot> from the last path
     * segment, after removing characters outside letters, digits, underscore and hyphen from both
     * halves. For pool/Local/proj/vol1@Veeam-Manual-job with type X and unique false, this yields
     * Veeam-Clone-X-vol1-Veeam-Manual-job. NoSuchAlgorithmException comes only from requesting
     * SHA-256.
     */
    @Override
    public String getCloneName(String snapPath, String type,boolean unique) throws NoSuchAlgorithmException {
        // Expect snapshot path of the form, pool/project/container/dataset@snapshot
        String[] datasetParts = snapPath.substring(snapPath.lastIndexOf('/') + 1).split("@");
        // Exactly one '@' is required after the last '/'. A path without one, with two, or ending
        // in '@' (split drops the trailing empty part) is rejected.
        if (datasetParts.length != 2) {
            throw new ZebiException("Invalid snapshot path passed to getCloneName, expected path of the form pool/project/dataset@snap.  Provided path: " + snapPath);
        }

        String datasetName = datasetParts[0].replaceAll("[^A-Za-z0-9_\\-]+","");
        String snapName = datasetParts[1].replaceAll("[^A-Za-z0-9_\\-]+","");

        String cloneName = "Veeam-Clone-" + type + "-" + (unique ? UUID.randomUUID() + "-" : "" ) + datasetName + "-" + snapName;
        // Over 201 characters, the name is rebuilt around a 64-character hex SHA-256 of the whole
        // snapPath. Dataset names of 10 or more characters are cut to 9 plus a hyphen, and
        // snapshot parts of 30 or more to 29 plus a hyphen. Shorter parts are joined with no
        // separator.
        if(cloneName.length() > 201){
            //Name is too long, need a hash and truncate the strings
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String hash = new String(Hex.encode(digest.digest(snapPath.getBytes())));

            // Because the first two groups are greedy, group 1 is the text after the last hyphen
            // when at least two hyphens precede it: Veeam-Manual-job-a gives "a". With fewer
            // hyphens, the whole snapshot name is kept.
            Pattern p = Pattern.compile("^.+-.+-(.+)");
            Matcher m = p.matcher(snapName);
            String snapSubName = snapName;
            if(m.find()){
                snapSubName = m.group(1);
            }

            cloneName = "Veeam-Clone-" + type + "-" + (unique ? UUID.randomUUID() + "-" : "" ) + (datasetName.length() < 10 ? datasetName : datasetName.substring(0,9) + "-") + ((snapSubName.length() < 30 ? snapSubName : snapSubName.substring(0,29) + "-")) + hash;
        }

        logger.info("CloneName: {}", cloneName);

        return cloneName;
    }

    /**
     * Builds the Veeam view of one snapshot: the display name (passed twice), the full path, the
     * UTC creation time, the dataset path, and the owning volume's LU name or share's mount point.
     * Any failure, including an unknown dataset or an unparseable time, is logged and turned into
     * null so that callers can filter it out.
     */
    private VeeamSnapshot convertSnapshot(Snapshot s) {
        try {
            logger.trace("Converting snapshot: {}", s.getFullPath());

            SubProject subProject = getSubProjectFromDatasetName(s.getPath());

            String accessorId = "";

            if (subProject instanceof Volume) {
                accessorId = ((Volume) subProject).getLuName();
            } else if (subProject instanceof Share) {
                accessorId = ((Share) subProject).getMountPoint();
            }

            String snapName = s.getSnapshotName();
            logger.trace("Snap name is: {}", snapName);
            String origDate = s.getSnapshotCreationTime();
            logger.trace("OrigDate is: {}", origDate);
            String snapDate = parseLocaltimeToUtc(origDate);
            logger.trace("Creation time is: {}", snapDate);

            String snapDispName = createSnapshotDisplayName(subProject, snapName);
            return new VeeamSnapshot(snapDispName,
                    s.getPath() + "@" + s.getSnapshotName(),
                    snapDispName,
                    snapDate,
                    s.getPath(),
                    accessorId
            );
        } catch (Exception ex) {
            logger.warn("Error converting snapshot to Veeam representation.  Error: ", ex);
            return null;
        }
    }

    /**
     * Maps a snapshot name to a label by prefix. Veeam-Manual-job1 gives Veeam Manual: 'job1', and
     * Auto-conflict-replica-x gives Replica: 'conflict-replica-x'. Other Auto- names give the
     * schedule's rule text, Manual-A-nightly gives Manual: 'nightly', and anything else is
     * prefixed Unmanaged:. A failure, such as an error looking up the schedule, falls back to the
     * raw name.
     */
    private String createSnapshotDisplayName(SubProject sp, String snapName) {
        String snapDispName = snapName;
        try {
            if (snapName.startsWith("Veeam-")) {
                Function<Matcher, String> formatter = m -> String.format("Veeam %s: '%s'",
                        m.group(1),
                        m.group(2));
                // \w excludes the hyphen, so group 1 is the type up to the next hyphen, and group
                // 2 is the rest, including any time suffix.
                String pattern = "^Veeam-(\\w+)-(.+$)";
                snapDispName = parseSnapDispName(snapName, pattern, formatter);
            } else if (snapName.startsWith("Auto-conflict-replica")) { // a scheduled snapshot with conflict
                snapDispName = String.format("Replica: '%s'", snapName.substring(snapName.indexOf("-") + 1));
            } else if (snapName.startsWith("Auto-")) { // the scheduled snapshots
                String scheduleRuleString = getScheduleRuleString(sp, snapName);
                snapDispName = String.format("Scheduled: '%s'", scheduleRuleString);
            } else if (snapName.startsWith("Manual-")) {

                Function<Matcher, String> formatter = m -> String.format("Manual: '%s'",
                        m.group(1));
                String pattern = "^Manual-[A-Z]{1}-([A-Za-z0-9_\\-]+)";
                snapDispName = parseSnapDispName(snapName, pattern, formatter);

            } else {
                snapDispName = String.format("Unmanaged: %s", snapName);
            }
        } catch (Exception e) {
            logger.warn("Failed generate display name for snapshot: {}, fallingback to snapshot name. Error: {}",
                    snapName,
                    e);
        }
        logger.trace("Snapshot display name is {}", snapDispName);
        return snapDispName;
    }

    /**
     * Applies the formatter to the first match of parsePattern, or returns the name unchanged when
     * nothing matches.
     */
    private String parseSnapDispName(String snapName, String parsePattern, Function<Matcher, String> formatter) {
        String snapDispName = "";
        Pattern pattern = Pattern.compile(parsePattern);
        Matcher matcher = pattern.matcher(snapName);
        boolean matched = matcher.find();

        if (matched) {
            snapDispName = formatter.apply(matcher);
        } else {
            snapDispName = snapName;
        }
        return snapDispName;
    }


    /**
     * Clones a share snapshot, reusing the share object as the clone request: it is set not to
     * clone from share settings and given the clone name and the source snapshot name. The clone
     * keeps the parent's pool, container and project. A replica source is instead placed in a
     * local Veeam-Clone- project. After cloning, the new share is tagged and its NFS access is
     * reset.
     */
    private void cloneShareHelper(String snapPath, String cloneName, Share s) {
        DatasetPath parentSnapPath = new DatasetPath(snapPath);
        boolean isLocal = parentSnapPath.isLocalDataset();


        s.setCloneFromShareSettings(false);
        s.setCloneName(cloneName);
        s.setManualSnapshotName(parentSnapPath.getSnapshotName());

        DatasetPath clonePath = new DatasetPath(parentSnapPath.getDatasetPath());
        clonePath.setDatasetName(cloneName);

        if (!isLocal) {
            DatasetPath locProjPath = createLocalProjectCloneFromReplica(parentSnapPath, snapPath);
            clonePath.setContainerName(locProjPath.getContainerName());
            clonePath.setProjectName(locProjPath.getProjectName());
        }

        logger.debug("Before cloning snapshot {} to {}", snapPath, cloneName);
        // The clone must exist here before setCloneTypeProperty and the re-read below can open it.
        snapshotService.cloneShareSnapshot(s, clonePath, true, true);

        logger.debug("After cloning snapshot {} to {}", snapPath, cloneName);

        setCloneTypeProperty(clonePath);


        //Don't inherit NFS settings from the project; clear the ACLs and share over NFS.

        Share cs = (Share) subProjectService.getSubProject(clonePath.getDatasetPath());
        // Existing ACL entries are only traced before the list is replaced by an empty one.
        // saveNFSPropertiesOfShare then persists the emptied list together with both override
        // flags and sharenfs set to on.
        logger.trace("IP's existing in ACL list on newly cloned share...");
        cs.getNfsNetworkACLList().forEach(acl -> {
                logger.trace(acl.getIP());
        });
        logger.trace("Clearing existing ACL's");
        cs.setNfsNetworkACLList(new ArrayList<NetworkACL>());
        cs.setOverrideAclInherit(true);
        cs.setOverrideSharenfs(true);
        cs.setSharenfs("on");
        subProjectService.saveNFSPropertiesOfShare(cs);
    }

    /**
     * Clones a volume snapshot through the clone wizard, with mappings inherited from neither the
     * project nor the volume and the iSCSI flag taken from the caller. Replica sources get the
     * same local Veeam-Clone- project placement as shares, and the clone is tagged afterwards.
     */
    private void cloneVolumeSnapshotHelper(String snapPath, String cloneName, Volume v, boolean isIscsi) {
        DatasetPath parentSnapPath = new DatasetPath(snapPath);
        boolean isLocal = parentSnapPath.isLocalDataset();

        VolumeCloneOptions vc = new VolumeCloneOptions();
        vc.setCloneName(cloneName);
        vc.setSnapshotName(parentSnapPath.getSnapshotName());
        vc.setInheritMappingsFromProject(false);
        vc.setInheritMappingsFromVolume(false);
        vc.setIscsiProtocol(isIscsi);

        DatasetPath clonePath = new DatasetPath(parentSnapPath.getDatasetPath());
        clonePath.setDatasetName(cloneName);

        if (!isLocal) {
            DatasetPath locProjPath = createLocalProjectCloneFromReplica(parentSnapPath, snapPath);
            clonePath.setContainerName(locProjPath.getContainerName());
            clonePath.setProjectName(locProjPath.getProjectName());
        }

        logger.debug("Before cloning snapshot {} to {}", snapPath, cloneName);
        snapshotService.cloneVolumeSnapshotUsingWizard(v, vc, clonePath, false);

        logger.debug("After cloning snapshot {} to {}", snapPath, cloneName);

        setCloneTypeProperty(clonePath);
    }

    /**
     * Returns the path of the local project a replica's clone belongs in: container Local and
     * project Veeam-Clone-<replica project>. When that project is missing, it is created from the
     * replica project's settings, marked local, with dataset name and GUID cleared and mount point
     * /export/<new project name>. Later clones from the same replica project reuse the existing
     * project.
     */
    private DatasetPath createLocalProjectCloneFromReplica(DatasetPath clonePath, String snapPath) {
        logger.info("Snapshot: {} to clone is not local, checking if parent project exists locally to place clone in.", snapPath);


        DatasetPath cloneProjPath = new DatasetPath(clonePath.getDatasetPath());
        cloneProjPath.setContainerName("Local");
        cloneProjPath.setProjectName("Veeam-Clone-" + clonePath.getProjectName());

        if (!projectService.dataSetPathExists(cloneProjPath.getProjectPath())) {
            logger.info("Parent project does not exist locally, creating...");
            // we need to create the parent project of the clone in the local "Local" container
            Project parentProj = projectService.getProject(clonePath.getProjectPath());
            parentProj.setLocalDataset(true);
            parentProj.setZfsDataSetName(null);
            // The project is renamed before the mount point is set, so the mount point uses the
            // new Veeam-Clone- name.
            parentProj.setProjectName(cloneProjPath.getProjectName());
            parentProj.setGuid(null);
            parentProj.setMountPoint("/export/" + parentProj.getProjectName());
            logger.info("Updated parent project path: {}", parentProj.getZfsDataSetName());

            projectService.createProjectUsingTemplate(parentProj, null);
            logger.info("Parent project created locally, proceeding with clone of replica snapshot.");
        }

        return cloneProjPath;

    }

    /**
     * Opens the cloned dataset through LibZFS and sets the user property
     * com.selsario.zebi:clone_type to "2". Any failure, including a missing dataset, becomes a
     * ZebiException with EZEBI_RESOURCE_CORRUPTED. The handle is disposed whenever it was opened.
     */
    private void setCloneTypeProperty(DatasetPath dp) {

        String clonePath = dp.getDatasetPath();

        logger.debug("Clone snapPath: {}", clonePath);

        ZFSObject clone = null;

        try {
            clone = this.libzfs.open(clonePath);
            logger.debug("Setting clone type to Veeam.");
            clone.setProperty("com.selsario.zebi:clone_type", String.valueOf(2));
        } catch (Exception e) {
            throw new ZebiException("Invalid clone snapPath " + clonePath, ZebiErrorCode.EZEBI_RESOURCE_CORRUPTED, e);
        } finally {
            if (clone != null)
                clone.dispose();
        }
    }




    /**
     * Composes Veeam-<type>-<job>. For Production or AUX in any letter case, it appends ':' and
     * the server-local time to the second, such as Veeam-Production-job1:<yyyy-MM-dd'T'HH:mm:ss>.
     * The type keeps the caller's casing, so only the exact spellings match the list filter's
     * prefixes. Manual names carry no time, which lets snapshotNameIsValid detect duplicates by
     * name.
     */
    private String getSnapshotName(String snapshotType, String backupJobName) {
        StringBuilder sb = new StringBuilder("Veeam");
        sb.append("-").append(snapshotType).append("-").append(backupJobName);
        if (snapshotType.equalsIgnoreCase("Production") || snapshotType.equalsIgnoreCase("AUX")) {

            OffsetDateTime offsetDateTime = OffsetDateTime.now();
            String snapshotTime = offsetDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
            logger.trace("Snap time: {}", snapshotTime);
            sb.append(":").append(snapshotTime);
        }
        String snapshotName = sb.toString();
        logger.info("snapshotName: {}", snapshotName);
        return snapshotName;
    }


    /**
     * Finds the volume or share for a dataset path, checking existence with the flag true and then
     * false. Throws EZEBI_RESOURCE_NOT_FOUND if neither check finds it, if the path has fewer than
     * four '/'-separated parts (such as pool/Local/project/dataset), or if the subproject service
     * returns null. It never returns null.
     */
    private SubProject getSubProjectFromDatasetName(String datasetPath) {

        boolean exists = projectService.checkIfDatasetExists(datasetPath, true);
        if (!exists) {
            exists = projectService.checkIfDatasetExists(datasetPath, false);
        }
        if (!exists) {
            throw new ZebiException(String.format("Cannot find the specified volume '%s'.", datasetPath), ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        String[] components = datasetPath.split("/");
        if (components.length < 4) {
            throw new ZebiException(String.format("Cannot find the specified volume '%s'.", datasetPath), ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        SubProject subProject = subProjectService.getSubProject(datasetPath);
        if (null == subProject) {
            throw new ZebiException(String.format("Cannot find the specified volume '%s'.", datasetPath), ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        return subProject;
    }

    //UTILITIES///////


    private String parseLocaltimeToUtc(String createTime) {

        // Reads a dd MMM yyyy HH:mm:ss string as server-local wall time and rewrites it in UTC
        // with the same pattern; in a UTC+2 zone, 10:00:00 becomes 08:00:00. Any other format
        // throws DateTimeParseException. Month names are read in the default locale.
        LocalDateTime localDateTime = LocalDateTime.parse(createTime, DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss"));
        ZonedDateTime localDateTimeZoned = localDateTime.atZone(ZoneId.systemDefault());
        Instant instant = localDateTimeZoned.toInstant();
        return instant.atZone(ZoneId.of("UTC")).format(DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss"));
    }


    /**
     * Reads all schedule definitions from the pool's DAO and picks the first one for which the
     * name starts with Auto-<full snapshot suffix>-. Returns that schedule's rule display string,
     * or the raw snapshot name when no schedule matches.
     */
    private String getScheduleRuleString(SubProject subProj, String snapshotName) {
        JdbcSnapshotScheduleDao snapScheduleDao = getJdbcSnapshotScheduleDaoInstance(subProj.getPoolName());
        List<SnapshotSchedule> schedules = snapScheduleDao.getAllSnapshotScheduleDefinitions();

        Optional<SnapshotSchedule> associatedSchedule = schedules
                .stream()
                .filter(s -> snapshotName.startsWith("Auto-" + s.getFullSnapshotSuffix() + "-"))
                .findFirst();

        String displayName = snapshotName;
        if (associatedSchedule.isPresent()) {
            displayName = SchedulerUtils.getRuleDisplayString(associatedSchedule.get());
        }

        return displayName;
    }

    /**
     * The schedule DAO is obtained per call from the named pool's resource, so each pool's own
     * schedules are read.
     */
    private JdbcSnapshotScheduleDao getJdbcSnapshotScheduleDaoInstance(String poolName) {
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        return poolResource.getDao(JdbcSnapshotScheduleDao.class);
    }

}
