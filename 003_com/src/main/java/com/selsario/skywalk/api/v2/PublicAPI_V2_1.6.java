package com.selsario.skywalk.api.v2;

import com.selsario.skywalk.api.v1.IPublicAPI_V1_0;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.project.dto.DatasetDependencyResult;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.DatasetSnapshotCount;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.service.scheduler.SchedulerUtils;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.share.dto.Share;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service("publicAPI_V2_1")
@Validated
public class PublicAPI_V2_1 extends PublicAPI_V2 implements IPublicAPI_V2_1 {
    @Autowired
    private ProjectService projectService;

    @Autowired
    protected SubProjectService subProjectService;
    
    @Autowired
    private SnapshotService snapshotService;

    @Autowired
    private DiskService diskService;

    /**
     * Converts a list of SnapshotSchedule objects to SnapshotSchedule_V2_1 objects.
     * 
     * @param schList the list of SnapshotSchedule objects to be converted.
     * @return a list containing all of the converted SnapshotSchedule_V2_1 objects.
     */
    private List<IPublicAPI_V2_1.SnapshotSchedule_V2_1> convertSnapshotScheduleListToV21(List<SnapshotSchedule> schList) {
        List<IPublicAPI_V2_1.SnapshotSchedule_V2_1> ssV21List = new ArrayList<IPublicAPI_V2_1.SnapshotSchedule_V2_1>();
        
        // These are declared once but set in both branches on every pass, so no value carries over
        // from one schedule to the next.
        String startDate = "";
        String startTime = "";
        String endTime = "";

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        
        for (SnapshotSchedule sch : schList) {
            IPublicAPI_V2_1.SnapshotSchedule_V2_1 schedule = new IPublicAPI_V2_1.SnapshotSchedule_V2_1();
            schedule.scheduleId = sch.getId();
            schedule.datasetPath = sch.getDatasetPath();
            schedule.scheduleIntervalType = sch.getIntervalType();
            schedule.retentionPeriod = sch.getRetentionPeriod();
            schedule.repeatInterval = sch.getRepeatInterval();
            
            if (null != sch.getStartDate()) {
                Calendar currentTime = Calendar.getInstance();
                currentTime.setTimeInMillis(sch.getStartDate().getTime());
                Instant instant = Instant.ofEpochMilli(currentTime.getTimeInMillis());
                // The date and the clock times are rendered in the JVM's default zone, so the same
                // stored schedule reads differently on hosts with different zones.
                ZonedDateTime localDate = instant.atZone(ZoneId.systemDefault());
                startDate = localDate.format(formatter);
                startTime = String.format("%02d:%02d", localDate.getHour(), localDate.getMinute());
                // The end time is a duration in minutes added to the start, not a clock time. For
                // example, a start of 22:30 plus 120 gives "00:30". The date rolls over, but only
                // HH:mm is kept, so the end can read earlier than the start.
                localDate = localDate.plusMinutes(sch.getEndTime());
                endTime = String.format("%02d:%02d", localDate.getHour(), localDate.getMinute());
            } else {
                startDate = "";
                startTime = String.format("%02d:%02d", sch.getHh(), sch.getMm());
                endTime = "";
            }

            schedule.startDate = startDate;
            schedule.startTime = startTime;
            schedule.endTime = endTime;
            schedule.daysOfWeek = sch.getDaysOfWeek();
            schedule.dayOfMonth = sch.getDayOfMonth();
            schedule.weekdayOfMonth = sch.getWeekdayOfMonth();

            schedule.quiesce = sch.getQuiesce();

            ssV21List.add(schedule);
        }
        
        return ssV21List;
    }
    
    @Override
    public long createSnapshotSchedule(IPublicAPI_V2_1.SnapshotSchedule_V2_1 schedule) {
        String datasetPath = schedule.datasetPath;
        DatasetPath dataset = new DatasetPath(datasetPath);
        // The path shape is checked before existence, so a malformed path gets INVALID_ARGUMENT
        // rather than NOT_FOUND. Conversion happens only after both checks pass.
        if (!(dataset.isDataset() || dataset.isProject())) {
            throw new ZebiException("Snapshot schedule does not have a valid share or volume path.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        if (!projectService.checkIfDatasetExists(dataset.getDatasetPath())) {
            throw new ZebiException("Dataset does not exist.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        SnapshotSchedule ss = convertV21ToSnapshotSchedule(schedule);
        long schduleId = 0;
        // A project path saves the schedule against the project, and any other valid path saves it
        // against the share or volume. The returned id comes from whichever save ran.
        if (dataset.isProject()) {
            Project project = projectService.getProject(dataset.getDatasetPath());
            schduleId = snapshotService.saveSnapshotScheduleOfProject(ss, project);
        } else {
            SubProject subproject = subProjectService.getSubProject(dataset.getDatasetPath());        
            schduleId = snapshotService.saveSnapshotScheduleOfSubProject(ss, subproject);
        }
        return schduleId;
    }

    @Override
    public int inheritSnapshotSettingsFromProject(String datasetPath) {
        SubProject subproject = null;
        try {
            subproject = subProjectService.getSubProject(datasetPath);
        } catch (Exception e) {
            throw new ZebiException("Invalid dataset path. ", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        // Clearing the override flag makes the subproject follow its project's snapshot rules
        // again.
        snapshotService.setSnapshotRuleOverrideOps(subproject, false);
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public boolean isSnapshotSchedulesInheritedFromProject(String datasetPath) {
        SubProject subproject = null;
        try {
            subproject = subProjectService.getSubProject(datasetPath);
        } catch (Exception e) {
            throw new ZebiException("Invalid dataset path. ", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        // Inherited means the subproject has no override of its own, so the flag is inverted.
        return !snapshotService.getSnapshotRuleOverride(subproject);
    }

    @Override
    public List<IPublicAPI_V2_1.SnapshotSchedule_V2_1> getSnapshotSchedule(String datasetPath) {
        DatasetPath dataset = new DatasetPath(datasetPath);

        // Input should be a project or dataset path.
        if (!(dataset.isDataset() || dataset.isProject())) {
            throw new ZebiException("Not a project path.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        if (!projectService.checkIfDatasetExists(dataset.getDatasetPath())) {
            throw new ZebiException("Dataset does not exist.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        
        List<SnapshotSchedule> scheduleList = new ArrayList<SnapshotSchedule>();
        if (dataset.isProject()) {
            Project project = projectService.getProject(dataset.getDatasetPath());
            scheduleList = snapshotService.fetchSnapshotSchedulesForProject(project);
        } else {
            // The share or volume is looked up by the path exactly as given, while the project
            // branch uses the parsed dataset path.
            SubProject subproject = subProjectService.getSubProject(datasetPath);
            scheduleList = snapshotService.fetchSnapshotSchedulesForShare(subproject);
        }
        
        return convertSnapshotScheduleListToV21(scheduleList);
    }

    @Override
    public int deleteSnapshotSchedules(String path) {
        snapshotService.deleteSnapshotSchedules(path);
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public int deleteSnapshotSchedule(String datasetPath, long scheduleId) {
        // Only the id and dataset path are set, which is all the delete needs to pick the
        // schedule.
        SnapshotSchedule schedule = new SnapshotSchedule();
        schedule.setId(scheduleId);
        schedule.setDatasetPath(datasetPath);

        snapshotService.deleteShareSnapshotSchedule(schedule);
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    public List<String> getSnapshotScheduleNextInstances(IPublicAPI_V2_1.SnapshotSchedule_V2_1 schedule, String futureDate) {
        List<String> scheduledTimes = new ArrayList<String>();
        List<Calendar> instances = new ArrayList<Calendar>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        
        // The schedule is validated before conversion, so invalid input fails before any times are
        // computed.
        SchedulerUtils.validateSchedule(schedule);
        
        SnapshotSchedule sched = convertV21ToSnapshotSchedule(schedule);
        Calendar currentTime = Calendar.getInstance();
        Calendar futureTime = Calendar.getInstance();
        // If futureDate does not parse as yyyy-MM-dd, the error is only logged and futureTime
        // keeps the moment it was created, just after currentTime. A parsed date means midnight
        // local time at the start of that day.
        try {
            futureTime.setTime(sdf.parse(futureDate));
        } catch (Exception ex) {
            logger.error("Error while getting next instances of the schedule: {}", ex.getMessage());
        }
        instances = SchedulerUtils.getScheduleNextTimes(sched, currentTime, futureTime);
        for (Calendar nextTime : instances) {
            // Each instance is written with a zone offset suffix, such as +05:30 or Z for UTC, so
            // callers get absolute times rather than the host's local wall time.
            scheduledTimes.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(nextTime.getTime()));
        }
        return scheduledTimes;
    }
    
    @Override
    public IPublicAPI_V2_1.Dependencies listDependenciesAndSnapshotCountOnRollback(String snapshotPath) {
        DatasetPath dataset = new DatasetPath(snapshotPath);
        // Input should be a snapshot path.
        if (!dataset.isSnapshot()) {
            throw new ZebiException("Not a snapshot path.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        // Existence is checked on the full snapshot path, not just the dataset part.
        if (!projectService.checkIfDatasetExists(snapshotPath)) {
            throw new ZebiException("Dataset does not exist.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        // Both maps always start empty, so a path that fits no branch below still returns
        // non-null, empty maps.
        IPublicAPI_V2_1.Dependencies dependencies = new IPublicAPI_V2_1.Dependencies();
        dependencies.deleteableClonesWithSnapCount = new HashMap<String, Integer>();
        dependencies.deleteableSnapCount = new HashMap<String, Integer>();

        DatasetDependencyResult results = null;
        if (dataset.isProjectSnapshot()) {
            Project project = projectService.getProject(dataset.getDatasetPath());
            results = snapshotService.getAllDataSetsUnderEffectOnRollbackToProjectSnapshot(project, dataset.getSnapshotName());
            // The project's own snapshot count goes in first, keyed by its dataset path. The share
            // and volume entries that follow are keyed by dataset name and replace any equal key.
            dependencies.deleteableSnapCount.put(dataset.getDatasetPath(), results.getProjectSnapshotCount());
            List<DatasetSnapshotCount> shareSsCount = results.getSnapshotCountForShares();
            for (DatasetSnapshotCount count : shareSsCount) {
                dependencies.deleteableSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
            }
            List<DatasetSnapshotCount> volumeSsCount = results.getSnapshotCountForVolumes();
            for (DatasetSnapshotCount count : volumeSsCount) {
                dependencies.deleteableSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
            }
            List<DatasetSnapshotCount> shareCloneCount = results.getClonedShares();
            for (DatasetSnapshotCount count : shareCloneCount) {
                dependencies.deleteableClonesWithSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
            }
            List<DatasetSnapshotCount> volumeCloneCount = results.getClonedVolumes();
            for (DatasetSnapshotCount count : volumeCloneCount) {
                dependencies.deleteableClonesWithSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
            }
        } else if (dataset.isDatasetSnapshot()) {
            SubProject subproject = subProjectService.getSubProject(dataset.getDatasetPath());
            results = snapshotService.getAllDataSetsUnderEffectOnRollbackToSubProjectSnapshot(subproject, dataset.getSnapshotName());                        
            // Only the list matching the subproject's type is read. Any other subtype leaves both
            // maps empty.
            if (subproject instanceof Share) {
                List<DatasetSnapshotCount> shareSsCount = results.getSnapshotCountForShares();
                for (DatasetSnapshotCount count : shareSsCount) {
                    dependencies.deleteableSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
                }
                List<DatasetSnapshotCount> shareCloneCount = results.getClonedShares();
                for (DatasetSnapshotCount count : shareCloneCount) {
                    dependencies.deleteableClonesWithSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
                }
            } else if (subproject instanceof Volume) {
                List<DatasetSnapshotCount> volumeSsCount = results.getSnapshotCountForVolumes();
                for (DatasetSnapshotCount count : volumeSsCount) {
                    dependencies.deleteableSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
                }
                List<DatasetSnapshotCount> volumeCloneCount = results.getClonedVolumes();
                for (DatasetSnapshotCount count : volumeCloneCount) {
                    dependencies.deleteableClonesWithSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
                }
            }
        }
        return dependencies;
    }    

    @Override
    public IPublicAPI_V2_1.Dependencies listDependenciesAndSnapshotCountOnDelete(String path) {
        DatasetPath dataset = new DatasetPath(path);
        // Input should be a dataset/snapshot path.
        if (!(dataset.isDataset() || dataset.isProject() || dataset.isDatasetSnapshot() || dataset.isProjectSnapshot())) {
            throw new ZebiException("Invalid dataset path.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        if (!projectService.checkIfDatasetExists(path)) {
            throw new ZebiException("Dataset does not exist.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        // Both maps always start empty, so a path that fits no branch below still returns
        // non-null, empty maps.
        IPublicAPI_V2_1.Dependencies dependencies = new IPublicAPI_V2_1.Dependencies();
        dependencies.deleteableClonesWithSnapCount = new HashMap<String, Integer>();
        dependencies.deleteableSnapCount = new HashMap<String, Integer>();
        if (dataset.isProject()) {
            ArrayList<Snapshot> list = snapshotService.getSnapshotListForPath(dataset.getDatasetPath());
            dependencies.deleteableSnapCount.put(dataset.getDatasetPath(), list.size());

            Project p = projectService.getProject(dataset.getDatasetPath());
            // A local project's own shares and volumes are walked one by one. Their maps are
            // merged with putAll, so a later entry for the same dataset name replaces an earlier
            // one.
            if (p.isLocalDataset()) {
                List<SubProject> subprojectList = subProjectService.getShareAndVolumeList(p);
                for (SubProject subproject: subprojectList) {
                    IPublicAPI_V2_1.Dependencies d = listDatasetDependenciesOnDeleteSubProject(subproject.getZfsDataSetName());
                    dependencies.deleteableSnapCount.putAll(d.deleteableSnapCount);
                    dependencies.deleteableClonesWithSnapCount.putAll(d.deleteableClonesWithSnapCount);
                }
            } else {
                // For a non-local project, only clone counts are filled. The dependents map must
                // hold lists under "shares", "volumes" and "projects", which are cast without a
                // check.
                Map<String, Object> tempMap = projectService.getDependents(p.getZfsDataSetName());
                List<DatasetSnapshotCount> deletableSubProjectToSnapshotCountList = new ArrayList<DatasetSnapshotCount>();
                // A missing key gives null here, and addAll then throws.
                deletableSubProjectToSnapshotCountList.addAll((List<DatasetSnapshotCount>) tempMap.get("shares"));
                deletableSubProjectToSnapshotCountList.addAll((List<DatasetSnapshotCount>) tempMap.get("volumes"));
                deletableSubProjectToSnapshotCountList.addAll((List<DatasetSnapshotCount>) tempMap.get("projects"));
                for (DatasetSnapshotCount dsc : deletableSubProjectToSnapshotCountList) {
                    dependencies.deleteableClonesWithSnapCount.put(dsc.getDatasetName(), dsc.getSnapshotCount());
                }
            }
        } else if (dataset.isDataset()) {
            dependencies = listDatasetDependenciesOnDeleteSubProject(dataset.getDatasetPath());
        } else if (dataset.isSnapshot()) {
            // A single snapshot is wrapped in an array because the dependency lookups take several
            // snapshots at once.
            Snapshot ss = snapshotService.getSnapshotForPath(dataset.getDatasetPath(), dataset.getSnapshotName());
            List<Snapshot> ssList = new ArrayList<Snapshot>();
            ssList.add(ss);
            if (dataset.isProjectSnapshot()) {
                Project p = projectService.getProject(dataset.getDatasetPath());
                DatasetDependencyResult results = snapshotService.getAllDependentsForProjectSnapshot(p, ssList.toArray(new Snapshot[0]));
                List<DatasetSnapshotCount> shareSsCount = results.getSnapshotCountForShares();
                for (DatasetSnapshotCount count : shareSsCount) {
                    dependencies.deleteableSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
                }
                List<DatasetSnapshotCount> shareCloneCount = results.getClonedShares();
                for (DatasetSnapshotCount count : shareCloneCount) {
                    dependencies.deleteableClonesWithSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
                }
                List<DatasetSnapshotCount> volumeSsCount = results.getSnapshotCountForVolumes();
                for (DatasetSnapshotCount count : volumeSsCount) {
                    dependencies.deleteableSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
                }
                List<DatasetSnapshotCount> volumeCloneCount = results.getClonedVolumes();
                for (DatasetSnapshotCount count : volumeCloneCount) {
                    dependencies.deleteableClonesWithSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
                }
            } else if (dataset.isDatasetSnapshot()) {
                SubProject subproject = subProjectService.getSubProject(dataset.getDatasetPath());                
                Map<String, Object> dependentsMap = snapshotService.getAllDependentsForSubProjectSnapshot(subproject, ssList.toArray(new Snapshot[0]));
                // Subproject snapshot dependents arrive under the "Dependents" key and count only
                // as clones, never as deletable snapshots.
                List<DatasetSnapshotCount> dependentsList = (List<DatasetSnapshotCount>)dependentsMap.get("Dependents");
                for (DatasetSnapshotCount count : dependentsList) {
                    dependencies.deleteableClonesWithSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
                }
            }
        }
        return dependencies;
    }

    /**
     * The path must name a share or volume. Snapshot counts and clones are reported only for the
     * kind that matches the subproject.
     */
    private IPublicAPI_V2_1.Dependencies listDatasetDependenciesOnDeleteSubProject(String path) {
        DatasetPath dataset = new DatasetPath(path);
        if (!dataset.isDataset()) {
            throw new ZebiException("Dataset path is not a share or volume.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        if (!projectService.checkIfDatasetExists(dataset.getDatasetPath())) {
            throw new ZebiException("Dataset does not exist.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        // Both maps always start empty, so a path that fits no branch below still returns
        // non-null, empty maps.
        IPublicAPI_V2_1.Dependencies dependencies = new IPublicAPI_V2_1.Dependencies();
        dependencies.deleteableClonesWithSnapCount = new HashMap<String, Integer>();
        dependencies.deleteableSnapCount = new HashMap<String, Integer>();
        
        SubProject subproject = subProjectService.getSubProject(dataset.getDatasetPath());
        DatasetDependencyResult results = snapshotService.getAllDataSetsUnderEffectOnDeleteSubProject(subproject);        
        if (subproject instanceof Share) {
            List<DatasetSnapshotCount> shareSsCount = results.getSnapshotCountForShares();
            for (DatasetSnapshotCount count : shareSsCount) {
                dependencies.deleteableSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
            }
            List<DatasetSnapshotCount> shareCloneCount = results.getClonedShares();
            for (DatasetSnapshotCount count : shareCloneCount) {
                dependencies.deleteableClonesWithSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
            }
        } else if (subproject instanceof Volume) {
            List<DatasetSnapshotCount> volumeSsCount = results.getSnapshotCountForVolumes();
            for (DatasetSnapshotCount count : volumeSsCount) {
                dependencies.deleteableSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
            }
            List<DatasetSnapshotCount> volumeCloneCount = results.getClonedVolumes();
            for (DatasetSnapshotCount count : volumeCloneCount) {
                dependencies.deleteableClonesWithSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
            }        
        }        
        return dependencies;
    }

    @Override 
    public List<IPublicAPI_V2_1.Disk_V2_1> getDisksByChassis(int chassisIndex)
    {
        List<IPublicAPI_V2_1.Disk_V2_1> disksFound = new ArrayList<>();
        int maxChassisIndex = 0;
        List<Disk> disks = diskService.getArrayDisks(); 

        // A single pass both finds the highest chassis index and collects the matching disks, so
        // the error below can say which indexes exist.
        for(Disk disk : disks) {
            if (disk.getChassisIndex() > maxChassisIndex)
                maxChassisIndex = disk.getChassisIndex();
            if (disk.getChassisIndex() == chassisIndex)
                disksFound.add(convertToV2Disk(disk));
        }

        if (disksFound.isEmpty()) {
            // The maximum is taken from disks actually present. If there are no disks at all it
            // stays 0, so any positive index gets this message and 0 or a negative index gets the
            // generic one. For example, with disks on chassis 0 and 2, index 5 reports maximum 2
            // and index 1 reports no disks found.
            if (chassisIndex > maxChassisIndex) {
                throw new ZebiException(String.format("Invalid chassis index of %d was passed, " +
                            "the maximum chassis index currently available is %d.", chassisIndex, maxChassisIndex), 
                        ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            }
            throw new ZebiException(String.format("Failed to find disk(s) for the chassis: %d.",
                        chassisIndex), ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        return disksFound;
    }

    @Override
    public int getDiskCount()
    {
        // Every disk alias matches ".*", so this counts all disks.
        return getDisksInternal(".*").size();
    }

    @Override
    public List<IPublicAPI_V2_1.Disk_V2_1> getDisks(String diskAliasPattern)
    {
        return getDisksInternal(diskAliasPattern);
    }
}
