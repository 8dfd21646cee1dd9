package com.selsario.skywalk.api.v1;

import com.fasterxml.jackson.annotation.JsonValue;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.validation.CheckString;
import com.selsario.skywalk.common.validation.CheckVolume;
import com.selsario.skywalk.common.validation.StringType;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Min;

/**
 * Public APIs for Skywalk 1.0
 *
 */
public interface IPublicAPI_V1_0 {

    /**
     * Some frequently used system properties
     */
    public enum ZEBI_SYSTEM_PROPERTY {
        /**
         * Each id string is passed to listSystemProperties through value().
         */
        ZEBI_GUI_VERSION("ZEBI_GUI_VERSION"),
        ZEBI_APPLIANCE_MODEL("ZEBI_APPLIANCE_MODEL"),
        /**
         * The constant name differs from its id string, so name() and value() disagree here. Code
         * that looks a property up by this string must use value(), not name().
         */
        ZEBI_APPLIANCE_VERSION("ZEBI_HARDWARE_VERSION"),
        ZEBI_API_VERSION("ZEBI_API_VERSION"),
        ZEBI_API_MINOR_VERSION("ZEBI_API_MINOR_VERSION"),
        ZEBI_SUPPORTED_TDPS_API_VERSIONS("ZEBI_SUPPORTED_TDPS_API_VERSIONS"),
        INTELLIFLASH_ARRAY_GUID("INTELLIFLASH_ARRAY_GUID"),
        INTELLIFLASH_ARRAY_FQDN("INTELLIFLASH_ARRAY_FQDN"),
        INTELLIFLASH_HOST_NAME("INTELLIFLASH_HOST_NAME"),
        INTELLIFLASH_HOST_IP("INTELLIFLASH_HOST_IP"),
        INTELLIFLASH_HA_MODE("INTELLIFLASH_HA_MODE"),
        INTELLIFLASH_PEER_HOST_NAME("INTELLIFLASH_PEER_HOST_NAME"),
        INTELLIFLASH_PEER_HOST_IP("INTELLIFLASH_PEER_HOST_IP"),
        INTELLIFLASH_ARRAY_IP("INTELLIFLASH_ARRAY_IP"),
        INTELLIFLASH_ARRAY_NAME("INTELLIFLASH_ARRAY_NAME"),
        INTELLIFLASH_CHASSIS_ID("INTELLIFLASH_CHASSIS_ID"),
        INTELLIFLASH_PEER_CHASSIS_ID("INTELLIFLASH_PEER_CHASSIS_ID");

        private final String id;

        private ZEBI_SYSTEM_PROPERTY(String id) {
            this.id = id;
        }

        /**
         * Returns the id passed to the constructor. For every constant except
         * ZEBI_APPLIANCE_VERSION it equals name().
         */
        public String value() {
            return id;
        }
    }

    /**
     * Returns the values of the given system properties.
     * 
     * @param systemProperties
     * @return
     */
    public String[] listSystemProperties(String[] systemProperties);

    /**
     * Status and details of a LUN.
     *
     */
    public class LunStatus {        
        /**
         * Defaults to success, unlike DatasetStatus, which starts at COMMAND_NOT_ATTEMPTED. An
         * instance nobody updates reports success, so callers set this field when a command fails.
         */
        public COMMAND_STATUS commandStatus = COMMAND_STATUS.COMMAND_SUCCEED;
        public ZebiException commandException;
        public String guid;
        public String alias;
        public String dataFile;
        public String metaFile;
        public String vendorId;
        public String productId;
        public String mgmtURL;
        public String serialNumber;
        public int viewCount;
        public String size;
        public String blockSize;
        public boolean writeProtect;
        public boolean writeCacheDisable;
        public int operationalStatus;
        public int accessState;
        public String datasetPath;

        /**
         * Only stores the exception and never changes commandStatus, so callers update both.
         * Unlike the DatasetStatus setters, null is not checked here and goes down the wrapping
         * branch.
         */
        public void setCommandException(Exception e) {
            // A ZebiException is kept as it is; any other exception is wrapped, so the field
            // always holds a ZebiException.
            if (e instanceof ZebiException) {
                this.commandException = (ZebiException) e;
            } else {
                this.commandException = new ZebiException(e);
            }
        }
    }

    /**
     * This method will return the LunStatus of the given LUN guids.
     * @param lunGuids
     *      An array of the LUN Guids
     * @return
     */
    public LunStatus[] listLunsById(String[] lunGuids);

    /**
     * Create snapshots for given datasets.
     * 
     * @param snapshotPaths
     *            array of full snapshot path
     * @param recursive
     *            if true, then all sub projects, shares and volumes of the given project.
     * @param resetTime
     *            if true, then sets the snapshot item's creation time to current time.
     * @return list of DatasetStatus model containing the details
     */
    public List<DatasetStatus> createSnapshots(String snapshotPaths[], boolean recursive, boolean resetTime);

    /**
     * Deletes the snapshot(s) for the given snapshot names with given path
     * 
     * @param snapshotPaths
     *            Array of full snapshot path
     * 
     * @param defer
     *            sets the defer flag to release the snapshot hold later.
     * @param recursive
     *            if true, cascades the snapshot deletion to the project's shares and volumes.
     * @return DatasetStatus array containing the details of each dataset
     */
    public DatasetStatus[] deleteSnapshots(String snapshotPaths[], boolean defer, boolean recursive);

    /**
     * Delete the snapshot(s) with the supplied snapshotname for all the given
     * datasetpath.
     * 
     * @param datasetPaths
     *            dataset path
     * @param snapshotName
     *            snapshot name
     * @param defer
     *            sets the defer flag to release the snapshot hold later.
     * @param recursive
     *            if true, cascades the snapshot deletion to the project's shares and volumes.
     * @return DatasetStatus array containing the details of each dataset
     */
    public DatasetStatus[] deleteSnapshots(String datasetPaths, String snapshotName, boolean defer, boolean recursive);

    /**
     * List the snapshot within the given dataset.
     * 
     * @param poolName
     *            name of the pool
     * @param datasetName
     *            path of the dataset
     * @return list of snapshot item
     */
    public String []listSnapshots(String poolName, String datasetName);

    /**
     * Creates a clone with supplied name.
     * 
     * @param snapshotPath
     *            snapshot path including the snapshotname
     * @param cloneName
     *            name of the clone to be created
     * @param resetTime
     *            set to true then set the creation time to current time
     * @param spawnSourceDependentClone
     * @param inheritProperties
     * @return returns the clone name to the caller upon success. throws
     *         exception upon failure.
     */
    public String cloneSnapshot(String snapshotPath, String cloneName, boolean resetTime,
            boolean spawnSourceDependentClone, boolean inheritProperties);

    /**
     * Deletes the dataset. Throws exception upon failure.
     * 
     * @param datasetPath
     *            full dataset path to delete
     * @param recursive
     *            True for recursively delete projects,shares and volumes.
     * @param mustExists
     *            Throws error if the dataset does not exists
     */
    public void deleteDataset(String datasetPath, boolean recursive, boolean mustExists);

    /**
     * @param lunGuid
     * @param initiators
     */
    void vssMaskLunByInitiators(String lunGuid, String[] initiators);

    /**
     * @param lunGuid
     * @param initiators
     */
    void vssSurfaceLunByInitiators(String lunGuid, String[] initiators);

    /**
     * @param lunGuid
     * @param targetName
     * @return
     */
    String vssGetTargetLun(String lunGuid, String targetName);

    /**
     * @param lunGuid
     * @param poolName
     * @param projectName
     * @param initiatorGuids
     */
    void vssLocateLun(String lunGuid, String poolName, String projectName, String[] initiatorGuids);    

    /**
     * An instance of this POJO will be returned for each pool when listPools()
     * API is called.
     * 
     * 
     */
    public class Pool_V1_0 {
        /**
         * Pool name
         */
        public String name;
        /**
         * Size available (in bytes)
         */
        public long availableSize;
        /**
         * Total size (in bytes)
         */
        public long totalSize;
    }

    /**
     * Lists the pools.
     * 
     * @return an array of pool objects
     */
    public Pool_V1_0[] listPools();

    /**
     * An instance of this POJO will be returned for each project when
     * listProjects() API is called.
     * 
     * 
     */
    public class Project_V1_0 {
        /**
         * Same fields as Project_V1_2, but a separate type. Methods taking Project_V1_2 do not
         * accept this class.
         */
        public String poolName;
        public String name;
        public boolean local;
    }

    /**
     * Lists all projects for the pool.
     * 
     * @param poolName
     *            name of the pool
     * @param localName
     *            if true, project(s) will be local to system else False
     * 
     * @return list of projects name and informations
     */
    public Project_V1_0[] listProjects(String poolName, boolean localName);

    /**
     * An instance of this POJO is returned for each share when a
     * listShares() is requested.
     * 
     * 
     */
    public class Share_V1_0 {
        public String poolName;
        public String projectName;
        public String name;
        public long availableSize;
        public long totalSize;
        public String datasetPath;
        public String mountpoint;
        public boolean local;
    }

    /**
     * List all shares within the project.
     * 
     * @param poolName
     *            name of the pool
     * @param projectName
     *            name of the project
     * @param localName
     *            if true, share(s) will be local to system else False
     * 
     * @return list of shares objects containing share information
     */
    public Share_V1_0[] listShares(String poolName, String projectName, boolean localName);

    /**
     * Class-level constraint, checked together with the field constraints below when the object is
     * validated.
     */
    @CheckVolume
    public class Volume_V1_0 {
        @CheckString(StringType.POOL_NAME)
        public String poolName;

        @CheckString(StringType.PROJECT_NAME)
        public String projectName;

        @CheckString(StringType.VOLUME_NAME)
        public String name;

        public String luId;

        @Min(1024 * 1024)
        public long volSize;

        /**
         * Any instance that never sets blockSize keeps this default string.
         */
        public String blockSize = "16KB";

        public boolean thinProvision;

        public String protocol;

        public String datasetPath;

        public boolean local;
    }

    /**
     * List all volumes within the project provided.
     * 
     * @param poolName
     *            name of the pool
     * @param projectName
     *            name of the project
     * @param localName
     *            if true, volume(s) will be local to system else False
     * @return list of volumes objects containing volume information
     * 
     */
    public Volume_V1_0[] listVolumes(String poolName, String projectName, boolean localName);

    /**
     * List all targets groups
     * 
     * @return
     */
    public String[] listFCTargetGroups();

    /**
     * iSCSI counterpart of listFCTargetGroups.
     */
    public String[] listISCSITargetGroups();

    /**
     * Create initiator group.
     * 
     * @param hostGroup
     */
    public int createInitiatorGroup(String hostGroup);

    /**
     * Add initiator to initiator group.
     * 
     * @param hostGroup
     * @param wwnOrIqns
     */
    public int addInitiatorToInitiatorGroup(String hostGroup, String wwnOrIqns);

    /**
     * check if a group exists or not.
     * 
     * @param hostGroup
     * @return True or False
     */
    public boolean initiatorGroupExists(String hostGroup);

    /**
     * Gets the initiator group.
     * 
     * @param hostGroup
     */
    public String getInitiatorGroup(String hostGroup);

    /**
     * Creates the mapping for LUN.
     * 
     * @param datasetPath
     *            Zvol name
     * @param targetGroup
     * @param hostGroup
     * @param lunNumber
     */
    int createMappingForVolume(String datasetPath, String targetGroup, String hostGroup, int lunNumber);

    /**
     * Deletes the mapping of the LUN.
     * 
     * @param datasetPath
     * @param targetGroup
     * @param hostGroup         
     */
    public int deleteMappingFromVolume(String datasetPath, String targetGroup, String hostGroup);

    /**
     * Creates a volume.
     * 
     * @param volume
     * @param overwrite
     */
    public int createVolume(@Valid Volume_V1_0 volume, boolean overwrite);

    /**
     * Deletes a volume.
     * 
     * @param datasetPath
     * @param recursive
     * @param mustExists
     */
    public void deleteVolume(String datasetPath, boolean recursive, boolean mustExists);

    /**
     * Cleanup status of a dataset operation.
     * 
     */
    public enum CLEANUP_STATUS {
        // Either no cleanup is needed or cleanup is not attempted.
        CLEANUP_NONE(0),
        /**
         * Cleanup is needed
         */
        CLEANUP_NEEDED(1),
        /**
         * Cleanup is done.
         */
        CLEANUP_DONE(2),
        /**
         * Cannot cleanup
         */
        CLEANUP_FAILED(3);
        /**
         * Holds value
         */
        int value;

        /**
          * Constructor
          * 
          * @param value
          */
        CLEANUP_STATUS(int value) {
            this.value = value;
        }

        /**
         * JsonValue
         * 
         * @return int
         */
        @JsonValue
        public int value() {
            // @JsonValue makes Jackson write the int, not the constant name. Renumbering a
            // constant changes what clients receive.
            return value;
        }

    }

    /**
     * OVERWRITE_STATUS has no NEEDED entry, so OVERWRITE_DONE is 1 while CLEANUP_DONE is 2. Codes
     * from different status enums are not interchangeable.
     */
    public enum OVERWRITE_STATUS {
        // Either no overwrite is needed or overwrite is not attempted.
        OVERWRITE_NONE(0),
        /**
         * Overwrite is done.
         */
        OVERWRITE_DONE(1),
        /**
         * Cannot overwrite
         */
        OVERWRITE_FAILED(2);
        /**
         * Holds value
         */
        int value;

        /**
          * Constructor
          * 
          * @param value
          */
        OVERWRITE_STATUS(int value) {
            this.value = value;
        }

        /**
         * JsonValue
         * 
         * @return int
         */
        @JsonValue
        public int value() {
            // Serialized as the int through @JsonValue; keep the numbers stable.
            return value;
        }
    }

    /**
     * COMMAND_SUCCEED is 0, and the two other constants are non-zero.
     */
    public enum COMMAND_STATUS {
        // Command succeeded
        COMMAND_SUCCEED(0),
        /**
         * Command is not attempted for various reasons.
         */
        COMMAND_NOT_ATTEMPTED(1),
        /***
         * Command not successful.
         */
        COMMAND_FAILED(2);
        /**
         * Holds value
         */
        int value;

        /**
          * Constructor
          * 
          * @param value
          */
        COMMAND_STATUS(int value) {
            this.value = value;
        }

        /**
         * JsonValue
         * 
         * @return int
         */
        @JsonValue
        public int value() {
            // Serialized as the int through @JsonValue; keep the numbers stable.
            return value;
        }
    }

    /**
     * Status of an operation on a single dataset.
     * 
     */
    public class DatasetStatus {

        /**
         * A fresh instance reports COMMAND_NOT_ATTEMPTED with no overwrite and no cleanup, so a
         * dataset that is never processed stays visibly unattempted.
         */
        public String datasetPath;
        /**
         * Overwrite status
         */
        public OVERWRITE_STATUS overwriteStatus = OVERWRITE_STATUS.OVERWRITE_NONE;

        /**
         * Overwrite exception
         */
        public ZebiException overwriteException;

        /**
         * Command status overall
         */
        public COMMAND_STATUS commandStatus = COMMAND_STATUS.COMMAND_NOT_ATTEMPTED;

        /**
         * Command exception
         */
        public ZebiException commandException;
        /**
         * Cleanup status
         */
        public CLEANUP_STATUS cleanupStatus = CLEANUP_STATUS.CLEANUP_NONE;

        /**
         * Cleanup exception
         */
        public ZebiException cleanupException;
        
        /**
         * Set overwrite exception
         */
        public void setOverwriteException(Exception e) {
            // Null clears a previously stored exception. The matching overwriteStatus is never
            // changed here.
            if(e == null) {
                overwriteException = null;
                return;
            }
            // ZebiException is stored directly; any other exception is wrapped so the field type
            // holds.
            if( e instanceof ZebiException) {
                this.overwriteException = (ZebiException)e;
            } else {
                this.overwriteException = new ZebiException(e);
            }
        }
        
        /**
         * Set Command exception
         */
        public void setCommandException(Exception e) {
            // Null clears the exception; commandStatus must be set separately.
            if(e == null) {
                this.commandException = null;
                return;
            }
            if( e instanceof ZebiException) {
                this.commandException = (ZebiException)e;
            } else {
                this.commandException = new ZebiException(e);
            }
        }
        
        /**
         * Set CleanUp exception
         */
        public void setCleanupException(Exception e) {
            // Null clears the exception; cleanupStatus must be set separately.
            if(e == null) {
                cleanupException = null;
                return;
            }
            if( e instanceof ZebiException) {
                cleanupException = (ZebiException)e;
            } else {
                cleanupException = new ZebiException(e);
            }
        }
    }

    /**
     * Details of an iSCSI initiator.
     * 
     * 
     */
    public class IscsiInitiator_V1_0 {
        /**
         * Name of the initiator
         */
        public String initiatorName;
        /**
         *  Chap user name
         */
        public String chapUserName;
        /**
         * chap password for the user name
         */
        public String chapSecret;
    }

    /**
     * Creates an iSCSI initiator from the provided argument
     * 
     * 
     * @param iscsiInitiator
     * @return
     */
    public int createIscsiInitiator(IscsiInitiator_V1_0 iscsiInitiator);

    /**
     * FC counterpart of listISCSIInitiatorGroups.
     */
    public String[] listFCInitiatorGroups();

    public String[] listISCSIInitiatorGroups();

    public String[] listInitiatorsInInitiatorGroup(String hostGroup);

    public String[] listTargetsInTargetGroup(String targetGroup);    
}
