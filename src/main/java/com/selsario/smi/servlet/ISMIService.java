package com.selsario.smi.servlet;

import com.selsario.skywalk.api.v1.IPublicAPI_V1_0;
import com.selsario.skywalk.api.v2.IPublicAPI_V2_1;
import com.selsario.skywalk.api.v2.IPublicAPI_V2_2;
import com.selsario.skywalk.api.v2.IPublicAPI_V2_4;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.network.dto.PhysicalLink;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.smi.library.DefaultStorageSetting;
import com.selsario.smi.library.IndicationLibrary;
import com.selsario.smi.library.SMIConst;
import com.selsario.smi.library.SmiLibrary;
import com.selsario.smi.library.StorageArrayLibrary;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Service contract for SMI storage management, covering filesystems, volumes, views, initiator
 * groups, targets, pools, disks and network state. Result DTOs carry a status whose value 200
 * (HttpServletResponse.SC_OK) means success, and they are Serializable so that they can be
 * returned across the servlet boundary.
 */
public interface ISMIService {

    /**
     * Update SMI True CIMOM peer server status
     */
    public void updatePeerSMIServerStatus();

    /**
     * Create SMI filesystem
     *
     * @param poolName
     *            NAS pool name
     * @param projectName
     *            name of project to contain the filesystem
     * @param quotaInputSize
     *            size in bytes for filesystem quota
     * @return Share structure, if Share.status is 200 (HttpServletResponse.SC_OK) request was successful
     */
    public SMISShare_V1_0 createSmisShare(String poolName, String projectName, Long quotaInputSize);

    /**
     * Delete SMI filesystem
     *
     * @param poolName
     *            NAS pool name
     * @param projectName
     *            name of project containing the filesystem
     * @param shareName
     *            name of filesystem to delete
     * @return Share structure, if Share.status is 200 (HttpServletResponse.SC_OK) request was successful
     */
    public SMISShare_V1_0 deleteSmisShare(String poolName, String projectName, String shareName);

    /**
     * Release SMI filesystem
     *
     * @param poolName
     *            NAS pool name
     * @param projectName
     *            name of project containing the filesystem
     * @param shareName
     *            name of filesystem to release
     * @return SMISShare_V1_0 structure, if SMISShare_V1_0.status is 200 (HttpServletResponse.SC_OK) request was successful
     */
    public SMISShare_V1_0 releaseSmisShare(String poolName, String projectName, String shareName);

    /**
     * Export SMI filesystem
     *
     * @param poolName
     *            name of pool containing the filesystem
     * @param projectName
     *            name of project containing the filesystem
     * @param shareName
     *            name of filesystem to export
     * @param ipsSeparatedByComma
     *            comma separated IP addresses to export to
     * @return exported filesystem
     */
    public SMISShare_V1_0 exportSmisShare(String poolName, String projectName, String shareName, String ipsSeparatedByComma);

    /**
     * Read all exported SMI filesystem
     *
     * @param poolName
     * @return filesystem exist if retrieved filesystem is not 'null'
     */
    public SMISShare_V1_0[] listSmisShares(String poolName);

    /**
     * Create SMI LUN/Volume
     *
     * @param poolName
     * @param projectName
     * @param volumeNameIn
     * @param sizeBytesIn
     * @param blockSizeIn
     * @return Volume Volume.status is 200 (HttpServletResponse.SC_OK) request was successful
     */
    public SMISVolume_V1_0 createSmisVolume(String poolName, String projectName, String volumeNameIn, Long sizeBytesIn, Long blockSizeIn);

    /**
     * Delete SMI LUN/Volume
     *
     * @param volumeNameIn
     */
    public SMISVolume_V1_0 deleteSmisVolume(String volumeNameIn);

    /**
     * List LUNs/Volumes
     *
     * @param poolNameIn
     *            pool name, must be specified and be valid pool name
     * @return array of SMISVolume_V1_0
     */
    public SMISVolume_V1_0[] listSmisVolumes(String poolNameIn);

    /**
     * Create LUN/Volume replica
     *
     * @param poolName
     * @param projectName
     * @param volumeName
     * @param reservePercent
     * @return SMISVolume_V1_0
     */
    public SMISVolume_V1_0 createSmiVolumeReplica(String poolName, String projectName, String volumeName, int reservePercent);

    /**
     * Add initiators to initiator group
     *
     * @param initiatorNames
     *            Initiators to add to group
     * @param initiatorGroupName
     *            Initiator group name
     * @return SMISInitiatorGroup_V1_0
     */
    public SMISInitiatorGroup_V1_0 addSmisInitiatorsToView(String[] initiatorNames, String initiatorGroupName);

    /**
     * Add initiator to iSCSI target.
     *
     * @param initiatorIn
     *            Initiator to add to target
     * @param poolNameIn
     *            Pool name of target
     * @param timeout
     *            Timeout
     * @return SMIConst.MethodStatus
     */
    public SMIConst.MethodStatus createSmisIscsiInitiator(String initiatorIn, String poolNameIn, Integer timeout);

    /**
     * Create view
     *
     * @param volumeNames
     *            Volumes to export
     * @param initiatorNames
     *            Initiators which will be granted LUN access
     * @param targetGroupName
     *            Target group through which LUN access is granted
     * @return SMISInitiatorGroup_V1_0 that represents initiator group for the view
     */
    public SMISInitiatorGroup_V1_0 createSmisView(String[] volumeNames, String[] initiatorNames, String targetGroupName);

    /**
     * Create view and initiator group
     *
     * @param volumeNames
     *            Volumes to export
     * @param initiatorNames
     *            Initiators which will be granted LUN access
     * @param targetNames
     *            Targets through which LUN access is granted
     * @return SMISInitiatorGroup_V1_0 that represents view to create
     */
    public SMISInitiatorGroup_V1_0 createSmisViewAndInitiatorGroup(String[] volumeNames, String[] initiatorNames, String[] targetNames);

    /**
     * Remove LUNs from initiator group
     *
     * @param names
     *            Volume names to remove from initiator group
     * @param initiatorGroupName
     *            Initiator group name
     */
    public SMISInitiatorGroup_V1_0 removeSmisLunsFromView(String[] names, String initiatorGroupName);

    /**
     * Delete initiator group
     *
     * @param initiatorGroupName
     *            Name of initiator group to delete
     * @param removeInitiators
     *            If it is true group related initiators will be deleted
     * @param removeLuNs
     *            If it is true view mappings will be removed along with the initiator group
     * @return SMISInitiatorGroup_V1_0
     */
    public SMISInitiatorGroup_V1_0 deleteSmisInitiatorGroup(String initiatorGroupName, boolean removeLuNs, boolean removeInitiators);

    /**
     * List initiator groups
     *
     * @param filter
     *            String to filter names with
     * @return Array of SMISInitiatorGroup_V1_0
     */
    public SMISInitiatorGroup_V1_0[] listSmisInitiatorGroups(String filter);

    /**
     * List FC Targets
     *
     * @param targetNameFilter
     *            filter pattern
     * @return SMISFcTarget_V1_0 array
     */
    public SMISFcTarget_V1_0[] listSmisFCTargets(String targetNameFilter);

    /**
     * List EXPORTED View Initiators mapped to all (some) targets
     *
     * @param targetNameFilter
     *            (partial or full) target name filter
     * @return HashMap mapping target names to initiators with access for each named target
     */
    public Map<String, HashSet<String>> listSmisTargetInitiatorMap(String targetNameFilter);

    /**
     * Create hash map of mapped initiator group names to LUN info
     *
     * @return Map of String->List of SMISVolume_V1_0
     */
    public Map<String, List<SMISVolume_V1_0>> listSmisInitiatorGroupVolumeMap();

    /**
     * Obtain resource group name for pool
     *
     * @param poolNameIn
     *            pool name
     */
    public String getResourceGroupForPool(String poolNameIn);

    /**
     * List all SMI data pools resources
     *
     * @return HashMap
     */
    public Map<String, SMISPoolResource_V1_0> getSmisPoolResources();

    /**
     * List IP properties
     *
     * @param poolName
     * @param bDetailed
     * @return Map (keys are ip addresses)
     */
    public Map<String, List<SMISIPInterface_V1_0>> listSmisPoolIps(String poolName, boolean bDetailed);

    /**
     * List all network cards with link state for each card.
     * 
     * @return List
     */
    public List<SMISNetworkCard_V1_0> listSmisNetworkCards();

    /**
     * List all read only pool/cluster state
     *
     * @param poolName
     * @return pool properties: name, state, status
     */
    public SMISPool_V1_0[] listSmisPools(String poolName);

    /**
     * List all read only disks
     *
     * @param poolName
     * @param filter
     * @return disk properties
     */
    public SMISDisk_V1_0[] listSmisDisks(String poolName, String filter);

    /**
     * List system wide properties
     *
     * @param propertyTypes
     */
    public String[] listSmisSystemProperties(String[] propertyTypes);

    /**
     * list all resiliency profiles
     *
     * @return SMISResiliency_V1_0 list
     */
    public List<SMISResiliency_V1_0> listSmisResiliency(String pool);

    /**
     * List all NAS projects
     *
     * @param poolName
     * @return names of project/folders
     */
    public List<SMISProject_V1_0> listSmisProjects(String poolName);

    /**
     * List all known SMI indications and their counts
     *
     * @return HashMap of NAS alert type versus counts
     */
    public Map<IndicationLibrary.SMIEventType, Long> listSmisEventCounts();

    /**
     * View mapping of a LUN to an initiator group and target group
     *
     */
    public static class SMISVMapping_V1_0 extends IPublicAPI_V2_4.Mapping_V2_4 implements Serializable {

        /**
         * Every nested DTO here pins serialVersionUID to 10L. Java serialization rejects a stream
         * whose class carries a different UID, so changing a value breaks reading instances that
         * were serialized before the change.
         */
        private static final long serialVersionUID = 10L;

        /**
         * Constructor
         *
         * @param lunNbrIn
         *            LUN used to access volume
         * @param initiatorGroupNameIn
         *            Initiators accessing through this view
         * @param targetGroupNameIn
         *            Name of target through which LUN is exported
         * @param readOnlyIn
         *            Exported read-only
         */
        public SMISVMapping_V1_0(Short lunNbrIn, String initiatorGroupNameIn, String targetGroupNameIn, Boolean readOnlyIn) {
            // The inherited mapping fields are assigned after the parent constructor, so their
            // values come from the arguments rather than any parent defaults.
            super();

            this.initiatorGroupName = initiatorGroupNameIn;
            this.targetGroupName = targetGroupNameIn;
            // lunNbrIn is unboxed, so a null LUN throws NullPointerException. The short widens to
            // an int without change, for example LUN 5 is stored as 5, and the range stays -32768
            // to 32767.
            this.lunNbr = new Integer(lunNbrIn.shortValue());
            this.readOnly = readOnlyIn;
        }
    }

    /**
     * Snapshot of one physical link's device name and link state.
     */
    public static class SMISNetworkCard_V1_0 implements Serializable {

        private static final long serialVersionUID = 10L;
        public String deviceName;
        public String linkState;

        public SMISNetworkCard_V1_0(PhysicalLink netLink) {
            // netLink must not be null, because both values are read from it at construction.
            this.deviceName = netLink.getDeviceName();
            this.linkState = netLink.getLinkState();
        }
    }

    /**
     * Parameters required to be consistent with other implementations
     *
     */
    public static class SMISVolume_V1_0 extends IPublicAPI_V1_0.Volume_V1_0 implements Serializable {

        private static final long serialVersionUID = 10L;

        /**
         * Standard returned value
         */
        public int status;

        /**
         * Controller device hosts in scope; Leave IDs empty implies outermost scope
         */
        public String controllerScope;

        /**
         * Entire Array of cooperating hosts; There are no elements in this list when not applicable;
         */
        public String arrayScope;

        /**
         * Defines redundancy type of LUN
         */
        public String redunancy;

        /**
         * Current operation status
         */
        public int operationalStatus;

        /**
         * LUN health state
         */
        public int healthState;

        /**
         * Size of LUN assigned from pool in blocks
         */
        public String numberOfBlocks;

        /**
         * Maximum LUN blocks to be available to hold delta snapshots
         */
        public String deltaReservation;

        /**
         * Usable LUN blocks considering LUN redundancy
         */
        public String consumableBlocks;

        /**
         * Reserved LUN space from pool
         */
        public String reservedSpace;

        public String[] identityAttributes;
        public String[] identityDescription;

        /**
         * SMISVMapping_V1_0 information
         */
        public SMISVMapping_V1_0[] viewMappings;

        /**
         * Snapshot origin
         */
        public String originClonePath;

        /**
         * Type of clone
         */
        public long cloneType;

        /**
         * Blank constructor
         */
        public SMISVolume_V1_0() {
            super();
        }

        /**
         * Constructor
         *
         * @param statusIn returned status
         * @param clusterService used to resolve array and controller scope, may be null
         * @param poolNameIn pool name
         * @param projectNameIn project name
         * @param volumeNameIn volume name
         */
        public SMISVolume_V1_0(Integer statusIn, ClusterService clusterService, String poolNameIn, String projectNameIn, String volumeNameIn) {
            // status is a primitive int here, unlike the Integer status of the other DTOs, so a
            // null statusIn throws NullPointerException on unboxing.
            this.status = statusIn;

            // With no cluster service, both scope strings stay null and the rest of the volume is
            // still filled in.
            if (null != clusterService) {
                this.arrayScope = StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray);
                this.controllerScope = StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.LocalController);
            }
            // viewMappings and blockSize are always left null by this constructor, so callers that
            // need them must set them afterwards.
            this.viewMappings = null;
            this.blockSize = null;
            this.poolName = poolNameIn;
            // Objects built by these constructors are always marked local.
            this.local = true;
            this.projectName = projectNameIn;
            this.name = volumeNameIn;
            // The path is built from the poolName and projectName fields, not the parameters, so
            // it must stay after the assignments above or it would see nulls. The volume part
            // comes straight from the parameter.
            this.datasetPath = SmiLibrary.buildDatasetPath(poolName, projectName, volumeNameIn);
        }
    }

    /**
     * Parameters required to be consistent with other implementations
     *
     */
    public static class SMISShare_V1_0 extends IPublicAPI_V1_0.Share_V1_0 implements Serializable {

        private static final long serialVersionUID = 10L;

        /**
         * Standard returned value
         */
        public Integer status;

        /**
         * Controller device hosts in scope; Leave IDs empty implies outermost scope
         */
        public String controllerScope;

        /**
         * Entire Array of cooperating hosts; There are no elements in this list when not applicable;
         */
        public String arrayScope;

        /**
         * CIFS share name that is seen on Windows desktops for multiprotocol shares
         */
        public String cifsDisplayName;

        /**
         * SMI filesystem alias visible under pool/projectname folder
         */
        public String smisFilesystemName;

        /**
         * Blank constructor
         */
        public SMISShare_V1_0() {
            super();
        }

        /**
         * Constructor
         *
         * @param shareIn share to read advanced properties and space values from, may be null
         */
        public SMISShare_V1_0(int status, ClusterService clusterService, String poolNameIn, String projectNameIn, String shareNameIn, Share shareIn, SubProjectService subProjectService, Logger logger) {

            // The basic constructor runs first, so status, scopes, names and datasetPath are set
            // even when shareIn is null or reading it fails below.
            this(Integer.valueOf(status), clusterService, poolNameIn, projectNameIn, shareNameIn);

            // Without a share, cifsDisplayName, smisFilesystemName, mountpoint and the space
            // values stay unset.
            if (null != shareIn) {
                try {
                    // If any getter throws, the fields after it stay unset and the partly filled
                    // share is still returned with the status passed in.
                    this.cifsDisplayName = shareIn.getCifsDisplayName();
                    this.smisFilesystemName = shareIn.getSmisFilesystemName();
                    this.mountpoint = shareIn.getMountPoint();

                    // populate space available and space used
                    populateSpaceUsed(shareIn, subProjectService, logger);
                } catch (Exception ex) {
                    if (null != logger) {
                        logger.error("Error constructing returned (advprop) smi share:{}", shareNameIn, ex);
                    }
                }
            }
        }

        /**
         * Constructor
         * @param statusIn
         * @param poolNameIn
         * @param projectNameIn
         * @param shareNameIn
         */
        public SMISShare_V1_0(Integer statusIn, ClusterService clusterServiceIn, String poolNameIn, String projectNameIn, String shareNameIn) {
            this.status = statusIn;
            // Scopes stay null when no cluster service is given, and the remaining fields are
            // still set.
            if (null != clusterServiceIn) {
                this.controllerScope = StorageArrayLibrary.getScopingSystemName(clusterServiceIn, SMIConst.SystemScope.LocalController);
                this.arrayScope = StorageArrayLibrary.getScopingSystemName(clusterServiceIn, SMIConst.SystemScope.EntireArray);
            }
            this.poolName = poolNameIn;
            this.local = true;
            this.projectName = projectNameIn;
            this.name = shareNameIn;
            // This reads the poolName and projectName fields set just above, so moving it earlier
            // would build the path from nulls.
            this.datasetPath = SmiLibrary.buildDatasetPath(poolName, projectName, shareNameIn);
        }

        /**
         * Populate share used space from ZFS
         */
        public void populateSpaceUsed(Share shareIn, SubProjectService subProjectService, Logger logger) {

            try {
                // subProjectService must not be null here, because a null service fails at this
                // call and the failure follows the same logger rule as any other error.
                ZfsObjectSpaceInfo zfsSpaceInfo = subProjectService.getShareSpaceInfo(shareIn);
                // availableSize is set before totalSize, so a failure in the quota lookup leaves
                // availableSize filled in.
                this.availableSize = zfsSpaceInfo.getAvailableSpace().longValue();

                // if no quota specified. use filesystem available space
                this.totalSize = zfsSpaceInfo.getQuota().doubleValue() == 0 ? zfsSpaceInfo.getAvailableSpace().longValue() : zfsSpaceInfo.getQuota().longValue();

            } catch (Exception ex) {
                // With no logger the failure goes back to the caller, and with a logger it is
                // logged and swallowed. In both cases availableSize may already be set while
                // totalSize is not, if the quota lookup is what failed.
                if (null == logger) {
                    throw ex;
                }
                logger.error("Failed to populate share object [{}] with space consumed values", shareIn.getZfsDataSetName(), ex);
            }
        }
    }

    /**
     * Parameters required to be consistent with other implementations / discover/import/ links
     *
     */
    public static class SMISPool_V1_0 extends IPublicAPI_V1_0.Pool_V1_0 implements Serializable {

        private static final long serialVersionUID = 10L;

        /**
         * Standard returned value
         */
        public Integer status;

        /**
         * Controller device hosts information
         */
        public String controllerScope;

        /**
         * Entire Array of cooperating hosts information
         */
        public String arrayScope;

        /**
         * True if this pool is primordial (unassigned) disk pool
         */
        public Boolean primordial;

        /**
         * SMI pool redundancy type
         */
        public String redundancyType;

        /**
         * SMI pool operational state
         */
        public String poolState;

        /**
         * SMI pool storage id
         */
        public String poolId;

        /**
         * Constructor
         */
        public SMISPool_V1_0() {
            super();
        }

        /**
         * Constructor
         * @param statusIn
         * @param poolNameIn
         * @param primordialIn
         */
        public SMISPool_V1_0(Integer statusIn, ClusterService clusterServiceIn, String poolNameIn, Boolean primordialIn) {
            this.status = statusIn;
            // Scopes are resolved only when a cluster service is given. poolState, poolId and
            // redundancyType are never set here, so they stay null.
            if (null != clusterServiceIn) {
                this.controllerScope = StorageArrayLibrary.getScopingSystemName(clusterServiceIn, SMIConst.SystemScope.LocalController);
                this.arrayScope = StorageArrayLibrary.getScopingSystemName(clusterServiceIn, SMIConst.SystemScope.EntireArray);
            }
            this.name = poolNameIn;
            // primordial is a Boolean and may be null when the caller passes null.
            this.primordial = primordialIn;
        }
    }

    /**
     * Parameters required to be consistent with other implementations
     *
     */
    public static class SMISDisk_V1_0 extends IPublicAPI_V2_1.Disk_V2_1 implements Serializable {

        private static final long serialVersionUID = 10L;

        /**
         * Standard returned value
         */
        public Integer status;

        /**
         * Controller device hosts information
         */
        public String controllerScope;

        /**
         * Entire Array of cooperating hosts information
         */
        public String arrayScope;

        /** indicates read, write or both */
        public int access;

        /** redundancy data */
        public int dataRedunancy;

        /** block size */
        public int blockSize;

        /** number of consumable blocks */
        public long consumableBlocks;

        /** number of blocks */
        public long numberOfBlocks;

        public String[] extentDiscriminators;

        public int healthState;

        /** status of extents */
        public int[] extentStatus;

        public boolean basedOnUnderlyingRedundancy;

        /**
         * disk operational status
         */
        public int[] operationalStatus;

        /** primordial drives */
        public boolean primordial;

        /** drive usage details */
        public int usage;

        /** package redundancy details */
        public int packageRedunancy;

        /** disk vendor information */
        public String vendor;

        /** product information */
        public String product;

        /** umbilical chassis name */
        public String chassisId;

        /** drive encryption */
        public int encryption;

        /** availability */
        public int availability;

        /** disk capabilities */
        public int[] capabilities;

        /** interconnect bus protocol */
        public int interconnectBus;

        /** disk rpm */
        public long revPerMinute;

        /** disk revision */
        public String diskRevision;

        /**
         * Constructor
         */
        public SMISDisk_V1_0() {
            super();
        }

        /**
         * Constructor
         * @param statusIn
         * @param poolNameIn
         */
        public SMISDisk_V1_0(Integer statusIn, String arrayScopeIn, String controllerScopeIn, String diskNameIn, String poolNameIn) {
            // The disk name is stored as diskAlias. The scope strings are taken as given rather
            // than resolved from a cluster service.
            this.status = statusIn;
            this.controllerScope = controllerScopeIn;
            this.arrayScope = arrayScopeIn;
            this.diskAlias = diskNameIn;
            this.poolName = poolNameIn;
        }
    }

    /**
     * Parameters required to be consistent with other implementations
     *
     */
    public static class SMISInitiatorGroup_V1_0 extends IPublicAPI_V2_1.InitiatorGroup_V2_1 implements Serializable {

        private static final long serialVersionUID = 10L;

        /**
         * Standard returned value
         */
        public Integer status;

        /**
         * Controller device hosts information
         */
        public String controllerScope;

        /**
         * Entire Array of cooperating hosts information
         */
        public String arrayScope;

        /**
         * Visible initiator names
         */
        public String[] initiatorNames;

        /**
         * Blank constructor
         */
        SMISInitiatorGroup_V1_0() {
            // This constructor is package-private, so only code in this package can create a group
            // with no status.
            super();
        }

        /**
         * Constructor
         *
         * @param statusIn HttpServletResponse.SC_OK or HttpServletResponse.SC_SERVICE_UNAVAILABLE
         */
        public SMISInitiatorGroup_V1_0(Integer statusIn) {
            // Only status is set, so the scopes, group name, protocol and initiator names stay
            // null.
            super();
            this.status = statusIn;
        }

        /**
         * Constructor
         *
         * @param statusIn HttpServletResponse.SC_OK or HttpServletResponse.SC_SERVICE_UNAVAILABLE
         * @param initiatorGroupNameIn
         * @param intendedProtocolIn
         */
        public SMISInitiatorGroup_V1_0(Integer statusIn, String initiatorGroupNameIn, String intendedProtocolIn, ClusterService clusterServiceIn) {
            this.status = statusIn;
            // Unlike the other constructors, there is no null check on the cluster service here,
            // and both scopes are always resolved from it.
            this.controllerScope = StorageArrayLibrary.getScopingSystemName(clusterServiceIn, SMIConst.SystemScope.LocalController);
            this.arrayScope = StorageArrayLibrary.getScopingSystemName(clusterServiceIn, SMIConst.SystemScope.EntireArray);
            this.initiatorGroupName = initiatorGroupNameIn;
            this.intendedProtocol = intendedProtocolIn;
        }

        /**
         * Constructor
         *
         * @param statusIn
         * @param arrayScopeIn entire array scope
         * @param controllerScopeIn local controller scope
         * @param initiatorGroupNameIn
         * @param intendedProtocolIn Intended protocol
         * @param initiatororNamesIn
         */
        public SMISInitiatorGroup_V1_0(Integer statusIn, String arrayScopeIn, String controllerScopeIn, String initiatorGroupNameIn, String intendedProtocolIn, List<String> initiatororNamesIn) {

            this.status = statusIn;
            this.controllerScope = controllerScopeIn;
            this.arrayScope = arrayScopeIn;

            // toArray with a zero-length String array returns a new String array sized to the list
            // in list order. An empty list gives an empty array, and a null list throws
            // NullPointerException.
            String initiatorsArray[] = new String[0];
            this.initiatorNames = initiatororNamesIn.toArray(initiatorsArray);
            this.initiatorGroupName = initiatorGroupNameIn;
            this.intendedProtocol = intendedProtocolIn;
        }
    }

    /**
     * Parameters required to be consistent with other implementations
     *
     */
    public static class SMISFcTarget_V1_0 extends IPublicAPI_V2_1.FCTarget_V2_1 implements Serializable {

        private static final long serialVersionUID = 10L;

        /**
         * Visible initiator names
         */
        public String[] initiatorNames;

        /**
         * Defines the type of the port
         */
        public int portTypeSmis;

        /**
         * Type of LUNs allowed through
         */
        public int usageRestrictionSmis;

        /**
         * active speed
         */
        public BigInteger currentSpeedSmis;

        /**
         * maximum speed
         */
        public BigInteger maxSpeedSmis;

        /**
         * network addresses
         */
        public String[] networkAddresses;

        /**
         * Blank constructor
         */
        public SMISFcTarget_V1_0() {
            super();
        }

        /**
         * Constructor
         *
         * @param targetNameIn target name
         */
        public SMISFcTarget_V1_0(String targetNameIn, String targetNodeIn, String targetGroupNameIn, List<String> initiatororNamesIn) {

            // The initiator list is copied into an array in list order. Empty gives an empty
            // array, and null throws NullPointerException.
            String initiatorsArray[] = new String[0];
            this.initiatorNames = initiatororNamesIn.toArray(initiatorsArray);
            this.targetName = targetNameIn;
            this.targetNode = targetNodeIn;
            this.targetGroupName = targetGroupNameIn;
        }
    }

    /**
     * Parameters required to be consistent with other implementations
     *
     */
    public static class SMISIPInterface_V1_0 extends IPublicAPI_V2_2.FloatingIP_V2_2 implements Serializable {

        private static final long serialVersionUID = 10L;

        /**
         * Link device (ifconfig name)
         */
        public String linkDevice;

        /**
         * IPMP group visible to SMIS 
         */
        public String ipmpGroupName;
        
        /**
         * express ipinterface mtu
         */
        public int mtu = 0;

        /**
         * Constructor
         */
        public SMISIPInterface_V1_0() {
            super();
        }

        /**
         * Constructor
         *
         * @param floatingIpIn floating IP to copy
         * @param ipInterfaceIn interface details, may be null
         */
        public SMISIPInterface_V1_0(IPublicAPI_V2_2.FloatingIP_V2_2 floatingIpIn, IPInterface ipInterfaceIn) {
            // floatingIpIn must not be null, because its six fields are copied one by one and any
            // other fields of the floating IP are not copied.
            this.description = floatingIpIn.description;
            this.failoverMode = floatingIpIn.failoverMode;
            this.ipAddress = floatingIpIn.ipAddress;
            this.netmask = floatingIpIn.netmask;
            this.poolName = floatingIpIn.poolName;
            this.resourceGroupName = floatingIpIn.resourceGroupName;

            // Without interface details, linkDevice and ipmpGroupName stay null and mtu keeps its
            // default of 0.
            if (null != ipInterfaceIn) {
                this.linkDevice = ipInterfaceIn.getIfconfigName();
                this.ipmpGroupName = ipInterfaceIn.getIpmpGroupName();
                this.mtu = ipInterfaceIn.getMtu();
            }
        }
    }

    /**
     * Parameters required to be consistent with other implementations
     *
     */
    public static class SMISPoolResource_V1_0 implements Serializable {

        private static final long serialVersionUID = 10L;
        public String poolName;
        public String resourceGroupName;
        public String networkAddressPreferred;
        public String domainName;
        public boolean kerberosDomainName;

        /**
         * Constructor
         */
        public SMISPoolResource_V1_0(String poolNameIn, String resourceGroupNameIn, String networkAddressPerferredIn, String domainNameIn, boolean kerberosDomainOnlineIn) {
            this.poolName = poolNameIn;
            this.resourceGroupName = resourceGroupNameIn;
            this.networkAddressPreferred = networkAddressPerferredIn;
            this.domainName = domainNameIn;
            // The kerberosDomainName field holds the kerberosDomainOnlineIn flag as passed.
            this.kerberosDomainName = kerberosDomainOnlineIn;
        }
    }

    /**
     * Parameters required to be consistent with other implementations
     *
     */
    public static class SMISResiliency_V1_0 implements Serializable {

        private static final long serialVersionUID = 10L;

        public Boolean noSinglePointOfFailure;
        public int dataRedundancyMin;
        public int dataRedundancyMax;
        public int dataRedundancyGoal;
        public int packageRedundancyMin;
        public int packageRedundancyMax;
        public int packageRedundancyGoal;
        public int extentStripeLength;
        public int extentStripeLengthMin;
        public int extentStripeLengthMax;
        public int parityLayout;
        public int changeableType;
        public int deltaReservationMin;
        public int deltaReservationMax;
        public int deltaReservationGoal;
        public String description;
        public String redundancyTypeSmis;
        public String redundancyTypeZfs;

        /** minimum and maxiumum number of disks */
        public int minWidth;
        public int maxWidth;
        public int minGroups;

        // raid level
        public int parityFaultTolerance;

        /**
         * Constructor
         *
         * @param settingIn DefaultStorageSetting clustered setting for resiliency
         */
        public SMISResiliency_V1_0(DefaultStorageSetting settingIn) {
            // settingIn must not be null, because every field is copied from it when the object is
            // built.
            this.noSinglePointOfFailure = settingIn.getNoSinglePointOfFailure();
            this.dataRedundancyMin = settingIn.getDataRedundancyMin();
            this.dataRedundancyMax = settingIn.getDataRedundancyMax();
            this.dataRedundancyGoal = settingIn.getDataRedundancyGoal();
            this.packageRedundancyMin = settingIn.getPackageRedundancyMin();
            this.packageRedundancyMax = settingIn.getPackageRedundancyMax();
            this.packageRedundancyGoal = settingIn.getPackageRedundancyGoal();
            this.extentStripeLength = settingIn.getExtentStripeLength();
            this.extentStripeLengthMin = settingIn.getExtentStripeLengthMin();
            this.extentStripeLengthMax = settingIn.getExtentStripeLengthMax();
            this.parityLayout = settingIn.getParityLayout();
            this.changeableType = settingIn.getChangeableType();
            this.deltaReservationMin = settingIn.getDeltaReservationMin();
            this.deltaReservationMax = settingIn.getDeltaReservationMax();
            this.deltaReservationGoal = settingIn.getDeltaReservationGoal();
            this.description = settingIn.getDescription();
            // The SMI-facing redundancy name comes from the setting's element name, while the ZFS
            // redundancy type comes from getRedundancyType.
            this.redundancyTypeSmis = settingIn.getElementName();
            this.redundancyTypeZfs = settingIn.getRedundancyType();
            // parityFaultTolerance takes the setting's parity value.
            this.parityFaultTolerance = settingIn.getParity();
            this.minWidth = settingIn.getMinWidth();
            this.maxWidth = settingIn.getMaxWidth();
            this.minGroups = settingIn.getMinGroups();
        }
    }

    /**
     * Parameters required to be consistent with other implementations
     *
     */
    public static class SMISProject_V1_0 implements Serializable {

        private static final long serialVersionUID = 10L;

        public String projectPath;

        /**
         * Constructor
         */
        SMISProject_V1_0(Project projectIn) {
            // projectIn must not be null. The project path is its ZFS dataset name.
            this.projectPath = projectIn.getZfsDataSetName();
        }
    }

    /**
     * Each id string equals its constant's name, so value() and name() currently agree. Renaming a
     * constant does not change value() unless the id is changed too.
     */
    public static enum SMIS_SYSTEM_PROPERTY {
        SMIS_ARRAY_SCOPE("SMIS_ARRAY_SCOPE"),
        SMIS_CONTROLLER_SCOPE("SMIS_CONTROLLER_SCOPE"),
        SMIS_CONTROLLER_MGTIPS("SMIS_CONTROLLER_MGTIPS"),
        SMIS_LOGGEDIN_USER("SMIS_LOGGEDIN_USER"),
        SMIS_DOMAIN_NAME("SMIS_DOMAIN_NAME");

        private final String id;

        private SMIS_SYSTEM_PROPERTY(String id) {
            this.id = id;
        }

        /**
         * This returns the id given at construction, not the constant's name.
         */
        public String value() {
            return id;
        }
    }
}
