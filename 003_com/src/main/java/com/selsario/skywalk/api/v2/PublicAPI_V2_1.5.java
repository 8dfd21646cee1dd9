package com.selsario.skywalk.api.v2;
import com.selsario.skywalk.api.v1.IPublicAPI_V1_0;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.util.SizeUtil;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.project.dto.BaseTarget;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.service.scheduler.SchedulerUtils;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.share.dto.Share;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * Version 2.1 of the public API, adding reflective property updates, target group creation and
 * moves, and snapshot schedule conversion on top of PublicAPI_V2.
 */
@Service("publicAPI_V2_1")
@Validated
public class PublicAPI_V2_1 extends PublicAPI_V2 implements IPublicAPI_V2_1 {
    @Autowired
    private BaseStmfService baseSTMFService;

    @Autowired
    private VolumeService volumeService;

    @Autowired
    protected SubProjectService subProjectService;

    @Autowired
    private PoolService poolService;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private IscsiService iscsiService;

    /**
     * Applies a map of field-name keys to the Share or Volume behind datasetPath by reflection,
     * then persists it through the matching service. Every key must name a field of the target
     * class hierarchy or be one of the threshold keys.
     */
    protected synchronized int modifyDatasetProperties(final String datasetPath, final Map<String, Object> datasetProperties) {
        if (null == datasetPath) {
            throw new ZebiException("Invalid null datasetPath detected", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        // Retrieve the associated SubProject
        SubProject subproject = this.subProjectService.getSubProject(datasetPath);
        if (null == subproject) {
            throw new ZebiException("Could not find Sub Project object associated with Dataset: " + datasetPath,
                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        // If compressionClass is null and compression is not, set compressionClass to null
        if (null == datasetProperties.get("compressionClass") && null != datasetProperties.get("compression")) {
                subproject.setCompressionClass(null);
        }

        // Set and/or override the space usage threshold values
        // Skip this action unless the user has specified both values
        if (null != datasetProperties.get("spaceUsageWarningThreshold") && null != datasetProperties
                .get("spaceUsageCriticalThreshold")) {
            // When both are explicitly specified through this API, always set the configured flag to true
            subproject.getSpaceUsageThreshold().setConfigured(true);
            // These casts sit outside the try block. A value that is not an Integer surfaces as
            // ClassCastException, not as ZebiException.
            subproject.getSpaceUsageThreshold()
                    .setConfiguredWarningThreshold((Integer) datasetProperties.get("spaceUsageWarningThreshold"));
            subproject.getSpaceUsageThreshold()
                    .setConfiguredCriticalThreshold((Integer) datasetProperties.get("spaceUsageCriticalThreshold"));
        }

        // Checks if value exists
        if (null != datasetProperties.get("overrideSpaceUsageThreshold")) {
            // Runs after the both-thresholds block, so an explicit false here wins over the true
            // set there.
            boolean isConfigured = (Boolean) datasetProperties.get("overrideSpaceUsageThreshold");
            subproject.getSpaceUsageThreshold().setConfigured(isConfigured);
        }

        // Check which type of SubProject this is
        boolean isShare = subproject.getType().equalsIgnoreCase("Share");

        boolean isVolume = subproject.getType().equalsIgnoreCase("Volume");

        // Retrieve the appropriate service class
        Object serviceInstance = isShare?this.subProjectService:isVolume?this.volumeService:null;

        Class<?> serviceClass = isShare?SubProjectService.class:isVolume?VolumeService.class:null;

        // Retrieve the appropriate subproject type, share or volume
        Class<?> targetClass = isShare?Share.class:isVolume?Volume.class:null;

        Object targetInstance = targetClass.cast(subproject);

        String saveMethod = isShare?"saveGeneralPropertiesOfShare":isVolume?"saveGeneralPropertiesOfVolume":null;
        Class<?>[] paramTypes = {targetClass};
        Object[] params = {targetInstance};

        try {
            if(!isShare && !isVolume){
                throw new ZebiException("Can't determine type of Dataset: " + datasetPath,ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            }

            if(isVolume){
                Double newVolumeSizeInBytesDouble = (Double)datasetProperties.get("volSize");


                if(null != newVolumeSizeInBytesDouble) {
                    // Truncates the requested byte count toward zero, e.g. 1073741824.9 becomes
                    // 1073741824.
                    long newVolumeSizeInBytesLong = new Double(newVolumeSizeInBytesDouble.doubleValue()).longValue();


                    Double oldVolumeSizeDouble = ((Volume) ((Volume) subproject)).getVolSize();
                    String oldVolumeSizeUnit = ((Volume) ((Volume) subproject)).getVolSizeUnit();
                    long oldVolumeSizeInBytesLong = SizeUtil.convertUnitToBytes(oldVolumeSizeDouble.doubleValue(), oldVolumeSizeUnit.toLowerCase());

                    // Equal size is accepted. Only shrinking is rejected, with the old size
                    // formatted in the message.
                    if (newVolumeSizeInBytesLong < oldVolumeSizeInBytesLong) {
                        // Error - Can't make it lower than the old value
                        StringBuffer errMsg = new StringBuffer("The updated LUN size value must be greater than or equal to" +
                                " the existing size of ");
                        errMsg.append(BaseZFSService.formatSize(oldVolumeSizeInBytesLong));
                        throw new ZebiException(errMsg.toString(),ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                    }
                }
            }

            boolean found = false;
            List<Field> allFields = new ArrayList<>();
            //go through all the parent class and get all the declared fields
            for(Class<?> current = targetClass;current.getSuperclass() != null; current = current.getSuperclass()){
                Field[] allCurrentField = current.getDeclaredFields();
                allFields.addAll(Arrays.asList(allCurrentField));
            }
            String entryKey = null;
            //iterate through the map to see if any of the fields from the map matches with one of the fields in one of the parent class
            for(Map.Entry<String, Object> entry: datasetProperties.entrySet()){
                entryKey = entry.getKey();

                // These keys were already applied to the SpaceUsageThreshold object above, so they
                // are not looked up as fields.
                if(                    entryKey.equalsIgnoreCase("overrideSpaceUsageThreshold")
                        || entryKey.equalsIgnoreCase("spaceUsageWarningThreshold")
                        || entryKey.equalsIgnoreCase("spaceUsageCriticalThreshold")
                        || entryKey.equalsIgnoreCase("spaceUsageThresholdStatus")

                ){
                    continue;
                }

                for( Field f: allFields){
                    if(f.getName().equals(entryKey)){
                        Field field = f;
                        field.setAccessible(true);
                        // Fields are written onto the subproject one by one. If a later key is
                        // unknown, the earlier ones are already set on the object, but the save
                        // method is never called.
                        field.set(targetInstance,datasetProperties.get(entryKey));
                        found = true;
                        break;
                    }
                }

                if(!found){
                    throw new Exception(entry.getKey()+" is not a valid field!");
                }
                else{
                    // Resets found to false for the next entry, since this branch is only reached
                    // when it is true.
                    found = !found;
                }
            }

            // The save method is found by name through getDeclaredMethod on the exact service
            // class, with the exact Share or Volume parameter type. Renaming it, moving it to a
            // superclass or changing its parameter breaks this only at run time. Any reply other
            // than "success", in any case, becomes the error message.
            String retVal = (String) serviceClass.getDeclaredMethod(saveMethod,paramTypes).invoke(serviceInstance, params);

            if (!"success".equalsIgnoreCase(retVal)) {
                throw new ZebiException(retVal);
            }

        } catch (Exception e){
            // Every failure in the block is rewrapped here as EZEBI_INVALID_ARGUMENT with a "Can't
            // modify property:" prefix. This includes the ZebiExceptions thrown above with their
            // own codes.
            throw new ZebiException("Can't modify property: " + e.getMessage(), ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public synchronized int modifyShareProperties(String datasetPath, Share_V2_1 s) {
        Share share = getShareFromDatasetPath(datasetPath);
        if (share == null) {
            throw new ZebiException("Cannot find the specified share '"+datasetPath+"'.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        // Comparison ignores case, so "ON" against "on" is not a change. A null nbmand means no
        // change and skips the sharing check.
        if (!share.getNbmand().equalsIgnoreCase(s.nbmand) && (s.nbmand!=null)) {
            if (isShareExposedOverNFS(datasetPath) || isShareExposedOverSMB(datasetPath)) {
                throw new ZebiException("Can't modify nbmand while NFS/SMB sharing is enabled. Call setNFSSharingOnShare or setSMBSharingOnShare to disable NFS or SMB sharing first.", ZebiErrorCode.EZEBI_RESOURCE_INUSE);
            }
        }

        return modifyDatasetProperties(datasetPath, getKVMap(s));
    }

    @Override
    public synchronized int modifyVolumeProperties(String datasetPath, Volume_V2_1 v) {
        if (getVolumeFromDatasetName(datasetPath) == null) {
            throw new ZebiException("Cannot find the specified volume '"+datasetPath+"'.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        return modifyDatasetProperties(datasetPath, getKVMap(v));
    }
    
    /**
     * Builds the property map from every non-null declared field of SubProject_V2_1 and then of
     * the concrete Share_V2_1 or Volume_V2_1. Null means "not specified" and is left out. Keys are
     * field names, so they must match Share or Volume field names for modifyDatasetProperties.
     */
    private Map<String,Object> getKVMap(SubProject_V2_1 s){
        Map<String,Object> m = new HashMap<>();
        Field[] fs = SubProject_V2_1.class.getDeclaredFields();
        for(Field f: fs){
            f.setAccessible(true);
            try {
                if(f.get(s)!=null) {
                    m.put(f.getName(), f.get(s));
                }
            } catch (IllegalArgumentException | IllegalAccessException e) {
                throw new ZebiException("Something went wrong while accessing subproject data. Error: "+ f.getName()+e.getMessage());
            }
        }
        if(s instanceof Share_V2_1){
            fs = Share_V2_1.class.getDeclaredFields();
            Share_V2_1 share = (Share_V2_1) s;
            for(Field f: fs){
                f.setAccessible(true);
                try {
                    if(f.get(share)!=null) {
                        m.put(f.getName(), f.get(share));
                    }
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    throw new ZebiException("Something went wrong while accessing share data. Error:  "+f.getName()+e.getMessage());
                }
            }
        }
        else if(s instanceof Volume_V2_1){
            fs = Volume_V2_1.class.getDeclaredFields();
            Volume_V2_1 vol = (Volume_V2_1) s;
            for(Field f: fs){
                f.setAccessible(true);
                try {
                    if(null!=f.get(vol)) {
                        if(f.getName().equals("volSize")) {

                            // if it is volSize - need to convert the long to a double
                            Long longVolumeSize = new Long(((Long) f.get(vol)).longValue());
                            double volumeSize = longVolumeSize.doubleValue();
                            m.put(f.getName(), volumeSize);
                        } else {
                            m.put(f.getName(), f.get(vol));
                        }
                    }
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    throw new ZebiException("Something went wrong while accessing volume data. Error: "+f.getName()+e.getMessage());
                }
            }
        }
        
        // Any compression setting forces overrideCompression to true.
        if(m.get("compression")!=null || m.get("compressionClass")!=null){
            m.put("overrideCompression", true);
        }
        return m;
    }


    @Override
    public int createTargetGroup(String targetGroupName, String poolName) {
        if (!StringUtils.isEmpty(poolName)) {
            Pool pool = new Pool();
            pool.setPoolName(poolName);
            try {
                // A NullPointerException from the lookup is reported as an invalid pool name. The
                // pool is validated before the target-group existence check.
                pool = poolService.getPool(pool);
            }
            catch (NullPointerException eInvalidPoolName) {
                throw new com.selsario.skywalk.common.exception.ZebiException("Need to specify a pool name belonging to an existing pool", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }
        }

        TargetGroup tg = new TargetGroup();

        TargetGroup existingTargetGroup = baseSTMFService.getTargetGroup(targetGroupName);
        boolean targetGroupExists = (existingTargetGroup != null);
        if (targetGroupExists) {
            logger.info("REST - createTargetGroup({}), target group already exists. Returning error", targetGroupName);
            throw new ZebiException("Target group " + targetGroupName + " already exists", ZebiErrorCode.EZEBI_RESOURCE_EXIST);
        }

        // The resource group list is set only when a pool name is given. Otherwise the group is
        // created without one.
        if (!StringUtils.isEmpty(poolName)) {
            String resourceGroupName = clusterService.getResourceGroupNameByPool(poolName);
            if (resourceGroupName == null) {
                throw new com.selsario.skywalk.common.exception.ZebiException("Could not find a resource group associated with pool: " + poolName, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            }

            List<String> resourceGroups = new ArrayList<String>();
            resourceGroups.add(resourceGroupName);
            tg.setResourceGroupNameList(resourceGroups);
        }

        tg.setTargetGroupName(targetGroupName);
        tg.setDefaultGroup(false);

        baseSTMFService.createTargetGroup(tg);

        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public synchronized int moveTargetToTargetGroup(final String targetName,
                                                    final String newTargetGroupName) {
        // The public call always passes force as true, so addTargetToTargetGroupSync receives
        // false.
        return this.moveTargetToTargetGroupImpl(targetName, newTargetGroupName, true);
    }

    /**
     * iSCSI targets are looked up first, so a name that also matches an FC HBA port is treated as
     * iSCSI.
     */
    protected int moveTargetToTargetGroupImpl(final String targetName,
                                            final String newTargetGroupName, boolean force) {
        // Retrieve target
        BaseTarget target = iscsiService.getIscsiTarget(targetName);
        boolean iscsi = true;

        if (target == null) {
            target = clusterService.getFcHbaPort(targetName);
            iscsi = false;
        }

        if (target == null) {
            throw new ZebiException("Cannot find target: " + targetName, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        TargetGroup sourceTargetGroupObject = target.getTargetGroup();
        // If the target group is found on the object, verify it is not the new target group.
        // Stop if it is, no need to take action
        if (null != sourceTargetGroupObject && !StringUtil.isWhite
                (sourceTargetGroupObject.getTargetGroupName())) {
            String currentTargetGroupName = sourceTargetGroupObject.getTargetGroupName();
            if (currentTargetGroupName.equals(newTargetGroupName)) {
                return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
            }
        }

        // Moving a target out of a default target group is not allowed
        if (null != sourceTargetGroupObject && sourceTargetGroupObject.isDefaultGroup()) {
            throw new ZebiException(String.format("Invalid attempt to move target[%s] from default target group[%s].",
                    targetName, sourceTargetGroupObject.getTargetGroupName()),
                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        // Retrieve and verify target group
        TargetGroup tg = baseSTMFService.getTargetGroup(newTargetGroupName);

        if (tg == null) {
            throw new ZebiException("Cannot find target group: " + newTargetGroupName, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        if (tg.isDefaultGroup()) {
            throw new ZebiException(String.format("Invalid attempt to move target[%s] to default target group[%s].",
                    targetName, newTargetGroupName),
                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        // Additional checks if iscsi
        if (iscsi) {
            IscsiTarget iTarget = (IscsiTarget) target;
            // the default iSCSI target cannot be moved
            if (iTarget.getAutobindOption().equals(IscsiTarget.AutobindOption.DEFAULT)) {
                throw new com.selsario.skywalk.common.exception.ZebiException("Cannot move default iSCSI target.",
                        ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }

            // Verify the new targetGroup has unknown or iSCSI intended protocol
            if (!tg.getIntendedProtocol().equals("Unknown") && !tg.getIntendedProtocol().equals("iSCSI")) {
                throw new com.selsario.skywalk.common.exception.ZebiException("Target group: " + newTargetGroupName
                        + " has incorrect intended protocol.",
                        ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }

            List<String> targetNetworkBindings = ((IscsiTarget)target).getTpgTagList();

            List<String> targetGroupIps = baseSTMFService.getIpListForTargetGroup(tg);
            Set<String> targetGroupIpSet = new HashSet<>(targetGroupIps);

            for (String targetNetworkBinding : targetNetworkBindings) {
                String targetNetworkBindingIp = targetNetworkBinding.split(":")[0];
                if (!targetGroupIpSet.contains(targetNetworkBindingIp)) {
                    throw new ZebiException("New target group must be in the same resource group as the current target group",
                            ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                }
            }
        } else {
            // If its fc, make sure new target group intended protocol is unknown or fc
            if (!tg.getIntendedProtocol().equals("Unknown") && !tg.getIntendedProtocol().equals("FC")) {
                throw new ZebiException("Target group: " + newTargetGroupName + " has incorrect intended protocol.",
                        ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }
        }
        try {
            // add the target to the new TargetGroup
            target.setTargetGroup(tg);
            baseSTMFService.addTargetToTargetGroupSync(target, !force);
        } catch (Exception ex) {
            throw new ZebiException(String.format("Failed to move target [%s] to the target group [%s]",
                    target.getTargetName(), tg.getTargetGroupName()), ex);
        }

        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    private SnapshotSchedule convertV21ToSnapshotSchedule(SnapshotSchedule_V2_1 schedule) {


        SnapshotSchedule ss = new SnapshotSchedule();
        String snapshotSuffix = SchedulerUtils.generateSnapshotSuffix(schedule.scheduleIntervalType, schedule.startTime);

        ss.setDatasetPath(schedule.datasetPath);
        ss.setSnapshotSuffix(snapshotSuffix);
        ss.setIntervalType(schedule.scheduleIntervalType);
        ss.setRetentionPeriod(schedule.retentionPeriod);
        ss.setRepeatInterval(schedule.repeatInterval);
        ss.setDaysOfWeek(schedule.daysOfWeek);
        ss.setDayOfMonth(schedule.dayOfMonth);
        ss.setWeekdayOfMonth(schedule.weekdayOfMonth);
        ss.setQuiesce(schedule.quiesce);
        ss.setWorkerType("Snap");

        //if the scheduleStartDate is not provided or cannot be parsed use the current Date
        Date scheduleStartDate = Calendar.getInstance().getTime();
        // A missing or unparseable startDate silently falls back to the current date. The date
        // format is "yyyy-MM-dd".
        if(!StringUtils.isEmpty(schedule.startDate)) {
            try{
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                scheduleStartDate = dateFormat.parse(schedule.startDate);
            }catch(Exception e){

            }
        }

        int hour = 0;
        int min = 0;

        // Hour and minute are taken from startTime when one is given, otherwise midnight is used
        if (!StringUtil.isWhite(schedule.startTime)){
            String[] sTime = schedule.startTime.split(":");
            hour = Integer.parseInt(sTime[0]);
            min = Integer.parseInt(sTime[1]);
        }

        Calendar startDate = Calendar.getInstance();
        Calendar endTime = Calendar.getInstance();

        startDate.setTime(scheduleStartDate);
        startDate.set(Calendar.HOUR_OF_DAY, hour);
        startDate.set(Calendar.MINUTE, min);

        // Seconds and milliseconds are zeroed so the start falls exactly on the minute.
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);

        // The stored timestamp goes through convertUTCtoLocalCalendar, while hh and mm keep the
        // values as given.
        Calendar localStartDate = SchedulerUtils.convertUTCtoLocalCalendar(startDate);

        ss.setStartDate(new Timestamp(localStartDate.getTimeInMillis()));
        ss.setHh(hour);
        ss.setMm(min);

        // endTime must be given for Minute and Hour schedules. It is stored as minutes after the
        // start, e.g. start 08:00 and end 17:30 give 570. An end before the start gives a negative
        // value.
        if (schedule.scheduleIntervalType.equalsIgnoreCase("Minute") ||
                (schedule.scheduleIntervalType.equalsIgnoreCase("Hour"))) {
            // endTime is stored as the number of minutes after the start time
            String[] sTime = schedule.endTime.split(":");
            hour = Integer.parseInt(sTime[0]);
            min = Integer.parseInt(sTime[1]);
            endTime.setTime(scheduleStartDate);
            endTime.set(Calendar.HOUR_OF_DAY, hour);
            endTime.set(Calendar.MINUTE, min);

            // endTime keeps the seconds of its base date. Integer division drops them, since
            // startDate is on the whole minute.
            int diffInMins = (int)((endTime.getTimeInMillis() - startDate.getTimeInMillis() ) / 1000L / 60L);
            ss.setEndTime(diffInMins);
        }

        // Computed last because it reads the fully populated schedule.
        ss.setMaxNumberOfSnapshots(SchedulerUtils.calculateMaxNumOfSnapshots(ss)
        );
        return ss;
    }
}
