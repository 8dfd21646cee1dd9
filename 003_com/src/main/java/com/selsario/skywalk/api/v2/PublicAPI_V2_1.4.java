package com.selsario.skywalk.api.v2;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.SizeUtil;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.share.dto.Share;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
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

    /**
     * Property names whose values are unit strings. checkAndModifyUnit rewrites "iB" to "B" only
     * for these keys.
     */
    static List<String> propsWithUnit = Arrays
            .asList(new String[]{"quotaMetric", "reservationMetric", "recordSize", "defaultVolumeSizeUnit", "defaultVolumeBlockSize", "blockSize", "volSizeUnit"});

    /**
     * The byte sizes are written onto the passed Project before the reflective copy, so a
     * same-named DTO field picks up the derived value. This mutates the caller's Project.
     */
    protected IPublicAPI_V2_1.Project_V2_1 getProject(Project project) {
        List<IPublicAPI_V2_1.Project_V2_1> projectList = new ArrayList<>();

        // A missing unit yields 0 bytes rather than a conversion error.
        if (project.getQuotaMetric() != null) {
            project.quotaInByte =
                    new Long(SizeUtil.convertUnitToBytes(project.getQuota(), project.getQuotaMetric()));
        } else {
            project.quotaInByte = 0L;
        }
        if (project.getDefaultVolumeSize() != null && project.getDefaultVolumeSizeUnit() != null) {
            project.defaultVolumeSizeInByte = new Long(
                    SizeUtil.convertUnitToBytes(project.getDefaultVolumeSize().doubleValue(), project.getDefaultVolumeSizeUnit()));
        } else {
            project.defaultVolumeSizeInByte = 0L;
        }

        IPublicAPI_V2_1.Project_V2_1 ret = new IPublicAPI_V2_1.Project_V2_1();

        try {
            Field[] fields = IPublicAPI_V2_1.Project_V2_1.class.getDeclaredFields();

            // Copy each field of Project_V2_1 from the same-named field of Project
            for (Field field_dest : fields) {
                // Every field declared on Project_V2_1 must also be declared, with the same name,
                // directly on Project. A missing one makes getDeclaredField throw, and the whole
                // call fails with EZEBI_GENERAL.
                Field field_src = Project.class.getDeclaredField(field_dest.getName());

                field_src.setAccessible(true);
                field_dest.setAccessible(true);
                field_dest.set(ret, field_src.get(project));
            }
            // Assigned after the loop so the getter's value replaces whatever the loop copied.
            ret.zfsDataSetName = project.getZfsDataSetName();
        } catch (Exception e) {
            throw new ZebiException("Can't get project: " + e.getMessage(), ZebiErrorCode.EZEBI_GENERAL);
        }

        projectList.add(ret);
        // Runs on the DTO only, after copying, so the source Project keeps its "iB" units. For
        // example "KiB" becomes "KB".
        checkAndModifyProjectPropertiesUnit(projectList);
        ret.purpose = convertSkywalkToUIDisplayProjectPurpose(ret.purpose);
        return ret;
    }

    private void checkAndModifyProjectPropertiesUnit(List<IPublicAPI_V2_1.Project_V2_1> projectList) {
        //Replacing the unit inside projects
        for (Project_V2_1 proj : projectList) {
            // replace changes every "iB" in the string, not just the first.
            if (proj.defaultVolumeBlockSize != null && proj.defaultVolumeBlockSize.contains("iB")) {
                proj.defaultVolumeBlockSize = proj.defaultVolumeBlockSize.replace("iB", "B");
            }

            if (proj.defaultVolumeSizeUnit != null && proj.defaultVolumeSizeUnit.contains("iB")) {
                proj.defaultVolumeSizeUnit = proj.defaultVolumeSizeUnit.replace("iB", "B");
            }

            if (proj.quotaMetric != null && proj.quotaMetric.contains("iB")) {
                proj.quotaMetric = proj.quotaMetric.replace("iB", "B");
            }

            if (proj.recordSize != null && proj.recordSize.contains("iB")) {
                proj.recordSize = proj.recordSize.replace("iB", "B");
            }
        }
    }

    @Override
    public DatasetProperty_V2_1 getProjectProperty(String zfsDataPath, String propertyName) {
        Project project = getProjectFromDatasetPath(zfsDataPath);
        DatasetProperty_V2_1 ret = new DatasetProperty_V2_1();
        try {
            // These three names are computed from the project rather than read from a field. Any
            // other name must be a field declared directly on Project, else
            // EZEBI_INVALID_ARGUMENT.
            if (propertyName.equals("quotaInByte")) {
                ret.propertyValue = SizeUtil
                        .convertUnitToBytes(project.getQuota(), project.getQuotaMetric());
            } else if (propertyName.equals("purpose")){
                ret.propertyValue = convertSkywalkToUIDisplayProjectPurpose(project.getPurpose());
            } else if (propertyName.equals("defaultVolumeSizeInByte")){
                ret.propertyValue = SizeUtil
                        .convertUnitToBytes(project.getDefaultVolumeSize().doubleValue(), project.getDefaultVolumeSizeUnit());
            } else {
                Field field = Project.class.getDeclaredField(propertyName);
                field.setAccessible(true);
                ret.propertyValue = field.get(project);
            }
            // The key must be set before checkAndModifyUnit, which decides by key name.
            ret.propertyKey = propertyName;
            checkAndModifyUnit(ret);
            return ret;

        } catch (ReflectiveOperationException e) {
            throw new ZebiException("Can't get property:" + e.getMessage() + ". Please supply a valid project property. Check API documents for more details",
                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

    }

    private void checkAndModifyUnit(DatasetProperty_V2_1 datasetProperty) {
        // Only listed keys with a non-null value are touched; the value is turned into its String
        // form.
        if (propsWithUnit.contains(datasetProperty.propertyKey) && datasetProperty.propertyValue != null) {
            datasetProperty.propertyValue = datasetProperty.propertyValue.toString().replace("iB", "B");
        }
    }

    @Override
    public Volume_V2_1 getVolume(String datasetPath) {
        SubProject subProject = subProjectService.getSubProject(datasetPath);
        return getVolume(subProject);
    }

    /**
     * The cast below runs outside the try, so a SubProject that is not a Volume throws
     * ClassCastException unwrapped.
     */
    protected Volume_V2_1 getVolume(SubProject subProject) {
        IPublicAPI_V2_1.Volume_V2_1 vol_v2_1 = new IPublicAPI_V2_1.Volume_V2_1();

        // Type conversion from SubProject to Volume
        Volume vol = (Volume) subProject;

        List<IPublicAPI_V2_1.Volume_V2_1> volumeList = new ArrayList<>();
        if (vol.getReservationMetric() != null) {
            vol.reservationInByte = new Long(
                    SizeUtil.convertUnitToBytes(vol.getReservation(), vol.getReservationMetric()));
        } else {
            vol.reservationInByte = 0L;
        }

        try {
            Field[] fields = IPublicAPI_V2_1.Volume_V2_1.class.getDeclaredFields();

            // Volume_V2_1's own declared fields do not include inherited ones, so
            // SubProject_V2_1's fields are copied in a second pass. Field.set on vol_v2_1 requires
            // Volume_V2_1 to be a SubProject_V2_1.
            Field[] fields_inherited = IPublicAPI_V2_1.SubProject_V2_1.class.getDeclaredFields();
            for (Field field_dest : fields) {
                // The DTO names differ from the source here: luId takes the LU name and volSize is
                // given in bytes.
                if (field_dest.getName().equals("luId")) {
                    // The LU name is copied into luId
                    vol_v2_1.luId = vol.getLuName();
                } else if (field_dest.getName().equals("volSize")) {
                    Double volumeSize = vol.getVolSize();
                    vol_v2_1.volSize = ProjectServiceHelper.getBytesFromVariousScales(volumeSize, vol.getVolSizeUnit());
                } else {
                    Field field_src = Volume.class.getDeclaredField(field_dest.getName());

                    field_dest.setAccessible(true);
                    field_src.setAccessible(true);
                    field_dest.set(vol_v2_1, field_src.get(vol));
                }
            }

            for (Field field_dest : fields_inherited) {
                // Only Volume's direct superclass is searched, so every SubProject_V2_1 field must
                // be declared exactly there or the lookup fails.
                Field field_src = Volume.class.getSuperclass().getDeclaredField(field_dest.getName());
                field_dest.setAccessible(true);
                field_src.setAccessible(true);
                field_dest.set(vol_v2_1, field_src.get(vol));
            }

            volumeList.add(vol_v2_1);
            checkAndModifyVolumePropertiesUnit(volumeList);
            vol_v2_1.purpose = convertSkywalkToUIDisplayVolumePurpose(vol_v2_1.purpose);
            return vol_v2_1;
        } catch (Exception e) {
            throw new ZebiException("Can't get volume: " + e.getMessage(), ZebiErrorCode.EZEBI_GENERAL);
        }
    }

    private void checkAndModifyVolumePropertiesUnit(List<IPublicAPI_V2_1.Volume_V2_1> volumeList) {
        // Replacing the unit inside volume
        for (IPublicAPI_V2_1.Volume_V2_1 volume : volumeList) {

            // Replacing the volume blockSize
            if (volume.blockSize != null && volume.blockSize.contains("iB")) {
                volume.blockSize = volume.blockSize.replace("iB", "B");
            }

            if (volume.reservationMetric != null && volume.reservationMetric.contains("iB")) {
                volume.reservationMetric = volume.reservationMetric.replace("iB", "B");
            }
        }
    }

    @Override
    public IPublicAPI_V2_1.Share_V2_1 getShare(String datasetPath) {
        Share share = getShareFromDatasetPath(datasetPath);
        return getShare(share);
    }

    protected IPublicAPI_V2_1.Share_V2_1 getShare(Share share) {
        IPublicAPI_V2_1.Share_V2_1 share_v2_1 = new IPublicAPI_V2_1.Share_V2_1();

        List<IPublicAPI_V2_1.Share_V2_1> shareList = new ArrayList<>();
        if (share.getReservationMetric() != null) {
            share.reservationInByte = new Long(
                    SizeUtil.convertUnitToBytes(share.getReservation(), share.getReservationMetric()));
        } else {
            share.reservationInByte = 0L;
        }
        if (share.getQuotaMetric() != null) {
            share.quotaInByte =
                    new Long(SizeUtil.convertUnitToBytes(share.getQuota(), share.getQuotaMetric()));
        } else {
            share.quotaInByte = 0L;
        }

        // Total is available plus used. For example 300.0 and 100.0 give totalSize 400; each cast
        // to long truncates toward zero. If either is null, both are 0.
        final ZfsObjectSpaceInfo shareSpaceInfo = subProjectService.getShareSpaceInfo(share);
        Double availableSize = shareSpaceInfo.getAvailableSpace();
        Double usedSize = shareSpaceInfo.getUsedSpace();

        if (availableSize != null && usedSize != null) {
            final double ts = availableSize + usedSize;
            share_v2_1.availableSize = (long) availableSize.doubleValue();
            share_v2_1.totalSize = (long) ts;
        } else {
            share_v2_1.availableSize = 0L;
            share_v2_1.totalSize = 0L;
        }
        
        share_v2_1.mountPoint = share.getMountPoint();

        try {
            Field[] fields = IPublicAPI_V2_1.Share_V2_1.class.getDeclaredFields();
            Field[] fields_inherited = IPublicAPI_V2_1.SubProject_V2_1.class.getDeclaredFields();
            for (Field field_dest : fields) {
                // Copying these would overwrite the values computed above.
                if (field_dest.getName().equals("availableSize") || field_dest.getName().equals("mountPoint") || field_dest.getName().equals("totalSize")) {
                    // Already set above, not copied
                } else {
                    Field field_src = Share.class.getDeclaredField(field_dest.getName());

                    field_dest.setAccessible(true);
                    field_src.setAccessible(true);
                    field_dest.set(share_v2_1, field_src.get(share));
                }
            }
            for (Field field_dest : fields_inherited) {
                Field field_src = Share.class.getSuperclass().getDeclaredField(field_dest.getName());
                field_dest.setAccessible(true);
                field_src.setAccessible(true);
                field_dest.set(share_v2_1, field_src.get(share));
            }
        } catch (Exception e) {
            throw new ZebiException("Can't get share: " + e.getMessage(), ZebiErrorCode.EZEBI_GENERAL);
        }
        share_v2_1.purpose = convertSkywalkToUIDisplaySharePurpose(share_v2_1.purpose);
        shareList.add(share_v2_1);
        checkAndModifySharePropertiesUnit(shareList);
        return share_v2_1;
    }

    private void checkAndModifySharePropertiesUnit(List<IPublicAPI_V2_1.Share_V2_1> shareList) {
        // Replacing the unit inside share
        for (IPublicAPI_V2_1.Share_V2_1 share : shareList) {
            if (share.reservationMetric != null && share.reservationMetric.contains("iB")) {
                share.reservationMetric = share.reservationMetric.replace("iB", "B");
            }

            if (share.quotaMetric != null && share.quotaMetric.contains("iB")) {
                share.quotaMetric = share.quotaMetric.replace("iB", "B");
            }

            if (share.recordSize != null && share.recordSize.contains("iB")) {
                share.recordSize = share.recordSize.replace("iB", "B");
            }
        }
    }

    protected DatasetProperty_V2_1 getDatasetProperty(String datasetPath, String propName) {
        DatasetProperty_V2_1 ret = new DatasetProperty_V2_1();
        ret.propertyKey = propName;

        // Every exception in this block, including the ZebiExceptions thrown for an unknown type
        // or a non-share quota, is caught below and rethrown as EZEBI_INVALID_ARGUMENT with its
        // message embedded.
        try {
            SubProject subproject = subProjectService.getSubProject(datasetPath);

            Class<?> targetClass;
            Object targetInstance;

            // The type string picks the class; the cast throws ClassCastException if the object's
            // real class disagrees with that string.
            if (subproject.getType().equalsIgnoreCase("Share")) {
                targetClass = Share.class;
                targetInstance = targetClass.cast(subproject);
            } else if (subproject.getType().equalsIgnoreCase("Volume")) {
                targetClass = Volume.class;
                targetInstance = targetClass.cast(subproject);
            } else {
                throw new ZebiException("Can't determine type of Dataset: " + datasetPath,
                        ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            }

            // Quota in bytes is answered only for shares; a missing metric is treated as bytes, so
            // the quota passes through unscaled.
            if (propName.equals("quotaInByte")) {
                if (subproject instanceof Share) {
                    // Default the quota metric to bytes when it is unset
                    if (((Share) subproject).getQuotaMetric() == null) {
                        ((Share) subproject).setQuotaMetric("B");
                    }
                    ret.propertyValue = SizeUtil.convertUnitToBytes(((Share) subproject).getQuota(),
                            ((Share) subproject).getQuotaMetric());

                    return ret;
                } else {
                    throw new ZebiException("Quota is only supported for Share!", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                }
            } else if (propName.equals("purpose")){
                if (subproject instanceof Share){
                    subproject.setPurpose(convertSkywalkToUIDisplaySharePurpose(subproject.getPurpose()));
                }else if (subproject instanceof Volume){
                    subproject.setPurpose(convertSkywalkToUIDisplayVolumePurpose(subproject.getPurpose()));
                }
            } else if (propName.equals("reservationInByte")) {
                // Default the reservation metric to bytes when it is unset
                if (subproject.getReservationMetric() == null) {
                    subproject.setReservationMetric("B");
                }
                ret.propertyValue = SizeUtil
                        .convertUnitToBytes(subproject.getReservation(), subproject.getReservationMetric());
                return ret;
            }

            List<Field> allFields = new ArrayList<>();

            Class<?> current = targetClass;
            // Walks from Share or Volume up to, but not including, Object. Subclass fields are
            // listed first, so a field redeclared in a subclass wins over a same-named superclass
            // field.
            while (current.getSuperclass() != null) {
                Field[] allCurrentField = current.getDeclaredFields();
                allFields.addAll(Arrays.asList(allCurrentField));
                current = current.getSuperclass();
            }

            for (Field f : allFields) {
                if (f.getName().equals(propName)) {
                    f.setAccessible(true);
                    ret.propertyValue = f.get(targetInstance);
                    checkAndModifyUnit(ret);
                    return ret;
                }
            }
            // No field of that name anywhere in the hierarchy below Object.
            throw new Exception (propName + " is not a valid field!");
        } catch (Exception e) {
            throw new ZebiException("Can't get property:" + e.getMessage() + ". Please supply a valid property. Check API documents for more details",
                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    @Override
    public DatasetProperty_V2_1 getShareProperty(String datasetPath, String propName) {
        // The existence check gives a not-found error naming the share before any property lookup
        // runs.
        if (!projectService.checkIfDatasetExists(datasetPath)) {
            throw new ZebiException("Cannot find the specified share '" + datasetPath + "'.",
                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        return getDatasetProperty(datasetPath, propName);
    }

    @Override
    public DatasetProperty_V2_1 getVolumeProperty(String datasetPath, String propName) {
        // Same check as for shares, with volume wording.
        if (!projectService.checkIfDatasetExists(datasetPath)) {
            throw new ZebiException("Cannot find the specified volume '" + datasetPath + "'.",
                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        return getDatasetProperty(datasetPath, propName);
    }

    @Override
    public synchronized int inheritPropertyFromProject(String datasetName, String propName) {

        propName = "override" + propName;
        Map<String, Object> inheritedProperties = new HashMap<>();

        // Snapshot, NFS and SMB overrides are cleared through their own services; for these the
        // map stays empty when passed on below.
        if (propName.equals("overrideProjectSnapshotSettings")) {
            snapshotService.setSnapshotRuleOverrideOps(subProjectService.getSubProject(datasetName), false);
        } else if (propName.equals("overrideSharenfs")) {
            Share s = getShareFromDatasetPath(datasetName);
            s.setOverrideSharenfs(false);
            subProjectService.saveNFSPropertiesOfShare(s);
        } else if (propName.equals("overrideSharesmb")) {
            Share s = getShareFromDatasetPath(datasetName);
            s.setOverrideSharesmb(false);
            subProjectService.saveCIFSPropertiesOfShare(s);
        } else if (propName.equals("overrideCompressionClass")){
            // The CompressionClass name is stored under the key overrideCompression.
            propName = "overrideCompression";
            inheritedProperties.put(propName, false);
        } else {
            // Any other name is passed on as override<name> = false.
            inheritedProperties.put(propName, false);
        }

        return modifyDatasetProperties(datasetName, inheritedProperties);
    }
}
